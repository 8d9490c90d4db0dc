/*
 * Stand-in for Google Play services maps' Marker: a marker kept by a GoogleMap, with its id
 * ("m0", "m1", ... per map), position, title, snippet, icon and info-window state. remove() takes
 * it off its map (the map drops removed markers). Not the maker's code.
 */
package com.google.android.gms.maps.model;

public final class Marker
{
    private final String mId;
    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private BitmapDescriptor mIcon;
    private boolean mInfoWindowShown;
    private boolean mRemoved;

    public Marker(String pId, MarkerOptions pOptions)
    {
        mId = pId;
        mPosition = pOptions.getPosition();
        mTitle = pOptions.getTitle();
        mSnippet = pOptions.getSnippet();
        mIcon = pOptions.getIcon();
    }

    public String getId()
    {
        return mId;
    }

    public LatLng getPosition()
    {
        return mPosition;
    }

    public void setPosition(LatLng pPosition)
    {
        mPosition = pPosition;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle(String pTitle)
    {
        mTitle = pTitle;
    }

    public String getSnippet()
    {
        return mSnippet;
    }

    public void setSnippet(String pSnippet)
    {
        mSnippet = pSnippet;
    }

    public BitmapDescriptor getIcon()
    {
        return mIcon;
    }

    public void showInfoWindow()
    {
        mInfoWindowShown = true;
    }

    public void hideInfoWindow()
    {
        mInfoWindowShown = false;
    }

    public boolean isInfoWindowShown()
    {
        return mInfoWindowShown;
    }

    public void remove()
    {
        mInfoWindowShown = false;
        mRemoved = true;
    }

    public boolean isRemoved()
    {
        return mRemoved;
    }

    @Override
    public String toString()
    {
        return "Marker{" + mId + ", " + mTitle + ", " + mPosition + "}";
    }
}
