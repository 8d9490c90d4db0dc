package com.melvoto.android.core.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.ImageView;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.helper.HttpHelper;
import com.symenix.android.base.util.Logger;
import com.urbanairship.push.PushMessage;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.GalleryActivity;
import com.melvoto.android.core.activity.MainActivity;
import com.melvoto.android.core.bll.AdManager;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.Appetize.AppetizeManager;
import com.melvoto.android.core.bll.AuthManager;
import com.melvoto.android.core.bll.GeoManager;
import com.melvoto.android.core.bll.ImageManager;
import com.melvoto.android.core.bll.NetworkManager;
import com.melvoto.android.core.bll.NewsFeedManager;
import com.melvoto.android.core.bll.PushNotificationManager;
import com.melvoto.android.core.bll.SocialFeedManager;
import com.melvoto.android.core.bll.SocialManager;
import com.melvoto.android.core.bll.UserManager;
import com.melvoto.android.core.db.DatabaseManager;
import com.melvoto.android.core.db.PreferencesManager;
import com.melvoto.android.core.sal.ServiceHelper;

import java.io.IOException;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The custom Application for a CORE client application. The base component works with
 * an application singleton (derived from CoreApplication) that all other components
 * (e.g. activities) can access to provide support through out the entire client application.
 */

public class CoreApplication extends Application {

    // static accessors to mirror the Android Application class
    private static CoreApplication instance;
    private static Context mApplication;
    private String mErr;
    /**
     * Sentinel for launchImageGallery's selectedPosition. Passing -1 leaves out
     * GALLERY_SELECTED_POSITION.
     */
    protected int NO_SELECTION = -1;

    // application access methods
    private boolean mInitialized = false;
    private boolean mStartupComplete = false;
    private boolean mBoothPromptShown = false;

    // cache display info
    private int mDisplayDensity = 0;

    /**
     * Returns null until the constructor has run. The instance is set there, before
     * attachBaseContext and onCreate.
     */
    public static CoreApplication getInstance() {
        return instance;
    }

