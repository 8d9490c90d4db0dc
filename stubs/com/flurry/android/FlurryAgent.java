/*
 * Stand-in for Flurry's FlurryAgent (analytics SDK). Not the maker's code: no analytics server is
 * here, so the session count, the user's age and the logged events are kept in memory (getEvents)
 * and written to android.util.Log (at DEBUG, or VERBOSE after setLogEnabled(false)). Events before
 * init fail with kFlurryEventFailed.
 */
package com.flurry.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class FlurryAgent
{
    private static final String TAG = "FlurryAgent";
    private static final List<String> sEvents = new ArrayList<String>();
    private static String sApiKey;
    private static String sVersionName;
    private static boolean sLogEnabled = true;
    private static int sAge;
    private static int sOpenSessions;

    private FlurryAgent()
    {
    }

    public static synchronized void init(Context pContext, String pApiKey)
    {
        sApiKey = pApiKey;
        Log.i(TAG, "Initialized.");
    }

    public static synchronized void setLogEnabled(boolean pEnabled)
    {
        sLogEnabled = pEnabled;
    }

    public static synchronized void setVersionName(String pVersionName)
    {
        sVersionName = pVersionName;
    }

    public static synchronized void setAge(int pAge)
    {
        sAge = pAge;
        log("Age set to " + pAge);
    }

    public static synchronized void onStartSession(Activity pActivity)
    {
        sOpenSessions++;
        log("Session started by " + pActivity.getClass().getSimpleName());
    }

    public static synchronized void onEndSession(Activity pActivity)
    {
        sOpenSessions = Math.max(0, sOpenSessions - 1);
        log("Session ended by " + pActivity.getClass().getSimpleName());
    }

    public static FlurryEventRecordStatus logEvent(String pEventName)
    {
        return logEvent(pEventName, null);
    }

    public static synchronized FlurryEventRecordStatus logEvent(String pEventName, Map<String, String> pParameters)
    {
        if (sApiKey == null)
        {
            return FlurryEventRecordStatus.kFlurryEventFailed;
        }
        String event = pEventName + (pParameters == null ? "" : " " + pParameters);
        sEvents.add(event);
        log("Event " + event + " (version " + sVersionName + ")");
        return FlurryEventRecordStatus.kFlurryEventRecorded;
    }

    /** @return the events logged so far, each as "name {parameters}". */
    public static synchronized List<String> getEvents()
    {
        return Collections.unmodifiableList(new ArrayList<String>(sEvents));
    }

    private static void log(String pMessage)
    {
        Log.println(sLogEnabled ? Log.DEBUG : Log.VERBOSE, TAG, pMessage);
    }
}
