/*
 * Shows the details of one event: it takes the event from the fragment arguments or, if that
 * fails, reads its stored JSON row from the app's content provider by id, then fills the title,
 * location, schedule, description and banner image. Display sets the list-membership status, and
 * the options menu is rebuilt from it and from the event's times and ticket URL. A background task
 * looks up the first map pin's details URL and shows the map button only if one comes back. Adding
 * an event to the user's list can prompt an anonymous user, once, to log in through a local
 * broadcast.
 */
package com.melvoto.android.core.fragment.cuisine;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.config.ConfigLoader;
import com.symenix.android.base.helper.DateTimeHelper;
import com.symenix.android.base.helper.WidgetHelper;
import com.symenix.android.base.sal.MapPin;
import com.symenix.android.base.util.Logger;
import com.google.gson.GsonBuilder;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.ErrorDialog;
import com.melvoto.android.core.activity.WebViewActivity;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.analytics.AnalyticsEventProperty;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.AuthManager;
import com.melvoto.android.core.interfaces.LoginState;
import com.melvoto.android.core.bll.FeedManager;
import com.melvoto.android.core.bll.ImageManager;
import com.melvoto.android.core.bll.MapManager;
import com.melvoto.android.core.bll.RunOnce;
import com.melvoto.android.core.bll.UserManager;
import com.melvoto.android.core.config.bll.EventDetailDateFormatConfig;
import com.melvoto.android.core.config.fragment.ScheduleFeedListFragmentConfig;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.provider.TeamAppProvider;
import com.melvoto.android.core.sal.feed.MapFeedBlock;
import com.melvoto.android.core.sal.feed.cuisine.Chef;
import com.melvoto.android.core.sal.feed.cuisine.Event;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EventFragment extends Fragment {
    /**
     * Set in onCreate from the arguments or in onCreateView from the provider; while null nothing
     * is displayed and the event-dependent menu items are removed.
     */
    private Event mEvent;

    /**
     * Stays -1 unless the parcelled event was read, and is the feed_item_id used for the provider
     * lookup in onCreateView.
     */
    private int mObjectID;

    private Context mContext;

    /**
     * showMapButton replaces this before the map button becomes visible, so a click normally opens
     * the looked-up details URL.
     */
    private String mMapLocationUrl = "http://maps.google.com";

    /**
     * Static, so it is loaded once per process and shared by every instance; displayEvent uses its
     * type to choose what goes in the location field.
     */
    private static ScheduleFeedListFragmentConfig mConfig;

    /**
     * Three states: -1 means not yet known (add and remove are both hidden), 0 means not in the
     * list (add is shown), 1 means in the list (remove is shown).
     */
    private int mAddToMyShowsStatus = -1;

    private MapPin[] mPins = null;
    private Button mapButton;

    public EventFragment() {
        mObjectID = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();

        mContext = getActivity();

        if (args != null) {

            try {
                // If the parcel is absent, mEvent becomes null and getId throws; the catch logs
                // it, mObjectID stays -1, and onCreateView then queries the provider for id -1.
                mEvent = args.getParcelable("parceldata");
                mObjectID = mEvent.getId();
            } catch (Exception e) {
                Logger.e("Error obtaining event object from the parcel.");
            }
        }

        if (mConfig == null) {
            mConfig = ConfigLoader.getConfigObject(getActivity(),
                    R.raw.fragment_event_feed_list_config, ScheduleFeedListFragmentConfig.class);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.designer_menu, menu);

        // Before displayEvent has run the status is still -1, so neither list action is offered
        // until the menu is invalidated.
        if (mAddToMyShowsStatus == -1) {
            menu.removeItem(R.id.designer_Remove);
            menu.removeItem(R.id.designer_add);
        } else if (mAddToMyShowsStatus == 0)
            menu.removeItem(R.id.designer_Remove);
        else
            menu.removeItem(R.id.designer_add);

        // The calendar action needs at least one of the two times, because addToCalendar adds each
        // time only when it is non-null.
        if (mEvent == null || (mEvent.getEventStarttime() == null && mEvent.getEventEndtime() == null))
            menu.removeItem(R.id.designer_calendar);

        if (mEvent == null || TextUtils.isEmpty(mEvent.getBuyticketurl())) {
            menu.removeItem(R.id.designer_ticket);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handled items still fall through to the superclass, whose result is returned.
        if (item.getItemId() == R.id.designer_calendar)
            addToCalendar();
        else if (item.getItemId() == R.id.designer_add)
            addToMyShows(true);
        else if (item.getItemId() == R.id.designer_Remove)
            addToMyShows(false);
        else if (item.getItemId() == R.id.designer_ticket) {
            if (mEvent != null && !TextUtils.isEmpty(mEvent.getBuyticketurl())) {
                Intent i = new Intent(getActivity(), WebViewActivity.class);
                i.putExtra("WEBLINK", mEvent.getBuyticketurl());
                i.putExtra("TITLE", getActivity().getString(R.string.action_ticket));
                getActivity().startActivity(i);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = getLayoutForFragment(inflater, container);

        // Check for an event object and try to load it if one isn't found
        if (mEvent == null) {
            // This provider fallback runs only when the parcel gave no event; the lookup is
            // synchronous on the calling thread.
            mEvent = getObjectFromDB(mObjectID);
        }

        // Display the event
        if (mEvent != null) {
            displayEvent(view);
        }

        return view;
    }


    /**
     * Subclasses can override this to supply another layout; displayEvent expects that layout to
     * contain the mapButton view.
     */
    protected View getLayoutForFragment(LayoutInflater inflater, ViewGroup container) {

        return inflater.inflate(R.layout.fragment_dover_event, container, false);
    }

    /**
     * Takes the first row with the event group type and the given feed_item_id, parses its JSON
     * with Gson, then overwrites the start and end times from the millisecond columns. Returns
     * null when no row matches or parsing fails. A null cursor throws inside the try, so it is
     * logged and null is returned.
     */
    public Event getObjectFromDB(int designerID) {
        Uri contentUri;
        Event event = null;

        contentUri = TeamAppProvider.getContentUri(StatsBaseFragment.LoaderID.Event);
        ContentResolver resolver = CoreApplication.getInstance().getApplicationContext().getContentResolver();

        String[] projection = {"_id", "json", "feed_item_date_1_ms", "feed_item_date_2_ms"};
        // For example, designerID 42 gives "group_type=<event group value> AND feed_item_id=42".
        String selection = String.format("%s=%d AND %s=%d", "group_type", FeedManager.FeedGroupType.Event.getValue(), "feed_item_id", designerID);

        Cursor cursor = resolver.query(contentUri, projection, selection, null, null);

        try {
            if (cursor.moveToFirst()) {
                String json = cursor.getString(cursor.getColumnIndex("json"));

                event = new GsonBuilder().create().fromJson(json, Event.class);

                if (event != null) {
                    long time = cursor.getLong(cursor.getColumnIndex("feed_item_date_1_ms"));
                    // A stored value of 0 counts as "no time", so the time from the JSON is kept.
                    if (time != 0) {
                        event.setEventStartTime(new Date(time));
                    }

                    time = cursor.getLong(cursor.getColumnIndex("feed_item_date_2_ms"));
                    if (time != 0) {
                        event.setEventEndTime(new Date(time));
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return event;
    }

    private void displayEvent(View view) {
        // Update the event banner image with the one from the web
        NetworkImageView netImageView = (NetworkImageView) view.findViewById(R.id.imgImage);
        if (netImageView != null) {
            String imgUrl = mEvent.getDetailedImageUrl();
            // The URL object is built only to check the density-specific string. Any other
            // IOException is logged, and the string is used as it stood when the exception was
            // thrown.
            try {
                imgUrl = ImageManager.Instance.getDensitySpecificUrl(imgUrl);
                URL url = new URL(imgUrl);
            } catch (MalformedURLException e) {
                // Fall back to an unresolvable URL so the default image is shown
                imgUrl = "http://www.asdfakldjfasdlfjsdalfjdsalfjdslfsdfjsdalfjdsal";
            } catch (IOException e) {
                Logger.logException(e);
            }
            ImageManager.Instance.setNetworkViewImage(imgUrl, netImageView, R.drawable.ic_default_event_detail, R.drawable.ic_default_event_detail);
        }

        mapButton = (Button) view.findViewById(R.id.mapButton);
        mapButton.setText(getString(R.string.Map));
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                    AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_BUTTON_EVENT_MAP);
                }
                openMapWebView(mMapLocationUrl);
            }
        });
        // The button stays hidden until RetrieveMapUrlTask returns a URL. mapButton must be
        // assigned before extractMapPinId starts that task, because showMapButton uses it.
        mapButton.setVisibility(View.GONE);
        extractMapPinId();

        String written_by_spot;
        if (TextUtils.isEmpty(mEvent.getPersonalities())) {
            written_by_spot = Chef.getCSV(mEvent.getChefs());
        } else {
            written_by_spot = mEvent.getPersonalities();
        }

        WidgetHelper.setVisibleText(view, R.id.title, mEvent.getTitle());

        if (mConfig != null) {
            // Config types 8 and 9 put the event's category in the location field; every other
            // type, and a missing config, shows the location.
            switch (mConfig.getType()) {
                case 8:
                case 9: {
                    WidgetHelper.setVisibleText(view, R.id.location, mEvent.getCategory());
                    break;
                }

                default:
                    WidgetHelper.setVisibleText(view, R.id.location, getLocationString(mEvent));
                    break;
            }
        } else {
            WidgetHelper.setVisibleText(view, R.id.location, getLocationString(mEvent));
        }

        // This config is reloaded on each display. All three fields must be non-empty, otherwise
        // the long default schedule format is used.
        EventDetailDateFormatConfig config =
                ConfigLoader.getConfigObject(CoreApplication.getInstance().getApplicationContext(),
                        R.raw.event_detail_date_format_config, EventDetailDateFormatConfig.class);
        if (config != null && !TextUtils.isEmpty(config.getFormat1()) &&
                !TextUtils.isEmpty(config.getFormat2()) &&
                !TextUtils.isEmpty(config.getSeparator())) {

            String date = DateTimeHelper.getEventScheduleTime(mEvent.getEventStarttime(), mEvent.getEventEndtime(),
                    config.getFormat1(), config.getFormat2(), config.getSeparator());

            // Show the am/pm markers in upper case
            date = date.replace("am", "AM").replace("pm", "PM");

            WidgetHelper.setVisibleText(view, R.id.session, date);
        } else {
            WidgetHelper.setVisibleText(view, R.id.session,
                    DateTimeHelper.getEventScheduleTimeStrLong(mEvent.getEventStarttime(), mEvent.getEventEndtime()));
        }

        WidgetHelper.setVisibleText(view, R.id.description, mEvent.getDescription());

        // Two analytics events, VIEW_EVENT and VIEW_DESIGNER, are recorded for each display, each
        // with the title when one exists.
        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
            Map<AnalyticsEventProperty, String> props = new HashMap<AnalyticsEventProperty, String>();

            if (mEvent != null && !TextUtils.isEmpty(mEvent.getTitle()))
                props.put(AnalyticsEventProperty.itemName, mEvent.getTitle());

            AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_EVENT, props);
        }

        if (mEvent != null) {
            // invalidateOptionsMenu makes onCreateOptionsMenu run again, so the add or remove item
            // reflects this status. The isAdded check prevents a call on a detached fragment's
            // null activity.
            mAddToMyShowsStatus = UserManager.Instance.isAddedToMyShows(mEvent.getId()) ? 1 : 0;
            if (isAdded())
                getActivity().invalidateOptionsMenu();
        }

        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
            Map<AnalyticsEventProperty, String> props = new HashMap<AnalyticsEventProperty, String>();

            if (mEvent != null && !TextUtils.isEmpty(mEvent.getTitle()))
                props.put(AnalyticsEventProperty.itemName, mEvent.getTitle());

            AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_DESIGNER, props);
        }

    }

    /**
     * Returns an empty string for a null event, so subclasses that override this can keep the same
     * contract.
     */
    protected String getLocationString(Event mEvent) {
        return mEvent == null ? "" : mEvent.getLocation();
    }


    /**
     * Uses the same long format that displayEvent falls back to when the date format config is
     * incomplete.
     */
    protected String getEventScheduleTimestamp(Event event) {

        return DateTimeHelper.getEventScheduleTimeStrLong(event.getEventStarttime(), event.getEventEndtime());
    }


    /**
     * On API 14 and later this builds an insert intent for the calendar provider, marked busy;
     * older versions use an edit intent with the event item type. Only non-null times and a
     * non-empty title are added. The title needs isAdded because getString requires an attached
     * fragment. If no activity can handle the intent, a toast is shown instead.
     */
    private void addToCalendar() {
        if (mEvent != null) {
            final Date eventStart = mEvent.getEventStarttime();
            final Date eventEnd = mEvent.getEventEndtime();
            final String title = mEvent.getTitle();
            final String address = null;

            final Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                intent = new Intent(Intent.ACTION_INSERT)
                        .setData(CalendarContract.Events.CONTENT_URI)
                        .putExtra(CalendarContract.Events.AVAILABILITY,
                                CalendarContract.Events.AVAILABILITY_BUSY);
                if (eventStart != null)
                    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, eventStart.getTime());
                if (eventEnd != null)
                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, eventEnd.getTime());
                if (!TextUtils.isEmpty(title) && isAdded())
                    intent.putExtra(CalendarContract.Events.TITLE,
                            String.format(getString(R.string.add_to_calendar_title), title)
                    );
                if (!TextUtils.isEmpty(address))
                    intent.putExtra(CalendarContract.Events.EVENT_LOCATION, address);
            } else {
                intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");
                if (eventStart != null)
                    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, eventStart.getTime());
                if (eventEnd != null)
                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, eventEnd.getTime());
                if (!TextUtils.isEmpty(title) && isAdded())
                    intent.putExtra(CalendarContract.Events.TITLE,
                            String.format(getString(R.string.add_to_calendar_title), title)
                    );
            }

            if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported))
                AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_ADD_TO_CALENDAR);

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                if (isAdded())
                    Toast.makeText(getActivity(),
                            R.string.add_to_calendar_error, Toast.LENGTH_SHORT).show();
            }
        }
    }


    private void addToMyShows(boolean addTo) {
        // An id of 0 is treated as invalid as well as a missing event.
        if (mEvent == null || (mEvent != null && mEvent.getId() == 0)) {
            Logger.e("Error - Invalid event object.");
            return;
        }
        if (addTo) {
            // The status changes only when UserManager reports success. The login prompt appears
            // only for anonymous users and only until RunOnce is marked, which happens on any
            // dismissal, whichever button was pressed.
            if (UserManager.Instance.addToMyShows(mEvent.getId())) {
                mAddToMyShowsStatus = 1;
                // Prompt once to log in
                if (AuthManager.Instance.getLoginState() == LoginState.Anonymous && !RunOnce.MyShowLoginPrompt.hasRun()) {
                    final ErrorDialog errorDlg = new ErrorDialog(getActivity(), new ErrorDialog.ErrorDialogListener() {
                        @Override
                        public void onDismissed(ErrorDialog.ErrorDialogButton buttonClicked) {
                            RunOnce.MyShowLoginPrompt.setHasRun();

                            // The positive button wraps a "<scheme>://myshows" deep link as the
                            // next intent inside a force-auth broadcast, so the list screen can
                            // open after login.
                            if (buttonClicked == ErrorDialog.ErrorDialogButton.Positive) {
                                Intent nextIntent = new Intent(Intent.ACTION_VIEW);
                                nextIntent.setData(Uri.parse(String.format("%s://myshows", CoreApplication.getInstance().getAppScheme())));
                                nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                nextIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                Intent forceAuthIntent = new Intent(AuthManager.ACTION_FORCE_AUTH);
                                forceAuthIntent.putExtra("nextintent", nextIntent);
                                CoreApplication.getInstance().localBroadcast(forceAuthIntent);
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
            if (UserManager.Instance.removeFromMyShows(mEvent.getId())) {
                mAddToMyShowsStatus = 0;
            }
        }
        // The menu is refreshed even when the add or remove call failed, and it then shows the
        // unchanged status.
        if (isAdded())
            getActivity().invalidateOptionsMenu();
    }


    /**
     * The calling activity's class name is passed as parentactivity. VIEW_MAP is recorded after
     * the activity starts, so a click on the map button records both VIEW_BUTTON_EVENT_MAP and
     * VIEW_MAP.
     */
    public void openMapWebView(String mapWebViewLink) {
        Intent i = new Intent(getActivity(), WebViewActivity.class);
        i.putExtra("WEBLINK", mapWebViewLink);
        i.putExtra("TITLE", getString(R.string.Map));
        i.putExtra("parentactivity", getActivity().getClass().getName());
        startActivity(i);

        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
            AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_MAP);
        }
    }


    /**
     * Returns -1 when the event has no pins. Only a positive pin id starts the lookup; for pins
     * with ids [7, 3], only 7 is requested.
     */
    private int extractMapPinId() {

        int mapPinId = -1;
        mPins = mEvent.getMapPins();

        // Only the first pin is used
        if (mPins != null && mPins.length > 0) {
            mapPinId = mPins[0].getId();
        }
        if (mapPinId > 0) {
            new RetrieveMapUrlTask().execute(mapPinId);
        }
        return mapPinId;
    }

    /**
     * This runs on the main thread from onPostExecute, so it can change the view's visibility.
     */
    private void showMapButton(String detailsURL) {

        mMapLocationUrl = detailsURL;
        mapButton.setVisibility(View.VISIBLE);
    }

    /**
     * doInBackground fetches the pin info off the main thread. A null block or an empty details
     * URL leaves the map button hidden.
     */
    private class RetrieveMapUrlTask extends AsyncTask<Integer, Integer, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Integer... params) {
            MapFeedBlock mapFeedBlock = MapManager.Instance.getMapPinInfo(params[0]);
            return (mapFeedBlock != null) ? mapFeedBlock.detailsURL : null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(String detailsURL) {
            if (!TextUtils.isEmpty(detailsURL))
                showMapButton(detailsURL);
        }
    }
}
