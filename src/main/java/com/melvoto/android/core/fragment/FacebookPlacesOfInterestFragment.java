/*
 * Drives a place search in stages: onAttach keeps the host as listener, onCreateView binds the
 * list to mPlaces through an ArrayAdapter, and onActivityCreated finds the newest known location
 * and queues a Facebook Login followed by the POI step. When the base class reports the POI step
 * done, searchPlaces queries SocialManager around mLocation. onPlacesFound then refills mPlaces,
 * refreshes the list and status text, and hands the list to the listener. mLocation and mPlaces
 * are the state these steps share, and without a location no search is queued.
 */
package com.melvoto.android.core.fragment;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.maps.model.LatLng;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.bll.SocialManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Facebook places around the device's last known location. After signing in to Facebook
 * with the location permission, it reports the location, searches the places (with the host's
 * search text), lists them and reports them; a tapped place is reported as selected.
 */
public class FacebookPlacesOfInterestFragment extends FacebookBaseFragment implements AdapterView.OnItemClickListener
{
    /**
     * Implemented by the activity that hosts the list.
     */
    public interface FacebookPlacesOfInterestListener
    {
        /**
         * Called with the location the places are searched around.
         */
        void onNewLocation(double latitude, double longitude);

        /**
         * Called with the places found.
         */
        void onPlacesLoaded(List<SynergyPlace> places);

        /**
         * @return the text the places must match; null for any place.
         */
        String getSearchText();

        /**
         * Called when a place is tapped.
         */
        void onPlaceSelected(String name, String placeId, double latitude, double longitude);
    }

    /**
     * A place found by the search.
     */
    public static class SynergyPlace
    {
        private final String mId;
        private final String mName;
        private final String mCategory;
        private final LatLng mLocation;

        public SynergyPlace(String id, String name, String category, LatLng location)
        {
            mId = id;
            mName = name;
            mCategory = category;
            mLocation = location;
        }

        public String getId()
        {
            return mId;
        }

        public String getName()
        {
            return mName;
        }

        public String getCategory()
        {
            return mCategory;
        }

        public LatLng getLocation()
        {
            return mLocation;
        }

        /**
         * ArrayAdapter shows each row through toString, so the place name is the text of its row
         * in the list.
         */
        @Override
        public String toString()
        {
            return mName;
        }
    }

    private final String mLogTag = "FB_PLACES_FRAGMENT";

    /**
     * Search radius in metres, and the most places listed.
     */
    private static final int SEARCH_RADIUS = 1000;
    private static final int MAX_RESULTS = 25;

