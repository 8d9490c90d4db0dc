/*
 * Stand-in for Gimbal's Visit (beacon/geofence SDK). Not the maker's code: a stay at a place, with
 * arrival and departure times (departure 0 while the visit lasts).
 */
package com.gimbal.android;

public class Visit
{
    private final Place mPlace;
    private final long mArrivalTimeInMillis;
    private long mDepartureTimeInMillis;

    public Visit(Place pPlace, long pArrivalTimeInMillis)
    {
        mPlace = pPlace;
        mArrivalTimeInMillis = pArrivalTimeInMillis;
    }

    public Place getPlace()
    {
        return mPlace;
    }

    public long getArrivalTimeInMillis()
    {
        return mArrivalTimeInMillis;
    }

    public long getDepartureTimeInMillis()
    {
        return mDepartureTimeInMillis;
    }

    void setDepartureTimeInMillis(long pDepartureTimeInMillis)
    {
        mDepartureTimeInMillis = pDepartureTimeInMillis;
    }
}
