/*
 * Sets up Urban Airship push and manages the channel's tags through a single enum instance. init
 * either starts the library, when the application reports usingUAPush, or just marks the manager
 * ready. With the library, readiness is set later, inside the asynchronous takeOff callback, and
 * only once push is enabled on the device. Until then addTag, removeTag and addAllTags return
 * without effect and getTags throws. The stored tag set decides whether user notifications are on:
 * an empty set turns them off. The TAG_ENABLE_PUSH marker lets apps with no real tags turn them on
 * without storing a tag.
 */
package com.melvoto.android.core.bll;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.util.Logger;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushMessage;
import com.urbanairship.push.notifications.DefaultNotificationFactory;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.SettingsActivity;
import com.melvoto.android.core.app.CoreApplication;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unused")
public enum PushNotificationManager {
	Instance;

	public final String ACTION_PUSH_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";

	/**
	 * Set by init when UA push is not used, or by configure after the library is ready. It stays
	 * false if takeOff throws or push is unavailable on the device.
	 */
	private boolean mInitialized = false;
	private final String mLogTag = "PUSH_MGR";
	/**
	 * addTag and removeTag compare this marker ignoring case, while addAllTags and isSpecialTag
	 * need an exact match.
	 */
	public final String SPECIAL_TAG_TO_ENABLE_PUSH = "TAG_ENABLE_PUSH";

	/**
	 * With UA push, mInitialized is not set here but in configure after takeOff finishes, so tag
	 * calls made right after init can be silently ignored.
	 */
	public void init(Application application) {
		if (CoreApplication.getInstance().usingUAPush()) {
			initializeUA(application);
		} else {
			mInitialized = true;
		}
	}

	public void addTag(String tag) {
		if (!mInitialized || !CoreApplication.getInstance().usingUAPush()) {
			return;
		}

		PushManager pushMgr = UAirship.shared().getPushManager();
		Set<String> tags = pushMgr.getTags();
		boolean enablePush = false;
		// A null tag set is treated as empty, and a fresh set is made so that a new tag can be
		// added to it.
		if (tags == null) {
			tags = new HashSet<String>();
		}

		// The marker on an empty set only enables notifications and is never stored; for example
		// tags {} with "tag_enable_push" leaves setTags uncalled. If real tags already exist, the
		// marker falls through and is added like any other tag.
		if (tags.isEmpty() && !TextUtils.isEmpty(tag) && tag.compareToIgnoreCase(SPECIAL_TAG_TO_ENABLE_PUSH) == 0) {
			enablePush = true;
		} else if (!tags.contains(tag)) {
			enablePush = true;
			tags.add(tag);
			pushMgr.setTags(tags);
			Logger.d(mLogTag, String.format("Added tag[%s]. UA Channel ID[%s] Currently set tags%s. ", tag, pushMgr.getChannelId(), tags));
		}

		// The setter is called only when notifications are currently off.
		if (enablePush && !pushMgr.getUserNotificationsEnabled()) {
			pushMgr.setUserNotificationsEnabled(true);
			Logger.d(mLogTag, "Enabling UA user notifications");
		}
	}

	/**
	 * tag must not be null, because compareToIgnoreCase is called on it when the stored set is
	 * empty.
	 */
	public void removeTag(String tag) {
		if (!mInitialized || !CoreApplication.getInstance().usingUAPush()) {
			return;
		}

		PushManager pushMgr = UAirship.shared().getPushManager();
		Set<String> tags = pushMgr.getTags();

		// With no stored tags, only the marker turns notifications off; any other tag is ignored.
		if (tags == null || tags.isEmpty()) {
			if (tag.compareToIgnoreCase(SPECIAL_TAG_TO_ENABLE_PUSH) == 0) {
				Logger.d(mLogTag, "Disabling UA user notifications. This app does not support tags.");
				pushMgr.setUserNotificationsEnabled(false);
			}
		} else if (tags.contains(tag)) {
			tags.remove(tag);
			pushMgr.setTags(tags);
			// Removing the last real tag also disables notifications. For example, {"news"} minus
			// "news" leaves {}, so notifications are turned off.
			if (tags.isEmpty()) {
				pushMgr.setUserNotificationsEnabled(false);
				Logger.d(mLogTag, String.format("Removed tag[%s]. Disabling UA user notifications as user has not enabled any tags.", tag));
			} else {
				Logger.d(mLogTag, String.format("Removed tag[%s]. UA Channel ID[%s] Currently set UA tags [%s] ", tag, pushMgr.getChannelId(), tags));
			}
		}

	}

