package com.melvoto.android.core.activity.cuisine;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.MenuItem;
import android.widget.Toast;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.util.IntentUri;
import com.symenix.android.base.util.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.SliderActivity;
import com.melvoto.android.core.bll.FeedManager;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.fragment.cuisine.ChefFragment;
import com.melvoto.android.core.interfaces.AdDestination;
import com.melvoto.android.core.interfaces.AdPosition;
import com.melvoto.android.core.provider.TeamAppProvider;
import com.melvoto.android.core.sal.feed.cuisine.Chef;

/**
 * Chef slider activity
 */
public class ChefActivity extends SliderActivity 
{
	/**
	 * Id of the chef to open first; 0 means none was found, and onCreate then closes the activity.
	 */
	int mObjectID;
	/**
	 * Chefs from the last cursor load, in cursor order; null before the first load, after
	 * discardData, or when the cursor is empty.
	 */
	Chef[] mDataArr;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        //pick up the intent passed by the Android system and attempt to retrieve the object
        //passed in an Intent (can be normal or by URI)
        Intent receivedIntent = getIntent();        
        // A "parceldata" extra takes priority; the launch URI is read only when that extra is
        // absent.
        if (receivedIntent.hasExtra("parceldata")) 
		{
			try 
			{
				// A missing or unreadable parcel is only logged; mObjectID stays 0 and the check
				// below closes the activity.
				Chef talent = receivedIntent.getParcelableExtra("parceldata");
				mObjectID = talent.getId();
			}
			catch (Exception ex)
			{ Logger.e("Error getting talent parcelable from the activity intent."); }
		}
        else
        {
        	IntentUri uri = getIntentUri();        
            if (uri != null && uri.launchedByUri()) 
			{
    			// The last URI segment must be an integer, e.g. a path ending in "/42" gives 42;
    			// anything else leaves mObjectID at 0.
    			try { mObjectID = Integer.valueOf(uri.getLastSegment()); }
    			catch (NumberFormatException ex) {}
			} 
        }
        
        // Because 0 doubles as "not found", a chef whose id is 0 can never be opened.
        if (mObjectID==0){
		    
    		Toast.makeText(this, R.string.chef_load_error, 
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
	    	    		
	    	        	//an Up button will always be the chef list
	    	        	upIntent.setData(Uri.parse(String.format("%s://chefs", 
	    	    	                           Config.Instance.getConfigStrVal(ConfigValue.AppScheme))));
	    	    		    	    		
	    	    		//navigate to the correct parent by intent
	    		        NavUtils.navigateUpTo(this, upIntent);
	    	    	}
	    	    	else
	    	    	{
	    	    		upIntent.setData(Uri.parse(String.format("%s://chefs", 
	    	    	                           Config.Instance.getConfigStrVal(ConfigValue.AppScheme))));
	    	    		TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
	    	    		finish();
	    	    	}
	    	    	
	    	    	//indicate we handled the item selected
	    	    	return true;
				}
	    		catch (Exception ex)
	    		{
	    			// On failure, fall through to the base handler instead of reporting the item
	    			// as handled.
	    			Logger.logException(ex);
	    			break;
	    		}
	    }
	    
	    //default home click handling
	    return super.onOptionsItemSelected(item);
	}
    
    @Override
    protected boolean hasNavMenu() { return false; }
    
    @Override
    protected boolean hasNavUpButton() { return true; }
    
    /**
     * Zero pages until the loader has delivered data.
     */
    @Override
	protected int getTotalFragmentCount() { return (mDataArr==null) ? 0 : mDataArr.length; }
    
    /**
     * Fixed at 0; the chef matching mObjectID is reported through the return value of
     * onLoaderDataAvailable.
     */
    @Override    
    protected int getSelectedFragmentIndex() { return 0; }    	
    
    @Override
    protected Fragment getFragmentAt(int position) 
	{
    	// Positions past the loaded array give null rather than a fragment.
    	if (mDataArr!=null&&
    		position<mDataArr.length)
    	{
    		//create chef fragment and set the data to show
    		ChefFragment newChef = new ChefFragment();
    		
    		//use a bundle to pass the parcelable to the new fragment
        	Bundle b = new Bundle();
        	// The fragment reads its chef from the same "parceldata" key this activity accepts in
        	// its intent.
        	b.putParcelable("parceldata", mDataArr[position]); 
        	newChef.setArguments(b);
        	
        	return newChef;
    	}
    	
    	//no data for the position, return null
    	return null;
	}
    
    @Override
    protected StatsBaseFragment.LoaderID getFragmentLoaderID() { return StatsBaseFragment.LoaderID.Chef; }      
       
    @Override
	protected Loader<Cursor> getLoader(int id, Bundle bundle) 
	{
		//create the loader to get data for the selection made
    	String selection = "group_type=?";
    	// Only rows in the Chef feed group; a null sort order leaves row order to the provider,
    	// and that order sets page order.
    	String[] selectionArgs = new String[] { String.valueOf(FeedManager.FeedGroupType.Chef.getValue())};
		String sortBy = null; 
		
		String[] projection = new String[] { "_id",
											 "feed_item_id",
	                                         "json" };
								
		//use a cursorloader to get data from the local database
		Loader<Cursor> loader = new CursorLoader(this, 
												 TeamAppProvider.getContentUri(StatsBaseFragment.LoaderID.ChefFeed),
											     projection, selection, selectionArgs, sortBy);
			
		return loader;
	}
	
	@Override
    protected int onLoaderDataAvailable(Cursor data)
    {
    	// Stays at the first page when the cursor is empty or no row matches mObjectID.
    	int selectedIndex=0;
    	
    	//capture data from cursor
    	if (data != null &&
			data.getCount() != 0)
		{      	
	        //setup GSON parser and directly deserialize objects identified in the item column
	        GsonBuilder gsonBuilder = new GsonBuilder();
	        Gson gson = gsonBuilder.create();
	        
	        //fill in a new array with all the chefs in the cursor
			mDataArr = new Chef[data.getCount()];
			
			//setup position counter for ChefID matching
			int counter = 0;
								
			//read each row and deserialize each Chef back into an object, storing it in the array
			data.moveToFirst();			
			// The first row is read unconditionally; the non-zero count check above ensures
			// moveToFirst lands on one.
			do
			{				
				//check this chef for matching ID, store this as the selected chef
				if (mObjectID!=0&&
					data.getInt(data.getColumnIndex("feed_item_id")) == mObjectID)
				{
					// If several rows share the id, the last one wins.
					selectedIndex = counter;
				}
							
				//get the json for the chef and deserialize
                String json = data.getString(data.getColumnIndex("json"));
                // A null json column deserializes to null, which still fills its slot in the
                // array.
                Chef c = gson.fromJson(json, Chef.class);
                mDataArr[counter++] = c;
				
			} while (data.moveToNext());	        	        	                        
		}
    	else
    		mDataArr = null;
    	
    	//return the index of the selected chef
    	return selectedIndex;
    }
    
    /**
	 * Discard all held data.
	 */
	@Override
	protected void discardData()
	{
		//can be restored when the cursor data is loaded, including what is the selected item	    		
		mDataArr = null;		
	}    
       
    @Override
	protected AdDestination getAdDestination() { return AdDestination.Chef; }	
    
    @Override
	protected AdPosition getAdPosition() { return AdPosition.Bottom; }   
}
