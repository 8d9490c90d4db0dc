package com.melvoto.android.core.bll.Appetize;

import android.content.Context;
import android.text.TextUtils;

import com.appetizeapp.android.Preferences;
import com.appetizeapp.android.beacons.AppetizeBeaconManager;
import com.appetizeapp.android.data.User;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.AuthManager;
import com.melvoto.android.core.interfaces.OperationListener;
import com.melvoto.android.core.sal.auth.EditUser;

/**
 * Enum with a single constant, so the JVM creates exactly one manager and every caller shares the
 * same mInitialized flag.
 */
public enum AppetizeManager {
    Instance;

    private final String mLogTag = "APTZ_MGR";

    public static final String FB_PASSWORD_SUFFIX = "YOUR_FB_PASSWORD_SUFFIX";

    private boolean mInitialized;

    AppetizeManager() {
        mInitialized = false;
    }

    /**
     * Runs the Preferences setup at most once per successful attempt. The method is synchronized,
     * so concurrent callers cannot both pass the flag check and set it twice.
     */
    public synchronized boolean init() {
        try {
            if(!mInitialized) {
                Preferences.API_KEY = Config.Instance.getConfigStrVal(ConfigValue.AppetizeAPIKey);
                Preferences.venueId = Config.Instance.getConfigIntVal(ConfigValue.AppetizeVenueId);
                Preferences.sourceServerParam = Config.Instance.getConfigStrVal(ConfigValue.AppetizeSourceServerParam);
                Preferences.isAppetizeLogEnabled = Config.Instance.getConfigBoolVal(ConfigValue.AppetizeEnableLogs);
                Preferences.isUsingStageAPI = Config.Instance.getConfigBoolVal(ConfigValue.AppetizeUsingStagingAPI);

                // The following Appetize features are disabled.
                Preferences.shouldUseAppetizeLoginOnCheckout = false; // Appetize login on "Confirm Payment".
                Preferences.showPoweredByAppetizeBadge = false; // "Powered by Appetize" badge on My Wallet.
                Preferences.enableChaseBanners = false; // Appetize banners on My Wallet.
                Preferences.isChaseBannerClickable = false; // Clickable banners on My Wallet.

                // The API key is masked as "****" when set and shown as "null" when missing, so it
                // never reaches the log.
                Logger.d(mLogTag, String.format("Initialized Appetize. API Key:%s, Venue ID:%d, Appetize Log Enabled:%s, " +
                                "using Appetize Staging API:%s, Use AppetizeLoginOnCheckout:%s, showPoweredeByApperizeBadge:%s, " +
                                "enableChaseBanners:%s, isChaseBannerClickable:%s",
                        (Preferences.API_KEY == null) ? "null" : "****", Preferences.venueId, Boolean.toString(Preferences.isAppetizeLogEnabled), Boolean.toString(Preferences.isUsingStageAPI),
                        Boolean.toString(Preferences.shouldUseAppetizeLoginOnCheckout), Boolean.toString(Preferences.showPoweredByAppetizeBadge),
                        Boolean.toString(Preferences.enableChaseBanners), Boolean.toString(Preferences.isChaseBannerClickable)));

                // Set only after every Preferences field has been assigned and logged. If any step
                // throws, the flag stays false and the next call repeats the whole setup.
                mInitialized = true;
            }
        }
        catch(Exception e) {
            Logger.e(mLogTag, "Error initializing Appetize");
            Logger.logException(mLogTag, e);
            // Failed setup reports false and leaves the manager uninitialized, so a later init()
            // will retry.
            mInitialized = false;
        }

        return mInitialized;
    }

    public boolean isLoggedIn(Context appContext) {
        return User.isUserLogged(appContext);
    }

