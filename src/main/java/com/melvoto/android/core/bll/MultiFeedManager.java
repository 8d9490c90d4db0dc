package com.melvoto.android.core.bll;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.helper.DateTimeHelper;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.interfaces.LoadStatus;
import com.melvoto.android.core.interfaces.OperationDataListener;
import com.melvoto.android.core.sal.feed.FeedBlockData;

import java.util.Arrays;

/**
 * Loads several feeds one after another. mFeeds and mFeedGroupTypes are index-parallel, so entry i
 * of each describes the same feed. Each step starts the next one from its completion callback.
 */
public abstract class MultiFeedManager extends FeedManager{

    //region fields
    protected String[] mFeeds;
    protected FeedGroupType[] mFeedGroupTypes;
    private static MultiFeedManager instance;
    //endregion

    public void setFeeds(String[] feeds) {
        this.mFeeds = feeds;
    }

    public String[] getFeeds(){
        return mFeeds;
    }

    public void setFeedGroupTypes(FeedGroupType[] feedGroupTypes) {
        this.mFeedGroupTypes = feedGroupTypes;
    }

    public FeedGroupType[] getFeedGroupTypes(){
        return mFeedGroupTypes;
    }

    @Override
    protected void checkForStaleFeed() {
        if(getStatus() == LoadStatus.Loading){
            Logger.d(getLogTag(), String.format("Not checking for stale feed as the Feed[%s] is currently loading", Arrays.toString(getFeeds())));
            return;
        }

        String[] activeFeeds = getFeeds();
        FeedGroupType[] activeGroupTypes = getFeedGroupTypes();

        // Both arrays must be non-empty and equal in length, because every step indexes them with
        // the same index. On failure the status is left untouched.
        if(activeFeeds == null || activeFeeds.length == 0 || activeGroupTypes == null || activeFeeds.length != activeGroupTypes.length){
            Logger.e(getLogTag(), String.format("Error - invalid active feed information"));
            return;
        }

        //make sure that we don't check for a stale feed too often
        int autoRefreshInterval = Config.Instance.getConfigIntVal(ConfigValue.FeedAutoRefreshInterval);
        long lastRefreshTime = getListUpdatedTimestamp();
        // A timestamp of 0 means never refreshed, so the check always proceeds. The interval is
        // compared directly against elapsed milliseconds.
        if(lastRefreshTime > 0 && (System.currentTimeMillis() - lastRefreshTime) < autoRefreshInterval){
            Logger.d(getLogTag(), String.format("Not checking for stale feed as the feed was updated recently [%s]", DateTimeHelper.getLocalTimestamp(lastRefreshTime)));
            return;
        }

        // Setting Loading before the chain starts makes requestNewFeed defer or drop requests
        // until the chain sets Idle again.
        setStatus(LoadStatus.Loading);
        broadcast(FEED_ACTION_UPDATING); //always broadcast the fact that the feed is updating

        checkIfNextFeedIsStale(activeFeeds, activeGroupTypes, 0, getTargetsCSV());
    }

    @Override
    protected boolean requestNewFeed(REQUEST_TYPE requestType){
        boolean handled = false;

        //if the feed is already loading, we want to queue up another refresh of the feed to occur upon completion of the current load operation
        if(getStatus() == LoadStatus.Loading){
            // Only one request can be pending. A later deferred request overwrites an earlier one.
            if (requestType == REQUEST_TYPE.INVALIDATE) {
                Logger.d(getLogTag(), "Setting Feed invalidate request to pending as the feed is currently loading");
                mPendingRequest = requestType;
            }
            else if (requestType == REQUEST_TYPE.MANUAL) {
                LoadInfo loadInfo = getListLoadInfo();
                // A manual request is deferred only once the running load has recorded at least
                // one page. A null LoadInfo or page 0 drops it.
                if (loadInfo != null && loadInfo.getLastPage() != 0) {
                    Logger.d(getLogTag(), "Setting manual Feed request to pending as the feed is currently loading");
                    mPendingRequest = requestType;
                }
                else {
                    Logger.d(getLogTag(), "Ignoring manual request as the Feed is currently loading");
                }
            }
            else{
                Logger.d(getLogTag(), String.format("Ignoring request[%s] for feed info as the Feed is currently loading", requestType));
            }

            return handled;//indicate that we've not started loading the feed
        }

        //check for the last time that the feed updated to make sure that we don't update too frequently based upon various criteria
        long lastRefreshTime = getListUpdatedTimestamp();
        // If the feed has never refreshed, lastRefreshTime is 0, so elapsed is huge and neither
        // throttle below applies.
        long elapsedTime = System.currentTimeMillis() - lastRefreshTime;

        if(requestType == REQUEST_TYPE.NUDGE && elapsedTime < 180000/*3min*/){
            Logger.d(getLogTag(), String.format("Ignoring nudge to refresh feed as the feed was updated recently [%s]", DateTimeHelper.getLocalTimestamp(lastRefreshTime)));
            return handled;
        }

        // INVALIDATE is the only type that bypasses this 3s guard. NUDGE has already passed the
        // stricter 3-minute guard above.
        if(elapsedTime < 3000 && requestType != REQUEST_TYPE.INVALIDATE){//if the feed was refreshed recently, don't attempt to reload. Use 3sec as the threshold
            Logger.d(getLogTag(), String.format("Ignoring request[%s] for feed info as the threshold period has not been reached. Last feed update at [%s]", requestType, DateTimeHelper.getLocalTimestamp(lastRefreshTime)));
            return handled;
        }

        String[] activeFeeds = getFeeds();
        FeedGroupType[] activeGroupTypes = getFeedGroupTypes();

        if(activeFeeds == null || activeFeeds.length == 0 || activeGroupTypes == null || activeFeeds.length != activeGroupTypes.length){
            Logger.e(getLogTag(), String.format("Error - invalid active feed information"));
            return true;
        }

        handled = true;//we're going to start loading an active feed
        Logger.d(getLogTag(), String.format("Attempting to load feed data...request type[%s]", requestType));
        setStatus(LoadStatus.Loading);
        broadcast(FEED_ACTION_UPDATING);//always broadcast the fact that the feed is updating

        loadNextFeed(activeFeeds, activeGroupTypes, 0, requestType, getTargetsCSV());

        return handled;
    }

