/*
 * Keeps the app's sign-in state in one enum singleton and drives every account operation against
 * the auth service. The state is the login state, a bit set of linked account sources and the
 * session token; it is loaded from preferences by init and written back after each successful
 * call. Asynchronous operations pass a response listener built here to AuthService, and that
 * listener updates state, saves the user's profile and reports a numeric code and message to an
 * OperationListener. Anonymous accounts use a random UUID as both login id and password, and they
 * are reused when a real or external account is created later.
 */
package com.melvoto.android.core.bll;

import android.text.TextUtils;

import com.android.volley.Response;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.exceptions.AppException;
import com.symenix.android.base.helper.DateTimeHelper;
import com.symenix.android.base.interfaces.ErrorInfo;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.db.PreferencesManager;
import com.melvoto.android.core.interfaces.OperationDataListener;
import com.melvoto.android.core.interfaces.OperationListener;
import com.melvoto.android.core.sal.ServiceHelper;
import com.melvoto.android.core.sal.ServiceResponse;
import com.melvoto.android.core.sal.auth.AuthInfo;
import com.melvoto.android.core.sal.auth.AuthService;
import com.melvoto.android.core.sal.auth.AuthServiceResponse;
import com.melvoto.android.core.sal.auth.EditUser;
import com.melvoto.android.core.sal.auth.ExternalAccount;
import com.melvoto.android.core.sal.auth.LoginInfo;
import com.melvoto.android.core.sal.auth.NewExternalUser;
import com.melvoto.android.core.sal.auth.NewUser;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import com.melvoto.android.core.interfaces.LoginState;
import com.melvoto.android.core.interfaces.AuthSource;

public enum AuthManager {
    Instance;

    /**
     * Built while the enum class initializes, so CoreApplication.getInstance() must already return
     * the application by the time AuthManager is first touched.
     */
    public final static String ACTION_FORCE_AUTH = CoreApplication.getInstance().getAppPackageName() + ".ACTION_FORCE_AUTH";
    private final String mLogTag = "AUTH_MGR";

    // Auth state
    private String mAuthToken = "";
    /**
     * Holds one of the LoginState constants, and it picks which value handleLoginResponse and the
     * response handlers write.
     */
    private int mLoginState = LoginState.LoggedOut;
    /**
     * Bit set of AuthSource flags that are linked to the current user; zero means none.
     * getAuthSource, isAccountLinked and unlinkAccount all read it with bitwise tests.
     */
    private int mLinkedAccounts = 0;

    AuthManager() { }

    /**
     * Must run before the getters are relied on, because until then the fields keep their
     * in-memory defaults: empty token, LoggedOut and no linked accounts.
     */
    public synchronized void init() {
        loadLoginState();

        if(mLoginState != LoginState.LoggedOut && Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
            AnalyticsManager.Instance.registerUser(getAuthInfo(getAuthSource()));
        }
    }

    public synchronized int getLoginState() {
        return mLoginState;
    }

    public synchronized String getAuthToken() {
        return mAuthToken;
    }

    /**
     * Picks one source from the linked bit set by fixed priority: SportsService, then Anonymous,
     * then Facebook. With SportsService and Facebook both linked it returns SportsService, and
     * with no bits set it returns NoSource.
     */
    public synchronized int getAuthSource() {
        int authSource = AuthSource.NoSource;

        if((mLinkedAccounts & AuthSource.SportsService) == AuthSource.SportsService) {
            authSource = AuthSource.SportsService;
        } else if((mLinkedAccounts & AuthSource.Anonymous) == AuthSource.Anonymous) {
            authSource = AuthSource.Anonymous;
        } else if((mLinkedAccounts & AuthSource.Facebook) == AuthSource.Facebook) {
            authSource = AuthSource.Facebook;
        }

        return authSource;
    }

    public synchronized void setAuthToken(String authToken) {
        if(authToken != mAuthToken) {
            mAuthToken = authToken;
            saveAuthToken();

            Logger.d("Saved auth token");
        }
    }

    /**
     * Merges authSrc into the linked set. NoSource clears it, and a set that is exactly Anonymous
     * is replaced, so an anonymous user upgraded to Facebook ends with only the Facebook bit. Any
     * other set is ORed, so SportsService plus Facebook keeps both bits. The token is replaced and
     * saved only when persist is true.
     */
    private synchronized void setLoginState(int loginState, int authSrc, String authToken, boolean persist) {
        mLoginState = loginState;
        if(authSrc == AuthSource.NoSource) {
            mLinkedAccounts = 0;
        } else if (mLinkedAccounts == AuthSource.Anonymous) {
            mLinkedAccounts = authSrc;
        } else {
            mLinkedAccounts |= authSrc;
        }

        if (persist) {
            mAuthToken = authToken;
        }

        saveLoginState(persist);
    }

