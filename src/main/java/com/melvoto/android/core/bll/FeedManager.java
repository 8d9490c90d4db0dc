/*
 * Loads a named, paginated feed from a server into the list content provider and reports progress
 * through local broadcasts. Every public refresh call goes through requestNewFeed, which uses the
 * shared status, the time of the last completed load and the request type to decide whether to
 * start a load, store the request in mPendingRequest for later, or drop it. A load fetches one
 * page through loadFeedFromServer. A FeedDataLoadTask then turns the returned blocks into rows,
 * may interleave ad rows, inserts new rows and updates changed ones on a worker thread, and
 * advances the paging counters in LoadInfo. Geo and Wi-Fi broadcasts start an invalidate when the
 * target string changes, or defer it until activate() while the manager is inactive.
 */
package com.melvoto.android.core.bll;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.helper.DateTimeHelper;
import com.symenix.android.base.helper.StringHelper;
import com.symenix.android.base.util.Logger;
import com.google.gson.Gson;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.db.DatabaseManager;
import com.melvoto.android.core.interfaces.LoadStatus;
import com.melvoto.android.core.interfaces.OperationDataListener;
import com.melvoto.android.core.provider.ListProvider;
import com.melvoto.android.core.sal.PaginatedServiceResponse;
import com.melvoto.android.core.sal.feed.FeedBlockData;
import com.melvoto.android.core.sal.feed.FeedService;
import com.melvoto.android.core.sal.feed.FeedServiceBlockResponse;
import com.melvoto.android.core.utils.DBHelper;
import com.melvoto.android.core.utils.TargetHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses must supply getFeedName and getFeedGroupType. They may override the per-block hooks
 * that fill the date and sort columns of each stored row.
 */
public abstract class FeedManager
{
    /**
     * NUDGE first asks the server whether anything changed and is dropped within MAX_AGE of the
     * last load. MANUAL, INVALIDATE and AUTO reset paging and clear the table. PAGE continues from
     * the last fetched page and appends. Only INVALIDATE skips the THROTTLE_MIN_WAIT gate.
     */
    public enum REQUEST_TYPE
    {
        AUTO, NUDGE, MANUAL, INVALIDATE, PAGE
    }


    /**
     * Sentinel feed_item_id for ad rows built in getAdBlockValues. Server item ids are what
     * insertOrUpdate matches on, so rows carrying this value are never matched against existing
     * rows.
     */
    public static final int AD_ID_IN_FEED_TABLE = -999999;

    /**
     * Prefixing each action with the app package keeps the action strings distinct per app. It
     * runs when the class is initialised, so CoreApplication must already have its instance by
     * then.
     */
    private static String PACKAGE = CoreApplication.getInstance().getAppPackageName();
    public static final String FEED_ACTION_UPDATING = PACKAGE + ".FEED_ACTION_UPDATING";
    public static final String FEED_ACTION_UPDATE_ERROR = PACKAGE + ".FEED_ACTION_UPDATE_ERROR";
    public static final String FEED_ACTION_UPDATE_FINISHED_MANUAL = PACKAGE + ".FEED_ACTION_UPDATE_FINISHED_MANUAL";
    public static final String FEED_ACTION_UPDATE_FINISHED_INVALIDATE = PACKAGE + ".FEED_ACTION_UPDATE_FINISHED_INVALIDATE";
    public static final String FEED_ACTION_UPDATE_FINISHED_BACKGROUND = PACKAGE + ".FEED_ACTION_UPDATE_FINISHED_BACKGROUND";
    public static final String FEED_ACTION_UPDATE_FINISHED_NEXTPAGE = PACKAGE + ".FEED_ACTION_UPDATE_FINISHED_NEXTPAGE";
    public static final String FEED_ACTION_NEWCONTENT = PACKAGE + ".FEED_ACTION_NEWCONTENT";

    /**
     * Immutable paging progress: the number of pages fetched, the rows received and the server's
     * total count. It is replaced as a whole through setListLoadInfo. A fresh (0,0,0) instance
     * makes the next request fetch page 1. Example with a total of 45: after two pages of 20 it is
     * (2,40,45), and the next fetch asks for page 3.
     */
    protected class LoadInfo
    {
        private int mLastPage;
        private int mItemsLoaded;
        private int mTotalItems;


        public LoadInfo()
        {
            this(0, 0, 0);
        }

        public LoadInfo(int lastPage, int loaded, int total)
        {
            this.mLastPage = lastPage;
            mItemsLoaded = loaded;
            mTotalItems = total;
        }

        public int getLastPage()
        {
            return mLastPage;
        }

        public int getItemsLoaded()
        {
            return mItemsLoaded;
        }

        public int getTotalItems()
        {
            return mTotalItems;
        }
    }

    /**
     * Used only when logging a failed query in insertOrUpdate. Every other log call uses the
     * per-feed getLogTag().
     */
    private final String mLogTag;
    /**
     * 3 × 60 × 1000 = 180000 ms, so a nudge within three minutes of the last completed load is
     * ignored.
     */
    protected static final long MAX_AGE = 60 * 3 * 1000;
    /**
     * 3000 ms minimum gap after the last completed load before any request other than INVALIDATE
     * is accepted.
     */
    protected static final long THROTTLE_MIN_WAIT = 3 * 1000;

