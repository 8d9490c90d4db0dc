/*
 * Names a main feed and a social feed and stores each one's group type as an int; version and both
 * ints start at 0.
 */
package com.melvoto.android.core.config.bll;

import com.melvoto.android.core.bll.FeedManager;

public class FeedConfig {
    private int version;
    private String mainFeedName;
    private int mainFeedGroupType;
    private String socialFeedName;
    private int socialFeedGroupType;

    public FeedConfig() {

    }

    public int getVersion() {
        return version;
    }

    public String getMainFeedName() {
        return mainFeedName;
    }

    /**
     * Converts through FeedGroupType.fromInt on every call, so an unset field passes 0.
     */
    public FeedManager.FeedGroupType getMainFeedGroupType() {
        return FeedManager.FeedGroupType.fromInt(mainFeedGroupType);
    }

    public String getSocialFeedName() {
        return socialFeedName;
    }

    public FeedManager.FeedGroupType getSocialFeedGroupType() {
        return FeedManager.FeedGroupType.fromInt(socialFeedGroupType);
    }
}
