/*
 * Holds the server's base URLs (content pages, images, static images, video, audio) in a
 * SparseArray keyed by ServerConfig ordinal, and passes other app settings on to Config. Values
 * come first from a JSON copy cached in preferences, or from an empty ConfigInfo. The config
 * service's response then replaces them and is cached, but only when all five URLs are non-empty.
 * loadBackground fetches on the calling thread, while getConfigStr loads on demand by starting
 * CloudTask and blocking on a latch until it finishes. The configuration counts as loaded only
 * when every URL entry is non-empty.
 */
package com.melvoto.android.core.bll;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.exceptions.AppException;
import com.symenix.android.base.util.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.melvoto.android.core.R;
import com.melvoto.android.core.config.NavMenuConfig;
import com.melvoto.android.core.config.ServerConfig;
import com.melvoto.android.core.db.PreferencesManager;
import com.melvoto.android.core.sal.config.ConfigInfo;
import com.melvoto.android.core.sal.config.ConfigService;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

@SuppressWarnings("unused")
public enum ServerManager {
	/**
	 * The single shared instance.
	 */
	Instance;

	/**
	 * volatile so that a flag set on one thread is seen by readers on others.
	 */
	volatile boolean mLoaded;
	/**
	 * Replaced as a whole by loadConfigInfo rather than edited in place. volatile makes each new
	 * array visible across threads.
	 */
	private volatile SparseArray<String> mConfig;
	private final String PREF_KEY = "ConfigInfo";
	/**
	 * 0 means no error. loadBackground and loadRemoteNavMenuConfig change it only on an
	 * AppException, while CloudTask also stores loadFromServer's return value (0, 2 or 3).
	 */
	int mErrorCode = 0;

    /**
     * Maps a server error code to a string resource, returning the default for any unlisted code;
     * for example 9 gives the incorrect-password string and 42 gives the default. Some codes share
     * a string: 1, 2 and 9; 13 and 15; and 99997 to 99999.
     */
    public static int getErrorStringResource(int errorCode, int defaultErrorStringResource) {
        int errorStringResource = defaultErrorStringResource;

        switch (errorCode) {
	        case 1:
			case 2:
	        	errorStringResource = R.string.error_incorrect_password;
	        	break;

	        case 5:
				errorStringResource = R.string.error_email_already_registered;
	        	break;

			case 6:
				errorStringResource = R.string.error_email_not_found;
				break;

			case 9:
				errorStringResource = R.string.error_incorrect_password;
				break;

	        case 13:
	        	errorStringResource = R.string.facebook_account_already_linked_error;
	        	break;

	        case 14:
	        	errorStringResource = R.string.facebook_account_incorrectly_linked_error;
	        	break;

	       case 15:
	        	errorStringResource = R.string.facebook_account_already_linked_error;
	        	break;
	           case 24:
	        	errorStringResource = R.string.promo_not_found_error;
	        	break;
	           case 25:
	        	errorStringResource = R.string.promo_already_redeemed_error;
	        	break;
	           case 26:
	        	errorStringResource = R.string.reward_not_found_error;
	        	break;
	           case 27:
	        	errorStringResource = R.string.reward_already_redeemed_error;
	        	break;
	           case 28:
	        	errorStringResource = R.string.reward_vendor_code_error;
	        	break;
	           case 29:
	        	errorStringResource = R.string.reward_redemption_insufficient_points_error;
	        	break;
	           case 30:
	        	errorStringResource = R.string.invalid_phone_number_error;
	        	break;
	        case 99991:
	        	errorStringResource = R.string.facebook_email_not_known_error;
	        	break;
			case 99993:
				errorStringResource = R.string.user_operation_not_allowed;
				break;
			case 99994:
	        	errorStringResource = R.string.my_profile_update_error;
	        	break;
	           case 99995:
	        	errorStringResource = R.string.facebook_connection_error;
	        	break;
	        case 99997:
	        	errorStringResource = R.string.generic_unexpected_error;
	        	break;
	           case 99998:
	        	errorStringResource = R.string.generic_unexpected_error;
	        	break;
	           case 99999:
	        	errorStringResource = R.string.generic_unexpected_error;
	        	break;
        }
        return errorStringResource;
    }

