/*
 * Stand-in for Google Play services maps' LatLngBounds: a south-west and a north-east corner. Not
 * the maker's code.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds
{
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng pSouthwest, LatLng pNortheast)
    {
        southwest = pSouthwest;
        northeast = pNortheast;
    }

    @Override
    public String toString()
    {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }
}
