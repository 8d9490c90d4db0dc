/*
 * Stand-in for Google Play services maps' GoogleMap. Not the maker's code. Nothing is drawn: the
 * map keeps its map type, camera (updates apply at once, animated or not), markers, ground
 * overlays, settings and listeners. A run clicks a marker with clickMarker(title): the app's
 * marker-click listener hears it and, unless it consumes the click, the marker's info window opens
 * and the app's info-window-click listener hears it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GoogleMap
{
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMarkerClickListener
    {
        boolean onMarkerClick(Marker pMarker);
    }

    public interface OnInfoWindowClickListener
    {
        void onInfoWindowClick(Marker pMarker);
    }

    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<GroundOverlay> mGroundOverlays = new ArrayList<GroundOverlay>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private int mNextMarkerId;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;

    GoogleMap()
    {
    }

    public void setMapType(int pMapType)
    {
        mMapType = pMapType;
    }

    public int getMapType()
    {
        return mMapType;
    }

    public void moveCamera(CameraUpdate pUpdate)
    {
        mCameraPosition = pUpdate.applyTo(mCameraPosition);
    }

    public void animateCamera(CameraUpdate pUpdate)
    {
        moveCamera(pUpdate);
    }

    public CameraPosition getCameraPosition()
    {
        return mCameraPosition;
    }

    public void setMyLocationEnabled(boolean pEnabled)
    {
        mMyLocationEnabled = pEnabled;
    }

    public boolean isMyLocationEnabled()
    {
        return mMyLocationEnabled;
    }

    public UiSettings getUiSettings()
    {
        return mUiSettings;
    }

    public Marker addMarker(MarkerOptions pOptions)
    {
        Marker marker = new Marker("m" + mNextMarkerId++, pOptions);
        mMarkers.add(marker);
        return marker;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions pOptions)
    {
        GroundOverlay overlay = new GroundOverlay(pOptions);
        mGroundOverlays.add(overlay);
        return overlay;
    }

    /** Removes every marker and overlay. */
    public void clear()
    {
        for (Marker marker : mMarkers)
        {
            marker.remove();
        }
        mMarkers.clear();
        mGroundOverlays.clear();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener pListener)
    {
        mOnMarkerClickListener = pListener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener pListener)
    {
        mOnInfoWindowClickListener = pListener;
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers()
    {
        for (Iterator<Marker> it = mMarkers.iterator(); it.hasNext(); )
        {
            if (it.next().isRemoved())
            {
                it.remove();
            }
        }
        return new ArrayList<Marker>(mMarkers);
    }

    public List<GroundOverlay> getGroundOverlays()
    {
        return new ArrayList<GroundOverlay>(mGroundOverlays);
    }

    /**
     * Clicks the first marker on the map with this title, as a user would. Returns it, or null
     * when no marker has the title.
     */
    public Marker clickMarker(String pTitle)
    {
        for (Marker marker : getMarkers())
        {
            if (pTitle == null ? marker.getTitle() == null : pTitle.equals(marker.getTitle()))
            {
                if (mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker))
                {
                    return marker;
                }
                marker.showInfoWindow();
                if (mOnInfoWindowClickListener != null)
                {
                    mOnInfoWindowClickListener.onInfoWindowClick(marker);
                }
                return marker;
            }
        }
        return null;
    }
}
