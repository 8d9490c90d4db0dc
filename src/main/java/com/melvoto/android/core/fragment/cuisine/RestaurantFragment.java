/*
 * Shows the detail screen for one restaurant passed in the fragment arguments, filling text fields
 * and wiring map, address, call, website and menu actions that open web views, map links or the
 * dialer. The restaurant is read in onCreate, and onCreateView builds every view from it, so a
 * missing or unreadable parcel leaves only the layout with the menu button hidden. A background
 * task looks up the first map pin's details URL and reveals the map button when one comes back. An
 * add or remove status drives which options-menu items appear, and adding can prompt an anonymous
 * user once to log in.
 */
package com.melvoto.android.core.fragment.cuisine;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.melvoto.android.core.sal.feed.MapFeedBlock;
import com.melvoto.android.core.sal.feed.cuisine.Chef;
import com.melvoto.android.core.sal.feed.cuisine.Restaurant;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class RestaurantFragment extends Fragment {

	/**
	 * Declared but never assigned here, so it stays null.
	 */
	private Context mContext;
	/**
	 * Details URL from the map pin lookup; it stays null until showMapButton receives a non-empty
	 * URL, and the map button is hidden until then.
	 */
	private String mMapLocationUrl = null;
	/**
	 * Held as a field because the background task's result later makes this button visible.
	 */
	private Button mapButton;
	private Restaurant mRestaurant;
	/**
	 * 1 means already added and 0 means addable; the value is set in onCreateView and addToMyShows
	 * and read when the options menu is built.
	 */
	private int mAddToMyShowsStatus = -1; // -1 means not eligible to be added to myshows
	private MapPin[] mPins = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The restaurant comes from the "parceldata" argument; if there are no arguments or
		// reading fails, mRestaurant stays null and onCreateView skips all detail binding.
		Bundle bundle = getArguments();
		if ( bundle != null ) {
			try {
				mRestaurant=bundle.getParcelable("parceldata");
			} catch (Exception ex) {
				Logger.e("Error obtaining restaurant object from the parcel.");
			}
		}
		 
		setHasOptionsMenu(true);
	}


	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
	{
		// The shared menu is inflated in full and items are then removed: calendar always, both
		// add and remove for -1, remove for 0, and add for 1, so at most one of add and remove
		// stays visible.
		inflater.inflate(R.menu.designer_menu, menu);
		menu.removeItem(R.id.designer_calendar);
		if (mAddToMyShowsStatus == -1) {
			menu.removeItem(R.id.designer_Remove);
			menu.removeItem(R.id.designer_add);
		} else if (mAddToMyShowsStatus == 0) {
			menu.removeItem(R.id.designer_Remove);
		} else {
			menu.removeItem(R.id.designer_add);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Both items go through addToMyShows, which updates the status and rebuilds the menu; the
    	// super result is returned in every case.
    	if (item.getItemId() == R.id.designer_add ){
    		addToMyShows(true);
    	} else if (item.getItemId() == R.id.designer_Remove) {
    		addToMyShows(false);
    	}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only the first pin is used; with no pins or an id of 0 or less it returns -1 and starts no
	 * lookup, so the map button stays hidden. With a first pin id of 42, the task fetches pin 42's
	 * details URL and may later show the button.
	 */
	private int extractMapPinId() {
		int pinId = -1;
		mPins = mRestaurant.getMapPins();
		if (mPins != null && mPins.length > 0) {
		 pinId = mPins[0].getId();
		}
		
		if(pinId > 0){
			new RetrieveMapUrlTask().execute(pinId);
		}
		
		return pinId;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_restaurant, container, false);
		
		if (mRestaurant != null)
		{
			// The menu was first built while the status was still -1, so it is invalidated here to
			// show add or remove.
			mAddToMyShowsStatus = UserManager.Instance.isAddedToMyShows(mRestaurant.getId()) ? 1 : 0;
			if (isAdded()) {
				getActivity().invalidateOptionsMenu();
			}
			NetworkImageView imgView = (NetworkImageView) rootView.findViewById(R.id.imgImage);
			if(imgView != null){
				String imgUrl = mRestaurant.getDetailedImageUrl();
				// The URL object is built only to test that the string parses; on
				// MalformedURLException the fixed string below is used instead before the view is
				// bound.
				try{
					@SuppressWarnings("unused")
					URL newUrl = new URL(imgUrl);
				}
				catch (MalformedURLException e){
					imgUrl = "http://www.asdfakldjfasdlfjsdalfjdsalfjdslfsdfjsdalfjdsal";
				}
				// The restaurant detail default drawable is passed for both drawable arguments.
				ImageManager.Instance.setNetworkViewImage(imgUrl,imgView,R.drawable.ic_default_restaurant_detail, R.drawable.ic_default_restaurant_detail);
			}
			
			String chefStr = Chef.getCSV(mRestaurant.getChefs());
			if (TextUtils.isEmpty(chefStr))
			{
				chefStr = mRestaurant.getOtherChefs();
			}
						
			WidgetHelper.setVisibleText((TextView) rootView.findViewById(R.id.location), R.id.location, 
				this.mRestaurant.getLocation());
			WidgetHelper.setSafeText((TextView) rootView.findViewById(R.id.restaurant), this.mRestaurant.getTitle());
			WidgetHelper.setVisibleText((TextView) rootView.findViewById(R.id.cuisine), R.id.cuisine, this.mRestaurant.getCuisine());
			WidgetHelper.setSafeText((TextView) rootView.findViewById(R.id.description), this.mRestaurant.getDescription());
			WidgetHelper.setSafeText((TextView) rootView.findViewById(R.id.category_value), this.mRestaurant.getCuisine());
			WidgetHelper.setSafeText((TextView) rootView.findViewById(R.id.address_value), this.mRestaurant.getAddress());
			
			//Map Button
			mapButton = (Button)rootView.findViewById(R.id.restMapButton);			
			// The click uses mMapLocationUrl at click time, so it sees the URL set by
			// showMapButton after the background lookup finishes.
			mapButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
						AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_BUTTON_RESTAURANT_MAP);
					}
					openMapWebView(mMapLocationUrl, getString(R.string.Map));
				}
			});
			// Hidden until the lookup delivers a URL; this must run before extractMapPinId,
			// because the task's result makes mapButton visible.
			mapButton.setVisibility(View.GONE);
			
			if (mRestaurant != null) {
				extractMapPinId();
			}

			// The address row becomes tappable only when an address exists.
			if (!TextUtils.isEmpty(mRestaurant.getAddress())) {
				View v = rootView.findViewById(R.id.rlAddress);
				if (v != null) {
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								Intent mapIntent = new Intent(Intent.ACTION_VIEW);
								mapIntent.setData(Uri.parse(String.format("%s://browser", CoreApplication.getInstance().getAppScheme())));
								String title = "";
								if ( !TextUtils.isEmpty(mRestaurant.getTitle()) )
									title = mRestaurant.getTitle() + " ";
								// The title is prefixed with a trailing space only when present;
								// for title "Bistro" and address "1 Main St" this gives "Bistro 1
								// Main St", which URLEncoder turns into "Bistro+1+Main+St" for the
								// q parameter.
								String address = String.format("%s%s", title, mRestaurant.getAddress());
								mapIntent.putExtra("WEBLINK", String.format("https://maps.google.com/maps?q=%s",URLEncoder.encode(address, "UTF-8")));
								// The title extra is skipped when the fragment is detached,
								// because getString needs an attached context.
								if (isAdded()) {
									mapIntent.putExtra("TITLE", getString(R.string.Map));
								} 
								startActivity(mapIntent);
							}
							catch (Exception ex) {
								if (isAdded()) {
									Toast.makeText(getActivity(), R.string.map_launch_error, Toast.LENGTH_SHORT).show();
								}
								Logger.logException(ex);
							}
						}
					});
				}
			}	
			
			WidgetHelper.setSafeText((TextView) rootView.findViewById(R.id.phone_value), this.mRestaurant.getPhoneNumber());
			Button callButton = (Button)rootView.findViewById(R.id.restCallButton);
			// The call button is wired only when a phone number exists; otherwise it is hidden.
			if (!TextUtils.isEmpty(mRestaurant.getPhoneNumber())) {
				View phoneButton = rootView.findViewById(R.id.rlPhone);
		
				callButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
							AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_BUTTON_RESTAURANT_CALL);
						}
						try {
							Intent dialIntent = new Intent(Intent.ACTION_DIAL);
							// The number is put into a tel: URI and opened with ACTION_DIAL, which
							// fills in the dialer without placing the call.
							dialIntent.setData(Uri.parse(String.format("tel:%s", mRestaurant.getPhoneNumber())));
							startActivity(dialIntent);
						} catch (Exception e) {
							if (isAdded()) {
								Toast.makeText(getActivity(), R.string.phone_dial_error, Toast.LENGTH_SHORT).show();
							}
							Logger.logException(e);
						}
					}
				});
			} else {
				callButton.setVisibility(View.GONE);
			}
			
			// WEB ... set safe text as well as a clickable link
			Button webButton = (Button)rootView.findViewById(R.id.restWebButton);
			if (TextUtils.isEmpty(mRestaurant.getWebsiteUrl()) ) {
				WidgetHelper.setSafeText((TextView) rootView.findViewById(R.id.web_link), this.mRestaurant.getWebsiteUrl());
				webButton.setVisibility(View.GONE);
			} else {
				// Both the HTML link and the button handler need string resources, so neither is
				// set up while the fragment is detached.
				if (isAdded()) {
					// The link points back into the app's own browser scheme, with the website URL
					// and title passed as Uri-encoded query values; an empty title falls back to
					// the generic Restaurant string.
					String link = String.format("<a href=\"%s://browser?weblink=%s&title=%s\">%s</a>", 
							CoreApplication.getInstance().getAppScheme(), 
							Uri.encode(mRestaurant.getWebsiteUrl()), 
							Uri.encode(TextUtils.isEmpty(mRestaurant.getTitle()) ? getString(R.string.Restaurant) : mRestaurant.getTitle()), 
							getString(R.string.Website));
					WidgetHelper.makeTextViewLink((TextView) rootView.findViewById(R.id.web_link), link);
				
					webButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openMapWebView(mRestaurant.getWebsiteUrl(), getString(R.string.Restaurant_Website));
						}
					});
				}
			}				
			
			// One view event is logged each time the view is created, with the item name added
			// only when the title is non-empty.
			if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
				Map<AnalyticsEventProperty, String> map = new HashMap<AnalyticsEventProperty,String>();
				if (!TextUtils.isEmpty(this.mRestaurant.getTitle())) {
					map.put(AnalyticsEventProperty.itemName, this.mRestaurant.getTitle());
				}
				AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_RESTAURANT,map);
			}
		}
		
		Button menuButton = (Button)rootView.findViewById(R.id.restMenuButton);
		// Checked outside the block above, so the menu button is hidden even when no restaurant
		// was parceled.
		if (mRestaurant == null || TextUtils.isEmpty(mRestaurant.getMenu())) {
			menuButton.setVisibility(View.GONE);
		} else {
			menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
						AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_BUTTON_RESTAURANT_MENU);
					}
					openMapWebView(mRestaurant.getMenu(), getString(R.string.Restaurant_Menu));
				}
			});
		}
	
		return rootView;
	}

	
	private void addToMyShows(boolean bAdd) {

		// An id of 0 is treated as invalid, the same as a null restaurant, and nothing changes.
		if ( mRestaurant == null || mRestaurant.getId() == 0 ) {
			Logger.e("Error - Invalid event object.");
		} else {
			if (bAdd) {
				// The status changes only when UserManager reports success, so a failed add or
				// remove leaves the menu as it is.
				if (UserManager.Instance.addToMyShows(mRestaurant.getId())) {
					mAddToMyShowsStatus = 1;	
					
					// check if logged in
					if ( AuthManager.Instance.getLoginState() == LoginState.Anonymous && !RunOnce.MyShowLoginPrompt.hasRun()) {
						// offer to go to login to add to myshows
						ErrorDialog errorDlg = new ErrorDialog(getActivity(), new ErrorDialog.ErrorDialogListener() {
							@Override
							public void onDismissed(
									ErrorDialog.ErrorDialogButton buttonClicked) {
								// The flag is set whichever button dismisses the dialog, so the
								// prompt appears at most once.
								RunOnce.MyShowLoginPrompt.setHasRun();
			                	if (buttonClicked == ErrorDialog.ErrorDialogButton.Positive)
			                	{
			                		// hit login so setup the intents, etc that the auth manager uses
			                		
			                		// set the next intent, which is just a viewintent
			        				Intent nextIntent = new Intent(android.content.Intent.ACTION_VIEW);
			        				// After login, the auth flow is handed a view intent for the
			        				// app's myshows URI, and the clear-top and single-top flags
			        				// reuse an existing instance of that screen.
			        				nextIntent.setData(Uri.parse(String.format("%s://myshows", CoreApplication.getInstance().getAppScheme())));
			    	            	nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	            	nextIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    	            	
			    	            	// create a broadcast intent
			                		Intent broadcastIntent = new Intent(AuthManager.ACTION_FORCE_AUTH);			                		
			                		broadcastIntent.putExtra("nextintent", nextIntent);
			                		// The force-auth request goes out as a local broadcast through
			                		// the application.
			                		CoreApplication.getInstance().localBroadcast(broadcastIntent);
			                	}				            	
							} });
						
						// set values for dialog box
						errorDlg.setValues(getString(R.string.my_shows_login_prompt_title), 
								getString(R.string.my_shows_login_prompt_text), 
								getString(R.string.my_shows_login_prompt_ok_button_text), 
								getString(R.string.my_shows_login_prompt_cancel_button_text));
						// show the dialog	
		                errorDlg.show();
					}
				}
			} else {
				if (UserManager.Instance.removeFromMyShows(mRestaurant.getId())) {
					mAddToMyShowsStatus = 0;
				}
			}
			
			// The menu is rebuilt after either branch so it shows the item matching the new
			// status.
			if (isAdded()) {
				getActivity().invalidateOptionsMenu();
			}
		}
	}
	
	
	
	/**
	 * Also used for the website and menu URLs, so each of them records VIEW_MAP as well; this
	 * needs an attached activity for the intent and parent class name.
	 */
	public void openMapWebView(String url, String title)
	{			
		//call WebViewActivity to show the map/menu
		Intent i = new Intent(getActivity(),WebViewActivity.class);
		i.putExtra("WEBLINK", url);
		i.putExtra("TITLE", title);
		// The calling activity's class name goes into the parentactivity extra.
		i.putExtra("parentactivity", getActivity().getClass().getName());
		startActivity(i);
		
		if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported) ) {
			AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_MAP);
		}			
	}

	private void showMapButton(String url){
		// Null or empty URLs, including the empty string the task returns on failure, leave the
		// button hidden.
		if(url != null && !url.isEmpty()){
			mMapLocationUrl = url;
			mapButton.setVisibility(View.VISIBLE);
		}
	}
	
    private class RetrieveMapUrlTask extends AsyncTask<Integer, Integer, String> {
    	@Override
        protected void onPreExecute() {
        }
    	@Override
        protected String doInBackground(Integer... params) {
    		// This runs off the UI thread; a null response or an empty details URL becomes an
    		// empty string.
    		MapFeedBlock resp = MapManager.Instance.getMapPinInfo(params[0]);
    		if(resp == null || resp.detailsURL.isEmpty()){
    			return "";
    		}
            return resp.detailsURL;
        }
    	@Override
        protected void onProgressUpdate(Integer... progress) {
        }
    	@Override
        protected void onPostExecute(String url) {
    		// This runs on the UI thread, where showMapButton can safely change the button's
    		// visibility.
    		showMapButton(url);
        }
    }
    
}
