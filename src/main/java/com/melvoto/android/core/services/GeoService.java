/*
 * Runs as a sticky background service that, once the application is initialized, sets the Gimbal
 * API key, passes place visit starts and ends to GeoManager, and periodically checks whether
 * device location services are enabled. The periodic check runs through a Handler:
 * checkLocationServices schedules the next check as a single pending message, and handleMessage
 * calls it again. The loop continues only while GeoManager reports the device inside a geofence,
 * and a visit start schedules a new check, which restarts it. GeoManager hears about availability
 * on the first check and then only when it changes.
 */
package com.melvoto.android.core.services;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.gimbal.android.Gimbal;
import com.gimbal.android.PlaceEventListener;
import com.gimbal.android.PlaceManager;
import com.gimbal.android.Visit;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.helper.LocationHelper;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.GeoManager;

public class GeoService extends ServiceBase {
    private final String mLogTag = "GEO_SVC";
    private PlaceEventListener mPlaceEventListener;
    private ServiceHandler mServiceHandler;
    /**
     * Last availability passed to GeoManager; later checks compare against it so only changes are
     * reported.
     */
    private boolean mLocationSvcsAvailable = false;

    public GeoService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (CoreApplication.getInstance().isInitialized()) {
            String apiKey = Config.Instance.getConfigStrVal(ConfigValue.GimbalAPIKey);
            Gimbal.setApiKey(CoreApplication.getInstance(), apiKey);

            // Logs only the first three characters of the key followed by asterisks, or a
            // placeholder when the key is empty.
            Logger.d(mLogTag, String.format("Creating service... API Key:[%s]", TextUtils.isEmpty(apiKey) ? "API KEY IS EMPTY" : apiKey.substring(0, 3) + "****"));

            mPlaceEventListener = new PlaceEventListener() {
                @Override
                public void onVisitStart(Visit visit) {
                    Logger.d(mLogTag,"onVisitStart");
                    GeoManager.Instance.handleVisit(visit, true);

                    int freq = Config.Instance.getConfigIntVal(ConfigValue.GeoLocationServicesCheckIntervalMin);
                    Logger.d(mLogTag, String.format("Scheduling a check for location services availability in %d minute(s).", freq));
                    // Converts minutes to milliseconds, for example 15 minutes becomes 900000 ms;
                    // this replaces any check already pending.
                    mServiceHandler.scheduleLocationCheck(freq * 60 * 1000);
                }

                @Override
                public void onVisitEnd(Visit visit) {
                    Logger.d(mLogTag,"onVisitEnd");
                    GeoManager.Instance.handleVisit(visit, false);
                }
            };

            PlaceManager.getInstance().addListener(mPlaceEventListener);
            GeoManager.Instance.start();

            mServiceHandler = new ServiceHandler();

            // firstRun forces GeoManager to be told the current availability even when it matches
            // the initial false.
            checkLocationServices(true);
        }
        else {
            // The empty catch keeps a logging failure from escaping onCreate.
            try {
                Logger.e(mLogTag, "Error - Cannot start Geo service as the application initialization failed.");
            } catch (Exception exLog) {}
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Logger.d(mLogTag, String.format("onStartCommand[flags:%d, StartId:%d]", flags, startId));
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.d(mLogTag, "onDestroy");

        PlaceManager.getInstance().removeListener(mPlaceEventListener);
        // The handler is only created when initialization succeeded
        if (mServiceHandler != null)
            mServiceHandler.cancelScheduledMessages();
        mServiceHandler = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    /**
     * Does nothing outside a geofence, which ends the periodic loop until the next visit start
     * schedules a check. Inside, it reads the current setting, schedules the next check and
     * notifies GeoManager when firstRun is set or the value differs from the last one reported.
     */
    private void checkLocationServices(boolean firstRun) {
        if (GeoManager.Instance.insideGeoFence()) {
            boolean available = LocationHelper.areLocationServicesEnabled(CoreApplication.getInstance());

            int freq = Config.Instance.getConfigIntVal(ConfigValue.GeoLocationServicesCheckIntervalMin);
            Logger.d(mLogTag, String.format("Location services are %s. The next check for availability will be in %d minute(s).", available ? "available" : "NOT available", freq));
            mServiceHandler.scheduleLocationCheck(freq * 60 * 1000);

            if (firstRun || mLocationSvcsAvailable != available) {
                mLocationSvcsAvailable = available;
                GeoManager.Instance.onLocationServicesAvailability(mLocationSvcsAvailable);
            }
        }
        else {
            Logger.d(mLogTag, "We are not inside a Geo Fence, so not checking the availability of location services.");
        }
    }

    /**
     * Uses message code 1 as its only message, so at most one location check is pending at a time.
     */
    class ServiceHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            checkLocationServices(false);
        }

        public void scheduleLocationCheck(long scheduleMS) {
            Message msg = new Message();
            msg.what = 1;

            // Cancelling first stops repeated visit starts from stacking several pending checks.
            cancelScheduledMessages();
            sendMessageDelayed(msg, scheduleMS);
        }

        public void cancelScheduledMessages() {
            if (hasMessages(1))
                removeMessages(1);
        }
    }
}
