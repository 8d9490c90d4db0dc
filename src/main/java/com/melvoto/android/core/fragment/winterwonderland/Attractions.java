/*
 * A detail screen for one feed block, an attraction or a restaurant, showing its title, subtitle,
 * description, image, a planner toggle, a map button and an optional booking link. The block comes
 * from the fragment arguments as a parcel, or is loaded by id from the content provider and parsed
 * from JSON with Gson. Coordinates come from the block itself, or from a background lookup of its
 * first map pin, whose result updates the shared mLat/mLongitude and the map button's visibility.
 * The planner toggle goes through UserManager and can show anonymous users a one-time login
 * prompt.
 */
package com.melvoto.android.core.fragment.winterwonderland;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.helper.WidgetHelper;
import com.symenix.android.base.sal.MapPin;
import com.symenix.android.base.util.Logger;
import com.google.gson.GsonBuilder;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.ErrorDialog;
import com.melvoto.android.core.activity.WebViewActivity;
import com.melvoto.android.core.activity.winterwonderland.MapActivity;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.AuthManager;
import com.melvoto.android.core.interfaces.LoginState;
import com.melvoto.android.core.bll.FeedManager;
import com.melvoto.android.core.bll.ImageManager;
import com.melvoto.android.core.bll.MapManager;
import com.melvoto.android.core.bll.RunOnce;
import com.melvoto.android.core.bll.UserManager;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.provider.TeamAppProvider;
import com.melvoto.android.core.sal.feed.BusinessFeedBlock;
import com.melvoto.android.core.sal.feed.FeedBlockDataEx;
import com.melvoto.android.core.sal.feed.MapFeedBlock;
import com.melvoto.android.core.ui.ModelType;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class Attractions extends Fragment {

	/**
	 * Chooses the content URI and group type used by getObjectFromDB; a null value falls into the
	 * non-attraction branch.
	 */
	private ModelType mModelType;
	/**
	 * Taken from the parcelled block's id, or else from the "data2" argument; it is also sent to
	 * MapActivity as "id".
	 */
	private int mObjectID;
	private BusinessFeedBlock mBlockObject;
	private MapPin[] mMapPins;
	/**
	 * Planner state: -1 unknown, 0 not added, 1 added. It is reset in onCreateView, set from
	 * UserManager in displayObject, and changed by addToMyShows only when the manager reports
	 * success.
	 */
	private int mAddToMyPlannerStatus = -1;
	/**
	 * Zero means no coordinates: if either value is exactly 0, the map button is hidden, so a
	 * latitude of 0.0 hides it even with a valid longitude.
	 */
	private double mLat = 0;
	private double mLongitude = 0;
	TextView mViewOnMap;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		Bundle b = getArguments();
		if( b != null )
		{
			try{
				
				// Any exception while reading the arguments is only logged, and the fields keep
				// their defaults; for example, mObjectID stays 0 and the database lookup then
				// searches for id 0.
				mModelType = ModelType.fromViewType(b.getInt("data"));
				if(b.containsKey("parceldata"))
				{
					mBlockObject = (BusinessFeedBlock)b.getParcelable("parceldata");
					mObjectID = mBlockObject.getId();
				}
				else
					mObjectID = b.getInt("data2");
				
				String title = b.getString("TITLE");
				if( title != null ) {
					getActivity().setTitle(title);
				}
				}catch(Exception e){
					Logger.e("Error obtaining detail object from the parcel.");
				}
		}
		
		// Registers an options menu for this fragment; addToMyShows invalidates it after a planner
		// change.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		mAddToMyPlannerStatus =-1;
		View rootView = layoutInflater.inflate(R.layout.activity_attraction, container, false);
		
		
		// A parcelled block takes priority; otherwise the block is queried from the provider on
		// the calling thread. If both yield null, the inflated layout is returned unpopulated.
		if(mBlockObject == null){
		
			mBlockObject = getObjectFromDB(mObjectID);
		}
		
    	if(mBlockObject != null){
    		
    		displayObject(rootView, mBlockObject);
    	}
		
		return rootView;
	}
	
	private void displayObject(View rootView,final FeedBlockDataEx block){
		
		// Both strings must parse as doubles; otherwise the coordinates stay 0 until the pin
		// lookup finishes.
		if(!TextUtils.isEmpty(mBlockObject.getLat()) && !TextUtils.isEmpty(mBlockObject.getLongitude()))
		{
			mLat = Double.parseDouble(mBlockObject.getLat());
			mLongitude = Double.parseDouble(mBlockObject.getLongitude());
		}
		else
		{
			// No coordinates on the block: look them up from its first map pin
			extractMapPinId();
		}
		
		
		
    	 // Shown at once when the block carries its own coordinates. Otherwise it starts hidden
    	 // and only RetrieveMapUrlTask makes it visible.
    	 mViewOnMap = ((TextView)rootView.findViewById(R.id.view_on_map_button));
		
    	 mViewOnMap.setVisibility((mLat == 0 || mLongitude == 0) ? View.GONE : View.VISIBLE);
    	
    	
		
		//Buy Tickets
		final TextView bookNow	= (TextView)rootView.findViewById(R.id.book_now_button);
		//Hours of operation
		final TextView hoursOfOperation	= (TextView)rootView.findViewById(R.id.hours_of_operation);
		hoursOfOperation.setVisibility(View.GONE);
		
			LinearLayout layout1 = (LinearLayout) rootView.findViewById( R.id.buttonLayouts );
			final ImageView iv = (ImageView) rootView.findViewById( R.id.icon );
			// The selection state after the flip decides the action: an unselected icon becomes
			// selected and calls addToMyShows(true). The toast shows whether or not the manager
			// call succeeded.
			iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					iv.setSelected(!iv.isSelected());
					if(iv.isSelected())
					{
						addToMyShows(true);
						Toast.makeText(getActivity(), "Added To My Planner", Toast.LENGTH_SHORT).show();
						if(Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported))
						{
							AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_ADD_TO_MY_SHOWS);
						}
					}
					else
					{
						addToMyShows(false);
						Toast.makeText(getActivity(), "Removed From My Planner", Toast.LENGTH_SHORT).show();
						if(Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported))
						{
							AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_REMOVE_FROM_MY_SHOWS);
						}
					}
				}
			});


			// The ternary only yields 0 or 1, so the icon is always made visible and its final
			// selection matches the stored planner state.
			mAddToMyPlannerStatus = UserManager.Instance.isAddedToMyShows(block.getId()) ? 1 : 0;
			
			if ( mAddToMyPlannerStatus != -1)
			{
				if(mAddToMyPlannerStatus ==0)
				{
					iv.setVisibility(View.VISIBLE);
					iv.setSelected(!iv.isSelected());
					iv.setSelected(false);				
				}
				else if (mAddToMyPlannerStatus == 1)
				{
					iv.setVisibility(View.VISIBLE);
					iv.setSelected(true);
					iv.setSelected(iv.isSelected());
				}
			}
		
		
		// The coordinates are read at click time, so values that arrive later from
		// RetrieveMapUrlTask are the ones sent to MapActivity.
		mViewOnMap.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent myIntent = new Intent(getActivity(), MapActivity.class);
        		myIntent.putExtra("lat", mLat);
        		myIntent.putExtra("long", mLongitude);
        		myIntent.putExtra("name", block.getTitle());
        		myIntent.putExtra("id", mObjectID);
				getActivity().startActivity(myIntent);
				
				
			}
		});
		
		//Show book now button only if link contains the string "hpww"
		if(!TextUtils.isEmpty(block.getBuyticketurl()) && block.getBuyticketurl().toLowerCase().contains("hpww"))
		{
			bookNow.setVisibility(View.VISIBLE);
			bookNow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The ticket URL opens in WebViewActivity, which also receives the hosting
					// activity's class name under "parentactivity".
					Intent i = new Intent(getActivity(), WebViewActivity.class);
					i.putExtra("WEBLINK", block.getBuyticketurl());
					i.putExtra("TITLE", getString(R.string.book_now));
					i.putExtra("parentactivity", getActivity().getClass().getName());
					startActivity(i);
					
					if(Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported))
					{
						AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_CLICK_BUY_TICKETS);
					}
					
				}
			});
		}
		else
			bookNow.setVisibility(View.GONE);
		
		//Hours of operation are always hidden
		hoursOfOperation.setVisibility(View.GONE);
	
		//Title
		WidgetHelper.setSafeText((TextView)rootView.findViewById(R.id.title), block.getTitle());
		//Sub title
		WidgetHelper.setSafeText((TextView)rootView.findViewById(R.id.subTitle), block.getSubtitle());
		//Description
		WidgetHelper.setSafeText((TextView)rootView.findViewById(R.id.description), block.getDescription());
		//Main image
		NetworkImageView netImageView = (NetworkImageView)rootView.findViewById(R.id.mainImage);
		// The main image view is looked up with a null check, so a layout without it just skips
		// image loading.
		if (netImageView != null)
		{		
			String imgUrl = block.getDetailedImageUrl();
			
			try
	         {
	             URL url = new URL(imgUrl);
	         }
	         catch (IOException e)
	         {
	        	 
	         }

	         try
	         {
	             URL url = new URL(imgUrl);
	         }
	         catch (MalformedURLException e)
	         {
	        	 imgUrl = "http://www.asdfakldjfasdlfjsdalfjdsalfjdslfsdfjsdalfjdsal";
	         }
			
			// The same default drawable is passed for both drawable arguments of the image loader.
			ImageManager.Instance.setNetworkViewImage(imgUrl, netImageView, R.drawable.ic_default_chef, R.drawable.ic_default_chef);
		}
		
	}
	
	/**
	 * Returns the first pin's id, or -1 when there are no pins. Only a positive id starts the
	 * background lookup, so a pin id of 0 leaves the map button hidden.
	 */
	private int extractMapPinId(){
		
		int retVal = -1;
		mMapPins = mBlockObject.getMapPins();
		
		if(mMapPins != null && mMapPins.length > 0){
			retVal = mMapPins[0].getId();
		}
		if(retVal > 0){//Get Pin information
			
			new RetrieveMapUrlTask().execute(retVal);
		}
		return retVal;
	}
	
	/**
	 * Needs a block with a non-zero id; otherwise it only logs. mAddToMyPlannerStatus changes only
	 * when UserManager returns true.
	 */
	private void addToMyShows(boolean add)
	{
		if(mBlockObject == null || mBlockObject.getId() == 0)
		{
			Logger.e("Error - Invalid designer object.");
		}
		else
		{
			if(add)
			{
				if(UserManager.Instance.addToMyShows(mBlockObject.getId()))
				{
					mAddToMyPlannerStatus = 1;
					
					// The prompt shows only for an anonymous user who has not been prompted yet.
					// The run flag is set when the dialog is dismissed with any button, so it
					// appears at most once.
					if(AuthManager.Instance.getLoginState() == LoginState.Anonymous && !RunOnce.MyShowLoginPrompt.hasRun() )
					{ 
						ErrorDialog errorDlg = new ErrorDialog(getActivity(), new ErrorDialog.ErrorDialogListener() {

							@Override
							public void onDismissed(ErrorDialog.ErrorDialogButton buttonClicked) {

								RunOnce.MyShowLoginPrompt.setHasRun();

								if(buttonClicked == ErrorDialog.ErrorDialogButton.Positive){

									// On the positive button, a deep link "<scheme>://myshows" is
									// wrapped as "nextintent" in a force-auth broadcast, so the
									// app can continue to the planner after login.
									Intent nextIntent = new Intent(Intent.ACTION_VIEW);
									nextIntent.setData(Uri.parse(String.format("%s://myshows", CoreApplication.getInstance().getAppScheme() ) ) );
									Intent intent = new Intent(AuthManager.ACTION_FORCE_AUTH);
									intent.putExtra("nextintent", nextIntent);
									CoreApplication.getInstance().localBroadcast(intent);

								}
								
							}
						});

						errorDlg.setValues(
								getString(R.string.my_shows_login_prompt_title), 
								getString(R.string.my_shows_login_prompt_text), 
								getString(R.string.my_shows_login_prompt_ok_button_text), 
								getString(R.string.my_shows_login_prompt_cancel_button_text));
						errorDlg.show();						
					}
				}
			}
			else
			{
				if(UserManager.Instance.removeFromMyShows(mBlockObject.getId()))
					mAddToMyPlannerStatus = 0;
			}
			
			// Once the fragment is detached, getActivity may return null, so menu invalidation is
			// skipped.
			if(!isAdded()){
				return;
			}
			
			getActivity().invalidateOptionsMenu();
		}
	}
	
	/**
	 * doInBackground fetches the pin info off the UI thread and keeps it in resp, returning null.
	 * onPostExecute then runs on the UI thread and updates the button from the shared coordinate
	 * fields.
	 */
	private class RetrieveMapUrlTask extends AsyncTask<Integer, Integer, String> {

		   MapFeedBlock resp;
		   
		     @Override
		     protected void onPreExecute() {
		     }
		     @Override
		     protected String doInBackground(Integer... params) {
		    	 resp = MapManager.Instance.getMapPinInfo(params[0]);
		    	 return null;
		     }
		     @Override
		     protected void onProgressUpdate(Integer... progress) {
		     }
		     @Override
		     protected void onPostExecute(String url) {
		    	 
		         // If the response has missing or empty coordinates, mLat/mLongitude keep their
		         // previous values, normally 0, and the button stays hidden.
		         if(resp != null && resp.getLat() != null && resp.getLongitude() != null && !resp.getLat().equals("") && !resp.getLongitude().equals("")){
		        	 
		        	 mLat = Double.parseDouble(resp.getLat());
		        	 mLongitude = Double.parseDouble(resp.getLongitude());        	 
		         }
		         
		        	 // Shows the map button only when both coordinates are non-zero.
		        	 if(mLat ==0 || mLongitude ==0)       	
		        		 mViewOnMap.setVisibility(View.GONE);
		        	 else
		        	 {
		        		 mViewOnMap.setVisibility(View.VISIBLE);
		        	 }
		        	 
		        	 
		         
		     }
		 }
	
