/*
 * Keeps the logged-in user's My Shows and favorites in a local content-provider table (rows keyed
 * by user_id, item_id and item_type) in step with a remote user service. Local edits write rows
 * directly and then push the whole My Shows list to the server on a background thread. Refreshes
 * read the server copy and diff it against the local rows, inserting what is new and deleting what
 * is gone. For favorites, modified times stored in a per-user preferences file decide whether the
 * server or the local copy wins. Each refresh runs on its own thread and reports progress through
 * REFRESHING, UPDATING, UPDATED and REFRESHED broadcasts.
 */
package com.melvoto.android.core.bll;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.exceptions.AppException;
import com.symenix.android.base.helper.DateTimeHelper;
import com.symenix.android.base.interfaces.ErrorInfo;
import com.symenix.android.base.util.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.analytics.AnalyticsEventProperty;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.db.DatabaseManager;
import com.melvoto.android.core.db.PreferencesManager;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.provider.TeamAppProvider;
import com.melvoto.android.core.sal.ServiceResponse;
import com.melvoto.android.core.sal.user.FavoriteItem;
import com.melvoto.android.core.sal.user.FavoriteList;
import com.melvoto.android.core.sal.user.FavoriteType;
import com.melvoto.android.core.sal.user.PropertyBagResponse;
import com.melvoto.android.core.sal.user.UserFavorites;
import com.melvoto.android.core.sal.user.UserService;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.melvoto.android.core.interfaces.LoginState;

/**
 * Instance is the single shared object. The static action strings below are computed when the enum
 * class initializes, so CoreApplication.getInstance() must already return the application by then.
 */
public enum UserManager {

	Instance;
	
	/**
	 * Action names are prefixed with the running app's package name, so each app built on this
	 * code broadcasts its own actions. REFRESHING and REFRESHED bracket a whole refresh; UPDATING
	 * and UPDATED bracket only the step that rewrites local rows.
	 */
	public static final String USER_FAVORITES_REFRESHING = CoreApplication.getInstance().getAppPackageName() + ".USER_FAVORITES_REFRESHING";
	public static final String USER_FAVORITES_REFRESHED = CoreApplication.getInstance().getAppPackageName() + ".USER_FAVORITES_REFRESHED";
	public static final String USER_FAVORITES_UPDATING = CoreApplication.getInstance().getAppPackageName() + ".USER_FAVORITES_UPDATING";
	public static final String USER_FAVORITES_UPDATED = CoreApplication.getInstance().getAppPackageName() + ".USER_FAVORITES_UPDATED";

	/**
	 * Keys under which the favorites timestamps are stored in the per-user preferences file named
	 * by getUserPreferencesFile.
	 */
	private final String PREF_UPDATE_TIME = "FavoritesModifiedTime";
	private final String PREF_SYNC_TIME = "FavoritesSyncTime";
	
	/**
	 * In-memory copies of those two timestamps, in milliseconds. refreshUserFavorites reloads them
	 * from preferences, and the synchronized setters write both memory and preferences.
	 */
	private long mLastUpdated;
	private long mLastSync;
	/**
	 * 10 * 1000 = 10000 ms; in this class the value appears in the sync log line.
	 */
	private long SYNC_INTERVAL = 10 * 1000;
	
	/**
	 * Starts true and is set back to true by clearUser; syncWithServer stores its success flag
	 * here through setSyncError.
	 */
	private boolean mSyncError = true;
	
	// Logging
	private final String mLogTag = "USER_MGR";

	UserManager() {
	}

	/**
	 * Acts only for a logged-in user. The My Shows refresh runs on its own thread, so this returns
	 * before the server call finishes.
	 */
	public void initUser() {
		if (AuthManager.Instance.getLoginState() == LoginState.LoggedIn){
			RewardsManager.Instance.init();
			if (Config.Instance.getConfigBoolVal(ConfigValue.UserFavoritesSupported)){
				refreshUserMyShows();
			}
		}
	}

	/**
	 * Zeroes the in-memory timestamps without touching the stored preference values, so a later
	 * refreshUserFavorites for the same user reloads them from that user's file.
	 */
	public void clearUser() {
		RewardsManager.Instance.clear();
		mLastUpdated = 0;
		mLastSync = 0;
		mSyncError = true;
		
		if (Config.Instance.getConfigBoolVal(ConfigValue.UserFavoritesSupported))
			RunOnce.MyShowLoginPrompt.resetHasRun();
	}

	/**
	 * Returns "user_" plus the user id, e.g. id 123 gives "user_123", so each account keeps its
	 * own timestamps. Returns null when logged out or when the id is empty, and callers then skip
	 * reading or writing preferences.
	 */
	public String getUserPreferencesFile() {
		if (AuthManager.Instance.getLoginState() == LoginState.LoggedIn) {
			String userID = AuthManager.Instance.getUserId();
			if (!TextUtils.isEmpty(userID))
				return "user_" + userID;
		}
		return null;
	}

