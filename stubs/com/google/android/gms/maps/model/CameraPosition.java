/*
 * Stand-in for Google Play services maps' CameraPosition: target, zoom, tilt and bearing, with its
 * Builder. Not the maker's code.
 */
package com.google.android.gms.maps.model;

/**
 * Stores target, tilt and bearing unchecked and has no value equality in this stub, unlike the
 * maps library, which rejects a null target or a tilt outside 0 to 90 and compares by value.
 */
public final class CameraPosition
{
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng pTarget, float pZoom, float pTilt, float pBearing)
    {
        target = pTarget;
        zoom = pZoom;
        tilt = pTilt;
        bearing = pBearing;
    }

    @Override
    public String toString()
    {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}";
    }

    public static final class Builder
    {
        private LatLng mTarget;
        private float mZoom;
        private float mTilt;
        private float mBearing;

        public Builder()
        {
        }

        public Builder(CameraPosition pPosition)
        {
            mTarget = pPosition.target;
            mZoom = pPosition.zoom;
            mTilt = pPosition.tilt;
            mBearing = pPosition.bearing;
        }

        public Builder target(LatLng pTarget)
        {
            mTarget = pTarget;
            return this;
        }

        public Builder zoom(float pZoom)
        {
            mZoom = pZoom;
            return this;
        }

        public Builder tilt(float pTilt)
        {
            mTilt = pTilt;
            return this;
        }

        public Builder bearing(float pBearing)
        {
            mBearing = pBearing;
            return this;
        }

        public CameraPosition build()
        {
            return new CameraPosition(mTarget, mZoom, mTilt, mBearing);
        }
    }
}
