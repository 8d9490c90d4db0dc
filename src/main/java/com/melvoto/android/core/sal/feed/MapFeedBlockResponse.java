package com.melvoto.android.core.sal.feed;

import com.melvoto.android.core.sal.ServiceResponse;

/**
 * Answer of the map pin call: a single map item.
 */
public class MapFeedBlockResponse extends ServiceResponse {

	private MapFeedBlock data;

	public MapFeedBlockResponse() {
		super();
	}

	public MapFeedBlock getData() {
		return data;
	}
}
