/*
 * Loads several server feeds in sequence, as listed in the raw resource event_feed_config, and
 * merges them through MultiFeedManager. The feed names and their group types are parallel arrays
 * read from that config and indexed by currentFeedIndex. The single instance's type picks the
 * targets string, the sort dates and texts, and which item and response classes each feed group is
 * parsed into. loadFeedFromServer chooses those classes and then calls loadFeedFromServerImpl,
 * which fetches one page. An empty page moves on to the next feed index, while data goes to a
 * MultiFeedDataLoadTask.
 */
package com.melvoto.android.core.bll.fashion;

import android.text.TextUtils;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.config.ConfigLoader;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.MultiFeedManager;
import com.melvoto.android.core.config.bll.EventFeedConfig;
import com.melvoto.android.core.interfaces.LoadStatus;
import com.melvoto.android.core.interfaces.OperationDataListener;
import com.melvoto.android.core.sal.GenericPaginatedServiceResponse;
import com.melvoto.android.core.sal.feed.BusinessFeedBlock;
import com.melvoto.android.core.sal.feed.BusinessFeedBlockArrayResponse;
import com.melvoto.android.core.sal.feed.EventFeedBlock;
import com.melvoto.android.core.sal.feed.EventFeedBlockResponse;
import com.melvoto.android.core.sal.feed.FeedBlockData;
import com.melvoto.android.core.sal.feed.FeedBlockDataEx;
import com.melvoto.android.core.sal.feed.FeedBlockExResponse;
import com.melvoto.android.core.sal.feed.FeedService;
import com.melvoto.android.core.sal.feed.cuisine.Chef;
import com.melvoto.android.core.sal.feed.cuisine.ChefBlockResponse;
import com.melvoto.android.core.sal.feed.cuisine.Event;
import com.melvoto.android.core.sal.feed.cuisine.EventBlockResponse;
import com.melvoto.android.core.sal.feed.cuisine.Restaurant;
import com.melvoto.android.core.sal.feed.cuisine.RestaurantBlockResponse;
import com.melvoto.android.core.sal.feed.entertainment.Talent;
import com.melvoto.android.core.sal.feed.entertainment.TalentFeedResponse;
import com.melvoto.android.core.sal.feed.fashion.Designer;
import com.melvoto.android.core.sal.feed.fashion.DesignerBlockResponse;
import com.melvoto.android.core.sal.feed.fashion.DesignerEvent;
import com.melvoto.android.core.sal.feed.fashion.DesignerEventBlockResponse;
import com.melvoto.android.core.sal.feed.sports.SportsTeam;
import com.melvoto.android.core.sal.feed.sports.SportsTeamArrayResponse;

import java.util.Calendar;
import java.util.TimeZone;

public class ScheduleFeedManager extends MultiFeedManager {
    private static ScheduleFeedManager instance;
    /**
     * Static config shared by the instance, set once in getInstance before the constructor runs.
     */
    private static EventFeedConfig mConfig;
    /**
     * Variant selector used by the target, sort and class-choice switches below.
     */
    int mType = 0;

    protected ScheduleFeedManager(int type) {
        mType = type;
        // mConfig must already be loaded here; getInstance assigns it just before calling this
        // constructor.
        mFeeds = mConfig.getFeedNames();
        mFeedGroupTypes = mConfig.getFeedGroupTypes();
    }
    public static ScheduleFeedManager getInstance(int type) {
        if (instance == null)
        {
            // Parses the raw JSON resource into EventFeedConfig on the first call only; later
            // calls reuse it whatever type they pass.
            mConfig = ConfigLoader.getConfigObject(CoreApplication.getInstance().getApplicationContext(), com.melvoto.android.core.R.raw.event_feed_config, EventFeedConfig.class);
            instance = new ScheduleFeedManager(type);
        }
        return instance;
    }
    @Override
    public FeedGroupType getFeedGroupType() {
        // The first configured group type and name stand for the whole manager.
        return mConfig.getFeedGroupTypes()[0];
    }

    @Override
    protected String getFeedName() {
        return mConfig.getFeedNames()[0];
    }

