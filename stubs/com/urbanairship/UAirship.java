/*
 * Stand-in for Urban Airship's UAirship (push notification SDK). Not the maker's code: takeOff
 * checks the app key and secret of the chosen mode, makes the one shared instance with its
 * PushManager and calls the ready callback on the main looper (so it runs after takeOff returns).
 */
package com.urbanairship;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.urbanairship.push.PushManager;

public class UAirship
{
    /** Called once the shared instance is ready. */
    public interface OnReadyCallback
    {
        void onAirshipReady(UAirship pAirship);
    }

    private static final String TAG = "UAirship";
    private static UAirship sShared;

    private final PushManager mPushManager;

    private UAirship(Application pApplication)
    {
        mPushManager = new PushManager(pApplication);
    }

    /**
     * Starts the push service. A later takeOff replaces the shared instance (so that each run
     * in one process starts afresh).
     *
     * @throws IllegalArgumentException when the key or secret of the chosen mode is empty.
     */
    public static synchronized void takeOff(Application pApplication, AirshipConfigOptions pOptions, final OnReadyCallback pCallback)
    {
        AirshipConfigOptions options = (pOptions == null) ? AirshipConfigOptions.loadDefaultOptions(pApplication) : pOptions;
        if (TextUtils.isEmpty(options.getAppKey()) || TextUtils.isEmpty(options.getAppSecret()))
        {
            throw new IllegalArgumentException("Application key or secret is missing for " + (options.inProduction ? "production" : "development"));
        }

        final UAirship airship = new UAirship(pApplication);
        sShared = airship;
        Log.i(TAG, String.format("Took off. Mode:%s, analytics:%s", options.inProduction ? "production" : "development", options.analyticsEnabled));

        if (pCallback != null)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    pCallback.onAirshipReady(airship);
                }
            });
        }
    }

    /** @return the instance made by takeOff, or null before takeOff. */
    public static UAirship shared()
    {
        return sShared;
    }

    public PushManager getPushManager()
    {
        return mPushManager;
    }
}
