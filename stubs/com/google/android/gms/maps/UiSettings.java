/*
 * Stand-in for Google Play services maps' UiSettings: keeps whether the my-location button shows.
 * Not the maker's code.
 */
package com.google.android.gms.maps;

public final class UiSettings
{
    private boolean mMyLocationButtonEnabled = true;

    UiSettings()
    {
    }

    public void setMyLocationButtonEnabled(boolean pEnabled)
    {
        mMyLocationButtonEnabled = pEnabled;
    }

    public boolean isMyLocationButtonEnabled()
    {
        return mMyLocationButtonEnabled;
    }
}