    @Override
    protected String getTargetsCSV() {
        String s = null;
        switch (mType) {
            // Type 2 requests the literal target "all" instead of the inherited targets list.
            case 2:
                s =  "all";
                break;

            default:
                s = super.getTargetsCSV();
                break;
        }

        return s;
    }
    @Override
    protected boolean areFeedAdsSupported() {
        // Ads are on only when both the superclass and the config allow them.
        return super.areFeedAdsSupported()
                ? mConfig.areAdsSupported() : false;
    }
    @Override
    protected int getServerRequestPageSize() {
        return Config.Instance.getConfigIntVal(ConfigValue.CuisineFeedPageSize);
    }
    @Override
    protected long getSortDate1ForBlock(FeedBlockData block) {
        if(block != null)
        {
            switch(this.mType) {
                // Type 0 sorts on the block's third date.
                case 0:
                    return block.getFeedDate3();

                case 1:
                case 3:
                case 8:
                case 9:
                {
                    // Types 1, 3, 8 and 9 group by calendar day using the same year*1000+dayOfYear
                    // key. Dates of 0 or less are returned as they are.
                    long l = block.getFeedDate1();
                    if(l > 0) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(l);
                        String s = Config.Instance.getConfigStrVal(ConfigValue.EventScheduleTimeZone);
                        cal.setTimeZone(TextUtils.isEmpty(s) ? TimeZone.getDefault() : TimeZone.getTimeZone(s));
                        // Example: 1 February 2024 is day 32, giving 2024 * 1000 + 32 = 2024032.
                        l = cal.get(Calendar.YEAR) * 1000L + cal.get(Calendar.DAY_OF_YEAR); //We combine (as year*1000 + dayOfYear) the day of year and year of events. Then group by this key.
                    }
                    return l;
                }
                // Type 5 sorts on the raw first date, with the second date as the tie key in
                // getSortDate2ForBlock.
                case 5:
                {
                    return block.getFeedDate1();

                }
            }
        }

