/*
 * Stand-in for Segment's Options (analytics-android 0.x SDK). Not the maker's code: per-call
 * options; here only the timestamp of the call.
 */
package com.segment.android.models;

import java.util.Calendar;

public class Options
{
    private Calendar mTimestamp;

    public Options setTimestamp(Calendar pTimestamp)
    {
        mTimestamp = pTimestamp;
        return this;
    }

    public Calendar getTimestamp()
    {
        return mTimestamp;
    }
}
