package com.melvoto.android.core.sal.feed;

/**
 * Body of the where-to-watch feed request.
 */
public class FeedRequestInfo {
	public int destination;
	public int contentType;
	public int target;
	public int lastCmsItemID;
}
