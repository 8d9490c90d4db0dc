package com.melvoto.android.core.sal.feed;

import com.melvoto.android.core.sal.ServiceResponse;

/**
 * Answer of the where-to-watch feed request; only data reaches the listener.
 */
public class FeedServiceWhereToWatchResponse extends ServiceResponse {

	public WhereToWatchInfo[] data;

	public FeedServiceWhereToWatchResponse() {
		super();
	}
}
