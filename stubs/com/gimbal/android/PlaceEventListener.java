/*
 * Stand-in for Gimbal's PlaceEventListener (beacon/geofence SDK). Not the maker's code: the
 * callbacks that PlaceManager calls when a visit starts or ends.
 */
package com.gimbal.android;

public abstract class PlaceEventListener
{
    public void onVisitStart(Visit pVisit)
    {
    }

    public void onVisitEnd(Visit pVisit)
    {
    }
}