    /**
     * Determines from Appetize if the current user has a Credit Card.
     * Ensures that the Operation Listener's method is Called with the appropriate status code.
     */
    public void userHasCCOnFile(Context appContext, final OperationListener opListener) {
        User.getCreditCardData(appContext, new User.CreditCardResponseHandler() {
            @Override
            public void onSuccess(String creditCardNumber, String expDate) {
                Logger.d(mLogTag, "Appetize creditCard status obtained successfully.");
                // A successful response with a null or empty card number still reports 702 and
                // "Unable to obtain CC Info". Only 0 means a card number was actually returned.
                opListener.onOperationComplete(TextUtils.isEmpty(creditCardNumber) ? 702 : 0,
                        TextUtils.isEmpty(creditCardNumber) ? "Unable to obtain CC Info" : "Success");
            }

            @Override
            public void onFailure(Throwable e, String content) {
                Logger.d(mLogTag, String.format("Appetize credidCard status error : %s", (content == null ? "NULL" : content)));
                // Any failure reports 702. The server text is passed on if present, otherwise a
                // default message.
                opListener.onOperationComplete(702, (content == null ? "Unable to obtain CC Info" : content));
            }
        });
    }

    /**
     * Registers the specified User with Appetize.
     *
     * Ensures invoking of Operation Listener's method with the correct status code.
     * In case Appetize fails to register because the provided email is already registered, the code will
     * attempt an Appetize login with the provided credentials instead.
     */
    public void registerUserWithAppetize(final Context appContext, final String email, final String password, String userfullname,
                                         final String zipcode, final OperationListener opListener) {
        // Rejected before any network call, with code 2. A null or empty password is treated the
        // same as a missing email.
        if(TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            Logger.e(mLogTag, "Error - invalid input. Cannot Register new user with Appetize.");
            opListener.onOperationComplete(2, "Missing email or password");
            return;
        }

        appetizeRegistration(appContext, email, password, userfullname, zipcode,
                new OperationListener() {
                    @Override
                    public void onOperationComplete(int errorCode, String errorMsg) {
                        if (errorCode == 0) {
                            opListener.onOperationComplete(errorCode, errorMsg);
                        } else if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(errorMsg)
                                && errorMsg.toLowerCase().contains("email address is already registered")) {
                            // Recovery depends on the server's message text, matched
                            // case-insensitively. If that wording changes, the flow falls through
                            // to code 9. The login result goes straight to the caller, so the
                            // caller sees login's code and message, not registration's.
                            Logger.d(mLogTag, "Trying to recover from registration error. Attempting an Appetize login with the same credentials to check if the account already exists...");
                            appetizeLogin(appContext, email, password, opListener);
                        }
                        else {
                            Logger.d(mLogTag, "Cannot recover from Appetize registration error.");
                            // Every other registration failure reaches the caller as 9, with the
                            // server message, which may be null.
                            opListener.onOperationComplete(9, errorMsg);
                        }

                    }
                });
    }

    /**
     * Logs in Appetize user with the specified credentials (and ensures the invoking of Operation Listener's method
     * with appropriate error code).
     *
     * In case of Appetize login failure due to invalid email or password, the code will attempt to register
     * the user with Appetize (with the given credentials, along with current user's info available in the app).
     * If this also fails, it attempts to update the existing Appetize user's information using the account's
     * stored passwords.
     */
    public void loginUserWithAppetize(final Context appContext, final String email, final String password, final OperationListener opListener) {
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            Logger.e(mLogTag, "Error - invalid input. Cannot Login to Appetize.");
            opListener.onOperationComplete(2, "Missing email or password");
            return;
        }

        appetizeLogin(appContext, email, password,
                new OperationListener() {
                    @Override
                    public void onOperationComplete(int errorCode, String errorMsg) {
                        if (errorCode == 0) {
                            opListener.onOperationComplete(errorCode, errorMsg);
                        }
                        else if(!TextUtils.isEmpty(errorMsg) && errorMsg.toLowerCase().contains("email or password is invalid")) {
                            // Registration needs a name and zip from the app's current user.
                            // Without that user there is nothing to register with, so the login
                            // error is reported as 9.
                            final EditUser eu = AuthManager.Instance.getUserInfo();
                            if(eu == null) {
                                Logger.d(mLogTag, "Unable to recover from Appetize login error as current user information is invalid.");
                                opListener.onOperationComplete(9, errorMsg);
                            }
                            else {
                                Logger.d(mLogTag, "Trying to recover from login error. Attempting to register a new Appetize user with the currently available user information...");
                                // Registers with the same email and password the login just
                                // rejected. A blank full name becomes the placeholder inside
                                // appetizeRegistration.
                                appetizeRegistration(appContext, email, password, eu.getUserFullName(), eu.zipCode,
                                        new OperationListener() {
                                            @Override
                                            public void onOperationComplete(int errorCode, String errorMsg) {
                                                if (errorCode == 0) {
                                                    opListener.onOperationComplete(errorCode, errorMsg);
                                                } else {
                                                    String newPassword = null;
                                                    String currentPassword = null;
                                                    // Index 0 is used as the new password and index 1 as
                                                    // the current one. For a null or empty array both
                                                    // stay null. With one element only the new password
                                                    // is set.
                                                    final String[] accPasswords = AuthManager.Instance.getPasswords();
                                                    if(accPasswords != null && accPasswords.length != 0) {
                                                        newPassword = accPasswords[0];
                                                    }
                                                    if(accPasswords != null && accPasswords.length >= 2) {
                                                        currentPassword = accPasswords[1];
                                                    }

                                                    Logger.d(mLogTag, "Trying to recover from login error. Attempting to update Appetize user info to handle a possible recent password change...");
                                                    // Calls the private helper directly, not
                                                    // updateUserWithAppetize. There is no empty-password
                                                    // check here and no further fallback to
                                                    // registration, so the caller gets 0 on success or 1
                                                    // on failure.
                                                    appetizeUpdate(appContext, email, currentPassword, newPassword, eu.getUserFullName(), eu.zipCode, opListener);
                                                }
                                            }
                                        });
                            }
                        }
                        else {
                            Logger.d(mLogTag, "Cannot recover from Appetize login error.");
                            opListener.onOperationComplete(9, errorMsg);
                        }
                    }
                });
    }

    /**
     * Updates the Appetize User information with the specified attributes.
     *
     * In case of Appetize update failure, the code will attempt to register the user instead.
     */
    public void updateUserWithAppetize(final Context appContext, final String email, final String currentPassword, final String newPassword, final String fullUserName, final String zipcode, final OperationListener opListener) {
        // Only the current password is required. An empty new password is allowed, and the
        // fallback below relies on that.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(currentPassword) )  {
            Logger.e(mLogTag, "Error - invalid input. Cannot Update Appetize User information.");
            opListener.onOperationComplete(2, "Missing email or password");
            return;
        }

        appetizeUpdate(appContext, email, currentPassword, newPassword, fullUserName, zipcode,
                new OperationListener() {
                    @Override
                    public void onOperationComplete(int errorCode, String errorMsg) {
                        if(errorCode == 0)
                            opListener.onOperationComplete(errorCode, errorMsg);
                        else {
                            // May have failed because Appetize has no info for the given Current Password/Email. Let's try to register the user instead...
                            Logger.d(mLogTag, "Trying to recover from update user error. Attempting to register a new Appetize user with the currently available user information...");
                            // Registration needs a single password, so the new one is preferred
                            // when present. For example, new "" and current "pw1" register with
                            // "pw1".
                            final String registrationPassword = TextUtils.isEmpty(newPassword) ? currentPassword : newPassword;
                            // The registration result goes straight to the caller. This flow
                            // therefore ends with 0 or 9, never the update helper's 1.
                            appetizeRegistration(appContext, email, registrationPassword, fullUserName, zipcode, opListener);
                        }
                    }
        });
    }

    /**
     * Logs out Appetize User.
     */
    public boolean logoutuserFromAppetize(Context appContext) {
        Logger.d(mLogTag, "Logging out Appetize user...");
        // The beacon's return value is ignored, so sign-out proceeds even if stopping the beacon
        // fails.
        enableAsBluetoothBeacon(false); //stop beacon as a precaution (as user logged out of Appetize)
        return User.signoutCurrentUser(appContext);
    }

    /**
     * This method prefixes the appScheme to the user's email and returns the modified
     * email.
     */
    private String getAppetizeEmail(String email) {
        return !TextUtils.isEmpty(email) ? String.format("%s_%s", CoreApplication.getInstance().getAppScheme(), email) : email;
    }

    /**
     * Helper method to register a new Appetize user with the given info. Ensures calling the given Operation Listener
     * with appropriate code.
     */
    private void appetizeRegistration(final Context appContext, final String email,   final String password, String userfullname,
                                      final String zipcode, final OperationListener opListener) {

        // Trimmed before the emptiness check so that a whitespace-only name also gets the
        // placeholder.
        userfullname = (userfullname == null) ? null : userfullname.trim();
        // A blank full name is replaced by a placeholder.
        userfullname = TextUtils.isEmpty(userfullname) ? "Name not available" : userfullname;

        // The password is masked. The email is logged in its prefixed form, as sent.
        Logger.d(mLogTag, String.format("Register new Appetize user. email:%s, Password:%s, fullName: %s, Zip:%s",
                (email == null) ? "NULL" : getAppetizeEmail(email),   (password == null) ? "NULL" : "****",
                (userfullname == null) ? "NULL" : userfullname, (zipcode == null) ? "NULL" : zipcode));

        // Prefix the email with the app scheme before registering the user with Appetize.
        // This marks the user as belonging to this scheme.
        User.registerUserWithParameters(getAppetizeEmail(email),
                password, userfullname,
                zipcode, appContext, new User.UserLoginResponseHandler() {

                    @Override
                    public void onSuccess(User user) {

                        // The beacon result is ignored, so a beacon failure never turns a
                        // successful registration into an error.
                        enableAsBluetoothBeacon(true); //Start beacon for user since logged in
                        Logger.d(mLogTag, "Appetize registration successful.");
                        opListener.onOperationComplete(0, "Appetize registration successful");
                    }

                    @Override
                    public void onFailure(Throwable e, String content) {

                        Logger.e(mLogTag, String.format("Appetize Registration Error:%s", (content == null) ? "null" : content));
                        Logger.logException(mLogTag, e);
                        // content may be null. The callers' recovery checks test for an empty
                        // message before matching text.
                        opListener.onOperationComplete(9, content);
                    }
                });
    }

    /**
     * Helper method to login the given user to Appetize. Calls the given operation listener method
     * with appropriate status code.
     */
    private void appetizeLogin(final Context appContext, final String email, final String password, final OperationListener opListener) {

        Logger.d(mLogTag, String.format("Login Appetize user. email:%s, Password:%s",
                (email == null) ? "NULL" : getAppetizeEmail(email),   (password == null) ? "NULL" : "****"));

        User.loginUserWithParameters(getAppetizeEmail(email), password,
                appContext, new User.UserLoginResponseHandler() {

                    @Override
                    public void onSuccess(User user) {

                        // The beacon result is ignored, so a beacon failure never turns a
                        // successful login into an error.
                        enableAsBluetoothBeacon(true); //Start beacon for user since logged in
                        Logger.d(mLogTag, "Appetize user login successful.");
                        opListener.onOperationComplete(0, "Appetize login successful");
                    }

                    @Override
                    public void onFailure(Throwable e, String content) {

                        Logger.e(mLogTag, String.format("Appetize Login Error:%s", (content == null) ? "null" : content));
                        Logger.logException(mLogTag, e);
                        // Login failures use 9 and pass the server text, possibly null.
                        // loginUserWithAppetize matches this text to decide whether to try
                        // registration.
                        opListener.onOperationComplete(9, content);
                    }
                });
    }

    /**
     * Helper method to update the information of an Appetize user.
     * Ensures that the given operation listener method is called with appropriate status code.
     */
    private void appetizeUpdate(final Context appContext, final String email, final String currentPassword,
                                final String newPassword, final String fullUserName, final String zipcode,
                                final OperationListener opListener) {
        Logger.d(mLogTag, String.format("Updating Appetize user. email:%s, Current Password:%s, New Password:%s, fullName: %s, Zip:%s",
                (email == null) ? "NULL" : getAppetizeEmail(email),   (currentPassword == null) ? "NULL" : "****",
                (newPassword == null) ? "NULL" : "****", (fullUserName == null) ? "NULL" : fullUserName, (zipcode == null) ? "NULL" : zipcode));
        User.updateUserWithParameters(getAppetizeEmail(email), currentPassword, newPassword, fullUserName, zipcode,
                appContext, new User.UserLoginResponseHandler() {

                    @Override
                    public void onSuccess(User user) {

                        // The beacon result is ignored, so a beacon failure never turns a
                        // successful update into an error.
                        enableAsBluetoothBeacon(true); //User info updated, start beacon as user logged in with current login credentials
                        Logger.d(mLogTag, "Successfully updated Appetize user information.");
                        opListener.onOperationComplete(0, "Appetize user update successful");
                    }

                    @Override
                    public void onFailure(Throwable e, String content) {

                        Logger.e(mLogTag, String.format("Appetize update user Error:%s", (content == null) ? "null" : content));
                        Logger.logException(mLogTag, e);
                        // Update failures use 1, unlike registration and login, which use 9.
                        // updateUserWithAppetize treats any non-zero code as the signal to try
                        // registration.
                        opListener.onOperationComplete(1, content);
                    }
                });
    }

    /**
     * Enables or disables the device as the My Wallet bluetooth beacon.
     *
     * The corresponding start/stop call is attempted only if the device is supported and
     * Bluetooth is enabled; otherwise a message is logged.
     *
     * @param enable - When true, starts the beacon. When false, stops the beacon.
     * @return - Returns false if the Beacon Manager could not be obtained or an exception occurred, true otherwise.
     */
    private boolean enableAsBluetoothBeacon(final boolean enable) {
        try {
            // Uses the application instance rather than a caller's context, which is why this
            // method takes no Context parameter.
            final AppetizeBeaconManager beaconMgr = AppetizeBeaconManager.getInstance(CoreApplication.getInstance());
            if(beaconMgr == null) {
                Logger.d(mLogTag, "My Wallet Beacon: Error - Unable to instantiate Beacon Manager.");
                return false;
            }

            final AppetizeBeaconManager.BeaconHandler beaconHandler = getBeaconHandler();

            // An unsupported device or disabled Bluetooth is only logged, and the method still
            // returns true. So true does not mean the beacon actually started or stopped.
            if (beaconMgr.isBeaconSupported(beaconHandler)) {

                if (beaconMgr.isBluetoothEnabled(beaconHandler)) {
                    if (enable) {
                        beaconMgr.startBeacon(beaconHandler);
                    }
                    else {
                        beaconMgr.stopBeacon(beaconHandler);
                    }
                }
                else {
                    Logger.d(mLogTag, "My Wallet Beacon: Bluetooth not enabled.");
                }
            }
            else {
                Logger.d(mLogTag, "My Wallet Beacon: unsupported device.");
            }
        }
        catch(Exception e) {
            Logger.e(mLogTag, String.format("Exception while %s bluetooth beacon", (enable) ? "enabling" : "disabling"));
            Logger.logException(mLogTag, e);
            // Exceptions stay inside this method, so callers inside response handlers still reach
            // their listener call.
            return false;
        }

        return true;
    }

    /**
     * Returns the handler for the 5 callbacks of the Appetize beacon manager,
     * used when enabling/disabling the beacon.
     */
    private AppetizeBeaconManager.BeaconHandler getBeaconHandler() {
        // A new handler is built for every start or stop. The advertising callbacks do nothing.
        // The others only log.
        return new AppetizeBeaconManager.BeaconHandler() {
            @Override
            public void onStartAdvertising() {
            }

            @Override
            public void onStopAdvertising() {
            }

            @Override
            public void onUnsupportedDevice() {
                Logger.d(mLogTag, "My Wallet Beacon: unsupported device.");
            }

            @Override
            public void onDisabledBluetooth() {
                Logger.d(mLogTag, "My Wallet Beacon: Bluetooth disabled");
            }

            @Override
            public void onFailure(String msg) {
                Logger.d(mLogTag, String.format("My Wallet Beacon: Msg:%s", (msg == null) ? "NULL" : msg));
            }
        };
    }
}
