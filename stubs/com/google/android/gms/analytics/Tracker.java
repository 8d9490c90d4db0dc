/*
 * Stand-in for Google Play services' analytics Tracker. Not the maker's code. Each hit sent (a map
 * from HitBuilders) is kept, with the tracker's current screen name under "screenName" when set,
 * and logged with android.util.Log (tag "GAv4").
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker
{
    static final String TAG = "GAv4";

    private final String mTrackingId;
    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();
    private String mScreenName;
    private boolean mExceptionReporting;
    private boolean mAdvertisingIdCollection;
    private boolean mAutoActivityTracking;

    Tracker(String pTrackingId)
    {
        mTrackingId = pTrackingId;
    }

    public String getTrackingId()
    {
        return mTrackingId;
    }

    public void enableExceptionReporting(boolean pEnable)
    {
        mExceptionReporting = pEnable;
    }

    public void enableAdvertisingIdCollection(boolean pEnable)
    {
        mAdvertisingIdCollection = pEnable;
    }

    public void enableAutoActivityTracking(boolean pEnable)
    {
        mAutoActivityTracking = pEnable;
    }

    public void setScreenName(String pScreenName)
    {
        mScreenName = pScreenName;
    }

    public String getScreenName()
    {
        return mScreenName;
    }

    public synchronized void send(Map<String, String> pParams)
    {
        Map<String, String> hit = new HashMap<String, String>(pParams);
        if (mScreenName != null && !hit.containsKey("screenName"))
        {
            hit.put("screenName", mScreenName);
        }
        mHits.add(Collections.unmodifiableMap(hit));
        Log.i(TAG, "hit (" + mTrackingId + "): " + hit);
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits()
    {
        return new ArrayList<Map<String, String>>(mHits);
    }
}
