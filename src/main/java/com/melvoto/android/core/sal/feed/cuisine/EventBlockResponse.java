/*
 * Fixes the paginated response's item type to the cuisine Event and adds no fields or behaviour.
 */
package com.melvoto.android.core.sal.feed.cuisine;

import com.melvoto.android.core.sal.GenericPaginatedServiceResponse;

/**
 * A page of cuisine events.
 */
public class EventBlockResponse extends GenericPaginatedServiceResponse<Event> {

	public EventBlockResponse() {
		super();
	}
}
