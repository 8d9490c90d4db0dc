/*
 * Shows the wallet screen inside the navigation-menu layout. On first creation it adds a
 * MyWalletFragment that gets the launching intent's extras as its arguments. On each resume it
 * records a wallet-view analytics event when analytics is enabled in config.
 */
package com.melvoto.android.core.activity.appetize;

import android.os.Bundle;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.BaseActivity;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.fragment.appetize.MyWalletFragment;

/**
 * Activity hosting the wallet fragment.
 */
public class MyWalletActivity extends BaseActivity 
{
       
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {

        super.onCreate(savedInstanceState);
        // The layout provides the fragmentContainter view that the transaction below adds into, so
        // it is set first.
        setContentViewWithNavigationMenu(R.layout.activity_my_wallet);

        // After recreation the fragment manager restores the existing fragment, so adding another
        // here would put a duplicate in the container.
        if (savedInstanceState == null) 
        {            
        	//when the fragment is created (savedinstance = null), pass the intent into 
        	//its arguments
            MyWalletFragment f = new MyWalletFragment();
            f.setArguments(getIntent().getExtras());        	
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainter, f).commit();
        }        
    }

    @Override
    public void onResume() 
	{
		// Runs every time the screen returns to the foreground, so the event is counted per
		// showing rather than once per creation.
		super.onResume();
		
		//record analytics for the event
		if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) 
			AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_MY_WALLET);
	}
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	    	
    	//no pause clean up
    }
    
}
