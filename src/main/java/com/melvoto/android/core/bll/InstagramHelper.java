/*
 * Runs an Instagram "like" behind an OAuth login in the browser, and keeps the login flag and
 * token both in fields and in the "Instagram" preferences file. like() saves the activity,
 * callback, operation and media id, then runs InstagramTask with no URI. The task loads the saved
 * login state once, opens the authorization page if not logged in, and once logged in posts the
 * like through Volley from onPostExecute. When the browser redirects back, processLoginResponse
 * runs the task again with the redirect URI; the token taken from it is stored, and on the same
 * instance the operation saved earlier then runs. parseError clears the login when the API rejects
 * the token.
 */
package com.melvoto.android.core.bll;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.helper.HttpHelper;
import com.symenix.android.base.interfaces.ErrorInfo;
import com.symenix.android.base.util.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.melvoto.android.core.db.PreferencesManager;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

public class InstagramHelper {
    //Region: Private Member Variables
    private final String PREF_KEY_LOGIN_STATUS = "logged_in";
    /**
     * Keys inside the "Instagram" preferences file; the flag and the token are always read and
     * written as a pair by initialize, reset and parseError.
     */
    private final String PREF_KEY_OAUTH_TOKEN = "oauth_token";

    private String mAccessToken;
    private boolean mLoggedIn;
    private String mCallbackUrl;
    //Save the activity, so that we can use it multiple times
    private Activity mActivity;
    /**
     * Stays None until like() is called; a task that ends logged in with None reaches the default
     * branch in onPostExecute and shows the "unsupported request" toast.
     */
    private SocialManager.InstagramOperation mOperation = SocialManager.InstagramOperation.None;
    private String mInstagramId;
    /**
     * Set by initialize(), which runs on the task's background thread, so the preference state is
     * loaded at most once per helper instance.
     */
    private boolean mInitialized;
    private final String mPrefFile = "Instagram";
    //End Region: Private Member Variables

    //Region: Public Methods
    public InstagramHelper() {
    }

    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    public void logout() {
        reset();
    }

    public void processLoginResponse(Activity act, String callbackUrl, Uri responseUri) {
        mCallbackUrl = callbackUrl;
        new InstagramTask(act).execute(responseUri);
    }

    public void like(Activity act, String callbackUrl, String instagramId) {
        //Save the activity, so that we can use it multiple times
        mActivity = act;
        mCallbackUrl = callbackUrl;
        mOperation = SocialManager.InstagramOperation.Like;
        mInstagramId = instagramId;
        new InstagramTask(act).execute((Uri) null);
    }

    //Region: Private Methods
    private void initialize() {
        // Makes the flag and the token agree so that either both are set or neither is; for
        // example, a stored flag of true with an empty token leaves mLoggedIn false through
        // setLoginStatus.
        mLoggedIn = getLoginStatus();
        mAccessToken = getAccessToken();

        //Validate state of the login/OAuth Token
        if (mLoggedIn) {
            if (TextUtils.isEmpty(mAccessToken)) {
                //User is logged in but access token is missing, so reset other settings
                setLoginStatus(false);
            }
        } else {
            if (!TextUtils.isEmpty(mAccessToken)) {
                //User is not logged in but access token exists, so clear access token
                setAccessToken("");
            }
        }
        if (mLoggedIn)
            Logger.d("Instagram is logged in.");

        mInitialized = true;
    }

