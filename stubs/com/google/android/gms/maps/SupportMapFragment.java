/*
 * Stand-in for Google Play services maps' SupportMapFragment: a support Fragment whose view is a
 * plain empty frame and whose getMap() hands out its one GoogleMap (made on first call, so it is
 * there even before the view). Not the maker's code.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment
{
    private GoogleMap mMap;

    public static SupportMapFragment newInstance()
    {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState)
    {
        return new FrameLayout(pInflater.getContext());
    }

    public synchronized GoogleMap getMap()
    {
        if (mMap == null)
        {
            mMap = new GoogleMap();
        }
        return mMap;
    }
}