    /**
     * True only when every bit in authSrc is set, so a mask of several sources requires all of
     * them.
     */
    public synchronized boolean isAccountLinked(int authSrc) {
        return (mLinkedAccounts & authSrc) == authSrc;
    }

    public EditUser getUserInfo() {
        int authSrc = getAuthSource();
        // getPrefFile rejects NoSource, so a user without a source gets an empty AuthInfo instead
        // of a stored one.
        return new EditUser(authSrc != AuthSource.NoSource ? getAuthInfo(authSrc) : new AuthInfo());
    }

    public String getUserId() {
        int authSrc = getAuthSource();
        return authSrc != AuthSource.NoSource ? getUserId(authSrc) : null;
    }
    public String getAnonymousUserId() {
        LoginInfo loginInfo = new LoginInfo(AuthSource.Anonymous, null, null, null);
        loadLoginInfo(loginInfo);
        return loginInfo.userId;
    }

    public void createUser(NewUser newUser, OperationListener opListener) {
        // The anonymous preference file is read to find out whether a server-side anonymous
        // account already exists that can be turned into the real account.
        LoginInfo loginInfo = new LoginInfo(AuthSource.Anonymous, null, null, null);
        loadLoginInfo(loginInfo);

        if(TextUtils.isEmpty(loginInfo.userId)){
            // No anonymous user exists. Go with create user.
            AuthService.Instance.createUser(newUser,
                    getLoginResponseHandler(newUser.authSrc, newUser.password, opListener),
                    ServiceHelper.getErrorListener(opListener));
        } else {
            // Anonymous account, edit user and clear
            Logger.d(mLogTag, String.format("Re-purposing existing anonymous account. Userid: %s", loginInfo.userId));
            // Reuses the anonymous server user id, so the account is edited in place rather than
            // created. On success the edit handler clears the local anonymous record.
            final EditUser editUser = new EditUser(newUser, loginInfo.userId);
            AuthService.Instance.editUser(editUser, getEditUserResponseHandler(editUser, true, opListener),
                    ServiceHelper.getErrorListener(getAnonymousErrorListener(opListener, false, null)));
        }
    }

    /**
     * Same branching as the NewUser overload, but an existing anonymous account is kept by linking
     * the external account to its user id. If the server answers 13 or 15, the error listener
     * instead logs in with the external account.
     */
    public void createUser(NewExternalUser userInfo, OperationListener opListener) {
        LoginInfo loginInfo = new LoginInfo(AuthSource.Anonymous, null, null, null);
        loadLoginInfo(loginInfo);

        if(TextUtils.isEmpty(loginInfo.userId)){
            // No anonymous user exists. Go with create user.
            AuthService.Instance.createExternalUser(userInfo,
                    getLoginResponseHandler(userInfo.getAuthSrc(), userInfo.getPassword(), opListener),
                    ServiceHelper.getErrorListener(opListener));
        } else {
            // Anonymous account, go with linking the external account
            Logger.d(mLogTag, String.format("Re-purposing existing anonymous account to link external account. Userid: %s", loginInfo.userId));
            final ExternalAccount externalAccount = new ExternalAccount(userInfo.getAuthSrc(),
                    loginInfo.userId, userInfo.getExternalId(), userInfo.getPassword());
            AuthService.Instance.linkExternalAccount(externalAccount, false,
                    getLinkAccountResponseHandler(externalAccount, true, opListener),
                    ServiceHelper.getErrorListener(getAnonymousErrorListener(opListener, true, externalAccount)));
        }
    }

    /**
     * Passes persist false through the edit handler, so the current token stays as it is.
     */
    public void editUser(final EditUser editUser, OperationListener opListener) {
        AuthService.Instance.editUser(editUser, getEditUserResponseHandler(editUser, false, opListener),
                ServiceHelper.getErrorListener(opListener));
    }

    /**
     * Reports 0 when the server accepts the request and 12 with the server's message when it
     * doesn't. Transport errors go through ServiceHelper's error listener.
     */
    public void resetPassword(String email, final OperationListener opListener) {
        Response.Listener<ServiceResponse> respListener = new Response.Listener<ServiceResponse>() {
            public void onResponse(ServiceResponse response) {
                if (response.isSuccess) {
                    opListener.onOperationComplete(0, "User password reset request successful.");
                } else {
                    opListener.onOperationComplete(12, response.errorMsg);
                }
            }
        };

        AuthService.Instance.resetPassword(email, respListener,
                ServiceHelper.getErrorListener(opListener));
    }

