package com.melvoto.android.core.bll;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.helper.DateTimeHelper;
import com.symenix.android.base.helper.StringHelper;
import com.symenix.android.base.util.JsonDateSerializer;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.db.DatabaseManager;
import com.melvoto.android.core.interfaces.AdAction;
import com.melvoto.android.core.interfaces.AdDestination;
import com.melvoto.android.core.interfaces.AdType;
import com.melvoto.android.core.interfaces.OperationListener;
import com.melvoto.android.core.sal.GenericPaginatedServiceResponse;
import com.melvoto.android.core.sal.ServiceHelper;
import com.melvoto.android.core.sal.ServiceResponse;
import com.melvoto.android.core.sal.ads.Ad;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the app's ads. The list comes from the ad service (all pages for the app's destination,
 * config 2) and is kept in the ads table, with the last and next show times of each ad. Listeners
 * register for the ads of one destination (its page name, matched against the ad's pages; an ad
 * without pages shows everywhere) or of some ad types, and get the matching ads on registering and
 * after every reload. Ad activity (click, view, close) is queued in the ad_reports table and posted
 * to the ad reporting service in order.
 */
public enum AdManager {
	Instance;

	/**
	 * Receives the ads that match a registration. Called on the main thread.
	 */
	public interface Callback {
		void availableAds(List<Ad> ads);
	}

	/**
	 * Local broadcasts (sent by AdHelper): the ads changed; the in-feed ad should rotate.
	 */
	private static final String PACKAGE = CoreApplication.getInstance().getAppPackageName();
	public static final String ADS_UPDATED = PACKAGE + ".ADS_UPDATED";
	public static final String ROTATE_IN_FEED_AD = PACKAGE + ".ROTATE_IN_FEED_AD";

	private static class AdListResponse extends GenericPaginatedServiceResponse<Ad> {
	}

	/**
	 * One queued report, stored as JSON in ad_reports and posted as is.
	 */
	private static class AdReport {
		int adId;
		int action;
		String eventName;
		String page;
		String position;
		Date timestamp;
	}

	private final String mLogTag = "AD_MGR";
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<Callback, AdDestination> mDestinationCallbacks = new LinkedHashMap<Callback, AdDestination>();
	private final Map<Callback, AdType[]> mTypeCallbacks = new LinkedHashMap<Callback, AdType[]>();
	private List<Ad> mAds = new ArrayList<Ad>();
	private long mLastUpdate = 0;
	private boolean mLoading = false;
	private boolean mReporting = false;

	/**
	 * Loads the stored ads and sends any reports still queued.
	 */
	public void init() {
		loadAdsFromDB();
		sendQueuedReports();
	}

	/**
	 * Reloads the ads from the server unless they were loaded less than config 507 (AdReloadTime)
	 * seconds ago or a load is running.
	 */
	public synchronized void checkForAdUpdates() {
		if (mLoading) {
			return;
		}
		long reloadMs = Config.Instance.getConfigIntVal(ConfigValue.NativeAdsServerRefreshSec) * 1000L;
		if (mLastUpdate > 0 && System.currentTimeMillis() - mLastUpdate < reloadMs) {
			Logger.d(mLogTag, "Ads were loaded recently; not reloading.");
			return;
		}
		mLoading = true;
		loadAdPage(1, new ArrayList<Ad>());
	}

	public synchronized void registerForAds(AdDestination destination, Callback callback) {
		mDestinationCallbacks.put(callback, destination);
		deliver(callback);
		if (mLastUpdate == 0) {
			checkForAdUpdates();
		}
	}

	public synchronized void registerForAds(AdType[] adTypes, Callback callback) {
		mTypeCallbacks.put(callback, adTypes);
		deliver(callback);
		if (mLastUpdate == 0) {
			checkForAdUpdates();
		}
	}

	public synchronized void unregisterFromAds(AdDestination destination, Callback callback) {
		mDestinationCallbacks.remove(callback);
	}

	public synchronized void unregisterFromAds(AdType[] adTypes, Callback callback) {
		mTypeCallbacks.remove(callback);
	}

	/**
	 * Stores the ad's last and next show times.
	 */
	public void saveAd(Ad ad) {
		ContentValues values = new ContentValues();
		values.put(DatabaseManager.TABLE_ADS.LAST_SHOW_DATE_MS, ad.getLastShowTimestamp());
		values.put(DatabaseManager.TABLE_ADS.NEXT_SHOW_DATE_MS, ad.getNextShowTimestamp());
		getDatabase().update(DatabaseManager.TABLE_NAME_ADS, values, "ad_id=?", new String[] {String.valueOf(ad.getId())});
	}

	/**
	 * Reports ad activity happening now.
	 * @param eventName The event that showed a full screen ad, else null.
	 * @param page The AdDestination route name of the screen, or null.
	 * @param position The AdPosition name, or null.
	 */
	public void reportAdActivity(int adId, AdAction action, String eventName, String page, String position) {
		reportAdActivity(adId, action, eventName, page, position, System.currentTimeMillis());
	}

