/*
 * Lazily creates one shared manager for the main news feed, reading a feed configuration from a
 * raw resource on first access. The overrides read that static configuration, so getInstance must
 * run before them.
 */
package com.melvoto.android.core.bll;

import android.text.TextUtils;

import com.symenix.android.base.config.ConfigLoader;
import com.melvoto.android.core.R;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.config.bll.FeedConfig;

public class NewsFeedManager extends FeedManager {

    private static FeedConfig mConfig;
    private static NewsFeedManager instance;

    public static NewsFeedManager getInstance() {
        if (instance == null) {
            mConfig = ConfigLoader.getConfigObject(CoreApplication.getInstance().getApplicationContext(), R.raw.feed_config, FeedConfig.class);
            instance = new NewsFeedManager();
        }
        return instance;
    }

    @Override
    public FeedGroupType getFeedGroupType() {
        return mConfig.getMainFeedGroupType();
    }

    @Override
    protected String getFeedName() {
        String feedName = mConfig.getMainFeedName();
        // TextUtils.isEmpty is true for both null and "", so either one falls back to "mainfeed".
        feedName = (TextUtils.isEmpty(feedName)) ? "mainfeed" : feedName;

        return feedName;
    }


}