    /**
     * Credentials are generated and saved locally before the server call, so a retry after a
     * failed or interrupted create reuses the same UUID. Failures route through
     * handleAnonymousLoginError, which may retry once as login or create.
     */
    public void loginAnonymousUser(OperationListener opListener) {
        LoginInfo loginInfo = new LoginInfo(AuthSource.Anonymous, null, null, null);
        loadLoginInfo(loginInfo);

        if(TextUtils.isEmpty(loginInfo.email)){
            // New anonymous user. Create an anonymous account.
            loginInfo.email = UUID.randomUUID().toString();
            // Password equals the login id. handleAnonymousLoginError relies on this when it
            // rebuilds the login id from the password alone.
            loginInfo.password = loginInfo.email;
            saveAnonymousAccount(loginInfo);

            Logger.d(mLogTag, "New anonymous user. Invoking create user on the cloud...");
            NewUser user = new NewUser(loginInfo);
            AuthService.Instance.createUser(user, getAnonymousLoginResponseHandler(user.password, opListener),
                    ServiceHelper.getErrorListener(getAnonymousErrorListener(true, user.password, opListener)));
        } else {
            // Existing anonymous user. Lets try logging in.
            AuthService.Instance.loginUser(loginInfo.authSource, loginInfo.email, loginInfo.password,
                    getAnonymousLoginResponseHandler(loginInfo.password, opListener),
                    ServiceHelper.getErrorListener(getAnonymousErrorListener(false, loginInfo.password, opListener)));
        }
    }

    /**
     * Blocking variant that returns an ErrorInfo instead of calling a listener. Unlike the
     * listener version it does not retry on server codes 5 or 6: the result comes straight from
     * handleLoginResponse, or from the AppException the service throws.
     */
    public ErrorInfo loginAnonymousUser() {
        ErrorInfo retVal;
        LoginInfo loginInfo = new LoginInfo(AuthSource.Anonymous, null, null, null);
        loadLoginInfo(loginInfo);

        if (TextUtils.isEmpty(loginInfo.email)) {
            // New anonymous user. Create an anonymous account.
            loginInfo.email = UUID.randomUUID().toString();
            loginInfo.password = loginInfo.email;
            saveAnonymousAccount(loginInfo);

            Logger.d(mLogTag, "New anonymous user. Invoking create user on the cloud...");
            NewUser user = new NewUser(loginInfo);

            try {
                AuthServiceResponse response = AuthService.Instance.createUser(user);
                retVal = handleLoginResponse(user.authSrc, user.password, response);
            } catch (AppException e) {
                retVal = e.getError();
            }
        } else {
            // Existing anonymous user. Lets try logging in.
            try {
                AuthServiceResponse response = AuthService.Instance.loginUser(loginInfo.authSource, loginInfo.email, loginInfo.password);
                retVal = handleLoginResponse(loginInfo.authSource, loginInfo.password, response);
            } catch (AppException e) {
                retVal = e.getError();
            }
        }

        return retVal;
    }

    /**
     * Logs in again with the saved credentials of the source that getAuthSource chooses. When
     * nothing is linked the preference file isn't read, because getPrefFile throws for NoSource,
     * so email stays null and the caller gets code 8.
     */
    public void autoLoginUser(OperationListener opListener) {
        LoginInfo loginInfo = new LoginInfo(getAuthSource(), null, null, null);
        if (loginInfo.authSource != AuthSource.NoSource) loadLoginInfo(loginInfo);

        if(TextUtils.isEmpty(loginInfo.email)){
            // No active user's credentials?!!
            opListener.onOperationComplete(8,
                    "User credentials not available.");
        } else {
            loginUser(loginInfo.authSource, loginInfo.email, loginInfo.password, opListener);
        }
    }

    /**
     * Blocking counterpart of autoLoginUser. It returns 8 when no credentials are stored,
     * otherwise the result of handleLoginResponse or the service's AppException error.
     */
    public ErrorInfo autoLoginUser() {
        ErrorInfo errorInfo;
        LoginInfo loginInfo = new LoginInfo(getAuthSource(), null, null, null);
        if (loginInfo.authSource != AuthSource.NoSource) loadLoginInfo(loginInfo);

        if(TextUtils.isEmpty(loginInfo.email)){
            // No active user's credentials?!!
            errorInfo = new ErrorInfo(8,
                    "User credentials not available.");
        } else {
            try {
                AuthServiceResponse response = AuthService.Instance.loginUser(loginInfo.authSource, loginInfo.email, loginInfo.password);
                errorInfo = handleLoginResponse(loginInfo.authSource, loginInfo.password, response);
            } catch (AppException e) {
                errorInfo = e.getError();
            }
        }

        return errorInfo;
    }

