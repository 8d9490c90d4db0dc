package com.melvoto.android.core.sal.feed;

import com.melvoto.android.core.sal.GenericPaginatedServiceResponse;

/**
 * A page of event feed items.
 */
public class EventFeedBlockResponse extends GenericPaginatedServiceResponse<EventFeedBlock> {

	public EventFeedBlockResponse() {
		super();
	}
}