    private void initiateLogin() {
        // response_type=token asks for the token to come back in the redirect's fragment, which
        // processLoginResponse(String, Uri) reads. The auth URL from config must already end in
        // "?" or "&", because "client_id" is appended directly.
        String instagramOAuthUrl = String.format("%sclient_id=%s&redirect_uri=%s&response_type=token&scope=likes",
                getAuthUrl(), getClientId(), mCallbackUrl);

        //Open the Instagram authorization page
        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(instagramOAuthUrl)));

    }

    /**
     * Clears the token and then the flag, both in memory and in preferences, so the next task
     * starts the login again.
     */
    private void reset() {
        setAccessToken("");
        setLoginStatus(false);
    }

    private void like(String instagramId) {
        // The configured API URL must end in "/", since "media/" is appended directly. The token
        // goes in the query string of a POST.
        String url = String.format("%smedia/%s/likes?access_token=%s",
                getAPIUrl(), instagramId, mAccessToken);
        Response.Listener<String> respListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String strResponse) {
                Logger.d(String.format("Instagram like response: %s", strResponse));
                // A 2xx body still goes through parseError, so only meta.code 200 counts as
                // success; any other code shows a failure toast.
                ErrorInfo errInfo = parseError(strResponse);
                displayError(errInfo);
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ErrorInfo error = handleError(volleyError);
                displayError(error);
            }
        };
        try {
            HttpHelper.queueSimpleRequest(Request.Method.POST, url, respListener, errListener);
            return;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // Code 2 covers a URL the request helper cannot parse; no request is queued.
            displayError(new ErrorInfo(2, "Invalid resource location."));
        }
    }

    private void unlike(String instagramId) {
        //TODO: Implement unlike()
    }

    /**
     * Code 0 gives the success text and any other code gives the failure text plus the message. It
     * runs on the main thread from the Volley callbacks and shows the toast on mActivity.
     */
    private void displayError(ErrorInfo errInfo) {
        String errMsg;
        if (errInfo.getError() == 0) {
            errMsg = "Successfully liked photo on Instagram";
        } else {
            errMsg = "Instagram like failed: " + errInfo.getErrorMsg();
        }
        Toast.makeText(mActivity, errMsg, Toast.LENGTH_LONG).show();
    }

    /**
     * With no HTTP response the code is 3. If there is no cause, the message becomes the "unknown"
     * text; only an exact SecurityException cause changes the code to 11, and any other cause
     * keeps code 3 with the generic text. With a response, the body is decoded with the charset
     * from its headers and parsed like a success body.
     */
    private ErrorInfo handleError(VolleyError volleyError) {
        String errMsg;
        int errCode;

        ErrorInfo errInfo = null;
        if (volleyError.networkResponse == null) {
            errCode = 3;
            errMsg = "An network error has occurred";

            Throwable cause = volleyError.getCause();
            if (cause == null) {
                errMsg = "An unknown network error has occurred";
            } else if (cause.getClass().equals(SecurityException.class)) {
                //Occurs when INTERNET permission is not declared for application
                errCode = 11;
                errMsg = "Application does not have permission to access the internet.";
            }
            Logger.d(errMsg);
            errInfo = new ErrorInfo(errCode, errMsg);
        } else {
            int statusCode = volleyError.networkResponse.statusCode;

            Logger.d(String.format("Response code:%d", statusCode));

            String strErrorResponse = "";
            try {
                strErrorResponse = new String(volleyError.networkResponse.data, HttpHeaderParser.parseCharset(volleyError.networkResponse.headers));
                Logger.d(String.format("Response data:%s", strErrorResponse));
                // For example, an error body whose meta.error_type is OAuthParameterException
                // becomes code 7 and clears the saved login.
                errInfo = parseError(strErrorResponse);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Logger.e("Json unsupported encoding error!");
                errInfo = new ErrorInfo(12, "Server error");
            }
        }
        return errInfo;
    }

    private ErrorInfo parseError(String strErrorResponse) {
        ErrorInfo errInfo;
        // Code 1, "Unknown error", is kept when meta is missing, or when its code is not 200 and
        // the error type is not OAuthParameterException.
        int errCode = 1;
        String errMsg = "Unknown error";
        try {
            Gson gson = new Gson();
            InstagramResponse instagramResponse = gson.fromJson(strErrorResponse, InstagramResponse.class);
            if (instagramResponse != null && instagramResponse.meta != null) {
                // For example, {"meta":{"code":200}} gives code 0 and "Success".
                if (instagramResponse.meta.code == 200) {
                    errCode = 0;
                    errMsg = "Success";
                } else if ("OAuthParameterException".equalsIgnoreCase(instagramResponse.meta.error_type)) {
                    //Access token was rejected, so clear the login state
                    errCode = 7;
                    errMsg = "Authentication failed. Please try again after some time.";
                    // The flag and token are cleared here, inside a Volley callback, so the next
                    // like() starts a fresh login.
                    setLoginStatus(false);
                    setAccessToken("");
                }
            }
        } catch (JsonSyntaxException e) {
            //This mostly indicates that the returned data is not in json format, so log it
            Logger.d("Invalid json returned by service. Service appears to be down.");
            // A body that is not valid JSON, such as an HTML error page, gives code 12.
            errCode = 12;
            errMsg = "Service is unavailable.";
        } catch (Exception e) {
            errCode = 1;
            errMsg = "An unknown error has occurred.";
        }
        errInfo = new ErrorInfo(errCode, errMsg);
        return errInfo;
    }

    private String getAPIUrl() {
        return Config.Instance.getConfigStrVal(ConfigValue.InstagramApiUrl);
    }

    private String getAuthUrl() {
        return Config.Instance.getConfigStrVal(ConfigValue.InstagramAuthUrl);
    }

    private String getClientId() {
        return Config.Instance.getConfigStrVal(ConfigValue.InstagramClientID);
    }

    private String getAccessToken() {
        // A null default means a token that was never saved reads as empty, which initialize
        // treats the same as "".
        return PreferencesManager.Instance.retrieveValue(String.class, mPrefFile, PREF_KEY_OAUTH_TOKEN, null);
    }

    private boolean getLoginStatus() {
        return PreferencesManager.Instance.retrieveValue(Boolean.class, mPrefFile, PREF_KEY_LOGIN_STATUS, false);
    }

    private void setAccessToken(String token) {
        mAccessToken = token;
        PreferencesManager.Instance.storeKeyValue(String.class, mPrefFile, PREF_KEY_OAUTH_TOKEN, token);
    }

    private void setLoginStatus(boolean loginStatus) {
        mLoggedIn = loginStatus;
        PreferencesManager.Instance.storeKeyValue(Boolean.class, mPrefFile, PREF_KEY_LOGIN_STATUS, loginStatus);
    }

    //Handles instagram OAuth redirect & takes care of extracting the data
    //After user approves this app from instagram authorization process
    private String processLoginResponse(String callbackUrl, Uri responseUri) {

        //The fragment carries the access token, so it is left out of the log
        Logger.d("Instagram login response: " + responseUri.toString().split("#", 2)[0]);

        // accessToken starts as null, so an error redirect also fails the empty check below and
        // returns a message.
        String accessToken = null, error = responseUri.getQueryParameter("error");

        String errMsg = null;
        if (TextUtils.isEmpty(error)) {
            accessToken = "";
            // get the whole token fragment string from parsed url
            String tokenStr = responseUri.getFragment();

            // if the fragment holds the token, extract it
            if (!TextUtils.isEmpty(tokenStr) && tokenStr.startsWith("access_token=")) {
                // Takes everything after the prefix; for example, fragment "access_token=abc"
                // gives "abc".
                accessToken = tokenStr.substring("access_token=".length());
            }

        } else {
            // When the redirect carries an error but no description, errMsg is null here and
            // becomes the generic text below.
            errMsg = responseUri.getQueryParameter("error_description");
        }
        if (TextUtils.isEmpty(accessToken)) {
            if (TextUtils.isEmpty(errMsg))
                errMsg = "An unknown error has occurred.";
        } else {
            Logger.d("Instagram OAuth Token received.");
            //Store & Process access token
            setAccessToken(accessToken);
            setLoginStatus(true);
        }
        // Returns null only after a token was stored; onPostExecute takes a null message as the
        // sign to run the saved operation.
        return errMsg;
    }

    private String handleInstagramException(Exception e, SocialManager.InstagramOperation operation) {
        String errMsg;
        // The text depends only on the operation. For example, None falls to the default
        // "unsupported" message.
        switch (operation) {
            case Like:
                errMsg = "An error occurred while liking instagram photo.";
                break;
            case Unlike:
                errMsg = "An error occurred while removing a like on instagram photo.";
                break;
            default:
                errMsg = "Error: An unsupported Instagram request was made.";
                break;
        }
        return errMsg;
    }

    private String getOperationDisplayText(SocialManager.InstagramOperation operation) {
        String displayText;
        switch (operation) {
            case Like:
                displayText = "Liking on Instagram...";
                break;
            case Unlike:
                displayText = "Removing like on Instagram...";
                break;
            default:
                displayText = "";
        }
        return displayText;
    }

    /**
     * Takes the redirect URI, or null to start a like, and returns the exception from starting the
     * login. mMsg carries any message from the background step to onPostExecute, which AsyncTask
     * runs on the main thread.
     */
    private class InstagramTask extends AsyncTask<Uri, Void, Exception> {
        /**
         * This activity is the one passed in, and it shadows the helper's field inside the task;
         * the dialog and the task's toasts use it.
         */
        Activity mActivity;
        ProgressDialog mDialog;
        String mMsg;

        public InstagramTask(Activity activity) {

            mActivity = activity;

        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String displayText = null;
            // On the first run mInitialized is still false, so the dialog appears even when a
            // saved login exists.
            if (!mInitialized || !mLoggedIn)
                displayText = "Initiating Instagram login...";
            if (!TextUtils.isEmpty(displayText)) {
                mDialog = new ProgressDialog(mActivity);
                mDialog.setMessage(displayText);
                mDialog.setIndeterminate(false);
                mDialog.setCancelable(false);
                mDialog.show();
            }
        }

        @Override
        protected Exception doInBackground(Uri... params) {
            Exception ex = null;

            Thread.currentThread().setName("InstagramAsyncTask");

            //Checking if service component has been initialized
            if (!mInitialized) {
                initialize();
            }

            // When already logged in, nothing runs here and null is returned, leaving the work to
            // onPostExecute.
            if (!mLoggedIn) {
                //No login response yet, so start the login; otherwise process the response
                if (params[0] == null) {
                    try {
                        initiateLogin();
                    } catch (Exception e) {
                        Logger.d("Error initiating Instagram login: " + e.getMessage());
                        ex = e;
                        mMsg = "Instagram login failed.";
                    }
                } else {
                    // The redirect path sets mMsg directly and never sets ex.
                    mMsg = processLoginResponse(mCallbackUrl, params[0]);
                }
            }
            return ex;
        }

        @Override
        protected void onPostExecute(Exception ex) {
            //Stop waiting
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }

            // After a login page opens without error, mMsg is null and mLoggedIn is still false,
            // so nothing more happens here. The like waits for the redirect task.
            if (!TextUtils.isEmpty(mMsg) || ex != null) {
                Toast.makeText(mActivity, mMsg, Toast.LENGTH_LONG).show();
            } else if (mLoggedIn) {
                try {
                    switch (mOperation) {
                        case Like:
                            like(mInstagramId);
                            break;
                        case Unlike:
                            unlike(mInstagramId);
                            break;
                        default:
                            // Reached for None. The message is kept in mMsg and shown in a toast
                            // below.
                            throw new Exception("Unsupported Instagram operation requested.");
                    }
                } catch (Exception e) {
                    mMsg = handleInstagramException(e, mOperation);
                    Toast.makeText(mActivity, mMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Gson maps the JSON "meta" object into this. Field names must match the JSON keys, which is
     * why error_type uses snake case.
     */
    private class InstagramResponse {
        public InstagramResponseCode meta;
    }

    private class InstagramResponseCode {
        public int code;
        public String error_type;
        public String error_message;
    }
}
