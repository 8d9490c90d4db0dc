/*
 * Routes app analytics to one of two backends, chosen by the SegmentIOSupported config flag:
 * Segment.io when it is set, otherwise Flurry plus Google Analytics. init must run first, because
 * the user, lifecycle and recordEvent methods do nothing until mInitialized is set. Every
 * recordEvent overload ends in the three-argument one, which builds the event name and hands it to
 * a backend-specific recorder; each recorder drops properties whose values are empty. One Google
 * tracker is created once and reused by the event, screen view and exception helpers.
 */
package com.melvoto.android.core.bll;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.util.Logger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.segment.android.Analytics;
import com.segment.android.models.Options;
import com.segment.android.models.Props;
import com.segment.android.models.Traits;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.analytics.AnalyticsEventProperty;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.sal.auth.AuthInfo;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Single-element enum used as the process-wide singleton, so all state below is shared by every
 * caller through Instance.
 */
public enum AnalyticsManager {
	
	Instance;	
	
	private final String mLogTag = "ANALYTICS_MGR";
	
	/**
	 * Set only at the very end of init, so the guarded methods stay no-ops if any setup call
	 * before it throws.
	 */
	private boolean mInitialized = false;

    GoogleAnalytics analytics;
    /**
     * Stays null until init or getDefaultTracker runs, and the unguarded track helpers at the
     * bottom rely on it.
     */
    private Tracker mTracker;

	public synchronized void init(Context context) {

        // Segment.io and Flurry exclude each other, but the Google tracker below is set up in both
        // cases.
        if (Config.Instance.getConfigBoolVal(ConfigValue.SegmentIOSupported)) {
            configureSegmentIO(context);

            // Reads back the options that configureSegmentIO passed to Analytics.onCreate, used
            // only for the debug log line.
            com.segment.android.Config configOpts = Analytics.getOptions();
            Logger.d(mLogTag,
                    String.format("Segment.io initialized. Write Key[%s], Debug[%s], FlushAt[%d], FlushAfter[%d], MaxQueueSize[%d], SettingsCacheExpiry[%d]",
                            Analytics.getWriteKey(), String.valueOf(configOpts.isDebug()), configOpts.getFlushAt(),
                            configOpts.getFlushAfter(), configOpts.getMaxQueueSize(), configOpts.getSettingsCacheExpiry()));
        } else {
            FlurryAgent.init(context, Config.Instance.getConfigStrVal(ConfigValue.FlurryAPIKey));
            FlurryAgent.setLogEnabled(false);
            FlurryAgent.setVersionName(CoreApplication.getInstance().getAppVersionName());
            Logger.d(mLogTag, "Initialized Flurry analytics.");
        }

        // Created on both paths, although recordEvent sends Google hits only on the Flurry path.
        mTracker = getDefaultTracker(context);

        mInitialized = true;
	}

    public synchronized Tracker getDefaultTracker(Context context) {
        // The first call builds and configures the tracker from the GoogleAnalytics config value;
        // later calls return that same instance whatever context they pass.
        if (mTracker == null) {
            analytics = GoogleAnalytics.getInstance(context);
            mTracker = analytics.newTracker(Config.Instance.getConfigStrVal(ConfigValue.GoogleAnalytics));
            //Set enable/disable features
            mTracker.enableExceptionReporting(true);
            mTracker.enableAdvertisingIdCollection(true);
            mTracker.enableAutoActivityTracking(true);
        }
        return mTracker;
    }

	public void registerUser(final AuthInfo authInfo) {
		// Only the Segment.io path identifies users. With an empty id nothing is sent, not even
		// the auth source.
		if (mInitialized && Config.Instance.getConfigBoolVal(ConfigValue.SegmentIOSupported)) {
			
			Traits traits = new Traits();
			if (!TextUtils.isEmpty(authInfo.id)) {
				traits.put("teamappuserid", authInfo.id);
				traits.put("authSrc", authInfo.authSource);
				Analytics.identify(authInfo.id, traits);
			}
		}
	}

	public void setUserAge(final int numyearsold) {
		// Flurry only; a failure is logged rather than passed on to the caller.
		if (mInitialized && !Config.Instance.getConfigBoolVal(ConfigValue.SegmentIOSupported)) {
			try {
				FlurryAgent.setAge(numyearsold);
				Logger.d(mLogTag, String.format("Set user's age to %d in Flurry.", numyearsold));
			} catch (Exception e) {
				Logger.e(mLogTag, "Exception setting age in Flurry.");
				Logger.logException(mLogTag, e);
			}
		}
	}
	
	public void activityCreated(final Activity activity) {
		if (mInitialized && Config.Instance.getConfigBoolVal(ConfigValue.SegmentIOSupported)) {
			// Segment.io is set up again with the activity as context, using the same
			// config-derived options as init.
			configureSegmentIO(activity);
		}
	}
	
