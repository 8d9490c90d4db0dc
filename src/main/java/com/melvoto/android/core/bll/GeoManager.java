package com.melvoto.android.core.bll;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.gimbal.android.Attributes;
import com.gimbal.android.Place;
import com.gimbal.android.PlaceManager;
import com.gimbal.android.Visit;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.db.PreferencesManager;
import com.melvoto.android.core.services.GeoService;

import java.util.Date;
import java.util.Stack;

/**
 * Geo event manager class.
 */
public enum GeoManager {
	/**
	 * Single process-wide instance. Geo IDs and the permission flags are kept in memory and
	 * mirrored under prefFile, so they survive restarts.
	 */
	Instance;

	/** The android application context. **/
	private Context mAppContext;

	/** The logging tag for targeting. **/
	private static String mLogTag = "GEO_MGR";

	/** The geo fence update action string. **/
	public final static String GEO_UPDATE = CoreApplication.getInstance().getApplicationContext().getPackageName() + ".GEO_ACTION_UPDATE";

	/** The broadcast handler object. **/
	private BroadcastHandler mBroadcastHandler;

	/** The current comma-delimited geo id string. **/
	private String mGeoStr;

	/** The current geo id stack. **/
	private GeoStack mGeoStack;

	/** The geo id preferences key. **/
	private final String GEO_IDS                    = "geoids";

	/** The geo permission preferences key. **/
	private final String GEO_PERMITTED              = "geopermitted";
	
	/** The geo locations enabled/disabled preferences key. **/
	private final String GEO_LOCATION_SERVICES_ENABLED = "locationenabled";

	/** Flag to prevent double-loading. **/
	private boolean mStarted                        = false;
	
	/** Flag for geo location permission. **/
	private boolean mGeoPermitted                   = false;
	
	/** Flag for location permission. **/
	private boolean mGeoLocationsEnabled            = true;

	/** The ZDAHelper helper object. **/
	private ZDAHelper mZDAHelper                  = null;

	/** The config file. **/
	final String prefFile = "GeoConfig";


	/**
	 * Initialize the geo manager.
	 * @param appContext The application context.
	 */
	public void initialize( Context appContext )
	{
        // Store the context first: initLemonSDK() and initGimbalSDK() both use it.
        mAppContext = appContext;

		// We are good to go then set up geo stuff...
		if ( CoreApplication.getInstance().usingLemonSDK() ) {
		    // isEnabled() below reads the permission loaded here. In Lemon mode loadGeoInfo()
		    // loads only that flag and never touches the stack, so it is safe before start().
		    loadGeoInfo();

		    if (isEnabled())
		        initLemonSDK();
		}
		else {
		    initGimbalSDK();
		}
	}


	/** Starts the service if it's not already started. **/
	public synchronized void start(){
		// Runs once. The handler and stack must exist before load(), because load() can add IDs
		// and schedule broadcasts. The started flag is set only after loading.
		if( !isStarted() ){
			Logger.d(mLogTag, "Geo Manager Starting...");
			mBroadcastHandler = new BroadcastHandler();
			mGeoStack = new GeoStack();

			// Load existing values
			load();
			setStarted();
		}
	}

	/**
	 * GeoStack is an inner class, so outside code needs this method to create one tied to this
	 * manager.
	 */
	public GeoStack createGeoStack() {
	    return new GeoStack();
	}

	/**
	 * @return True if the user has enabled Geofence targeting, false otherwise.
	 */
	public synchronized boolean isEnabled() {
		return mGeoPermitted;
	}

	/** Enable geofence targeting. **/
	public void enable()
	{
		// The permission is saved before any SDK work, so isEnabled() is already true for anything
		// the start triggers.
		saveGeoPermission(true);

		if ( CoreApplication.getInstance().usingLemonSDK() ) {
		    initLemonSDK();
		}
		else {
			Logger.d(mLogTag, "Starting place monitoring...");
			PlaceManager.getInstance().startMonitoring();

			if (haveFences()) {
                scheduleGeoEvent();
            }
		}
	}

