package com.melvoto.android.core.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.helper.DateTimeHelper;
import com.symenix.android.base.helper.WidgetHelper;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.analytics.AnalyticsEventProperty;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.Appetize.AppetizeManager;
import com.melvoto.android.core.bll.AuthManager;
import com.melvoto.android.core.bll.ServerManager;
import com.melvoto.android.core.fragment.DatePickerFragment;
import com.melvoto.android.core.interfaces.OperationListener;
import com.melvoto.android.core.sal.auth.EditUser;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Profile screen that opens read-only and switches into an edit mode. It validates the edited
 * fields and sends them through AuthManager.editUser. It also handles sign-out, which covers
 * Facebook first when that is the auth source.
 */
public class MyProfileActivity
        extends FacebookBaseActivity
        implements DatePickerDialog.OnDateSetListener {

    /**
     * ReadOnly shows the saved profile. Ready means edit mode with no keystroke yet. Dirty means
     * at least one field changed since edit mode began, and only Dirty offers the accept item.
     */
    private enum State {
        ReadOnly,
        Ready,
        Dirty,
    }

    /**
     * Form Views
     */
    private EditText mEmailView;
    private EditText mPasswordView;
    private EditText mDobView;
    private EditText mZipView;
    private EditText mFNameView;
    private EditText mLNameView;
    private EditText mPhoneView;
    private Button mSignoutBtn;

    /**
     * Currently Selected date. Is used for getting the data
     * in the proper format for the server.
     */
    private String mInternalDob;

    /**
     * Original and edited user info
     */
    EditUser mOriginalProfile;
    EditUser mUpdatedProfile;
    State mState;

    /**
     * Ids of the optional signup fields
     */
    private int[] mOptionArray;

    /**
     * Registration field ids
     */
    public static final int REGISTRATION_FIELD_EMAIL = 1;
    public static final int REGISTRATION_FIELD_PASSWORD = 2;
    public static final int REGISTRATION_FIELD_DATEOFBIRTH = 3;
    public static final int REGISTRATION_FIELD_ZIP = 4;
    public static final int REGISTRATION_FIELD_FNAME = 5;
    public static final int REGISTRATION_FIELD_LNAME = 6;
    public static final int REGISTRATION_FIELD_PHONE_NUMBER = 7;

    /**
     * Form and progress status views
     */
    private View mFormView;
    private View mStatusView;

    /**
     * Text change listeners
     */
    TextWatcher mTextWatcher = null;
    TextWatcher mPasswordTextWatcher = null;

    /**
     * Placeholder shown in the password field
     */
    final String mDummyPassword = "*1wlwdodwfgsksfa*$$$$$)))))))#####";

    /**
     * Did the user change the password?
     */
    boolean mPasswordDirty = false;

    /**
     * UI Initialization. launches when this activity is created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithNavigationMenu(R.layout.activity_my_profile);

        bindWidgets();

        mState = State.ReadOnly;

        // Get the optional signup fields
        mOptionArray = getResources().getIntArray(R.array.array_optional_signup_fields);

        // Set up the profile form.
        mOriginalProfile = AuthManager.Instance.getUserInfo();

        // If no valid birth date was returned by the server, don't display anything here
        if (mOriginalProfile.dateOfBirth != null && "1/1/1753".compareTo(mOriginalProfile.dateOfBirth) == 0)
            mOriginalProfile.dateOfBirth = null;

        mInternalDob = mOriginalProfile.dateOfBirth;
        // The password field is filled with this placeholder instead of a real password. The
        // password watcher only records a value once the user types over it.
        mOriginalProfile.password = mDummyPassword;

        // The edit copy starts empty apart from id and authSrc. updateAccount fills in only the
        // visible fields, so a hidden field stays unset in the request.
        mUpdatedProfile = new EditUser();
        mUpdatedProfile.id = mOriginalProfile.id;
        mUpdatedProfile.authSrc = mOriginalProfile.authSrc;

        mTextWatcher = getTextWatcher();
        mPasswordTextWatcher = getPasswordTextWatcher();

        // updateUI runs with mState already ReadOnly, which leaves the watchers unbound.
        // resetValues can then fill the fields without marking the form Dirty.
        updateUI();
        resetValues();
    }

    /**
     * Log the profile view event when the activity resumes
     */
    @Override
    public void onResume() {
        super.onResume();

        // 1010: log user events
        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
            AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_PROFILE_EDIT);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Load the action menu and keep only the items
     * that fit the current state
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate this activity's specific menu options
        getMenuInflater().inflate(R.menu.menu_myprofile, menu);

        // ReadOnly offers only edit, and Facebook users (auth source 1) don't get even that. Ready
        // offers only cancel. Dirty offers cancel and accept.
        if (mState == State.ReadOnly) {
            menu.removeItem(R.id.menu_cancel);
            menu.removeItem(R.id.menu_accept);

            // Auth source 1 is Facebook
            if (1 == AuthManager.Instance.getAuthSource())
                menu.removeItem(R.id.menu_edit);
        } else {
            menu.removeItem(R.id.menu_edit);

            if (mState == State.Ready) {
                menu.removeItem(R.id.menu_accept);
            }
        }

        // Call base
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handle the selected option menu item
     *
     * @param item - item that was selected
     * @return true if item was handled here and false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bHandled = true;

        // Route the action to the selected item's click handler.
        int id = item.getItemId();
        if (id == R.id.menu_edit) {
            toggleReadOnly();

            // Log profile edit event
            if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_PROFILE_EDIT);
            }
        } else if (id == R.id.menu_cancel) {
            // Reset UI values
            toggleReadOnly();
            // toggleReadOnly has to run before resetValues. Leaving edit mode unbinds the text
            // watchers, so restoring the original text neither sets Dirty nor copies the
            // placeholder into mUpdatedProfile.password.
            resetValues();
            mUpdatedProfile.password = null;
            mUpdatedProfile.dateOfBirth = null;
            mPasswordDirty = false;
            mInternalDob = mOriginalProfile.dateOfBirth;

            // Log profile save event
            if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                Map<AnalyticsEventProperty, String> properties = new HashMap<AnalyticsEventProperty, String>();
                properties.put(AnalyticsEventProperty.result, "fail");
                properties.put(AnalyticsEventProperty.msg, "cancel");

                AnalyticsManager.Instance.recordEvent(
                        AnalyticsEvent.ACTION_PROFILE_SAVE,
                        properties
                );
            }
        } else if (id == R.id.menu_accept) {
            // Save the profile
            updateAccount();
        } else {
            // Do base handling
            bHandled = super.onOptionsItemSelected(item);
        }

        // Bubble up
        return bHandled;
    }

    /**
     * Date picker selection listener
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        // Clear error
        mDobView.setError(null);

        // Generate my date
        Calendar cal = Calendar.getInstance();
        // DatePicker and Calendar both count months from 0, so the month is passed on unchanged.
        // mInternalDob always keeps the getSignupDateStr format that is sent to the server. Config
        // 48 only picks which format is displayed. Focus then moves off the date field, so the
        // next focus on it opens the picker again.
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);

        // Cache internal representation of the date
        mInternalDob = DateTimeHelper.getSignupDateStr(cal);

        // Show on the UI; 48: use US date format
        mDobView.setText(Config.Instance.getConfigBoolVal(ConfigValue.US_Date_Format) ?
                mInternalDob : DateTimeHelper.getSignupDateStrEurope(cal));

        // If we have a phone number, focus on that, if not, focus on zip code
        if (mPhoneView.getVisibility() == View.VISIBLE)
            mPhoneView.requestFocus();
        else
            mZipView.requestFocus();
    }

    /**
     * Helper method to bind the view variables
     * to the layout widgets
     */
    private void bindWidgets() {
        mFormView = findViewById(R.id.formView);
        mStatusView = findViewById(R.id.llStatus);

        mEmailView = (EditText) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        // Focusing the field selects the whole placeholder, so the first keystroke replaces it
        // rather than appending to it.
        mPasswordView.setSelectAllOnFocus(true);
        mDobView = (EditText) findViewById(R.id.dob);
        // The first tap gives the field focus, and that opens the picker. The click listener below
        // covers taps while the field already has focus, which would fire no focus change.
        mDobView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && mState != State.ReadOnly) {
                    launchDatePicker();
                }
            }
        });

        mDobView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mState != State.ReadOnly) {
                    launchDatePicker();
                }
            }
        });

        // With no input type the keyboard can't type into the field. Its text comes only from the
        // date picker or from resetValues.
        mDobView.setInputType(InputType.TYPE_NULL);

        mZipView = (EditText) findViewById(R.id.zip);
        mFNameView = (EditText) findViewById(R.id.fname);
        mLNameView = (EditText) findViewById(R.id.lname);
        mPhoneView = (EditText) findViewById(R.id.phone);

        mSignoutBtn = (Button) findViewById(R.id.sign_out_button);
        findViewById(R.id.sign_out_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signout();
            }
        });
    }

    /**
     * Bind text change listeners
     * to all the text views here
     * so that the menu can correctly
     * update itself
     */
    private void bindTextListeners(boolean bind) {

        // The password field gets its own watcher because it also has to capture the typed
        // password and set mPasswordDirty.
        if (bind) {
            mPasswordView.addTextChangedListener(mPasswordTextWatcher);
            mEmailView.addTextChangedListener(mTextWatcher);
            mDobView.addTextChangedListener(mTextWatcher);
            mZipView.addTextChangedListener(mTextWatcher);
            mFNameView.addTextChangedListener(mTextWatcher);
            mLNameView.addTextChangedListener(mTextWatcher);
            mPhoneView.addTextChangedListener(mTextWatcher);
        } else {
            mPasswordView.removeTextChangedListener(mPasswordTextWatcher);
            mEmailView.removeTextChangedListener(mTextWatcher);
            mDobView.removeTextChangedListener(mTextWatcher);
            mZipView.removeTextChangedListener(mTextWatcher);
            mFNameView.removeTextChangedListener(mTextWatcher);
            mLNameView.removeTextChangedListener(mTextWatcher);
            mPhoneView.removeTextChangedListener(mTextWatcher);
        }
    }

    /**
     * Get the text watcher for when
     * editable controls on the UI are changed
     */
    private TextWatcher getTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit in edit mode sets Dirty and rebuilds the menu so the accept item
                // appears.
                mState = State.Dirty;
                invalidateOptionsMenu();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    /**
     * Get the text watcher for when
     * the password field changes
     */
    private TextWatcher getPasswordTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A null password means the user never typed in the field. The value stored here
                // may still equal the current password and is dropped before sending.
                mUpdatedProfile.password = s.toString();
                mState = State.Dirty;
                invalidateOptionsMenu();

                mPasswordDirty = true;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    /**
     * Utility function to launch the
     * Android DatePicker Dialog
     */
    private void launchDatePicker() {
        // Collapse soft-keyboard if it is visible
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(mDobView.getWindowToken(), 0);

        // A date already picked during this edit wins over the saved one.
        String strDate = TextUtils.isEmpty(mInternalDob) ?
                mOriginalProfile.dateOfBirth :
                mInternalDob;

        Date pickedDate = null;
        if (!TextUtils.isEmpty(strDate)) {
            try {
                // A date that fails to parse leaves pickedDate null, so the picker opens without a
                // preset date.
                pickedDate = DateTimeHelper.getSignupDate(strDate);
            } catch (ParseException e) {
            }
        }

        // Create the date picker with the current date as the maximum
        DatePickerFragment picker = new DatePickerFragment();
        Bundle bundle = new Bundle();
        Calendar c = Calendar.getInstance();

        if (pickedDate != null) {
            bundle.putSerializable("picked_date", pickedDate);
        }

        // The maximum is "now", so a future birth date can't be picked.
        bundle.putSerializable("max_date", c.getTime());

        picker.setArguments(bundle);

        // Activity implements onDataSetListener (mentioned in the class declaration)
        picker.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Sign-out user. Activity
     * currently supports logout
     * from Facebook and the app
     */
    private void signout() {
        // Auth source 1 is Facebook. It also clears the Facebook SDK session before the app
        // logout.
        int authSrc = AuthManager.Instance.getAuthSource();
        
        // Auth source 1 is Facebook
        if (1 == authSrc)
            facebookLogout();
        else
            appLogout();
    }

    /**
     * Sign-out from app
     */
    private void appLogout() {
        // Sign-out from the System
        AuthManager.Instance.logoutUser(new OperationListener() {
            @Override
            public void onOperationComplete(final int errorCode, final String errorMsg) {

                // Error code 0 means success. Any other code is mapped through ServerManager, with
                // a generic sign-out message as fallback.
                String errText = getResources().getString(
                        errorCode == 0 ?
                                R.string.sign_out_success_msg :
                                ServerManager.getErrorStringResource(
                                        errorCode,
                                        R.string.sign_out_generic_error
                                )
                );

                ErrorDialog errorDlg = new ErrorDialog(MyProfileActivity.this, new ErrorDialog.ErrorDialogListener() {
                    @Override
                    public void onDismissed(ErrorDialog.ErrorDialogButton buttonClicked) {
                        // The local logout runs only after a successful result and after the user
                        // dismisses the dialog. A failed sign-out only records the analytics
                        // event, and the user stays signed in.
                        if (errorCode == 0) {
                            // Log sign out event
                            if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                                Map<AnalyticsEventProperty, String> properties = new HashMap<AnalyticsEventProperty, String>();
                                properties.put(AnalyticsEventProperty.result, "success");

                                AnalyticsManager.Instance.recordEvent(
                                        AnalyticsEvent.ACTION_PROFILE_SIGNOUT,
                                        properties
                                );
                            }

                            // check if appetize is enabled
                            if(CoreApplication.getInstance().usingAppetizeSDK()){
                                // Logout from Appetize
                                boolean didAppetizeLogoutSucceed = AppetizeManager.Instance.logoutuserFromAppetize(CoreApplication.getInstance());

                                // An Appetize logout failure is logged and reported but doesn't
                                // stop the app logout below.
                                if(!didAppetizeLogoutSucceed){
                                    // Log Error
                                    Logger.d("Error logging out from Appetize");

                                    if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                                        Map<AnalyticsEventProperty, String> properties = new HashMap<AnalyticsEventProperty, String>();
                                        properties.put(AnalyticsEventProperty.result, "fail");
                                        properties.put(AnalyticsEventProperty.msg, "Appetize logout failure");


                                        AnalyticsManager.Instance.recordEvent(
                                                AnalyticsEvent.ACTION_PROFILE_SIGNOUT,
                                                properties
                                        );
                                    }
                                }

                            }

                            handleUserLogout();
                        } else {
                            // Log sign out event
                            if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                                Map<AnalyticsEventProperty, String> properties = new HashMap<AnalyticsEventProperty, String>();
                                properties.put(AnalyticsEventProperty.result, "fail");
                                properties.put(AnalyticsEventProperty.msg, errorMsg);

                                AnalyticsManager.Instance.recordEvent(
                                        AnalyticsEvent.ACTION_PROFILE_SIGNOUT,
                                        properties
                                );
                            }
                        }
                    }
                });

                errorDlg.setValues(R.string.Sign_Out, errText);
                errorDlg.show();
            }
        });
    }

    /**
     * Sign-out from facebook, then from the app
     */
    private void facebookLogout() {

        // With no current Facebook token the SDK logout is skipped, but the app logout still runs.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null)
            LoginManager.getInstance().logOut();

        // Sign-out from the System
        appLogout();
    }

    /**
     * Reset the form fields to the original profile values
     */
    private void resetValues() {

        String email = mOriginalProfile.email;

        // Auth source 1 is Facebook
        if (1 == AuthManager.Instance.getAuthSource()) {

            // If the original profile registered using the Facebook app, the email address would have been just the id.
            // If that is the case, then don't prefill the email address.
            try {
                Long.parseLong(email);
                email = "";
            } catch (NumberFormatException nfe) {
            }
        }

        WidgetHelper.setSafeText(mEmailView, email);

        WidgetHelper.setSafeText(mPasswordView, mOriginalProfile.password);
        WidgetHelper.setSafeText(mZipView, mOriginalProfile.zipCode);
        WidgetHelper.setSafeText(mFNameView, mOriginalProfile.firstName);
        WidgetHelper.setSafeText(mLNameView, mOriginalProfile.lastName);
        WidgetHelper.setSafeText(mPhoneView, mOriginalProfile.phone);
        try {
            // With no saved birth date the field is left as it is. A date that fails to convert
            // also leaves the field unchanged.
            if (mOriginalProfile.dateOfBirth != null) {
                String s = Config.Instance.getConfigBoolVal(ConfigValue.US_Date_Format) ?
                        mOriginalProfile.dateOfBirth :
                        DateTimeHelper.getUStoEuropeSignupDateStr(mOriginalProfile.dateOfBirth);

                WidgetHelper.setSafeText(mDobView, s);
            }
        } catch (ParseException e) {
        }
    }

    /**
     * Clear Errors from the form
     */
    private void resetErrors() {

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);
        mDobView.setError(null);
        mZipView.setError(null);
        mFNameView.setError(null);
        mLNameView.setError(null);
        mPhoneView.setError(null);
    }

    private void toggleReadOnly() {
        // Ready and Dirty both return to ReadOnly, so leaving edit mode never passes through
        // Ready.
        mState = (State.ReadOnly == mState) ? State.Ready : State.ReadOnly;
        updateUI();
    }

    private void updateUI() {

        makeReadOnly(mEmailView, mState == State.ReadOnly);
        makeReadOnly(mPasswordView, mState == State.ReadOnly);
        makeReadOnly(mDobView, mState == State.ReadOnly);
        makeReadOnly(mZipView, mState == State.ReadOnly);
        makeReadOnly(mFNameView, mState == State.ReadOnly);
        makeReadOnly(mLNameView, mState == State.ReadOnly);
        makeReadOnly(mPhoneView, mState == State.ReadOnly);
        mSignoutBtn.setVisibility(mState == State.ReadOnly ? View.VISIBLE : View.GONE);

        // Entering edit mode focuses email, not the birth date field, which would open the date
        // picker.
        if (State.ReadOnly != mState)
            mEmailView.requestFocus();

        // Watchers are attached only in edit mode, so programmatic text changes in read-only mode
        // never mark the form Dirty.
        bindTextListeners(mState != State.ReadOnly);
        resetErrors();
        invalidateOptionsMenu();
    }

    private void makeReadOnly(final TextView tv, boolean readOnly) {
        // Clickability and focus are switched together. A read-only field then takes neither taps
        // nor keyboard focus.
        tv.setClickable(!readOnly);
        tv.setCursorVisible(!readOnly);
        tv.setFocusable(!readOnly);
        tv.setFocusableInTouchMode(!readOnly);
    }

    /**
     * Attempts to update the account using the supplied info.
     * If there are form errors, the errors are presented
     * and no actual update attempt is made.
     */
    private void updateAccount() {

        // Reset errors.
        resetErrors();

        // Load optional signup fields
        Map<Integer, Boolean> optionToTextEditMap =
                new HashMap<Integer, Boolean>();

        // Ids listed in the optional-field array may be left empty. A non-empty optional value is
        // still validated in full.
        if (mOptionArray != null) {
            for (int i : mOptionArray) {
                optionToTextEditMap.put(i, true);
            }
        }

        // Store values at the time of the update attempt.
        if (mEmailView.getVisibility() == View.VISIBLE) {
            // Fields are checked in the order email, password, birth date, first name, last name,
            // phone, zip. The first failing field stops the update, and its error is the only one
            // shown.
            mUpdatedProfile.email = mEmailView.getText().toString();

            // Check for a valid email address
            boolean cancel = false;
            View focusView = null;

            // An optional field may stay empty
            boolean validate = !(TextUtils.isEmpty(mUpdatedProfile.email) &&
                    optionToTextEditMap.containsKey(REGISTRATION_FIELD_EMAIL));

            if (validate) {
                if (TextUtils.isEmpty(mUpdatedProfile.email)) {
                    mEmailView.setError(getString(R.string.error_field_required));
                    focusView = mEmailView;
                    cancel = true;
                } else if (!Patterns.EMAIL_ADDRESS.matcher(mUpdatedProfile.email).matches()) {
                    mEmailView.setError(getString(R.string.error_invalid_email));
                    focusView = mEmailView;
                    cancel = true;
                }
            }

            if (cancel) {
                // There was an error; don't attempt the update and focus the
                // form field with an error.
                focusView.requestFocus();
                return;
            }
        }

        // The password is checked only if the user typed in it. It needs at least 6 characters and
        // no space, so "abc12" and "abc 123" are both rejected.
        if (mPasswordView.getVisibility() == View.VISIBLE && mPasswordDirty) {
            boolean cancel = false;
            View focusView = null;

            if (TextUtils.isEmpty(mUpdatedProfile.password)) {
                mPasswordView.setError(getString(R.string.error_field_required));
                focusView = mPasswordView;
                cancel = true;
            } else if (mUpdatedProfile.password.length() < 6 ||
                    mUpdatedProfile.password.contains(" ")) {

                mPasswordView.setError(getString(R.string.error_invalid_password));
                focusView = mPasswordView;
                cancel = true;
            }

            if (cancel) {
                // There was an error; don't attempt the update and focus the
                // form field with an error.
                focusView.requestFocus();
                return;
            }
        }

        if (mDobView.getVisibility() == View.VISIBLE) {
            // Check if the user has entered a valid birth date.
            // Then check if he/she is at least 13 years old
            boolean cancel = false;

            // An optional birth date left empty is skipped. The edit copy then keeps whatever
            // dateOfBirth it already had.
            boolean validate = !(TextUtils.isEmpty(mInternalDob) &&
                    optionToTextEditMap.containsKey(REGISTRATION_FIELD_DATEOFBIRTH));

            if (validate) {
                mUpdatedProfile.dateOfBirth = mInternalDob;

                if (TextUtils.isEmpty(mUpdatedProfile.dateOfBirth)) {
                    mDobView.setError(getString(R.string.error_field_required));
                    cancel = true;
                } else {
                    try {
                        Date dob = DateTimeHelper.getSignupDate(mUpdatedProfile.dateOfBirth);

                        Calendar cal = Calendar.getInstance();
                        // The cutoff is the same day and time 13 years back. A birth date later
                        // than that cutoff counts as under 13.
                        cal.roll(Calendar.YEAR, -13);

                        if (cal.getTimeInMillis() < dob.getTime()) {
                            // User needs to be 13 years or older
                            mDobView.setError(getString(R.string.error_underage_signup));
                            cancel = true;
                        }
                    } catch (ParseException e) {
                        mDobView.setError(getString(R.string.error_invalid_date));
                        cancel = true;
                    }
                }
            }

            // No focus is requested here, because focusing this field in edit mode would open the
            // date picker.
            if (cancel) {
                // There was an error; don't attempt the update.
                return;
            }
        }

        if (mFNameView.getVisibility() == View.VISIBLE) {
            mUpdatedProfile.firstName = mFNameView.getText().toString();

            // Check for a first name
            boolean cancel = false;
            View focusView = null;

            boolean validate = !(TextUtils.isEmpty(mUpdatedProfile.firstName) &&
                    optionToTextEditMap.containsKey(REGISTRATION_FIELD_FNAME));

            if (validate) {
                if (TextUtils.isEmpty(mUpdatedProfile.firstName)) {
                    mFNameView.setError(getString(R.string.error_field_required));
                    focusView = mFNameView;
                    cancel = true;
                }
            }

            if (cancel) {
                // There was an error; don't attempt the update and focus the
                // form field with an error.
                focusView.requestFocus();
                return;
            }
        }

        if (mLNameView.getVisibility() == View.VISIBLE) {
            mUpdatedProfile.lastName = mLNameView.getText().toString();

            // Check for a last name
            boolean cancel = false;
            View focusView = null;

            boolean validate = !(TextUtils.isEmpty(mUpdatedProfile.lastName) &&
                    optionToTextEditMap.containsKey(REGISTRATION_FIELD_LNAME));

            if (validate) {
                if (TextUtils.isEmpty(mUpdatedProfile.lastName)) {
                    mLNameView.setError(getString(R.string.error_field_required));
                    focusView = mLNameView;
                    cancel = true;
                }
            }

            if (cancel) {
                // There was an error; don't attempt the update and focus the
                // form field with an error.
                focusView.requestFocus();
                return;
            }
        }

        if (mPhoneView.getVisibility() == View.VISIBLE) {
            mUpdatedProfile.phone = mPhoneView.getText().toString();

            // Check for a valid phone number.
            boolean cancel = false;
            View focusView = null;

            boolean validate = !(TextUtils.isEmpty(mUpdatedProfile.phone) &&
                    optionToTextEditMap.containsKey(REGISTRATION_FIELD_PHONE_NUMBER));

            if (validate) {
                // The number must first match Patterns.PHONE and then be 10 to 15 characters long.
                // Separators count toward the length, so "+1 (555) 123-4567" is 17 characters and
                // fails.
                if (TextUtils.isEmpty(mUpdatedProfile.phone) || !Patterns.PHONE.matcher(mUpdatedProfile.phone).matches()) {
                    mPhoneView.setError(getString(R.string.error_field_required));
                    focusView = mPhoneView;
                    cancel = true;
                } else if ((mUpdatedProfile.phone.length() < 10) || (mUpdatedProfile.phone.length() > 15)) {
                    mPhoneView.setError(getString(R.string.error_invalid_phone_number));
                    focusView = mPhoneView;
                    cancel = true;
                }
            }

            if (cancel) {
                // There was an error; don't attempt the update and focus the
                // form field with an error.
                focusView.requestFocus();
                return;
            }
        }

        // An empty required zip gets an error mark and stops the update.
        if (mZipView.getVisibility() == View.VISIBLE) {
            mUpdatedProfile.zipCode = mZipView.getText().toString();

            // Check for a zip code
            boolean validate = !(TextUtils.isEmpty(mUpdatedProfile.zipCode) &&
                    optionToTextEditMap.containsKey(REGISTRATION_FIELD_ZIP));

            if (validate) {
                if (TextUtils.isEmpty(mUpdatedProfile.zipCode)) {
                    mZipView.setError(getString(R.string.error_field_required));
                    mZipView.requestFocus();
                    return;
                }
            }
        }

        // Show a progress spinner, and edit user
        showProgress(true);
        // The current password is captured before the request so the Appetize update can receive
        // both the old and the new one. An unchanged password is then nulled so it isn't sent, and
        // a null password stays null.
        final String currentPassword = AuthManager.Instance.getPasswords()[0];

        // Don't send the password if it didn't change
        if (mUpdatedProfile.password != null && mUpdatedProfile.password.compareTo(currentPassword) == 0)
            mUpdatedProfile.password = null;

        // The progress spinner stays up until this callback runs, or until the Appetize callback
        // when Appetize is in use.
        AuthManager.Instance.editUser(mUpdatedProfile, new OperationListener() {

            @Override
            public void onOperationComplete(final int errorCode, final String errorMsg) {
                if (errorCode == 0) {
                    // Log profile save event
                    if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                        Map<AnalyticsEventProperty, String> properties = new HashMap<AnalyticsEventProperty, String>();
                        properties.put(AnalyticsEventProperty.result, "success");

                        AnalyticsManager.Instance.recordEvent(
                                AnalyticsEvent.ACTION_PROFILE_SAVE,
                                properties
                        );
                    }

                	// update appetize info if appetize functionality is activated
            		if(CoreApplication.getInstance().usingAppetizeSDK()){
            			// On success with Appetize, the spinner is hidden, edit mode is left and
            			// the success dialog is shown only once Appetize reports back.
            			AppetizeManager.Instance.updateUserWithAppetize(
            					CoreApplication.getInstance(), 
            					mUpdatedProfile.email, 
            					currentPassword, 
            					mUpdatedProfile.password, 
            					mUpdatedProfile.getUserFullName(), 
            					mUpdatedProfile.zipCode,
            					new OperationListener() {
            					
            					public void onOperationComplete(int errorCode, String errorMsg) {
                        			 showProgress(false);
                        			 toggleReadOnly();
                        			        			 
                        			  ErrorDialog errorDlg = new ErrorDialog(MyProfileActivity.this);
                        			   errorDlg.setValues(R.string.My_Profile, R.string.my_profile_update_success_msg);
                        			   errorDlg.show();              			
            				  }
            				}
            			);
            		} else {
            			showProgress(false);
           			 	toggleReadOnly();
           			        			 
           			 	ErrorDialog errorDlg = new ErrorDialog(MyProfileActivity.this);
           			 	errorDlg.setValues(R.string.My_Profile, R.string.my_profile_update_success_msg);
           			 	errorDlg.show();              
            		}
                   
                } else {
                    // On failure the screen stays in edit mode with the user's values intact, so
                    // the user can correct and resubmit.
                    showProgress(false);

                    // Error code 5: email already registered
                    if (errorCode == 5) {
                        mEmailView.setError(
                                getString(
                                        TextUtils.isEmpty(errorMsg) ?
                                                R.string.error_email_already_registered :
                                                ServerManager.getErrorStringResource(
                                                        errorCode,
                                                        R.string.error_email_already_registered
                                                )
                                )
                        );
                    }  else {
                        // Display error dialog
                        ErrorDialog errorDlg = new ErrorDialog(MyProfileActivity.this);
                        errorDlg.setValues(R.string.My_Profile, getString(ServerManager.getErrorStringResource(errorCode, R.string.my_profile_update_generic_error)));
                        errorDlg.show();
                    }

                    // Both failure paths end with email focused, because code 5 marks the email
                    // field.
                    mEmailView.requestFocus();
                }
            }
        });
    }

    /**
     * Shows the progress UI and hides the Activity form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Both views are made visible before the fades start so the crossfade can be seen.
            // Each end listener then hides the view that faded out.
            mStatusView.setVisibility(View.VISIBLE);
            mStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            mFormView.setVisibility(View.VISIBLE);
            mFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }
}
