/*
 * Stand-in for Google Play services maps' MarkerOptions: position, title, snippet and icon of a
 * marker to add. Not the maker's code.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private BitmapDescriptor mIcon;

    public MarkerOptions position(LatLng pPosition)
    {
        mPosition = pPosition;
        return this;
    }

    public MarkerOptions title(String pTitle)
    {
        mTitle = pTitle;
        return this;
    }

    public MarkerOptions snippet(String pSnippet)
    {
        mSnippet = pSnippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor pIcon)
    {
        mIcon = pIcon;
        return this;
    }

    public LatLng getPosition()
    {
        return mPosition;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getSnippet()
    {
        return mSnippet;
    }

    public BitmapDescriptor getIcon()
    {
        return mIcon;
    }
}
