/*
 * Stand-in for Gimbal's PlaceManager (beacon/geofence SDK). Not the maker's code: one instance that
 * keeps its listeners and whether it is monitoring.
 *
 * No beacon or geofence is here, so a run tells it that a visit starts or ends with
 * startVisit(String, Map) and endVisit(String). While monitoring, the listeners hear it on the
 * calling thread.
 */
package com.gimbal.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlaceManager
{
    private static final String TAG = "GimbalPlaceManager";
    private static final PlaceManager sInstance = new PlaceManager();

    private final List<PlaceEventListener> mListeners = new ArrayList<PlaceEventListener>();
    private final Map<String, Visit> mCurrentVisits = new HashMap<String, Visit>();
    private boolean mMonitoring;

    private PlaceManager()
    {
    }

    public static PlaceManager getInstance()
    {
        return sInstance;
    }

    public synchronized void addListener(PlaceEventListener pListener)
    {
        if (pListener != null && !mListeners.contains(pListener))
        {
            mListeners.add(pListener);
        }
    }

    public synchronized void removeListener(PlaceEventListener pListener)
    {
        mListeners.remove(pListener);
    }

    public synchronized void startMonitoring()
    {
        mMonitoring = true;
        Log.d(TAG, "Monitoring started.");
    }

    /** Stops monitoring; visits in progress are forgotten without an end event. */
    public synchronized void stopMonitoring()
    {
        mMonitoring = false;
        mCurrentVisits.clear();
        Log.d(TAG, "Monitoring stopped.");
    }

    public synchronized boolean isMonitoring()
    {
        return mMonitoring;
    }

    /**
     * Run hook: the device arrives at the named place, which has the given attributes.
     *
     * @return the visit the listeners heard, or null when not monitoring or already there.
     */
    public Visit startVisit(String pPlaceName, Map<String, String> pAttributes)
    {
        List<PlaceEventListener> listeners;
        Visit visit;
        synchronized (this)
        {
            if (!mMonitoring || mCurrentVisits.containsKey(pPlaceName))
            {
                return null;
            }
            String identifier = UUID.nameUUIDFromBytes(String.valueOf(pPlaceName).getBytes()).toString().replace("-", "");
            visit = new Visit(new Place(identifier, pPlaceName, new Attributes(pAttributes)), System.currentTimeMillis());
            mCurrentVisits.put(pPlaceName, visit);
            listeners = new ArrayList<PlaceEventListener>(mListeners);
        }
        Log.d(TAG, "Visit start: " + pPlaceName);
        for (PlaceEventListener listener : listeners)
        {
            listener.onVisitStart(visit);
        }
        return visit;
    }

    /**
     * Run hook: the device leaves the named place.
     *
     * @return the visit the listeners heard, or null when not monitoring or no visit is in progress.
     */
    public Visit endVisit(String pPlaceName)
    {
        List<PlaceEventListener> listeners;
        Visit visit;
        synchronized (this)
        {
            visit = mMonitoring ? mCurrentVisits.remove(pPlaceName) : null;
            if (visit == null)
            {
                return null;
            }
            visit.setDepartureTimeInMillis(System.currentTimeMillis());
            listeners = new ArrayList<PlaceEventListener>(mListeners);
        }
        Log.d(TAG, "Visit end: " + pPlaceName);
        for (PlaceEventListener listener : listeners)
        {
            listener.onVisitEnd(visit);
        }
        return visit;
    }
}