	/**
	 * Cached values are applied before the fetch, so a failed or rejected server call still leaves
	 * the previous configuration in place.
	 */
	public boolean loadBackground(){
		// Load the configuration information from the preferences file (or the defaults) first, then load it from the server.
		loadFromPreferences();

		try {
			// A non-zero result (2 or 3) means the response was not applied, so the cached values
			// remain.
			if (loadFromServer() == 0) {
				Logger.d(String.format("Completed loading server configuration information [%d entries].", mConfig.size()));
			}
		} catch (AppException ae) {
			Logger.e("App Exception while trying to load server configuration");
			if (ae.getError() != null) {
				mErrorCode = ae.getError().getError();
			}
		} catch (Exception e) {
			Logger.e("Exception while trying to load server configuration");
		}

        // A single empty URL makes the result false. getConfigStr then sees the configuration as
        // not loaded and retries through loadSync.
        boolean retVal = true; // assume loaded
        for (int i=0; i<mConfig.size(); i++){
            if (TextUtils.isEmpty(mConfig.valueAt(i))) {
                retVal = false;
            } else {
                Logger.d(String.format("Server configuration [%d, %s]", i, mConfig.valueAt(i)));
            }
        }

		setLoaded(retVal);
		return retVal;
	}

	// Accesses server configuration information synchronously.
	public synchronized String getConfigStr(ServerConfig serverConfig) throws IOException {
		// Because the method is synchronized, only the first caller performs the load, and
		// concurrent callers wait and then reuse its result. An IOException is thrown when any URL
		// is still empty. A ServerConfig with no stored entry yields null.
		boolean configLoaded = isLoaded();
		if (!configLoaded) {
			configLoaded = loadSync();
			setLoaded(configLoaded);
		}
		if (configLoaded) {
			return mConfig.get(serverConfig.ordinal());
		} else {
			throw new IOException("Cannot load server configuration.");
		}
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	private boolean isLoaded() {
		return mLoaded;
	}

	private void setLoaded(boolean isLoaded) {
		mLoaded = isLoaded;
	}

	/**
	 * Fetches the menu from the static image base URL. It returns true only when a non-empty menu
	 * was fetched and stored, and false on any exception.
	 */
	private boolean loadRemoteNavMenuConfig(){
		NavMenuConfig navMenuConfig;
		try {
			// Use the nav menu config utility to get the menu items definition off of the Config server.
			navMenuConfig = ConfigService.Instance.getLeftNavMenuConfig(mConfig.get(ServerConfig.StaticImageBaseUrl.ordinal()));

			// If the remote (nav menu configuration retrieved from server) isn't valid, return False so we can go with the default nav menu definition stored in the apk
			if (navMenuConfig == null || navMenuConfig.getMenuItems() == null || navMenuConfig.getMenuItems().length == 0) {
				return false;
			}

			// Store the remote nav menu configuration in preferences
			return saveNavMenuConfig(navMenuConfig);
		} catch (AppException ae) {
			Logger.e("App Exception while trying to load remote Navigation Menu configuration");
			if (ae.getError() != null) {
				mErrorCode = ae.getError().getError();
			}
		} catch (Exception e) {
			Logger.e("Exception while trying to load remote Navigation Menu configuration");
		}
		return false;
	}

	/**
	 * Stores the menu as JSON, using "NavMenuConfig" as both the preferences file and the key, and
	 * returns the store result.
	 */
	private boolean saveNavMenuConfig(NavMenuConfig navMenuConfig){
		final String PREF_KEY_NAV_MENU_CONFIG = "NavMenuConfig";
		return PreferencesManager.Instance.storeKeyValue(String.class, PREF_KEY_NAV_MENU_CONFIG, PREF_KEY_NAV_MENU_CONFIG, new Gson().toJson(navMenuConfig, NavMenuConfig.class));
	}

	/**
	 * Reapplies the cached values, then blocks until CloudTask has tried the server. It returns
	 * false when the wait is interrupted.
	 */
	private boolean loadSync(){

		loadFromPreferences();

		// Launch a task in the background to load server configuration
		CountDownLatch latch = new CountDownLatch(1);
		new CloudTask(latch).execute();

		try {
			// Wait until the background task has finished.
			latch.await();
		} catch (InterruptedException e) {
			Logger.d("Interrupted while loading server configuration...");
			return false;
		}

		Logger.d(String.format("Completed loading server configuration information [%d entries].", mConfig.size()));

        boolean retVal = true; // assume loaded

        // The same rule as in loadBackground, but every entry is logged, empty ones included.
        for (int i=0; i<mConfig.size(); i++){
            Logger.d(String.format("Server configuration [%d, %s]", i, mConfig.valueAt(i)));
            if (TextUtils.isEmpty(mConfig.valueAt(i))) {
                retVal = false;
            }
        }

		return retVal;
	}

	/**
	 * mConfig is always replaced here. With nothing cached, or with cached JSON that fails to
	 * parse, every URL entry is null, so the configuration does not count as loaded.
	 */
	private void loadFromPreferences(){
		// Read settings from preferences
		String configJson = PreferencesManager.Instance.retrieveValue(String.class, "ServerConfig", PREF_KEY, null);

		// If there aren't any ServerConfig values yet in preferences file, use the default values.
		ConfigInfo configInfo = new ConfigInfo();
		try {
			if (!TextUtils.isEmpty(configJson)) {
				configInfo = new Gson().fromJson(configJson, ConfigInfo.class);
			}
		} catch (JsonSyntaxException jse) {
			Logger.logException(jse);
			Logger.e("Error - Config info JSON read from the preferences file is Invalid.");
		}

		loadConfigInfo(configInfo);
	}

	/**
	 * Exceptions from the config service are passed on to the caller, which logs them and may
	 * record an error code.
	 */
	private int loadFromServer() throws Exception {
		ConfigInfo data = ConfigService.Instance.getServerConfig();
		return parseServerData(data);
	}

	private int parseServerData(ConfigInfo data) {
		// ERR_NONE means the data was stored and applied, ERR_BAD_VALUE means a null response or
		// an empty URL, and ERR_JSON_NOT_VALID means a JsonSyntaxException while storing or
		// applying. For example, a response with an empty videoBaseUrl returns 3, nothing is
		// saved, and the previous mConfig is kept.
		final int ERR_NONE = 0, ERR_JSON_NOT_VALID = 2, ERR_BAD_VALUE = 3;
		int ret = ERR_NONE;

		// Check for invalid values. If values are invalid log the error and don't store values.
		if (data == null ||
			TextUtils.isEmpty(data.contentPagesBaseUrl) ||
	        TextUtils.isEmpty(data.imageBaseUrl) ||
	        TextUtils.isEmpty(data.staticImageBaseUrl) ||
			TextUtils.isEmpty(data.videoBaseUrl) ||
			TextUtils.isEmpty(data.audioBaseUrl) ) {
			Logger.e("Error - Invalid Server configuration values received. Discarding...");
			ret = ERR_BAD_VALUE;
		} else {
			try {
		    // Store the ConfigInfo object in the preferences file.
			PreferencesManager.Instance.storeKeyValue(String.class, "ServerConfig", PREF_KEY, new Gson().toJson(data, ConfigInfo.class));
			loadConfigInfo(data);
			} catch (JsonSyntaxException jse) {
			Logger.logException(jse);
			Logger.e("Error - Invalid Server configuration JSON.");
			ret = ERR_JSON_NOT_VALID;
			}
		}
		return ret;
	}

	/**
	 * Only the five URLs are kept locally. Each other field goes to Config under a numeric key
	 * from 500 to 513, with "0" or "false" used when the field is empty. Keys 508 and 511 to 513
	 * are passed unchanged and may be null, and key 510 only replaces null.
	 */
	private void loadConfigInfo(ConfigInfo configInfo) {
		// Load the server configuration data into a SparseArray for quick lookup.
		SparseArray<String> config = new SparseArray<String>();
		config.put(ServerConfig.ContentPagesBaseUrl.ordinal(), configInfo.contentPagesBaseUrl);
		config.put(ServerConfig.ImageBaseUrl.ordinal(), configInfo.imageBaseUrl);
		config.put(ServerConfig.VideoBaseUrl.ordinal(), configInfo.videoBaseUrl);
		config.put(ServerConfig.AudioBaseUrl.ordinal(), configInfo.audioBaseUrl);
		config.put(ServerConfig.StaticImageBaseUrl.ordinal(), configInfo.staticImageBaseUrl);
		// The URL array is published before the app settings are sent to Config.
		mConfig = config;

		SparseArray<String> appConfigs = new SparseArray<String>();
		appConfigs.put(500, TextUtils.isEmpty(configInfo.version) ? "0" : configInfo.version);
		appConfigs.put(501, TextUtils.isEmpty(configInfo.NativeAdsSupported) ? "false" : configInfo.NativeAdsSupported);
		appConfigs.put(504, TextUtils.isEmpty(configInfo.BannerFreshTime) ? "0" : configInfo.BannerFreshTime);
		appConfigs.put(505, TextUtils.isEmpty(configInfo.FeedAdRefreshTime) ? "0" : configInfo.FeedAdRefreshTime);
		appConfigs.put(502, TextUtils.isEmpty(configInfo.FeedAdStartPos) ? "0" : configInfo.FeedAdStartPos);
		appConfigs.put(503, TextUtils.isEmpty(configInfo.FeedAdIntervel) ? "0" : configInfo.FeedAdIntervel);
		appConfigs.put(506, TextUtils.isEmpty(configInfo.FullscreenCloseTime) ? "0" : configInfo.FullscreenCloseTime);
		appConfigs.put(507, TextUtils.isEmpty(configInfo.adReloadTime) ? "0" : configInfo.adReloadTime);
		appConfigs.put(508, configInfo.LiveVideoFeedUrl);
		appConfigs.put(509, TextUtils.isEmpty(configInfo.TeamstandingsClientSort) ? "false" : configInfo.TeamstandingsClientSort);
		appConfigs.put(510, configInfo.FeedBlockImageHeight == null ? "0" : configInfo.FeedBlockImageHeight);
		appConfigs.put(511, configInfo.NewsFeedName);
		appConfigs.put(512, configInfo.SocialFeedName);
		appConfigs.put(513, configInfo.DisableLiveScorecard);
		Config.Instance.loadAppConfig(appConfigs);
	}




	// Load Server configuration from the cloud
	class CloudTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The latch is shared with the loadSync call that is waiting on it.
		 */
		CountDownLatch mLatch = null;
		public CloudTask(CountDownLatch latch) {
			super();
			mLatch = latch;
		}

		@Override
		protected Boolean doInBackground(Void... arg) {
			Thread.currentThread().setName("ServerMgrCloudAsyncTask");
			Boolean ret = false;
			try {
				// Stores loadFromServer's return value, so a successful load sets the code back to
				// 0.
				mErrorCode = loadFromServer();
			} catch (AppException ae) {
				Logger.e("App Exception while trying to load server configuration");
				if (ae.getError() != null) {
					mErrorCode = ae.getError().getError();
				}
			} catch (Exception e) {
				Logger.e("Exception while trying to load server configuration");
			}

			// This runs after both catch blocks, so the waiting loadSync is released even when the
			// fetch fails.
			mLatch.countDown(); // The parent thread waiting on the latch can now release
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean ret) {
		}

	}
}
