package com.melvoto.android.core.sal.feed;

import com.melvoto.android.core.sal.GenericPaginatedServiceResponse;

/**
 * A page of business feed items.
 */
public class BusinessFeedBlockArrayResponse extends GenericPaginatedServiceResponse<BusinessFeedBlock> {

	public BusinessFeedBlockArrayResponse() {
		super();
	}
}