	public void addAllTags(Context context) {
		if (!mInitialized || !CoreApplication.getInstance().usingUAPush()) {
			return;
		}

		// The HashSet collapses duplicate names from the settings list, and the stored tags are
		// replaced, not merged.
		Set<String> tags = new HashSet<String>(Arrays.asList(SettingsActivity.getAllTopLevelNotificationTags(context)));
		PushManager pushMgr = UAirship.shared().getPushManager();
		// A marker-only list stores no tags, but notifications are still enabled below.
		if (tags.size() == 1 && tags.contains(SPECIAL_TAG_TO_ENABLE_PUSH)) {
			Logger.d(mLogTag, "No UA tags used with this application");
		} else {
			pushMgr.setTags(tags);
			Logger.d(mLogTag, String.format("Added all tags [%s] UA Channel ID[%s]", tags, pushMgr.getChannelId()));
		}
		if (pushMgr.getUserNotificationsEnabled()) {
			Logger.d(mLogTag, "UA User notifications already enabled.");
		} else {
			Logger.d(mLogTag, "Enabling UA User notifications");
			pushMgr.setUserNotificationsEnabled(true);
		}
	}

	/**
	 * Returns null when UA push is not used. Otherwise it returns the stored tags, or
	 * {TAG_ENABLE_PUSH} when none are stored but notifications are on.
	 */
	public Set<String> getTags() {
		Set<String> tags = null;

		if (!mInitialized) {
			throw new UnsupportedOperationException();
		}

		if (CoreApplication.getInstance().usingUAPush()) {
			PushManager pushMgr = UAirship.shared().getPushManager();
			tags = getAppTags(pushMgr);
		}
		return tags;
	}

	public void handlePushMessage(PushMessage message) {
		if (!mInitialized) {
			return;
		}
	}

	/**
	 * Starts from the library's default options and overrides keys, secrets, log levels, the GCM
	 * sender and the production flag with values from Config.
	 */
	private void initializeUA(Application application) {
		Logger.d(mLogTag, "Initializing Urban airship library...");
		AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(application);

		// Debug Configuration. Used for test / development apps and devices.
		options.developmentAppKey = Config.Instance.getConfigStrVal(ConfigValue.UrbanAirshipDevelopmentAppKey);
		options.developmentAppSecret = Config.Instance.getConfigStrVal(ConfigValue.UrbanAirshipDevelopmentAppSecret);
		options.developmentLogLevel = Config.Instance.getConfigIntVal(ConfigValue.UrbanAirshipDevelopmentLogLevel);

		// Release Configuration. Used for production apps and devices.
		options.productionAppKey = Config.Instance.getConfigStrVal(ConfigValue.UrbanAirshipProductionAppKey);
		options.productionAppSecret = Config.Instance.getConfigStrVal(ConfigValue.UrbanAirshipProductionAppSecret);
		options.productionLogLevel = Config.Instance.getConfigIntVal(ConfigValue.UrbanAirshipProductionLogLevel);

		// Analytics is explicitly disabled.
		options.analyticsEnabled = false;

		// GCM sender ID
		options.gcmSender = Config.Instance.getConfigStrVal(ConfigValue.UrbanAirshipGCMSender);

		// Set this to true to route to the production airship server.
		options.inProduction = Config.Instance.getConfigBoolVal(ConfigValue.UrbanAirshipInProduction);

		// When usingLemonSDK() is true, a second GCM sender ID is registered alongside the main
		// one.
		if (CoreApplication.getInstance().usingLemonSDK()) {
			Logger.d(mLogTag, String.format("Adding Lemon SDK as additional GCM sender [ID:%s]", Config.Instance.getConfigStrVal(ConfigValue.LemonSDKGCMSenderID)));
			options.additionalGCMSenderIds = new String[1];
			options.additionalGCMSenderIds[0] = Config.Instance.getConfigStrVal(ConfigValue.LemonSDKGCMSenderID);
		}

		// A takeOff failure is only logged. configure then never runs, mInitialized stays false,
		// and every tag call stays a no-op.
		try {
			// Callback that runs once takeOff completes asynchronously.
			UAirship.takeOff(application, options, new UAirship.OnReadyCallback() {
				@Override
				public void onAirshipReady(UAirship airship) {
					configure(airship);
				}
			});

		} catch (Exception ex) {
			Logger.d(mLogTag, String.format("Urban airship wont take off!: %s", ex.getMessage()));
		}
	}

