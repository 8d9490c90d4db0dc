/*
 * Loads the exhibitors feed page by page through FeedService and reports progress through the
 * status and broadcasts inherited from FeedManager. The callback chooses among three outcomes. A
 * pending request supersedes the reply, and a failed reply marks an error. A successful reply
 * either just refreshes the timestamp when it holds no blocks, or hands the blocks to a
 * FeedDataLoadTask tagged with the request type, feed name, group, targets and total count.
 */
package com.melvoto.android.core.bll;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.melvoto.android.core.interfaces.LoadStatus;
import com.melvoto.android.core.interfaces.OperationDataListener;
import com.melvoto.android.core.sal.feed.FeedBlockDataEx;
import com.melvoto.android.core.sal.feed.FeedBlockExResponse;
import com.melvoto.android.core.sal.feed.FeedService;

public class ExhibitorFeedManager extends FeedManager {

    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static ExhibitorFeedManager instance;

    public static ExhibitorFeedManager getInstance() {

        if(ExhibitorFeedManager.instance == null)
            ExhibitorFeedManager.instance = new ExhibitorFeedManager();

        return ExhibitorFeedManager.instance;
    }

    @Override
    public FeedGroupType getFeedGroupType() {
        return FeedGroupType.Exhibitor;
    }

    @Override
    protected String getFeedName() {
        return "exhibitors";
    }

    @Override
    protected int getServerRequestPageSize() {
        // Uses the CuisineFeedPageSize setting rather than a page size of its own.
        return Config.Instance.getConfigIntVal(ConfigValue.CuisineFeedPageSize);
    }

    @Override
    protected void loadFeedFromServer(final REQUEST_TYPE requestType, final String targets, int pageNumber, int pageCount) {

        // Captured once, so the callback and the load task both use the same feed name.
        final String feedName = getFeedName();

        FeedService.Instance.getFeedByName(feedName, targets, pageNumber, pageCount, FeedBlockExResponse.class, new OperationDataListener<FeedBlockExResponse>() {

            @Override
            public void onOperationComplete(int errorCode, String errorMessage, FeedBlockExResponse result) {

                // A queued request takes precedence: this reply is discarded, the manager goes
                // idle and the queued request is started, whatever errorCode or result came back.
                if(ExhibitorFeedManager.this.mPendingRequest != null) {

                    ExhibitorFeedManager.this.setStatus(LoadStatus.Idle);
                    ExhibitorFeedManager.this.broadcast(FEED_ACTION_UPDATE_FINISHED_BACKGROUND);
                    ExhibitorFeedManager.this.processPendingRequest();

                } else if (result == null || !result.isSuccess) {

                    ExhibitorFeedManager.this.setStatus(LoadStatus.Error);
                    ExhibitorFeedManager.this.broadcast(FEED_ACTION_UPDATE_ERROR);

                } else {

                    FeedBlockDataEx[] exhibitorBlocks = result.getData();

                    // An empty page still counts as a successful refresh, so the timestamp is
                    // updated even though nothing is stored.
                    if(exhibitorBlocks == null || exhibitorBlocks.length == 0) {

                        ExhibitorFeedManager.this.updateListTimestamp();
                        ExhibitorFeedManager.this.setStatus(LoadStatus.Idle);
                        ExhibitorFeedManager.this.broadcast(FEED_ACTION_UPDATE_FINISHED_BACKGROUND);

                    } else {

                        // Status and broadcasts for this branch are not set here; the task carries
                        // on with the blocks.
                        new FeedDataLoadTask<FeedBlockDataEx>(
                                FeedBlockDataEx.class,
                                requestType,
                                feedName,
                                ExhibitorFeedManager.this.getFeedGroupType(),
                                targets,
                                true,
                                result.totalCount)

                                .execute(exhibitorBlocks);
                    }
                }
            }
        });
    }
}
