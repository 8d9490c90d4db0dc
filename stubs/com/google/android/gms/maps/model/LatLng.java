/*
 * Stand-in for Google Play services maps' LatLng: a latitude and a longitude in degrees, equal by
 * value. Not the maker's code.
 */
package com.google.android.gms.maps.model;

public final class LatLng
{
    public final double latitude;
    public final double longitude;

    public LatLng(double pLatitude, double pLongitude)
    {
        latitude = pLatitude;
        longitude = pLongitude;
    }

    @Override
    public boolean equals(Object pOther)
    {
        if (!(pOther instanceof LatLng))
        {
            return false;
        }
        LatLng other = (LatLng) pOther;
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode()
    {
        return 31 * Double.valueOf(latitude).hashCode() + Double.valueOf(longitude).hashCode();
    }

    @Override
    public String toString()
    {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