	private void configure(UAirship airship) {
		try {
			PushManager pushMgr = airship.getPushManager();

			// Enable UA Push on device if necessary
			boolean enabled = true;
			// Push is left on if it is already enabled, switched on if available, and otherwise
			// reported as unavailable, which skips the rest of setup.
			if (pushMgr.isPushEnabled()) {
				Logger.d(mLogTag, "UA Push is already enabled on device.");
			} else if (pushMgr.isPushAvailable()) {
				pushMgr.setPushEnabled(true);
				Logger.d(mLogTag, "Enabled UA Push on device.");
			} else {
				enabled = false;
				Logger.e(mLogTag, "Error: UA Push is not available for this device.");
			}

			if (enabled) {
				// On API 21 and above, a custom small icon and accent colour are applied; a
				// failure here is logged and setup continues.
				if (Build.VERSION.SDK_INT >= 21) {
					try {
						CoreApplication coreApp = CoreApplication.getInstance();
						if (coreApp != null) {
							DefaultNotificationFactory defaultNotificationFactory = new DefaultNotificationFactory(coreApp);
							defaultNotificationFactory.setSmallIconId(R.drawable.notification_v21);
							defaultNotificationFactory.setColor(coreApp.getResources().getColor(R.color.notification_icon_bg_color));
							pushMgr.setNotificationFactory(defaultNotificationFactory);
						}
					} catch (Exception e) {
						Logger.e(mLogTag, "Error setting UA push notification default notification factory");
						Logger.logException(mLogTag, e);
					}
				}

				// Enable user notifications only if there are tags set by the user.
				Set<String> tags = getAppTags(pushMgr);
				// A marker-only set means notifications were on with no tags, so they are left
				// unchanged.
				if (isSpecialTag(tags)) {
					Logger.d(mLogTag, String.format("UA User notifications enabled. App does not support tags. UA Channel ID[%s].", pushMgr.getChannelId()));
				} else {
					// Otherwise notifications follow whether any real tag is stored: an empty or
					// null set disables them.
					if (tags == null || tags.isEmpty()) {
						enabled = false;
					} else {
						enabled = true;
					}

					pushMgr.setUserNotificationsEnabled(enabled);
					Logger.d(mLogTag, String.format("UA User notifications [%s]. UA Channel ID[%s]%s",
							enabled ? "enabled" : "DISABLED",
							pushMgr.getChannelId(),
							enabled ? " Tags: " + tags : ""));
				}

				// Reached only when push is enabled and no exception was thrown earlier in the try
				// block.
				mInitialized = true;
			}
		} catch (Exception e) {
			Logger.d(mLogTag, String.format("Exception while configuring Urban airship: %s", e.getMessage()));
		}
	}

	/**
	 * Maps "no tags but notifications on" to {TAG_ENABLE_PUSH}. With no tags and notifications
	 * off, it returns the null or empty set unchanged.
	 */
	private Set<String> getAppTags(PushManager pushMgr) {
		Set<String> tags = pushMgr.getTags();
		if (tags == null || tags.isEmpty()) {
			if (pushMgr.getUserNotificationsEnabled()) {
				tags = new HashSet<String>();
				tags.add(SPECIAL_TAG_TO_ENABLE_PUSH);
			}
		}
		return tags;
	}

	private boolean isSpecialTag(Set<String> tags) {
		// True only for exactly one element that equals the marker, case-sensitively. A null set
		// gives false.
		if (tags != null && tags.size() == 1 && tags.contains(SPECIAL_TAG_TO_ENABLE_PUSH)) {
			return true;
		}
		return false;
	}
}
