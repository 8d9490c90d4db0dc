/*
 * Stand-in for Google Play services maps' CameraUpdateFactory: makes the camera updates the app
 * asks for. Not the maker's code.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory
{
    private CameraUpdateFactory()
    {
    }

    public static CameraUpdate newLatLng(LatLng pTarget)
    {
        return new CameraUpdate(null, pTarget, null);
    }

    public static CameraUpdate newLatLngZoom(LatLng pTarget, float pZoom)
    {
        return new CameraUpdate(null, pTarget, pZoom);
    }

    public static CameraUpdate zoomTo(float pZoom)
    {
        return new CameraUpdate(null, null, pZoom);
    }

    public static CameraUpdate newCameraPosition(CameraPosition pPosition)
    {
        return new CameraUpdate(pPosition, null, null);
    }
}
