/*
 * Holds the event feed setup: feed names, their group types stored as ints, and an ads flag, with
 * version starting at 1. It does not extend BaseConfig.
 */
package com.melvoto.android.core.config.bll;

import com.melvoto.android.core.bll.FeedManager;

public class EventFeedConfig {
    private int version = 1;
    private String feedNames[] = null;
    private int feedGroupTypes[] = null;
    private boolean adsSupported = false;

    public EventFeedConfig() {
    }

    public int getVersion() {
        return version;
    };

    public String[] getFeedNames() {
        return feedNames;
    }

    /**
     * Converts each stored int with FeedGroupType.fromInt, keeping the order; a null or empty
     * array yields null.
     */
    public FeedManager.FeedGroupType[] getFeedGroupTypes() {
        FeedManager.FeedGroupType[] result = null;

        if (feedGroupTypes != null && feedGroupTypes.length != 0) {
            result = new FeedManager.FeedGroupType[feedGroupTypes.length];
            for (int i = 0; i < feedGroupTypes.length; i++) {
                result[i] = FeedManager.FeedGroupType.fromInt(feedGroupTypes[i]);
            }
        }
        return result;
    }

    public boolean areAdsSupported() {
        return adsSupported;
    }
}