	public void activityStarted(final Activity activity) {
		if (mInitialized) {
			if (Config.Instance.getConfigBoolVal(ConfigValue.SegmentIOSupported)) {
				Analytics.activityStart(activity);
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				FlurryAgent.onStartSession(activity);
			}
		}		
	}
	
	public void activityStopped(final Activity activity) {
		if (mInitialized) {
			if (Config.Instance.getConfigBoolVal(ConfigValue.SegmentIOSupported)) {
				Analytics.activityStop(activity);
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Mirrors activityStarted: Flurry sessions are ended by hand only below API level
				// 14.
				FlurryAgent.onEndSession(activity);
			}
		}		
	}	
	
	public void recordEvent(final AnalyticsEvent event) {
		if (mInitialized) {
			// The cast picks the String overload, because a bare null would match both
			// two-argument overloads.
			recordEvent(event, (String)null);
		}
	}
	
	public void recordEvent(final AnalyticsEvent event, final String eventSubtitle) {
		if (mInitialized) {
			recordEvent(event, eventSubtitle, null);
		}
	}
	/**
	 * Not guarded here, because the three-argument overload checks mInitialized.
	 */
	public void recordEvent(final AnalyticsEvent event, final Map<AnalyticsEventProperty, String> propertyMap) {
		recordEvent(event, null, propertyMap);
	}
	
	public void recordEvent(final AnalyticsEvent event, final String eventSubtitle, final Map<AnalyticsEventProperty, String> propertyMap) {
		if (mInitialized) {
			// The subtitle is appended with no separator; for example, an event whose toString is
			// "SHARE" with subtitle "_News" gives "SHARE_News".
			String eventName = event.toString() + (eventSubtitle == null ? "" : eventSubtitle);
			if (Config.Instance.getConfigBoolVal(ConfigValue.SegmentIOSupported)) {
				recordSegmentIOAnalytics(eventName, propertyMap);
			} else {
				// Google Analytics receives events only on this path, alongside Flurry.
				recordFlurryAnalytics(eventName, propertyMap);
                recordGoogleAnalytics(eventName, propertyMap);
			}
		}
	}
	
	/**
	 * Copies non-empty values into a map keyed by each property's toString. If nothing is left,
	 * the plain logEvent overload is used and its status is not checked.
	 */
	private void recordFlurryAnalytics(String eventName, Map<AnalyticsEventProperty, String> propertyMap) {
		Map<String, String> properties = null;
		if (propertyMap != null && !propertyMap.isEmpty()) {
			properties = new HashMap<String, String>();
			for (AnalyticsEventProperty key: propertyMap.keySet()) {
				String val = propertyMap.get(key);
				if (!TextUtils.isEmpty(val)) {
					properties.put(key.toString(), val);
				}
			}
		}
		
		// Starts as success, so only the status returned by the call that carries properties is
		// inspected and logged.
		FlurryEventRecordStatus kFlurryEventRecorded = FlurryEventRecordStatus.kFlurryEventRecorded; 
		if (properties == null || properties.size() == 0) {
			FlurryAgent.logEvent(eventName);
		} else {
			kFlurryEventRecorded = FlurryAgent.logEvent(eventName, properties);
			if (kFlurryEventRecorded != FlurryEventRecordStatus.kFlurryEventRecorded) {
				Logger.e(mLogTag, String.format("Error in FlurryAgent LogEvent[%s] - %s", eventName, kFlurryEventRecorded.toString()));
			}
		}
	}
	
	private void recordSegmentIOAnalytics(String eventName, Map<AnalyticsEventProperty, String> propertyMap) {
		Props properties = null;

		if (propertyMap != null && !propertyMap.isEmpty()) {
			properties = new Props();
			for (AnalyticsEventProperty key : propertyMap.keySet()) {
				String val = propertyMap.get(key);
				if (!TextUtils.isEmpty(val)) {
					properties.put(key.toString(), val);
				}
			}
		}
		
		// properties stays null when no non-empty value exists. Each track call is stamped with
		// the device's current time.
		Analytics.track(eventName, properties,  new Options().setTimestamp(Calendar.getInstance()));
	}


