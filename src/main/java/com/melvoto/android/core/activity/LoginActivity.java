/*
 * attemptLogin validates the two fields locally, then signs in through AuthManager, showing the
 * progress widget while the call runs. A successful result is chained into an Appetize sign-in
 * when the application uses that SDK. A failed result goes to handleLoginError, which puts the
 * message on a field or in a dialog. Every outcome is also passed to reportAnalytics, which
 * records nothing unless analytics are enabled in the config.
 */
package com.melvoto.android.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.customviews.ProgressWidget;
import com.melvoto.android.core.R;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.analytics.AnalyticsEventProperty;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.Appetize.AppetizeManager;
import com.melvoto.android.core.bll.AuthManager;
import com.melvoto.android.core.bll.ServerManager;
import com.melvoto.android.core.interfaces.AuthSource;
import com.melvoto.android.core.interfaces.OperationListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in with e-mail and password. Empty or malformed fields are refused before anything is sent.
 * On success the user is signed in with Appetize too (when that SDK is used) and handleUserLogin
 * continues to the "nextintent" the activity was started with, or to the main screen. A link leads
 * to ForgotPasswordActivity, with the typed e-mail.
 */
public class LoginActivity extends BaseActivity
{
    private EditText mEmailView;
    private EditText mPasswordView;
    private ProgressWidget mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentViewWithUp(R.layout.activity_login);

        bindWidgets();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The view event is recorded on every resume, so returning from ForgotPasswordActivity
        // counts as another view.
        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported))
            AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_LOGIN_SIGNIN);
    }

    @Override
    protected boolean supportAds()
    {
        return false;
    }

    @Override
    protected boolean monitorLiveScorecard()
    {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up goes back to the screen that opened this one.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void bindWidgets()
    {
        mEmailView = (EditText) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
            {
                // IME_NULL is the id delivered for the Enter key of a hardware keyboard, so both
                // it and the soft keyboard's Done submit the form.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL)
                {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                attemptLogin();
            }
        });

        findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                // The e-mail is passed untrimmed and may be empty.
                intent.putExtra(EXTRA_DATA, mEmailView.getText().toString());
                startActivity(intent);
            }
        });

        mProgress = new ProgressWidget();
        mProgress.loadWidget(this, findViewById(R.id.login_form));
    }

    /**
     * Checks the fields, then signs in. On a local error nothing is sent and the first field in
     * error gets the focus.
     */
    private void attemptLogin()
    {
        // Errors from the previous attempt are cleared, so only the problems of this attempt are
        // shown.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Only the e-mail is trimmed, so leading or trailing spaces in the password are sent as
        // typed.
        final String email = mEmailView.getText().toString().trim();
        final String password = mPasswordView.getText().toString();

        View focusView = null;

        if (TextUtils.isEmpty(password))
        {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
        }

        // The e-mail is checked after the password, so when both fields fail, focus ends on the
        // e-mail field while both fields still show their errors.
        if (TextUtils.isEmpty(email))
        {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
        }
        else if (!email.contains("@"))
        {
            // The only format check is the presence of '@', so "a@" passes and is left for the
            // server to reject.
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
        }

        // Any local error returns before the progress widget is shown or a request is made.
        if (focusView != null)
        {
            focusView.requestFocus();
            return;
        }

        mProgress.setStatus(R.string.login_progress_signing_in);
        mProgress.showProgress(true);

        AuthManager.Instance.loginUser(AuthSource.SportsService, email, password, new OperationListener()
        {
            @Override
            public void onOperationComplete(int errorCode, String errorMsg)
            {
                // The Appetize sign-in starts only after the main sign-in has succeeded, and its
                // own failure still leads to handleUserLogin. Only the recorded analytics event
                // differs between the two outcomes.
                if (errorCode == 0)
                {
                    if (CoreApplication.getInstance().usingAppetizeSDK())
                    {
                        AppetizeManager.Instance.loginUserWithAppetize(CoreApplication.getInstance(), email, password, new OperationListener()
                        {
                            @Override
                            public void onOperationComplete(int errorCode, String errorMsg)
                            {
                                if (errorCode == 0)
                                    reportAnalytics(AnalyticsEvent.ACTION_LOGIN_EMAIL, "success", null);
                                else
                                    reportAnalytics(AnalyticsEvent.ACTION_LOGIN_EMAIL_APPETIZE, "failure", errorMsg);
                                handleUserLogin();
                            }
                        });
                    }
                    else
                    {
                        reportAnalytics(AnalyticsEvent.ACTION_LOGIN_EMAIL, "success", null);
                        handleUserLogin();
                    }
                }
                else
                {
                    reportAnalytics(AnalyticsEvent.ACTION_LOGIN_EMAIL, "fail", errorMsg);
                    handleLoginError(errorCode);
                }
            }
        });
    }

    /**
     * Shows a failed sign-in: a wrong password or an unknown e-mail on its field, anything else
     * in a dialog.
     */
    private void handleLoginError(int errorCode)
    {
        // The progress is hidden first, so the form can be used again while the error is on
        // screen.
        mProgress.showProgress(false);

        // ServerManager picks the string for the code, and error_generic_login is passed as the
        // default.
        String message = getString(ServerManager.getErrorStringResource(errorCode, R.string.error_generic_login));
        switch (errorCode)
        {
            // These codes put the message on the password field; code 6 puts it on the e-mail
            // field; every other code goes to a dialog.
            case 1:
            case 2:
            case 9:
                mPasswordView.setError(message);
                mPasswordView.requestFocus();
                break;
            case 6:
                mEmailView.setError(message);
                mEmailView.requestFocus();
                break;
            default:
                ErrorDialog errDlg = new ErrorDialog(LoginActivity.this);
                errDlg.setValues(R.string.Sign_In, message);
                // The result can arrive after the user has left the screen, and showing a dialog
                // over a finishing activity can fail with a bad window token.
                if (!isFinishing()) {
                    errDlg.show();
                }
                break;
        }
    }

    private void reportAnalytics(AnalyticsEvent event, String result, String msg)
    {
        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported))
        {
            Map<AnalyticsEventProperty, String> map = new HashMap<>();
            // Only non-empty values are added, so a success event carries a result but no msg
            // property.
            if (!TextUtils.isEmpty(result))
                map.put(AnalyticsEventProperty.result, result);
            if (!TextUtils.isEmpty(msg))
                map.put(AnalyticsEventProperty.msg, msg);
            AnalyticsManager.Instance.recordEvent(event, map);
        }
    }
}
