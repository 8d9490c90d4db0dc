/*
 * Stand-in for Google Play services maps' GroundOverlay: an overlay kept by a GoogleMap, made from
 * its options. Not the maker's code.
 */
package com.google.android.gms.maps.model;

public final class GroundOverlay
{
    private final GroundOverlayOptions mOptions;

    public GroundOverlay(GroundOverlayOptions pOptions)
    {
        mOptions = pOptions;
    }

    public BitmapDescriptor getImage()
    {
        return mOptions.getImage();
    }

    public LatLng getPosition()
    {
        return mOptions.getLocation();
    }

    public float getWidth()
    {
        return mOptions.getWidth();
    }

    public float getHeight()
    {
        return mOptions.getHeight();
    }
}
