/*
 * Shows the signed-in user's saved planner items, read from the list content provider, as a
 * swipeable list grouped into events, chefs, restaurants and features. A CursorLoader selects rows
 * whose feed item is in the user's My Shows favourites. onLoadFinished hands the cursor to
 * MyShowsAdapter, which turns row JSON into typed models with Gson, inserts group headers, and
 * then scrolls to the first item dated today. Tapping a row opens its detail screen, and swipe
 * actions remove an item, which restarts the loader, or send an event to a calendar app. A local
 * broadcast receiver, active only between onResume and onPause, follows favourites refreshes to
 * toggle the refresh menu item and reloads the list when an update finishes.
 */
package com.melvoto.android.core.fragment.cuisine;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.config.ConfigLoader;
import com.symenix.android.base.customviews.CircularNetworkImageView;
import com.symenix.android.base.helper.DateTimeHelper;
import com.symenix.android.base.helper.WidgetHelper;
import com.symenix.android.base.util.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.cuisine.ChefActivity;
import com.melvoto.android.core.activity.cuisine.EventActivity;
import com.melvoto.android.core.activity.cuisine.ExhibitorActivity;
import com.melvoto.android.core.activity.cuisine.RestaurantActivity;
import com.melvoto.android.core.activity.doverspeedway.EventDoverActivity;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.AuthManager;
import com.melvoto.android.core.interfaces.LoginState;
import com.melvoto.android.core.bll.FeedManager;
import com.melvoto.android.core.bll.ImageManager;
import com.melvoto.android.core.bll.ServerManager;
import com.melvoto.android.core.bll.UserManager;
import com.melvoto.android.core.config.ServerConfig;
import com.melvoto.android.core.config.bll.EventDetailDateFormatConfig;
import com.melvoto.android.core.config.fragment.event.MyPlannerFragmentConfig;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.interfaces.IListGridHost;
import com.melvoto.android.core.provider.ListProvider;
import com.melvoto.android.core.sal.feed.BusinessFeedBlock;
import com.melvoto.android.core.sal.feed.EventFeedBlock;
import com.melvoto.android.core.sal.feed.FeedBlockData;
import com.melvoto.android.core.sal.feed.FeedBlockDataEx;
import com.melvoto.android.core.sal.feed.cuisine.Chef;
import com.melvoto.android.core.sal.feed.cuisine.Event;
import com.melvoto.android.core.sal.feed.cuisine.Restaurant;
import com.melvoto.android.core.sal.user.FavoriteType;
import com.melvoto.android.core.ui.ModelType;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Acts as its own loader callback, item click listener and scroll listener; the scroll callbacks
 * are empty. Sticky headers, click handling, circular images, sort order and a screen type number
 * all come from mConfig.
 */
public class MyPlannerFragmentWinter extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener {

    /**
     * Adapter.
     */
    private MyShowsAdapter mAdapter;

    /**
     * Parsed from the raw fragment_my_planner_config resource in onCreate. Nearly every load, bind
     * and click path reads it, so it must be set before the loader or adapter run.
     */
    private MyPlannerFragmentConfig mConfig;
    /**
     * Tag for every log call in this fragment and its inner classes.
     */
    private final String mLogTag = "MY_SHOWS";
    /**
     * The hosting activity when it implements IListGridHost, else null. It is cleared in onDetach,
     * so each use checks for null first.
     */
    private IListGridHost mListGridHost;
    /**
     * Feed item ids in cursor row order, rebuilt in onLoadFinished only when feed items are
     * clickable, and null for an empty cursor. Headers never appear here, so its indexes match
     * cursor rows, not list positions; config type 8 event clicks pass the whole array on.
     */
    protected int[] mIDArr;

    /**
     * ListView object that will act as the current view.
     */
    private ListView mListView;

    /**
     * Root of the inflated layout, kept from onCreateView.
     */
    View view;

    /**
     * Text view error.
     */
    private TextView mTextViewError;

    /**
     * True while the receiver has seen a favourites refresh or update start without its matching
     * finish. onCreateOptionsMenu hides the refresh action while it is set.
     */
    private boolean mLoading;

    /**
     * Created once in onCreate, registered in onResume and unregistered in onPause, so broadcasts
     * are handled only while the fragment is resumed.
     */
    private MyShowsReceiver mReceiver;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public MyPlannerFragmentWinter() {
    }

    // ----------------------------
    // Loader Callback implementation
    // ----------------------------

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Create the CursorLoader object that returns the data
        final String[] projectionColumns = new String[]{
                "_id",
                "model_def_id",
                "feed_item_id",
                "json",
                "group_type",
                "title",
                "feed_item_date_1_ms",
                "feed_item_date_2_ms",
        };

        // A sort order from the config wins when set. The default sorts by group_type first so
        // each group's rows are contiguous; dataChanged adds at most one header per group type, so
        // a group split across the cursor would show its later rows under another group's header.
        // Within a group, rows go by start date, then by title ignoring case.
        String sortOrder = mConfig.getSortOrder();
        if (TextUtils.isEmpty(sortOrder)) {
            /* Keep the ordering statement, it is used for header placement. */
            sortOrder = "group_type, feed_item_date_1_ms, title COLLATE NOCASE ASC";
        }

