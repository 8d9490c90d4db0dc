package com.melvoto.android.core.activity.cuisine;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.MenuItem;
import android.widget.Toast;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.SliderActivity;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.fragment.cuisine.ExhibitorFragment;
import com.melvoto.android.core.interfaces.AdDestination;
import com.melvoto.android.core.interfaces.AdPosition;
import com.melvoto.android.core.sal.feed.BusinessFeedBlock;

/**
 * Exhibitor slider activity
 */
public class ExhibitorActivity extends SliderActivity
{    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // mObjectIDArr and mSelectedIndex are filled by the base onCreate, so this check must
        // follow super; the tests short-circuit before indexing a null or empty array.
        if (mObjectIDArr==null ||
        	mObjectIDArr.length==0||
        	mObjectIDArr[mSelectedIndex]==0)
        {
		    
    		Toast.makeText(this, R.string.restaurant_load_error, 
    				      Toast.LENGTH_LONG).show();

    		finish();
    	}       
    }

    /*
	 * override the base onOptionsItemSelected to handle going up the navigation hierarchy
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{    	
	    switch (item.getItemId())
	    {
		    case android.R.id.home:
		    	
		    	try {
	    	    	//navigate the view up based on the configured parent activity
	    	    	Intent upIntent = NavUtils.getParentActivityIntent(this);
	    	    	// When Up must recreate the task, a new back stack is built for the parent.
	    	    	if (!NavUtils.shouldUpRecreateTask(this, upIntent))
	    	    	{
	    	    		//note: if called directly, need to use Intent.ACTION_VIEW as the intent action
	    	    		//otherwise the intent creation will disregard the URI specified later
	    	    		if (upIntent == null)
	    	    			upIntent = new Intent(Intent.ACTION_VIEW);
	    	    		
	    	        	//an Up button will always be the Event Feed
	    	        	upIntent.setData(Uri.parse(String.format("%s://eventfeedlist", 
	    	    	                           Config.Instance.getConfigStrVal(ConfigValue.AppScheme))));
	    	    		    	    		
	    	    		//navigate to the correct parent by intent
	    		        NavUtils.navigateUpTo(this, upIntent);
	    	    	}
	    	    	else
	    	    	{
	    	    		upIntent.setData(Uri.parse(String.format("%s://eventfeedlist", 
	    	    	                           Config.Instance.getConfigStrVal(ConfigValue.AppScheme))));
	    	    		TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
	    	    		finish();
	    	    	}
	    	    	
	    	    	//indicate we handled the item selected
	    	    	return true;
				}
	    		catch (Exception ex)
	    		{
	    			// Any failure while building or following the Up intent is logged and falls
	    			// through to the base handler.
	    			Logger.logException(ex);
	    			break;
	    		}
	    }
	    
	    //default home click handling
	    return super.onOptionsItemSelected(item);
	}
    
    /**
     * Fixed at 0; the slider opens at the tapped exhibitor, the position that onLoaderDataAvailable
     * returns.
     */
    @Override    
    protected int getSelectedFragmentIndex() { return 0; }
    
    @Override
    protected boolean hasNavMenu() { return false; }
    
    @Override
    protected boolean hasNavUpButton() { return true; }  

    @Override
    protected StatsBaseFragment.LoaderID getFragmentLoaderID() { return StatsBaseFragment.LoaderID.Exhibitor; }
    
    @Override
	protected Fragment getNewFragment()
    {
    	return new ExhibitorFragment();
    }

    @Override
    protected Class getModelClass(Cursor data)
    {
        // Every row deserializes as BusinessFeedBlock, whatever the cursor holds.
        return BusinessFeedBlock.class;
    }
    
    @Override
	protected AdDestination getAdDestination() { return AdDestination.Exhibitor; }	
    
    @Override
	protected AdPosition getAdPosition() { return AdPosition.Bottom; }   
    
}
