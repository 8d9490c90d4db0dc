/*
 * Fixes the paginated response's item type to Talent and adds no fields or behaviour of its own.
 */
package com.melvoto.android.core.sal.feed.entertainment;

import com.melvoto.android.core.sal.GenericPaginatedServiceResponse;

/**
 * A page of talents.
 */
public class TalentFeedResponse extends GenericPaginatedServiceResponse<Talent> {

	public TalentFeedResponse() {
		super();
	}
}
