package com.melvoto.android.core.bll;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.melvoto.android.core.interfaces.LoadStatus;
import com.melvoto.android.core.interfaces.OperationDataListener;
import com.melvoto.android.core.sal.GenericPaginatedServiceResponse;
import com.melvoto.android.core.sal.feed.FeedBlockData;
import com.melvoto.android.core.sal.feed.FeedService;
import com.melvoto.android.core.sal.feed.sports.PlayerBlock;

/**
 * Feed manager for the "players" feed listed by GenericFeedList1Fragment. Players are stored under
 * the Chef group type, and each row's feed_sort_number_1 holds the team id (the block's first target
 * id), which the list filters on. mType is the fragment config's type.
 */
public class GenericFeedManager1 extends FeedManager {
    private static GenericFeedManager1 instance;
    int mType = 0;

    /**
     * Response of the players feed: PlayerBlock items.
     */
    private static class PlayerBlockResponse extends GenericPaginatedServiceResponse<PlayerBlock> {
    }

    protected GenericFeedManager1(int type) {
        mType = type;
    }

    /**
     * Only the first call constructs the instance, so its type fixes mType for the whole process.
     */
    public static GenericFeedManager1 getInstance(int type) {
        if (instance == null) instance = new GenericFeedManager1(type);
        return instance;
    }

    @Override
    public FeedGroupType getFeedGroupType() {
        return FeedGroupType.Chef;
    }

    @Override
    protected String getFeedName() {
        return "players";
    }

    @Override
    protected int getServerRequestPageSize() {
        return Config.Instance.getConfigIntVal(ConfigValue.CuisineFeedPageSize);
    }

    /**
     * Players of every team are kept, and the list picks one team locally, so all targets are
     * requested.
     */
    @Override
    protected String getTargetsCSV() {
        return "all";
    }

    /**
     * The team a player belongs to: the first of the block's target ids, 0 when it has none.
     */
    @Override
    protected long getSortNumber1ForBlock(FeedBlockData block) {
        int[] targets = (block == null) ? null : block.getTargets();
        return (targets == null || targets.length == 0) ? 0 : targets[0];
    }

    @Override
    protected void loadFeedFromServer(final REQUEST_TYPE requestType, final String targets, int page, int pageSize) {
        final String feedName = getFeedName();

        FeedService.Instance.getFeedByName(feedName, targets, page, pageSize, PlayerBlockResponse.class, new OperationDataListener<PlayerBlockResponse>() {
            @Override
            public void onOperationComplete(int errorCode, String error, PlayerBlockResponse result) {
                // A queued request takes priority over this response.
                if (mPendingRequest != null) {
                    setStatus(LoadStatus.Idle);
                    broadcast(FEED_ACTION_UPDATE_FINISHED_BACKGROUND);
                    processPendingRequest();
                } else if (result != null && result.isSuccess) {
                    PlayerBlock[] players = result.getData();

                    // An empty page ends the load; every page is stored until all are loaded.
                    if (players == null || players.length == 0) {
                        updateListTimestamp();
                        setStatus(LoadStatus.Idle);
                        broadcast(FEED_ACTION_UPDATE_FINISHED_BACKGROUND);
                    } else {
                        new FeedDataLoadTask<PlayerBlock>(PlayerBlock.class, requestType, feedName,
                                getFeedGroupType(), targets, true, result.totalCount).execute(players);
                    }
                } else {
                    setStatus(LoadStatus.Error);
                    broadcast(FEED_ACTION_UPDATE_ERROR);
                }
            }
        });
    }
}