	/**
	 * Makes the local My Shows rows match the server list, on a new thread. The server list wins:
	 * ids missing from it are deleted locally and new ones are inserted. When the server call
	 * yields null, local rows are left alone and only REFRESHING and REFRESHED are sent.
	 */
	public void refreshUserMyShows(){
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				boolean updatingIntentBroadcast = false;
				
				broadcastEvent(USER_FAVORITES_REFRESHING);
				
				try{
					List<Integer> serverMyShows = getUserMyShowsFromServer();
					if (serverMyShows != null){
						List<Integer> localMyShows = getMyShows();
						broadcastEvent(USER_FAVORITES_UPDATING);
						updatingIntentBroadcast = true;
						
						updateUserMyShows(localMyShows, serverMyShows);
						
						broadcastEvent(USER_FAVORITES_UPDATED);
					}
				}
				catch (Exception e){
					Logger.e(mLogTag, "Exception while attempting to run sync.");
					
					// If UPDATING was already sent, UPDATED is sent here too, so listeners see
					// UPDATED after UPDATING even when the rewrite throws.
					if (updatingIntentBroadcast)
						broadcastEvent(UserManager.USER_FAVORITES_UPDATED);
					
					Logger.logException(mLogTag, e);
				}
				
				// Sent on every path, after success or after an exception, so REFRESHED always
				// follows REFRESHING.
				broadcastEvent(USER_FAVORITES_REFRESHED);
			}
		};

		Thread t = new Thread(r, "UserManagerSync");
		t.start();
	}
	
	/**
	 * Returns null when the service call throws an AppException, returns null, or reports failure.
	 * Returns an empty list when the call succeeds with an empty value, and otherwise the parsed
	 * ids. refreshUserMyShows treats null as unknown and leaves local rows untouched.
	 */
	public List<Integer> getUserMyShowsFromServer(){
		List<Integer> favorites = null;
		
		try {
			PropertyBagResponse response = UserService.Instance.getUserMyShows(); // Call the service to obtain the my shows
			
			if (response != null){
				if (response.isSuccess){
					favorites = new ArrayList<Integer>();
					
					String showsRaw = response.getValue();
					if (!TextUtils.isEmpty(showsRaw)){
						// Strips braces, newlines and quotes, then splits on commas, and each
						// piece is read up to its first colon. E.g. a value of {"12":1,"34":2}
						// becomes the pieces 12:1 and 34:2, giving the ids 12 and 34.
						String[] showsArr = showsRaw.replace("{", "").replace("}", "").replace("\n", "").replace("\"", "").split(",");
						
						for (String s : showsArr){
							// Pieces whose key is not a whole number are skipped without logging,
							// so one bad entry does not discard the rest of the list.
							try{
								Integer showID = Integer.valueOf(s.split(":")[0].trim());
								favorites.add(showID);
							}
							catch (Exception e){
								
							}
						}
					}
				}
				else{
					if (response.errorCode == 31){
					}
				}
			}
		} catch (AppException e1) {
			favorites = null;
			
			Logger.logException(mLogTag, e1);
			ErrorInfo ei = e1.getError();
			if (ei != null){
				if (ei.getError() == 703){
				}
			}
		}
		
		return favorites;
	}
	
	/**
	 * Reads the current user's My Shows ids from the local store. Returns null when the user id is
	 * empty, the cursor is null, the cursor cannot move to its first row, or reading fails.
	 * Returns an empty list when there are no rows.
	 */
	public List<Integer> getMyShows(){
		List<Integer> myShowIDs = null;
		String userID = AuthManager.Instance.getUserId();
		if (TextUtils.isEmpty(userID))
			Logger.e(mLogTag, "Error: user id is empty. Cannot retrieve my shows information.");
		else{
			// Build the query to obtain the my shows
			Uri contentUri = TeamAppProvider.getContentUri(StatsBaseFragment.LoaderID.UserFeed);
			String[] projection = { "_id", 
					"item_id"};
			String selection = String.format("%s=? AND %s=?", "user_id", "item_type");
			String[] selectionArgs = { userID, String.valueOf(FavoriteType.MyShows.getValue())};
			String sortOrder = null;
			
			// Obtain the data
			ContentResolver cr = CoreApplication.getInstance().getApplicationContext().getContentResolver();
			Cursor data = cr.query(contentUri, projection, selection, selectionArgs, sortOrder);
			try{
				if (data == null){
					Logger.e(mLogTag, String.format("Error: retrieved my shows cursor is null for user id %s.", userID));
				}
				else{
					if (data.getCount() == 0){
						Logger.d(mLogTag, String.format("No my shows found for user id %s.", userID));
						myShowIDs = new ArrayList<Integer>();
					}
					else{
						Logger.d(mLogTag, String.format("%d my shows found for user id %s.", data.getCount(), userID));
						
						if (!data.moveToFirst()) 
							Logger.e(mLogTag, "Cannot retrieve user my shows. Error moving DB cursor.");
						else{
							myShowIDs = new ArrayList<Integer>();
							do{
								// Duplicate rows collapse to one id and the first occurrence keeps
								// its place, e.g. rows 5, 7, 5 yield [5, 7].
								int itemID = data.getInt(data.getColumnIndex("item_id"));

								if (!myShowIDs.contains(itemID))// Sanity check: Check to see if we already added this item
									myShowIDs.add(itemID);
							}while(data.moveToNext()); // Move to the next record
						}
					}
				}
			}
			catch (Exception e){
				myShowIDs = null;
				Logger.logException(mLogTag, e);
			}
			finally {
				// The cursor is closed on every path, including after an exception.
				if (data != null) data.close();
			}
		}
		return myShowIDs;
	}
	
	/**
	 * Loads the stored timestamps for the logged-in user, then starts a background sync with the
	 * stored modified time. When logged out, the in-memory values are kept as they are, e.g. 0
	 * after clearUser.
	 */
	public void refreshUserFavorites() {
		String userPreferencesFile = getUserPreferencesFile();
		if (!TextUtils.isEmpty(userPreferencesFile)) {
			mLastUpdated = PreferencesManager.Instance.retrieveValue(Long.class, userPreferencesFile, PREF_UPDATE_TIME, 0L);
			mLastSync = PreferencesManager.Instance.retrieveValue(Long.class, userPreferencesFile, PREF_SYNC_TIME, 0L);
		}
		syncIfNeeded(mLastUpdated);
	}
	
	/**
	 * Null means the favorites could not be obtained: a failed call, a null response, an empty
	 * payload or unparsable JSON. An empty UserFavorites means the server reported that none
	 * exist, through error code 31 on the response or error 703 in an AppException.
	 */
	public UserFavorites getUserFavoritesFromServer(){
		UserFavorites favorites = null;
		
		try {
			PropertyBagResponse response = UserService.Instance.getUserFavorites(); // Call the service to obtain the favorites
			
			if (response != null){
				if (response.isSuccess){
					String favoritesPayload = response.getValue();
					if (!TextUtils.isEmpty(favoritesPayload)){
						// Each backslash-quote pair in the payload is replaced with a single
						// backslash before Gson parses it.
						favoritesPayload = favoritesPayload.replace("\\\"", "\\");
						
						try{
							favorites = new Gson().fromJson(favoritesPayload, UserFavorites.class);
							// The user id comes from the response rather than from the JSON body.
							favorites.setUserId(String.valueOf(response.getUserId()));
						}
						catch(JsonSyntaxException jse){
							Logger.logException(mLogTag, jse);
						}
					}
				}
				else{
					// Check for Return when no favorites exist
					if (response.errorCode == 31){
						favorites = new UserFavorites();
					}
				}
			}
		} catch (AppException e1) {
			Logger.logException(mLogTag, e1);
			// Check for Return when no favorites exist
			ErrorInfo ei = e1.getError();
			if (ei != null){
				if (ei.getError() == 703){
					favorites = new UserFavorites();
				}
			}
		}
		
		return favorites;
	}
	
	/**
	 * Builds a UserFavorites from every local row of the current user, whatever its type, grouping
	 * the items into one FavoriteList per item_type. Returns null on an empty user id, a null
	 * cursor, a cursor move failure or any exception, and an empty UserFavorites when there are no
	 * rows.
	 */
	public UserFavorites getUserFavorites(){
		UserFavorites favorites = null;
		String userID = AuthManager.Instance.getUserId();
		if (TextUtils.isEmpty(userID))
			Logger.e(mLogTag, "Error: user id is empty. Cannot retrieve favorites information.");
		else{
			// Build the query to obtain the favorites
			Uri contentUri = TeamAppProvider.getContentUri(StatsBaseFragment.LoaderID.UserFeed);
			String[] projection = { "_id", "item_id", 
					"rec_updated_date", "item_type" };
			String selection = String.format("%s=?", "user_id");
			String[] selectionArgs = { userID };
			String sortOrder = "item_type";
			
			// Obtain the data
			ContentResolver cr = CoreApplication.getInstance().getApplicationContext().getContentResolver();
			Cursor data = cr.query(contentUri, projection, selection, selectionArgs, sortOrder);
			try{
				if (data == null){
					Logger.e(mLogTag, String.format("Error: retrieved favorites cursor is null for user id %s.", userID));
				}
				else{
					if (data.getCount() == 0){
						Logger.d(mLogTag, String.format("No favorites found for user id %s.", userID));
						favorites = new UserFavorites();
					}
					else{
						Logger.d(mLogTag, String.format("%d favorites found for user id %s.", data.getCount(), userID));
						
						Map<Integer, FavoriteList> favoriteMap = new HashMap<Integer, FavoriteList>();
						
						if (!data.moveToFirst()) 
							Logger.e(mLogTag, "Cannot retrieve user favorites. Error moving DB cursor.");
						else{
							favorites = new UserFavorites();
							do{
								String strDate = data.getString(data.getColumnIndex("rec_updated_date"));
								int itemID = data.getInt(data.getColumnIndex("item_id"));
								int itemType = data.getInt(data.getColumnIndex("item_type"));
								
								// A date that fails to parse leaves the item dated 0, so it cannot
								// raise the list time or the overall modified time above zero.
								long itemDate = 0;
								try{
									Date sqLiteDate = DateTimeHelper.getSqliteDate(strDate);
									itemDate = sqLiteDate.getTime();
									// The overall modified time becomes the newest row date, e.g.
									// rows dated 500, 700 and 600 leave 700.
									if (itemDate > favorites.getLastModified())
										favorites.setLastModified(itemDate);
								}
								catch (ParseException pe) {
								}

								FavoriteItem fi = new FavoriteItem(String.valueOf(itemID), itemDate);
								
								FavoriteList favList = favoriteMap.get(itemType);
								if (favList == null){
									favList = new FavoriteList(FavoriteType.fromInt(itemType));
									favoriteMap.put(itemType, favList);
								}
								favList.addFavoriteItem(fi);
								
								// Each list keeps the newest date among its own items, e.g. type 1
								// rows dated 500 and 700 and a type 2 row dated 600 give list
								// times of 700 and 600.
								if (itemDate > favList.getListUpdatedTime())
									favList.setListUpdatedTime(itemDate);
								
							}while(data.moveToNext()); // Move to the next record
							
							// Add all favorites to the retrieved list
							if (!favoriteMap.isEmpty()){
								// Lists are added in HashMap key order, not in the item_type sort
								// order of the query.
								for(Integer i : favoriteMap.keySet()){
									FavoriteList list = favoriteMap.get(i);
									favorites.addFavorites(list);
								}
							}
							
							// Save the user id
							favorites.setUserId(userID);
						}
					}
				}
			}
			catch (Exception e){
				favorites = null;
				Logger.logException(mLogTag, e);
			}
			finally {
				if (data != null) data.close();
			}
		}
		return favorites;
	}
	
	/**
	 * Inserts one My Shows row for the current user and reports success only when exactly one row
	 * was inserted. The analytics event and the server push run whether or not the insert
	 * succeeded. The push sends the whole local list on a background thread, so this returns
	 * before the server answers.
	 */
	public boolean addToMyShows(int showID){
		boolean successful = false;
		
		String userID = AuthManager.Instance.getUserId();
		if (TextUtils.isEmpty(userID))
			Logger.e(mLogTag, "Error: user id is empty. Cannot save to My Shows");
		else{
			ContentValues cv = new ContentValues();
			cv.put("user_id", userID);
			cv.put("item_id", showID);
			cv.put("item_type", FavoriteType.MyShows.getValue());
			cv.put("rec_status", DatabaseManager.DB_REC_STATUS.ready.toString());
			
			Uri contentUri = TeamAppProvider.getContentUri(StatsBaseFragment.LoaderID.UserFeed);
			ContentResolver cr = CoreApplication.getInstance().getApplicationContext().getContentResolver();
			
			ContentValues[] cvarr = new ContentValues[]{cv};
			int recsInserted = cr.bulkInsert(contentUri, cvarr);
			
			if (recsInserted == 1){
				successful = true;
				
				long time = System.currentTimeMillis();
				Logger.d(mLogTag, String.format("Added item %d to My Shows at %s [%d]", showID, DateTimeHelper.getLocalTimestamp(time), time));
			}
			else
				Logger.e(mLogTag, String.format("Error: cannot add My Shows item[%d] to DB", showID));
			
			// Record analytics event
			if(Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)){
				Map<AnalyticsEventProperty, String> eventProperties = new HashMap<AnalyticsEventProperty, String>();
				eventProperties.put(AnalyticsEventProperty.feedid, String.valueOf(showID));
				eventProperties.put(AnalyticsEventProperty.result, successful ? "success" : "fail");
				
				AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_ADD_TO_MY_SHOWS, eventProperties);
			}
			
			// If user is logged in - then save the changes to the server
			if (AuthManager.Instance.getLoginState() == LoginState.LoggedIn
					&& Config.Instance.getConfigBoolVal(ConfigValue.UserFavoritesSupported))
				saveUserMyShowsToServer();
		}
		return successful;
	}
	
	/**
	 * Deletes every matching My Shows row for the current user, so success means at least one row
	 * was removed. Like addToMyShows, it then records analytics and pushes the full local list
	 * when the user is logged in and favorites are supported.
	 */
	public boolean removeFromMyShows(int showID){
		boolean successful = false;
		
		String userID = AuthManager.Instance.getUserId();
		if (TextUtils.isEmpty(userID))
			Logger.e(mLogTag, "Error: user id is empty. Cannot remove from My Shows");
		else{
			Uri contentUri = TeamAppProvider.getContentUri(StatsBaseFragment.LoaderID.UserFeed);
			String selection = String.format("%s=? AND %s=? AND %s=?", "user_id", "item_id", "item_type");
			String[] selectionArgs = { userID, String.valueOf(showID), String.valueOf(FavoriteType.MyShows.getValue()) };
						
			ContentResolver cr = CoreApplication.getInstance().getApplicationContext().getContentResolver();
			int recsDeleted = cr.delete(contentUri, selection, selectionArgs);

			if (recsDeleted > 0){
				successful = true;
				
				long time = System.currentTimeMillis();
				Logger.d(mLogTag, String.format("Removed item %d from My Shows at %s [%d]", showID, DateTimeHelper.getLocalTimestamp(time), time));
			}
			else
				Logger.e(mLogTag, String.format("Error: cannot remove from My Shows item[%d] from DB", showID));
			
			// Record analytics event
			if(Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)){
				Map<AnalyticsEventProperty, String> eventProperties = new HashMap<AnalyticsEventProperty, String>();
				eventProperties.put(AnalyticsEventProperty.feedid, String.valueOf(showID));
				eventProperties.put(AnalyticsEventProperty.result, successful ? "success" : "fail");
				
				AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_REMOVE_FROM_MY_SHOWS, eventProperties);
			}
			
			// If user is logged in - then save the changes to the server
			if (AuthManager.Instance.getLoginState() == LoginState.LoggedIn
					&& Config.Instance.getConfigBoolVal(ConfigValue.UserFavoritesSupported))
				saveUserMyShowsToServer();
		}
		return successful;
	}
	
	/**
	 * Counts the rows matching the selection from getMyShowsItemQuery. Returns false when the user
	 * id is empty, when no row matches, or when reading the cursor throws, which includes a null
	 * cursor.
	 */
	public boolean isAddedToMyShows(int itemID){
		boolean isAdded = false;
		
		// Build the query to determine if the item is already present in the DB
		Uri contentUri = TeamAppProvider.getContentUri(StatsBaseFragment.LoaderID.UserFeed);
		ContentResolver cr = CoreApplication.getInstance().getApplicationContext().getContentResolver();
		String[] projection = { "_id" };
		String selection = getMyShowsItemQuery(itemID);
		if (TextUtils.isEmpty(selection)){
			Logger.e(mLogTag, "Error generating user query for determining show status");
		}
		else{
			// The user id is bound as an argument rather than written into the query
			Cursor data = cr.query(contentUri, projection, selection, new String[] { AuthManager.Instance.getUserId() }, null);
			try{
				isAdded =  data.getCount() > 0;
			}
			catch(Exception e){
				Logger.logException(mLogTag, e);	
			}
			finally{
				if (data != null) data.close();
			}
		}
		return isAdded;
	}
	
	/**
	 * Moves every local row owned by oldUserID to the current user. Fails without touching data
	 * when either id is empty or when both ids match ignoring case. Success means the update ran
	 * without throwing, even if no row changed.
	 */
	public boolean transferUsersData(String oldUserID) {
		boolean success = false;
		
		String userID = AuthManager.Instance.getUserId();
		if (TextUtils.isEmpty(userID) || oldUserID.isEmpty()) {
			Logger.e(mLogTag, "Error: user id is empty. Cannot transfer that user's data.");
			return success;
		}
		else if(userID.equalsIgnoreCase(oldUserID)){
			Logger.d(mLogTag, "Error: The source and destination user of the requested transfer is the same.");
			return success;
		}
		
		Uri contentUri = TeamAppProvider.getContentUri(StatsBaseFragment.LoaderID.UserFeed);
		
		// Set the values to overwrite the old userID's in the local DB
		ContentValues updatedValues = new ContentValues();
		updatedValues.put("user_id", userID);
		
		ContentResolver cr = CoreApplication.getInstance().getApplicationContext().getContentResolver();
		try {
			cr.update(contentUri, updatedValues, "user_id = ?", new String[] {oldUserID});
			success = true;
			
			Logger.d(mLogTag, String.format("Transferred user data from user:%s to user:%s.", oldUserID, userID));
		} catch (Exception e) {
			Logger.logException(mLogTag, e);
		}
		
		return success;
	}
	
	/**
	 * Builds a selection with the item type and item id written in as numbers and one placeholder
	 * for the user id. E.g. item 42 gives item_type=<MyShows value> AND user_id=? AND item_id=42,
	 * so the caller must bind exactly one argument. Returns null when no user id is known.
	 */
	private String getMyShowsItemQuery(int itemID){
		String user = AuthManager.Instance.getUserId();
		if (TextUtils.isEmpty(user))
			return null;
		
		return String.format("%s=%d AND %s=? AND %s=%d", 
				"item_type",
				FavoriteType.MyShows.getValue(),
				"user_id",
				"item_id",
				itemID);
	}
	
	/**
	 * These accessors synchronize on the enum instance, so reads and writes from the sync threads
	 * and from callers do not interleave.
	 */
	private synchronized boolean getSyncError(){
		return mSyncError;
	}
	
	private synchronized void setSyncError(boolean syncError) {
		mSyncError = syncError;
	}
	
	private synchronized long getLastSyncTime() {
		return mLastSync;
	}

	/**
	 * Writes the value to memory and, when a user is logged in, to that user's preferences file
	 * under PREF_SYNC_TIME.
	 */
	private synchronized void setLastSyncTime(long lastSync) {
		mLastSync = lastSync;
		String userPreferencesFile = getUserPreferencesFile();
		if (!TextUtils.isEmpty(userPreferencesFile)) {
			PreferencesManager.Instance.storeKeyValue(Long.class, userPreferencesFile, PREF_SYNC_TIME, lastSync);
		}
	}
	
	private synchronized long getModifiedTime() {
		return mLastUpdated;
	}

	/**
	 * Writes the value to memory and, when a user is logged in, to that user's preferences file
	 * under PREF_UPDATE_TIME.
	 */
	private synchronized void setModifiedTime(long lastUpdated) {
		mLastUpdated = lastUpdated;
		String userPreferencesFile = getUserPreferencesFile();
		if (!TextUtils.isEmpty(userPreferencesFile)) {
			PreferencesManager.Instance.storeKeyValue(Long.class, userPreferencesFile, PREF_UPDATE_TIME, lastUpdated);
		}
	}
	
	/**
	 * Runs a favorites sync on a new thread. Before comparing with the server, it replaces the
	 * local favorites' modified time, which getUserFavorites set from row dates, with the stored
	 * timestamp passed in, so the decision rests on the stored value. Every call starts its own
	 * thread, and nothing here stops two syncs from running at once.
	 */
	private void syncIfNeeded(final long modifiedTimeStamp) {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					broadcastEvent(USER_FAVORITES_REFRESHING);
					
					UserFavorites localFavorites = null;
					localFavorites = getUserFavorites(); // Retrieve user favorites from the local DB
					
					// A null result skips the server step entirely; REFRESHED is still sent below.
					if (localFavorites == null)
						Logger.d(mLogTag, "Error obtaining user favorites from the database.");
					else{
						long lastSync = getLastSyncTime(); 

						// Update the local timestamps
						setModifiedTime(modifiedTimeStamp);
						localFavorites.setLastModified(modifiedTimeStamp);

						Logger.d(String.format("A sync is required. Timestamp:%d, lastSync:%d, time since last sync:%d, Sync Interval:%d", new Object[] { 
										modifiedTimeStamp, 
										lastSync, 
										(modifiedTimeStamp - lastSync), 
										SYNC_INTERVAL }));
						
						syncWithServer(localFavorites);
					}
				} catch (Exception e) {
					Logger.e(mLogTag, "Exception while attempting to run sync.");
					Logger.logException(mLogTag, e);
				}

				broadcastEvent(USER_FAVORITES_REFRESHED);
			}
		};

		Thread t = new Thread(r, "UserManagerSync");
		t.start();
	}
	
	private void syncMyShowsWithServer(List<Integer> localMyShows){
		boolean syncSuccessful = false;
		boolean updatingIntentBroadcast = false;

		try {
			List<Integer> serverMyShows = getUserMyShowsFromServer(); // Call the service to obtain the user my shows

			if (serverMyShows == null){
				Logger.d(mLogTag, "Error obtaining user my shows from the server.");
			}
			
			setSyncError(syncSuccessful);
		} 
		catch (Exception e) {
			Logger.e(mLogTag, "Exception while syncing user favorites with the server.");
			Logger.logException(mLogTag, e);
			
			if (updatingIntentBroadcast)
				broadcastEvent(UserManager.USER_FAVORITES_UPDATED);
		}
	}
	
	/**
	 * Diffs the local My Shows ids against the new list and rewrites the local rows to match. E.g.
	 * with old [1,2,3] and new [2,3,4], 2 and 3 are kept, 4 is inserted, and 1 is deleted through
	 * item_id IN (1) for this user and type. Requires a logged-in user, and after that check
	 * returns true whatever the insert and delete counts. A null old list deletes nothing and
	 * inserts every new id.
	 */
	private boolean updateUserMyShows(List<Integer> oldMyShows, List<Integer> newMyShows){
		// Validate the user
		String userID = null;
		if(AuthManager.Instance.getLoginState() == LoginState.LoggedIn)
			userID = AuthManager.Instance.getUserId();
		
		if (TextUtils.isEmpty(userID)){
			Logger.e(mLogTag, "Error - cannot update user my shows as user id is invalid");
			return false;
		}
		
		StringBuilder deletionQuery = new StringBuilder();
		HashMap<Integer, Integer> existingItemMap = new HashMap<Integer, Integer>();// The items that are already in the DB that can be skipped
		
		// Build the lists to determine which items should be deleted and which should be added
		if (oldMyShows != null && oldMyShows.size() > 0){
			StringBuilder idsStr = new StringBuilder();
			for (Integer oldItemID : oldMyShows){
				// See if this item exist in the new favorites
				if (newMyShows != null && newMyShows.contains(oldItemID)){
					// If the list exists add the item ID to the map so that we dont attempt to save a duplicate
					existingItemMap.put(oldItemID, 0);
				}
				else{
					// Add it to the deletion query
					idsStr.append(oldItemID + ",");
				}
			}
			
			// Build the deletion query
			if (idsStr.length() > 0){
				idsStr.deleteCharAt(idsStr.length()-1); // Remove the ending comma
				// The delete passes no selection arguments, so the user id is written into the
				// clause, quoted through DatabaseUtils.sqlEscapeString. The ids are Integers and
				// go in as digits.
				deletionQuery.append(String.format("(%s IN (%s) AND %s=%d AND %s=%s)", 
						"item_id",
						idsStr.toString(), 
						"item_type", FavoriteType.MyShows.getValue(),
						"user_id", DatabaseUtils.sqlEscapeString(userID)));
			}
		}
		
		// Create the list of items to be inserted
		List<ContentValues> contentValList = new ArrayList<ContentValues>();
		if (newMyShows != null && newMyShows.size() > 0){
			// Go through all the items in the new favorites list
			for (Integer newItemID : newMyShows){
				if (newItemID != null){
					// See if this item exists in the old favorite list
					if (!existingItemMap.containsKey(newItemID)){
						// Add the item to the list to be saved
						ContentValues cv = new ContentValues();
						cv.put("user_id", userID);
						cv.put("item_id", newItemID);
						cv.put("item_type", FavoriteType.MyShows.getValue());
						cv.put("rec_status", DatabaseManager.DB_REC_STATUS.ready.toString());
						contentValList.add(cv);
					}
				}
			}
		}

		Uri contentUri = TeamAppProvider.getContentUri(StatsBaseFragment.LoaderID.UserFeed);
		ContentResolver cr = CoreApplication.getInstance().getApplicationContext().getContentResolver();
		// Add the new items to the DB
		if (contentValList != null && contentValList.size() > 0){
			ContentValues[] cvarr = new ContentValues[contentValList.size()];
			contentValList.toArray(cvarr);
			
			int recsInserted = cr.bulkInsert(contentUri, cvarr);
			
			Logger.d(mLogTag, String.format("Added %d [Attempted:%d] new items favorite items.", recsInserted, cvarr.length));
		}
		
		// Now execute the deletion query
		if (deletionQuery.length() > 0){
			int recsDeleted = 0;
			recsDeleted = cr.delete(contentUri, deletionQuery.toString(), null);
			
			Logger.d(mLogTag, String.format("Deleted %d discarded favorite items.", recsDeleted));
		}
		
		return true;
	}
	
	/**
	 * Sends the full local My Shows list, not a single change, on a new thread. A null local read
	 * sends nothing, and a failed call is only logged.
	 */
	private void saveUserMyShowsToServer(){
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				
				List<Integer> localMyShows = getMyShows(); // Retrieve user my shows from the local DB
				
				if (localMyShows == null)
					Logger.e(mLogTag, "Error: my shows object is null.");
				else{
					try {
						ServiceResponse response = UserService.Instance.setUserMyShows(localMyShows);
						
						if (response != null){
							boolean success = response.isSuccess;
						}
					} catch (AppException ae) {
						Logger.logException(mLogTag, ae);
					}
				}
			}
		};

		Thread t = new Thread(r, "UserManagerSync");
		t.start();
	}
	
	/**
	 * Decides the sync direction from the two modified times. If they are equal, nothing is
	 * written. If the server is newer, e.g. local 1000 and server 2000, local rows are rewritten
	 * from the server and both stored times become 2000. Otherwise, e.g. local 2000 and server
	 * 1000, the local favorites are sent and both stored times become 2000. A null server result
	 * changes no timestamp.
	 */
	private void syncWithServer(final UserFavorites localFavorites) {
		boolean syncSuccessful = false;
		boolean updatingIntentBroadcast = false;

		try {
			UserFavorites serverFavorites = getUserFavoritesFromServer(); // Call the service to obtain the user favorites

			if (serverFavorites == null){
				Logger.d(mLogTag, "Error obtaining user favorites from the server.");
			}
			else{
				long localUpdatedTimestamp = localFavorites.getLastModified();	long serverUpdatedTimestamp = serverFavorites.getLastModified();
				
				Logger.d(mLogTag, String.format("Attempting to sync user favorites. Local timestamp:%s [%d], Server timestamp:%s [%d]", 
						DateTimeHelper.getLocalTimestamp(localUpdatedTimestamp), localUpdatedTimestamp,
						DateTimeHelper.getLocalTimestamp(serverUpdatedTimestamp), serverUpdatedTimestamp));
				
				if (serverUpdatedTimestamp == localUpdatedTimestamp){
					// The favorites are already in sync
					Logger.d(mLogTag, "User favorites already synchronized with server.");
					syncSuccessful = true;
				}
				else{ 
					// See if the local favorites is older or newer
					if (serverUpdatedTimestamp > localUpdatedTimestamp){
						// The local favorites is older than the server version so update the local DB with the new list from the server
						Logger.d(mLogTag, "Updating the user favorites with data obtained from the server...");
					
						broadcastEvent(USER_FAVORITES_UPDATING);
						updatingIntentBroadcast = true;
					
						syncSuccessful = updateUserFavorites(localFavorites, serverFavorites);
					
						broadcastEvent(USER_FAVORITES_UPDATED);
						// Cleared after UPDATED so the catch block does not send UPDATED a second
						// time.
						updatingIntentBroadcast = false;
					
						if (syncSuccessful){
							Logger.d(mLogTag, "Successfully updated the database with the user's favorites from the server.");
							
							// Store the new time stamps
							setModifiedTime(serverUpdatedTimestamp);
							setLastSyncTime(serverUpdatedTimestamp);
						}
						else{
							Logger.e(mLogTag, "Error updating the database with the user's favorites from the server.");
						}
					}
					else{
						// Save the local favorites to the server since the local favorites is newer than the server favorites
						Logger.d(mLogTag, "Updating the user favorites on the server...");
						syncSuccessful = saveUserFavoritesToServer(localFavorites);
						if (syncSuccessful){
							Logger.d(mLogTag, "Successfully updated user's favorites on the server.");
							
							// Store the new time stamps
							setModifiedTime(localUpdatedTimestamp);
							setLastSyncTime(localUpdatedTimestamp);
						}
						else{
							Logger.e(mLogTag, "Error updating the user's favorites on the server.");
						}
					}
				}
			}
			// Reached on every path that does not throw, storing false when the server read failed
			// or the write step failed.
			setSyncError(syncSuccessful);
		} 
		catch (Exception e) {
			Logger.e(mLogTag, "Exception while syncing user favorites with the server.");
			Logger.logException(mLogTag, e);
			
			if (updatingIntentBroadcast)
				broadcastEvent(UserManager.USER_FAVORITES_UPDATED);
		}
	}
	
	/**
	 * Rewrites local rows of every type to match newFavorites. For each old list, items absent
	 * from the new list of the same type are collected for deletion. Then the items of every new
	 * list are inserted unless their id is a key in existingItemMap. The user id comes from the
	 * old favorites, falling back to the new ones. Returns true once the id check passes.
	 */
	private boolean updateUserFavorites(UserFavorites oldFavorites, UserFavorites newFavorites){
		// Validate the user
		String userID = (oldFavorites == null ? null : oldFavorites.getUserId());
		if (TextUtils.isEmpty(userID))
			userID = (newFavorites == null ? null : newFavorites.getUserId());
		if (TextUtils.isEmpty(userID)){
			Logger.e(mLogTag, "Error - cannot update user favorites as user id is invalid");
			return false;
		}
		
		FavoriteList[] oldFavoritesList = (oldFavorites == null ? null : oldFavorites.getFavorites());
		
		StringBuilder deletionQuery = new StringBuilder();
		HashMap<Integer, Integer> existingItemMap = new HashMap<Integer, Integer>();// The items that are already in the DB that can be skipped
		
		// Build the lists to determine which items should be deleted and which should be added
		if (oldFavoritesList != null && oldFavoritesList.length > 0){
			for (int i = 0; i < oldFavoritesList.length; i++){
				if (oldFavoritesList[i] == null)
					continue;

				FavoriteItem[] curFavs = oldFavoritesList[i].getItems(); // Get the current favorite items
				if (curFavs == null || curFavs.length == 0)
					continue;

				FavoriteList newFavList = (newFavorites == null ? null : newFavorites.getFavoriteListByType(oldFavoritesList[i].getType())); // See if the old list exist in the new list
				
				StringBuilder idsStr = new StringBuilder();
				for (int x = 0; x < curFavs.length; x++){
					if (curFavs[x] != null){
						// See if this item exist in the new favorites
						if (newFavList == null || newFavList.findItem(curFavs[x].getItemId()) == null){
							idsStr.append(curFavs[x].getItemId() + ",");
						}
						else if (newFavList != null){
							// Add the item to the map
							existingItemMap.put(Integer.valueOf(curFavs[x].getItemId()), 0);
						}
					}
				}
				
				// Build the deletion query
				if (idsStr.length() > 0){
					idsStr.deleteCharAt(idsStr.length()-1); // Remove the ending comma
					// Each type adds one clause ending in " OR ", e.g. (item_id IN (5) AND
					// item_type=<type value> AND user_id='u') OR .
					deletionQuery.append(String.format("(%s IN (%s) AND %s=%d AND %s=%s) OR ", 
							"item_id",
							idsStr.toString(), 
							"item_type",
							oldFavoritesList[i].getType().getValue(),
							"user_id",
							DatabaseUtils.sqlEscapeString(userID)));
				}
			}
			
			// Removes the last " OR" but keeps its final space: deleting from length-4 to length-1
			// on a string ending in " OR " leaves "(...) ", and a trailing space is harmless in
			// SQL.
			if (deletionQuery.length() > 0)	deletionQuery.delete(deletionQuery.length() - 4, deletionQuery.length() - 1);
		}
		
		// Create the list of items to be inserted
		List<ContentValues> contentValList = new ArrayList<ContentValues>();
		if (newFavorites != null && newFavorites.getFavorites() != null){
			FavoriteList[] newFavoritesList = newFavorites.getFavorites();

			// Go through all the favorite lists
			for (int i = 0; i < newFavoritesList.length; i++){
				if (newFavoritesList[i] == null)
					continue;
				
				FavoriteItem[] curFavs = newFavoritesList[i].getItems(); // Get the current favorite items
				if (curFavs == null || curFavs.length == 0)
					continue;
				
				// Go through each item in this list
				for (int x = 0; x < curFavs.length; x++){
					if (curFavs[x] != null){
						// Determine if this item is already in the exclusion list
						if (!existingItemMap.containsKey(curFavs[x].getItemId())){
							// Add the item to the list to be saved
							ContentValues cv = new ContentValues();
							cv.put("user_id", userID);
							cv.put("item_id", curFavs[x].getItemId());
							cv.put("item_type", newFavoritesList[i].getType().getValue());
							cv.put("rec_status", DatabaseManager.DB_REC_STATUS.ready.toString());
							contentValList.add(cv);
						}
					}
				}
			}
		}

		Uri contentUri = TeamAppProvider.getContentUri(StatsBaseFragment.LoaderID.UserFeed);
		ContentResolver cr = CoreApplication.getInstance().getApplicationContext().getContentResolver();
		// Add the new items to the DB
		if (contentValList != null && contentValList.size() > 0){
			ContentValues[] cvarr = new ContentValues[contentValList.size()];
			contentValList.toArray(cvarr);
			
			int recsInserted = cr.bulkInsert(contentUri, cvarr);
			
			Logger.d(mLogTag, String.format("Added %d [Attempted:%d] new items favorite items.", recsInserted, cvarr.length));
		}
		
		// Now execute the deletion query
		if (deletionQuery.length() > 0){
			int recsDeleted = 0;
			recsDeleted = cr.delete(contentUri, deletionQuery.toString(), null);
			
			Logger.d(mLogTag, String.format("Deleted %d discarded favorite items.", recsDeleted));
		}
		
		return true;
	}
	
	/**
	 * Returns true only when the service gives a non-null, successful response. Null input, a null
	 * response or an AppException give false.
	 */
	private boolean saveUserFavoritesToServer(UserFavorites userFavorites){
		boolean result = false;
		
		if (userFavorites == null)
			Logger.e(mLogTag, "Error: favorites object is null.");
		else{
			try {
				ServiceResponse response = UserService.Instance.setUserFavorites(userFavorites);
				
				if (response != null)
					result = response.isSuccess;
			} catch (AppException ae) {
				Logger.logException(mLogTag, ae);
			}
		}
		
		return result;
	}

	/**
	 * Wraps the action in an Intent with no extras and hands it to CoreApplication.localBroadcast.
	 */
	private void broadcastEvent(String intentAction) {
		Intent eventIntent = new Intent(intentAction);
		CoreApplication.getInstance().localBroadcast(eventIntent);
	}
}
