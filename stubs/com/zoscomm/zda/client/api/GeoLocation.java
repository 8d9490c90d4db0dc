/*
 * Stand-in for ZDA's GeoLocation (zoscomm location/messaging SDK). Not the maker's code: one
 * location fix.
 */
package com.zoscomm.zda.client.api;

public class GeoLocation
{
    private final double mLatitude;
    private final double mLongitude;
    private final float mAccuracy;
    private final long mTime;

    public GeoLocation(double pLatitude, double pLongitude, float pAccuracy, long pTime)
    {
        mLatitude = pLatitude;
        mLongitude = pLongitude;
        mAccuracy = pAccuracy;
        mTime = pTime;
    }

    public double getLatitude()
    {
        return mLatitude;
    }

    public double getLongitude()
    {
        return mLongitude;
    }

    public float getAccuracy()
    {
        return mAccuracy;
    }

    public long getTime()
    {
        return mTime;
    }

    @Override
    public String toString()
    {
        return String.format("GeoLocation[%f,%f +/-%.0fm @%d]", mLatitude, mLongitude, mAccuracy, mTime);
    }
}