    /**
     * Wall-clock milliseconds of the last completed load, or 0 if no load has completed. With 0
     * the elapsed time is huge, so the first request passes both time gates.
     */
    private long mListUpdatedTimestamp;
    private LoadStatus mListStatus;
    private BroadcastReceiver mGeoReceiver;
    /**
     * Set by activate() and deActivate(). The geo receiver uses it to choose between refreshing at
     * once and deferring an invalidate.
     */
    private boolean mActive;
    /**
     * Last target CSV seen by the receiver. It starts empty, so the first non-empty target string
     * counts as a change and triggers an invalidate.
     */
    private String mLastTargetStr;
    protected LoadInfo mListLoadInfo;
    /**
     * In the code shown only INVALIDATE or MANUAL is ever stored here, and processPendingRequest
     * acts only on those two. Unlike the status and timestamp fields, it is read and written
     * outside the synchronized accessors.
     */
    protected REQUEST_TYPE mPendingRequest;


    public FeedManager()
    {
        this.mListUpdatedTimestamp = 0;
        this.mListStatus = LoadStatus.Idle;
        this.mActive = false;
        mPendingRequest = null;
        mLastTargetStr = "";
        mLogTag = "FEED_MGR";
    }

    /**
     * Being static, this cannot be overridden. Callers must use a subclass's own static accessor,
     * because this version always throws.
     */
    public static FeedManager getInstance()
    {
        throw new RuntimeException("Derived class must override this method.");
    }

