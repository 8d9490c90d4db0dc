/*
 * Loads the "events" feed one page at a time and turns each page into feed rows through the base
 * FeedManager. Page size and the time zone used for day grouping both come from Config. The single
 * instance's type decides how rows are labelled and dated: type 1 uses the event's location as the
 * subtitle and a day key as the third date, while any other type keeps the base behaviour. Each
 * server reply either queues a load task, ends the load as idle, or reports an error, and every
 * path except the load task broadcasts a status to listeners.
 */
package com.melvoto.android.core.bll.cuisine;

import android.text.TextUtils;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.melvoto.android.core.bll.FeedManager;
import com.melvoto.android.core.interfaces.LoadStatus;
import com.melvoto.android.core.interfaces.OperationDataListener;
import com.melvoto.android.core.sal.feed.FeedBlockData;
import com.melvoto.android.core.sal.feed.FeedService;
import com.melvoto.android.core.sal.feed.cuisine.Event;
import com.melvoto.android.core.sal.feed.cuisine.EventBlockResponse;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Singleton subclass of FeedManager; only getInstance creates it, because the constructor is
 * protected.
 */
public class EventScheduleFeedManager extends FeedManager {
    private static EventScheduleFeedManager instance;
    /**
     * Selects the row-mapping variant; 1 switches on the event-specific subtitle and date, and
     * every other value defers to the superclass.
     */
    int mType = 0;

    protected EventScheduleFeedManager(int type) {
        mType = type;

    }
    /**
     * The first call builds the one instance with its type; later calls return that same instance
     * and do not change its type.
     */
    public static EventScheduleFeedManager getInstance(int type) {
        if (instance == null) instance = new EventScheduleFeedManager(type);
        return instance;
    }
    @Override
    public FeedGroupType getFeedGroupType() {
        return FeedGroupType.Event;
    }

    @Override
    protected String getFeedName() {
        return "events";
    }

    @Override
    protected int getServerRequestPageSize() {
        return Config.Instance.getConfigIntVal(ConfigValue.EventSchedulePageSize);
    }

    @Override
    protected String getSubTitleForBlock(FeedBlockData block) {
        String s = null;

        // Type 1 casts the block to Event, so blocks must be Event objects in that mode; the
        // subtitle stays null when the block or its location is null.
        switch(this.mType) {
            case 1:
                if(block != null)
                {
                    Event e = (Event) block;
                    if(e.getLocation() != null)
                        s = e.getLocation().toUpperCase();
                }
                break;
            default:
                s = super.getSubTitleForBlock(block);
                break;
        }
        return s;
    }
    @Override

    protected long getDate3ForBlock(FeedBlockData block) {
        // A null block yields 0.
        long l = 0;
        if(block != null)
        {
            switch(this.mType) {
                case 1:
                    l = block.getFeedDate1();
                    // A date of 0 or less is returned unchanged instead of being turned into a day
                    // key.
                    if(l > 0) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(l);
                        String s = Config.Instance.getConfigStrVal(ConfigValue.EventScheduleTimeZone);
                        // setTimeZone keeps the instant set just above and recomputes fields in
                        // the new zone. An event at 23:30 UTC on day 31 therefore keys to day 32
                        // when the configured zone is UTC+1. An empty setting falls back to the
                        // device zone.
                        cal.setTimeZone(TextUtils.isEmpty(s) ? TimeZone.getDefault() : TimeZone.getTimeZone(s));
                        // Example: 1 February 2024 is day 32, giving 2024 * 1000 + 32 = 2024032.
                        l = cal.get(Calendar.YEAR) * 1000L + cal.get(Calendar.DAY_OF_YEAR); //We aggregate (year * 1000 + dayOfYear) the day of year and year of events. Then group by this aggregate.
                    }
                    break;
                default:
                    l = block.getFeedDate3();
                    break;
            }

        }
        return l;

    }
    @Override
    protected void loadFeedFromServer(REQUEST_TYPE requestType, String targets,
                                      int page, int pageSize) {
        final String feedName = getFeedName();


        FeedService.Instance.getFeedByName(feedName, targets, page,
                pageSize, EventBlockResponse.class, new OperationDataListener<EventBlockResponse>() {
                    @Override
                    public void onOperationComplete(int errorCode,
                                                    String error, EventBlockResponse result) {
                        // A newer request is waiting, so this reply is not used: the feed goes
                        // idle, listeners are told, and the queued request runs.
                        if (mPendingRequest != null) {
                            setStatus(LoadStatus.Idle);
                            broadcast(FEED_ACTION_UPDATE_FINISHED_BACKGROUND);
                            processPendingRequest();
                        } else if (result != null && result.isSuccess) {
                            Event[] responses = result.getData();

                            // An empty page still refreshes the list timestamp but starts no load
                            // task.
                            if (responses == null || responses.length == 0) {
                                updateListTimestamp();
                                setStatus(LoadStatus.Idle);
                                broadcast(FEED_ACTION_UPDATE_FINISHED_BACKGROUND);
                            } else {
                                // Non-empty pages go to a FeedDataLoadTask, which receives the
                                // server's total count along with the request type and targets.
                                new FeedDataLoadTask<Event>(Event.class, requestType, feedName,
                                        getFeedGroupType(), targets, true, result.totalCount).
                                        execute(responses);

                            }
                        } else {
                            // This covers a null result and a reply that is not successful;
                            // errorCode and error are not read.
                            setStatus(LoadStatus.Error);
                            broadcast(FEED_ACTION_UPDATE_ERROR);
                        }
                    }

                });


    }
}
