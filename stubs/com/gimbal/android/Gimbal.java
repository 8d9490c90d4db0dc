/*
 * Stand-in for Gimbal's Gimbal class (beacon/geofence SDK). Not the maker's code: keeps the API key.
 */
package com.gimbal.android;

import android.app.Application;
import android.util.Log;

public final class Gimbal
{
    private static String sApiKey;

    private Gimbal()
    {
    }

    public static void setApiKey(Application pApplication, String pApiKey)
    {
        sApiKey = pApiKey;
        Log.d("Gimbal", "API key set: " + (pApiKey != null && pApiKey.length() > 0));
    }

    public static String getApiKey()
    {
        return sApiKey;
    }
}