    /**
     * Registers one receiver for both geo and Wi-Fi updates with the local broadcast manager.
     * uninitialize() unregisters that same instance, so the two calls must be paired.
     */
    public void initialize()
    {
        mGeoReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                boolean updateFeed = false;
                // Targets are read when the broadcast arrives, not taken from the intent. Both
                // actions therefore lead to the same comparison below, and only the log text
                // differs.
                String targetStr = getTargetsCSV();
                if(GeoManager.GEO_UPDATE.equals(action))
                {
                    Logger.d(getLogTag(), String.format("Received Geo update. Current targets:%s", targetStr));
                }
                else
                {
                    Logger.d(getLogTag(), String.format("Received WIFI update. Current targets:%s", targetStr));
                }
                // The stored value changes even when the new target string is empty, but an empty
                // string never triggers a refresh. Example: "a,b" then "" then "a,b" refreshes on
                // the third broadcast, because "" was stored in between.
                if(!mLastTargetStr.equals(targetStr))
                {
                    if(!TextUtils.isEmpty(targetStr))
                    {
                        updateFeed = true;
                    }
                    mLastTargetStr = targetStr;
                }
                if(updateFeed)
                {
                    if(mActive)
                    {
                        invalidateRefresh();
                    }
                    else
                    {
                        // Set a new pending request.
                        // activate() will take care of it once the feed manager comes into focus.
                        mPendingRequest = REQUEST_TYPE.INVALIDATE;
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(GeoManager.GEO_UPDATE);
        intentFilter.addAction(NetworkManager.WIFI_UPDATE);
        LocalBroadcastManager.getInstance(CoreApplication.getInstance().getApplicationContext()).registerReceiver(mGeoReceiver, intentFilter);
    }

    public void activate()
    {
        mActive = true;
        // Replays a request that was deferred while the manager was inactive or still loading.
        if(mPendingRequest != null)
        {
            processPendingRequest();
        }
    }

    public void deActivate()
    {
        mActive = false;
    }

    public void uninitialize()
    {
        LocalBroadcastManager.getInstance(CoreApplication.getInstance().getApplicationContext()).unregisterReceiver(mGeoReceiver);
        mGeoReceiver = null;
    }

    public synchronized LoadStatus getStatus()
    {
        return this.mListStatus;
    }

    public void nudgeRefresh()
    {
        requestNewFeed(REQUEST_TYPE.NUDGE);
    }

    /**
     * Returns true only when a load was actually started. It returns false when the request was
     * ignored or only stored as pending.
     */
    public boolean forceRefresh()
    {
        return requestNewFeed(REQUEST_TYPE.MANUAL);
    }

    public void nextPage()
    {
        requestNewFeed(REQUEST_TYPE.PAGE);
    }

    public void autoRefresh()
    {
        requestNewFeed(REQUEST_TYPE.AUTO);
    }

    public void invalidateRefresh()
    {
        requestNewFeed(REQUEST_TYPE.INVALIDATE);
    }


    /**
     * Only checks whether the server has newer items and broadcasts the outcome. It never
     * downloads feed data.
     */
    public void refreshFeedInfo()
    {
        checkForStaleFeed();
    }

    protected void processPendingRequest()
    {
        // The field is cleared before dispatch. The refresh calls below go back into
        // requestNewFeed, which may store a new pending request that must not be wiped afterwards.
        REQUEST_TYPE temp = mPendingRequest;
        mPendingRequest = null;
        if(temp == REQUEST_TYPE.INVALIDATE)
        {
            Logger.d(getLogTag(), String.format("We have a pending invalidate request. Requesting a feed[%s] refresh...", getFeedName()));
            invalidateRefresh();
        }
        else if(temp == REQUEST_TYPE.MANUAL)
        {
            Logger.d(getLogTag(), String.format("We have a pending manual request. Requesting a feed[%s] refresh...", getFeedName()));
            // This goes through the normal gates, so a manual request replayed within
            // THROTTLE_MIN_WAIT of the last completed load is dropped.
            forceRefresh();
        }
    }

    /**
     * Sends the action as an Intent with no extras through the application's local broadcast
     * helper.
     */
    protected void broadcast(String action)
    {
        Intent intent = new Intent(action);
        CoreApplication.getInstance().localBroadcast(intent);
    }

    protected synchronized void setStatus(LoadStatus loadStatus)
    {
        mListStatus = loadStatus;
    }

    protected synchronized long getListUpdatedTimestamp()
    {
        return mListUpdatedTimestamp;
    }

    protected synchronized void updateListTimestamp()
    {
        mListUpdatedTimestamp = System.currentTimeMillis();
    }

    protected synchronized LoadInfo getListLoadInfo()
    {
        return mListLoadInfo;
    }

    protected synchronized void setListLoadInfo(LoadInfo loadInfo)
    {
        mListLoadInfo = loadInfo;
    }


    protected String getLogTag()
    {
        // Calls the subclass's getFeedName(), so it fails if that returns null.
        return "FEED_MGR_" + getFeedName().toUpperCase();
    }

    protected int getServerRequestPageSize()
    {
        // Page size is read from configuration on each page request, so a config change takes
        // effect on the next page.
        return Config.Instance.getConfigIntVal(ConfigValue.NewsFeedDefaultPageSize);
    }


    /**
     * Returns the targets to be requested from the service.
     * Derived classes can override this to apply their own targeting rules.
     */
    protected String getTargetsCSV()
    {
        return TargetHelper.getTargetsCSV();
    }

    /**
     * Asks the feed service for one page. The callback then decides between discarding the result,
     * handing the blocks to a FeedDataLoadTask, marking an empty feed as loaded, or reporting an
     * error.
     */
    protected void loadFeedFromServer(final REQUEST_TYPE requestType, final String targets, final int pageNumber, int pageCount)
    {
        final String feedName = getFeedName();
        FeedService.Instance.getFeedByName(feedName, targets, pageNumber, pageCount, FeedServiceBlockResponse.class, new OperationDataListener<FeedServiceBlockResponse>()
        {
            @Override
            public void onOperationComplete(int responseCode, String operationError, FeedServiceBlockResponse result)
            {
                // A request that arrived during this load takes priority. This page is discarded,
                // and the status is reset to Idle first so that the replayed request gets past the
                // Loading check. The timestamp is left unchanged.
                if (mPendingRequest != null)
                {
                    setStatus(LoadStatus.Idle);
                    broadcast(FEED_ACTION_UPDATE_FINISHED_BACKGROUND);
                    processPendingRequest();

                }
                else if (result != null && result.isSuccess)
                {
                    FeedBlockData[] data = result.data;
                    if (data != null && data.length != 0)
                    {
                        // Passes false for loadMoreFromServer, so the task's onLoadSuccess sets
                        // Idle and the task does not chain another page on its own.
                        new FeedDataLoadTask<FeedBlockData>(FeedBlockData.class, requestType, feedName, getFeedGroupType(), targets, false, result.totalCount).execute(data);
                    }
                    else
                    {
                        // There was no data loaded. Mark the feed as loaded
                        updateListTimestamp();
                        // The table is not cleared on this path, so rows from an earlier load stay
                        // visible.
                        setStatus(LoadStatus.Idle);
                        broadcast(FEED_ACTION_UPDATE_FINISHED_BACKGROUND);
                    }
                }
                else
                {
                    // A null result or isSuccess false ends in Error. Error is not Loading, so the
                    // next request is not blocked by it.
                    setStatus(LoadStatus.Error);
                    broadcast(FEED_ACTION_UPDATE_ERROR);
                }
            }
        });
    }


    protected boolean requestNewFeed(final REQUEST_TYPE requestType)
    {
        boolean performedRefresh = false;
        final String feedName = getFeedName();
        // While a load is running, INVALIDATE is always deferred, MANUAL is deferred only once
        // paging has started, and every other type is dropped.
        if (getStatus() == LoadStatus.Loading)
        {
            if (requestType == REQUEST_TYPE.INVALIDATE)
            {
                Logger.d(getLogTag(), String.format("Setting Feed[%s] Invalidate request to pending as the feed is currently loading", feedName));
                mPendingRequest = requestType;
            }
            else if (requestType == REQUEST_TYPE.MANUAL)
            {
                LoadInfo li = getListLoadInfo();
                // LoadInfo reads lastPage 0 while page 1 is being fetched. A manual request in
                // that window is dropped, because the running load already starts from the top. A
                // manual request during a later page load is kept and restarts paging afterwards.
                if (li == null || li.getLastPage() == 0)
                {
                    Logger.d(getLogTag(), String.format("Ignoring manual request for feed[%s] info as the Feed is currently loading", feedName));
                }
                else
                {
                    Logger.d(getLogTag(), String.format("Setting manual Feed[%s] request to pending as the feed is currently loading", feedName));
                    mPendingRequest = requestType;
                }
            }
            else
            {
                Logger.d(getLogTag(), String.format("Ignoring request[%s] for feed[%s] info as the Feed is currently loading", requestType, feedName));
            }
        }
        else
        {
            long lastRefreshTime = getListUpdatedTimestamp();
            // Example: 2000 ms after the last load, NUDGE and MANUAL are ignored but INVALIDATE
            // proceeds. At 10 s only NUDGE is ignored. At 200 s every type proceeds.
            final long elapsedTime = System.currentTimeMillis() - lastRefreshTime;

            if (requestType == REQUEST_TYPE.NUDGE && elapsedTime < MAX_AGE)
            {
                Logger.d(getLogTag(), String.format("Ignoring nudge to refresh feed[%s] as the feed was updated recently [%s]", feedName, DateTimeHelper.getLocalTimestamp(lastRefreshTime)));
            }
            else if (elapsedTime < THROTTLE_MIN_WAIT && requestType != REQUEST_TYPE.INVALIDATE)
            {
                Logger.d(getLogTag(), String.format("Ignoring request[%s] for feed[%s] info as the threshold period has not been reached. Last feed update at [%s]", requestType, feedName, DateTimeHelper.getLocalTimestamp(lastRefreshTime)));
            }
            else
            {
                Logger.d(getLogTag(), String.format("Attempting to load feed[%s] data...request type[%s]", feedName, requestType));
                // Status goes to Loading before any asynchronous work, so calls made during the
                // load see Loading and are deferred or dropped.
                setStatus(LoadStatus.Loading);
                broadcast(FEED_ACTION_UPDATING);
                final String csvTargets = getTargetsCSV();

                if (requestType == REQUEST_TYPE.NUDGE)
                {
                    // A nudge only resets paging and reloads when the server reports changes.
                    // Otherwise it marks the feed as fresh and returns to Idle without touching
                    // the table.
                    hasServerContentChanged(feedName, getFeedGroupType(), csvTargets, new OperationDataListener<Boolean>()
                    {
                        @Override
                        public void onOperationComplete(int responseCode, String operationError, Boolean result)
                        {
                            if (result != null && result)
                            {
                                setListLoadInfo(new LoadInfo());
                                loadNextFeedPage(requestType, csvTargets);
                            }
                            else
                            {
                                Logger.d(getLogTag(), String.format("Feed[%s] list on the server has not changed.", feedName));
                                updateListTimestamp();
                                broadcast(FEED_ACTION_UPDATE_FINISHED_BACKGROUND);
                                setStatus(LoadStatus.Idle);
                            }
                        }
                    });
                }
                else
                {
                    // These types restart at page 1. clearExistingData() also makes their first
                    // batch clear the table.
                    if (requestType == REQUEST_TYPE.MANUAL || requestType == REQUEST_TYPE.INVALIDATE || requestType == REQUEST_TYPE.AUTO)
                    {
                        setListLoadInfo(new LoadInfo());
                    }
                    else if (getListLoadInfo() == null)
                    {
                        Logger.d(getLogTag(), String.format("page load info is null for [%s] REQUEST_TYPE PAGE, so loading first page...", feedName));
                        setListLoadInfo(new LoadInfo());
                    }

                    // Fire the request
                    loadNextFeedPage(requestType, csvTargets);
                }
                // True whenever the status was set to Loading here, even if the later server call
                // fails.
                performedRefresh = true;
            }
        }

        return performedRefresh;
    }

    /**
     * Reports through opListener whether the server holds items newer than the newest row stored
     * for this group. It answers true without a server call when no local timestamp exists or the
     * timestamp cannot be parsed.
     */
    protected void hasServerContentChanged(final String feedName, final FeedGroupType feedGroupType, final String targets, final OperationDataListener<Boolean> opListener)
    {
        // The provider's lastmodified/<group> path returns the latest stored modified timestamp
        // for this group type.
        String dateStamp = DBHelper.getLastModifiedTimestamp(Uri.withAppendedPath(ListProvider.getContentUri(), String.format("lastmodified/%d", feedGroupType.getValue())));
        if (TextUtils.isEmpty(dateStamp))
        {
            Logger.d(getLogTag(), String.format("Last modified feed[%s] timestamp is null. Marking server as dirty.", feedName));
            opListener.onOperationComplete(0, "Success", true);
        }
        else
        {
            try
            {
                // Converts the stored timestamp into the format the change-count call expects. A
                // ParseException sends control to the catch below.
                dateStamp = DateTimeHelper.getServerChangecountTimestamp(dateStamp);
                FeedService.Instance.getFeedChangeCount(feedName, dateStamp, targets, new OperationDataListener<PaginatedServiceResponse>()
                {
                    @Override
                    public void onOperationComplete(int responseCode, String operationError, PaginatedServiceResponse result)
                    {
                        // Counts as changed only when responseCode is 0, a result arrived and
                        // totalCount is above zero. A failed call is therefore reported as
                        // unchanged.
                        opListener.onOperationComplete(responseCode, operationError, responseCode == 0 && result != null && result.totalCount > 0);
                    }
                });
            }
            catch (ParseException e)
            {
                Logger.e(getLogTag(), String.format("Error parsing last modified feed[%s] timestamp. So setting server dirty as a safety measure.", feedName));
                opListener.onOperationComplete(0, "Success", true);
            }
        }
    }

    /**
     * Requires a non-null LoadInfo. Every caller in this class sets one before calling.
     */
    protected void loadNextFeedPage(final REQUEST_TYPE requestType, final String targets)
    {
        int pageCount = getServerRequestPageSize();
        String feedName = getFeedName();
        LoadInfo loadInfo = getListLoadInfo();
        // A total of 0 means the total is unknown, so the fetch always goes ahead. Example:
        // (2,40,40) stops here, while (2,40,45) fetches page 3.
        if (loadInfo.getTotalItems() > 0 && loadInfo.getItemsLoaded() >= loadInfo.getTotalItems())
        {
            Logger.d(getLogTag(), String.format("Not refreshing feed[%s] info as all data is already loaded. Currently loaded items:%d, Total Items:%d", feedName, loadInfo.getItemsLoaded(), loadInfo.getTotalItems()));
            // The whole list is loaded: mark the feed as loaded
            updateListTimestamp();
            setStatus(LoadStatus.Idle);
            broadcast(FEED_ACTION_UPDATE_FINISHED_BACKGROUND);
            // When nothing is fetched, no task's onPostExecute will run, so a request deferred
            // during this load is replayed here instead.
            if (mPendingRequest != null)
            {
                processPendingRequest();
            }
        }
        else
        {
            loadFeedFromServer(requestType, targets, (loadInfo.getLastPage() + 1), pageCount);
        }
    }

    /**
     * Unlike a nudge, this path never fetches or stores rows. It only broadcasts whether new
     * content exists, so the UI can decide to reload.
     */
    protected void checkForStaleFeed()
    {

        String feedName = getFeedName();
        if (getStatus() == LoadStatus.Loading)
        {
            Logger.d(getLogTag(), String.format("Not checking for stale feed as the Feed[%s] is currently loading", feedName));
        }
        else
        {
            // The interval comes from configuration and is compared in milliseconds against the
            // time since the last completed load.
            int autoRefreshInterval = Config.Instance.getConfigIntVal(ConfigValue.FeedAutoRefreshInterval);
            long lastRefreshTime = getListUpdatedTimestamp();
            // A timestamp of 0 skips the recency gate, so a feed that has never loaded is always
            // checked.
            if (lastRefreshTime > 0 && (System.currentTimeMillis() - lastRefreshTime) < autoRefreshInterval)
            {
                Logger.d(getLogTag(), String.format("Not checking for stale feed as the feed[%s] was updated recently [%s]", feedName, DateTimeHelper.getLocalTimestamp(lastRefreshTime)));
            }
            else
            {
                Logger.d(getLogTag(), String.format("Checking if the feed[%s] is stale...", feedName));
                // Uses the Loading status as a guard, so feed requests arriving during the check
                // are deferred or dropped as for a real load.
                setStatus(LoadStatus.Loading);
                broadcast(FEED_ACTION_UPDATING);
                final String csvTargets = getTargetsCSV();

                hasServerContentChanged(feedName, getFeedGroupType(), csvTargets, new OperationDataListener<Boolean>()
                {
                    @Override
                    public void onOperationComplete(int responseCode, String operationError, Boolean result)
                    {
                        String broadcastMsg = FEED_ACTION_UPDATE_FINISHED_BACKGROUND;
                        if (result != null && result)
                        {
                            Logger.d(getLogTag(), String.format("Stale feed[%s] check completed. Items on the server have changed.", feedName));
                            broadcastMsg = FEED_ACTION_NEWCONTENT;
                        }
                        else
                        {
                            // Any answer other than a confirmed change ends with
                            // FEED_ACTION_UPDATE_ERROR, including a failed count request.
                            broadcastMsg = FEED_ACTION_UPDATE_ERROR;
                        }

                        // The timestamp is not updated here, so repeated calls check the server
                        // again until an actual load completes.
                        setStatus(LoadStatus.Idle);
                        broadcast(broadcastMsg);
                    }
                });
            }
        }
    }

    protected String getSubTitleForBlock(FeedBlockData block)
    {
        // Default hook for the sub_title column. Subclasses may derive it differently.
        return block == null ? null : block.subtitle;
    }

    protected long getDate1ForBlock(FeedBlockData block)
    {
        return block == null ? 0 : block.getFeedDate1();
    }

    protected long getDate2ForBlock(FeedBlockData block)
    {
        return block == null ? 0 : block.getFeedDate2();
    }

    protected long getDate3ForBlock(FeedBlockData block)
    {
        return block == null ? 0 : block.getFeedDate3();
    }

    protected long getDate4ForBlock(FeedBlockData block)
    {
        return block == null ? 0 : block.getFeedDate4();
    }

    /**
     * The sort hooks default to 0 or null, which leaves the feed_sort_* columns empty unless a
     * subclass overrides them.
     */
    protected long getSortDate1ForBlock(FeedBlockData block)
    {
        return 0;
    }

    protected long getSortDate2ForBlock(FeedBlockData block)
    {
        return 0;
    }


    protected long getSortNumber1ForBlock(FeedBlockData block)
    {
        return 0;
    }

    protected long getSortNumber2ForBlock(FeedBlockData block)
    {
        return 0;
    }


    /**
     * Exceptions from this hook and the next are not caught per row, so one failing block aborts
     * the whole batch and sets Error.
     */
    protected String getSortText1ForBlock(FeedBlockData block)
    {
        return null;
    }

    protected String getSortText2ForBlock(FeedBlockData block)
    {
        return null;
    }


    protected boolean areFeedAdsSupported()
    {
        // Read on each batch, so enabling ads takes effect on the next load.
        return Config.Instance.getConfigBoolVal(ConfigValue.NativeAdsSupported);
    }

    public abstract FeedGroupType getFeedGroupType();

    protected abstract String getFeedName();


    /**
     * doInBackground runs on a worker thread and writes rows to the provider. onPostExecute runs
     * on the main thread and broadcasts the outcome.
     */
    public class FeedDataLoadTask<T extends FeedBlockData> extends AsyncTask<T, Void, LoadStatus>
    {
        /**
         * When true, onLoadSuccess leaves the status at Loading. onPostExecute then broadcasts a
         * next-page action and fetches the following page itself.
         */
        protected boolean mLoadMoreFromServer;
        protected String mFeedName;
        protected FeedGroupType mFeedGroupType;
        protected String mTargets;
        protected REQUEST_TYPE mRequestType;
        protected Class<T> mClassName;
        /**
         * The server's total item count from the page response. It becomes the total in the new
         * LoadInfo.
         */
        protected int mTotalCount;


        public FeedDataLoadTask(Class<T> className, REQUEST_TYPE reqType, String feedName, FeedGroupType feedGroupType, String targets, boolean loadMoreFromServer, int totalCount)
        {
            mClassName = className;
            mRequestType = reqType;
            mFeedName = feedName;
            mFeedGroupType = feedGroupType;
            mTargets = targets;
            mLoadMoreFromServer = loadMoreFromServer;
            mTotalCount = totalCount;
        }

        @Override
        protected LoadStatus doInBackground(T... data)
        {
            Thread.currentThread().setName("FeedMgrLoadAsyncTask");
            boolean success = true;
            ArrayList<ContentValues> valuesList = new ArrayList<>();
            try
            {
                // Clearing comes first, so a non-PAGE batch replaces the group's rows instead of
                // merging with them.
                if (clearExistingData())
                {
                    // If this a fresh load then clear the table content
                    ListProvider.clearFeedTable(CoreApplication.getInstance().getApplicationContext(), mFeedGroupType);
                }

                int arrSize = data == null || data.length == 0 ? 0 : data.length;
                // Holds only the ids of incoming blocks. Ad rows added later are not included, so
                // insertOrUpdate never looks them up.
                Integer[] idArr = arrSize == 0 ? null : new Integer[arrSize];

                int itemIdx = 0;
                for (T block : data)
                {
                    int id = block.getId();
                    idArr[itemIdx++] = id;
                    // Serialises with the task's declared class, so the stored JSON includes
                    // fields of a FeedBlockData subclass.
                    String json = new Gson().toJson(block, mClassName);
                    ContentValues values = new ContentValues();
                    values.put("feed_name", mFeedName);
                    values.put("feed_item_id", block.getId());
                    values.put("title", block.getTitle());
                    values.put("sub_title", getSubTitleForBlock(block));
                    values.put("model_def_id", block.modelDefinitionID);
                    values.put("content_type", 0);
                    values.put("json", json);
                    values.put("targets", block.getTargetsCSV());
                    SocialManager.SourceType srcType = block.getSourceType();
                    values.put("group_type", mFeedGroupType.getValue());
                    values.put("source_type", srcType.getValue());
                    values.put("source", block.source);

                    try
                    {
                        // Any exception from this conversion leaves start_date absent from the
                        // row, and the row is still stored.
                        values.put("start_date", DateTimeHelper.getServerModifiedTimestamp(block.startDate));
                    }
                    catch (Exception e)
                    {

                    }

                    // Millisecond copy of the start date, 0 when the block has no date.
                    values.put("start_date_ms", block.startDate == null ? 0 : block.startDate.getTime());
                    try
                    {
                        values.put("end_date", DateTimeHelper.getServerModifiedTimestamp(block.endDate));
                    }
                    catch (Exception e)
                    {

                    }

                    try
                    {
                        values.put("modified_date", DateTimeHelper.getServerModifiedTimestamp(block.modifiedDate));
                    }
                    catch (Exception e)
                    {

                    }

                    values.put("modified_date_ms", block.modifiedDate == null ? 0 : block.modifiedDate.getTime());


                    long date1 = 0;
                    long date2 = 0;
                    long date3 = 0;
                    long date4 = 0;
                    long sortDate1 = 0;
                    long sortDate2 = 0;

                    try
                    {
                        // Each date and sort-number hook has its own try block, so a failing hook
                        // stores 0 for that column only.
                        date1 = getDate1ForBlock(block);
                    }
                    catch (Exception e)
                    {
                    }

                    try
                    {
                        date2 = getDate2ForBlock(block);
                    }
                    catch (Exception e)
                    {
                    }

                    try
                    {
                        date3 = getDate3ForBlock(block);
                    }
                    catch (Exception e)
                    {
                    }

                    try
                    {
                        date4 = getDate4ForBlock(block);

                    }
                    catch (Exception e)
                    {
                    }


                    try
                    {
                        sortDate1 = getSortDate1ForBlock(block);
                    }
                    catch (Exception e)
                    {
                    }

                    try
                    {
                        sortDate2 = getSortDate2ForBlock(block);
                    }
                    catch (Exception e)
                    {
                    }

                    values.put("feed_item_date_1_ms", date1);
                    values.put("feed_item_date_2_ms", date2);
                    values.put("feed_item_date_3_ms", date3);
                    values.put("feed_item_date_4_ms", date4);
                    values.put("feed_sort_date_1_ms", sortDate1);
                    values.put("feed_sort_date_2_ms", sortDate2);

                    long sortNumber1 = 0;
                    long sortNumber2 = 0;
                    String sortText1 = null;
                    String sortText2 = null;

                    try
                    {
                        sortNumber1 = getSortNumber1ForBlock(block);
                    }
                    catch (Exception e)
                    {
                    }

                    try
                    {
                        sortNumber2 = getSortNumber2ForBlock(block);

                    }
                    catch (Exception e)
                    {
                    }

                    sortText1 = getSortText1ForBlock(block);

                    sortText2 = getSortText2ForBlock(block);

                    values.put("feed_sort_number_1", sortNumber1);
                    values.put("feed_sort_number_2", sortNumber2);
                    values.put("feed_sort_text_1", sortText1);
                    values.put("feed_sort_text_2", sortText2);


                    // Marks each row as ready when it is written.
                    values.put("rec_status", DatabaseManager.DB_REC_STATUS.ready.toString());
                    valuesList.add(values);
                }


                if (!valuesList.isEmpty())
                {
                    // Ads are spliced in before insertOrUpdate, so they reach the database in the
                    // same bulk insert as new items.
                    if (areFeedAdsSupported())
                    {
                        insertAdBlocks(valuesList);
                    }
                    
                    insertOrUpdate(idArr, valuesList);
                }
            }
            catch (Exception e)
            {
                // Any exception in clearing, building or writing rows marks the whole load as
                // Error. Rows already written stay.
                Logger.e(getLogTag(), String.format("Exception while executing feed[%s] data load task in the background", getFeedName()));
                Logger.logException(getLogTag(), e);
                success = false;
            }

            if (success)
            {
                // Counts only server blocks, not ad rows, so itemsLoaded stays comparable with the
                // server's total.
                onLoadSuccess(data == null ? 0 : data.length);
            }
            else
            {
                setStatus(LoadStatus.Error);
            }

            // Returns the shared status that onLoadSuccess or the error branch has just set.
            // onPostExecute branches on it.
            return FeedManager.this.getStatus();
        }

        @Override
        protected void onPostExecute(LoadStatus status)
        {

            // Idle means this batch completed the load, and the request type selects which
            // finished action listeners get.
            if (status == LoadStatus.Idle)
            {
                switch (mRequestType)
                {
                    case MANUAL:
                        broadcast(FEED_ACTION_UPDATE_FINISHED_MANUAL);
                        break;

                    case INVALIDATE:
                        broadcast(FEED_ACTION_UPDATE_FINISHED_INVALIDATE);
                        break;

                    case PAGE:
                    case AUTO:
                    case NUDGE:
                        broadcast(FEED_ACTION_UPDATE_FINISHED_BACKGROUND);
                        break;
                }

            }
            else if (status == LoadStatus.Error)
            {
                broadcast(FEED_ACTION_UPDATE_ERROR);
            }
            else
            {
                // Reached only when the status is still Loading, which happens when
                // mLoadMoreFromServer is true.
                broadcast(FEED_ACTION_UPDATE_FINISHED_NEXTPAGE);
                // and request another page
                loadNextFeedPage(REQUEST_TYPE.PAGE, mTargets);
            }

            // Deferred requests are replayed only after the load has fully ended, not between
            // chained pages.
            if (status != LoadStatus.Loading && mPendingRequest != null)
            {
                processPendingRequest();
            }
        }

        @Override
        protected void onCancelled()
        {

        }

        /**
         * Example: with LoadInfo (1,20,45) and a batch of 20 blocks, the result is (2,40,45). The
         * total always comes from the latest response.
         */
        protected void onLoadSuccess(int loadedItems)
        {
            LoadInfo loadInfo = getListLoadInfo();
            setListLoadInfo(new LoadInfo(loadInfo.getLastPage() + 1, loadInfo.getItemsLoaded() + loadedItems, mTotalCount));
            if (!mLoadMoreFromServer)
            {
                updateListTimestamp();
                setStatus(LoadStatus.Idle);
            }
        }

        protected boolean clearExistingData()
        {
            // Every type except PAGE begins a fresh list.
            return mRequestType != REQUEST_TYPE.PAGE;
        }

        /**
         * Places ads at the feed-wide positions first, first+freq, first+2·freq…, counted across
         * rows already in the table and this batch. Example: first 3, frequency 5, 12 rows stored
         * and a batch of 10. Positions 3, 8 and 13 give batch index 1, so ads go in at 1, 6 and
         * 11. Each insertion grows the list, and 16 exceeds the new size 13, so the loop stops.
         */
        private void insertAdBlocks(List<ContentValues> valuesList)
        {
            // The count comes from the provider's count/<group> path. After a fresh load cleared
            // the table it is 0, so positions start from the configured first position.
            int tableItemCount = DBHelper.getTableCount(Uri.withAppendedPath(ListProvider.getContentUri(), String.format("count/%d", mFeedGroupType.getValue())));
            int nAdPosition = Config.Instance.getConfigIntVal(ConfigValue.NativeAdFirstInFeedPos);
            int nAdFrequency = Config.Instance.getConfigIntVal(ConfigValue.NativeAdInFeedFrequency);

            while (nAdPosition < tableItemCount)
            {
                // Skip ad positions that fall within the rows already in the table
                nAdPosition += nAdFrequency;
            }
            // Convert the feed position into an index within this batch
            nAdPosition -= tableItemCount;

            while (nAdPosition <= valuesList.size())
            {
                ContentValues cv = null;
                String modifedDate = null;

                // Index 0 means the ad leads the batch with no row before it, so no start_date is
                // copied.
                if (nAdPosition != 0)
                {
                    cv = valuesList.get(nAdPosition - 1);

                    if (cv.containsKey("start_date"))
                    {
                        modifedDate = (String) cv.get("start_date");
                    }
                }
                
                ContentValues adValues = getAdBlockValues(modifedDate);
                valuesList.add(nAdPosition, adValues);

                nAdPosition += nAdFrequency;
            }

        }

        /**
         * The ad row carries only an empty block's JSON, the configured model definition id, the
         * sentinel id and the group. It has no feed_name, title or targets.
         */
        private ContentValues getAdBlockValues(String modifiedDate)
        {
            FeedBlockData adBlock = new FeedBlockData();
            adBlock.modelDefinitionID = Config.Instance.getConfigIntVal(ConfigValue.NativeAdFeedBlockModelDef);

            String json = new Gson().toJson(adBlock, FeedBlockData.class);
            ContentValues values = new ContentValues();
            values.put("feed_item_id", AD_ID_IN_FEED_TABLE);
            values.put("model_def_id", adBlock.modelDefinitionID);
            values.put("content_type", 0);
            values.put("group_type", mFeedGroupType.getValue());
            values.put("json", json);
            
            // So that we show this ad after the block for which the modifiedDate is passed
            if (modifiedDate != null)
            {
                values.put("start_date", modifiedDate);
            }
            
            return values;
        }
        
        /**
         * Splits the batch into new and changed rows. Existing rows of this group whose ids appear
         * in the batch are removed from valuesList, those with a different modified_date are moved
         * to updateList, and whatever remains in valuesList is bulk inserted.
         */
        private void insertOrUpdate(Integer[] ids, List<ContentValues> valuesList)
        {
            Context context = CoreApplication.getInstance().getApplicationContext();
            ContentResolver resolver = context.getContentResolver();
            Uri uri = ListProvider.getContentUri();
            final String ID_COLUMN = "feed_item_id";
            final String MOD_DATE_COLUMN = "modified_date";
            String[] projection = new String[]{BaseColumns._ID, ID_COLUMN, MOD_DATE_COLUMN};
            // The ids are written straight into an IN list of the selection, scoped to this group
            // type.
            String selection = String.format("%s = %d AND %s IN (%s)", "group_type", mFeedGroupType.getValue(), ID_COLUMN, StringHelper.getCSV(ids));
            String[] selectionArgs = null;
            String sortOrder = null;
            List<ContentValues> updateList = new ArrayList<>();
            Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);

            try
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        int dbItemId = cursor.getInt(cursor.getColumnIndex(ID_COLUMN));
                        // For each stored row, the first batch entry with the same id is taken.
                        for (ContentValues cv : valuesList)
                        {
                            int newItemId = (Integer) cv.get(ID_COLUMN);

                            if (newItemId == dbItemId)
                            {
                                // Removing during the for-each is followed directly by break, so
                                // the loop does not continue over the changed list.
                                valuesList.remove(cv);
                                String dbDateStamp = cursor.getString(cursor.getColumnIndex(MOD_DATE_COLUMN));
                                String serverDateStamp = cv.getAsString(MOD_DATE_COLUMN);
                                // If either stamp is null, the row is updated unless both are
                                // null. Otherwise a case-insensitive comparison decides. Example:
                                // a null stored stamp with a non-null server stamp causes an
                                // update.
                                if (serverDateStamp == null || dbDateStamp == null ? serverDateStamp != dbDateStamp : serverDateStamp.compareToIgnoreCase(dbDateStamp) != 0)
                                {
                                    // If the modified dates are not equal,
                                    // we should take this to mean that the value has to be updated
                                    updateList.add(cv);
                                }
                                break;
                            }
                        }
                    }
                    while (cursor.moveToNext());
                }
            }
            catch (Exception ex)
            {
                // A failed query or cast is only logged. Entries not yet matched stay in
                // valuesList and are inserted below.
                Logger.logException(mLogTag, ex);
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }

