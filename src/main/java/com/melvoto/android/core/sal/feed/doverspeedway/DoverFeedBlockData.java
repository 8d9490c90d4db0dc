/*
 * Feed block that detects its source network by matching sourceProvider case-insensitively, so
 * "Twitter" and "twitter" both match; a null provider makes each check false.
 */
package com.melvoto.android.core.sal.feed.doverspeedway;

import com.melvoto.android.core.sal.feed.FeedBlockData;

public class DoverFeedBlockData extends FeedBlockData {

	@Override
	public boolean isSourceFacebook() {
		return "facebook".equalsIgnoreCase(sourceProvider);
	}

	@Override
	public boolean isSourceTwitter() {
		return "twitter".equalsIgnoreCase(sourceProvider);
	}

	@Override
	public boolean isSourceInstagram() {
		return "instagram".equalsIgnoreCase(sourceProvider);
	}
}
