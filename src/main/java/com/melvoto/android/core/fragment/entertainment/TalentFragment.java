/*
 * Shows one talent entry and offers menu actions to add it to the device calendar, add it to or
 * remove it from the user's my shows list, and open its image gallery. The talent arrives in the
 * arguments either as a parcel or as a bare id; when only the id is known, it is read from the
 * content provider's feed table while the view is built. mAddToMyShowsStatus is shared state:
 * onCreateView sets it, addToMyShows updates it, and onCreateOptionsMenu reads it to decide which
 * menu items stay. After each change the menu is invalidated so it is rebuilt from the new status.
 */
package com.melvoto.android.core.fragment.entertainment;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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
import android.widget.TextView;
import android.widget.Toast;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.helper.WidgetHelper;
import com.symenix.android.base.util.Logger;
import com.google.gson.GsonBuilder;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.ErrorDialog;
import com.melvoto.android.core.activity.fashion.GalleryDesignerActivity;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.AuthManager;
import com.melvoto.android.core.interfaces.LoginState;
import com.melvoto.android.core.bll.FeedManager;
import com.melvoto.android.core.bll.RunOnce;
import com.melvoto.android.core.bll.UserManager;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.provider.TeamAppProvider;
import com.melvoto.android.core.sal.feed.entertainment.Talent;

import java.util.Date;

public class TalentFragment extends Fragment {
	
	/**
	 * Feed item id of the talent, used to reload it from the provider when mTalent is null.
	 */
	private int mObjectID;
	private Talent mTalent;
	/**
	 * Gallery position last opened through startViewPagerWithImages.
	 */
	private int lastImagePosition;
	/**
	 * -1 means no talent shown, 0 means not in my shows, and 1 means in my shows.
	 */
	private int mAddToMyShowsStatus = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Bundle args = getArguments();
        if (args != null) {
        	// Parcel data takes precedence over a bare id; any failure while reading the arguments
        	// is only logged.
        	try{
        		if (args.containsKey("parceldata")) {
    				mTalent = args.getParcelable("parceldata");
    				mObjectID = mTalent.getId();
    				
    			} else if (args.containsKey("data")) {
    				mObjectID = args.getInt("data");    				
    			}
        	}catch (Exception e){
        		Logger.e("Error obtaining Talent object from the parcel.");
        	}
        }
        
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	LayoutInflater _inflater = LayoutInflater.from(getActivity());
    	
    	// Reset for every new view. Once the talent is shown, its my shows state picks the add or
    	// the remove option; without a talent both stay hidden.
    	mAddToMyShowsStatus = -1;
    	
    	//Inflate the screen layout.
		View screen = _inflater.inflate(R.layout.talent_details_layout, container, false);
    	
		//Since this may be being called for a portrait/landscape change, mTalent may be null, but
		//mObjectID should be there.
		if (mTalent == null) {
			// No matching row gives null, which leaves the screen empty and the status at -1.
			mTalent = getObjectFromDB(mObjectID);
		}

		if (mTalent != null) {			
			//Load the object's data onto the screen.
			displayObject(screen, mTalent);
			// Stored here so onCreateOptionsMenu can choose between the add and remove items.
			mAddToMyShowsStatus = UserManager.Instance.isAddedToMyShows(mTalent.getId()) ? 1 : 0;
		}
		
		return screen;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			inflater.inflate(R.menu.designer_menu, menu);
			
			if (mAddToMyShowsStatus == -1) {
				//No talent shown, so hide both options.
				menu.removeItem(R.id.designer_Remove);
				menu.removeItem(R.id.designer_add);
			} else if (mAddToMyShowsStatus == 0) {
				//Not in my shows, so remove the remove option.
				menu.removeItem(R.id.designer_Remove);
			} else {
				//In my shows, so remove the add option.
				menu.removeItem(R.id.designer_add);
			}
			
