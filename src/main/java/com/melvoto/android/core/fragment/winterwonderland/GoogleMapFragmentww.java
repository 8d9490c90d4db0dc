/*
 * Shows a satellite map with an image overlay and one marker per feed entry, with a spinner that
 * filters the entries by category. A spinner choice stores a category in mEventsSortedBy and
 * restarts a CursorLoader. getFeedSelectionColumns turns that category into the provider's
 * selection, and onLoadFinished copies each row's json column into an AsyncTask. The task parses
 * the rows with Gson, then on the UI thread replaces the markers and rebuilds the marker-id to
 * object-id map that the info-window click uses to open DetailActivity. Separately, onResume and
 * onPause switch the map feed manager and a local broadcast receiver on and off, and feed events
 * drive a Handler that schedules refresh requests.
 */
package com.melvoto.android.core.fragment.winterwonderland;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.util.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.winterwonderland.DetailActivity;
import com.melvoto.android.core.bll.AdManager;
import com.melvoto.android.core.bll.FeedManager;
import com.melvoto.android.core.bll.cuisine.MapFeedManager;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.interfaces.LoadStatus;
import com.melvoto.android.core.provider.ListProvider;
import com.melvoto.android.core.sal.feed.BusinessFeedBlock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The fragment is its own LoaderCallbacks, so every restartLoader call in the spinner listener
 * passes this instance, and onCreateLoader, onLoadFinished and onLoaderReset all run here.
 */
