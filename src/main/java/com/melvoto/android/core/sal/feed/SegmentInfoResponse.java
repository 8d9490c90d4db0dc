/*
 * Segments reply: an array of SegmentInfo plus the inherited status fields.
 */
package com.melvoto.android.core.sal.feed;

import com.melvoto.android.core.sal.PaginatedServiceResponse;

public class SegmentInfoResponse extends PaginatedServiceResponse {

	public SegmentInfo[] data;
	
	public SegmentInfoResponse() {
		super();
	}
}
