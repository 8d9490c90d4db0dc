/*
 * Shows events in a slider by giving the base SliderActivity the loader ID, the page fragment type
 * and the model class it needs. Right after the base onCreate it checks the inherited ID array and
 * selected index, and closes with an error toast when there is no usable ID.
 */
package com.melvoto.android.core.activity.cuisine;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.widget.Toast;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.SliderActivity;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.fragment.cuisine.EventFragment;
import com.melvoto.android.core.interfaces.AdDestination;
import com.melvoto.android.core.interfaces.AdPosition;
import com.melvoto.android.core.sal.feed.cuisine.Event;

/**
 * Event slider activity
 */
public class EventActivity extends SliderActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Must come before the ID check, which reads the inherited mObjectIDArr and
        // mSelectedIndex.
        super.onCreate(savedInstanceState);
        
        // Null and empty are tested first so that indexing only happens on a non-empty array; an
        // ID of 0 counts as missing, e.g. {0} at index 0 shows the toast.
        if (mObjectIDArr==null ||
        	mObjectIDArr.length==0||
        	mObjectIDArr[mSelectedIndex]==0)
        {
		    
    		Toast.makeText(this, R.string.event_load_error, 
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
		boolean handled = false;
		
	    switch (item.getItemId())
	    {
		    // Up behaves like Back and returns to whichever screen opened this one, not to a fixed
		    // parent.
		    case android.R.id.home:
		    							//use the standard back press handling
		    							super.onBackPressed();
		    		
		    							//indicate handled
		    							handled=true;
									    break;
		default:
			
			// Other items go to the base handling, and its result is returned.
			handled=super.onOptionsItemSelected(item);
	    }
	    
	    return handled;
	}
	
	protected String getUpIntentUri()
	{
		//an Up button will always be the Event Feed
		return String.format("%s://eventfeedlist", 
		                     Config.Instance.getConfigStrVal(ConfigValue.AppScheme));
	}
    
    @Override
    protected boolean hasNavMenu() { return false; }
    
    @Override
    protected boolean hasNavUpButton() { return true; }
        
    @Override
    protected StatsBaseFragment.LoaderID getFragmentLoaderID() { return StatsBaseFragment.LoaderID.Event; }
    
    @Override
	protected Fragment getNewFragment()
    {
    	// Each call makes a new instance, so no two pages share a fragment.
    	return new EventFragment();
    }  
    
    @Override
    protected Class getModelClass(Cursor data)
    {
        // The cursor is ignored and every row is read as an Event.
        return Event.class;

    }
    
    @Override
	protected AdDestination getAdDestination() { return AdDestination.Event; }	
    
    @Override
	protected AdPosition getAdPosition() { return AdPosition.Bottom; }   
}
