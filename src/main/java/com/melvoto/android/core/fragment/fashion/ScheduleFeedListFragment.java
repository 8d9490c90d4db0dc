/*
 * Shows a schedule list of designers and designer events read from a local content provider. A
 * spinner chooses a display mode (date, venue, all, designer, event), and a horizontal strip of
 * labels chooses a single date or venue within the first two modes. The mode, selected label,
 * search text and label indexes live in fields that getLoaderId, getFeedSelectionColumns and
 * getFeedSortColumns read whenever the loader restarts, so every change to them is followed by
 * clearing the cursor and restarting the loader. After each feed update an AsyncTask reads every
 * designer and event row, collects distinct start days and venues into shared maps, and the
 * sorting view rebuilds its labels from those maps and replays a click on the stored index. Each
 * row's JSON is parsed with Gson into a model held by a view holder, whose swipe buttons toggle My
 * Shows or build a calendar insert intent.
 */
package com.melvoto.android.core.fragment.fashion;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.daimajia.swipe.adapters.CursorSwipeAdapter;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.config.ConfigLoader;
import com.symenix.android.base.helper.DateTimeHelper;
import com.symenix.android.base.helper.WidgetHelper;
import com.symenix.android.base.util.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.AttractionActivity;
import com.melvoto.android.core.activity.ErrorDialog;
import com.melvoto.android.core.activity.entertainment.TalentActivity;
import com.melvoto.android.core.activity.fashion.DesignerActivity;
import com.melvoto.android.core.activity.fashion.DesignerEventActivity;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.analytics.AnalyticsEventProperty;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.AuthManager;
import com.melvoto.android.core.interfaces.LoginState;
import com.melvoto.android.core.bll.FeedManager;
import com.melvoto.android.core.bll.ImageManager;
import com.melvoto.android.core.bll.RunOnce;
import com.melvoto.android.core.bll.ServerManager;
import com.melvoto.android.core.bll.UserManager;
import com.melvoto.android.core.bll.fashion.ScheduleFeedManager;
import com.melvoto.android.core.config.ServerConfig;
import com.melvoto.android.core.config.fragment.ScheduleFeedListFragmentConfig;
import com.melvoto.android.core.fragment.ListGridFragment;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.interfaces.AdDestination;
import com.melvoto.android.core.provider.ListProvider;
import com.melvoto.android.core.sal.feed.entertainment.Attraction;
import com.melvoto.android.core.sal.feed.entertainment.Talent;
import com.melvoto.android.core.sal.feed.fashion.Designer;
import com.melvoto.android.core.sal.feed.fashion.DesignerEvent;
import com.melvoto.android.core.sal.feed.fashion.Venue;
import com.melvoto.android.core.ui.ModelType;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ScheduleFeedListFragment extends ListGridFragment implements
        AdapterView.OnItemSelectedListener {
    private static final String PREF_KEY_LAST_SCHEDULE_TYPE = "last_schedule_type";
    private static final String PREF_KEY_LAST_SCHEDULE_FILTER = "last_schedule_filter";


    /**
     * Display-by spinner; its listener is detached by resetSpinner while filter data reloads and
     * attached again by enableSpinnerListener.
     */
    private Spinner mSpinner;
    /**
     * Current label filter: in DATE mode the decimal text of a day's milliseconds, in VENUE mode
     * an uppercase venue key or OTHER, and empty for no label; the venue query calls methods on
     * it, so it is kept non-null by resetState and onItemSelected.
     */
    private String mSelectedFilter;
    /**
     * Static, so the config is loaded at most once per process and shared by every instance; null
     * or type 0 selects the database-driven date and venue labels, any other type uses the
     * config's category titles and filters.
     */
    private static ScheduleFeedListFragmentConfig mConfig = null;
    int mTabHeight;
    private boolean mSearchEnabled;
    private String mSearchQuery;
    private View lvFooter;
    /**
     * Set once the reload task has filled the label strip, cleared again by resetState.
     */
    private boolean mLoadedDateAndVenuesInfo;
    private ScheduleSortingView mScheduleSortingView;
    private HorizontalScrollView mScheduleSortingScrollView;
    /**
     * One of DATE, VENUE, ALL, DESIGNER or EVENT; getLoaderId calls equalsIgnoreCase on it, so
     * resetState must set it before any loader callback runs.
     */
    private String mEventsSortedBy;
    /**
     * Reset to zero whenever the label strip is rebuilt or a label is clicked.
     */
    private int mFeedReceivedCount;
    /**
     * Distinct start days collected by extractFilterData; keys are insertion counters and values
     * are UTC DateTimes with hour and minute set to zero.
     */
    private HashMap<Integer, DateTime> mSortingDates;
    /**
     * Every uppercase venue name seen, from the resource list and from the feed rows, in insertion
     * order.
     */
    private Set<String> mVenueTree;
    // Venues mapped to whether they are available for this batch of
    // events/designers
    private LinkedHashMap<String, Boolean> mOrderedVenues;
    private boolean mDataWasRefreshed;
    /**
     * Position of the selected date label within the strip, replayed by populateList after the
     * strip is rebuilt.
     */
    private int mDateIndex;
    /**
     * Position of the selected venue label within the strip, replayed the same way as mDateIndex.
     */
    private int mVenueIndex;
    /**
     * Feed venues not in the resource venue list; they are appended to mOrderedVenues after the
     * known venues so they show after them in the strip.
     */
    private List<String> mExtraVenues;
    /**
     * Mode names; all comparisons with mEventsSortedBy ignore case.
     */
    public static final String DATE = "date";
    private static final String VENUE = "venue";
    private static final String EVENT = "event";
    private static final String DESIGNER = "designer";
    private static final String ALL = "all";
    /**
     * Alias of the subquery column added in getFeedSelectionColumns' companion projection; its
     * value is non-null only for items present in user_feed.
     */
    private static final String MY_SHOWS_FEED_ID = "myshowsid";

 
    
    /**
     * Rebuilds the date and venue label data off the main thread; the pre and post steps run on
     * the UI thread and bracket the query with a progress spinner and a hidden list.
     */
    private class QueryDBForDatesAndVenuesTask extends AsyncTask<Void, Integer, Cursor> {

        @Override
        protected void onPreExecute() {
            showProgressAnimation(true);
            // The spinner is set back to position 0 with its listener detached, so this reset does
            // not call onItemSelected and restart the loader mid-reload.
            resetSpinner();
            setUIVisibility(false);

        }

        @Override
        protected Cursor doInBackground(Void... params) {

            // Only the content resolver query runs on the worker thread; the cursor may be null
            // and is parsed later on the UI thread.
            return getEventDatesAndVenues();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            // The cursor is consumed and closed here.
            extractFilterData(cursor);
            // mScheduleSortingView is created in onCreateView while the task can start from
            // onCreate, so a task that finishes first keeps only the extracted maps and just shows
            // the list again.
            if (mScheduleSortingView == null) {
                Logger.e("Error - Schedule scroll view is not valid!");
                setUIVisibility(true);
            } else {
                // Populate the filter list
                mScheduleSortingView.populateList();
                // populateList also makes the list visible and replays a click on the stored date
                // or venue index, which restarts the loader with that filter.
                mLoadedDateAndVenuesInfo = true;
                mFeedReceivedCount = 0;
            }
            // Reattached only after the labels are built, so the spinner reset in onPreExecute
            // stays silent.
            enableSpinnerListener();
            showProgressAnimation(false);
        }
    }



    /**
     * Default Constructor
     */
    public ScheduleFeedListFragment() {
    	// Log tag passed to the Logger calls in this fragment.
    	mLogTag="SCHEDULE_LIST";
    }

    /**
     * This constructor stores the tab bar's height
     */
	public ScheduleFeedListFragment(int TabHeight) {
        mTabHeight = TabHeight;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Load the fragment config from the resource file
        if (mConfig == null) {
            // The config is read from a raw resource the first time any instance is created; later
            // instances skip this because the field is static.
            mConfig = ConfigLoader.getConfigObject(getActivity(),
                    R.raw.fragment_schedule_feed_list_config,
                    ScheduleFeedListFragmentConfig.class);
        }
        super.onCreate(savedInstanceState);
        // Sets DATE mode and fresh empty filter maps before the loader can call getLoaderId and
        // before the task below writes into the maps.
        resetState();
        // Only the default type derives dates and venues from the database; configured types take
        // their labels from the config in onCreateView.
        if (mConfig == null || mConfig.getType() == 0) {
            new QueryDBForDatesAndVenuesTask().execute();
        }
    }
 
    @Override
    public void onResume() {
    	super.onResume();
    	// restartLoader rather than initLoader, so the query is rebuilt from the current mode,
    	// filter and search text every time the fragment resumes.
    	LoaderManager loaderMgr = getActivity().getSupportLoaderManager();
        loaderMgr.restartLoader(getLoaderId(), null, this);
    	
    }
    
    @Override
    protected void onNewFeedContent() {
        super.onNewFeedContent();
    }

    /**
     * The list and strip are hidden and the progress spinner shown before the base class starts
     * fetching.
     */
    @Override
    protected void onFeedUpdating() {
        showProgressAnimation(true);
        setUIVisibility(false);
        super.onFeedUpdating();
    }

    @Override
    protected void onFeedUpdateError() {
        // After a failed update the list comes back, since no reload task will run to show it.
        super.onFeedUpdateError();
        setUIVisibility(true);
        showProgressAnimation(false);
    }

    @Override
    protected void onPageFeedUpdateComplete() {
        super.onPageFeedUpdateComplete();
    }

    @Override
    protected void onBackgroundFeedUpdateComplete() {
        super.onBackgroundFeedUpdateComplete();
        // Rows may have changed, so the date and venue labels are rebuilt; the manual and
        // invalidate completions below do the same.
        new QueryDBForDatesAndVenuesTask().execute();
    }


    @Override
    protected void onManualFeedUpdateComplete() {
        super.onManualFeedUpdateComplete();
        new QueryDBForDatesAndVenuesTask().execute();
    }

    @Override
    protected void onInvalidateFeedUpdateComplete() {
        super.onInvalidateFeedUpdateComplete();
        new QueryDBForDatesAndVenuesTask().execute();
    }

    @Override
    public ScheduleFeedManager getFeedManager() {
        // Type 0 is used when no config was loaded, matching the default database-driven behavior.
        int type;
        if (mConfig == null)
            type=0;
        else
        {
        	type=mConfig.getType();
        }
        
        return ScheduleFeedManager.getInstance(type);
    }

    @Override
    public int getLoaderId() {
        // DESIGNER mode uses the Designer loader id and every other mode, ALL and DATE included,
        // uses the DesignerEvent id, so a change to or from DESIGNER moves the query to a
        // different loader.
        int loaderId = mEventsSortedBy.equalsIgnoreCase(DESIGNER) ?
        		StatsBaseFragment.LoaderID.Designer.getValue() : StatsBaseFragment.LoaderID.DesignerEvent.getValue();
        return loaderId;
    }

    @Override
    public AdDestination getAdDestination() {
        return AdDestination.DesignFeed;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_schedule_feed, menu);
        // Refresh is removed while a load is running so it cannot be triggered twice.
        if (isLoading()) {
            menu.removeItem(R.id.action_refresh);
        }
        // Search is only offered in the ALL, DESIGNER and EVENT modes; onItemSelected invalidates
        // the options menu so this runs again after each mode change.
        if (isSearchEnabled()) {
            final SearchView searchView = (SearchView) menu.findItem(R.id.action_search)
                    .getActionView();
            // The query text field inside the support SearchView is looked up by id to set its
            // text color.
            EditText editText = (EditText) searchView.findViewById(R.id.search_src_text);
            if (editText != null) {
                editText.setTextColor(getResources().getColor(R.color.search_widget_text_font_color));
            }
            searchView.setQueryHint(getString(R.string.search_hint));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                // Returning false leaves submit to the SearchView's own handling; filtering
                // already happens on every keystroke below.
                @Override
                public boolean onQueryTextSubmit(String text) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each change, an empty one included, reruns the query; an empty string drops
                    // the title condition because getSearchSubQuery yields nothing for it.
                    onSearchTextChanged(newText);
                    return true;
                }
            });
        } else {
            menu.removeItem(R.id.action_search);
        }
    }

    @Override
    protected String[] getFeedProjectionColumns() {
        // The last column is a correlated subquery that yields the matching user_feed item_id, or
        // null when this row's feed item is not in user_feed; formatted, it reads (SELECT item_id
        // FROM user_feed WHERE user_feed.item_id = dynamic_feed.feed_item_id) AS myshowsid.
        String[] projectionColumns = {
                "_id",
                "model_def_id",
                "feed_item_id",
                "json",
                "feed_item_date_1_ms",
                "feed_item_date_2_ms",
                String.format("(SELECT %s FROM %s WHERE %s.%s = %s.%s) AS %s",
                        "item_id",
                        "user_feed",
                        "user_feed",
                        "item_id",
                        "dynamic_feed",
                        "feed_item_id",
                        MY_SHOWS_FEED_ID) };
        return projectionColumns;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            // Refresh drops the mode, label filter, search text and extracted date and venue maps
            // before the base class handles the item.
            resetState();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the raw SQL WHERE clause for the loader from the mode, label filter and search text;
     * values are written into the string, so getFeedSelectionArgs returns null.
     */
    @Override
    protected String getFeedSelectionColumns() {
        // Designers
        String selection;
        if (mEventsSortedBy.equalsIgnoreCase(DESIGNER)) {
            // With search text "red" this gives group_type=D AND title LIKE '%red%', where D is
            // the Designer group value.
            selection = String
                    .format("%s=%d%s",
                            "group_type",
                            FeedManager.FeedGroupType.Designer.getValue(),
                            (TextUtils.isEmpty(mSearchQuery) ? "" : " AND "
                                    + getSearchSubQuery()));
        }
        else if (mEventsSortedBy.equalsIgnoreCase(DATE)) {
            // Search text is not applied in DATE or VENUE mode; the label text must parse as a
            // long here. For a label "1000" the bounds are feed_item_date_1_ms > 1000 and <
            // 86401000, a window of one day of milliseconds after the label value.
            if (mSelectedFilter != null && !mSelectedFilter.isEmpty()) {
                // Items starting within one day of the selected date
                selection = "group_type"
                        + " IN ("
                        + String.valueOf(FeedManager.FeedGroupType.Designer.getValue())
                        + " , "
                        + String.valueOf(FeedManager.FeedGroupType.DesignerEvent
                                .getValue())
                        + ") AND "
                        + "feed_item_date_1_ms"
                        + " > " + mSelectedFilter
                        + " AND "
                        + "feed_item_date_1_ms"
                        + " < "
                        + String.valueOf(Long.valueOf(mSelectedFilter) + 86400000);
            } else {
                // No date label yet, so every designer and event row matches.
                selection = "group_type"
                        + " IN ("
                        + String.valueOf(FeedManager.FeedGroupType.Designer.getValue())
                        + " , "
                        + String.valueOf(FeedManager.FeedGroupType.DesignerEvent
                                .getValue()) + ")";
            }
        }
        else if (mEventsSortedBy.equalsIgnoreCase(VENUE)) {
            // VENUE mode matches the venue text anywhere in the stored JSON, not only in a venue
            // field; SQLite's LIKE ignores ASCII case, so the uppercase keys still match
            // mixed-case JSON.
            String venue = mSelectedFilter;
            // If OTHER was selected, then look for where json is like venue and
            // title is OTHER
            if (mSelectedFilter.equalsIgnoreCase("OTHER"))
                venue = " (json LIKE '%venue%title%OTHER%')";
            else {
                // Single quotes are doubled to keep the venue inside the literal, so a venue
                // O'NEIL HALL becomes json LIKE '%O''NEIL HALL%'; an empty filter gives '%%',
                // which matches every non-null json.
                venue = "json LIKE " + "'%" + mSelectedFilter.replace("'", "''") + "%'";
            }
            selection = "group_type"
                    + " IN ("
                    + String.valueOf(FeedManager.FeedGroupType.Designer.getValue())
                    + " , "
                    + String.valueOf(FeedManager.FeedGroupType.DesignerEvent
                            .getValue()) + ") AND " + venue;
        }
        // Events (Designer Events)
        else if (mEventsSortedBy.equalsIgnoreCase(EVENT)) {
            // EVENT mode restricts to DesignerEvent rows plus the optional title condition.
            selection = String
                    .format("%s=%d%s",
                            "group_type",
                            FeedManager.FeedGroupType.DesignerEvent.getValue(),
                            (TextUtils.isEmpty(mSearchQuery) ? "" : " AND "
                                    + getSearchSubQuery()));
            
        }
        // All (DesignerEvent or Designer)
        else {
            // ALL mode, and any unrecognized mode, matches both groups; the parentheses keep the
            // OR grouped when the title condition is appended, as in (group_type=D OR
            // group_type=E) AND title LIKE '%red%'.
            selection = String
                    .format("(%s=%d OR %s=%d)%s",
                            "group_type",
                            FeedManager.FeedGroupType.Designer.getValue(),
                            "group_type",
                            FeedManager.FeedGroupType.DesignerEvent.getValue(),
                            (TextUtils.isEmpty(mSearchQuery) ? "" : " AND "
                                    + getSearchSubQuery()));
        }

        return selection;
    }

    @Override
    protected String[] getFeedSelectionArgs() {
        // All values are already inlined into the selection string.
        return null;
    }

    @Override
    protected String getFeedSortColumns() {
        // DATE and VENUE lists run in start-time order; ALL, DESIGNER and EVENT lists run in
        // case-insensitive title order.
        String sortColumns = (mEventsSortedBy.equalsIgnoreCase(DATE) ||
                mEventsSortedBy.equalsIgnoreCase(VENUE)) ?
                "feed_item_date_1_ms"
                        + " COLLATE NOCASE ASC" : "title"
                        + " COLLATE NOCASE ASC";
        return sortColumns;
    }

    @Override
    protected int getFeedAutoRefreshInterval() {
        return Config.Instance.getConfigIntVal(ConfigValue.CuisineFeedAutoRefreshInterval);
    }



    int mListViewHeigh=0;
	int heightView=0;
	int TotalHeight=0;
	LinearLayout llFooterLayout;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Builds the list, the display-by spinner and the label strip, and binds the strip to the
        // same adapter as the list.
        View view = inflater.inflate(R.layout.fragment_schedule_event_list, container,
                false);
        mListView = ((ListView) view.findViewById(R.id.scheduleList));
        // mAdapter is shared with the sorting view below so label clicks can clear its cursor
        // before the loader restarts.
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);

        View contentLayout = view.findViewById(R.id.llContent);
        if (contentLayout != null) {
            // Taps on the content area outside the rows are passed on through
            // notifyEmptyAreaClicked.
            contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyEmptyAreaClicked();
                }
            });
        }
        LinearLayout displayByLayout = (LinearLayout) view
                .findViewById(R.id.displayByLayout);
        mSpinner = (Spinner) view.findViewById(R.id.event_filter_spinner);
        mScheduleSortingScrollView = (HorizontalScrollView) view
                .findViewById(R.id.scheduleSortingScrollView);
        LinearLayout scheduleSortingList = (LinearLayout) view
                .findViewById(R.id.scheduleSortingList);

        // The display-by row, spinner and strip are forced visible here; setUIVisibility hides the
        // strip again when the current mode has no labels.
        displayByLayout.setVisibility(View.VISIBLE);
        mSpinner.setVisibility(View.VISIBLE);
        mScheduleSortingScrollView.setVisibility(View.VISIBLE);
        scheduleSortingList.setVisibility(View.VISIBLE);
        // Spinner entries come from the config's category titles for configured types, otherwise
        // from the resource array, and their order must match the position handling in
        // onItemSelected.
        MySpinnerAdapter adapter = new MySpinnerAdapter(getActivity(),
                android.R.layout.simple_spinner_item, getDisplayByCategories());
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(this);
        // Init the Schedule Sorting View.
        mScheduleSortingView = new ScheduleSortingView(getActivity(),
                scheduleSortingList);
        mScheduleSortingView.setAdapter(mAdapter);
        // Configured types get their labels at once from the category at the spinner's current
        // position; the default type waits for the reload task to fill the maps.
        if (mConfig != null && mConfig.getType() != 0) {
            mScheduleSortingView
                    .populateList(getFiltersForCategory(mSpinner
                            .getSelectedItemPosition()));
        }

        // Recorded on every view creation, including after configuration changes.
        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_SCHEDULE_LIST);
        }

        return view;
    }

    /**
     * Measures the list once with unspecified sizes and treats that height as the height of every
     * row; with a measured height of 40, five items and a divider of 2 the result is 40*5 + 5*2 =
     * 210.
     */
    private int getListViewHeight(ListView list) {
    	ListAdapter adapter = list.getAdapter();
    	list.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED,
    	MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(
    	0, MeasureSpec.UNSPECIFIED));
    	return list.getMeasuredHeight() * adapter.getCount()
    	+ adapter.getCount() * list.getDividerHeight();
    	}
    

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // Rows bound by the adapter carry a ScheduleListViewHolder in their tag; rows without a
        // tag, and model types other than the four below, are handled by the base class.
        ScheduleListViewHolder vh = (ScheduleListViewHolder) view.getTag();
        if (vh == null) {
            super.onItemClick(parent, view, position, id);
        } else {
            ModelType modelType = vh.getModelType();
            switch (modelType) {
                case Designer:
                    onDesignerClicked(vh.getDesigner());
                    break;
                case DesignerEvent:
                    onEventClicked(vh.getEvent());
                    break;
                case Talent:
                    onTalentClicked(vh.getTalent());
                    break;
                case Attraction:
                    onAttractionClicked(vh.getAttraction());
                    break;
                default:
                    super.onItemClick(parent, view, position, id);
                    break;
            }
        }
    }

    /**
     * Positions 0 to 4 map to DATE, VENUE, ALL, DESIGNER and EVENT, and only the last three allow
     * search; any other position keeps the previous mode.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Hide the leader list scroll view
        mScheduleSortingScrollView.setVisibility(View.GONE);
        // Cleared first so a mode without labels does not keep the previous date or venue
        // condition.
        mSelectedFilter = "";
        // Open swipe rows are closed before the data under them changes.
        if (mAdapter != null) {
            ((CursorSwipeAdapter) mAdapter).closeAllItems();
        }
        if (pos == 0) {
            mSearchEnabled = false;
            mEventsSortedBy = DATE;
            // Rebuilding the strip replays a click on the stored label, and that click restarts
            // the loader; if there are no labels for the mode it returns early and the final
            // branch below restarts the loader instead.
            mScheduleSortingView.populateList();
        } else if (pos == 1) {
            mSearchEnabled = false;
            mEventsSortedBy = VENUE;
            mScheduleSortingView.populateList();
        } else if (pos == 2) {
            mSearchEnabled = true;
            mEventsSortedBy = ALL;
        } else if (pos == 3) {
            mSearchEnabled = true;
            mEventsSortedBy = DESIGNER;
        } else if (pos == 4) {
            mSearchEnabled = true;
            mEventsSortedBy = EVENT;
        }

        // The chosen mode name is sent with the analytics event, not the spinner position.
        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                Map<AnalyticsEventProperty, String> map = new HashMap<AnalyticsEventProperty, String>();
                map.put(AnalyticsEventProperty.itemName, mEventsSortedBy);
                AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_SCHEDULE_DISPLAY_FILTER, map);
        }

        // Restore the previously selected date or venue filter, otherwise
        // reload the list
        if (mEventsSortedBy.equalsIgnoreCase(DATE) && mSortingDates != null
                && mSortingDates.size() > 0) {
            // The day values are sorted so mDateIndex picks the same day as the strip; the strip
            // sorts the same milliseconds as strings, and the two orders agree while every value
            // has the same number of digits.
            List<DateTime> sortedDates = new ArrayList<DateTime>(mSortingDates.values());
            Collections.sort(sortedDates);
            // Restores the filter text without restarting the loader; the replayed click in
            // populateList has already started the query for this label.
            mSelectedFilter = "" + sortedDates.get(mDateIndex).getMillis();
        } else if (mEventsSortedBy.equalsIgnoreCase(VENUE) && mOrderedVenues != null
                && mOrderedVenues.size() > 0) {
            // LinkedHashMap key order is the order the venue labels were built in, so mVenueIndex
            // selects the same venue here.
            Object[] venues = mOrderedVenues.keySet().toArray();
            mSelectedFilter = (String) venues[mVenueIndex];
        } else  { 
        	// ALL, DESIGNER and EVENT have no label click to trigger a reload, so the cursor is
        	// cleared and the loader restarted here; this branch also runs for DATE or VENUE when
        	// their maps are empty.
        	mAdapter.swapCursor(null);
            getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), null, this);
        }
        // Notify of menu having changed so search icon can show/hide
        if (isAdded()) {
            // getActivity is only used while the fragment is attached; the menu rebuild shows or
            // hides the search item for the new mode.
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Arrays.asList returns a fixed-size list backed by the array, which the ArrayAdapter only
     * reads.
     */
    private List<String> getDisplayByCategories() {
        List<String> filterList = null;

        if (mConfig != null && mConfig.getType() != 0) {
            filterList = Arrays.asList(mConfig.getDisplayCategoryTitles());
        } else {
            filterList = Arrays.asList(getResources().getStringArray(
                    R.array.event_schedule_type_filter));
        }
        return filterList;
    }

    /**
     * Returns null when there is no config, the index is past the last category or the category
     * has no filter; populateList ignores a null list.
     */
    private List<String> getFiltersForCategory(int filterIndex) {
        List<String> filterList = null;
        ScheduleFeedListFragmentConfig.ScheduleCategory[] categories = mConfig == null ? null
                : mConfig.getDisplayCategories();
        if (categories != null && categories.length > filterIndex) {
            ScheduleFeedListFragmentConfig.ScheduleCategory category = categories[filterIndex];
            ScheduleFeedListFragmentConfig.ScheduleFilter filter = category.getFilter();
            if (filter != null) {
                String[] filterArray = filter.getFilterTitles();
                filterList = Arrays.asList(filterArray);
            }
        }

        return filterList;
    }



    /**
     * Calls getResources through initVenuesAndDates, so it needs an attached fragment, as in
     * onCreate and the refresh menu item.
     */
    private void resetState() {
        mSelectedFilter = "";
        mEventsSortedBy = DATE;
        mSearchEnabled = false;
        mSearchQuery = null;
        mFeedReceivedCount = 0;
        mLoadedDateAndVenuesInfo = false;
        mDataWasRefreshed = false;

        initVenuesAndDates();
    }

    /**
     * Every venue from the resource array is stored uppercased with false, so the resource order
     * decides the order of known venues in the strip; names differing only in case collapse into
     * one key, e.g. Hall A and HALL A.
     */
    private void initVenuesAndDates() {
        mDateIndex = 0;
        mVenueIndex = 0;
        mSortingDates = new HashMap<Integer, DateTime>();
        mExtraVenues = new ArrayList<String>();
        mVenueTree = new LinkedHashSet<String>();
        mOrderedVenues = new LinkedHashMap<String, Boolean>();

        String[] venues = getResources().getStringArray(R.array.event_schedule_venue_filter);
        if (venues != null && venues.length > 0) {
            for (String venue : venues) {
                // mVenueTree keeps each known venue even if no row uses it.
                mVenueTree.add(venue.toUpperCase());
                // Initialize a false value for each venue
                mOrderedVenues.put(venue.toUpperCase(), false);
            }
        }
    }

    /**
     * The strip's final visibility is decided by setFilterVisibility below, which repeats the mode
     * test and also requires the visibility flag; with visibility false the strip ends up hidden
     * whatever the mode.
     */
    private void setUIVisibility(boolean visibility) {
        if (mListView == null) {
            Logger.e(mLogTag, "Error - list view is null!");
        } else {
            mListView.setVisibility(visibility ? View.VISIBLE : View.GONE);
        }

        if (mScheduleSortingScrollView == null) {
            Logger.e(mLogTag, "Error - schedule scroll view is null!");
        } else {
            mScheduleSortingScrollView
                    .setVisibility((mEventsSortedBy
                            .equalsIgnoreCase(DATE) && mSortingDates != null
                            && mSortingDates.size() > 0)
                            || (mEventsSortedBy
                            .equalsIgnoreCase(VENUE)
                            && mOrderedVenues != null && mOrderedVenues
                            .size() > 0) ? View.VISIBLE : View.GONE);
        }
        setFilterVisibility(visibility);
    }

    /**
     * Shows the strip only when visibility is true and the mode has labels: DATE with at least one
     * day or VENUE with at least one venue.
     */
    private void setFilterVisibility(boolean visibility) {
        if (mScheduleSortingScrollView == null) {
            Logger.e(mLogTag, "Error - schedule scroll view is null!");
        } else {
            boolean isVisibility = visibility
                    && ((mEventsSortedBy
                            .equalsIgnoreCase(DATE)
                            && mSortingDates != null && mSortingDates
                            .size() > 0) || (mEventsSortedBy
                            .equalsIgnoreCase(VENUE)
                            && mOrderedVenues != null && mOrderedVenues
                            .size() > 0));
            mScheduleSortingScrollView.setVisibility(isVisibility ? View.VISIBLE : View.GONE);
        }
    }

    private void resetSpinner() {
        // A spinner without children has not been laid out yet, so nothing is changed and its
        // listener stays attached.
        if (mSpinner != null && mSpinner.getChildCount() > 0) {
            mSpinner.setOnItemSelectedListener(null);
            mSpinner.setSelection(0);
        }
    }

    private void enableSpinnerListener() {
        if (mSpinner != null) {
            mSpinner.setOnItemSelectedListener(this);
        }
    }

    @Override
    protected ProgressDialog createProgressDialog() {
        // Indeterminate spinner-only dialog on a transparent window; the title feature is removed
        // before show, when the dialog builds its content.
        mProgressDialog = new ProgressDialog(getActivity(), R.style.animationSpinner);
        mProgressDialog
                .setIndeterminateDrawable(getResources().getDrawable(R.anim.spinner));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgressDialog.setCancelable(false);
        mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mProgressDialog.setCanceledOnTouchOutside(true);
        return mProgressDialog;
    }

    private boolean isSearchEnabled() {
        return mSearchEnabled;
    }

    /**
     * Stores the query for getSearchSubQuery and reloads only when an adapter exists; the
     * analytics event carries the raw query text on every keystroke.
     */
    private void onSearchTextChanged(String query) {
        mSearchQuery = query;
        if (mAdapter != null) {
            ((CursorSwipeAdapter) mAdapter).closeAllItems();
            mAdapter.swapCursor(null);
            LoaderManager loaderMgr = getActivity().getSupportLoaderManager();
            loaderMgr.restartLoader(getLoaderId(), null, this);
            
            if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                    Map<AnalyticsEventProperty, String> map = new HashMap<AnalyticsEventProperty, String>();
                    map.put(AnalyticsEventProperty.itemName, query);
                    AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_SCHEDULE_SEARCH, map);
            }
        }
    }

    /**
     * Swipe slot 1 toggles the row in My Shows.
     */
    private void onSwipeAction1Clicked(final View v) {
        // My Shows
        addToMyShows(v);
    }

    /**
     * Swipe slot 2 passes the tapped button to getAlerts.
     */
    private void onSwipeAction2Clicked(final View v) {
        // Alerts
        getAlerts(v);
    }

    /**
     * Swipe slot 3 opens the system calendar with the row's times and title.
     */
    private void onSwipeAction3Clicked(final View v) {
        // Add to Calendar
        addToCalendar(v);
    }

    private void onSwipeAction4Clicked(final View v) {
    }

    @Override
    protected CursorAdapter getListAdapter() {
        // The adapter starts without a cursor; rows appear once the loader supplies one.
        return new ScheduleListJsonCursorAdapter(getActivity(), null, 0);
    }

    /**
     * Holds the parsed model of one row; each setter also assigns the inherited model field that
     * the bind methods read, so the last setter called decides what the row shows.
     */
    protected class ScheduleListViewHolder extends ViewHolder {
        protected Designer mDesigner;
        protected DesignerEvent mDesignerEvent;
        protected Talent mTalent;
        protected Attraction mAttraction;
        /**
         * -1 when the row has no start or end time, 0 when it is not in My Shows and 1 when it is;
         * bindSwipeActions turns this into button states.
         */
        protected int mMyShowsState;

        protected ScheduleListViewHolder() {

        }

        public void setDesigner(Designer designer) {
            // Passing null here also clears model, so callers clear the other type before setting
            // the one they keep.
            model = designer;
            mDesigner = designer;
        }

        public Designer getDesigner() {
            return mDesigner;
        }

        public void setEvent(DesignerEvent designerEvent) {
            model = designerEvent;
            mDesignerEvent = designerEvent;
        }

        public DesignerEvent getEvent() {
            return mDesignerEvent;
        }

        public void setTalent(Talent talent) {
            model = talent;
            mTalent = talent;
        }

        public Talent getTalent() {
            return mTalent;
        }

        public void setAttraction(Attraction attraction) {
            model = attraction;
            mAttraction = attraction;
        }

        public Attraction getAttraction() {
            return mAttraction;
        }

        public void setMyShowsState(int state) {
            mMyShowsState = state;
        }

        public int getMyShowsState() {
            return mMyShowsState;
        }

        /**
         * Fills name, subtitle, time and sponsor from the held model and returns true when at
         * least one of name, subtitle or time was shown; the sponsor does not affect the result,
         * and a detached fragment returns false without touching the views.
         */
        public boolean bindTitles(View convertView) {
            boolean result = false;
            if (!isAdded()) {
                return result;
            }
            
            Date startTime = null;
            Date endTime = null;
            String dateText = null;
            String sponsor = null;
            String startdate = null;
            String enddate = null;
            String adjective="";
            if (isAdded())
                adjective= getString(R.string.at);
            // An event takes precedence over a designer, and a designer over a talent; attractions
            // only get the title and no subtitle or time.
            if (mDesignerEvent != null) {
            	startTime = mDesignerEvent.getEventStarttime();
                endTime = mDesignerEvent.getEventEndtime();
                sponsor = mDesignerEvent.getSponsor();
                // An empty venue list, or one that is exactly OTHER, falls back to the free-text
                // other venue.
                String venue = Venue.getCSV(mDesignerEvent.getVenue());
                if (TextUtils.isEmpty(venue) || venue.equals("OTHER")) {
                    venue = mDesignerEvent.getOtherVenue();
                }
                venue = TextUtils.isEmpty(venue) ? "" : venue;
                // Display the catwalk and venue combination
                // If both values are void/null, don't display any text
                String catwalk = mDesignerEvent.getCatWalk();
                catwalk = TextUtils.isEmpty(catwalk) ? "" : catwalk;
                // If we have catwalk without venue or venue without catwalk, we
                // don't add
                // a comma for empty values. Best case is a comma for both
                catwalk = venue.isEmpty() ? catwalk : !catwalk.isEmpty() ? catwalk
                        + ", " : catwalk;
                // Catwalk Studio 1 with venue Hall A gives Studio 1, Hall A; an empty catwalk
                // gives Hall A; an empty venue gives Studio 1; both empty gives an empty subtitle,
                // which hides the subtitle view.
                catwalk += venue;
                // Replaces any subtitle that came in the JSON.
                model.subtitle = catwalk;

            } else if (mDesigner != null) {
                startTime = mDesigner.getEventStarttime();
                endTime = mDesigner.getEventEndtime();
                sponsor = mDesigner.getSponsor();

                String venue = Venue.getCSV(mDesigner.getVenue());
                if (TextUtils.isEmpty(venue) || venue.equals("OTHER")) {
                    venue = mDesigner.getOtherVenue();
                }
                venue = TextUtils.isEmpty(venue) ? "" : venue;
                // Catwalk, display the catwalk and venue combination
                // If both values are void/null, don't display any text
                String catwalk = mDesigner.getCatWalk();
                catwalk = TextUtils.isEmpty(catwalk) ? "" : catwalk;
                // If we have catwalk without venue or venue without catwalk, we
                // don't add
                // a comma for empty values. Best case is a comma for both
                catwalk = venue.isEmpty() ? catwalk : !catwalk.isEmpty() ? catwalk
                        + ", " : catwalk;
                catwalk += venue;
                model.subtitle = catwalk;


            } else if (mTalent != null) {
                startTime = mTalent.getEventStartTime();
                endTime = mTalent.getEventEndTime();
                String venueText = mTalent.getLocation();
                venueText = TextUtils.isEmpty(venueText) ? "" : venueText;
                // Formatting with a single %s returns the location text unchanged.
                model.subtitle = String.format("%s",venueText);
            }

            tvName = (TextView) convertView.findViewById(R.id.name);
            if (tvName != null) {
                // The name is hidden when there is no model, the title is empty or the model asks
                // to hide it.
                if (model != null && !TextUtils.isEmpty(model.title) && !model.hidetitle) {
                    tvName.setVisibility(View.VISIBLE);
                    WidgetHelper.setSafeText(tvName, model.title);
                    result = true;
                } else {
                    tvName.setVisibility(View.GONE);
                }
            }
            tvSubtitle = (TextView) convertView.findViewById(R.id.subtitle);
            if (tvSubtitle != null) {
                if (model != null && !TextUtils.isEmpty(model.subtitle)) {
                    tvSubtitle.setVisibility(View.VISIBLE);
                    WidgetHelper.setSafeText(tvSubtitle, model.subtitle);
                    result = true;
                } else {
                    tvSubtitle.setVisibility(View.GONE);
                }
            }

            String timeString = null;

            // Must get the time zone based off the start or end time if those
            // values exist
            String timezoneAbbrv = null;
            // The zone comes from the configured ID or the device default, and daylight time is
            // judged at the start time, or the end time when the start is missing;
            // TimeZone.getTimeZone returns GMT for an ID it does not recognize.
            if (startTime != null || endTime != null) {
                String tzID = Config.Instance
                        .getConfigStrVal(ConfigValue.EventScheduleTimeZone);
                TimeZone timeZone = null;
                if (TextUtils.isEmpty(tzID)) {
                    timeZone = TimeZone.getDefault();
                } else {
                    timeZone = TimeZone.getTimeZone(tzID);
                }
                boolean inDaylightTime = timeZone
                        .inDaylightTime(startTime == null ? endTime : startTime);
                timezoneAbbrv = timeZone.getDisplayName(inDaylightTime,
                        TimeZone.SHORT, Locale.getDefault());
            }

            // With both times the text reads <date> <at> <start> - <end> <zone>; with only a start
            // it drops the range; with only an end no time text is built and the timestamp view is
            // hidden.
            if (startTime != null && endTime != null) {
                dateText = DateTimeHelper.getShortDateTimeString(startTime);
                startdate = DateTimeHelper.getServerModifiedTimesNYFW(startTime);
                enddate = DateTimeHelper.getServerModifiedTimesNYFW(endTime);
                timeString = String.format("%s %s %s - %s %s", dateText, adjective, startdate, enddate,
                        timezoneAbbrv);
                
            } else if (startTime != null) {
                dateText = DateTimeHelper.getShortDateTimeString(startTime);
                startdate = DateTimeHelper.getServerModifiedTimesNYFW(startTime);
                timeString = String.format("%s %s %s %s", dateText, adjective, startdate,
                        timezoneAbbrv);
            }

            tvTimestamp = (TextView) convertView.findViewById(R.id.timestamp);
            if (tvTimestamp != null) {
                if (model != null && !TextUtils.isEmpty(timeString)) {
                    tvTimestamp.setVisibility(View.VISIBLE);
                    WidgetHelper.setSafeText(tvTimestamp, timeString);
                    result = true;
                } else {
                    tvTimestamp.setVisibility(View.GONE);
                }
            }
            // The sponsor line is shown only when the model has a non-empty sponsor.
            TextView tvSponsor = (TextView) convertView.findViewById(R.id.sponsor);
            if (tvSponsor != null) {
                if (model != null && !TextUtils.isEmpty(sponsor)) {
                    tvSponsor.setVisibility(View.VISIBLE);
                    tvSponsor.setText(sponsor);
                } else {
                    tvSponsor.setVisibility(View.GONE);
                }
            }

            return result;
        }

        /**
         * The image array is rebuilt on every bind; the main image view must be a NetworkImageView
         * for the cast below.
         */
        public void bindImageView(View convertView) {
            imageViews = new ImageView[1];
            imageViews[0] = (ImageView) convertView.findViewById(R.id.mainImage);

            if (model == null || imageViews == null || imageViews.length <= 0
                    || imageViews[0] == null) {
                return;
            }
            NetworkImageView mainImageView = (NetworkImageView) imageViews[0];

            mainImageView.setVisibility(View.VISIBLE);

            try {
                if (model != null && model.displayImage != null
                        && !TextUtils.isEmpty(model.displayImage.path)) {

                    // The image URL is the configured base URL, a slash and the model's image
                    // path; new URL only checks that it parses.
                    String url = String
                            .format("%s/%s",
                                    ServerManager.Instance
                                            .getConfigStr(ServerConfig.ImageBaseUrl),
                                    model.displayImage.path);
                    // Fall back to a fake URL in case the real one isn't valid.
                    try {
                        new URL(url);
                    } catch (MalformedURLException e) {
                        url = "http://www.asdfakldjfasdlfjsdalfjdsalfjdslfsdfjsdalfjdsal";
                    }
                    ImageManager.Instance.setNetworkViewImage(url, mainImageView);
                } else {
                    // A model without an image path is given the same fixed URL as the malformed
                    // case.
                    ImageManager.Instance.setNetworkViewImage(
                            "http://www.asdfakldjfasdlfjsdalfjdsalfjdslfsdfjsdalfjdsal",
                            mainImageView);
                }
            } catch (Exception ex) {
                // Any failure while loading the image is logged and the row keeps its other
                // content.
                Logger.e(mLogTag, "Exception while loading image");
            }
        }

    }

    /**
     * Opens the designer screen with the model under parceldata and the current mode under
     * sortedBy; a null model is only logged.
     */
    private void onDesignerClicked(Designer storeData) {
        if (storeData == null) {
            Logger.e(mLogTag, "Error - Designer object is null");
        } else {
            Intent intent = new Intent(getActivity(), DesignerActivity.class);
            intent.putExtra("parceldata", storeData);
            intent.putExtra("sortedBy", mEventsSortedBy);
            startActivity(intent);
        }
    }

    /**
     * Same as onDesignerClicked but opens the event screen.
     */
    private void onEventClicked(DesignerEvent eventData) {
        if (eventData == null) {
            Logger.e(mLogTag, "Error - Event object is null");
        } else {
            Intent intent = new Intent(getActivity(), DesignerEventActivity.class);
            intent.putExtra("parceldata", eventData);
            intent.putExtra("sortedBy", mEventsSortedBy);
            startActivity(intent);
        }
    }

    /**
     * Talent and attraction screens receive the model only, with no mode extra.
     */
    private void onTalentClicked(Talent storeData) {
        if (storeData == null) {
            Logger.e(mLogTag, "Error - Talent object is null");
        } else {
            Intent intent = new Intent(getActivity(), TalentActivity.class);
            intent.putExtra("parceldata", storeData);
            startActivity(intent);
        }
    }

    private void onAttractionClicked(Attraction storeData) {
        if (storeData == null) {
            Logger.e(mLogTag, "Error - Attraction object is null");
        } else {
            Intent intent = new Intent(getActivity(), AttractionActivity.class);
            intent.putExtra("parceldata", storeData);
            startActivity(intent);
        }
    }

    /**
     * Only designer and event rows with a non-zero id can be added; the button's selected state
     * decides between removing and adding, and that state flips only when the user manager reports
     * success.
     */
    private void addToMyShows(View view) {
        ScheduleListViewHolder vh = (ScheduleListViewHolder) view.getTag();
        int feedItemId = 0;
        FeedManager.FeedGroupType feedItemGroupType = null;
        if (vh != null) {
            if (vh.getModelType() == ModelType.Designer) {
                Designer designer = vh.getDesigner();
                if (designer != null) {
                    feedItemId = designer.getId();
                    feedItemGroupType = FeedManager.FeedGroupType.Designer;
                }
            } else if (vh.getModelType() == ModelType.DesignerEvent) {
                DesignerEvent event = vh.getEvent();
                if (event != null) {
                    feedItemId = event.getId();
                    feedItemGroupType = FeedManager.FeedGroupType.DesignerEvent;
                }
            }
        }

        if (feedItemId == 0 || feedItemGroupType == null) {
            Logger.e(mLogTag, "Error - Invalid feed object arguments.");
        } else {
            boolean success = false;
            if (view.isSelected()) {
                success = UserManager.Instance.removeFromMyShows(feedItemId);
            } else {
                success = UserManager.Instance.addToMyShows(feedItemId);
            }

            if (success) {
                // Select/deselect the heart
                view.setSelected(!view.isSelected());
                // The state is read back from the same button, so an enabled button that is now
                // selected stores 1 and an unselected one stores 0.
                vh = (ScheduleListViewHolder) view.getTag();
                if (vh != null) {
                    int myShowsState = !view.isEnabled() ? -1 : view.isSelected() ? 1 : 0;
                    vh.setMyShowsState(myShowsState);
                }
                // Check if we should show the login prompt for my shows.
                // The prompt will only show once upon add to my shows
                // via a selection of the heart
                boolean showAddToMyShowsAnon = AuthManager.Instance.getLoginState() == LoginState.Anonymous;
                if (view.isSelected() && showAddToMyShowsAnon
                        && !RunOnce.MyShowLoginPrompt.hasRun()) {
                    ErrorDialog myShowsLoginPrompt = new ErrorDialog(getActivity(),
                            new ErrorDialog.ErrorDialogListener() {

                                @Override
                                public void onDismissed(ErrorDialog.ErrorDialogButton button) {
                                    RunOnce.MyShowLoginPrompt.setHasRun();
                                    if (button == ErrorDialog.ErrorDialogButton.Positive) {
                                        // Prompt to log in if the button is OK.
                                        Intent nextIntent = new Intent(Intent.ACTION_VIEW)
                                                .setData(Uri.parse(String.format(
                                                        "%s://myshows", CoreApplication
                                                                .getInstance()
                                                                .getAppScheme())));
                                        // The deep link to <scheme>://myshows is wrapped in a
                                        // force-auth broadcast under the nextintent extra rather
                                        // than started directly.
                                        nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        nextIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        Intent intent = new Intent(AuthManager.ACTION_FORCE_AUTH);
                                        intent.putExtra("nextintent", nextIntent);
                                        CoreApplication.getInstance().localBroadcast(intent);
                                    }
                                }
                            });
                    myShowsLoginPrompt.setValues(
                            getString(R.string.my_shows_login_prompt_title),
                            getString(R.string.my_shows_login_prompt_text),
                            getString(R.string.my_shows_login_prompt_ok_button_text),
                            getString(R.string.my_shows_login_prompt_cancel_button_text));
                    myShowsLoginPrompt.show();
                }
            }
        }
    }

    private void getAlerts(View v) {
    }

    /**
     * Designer rows supply start, end, title and address; event rows supply no address; with no
     * holder or model the intent is still sent with only the busy availability.
     */
    private void addToCalendar(View v) {
        ScheduleListViewHolder vh = (ScheduleListViewHolder) v.getTag();
        Date startTime = null;
        Date endTime = null;
        String title = null;
        String address = null;
        if (vh != null) {
            if (vh.getModelType() == ModelType.Designer) {
                Designer designer = vh.getDesigner();
                if (designer != null) {
                    startTime = designer.getEventStarttime();
                    endTime = designer.getEventEndtime();
                    title = designer.getTitle();
                    address = designer.getAddress();
                }
            } else if (vh.getModelType() == ModelType.DesignerEvent) {
                DesignerEvent event = vh.getEvent();
                if (event != null) {
                    startTime = event.getEventStarttime();
                    endTime = event.getEventEndtime();
                    title = event.getTitle();
                }
            }
        }

        Intent calendarIntent = null;
        // Both paths pass the stored times as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // The newer path inserts into the calendar provider's events URI with typed extras.
            calendarIntent = new Intent(Intent.ACTION_INSERT)
                    .setData(Events.CONTENT_URI)
                    .putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);
            if (startTime != null) {
                calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                        startTime.getTime());
            }
            if (endTime != null) {
                calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                        endTime.getTime());
            }
            // getString needs an attached fragment, so the title extra is skipped when detached.
            if (!TextUtils.isEmpty(title) && isAdded()) {
                calendarIntent.putExtra(Events.TITLE,
                        String.format(getString(R.string.add_to_calendar_title), title));
            }
            if (!TextUtils.isEmpty(address)) {
                calendarIntent.putExtra(Events.EVENT_LOCATION, address);
            }
        } else {
            Calendar.getInstance();
            // The older path opens an edit screen by MIME type and uses a plain title key; it has
            // no location extra.
            calendarIntent = new Intent(Intent.ACTION_EDIT);
            calendarIntent.setType("vnd.android.cursor.item/event");
            if (startTime != null) {
                calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                        startTime.getTime());
            }
            if (endTime != null) {
                calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                        endTime.getTime());
            }
            if (!TextUtils.isEmpty(title) && isAdded()) {
                calendarIntent.putExtra("title",
                        String.format(getString(R.string.add_to_calendar_title), title));
            }
        }
        
        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
            AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_ADD_TO_CALENDAR);
        }

        // Without a calendar app the start fails with ActivityNotFoundException and a toast is
        // shown if the fragment is still attached.
        try {
            startActivity(calendarIntent);
        } catch (ActivityNotFoundException e) {
            if (isAdded()) {
                Toast.makeText(getActivity(), R.string.add_to_calendar_error,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Swipe-enabled cursor adapter in which every row inflates the same block and binds its model
     * from the json column.
     */
    protected class ScheduleListJsonCursorAdapter extends CursorSwipeAdapter {
        private Cursor mCursor;
        /**
         * Set after the first bind, when the cursor is stored and onContentChanged is called once;
         * later binds skip that step.
         */
        private boolean called = false;

        public ScheduleListJsonCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        public int getSwipeLayoutResourceId(int arg0) {
            return R.id.swipeLayout;
        }

        public void notifyDatasetChanged() {
            // Intentionally does nothing
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; the view is returned for the list to attach.
            return inflater.inflate(R.layout.feed_swipable_block, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (!called) {
                mCursor = cursor;
                onContentChanged();
                called = true;
            }

            // Column names must match the projection built in getFeedProjectionColumns.
            String json = cursor.getString(cursor
                    .getColumnIndex("json"));
            String myShowsItemId = cursor.getString(cursor.getColumnIndex(MY_SHOWS_FEED_ID));
            long startTime = cursor
                    .getLong(cursor
                            .getColumnIndex("feed_item_date_1_ms"));
            long endTime = cursor
                    .getLong(cursor
                            .getColumnIndex("feed_item_date_2_ms"));
            ScheduleListViewHolder viewHolder = getViewHolder(view);
            ModelType modelType = ScheduleFeedListFragment.this.getModelType(cursor);
            // The last argument is the My Shows state: -1 when either time column is 0, otherwise
            // 0 when myshowsid is null and 1 when it is set.
            instantiateModel(modelType, viewHolder, json, startTime, endTime,
            // Passing -1 for unavailable, 0 for not in my show, 1 for in my
                    // show.
                    startTime == 0 || endTime == 0 ? -1 : myShowsItemId == null ? 0 : 1);
            viewHolder.setJson(json);
            viewHolder.setModelType();
            viewHolder.bindTitles(view);
            viewHolder.bindImageView(view);

            // The holder is stored in the tag after binding, so onItemClick and the swipe buttons
            // can read the parsed model back.
            view.setTag(viewHolder);
            bindSwipeActions(view);
        }

        @Override
        public int getItemViewType(int position) {
            ModelType modelType = ScheduleFeedListFragment.this
                    .getModelType((Cursor) ScheduleFeedListFragment.this.mAdapter.getItem(position));
            // Designer and event rows share the Designer view type; other rows return -1, which
            // the list treats as a type it does not recycle.
            int type = modelType == ModelType.Designer
                    || modelType == ModelType.DesignerEvent ? ModelType.Designer
                    .getViewType() : -1;
            return type;
        }

        @Override
        public int getViewTypeCount() {
            // All recycled rows share one layout.
            return 1;
        }

        protected ScheduleListViewHolder getViewHolder(View view) {
            Object holder = view.getTag();
            // A recycled row reuses its holder, so instantiateModel clears fields left over from
            // the previous row.
            return holder == null ? new ScheduleListViewHolder() : (ScheduleListViewHolder) holder;
        }

        protected void instantiateModel(ModelType modelType, ViewHolder holder, String json,
                long startTime, long endTime, int myShowsState) {
            if (holder == null) {
                return;
            }
            // A new Gson is built for each bound row; parse errors are logged instead of failing
            // the bind.
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();

            try {
                if (modelType == ModelType.Designer) {
                    Designer model = gson.fromJson(json, Designer.class);
                    ScheduleListViewHolder vh = (ScheduleListViewHolder) holder;
                    // The event is cleared before the designer is set because clearing also nulls
                    // the shared model field.
                    vh.setEvent(null);
                    if (model != null) {
                        // Positive times from the cursor columns replace those parsed from the
                        // JSON, and a zero keeps the JSON values; Gson returns null for null JSON,
                        // so the model is checked first.
                        if (startTime > 0) {
                            model.setEventStartTime(new Date(startTime));
                        }
                        if (endTime > 0) {
                            model.setEventEndTime(new Date(endTime));
                        }
                    }
                    vh.setDesigner(model);
                } else if (modelType == ModelType.DesignerEvent) {
                    DesignerEvent model = gson.fromJson(json, DesignerEvent.class);
                    ScheduleListViewHolder vh = (ScheduleListViewHolder) holder;
                    // The designer is cleared first for the same reason before the event is set.
                    vh.setDesigner(null);
                    if (model != null) {
                        if (startTime > 0) {
                            model.setEventStartTime(new Date(startTime));
                        }
                        if (endTime > 0) {
                            model.setEventEndTime(new Date(endTime));
                        }
                    }
                    vh.setEvent(model);
                } else if (modelType == ModelType.Talent) {
                    Talent model = gson.fromJson(json, Talent.class);
                    ScheduleListViewHolder vh = (ScheduleListViewHolder) holder;
                    vh.setDesigner(null);
                    vh.setEvent(null);
                    vh.setTalent(model);
                } else if (modelType == ModelType.Attraction) {
                    Attraction model = gson.fromJson(json, Attraction.class);
                    ScheduleListViewHolder vh = (ScheduleListViewHolder) holder;
                    vh.setDesigner(null);
                    vh.setEvent(null);
                    vh.setAttraction(model);
                }
                ((ScheduleListViewHolder) holder).setMyShowsState(myShowsState);
            } catch (JsonSyntaxException jsonExp) {
                Logger.e(mLogTag, "Error - Invalid Designer json.");
                Logger.logException(mLogTag, jsonExp);
            } catch (Exception ex) {
                Logger.e(mLogTag, "Unknown Exception while deserializing Designer json.");
                Logger.logException(mLogTag, ex);
            }
        }

        /**
         * Each button's listener puts the row's holder back into the tapped view's tag, because
         * the swipe handlers read the holder from the view they receive.
         */
        private void bindSwipeActions(View convertView) {

            final ScheduleListViewHolder vh = (ScheduleListViewHolder) convertView.getTag();
            // A row without a holder is treated as unavailable.
            int myShowsState = vh == null ? -1 : vh.getMyShowsState();
            ImageView actionImage1 = (ImageView) convertView.findViewById(R.id.actionImage1);
            if (actionImage1 != null) {
                // Button 1 is never disabled here and shows selected when the row is in My Shows.
                actionImage1.setSelected(myShowsState == 1);
                actionImage1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (vh != null) {
                            v.setTag(vh);
                        }
                        onSwipeAction1Clicked(v);
                    }
                });
            }
            ImageView actionImage2 = (ImageView) convertView.findViewById(R.id.actionImage2);
            if (actionImage2 != null) {
                // Buttons 2 to 4 are disabled for rows without both times and show selected when
                // the row is in My Shows.
                if (myShowsState == -1) {
                    actionImage2.setEnabled(false);
                } else {
                    actionImage2.setEnabled(true);
                    actionImage2.setSelected(myShowsState == 1);
                }
                actionImage2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (vh != null) {
                            v.setTag(vh);
                        }
                        onSwipeAction2Clicked(v);
                    }
                });
            }
            ImageView actionImage3 = (ImageView) convertView.findViewById(R.id.actionImage3);
            if (actionImage3 != null) {
                if (myShowsState == -1) {
                    actionImage3.setEnabled(false);
                } else {
                    actionImage3.setEnabled(true);
                    actionImage3.setSelected(myShowsState == 1);
                }
                actionImage3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (vh != null) {
                            v.setTag(vh);
                        }
                        onSwipeAction3Clicked(v);
                    }
                });
            }
            ImageView actionImage4 = (ImageView) convertView.findViewById(R.id.actionImage4);
            if (actionImage4 != null) {
                if (myShowsState == -1) {
                    actionImage4.setEnabled(false);
                } else {
                    actionImage4.setEnabled(true);
                    actionImage4.setSelected(myShowsState == 1);
                }
                actionImage4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (vh != null) {
                            v.setTag(vh);
                        }
                        onSwipeAction4Clicked(v);
                    }
                });
            }
        }

    }

    /**
     * Search text "it's" gives title LIKE '%it''s%'; percent and underscore characters in the text
     * still act as LIKE wildcards.
     */
    private String getSearchSubQuery() {
        // Single quotes are doubled so the query text stays inside the SQL literal
        String searchSubQuery = TextUtils.isEmpty(mSearchQuery) ? "" : "title"
                        + " LIKE " + "'%" + mSearchQuery.replace("'", "''") + "%'";
        return searchSubQuery;
    }

    /**
     * Reads every designer and event row through the application context, so it can run on the
     * worker thread without the activity; rows come back grouped by group_type.
     */
    private Cursor getEventDatesAndVenues() {
        ContentResolver resolver = CoreApplication.getInstance().getApplicationContext()
                .getContentResolver();

        Uri uri = ListProvider.getContentUri();
        String[] projection = {
                "_id",
                "feed_item_date_1_ms",
                "json",
                "group_type"
        };

        // DesignerEvent OR Designer
        String selection = String.format("%s=%s OR %s=%s",
                "group_type",
                String.valueOf(FeedManager.FeedGroupType.DesignerEvent.getValue()),
                "group_type",
                String.valueOf(FeedManager.FeedGroupType.Designer.getValue()),
                "group_type");

        String[] selectionArgs = null;
        String sortOrder = String.format("%s",
                "group_type");

        // The selection reads group_type=E OR group_type=D, with E and D the DesignerEvent and
        // Designer group values; no selection arguments are used.
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs,
                sortOrder);
        return cursor;
    }

    /**
     * Builds the filter data from the query cursor: distinct start days go into mSortingDates and
     * seen venues into mOrderedVenues. The cursor is closed here.
     */
    private void extractFilterData(Cursor cursor) {
        // A null or empty cursor adds no labels but still runs the venue cleanup below, so unseen
        // known venues are removed.
        if (cursor != null && cursor.getCount() > 0) {
            // Keys continue from the current size because the maps are cleared only by resetState,
            // so repeated reloads append to the same map.
            int dateIndex = mSortingDates.size();
            Date startTime = new Date();
            // Loop through the events and venue and add to array if distinct
            cursor.moveToFirst();

            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            Venue[] venues = null;
            String venue = "";

            do {
                long startTimeMs = cursor
                        .getLong(cursor
                                .getColumnIndex("feed_item_date_1_ms"));
                String json = cursor.getString(cursor
                        .getColumnIndex("json"));
                int groupType = cursor.getInt(cursor
                        .getColumnIndex("group_type"));

                // Extract Data from json
                if (!json.isEmpty()) {
                    // Parse errors are logged and the row still contributes its start day below.
                    try {
                        if (groupType == FeedManager.FeedGroupType.Designer
                                .getValue()) {
                            Designer storeData = gson.fromJson(json, Designer.class);
                            venues = storeData.getVenue();
                            // Only the first venue of a designer counts.
                            if (venues.length > 0) {
                                venue = venues[0].getTitle();
                            }
                        } else if (groupType == FeedManager.FeedGroupType.DesignerEvent
                                .getValue()) {
                            DesignerEvent event = gson.fromJson(json, DesignerEvent.class);
                            venues = event.getVenue();
                            if (venues.length > 0) {
                                venue = venues[0].getTitle();
                            } else {
                                // An event without venues uses its free-text other venue, and a
                                // non-empty one marks OTHER available, which adds the key if the
                                // resource list lacked it.
                                venue = event.getOtherVenue();
                                if (!venue.isEmpty()) {
                                    mOrderedVenues.put("OTHER", true);
                                }
                            }
                        }
                        // A venue from the resource list is marked available; anything else,
                        // including other-venue text, goes to mExtraVenues.
                        if (venues.length > 0
                                && mOrderedVenues.containsKey(venue.toUpperCase())) {
                            mOrderedVenues.put(venue.toUpperCase(), true);
                        } else {
                            mExtraVenues.add(venue.toUpperCase());
                        }
                        mVenueTree.add(venue.toUpperCase());
                    } catch (JsonSyntaxException jsonExp) {
                        Logger.e(mLogTag, "Error - Invalid Event json.");
                        Logger.logException(mLogTag, jsonExp);
                    } catch (Exception ex) {
                        Logger.e(mLogTag, "Unknown Exception while deserializing Event json.");
                        Logger.logException(mLogTag, ex);
                    }
                }
                // Rows with no start time add no date label.
                if (startTimeMs > 0) {
                    Date date = new Date(startTimeMs);
                    DateTime dtimestamp = new DateTime(startTimeMs);
                    // only add the date to map if none with that date exists
                    DateTime converted_timestamp = dtimestamp
                            .toDateTime(DateTimeZone.UTC).withHourOfDay(0)
                            .withMinuteOfHour(0);
                    // The day key is the start converted to UTC with hour and minute set to zero;
                    // seconds and milliseconds are kept, so 14:30:15 becomes 00:00:15 of the same
                    // UTC day, and a key is added only when no equal DateTime is already stored.
                    if (converted_timestamp != null
                            && !mSortingDates.containsValue(converted_timestamp)) {
                        mSortingDates.put(dateIndex++, converted_timestamp);
                    }
                }
            } while (cursor.moveToNext());
            if (cursor != null) {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }

        // Remove all keys with false values.This is to avoid SortingView
        // displaying empty strings
        // for no venues
        Object[] venues = mOrderedVenues.keySet().toArray(
                new String[mOrderedVenues.keySet().size()]);
        // Iterates over a copied key array so entries can be removed from the map without breaking
        // iteration; known venues still false were never seen and are dropped.
        for (int i = 0; i < venues.length; i++) {
            if (!mOrderedVenues.get(venues[i])) {
                mOrderedVenues.remove(venues[i]);
            }
        }

        // Add the extra venues after all the unique venues were added to the
        // map.
        for (String s : mExtraVenues) {
            // Putting a key that already exists keeps its place in the LinkedHashMap, so repeated
            // extra venues show once.
            mOrderedVenues.put(s, true);
        }
    }

    /**
     * Spinner adapter that draws its entries in a font loaded from assets/fonts/<name>; if loading
     * fails the default font is kept.
     */
    private static class MySpinnerAdapter extends ArrayAdapter<String> {
        Typeface mFont;

        private MySpinnerAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            Resources res = context.getResources();
            String fontName = res
                    .getString(R.string.schedule_event_list_display_filter_font);
            try {
                mFont = Typeface.createFromAsset(getContext().getAssets(),
                        String.format("fonts/%s", fontName));
            } catch (Exception exp) {
                Logger.logException(exp);
                Logger.e("Exception creating font for Spinner Adapter");
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) super.getView(position, convertView, parent);
            try {
                if (mFont != null) {
                    v.setTypeface(mFont);
                }
            } catch (Exception exp) {
                Logger.logException(exp);
                Logger.e("Exception setting custom font for Spinner Adapter");
            }
            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) super.getDropDownView(position, convertView, parent);
            // Drop-down rows get the same font and a fixed padding of 30 pixels on each side.
            v.setTypeface(mFont);
            v.setPadding(30, 30, 30, 30);
            return v;
        }

    }

    /**
     * Sets the list height to the sum of every row's measured height plus one divider between each
     * pair; three rows of 50 with a divider of 2 give 150 + 2*2 = 154.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int desiredWidth = MeasureSpec.makeMeasureSpec(listView.getWidth(),
                    MeasureSpec.UNSPECIFIED);
            int totalHeight = 0;
            View view = null;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                // One view is reused as the convert view for every position, and only the first
                // gets explicit layout params.
                view = listAdapter.getView(i, view, listView);
                if (i == 0)
                    view.setLayoutParams(new LayoutParams(desiredWidth,
                            LayoutParams.WRAP_CONTENT));

                view.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
                totalHeight += view.getMeasuredHeight();
            }
            LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams((params));
            listView.requestLayout();
        }

    }
    

    /**
     * Label strip for dates or venues; despite extending HorizontalScrollView it adds its labels
     * to the layout passed in, and it reads and writes the fragment's filter fields directly.
     */
    public class ScheduleSortingView extends HorizontalScrollView {

        private Context mContext;
        private LayoutInflater mLayoutInflater;
        private LinearLayout mLeaderListLayout;
        /**
         * Shadows the fragment's mAdapter; set from it in onCreateView and used to clear rows and
         * cursor when a label is clicked.
         */
        private CursorAdapter mAdapter;

        public ScheduleSortingView(Context context, LinearLayout view) {
            super(context);
            mContext = context;
            mLeaderListLayout = view;
            mLayoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setAdapter(CursorAdapter adapter) {
            // A null adapter is ignored and the previous one kept.
            if (adapter != null)
                mAdapter = adapter;
        }

        // Populate list with dates/venues
        public void populateList(List<String> filters) {
            // Appends labels without clearing existing ones and selects the first label's text as
            // the filter; a null or empty list changes nothing.
            if (filters != null && filters.size() > 0) {
                // Set the default filter
                mSelectedFilter = filters.get(0);

                // Create filter labels
                for (int x = 0; x < filters.size(); x++) {
                    // The loop index is captured for the click handler so the selected position
                    // can be stored per mode.
                    int index = x;
                    final String label = filters.get(x);
                    final RelativeLayout layoutItem = (RelativeLayout) buildView(filters
                            .get(x));
                    layoutItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // A label already drawn black is the current selection, so tapping it
                            // again, or tapping while detached, does nothing.
                            if (isAdded()
                                    && Color.BLACK != ((TextView) layoutItem.getChildAt(0))
                                            .getCurrentTextColor()) {
                                mSelectedFilter = label;
                                // The index is stored per mode, so switching between DATE and
                                // VENUE restores each mode's last choice.
                                if (mEventsSortedBy.equalsIgnoreCase(DATE)) {
                                    mDateIndex = index;
                                } else if (mEventsSortedBy.equalsIgnoreCase(VENUE)) {
                                    mVenueIndex = index;
                                }
                                ((CursorSwipeAdapter) mAdapter).closeAllItems();
                                // The old cursor is dropped and the loader restarted so the new
                                // label's condition is applied.
                                mAdapter.swapCursor(null);
                                mFeedReceivedCount = 0;
                                getActivity().getSupportLoaderManager().restartLoader(getLoaderId(),
                                        null, ScheduleFeedListFragment.this);
                                resetFilterItemsToUnselected(layoutItem);
                            }

                        }
                    });
                    mLeaderListLayout.addView(layoutItem);
                    // Each new label fades in over 500 ms.
                    ObjectAnimator oa = ObjectAnimator.ofFloat(layoutItem, "alpha", 0f, 1f);
                    oa.setDuration(500);
                    oa.start();
                }
            }
        }

        // Populate list with dates/venues
        public void populateList() {
            // Builds the labels for the current mode from the extracted maps and returns early for
            // any other mode or when the map is empty.
            setUIVisibility(true);
            List<String> filters = new ArrayList<String>();
            if (mEventsSortedBy.equalsIgnoreCase(DATE)
                    && mSortingDates != null && mSortingDates.size() > 0) {
                // Day values become decimal millisecond strings sorted as text, which the date
                // branch of the query parses back into a long.
                Collection<DateTime> values = mSortingDates.values();
                for (DateTime s : values) {
                    if (s != null) {
                        s = s.toDateTime(DateTimeZone.UTC);
                        filters.add("" + s.getMillis());
                    }
                }
                Collections.sort(filters, new Comparator<String>() {
                    @Override
                    public int compare(String s1, String s2) {
                        return s1.compareTo(s2);
                    }
                });
            } else if (mEventsSortedBy.equalsIgnoreCase(VENUE)
                    && mOrderedVenues != null && mOrderedVenues.size() > 0) {
                // Venue labels keep the LinkedHashMap order: known venues in resource order, then
                // extra venues.
                filters = new ArrayList<String>(mOrderedVenues.keySet());
            } else {
                return;
            }

            // Create filter labels
            mLeaderListLayout.removeAllViews();

            // The strip is emptied first so repeated reloads do not duplicate labels.
            populateList(filters);

            // Simulate a click to highlight previous selection
            if (mEventsSortedBy.equalsIgnoreCase(VENUE)
                    || mEventsSortedBy.equalsIgnoreCase(DATE)) {
                if (mEventsSortedBy.equalsIgnoreCase(DATE)) {
                    // New labels start grey, so the replayed click passes the black check and
                    // restarts the loader for the stored index.
                    mLeaderListLayout.getChildAt(mDateIndex).performClick();
                } else if (mEventsSortedBy.equalsIgnoreCase(VENUE)) {
                    mLeaderListLayout.getChildAt(mVenueIndex).performClick();
                }
            }
        }

        private void resetFilterItemsToUnselected(RelativeLayout layoutItem) {
            for (int x = 0; x < mLeaderListLayout.getChildCount(); x++) {
                RelativeLayout scheduleLayout = (RelativeLayout) mLeaderListLayout
                        .getChildAt(x);
                ((TextView) scheduleLayout.getChildAt(0)).setTextColor(getResources().getColor(
                        R.color.grey));
            }
            ((TextView) layoutItem.getChildAt(0)).setTextColor(getResources().getColor(
                    R.color.black));
        }

        /**
         * Inflates one grey label; in the default type's DATE mode the millisecond text is shown
         * as the short weekday, a line break and month/day in UTC, e.g. month 3 day 5 gives 3/5
         * with no zero padding.
         */
        public View buildView(String label) {
            // Inflate a filter item; dates are shown as day of week and month/day
            View v = mLayoutInflater.inflate(R.layout.column_schedule_filter_item, null);

            TextView tv = (TextView) v
                    .findViewById(R.id.scheduleFilterLabel);

            tv.setTextColor(getResources().getColor(R.color.grey));

            // Configured types and VENUE mode show the label text as given.
            if ((mConfig == null || mConfig.getType() == 0) && mEventsSortedBy.equalsIgnoreCase(DATE)) {
                DateTime date = (new DateTime(Long.valueOf(label)))
                        .toDateTime(DateTimeZone.UTC);
                label = date.dayOfWeek().getAsShortText() + "\n"
                        + date.getMonthOfYear() + "/" + date.getDayOfMonth();
            }
            tv.setText(label);

            return v;
        }
    }
}