    //region stale check
    private void checkIfNextFeedIsStale(final String[] activeFeeds, final FeedGroupType[] activeGroupTypes, final int currentIndex, final String targets){
        // Ends the recursion once every feed has reported unchanged.
        if(activeFeeds.length == currentIndex){
            Logger.d(getLogTag(), String.format("All feeds are fresh. Total feeds:%d", activeFeeds.length));

            //once all feeds are done checking for stale, we're done
            setStatus(LoadStatus.Idle);
            broadcast(FEED_ACTION_UPDATE_FINISHED_BACKGROUND);
            return;
        }

        Logger.d(getLogTag(), String.format("Checking if the feed[%s] is stale...", activeFeeds[currentIndex]));

        hasServerContentChanged(activeFeeds[currentIndex], activeGroupTypes[currentIndex], targets, new OperationDataListener<Boolean>() {
            @Override
            public void onOperationComplete(int errorCode, String errorMsg, Boolean serverIsDirty) {
                // A null result means the check failed. The remaining feeds are not checked, and
                // the chain ends Idle with an error broadcast.
                if(serverIsDirty == null){//if we have an error, broadcast the error and fail
                    setStatus(LoadStatus.Idle);
                    broadcast(FEED_ACTION_UPDATE_ERROR);
                }
                else if(serverIsDirty){//server has a later version, so flag that we should refresh from the server
                    Logger.d(getLogTag(), String.format("Stale feed[%s] check completed. Items on the server have changed.", activeFeeds[currentIndex]));
                    setStatus(LoadStatus.Idle);
                    broadcast(FEED_ACTION_NEWCONTENT);
                }
                else{
                    checkIfNextFeedIsStale(activeFeeds, activeGroupTypes, currentIndex+1, targets);
                }
            }
        });
    }
    //endregion

    //region loading
    protected void loadNextFeed(final String[] activeFeeds, final FeedGroupType[] activeGroupTypes, final int currentIndex, final REQUEST_TYPE requestType, final String targets){

        if(activeFeeds.length == currentIndex){
            Logger.d(getLogTag(), String.format("Done loading all feeds. Total feeds:%d", activeFeeds.length));

            // The list timestamp only advances after every feed has finished. A NUDGE error path
            // returns early and leaves the timestamp unchanged.
            updateListTimestamp();
            setStatus(LoadStatus.Idle);

            //once all feeds are loaded, we broadcast that we're done
            switch(requestType){
                case NUDGE:
                case AUTO:
                case PAGE:
                    broadcast(FEED_ACTION_UPDATE_FINISHED_BACKGROUND);
                    break;
                case MANUAL:
                    broadcast(FEED_ACTION_UPDATE_FINISHED_MANUAL);
                    break;
                case INVALIDATE:
                    broadcast(FEED_ACTION_UPDATE_FINISHED_INVALIDATE);
                    break;
            }
            if(mPendingRequest != null){
                processPendingRequest();
            }
            return;
        }

        if(requestType == REQUEST_TYPE.NUDGE){
            //if we're doing a nudge, don't update if the content is not dirty
            hasServerContentChanged(activeFeeds[currentIndex], activeGroupTypes[currentIndex], targets, new OperationDataListener<Boolean>() {
                @Override
                public void onOperationComplete(int errorCode, String errorMsg, Boolean serverIsDirty) {
                    if(serverIsDirty == null){//if we have an error, broadcast the error and fail
                        broadcast(FEED_ACTION_UPDATE_ERROR);
                        setStatus(LoadStatus.Idle);
                    }
                    else if(serverIsDirty){//server has a later version, so flag that we should refresh from the server
                        // A fresh LoadInfo per feed keeps the page and item counts of the previous
                        // feed from carrying over.
                        setListLoadInfo(new LoadInfo());
                        loadNextFeedPage(activeFeeds, activeGroupTypes, currentIndex, requestType, targets);
                    }
                    else{
                        //server has no new content, so just skip the page load
                        loadNextFeed(activeFeeds, activeGroupTypes, currentIndex + 1, requestType, targets);
                    }
                }
            });
        }
        else{
            setListLoadInfo(new LoadInfo());
            loadNextFeedPage(activeFeeds, activeGroupTypes, currentIndex, requestType, targets);
        }
    }