    public CoreApplication() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * mInitialized becomes true only if every step of initAppComponents completes. Otherwise mErr
     * holds a message for getInitError: invalid configuration for XmlPullParserException, missing
     * configuration for IOException, a generic message for anything else. A failed step leaves
     * every later component uninitialized.
     */
    public void initialize() {
        try {
            initAppComponents();
            mInitialized = true;
        } catch (XmlPullParserException e) {
            mErr = getResources().getString(R.string.startup_invalid_configuration_error);
        } catch (IOException e) {
            mErr = getResources().getString(R.string.startup_missing_configuration_error);
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            // A message left by an earlier failed call is kept rather than replaced by the generic
            // one.
            if (TextUtils.isEmpty(mErr))
                mErr = getResources().getString(R.string.startup_error_load_configuration);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Secondary dex files are installed before any other code in them can be loaded.
        MultiDex.install(this);
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public String getInitError() {
        return mErr;
    }

    public boolean isStartupComplete() {
        return mStartupComplete;
    }

    public void setStartupComplete(boolean complete) {
        mStartupComplete = complete;
    }

    // methods that should be overridden and customized by the client

    /**
     * Gets the destination ID with which this application is associated. Multiple client applications
     * may be associated with the same destination. This value is loaded via the application config and
     * must be set specifically by the application implementing this CORE lib.
     *
     * @return A the destination id.
     */
    public String getDestinationID() {
        // Reads config string 2. This is only meaningful after Config.Instance.load has run in
        // initAppComponents.
        return Config.Instance.getConfigStrVal(ConfigValue.DestinationID);
    }

    /**
     * Get the notification channel ID (think group) that this device is part of. This value is
     * used by the push notification service to associate device with a one or more notification
     * groups.
     *
     * @return A notification channel (aka group) identifier
     */
    public String getChannelID() {
        return Config.Instance.getConfigStrVal(ConfigValue.ChannelID);
    }

    /**
     * It is expected that the client application will process the push message raised
     * by the push notification subsystem and process the incoming request appropriately.
     */
    public void onPushMessage(PushMessage pushMessage) {
        // Push messages are dropped until initialize() has fully succeeded.
        if (!mInitialized) {
            return;
        }

        // The client application's override processes the push message.
    }

    /**
     * A client application is expected to provide a unique scheme which can be used by developers
     * working on the application to specifically target features and users of the client application.
     *
     * @return A string representation of the application unique scheme.
     */
    public String getAppScheme() {
        return Config.Instance.getConfigStrVal(ConfigValue.AppScheme);
    }

    /**
     * A client application is able to obtain it's version information from
     * the manifest. This will be the value used throughout the application.
     *
     * @return A version string representation.
     */
    public String getAppVersionName() {
        try {
            // Returns null if the package lookup fails, so callers must allow null.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Gets the package name of the client application.
     *
     * @return A package identifier.
     */
    public String getAppPackageName() {
        try {
            return getPackageName();
        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Gets the main activity that this application launches.
     *
     * @return Class reference for the main activity.
     */
    public Class getMainActivity() {
        return MainActivity.class;
    }

    /**
     * Get the device identifier (Android ID) of this device.
     *
     * @return A string representation of the device identifier.
     */
    public String getDeviceID() {
        return Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Gets a unique identifier for each install.
     */
    public String getAppInstallID() {
        // Reuses the stored ID and creates a random UUID only when none is stored. The value is
        // written back on every call. If storing throws, null is returned and the new UUID is
        // lost, so a later call may generate a different one.
        String installId = null;
        try {
            String PREF_KEY_APP_INSTALL_ID = "app_install_id";
            String prefFile = "Settings";
            installId = PreferencesManager.Instance.retrieveValue(String.class, prefFile, PREF_KEY_APP_INSTALL_ID, null);
            if (TextUtils.isEmpty(installId)) {
                installId = UUID.randomUUID().toString();
            }

            PreferencesManager.Instance.storeKeyValue(String.class, prefFile, PREF_KEY_APP_INSTALL_ID, installId);
        } catch (Exception ex) {
            installId = null;
        }

        return installId;
    }

    /**
     * Get the device MAC address associated with the device network interface.
     *
     * @return A string representation of the MAC address.
     */
    public String getDeviceMAC() {
        String macAddress = null;
        try {
            // Returns null if the lookup throws.
            macAddress = NetworkManager.Instance.getMACAddress();
        } catch (Exception ex) {
        }

        return macAddress;
    }

    /**
     * Get the display density value for the current device, rounded down to
     * the nearest density bucket.
     *
     * @return The display density supported on this device.
     */
    public int getDisplayDensity() {
        // Stays 0 until setupDisplayInfo has run.
        return mDisplayDensity;
    }

    /**
     * Maps the density scale to a bucket from 1 to 6 by lower thresholds. For example, 2.625 gives
     * 4 (XHDPI), 1.33 gives 2 (MDPI), and anything below 1.0, such as 0.75, stays 1 (LDPI).
     */
    public void setupDisplayInfo() {
        float density = getResources().getDisplayMetrics().density;
        // 1 = LDPI ... 6 = XXXHDPI
        mDisplayDensity = 1;
        String densStr = "LDPI";
        if (density >= 4.0) {
            mDisplayDensity = 6;
            densStr = "XXXHDPI";
        } else if (density >= 3.0) {
            mDisplayDensity = 5;
            densStr = "XXHDPI";
        } else if (density >= 2.0) {
            mDisplayDensity = 4;
            densStr = "XHDPI";
        } else if (density >= 1.5) {
            mDisplayDensity = 3;
            densStr = "HDPI";
        } else if (density >= 1.0) {
            mDisplayDensity = 2;
            densStr = "MDPI";
        }

        Logger.d(String.format("Device display density: %f : %s", density, densStr));
    }

    /**
     * Allows activities and fragments to send local broadcast through the CoreApplication
     * singleton. It reduces the dependency on the Android API.
     */
    public void localBroadcast(Intent intent) {
        try {
            // Failures are only logged, never rethrown to the caller.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (Exception ex) {
            Logger.e("Exception in local broadcast");
        }
    }

    /**
     * Methods to launch the image gallery from any activity. Image Gallery has swipe support allowing
     * users to view movie images as well.
     */
    public void launchImageGallery(final Activity activity, int mode, String json, ImageView viewToAnimate) {
        // For mode 3 the json argument is sent as IMAGE_URL; for any other mode it is sent as
        // BLOCK_JSON. No starting position is sent from this overload.
        if (activity == null) {
            Logger.e("Error - Cannot launch image gallery as the activity object is null");
            return;
        }

        Intent galleryIntent = new Intent(activity,
                GalleryActivity.class);
        galleryIntent.putExtra("GALLERY_MODE", mode);

        // mode 3 shows a single full image
        if (mode == 3)
            galleryIntent.putExtra("IMAGE_URL", json);
        else
            galleryIntent.putExtra("BLOCK_JSON", json);

        // The scale-up animation grows from the view's own bounds and needs the options overload
        // of startActivity, available from Jelly Bean. overridePendingTransition(0, 0) turns off
        // the default transition so only the scale-up shows.
        if (viewToAnimate != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            Bundle bundle = ActivityOptionsCompat.makeScaleUpAnimation(viewToAnimate,
                    0, 0,
                    viewToAnimate.getWidth(), viewToAnimate.getHeight()).toBundle();
            activity.startActivity(galleryIntent, bundle);
            activity.overridePendingTransition(0, 0);
        } else {
            activity.startActivity(galleryIntent);
        }
    }

    /**
     * Same as the overload above, except selectedPosition is added only for non-3 modes and only
     * when it differs from NO_SELECTION.
     */
    public void launchImageGallery(final Activity activity, int mode, String json, ImageView viewToAnimate,
                                   int selectedPosition) {
        if (activity == null) {
            Logger.e("Error - Cannot launch image gallery as the activity object is null");
            return;
        }

        Intent galleryIntent = new Intent(activity,
                GalleryActivity.class);
        galleryIntent.putExtra("GALLERY_MODE", mode);

        if (mode == 3) {
            galleryIntent.putExtra("IMAGE_URL", json);
        } else {
            galleryIntent.putExtra("BLOCK_JSON", json);

            if (selectedPosition != NO_SELECTION) {
                galleryIntent.putExtra("GALLERY_SELECTED_POSITION", selectedPosition);
            }
        }

        if (viewToAnimate != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            Bundle bundle = ActivityOptionsCompat.makeScaleUpAnimation(viewToAnimate,
                    0, 0,
                    viewToAnimate.getWidth(), viewToAnimate.getHeight()).toBundle();
            activity.startActivity(galleryIntent, bundle);
            activity.overridePendingTransition(0, 0);
        } else {
            activity.startActivity(galleryIntent);
        }
    }

    /**
     * Tells whether the client application uses the Lemon beacon SDK.
     *
     * @return True if the Lemon SDK is enabled in the config.
     */
    public boolean usingLemonSDK() {
        // The three flags below read boolean config values. They only mean something after Config
        // has been loaded.
        return Config.Instance.getConfigBoolVal(ConfigValue.LemonMobileSupported);
    }

    public boolean usingUAPush() {
        return Config.Instance.getConfigBoolVal(ConfigValue.UrbanAirshipPushSupported);
    }

    public boolean usingAppetizeSDK() {
        // Same key that decides whether AppetizeManager is initialized in initAppComponents.
        return Config.Instance.getConfigBoolVal(ConfigValue.AppetizeSupported);
    }

    /**
     * Allows to keep track if the bluetooth enable prompt has been shown.
     *
     * @return True if prompt has been shown during session.
     */
    public boolean hasBluetoothPromptBeenShown() {
        return mBoothPromptShown;
    }

    /**
     * Mark that the bluetooth prompt to enable Bluetooth has been shown to the user.
     */
    public void bluetoothPromptShown() {
        // The flag is held only in memory, so it resets when the process restarts.
        mBoothPromptShown = true;
    }

    /**
     * Initialize all components, that are based out of CORE, for this specific partner application
     * for this specific build. The streamlines the setup of the Core framework and insures that all
     * components are loaded in proper order. The same Config will be shared amongst all the components
     * unless configured otherwise.
     */
    private void initAppComponents() throws XmlPullParserException, IOException {

        // Initialize the logger to this default instance but the
        // logger will kick into action after we setup specific destination
        Logger.init(this, "Logger initialized");
        // getAppVersionName can return null, which is then logged as the text "null".
        Logger.i("Application version: " + getAppVersionName());

        // Display info
        setupDisplayInfo();

        // Next, we initialize the foundational components
        Config.Instance.load(this); // Explicitly loaded first!
        // Every feature check below reads Config, so they must stay after the load call.
        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
            AnalyticsManager.Instance.init(this);
        } else {
            Logger.d("Analytics support is not enabled for this application.");
        }

        // getInstance() is the same object as this, since the constructor has already set it.
        HttpHelper.init(getInstance());
        ServiceHelper.init();
        DatabaseManager.init(this);

        AuthManager.Instance.init();
        ImageManager.Instance.init(getInstance());

        // Push is initialized only when this flag is set, so PushNotificationManager must not be
        // assumed ready otherwise.
        if (Config.Instance.getConfigBoolVal(ConfigValue.PushNotificationsSupported)) {
            PushNotificationManager.Instance.init(this);
        } else {
            Logger.d("Push notification support is not enabled for this application.");
        }

        // Additional helper managers
        NetworkManager.Instance.initialize(this);
        SocialManager.Instance.initialize(this);



        // Initialize and capability based managers on demand
        if (Config.Instance.getConfigBoolVal(ConfigValue.GeoLocationsSupported))
            GeoManager.Instance.initialize(this);
        else {
            Logger.d("Geo locations support is not enabled for this application.");
        }

        // Appetize is initialized only when this flag is set, so AppetizeManager must not be
        // assumed ready otherwise.
        if (Config.Instance.getConfigBoolVal(ConfigValue.AppetizeSupported))
            AppetizeManager.Instance.init();
        else
            Logger.d("Appetize support is not enabled for this application.");


        // Unlike the flagged managers above, ads are always initialized.
        AdManager.Instance.init();

        // Initialize Managers
        NewsFeedManager.getInstance().initialize();
        SocialFeedManager.getInstance().initialize();

        // Initialized singleton attended user
        UserManager.Instance.initUser();
    }
}