	/**
	 * Queues a report of ad activity at timestamp (ms) and sends the queue.
	 */
	public void reportAdActivity(int adId, AdAction action, String eventName, String page, String position, long timestamp) {
		AdReport report = new AdReport();
		report.adId = adId;
		report.action = action.getValue();
		report.eventName = eventName;
		report.page = page;
		report.position = position;
		report.timestamp = new Date(timestamp);

		ContentValues values = new ContentValues();
		values.put(DatabaseManager.TABLE_AD_REPORTS.REPORT_DATA, getGson().toJson(report, AdReport.class));
		values.put(DatabaseManager.TABLE_AD_REPORTS.REC_STATUS, DatabaseManager.DB_REC_STATUS.ready.toString());
		getDatabase().insert(DatabaseManager.TABLE_NAME_AD_REPORTS, null, values);

		sendQueuedReports();
	}

	//region loading
	private void loadAdPage(final int page, final List<Ad> loaded) {
		String url = String.format("%s/ads/%s/%d/%d", Config.Instance.getConfigStrVal(ConfigValue.AdSvcUrl),
				CoreApplication.getInstance().getDestinationID(), page, Config.Instance.getConfigIntVal(ConfigValue.AdListDefaultPageSize));
		OperationListener errListener = new OperationListener() {
			@Override
			public void onOperationComplete(int errorCode, String errorMsg) {
				Logger.e(mLogTag, String.format("Error %d loading ads: %s", errorCode, errorMsg));
				setLoading(false);
			}
		};
		try {
			ServiceHelper.invokeGetAPI(url, false, AdListResponse.class, new Response.Listener<AdListResponse>() {
				@Override
				public void onResponse(AdListResponse response) {
					if (!response.isSuccess) {
						Logger.e(mLogTag, String.format("Error loading ads page %d: %s", page, response.errorMsg));
						setLoading(false);
						return;
					}
					Ad[] ads = response.getData();
					if (ads != null) {
						for (Ad ad : ads)
							loaded.add(ad);
					}
					// An empty page or the total reached ends the list
					if (ads == null || ads.length == 0 || loaded.size() >= response.totalCount) {
						onAdsLoaded(loaded);
					}
					else {
						loadAdPage(page + 1, loaded);
					}
				}
			}, ServiceHelper.getErrorListener(errListener));
		}
		catch (MalformedURLException e) {
			Logger.logException(mLogTag, e);
			setLoading(false);
		}
	}

	private synchronized void setLoading(boolean loading) {
		mLoading = loading;
	}

	/**
	 * Replaces the stored ads, keeping the show times of ads already known, and tells every
	 * listener.
	 */
	private synchronized void onAdsLoaded(List<Ad> ads) {
		Map<Integer, Ad> oldAds = new HashMap<Integer, Ad>();
		for (Ad ad : mAds) {
			oldAds.put(ad.getId(), ad);
		}

		Gson gson = getGson();
		SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		try {
			db.delete(DatabaseManager.TABLE_NAME_ADS, null, null);
			for (Ad ad : ads) {
				Ad old = oldAds.get(ad.getId());
				if (old != null) {
					ad.setLastShowTimestamp(old.getLastShowTimestamp());
					ad.setNextShowTimestamp(old.getNextShowTimestamp());
				}

				ContentValues values = new ContentValues();
				values.put(DatabaseManager.TABLE_ADS.AD_ID, ad.getId());
				values.put(DatabaseManager.TABLE_ADS.TARGETS, getCSV(ad.getTargets()));
				values.put(DatabaseManager.TABLE_ADS.SEGMENTS, getCSV(ad.getSegments()));
				values.put(DatabaseManager.TABLE_ADS.PAGES, ad.getPages() == null ? null : StringHelper.getCSV(ad.getPages()));
				values.put(DatabaseManager.TABLE_ADS.EVENTS, ad.getEvents() == null ? null : StringHelper.getCSV(ad.getEvents()));
				values.put(DatabaseManager.TABLE_ADS.STARTDATE, formatDate(ad.getStartDate()));
				values.put(DatabaseManager.TABLE_ADS.ENDDATE, formatDate(ad.getEndDate()));
				values.put(DatabaseManager.TABLE_ADS.MODIFIED_DATE, formatDate(ad.getModifiedDate()));
				values.put(DatabaseManager.TABLE_ADS.JSON, gson.toJson(ad, Ad.class));
				values.put(DatabaseManager.TABLE_ADS.LAST_SHOW_DATE_MS, ad.getLastShowTimestamp());
				values.put(DatabaseManager.TABLE_ADS.NEXT_SHOW_DATE_MS, ad.getNextShowTimestamp());
				values.put(DatabaseManager.TABLE_ADS.REC_STATUS, DatabaseManager.DB_REC_STATUS.ready.toString());
				db.insert(DatabaseManager.TABLE_NAME_ADS, null, values);
			}
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}

		mAds = ads;
		mLastUpdate = System.currentTimeMillis();
		mLoading = false;
		Logger.d(mLogTag, String.format("Loaded %d ads", ads.size()));

		for (Callback cb : new ArrayList<Callback>(mDestinationCallbacks.keySet())) {
			deliver(cb);
		}
		for (Callback cb : new ArrayList<Callback>(mTypeCallbacks.keySet())) {
			deliver(cb);
		}
	}