    private void loadNextFeedPage(final String[] activeFeeds, final FeedGroupType[] activeGroupTypes, final int currentIndex, final REQUEST_TYPE requestType, final String targets){
        int pageCount = getServerRequestPageSize();

        LoadInfo loadInfo = getListLoadInfo();
        // A total of 0 is treated as unknown, so loading continues. Example: total 45 and pages of
        // 20 give itemsLoaded 20, 40, 45, and the feed stops at 45.
        if(loadInfo.getTotalItems() > 0 && loadInfo.getItemsLoaded() >= loadInfo.getTotalItems()){
            Logger.d(getLogTag(), String.format("All feed[%s] loaded. Currently loaded items:%d, Total Items:%d", activeFeeds[currentIndex], loadInfo.getItemsLoaded(), loadInfo.getTotalItems()));

            loadNextFeed(activeFeeds, activeGroupTypes, currentIndex + 1, requestType, targets);
            return;
        }

        //not loaded all data yet, reload
        loadFeedFromServer(activeFeeds, activeGroupTypes, currentIndex, requestType, targets, loadInfo.getLastPage() + 1, pageCount);
    }

    protected abstract void loadFeedFromServer(final String[] activeFeeds, final FeedGroupType[] activeGroupTypes, final int currentIndex, final REQUEST_TYPE requestType, final String targets, int page, int pageSize);

    public class MultiFeedDataLoadTask<T extends FeedBlockData> extends FeedDataLoadTask{

        int mCurrentIndex;
        String[] mActiveFeeds;
        FeedGroupType[] mActiveGroupTypes;

        public MultiFeedDataLoadTask(final String[] activeFeeds, final FeedGroupType[] activeGroupTypes, final int currentIndex, Class<T> className, REQUEST_TYPE reqType, String feedName, String targets, boolean loadMoreFromServer, int totalCount){
            // currentIndex must be a valid index into activeGroupTypes, since it is read before
            // any check.
            super(className, reqType, feedName, activeGroupTypes[currentIndex], targets, loadMoreFromServer, totalCount);
            mActiveFeeds = activeFeeds;
            mActiveGroupTypes = activeGroupTypes;
            mCurrentIndex = currentIndex;
        }

        @Override
        protected void onPostExecute (LoadStatus status){
            boolean loadNextFeed = true;
            // On an error, loadNextFeed is cleared and the status returns to Idle, so the chain
            // stops rather than moving on to the next feed.
            if(status == LoadStatus.Error){//if we have an error, broadcast the error operation and stop the feed update
                loadNextFeed = false;
                broadcast(FEED_ACTION_UPDATE_ERROR);
                setStatus(LoadStatus.Idle);
            }
            else if(mLoadMoreFromServer){//if there is more data on the server we should keep loading from the server
                loadNextFeed = false;
                broadcast(FEED_ACTION_UPDATE_FINISHED_NEXTPAGE);
                loadNextFeedPage(mActiveFeeds, mActiveGroupTypes, mCurrentIndex, mRequestType, mTargets);
            }

            if(loadNextFeed){
                loadNextFeed(mActiveFeeds, mActiveGroupTypes, mCurrentIndex+1, mRequestType, mTargets);
            }
        }

        @Override
        protected void onLoadSuccess(int loadedItems){
            // Page and item counts only advance while paging. Example: (lastPage 2, loaded 40)
            // plus 20 items gives (3, 60, mTotalCount).
            if(mLoadMoreFromServer) {
                LoadInfo loadInfo = getListLoadInfo();
                setListLoadInfo(new LoadInfo(loadInfo.getLastPage() + 1, loadInfo.getItemsLoaded() + loadedItems, mTotalCount));
            }
        }

        @Override
        protected boolean clearExistingData() {
            // Existing data is replaced only for the first page of a feed. Later pages append.
            return MultiFeedManager.this.getListLoadInfo().getLastPage() == 0;
        }
    }
    //endregion
}
