/*
 * Fixes the paginated response's item type to Restaurant and adds no fields; everything else is
 * inherited.
 */
package com.melvoto.android.core.sal.feed.cuisine;

import com.melvoto.android.core.sal.GenericPaginatedServiceResponse;

/**
 * A page of restaurants.
 */
public class RestaurantBlockResponse extends GenericPaginatedServiceResponse<Restaurant> {

	public RestaurantBlockResponse() {
		super();
	}
}