    /**
     * Sends an event hit built from well-known properties, plus a social hit for recognised social
     * sources. With a null or empty map it only sets the screen name and sends nothing.
     */
    private void recordGoogleAnalytics(String eventName, Map<AnalyticsEventProperty, String> propertyMap) {

        Map<String, String> properties = null;
        if (propertyMap != null && !propertyMap.isEmpty()) {
            properties = new HashMap<String, String>();
            for (AnalyticsEventProperty key: propertyMap.keySet()) {
                String val = propertyMap.get(key);
                if (!TextUtils.isEmpty(val)) {
                    properties.put(key.toString(), val);
                }
            }
        }

        // Tested against the unfiltered map, so a map whose values are all empty still sends an
        // event, with setAll given an empty map.
        if (propertyMap != null && propertyMap.size() != 0) {

            // For use with GA event tracking
            String category = eventName;
            String action = "";
            String label = "";
            long value = 0;

            if (propertyMap.get(AnalyticsEventProperty.source) != null) {
                String source = propertyMap.get(AnalyticsEventProperty.source);

                // Case-insensitive match against the three social source names. A match sets the
                // category to VIEW_SOCIAL_CONTENT and also sends a social hit with the action and
                // msg upper-cased; any other source gives VIEW_NEWS_CONTENT. Without a source, the
                // category stays the event name.
                if (source.equalsIgnoreCase(SocialManager.SourceType.Instagram.toString() )||
                        source.equalsIgnoreCase(SocialManager.SourceType.Facebook.toString() )||
                        source.equalsIgnoreCase(SocialManager.SourceType.Twitter.toString() )){
                    category = AnalyticsEvent.VIEW_SOCIAL_CONTENT.toString();
                    String target = propertyMap.get(AnalyticsEventProperty.msg);
                    mTracker.send(new HitBuilders.SocialBuilder()
                            .setNetwork(source)
                            .setAction(propertyMap.get(AnalyticsEventProperty.action).toString().toUpperCase())
                            .setTarget(target == null ? null : target.toUpperCase())
                            .build());
                } else {
                    category = AnalyticsEvent.VIEW_NEWS_CONTENT.toString();
                }
            }

            // Action priority: an explicit action comes first. Otherwise result is mapped "yes" to
            // "ON" and "no" to "OFF" (case-sensitive) and any other result passes through; with
            // neither, the action is empty. It is upper-cased when sent, so result "maybe" gives
            // "MAYBE".
            if (propertyMap.get(AnalyticsEventProperty.action) == null) {
                if (propertyMap.get(AnalyticsEventProperty.result) != null) {
                    if (propertyMap.get(AnalyticsEventProperty.result).equals("yes")) {
                        action = "ON";
                    } else if (propertyMap.get(AnalyticsEventProperty.result).equals("no")) {
                        action = "OFF";
                    } else {
                        action = propertyMap.get(AnalyticsEventProperty.result);
                    }
                }
            } else {
                action = propertyMap.get(AnalyticsEventProperty.action);
            }

            // Label priority: msg first, then itemName, then type, else empty.
            if (propertyMap.get(AnalyticsEventProperty.msg) == null) {
                if (propertyMap.get(AnalyticsEventProperty.itemName) != null) {
                    label = propertyMap.get(AnalyticsEventProperty.itemName);
                } else if (propertyMap.get(AnalyticsEventProperty.type) != null) {
                    label = propertyMap.get(AnalyticsEventProperty.type);
                }
            }

            else {
                label = propertyMap.get(AnalyticsEventProperty.msg);
            }

            if (propertyMap.get(AnalyticsEventProperty.value)!= null) {
                // Defaults to 0; for example, "3" gives 3, while a non-numeric string throws
                // NumberFormatException out of recordEvent.
                value = Long.valueOf(propertyMap.get(AnalyticsEventProperty.value));
            }

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action.toUpperCase())
                    .setLabel(label)
                    .setValue(value)
                    .setAll(properties)
                    .build());
        } else {
            // Only the screen name is set and no hit is sent, so the name rides on later hits from
            // this tracker.
            mTracker.setScreenName(eventName);
        }
    }
	
	private void configureSegmentIO(final Context context) {
        // Only debug and flush-at come from config; the other options keep the library defaults.
        com.segment.android.Config configOptions = new com.segment.android.Config();
        configOptions.setDebug(Config.Instance.getConfigBoolVal(ConfigValue.SegmentIODebug));
        configOptions.setFlushAt(Config.Instance.getConfigIntVal(ConfigValue.SegmentIOFlushAt));
        Analytics.onCreate(context, Config.Instance.getConfigStrVal(ConfigValue.SegmentIOWriteKey), configOptions);
	}

    // Track event
    public void trackEvent(final String category, final String action, final String label) {
        // Sent as given, with no upper-casing and no value, unlike the events built by
        // recordGoogleAnalytics.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    //Track screen view
    public void trackScreenView(final String screenName, final Context context) {
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Pushes queued hits out at once instead of waiting for the periodic dispatch.
        GoogleAnalytics.getInstance(context).dispatchLocalHits();
    }

    //Track exception
    public void trackException(final Exception e, final Context context) {
        // A null exception is ignored. Others are reported as non-fatal, described by
        // StandardExceptionParser together with the current thread's name.
        if (e != null) {
            mTracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(
                            new StandardExceptionParser(context, null)
                                    .getDescription(Thread.currentThread().getName(), e))
                    .setFatal(false)
                    .build()
            );
        }
    }
}
