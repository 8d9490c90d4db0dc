/*
 * Stand-in for Google Play services' GoogleAnalytics: makes the trackers; nothing is sent off the
 * device. Not the maker's code.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics
{
    private static GoogleAnalytics sInstance;

    private final List<Tracker> mTrackers = new ArrayList<Tracker>();

    private GoogleAnalytics()
    {
    }

    public static synchronized GoogleAnalytics getInstance(Context pContext)
    {
        if (sInstance == null)
        {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public synchronized Tracker newTracker(String pTrackingId)
    {
        Tracker tracker = new Tracker(pTrackingId);
        mTrackers.add(tracker);
        return tracker;
    }

    /** Logs how many hits the trackers hold; they stay kept (Tracker.getHits). */
    public synchronized void dispatchLocalHits()
    {
        int count = 0;
        for (Tracker tracker : mTrackers)
        {
            count += tracker.getHits().size();
        }
        Log.d(Tracker.TAG, "dispatchLocalHits: " + count + " hits kept");
    }
}
