/*
 * Stand-in for Segment's Analytics (analytics-android 0.x SDK, static API). Not the maker's code:
 * no analytics server is here, so the identified user and traits, the open activity count and the
 * tracked events are kept in memory (getUserId, getTraits, getEvents) and written to
 * android.util.Log. Calls before onCreate are dropped.
 */
package com.segment.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.segment.android.models.Options;
import com.segment.android.models.Props;
import com.segment.android.models.Traits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Config given to onCreate serves only as the sign of initialization, and a null one becomes a
 * default Config; its flush settings are ignored here, unlike the Segment SDK, which batches
 * uploads by them.
 */
public final class Analytics
{
    private static final String TAG = "SegmentAnalytics";
    private static final List<String> sEvents = new ArrayList<String>();
    private static String sWriteKey;
    private static Config sOptions;
    private static String sUserId;
    private static Traits sTraits = new Traits();
    private static int sOpenActivities;

    private Analytics()
    {
    }

    public static synchronized void onCreate(Context pContext, String pWriteKey, Config pOptions)
    {
        sWriteKey = pWriteKey;
        sOptions = (pOptions == null) ? new Config() : pOptions;
        Log.d(TAG, "Initialized from " + pContext.getClass().getSimpleName());
    }

    public static synchronized String getWriteKey()
    {
        return sWriteKey;
    }

    public static synchronized Config getOptions()
    {
        return sOptions;
    }

    public static synchronized void activityStart(Activity pActivity)
    {
        if (sOptions != null)
        {
            sOpenActivities++;
            Log.d(TAG, "Activity start " + pActivity.getClass().getSimpleName() + ", open: " + sOpenActivities);
        }
    }

    public static synchronized void activityStop(Activity pActivity)
    {
        if (sOptions != null)
        {
            sOpenActivities = Math.max(0, sOpenActivities - 1);
            Log.d(TAG, "Activity stop " + pActivity.getClass().getSimpleName() + ", open: " + sOpenActivities);
        }
    }

    public static synchronized void identify(String pUserId, Traits pTraits)
    {
        if (sOptions != null)
        {
            sUserId = pUserId;
            if (pTraits != null)
            {
                sTraits.putAll(pTraits);
            }
            Log.d(TAG, "Identify " + pUserId + " " + sTraits);
        }
    }

    public static synchronized void track(String pEvent, Props pProperties, Options pOptions)
    {
        if (sOptions != null)
        {
            String event = pEvent + (pProperties == null ? "" : " " + pProperties)
                    + (pOptions == null || pOptions.getTimestamp() == null ? "" : " @" + pOptions.getTimestamp().getTimeInMillis());
            sEvents.add(event);
            Log.d(TAG, "Track " + event);
        }
    }

    public static synchronized String getUserId()
    {
        return sUserId;
    }

    public static synchronized Map<String, Object> getTraits()
    {
        return Collections.unmodifiableMap(new LinkedHashMap<String, Object>(sTraits));
    }

    /** @return the tracked events, each as "name {properties} @timestamp". */
    public static synchronized List<String> getEvents()
    {
        return Collections.unmodifiableList(new ArrayList<String>(sEvents));
    }
}
