/*
 * One segment entry with public fields, filled from a segments reply.
 */
package com.melvoto.android.core.sal.feed;

public class SegmentInfo {

	public int	channelID;
	public int	id;
	public boolean	isDeleted;
	public boolean	isReadOnly;
	public boolean	isVisibleToUser;
	public String	name;
	public String	tag;
	
	public SegmentInfo() {
	}

}
