/*
 * Configures the slider base class for detail pages, with a raw config's type selecting the mode.
 * Type 4 shows player pages backed by PlayerBlock models, and any other type shows attraction
 * pages backed by BusinessFeedBlock; type 2 also narrows the feed groups to attractions and
 * restaurants. onCreate loads the config before the base class runs, closes the screen if no
 * usable object ID was selected, and keeps three extras so the up button can send them back to the
 * parent feed. The remaining overrides feed ad placement, loader ID, model-type remapping and page
 * titles to the base class.
 */
package com.melvoto.android.core.activity.winterwonderland;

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
import com.symenix.android.base.config.ConfigLoader;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.SliderActivity;
import com.melvoto.android.core.bll.FeedManager;
import com.melvoto.android.core.config.activity.DetailActivityConfig;
import com.melvoto.android.core.fragment.PlayerGridPageFragment;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.fragment.winterwonderland.Attractions;
import com.melvoto.android.core.interfaces.AdDestination;
import com.melvoto.android.core.interfaces.AdPosition;
import com.melvoto.android.core.sal.feed.BusinessFeedBlock;
import com.melvoto.android.core.sal.feed.sports.PlayerBlock;
import com.melvoto.android.core.ui.ModelType;

public class DetailActivity extends SliderActivity
{

    /**
     * Set before super.onCreate, so every override below that reads getType() finds it non-null.
     */
    DetailActivityConfig mConfig;
	/**
	 * These three defaults stay in place when the matching extra is absent; only the type 4 up
	 * intent passes them on.
	 */
	private int mTeamID = 0;  	  
	private String mTeamName = "";
	private String mColor = "000000";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Intent i = getIntent();
	    if(mConfig == null){
	    	mConfig = ConfigLoader.getConfigObject(this, R.raw.detail_activity_config, DetailActivityConfig.class);
	    }
	    
	    
	    
		super.onCreate(savedInstanceState);
		// mObjectIDArr and mSelectedIndex are available only after super.onCreate. An empty array
		// or a zero ID at the selected index shows the error toast and finishes. finish() does not
		// leave onCreate, so the extras below are still read.
		if(mObjectIDArr==null || mObjectIDArr.length==0 || mObjectIDArr[mSelectedIndex]==0){
			Toast.makeText(this, R.string.designer_load_error, Toast.LENGTH_LONG).show();
            this.finish();
		}
		
		// Stored only to be returned under the same keys by the type 4 up intent.
		if(i.hasExtra("data4")){
			mTeamID = i.getIntExtra("data4", 0);
		}
		
		if(i.hasExtra("sbBgColor")){
			mColor = i.getStringExtra("sbBgColor");
		}
		
		if(i.hasExtra("isafeatureitem")){
			mTeamName = i.getStringExtra("isafeatureitem");
			
		}
	}
	
	
	@Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	    		try {
	    			//implement up button here

	    			Intent upIntent;

	    			upIntent = NavUtils.getParentActivityIntent(this);

	    			if(!NavUtils.shouldUpRecreateTask(this, upIntent)){
	    				//Single explicit Uri start
	    				if(upIntent==null){
	    					upIntent = new Intent(Intent.ACTION_VIEW);
	    				}
	    				if(mConfig.getType() == 4){
	    					upIntent.setData(Uri.parse(String.format("%s://genericfeed1", Config.Instance.getConfigStrVal(ConfigValue.AppScheme))));

	                		upIntent.putExtra("data4", mTeamID);
	                		upIntent.putExtra("abBgColor", mColor);
	                		upIntent.putExtra("sbBgColor", mColor);
	                		upIntent.putExtra("isafeatureitem", mTeamName);
	    				}
	    				else{
	    					upIntent.setData(Uri.parse(String.format("%s://eventfeedlist", Config.Instance.getConfigStrVal(ConfigValue.AppScheme))));
	    				}
	    				NavUtils.navigateUpTo(this, upIntent);
	    			}
	    			else{
	    				// In this branch no URI or extras are set, so the rebuilt stack uses the
	    				// parent intent as declared.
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
	

	@Override
	protected StatsBaseFragment.LoaderID getFragmentLoaderID() {
		return StatsBaseFragment.LoaderID.DesignerEvent;
	}
	
	
	@Override
	protected AdDestination getAdDestination() {
		return AdDestination.DesignFeed;
	}


	@Override
	protected AdPosition getAdPosition() {
		return AdPosition.Bottom;
	}
	
	@Override
	protected boolean hasNavMenu(){
		return false;
	}
	
	@Override
	protected boolean hasNavUpButton(){
		return true;
	}

	@Override
	protected FeedManager.FeedGroupType[] getFeedGroupTypes() {
		// Type 2 replaces the base groups with exactly two, Attraction then Restaurant. Every
		// other type keeps the base class set.
		if(mConfig.getType() == 2){
			FeedManager.FeedGroupType[] feedGroupTypes = new FeedManager.FeedGroupType[2];
			feedGroupTypes[0] = FeedManager.FeedGroupType.Attraction;
			feedGroupTypes[1] = FeedManager.FeedGroupType.Restaurant;
			return feedGroupTypes;
		}
		else{
			return super.getFeedGroupTypes();
		}
	}
	
	
	@Override
	protected Class getModelClass(Cursor cursor) {
		
		
		// Only the config type decides the model class. The same test in getNewFragment keeps the
		// fragment and its model in step.
		if (mConfig.getType() == 4){
			return  PlayerBlock.class;
		}
		else{
			return BusinessFeedBlock.class;
		}
	
	}
	
	@Override
	protected Fragment getNewFragment() {
		
		if(mConfig.getType() == 4)
		{
			return new PlayerGridPageFragment();
		}
		else
		{
			return new Attractions();
		}
	}
	
	
	@Override
	protected ModelType getModelTypeFromID(int modelDefID) {
		
		// Event is remapped to Attraction and Restaurant to FoodAndDrink, while other types pass
		// through unchanged. getFragmentTitle has titles only for these two results.
		ModelType modelType = super.getModelTypeFromID(modelDefID);
		
		switch(modelType)
		{
			case Event:
				modelType = ModelType.Attraction;
				break;
			case Restaurant:
				modelType = ModelType.FoodAndDrink;
				break;
			default:
				break;
		}
		
		return modelType;
	}
	
	@Override
	protected String getFragmentTitle(ModelType modelType) {
		int fragmentTitleID = 0;
		switch(modelType){
		case Attraction:
			fragmentTitleID = R.string.attraction;
			break;
		case FoodAndDrink:
			fragmentTitleID = R.string.food_and_drink;
			break;
		default:
			break;
		}
		// Zero means the type has no title, so an empty string is returned and no resource lookup
		// is made with ID zero.
		return fragmentTitleID == 0 ? ""  : getResources().getString(fragmentTitleID); 
	}
}
