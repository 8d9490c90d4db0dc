/*
 * Stand-in for Google Play services maps' BitmapDescriptor: names the image (a drawable resource
 * id) of a marker or overlay. Not the maker's code.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor
{
    private final int mResourceId;

    BitmapDescriptor(int pResourceId)
    {
        mResourceId = pResourceId;
    }

    public int getResourceId()
    {
        return mResourceId;
    }
}