    /**
     * The password is captured so that handleLoginResponse can store it for the given source after
     * a successful login.
     */
    public void loginUser(int authSrc, String loginId, String password, final OperationListener opListener) {
        AuthService.Instance.loginUser(authSrc, loginId, password,
                getLoginResponseHandler(authSrc, password, opListener),
                ServiceHelper.getErrorListener(opListener));
    }

    /**
     * Local only: no server call is made, so the listener always receives 0.
     */
    public void logoutUser(OperationListener opListener) {
        logoutUserInternal();

        opListener.onOperationComplete(0, "Success");
    }

    public String[] getPasswords() {
        int authSrc = getAuthSource();
        // Returns {current, previous} passwords for the active source, or two nulls when no
        // account is linked.
        return authSrc != AuthSource.NoSource ? getPasswords(authSrc) : new String[2];
    }

    /**
     * passing false as the second argument links the account; unlinkExternalAccount passes true on
     * the same service call.
     */
    public void linkExternalAccount(ExternalAccount externalAccount, OperationListener opListener) {
        AuthService.Instance.linkExternalAccount(externalAccount, false,
                getLinkAccountResponseHandler(externalAccount, false, opListener),
                ServiceHelper.getErrorListener(opListener));
    }

    public void unlinkExternalAccount(ExternalAccount externalAccount, OperationListener opListener) {
        AuthService.Instance.linkExternalAccount(externalAccount, true,
                getUnlinkAccountResponseHandler(externalAccount, opListener),
                ServiceHelper.getErrorListener(opListener));
    }

    /**
     * Delegates directly; the service calls the data listener itself.
     */
    public void getSegments(final OperationDataListener<int[]> opDataListener) {
        AuthService.Instance.getUserSegments(opDataListener);
    }

    /**
     * Same success/failure mapping as updateSegments and resetPassword: 0 with a fixed message, or
     * 12 with the server message.
     */
    public void addSegments(final Integer[] segmentIds, final OperationListener opListener) {
        Response.Listener<ServiceResponse> respListener = new Response.Listener<ServiceResponse>() {
            public void onResponse(ServiceResponse response) {
                if (response.isSuccess) {
                    opListener.onOperationComplete(0, "Successfully added segments.");
                } else {
                    opListener.onOperationComplete(12, response.errorMsg);
                }
            }
        };

        AuthService.Instance.addUserSegments(segmentIds, respListener,
                ServiceHelper.getErrorListener(opListener));
    }
    public void updateSegments(final Integer[] segmentIds, final OperationListener opListener) {
        Response.Listener<ServiceResponse> respListener = new Response.Listener<ServiceResponse>() {
            public void onResponse(ServiceResponse response) {
                if (response.isSuccess) {
                    opListener.onOperationComplete(0, "Successfully updated segments.");
                } else {
                    opListener.onOperationComplete(12, response.errorMsg);
                }
            }
        };

        AuthService.Instance.updateUserSegments(segmentIds, respListener,
                ServiceHelper.getErrorListener(opListener));
    }

    // Get error code, error msg
    private ErrorInfo handleLoginResponse(int authSrc, String password, AuthServiceResponse response) {
        ErrorInfo errorInfo;
        if (response.isSuccess) {
            AuthInfo authInfo = new AuthInfo(response.data);
            authInfo.authSource = authSrc;
            try {
                // Reformats the server's birth date for local storage. On ParseException the
                // unformatted value is kept and saved.
                authInfo.dateOfBirth = DateTimeHelper.formatCloudSignupDate(authInfo.dateOfBirth);
            } catch (ParseException ex) {
                // The parse error is logged and otherwise ignored
                Logger.e(mLogTag, "ParseException while parsing cloud returned date of birth.");
            }

            // An anonymous source gives state Anonymous; every other source gives LoggedIn.
            setLoginState((authSrc == AuthSource.Anonymous) ? LoginState.Anonymous : LoginState.LoggedIn, authSrc, authInfo.token, true);
            saveAuthInfo(authInfo, password, true);
            if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                AnalyticsManager.Instance.registerUser(authInfo);
            }

            errorInfo = new ErrorInfo(0, "User login successful.");
        } else {
            int errorCode;
            // Only server code 5 reaches the caller unchanged; every other failure becomes the
            // generic code 12 with the server's message.
            switch (response.errorCode) {
                case 5:
                    errorCode = 5;
                    break;
                default:
                    errorCode = 12;
                    break;
            }
            errorInfo = new ErrorInfo(errorCode, response.errorMsg);
        }