    /**
     * Null when the host does not implement the interface; every use checks it first, so the list
     * still works without a host listener.
     */
    private FacebookPlacesOfInterestListener mListener;
    /**
     * Also the adapter's backing list: onPlacesFound edits it in place and then notifies the
     * adapter, and the listener receives this same list object.
     */
    private List<SynergyPlace> mPlaces = new ArrayList<SynergyPlace>();
    private ArrayAdapter<SynergyPlace> mAdapter;
    private TextView mStatusView;
    /**
     * Set once in onActivityCreated and read later by searchPlaces as the centre of the search.
     */
    private Location mLocation;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            mListener = (FacebookPlacesOfInterestListener) activity;
        }
        catch (ClassCastException e)
        {
            // mListener stays null here, so the fragment still lists places but reports nothing
            // and searches with no text filter.
            Logger.d(mLogTag, "Hosting activity should implement FacebookPlacesOfInterestListener to receive the places.");
        }
    }

    @Override
    public void onDetach()
    {
        mListener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_facebook_places_of_interest, container, false);

        mStatusView = (TextView) view.findViewById(R.id.placesStatus);
        mAdapter = new ArrayAdapter<SynergyPlace>(getActivity(), android.R.layout.simple_list_item_1, mPlaces);
        ListView list = (ListView) view.findViewById(R.id.placesList);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // When this is null no Facebook operation is started, so the status keeps the unavailable
        // message and the list stays empty.
        mLocation = getLastKnownLocation();
        if (mLocation == null)
        {
            mStatusView.setText(R.string.places_location_unavailable);
        }
        else
        {
            mStatusView.setText(R.string.default_loading_dialog_text);
            if (mListener != null)
                mListener.onNewLocation(mLocation.getLatitude(), mLocation.getLongitude());

            // The search runs once signed in with the location permission.
            setFacebookOperation(SocialManager.FacebookOperation.Login);
            // Login is posted to run only after this method returns, so POI set here becomes its
            // follow-up: after sign-in the location permission is asked, and success of that step
            // calls onFacebookOperationDone with POI.
            setFacebookPendingOperation(SocialManager.FacebookOperation.POI);
        }
    }

    @Override
    protected void onFacebookOperationDone(SocialManager.FacebookOperation operation)
    {
        // Only the POI step starts the search; the report of the Login step that precedes it is
        // ignored.
        if (operation == SocialManager.FacebookOperation.POI)
            searchPlaces();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        SynergyPlace place = mAdapter.getItem(position);
        if (place != null && mListener != null)
        {
            mListener.onPlaceSelected(place.getName(), place.getId(),
                    place.getLocation().latitude, place.getLocation().longitude);
        }
    }

    private void searchPlaces()
    {
        // A null search text means any place around the location.
        String searchText = (mListener == null) ? null : mListener.getSearchText();

        SocialManager.Instance.getPlacesOfInterest(AccessToken.getCurrentAccessToken(), mLocation, SEARCH_RADIUS,
                MAX_RESULTS, searchText, new GraphRequest.GraphJSONArrayCallback()
                {
                    @Override
                    public void onCompleted(JSONArray objects, GraphResponse response)
                    {
                        onPlacesFound(objects, response);
                    }
                });
    }

    private void onPlacesFound(JSONArray objects, GraphResponse response)
    {
        // The answer arrives asynchronously and may come after the fragment has left its activity;
        // it is then dropped.
        if (!isAdded())
            return;

        // Clearing first means an error leaves an empty list rather than the results of an earlier
        // search.
        mPlaces.clear();

        if (response.getError() != null || objects == null)
        {
            Logger.e(mLogTag, "Error searching the places of interest.");
        }
        else
        {
            for (int i = 0; i < objects.length(); i++)
            {
                JSONObject object = objects.optJSONObject(i);
                // Entries that are not objects, or that lack a location object, are skipped, so
                // fewer places than returned can be listed.
                JSONObject location = (object == null) ? null : object.optJSONObject("location");
                if (location != null)
                {
                    // The opt getters return a fallback value instead of throwing when a field is
                    // missing.
                    mPlaces.add(new SynergyPlace(object.optString("id"), object.optString("name"), object.optString("category"),
                            new LatLng(location.optDouble("latitude"), location.optDouble("longitude"))));
                }
            }
        }

        mAdapter.notifyDataSetChanged();
        // The status text shows only when no place is listed, and then always with the none-found
        // text, even after an error.
        mStatusView.setVisibility(mPlaces.isEmpty() ? View.VISIBLE : View.GONE);
        mStatusView.setText(R.string.places_none_found);

        if (mListener != null)
            mListener.onPlacesLoaded(mPlaces);
    }

    /**
     * @return the most recent location known to the device; null when there is none or no
     * permission for it.
     */
    private Location getLastKnownLocation()
    {
        Location best = null;

        // Among the enabled providers the fix with the latest timestamp wins: a GPS fix taken at
        // time 1000 loses to a network fix taken at 2000.
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null)
        {
            for (String provider : locationManager.getProviders(true))
            {
                try
                {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime()))
                        best = location;
                }
                catch (SecurityException e)
                {
                    // A provider without permission is skipped and the loop goes on with the
                    // remaining providers.
                    Logger.d(mLogTag, "No permission for the location of provider " + provider);
                }
            }
        }

        return best;
    }
}