	/** Disable geofence targeting. **/
	public void disable()
	{
		// The stack is not cleared. The broadcast lets listeners re-read getGeoTargets(), which
		// returns null while disabled.
		saveGeoPermission(false);
		
		if ( CoreApplication.getInstance().usingLemonSDK() ) {
		    uninitLemonSDK();
		}
		else {
			Logger.d(mLogTag, "Stopping place monitoring...");
            PlaceManager.getInstance().stopMonitoring();

            // Remove our current geo campaigns
            if (haveFences()) {
                scheduleGeoEvent();
            }
		}
	}


	/**
	 * @return The current list of geo locations if geo targeting is enabled and started. NULL otherwise.
	 */
	public GeoStack getGeoTargets()
	{
		// Returns a copy so callers cannot change the tracked IDs. It is null unless the manager
		// is started, permitted, and location services are enabled.
		return ( isStarted() && isEnabled() && areGeoLocationServicesEnabled() ) ? ( (GeoStack)getGeoIDs().clone() ) : null;
	}
	
	/**
	 * @return the Lemon SDK API key value from the config file.
	 */
	public String getLemonSDKAPIKey()
	{
	    return Config.Instance.getConfigStrVal( ConfigValue.LemonMobileAPIKey );
	}
	
    /**
     * @return the Lemon SDK password value from the config file.
     */
    public String getLemonSDKPassword()
    {
        return Config.Instance.getConfigStrVal( ConfigValue.LemonMobilePassword );
    }

    
    /**
     * Handle a visit event.
     * @param visit  The visit object.
     * @param enter  If the user has entered the visit, false otherwise.
     */
    public void handleVisit(Visit visit, boolean enter) {
        Place place;
        long synergyID;
        String gimbalID;
        String placeName;
        String date;
        String synergyMessage;
        // Null visits or places are logged and ignored. An ID below 1, including the 0 that
        // getPlaceID() returns when there is no usable attribute, is logged but never tracked.
        // Valid IDs go through start() first, because the stack does not exist before it. An entry
        // moves the ID to the top of the stack and an exit removes it.
        String visitStr = (enter) ? "onVisitStart" : "onVisitEnd";

        if (visit == null) {
            Logger.e(mLogTag, String.format("Error: %s visit object is NULL.", visitStr));
        }
        else {
            place = visit.getPlace();
            if (place == null) {
                Logger.e(mLogTag, String.format("Error: %s visit's Place object is NULL.", visitStr));
            }
            else {
                // Get the place ID
                synergyID = getPlaceID(place);

                // Get visit info
                placeName = (TextUtils.isEmpty(place.getName()) ? "" : place.getName());
                gimbalID = (TextUtils.isEmpty(place.getIdentifier()) ? "" : place.getIdentifier());
                date = new Date( ( (enter) ? visit.getArrivalTimeInMillis() : visit.getDepartureTimeInMillis()) ).toString();

                // Report errors
                if (synergyID < 1) {
                    synergyMessage = String.format("%s Name:%s [ERROR NO SYNERGY ID, Gimbal ID:%s] at %s",
                                                   visitStr, placeName, gimbalID, date);

                    Logger.d(mLogTag, synergyMessage);
                }
                else {
                    // Start geo
                    start();

                    // Update IDs
                    synergyMessage = String.format("%s Name:%s [SYNERGY ID: %d, Gimbal ID:%s] at %s",
                                                   visitStr, placeName, synergyID, gimbalID, date);

                    Logger.d(mLogTag, synergyMessage);

                    // Update our stack and update the campaign set
                    evaluateGeo( (enter) ? addGeoID(synergyID) : removeGeoID(synergyID) );
                }
            }
        }
    }

