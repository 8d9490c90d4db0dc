/*
 * Hosts one feed list fragment chosen by a raw config resource, inside a frame with an up button,
 * a left navigation menu, or neither. onCreate loads the config before the base class runs, picks
 * the frame from it, and on a fresh start adds the fragment with the launching intent's extras as
 * its arguments. Ads are registered in onResume and unregistered in onPause under the same flag.
 * The up button uses a URI string read from the same config.
 */
package com.melvoto.android.core.activity.sports;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.MenuItem;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.config.ConfigLoader;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.BaseActivity;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.config.activity.GenericFeed1ActivityConfig;
import com.melvoto.android.core.fragment.EventFeedListFragment;
import com.melvoto.android.core.fragment.GenericFeedList1Fragment;
import com.melvoto.android.core.interfaces.AdDestination;
import com.melvoto.android.core.interfaces.AdPosition;

public class GenericFeed1Activity extends BaseActivity {
	
	/**
	 * Loaded once by initConfig and read by every method below, so it must be set before the
	 * layout choice and before bindWidgets.
	 */
	private GenericFeed1ActivityConfig mConfig;
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// Runs ahead of super.onCreate, so mConfig is already non-null for everything that follows
    	// in this method.
    	initConfig();
    	
        super.onCreate(savedInstanceState);
        
    	// A null or empty up-intent string means no up navigation, and the left navigation flag
    	// then chooses between the menu frame and a plain view. Any non-empty string takes the
    	// up-button frame and ignores the navigation flag.
    	if(TextUtils.isEmpty(mConfig.getNavigateUpIntent())){
	    	if(mConfig.isLeftNavigationEnabled()){
	    		setContentViewWithNavigationMenu(R.layout.activity_exhibitor_feed);
	    	}
	    	else{
	    		setContentView(R.layout.activity_exhibitor_feed);
	    	}
    	}
    	else{
    		setContentViewWithUp(R.layout.activity_exhibitor_feed);
    	}
        
        // After a recreation the FragmentManager restores the earlier fragment, so adding one
        // again would put a second fragment into FragContainer.
        if(savedInstanceState == null){
            bindWidgets();
        }
    }

    
    @Override
    protected void onResume() {

        super.onResume();
        // Paired with onPause, which checks the same flag, so each registration is matched by an
        // unregistration.
        if (Config.Instance.getConfigBoolVal(ConfigValue.NativeAdsSupported)) {
            registerForAds(AdDestination.ExhibitorFeed, AdPosition.Bottom);
        }
    }
    
    
    @Override
    protected void onPause() {

        super.onPause();
        if (Config.Instance.getConfigBoolVal(ConfigValue.NativeAdsSupported)) {
            unregisterFromAds();
        }
    }
    
	
	@Override
		 public boolean onOptionsItemSelected(MenuItem item) {
			
		    // On home, the parent intent's data is replaced by the configured URI. If the parent
		    // belongs to this task it navigates up; otherwise it builds a new back stack and
		    // finishes. Any exception is logged and the call falls through to the superclass.
		    switch (item.getItemId()) {
		    	case android.R.id.home:
		    		try {
		    			//implement up button here
	
		    			Intent upIntent = NavUtils.getParentActivityIntent(this);
		
		    			// When the parent is not in this task, a new back stack is built for it.
		    			if(!NavUtils.shouldUpRecreateTask(this, upIntent)){
		    				//Single explicit Uri start
		    				if(upIntent==null){
		    					// With no parent declared, a bare ACTION_VIEW intent carries the
		    					// configured URI instead.
		    					upIntent = new Intent(Intent.ACTION_VIEW);
		    				}
		    				upIntent.setData(Uri.parse(mConfig.getNavigateUpIntent()));
		    				NavUtils.navigateUpTo(this, upIntent);
		    			}
		    			else{
		    				upIntent.setData(Uri.parse(mConfig.getNavigateUpIntent()));
		    				// Starts the parent chain as a fresh stack, then closes this screen so
		    				// it is not left above it.
		    				TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
		    				finish();
		    			}
		
		    			return true;
		    		} catch (Exception e) {
		    			Logger.logException(e);
		    		}
		    	}
		    	return super.onOptionsItemSelected(item);
	}
    
    	/**
    	 * The null check makes every later call reuse the first loaded object.
    	 */
    	private void initConfig(){
		    	if (mConfig == null) {
		            mConfig = ConfigLoader.getConfigObject(CoreApplication.getInstance(), R.raw.activity_generic_feed_1, GenericFeed1ActivityConfig.class);
		    	}
	    }
	
	
	private void bindWidgets() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();

        Fragment fragment = null;
        // Type 5 picks the event feed list; every other value, unknown ones included, falls back
        // to GenericFeedList1Fragment.
        switch(mConfig.getType()){
        
	        case 5:
				fragment = new EventFeedListFragment();
	        	break;
        	
        	default:
	        	fragment = new GenericFeedList1Fragment();
        }
        

        // Extras are handed over as they arrived, so whatever the launcher put in the intent
        // reaches the fragment; without extras the fragment gets no arguments.
        if(getIntent()!=null && getIntent().getExtras()!=null){
            fragment.setArguments(getIntent().getExtras());
        }
        fragmentTransaction.add(R.id.FragContainer, fragment);
        fragmentTransaction.commit();

    }
}
