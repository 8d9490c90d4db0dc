/*
 * Shows a filterable, searchable list of schedule items (events, chefs, restaurants and similar
 * feed blocks) that a content loader reads from a local feed table, where each row holds a JSON
 * blob. A static config picks the category that the spinner shows, and that category sets the
 * group types, filter, sort order and search flag. Those choices feed the SQL selection and sort
 * that the loader's query uses. A horizontal strip of filter chips narrows the list further; its
 * chips come either from the config or from distinct item dates found by a background query. The
 * cursor adapter turns each row's JSON into a model, binds its texts, image and swipe or icon
 * actions, and sends clicks on to detail screens, the My Shows store or the system calendar.
 */
package com.melvoto.android.core.fragment;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.symenix.android.base.customviews.CircularNetworkImageView;
import com.symenix.android.base.helper.DateTimeHelper;
import com.symenix.android.base.helper.WidgetHelper;
import com.symenix.android.base.sal.ImageInfo;
import com.symenix.android.base.util.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.ErrorDialog;
import com.melvoto.android.core.activity.cuisine.ChefActivity;
import com.melvoto.android.core.activity.cuisine.EventActivity;
import com.melvoto.android.core.activity.cuisine.ExhibitorActivity;
import com.melvoto.android.core.activity.cuisine.RestaurantActivity;
import com.melvoto.android.core.activity.doverspeedway.EventDoverActivity;
import com.melvoto.android.core.activity.sports.GenericFeed1Activity;
import com.melvoto.android.core.activity.winterwonderland.DetailActivity;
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
import com.melvoto.android.core.config.bll.EventDetailDateFormatConfig;
import com.melvoto.android.core.config.fragment.ScheduleFeedListFragmentConfig;
import com.melvoto.android.core.interfaces.AdDestination;
import com.melvoto.android.core.provider.ListProvider;
import com.melvoto.android.core.sal.feed.BusinessFeedBlock;
import com.melvoto.android.core.sal.feed.EventFeedBlock;
import com.melvoto.android.core.sal.feed.FeedBlockData;
import com.melvoto.android.core.sal.feed.FeedBlockDataEx;
import com.melvoto.android.core.sal.feed.cuisine.Chef;
import com.melvoto.android.core.sal.feed.cuisine.Event;
import com.melvoto.android.core.sal.feed.cuisine.Restaurant;
import com.melvoto.android.core.sal.feed.entertainment.Talent;
import com.melvoto.android.core.sal.feed.sports.SportsTeam;
import com.melvoto.android.core.ui.ModelType;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class EventFeedListFragment extends ListGridFragment implements AdapterView.OnItemSelectedListener {
    
    /**
     * Alias of the extra projection column that holds the user's saved item id; bindActionButtons
     * reads it by this name to tell whether a row is already in My Shows.
     */
    private static final String MY_SHOWS_FEED_ID = "myshowsid";
    private static final String PREF_KEY_LAST_SCHEDULE_FILTER = "last_schedule_filter";
    private static final String PREF_KEY_LAST_SCHEDULE_TYPE = "last_schedule_type";
    /**
     * Static, so it is shared by every instance and loaded from the raw resource only once per
     * process; mEventDetailConfig is reloaded on each onCreate.
     */
    private static ScheduleFeedListFragmentConfig mConfig;
    private static EventDetailDateFormatConfig mEventDetailConfig;
    private boolean mSearchEnabled;
    /**
     * Feed group type values that the query is limited to; they come from the current category or,
     * when there is none, from the config-wide list.
     */
    private int[] mActiveGroupTypes;
    private Spinner mDisplayBySpinner;
    private HorizontalFilterView mHorizontalFilterView;
    /**
     * Keyed by the normalized date in milliseconds, so iterating the TreeMap gives the dynamic
     * date chips in ascending date order.
     */
    private TreeMap<Long, ScheduleFeedListFragmentConfig.FilterValue> mSortingDates;
    /**
     * Chip values shown in the horizontal strip; it starts as an empty array so that
     * loadDataFromConfig and populateList can index or loop over it before any filter is loaded.
     */
    ScheduleFeedListFragmentConfig.FilterValue[] mDateFilters;
    private HorizontalScrollView mHorizontalScrollView;
    /**
     * Category picked in the display-by spinner, the filter it defines, and the chip value picked
     * inside that filter; the query builders read all three.
     */
    private ScheduleFeedListFragmentConfig.ScheduleCategory mCurrentCategory;
    private ScheduleFeedListFragmentConfig.ScheduleFilter mCurrentSubCategory;
    private ScheduleFeedListFragmentConfig.FilterValue mCurrentSubCategoryValue;
    /**
     * Text typed in the search view; null or empty means no title filter is added to the
     * selection.
     */
    private String mSearchQuery;
    private View mRootLayout;
    
    /**
     * Set true in onCreateView and cleared on the first onResume after it, so a freshly built view
     * restarts the loader directly while later resumes go through refreshLoaderData.
     */
    private boolean newView = true;//used to track existence of view from last resume

    /**
     * The tag set here is used by every log call in this class that passes mLogTag.
     */
    public EventFeedListFragment() {
        mLogTag = "EVENT_FEED_LIST";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The config stays null only before the first instance is created, so later instances
        // reuse the already parsed object.
        if (mConfig == null) {
            mConfig = ConfigLoader.getConfigObject(EventFeedListFragment.this.getActivity(), R.raw.fragment_event_feed_list_config, ScheduleFeedListFragmentConfig.class);
        }
        
        mEventDetailConfig = ConfigLoader.getConfigObject(CoreApplication.getInstance().getApplicationContext(), R.raw.event_detail_date_format_config, EventDetailDateFormatConfig.class);
        
        // Both the date map and the chip array start empty; loadDataFromConfig(0) below therefore
        // leaves mCurrentSubCategoryValue null until chips are populated.
        mSortingDates = new TreeMap<Long, ScheduleFeedListFragmentConfig.FilterValue>();

        mDateFilters = new ScheduleFeedListFragmentConfig.FilterValue[0];

        super.onCreate(savedInstanceState);

        // Selects the first display category before any view exists, so the query builders have a
        // category as soon as the loader first runs.
        loadDataFromConfig(0);

    }

    @Override
    public void onResume() {
        super.onResume();
        
        // On the first resume of a new view it starts the date scan (if dates are dynamic) and
        // restarts the loader without clearing the adapter, because no cursor is bound yet;
        // restartLoader failures are logged and swallowed.
        if(newView){
            getDates();
            if (getActivity() != null) {
                try{ getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), null, this);
                }catch(Exception e){
                    Logger.e("EventFeedListFragment.refreshLoaderData() failed to restartLoader");
                }
            }
           newView = false;
        }else{
            // Later resumes clear the current cursor and swipe state before restarting the loader,
            // so the list shows data for whatever filters are current.
            refreshLoaderData();
        }
        
        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
            AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_SCHEDULE_LIST);
        }
    }

    /**
     * Starts the background scan for item dates only when the config asks for dynamic date
     * filters; otherwise the chips come from static config and nothing is queried here.
     */
    private void getDates() {
        if (mConfig.shouldCreateDateFiltersDynamically()) {
            QueryDBForDatesAndVenuesTask eventDateTask = new QueryDBForDatesAndVenuesTask();
            eventDateTask.execute();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onNewFeedContent() {
        super.onNewFeedContent();
    }
    
    @Override
    protected void onFeedUpdating() {
        // Shows the pull-to-refresh spinner while the feed manager updates; the matching
        // completion callbacks pass true to rescan dates.
        setUIVisibility(false);
        super.onFeedUpdating();
    }
    
    @Override
    protected void onFeedUpdateError() {
        super.onFeedUpdateError();
        setUIVisibility(true);
    }
    
    @Override
    protected void onPageFeedUpdateComplete() {
        super.onPageFeedUpdateComplete();
    }
    
    @Override
    protected void onBackgroundFeedUpdateComplete() {
        super.onBackgroundFeedUpdateComplete();
        setUIVisibility(true);
    }
    
    @Override
    protected void onManualFeedUpdateComplete() {
        super.onManualFeedUpdateComplete();
        setUIVisibility(true);
    }
    
    @Override
    protected void onInvalidateFeedUpdateComplete() {
        super.onInvalidateFeedUpdateComplete();
        setUIVisibility(true);
    }
    
    @Override
    public ScheduleFeedManager getFeedManager() {
        // Feed manager instance is chosen by the config's type number, so every fragment sharing a
        // config type shares one manager.
        return ScheduleFeedManager.getInstance(mConfig.getType());
    }
    
    @Override
    public int getLoaderId() {
        return StatsBaseFragment.LoaderID.EventScheduleFeed.getValue();
    }
    
    @Override
    public AdDestination getAdDestination() {
        return AdDestination.EventScheduleFeed;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The refresh item is dropped while loading so a second refresh can't be started; the
        // search item is kept only for categories that enable search.
        inflater.inflate(R.menu.menu_schedule_feed, menu);

        if (isLoading()) {
            menu.removeItem(R.id.action_refresh);
        }

        if (isSearchEnabled()) {
            View searchView = menu.findItem(R.id.action_search).getActionView();
            // Recolors the text field inside the support SearchView when that child view is found;
            // the cast to SearchView assumes the menu's action view is that class.
            EditText et = (EditText) searchView.findViewById(R.id.search_src_text);
            if (et != null) {
                et.setTextColor(getResources().getColor(R.color.search_widget_text_font_color));
            }
            ((SearchView) searchView).setQueryHint(getString(R.string.search_hint));
            ((SearchView) searchView).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String str) {
                    // Every keystroke re-filters the list; onSearchTextChanged skips work when the
                    // text has not really changed.
                    onSearchTextChanged(str);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String str) {
                    // Returning false leaves submit handling to the SearchView itself, since
                    // filtering already happened on each change.
                    return false;
                }
            });

        } else {
            menu.removeItem(R.id.action_search);
            return;
        }
    }
    
    @Override
    protected String[] getFeedProjectionColumns() {
        // Builds the loader's column list; the last entry is a correlated subquery that returns
        // the item_id from user_feed for this row and this user, or NULL if the user has not saved
        // it.
        String userId = AuthManager.Instance.getUserId();
        if (TextUtils.isEmpty(userId)) {
            // When no user id is available a fixed literal is used so the subquery still forms
            // valid SQL; it is not expected to match any saved row.
            userId = "aaaaddddaaaaddadadfsdfadfadsfdf";
            Logger.e(mLogTag, "Error obtaining UserID");
        }
        String projection[] = {
                "_id",
                "model_def_id",
                "feed_item_id",
                "json",
                "feed_item_date_1_ms",
                "feed_item_date_2_ms",
                "group_type",
                String.format("(SELECT %s FROM %s WHERE (%s.%s = %s.%s) AND (%s = '%s')) AS %s", "item_id",
                        "user_feed", "user_feed", "item_id",
                        "dynamic_feed", "feed_item_id", "user_id", userId.replace("'", "''"), MY_SHOWS_FEED_ID)
        };

        return projection;
    }
    
    @Override
    protected String getFeedSelectionColumns() {
        // Joins the group, category, sub-category and search clauses with AND, skipping empty
        // ones. For group types {3} and a search of "jazz" it gives "((group_type=3)) AND (title
        // LIKE '%jazz%')". Later parts begin with " AND ", so the result has a leading AND if the
        // group clause is empty and another part is not.
        StringBuilder selection = new StringBuilder();
        String query = getFeedGroupSubQuery();
        if (!TextUtils.isEmpty(query)) {
            selection.append(query);
        }

        query = getCategorySubQuery();
        if (!TextUtils.isEmpty(query)) {
            selection.append(String.format(" AND %s", query));

        }

        query = getSubCategorySubQuery();
        if (!TextUtils.isEmpty(query)) {
            selection.append(String.format(" AND %s", query));
        }

        query = getSearchSubQuery();
        if (!TextUtils.isEmpty(query)) {
            selection.append(String.format(" AND %s", query));
        }

        Logger.d(mLogTag, "DB query selection: " + selection.toString());

        return selection.toString();
    }

    @Override
    protected String[] getFeedSelectionArgs() {
        // Values are put straight into the selection string, so no bind arguments are supplied.
        return null;
    }

    @Override
    protected String getFeedSortColumns() {
        // Priority is the category's first sort order, with its second one added after a comma;
        // failing that the config's common order; failing that, titles sorted case-insensitively.
        StringBuilder sort = new StringBuilder();

        String categorySort = getCategorySortOrder1();

        if (TextUtils.isEmpty(categorySort)) {
            String commonSortOrder = getCommonSortOrder1();
            if (TextUtils.isEmpty(commonSortOrder)) {
                sort.append("title COLLATE NOCASE ASC");
            } else {
                sort.append(commonSortOrder);
            }

        } else {
            sort.append(categorySort);
            categorySort = getCategorySortOrder2();
            if (!TextUtils.isEmpty(categorySort)) {
                sort.append(", " + categorySort);
            }
        }

        Logger.d(mLogTag, "DB query sort: " + sort.toString());

        return sort.toString();
    }

    @Override
    protected int getFeedAutoRefreshInterval() {
        // Auto-refresh interval is read from the global config value, not from the fragment
        // config.
        return Config.Instance.getConfigIntVal(ConfigValue.CuisineFeedAutoRefreshInterval);
    }

    @Override
    protected FeedBlockData createModelFromJson(ModelType modelType, FeedManager.FeedGroupType groupType, String json) throws JsonSyntaxException {

        // The model and group types are ignored here except as passed to deserializeJson, which
        // picks the class from the model type and the config type.
        return deserializeJson(modelType, json);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The list, the filter scroll view and the swipe layout are looked up from the inflated
        // layout; the adapter from the base class is attached before filters are set up because
        // HorizontalFilterView keeps a reference to it.
        View view = inflater.inflate(R.layout.fragment_schedule_event_list, container, false);
        mRootLayout = view.findViewById(R.id.llContent);
        mListView = (ListView) view.findViewById(R.id.scheduleList);
        mHorizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.scheduleSortingScrollView);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Logger.i("" + "onRefresh called from SwipeRefreshLayout");
                    // A pull gesture asks the feed manager to refresh; the spinner is stopped
                    // right away if nothing was queued.
                    initiateRefresh();
                }
            });
        }

        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        if (mRootLayout != null) {
            mRootLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Taps on blank content pass to the base class hook through
                    // notifyEmptyAreaClicked.
                    notifyEmptyAreaClicked();
                }
            });
        }

        List<String> cats = getDisplayByCategories();
        setupDisplayBySpinner(view, cats);

        // The chip strip is only built when there are spinner categories or a common filter, since
        // otherwise getHorizontalFilterInfo would have nothing to show.
        if ((cats != null && cats.size() > 0) || mConfig.getCommonFilter() != null) {
            setupHorizontalFilterView((LinearLayout) view.findViewById(R.id.scheduleSortingList));
        }
        // updateUI restarts the loader for the current selection; newView is set afterwards so the
        // next onResume takes the first-resume path.
        updateUI();
        newView = true;
        
        return view;
    }
    
    private void initiateRefresh() {
        Logger.i("initiateRefresh");

        // forceRefresh returns false when no refresh was queued; in that case no completion
        // callback arrives, so the spinner is cleared here.
        boolean queuedForRefresh = getFeedManager().forceRefresh();
        if (!queuedForRefresh) {
            onRefreshComplete();
        }
    }
    
    private void onRefreshComplete() {
        Logger.i("onRefreshComplete");

        if (mSwipeRefreshLayout != null) {
            // Only acts when a refresh is showing, which keeps the date task's completion from
            // changing the chip strip's visibility when no pull refresh was active.
            if (mSwipeRefreshLayout.isRefreshing()) {
                setHorizontalScrollVisibility(true);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows bound by this adapter carry a ScheduleListViewHolder as their tag; a view without
        // one goes to the base class's click handling.
        ScheduleListViewHolder vh = (ScheduleListViewHolder) view.getTag();
        if (vh == null) {
            super.onItemClick(parent, view, position, id);
        } else {

            ModelType type = vh.getModelType();

            switch (type) {
            
                // Designer model types have no detail screen here, so clicks on them do nothing.
                case Designer: 
                case DesignerEvent: {
                    break;
                }
                default: {
                    onFeedBlockExClicked(position, vh);
                    break;
                }
            }
        }
    }
    
    @Override
    protected int getEdgeScrollThreshold() {
        return -1;
    }

    @Override
    protected ProgressDialog createProgressDialog() {

        // The dialog has no title bar and a transparent window background; below API 21 it also
        // shows a loading message.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (android.os.Build.VERSION.SDK_INT < 21) {
            mProgressDialog.setMessage(getString(R.string.default_loading_dialog_text));
        }

        mProgressDialog.setCancelable(false);
        mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mProgressDialog.setCanceledOnTouchOutside(true);
        return mProgressDialog;

    }
    
    @Override
    protected CursorAdapter getListAdapter() {
        // Starts with no cursor; the loader swaps one in when its query finishes.
        return new ScheduleListJsonCursorAdapter(getActivity(), null, 0);
    }
    
    /**
     * Maps a config field name, ignoring case, to the feed table column. For example "sortdate1"
     * gives "feed_sort_date_1_ms". An empty or unknown name gives null, which the query builders
     * treat as "no clause" because they check it with TextUtils.isEmpty.
     */
    private String getFieldNameForDBField(String dbFieldName) {
        if (!TextUtils.isEmpty(dbFieldName)) {
            if (dbFieldName.compareToIgnoreCase("SortText1") == 0) {
                return "feed_sort_text_1";
            } else if (dbFieldName.compareToIgnoreCase("SortDate1") == 0) {
                return "feed_sort_date_1_ms";
            } else if (dbFieldName.compareToIgnoreCase("SortNumber1") == 0) {
                return "feed_sort_number_1";
            } else if (dbFieldName.compareToIgnoreCase("SortText2") == 0) {
                return "feed_sort_text_2";
            } else if (dbFieldName.compareToIgnoreCase("SortDate2") == 0) {
                return "feed_sort_date_2_ms";
            } else if (dbFieldName.compareToIgnoreCase("SortNumber2") == 0) {
                return "feed_sort_number_2";
            } else if (dbFieldName.compareToIgnoreCase("Title") == 0) {
                return "title";
            } else if (dbFieldName.compareToIgnoreCase("SubTitle") == 0) {
                return "sub_title";
            } else if (dbFieldName.compareToIgnoreCase("Date1") == 0) {
                return "feed_item_date_1_ms";
            } else if (dbFieldName.compareToIgnoreCase("Date2") == 0) {
                return "feed_item_date_2_ms";
            } else if (dbFieldName.compareToIgnoreCase("Date3") == 0) {
                return "feed_item_date_3_ms";
            } else if (dbFieldName.compareToIgnoreCase("Date4") == 0) {
                return "feed_item_date_4_ms";
            }
        }

        return null;
    }

    /**
     * The category and sub-category getters return null when nothing is selected, so the query
     * builders can treat a missing config piece the same as an empty one.
     */
    private String getCategoryFilterDBField() {
        return (mCurrentCategory == null) ? null : mCurrentCategory.getFilterDBField();
    }

    private String getCategoryFilterDBFieldValue() {
        return (mCurrentCategory == null) ? null : mCurrentCategory.getFilterDBFieldValue();
    }

    private String getCategorySortDBField1() {
        return (mCurrentCategory == null) ? null : mCurrentCategory.getSortDBField1();
    }

    private String getCategorySortDBField2() {
        return (mCurrentCategory == null) ? null : mCurrentCategory.getSortDBField2();
    }

    private String getCategorySortOrder1() {
        return (mCurrentCategory == null) ? null : mCurrentCategory.getSortOrder1();
    }

    private String getCategorySortOrder2() {
        return (mCurrentCategory == null) ? null : mCurrentCategory.getSortOrder2();
    }

    private String getCommonSortOrder1() {
        return mConfig.getCommonSortOrder1();
    }

    private String getCategoryType() {
        return (mCurrentCategory == null) ? null : mCurrentCategory.getType();
    }

    private String getSubCategoryDBField() {
        return (mCurrentSubCategory == null) ? null : mCurrentSubCategory.getDBField();
    }

    private String getSubCategoryDBFieldValue() {
        return (mCurrentSubCategoryValue == null) ? null : mCurrentSubCategoryValue.getValue();
    }

    private String getSubCategoryType() {
        return (mCurrentSubCategory == null) ? null : mCurrentSubCategory.getType();
    }

    private ScheduleFeedListFragmentConfig.SubFilterValue[] getSubCategorySubFilters() {
        return (mCurrentSubCategoryValue == null) ? null : mCurrentSubCategoryValue.getSubFilters();
    }

    /**
     * Wraps the config's title array in a fixed-size list view of it; null when the config defines
     * no titles, which hides the spinner.
     */
    private List<String> getDisplayByCategories() {
        String[] arr = mConfig.getDisplayCategoryTitles();
        return (arr == null) ? null : Arrays.asList(arr);
    }

    /**
     * Uses the spinner's selected position to pick that category's filter; when categories are
     * missing or the position is past the end, the config's common filter is used.
     */
    private ScheduleFeedListFragmentConfig.ScheduleFilter getHorizontalFilterInfo() {
        ScheduleFeedListFragmentConfig.ScheduleFilter filterInfo = null;
        ScheduleFeedListFragmentConfig.ScheduleCategory[] displayCategories = mConfig.getDisplayCategories();
        int index = mDisplayBySpinner.getSelectedItemPosition();
        if (displayCategories != null && displayCategories.length > index) {
            ScheduleFeedListFragmentConfig.ScheduleCategory cat = displayCategories[index];
            filterInfo = cat.getFilter();
        } else {
            filterInfo = mConfig.getCommonFilter();
        }

        return filterInfo;
    }
    
    private void setupDisplayBySpinner(View rootView, List<String> displayByCategories) {
        // The spinner and its container are hidden when there are no categories; otherwise the
        // spinner's background is tinted with the arrow color.
        mDisplayBySpinner = (Spinner) rootView.findViewById(R.id.event_filter_spinner);


        LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.displayByLayout);
        if (displayByCategories == null || displayByCategories.size() == 0) {
            ll.setVisibility(View.GONE);
            mDisplayBySpinner.setVisibility(View.GONE);
        } else {
            ll.setVisibility(View.VISIBLE);

            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                mDisplayBySpinner.getBackground().setColorFilter(getResources().getColor(R.color.event_schedule_feed_list_spinner_drop_down_arrow_color), PorterDuff.Mode.SRC_ATOP);
            } else {
                // Before Lollipop the background is mutated first so the tint stays on this
                // spinner's drawable instead of spreading to other views that share the same
                // drawable state.
                Drawable spinnerDrawable = mDisplayBySpinner.getBackground().mutate();
                spinnerDrawable.setColorFilter(getResources().getColor(R.color.event_schedule_feed_list_spinner_drop_down_arrow_color), PorterDuff.Mode.SRC_ATOP);

                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    // setBackground exists from Jelly Bean; older versions use the deprecated
                    // setBackgroundDrawable.
                    mDisplayBySpinner.setBackground(spinnerDrawable);
                } else {
                    mDisplayBySpinner.setBackgroundDrawable(spinnerDrawable);
                }
            }

            MySpinnerAdapter spinArrayAdapter = new MySpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, displayByCategories);

            mDisplayBySpinner.setAdapter(spinArrayAdapter);
            // Selecting an item calls onItemSelected in this fragment, which reloads the category
            // and restarts the query.
            mDisplayBySpinner.setOnItemSelectedListener(this);
        }
    }

    private void setupHorizontalFilterView(final LinearLayout horizontalFilterLayout) {
        if (getActivity() != null) {

            // The filter view keeps the passed LinearLayout as the container for its chips; it is
            // never added to the view tree itself.
            mHorizontalFilterView = new HorizontalFilterView(getActivity(), horizontalFilterLayout);
            mHorizontalFilterView.setAdapter(mAdapter);

            mHorizontalFilterView.populateList(mConfig.shouldCreateDateFiltersDynamically());
        }
    }
    
    private void loadDataFromConfig(int categoryIndex) {

        // Resets every per-category setting for the given spinner index: group types fall back to
        // the config-wide list when the category is null, search text is cleared, and the chip
        // value is the first current date filter or null if there is none.
        mCurrentCategory = mConfig.getDisplayCategory(categoryIndex);
        mCurrentSubCategory = (mCurrentCategory == null) ? null : mCurrentCategory.getFilter();
        mActiveGroupTypes = (mCurrentCategory == null) ? mConfig.getFeedGroupTypes() : mCurrentCategory.getFeedGroupType();
        mCurrentSubCategoryValue = (mDateFilters == null || mDateFilters.length == 0) ? null : mDateFilters[0];
        mSearchQuery = null;
        // The search menu item depends on this flag, so callers invalidate the options menu after
        // changing category.
        mSearchEnabled = (mCurrentCategory == null) ? false : mCurrentCategory.isSearchEnabled();

    }

    private void updateUI() {
        if (mHorizontalFilterView != null) {
            // Highlights the first chip, matching loadDataFromConfig, which picks the first date
            // filter as the current value.
            mHorizontalFilterView.setSelection(0);
        }

        setHorizontalScrollVisibility(true);

        refreshLoaderData();

        if (isAdded()) {
            // Rebuilds the menu so the search item appears or disappears for the new category;
            // skipped when the fragment is not attached.
            getActivity().invalidateOptionsMenu();
        }
    }
    
    /**
     * True rescans dates after a feed update finishes; false only turns the swipe spinner on, and
     * leaves it alone if it is already refreshing.
     */
    private void setUIVisibility(boolean visible) {
        if(visible){
            getDates();
        }else{ 
            if (mSwipeRefreshLayout != null) {
                if (!mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            }
        }

    }
    
    private void setHorizontalScrollVisibility(boolean visible) {
        if (mHorizontalScrollView != null) {
            // The strip is hidden if the caller asks for it, or if neither the current category
            // nor the config defines a filter to show.
            boolean hidden = (!visible || (mCurrentSubCategory == null && mConfig.getCommonFilter() == null));
            mHorizontalScrollView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Closes open swipe rows and unbinds the old cursor before restarting the loader, so stale
     * rows are not shown while the new query runs. Returns false only when no adapter exists yet;
     * a failed restart is logged and still counts as refreshed.
     */
    private boolean refreshLoaderData() {
        boolean refreshed = false;
        if (mAdapter != null) {
            ((CursorSwipeAdapter) mAdapter).closeAllItems();
            mAdapter.swapCursor(null);
            
            if (getActivity() != null) {
                try{ getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), null, this);
                }catch(Exception e){
                    Logger.e("EventFeedListFragment.refreshLoaderData() failed to restartLoader");
                }
            }
            
            refreshed = true;
        }
        
        return refreshed;
    }
    
    private boolean isSearchEnabled() {
        return mSearchEnabled;
    }

    private void onSearchTextChanged(String query) {
        // Skips the refresh when the text is empty and was already empty, or when it equals the
        // previous text. For example, typing "ja" after "j" refreshes, while clearing an already
        // empty box does not.
        boolean refresh = true;
        if (TextUtils.isEmpty(query)) {
            if (TextUtils.isEmpty(mSearchQuery)) {
                refresh = false;
            }

        } else if (!TextUtils.isEmpty(mSearchQuery) && query.compareTo(mSearchQuery) == 0) {
            refresh = false;
        }

        if (refresh) {
            mSearchQuery = query;
            // Analytics for the search is recorded only when the list was actually refreshed and
            // analytics are enabled.
            if (refreshLoaderData() && Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                Map<AnalyticsEventProperty, String> map = new HashMap<AnalyticsEventProperty, String>();
                map.put(AnalyticsEventProperty.itemName, query);
                AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_SCHEDULE_SEARCH, map);
            }
        }
    }
    
    /**
     * The planner icon and the first swipe action both toggle My Shows membership for the tapped
     * row.
     */
    private void onIconClicked(View view) {
        addToMyShows(view);
    }

    private void onSwipeAction1Clicked(View view) {
        addToMyShows(view);
    }
    
    private void onSwipeAction2Clicked(View view) {
        getAlerts(view);
    }
    
    private void onSwipeAction3Clicked(View view) {
        addToCalendar(view);
    }
    
    private void onSwipeAction4Clicked(View view) {
    }
    
    /**
     * Handles click on a list item from ListGridFragment.
     */
    private void onFeedBlockExClicked(int position, ScheduleListViewHolder vh) {
        // A row whose JSON failed to deserialize has a null model and is only logged; rows whose
        // model type has no detail activity are ignored.
        if (vh == null || vh.getBlockObject() == null) {
            Logger.e(mLogTag, "Error - object is null");
        } else {
            Class<?> activityClass = getDetailActivity(vh);
            if (activityClass != null) {
                Intent intent = new Intent(getActivity(), activityClass);
                
                // Sports teams open with their id, optional title and a color used for both bar
                // backgrounds; a color without a leading '#' gets one, so "1A2B3C" becomes
                // "#1A2B3C". If the color is empty the activity starts with no extras.
                if (vh.getBlockObject() instanceof SportsTeam) {
                    SportsTeam tm = (SportsTeam) vh.getBlockObject();
                    
                   String color = tm.getColor();
                   if (tm != null && !TextUtils.isEmpty(color)) {
                       if (!color.startsWith("#")) {
                           color = "#" + color;
                       }
                       intent.putExtra("data", tm.getId());
                       if (!TextUtils.isEmpty(tm.getTitle())) {
                           intent.putExtra("TITLE", tm.getTitle());
                       }
                       intent.putExtra("sbBgColor", color);
                       intent.putExtra("abBgColor", color);
                   } 
                } else {
                    // add index of selected item
                    intent.putExtra("data", mIDArr);
                    intent.putExtra("data2", position);
                    intent.putExtra("data3", getDetailActivityGroupTypes(vh));
                }
                
                startActivity(intent);

            }
        }
    }
    
    /**
     * Picks the detail activity from the row's model type and, for events and restaurants, the
     * config type number; null means the row has no detail screen. Analytics are recorded here as
     * a side effect when the event, exhibitor or restaurant screen is resolved.
     */
    private Class getDetailActivity(ListGridFragment.ViewHolder vh) {
        Class<?> activityClass = null;

        switch (vh.getModelType()) {

            case Chef: {
                activityClass = ChefActivity.class;
                break;
            }
            case Event: {
                switch (mConfig.getType()) {
                    // Config types 1 and 5 leave events without a detail screen.
                    case 1:
                    case 5: {
                        break;
                    }
                    case 2: {
                        activityClass = DetailActivity.class;
                        break;
                    }
                    case 8: {
                        activityClass = EventDoverActivity.class;
                        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                            AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_EVENT);
                        }
                        break;
                    }

                    default: {
                        activityClass = EventActivity.class;
                        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                            AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_EVENT);
                        }
                        break;
                    }
                }
                break;
            }
            case Exhibitor: {
                activityClass = ExhibitorActivity.class;

                if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                    AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_FEATURE);
                }
                break;
            }
            case Recipe: {
                // Recipes only open a screen under config type 3, where they use the exhibitor
                // screen.
                switch (mConfig.getType()) {
                    case 3: {
                        activityClass = ExhibitorActivity.class;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }

            case Restaurant: {

                switch (mConfig.getType()) {
                    case 1: {
                        break;
                    }
                    case 2: {
                        activityClass = DetailActivity.class;
                        break;
                    }
                    case 4: {
                        activityClass = GenericFeed1Activity.class;
                        break;
                    }
                    default: {
                        activityClass = RestaurantActivity.class;
                        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                            AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_RESTAURANT);
                        }
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }

        return activityClass;
    }
    
    private int[] getDetailActivityGroupTypes(ScheduleListViewHolder vh) {
        int[] groupTypeVals = null;

        // Config type 2 passes all group types of the current category so its detail screen covers
        // the whole category; other types pass only the tapped row's group type.
        switch (mConfig.getType()) {
            case 2: {
                groupTypeVals = mCurrentCategory.getFeedGroupType();
                break;
            }
            
            default: {
                groupTypeVals = new int[] {vh.getGroupType().getValue()};
                break;
            }
        }

        return groupTypeVals;
    }
    
    private void addToMyShows(View view) {
        // The holder comes from the icon's tag, which the bound click listeners set before calling
        // here; a missing holder, an id of zero or less, or a missing group type stops the call
        // with a log.
        ScheduleListViewHolder vh = (ScheduleListViewHolder) view.getTag();
        int feedItemId = (vh == null) ? 0 : vh.getFeedItemId();
        FeedManager.FeedGroupType gt = (vh == null) ? null : vh.getGroupType();
        if (feedItemId <= 0 || gt == null) {
            Logger.e(mLogTag, "Error - Invalid feed object arguments.");
            return;
        }

        boolean result;
        // The view's selected state is the current membership: selected removes the item,
        // unselected adds it.
        if (view.isSelected()) {
            result = UserManager.Instance.removeFromMyShows(feedItemId);
        } else {
            result = UserManager.Instance.addToMyShows(feedItemId);
        }

        if (result) {
            // reverse selection, as selection is based off of current state, but
            // we need the state after the event was executed.
            view.setSelected(!view.isSelected());
            vh = (ScheduleListViewHolder) view.getTag();
            if (vh != null) {
                // Stores the new state in the holder so a rebind of this row shows it: -1 for a
                // disabled view, 1 when now saved, 0 when removed.
                int actionState = !view.isEnabled() ? -1 : (view.isSelected() ? 1 : 0);

                vh.setAction1State(actionState);
            }

            if (view.isSelected()) {
                Toast.makeText(getActivity(), "Added To My Planner", Toast.LENGTH_SHORT).show();

                // Anonymous users who enable favorites are prompted once to log in; the RunOnce
                // flag is set on any dismissal, so the prompt never returns after either button.
                if (Config.Instance.getConfigBoolVal(ConfigValue.UserFavoritesSupported) && AuthManager.Instance.getLoginState() == LoginState.Anonymous
                        && !RunOnce.MyShowLoginPrompt.hasRun()) {
                    ErrorDialog errorDlg = new ErrorDialog(getActivity(), new ErrorDialog.ErrorDialogListener() {

                        @Override
                        public void onDismissed(ErrorDialog.ErrorDialogButton buttonClicked) {
                            RunOnce.MyShowLoginPrompt.setHasRun();
                            if (buttonClicked == ErrorDialog.ErrorDialogButton.Positive) {
                                Intent nextIntent = new Intent(Intent.ACTION_VIEW);

                                // Config type 2 opens the winter planner deep link after login;
                                // all other types open the standard planner, both under the app's
                                // own URI scheme.
                                switch (mConfig.getType()) {

                                    case 2: {
                                        nextIntent.setData(Uri.parse(String.format("%s://myplannerwinter", CoreApplication.getInstance().getAppScheme())));
                                        break;
                                    }
                                    default: {
                                        nextIntent.setData(Uri.parse(String.format("%s://myplanner", CoreApplication.getInstance().getAppScheme())));
                                        break;
                                    }
                                }
                                nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                nextIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                // The deep link is wrapped in a forced-auth broadcast, so the
                                // planner opens only after the auth flow handles the login.
                                Intent intent = new Intent(AuthManager.ACTION_FORCE_AUTH);
                                intent.putExtra("nextintent", nextIntent);
                                CoreApplication.getInstance().localBroadcast(intent);
                            }
                        }

                    });
                    errorDlg.setValues(getString(R.string.my_shows_login_prompt_title), getString(R.string.my_shows_login_prompt_text),
                            getString(R.string.my_shows_login_prompt_ok_button_text), getString(R.string.my_shows_login_prompt_cancel_button_text));
                    errorDlg.show();

                }
            }
        }
    }
    
    private void getAlerts(View view) {
        // not implemented yet
    }
    
    private void addToCalendar(View view) {

        // Reads the row model as EventFeedBlock for config type 5 and as Event otherwise; a
        // missing holder or model leaves start, end and title null, and those extras are left off.
        ScheduleListViewHolder vh = (ScheduleListViewHolder) view.getTag();
        Date start = null;
        Date end = null;
        String title = null;
        String location = null;

        if (vh != null) {
            switch (mConfig.getType()) {

                case 5: {
                    EventFeedBlock e = (EventFeedBlock) vh.getBlockObject();
                    if (e != null) {
                        start = e.getEventStarttime();
                        end = e.getEventEndtime();
                        title = e.getTitle();
                    }
                    break;
                }
                default: {
                    Event e = (Event) vh.getBlockObject();
                    if (e != null) {
                        start = e.getEventStarttime();
                        end = e.getEventEndtime();
                        title = e.getTitle();
                    }
                    break;
                }
            }
        }

        Intent intent;
        // From API 14 the CalendarContract insert intent is used and the slot is marked busy;
        // older versions use the legacy edit intent with the event MIME type and plain extra keys.
        if (Build.VERSION.SDK_INT >= 14) {
            intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI).putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
            if (start != null) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.getTime());
            }
            if (end != null) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.getTime());
            }
            // isAdded is checked because getString needs an attached fragment; the title is put
            // into the add_to_calendar_title format string.
            if (!TextUtils.isEmpty(title) && isAdded()) {
                intent.putExtra(CalendarContract.Events.TITLE, String.format(getString(R.string.add_to_calendar_title), title));
            }
            if (!TextUtils.isEmpty(location)) {
                intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
            }
        } else {
            intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
            if (start != null) {
                intent.putExtra("beginTime", start.getTime());
            }
            if (end != null) {
                intent.putExtra("endTime", end.getTime());
            }
            if (!TextUtils.isEmpty(title) && isAdded()) {
                intent.putExtra("title", String.format(getString(R.string.add_to_calendar_title), title));
            }

        }

        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
            AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_ADD_TO_CALENDAR);
        }

        // Devices with no calendar app throw ActivityNotFoundException, which becomes a toast when
        // the fragment is still attached.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ae) {
            if (isAdded()) {
                Toast.makeText(getActivity(), R.string.add_to_calendar_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Builds an OR of group_type equality terms and strips the trailing " OR ". For {3, 7} it
     * gives "((group_type=3) OR (group_type=7))". A null or empty array gives null, so no group
     * clause is added.
     */
    private String getFeedGroupSubQuery() {
        String query = null;

        if (mActiveGroupTypes != null && mActiveGroupTypes.length != 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("(");
            for (int i : mActiveGroupTypes) {
                sb.append(String.format("(%s=%d)", "group_type", i));
                sb.append(" OR ");
            }

            int index = sb.lastIndexOf(" OR ");
            if (index != -1) {
                sb.replace(index, sb.length(), "");
            }
            sb.append(")");

            query = sb.toString();
        }

        return query;
    }
    
    /**
     * Needs a known column, a value and a type. "Date" and "Number" values are parsed with
     * Long.valueOf and written bare, so a non-numeric value throws NumberFormatException; any
     * other type is quoted, as in "(title='Main')".
     */
    private String getCategorySubQuery() {
        String query = null;

        String categoryDBField = getFieldNameForDBField(getCategoryFilterDBField());
        String categoryDBFieldValue = getCategoryFilterDBFieldValue();
        if (!TextUtils.isEmpty(categoryDBField) && !TextUtils.isEmpty(categoryDBFieldValue)) {
            String dataType = getCategoryType();
            if (!TextUtils.isEmpty(dataType)) {
                if (dataType.compareToIgnoreCase("Date") == 0 || dataType.compareToIgnoreCase("Number") == 0) {
                    query = String.format("(%s=%d)", categoryDBField, Long.valueOf(categoryDBFieldValue));
                } else {
                    query = String.format("(%s='%s')", categoryDBField, categoryDBFieldValue);
                }
            }
        }

        return query;
    }

    /**
     * Builds the chip filter like the category clause. For numeric or date types it also ANDs on
     * the chip's sub-filters, so a value of 5 on SortNumber1 can become "(feed_sort_number_1=5)
     * AND ((feed_sort_date_1_ms>=100 AND feed_sort_date_1_ms<=200))".
     */
    private String getSubCategorySubQuery() {
        String query = null;

        String categoryDBField = getFieldNameForDBField(getSubCategoryDBField());
        String categoryDBFieldValue = getSubCategoryDBFieldValue();
        if (!TextUtils.isEmpty(categoryDBField) && !TextUtils.isEmpty(categoryDBFieldValue)) {
            String dataType = getSubCategoryType();
            if (!TextUtils.isEmpty(dataType)) {
                if (dataType.compareToIgnoreCase("Date") == 0 || dataType.compareToIgnoreCase("Number") == 0) {
                    query = String.format("(%s=%d)", categoryDBField, Long.valueOf(categoryDBFieldValue));
                    if (query != null) {
                        String subQuery = getSubCategorySubFiltersQuery();
                        if (!TextUtils.isEmpty(subQuery)) {
                            query = String.format("%s AND %s", query, subQuery);
                        }
                    }
                } else {
                    query = String.format("(%s='%s')", categoryDBField, categoryDBFieldValue);
                }

            }
        }

        return query;
    }
    
    /**
     * For each sub-filter with two values and a date or number type it appends a range clause. For
     * example SortNumber1 with 10 and 20 gives "((feed_sort_number_1>=10 AND
     * feed_sort_number_1<=20))", and several ranges are joined by AND. A sub-filter with only a
     * first value returns its equality clause at once and drops any ranges built so far.
     */
    private String getSubCategorySubFiltersQuery() {
        String query = null;

        ScheduleFeedListFragmentConfig.SubFilterValue[] filters = getSubCategorySubFilters();
        if (filters != null && filters.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (ScheduleFeedListFragmentConfig.SubFilterValue filter : filters) {
                String categoryDBField = getFieldNameForDBField(filter.getDBField());
                String dataType = filter.getType();
                String categoryDBFieldValue1 = filter.getValue1();
                String categoryDBFieldValue2 = filter.getValue2();

                if (!TextUtils.isEmpty(categoryDBFieldValue1) && !TextUtils.isEmpty(categoryDBFieldValue2)) {
                    if (dataType.compareToIgnoreCase("Date") == 0 || dataType.compareToIgnoreCase("Number") == 0) {
                        if (sb.length() > 0) {
                            sb.append(" AND ");
                        }
                        sb.append(String.format("((%s>=%d AND %s<=%d) AND ", categoryDBField, Long.valueOf(categoryDBFieldValue1), categoryDBField, Long.valueOf(categoryDBFieldValue2)));
                    }

                    // The range text is written with a trailing " AND "; removing the last " AND "
                    // and adding ")" closes that range's outer parenthesis.
                    int index = sb.lastIndexOf(" AND ");
                    if (index != -1) {
                        sb.replace(index, sb.length(), "");
                    }
                    sb.append(")");
                } else if (!TextUtils.isEmpty(categoryDBFieldValue1)) {
                    if (dataType.compareToIgnoreCase("Date") == 0 || dataType.compareToIgnoreCase("Number") == 0) {
                        query = String.format("(%s=%d)", categoryDBField, Long.valueOf(categoryDBFieldValue1));
                    } else {
                        query = String.format("(%s='%s')", categoryDBField, categoryDBFieldValue1);
                    }
                    return query;
                }
            }
            query = sb.toString();

        }

        return query;
    }
    
    private String getSortField1() {
        String query = null;

        String categoryDBField = getFieldNameForDBField(getSubCategoryDBField());
        String categoryDBFieldValue = getSubCategoryDBFieldValue();
        if (!TextUtils.isEmpty(categoryDBField) && !TextUtils.isEmpty(categoryDBFieldValue)) {
            String dataType = getSubCategoryType();
            if (!TextUtils.isEmpty(dataType)) {
                if (dataType.compareToIgnoreCase("Date") == 0 || dataType.compareToIgnoreCase("Number") == 0) {
                    query = String.format("(%s=%d)", categoryDBField, Long.valueOf(categoryDBFieldValue));
                } else {
                    query = String.format("(%s='%s')", categoryDBField, categoryDBFieldValue);
                }
            }
        }

        return query;
    }
    
    /**
     * For a search of o'neil this yields "(title LIKE '%o''neil%')", a substring match anywhere in
     * the title.
     */
    private String getSearchSubQuery() {
        String query = null;
        if (!TextUtils.isEmpty(mSearchQuery)) {
            // quotes are doubled so the typed text stays inside the SQL string literal
            query = String.format("(%s)", "title LIKE '%" + mSearchQuery.replace("'", "''") + "%'");
        }

        return query;
    }
    
    /**
     * Chooses the Gson target class from the model type, with event and restaurant rows also
     * depending on the config type. For example a Restaurant row under config type 4 becomes a
     * SportsTeam, and unknown types fall back to FeedBlockDataEx. Parse errors are logged and give
     * null, which callers treat as "no model".
     */
    private FeedBlockData deserializeJson(ModelType type, String json) {

        FeedBlockData feedBlock = null;
        Class classType = FeedBlockDataEx.class;

        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();

            switch (type) {

                case Chef: {
                    classType = Chef.class;
                    break;
                }
                case Event: {
                    switch (mConfig.getType()) {
                        case 1: {
                            classType = Talent.class;
                            break;
                        }

                        case 2: {
                            classType = BusinessFeedBlock.class;
                            break;
                        }

                        default: {
                            classType = Event.class;
                            break;
                        }
                    }
                    break;
                }
                case Exhibitor: {

                    classType = BusinessFeedBlock.class;
                    break;
                }
                case Recipe: {
                    classType = BusinessFeedBlock.class;
                    break;
                }
                case Restaurant: {
                    switch (mConfig.getType()) {
                        case 2: {
                            classType = BusinessFeedBlock.class;
                            break;
                        }
                        case 4: {
                            classType = SportsTeam.class;
                            break;
                        }
                        default: {
                            classType = Restaurant.class;
                            break;
                        }
                    }
                    break;
                }
                case Talent: {

                    classType = Talent.class;
                    break;
                }
                default: {
                    break;
                }
            }

            feedBlock = (FeedBlockData) gson.fromJson(json, classType);

        } catch (JsonSyntaxException se) {
            Logger.e(mLogTag, "Error - Cannot  json.");
            Logger.logException(mLogTag, se);
        } catch (Exception e) {
            Logger.e(mLogTag, "Unknown Exception while deserializing Designer json.");
            Logger.logException(mLogTag, e);
        }

        return feedBlock;
    }
    
    /**
     * Cursor adapter that inflates one swipeable layout for every row and rebuilds a holder from
     * each row's JSON on every bind.
     */
    protected class ScheduleListJsonCursorAdapter extends CursorSwipeAdapter {
        private boolean called = false;
        private Cursor mCursor;
        
        public ScheduleListJsonCursorAdapter(Context context, Cursor cursor, int flags) {
            super(context, cursor, flags);
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Tells the swipe library which child of the row layout is the swipe container.
            return R.id.swipeLayout;
        }

        public void notifyDatasetChanged() {
            //do nothing
        }

        @Override
        public View newView(final Context ctx, final Cursor cursor, final ViewGroup root) {
            LayoutInflater inflater = (LayoutInflater) (ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            // Inflated without a parent, so the row layout's own params are not applied from the
            // list.
            return inflater.inflate(R.layout.feed_swipable_block, null);
        }
        
        @Override
        public void bindView(final View view, final Context ctx, final Cursor cursor) {
            // On the first bind only, the cursor is kept and onContentChanged is called once; the
            // flag keeps later binds from repeating it.
            if (!called) {
                mCursor = cursor;
                onContentChanged();
               called = true;
            }

            // The order matters: group type and item id go on the holder before the model is
            // built, bindTitles reads the model, bindActionButtons sets the action states that the
            // listener binding reads, and the holder is set as the tag before those listeners read
            // it back.
            String json = cursor.getString(cursor.getColumnIndex("json"));
            ScheduleListViewHolder vh = getViewHolder(view);
            ModelType modelTypeFromAppConfig = getModelType(cursor);
            vh.setGroupType(getFeedGroupType(cursor));
            vh.setFeedItemId(getFeedItemId(cursor));

            instantiateModel(modelTypeFromAppConfig, vh, json);
            vh.setJson(json);
            vh.bindTitles(view);
            vh.bindImageView(view);
            vh.bindActionButtons(view, cursor);

            view.setTag(vh);
            if (mConfig.useAddToPlannerIcon()) {
                bindIconClickListener(view);
            } else {
                bindSwipeActions(view);
            }
        }



        @Override
        public int getItemViewType(int position) {
            // Every row reports the same view type and the count is 1, so recycled rows always
            // share the one layout.
            return ModelType.Designer.getViewType();
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }
        
        protected ScheduleListViewHolder getViewHolder(View view) {
            // Recycled rows reuse the holder stored in their tag; new rows get a fresh one with an
            // item id of 0.
            Object o = view.getTag();
            ScheduleListViewHolder vh = (o == null) ? new ScheduleListViewHolder() : (ScheduleListViewHolder) o;
            return vh;
        }
        
        protected void instantiateModel(ModelType modelTypeFromAppConfig, ListGridFragment.ViewHolder vh, String json) {

            if (vh != null) {

                try {
                    // Exceptions from the cast or deserialization are logged and leave the model
                    // unchanged on the holder.
                    ScheduleListViewHolder evh = (ScheduleListViewHolder) vh;

                    evh.setModelType(modelTypeFromAppConfig);
                    evh.setBlockObject(deserializeJson(modelTypeFromAppConfig, json));

                } catch (JsonSyntaxException se) {
                    Logger.e(mLogTag, "Error - cannot deserialize json.");
                    Logger.logException(mLogTag, se);
                } catch (Exception e) {
                    Logger.e(mLogTag, "Unknown Exception while deserializing json.");
                    Logger.logException(mLogTag, e);
                }
            }
        }
        
        private void bindIconClickListener(View view) {
            // Used when the config asks for the planner icon instead of swipe actions; the icon is
            // selected only when action 1 state is 1.
            ScheduleListViewHolder vh = (ScheduleListViewHolder) view.getTag();
            int iconState = vh == null ? -1 : vh.getAction1State();
            ImageView iv = (ImageView) view.findViewById(R.id.icon);

            if (iv != null) {
                iv.setSelected(iconState == 1);

                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row's holder is put on the clicked icon, because addToMyShows reads
                        // the holder from the view it is given.
                        if (vh != null) {
                            v.setTag(vh);
                        }
                        onIconClicked(v);
                    }
                });
            }
        }
        
        private void bindSwipeActions(View view) {
            // Wires the four swipe buttons: state -1 disables a button and 1 marks it selected.
            // Each click copies the row's holder onto the button before dispatching, as the icon
            // listener does.
            ScheduleListViewHolder vh = (ScheduleListViewHolder) view.getTag();
            int actionImageState1 = vh == null ? -1 : vh.getAction1State();
            ImageView iv = (ImageView) view.findViewById(R.id.actionImage1);

            if (iv != null) {
                iv.setSelected(actionImageState1 == 1);

                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (vh != null) {
                            v.setTag(vh);
                        }
                        onSwipeAction1Clicked(v);
                    }
                });
            }

            int actionImageState2 = vh == null ? -1 : vh.getAction2State();
            iv = (ImageView) view.findViewById(R.id.actionImage2);

            if (iv != null) {
                if (actionImageState2 == -1) {
                    iv.setEnabled(false);

                } else {

                    iv.setEnabled(true);
                    iv.setSelected(actionImageState2 == 1);

                }

                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (vh != null) {
                            v.setTag(vh);
                        }
                        onSwipeAction2Clicked(v);
                    }
                });
            }

            int actionImageState3 = vh == null ? -1 : vh.getAction3State();
            iv = (ImageView) view.findViewById(R.id.actionImage3);

            if (iv != null) {
                if (actionImageState3 == -1) {
                    iv.setEnabled(false);

                } else {

                    iv.setEnabled(true);
                    iv.setSelected(actionImageState3 == 1);

                }

                iv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (vh != null) {
                            v.setTag(vh);
                        }
                        onSwipeAction3Clicked(v);
                    }
                });
            }

            int actionImageState4 = vh == null ? -1 : vh.getAction4State();
            iv = (ImageView) view.findViewById(R.id.actionImage4);

            if (iv != null) {

                if (actionImageState4 == -1) {
                    iv.setEnabled(false);

                } else {

                    iv.setEnabled(true);
                    iv.setSelected(actionImageState4 == 1);

                }

                iv.setOnClickListener(new View.OnClickListener() {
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
     * Per-row state kept across binds through the row view's tag. Action states use -2 for hidden,
     * -1 for disabled, 0 for not selected and 1 for selected, as read by the bind methods.
     */
    protected class ScheduleListViewHolder extends ListGridFragment.ViewHolder {

        protected FeedManager.FeedGroupType mGroupType;
        protected int mAction1State;
        protected int mAction2State;
        protected int mAction3State;
        protected int mAction4State;
        /**
         * Zero counts as invalid; addToMyShows refuses any id of zero or less.
         */
        protected int mFeedItemId;

        protected ScheduleListViewHolder() {
            mFeedItemId = 0;
        }
        
        public void setFeedItemId(int feedItemId) {
            mFeedItemId = feedItemId;
        }

        public int getFeedItemId() {
            return mFeedItemId;
        }

        public void setGroupType(FeedManager.FeedGroupType type) {
            mGroupType = type;
        }

        public FeedManager.FeedGroupType getGroupType() {
            return mGroupType;
        }

        public void setBlockObject(FeedBlockData block) {
            model = block;
        }

        public FeedBlockData getBlockObject() {
            return model;
        }

        public void setAction1State(int actionState) {
            mAction1State = actionState;
        }

        public void setAction2State(int actionState) {
            mAction2State = actionState;
        }

        public void setAction3State(int actionState) {
            mAction3State = actionState;
        }
        
        public void setAction4State(int actionState) {
            mAction4State = actionState;
        }
        
        public int getAction1State() {
            return mAction1State;
        }

        public int getAction2State() {
            return mAction2State;
        }

        public int getAction3State() {
            return mAction3State;
        }
        
        public int getAction4State() {
            return mAction4State;
        }

        /**
         * Computes the subtitle and time texts per config type, then shows each of the four text
         * views only when it has text. Returns whether title, subtitle or time was shown, and
         * false without binding when the fragment is not attached.
         */
        public boolean bindTitles(final View view) {
            boolean isSet = false;

            if (!isAdded()) {
                return isSet;
            }

            String timestamp = null;
            String title4 = null;

            switch (mConfig.getType()) {
                case 3: {
                    Chef c = null;
                    // Config type 3 picks the texts by group type: chefs show their restaurants as
                    // a CSV, events their location and a 24-hour start-end range, restaurants
                    // their location with the cuisine in the time slot, and recipes their
                    // location.
                    switch (mGroupType) {
                        case Chef: {
                            c = (Chef) model;
                            model.subtitle = c == null ? null : Restaurant.getCSV(c.getRestaurants());

                            break;
                        }
                        case Event: {
                            Event e = (Event) model;
                            String location = e.getLocation();

                            model.subtitle = String.format("%s", (TextUtils.isEmpty(location) ? "" : location));

                            timestamp = DateTimeHelper.getEventScheduleTime(e.getEventStarttime(), e.getEventEndtime(), "kk:mm", "kk:mm", " - ");
                            break;
                        }
                        case Restaurant: {
                            Restaurant r = (Restaurant) model;
                            model.subtitle = r.getLocation();
                            timestamp = r.getCuisine();
                            break;
                        }
                        case Recipe: {
                            model.subtitle = ((FeedBlockDataEx) model).getLocation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }

                case 5: {
                    // Config type 5 puts the location in the third text slot and the time range in
                    // the fourth.
                    EventFeedBlock e = (EventFeedBlock) model;


                    timestamp = e.getLocation();
                    title4 = DateTimeHelper.getEventScheduleTime(e.getEventStarttime(), e.getEventEndtime(), "kk:mm", "kk:mm", " - ");
                    break;

                }

                case 8:
                case 9: {
                    try {
                        Event e = (Event) model;

                        if (e != null) {

                            // Config types 8 and 9 use the configured formats and separator when
                            // all three are set, with am/pm shown in upper case, and otherwise the
                            // helper's long format. Any exception here is swallowed, so that row's
                            // time and subtitle keep what they had.
                            if (mEventDetailConfig != null && !TextUtils.isEmpty(mEventDetailConfig.getFormat1()) && !TextUtils.isEmpty(mEventDetailConfig.getFormat2()) && !TextUtils.isEmpty(mEventDetailConfig.getSeparator())) {
                                timestamp = DateTimeHelper.getEventScheduleTime(e.getEventStarttime(), e.getEventEndtime(), mEventDetailConfig.getFormat1(), mEventDetailConfig.getFormat2(), mEventDetailConfig.getSeparator()).replace("am", "AM").replace("pm", "PM");
                            } else {
                                timestamp = DateTimeHelper.getEventScheduleTimeStrLong(e.getEventStarttime(), e.getEventEndtime());
                            }

                            String category = e.getCategory();
                            model.subtitle = String.format("%s", (TextUtils.isEmpty(category) ? "" : category));

                        }
                    } catch (Exception ex) {

                    }
                    break;
                }
                default: {
                    break;
                }
            }

            tvName = (TextView) view.findViewById(R.id.title1);

            if (tvName != null) {
                // A title flagged hidetitle stays hidden even when present.
                if (model == null || TextUtils.isEmpty(model.title) || model.hidetitle) {
                    tvName.setVisibility(View.GONE);
                } else {
                    tvName.setVisibility(View.VISIBLE);
                    WidgetHelper.setSafeText(tvName, model.title);
                    isSet = true;
                }

            }

            tvSubtitle = (TextView) view.findViewById(R.id.title2);
            if (tvSubtitle != null) {
                if (model == null || TextUtils.isEmpty(model.subtitle)) {
                    tvSubtitle.setVisibility(View.GONE);

                } else {
                    tvSubtitle.setVisibility(View.VISIBLE);
                    WidgetHelper.setSafeText(tvSubtitle, model.subtitle);
                    isSet = true;
                }

            }

            tvTimestamp = (TextView) view.findViewById(R.id.title3);
            if (tvTimestamp != null) {
                if (model == null || TextUtils.isEmpty(timestamp)) {
                    tvTimestamp.setVisibility(View.GONE);
                } else {
                    tvTimestamp.setVisibility(View.VISIBLE);
                    
                    WidgetHelper.setSafeText(tvTimestamp, timestamp);
                    isSet = true;
                }
            }

            TextView tvSponsor = (TextView) view.findViewById(R.id.title4);
            if (tvSponsor != null) {
                // The fourth line is only filled for config type 5; for other types title4 stays
                // null and the view is hidden.
                if (model == null || TextUtils.isEmpty(title4)) {
                    tvSponsor.setVisibility(View.GONE);
                } else {
                    tvSponsor.setVisibility(View.VISIBLE);
                    tvSponsor.setText(title4);
                } 
            }

            return isSet;
        }

        public void bindImageView(final View view) {
            // The circular config swaps in the circular image view; the square view is then hidden
            // below, so only one image shows.
            imageViews = new ImageView[] {
                    (ImageView) view.findViewById(R.id.mainImage)
            };
            if(mConfig.convertImageToCircular()){
                imageViews =  new ImageView[]{(ImageView) view.findViewById(R.id.mainCircularImage)};
            }

            if (model != null && imageViews != null && imageViews.length > 0) {

                ImageView mainImageView = imageViews[0];

                try {
                    if (mainImageView != null) {

                        String imageUrl = null;
                        // The URL is first built from the server's image base URL and the display
                        // path, with a fixed literal URL when there is no path, and then checked
                        // with new URL.
                        if(model.displayImage != null && !TextUtils.isEmpty(model.displayImage.path))
                        {
                            imageUrl =String.format("%s/%s", ServerManager.Instance.getConfigStr(ServerConfig.ImageBaseUrl), model.displayImage.path);
                        }else
                        {
                            imageUrl = "http://www.asdfakldjfasdlfjsdalfjdsalfjdslfsdfjsdalfjdsal";
                        }
                        try
                        {
                            new URL(imageUrl);

                            // When the URL parses, it is replaced by the density-specific
                            // thumbnail URL of the detail image or of the display image, depending
                            // on config; a model without that image keeps the URL built above. A
                            // malformed URL falls back to the fixed literal URL.
                            if (mConfig.detailImageUsedForThumbnail()) {

                                FeedBlockDataEx f = (FeedBlockDataEx) model;

                                ImageInfo info = f.getDetailedImage();

                                if (info != null && info.getPath() != null) {
                                    imageUrl = ImageManager.Instance.getDensitySpecThumbUrlforEvents(info.getPath());
                                }

                            } else {
                                if(model.displayImage != null && !TextUtils.isEmpty(model.displayImage.path))
                                {
                                    imageUrl = ImageManager.Instance.getDensitySpecThumbUrlforEvents(model.displayImage.path);
                                }
                            }
                        }catch(MalformedURLException mfu)
                        {
                            imageUrl = "http://www.asdfakldjfasdlfjsdalfjdsalfjdslfsdfjsdalfjdsal";
                        }
                        
                        if(mConfig.convertImageToCircular()){
                            CircularNetworkImageView mainCircularImageView = (CircularNetworkImageView) imageViews[0];
                            mainCircularImageView.setVisibility(View.VISIBLE);
                            // The default event drawable is used both while loading and on error;
                            // any exception during binding is logged and leaves the image view as
                            // it was.
                            ImageManager.Instance.setNetworkViewImage(imageUrl, mainCircularImageView, R.drawable.event_default, R.drawable.event_default);
                            NetworkImageView roundImage = (NetworkImageView) view.findViewById(R.id.mainImage);
                            roundImage.setVisibility(View.GONE);
                        } else {
                            NetworkImageView nv = (NetworkImageView) imageViews[0];
                            nv.setVisibility(View.VISIBLE);
                            ImageManager.Instance.setNetworkViewImage(imageUrl, nv, R.drawable.event_default, R.drawable.event_default);
                        }
                    }
                } catch (Exception ex) {
                    Logger.e(mLogTag, "Exception while loading image");
                }
            }
        }
        
        private void bindActionButtons(View view, Cursor cursor) {
            // A non-null myshowsid value means the user already saved this row. When the config
            // requires times, both date columns must be above zero; for example date1 = 0 gives
            // state -1 and a disabled button.
            String feedItemId = cursor.getString(cursor.getColumnIndex(MY_SHOWS_FEED_ID));
            long feedDate1 = cursor.getLong(cursor.getColumnIndex("feed_item_date_1_ms"));
            long feedDate2 = cursor.getLong(cursor.getColumnIndex("feed_item_date_2_ms"));

            boolean isAddToMyShowsEnabled;
            if(mConfig.isTimeMandatoryForAddToPlanner()){
                if(feedDate1 > 0 && feedDate2 > 0){
                    isAddToMyShowsEnabled = true;
                }else{
                    isAddToMyShowsEnabled = false;
                }
            }else{
                isAddToMyShowsEnabled = true;
            }
                    

            mAction1State = isAddToMyShowsEnabled ? ((feedItemId == null) ? 0 : 1) : -1;

            // States 2 to 4 come from the current category; with no category they keep the values
            // left on a recycled holder.
            if (mCurrentCategory != null) {
                mAction2State = mCurrentCategory.getActionState2();
                mAction3State = mCurrentCategory.getActionState3();
                mAction4State = mCurrentCategory.getActionState4();
            }
            
            ImageView iv = (ImageView) view.findViewById(R.id.icon);
            ImageView iv1;
            
            // Planner-icon mode shows only the icon, with its enabled and selected state taken
            // from action 1. Swipe mode hides the icon and hides each action button whose state is
            // -2.
            if(mConfig.useAddToPlannerIcon()){
                iv.setVisibility(View.VISIBLE);
                if (mAction1State == -1) {
                    iv.setEnabled(false);
                } else {
                    iv.setEnabled(true);
                    iv.setSelected(mAction1State == 1);
                }
            } else {
                iv.setVisibility(View.GONE);
                
                iv1 = (ImageView) view.findViewById(R.id.actionImage1);
                iv1.setVisibility(mAction1State == -2 ? View.GONE : View.VISIBLE);

                iv1 = (ImageView) view.findViewById(R.id.actionImage2);
                iv1.setVisibility(mAction2State == -2 ? View.GONE : View.VISIBLE);

                iv1 = (ImageView) view.findViewById(R.id.actionImage3);
                iv1.setVisibility(mAction3State == -2 ? View.GONE : View.VISIBLE);

                iv1 = (ImageView) view.findViewById(R.id.actionImage4);
                iv1.setVisibility(mAction4State == -2 ? View.GONE : View.VISIBLE);
            }
        }

    }

    /**
     * Fills a caller-supplied LinearLayout with tappable chips, one per filter value, and tracks
     * which chip is highlighted.
     */
    public class HorizontalFilterView extends HorizontalScrollView {

        private LayoutInflater mLayoutInflater;

        private LinearLayout mLeaderListLayout;
        private CursorAdapter mAdapter;

        private Context mContext;

        private int mSelection;

        public HorizontalFilterView(Context context, LinearLayout ll) {
            super(context);
            mContext = context;

            mLeaderListLayout = ll;

            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            mSelection = 0;

        }

        public void setAdapter(CursorAdapter adapter) {
            // A null adapter is ignored and any earlier one is kept.
            if (adapter != null) {
                mAdapter = adapter;
            }
        }

        /**
         * Clears the chips and takes values from static config or from the dynamic date map. Only
         * the dynamic path resets the current chip value to the first date; if neither source
         * yields values, the earlier mDateFilters array is reused as it stands.
         */
        public void populateList(boolean createFiltersDynamically) {
            mLeaderListLayout.removeAllViews();

            if (!createFiltersDynamically) {
                ScheduleFeedListFragmentConfig.ScheduleFilter filterInfo = getHorizontalFilterInfo();
                if (filterInfo != null && filterInfo.getFilters() != null) {
                    mDateFilters = filterInfo.getFilters();
                }
            } else if (createFiltersDynamically && mSortingDates != null && mSortingDates.size() > 0) {

                // Copies the TreeMap's values in key order, so chips run from the earliest date to
                // the latest.
                mDateFilters = new ScheduleFeedListFragmentConfig.FilterValue[mSortingDates.size()];

                int k = 0;

                Set<Long> keys = mSortingDates.keySet();
                for (Long i : keys) {
                    mDateFilters[k++] = mSortingDates.get(i);
                }

                mCurrentSubCategoryValue = (mDateFilters == null || mDateFilters.length == 0) ? null : mDateFilters[0];

            }

            for (int i = 0; i < mDateFilters.length; i++) {
                final int pos = i;
                String title = mDateFilters[i].getTitle();

                RelativeLayout layoutItem = (RelativeLayout) buildView(title);

                // The chip's FilterValue is kept as its tag so the click handler can set it as the
                // current sub-category value without indexing the array.
                layoutItem.setTag(mDateFilters[i]);

                layoutItem.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Ignored when the fragment is detached; otherwise the tapped value
                        // becomes the filter, the query restarts and the chip is highlighted.
                        if (isAdded()) {
                            mCurrentSubCategoryValue = (ScheduleFeedListFragmentConfig.FilterValue) v.getTag();

                            refreshLoaderData();

                            setSelection(pos);
                        }
                    }
                });

                mLeaderListLayout.addView(layoutItem);

                // Each chip fades in over 500 ms as it is added.
                ObjectAnimator anim = ObjectAnimator.ofFloat(layoutItem, "alpha", 0.0f, 1.0f).setDuration(500);
                anim.start();
            }

            // The loader restarts once the chips are rebuilt, so the list reflects the current
            // chip value.
            refreshLoaderData();

        }

        public void setSelection(int pos) {
            mSelection = pos;

            setSelectedItem();
        }

        private void setSelectedItem() {

            // Each chip is a RelativeLayout whose first child is its label; the selected index
            // gets the selected text and background colors and every other chip gets the normal
            // ones.
            for (int i = 0; i < mLeaderListLayout.getChildCount(); i++) {
                ((TextView) ((RelativeLayout) mLeaderListLayout.getChildAt(i)).getChildAt(0))
                        .setTextColor(getResources().getColor(i == mSelection ? R.color.event_schedule_feed_list_hscroll_selected_item_text_font_color : R.color.event_schedule_feed_list_hscroll_item_text_font_color));
                ((TextView) ((RelativeLayout) mLeaderListLayout.getChildAt(i)).getChildAt(0))
                        .setBackgroundColor(getResources().getColor(i == mSelection ? R.color.event_schedule_feed_list_hscroll_selected_item_text_background_color : R.color.event_schedule_feed_list_hscroll_item_text_background_color));

            }
        }

        public View buildView(String viewString) {

            // Inflated without a parent, since the caller adds it to the chip container itself.
            View v = mLayoutInflater.inflate(R.layout.column_schedule_filter_item, null);

            TextView tv = (TextView) v.findViewById(R.id.scheduleFilterLabel);

            tv.setText(viewString);

            return v;
        }

    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

        // A new spinner choice reloads every per-category setting for that index and restarts the
        // query.
        loadDataFromConfig(pos);
        updateUI();
        refreshLoaderData();

    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
        // do nothing

    }
    
    /**
     * Runs on the task's background thread; it queries the list provider with only the group-type
     * clause, so the dates come from every item in the active groups regardless of other filters.
     */
    private Cursor getEventDates() {
        
        Logger.d("Triggered AsyncTask");
        
        ContentResolver cr = CoreApplication.getInstance().getApplicationContext().getContentResolver();
        
        Uri uri = ListProvider.getContentUri();
        
        String[] projection = {"_id", "feed_item_date_1_ms", "json", "group_type" };
        
        String selection; 
        
        selection = getFeedGroupSubQuery();
        String selectionArgs[] = null;
        
        String sortOrder = String.format("%s", "group_type");
        
        Cursor dateCursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);
        
        Logger.d("Triggered AsyncTask with cursor size: " + dateCursor.getCount());
        
        return dateCursor;
    }
    
    /**
     * Reads item dates off the main thread and builds the date chips from them on the main thread
     * when the query returns.
     */
    private class QueryDBForDatesAndVenuesTask extends AsyncTask<Void, Integer, Cursor> {

        @Override
        protected void onPreExecute() {
            //show progress
            if(mSwipeRefreshLayout.isRefreshing()){
                mSwipeRefreshLayout.setRefreshing(true);
            }
            
        }
        @Override
        protected Cursor doInBackground(Void... select) {
            // The cursor is handed to onPostExecute, where extractFilterData closes it.
            return getEventDates();
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
        }
        @Override
        protected void onPostExecute(Cursor dateCursor) {
            // populate UI elements
            extractFilterData(dateCursor);
            if (mHorizontalFilterView != null) {
                mHorizontalFilterView.setSelection(0);
            }
            onRefreshComplete();
        }
    }
    
    /**
     * For each row with a date above zero it converts the time to the default zone with hour and
     * minute set to 0, formats the chip label and keeps the first value seen for each resulting
     * millisecond key. The cursor is closed and the strip is rebuilt even when the cursor is
     * empty.
     */
    private void extractFilterData(Cursor cursor) {

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            mSortingDates = new TreeMap<Long, ScheduleFeedListFragmentConfig.FilterValue>();
            // An empty config object is created only so its inner FilterValue class can be
            // instantiated.
            ScheduleFeedListFragmentConfig tempConfig = new ScheduleFeedListFragmentConfig();
            // The default pattern puts month and day on two lines, so 5 March reads "Mar" over "5"
            // in an English locale; the sub-category's own pattern replaces it when one is set.
            String format = "MMM\nd";
            TimeZone timeZone = TimeZone.getDefault();

            DateTimeZone dtz = DateTimeZone.forTimeZone(timeZone);

            if (mCurrentSubCategory != null && mCurrentSubCategory.getfilterDateFormat() != null) {
                format = mCurrentSubCategory.getfilterDateFormat();
            }
            do {

                long nextDate = cursor.getLong(cursor.getColumnIndex("feed_item_date_1_ms"));

                if (nextDate > 0) {
                    DateTime dt = new DateTime(nextDate).toDateTime(dtz).withHourOfDay(0).withMinuteOfHour(0);
                    
                    String dateStr = new SimpleDateFormat(format).format(dt.toDate());
                    
                    ScheduleFeedListFragmentConfig.FilterValue filterValue = tempConfig.new FilterValue(dateStr, "" + (dt.getYear() + dt.getDayOfYear()));
                    if (dt != null && !mSortingDates.containsKey(dt.getMillis())) {
                        mSortingDates.put(dt.getMillis(), filterValue);
                    }
                    Logger.i("Extracting Filter Data : millis = " + dt.toString());
                }

            } while (cursor.moveToNext());
            
        }

        if (cursor != null) {
            cursor.close();
        }

        if (mHorizontalFilterView != null) {
            mHorizontalFilterView.populateList(true);
        }
    }

    /**
     * Spinner adapter that applies a custom asset font, colors and sizes to both the closed
     * spinner text and its drop-down rows.
     */
    private static class MySpinnerAdapter extends ArrayAdapter<String> {
        Typeface mFont;

        private MySpinnerAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);

            String fontName = context.getResources().getString(R.string.schedule_event_list_display_filter_font);

            try {
                // The font is loaded from the assets' fonts folder by the name in the string
                // resource; on failure it is logged and mFont stays null, and getView then keeps
                // the default styling.
                mFont = Typeface.createFromAsset(getContext().getAssets(), String.format("fonts/%s", fontName));
            } catch (Exception e) {
                Logger.logException(e);
                Logger.e("Exception creating font for Spinner Adapter");

            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) super.getView(position, convertView, parent);

            try {
                if (mFont != null) {
                    v.setTypeface(mFont);
                    v.setTextColor(getContext().getResources().getColor(R.color.event_schedule_feed_list_spinner_text_font_color));
                    v.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.event_schedule_feed_list_filter_spinner_text_font_size));

                }
            } catch (Exception e) {
                Logger.logException(e);
                Logger.e("Exception setting custom font for Spinner Adapter");
            }

            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            // Drop-down rows always get the custom colors, padding and size, with the vertical and
            // horizontal padding set separately.
            TextView v = (TextView) super.getDropDownView(position, convertView, parent);
            v.setTypeface(mFont);
            v.setTextColor(getContext().getResources().getColor(R.color.event_schedule_feed_list_spinner_drop_down_text_font_color));
            v.setBackgroundColor(getContext().getResources().getColor(R.color.event_schedule_feed_list_spinner_drop_down_bg_color));

            // set separate padding for verticle and horizontol

            int verticalPadding = getContext().getResources().getDimensionPixelSize(R.dimen.event_schedule_feed_list_spinner_drop_down_vertical_padding);
            int horizontalPadding = getContext().getResources().getDimensionPixelSize(R.dimen.event_schedule_feed_list_spinner_drop_down_horizontal_padding);

            v.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.event_schedule_feed_list_spinner_drop_down_font_size));

            return v;
        }
    }
}