            if (valuesList.isEmpty())
            {
                Logger.d(getLogTag(), String.format("No new feed[%s] items to insert", getFeedName()));
            }
            else
            {
                Logger.d(getLogTag(), String.format("[%d] new feed[%s] items to insert", valuesList.size(), getFeedName()));
                ContentValues[] valuesArr = new ContentValues[valuesList.size()];
                valuesList.toArray(valuesArr);
                // New rows go in with a single bulkInsert call.
                resolver.bulkInsert(uri, valuesArr);
            }

            if (updateList.isEmpty())
            {
                Logger.d(getLogTag(), String.format("No modified feed[%s] items to update in the database.", getFeedName()));
            }
            else
            {
                Logger.d(getLogTag(), String.format("[%d] modified feed[%s] items to update in the database", updateList.size(), getFeedName()));
                // There are items to update. So update the table
                String where = String.format("%s = ? AND %s = ?", "group_type", ID_COLUMN);
                for (ContentValues cv : updateList)
                {
                    int itemId = (Integer) cv.get(ID_COLUMN);
                    String[] whereArgs = new String[]{String.valueOf(mFeedGroupType.getValue()), String.valueOf(itemId)};
                    //remove the id
                    cv.remove(ID_COLUMN);
                    // add the updated date
                    cv.put("rec_updated_date", DateTimeHelper.getDBModifiedTimestamp());
                    Logger.d(getLogTag(), String.format("Updating feed[%s] item[%s] in the database.", getFeedName(), itemId));
                    // Updates are applied one row at a time, each with its own provider call.
                    resolver.update(uri, cv, where, whereArgs);
                }
            }
        }
    }

    /**
     * The integer value is what is stored in the group_type column and used in the provider's
     * count and lastmodified paths.
     */
    public enum FeedGroupType
    {
        None(0),
        Social(1),
        Event(2),
        Exhibitor(3),
        Cuisine(4),
        Restaurant(5),
        Chef(6),
        Recipe(7),
        Designer(8),
        DesignerEvent(9),
        Talent(10),
        Attraction(11),
        Generic_1(12);

        private final int id;
        FeedGroupType(int value) { id = value; }
        public int getValue() { return id; }


        /**
         * Any value without a case, including 0 and negatives, maps to None.
         */
        public static FeedGroupType fromInt(int value)
        {
            FeedGroupType retVal = None;

            switch(value)
            {
                case (1):
                    retVal = Social;
                    break;

                case (2):
                    retVal = Event;
                    break;

                case (3):
                    retVal = Exhibitor;
                    break;

                case (4):
                    retVal = Cuisine;
                    break;

                case (5):
                    retVal = Restaurant;
                    break;

                case (6):
                    retVal = Chef;
                    break;

                case (7):
                    retVal = Recipe;
                    break;

                case (8):
                    retVal = Designer;
                    break;

                case (9):
                    retVal = DesignerEvent;
                    break;

                case (10):
                    retVal = Talent;
                    break;
    
                case (11):
                    retVal = Attraction;
                    break;

                case (12):
                    retVal = Generic_1;
                    break;
            }

            return retVal;
        }
    }
}