    /**
     * Update the location services permission.
     * @param permitted   If location services are permitted, false otherwise.
     */
    public void onLocationServicesAvailability(boolean permitted) {
        start();

        if ( areGeoLocationServicesEnabled() != permitted ) {
            // start() above loads the stored flag before this comparison and creates the handler
            // that scheduleGeoEvent() needs. Only a real change is saved and broadcast.
            Logger.e(mLogTag, String.format("Location services are %s available...", (permitted) ? "now" : "NOT") );
            saveGeoLocationsEnabled(permitted);

            if (haveFences()) {
                scheduleGeoEvent();
            }
        }
    }

    /**
     * Specifies if the user is currently inside any geofences.
     * @return True if the user is in one or more geofences, false otherwise.
     */
    public boolean insideGeoFence() {
        // Starting first ensures IDs saved by an earlier run are loaded before the check.
        start();
        return haveFences();
    }

	/**
	 * @return If the service has started successfully, false otherwise.
	 */
	private synchronized boolean isStarted()
	{
		return mStarted;
	}

	/** Updates the start loading flag. **/
	private synchronized void setStarted()
	{
		mStarted = true;
	}

	/**
	 * Updates the current item list.
	 * @return The current geo ID list.
	 */
	private synchronized GeoStack getGeoIDs()
	{
		return mGeoStack;
	}

	/**
	 * Adds a geo id and returns the updated string.
	 * @param id   The geo id to add.
	 * @return The updated geo string.
	 */
	private synchronized String addGeoID(long id) {
		// Remove the ID if it exists
		if (mGeoStack.contains(id))
		    mGeoStack.remove(id);

		// Put the ID on top of the stack
		mGeoStack.push(id);

		// Removing before pushing keeps each ID at most once, and a repeated entry moves it to the
		// top. Example: pushes 7, 5, then 7 again give "7,5".
		return mGeoStack.toString();
	}

	/**
	 * Removes a geo id and returns the updated string.
	 * @param id   The geo id to remove.
	 * @return The updated geo string.
	 */
	private synchronized String removeGeoID(long id) {
	    // Removing an absent ID leaves the string unchanged, so evaluateGeo() does nothing.
	    mGeoStack.remove(id);
	    
	    return mGeoStack.toString();
	}
	
	/**
	 * Clears all geo ids the current list and returns the updated string.
	 * @return The updated geo string.
	 */
	private synchronized String clearGeoIDs()
	{
		mGeoStack.removeAllElements();

		// Matches GeoStack.toString() for an empty stack.
		return "";
	}

    /**
     * Stack of geo IDs, with the most recently entered ID on top.
     */
    public class GeoStack extends Stack<Long> {
        /**
         * Return the ID list in string format.
         * @return The geo ids as a comma-delimited string.
         */
        public String toString()
        {
            // Pops a copy so the stack itself is untouched and the top ID comes first. Pushes 3
            // then 9 give "9,3".
            GeoStack clone;
            StringBuilder builder;

            // Copy the stack
            clone = (GeoStack)clone();
            builder = new StringBuilder();

            // Build the list
            while (!clone.isEmpty())
            {
                builder.append(clone.pop());
                builder.append(',');
            }

            // An empty stack gives "". Otherwise the trailing comma is cut off.
            return ( (size() == 0) ? "" : builder.substring(0, builder.length() - 1).toString() );
        }
   }

	/*
	 * ### Geo Fence Modifying/Searching Functions ###
	 */

