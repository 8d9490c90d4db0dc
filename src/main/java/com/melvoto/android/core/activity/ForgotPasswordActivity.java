/*
 * Lets a user ask for a password reset by email, with the field optionally filled from a "data"
 * extra. The address is checked locally: it must be non-empty and contain '@'. A request is sent
 * only if it passes, with a progress spinner shown meanwhile. The callback handles three outcomes:
 * on success, a dialog that closes the screen when dismissed; for code 6, an inline field error;
 * otherwise, a general error dialog. On resume, a view event is recorded when analytics is
 * enabled.
 */
package com.melvoto.android.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.customviews.ProgressWidget;
import com.melvoto.android.core.R;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.AuthManager;
import com.melvoto.android.core.bll.ServerManager;
import com.melvoto.android.core.interfaces.OperationListener;

public class ForgotPasswordActivity extends BaseActivity {
    private EditText mEmailView;
    private ProgressWidget mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);

        // Set up the forgot password form.
        mEmailView = (EditText) findViewById(R.id.email);

        Intent intent = getIntent();
        if (mEmailView != null && intent != null) {
            String deepLinkVal = intent.getStringExtra("data");
            // Appending keeps any existing text and leaves the cursor after the filled-in address.
            if (!TextUtils.isEmpty(deepLinkVal)) {
                mEmailView.append(deepLinkVal);
            }
        }

        if (mEmailView != null) {
            mEmailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    // Any editor action from the email field, or the IME_NULL enter key, submits,
                    // but only when text is present. Returning false otherwise lets the default
                    // handling run.
                    if (textView.getId() == R.id.email || id == EditorInfo.IME_NULL) {
                        if (!TextUtils.isEmpty(mEmailView.getText())) {
                            requestPasswordReset();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        // The spinner is tied to the form's scroll view, which it hides or covers while a request
        // is in flight.
        mProgress = new ProgressWidget();
        mProgress.loadWidget(this, findViewById(R.id.scrollview_form));

        // The button submits even with an empty field, in which case validation shows the
        // "required" error instead of sending.
        findViewById(R.id.forgot_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPasswordReset();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Config key 1010 enables analytics
        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
            AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_LOGIN_FORGOT_PASSWORD);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected boolean supportAds() {
        // This screen opts out of the base class's ad support.
        return false;
    }

    @Override
    protected boolean monitorLiveScorecard() {
        // This screen opts out of the base class's live scorecard monitoring.
        return false;
    }

    public void requestPasswordReset() {
        // Reset errors.
        mEmailView.setError(null);

        // With a single field, a failed check always sets focusView to the email field, so the
        // requestFocus call below cannot get null.
        boolean cancel = false;
        View focusView = null;

        // The check is only for '@'. "user.example" fails, but "a@" passes and goes to the server.
        String emailAddress = mEmailView.getText().toString();

        // Check for a valid email address.
        if (TextUtils.isEmpty(emailAddress)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!emailAddress.contains("@")) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt forgot password and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner and request the password reset.
            mProgress.showProgress(true);

            AuthManager.Instance.resetPassword(emailAddress, new OperationListener() {
                @Override
                public void onOperationComplete(int errorCode, String errMsg) {
                    // The spinner is hidden before any outcome is handled, so it never stays on
                    // after a reply.
                    mProgress.showProgress(false);
                    // Error code 0 means the reset succeeded.
                    if (errorCode == 0) {
                        ErrorDialog errDlg = new ErrorDialog(ForgotPasswordActivity.this, new ErrorDialog.ErrorDialogListener() {
                            @Override
                            public void onDismissed(ErrorDialog.ErrorDialogButton action) {
                                finish();
                            }
                        });
                        errDlg.setValues(R.string.Forgot_Password, R.string.forgot_password_success);
                        // A dialog shown while the activity is finishing has no window to attach
                        // to, so it is skipped.
                        if (!isFinishing()) {
                            errDlg.show();
                        }
                    } else if (errorCode == 6) {
                        // Error code 6: email not found
                        mEmailView.setError(getString(ServerManager.getErrorStringResource(errorCode, R.string.error_email_not_found)));
                        // The screen stays open with focus on the field so the user can correct
                        // the address.
                        mEmailView.requestFocus();
                    } else {
                        // This dialog has no listener, so dismissing it keeps the form open for
                        // another try.
                        ErrorDialog errDlg = new ErrorDialog(ForgotPasswordActivity.this);
                        errDlg.setValues(R.string.Forgot_Password, getString(ServerManager.getErrorStringResource(errorCode, R.string.error_generic_forgot_password)));
                        if (!isFinishing()) {
                            errDlg.show();
                        }
                    }
                }
            });
        }
    }
}