        // A null block, or any type not listed, falls back to the superclass.
        return super.getSortDate1ForBlock(block);
    }
    @Override
    protected long getSortDate2ForBlock(FeedBlockData block) {
        if(block != null)
        {
            switch(mType) {
                case 5:
                {
                    return block.getFeedDate2();

                }
            }
        }


        return super.getSortDate2ForBlock(block);
    }

    @Override
    protected String getSortText1ForBlock(FeedBlockData block) {
        String s = null;

        // A null block or an unlisted type leaves s null.
        if(block != null)
            switch(mType) {
                case 1:
                {
                    // Type 1 assumes Talent blocks and lowercases the category, so "Music" and
                    // "music" share a key.
                    s = ((Talent) block).getCategory();

                    if(s != null)
                        s = s.toLowerCase();
                    break;
                }
                case 3:
                {
                    s = super.getSortText1ForBlock(block);
                    break;
                }
                case 8:
                case 9:
                {
                    // Types 8 and 9 assume EventFeedBlock and keep the category's case.
                    s = ((EventFeedBlock) block).getCategory();
                    break;
                }
                case 2:
                {
                    s = super.getSortText1ForBlock(block);
                    break;

                }
            }

        return s;
    }
    @Override
    protected void loadFeedFromServer(String[] feeds,
            FeedGroupType[] feedGroupTypes, int currentFeedIndex,
            REQUEST_TYPE requestType, String targets, int page, int pageSize) {
        Class objectClass = null;
        Class responseClass = null;
        // Maps the current feed's group type to the item class and the response class used to
        // parse the reply.
        switch(feedGroupTypes[currentFeedIndex])
        {
            case Designer:
                objectClass = Designer.class;
                responseClass=DesignerBlockResponse.class;
                break;
            case DesignerEvent:
                objectClass = DesignerEvent.class;
                responseClass=DesignerEventBlockResponse.class;
                break;
            case Talent:
                objectClass = Talent.class;
                responseClass=TalentFeedResponse.class;
                break;

            case Attraction:
                objectClass = BusinessFeedBlock.class;
                responseClass = BusinessFeedBlockArrayResponse.class;
                break;
            // Types 3 and 9 parse Event feeds as cuisine Event objects, and every other type uses
            // EventFeedBlock.
            case Event:
                switch(mType)
                {
                    case 3:
                    case 9:
                        objectClass = Event.class;
                        responseClass = EventBlockResponse.class;
                        break;
                    default:
                        objectClass = EventFeedBlock.class;
                        responseClass=EventFeedBlockResponse.class;
                        break;
                }
                break;

            case Restaurant:
                // The class for the Restaurant group depends on the type: 2 gives
                // BusinessFeedBlock, 3 gives Restaurant and 4 gives SportsTeam.
                switch(mType)
                {
                    case 2:
                        objectClass = BusinessFeedBlock.class;
                        responseClass = BusinessFeedBlockArrayResponse.class;
                        break;
                    case 3:
                        objectClass = Restaurant.class;
                        responseClass = RestaurantBlockResponse.class;
                        break;
                    case 4:
                        objectClass = SportsTeam.class;
                        responseClass = SportsTeamArrayResponse.class;
                        break;
                }
                break;
            case Chef:
                switch(mType)
                {
                    // Only type 3 sets classes for the Chef group.
                    case 3:
                        objectClass = Chef.class;
                        responseClass = ChefBlockResponse.class;
                        break;
                }
                break;

            case Recipe:
                int mType = this.mType;

                    objectClass = BusinessFeedBlock.class;
                    responseClass = BusinessFeedBlockArrayResponse.class;
                    break;

            case Exhibitor:
                mType = this.mType;

                // Exhibitor feeds use the extended FeedBlockDataEx model.
                objectClass = FeedBlockDataEx.class;
                responseClass = FeedBlockExResponse.class;
                break;



            default:
                // An unknown group type is logged, and the classes chosen so far are still passed
                // on.
                Logger.e(String.format("Error - Unknown feed group type[%s] to get feed from server.", feedGroupTypes[currentFeedIndex]));
                break;
        }

        loadFeedFromServerImpl(objectClass, responseClass,feeds, feedGroupTypes, currentFeedIndex,
                requestType, targets, page, pageSize);

    }
    protected <T extends FeedBlockData, R extends GenericPaginatedServiceResponse<T>> void loadFeedFromServerImpl(
            final Class<T> objectClassName, final Class<R> responseClassName, final String[] feeds,
            final FeedGroupType[] feedGroupTypes, final int currentFeedIndex,
            final REQUEST_TYPE requestType, final String targets, int page, int pageSize) {

        // feeds and feedGroupTypes are read at the same index, so they must stay aligned and the
        // same length.
        final String feedName = feeds[currentFeedIndex];

        FeedService.Instance.getFeedByName(feedName, targets, page,
                pageSize, responseClassName, new OperationDataListener<R>() {
                    @Override
                    public void onOperationComplete(int errorCode, String error, R result) {
                        // A pending request wins over this reply: the status is set to idle,
                        // listeners are notified, and the queued request runs.
                        if (mPendingRequest != null) {
                            setStatus(LoadStatus.Idle);
                            broadcast(FEED_ACTION_UPDATE_FINISHED_BACKGROUND);
                            processPendingRequest();

                        } else if (result != null && result.isSuccess) {
                            T[] data =result.getData();



                            // An empty page skips to the next configured feed (index + 1) instead
                            // of ending the load.
                            if (data ==null|| data.length == 0) {
                                loadNextFeed(feeds, feedGroupTypes, currentFeedIndex + 1, requestType, targets);

                            } else {

                                // The task receives the feed arrays and the current index along
                                // with the rows and totalCount.
                                new MultiFeedDataLoadTask<T>(feeds,feedGroupTypes,
                                        currentFeedIndex, objectClassName,
                                        requestType, feedName, targets,
                                        true, result.totalCount).execute(data);
                            }

                        } else {
                            // A null or unsuccessful reply stops the sequence with the Error
                            // status and does not try the remaining feeds.
                            setStatus(LoadStatus.Error);
                            broadcast(FEED_ACTION_UPDATE_ERROR);
                        }
                    }
                });

    }

}
