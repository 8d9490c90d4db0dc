/*
 * Feed reply whose data array holds the page's FeedBlockData entries.
 */
package com.melvoto.android.core.sal.feed;

import com.melvoto.android.core.sal.PaginatedServiceResponse;

public class FeedServiceBlockResponse extends PaginatedServiceResponse {

	public FeedBlockData[] data;
	
	public FeedServiceBlockResponse() {
		super();
	}

}