public class GoogleMapFragmentww extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The category strings play two roles: getFeedSelectionColumns maps each one to a
     * feed_sort_number_1 value from 1 to 5, and the spinner listener compares them with each
     * marker's snippet, which addMapMarker sets to the block's category. The selection side uses
     * equalsIgnoreCase, but the snippet comparisons use case-sensitive equals.
     */
    public static final String ATTRACTIONS = "Attractions";
    public static final String FOODANDDRINK = "Food and Drink";
    public static final String BOXOFFICE = "Box Offices";
    public static final String CASHPOINTS = "Cash Points";
    public static final String TOILET = "Toilets";
    /**
     * ALL makes getFeedSelectionColumns select the whole Generic_1 group, and SELECT gives a null
     * selection. The spinner's position 1 assigns the literal "all", which is the same text as
     * ALL.
     */
    public static final String ALL = "all";
    public static final String SELECT = "select";

    /**
     * Holds the savedInstanceState passed to onActivityCreated; it is null on a first launch.
     */
    Bundle _bundle;
    /**
     * mLogTag is final, so this constructor is the only place it can be assigned, and every Logger
     * call in the class uses it.
     */
    public GoogleMapFragmentww() {
        mLogTag = "GOOGLE_MAP";
    }

    /**
     * Returns the shared MapFeedManager instance; onCreate stores it in mFeedManager, which the
     * lifecycle methods, receiver and handler then use.
     */
    public MapFeedManager getMapFeedManager() {
        return MapFeedManager.getInstance();
    }
    /**
     * scheduleAutoRefresh passes this value to sendMessageDelayed, so the Handler treats it as a
     * delay in milliseconds.
     */
    protected int getFeedAutoRefreshInterval() {
        return Config.Instance.getConfigIntVal(ConfigValue.FeedAutoRefreshInterval);
    }
    private final String mLogTag;
    /**
     * Only checked for null in updateMap, which then moves the camera to its own fixed coordinate
     * rather than to this value.
     */
    private LatLng _latLng;
    private GoogleMap _map;
    /**
     * Zero means no zoom has been set, and updateMap then skips the zoom animation.
     */
    private int _zoom = 0;
    /**
     * These are boxed so that null can mean "no saved coordinates". They are set together from
     * saved state, and a null check on them controls both markerDirection and the spinner
     * preselection.
     */
    Double latAc,longAc;
    private String mEventsSortedBy;
    private Spinner mSpinner;
    /**
     * Boxed Boolean that onActivityCreated unboxes with !mapActivity. It must therefore be set by
     * onCreateView or by the saved-state branch first, because unboxing null throws and the
     * surrounding catch would end the setup.
     */
    Boolean mapActivity;
    /**
     * ukDirection is the default camera target. markerDirection is the restored position, and
     * addMapMarker opens the info window of any marker placed exactly there.
     */
    LatLng ukDirection,markerDirection;
    private Marker myMarker;
    /**
     * Maps a Marker id string to the object id taken from that block's reference ids. It is
     * rebuilt in onPostExecute and read by the info-window click listener.
     */
    HashMap<String,Integer> mapIdsFinal;
    /**
     * Distinct object ids from mapIdsFinal, in HashSet iteration order. DetailActivity receives
     * the whole array as "data" and the clicked entry's position in it as "data2".
     */
    private int[] mObjectIDArr;
    /**
     * Result of the most recent parse; entries that failed to parse are null.
     */
    BusinessFeedBlock[] businessFeedBlocks;
    private int objectId;

    MapFeedManager mFeedManager;
    /**
     * Registered in onResume and unregistered in onPause, so feed broadcasts reach it only while
     * the fragment is resumed.
     */
    private FeedReceiver mFeedReceiver;
    /**
     * Rebuilt on every drawOnMap call, which also clears the map first, so only one overlay is
     * ever added per draw.
     */
    GroundOverlayOptions groundOption;
    /**
     * Markers placed by the last completed load. The category filters remove markers from the map
     * but leave them in this list; onPostExecute removes them all again and clears the list before
     * adding new ones.
     */
    private ArrayList<Marker> addMarker;

    /**
     * The manager, receiver and handler are created here because onResume needs all three, and
     * onCreate runs before onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mFeedManager = getMapFeedManager();
        mFeedReceiver = new FeedReceiver();
        mRefreshHandler = new RefreshHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Finds the child SupportMapFragment declared in the layout. Any failure, such as a
        // missing fragment, is logged, and the inflated view is still returned so the fragment can
        // show.
        View view = inflater.inflate(R.layout.fragment_google_map, container, false);
        try {
            FragmentManager fm = getChildFragmentManager();
            _map = ((SupportMapFragment) fm.findFragmentById(R.id.mapFragment)).getMap();
            // Default to the plain overview; onActivityCreated switches this to true only when
            // saved state holds coordinates.
            mapActivity=false;
        }
        catch(Exception e) {
            Logger.logException(mLogTag, e);
            Logger.e(mLogTag, "Exception instantiating google map.");
        }
        return view;
    }

    /*
    * Initialise the map
    * */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
       
        View rootView = getView();
        FragmentManager fm = getChildFragmentManager();
        // Reads the map again from the child fragment, replacing the value found in onCreateView.
        _map = ((SupportMapFragment) fm.findFragmentById(R.id.mapFragment)).getMap();
        _bundle = savedInstanceState;
        // Bundle.getDouble gives 0.0 for a missing key, so only saved state holding both keys
        // sets the coordinates and switches to the zoomed-in marker view.
        if(null !=_bundle && _bundle.containsKey("lat") && _bundle.containsKey("long")){
            latAc=_bundle.getDouble("lat");
            longAc=_bundle.getDouble("long");
            _bundle.getString("name");
            _bundle.getInt("id");
            mapActivity=true;
        }
      // Any exception in this block, such as a null map, ends setup and is logged. Later steps, such
      // as the spinner listener and the info window listener, are then not installed.
      try {
            // Satellite is the starting map type. Because onResume runs after this, updateMap can
            // switch to the normal type when a location has been set.
            _map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
           
            // Fixed default target for the camera when no coordinates were restored.
            ukDirection = new LatLng(51.5072,- 0.15913);
          if(null!=latAc&&null!=longAc)
            markerDirection = new LatLng(latAc,longAc);

          // Default view at zoom 15 with a bearing of 70 degrees. The restored branch below uses
          // zoom 17, centred on markerDirection, which is non-null there because mapActivity is
          // only true when both coordinates were read.
          CameraPosition cameraPosition = new CameraPosition.Builder().zoom(15).bearing(70).target(ukDirection).build();
          if(!mapActivity)
           _map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
           else {
            CameraPosition cameraPosition1 = new CameraPosition.Builder().zoom(17).bearing(70).target(markerDirection).build();
            _map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition1));
          }
            // The filter row and the spinner are looked up in the fragment's own view, which is
            // only available from onCreateView onwards, so this step cannot move earlier.
            LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.eventTypeFilter);
            mSpinner = (Spinner) rootView.findViewById(R.id.event_filter_spinner);
            // On Lollipop and later the tint is applied to the background in place. Older versions
            // mutate the drawable first, so the tint does not spread to other views that share its
            // constant state, and then set it back with whichever setter that API level offers.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                mSpinner.getBackground().setColorFilter(getResources().getColor(R.color.event_schedule_feed_list_spinner_drop_down_arrow_color), PorterDuff.Mode.SRC_ATOP);
            } else {
                Drawable d = mSpinner.getBackground().mutate();
                d.setColorFilter(getResources().getColor(R.color.event_schedule_feed_list_spinner_drop_down_arrow_color), PorterDuff.Mode.SRC_ATOP);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    mSpinner.setBackground(d);
                else
                    mSpinner.setBackgroundDrawable(d); // Using deprecated method to support backwards compatibility
            }
            mSpinner.setVisibility(View.VISIBLE);
            ll.setVisibility(View.VISIBLE);
            // Labels come from a string-array resource. The listener below acts on positions 0 to
            // 6, so the array order must match: select, all, then the five categories in the order
            // of the constants.
            MySpinnerAdapter adapter = new MySpinnerAdapter(getActivity(),android.R.layout.simple_spinner_item, Arrays.asList(getResources().getStringArray(R.array.event_schedule_type_filter)));
            mSpinner.setAdapter(adapter);
            if(null != latAc && null!=longAc)
            {
                // With restored coordinates the spinner starts on position 1, which loads every
                // entry. That lets addMapMarker find the marker at markerDirection and open its
                // info window.
                mSpinner.setSelection(1);
            }

            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    boolean allBeenSelected = false;
                   // Position 0 only takes the markers off the map and does not restart the
                   // loader, so the map stays empty until another category is chosen.
                   if(position==0)
                   {
                       mEventsSortedBy=SELECT;
                       if(null != addMarker)
                       {
                           for(Marker markerNew : addMarker) {
                               markerNew.remove();
                           }
                       }
                   }
                 else if(position==1)
                  {

                      // Position 1 loads every entry of the group. The load replaces the markers
                      // shown before.
                      mEventsSortedBy="all";
                      getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), null, GoogleMapFragmentww.this);
                  }
                 else if(position==2)
                   {
                       // Removes at once every marker whose snippet is null or another category,
                       // then reloads with the Attractions selection. For example, a "Toilets"
                       // marker disappears immediately, while an "Attractions" marker stays until
                       // onPostExecute replaces all the markers.
                       mEventsSortedBy=ATTRACTIONS;
                       if(null != addMarker)
                       {
                           for(Marker markerNew : addMarker) {
                               if(markerNew.getSnippet()==null
                                       ||markerNew.getSnippet().equals(FOODANDDRINK)||markerNew.getSnippet().equals(BOXOFFICE)
                                       ||markerNew.getSnippet().equals(CASHPOINTS)||markerNew.getSnippet().equals(TOILET))
                               {
                                   markerNew.remove();
                               }
                           }
                           if(!allBeenSelected)
                               getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), null, GoogleMapFragmentww.this);
                       }

                       else
                           getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), null, GoogleMapFragmentww.this);
                   }

                    else if(position==3)
                   {
                       // Same pattern as position 2, keeping only "Food and Drink" markers and
                       // reloading with feed_sort_number_1 = 2.
                       mEventsSortedBy=FOODANDDRINK;
                       if(null != addMarker)
                       {
                           for(Marker markerNew : addMarker) {
                               if(markerNew.getSnippet()==null
                                       ||markerNew.getSnippet().equals(ATTRACTIONS)||markerNew.getSnippet().equals(BOXOFFICE)
                                       ||markerNew.getSnippet().equals(CASHPOINTS)||markerNew.getSnippet().equals(TOILET))
                               {
                                   markerNew.remove();
                               }
                           }
                           if(!allBeenSelected)
                               getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), null, GoogleMapFragmentww.this);
                       }

                       else
                           getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), null, GoogleMapFragmentww.this);
                   }

                   else  if(position==4)
                   {
                       // Same pattern, keeping "Box Offices" markers and reloading with
                       // feed_sort_number_1 = 3.
                       mEventsSortedBy=BOXOFFICE;
                       if(null != addMarker)
                       {
                           for(Marker markerNew : addMarker) {
                               if(markerNew.getSnippet()==null
                                       ||markerNew.getSnippet().equals(ATTRACTIONS)||markerNew.getSnippet().equals(FOODANDDRINK)
                                       ||markerNew.getSnippet().equals(CASHPOINTS)||markerNew.getSnippet().equals(TOILET))
                               {
                                   markerNew.remove();
                               }
                           }
                           if(!allBeenSelected)
                               getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), null, GoogleMapFragmentww.this);
                       }

                       else
                           getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), null, GoogleMapFragmentww.this);
                   }
                   else  if(position==5)
                   {
                       // Same pattern, keeping "Cash Points" markers and reloading with
                       // feed_sort_number_1 = 4.
                       mEventsSortedBy=CASHPOINTS;
                       if(null != addMarker)
                       {
                           for(Marker markerNew : addMarker) {
                               if(markerNew.getSnippet()==null
                                       ||markerNew.getSnippet().equals(ATTRACTIONS)||markerNew.getSnippet().equals(FOODANDDRINK)
                                       ||markerNew.getSnippet().equals(BOXOFFICE)||markerNew.getSnippet().equals(TOILET))
                               {
                                   markerNew.remove();
                               }
                           }
                           if(!allBeenSelected)
                               getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), null, GoogleMapFragmentww.this);
                       }

                       else
                           getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), null, GoogleMapFragmentww.this);
                   }
                   else  if(position==6)
                   {
                       // Same pattern, keeping "Toilets" markers and reloading with
                       // feed_sort_number_1 = 5.
                       mEventsSortedBy=TOILET;
                       if(null != addMarker)
                       {
                           for(Marker markerNew : addMarker) {
                               if(markerNew.getSnippet()==null
                                       ||markerNew.getSnippet().equals(ATTRACTIONS)||markerNew.getSnippet().equals(FOODANDDRINK)
                                       ||markerNew.getSnippet().equals(BOXOFFICE)||markerNew.getSnippet().equals(CASHPOINTS))
                               {
                                   markerNew.remove();
                               }
                           }
                           if(!allBeenSelected)
                               getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), null, GoogleMapFragmentww.this);
                       }

                       else
                           getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), null, GoogleMapFragmentww.this);
                   }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // The my-location layer needs location permission; a SecurityException here is caught
            // below, and in that case the info-window listener is not installed.
            _map.setMyLocationEnabled(true);
            // On a tap, the marker's id is looked up in mapIdsFinal, and DetailActivity receives
            // the full id array together with the index of this marker's object id in it.
            _map.setOnInfoWindowClickListener( new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    myMarker =marker;
                    Set<String> markerIds = mapIdsFinal.keySet();
                    for(String id:markerIds){
                        // Marker ids are strings, so the comparison is a string equality against
                        // each key; at most one key matches a given marker.
                        if(myMarker.getId().equals(String.valueOf(id))) {
                            Intent intent = new Intent(getActivity(), DetailActivity.class);
                            intent.putExtra("data", mObjectIDArr);
                            intent.putExtra("data2", getIndex(mapIdsFinal.get(id), mObjectIDArr));
                            startActivity(intent);
                        }
                    }
                }

            });

        }
        catch(Exception ex) {
            Logger.logException(mLogTag, ex);
            Logger.e(mLogTag, "Exception setting up google map.");
        }
    }
    /**
     * Linear search that returns the first position holding element, or -1 when it is absent. For
     * example, element 9 in {7, 3, 9, 9} gives 2.
     */
    public int getIndex(int element, int[] arr){
        int index = -1;
        int i = 0;
        while(i < arr.length){
            if(arr[i] == element){
                index = i;
                break;
            }
            i++;
        }
        return index;
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Activating the manager, posting the forced-refresh message and registering the receiver all
     * happen before the Play Services check, so feed work runs even when the map cannot be shown.
     */
    @Override
    public void onResume() {
        
        mFeedManager.activate();
       
        scheduleImmediateNudge();
        registerReceivers();

        super.onResume();

        // Any result other than SUCCESS shows the Play Services error dialog with request code 0,
        // and the map is neither moved nor drawn.
        int retCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if(retCode == ConnectionResult.SUCCESS) { //Only enable map if Google Play Services exists.
            // updateMap moves the camera first, then drawOnMap clears the map and adds the
            // overlay. The clear also removes the markers of any earlier load.
            updateMap();
            drawOnMap();
        }
        else {
            Logger.d(mLogTag, String.format("Google player services not available. Return code:%d", retCode));
            GooglePlayServicesUtil.getErrorDialog(retCode, getActivity(), 0).show();
        }
    }

    /**
     * Undoes onResume in reverse: the manager is deactivated and the receiver unregistered before
     * the superclass pause.
     */
    @Override
    public void onPause() {
        mFeedManager.deActivate();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFeedReceiver);
        super.onPause();
    }
    /** Nudge the feed manager that we have refreshed the view and
     * want new content */
    private void scheduleImmediateNudge() {
        // what = 0 falls into the handler's default branch, which calls forceRefresh. The message
        // goes through the Handler's queue on the thread that created it, rather than being
        // handled inside onResume.
        Message msg = new Message();
        msg.what = 0;
        mRefreshHandler.sendMessage(msg);
    }


    /**
     * Redraws the static layer. It does nothing without a map, and otherwise wipes every marker
     * and overlay before adding the image overlay again.
     */
    public void drawOnMap(){

        if (_map == null) {
            return;
        }

        _map.clear();
        BitmapFactory.Options dimensions = new BitmapFactory.Options();
        dimensions.inJustDecodeBounds = true;
        System.gc();
        // The overlay image comes from a drawable resource, loaded through the Maps descriptor
        // factory.
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_small);
        LatLng soughWest = new LatLng(51.504276,-0.159620);
        LatLng northEast = new LatLng(51.509059,-0.156428);
        groundOption = new GroundOverlayOptions();
        LatLngBounds latLngBounds = new LatLngBounds(soughWest,northEast);
        LatLng upper1 = new LatLng(51.507701,-0.158390);
        LatLng upper2 = new LatLng(51.507611,-0.157411);
        // With the default centre anchor, the overlay is centred on upper2 and is 600 metres wide
        // and 800 metres tall, as GroundOverlayOptions measures width and height in metres.
        groundOption.position(upper2,600,800);
        // The my-location layer stays enabled from onActivityCreated, but its button is hidden.
        _map.getUiSettings().setMyLocationButtonEnabled(false);
        groundOption.image(bitmap);
        _map.addGroundOverlay(groundOption);


    }
    /**
     * Set the lat/long value to be centred on the map
     * @param latLng
     */
    public void setMapLocation(LatLng latLng) {
        // Stored only; it takes effect when updateMap next runs, which onResume triggers.
        _latLng = latLng;
    }

    /**
     * Set the map zoom level
     * @param zoom
     */
    public void setZoom(int zoom) {
        // A value of 0 turns off the zoom animation in updateMap.
        _zoom = zoom;
    }

    /**
     * Runs only when both a map and a location are present. It switches to the normal map type,
     * jumps straight to a fixed centre, and then animates to _zoom if one is set. Failures are
     * logged without the exception.
     */
    public void updateMap() {

        try {
            if(_map != null && _latLng != null){
                _map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                LatLng soughWest = new LatLng(51.504635,-0.160653);
                CameraUpdate center = CameraUpdateFactory.newLatLng(soughWest);
                _map.moveCamera(center);
                if (_zoom != 0) {
                    CameraUpdate zoom = CameraUpdateFactory.zoomTo(_zoom);
                    _map.animateCamera(zoom);
                }
            }
        }
        catch(Exception ex) {
            Logger.e(mLogTag, "Exception loading google map.");
        }
    }

    /**
     * Adds a drop-pin marker and stores the category as its snippet, which the spinner filters
     * compare against. It returns null when there is no map.
     */
    public Marker addMapMarker(LatLng latLng, String title, String category1) {
        if(_map != null) {
            MarkerOptions options = new MarkerOptions();
           options.position(latLng);
            options.title(title);
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_droppin));
            this.myMarker = _map.addMarker(options);
            this.myMarker.setSnippet(category1);
            // LatLng equality compares exact coordinates, so only a marker placed at precisely the
            // restored position opens its info window; a null markerDirection matches nothing.
            if(this.myMarker.getPosition().equals(markerDirection))
                this.myMarker.showInfoWindow();
            return this.myMarker;
        }
        else {
            return null;
        }
    }

    /**
     * Every restartLoader call uses this one id, so each new query replaces the previous loader
     * instead of running beside it.
     */
    public int getLoaderId() {
        return StatsBaseFragment.LoaderID.Designer.getValue();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Delegates to createLoader so the query can be changed by overriding a single method.
        return createLoader(id, args);
    }
    /**
     * The selection is computed when the loader is created, which is why the spinner listener sets
     * mEventsSortedBy before calling restartLoader. No sort order is passed, so rows arrive in the
     * provider's default order.
     */
    protected Loader<Cursor> createLoader(int loaderId, Bundle args) {
        return new CursorLoader(getActivity(), ListProvider.getContentUri(),
                getFeedProjectionColumns(), getFeedSelectionColumns(),
                getFeedSelectionArgs(), null);
    }

    /**
     * Builds the selection from mEventsSortedBy. For example, FOODANDDRINK gives "group_type =
     * <Generic_1 value> AND feed_sort_number_1 = 2", and SELECT gives null, which leaves the query
     * unfiltered by this clause.
     */
    protected String getFeedSelectionColumns() {
        String selection = "";
        // A load started before any spinner choice is treated as SELECT.
        if(mEventsSortedBy==null)
            mEventsSortedBy="select";
        if(mEventsSortedBy.equalsIgnoreCase(ALL)){
            selection = "group_type = " + FeedManager.FeedGroupType.Generic_1.getValue();

        }
        else if(mEventsSortedBy.equalsIgnoreCase(ATTRACTIONS)){
            selection = "group_type = " + FeedManager.FeedGroupType.Generic_1.getValue() + " AND " +
                    "feed_sort_number_1 = 1";

        }
        else if(mEventsSortedBy.equalsIgnoreCase(FOODANDDRINK)){
            selection = "group_type = " + FeedManager.FeedGroupType.Generic_1.getValue() + " AND " +
                    "feed_sort_number_1 = 2";

        }
        else if(mEventsSortedBy.equalsIgnoreCase(BOXOFFICE)){
            selection = "group_type = " + FeedManager.FeedGroupType.Generic_1.getValue() + " AND " +
                    "feed_sort_number_1 = 3";

        }
        else if(mEventsSortedBy.equalsIgnoreCase(CASHPOINTS)){
            selection = "group_type = " + FeedManager.FeedGroupType.Generic_1.getValue() + " AND " +
                    "feed_sort_number_1 = 4";

        }
        else if(mEventsSortedBy.equalsIgnoreCase(TOILET)){
            selection = "group_type = " + FeedManager.FeedGroupType.Generic_1.getValue() + " AND " +
                    "feed_sort_number_1 = 5";

        }
        else if(mEventsSortedBy.equalsIgnoreCase(SELECT)){
            selection = null;
        }

        return selection;
    }
    protected String[] getFeedProjectionColumns() {
        return new String[] {"_id",
                "model_def_id",
                "json",
                "feed_sort_text_1",
                "feed_sort_text_2",
                "feed_sort_number_1",
                "group_type"};
    }
    /**
     * No arguments are needed, because the only values in the selection are enum and constant
     * numbers placed directly into the string.
     */
    protected String[] getFeedSelectionArgs() {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null cursor is logged and the map is left unchanged.
        if(cursor == null) {
            Logger.d(mLogTag, "Error - cursor is null. Please check the SQL Query.");
        }
        else {

            // The array is sized by row count and filled in cursor order. An empty cursor gives a
            // zero-length array, which the parser turns into null, so the markers from the
            // previous load stay in place.
            String[] jsonArr = new String[cursor.getCount()];
            if (cursor.moveToFirst()) {
                int i = 0;
                do {
                    jsonArr[i++] = cursor.getString(cursor.getColumnIndex("json"));
                } while (cursor.moveToNext());
            }

            // Only json strings are handed on, so the cursor is not used after this method
            // returns.
            updateListWithNewData(jsonArr);
        }
    }
    /**
     * Nothing needs releasing here, because onLoadFinished copies the strings out and keeps no
     * reference to the cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
    /**
     * New content clears the updating flag and asks the manager to continue its auto-refresh
     * cycle.
     */
    protected void onNewFeedContent() {
        mFeedUpdating = false;
        //Start the auto refresh process
        mFeedManager.autoRefresh();
    }
    /**
     * Errors and each kind of completed update clear both flags. The receiver then hides the
     * progress indicator and schedules the next auto refresh.
     */
    protected void onFeedUpdateError() {
        mFeedUpdating = false;
        mNewContent = false;
    }

    protected void onBackgroundFeedUpdateComplete() {
        mFeedUpdating = false;
        mNewContent = false;
    }
    protected void onManualFeedUpdateComplete() {
        mFeedUpdating = false;
        mNewContent = false;
    }
    protected void onInvalidateFeedUpdateComplete() {
        mFeedUpdating = false;
        mNewContent = false;
    }

    /**
     * Page completion clears only the updating flag and leaves mNewContent as it was.
     */
    protected void onPageFeedUpdateComplete() {
        mFeedUpdating = false;
    }
    /**
     * Mirrors the manager's own status, so a FEED_ACTION_UPDATING broadcast arriving after loading
     * has finished sets the flag to false.
     */
    protected void onFeedUpdating() {
        if(mFeedManager.getStatus()== LoadStatus.Loading){

            mFeedUpdating = true;
        }
        else
            mFeedUpdating = false;
    }
    
    /**
     * Keeps at most one what = 1 message pending by removing any earlier one before posting. For
     * example, with an interval of 60000, each idle feed event restarts a 60-second countdown to
     * refreshFeedInfo.
     */
    private void scheduleAutoRefresh() {
        Message msg = new Message();
        msg.what = 1;
        int schedule = getFeedAutoRefreshInterval();
        if (mRefreshHandler.hasMessages(msg.what)) {
            mRefreshHandler.removeMessages(msg.what);
        }
        mRefreshHandler.sendMessageDelayed(msg, schedule);
    }
     /**
      * Registers with LocalBroadcastManager, so only broadcasts sent inside this app process
      * arrive.
      */
     private void registerReceivers() {
        IntentFilter intents = new IntentFilter();
        intents.addAction(FeedManager.FEED_ACTION_NEWCONTENT);
        intents.addAction(FeedManager.FEED_ACTION_UPDATE_ERROR);
        intents.addAction(FeedManager.FEED_ACTION_UPDATE_FINISHED_BACKGROUND);
        intents.addAction(FeedManager.FEED_ACTION_UPDATE_FINISHED_MANUAL);
        intents.addAction(FeedManager.FEED_ACTION_UPDATE_FINISHED_INVALIDATE);
        intents.addAction(FeedManager.FEED_ACTION_UPDATE_FINISHED_NEXTPAGE);
        intents.addAction(FeedManager.FEED_ACTION_UPDATING);
        // The two ad actions match none of the dispatch branches, but they still refresh the
        // progress indicator and the menu and can schedule an auto refresh.
        intents.addAction(AdManager.ROTATE_IN_FEED_AD);
        intents.addAction(AdManager.ADS_UPDATED);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFeedReceiver, intents);
    }
    /**
     * Sends each feed action to its handler method, then updates the activity from the resulting
     * mFeedUpdating value.
     */
    private class FeedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (FeedManager.FEED_ACTION_NEWCONTENT.equals(action)) {
                onNewFeedContent();
            } else if (FeedManager.FEED_ACTION_UPDATE_ERROR.equals(action)) {
                onFeedUpdateError();
            } else if (FeedManager.FEED_ACTION_UPDATE_FINISHED_BACKGROUND.equals(action)) {
                onBackgroundFeedUpdateComplete();
            } else if (FeedManager.FEED_ACTION_UPDATE_FINISHED_MANUAL.equals(action)) {
                onManualFeedUpdateComplete();
            } else if (FeedManager.FEED_ACTION_UPDATE_FINISHED_INVALIDATE.equals(action)) {
                onInvalidateFeedUpdateComplete();
            } else if (FeedManager.FEED_ACTION_UPDATE_FINISHED_NEXTPAGE.equals(action)) {
                onPageFeedUpdateComplete();
            } else if (FeedManager.FEED_ACTION_UPDATING.equals(action)) {
                onFeedUpdating();
            }
            // The activity can be null if a broadcast arrives while the fragment is detached, so
            // the UI update is skipped in that case.
            FragmentActivity act = getActivity();
            if (act != null) {
                act.setProgressBarIndeterminateVisibility(mFeedUpdating);
                act.supportInvalidateOptionsMenu();
            }
            // While an update is running, no refresh is scheduled; the next event that clears the
            // flag schedules it instead.
            if (!mFeedUpdating)
                scheduleAutoRefresh();
        }
    }
    /**
     * True only after an updating broadcast that found the manager in the Loading status, and
     * false again after any completion or error broadcast.
     */
    private boolean mFeedUpdating;
    private boolean mNewContent;
    /**
     * Created in onCreate with no looper argument, so it handles messages on the thread that
     * created the fragment. Both message kinds come from this class: what 1 from
     * scheduleAutoRefresh and what 0 from scheduleImmediateNudge.
     */
    class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    //The time has come to check the feed manager
                    //to see if an auto refresh is due or not.
                    mFeedManager.refreshFeedInfo();
                    break;
                default:
                    //Force a new feed request since we have moved into a new
                    //feed view
                    mFeedManager.forceRefresh();
                    break;
            }
            super.handleMessage(msg);
        }

    }
    private RefreshHandler mRefreshHandler;
    /**
     * Parsing runs in doInBackground, off the UI thread. onPostExecute runs on the UI thread,
     * where touching Marker and GoogleMap objects is allowed.
     */
    private void updateListWithNewData(final String[] jsonArr)
    {
        new AsyncTask<Integer, Integer, BusinessFeedBlock[]>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected BusinessFeedBlock[] doInBackground(Integer... params) {

                BusinessFeedBlock[] newData;
                // Null or empty input gives a null result, and onPostExecute then leaves the
                // existing markers alone.
                if (jsonArr == null || jsonArr.length == 0)
                    newData = null;
                else {

                    newData = new BusinessFeedBlock[jsonArr.length];
                    for (int i = 0; i < jsonArr.length; i++) {
                        try {
                            // A row with malformed JSON is logged and left null in newData, and
                            // the remaining rows are still parsed.
                            newData[i] = createModelFromJson(jsonArr[i]);
                        } catch (JsonSyntaxException jse) {
                            Logger.logException(mLogTag, jse);
                        }
                    }
                }
                return newData;
            }

            @Override
            protected void onPostExecute(BusinessFeedBlock[] newData) {
                // The new result replaces the old one even when it is null, but markers are only
                // rebuilt for a non-null result.
                businessFeedBlocks = newData;
                if (businessFeedBlocks != null) {
                   ArrayList<Marker> addMarkers = new ArrayList<>();

                    HashMap<String,Integer> mapIds = new HashMap<>();

                    // Every marker from the previous load is taken off the map and the list is
                    // emptied before the new markers are added, so the list always holds exactly
                    // the markers of the latest load.
                    if(addMarker==null)
                        addMarker = new ArrayList<>();
                    for(Marker oldMarker : addMarker)
                        oldMarker.remove();
                    addMarker.clear();
                    Set<Integer> mapSet = new HashSet<>();
                    for(int j=0;j<businessFeedBlocks.length;j++)
                    {
                        // Unparsed blocks and blocks with a null or empty latitude or longitude
                        // get no marker and no id mapping.
                        if(businessFeedBlocks[j]!=null
                                &&businessFeedBlocks[j].getLat()!=null
                                &&!businessFeedBlocks[j].getLat().equals("")
                                &&businessFeedBlocks[j].getLongitude()!=null&&!businessFeedBlocks[j].getLongitude().equals("")) {
                           // Latitude and longitude arrive as strings and are parsed into doubles
                           // here.
                           LatLng point =  new LatLng(Double.parseDouble(businessFeedBlocks[j].getLat()),Double.parseDouble(businessFeedBlocks[j].getLongitude()));
                            Marker marker = addMapMarker(point,businessFeedBlocks[j].getTitle(),businessFeedBlocks[j].getCategory());
                            addMarker.add(marker);

                            // The marker's object id is the first entry of the primary reference's
                            // id array, or of the secondary reference's array when the first is
                            // missing. A marker with neither gets no entry, and tapping its info
                            // window starts nothing.
                            if(businessFeedBlocks[j].getReference()!=null&&businessFeedBlocks[j].getReference().getReferenceIDs()!=null)
                                mapIds.put(marker.getId(), businessFeedBlocks[j].getReference().getReferenceIDs()[0]++);
                            else if(businessFeedBlocks[j].getReference2()!=null&&businessFeedBlocks[j].getReference2().getReferenceIDs()!=null)
                                mapIds.put(marker.getId(),businessFeedBlocks[j].getReference2().getReferenceIDs()[0]++);


                        }

                    }


                    // mapIdsFinal is cleared on each load, so it holds only the marker ids of
                    // this load.
                    if(mapIdsFinal==null){
                        mapIdsFinal = new HashMap<>();
                       

                    }

                    // Cleared and refilled on every non-null load rather than reassigned, so the
                    // click listener always reads the same map instance.
                    mapIdsFinal.clear();
                    for (String key : mapIds.keySet()) {
                        mapIdsFinal.put(key, mapIds.get(key));
                        

                    }
                    
                    // Duplicate object ids collapse into one slot. For example, values {12, 12, 5}
                    // give a two-entry array holding 5 and 12 in HashSet order, and getIndex later
                    // finds a tapped marker's id in that order.
                    if(mapIdsFinal!=null&&mapIdsFinal.size()>0)
                    {
                       
                        List<Integer> finalList = new ArrayList<>(mapIdsFinal.values());
                        Set<Integer> finalListSet = new HashSet<>(finalList);
                        mObjectIDArr = new int[finalListSet.size()];
                        int c = 0;
                        for(int x : finalListSet)
                            mObjectIDArr[c++] = x;

                    }

                }
            }
        }.execute(0);
    }
    /**
     * A new Gson is created for each row. Malformed JSON throws JsonSyntaxException, which the
     * caller catches per row, and a null json string makes Gson return null, so that row gets no
     * marker.
     */
    protected BusinessFeedBlock createModelFromJson(String json) throws JsonSyntaxException {
        Gson gson = new Gson();
        return gson.fromJson(json, BusinessFeedBlock.class);
    }

    /**
     * Static, so the adapter keeps no reference to the fragment. The font is loaded once from
     * assets under fonts/ in the constructor; if loading fails, mFont stays null.
     */
    private static class MySpinnerAdapter extends ArrayAdapter<String> {
        Typeface mFont;
          private MySpinnerAdapter(Context context, int resource, List<String> items) {
            super(context, resource, items);
            String fontName = context.getResources().getString(R.string.schedule_event_list_display_filter_font);
            try {
                mFont = Typeface.createFromAsset(getContext().getAssets(), String.format("fonts/%s", fontName));
            }
            catch(Exception ex) {
                Logger.logException(ex);
                Logger.e("Exception creating font for Spinner Adapter");
            }
          }

        @Override
          public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
              try {
                  // The closed spinner view gets the custom font and text colour only when the
                  // font loaded; otherwise it keeps the default style.
                  if (mFont != null) {
                      view.setTypeface(mFont);
                      view.setTextColor(getContext().getResources().getColor(R.color.event_schedule_feed_list_spinner_text_font_color));
                  }
              }
              catch(Exception ex) {
                  Logger.logException(ex);
                  Logger.e("Exception setting custom font for Spinner Adapter");
              }
              return view;
          }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Each drop-down row gets the font, text colour, background colour and padding from
            // resources, applied every time a row is shown so reused views are styled too.
            TextView view = (TextView) super.getDropDownView(position, convertView, parent);
            view.setTypeface(mFont);
            view.setTextColor(getContext().getResources().getColor(R.color.event_schedule_feed_list_spinner_drop_down_text_font_color));
            view.setBackgroundColor(getContext().getResources().getColor(R.color.event_schedule_feed_list_spinner_drop_down_bg_color));
            int verticalPadding = getContext().getResources().getDimensionPixelSize(R.dimen.event_schedule_feed_list_spinner_drop_down_vertical_padding);
            int horizontalPadding = getContext().getResources().getDimensionPixelSize(R.dimen.event_schedule_feed_list_spinner_drop_down_horizontal_padding);
            view.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            return view;
        }

    }
    /**
     * Inner rather than static, because the constructor reads assets through the enclosing
     * fragment's getActivity(); it must therefore be built while the fragment is attached.
     */
    public class DummyTileProvider implements TileProvider {
        /**
         * A dummy tile created once and reused for future getTile requests.
         */
        protected Tile mDummyTile = null;

        /**
         * Creates a DummyTileProvider.  Loads the tile image from the assets
         * directory on instantiation.
         */
        public DummyTileProvider(Context context) {
            InputStream in = null;
            ByteArrayOutputStream buffer = null;
            try {

                // The image is read as a raw asset path, not through the drawable resource system.
                String dummyTileFilename =  "drawable/map_small.png";
                in = getActivity().getResources().getAssets().open(dummyTileFilename);
                buffer = new ByteArrayOutputStream();

                int nRead;
                byte[] data = new byte[2048];

                // Copies the asset into memory in 2048-byte chunks until read returns -1 at end of
                // stream.
                while ((nRead = in.read(data)) != -1) {
                    buffer.write(data, 0, nRead);
                }
                buffer.flush();

                // The tile is declared as 256 by 256 pixels, whatever the actual size of the image
                // bytes.
                mDummyTile = new Tile(256, 256, buffer.toByteArray());
            } catch(IOException e) {
                // Any read failure leaves no tile, so getTile then returns null for every request.
                mDummyTile = null;
            } finally {
                // Both streams are closed on every path, and errors during closing are ignored.
                if(in != null) {
                    try {
                        in.close();
                    } catch(IOException e) {
                        //Error suppressed. Nothing to be done.
                    }
                }
                if(buffer != null) {
                    try {
                        buffer.close();
                    }
                    catch(IOException e) {
                        //Error suppressed. Nothing to be done.
                    }

                }
            }
        }
        /**
         * Returns the same tile for every x, y and zoom request.
         */
        @Override
        public Tile getTile(int x, int y, int zoom) {
            // x, y and zoom are ignored, so the whole tile layer repeats one image.
            return mDummyTile;
        }
    }
}