        return errorInfo;
    }

    // Login callback
    private Response.Listener<AuthServiceResponse> getLoginResponseHandler(final int authSrc, final String password, final OperationListener opListener) {
        return new Response.Listener<AuthServiceResponse>() {
            public void onResponse(AuthServiceResponse response) {
                ErrorInfo errInfo = handleLoginResponse(authSrc, password, response);
                opListener.onOperationComplete(errInfo.getError(), errInfo.getErrorMsg());
            }
        };
    }

    /**
     * Unlike handleLoginResponse it always stores under the Anonymous source, skips the birth-date
     * reformatting, and turns an unsuccessful response into code 1 instead of mapping the server
     * code.
     */
    private Response.Listener<AuthServiceResponse> getAnonymousLoginResponseHandler(final String password, final OperationListener opListener) {
        return new Response.Listener<AuthServiceResponse>() {
            public void onResponse(AuthServiceResponse response) {
                if (response.isSuccess) {
                    // response.data's source is overwritten before saving, because saveAuthInfo
                    // picks the preference file from it.
                    response.data.authSource = AuthSource.Anonymous;

                    setLoginState(LoginState.Anonymous, AuthSource.Anonymous, response.data.token, true);
                    saveAuthInfo(response.data, password, true);
                    if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                        AnalyticsManager.Instance.registerUser(response.data);
                    }

                    opListener.onOperationComplete(0, "User login successful.");
                } else {
                    Logger.e(mLogTag, "ERROR - Unexpected callback status!!!");
                    opListener.onOperationComplete(1, "An unexpected error has occurred.");
                }
            }
        };
    }

    /**
     * Wraps the caller's listener for anonymous login and create failures. Code 0 cannot be a
     * failure here, so it is reported as unexpected (1); other codes go to
     * handleAnonymousLoginError together with the UUID credential.
     */
    private OperationListener getAnonymousErrorListener(final boolean creatingUser, final String uuid, final OperationListener opListener) {
        return new OperationListener() {
            @Override
            public void onOperationComplete(int serverErrCode, String serverErrMsg) {
                if(serverErrCode == 0) {
                    // Login error case
                    Logger.e(mLogTag, "ERROR - Unexpected callback status!!!");
                    opListener.onOperationComplete(1, "An unexpected error has occurred.");
                } else {
                    handleAnonymousLoginError(serverErrCode, serverErrMsg, creatingUser, uuid, opListener);
                }
            }
        };
    }

    /**
     * Error wrapper for turning an anonymous account into a real one. When linking and the server
     * returns 13 or 15, it falls back to a normal login with the external id and token, whose
     * result then goes straight to the caller.
     */
    private OperationListener getAnonymousErrorListener(final OperationListener opListener, final boolean linkingToAccount, final ExternalAccount externalAccount) {
        return new OperationListener() {
            @Override
            public void onOperationComplete(int serverErrCode, String serverErrMsg) {
                if(serverErrCode == 0) {
                    // Login error case
                    Logger.e(mLogTag, "ERROR - Unexpected callback status for cloud call!!!");
                    opListener.onOperationComplete(1, "An unexpected error has occurred while trying to communicate with the server.");
                } else if(linkingToAccount && (serverErrCode == 13
                        || serverErrCode == 15)) {
                    Logger.d(mLogTag, String.format("Received already linked error code from server[%d] while linking to anonymous account. " +
                            "Trying to login using the external account...", serverErrCode));
                    AuthService.Instance.loginUser(externalAccount.getAuthSource(), externalAccount.getExternalId(), externalAccount.getExternalToken(),
                            getLoginResponseHandler(externalAccount.getAuthSource(), externalAccount.getExternalToken(), opListener),
                            ServiceHelper.getErrorListener(opListener));
                } else {
                    opListener.onOperationComplete(serverErrCode, serverErrMsg);
                }
            }
        };
    }

    /**
     * On success marks the user LoggedIn with editUser's source, then saves the edited profile.
     * The password is saved only when non-empty, so an edit without a password keeps the stored
     * one.
     */
    private Response.Listener<ServiceResponse> getEditUserResponseHandler(final EditUser editUser, final boolean clearAnonymous, final OperationListener opListener) {
        return new Response.Listener<ServiceResponse>() {
            public void onResponse(ServiceResponse response) {
                if (response.isSuccess) {
                    // persist false keeps the current token, since an edit returns no new one.
                    setLoginState(LoginState.LoggedIn, editUser.authSrc, null, false);

                    AuthInfo authInfo = new AuthInfo(editUser);
                    saveAuthInfo(authInfo, editUser.password, !TextUtils.isEmpty(editUser.password));
                    if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                        AnalyticsManager.Instance.registerUser(authInfo);
                    }

                    Logger.d(mLogTag, "Edit user call successful. Saving updated user information...");
                    // The caller is notified before the anonymous record is cleared, so listener
                    // code still sees the anonymous preferences.
                    opListener.onOperationComplete(0, "User info edit successful.");
                    if(clearAnonymous) {
                        clearAnonymousAccount();
                    }
                } else {
                    opListener.onOperationComplete(12, response.errorMsg);
                }
            }
        };
    }

    /**
     * On success the external token is stored as the password for the account's source, so a later
     * autoLoginUser can log in with id and token. Any failure is reported as code 1.
     */
    private Response.Listener<ServiceResponse> getLinkAccountResponseHandler(final ExternalAccount extAccount, final boolean clearAnonymous, final OperationListener opListener) {
        return new Response.Listener<ServiceResponse>() {
            public void onResponse(ServiceResponse response) {
                if (response.isSuccess) {
                    AuthInfo authInfo = new AuthInfo(extAccount);
                    setLoginState(LoginState.LoggedIn, extAccount.getAuthSource(), null, false);
                    saveAuthInfo(authInfo, extAccount.getExternalToken(), true);

                    if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                        AnalyticsManager.Instance.registerUser(authInfo);
                    }

                    opListener.onOperationComplete(0, "Link with Facebook successful.");
                    if(clearAnonymous) {
                        clearAnonymousAccount();
                    }
                } else {
                    Logger.e(mLogTag, "ERROR - Unexpected callback status!!!");
                    opListener.onOperationComplete(1, "An unexpected error has occurred.");
                }
            }
        };
    }

    /**
     * On success only the local bit for the source is cleared; unlinkAccount logs out entirely
     * when no source remains.
     */
    private Response.Listener<ServiceResponse> getUnlinkAccountResponseHandler(final ExternalAccount extAccount, final OperationListener opListener) {
        return new Response.Listener<ServiceResponse>() {
            public void onResponse(ServiceResponse response) {
                if (response.isSuccess) {
                    unlinkAccount(extAccount.getAuthSource());

                    opListener.onOperationComplete(0, "Successfully disconnected account.");
                } else {
                    opListener.onOperationComplete(12, response.errorMsg);
                }
            }
        };
    }

    /**
     * Retries only once, because the retry calls use the plain ServiceHelper error listener rather
     * than the anonymous wrapper. Code 5 while creating retries as login, and code 6 while logging
     * in retries as create, both with uuid as login id and password. Code 5 while logging in and 6
     * while creating pass through; anything else becomes 12.
     */
    private void handleAnonymousLoginError(int serverErrCode, String serverErrMsg, boolean creatingUser, String uuid, OperationListener opListener) {
        boolean handleError = true;
        int errorCode = 12;

        switch (serverErrCode) {
            case 5:
                if (creatingUser) {
                    handleError = false;
                    // Create failed because the user already exists. Retry as a login with the same credentials.
                    Logger.d(mLogTag, "Anonymous create account failed with user already exists error. " +
                            "Attempting anonymous login with the same credentials...");
                    AuthService.Instance.loginUser(AuthSource.Anonymous, uuid, uuid,
                            getAnonymousLoginResponseHandler(uuid, opListener),
                            ServiceHelper.getErrorListener(opListener));
                } else {
                    errorCode = 5;
                }
                break;
            case 6:
                if (creatingUser) {
                    errorCode = 6;
                } else {
                    handleError = false;
                    // Login failed because the user is not found. Try to create a new user with the same credentials.
                    Logger.d(mLogTag, "Anonymous login failed with user not found error. " +
                            "Attempting anonymous create account with the same credentials...");
                    NewUser newUser = new NewUser();
                    newUser.authSrc = AuthSource.Anonymous;
                    newUser.email = uuid;
                    newUser.password = uuid;
                    AuthService.Instance.createUser(newUser, getAnonymousLoginResponseHandler(newUser.password, opListener),
                            ServiceHelper.getErrorListener(opListener));
                }
                break;
        }

        if(handleError) {
            opListener.onOperationComplete(errorCode, serverErrMsg);
        }
    }

    //region Persistence
    private void loadLoginState() {
        String[] keys = {PrefField.LoginState.toString(), PrefField.LinkedAccounts.toString()};
        Map<String, Integer> resultMap = PreferencesManager.Instance.retrieveValueList(Integer.class,
                PrefFile.System.toString(), keys);

        mLoginState = resultMap.remove(PrefField.LoginState.toString());
        mLinkedAccounts = resultMap.remove(PrefField.LinkedAccounts.toString());

        if (mLoginState != LoginState.LoggedOut) {
            mAuthToken = PreferencesManager.Instance.retrieveValue(String.class, PrefFile.System.toString(),
                    PrefField.Token.toString(), null);
        }
    }

    /**
     * Index 0 is the current password and index 1 the previous one saved by saveAuthInfo.
     * getPrefFile throws for NoSource or an unknown source.
     */
    public String[] getPasswords(int authSrc) {
        String[] keys = {PrefField.Password.toString(), PrefField.OldPassword.toString()};
        Map<String, String> resultMap = PreferencesManager.Instance.retrieveValueList(String.class,
                getPrefFile(authSrc).toString(), keys);

        String[] passwords = new String[] {
                resultMap.remove(PrefField.Password.toString()),
                resultMap.remove(PrefField.OldPassword.toString())};
        return passwords;
    }

    /**
     * The token is written only if asked and only after the integer fields were stored
     * successfully; the result is false if either write fails.
     */
    private boolean saveLoginState(boolean persistToken) {
        Map<String, Integer> map = new HashMap<>();
        map.put(PrefField.LoginState.toString(), mLoginState);
        map.put(PrefField.LinkedAccounts.toString(), mLinkedAccounts);

        boolean retVal = PreferencesManager.Instance.storeKeyValueList(Integer.class, PrefFile.System.toString(), map);
        if (persistToken && retVal) {
            retVal = saveAuthToken();
        }

        return retVal;
    }
    private boolean saveAuthToken() {
        return PreferencesManager.Instance.storeKeyValue(String.class, PrefFile.System.toString(),
                PrefField.Token.toString(), mAuthToken);
    }
    /**
     * Fills email, password and userId in place from the file for loginInfo.authSource, so that
     * source must be a concrete one or getPrefFile throws.
     */
    private void loadLoginInfo(LoginInfo loginInfo) {
        String[] keys = {PrefField.LoginId.toString(), PrefField.Password.toString(), PrefField.UserId.toString()};
        Map<String, String> resultMap = PreferencesManager.Instance.retrieveValueList(String.class,
                getPrefFile(loginInfo.authSource).toString(), keys);

        loginInfo.email = resultMap.remove(PrefField.LoginId.toString());
        loginInfo.password = resultMap.remove(PrefField.Password.toString());
        loginInfo.userId = resultMap.remove(PrefField.UserId.toString());
    }
    /**
     * Writes the profile fields to the file chosen by authInfo.authSource. When savePassword is
     * set it also replaces the password and moves the stored value to OldPassword if it differs.
     * Example: stored "abc", new "xyz" gives OldPassword "abc" and Password "xyz"; a null new
     * password records no old one.
     */
    private void saveAuthInfo(AuthInfo authInfo, String password, boolean savePassword) {
        Map<String, String> map = new HashMap<>();
        map.put(PrefField.LoginId.toString(), authInfo.email);
        map.put(PrefField.UserId.toString(), authInfo.id);
        map.put(PrefField.FName.toString(), authInfo.firstName);
        map.put(PrefField.LName.toString(), authInfo.lastName);
        map.put(PrefField.DOB.toString(), authInfo.dateOfBirth);
        map.put(PrefField.Zip.toString(), authInfo.zipCode);
        map.put(PrefField.Phone.toString(), authInfo.phone);

        String prefFile = getPrefFile(authInfo.authSource).toString();
        if (savePassword) {
            // Only save old password if the password field is non-null, the existing password is non-null and both are different
            String currPass = PreferencesManager.Instance.retrieveValue(String.class, prefFile,
                            PrefField.Password.toString(), "");
            if (currPass != null && password != null && !currPass.equals(password)) {
                map.put(PrefField.OldPassword.toString(), currPass);
            }
            map.put(PrefField.Password.toString(), password);
        }
        PreferencesManager.Instance.storeKeyValueList(String.class, prefFile, map);
    }
    /**
     * Reads the same profile fields that saveAuthInfo writes, except the passwords, and tags the
     * result with authSrc.
     */
    private AuthInfo getAuthInfo(int authSrc) {
        String[] keys = {PrefField.LoginId.toString(), PrefField.UserId.toString(), PrefField.FName.toString(),
                PrefField.LName.toString(), PrefField.DOB.toString(), PrefField.Zip.toString(), PrefField.Phone.toString()};
        Map<String, String> map = PreferencesManager.Instance.retrieveValueList(String.class,
                getPrefFile(authSrc).toString(), keys);

        AuthInfo authInfo = new AuthInfo();
        authInfo.authSource = authSrc;
        authInfo.email = map.get(PrefField.LoginId.toString());
        authInfo.id = map.get(PrefField.UserId.toString());
        authInfo.firstName = map.get(PrefField.FName.toString());
        authInfo.lastName = map.get(PrefField.LName.toString());
        authInfo.dateOfBirth = map.get(PrefField.DOB.toString());
        authInfo.zipCode = map.get(PrefField.Zip.toString());
        authInfo.phone = map.get(PrefField.Phone.toString());
        return authInfo;
    }
    private String getUserId(int authSrc) {
        return PreferencesManager.Instance.retrieveValue(String.class,
                getPrefFile(authSrc).toString(), PrefField.UserId.toString(), null);
    }

    /**
     * Saves the generated credentials before the server call so they survive a failed create. The
     * id is whatever loginInfo holds, which is null for a freshly generated account.
     */
    private void saveAnonymousAccount(LoginInfo loginInfo) {
        AuthInfo authInfo = new AuthInfo();
        authInfo.authSource = AuthSource.Anonymous;
        authInfo.email = loginInfo.email;
        authInfo.id = loginInfo.userId;

        saveAuthInfo(authInfo, loginInfo.password, true);
    }

    /**
     * Overwrites the anonymous file with an empty profile and a null password. The next anonymous
     * login then finds an empty email and generates a new UUID account.
     */
    private void clearAnonymousAccount() {
        Logger.d(mLogTag, "Clearing anonymous account.");

        // Use saveAuthInfo instead of preference manager to reset the password state also
        AuthInfo authInfo = new AuthInfo();
        authInfo.authSource = AuthSource.Anonymous;

        saveAuthInfo(authInfo, null, true);
    }

    /**
     * Clears the anonymous record only when the logged-in user's id matches the stored anonymous
     * id, ignoring case. That is the case after an anonymous account was repurposed by editing or
     * linking.
     */
    private void clearRemnantAnonymousAccount() {
        if(mLoginState == LoginState.LoggedIn) {
            String userId = getUserId();
            if (!TextUtils.isEmpty(userId)) {
                LoginInfo loginInfo = new LoginInfo(AuthSource.Anonymous, null, null, null);
                loadLoginInfo(loginInfo);
                if (loginInfo.userId != null && userId.compareToIgnoreCase(loginInfo.userId) == 0) {
                    clearAnonymousAccount();
                }
            }
        }
    }

    /**
     * Removes the source's bits. With none left it runs a full logout, which also persists the
     * token; otherwise it saves only the state and leaves the token alone.
     */
    private synchronized void unlinkAccount(int authSrc) {
        mLinkedAccounts &= ~authSrc;

        if (mLinkedAccounts == AuthSource.NoSource) {
            logoutUserInternal();
        } else {
            saveLoginState(false);
        }
    }

    /**
     * The remnant check must come first, because it needs LoggedIn and the current source, and
     * setLoginState then resets both.
     */
    private void logoutUserInternal() {
        clearRemnantAnonymousAccount();
        AuthInfo authInfo = new AuthInfo();
        authInfo.authSource = AuthSource.SportsService;

        // NoSource clears every linked bit, and persist true writes the token of a fresh AuthInfo
        // over the stored one.
        setLoginState(LoginState.LoggedOut, AuthSource.NoSource, authInfo.token, true);
        // Blanks the Sports profile and sets its password to an empty string. A different stored
        // password is kept as OldPassword.
        saveAuthInfo(authInfo, "", true);
    }

    /**
     * System holds login state, linked accounts and token; each other file holds one source's
     * profile and passwords.
     */
    private enum PrefFile {System, Facebook, Sports, Anon}
    private enum PrefField {
        // User data fields
        LoginId, Password, UserId, Token, FName, LName, DOB, Email, Zip, LoginState, LinkedAccounts,
        FacebookId, TicketMasterId, State, Phone, OldPassword
    }

    /**
     * Maps a single AuthSource value to its file. NoSource, an unknown value or a combined bit
     * mask throws IllegalArgumentException, which is why callers check for NoSource first.
     */
    private PrefFile getPrefFile(int authSrc) {
        PrefFile prefFile;

        switch(authSrc) {
            case AuthSource.Facebook:
                prefFile = PrefFile.Facebook;
                break;
            case AuthSource.SportsService:
                prefFile = PrefFile.Sports;
                break;
            case AuthSource.Anonymous:
                prefFile = PrefFile.Anon;
                break;
            default:
                throw new IllegalArgumentException();
        }

        return prefFile;
    }
    //endregion
}
