/*
 * Fixes the paginated response's item type to Chef and adds no fields or behaviour.
 */
package com.melvoto.android.core.sal.feed.cuisine;

import com.melvoto.android.core.sal.GenericPaginatedServiceResponse;

/**
 * A page of chefs.
 */
public class ChefBlockResponse extends GenericPaginatedServiceResponse<Chef> {

	public ChefBlockResponse() {
		super();
	}
}
