/*
 * Stand-in for Google Play services maps' CameraUpdate: a change of camera (a new target, a new
 * zoom, or a whole new position) that GoogleMap applies. Not the maker's code.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate
{
    private final CameraPosition mPosition;
    private final LatLng mTarget;
    private final Float mZoom;

    CameraUpdate(CameraPosition pPosition, LatLng pTarget, Float pZoom)
    {
        mPosition = pPosition;
        mTarget = pTarget;
        mZoom = pZoom;
    }

    CameraPosition applyTo(CameraPosition pCurrent)
    {
        if (mPosition != null)
        {
            return mPosition;
        }
        return new CameraPosition(mTarget != null ? mTarget : pCurrent.target,
                mZoom != null ? mZoom : pCurrent.zoom, pCurrent.tilt, pCurrent.bearing);
    }
}