private BusinessFeedBlock getObjectFromDB(int attractionID)
	{
		BusinessFeedBlock retVal = null;
		// ModelType.Attraction selects the DesignerEvent URI and the Attraction group type. Any
		// other or null model type selects Designer and Restaurant.
		Uri uri = TeamAppProvider.getContentUri((mModelType != null && mModelType == ModelType.Attraction)  ? StatsBaseFragment.LoaderID.DesignerEvent : StatsBaseFragment.LoaderID.Designer);
		ContentResolver cr = CoreApplication.getInstance().getApplicationContext().getContentResolver();
		String[] projection = { "_id", "json", "feed_item_date_1_ms", "feed_item_date_2_ms", "feed_sort_text_1", "feed_sort_text_2" };
		// The integers are formatted straight into the clause and selectionArgs stays null. For id
		// 42 the clause reads group_type=<group value> AND feed_item_id=42.
		String selection = String.format("%s=%d AND %s=%d", 
				"group_type", ((mModelType != null && mModelType == ModelType.Attraction) ? FeedManager.FeedGroupType.Attraction.getValue() : FeedManager.FeedGroupType.Restaurant.getValue()),
				"feed_item_id",attractionID);
		String[] selectionArgs = null;

		
		Cursor cursor = cr.query(uri, projection, selection, selectionArgs, null);
		try 
		{
			// Only the first matching row is used; its "json" column is parsed into a
			// BusinessFeedBlock. Any exception is logged and null is returned.
			if(cursor.moveToFirst())
			{
				String data = cursor.getString(cursor.getColumnIndex("json"));			
				retVal = new GsonBuilder().create().fromJson(data, BusinessFeedBlock.class);
			}		
		}
		catch (Exception e)
		{
			Logger.logException(e);			
		}
		finally
		{
			// The cursor is closed in finally, so it is released on both the success and exception
			// paths.
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			
		}
		return retVal;
	}

	
}
