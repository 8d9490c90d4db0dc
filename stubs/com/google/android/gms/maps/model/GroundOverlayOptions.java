/*
 * Stand-in for Google Play services maps' GroundOverlayOptions: the image of a ground overlay and
 * where it lies (a location with a width and height in metres). Not the maker's code.
 */
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions
{
    private BitmapDescriptor mImage;
    private LatLng mLocation;
    private float mWidth;
    private float mHeight;

    public GroundOverlayOptions image(BitmapDescriptor pImage)
    {
        mImage = pImage;
        return this;
    }

    public GroundOverlayOptions position(LatLng pLocation, float pWidth, float pHeight)
    {
        mLocation = pLocation;
        mWidth = pWidth;
        mHeight = pHeight;
        return this;
    }

    public BitmapDescriptor getImage()
    {
        return mImage;
    }

    public LatLng getLocation()
    {
        return mLocation;
    }

    public float getWidth()
    {
        return mWidth;
    }

    public float getHeight()
    {
        return mHeight;
    }
}
