/*
 * Shows a map and a list of nearby places, and reacts to the list fragment through its listener
 * methods. A new location moves and zooms the map, and a loaded list of places adds one marker per
 * place. Picking a place opens FacebookStatusActivity with that place's name, id and coordinates.
 * Each map step looks up the map fragment by id again, and logs and stops if it is absent.
 */
package com.melvoto.android.core.activity;

import android.content.Intent;
import android.os.Bundle;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.util.Logger;
import com.google.android.gms.maps.model.LatLng;
import com.melvoto.android.core.R;
import com.melvoto.android.core.fragment.FacebookPlacesOfInterestFragment;
import com.melvoto.android.core.fragment.GoogleMapFragment;

import java.util.List;

public class FacebookPlacesOfInterestActivity extends BaseActivity implements FacebookPlacesOfInterestFragment.FacebookPlacesOfInterestListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithUp(R.layout.activity_facebook_places_of_interest);
    }

    @Override
    public void onNewLocation(double latitude, double longitude) {
        // The raw coordinates are wrapped in a LatLng because the map fragment works only with
        // that type.
        LatLng latLng = new LatLng(latitude, longitude);
        setMapLocation(latLng);
    }

    @Override
    public void onPlacesLoaded(List<FacebookPlacesOfInterestFragment.SynergyPlace> places) {
        // If the layout has no map fragment, the places are dropped after logging and no markers
        // are added.
        GoogleMapFragment map = (GoogleMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        if (map == null) {
            Logger.e("Error - cannot instantiate the fragment hosting the map.");
            return;
        }

        // All markers are added first and the map is redrawn once afterwards, rather than once per
        // place.
        for (FacebookPlacesOfInterestFragment.SynergyPlace place : places) {
            addMapMarker(map, place);
        }

        map.updateMap();
    }

    @Override
    public String getSearchText() {
        // This screen has no search text, so the listener contract gets null.
        return null;
    }

    @Override
    public void onPlaceSelected(String name, String placeId, double latitude, double longitude) {
        // These extra keys must match the ones FacebookStatusActivity reads from its intent: name,
        // placeid, latitude and longitude.
        Intent intent = new Intent(this, FacebookStatusActivity.class);

        Bundle extras = new Bundle();
        extras.putString("name", name);
        extras.putString("placeid", placeId);
        extras.putDouble("latitude", latitude);
        extras.putDouble("longitude", longitude);

        intent.putExtras(extras);
        startActivity(intent);
    }

    private void setMapLocation(LatLng latLng) {
        GoogleMapFragment map = (GoogleMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        if (map == null) {
            Logger.e("Error - cannot instantiate the fragment hosting the map.");
            return;
        }

        map.setMapLocation(latLng);
        // Config key 22 holds the map zoom level
        int zoom = Config.Instance.getConfigIntVal(ConfigValue.CheckinMapZoom);
        // Only a positive zoom is applied. A value of 0 or below leaves the map's current zoom
        // unchanged.
        if (zoom > 0) {
            map.setZoom(zoom);
        }

        // The redraw comes after both the location and the zoom are set, so one update shows both.
        map.updateMap();
    }

    private void addMapMarker(GoogleMapFragment map, FacebookPlacesOfInterestFragment.SynergyPlace placeOfInterest) {
        LatLng latLng = new LatLng(placeOfInterest.getLocation().latitude, placeOfInterest.getLocation().longitude);
        map.addMapMarker(latLng);
    }
}