			// The calendar item needs both times, so a missing start or end removes it.
			if (mTalent == null || mTalent.getEventStartTime() == null || mTalent.getEventEndTime() == null) {
				menu.removeItem(R.id.designer_calendar);
			}
			
		}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.designer_calendar) {
			addToCalendar();
			
		} else if (item.getItemId() == R.id.designer_add) {
			addToMyShows(true);
			
		} else if (item.getItemId() == R.id.designer_Remove) {
			addToMyShows(false);
		}
			
		// The base result is returned for every item, handled or not.
		return super.onOptionsItemSelected(item);
	}
    
    /**
     * Remembers the position, opens the gallery with that position and the parcelled talent, and
     * records a thumbnail analytics event when analytics is enabled in config.
     */
    public void startViewPagerWithImages(int position) {
		lastImagePosition = position;
		Intent i = new Intent(getActivity(), GalleryDesignerActivity.class);
		i.putExtra("Position", position);
		i.putExtra("parceldata", mTalent);
		startActivity(i);		
				
		if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
			AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_GALLERY_THUMB);
		}					
	}
	
    private void displayObject(View screen, Talent talent) {
    	// Both text views are filled from mTalent through setSafeText.
    	if (mTalent != null) {
    		TextView titleView = (TextView) screen.findViewById(R.id.talentName);
    		WidgetHelper.setSafeText(titleView, mTalent.getTitle());
			
			TextView stageText = (TextView) screen.findViewById(R.id.stage);
    		WidgetHelper.setSafeText(stageText, mTalent.getLocation());				
    		
		}
    }
    
    private Talent getObjectFromDB(int talentID) {
    	
    	// Queries the talent feed for one item by id, parses its JSON column and copies the
    	// separately stored start and end times onto the result; returns null when nothing matches
    	// or parsing fails.
    	Uri uri = TeamAppProvider.getContentUri(StatsBaseFragment.LoaderID.TalentFeed);

		ContentResolver cr = CoreApplication.getInstance().getApplicationContext().getContentResolver();

		String[] projection = new String[] {"_id", "json", "feed_item_date_1_ms", "feed_item_date_2_ms"};

		String sortBy = "title COLLATE NOCASE ASC";
		
		// With the Talent group value G and a talentID of 42, the filter reads group_type=G AND
		// feed_item_id=42.
		String filter = String.format("%s=%d AND %s=%d", "group_type",
				FeedManager.FeedGroupType.Talent.getValue(),
				"feed_item_id", talentID);
	
		Cursor cursor = cr.query(uri, projection, filter, null, sortBy);	
		
		Talent talent = null;
		
		// Extract data from the JSON
		try {
			// Only the first matching row is used, and the title sort decides which one when
			// several match.
			if (cursor.moveToFirst()) {
				
				String json = cursor.getString(cursor.getColumnIndex("json"));
				// Convert JSON into java objects
				talent = new GsonBuilder().create().fromJson(json, Talent.class);
				if (talent != null) {
					//These date/times are stored in the DB seperately.
					long startTime = cursor.getLong(cursor.getColumnIndex("feed_item_date_1_ms"));
					// A stored value of 0 is treated as no date, and the setter is skipped.
					if (startTime != 0) {
						talent.setStartTime(new Date(startTime));
					}
					
					// The same variable is reused to hold the end time column.
					startTime = cursor.getLong(cursor.getColumnIndex("feed_item_date_2_ms"));
					if (startTime != 0) {
						talent.setEndTime(new Date(startTime));
					}
				}				

			}

		} catch (Exception e) {
			Logger.logException(e);

		} finally {
			// The cursor is closed on every path, including after a parse failure.
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return talent;
    	
    }
    
    /**
     * On API 14 and later this builds an insert intent for the calendar provider; older versions
     * get the edit intent with plain extra keys. Either way the times go in as epoch milliseconds,
     * and the title is wrapped in the add_to_calendar_title format string.
     */
    private void addToCalendar() {
		if (mTalent != null) {
			Date startDate = mTalent.getEventStartTime();
			Date endDate = mTalent.getEventEndTime();
			String address = null;
			String title = mTalent.getTitle();

			Intent intent;

			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

				intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI).putExtra(CalendarContract.Events.AVAILABILITY,
						CalendarContract.Events.AVAILABILITY_BUSY);

				// The times are passed as stored, the same as in the older branch below.
				if (startDate != null) {
					intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime());
				}

				if (endDate != null) {
					intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime());
				}

				if (!TextUtils.isEmpty(title)) {
					// getString needs an attached fragment, so the title is left out when the
					// fragment is detached.
					if (isAdded()) {
						intent.putExtra(CalendarContract.Events.TITLE, String.format(getString(R.string.add_to_calendar_title), title));
					}
				}

				if (!TextUtils.isEmpty(address)) {
					intent.putExtra(CalendarContract.Events.EVENT_LOCATION, address);
				}

			} else {
				intent = new Intent(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");

				if (startDate != null) {
					intent.putExtra("beginTime", startDate.getTime());
				}

				if (endDate != null) {
					intent.putExtra("endTime", endDate.getTime());
				}

				if (!TextUtils.isEmpty(title)) {
					if (isAdded()) {
						intent.putExtra("title", String.format(getString(R.string.add_to_calendar_title), title));
					}
				}
			}

			// The event is recorded before the launch, so it counts attempts even when no calendar
			// app handles the intent.
			if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
				AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_ADD_TO_CALENDAR);
			}

			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// With no calendar app installed, a short toast is shown, but only while the
				// fragment is attached.
				if (isAdded()) {
					Toast.makeText(getActivity(), R.string.add_to_calendar_error, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Adds the talent to my shows when added is true and removes it otherwise, then refreshes the
	 * menu so that the opposite option appears.
	 */
	private void addToMyShows(boolean added) {
		// An id of 0 is treated as invalid and is only logged.
		if (mTalent != null && mTalent.getId() != 0) {
			if (added) {
				if (UserManager.Instance.addToMyShows(mTalent.getId())) {
					// The status changes only when the manager reports success, so a failed add or
					// remove keeps the current menu.
					mAddToMyShowsStatus = 1;
					// Anonymous users get the sign-in prompt once, after their first successful
					// add.
					if (AuthManager.Instance.getLoginState() == LoginState.Anonymous && !RunOnce.MyShowLoginPrompt.hasRun()) {
						ErrorDialog errorDlg = new ErrorDialog(getActivity(), new ErrorDialog.ErrorDialogListener() {
							@Override
							public void onDismissed(ErrorDialog.ErrorDialogButton buttonClicked) {
								// The prompt is marked as run on any dismissal, so cancelling also
								// stops future prompts.
								RunOnce.MyShowLoginPrompt.setHasRun();
								if (buttonClicked == ErrorDialog.ErrorDialogButton.Positive) {
									
									Intent nextIntent = new Intent(Intent.ACTION_VIEW);
									nextIntent.setData(Uri.parse(String.format("%s://myshows", CoreApplication.getInstance().getAppScheme())));
									//Clear the activities above the target and reuse it if it is already on top.
									nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									nextIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

									Intent i = new Intent(AuthManager.ACTION_FORCE_AUTH);
									i.putExtra("nextintent", nextIntent);
									CoreApplication.getInstance().localBroadcast(i);
								}
							}
						});

						errorDlg.setValues(getString(R.string.my_shows_login_prompt_title), 
								getString(R.string.my_shows_login_prompt_text),
								getString(R.string.my_shows_login_prompt_ok_button_text),
								getString(R.string.my_shows_login_prompt_cancel_button_text));
						errorDlg.show();
					}
				}
			} else {
				if (UserManager.Instance.removeFromMyShows(mTalent.getId())) {
					mAddToMyShowsStatus = 0;
				}
			}

			if (isAdded()) {
				// Rebuilding the menu runs onCreateOptionsMenu again with the new status; this is
				// skipped when the fragment is not attached.
				getActivity().invalidateOptionsMenu();
			}			
		} else {
			Logger.e("Error - Invalid designer object.");
		}
	}
   
}