	/**
	 * Returns the Place ID number from the Place object.
	 * @param place   The Gimbal Place object.
	 * @return The place ID for the object if found, 0 otherwise.
	 */
	private long getPlaceID( Place place )
	{
	    // Only the case-insensitive "synergyid" attribute counts. A missing or non-numeric value
	    // leaves 0. If several keys match, the last parsable one wins.
	    String key;
        String val;
	    long ID                = 0;
	    Attributes attribs = place.getAttributes();

	    if( attribs == null || attribs.getAllKeys() == null )
	        Logger.e(mLogTag, "Error: The Gimbal Place object did not contain any attributes." );

	    // Get the place id
	    else {

	        for( String attribKey : attribs.getAllKeys() ) {
	            if (attribKey != null) {
	                key = attribKey;
	                val = attribs.getValue(key);

	                try {
	                    if ( "synergyid".equalsIgnoreCase(key) )
	                        ID = Long.valueOf(val);
	                }
	                catch( NumberFormatException e ) {
	                    // Do Nothing
	                }
	            }
	        }
	    }

        return ID;
	}

	/**
	 * @return True if the user is currently in a geofence, false otherwise.
	 */
	private synchronized boolean haveFences() {
	    // False before start(), because the stack is still null. The enable/disable/availability
	    // paths schedule only when this is true, which guarantees mBroadcastHandler exists.
	    return (mGeoStack != null && !mGeoStack.isEmpty());
	}

	/**
	 * Evaluate the list of geo fences.
	 * @param newGeoStr The new comma-delimited geo id string.
	 */
	private void evaluateGeo(String newGeoStr) {
        // Compares against the last saved string, so only a real change is persisted and
        // broadcast. A null cached string always counts as a change.
        if ( !newGeoStr.equals(mGeoStr) ) {
            saveGeo(newGeoStr);
            scheduleGeoEvent();
        }
	}

    /* Initializes the LemonSDK. */
    private void initLemonSDK()
    {
        // The helper is created once and reused across enable/disable cycles.
        if (mZDAHelper == null)
            mZDAHelper = new ZDAHelper();

        // Start up helper
        mZDAHelper.initialize(mAppContext);
    }

    /* Un-initializes the LemonSDK. */
    private void uninitLemonSDK() {
        if (mZDAHelper != null)
            mZDAHelper.uninitialize();
    }

    private void initGimbalSDK() {
        Intent intent;
        intent = new Intent(mAppContext, GeoService.class);
        mAppContext.startService(intent);
    }

	/**
	 * Schedules a geo event to be sent to the application.
	 */
	private void scheduleGeoEvent()
	{
		// The delay comes from config on every call.
		int delay = Config.Instance.getConfigIntVal( ConfigValue.GeoUpdateDelayIntervalMS );
		Logger.d(mLogTag, String.format("Broadcasting Geo Event in %d ms...", delay));

		// Schedule a broadcast
		mBroadcastHandler.scheduleGeoBroadcast( delay );
	}

	/**
	 * Initializes the geofence.
	 */
	private synchronized void load()
	{
		Logger.d(mLogTag, "Initializing Geo Manager...");

		// Load
		loadGeoInfo();

		// When permitted, monitoring is started only if not already running. When not permitted,
		// any stored IDs are cleared and broadcast, and then monitoring is stopped.
		if(mGeoPermitted)
        {
        	// Start place monitoring if not already monitoring
            if ( !PlaceManager.getInstance().isMonitoring() )
            	enable();

        }
		else
        {
			// Clear stored geo ids when geo targeting is not permitted
            if ( !TextUtils.isEmpty(mGeoStr) )
            	evaluateGeo( clearGeoIDs() );

            // Stop place monitoring if currently monitoring
            if (PlaceManager.getInstance().isMonitoring())
            	disable();
        }
	}

