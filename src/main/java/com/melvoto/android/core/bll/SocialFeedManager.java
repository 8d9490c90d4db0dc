/*
 * Supplies the social feed to FeedManager. It provides a lazily created shared instance, the
 * Social group type, and a feed name read from Config that falls back to "social" when that value
 * is null or empty.
 */
package com.melvoto.android.core.bll;

import android.text.TextUtils;

import com.symenix.android.base.config.Config;

import com.symenix.android.base.config.ConfigValue;
public class SocialFeedManager extends FeedManager {
	private static SocialFeedManager instance = null;
	/**
	 * The instance is created on the first call and reused by every later call.
	 */
	public static SocialFeedManager getInstance() {
		if (instance == null) {
			instance = new SocialFeedManager();
		}
		return instance;
	}

	@Override
	public FeedGroupType getFeedGroupType() {
		return FeedGroupType.Social;
	}

	@Override
	protected String getFeedName() {
		String feedName = Config.Instance.getConfigStrVal(ConfigValue.SocialFeedName);
		if (TextUtils.isEmpty(feedName)) {
			feedName = "social"; // hardcoded default if config value is not set.
		}
		return feedName;
	}
}