	private synchronized void loadAdsFromDB() {
		List<Ad> ads = new ArrayList<Ad>();
		Gson gson = getGson();
		Cursor cursor = getDatabase().query(DatabaseManager.TABLE_NAME_ADS,
				new String[] {"json", "last_show_date_ms", "next_show_date_ms"}, null, null, null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				Ad ad = gson.fromJson(cursor.getString(0), Ad.class);
				ad.setLastShowTimestamp(cursor.getLong(1));
				ad.setNextShowTimestamp(cursor.getLong(2));
				ads.add(ad);
			}
		}
		catch (Exception e) {
			Logger.logException(mLogTag, e);
		}
		finally {
			cursor.close();
		}
		mAds = ads;
	}

	/**
	 * Posts the callback's matching ads to it, if it is still registered then.
	 */
	private void deliver(final Callback callback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				List<Ad> ads = null;
				synchronized (AdManager.this) {
					if (mDestinationCallbacks.containsKey(callback)) {
						ads = getAds(mDestinationCallbacks.get(callback));
					}
					else if (mTypeCallbacks.containsKey(callback)) {
						ads = getAds(mTypeCallbacks.get(callback));
					}
				}
				if (ads != null) {
					callback.availableAds(ads);
				}
			}
		});
	}

	private List<Ad> getAds(AdDestination destination) {
		List<Ad> ads = new ArrayList<Ad>();
		String pageName = (destination == null) ? null : destination.toString();
		for (Ad ad : mAds) {
			if (pageName == null || isOnPage(ad.getPages(), pageName)) {
				ads.add(ad);
			}
		}
		return ads;
	}

	private List<Ad> getAds(AdType[] adTypes) {
		List<Ad> ads = new ArrayList<Ad>();
		for (Ad ad : mAds) {
			for (AdType type : adTypes) {
				if (ad.isAdType(type)) {
					ads.add(ad);
					break;
				}
			}
		}
		return ads;
	}
	//endregion

	//region reporting
	/**
	 * Posts the queued reports oldest first, deleting each once the server has it. A failure stops
	 * the run; the rest stay queued for the next report.
	 */
	private void sendQueuedReports() {
		long id = -1;
		String reportJson = null;
		synchronized (this) {
			if (mReporting) {
				return;
			}
			Cursor cursor = getDatabase().query(DatabaseManager.TABLE_NAME_AD_REPORTS, new String[] {"_id", "report_data"},
					null, null, null, null, "_id", "1");
			try {
				if (cursor.moveToFirst()) {
					id = cursor.getLong(0);
					reportJson = cursor.getString(1);
				}
			}
			finally {
				cursor.close();
			}
			if (id < 0) {
				return;
			}
			mReporting = true;
		}

		final long reportId = id;
		OperationListener errListener = new OperationListener() {
			@Override
			public void onOperationComplete(int errorCode, String errorMsg) {
				Logger.e(mLogTag, String.format("Error %d sending an ad report: %s", errorCode, errorMsg));
				setReporting(false);
			}
		};
		try {
			AdReport report = getGson().fromJson(reportJson, AdReport.class);
			String url = String.format("%s/report", Config.Instance.getConfigStrVal(ConfigValue.AdReportingUrl));
			ServiceHelper.invokePostAPI(url, false, AdReport.class, report, ServiceResponse.class, new Response.Listener<ServiceResponse>() {
				@Override
				public void onResponse(ServiceResponse response) {
					getDatabase().delete(DatabaseManager.TABLE_NAME_AD_REPORTS, "_id=?", new String[] {String.valueOf(reportId)});
					setReporting(false);
					sendQueuedReports();
				}
			}, ServiceHelper.getErrorListener(errListener));
		}
		catch (Exception e) {
			// A report that cannot be read or sent is dropped so it does not block the queue
			Logger.logException(mLogTag, e);
			getDatabase().delete(DatabaseManager.TABLE_NAME_AD_REPORTS, "_id=?", new String[] {String.valueOf(reportId)});
			setReporting(false);
		}
	}

	private synchronized void setReporting(boolean reporting) {
		mReporting = reporting;
	}
	//endregion

	/**
	 * An ad without pages shows on every page; page names match ignoring case.
	 */
	private static boolean isOnPage(String[] pages, String pageName) {
		if (pages == null || pages.length == 0) {
			return true;
		}
		for (String p : pages) {
			if (pageName.equalsIgnoreCase(p))
				return true;
		}
		return false;
	}

	private static String getCSV(int[] values) {
		if (values == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(values[i]);
		}
		return sb.toString();
	}

	private static String formatDate(Date date) {
		return (date == null) ? null : DateTimeHelper.getServerModifiedTimestamp(date);
	}

	private static SQLiteDatabase getDatabase() {
		return DatabaseManager.getWritableDatabase(CoreApplication.getInstance().getApplicationContext());
	}

	private static Gson getGson() {
		return new GsonBuilder().registerTypeAdapter(Date.class, new JsonDateSerializer(false)).create();
	}
}
