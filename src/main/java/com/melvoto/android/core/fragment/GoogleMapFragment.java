/*
 * Hosts a child map fragment that opens as a satellite map at a fixed coordinate, with an image
 * overlay on top. onCreateView gets the map, moves the camera there and adds the overlay. Each
 * onResume checks Play services. If they are available, it re-centers on any location given to
 * setMapLocation, applies the zoom from setZoom, and draws the overlay again. Otherwise it shows
 * the platform's error dialog.
 */
package com.melvoto.android.core.fragment;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.symenix.android.base.util.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melvoto.android.core.R;

public class GoogleMapFragment extends Fragment {

	private final String mLogTag =  "GOOGLE_MAP";
	
	/**
	 * Stays null if the setup in onCreateView fails. drawOnMap, updateMap and addMapMarker each
	 * return early when it is null.
	 */
	private GoogleMap _map;
	private LatLng _latLng;
	/**
	 * 0 means updateMap leaves the zoom unchanged.
	 */
	private int _zoom = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_google_map, container, false);
		
		// Any failure is logged, and the view is still returned.
		try {
			
                FragmentManager fm = getChildFragmentManager();
                
                _map = ((SupportMapFragment) fm.findFragmentById(R.id.mapFragment)).getMap();
                _map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                
                
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(51.504276, -0.159620),14);
                _map.moveCamera(cameraUpdate);
        	   _map.setMyLocationEnabled(true);



                drawOnMap();
			
		} catch (Exception e) {
			Logger.logException(mLogTag, e);			
			Logger.e(mLogTag, "Exception instantiating google map.");	
		}

		return view;
	}

	
	
	@Override
	public void onResume() {

		super.onResume();
		
		int retCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

		if (retCode == ConnectionResult.SUCCESS) {
			updateMap();
			drawOnMap();

		}  else {
           
			Logger.d(mLogTag, String.format("Google player services not available. Return code:%d", retCode));
			// Uses request code 0.
			GooglePlayServicesUtil.getErrorDialog(retCode, getActivity(), 0).show();
		}
		
	}

	/**
	 * Each call adds a new overlay; earlier overlays are not removed.
	 */
	public void drawOnMap (){
		
		if (_map == null) {
			return;
		}
		
		BitmapFactory.Options dimensions = new BitmapFactory.Options();
		dimensions.inJustDecodeBounds = true;
		
		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.map_smaller);

		LatLng soughWest = new LatLng(51.504276, -0.159620);
		

		 LatLng northEast = new LatLng(51.509059, -0.156428);
		 
		 LatLng upper = new LatLng(51.508059,-0.156428);
		LatLngBounds box = new LatLngBounds(soughWest,northEast);
				
			
			
				GroundOverlayOptions groundOption = new GroundOverlayOptions();
				// Centers the overlay on upper, 600 meters wide and 500 meters tall.
				groundOption.position(upper, 600, 500);
				groundOption.image(bitmap);
				
				_map.addGroundOverlay(groundOption);	

	
	}
	public void setMapLocation(LatLng latLng) {
		
		_latLng = latLng;
	}

	public void setZoom(int zoom) {
		
		_zoom = zoom;
	}

	public void updateMap() {

		try {
		
			// Does nothing until setMapLocation has supplied a location; the camera centers on it.
			if (_map != null && _latLng != null) {
						
	            // A location set from outside replaces the satellite view that onCreateView chose.
	            _map.setMapType(GoogleMap.MAP_TYPE_NORMAL);	   	  
	            CameraUpdate center =
	                    CameraUpdateFactory.newLatLng(_latLng);
			
	           _map.moveCamera(center);

				// A zoom of 15 from setZoom animates to level 15 after the camera moves.
				if (_zoom != 0) {
					
					CameraUpdate zoom = CameraUpdateFactory.zoomTo(_zoom);            
					_map.animateCamera(zoom);
					
				}
			}
			
		} catch (Exception e) {

			Logger.logException(mLogTag, e);
			Logger.e(mLogTag, "Exception loading google map.");				
		}
	}

	public void addMapMarker(LatLng latLng) {

		// Markers build up with each call; none are removed here.
		if (_map != null) {

			MarkerOptions options = new MarkerOptions();
			options.position(latLng);
		
			_map.addMarker(options);
		}	
		
	}

}
