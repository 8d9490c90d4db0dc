/*
 * Shows the detail screen for one business feed item passed in the fragment arguments: image,
 * title, location, description and a website link, plus an options menu for adding to the calendar
 * and adding to or removing from my shows. onCreate reads the item, then onCreateView fills the
 * views and starts a background lookup of the first map pin. When that lookup finishes it stores
 * the details URL and reveals the map button that onCreateView hid. mAddToMyShowsStatus is shared
 * between the view code, the menu actions and onCreateOptionsMenu, so each change to it is
 * followed by invalidateOptionsMenu to rebuild the menu.
 */
package com.melvoto.android.core.fragment.cuisine;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.helper.WidgetHelper;
import com.symenix.android.base.sal.MapPin;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.ErrorDialog;
import com.melvoto.android.core.activity.WebViewActivity;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.analytics.AnalyticsEventProperty;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.AuthManager;
import com.melvoto.android.core.interfaces.LoginState;
import com.melvoto.android.core.bll.ImageManager;
import com.melvoto.android.core.bll.MapManager;
import com.melvoto.android.core.bll.RunOnce;
import com.melvoto.android.core.bll.UserManager;
import com.melvoto.android.core.sal.feed.BusinessFeedBlock;
import com.melvoto.android.core.sal.feed.MapFeedBlock;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ExhibitorFragment extends Fragment {
    /**
     * The item being shown; it stays null when the arguments lack the parcelable, and then
     * onCreateView returns the bare layout and the menu drops the calendar entry.
     */
    private BusinessFeedBlock mExhibitor;
	/**
	 * Set true whenever the arguments contain the feature-item key, whatever value is stored under
	 * it.
	 */
	private boolean mIsAFeatureItem = false;

	private Context mContext;
	
	//map
	private Button mapButton;
	/**
	 * Details URL from the pin lookup; it is assigned in the same step that makes the map button
	 * visible, so the button's click handler never runs while it is still the initial null.
	 */
	private String mMapLocationUrl = null;
	
    //add to my shows flag
	private int mAddToMyShowsStatus = -1;
	
	//map pin info
	private MapPin[] mPins = null;
	
	/**
	 * The framework re-creates fragments through this empty public constructor, so the data
	 * arrives through setArguments instead.
	 */
	public ExhibitorFragment(){
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The item is read from the parceldata key; with no bundle or no entry under that key,
        // mExhibitor stays null.
        Bundle bundle = getArguments();
        mContext = getActivity();
        if(bundle != null) {
            mExhibitor = bundle.getParcelable("parceldata");
            if (mExhibitor != null) {
	           	if (bundle.containsKey("isafeatureitem")) {
	           		mIsAFeatureItem = true;
	           	}
	           	try {
					if (mIsAFeatureItem);
	            } catch (Exception e) {
	            	Logger.e("Error obtaining restaurant object from the parcel.");
	            }
            }
        }
        
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

	//get map URL 	
	private int extractMapPinId(){
		// Only the first pin's id is used. Ids of zero or below, like this -1 default, start no
		// lookup, so the map button stays hidden.
		int ret = -1;
		mPins = mExhibitor.getMapPins();
		if(mPins != null && (mPins.length > 0)){
			
			ret = mPins[0].getId();
		}
		
		// Example: pins with ids 42 and 7 give 42 and start one task with 42, while a null or
		// empty array returns -1 and starts nothing.
		if(ret >0){
			//call back-end for map location url
			new RetrieveMapUrlTask().execute(ret);
		}
		
		return ret;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// Every item is inflated and the ones that don't apply are then removed, so any change to
    	// the status needs the menu rebuilt.
    	inflater.inflate(R.menu.designer_menu, menu);
    	
    	//add to my shows
    	if (mAddToMyShowsStatus == -1) {
    		// A status of -1 means it is not yet known, so both add and remove are hidden; 0 keeps
    		// only add, and any other value keeps only remove.
    		menu.removeItem(R.id.designer_Remove);
    		menu.removeItem(R.id.designer_add);
    	} else if (mAddToMyShowsStatus == 0) {
    		menu.removeItem(R.id.designer_Remove);
    	} else {
    		menu.removeItem(R.id.designer_add);
    	}
    	
    	// The calendar entry needs both dates, and a null item removes it as well.
    	if(mExhibitor == null || mExhibitor.getStartDate() == null || mExhibitor.getEndDate() == null){
			menu.removeItem(R.id.designer_calendar);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		//calendar
		if(item.getItemId() == R.id.designer_calendar){
			addToCalendar();
		} 
		
		//add to my shows
		else if (item.getItemId() == R.id.designer_add) {
			addToMyShows(true);
		} else if (item.getItemId() == R.id.designer_Remove) {
			addToMyShows(false);
		}
		
		// Handled items also fall through to the superclass, so its return value is what the host
		// receives.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.fragment_exhibitor, container, false);

    	if (mExhibitor != null) {
    		// update add to my shows variable
			mAddToMyShowsStatus = UserManager.Instance.isAddedToMyShows(mExhibitor.getId()) ? 1 : 0;
			// The status is set here, possibly after the menu was built with -1, so the menu is
			// rebuilt. isAdded guards getActivity against a detached fragment.
			if (isAdded()) {
				getActivity().invalidateOptionsMenu(); //update menu
			}
			
			// Image
	    	NetworkImageView netImageView = (NetworkImageView) view.findViewById(R.id.imgImage);
	        if (netImageView != null) {
	        	String imgUrl = mExhibitor.getDetailedImageUrl();
	        	// The URL is parsed only to check its form; on MalformedURLException it is
	        	// replaced by a fixed substitute string before reaching the image manager.
	        	try {
	                URL url = new URL(imgUrl);
	        	} catch (MalformedURLException e) {
	        		imgUrl = "http://www.asdfakldjfasdlfjsdalfjdsalfjdslfsdfjsdalfjdsal";
	        	}
	        	ImageManager.Instance.setNetworkViewImage(imgUrl, netImageView, R.drawable.ic_default_restaurant_detail, R.drawable.ic_default_restaurant_detail);
			}
	        
	        // Exhibitor title
	        WidgetHelper.setVisibleText((TextView) view.findViewById(R.id.restaurant), R.id.restaurant, mExhibitor.getTitle());
	        
			// Location
			WidgetHelper.setVisibleText((TextView) view.findViewById(R.id.location), R.id.location,  mExhibitor.getLocation());

			// Description
	        WidgetHelper.setVisibleText((TextView) view.findViewById(R.id.description), R.id.description, mExhibitor.getDescription());
	        
			// Web link
			// If there is no webpage for this exhibitor, set the plain (empty) text
			if (TextUtils.isEmpty(mExhibitor.getWebsiteUrl())) {
				// With no website, the empty value is set as plain text instead of a link.
				WidgetHelper.setSafeText((TextView) view.findViewById(R.id.web_link), mExhibitor.getWebsiteUrl());
			}
			else if (isAdded()) {
				// setup web link for view
				String webLinkFormat = "<a href=\"%s://browser?weblink=%s&title=%s\">%s</a>";
				// Falls back to the Exhibitor string when the title is empty.
				String parentTitle = TextUtils.isEmpty(mExhibitor.getTitle()) ? getString(R.string.Exhibitor) : mExhibitor.getTitle();
				String htmlText = String.format(webLinkFormat, 
					CoreApplication.getInstance().getAppScheme(),
					Uri.encode(mExhibitor.getWebsiteUrl()), 
					Uri.encode(parentTitle),
					getString(R.string.Website)
				);
				WidgetHelper.makeTextViewLink((TextView) view.findViewById(R.id.web_link), htmlText);
			}

			// Map items - show and hide based on w/e is required
			// start with hiding the map button
			mapButton = (Button) view.findViewById(R.id.mapButton);
			// The button starts hidden, and only showMapButton, reached after the background
			// lookup, makes it visible.
			mapButton.setVisibility(View.GONE);
			mapButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
						AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_BUTTON_FEATURE_MAP);
					}
					openMapWebView(mMapLocationUrl, getString(R.string.Map));
				}
			});
			
			// get the map pin and help us show the correct items
			extractMapPinId();
			
			// Web button
			Button webButton = (Button) view.findViewById(R.id.webButton);
			// Repeats the website check for the button: with no URL the button is hidden;
			// otherwise the link text is rebuilt with the Restaurant fallback title, replacing the
			// link set above.
			if (TextUtils.isEmpty(mExhibitor.getWebsiteUrl())) {
				WidgetHelper.setSafeText((TextView) view.findViewById(R.id.web_link), mExhibitor.getWebsiteUrl());
				webButton.setVisibility(View.GONE);
			}
			else if (isAdded()) {
				String webLinkFormat = "<a href=\"%s://browser?weblink=%s&title=%s\">%s</a>";
				String parentTitle = TextUtils.isEmpty(mExhibitor.getTitle()) ? getString(R.string.Restaurant) : mExhibitor.getTitle();
				String htmlText = String.format(webLinkFormat, 
						CoreApplication.getInstance().getAppScheme(),
					Uri.encode(mExhibitor.getWebsiteUrl()), 
					Uri.encode(parentTitle),
					getString(R.string.Website)
				);
				WidgetHelper.makeTextViewLink((TextView) view.findViewById(R.id.web_link), htmlText);
				
				webButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The button opens the raw website URL in the in-app web view, not the
						// app-scheme link.
						openMapWebView(mExhibitor.getWebsiteUrl(), getString(R.string.Restaurant_Website));
					}
				});
			}
	        
			// Records a view event, adding the item name only when the title is non-empty.
			if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
	        	Map<AnalyticsEventProperty, String> eventProps = new HashMap<AnalyticsEventProperty, String>();    			
				if (!TextUtils.isEmpty(mExhibitor.getTitle())) {
					eventProps.put(AnalyticsEventProperty.itemName, mExhibitor.getTitle());
				}
				AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_RESTAURANT, eventProps);	        		
	        }
    	}
    	
    	return view;
    }
	
	/**
	 * Runs on the main thread from onPostExecute and relies on mapButton having been assigned in
	 * onCreateView before the task started.
	 */
	private void showMapButton(String locationURL) {
		mMapLocationUrl = locationURL;
		mapButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Fetches a pin's details URL off the main thread; the pin id is the single argument passed to
	 * execute.
	 */
	private class RetrieveMapUrlTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {	
		}

		@Override
		protected String doInBackground(Integer... params) {
			// Only the first parameter is read; the network call runs here, off the main thread.
			MapFeedBlock resp = MapManager.Instance.getMapPinInfo(params[0]);
			return resp.detailsURL;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(String url) {
			showMapButton(url);
		}
	}
	
	private void addToCalendar() {
		if (mExhibitor != null) {
			Date eventStart = mExhibitor.getStartDate();
			Date eventEnd = mExhibitor.getEndDate();
			String eventTitle = mExhibitor.getTitle();
			String eventLodgingAddress = null;
			
			Intent calendarIntent = null;
			
			// On API 14 and later an insert intent with CalendarContract extras is used, while
			// older devices get an edit intent with plain string extra names. Times are epoch
			// milliseconds from Date.getTime.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				calendarIntent = new Intent(Intent.ACTION_INSERT)
					.setData(CalendarContract.Events.CONTENT_URI)
					.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
					
				if (eventStart != null)
					calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, eventStart.getTime());
				if(eventEnd != null)
					calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, eventEnd.getTime());
				
				// isAdded guards getString, which needs an attached fragment; the title is
				// formatted into the add_to_calendar_title string.
				if (!TextUtils.isEmpty(eventTitle) && isAdded())
					calendarIntent.putExtra(CalendarContract.Events.TITLE, String.format(getString(R.string.add_to_calendar_title), eventTitle));
				
				if (!TextUtils.isEmpty(eventLodgingAddress))
					calendarIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, eventLodgingAddress);
			}
			else {
				calendarIntent = new Intent(Intent.ACTION_EDIT);
				calendarIntent.setType("vnd.android.cursor.item/event");
	
				if (eventStart != null)
					calendarIntent.putExtra("beginTime", eventStart.getTime());
				if(eventEnd != null)
					calendarIntent.putExtra("endTime", eventEnd.getTime());
				
				if (!TextUtils.isEmpty(eventTitle) && isAdded())
					calendarIntent.putExtra("title", String.format(getString(R.string.add_to_calendar_title), eventTitle));
			}
			
			// The event is recorded before the launch, so an attempt counts even when no calendar
			// app answers.
			if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
				AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_ADD_TO_CALENDAR);
			}
			
			// When no app handles the intent, ActivityNotFoundException is caught and a short
			// toast is shown instead of a crash.
			try {
				startActivity(calendarIntent);
			}
			catch(ActivityNotFoundException e) {
				if (isAdded())
					Toast.makeText(getActivity(), R.string.add_to_calendar_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void addToMyShows(boolean isAddOperation) {
		// A null item or an id of 0 is rejected and only logged.
		if (mExhibitor != null && mExhibitor.getId() != 0) {
			if (isAddOperation) {
				// The status changes only when UserManager reports success; the menu is rebuilt
				// either way.
				if (UserManager.Instance.addToMyShows(mExhibitor.getId())) {
					mAddToMyShowsStatus = 1;
					
					// first time only: show a login prompt dialog depending on the login state
					if (AuthManager.Instance.getLoginState() == LoginState.Anonymous && !RunOnce.MyShowLoginPrompt.hasRun()) {
						// setup a dialog here to allow easy login
						ErrorDialog errorDlg = new ErrorDialog(getActivity(), new ErrorDialog.ErrorDialogListener() {
							@Override
							public void onDismissed(ErrorDialog.ErrorDialogButton buttonClicked) {
								// The flag is set on any dismissal, so cancelling also stops later
								// prompts.
								RunOnce.MyShowLoginPrompt.setHasRun();
								if (buttonClicked == ErrorDialog.ErrorDialogButton.Positive) {
									// setup an intent to take us back to my shows
									Intent nextIntent = new Intent(Intent.ACTION_VIEW);
									// On confirm, a my-shows link in the app scheme is sent with a
									// force-auth broadcast as the intent to open after login.
									// CLEAR_TOP with SINGLE_TOP reuses an existing my-shows
									// activity instead of stacking a new one.
									nextIntent.setData(Uri.parse(String.format("%s://myshows", CoreApplication.getInstance().getAppScheme())));
									nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									nextIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
									
									Intent loginIntent = new Intent(AuthManager.ACTION_FORCE_AUTH);
									loginIntent.putExtra("nextintent", nextIntent);
									CoreApplication.getInstance().localBroadcast(loginIntent);
								}
							}
						});
						
						errorDlg.setValues(
							getString(R.string.my_shows_login_prompt_title),
							getString(R.string.my_shows_login_prompt_text),
							getString(R.string.my_shows_login_prompt_ok_button_text),
							getString(R.string.my_shows_login_prompt_cancel_button_text)
						);
						errorDlg.show();
					}
				}
			}
			else {
				if (UserManager.Instance.removeFromMyShows(mExhibitor.getId())) {
					mAddToMyShowsStatus = 0;
				}
			}
			// The menu is rebuilt after both add and remove so that the visible item flips.
			if (isAdded()) {
				getActivity().invalidateOptionsMenu(); //update menu
			}
		}
		else {
			Logger.e("Error - Invalid event object.");
		}
	}
	
	public void openMapWebView(String url, String title){
		Intent intent = new Intent(getActivity(), WebViewActivity.class);
		intent.putExtra("WEBLINK", url);
		intent.putExtra("TITLE", title);
		// getActivity must be non-null here, so this method should be called only while the
		// fragment is attached; the host's class name lets the web view know its parent.
		intent.putExtra("parentactivity", getActivity().getClass().getName());
		startActivity(intent);
		if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
			AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_MAP);
		}
	}
	
}