        // Queries the list provider with the My Shows EXISTS clause; the selection args are null
        // because the user id is already escaped into the clause text.
        return new CursorLoader(getActivity(),
                ListProvider.getContentUri(),
                projectionColumns,
                getMyShowSelectionQuery(),
                null,
                sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A load can finish after the fragment is detached; dataChanged reads resources for header
        // titles, which needs an attached fragment, so nothing is done then.
        if (isAdded()) {
            if (mConfig.isFeedItemClickable()) {
                // mIDArr is rebuilt on each load and stays null for an empty cursor. Slot i holds
                // the feed_item_id of cursor row i, or 0 when that column is absent. Example: rows
                // with ids 41, 17 and 23 give {41, 17, 23}.
                mIDArr = null;
                // Add the feed items to the list ofItemIDs list.
                if (data.moveToFirst()) {
                    String[] rawJsonDataArr = new String[data.getCount()];
                    mIDArr = new int[data.getCount()];
                    int pos = 0;
                    do {
                        rawJsonDataArr[pos] = data.getString(data.getColumnIndex("json"));
                        if (data.getColumnIndex("feed_item_id") != -1) {
                            mIDArr[pos] = data.getInt(data.getColumnIndex("feed_item_id"));
                        }
                        ++pos;
                    } while (data.moveToNext());
                    data.moveToFirst();
                }
            }
            // Rebuilds the adapter's list, headers included, before visibility is decided.
            mAdapter.dataChanged(data);
            if (mTextViewError != null) {
                // Exactly one of the error text and the list shows: the error for a null or empty
                // result, the list otherwise.
                mTextViewError.setVisibility(data == null || data.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
            if (mListView != null) {
                mListView.setVisibility(data == null || data.getCount() == 0 ? View.GONE : View.VISIBLE);
            }

            // Runs after dataChanged because toListPosition reads the adapter's freshly built
            // list.
            jumpToTodaysItem(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The old cursor is going away, so the adapter drops its list and reports zero rows.
        mAdapter.dataChanged(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Kept when already set, so the config is parsed only once per instance, before anything
        // in the fragment reads it.
        if (mConfig == null) {
            mConfig = ConfigLoader.getConfigObject(getActivity(), R.raw.fragment_my_planner_config, MyPlannerFragmentConfig.class);
        }
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called.
        setHasOptionsMenu(true);
        // Starts with no data, so getCount is 0 until the first load finishes.
        mAdapter = new MyShowsAdapter(getActivity(), null);
        mReceiver = new MyShowsReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared here because a finish broadcast sent while paused was not received.
        mLoading = false;
        registerReceivers();
        LoaderManager loaderMgr = getActivity().getSupportLoaderManager();
        // Restarted rather than only initialised, so returning to this screen reruns the query and
        // picks up favourites changed elsewhere. The loader lives in the activity's manager under
        // the ChefFeed id, the same id used in onCreateView and after removals.
        loaderMgr.restartLoader(StatsBaseFragment.LoaderID.ChefFeed.getValue(), null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registerReceivers in onResume.
        unregisterReceivers();
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // A host that does not implement IListGridHost is allowed; the cast failure is
            // swallowed and the field keeps its current value.
            mListGridHost = (IListGridHost) activity;
        } catch (ClassCastException ex) {
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Dropped so host callbacks stop once the activity is gone.
        mListGridHost = null;
        super.onDetach();
    }

    // -----------------------------
    // Override methods
    // -----------------------------

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_schedule_feed, menu);
        // The search action from the shared menu resource is not offered here.
        menu.removeItem(R.id.action_search);
        // Refresh is offered only to a logged-in user with no favourites refresh or update
        // running; the receiver rebuilds the menu on each broadcast so this check reruns.
        if (AuthManager.Instance.getLoginState() != LoginState.LoggedIn || isLoading()) {
            menu.removeItem(R.id.action_refresh);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retval = true;

        int menuItemId = item.getItemId();
        if (menuItemId == R.id.action_refresh) {
            // Only starts the refresh; progress and completion arrive later as UserManager
            // broadcasts handled by MyShowsReceiver.
            UserManager.Instance.refreshUserMyShows();
        } else {
            retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        view = inflater.inflate(R.layout.fragment_schedule_list, container, false);
        mListView = (ListView) view.findViewById(R.id.listView);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        mTextViewError = (TextView) view.findViewById(R.id.tvError);

        // Taps on the root outside the list rows go to the host through notifyEmptyAreaClicked.
        View fragmentRoot = view.findViewById(R.id.fragmentRoot);
        if (fragmentRoot != null) {
            fragmentRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyEmptyAreaClicked();
                }
            });
        }

        LoaderManager loaderMgr = getActivity().getSupportLoaderManager();
        Loader<Cursor> loader = loaderMgr.getLoader(StatsBaseFragment.LoaderID.ChefFeed.getValue());
        // initLoader creates the loader on first use. If the activity's manager already holds one,
        // for example when this view is recreated, restartLoader forces a fresh query whose result
        // is delivered to this fragment.
        if (loader == null) {
            loaderMgr.initLoader(StatsBaseFragment.LoaderID.ChefFeed.getValue(), null, this);
        } else {
            loaderMgr.restartLoader(StatsBaseFragment.LoaderID.ChefFeed.getValue(), null, this);
        }
        return view;
    }

    private void registerReceivers() {
        // These four actions mark the start and end of favourites refreshes and updates;
        // MyShowsReceiver handles each.
        IntentFilter intents = new IntentFilter();
        intents.addAction(UserManager.USER_FAVORITES_REFRESHING);
        intents.addAction(UserManager.USER_FAVORITES_REFRESHED);
        intents.addAction(UserManager.USER_FAVORITES_UPDATING);
        intents.addAction(UserManager.USER_FAVORITES_UPDATED);
        // Local broadcasts stay inside this app's process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, intents);
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }


    // ----------------------------
    // Private member classes
    // ----------------------------

    private class MyShowsData {
        /**
         * The parsed model for an item row, or a blank BusinessFeedBlock whose title holds the
         * group name for a header row.
         */
        FeedBlockData data;
        /**
         * -1 or -2 for headers, alternating from header to header; a ModelType view type for item
         * rows; 0 for a row whose group_type matched none of the four groups.
         */
        int dataType;
    }

    private class ViewHolder {
        /**
         * Headers use only val1; item rows use all four, from the title line down to the fourth
         * line.
         */
        TextView val1;
        TextView val2;
        TextView val3;
        TextView val4;
    }

    // ----------------------------
    // Adapter implementation
    // ----------------------------

    public class MyShowsAdapter extends BaseSwipeAdapter {

        /**
         * Used only to get the layout inflater in generateView.
         */
        private Context ctx;
        /**
         * Group or Category Type of the current row.
         */
        protected FeedManager.FeedGroupType mGroupType;

        /**
         * Rows shown by the list, headers and items interleaved, built by dataChanged; null means
         * empty.
         */
        private List<MyShowsData> mDataList;

        /**
         * Keeps the given list as is; the fragment passes null and lets dataChanged fill it.
         */
        public MyShowsAdapter(Context context, List<MyShowsData> data) {
            mDataList = data;
            ctx = context;
        }

        public void dataChanged(Cursor cursor) {
            // The old list is always discarded first, so a null or empty cursor leaves the adapter
            // with zero rows.
            mDataList = null;

            if (cursor != null && cursor.getCount() > 0) {
                /* Create Gson object */
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();

                /* Deserialize and build up a dataset of feed objects, with a header before each group. */
                mDataList = new ArrayList<>();

                int position = 0;
                // Toggled after each header so consecutive headers alternate between types -1 and
                // -2.
                boolean oddColor = true;

                // One flag per group type, cleared when that group's header is made, so each group
                // gets at most one header however its rows are ordered.
                Boolean chef = true, event = true, restaurant = true, recipe = true;

                // Starts from the first row itself, so callers need not rewind the cursor.
                cursor.moveToFirst();
                do {
                    // The row's group decides both whether a header is due and which model class
                    // the JSON is parsed into.
                    mGroupType = FeedManager.FeedGroupType.fromInt(cursor.getInt(cursor.getColumnIndex("group_type")));

                    // Example with sticky headers on and cursor groups Event, Event, Chef: row one
                    // makes an Event header of type -1, row two makes none, row three makes a Chef
                    // header of type -2, giving Event header, event, event, Chef header, chef.
                    MyShowsData hdr = new MyShowsData();
                    hdr.data = new BusinessFeedBlock();
                    if (mGroupType == FeedManager.FeedGroupType.Event && event) {
                        event = false;
                        hdr.data.title = getResources().getString(R.string.event);
                        hdr.dataType = oddColor ? -1 : -2;
                        oddColor = !oddColor ? true : false;
                    } else if (mGroupType == FeedManager.FeedGroupType.Chef && chef) {
                        chef = false;
                        hdr.data.title = getResources().getString(R.string.chef);
                        hdr.dataType = oddColor ? -1 : -2;
                        oddColor = !oddColor ? true : false;
                    } else if (mGroupType == FeedManager.FeedGroupType.Restaurant && restaurant) {
                        restaurant = false;
                        hdr.data.title = getResources().getString(R.string.restaurant);
                        hdr.dataType = oddColor ? -1 : -2;
                        oddColor = !oddColor ? true : false;
                    } else if (mGroupType == FeedManager.FeedGroupType.Recipe && recipe) {
                        recipe = false;
                        hdr.data.title = getResources().getString(R.string.feature);
                        hdr.dataType = oddColor ? -1 : -2;
                        oddColor = !oddColor ? true : false;
                    }

                    // Only a row that starts a group adds its header. Other rows leave hdr with
                    // dataType 0, and it is not added.
                    if (mConfig.supportStickyHeaders()) {
                        if (hdr.dataType < 0) {
                            mDataList.add(hdr);
                        }
                    }


                    ++position;
                    String json = cursor.getString(cursor.getColumnIndex("json"));
                    long endDate = cursor.getLong(cursor.getColumnIndex("feed_item_date_2_ms"));
                    long startDate = cursor.getLong(cursor.getColumnIndex("feed_item_date_1_ms"));

                    // Events parse to Event, chefs to Chef, restaurants to Restaurant and recipes
                    // to a plain BusinessFeedBlock, each tagged with its ModelType view type. Any
                    // other group type leaves dataType 0 and data null, and that row is still
                    // added.
                    MyShowsData showData = new MyShowsData();
                    try {
                        if (mGroupType == FeedManager.FeedGroupType.Event) {
                            showData.dataType = ModelType.Event.getViewType();
                            showData.data = gson.fromJson(json, Event.class);
                        } else if (mGroupType == FeedManager.FeedGroupType.Chef) {
                            showData.dataType = ModelType.Chef.getViewType();
                            showData.data = gson.fromJson(json, Chef.class);
                        } else if (mGroupType == FeedManager.FeedGroupType.Restaurant) {
                            showData.dataType = ModelType.Restaurant.getViewType();
                            showData.data = gson.fromJson(json, Restaurant.class);
                        } else if (mGroupType == FeedManager.FeedGroupType.Recipe) {
                            showData.dataType = ModelType.Recipe.getViewType();
                            showData.data = gson.fromJson(json, BusinessFeedBlock.class);
                        }

                        mDataList.add(showData);
                    } catch (JsonSyntaxException ex) {
                        Logger.e(mLogTag, "Error - Invalid Designer json.");
                        Logger.logException(mLogTag, ex);
                    } catch (Exception ex) {
                        Logger.e(mLogTag, "Unknown Exception while deserializing Designer json.");
                        Logger.logException(mLogTag, ex);
                    }

                } while (cursor.moveToNext());
            }
            // Called on every path, the empty one included, so the list also redraws after a
            // clear.
            notifyDataSetChanged();
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Every row, headers included, returns the same swipe layout id.
            MyShowsData data = mDataList.get(position);

            return R.id.swipeLayout;
        }

        @Override
        public View generateView(final int position, ViewGroup parent) {
            MyShowsData msd = mDataList.get(position);
            final int rowType = msd.dataType;

            View convertView;

            // Inflates the layout that getLayout picks from the row's type.
            LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(getLayout(rowType), null);

            return convertView;

        }

        @Override
        public void fillValues(final int position, View convertView) {
            // Binding reads resources and strings from the attached fragment, so nothing is bound
            // once it is detached.
            if (isAdded()) {
                MyShowsData msd = mDataList.get(position);
                final int rowType = msd.dataType;
                final ViewHolder vh = (ViewHolder) convertView.getTag();

                // Reuses the holder stored on a recycled view, else makes one; the TextViews are
                // looked up again either way and the holder is stored back on the view at the end.
                final ViewHolder viewHolder = vh != null ? vh : new ViewHolder();


                // Header rows only put the group name in the top row text.
                if (rowType == -1 || rowType == -2) {
                    viewHolder.val1 = (TextView) convertView.findViewById(R.id.tvTopRow);
                    if (rowType == -1) {
                        viewHolder.val1.setTextColor(getResources().getColor(R.color.schedule_feed_list_odd_text_font_color));
                        viewHolder.val1.setBackgroundColor(getResources().getColor(R.color.schedule_feed_list_odd_bg_color));
                    } else {
                        viewHolder.val1.setTextColor(getResources().getColor(R.color.schedule_feed_list_odd_text_font_color));
                        viewHolder.val1.setBackgroundColor(getResources().getColor(R.color.schedule_feed_list_odd_bg_color));
                    }
                    WidgetHelper.setSafeText(viewHolder.val1, msd.data.title);

                } else if (rowType == ModelType.Chef.getViewType() ||
                        rowType == ModelType.Event.getViewType() ||
                        rowType == ModelType.Restaurant.getViewType() ||
                        rowType == ModelType.Recipe.getViewType()) {

                    viewHolder.val1 = (TextView) convertView.findViewById(R.id.title1);
                    viewHolder.val2 = (TextView) convertView.findViewById(R.id.title2);
                    viewHolder.val3 = (TextView) convertView.findViewById(R.id.title3);
                    viewHolder.val4 = (TextView) convertView.findViewById(R.id.title4);

                    // Per-type values for the third line (strTime) and fourth line (title4);
                    // startDt and endDt also decide whether the calendar action shows.
                    String strTime = null;
                    Date startDt = null;
                    Date endDt = null;
                    String location = null;
                    String title4 = null;

                    String pattern1 = isAdded() ? getString(R.string.at) : null;

                    if (msd != null && msd.data != null) {
                        // A chef's subtitle is its restaurants joined by Restaurant.getCSV.
                        // Subtitles are written into the shared model, so they last until
                        // dataChanged builds new objects.
                        if (rowType == ModelType.Chef.getViewType()) {
                            Chef chefData = (Chef) msd.data;
                            msd.data.subtitle = (chefData == null ? null : Restaurant.getCSV(chefData.getRestaurants()));
                        } else if (rowType == ModelType.Event.getViewType()) {
                            // Config type 5 treats the model as an EventFeedBlock; every other
                            // type treats it as an Event.
                            switch (mConfig.getType()) {
                                case 5: {
                                    EventFeedBlock event = (EventFeedBlock) msd.data;
                                    // Location goes in the third row, the schedule time in the fourth
                                    strTime = event.getLocation();
                                    startDt = event.getEventStarttime();
                                    endDt = event.getEventEndtime();
                                    // The fourth line shows start and end as hour-of-day times
                                    // joined by a dash, for example 09:30 - 11:00.
                                    title4 = DateTimeHelper.getEventScheduleTime(event.getEventStarttime(), event.getEventEndtime(), "kk:mm", "kk:mm", " - ");
                                    break;
                                }
                                default: {
                                    Event event = (Event) msd.data;
                                    startDt = event.getEventStarttime();
                                    endDt = event.getEventEndtime();
                                    // The date format config is loaded again on each bind of an
                                    // event row.
                                    EventDetailDateFormatConfig cfg = ConfigLoader.getConfigObject(CoreApplication.getInstance().getApplicationContext(), R.raw.event_detail_date_format_config, EventDetailDateFormatConfig.class);
                                    // Any missing format or separator falls back to the built-in
                                    // ones: day, short month and time for the start and time only
                                    // for the end, for example 5 Mar,  09:30 - 11:00.
                                    if (cfg == null || TextUtils.isEmpty(cfg.getFormat1()) || TextUtils.isEmpty(cfg.getFormat2()) || TextUtils.isEmpty(cfg.getSeparator())) {
                                        strTime = DateTimeHelper.getEventScheduleTime(event.getEventStarttime(), event.getEventEndtime(), "d MMM,  kk:mm", "kk:mm", " - ");
                                    } else {
                                        strTime = DateTimeHelper.getEventScheduleTime(event.getEventStarttime(), event.getEventEndtime(), cfg.getFormat1(), cfg.getFormat2(), cfg.getSeparator());
                                        // With configured formats, lowercase am and pm markers are
                                        // raised to upper case; a format without markers is
                                        // unchanged.
                                        strTime = strTime.replace("am", "AM");
                                        strTime = strTime.replace("pm", "PM");
                                    }
                                    // The event subtitle is its location, or empty, which hides
                                    // the second line.
                                    location = (TextUtils.isEmpty(event.getLocation()) ? "" : event.getLocation());
                                    msd.data.subtitle = String.format("%s", location);
                                    break;
                                }
                            }
                        } else if (rowType == ModelType.Restaurant.getViewType()) {
                            // Restaurant rows show location as subtitle and cuisine on the fourth
                            // line.
                            Restaurant restaurantData = (Restaurant) msd.data;
                            msd.data.subtitle = restaurantData.getLocation();
                            title4 = restaurantData.getCuisine();
                        } else if (rowType == ModelType.Recipe.getViewType()) {
                            // Recipe rows use the model's location as subtitle.
                            FeedBlockDataEx recipe = (FeedBlockDataEx) msd.data;
                            msd.data.subtitle = recipe.getLocation();
                        }
                    }

                    if (viewHolder.val1 != null) {
                        // The title is hidden when empty or when the model sets hidetitle.
                        if (msd != null && msd.data != null && !TextUtils.isEmpty(msd.data.title) && !msd.data.hidetitle) {
                            viewHolder.val1.setVisibility(View.VISIBLE);
                            WidgetHelper.setSafeText(viewHolder.val1, msd.data.title);
                        } else {
                            viewHolder.val1.setVisibility(View.GONE);
                        }
                    }

                    if (viewHolder.val2 != null) {
                        if (msd != null && msd.data != null && !TextUtils.isEmpty(msd.data.subtitle)) {
                            viewHolder.val2.setVisibility(View.VISIBLE);
                            WidgetHelper.setSafeText(viewHolder.val2, msd.data.subtitle);
                        } else {
                            viewHolder.val2.setVisibility(View.GONE);
                        }
                    }

                    if (viewHolder.val3 != null) {
                        // Each of lines two to four is hidden when its text is empty, so unused
                        // lines take no space.
                        if (TextUtils.isEmpty(strTime)) {
                            viewHolder.val3.setVisibility(View.GONE);
                        } else {
                            viewHolder.val3.setVisibility(View.VISIBLE);
                            WidgetHelper.setSafeText(viewHolder.val3, strTime);
                        }
                    }

                    if (viewHolder.val4 != null) {
                        if (TextUtils.isEmpty(title4)) {
                            viewHolder.val4.setVisibility(View.GONE);
                        } else {
                            viewHolder.val4.setVisibility(View.VISIBLE);
                            WidgetHelper.setSafeText(viewHolder.val4, title4);
                        }
                    }

                    // Loads the row image for each of the four item types.
                    bindImageView(convertView, msd.data);

                    // Each action listener stores the bound position as a tag on the clicked view
                    // so the shared handlers can look up the adapter item. The position is
                    // captured at bind time, and the handlers check it against the current count.
                    ImageView iv = (ImageView) convertView.findViewById(R.id.actionImage1);
                    if (iv != null) {
                        iv.setSelected(true);
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.setTag(Integer.valueOf(position));
                                onSwipeAction1Clicked(v);
                            }
                        });
                    }
                    iv = (ImageView) convertView.findViewById(R.id.actionImage2);
                    if (iv != null) {
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.setTag(Integer.valueOf(position));
                                onSwipeAction2Clicked(v);
                            }
                        });
                    }
                    iv = (ImageView) convertView.findViewById(R.id.actionImage3);
                    if (iv != null) {
                        // The calendar action shows only when a start or end date was found; only
                        // event rows set them, so other row types hide it.
                        iv.setVisibility(startDt == null && endDt == null ? View.GONE : View.VISIBLE);
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.setTag(Integer.valueOf(position));
                                onSwipeAction3Clicked(v);
                            }
                        });
                    }
                    iv = (ImageView) convertView.findViewById(R.id.actionImage4);
                    if (iv != null) {
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.setTag(Integer.valueOf(position));
                                onSwipeAction4Clicked(v);
                            }
                        });
                    }
                }
                // Storing the holder lets the next bind of this view reuse it.
                convertView.setTag(viewHolder);
            }
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return mDataList == null ? 0 : mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            // A null list or an out-of-range position returns null instead of throwing;
            // onItemClick checks for that null.
            return mDataList == null || position < 0 || position >= mDataList.size() ? null : mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id; invalid positions give 0.
            return mDataList == null || position < 0 || position >= mDataList.size() ? 0 : position;
        }

        @Override
        public int getItemViewType(int position) {
            MyShowsData msd = mDataList.get(position);
            if (msd.dataType < 0 ||
                    msd.dataType == ModelType.Chef.getViewType() ||
                    msd.dataType == ModelType.Event.getViewType() ||
                    msd.dataType == ModelType.Restaurant.getViewType() ||
                    msd.dataType == ModelType.Recipe.getViewType()) {
                return -1;
            } else {
                return -1;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean isEnabled(int position) {
            MyShowsData msd = mDataList.get(position);
            // Only rows whose type is above zero are enabled, so headers, with negative types, and
            // rows of type 0 never take taps.
            return (msd.dataType > 0) ? true : false;
        }

        /**
         * Set the Profile Image view with the image returned from server.
         */
        private void bindImageView(View view, FeedBlockData model) {
            // When the config asks for circular images, the circular view is bound instead of the
            // regular one.
            ImageView[] imageViews = new ImageView[]{(ImageView) view.findViewById(R.id.mainImage)};
            if (mConfig.isDisplayCircularImages()) {
                imageViews = new ImageView[]{(ImageView) view.findViewById(R.id.mainCircularImage)};
            }

            try {
                if (model != null && imageViews != null && imageViews.length > 0 && imageViews[0] != null) {
                    String imageUrl;
                    if (model.displayImage != null && !TextUtils.isEmpty(model.displayImage.path)) {
                        // The image URL is the server's image base URL joined to the model's path
                        // with a slash; base B and path p/1.jpg give B/p/1.jpg.
                        imageUrl = String.format("%s/%s", ServerManager.Instance.getConfigStr(ServerConfig.ImageBaseUrl), model.displayImage.path);
                    } else {
                        imageUrl = "http://www.asdfakldjfasdlfjsdalfjdsalfjdslfsdfjsdalfjdsal";
                    }

                    // Validate the URL; fall back to the placeholder when malformed
                    try {
                        new URL(imageUrl);
                    } catch (MalformedURLException ex) {
                        imageUrl = "http://www.asdfakldjfasdlfjsdalfjdsalfjdslfsdfjsdalfjdsal";
                    }
                    if (mConfig.isDisplayCircularImages()) {
                        // In circular mode the regular image view is hidden so only one image
                        // shows.
                        CircularNetworkImageView circularImageView = (CircularNetworkImageView) imageViews[0];
                        circularImageView.setVisibility(View.VISIBLE);
                        ImageManager.Instance.setNetworkViewImage(imageUrl, circularImageView, R.drawable.event_default, R.drawable.event_default);
                        ((NetworkImageView) view.findViewById(R.id.mainImage)).setVisibility(View.GONE);
                    } else {
                        NetworkImageView mainImageView = (NetworkImageView) imageViews[0];
                        mainImageView.setVisibility(View.VISIBLE);
                        ImageManager.Instance.setNetworkViewImage(imageUrl, mainImageView, R.drawable.event_default, R.drawable.event_default);
                    }
                }
            } catch (Exception ex) {
                // Any failure here, such as a missing view or a view of another class, is logged
                // and the row keeps whatever image it had.
                Logger.e(mLogTag, "Exception while loading image");
            }
        }

        private int getLayout(int rawType) {
            int layout;

            // -1 and -2 are the two alternating header types; every other type shares the feed
            // block layout.
            switch (rawType) {
                case -1:
                case -2: {
                    layout = R.layout.row_swipeable_header;
                    break;
                }
                default:
                    layout = R.layout.feed_swipable_block;
                    break;
            }

            return layout;
        }
    }

    // ----------------------------
    // AdapterView.OnItemClickListener implementatation
    // ----------------------------

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Headers match no item type, so only item rows reach a handler, and only when the config
        // makes feed items clickable.
        MyShowsData msd = (MyShowsData) mAdapter.getItem(position);
        if (msd != null && msd.data != null && mConfig.isFeedItemClickable()) {
            if (msd.dataType == ModelType.Event.getViewType()) // Event
            {
                onEventClicked((Event) msd.data, position);
            } else if (msd.dataType == ModelType.Chef.getViewType()) // Chef
            {
                onChefClicked((Chef) msd.data);
            } else if (msd.dataType == ModelType.Restaurant.getViewType()) // Restaurant
            {
                onRestaurantClicked((Restaurant) msd.data);
            } else if (msd.dataType == ModelType.Recipe.getViewType()) // Recipes
            {
                // Recipe rows were parsed as BusinessFeedBlock in dataChanged, so this cast
                // matches.
                onFeatureClicked((BusinessFeedBlock) msd.data);
            }
        }
    }

    // ----------------------------
    // AbsListView.OnScrollListener implementation
    // ----------------------------

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Notify the host we've clicked on open space.
     */
    protected void notifyEmptyAreaClicked() {
        // Skipped when the activity does not implement IListGridHost or the fragment is detached.
        if (mListGridHost != null) {
            mListGridHost.onEmptyContentClicked();
        }
    }

    /**
     * Read by onCreateOptionsMenu; set and cleared by MyShowsReceiver.
     */
    protected boolean isLoading() {
        return mLoading;
    }

    protected void alwaysShowTapBar() {
        // Does nothing without a host.
        if (mListGridHost != null) {
            mListGridHost.showTabbar();
        }
    }

    /**
     * Navigate to the Event details activity.
     */
    private void onEventClicked(Event event, int position) {
        if (event == null) {
            Logger.e(mLogTag, "Error - Designer object is null");
        } else {
            /* Display Event details */
            Intent intent = new Intent(getActivity(), EventActivity.class);
            // Config type 8 opens the alternate event screen with the whole id array, the clicked
            // event's index in it and the event group type. Other types pass the event itself.
            switch (mConfig.getType()) {
                case 8: {
                    intent = new Intent(getActivity(), EventDoverActivity.class);
                    // onItemClick only gets here when isFeedItemClickable holds, the same flag
                    // under which onLoadFinished fills mIDArr, so the array is set whenever a row
                    // exists.
                    intent.putExtra("data", mIDArr);
                    // Looks the clicked event up by id rather than list position, since mIDArr has
                    // no header entries. Example: mIDArr {41, 17, 23} and event id 17 give index
                    // 1; an id not found gives 0, and with duplicate ids the first match wins.
                    int idIndex = 0;
                    for (int i = 0; i < mIDArr.length; i++) {
                        if (mIDArr[i] == event.getId()) {
                            idIndex = i;
                            break;
                        }
                    }
                    intent.putExtra("data2", idIndex);
                    // The group types go as a one-element array holding the Event group value.
                    intent.putExtra("data3", new int[]{FeedManager.FeedGroupType.Event.getValue()});
                    break;
                }
                default: {
                    // Other config types hand the event model itself to EventActivity.
                    intent.putExtra("parceldata", event);
                    break;
                }
            }
            startActivity(intent);
        }
    }

    /**
     * Show the details of a single chef item.
     */
    private void onChefClicked(Chef chef) {
        if (chef == null) {
            Logger.e(mLogTag, "Error - Event object is null");
        } else {
            /* Display Chef details */
            Intent intent = new Intent(getActivity(), ChefActivity.class);
            // Detail screens get the clicked model under the parceldata key.
            intent.putExtra("parceldata", chef);
            startActivity(intent);
        }
    }

    /**
     * Show the details of a single restaurant item.
     */
    private void onRestaurantClicked(Restaurant restaurant) {
        if (restaurant == null) {
            Logger.e(mLogTag, "Error - Event object is null");
        } else {
            /* Display Restaurant details */
            Intent intent = new Intent(getActivity(), RestaurantActivity.class);
            intent.putExtra("parceldata", restaurant);
            startActivity(intent);
        }
    }

    private void onFeatureClicked(BusinessFeedBlock recipe) {
        if (recipe == null) {
            Logger.e(mLogTag, "Error - Event object is null");
        } else {
            /* Display Recipe details */
            Intent intent = new Intent(getActivity(), ExhibitorActivity.class);
            intent.putExtra("parceldata", recipe);
            intent.putExtra("AwesomeEnum", 12);
            startActivity(intent);
        }
    }

    private void onSwipeAction1Clicked(View view) {
        // REMOVE from my shows
        removeFromMyShows(view);
    }

    private void onSwipeAction2Clicked(View view) {
        // Get reminder
        getAlerts(view);
    }

    private void onSwipeAction3Clicked(View view) {
        // ADD TO CALENDAR
        addToCalendar(view);
    }

    private void onSwipeAction4Clicked(View view) {
    }

    private void removeFromMyShows(View view) {
        // The tag was set by the action's listener just before this call; it is checked against
        // the current count because the list may have changed since the row was bound.
        Integer iPos = (Integer) view.getTag();
        if (iPos >= 0 && mAdapter != null && mAdapter.getCount() > iPos) {
            MyShowsData msd = (MyShowsData) mAdapter.getItem(iPos);
            // Header rows are ignored; only the four item types carry an id to remove.
            if (msd.dataType == ModelType.Chef.getViewType() ||
                    msd.dataType == ModelType.Restaurant.getViewType() ||
                    msd.dataType == ModelType.Event.getViewType() ||
                    msd.dataType == ModelType.Recipe.getViewType()) {
                int itemId = msd.data.getId();
                // On success, open swipe rows are closed and the loader restarted so the removed
                // item disappears; on failure nothing else happens here.
                if (UserManager.Instance.removeFromMyShows(itemId)) {
                    // data set will be updated in callback
                    if (mAdapter != null) {
                        ((BaseSwipeAdapter) mAdapter).closeAllItems();
                        LoaderManager loaderMgr = getActivity().getSupportLoaderManager();
                        loaderMgr.restartLoader(StatsBaseFragment.LoaderID.ChefFeed.getValue(), null, MyPlannerFragmentWinter.this);
                    }
                }
            }
        }
    }

    private void getAlerts(View view) {
    }

    private void addToCalendar(View view) {
        Integer iPos = (Integer) view.getTag();
        // Same position check as removeFromMyShows.
        if (iPos >= 0 && mAdapter != null && mAdapter.getCount() > iPos) {
            MyShowsData msd = (MyShowsData) mAdapter.getItem(iPos);
            // Only event rows go to the calendar; even under config type 5, dataChanged parsed
            // event JSON as Event, so the cast holds.
            if (msd.dataType == ModelType.Event.getViewType()) {
                Date startDate = null;
                Date endDate = null;

                String eventName = null;
                String eventAddress = null;

                if (msd != null && msd.data != null) {
                    Event event = (Event) msd.data;
                    if (event != null) {
                        startDate = event.getEventStarttime();
                        endDate = event.getEventEndtime();
                        eventName = event.getTitle();
                        eventAddress = event.getAddress();
                    }
                }

                // add to calendar via intents
                // Build and send intent for adding event to calendar
                Intent intent;

                // ICE_CREAM_SANDWICH is API 14, which has CalendarContract and ACTION_INSERT on
                // its events URI; the new event is marked busy.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // For API 14 we can pack in LOTS of good data
                    intent = new Intent(Intent.ACTION_INSERT)
                            .setData(CalendarContract.Events.CONTENT_URI)
                            .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

                    // Each extra is added only when present, leaving the calendar app to fill the
                    // rest; times are epoch milliseconds.
                    if (startDate != null) {
                        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime());
                    }
                    if (endDate != null) {
                        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime());
                    }
                    if (!TextUtils.isEmpty(eventName) && isAdded()) {
                        // The title is the add_to_calendar_title string formatted with the event
                        // name.
                        intent.putExtra(CalendarContract.Events.TITLE, String.format(getString(R.string.add_to_calendar_title), eventName));
                    }
                    if (!TextUtils.isEmpty(eventAddress)) {
                        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, eventAddress);
                    }

                } else {
                    // For pre-ICS we do what we can
                    Calendar.getInstance();
                    // Older versions use an edit intent on the legacy event MIME type with plain
                    // string extras; no location is sent.
                    intent = new Intent(Intent.ACTION_EDIT);
                    intent.setType("vnd.android.cursor.item/event");
                    if (startDate != null) {
                        intent.putExtra("beginTime", startDate.getTime());
                    }
                    if (endDate != null) {
                        intent.putExtra("endTime", endDate.getTime());
                    }
                    if (!TextUtils.isEmpty(eventName) && isAdded()) {
                        intent.putExtra("title", String.format(getString(R.string.add_to_calendar_title), eventName));
                    }
                }

                // Recorded before launch, so the analytics event counts even when no calendar app
                // can take the intent.
                if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                    AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_ADD_TO_CALENDAR);
                }

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    if (isAdded()) {
                        Toast.makeText(getActivity(), R.string.add_to_calendar_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    private class MyShowsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread, the same thread that reads
            // mLoading in onCreateOptionsMenu.
            final String action = intent.getAction();

            // Start actions set mLoading and end actions clear it; only a finished update also
            // reloads the list.
            if (UserManager.USER_FAVORITES_REFRESHING.equals(action)) {
                mLoading = true;
                Logger.d(mLogTag, "Received user favorites refreshing event...");
            } else if (UserManager.USER_FAVORITES_REFRESHED.equals(action)) {
                mLoading = false;
                Logger.d(mLogTag, "Received user favorites refreshed event...");
            } else if (UserManager.USER_FAVORITES_UPDATING.equals(action)) {
                mLoading = true;
                Logger.d(mLogTag, "Received user favorites updating event...");
            } else if (UserManager.USER_FAVORITES_UPDATED.equals(action)) {
                Logger.d(mLogTag, "Received user favorites updated event...");
                mLoading = false;
                // data change will be handled truough loader refresh

                if (mAdapter != null) {
                    ((BaseSwipeAdapter) mAdapter).closeAllItems();
                    // Closes open swipe rows and reruns the query so the list reflects the updated
                    // favourites.
                    LoaderManager loaderMgr = getActivity().getSupportLoaderManager();
                    loaderMgr.restartLoader(StatsBaseFragment.LoaderID.ChefFeed.getValue(), null, MyPlannerFragmentWinter.this);
                }
            }
            // Each received action rebuilds the options menu so the refresh item follows mLoading.
            if (isAdded()) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Scans cursor rows in order for the first whose start or end date falls on today's date and
     * scrolls the list there; with no match the scroll position is left as it is.
     */
    private void jumpToTodaysItem(Cursor cursor) {
        if (cursor != null && cursor.getCount() > 0) {
            boolean jump = false;
            int position = 0;

            cursor.moveToFirst();

            while (true) {
                Date now = Calendar.getInstance().getTime();
                Date startDate;
                Date endDate;
                long date1 = cursor.getLong(cursor.getColumnIndex("feed_item_date_1_ms"));
                // A stored date of 0 or less counts as missing.
                startDate = date1 > 0 ? new Date(date1) : null;
                // Days are compared in UTC, not in the device's time zone.
                if (startDate != null && DateTimeHelper.isSameDay(now, startDate, TimeZone.getTimeZone("UTC"))) {
                    jump = true;
                    break;
                }
                long date2 = cursor.getLong(cursor.getColumnIndex("feed_item_date_2_ms"));
                endDate = date2 > 0 ? new Date(date2) : null;
                if (endDate != null && DateTimeHelper.isSameDay(now, endDate, TimeZone.getTimeZone("UTC"))) {
                    jump = true;
                    break;
                }

                // position counts cursor rows, which exclude headers. When nothing matches the
                // loop ends on the last row with jump still false.
                if (!cursor.moveToNext()) {
                    break;
                }
                position++;
            }
            if (jump && mListView != null) {
                try {
                    // Converts to a list position to allow for inserted headers; a failure to
                    // select is only logged.
                    mListView.setSelection(toListPosition(position));
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }
    }

    /**
     * Maps a cursor row index to its list position, skipping header rows.
     */
    private int toListPosition(int cursorIndex) {
        // Counts rows with type 0 or above until the requested one. Example: list header, event,
        // event, header, chef with cursorIndex 2: indexes 1 and 2 count as rows 0 and 1, index 3
        // is skipped, index 4 is row 2 and is returned. An index never reached is returned
        // unchanged.
        int rows = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.mDataList.get(i).dataType >= 0) {
                if (rows == cursorIndex) {
                    return i;
                }
                rows++;
            }
        }
        return cursorIndex;
    }

    private String getMyShowSelectionQuery() {
        String userId = AuthManager.Instance.getUserId();
        if (TextUtils.isEmpty(userId)) {
            userId = "aaaaddddaaaaddadadfsdfadfadsfdf"; // impossible id value, forces zero results
            Logger.e(mLogTag, "Error obtaining UserID");
        }
        // Builds an EXISTS subquery over user_feed matching the user id, feed_item_id against
        // item_id, and the My Shows favourite type, for example EXISTS (SELECT _id FROM user_feed
        // WHERE user_id='u1' AND feed_item_id=item_id AND item_type=N). sqlEscapeString quotes the
        // id and doubles inner quotes, so ab'c becomes 'ab''c'; the type value goes in unquoted.
        String query = String.format("EXISTS (SELECT %s FROM %s WHERE %s=%s AND %s=%s AND %s=%s)",
                "_id",
                "user_feed",
                "user_id",
                DatabaseUtils.sqlEscapeString(userId),
                "feed_item_id",
                "item_id",
                "item_type",
                FavoriteType.MyShows.getValue()
        );
        return query;
    }


}