	/** Load the geo strings from the preferences store. **/
	private void loadGeoInfo()
	{
		// Any failure is logged and leaves the remaining defaults: not permitted and location
		// services enabled.
		try
		{
			// Load the preferences
			mGeoPermitted = PreferencesManager.Instance.retrieveValue( Boolean.class, prefFile, GEO_PERMITTED, false );

			// We only load our stuff if we're not using Lemon SDK
			if ( !CoreApplication.getInstance().usingLemonSDK() ) {
			    mGeoLocationsEnabled = PreferencesManager.Instance.retrieveValue( Boolean.class, prefFile,
			                                                                      GEO_LOCATION_SERVICES_ENABLED, true );

	            mGeoStr = PreferencesManager.Instance.retrieveValue( String.class, prefFile, GEO_IDS, "" );

	            // Load all the geo fence's (IDs are saved top of stack first)
	            if ( !TextUtils.isEmpty(mGeoStr) )
	            {
	                // The stored string lists the top of the stack first, so tokens are pushed
	                // last-to-first to rebuild the same order. "9,3" pushes 3 then 9. Bad tokens
	                // are skipped.
	                String[] tokens = mGeoStr.split(",");

	                for(int i = tokens.length; i > 0; i--) {
	                    try {
	                        addGeoID( Long.valueOf(tokens[i-1]) );
	                    } catch (NumberFormatException e)	{
	                        Logger.e(mLogTag, "Error - Invalid Geo ID found");
	                    }
	                }
	            }
			}
		}
		catch( Exception e )
		{
			Logger.e(mLogTag, "Exception while loading Geo IDs.");
		}
	}

	/**
	 * Saves the geo strings to the preferences store.
	 * @param geo    The geo fence string.
	 */
	private void saveGeo(String geo) {
		// The cached copy is what evaluateGeo() compares against.
		mGeoStr = geo;
		PreferencesManager.Instance.storeKeyValue( String.class, prefFile, GEO_IDS, mGeoStr );
	}

	/**
	 * Saves the geo permission value to the preferences store.
	 * @param geoPermitted   If geo targeting is permitted, false otherwise.
	 */
	private synchronized void saveGeoPermission(boolean geoPermitted)
	{
		mGeoPermitted = geoPermitted;
		PreferencesManager.Instance.storeKeyValue( Boolean.class, prefFile, GEO_PERMITTED, mGeoPermitted );
	}
	
	/**
     * Saves the geo permission value to the preferences store based on the user enabling/disabling location services.
     * @param geoLocationEnabled If geo locations are enabled, false otherwise.
     */
    private synchronized void saveGeoLocationsEnabled(boolean geoLocationEnabled)
    {
        mGeoLocationsEnabled = geoLocationEnabled;
        PreferencesManager.Instance.storeKeyValue( Boolean.class, prefFile, GEO_LOCATION_SERVICES_ENABLED, mGeoLocationsEnabled );
    }
    
    /**
     * Returns whether the location services are enabled or not.
     */
    private synchronized boolean areGeoLocationServicesEnabled() {
    	return mGeoLocationsEnabled;
    }
	
	
	/*
	 * ### Broadcast Receiver Functions ###
	 */
	
	/**
	 * Sends a local broadcast with a short delay to prevent super quick Geo Event broadcasts from sending out extra broadcasts.
	 */
	class BroadcastHandler extends Handler
	{
		/**
		 * Every delivered message becomes a single local GEO_UPDATE broadcast.
		 */
		@Override
		public void handleMessage(Message msg)
		{
			Intent i = new Intent(GEO_UPDATE);
			CoreApplication.getInstance().localBroadcast(i);
			super.handleMessage(msg);
		}

		/**
		 * Schedules a geo broadcast message.
		 * @param schedule   The time delay between this and the next event.
		 */
		public void scheduleGeoBroadcast(int schedule)
		{
			// Scheduling first drops any pending broadcast, so a burst collapses into one. With a
			// 500 ms delay, events at 0 and 200 ms give one broadcast at 700 ms.
			Message msg = new Message();
			// Must match the code that cancelPendingGeoBroadcasts() removes.
			msg.what = 1;
			cancelPendingGeoBroadcasts();
			mBroadcastHandler.sendMessageDelayed(msg, schedule);
		}

		/**  Cancels all pending geo broadcasts. **/
		public void cancelPendingGeoBroadcasts()
		{
			if( mBroadcastHandler.hasMessages(1) )
				mBroadcastHandler.removeMessages(1);
		}
	};

}
