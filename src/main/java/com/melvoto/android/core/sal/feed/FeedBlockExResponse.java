package com.melvoto.android.core.sal.feed;

import com.melvoto.android.core.sal.GenericPaginatedServiceResponse;

/**
 * A page of detailed feed items.
 */
public class FeedBlockExResponse extends GenericPaginatedServiceResponse<FeedBlockDataEx> {

	public FeedBlockExResponse() {
		super();
	}
}
