package com.melvoto.android.core.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphResponse;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.customviews.ProgressWidget;
import com.symenix.android.base.helper.WidgetHelper;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.analytics.AnalyticsEventProperty;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.Appetize.AppetizeManager;
import com.melvoto.android.core.bll.AuthManager;
import com.melvoto.android.core.interfaces.LoginState;
import com.melvoto.android.core.bll.ServerManager;
import com.melvoto.android.core.interfaces.OperationListener;
import com.melvoto.android.core.sal.auth.FacebookUser;
import com.melvoto.android.core.sal.auth.NewExternalUser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief Class encompasses functionality to allow a user to sign in to the app.
 */
public class SignInLandingActivity extends FacebookBaseActivity {
    //#region Members

    private ProgressWidget mProgress;

    //#endregion Members

    //#region Lifecycle Overrides

    /**
     * @brief Called when the activity is first created. This is where you should do all of your normal
     * static set up to create views, bind data to lists and so on.
     * @param savedInstanceState The saved instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Instantiate and bind the widgets to the activity.
        setContentView(R.layout.activity_sign_in_landing);
        bindWidgets();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Log event.
        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
            AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_LANDING);
        }

        playVideo();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected boolean supportAds(){
        return false;
    }
    @Override
    protected boolean monitorLiveScorecard(){
        return false;
    }

    //#endregion Lifecycle Overrides

    //#region Methods

    /**
     * @brief Initializes and binds widgets to the corresponding listeners.
     */
    private void bindWidgets() {
        // Progress indicator during logins.
        mProgress = new ProgressWidget();
        mProgress.loadWidget(this, findViewById(R.id.rl_parent));

        // Create account via email button.
        findViewById(R.id.rl_connect_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateAccountClicked();
            }
        });

        // Skip button.
        findViewById(R.id.btn_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipClicked();
            }
        });

        // Sign in button.
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignInClicked();
            }
        });

        // Facebook button.
        View v = findViewById(R.id.rl_connect_fb);
        if (Config.Instance.getConfigBoolVal(ConfigValue.FacebookLoginSupported)){
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFacebookClicked();
                }
            });
        } else{
            v.setVisibility(View.GONE);
        }

        // Google button.
        v = findViewById(R.id.rl_connect_google);
        if (Config.Instance.getConfigBoolVal(ConfigValue.GoogleLoginSupported)){
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onGoogleClicked();
                }
            });
        } else{
            v.setVisibility(View.GONE);
        }

        // Add the link to the TOS.
        WidgetHelper.makeTextViewLink(this, (TextView) findViewById(R.id.tos), R.string.sign_in_landing_tos);
    }

    /**
     * @brief Called when the user clicks on create account button.
     */
    private void onCreateAccountClicked()
    {
        // Go to the create account activity.
        Intent intent = new Intent(this, CreateAccountActivity.class);
        startActivity(intent);
    }

    /**
     * @brief Plays the looping background video.
     */
    public void playVideo() {
        final VideoView videoView = (VideoView)findViewById(R.id.videoView);
        if(videoView!=null && videoView.getVisibility() == View.VISIBLE) {
            String videoFie = "android.resource://" + getPackageName() + "/" + R.raw.background_video;
            videoView.setVideoURI(Uri.parse(videoFie));
            videoView.start();

            //loop the video
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.setLooping(true);
                }
            });
        }
    }

    /**
     * @brief Called when the user clicks on skip.
     */
    private void onSkipClicked() {
        mProgress.showProgress(true);

        AuthManager.Instance.loginAnonymousUser(new OperationListener() {
            @Override
            public void onOperationComplete(int errorCode, String errorMsg) {
                mProgress.showProgress(false);

                if (errorCode == 0) {
                    reportAnalytics(AnalyticsEvent.ACTION_LOGIN_ANONYMOUS, "success", null);

                    startActivity(new Intent(SignInLandingActivity.this, CoreApplication.getInstance().getMainActivity()));
                    finish();
                } else {
                    reportAnalytics(AnalyticsEvent.ACTION_LOGIN_ANONYMOUS, "fail", errorMsg);

                    ErrorDialog errDlg = new ErrorDialog(SignInLandingActivity.this);
                    errDlg.setValues(R.string.SKIP,
                            R.string.anonymous_login_error);
                    if (!isFinishing()) {
                        errDlg.show();
                    }
                }
            }
        });

    }

    /**
     * @brief Called when the user clicks on sign in.
     */
    private void onSignInClicked() {
        // Does the user have a valid login?
        int loginState = AuthManager.Instance.getLoginState();
        if (loginState == LoginState.LoggedOut || loginState == LoginState.Anonymous) {
            // Instantiate and start the create login activity.
            // Upon login successful this activity should be called to continue initialization.
            Intent intent = new Intent(this, LoginActivity.class);

            // See if the parent activity was called with a next intent.
            Intent nextIntent = getIntent().getParcelableExtra("nextintent");
            if (nextIntent != null) {
                // Forward the next intent to the login activity.
                intent.putExtra("nextintent", nextIntent);
            }

            startActivity(intent);
        } else {
            // Logged in so start the main activity.
            startActivity(new Intent(this, CoreApplication.getInstance().getMainActivity()));
            finish();
        }
    }

    /**
     * @brief Called when the user clicks on the facebook button.
     */
    private void onFacebookClicked() {
        mProgress.showProgress(true);
        loginToFacebook();
    }

    /**
     * @brief Called when the user clicks on the google button.
     */
    private void onGoogleClicked() {
    }

    /**
     * @brief This is called if the user cancels the login.
     */
    @Override
    protected void onFacebookLoginCancelled() {
        Logger.d("The user has canceled the operation");

        handleUserFbCancelation();
    }

    /**
     * @brief This is called if an error occurs during login.
     * @param exception The origin exception.
     */
    @Override
    protected void onFacebookLoginError(FacebookException exception) {
        if (exception == null) {
            Logger.d("Error in Facebook login");
        } else {
            Logger.d(exception.toString());
            Logger.logException(exception);
        }

        int resId = R.string.error_generic_fb_login;

        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
            reportAnalytics(AnalyticsEvent.ACTION_LOGIN_FB, "fail", getString(resId));
        }
        handleLoginError(getString(resId));
    }

    /**
     * @brief This handles a successful login to Facebook.
     * @param accessToken The user's access token
     * @param dev The JSON object containing user data retrieved from Facebook's Graph.
     */
    @Override
    protected void onFacebookLoginSuccess(AccessToken accessToken, JSONObject dev, GraphResponse response) {
        boolean error = false;

        if (response.getError() != null || dev == null) {
            error = true;
            Logger.e("Error Getting FB user info...");
            if (response.getError() != null && !TextUtils.isEmpty(response.getError().getErrorMessage())) {
                Logger.e(response.getError().getErrorMessage());
            }
        } else {
            Logger.d(String.format("Obtained FB user info:%s", String.valueOf(dev)));
            String userid = null;
            try {
                String token = (accessToken == null) ? null : accessToken.getToken();
                String fullusername = null;
                String zip = null;
                try {
                    userid = dev.getString("id");
                    fullusername = dev.getString("name");
                } catch (JSONException e1) { }

                if ((userid != null) && (token != null)) {
                    loginToCloud(userid, token, fullusername, zip);
                } else {
                    Logger.e("Error - invalid Facebook credentials.");
                    error = true;
                }
            } catch (Exception e) {
                Logger.e("Exception while logging in using Facebook.");
                Logger.logException(e);
                error = true;
            }
        }

        if (error) {
            int resId = R.string.error_generic_fb_login;
            if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                reportAnalytics(AnalyticsEvent.ACTION_LOGIN_FB, "fail", getString(resId));
            }
            handleLoginError(getString(resId));
        }
    }

    /**
     * @brief Login to the cloud with the Facebook information. If the credentials are valid then the user will be logged in.
     * If the user is not registered then it is attempted to be registered using the Facebook information.
     * @param fbUserId Facebook user id.
     * @param fbToken Facebook token.
     * @param fullusername Full name of Facebook user.
     * @param zipCode Zip code of the Facebook user.
     */
    private void loginToCloud(final String fbUserId, final String fbToken, final String fullusername, final String zipCode) {
        // Try to login the user
        AuthManager.Instance.loginUser(1, fbUserId, fbToken, new OperationListener() {
            @Override
            public void onOperationComplete(int errorCode, String errorMsg) {
                // Was the user successfully logged in?
                if (errorCode == 0) {

                    if(CoreApplication.getInstance().usingAppetizeSDK()) {
                        // Log the user in with Appetize using the external id.
                        AppetizeManager.Instance.loginUserWithAppetize(CoreApplication.getInstance(), fbUserId, fbUserId + "APPETIZE_PASSWORD_SUFFIX", new OperationListener() {
                            @Override
                            public void onOperationComplete(int errorCode, String errorMsg) {
                                if (errorCode == 0) {
                                    reportAnalytics(AnalyticsEvent.ACTION_LOGIN_FB, "success", null);
                                } else {
                                    reportAnalytics(AnalyticsEvent.ACTION_LOGIN_FB_APPETIZE, "failure", null);
                                }
                                handleUserLogin();
                            }
                        });
                    }
                    else {
                        reportAnalytics(AnalyticsEvent.ACTION_LOGIN_FB, "success", null);
                        handleUserLogin();
                    }
                } else if (errorCode == 6) {
                    // User does not exist, attempt to register it.
                    final NewExternalUser newUser = new NewExternalUser(new FacebookUser(fbUserId, fbToken));
                    AuthManager.Instance.createUser(newUser, new OperationListener() {
                        @Override
                        public void onOperationComplete(int errorCode, String errorMsg) {
                            if (errorCode == 0) {
                                // Register with Appetize.
                                if(CoreApplication.getInstance().usingAppetizeSDK()) {

                                    AppetizeManager.Instance.registerUserWithAppetize(CoreApplication.getInstance(), newUser.getExternalId(), newUser.getExternalId() + "APPETIZE_PASSWORD_SUFFIX", fullusername, zipCode, new OperationListener() {
                                        @Override
                                        public void onOperationComplete(int errorCode, String errorMsg) {
                                            if (errorCode == 0) {
                                                reportAnalytics(AnalyticsEvent.ACTION_FB_REGISTRATION, "success", null);
                                            } else {
                                                reportAnalytics(AnalyticsEvent.ACTION_FB_REGISTRATION_APPETIZE, "failure", null);
                                            }
                                            handleUserLogin();
                                        }
                                    });
                                }
                                else {
                                    reportAnalytics(AnalyticsEvent.ACTION_FB_REGISTRATION, "success", null);
                                    handleUserLogin();
                                }
                            } else {
                                reportAnalytics(AnalyticsEvent.ACTION_FB_REGISTRATION, "fail", errorMsg);
                                handleLoginError(getString(ServerManager.getErrorStringResource(errorCode, R.string.error_generic_fb_login)));
                            }
                        }
                    });
                } else {
                    reportAnalytics(AnalyticsEvent.ACTION_LOGIN_FB, "fail", errorMsg);
                    handleLoginError(getString(ServerManager.getErrorStringResource(errorCode, R.string.error_generic_fb_login)));
                }
            }
        });
    }

    /**
     * @brief Called when the user cancels the Facebook login.
     */
    private void handleUserFbCancelation() {
        mProgress.showProgress(false);
    }

    /**
     * @brief Called to display an error that occurred
     */
    private void handleLoginError(String errorMsg) {
        mProgress.showProgress(false);

        ErrorDialog errDlg = new ErrorDialog(SignInLandingActivity.this);
        errDlg.setValues(R.string.Sign_In, errorMsg);
        if (!isFinishing()) {
            errDlg.show();
        }
    }

    /**
     * @brief Report analytics.
     * @param event Event to report.
     * @param result Result of the operation.
     * @param msg Additional message
     */
    private void reportAnalytics(AnalyticsEvent event, String result, String msg) {
        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
            Map<AnalyticsEventProperty, String> map = new HashMap<>();
            if (!TextUtils.isEmpty(result)) {
                map.put(AnalyticsEventProperty.result, result);
            }
            if (!TextUtils.isEmpty(msg)) {
                map.put(AnalyticsEventProperty.msg, msg);
            }
            AnalyticsManager.Instance.recordEvent(event, map);
        }
    }

    //#endregion Methods
}
