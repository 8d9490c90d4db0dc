/*
 * Loads the "maps" feed of map points and defines how its rows are sorted: latitude as the first
 * sort text, longitude as the second, and a fixed category rank as the first sort number. The
 * single instance uses the Generic_1 feed group and takes its page size from the cuisine setting
 * in Config. Server replies are parsed as BusinessFeedBlock arrays. A non-empty page goes to a
 * FeedDataLoadTask, an empty page ends the load as idle, and a failure sets the error status.
 */
package com.melvoto.android.core.bll.cuisine;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.melvoto.android.core.bll.FeedManager;
import com.melvoto.android.core.interfaces.LoadStatus;
import com.melvoto.android.core.interfaces.OperationDataListener;
import com.melvoto.android.core.sal.feed.BusinessFeedBlock;
import com.melvoto.android.core.sal.feed.BusinessFeedBlockArrayResponse;
import com.melvoto.android.core.sal.feed.FeedBlockData;
import com.melvoto.android.core.sal.feed.FeedService;
import com.melvoto.android.core.sal.feed.MapFeedBlock;

public class MapFeedManager extends FeedManager {
    private static MapFeedManager instance;

    /**
     * Creates the single instance lazily on the first call.
     */
    public static MapFeedManager getInstance() {
        if (instance == null)
        {
            instance = new MapFeedManager();
        }
        return instance;
    }
    @Override
    public FeedGroupType getFeedGroupType() {
        return FeedGroupType.Generic_1;
    }
    @Override
    protected String getSortText1ForBlock(FeedBlockData block) {
        // The block is cast to MapFeedBlock. A null block gives a null sort text.
        MapFeedBlock mapdata = (MapFeedBlock)block;

        // Latitude is stored as a string, so it sorts as text rather than as a number.
        return mapdata == null ? null : mapdata.getLat();

    }
    @Override
    protected String getSortText2ForBlock(FeedBlockData block) {
        MapFeedBlock mapdata = (MapFeedBlock)block;

        // Longitude is also a string, and it mirrors the latitude key.
        return mapdata == null ? null : mapdata.getLongitude();

    }
    @Override
    protected long getSortNumber1ForBlock(FeedBlockData block) {
        MapFeedBlock mapdata = (MapFeedBlock)block;
        // The category is matched ignoring case: Attractions is 1, Food and Drink 2, Box Offices
        // 3, Cash Points 4 and Toilets 5. Any other category ranks 0, so "TOILETS" gives 5 and
        // "Parking" gives 0.
        return mapdata.getCategory().equalsIgnoreCase("Attractions") ? 1
        : ( mapdata.getCategory().equalsIgnoreCase("Food and Drink") ? 2 : (
         mapdata.getCategory().equalsIgnoreCase("Box Offices") ? 3 : (
         mapdata.getCategory().equalsIgnoreCase("Cash Points") ? 4 : (
         mapdata.getCategory().equalsIgnoreCase("Toilets") ? 5
         : 0
         ))));


    }

    @Override
    protected String getFeedName() {
        return "maps";
    }

    @Override
    protected int getServerRequestPageSize() {
        // The page size uses the cuisine feed setting, not a maps-specific one.
        return Config.Instance.getConfigIntVal(ConfigValue.CuisineFeedPageSize);
    }
    @Override
    protected void loadFeedFromServer(REQUEST_TYPE requestType, String targets,
                                      int page, int pageSize) {


        final String feedName = getFeedName();
        FeedService.Instance.getFeedByName(feedName, targets, page,
                pageSize, BusinessFeedBlockArrayResponse.class, new OperationDataListener<BusinessFeedBlockArrayResponse>() {
                    @Override
                    public void onOperationComplete(int errorCode,
                                                    String error, BusinessFeedBlockArrayResponse result) {
                        // A queued request takes priority. This reply is dropped, the status
                        // returns to idle, and the queued request is processed.
                        if (mPendingRequest != null) {
                            setStatus(LoadStatus.Idle);

                            broadcast(FEED_ACTION_UPDATE_FINISHED_BACKGROUND);
                            processPendingRequest();

                        } else if (result != null && result.isSuccess) {
                            BusinessFeedBlock[] responses = result.getData();

                            // An empty or missing data array only updates the list timestamp and
                            // reports the load as finished.
                            if (responses == null || responses.length == 0) {
                                updateListTimestamp();

                                setStatus(LoadStatus.Idle);

                                broadcast(FEED_ACTION_UPDATE_FINISHED_BACKGROUND);

                            } else {

                                // The server's totalCount is passed to the task along with the
                                // rows, request type and targets.
                                new FeedDataLoadTask<BusinessFeedBlock>(BusinessFeedBlock.class, requestType, feedName,
                                        getFeedGroupType(), targets, true, result.totalCount).
                                        execute(responses);

                            }
                        } else {
                            // A null or unsuccessful reply sets the Error status and broadcasts
                            // FEED_ACTION_UPDATE_ERROR.
                            setStatus(LoadStatus.Error);
                            broadcast(FEED_ACTION_UPDATE_ERROR);
                        }
                    }

                });


    }
}
