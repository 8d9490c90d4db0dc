/*
 * Collects sign-up details on a form, checks them on the device and submits a new account through
 * AuthManager. onCreate loads the codes of the fields that may be left empty and binds the
 * widgets. The date-of-birth field opens a date picker, and onDateSet stores the chosen date in
 * mInternalDob, apart from the text shown to the user. The create button runs createAccount, which
 * checks each visible field and either focuses a failing field or shows progress and calls
 * AuthManager.createUser. On success it may also register the user with Appetize, then records
 * analytics and calls handleUserLogin; on failure it shows the error next to the email field or in
 * an ErrorDialog.
 */
package com.melvoto.android.core.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.customviews.ProgressWidget;
import com.symenix.android.base.helper.DateTimeHelper;
import com.symenix.android.base.helper.WidgetHelper;
import com.melvoto.android.core.R;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.analytics.AnalyticsEventProperty;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.Appetize.AppetizeManager;
import com.melvoto.android.core.bll.AuthManager;
import com.melvoto.android.core.interfaces.AuthSource;
import com.melvoto.android.core.bll.ServerManager;
import com.melvoto.android.core.fragment.DatePickerFragment;
import com.melvoto.android.core.interfaces.OperationListener;
import com.melvoto.android.core.sal.auth.NewUser;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements OnDateSetListener so the date picker fragment can hand the chosen date back to this
 * activity through onDateSet.
 */
public class CreateAccountActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {
    private EditText mEmailView;
    private EditText mDobView;
    private EditText mZipView;
    private EditText mFNameView;
    private EditText mLNameView;
    private EditText mPasswordView;
    private EditText mPhoneView;
    private ProgressWidget mProgress;
    /**
     * Field codes from the optional sign-up fields resource, compared against the
     * REGISTRATION_FIELD_* constants; a listed field may be left empty but is still checked when
     * it has text.
     */
    private int[] mOptionArray;
    /**
     * Birth date in the signup string format that DateTimeHelper parses and that is sent as
     * dateOfBirth; it stays null until a date is picked, whatever mDobView shows.
     */
    private String mInternalDob;
    private int oneOptionalField;
    /**
     * Codes 1 to 7 are the values the optional-fields resource uses to name each form field.
     */
    public static final int REGISTRATION_FIELD_EMAIL = 1;
    public static final int REGISTRATION_FIELD_PASSWORD = 2;
    public static final int REGISTRATION_FIELD_DATEOFBIRTH = 3;
    public static final int REGISTRATION_FIELD_ZIP = 4;
    public static final int REGISTRATION_FIELD_FNAME = 5;
    public static final int REGISTRATION_FIELD_LNAME = 6;
    public static final int REGISTRATION_FIELD_PHONE_NUMBER = 7;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        // The array must be loaded before createAccount runs, because it decides which empty
        // fields are accepted.
        mOptionArray = getResources().getIntArray(R.array.array_optional_signup_fields);
        bindWidgets();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The view event is recorded on every resume, not just on first creation, so returning to
        // the screen counts again.
        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported))
            AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_REGISTER_USER_WITH_EMAIL);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected boolean supportAds(){
        return false;
    }

    @Override
    protected boolean monitorLiveScorecard() { return false; }

    /**
     * DatePicker months start at 0, as Calendar.MONTH does, so month is passed to the Calendar
     * without change.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        mDobView.setError(null);

        // Set the DOB
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);

        // Set the date in signup format
        mInternalDob = DateTimeHelper.getSignupDateStr(cal);

        // depending on where the signup screen will be viewed, set the textbox view in
        // US format or non-US format
        String dobDisplayText = mInternalDob;
        // Only the displayed text changes with the US_Date_Format setting; when it is false, the
        // field shows the European form of the same date.
        boolean createForUSUser = Config.Instance.getConfigBoolVal(ConfigValue.US_Date_Format);
        if (!createForUSUser) {
            dobDisplayText = DateTimeHelper.getSignupDateStrEurope(cal);
        }

        mDobView.setText(dobDisplayText);
        // Moves focus on to the next field to fill in, the phone field when it is shown and the
        // zip field otherwise.
        if (mPhoneView.getVisibility() == View.VISIBLE) {
            mPhoneView.requestFocus();
        }
        else {
            mZipView.requestFocus();
        }
    }

    /**
     * Looks up every form widget; onDateSet and createAccount dereference these fields, so this
     * must run in onCreate before either can be called.
     */
    private void bindWidgets() {
        mEmailView = (EditText) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        mDobView = (EditText) findViewById(R.id.dob);
        mZipView = (EditText) findViewById(R.id.zip);
        mFNameView = (EditText) findViewById(R.id.fname);
        mLNameView = (EditText) findViewById(R.id.lname);
        mPhoneView = (EditText) findViewById(R.id.phone);

        mProgress = new ProgressWidget();
        mProgress.loadWidget(this, findViewById(R.id.scrollview_form));

        // The focus listener opens the picker when the field first gains focus; the click listener
        // below covers taps while the field already has focus, when no focus change fires.
        mDobView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    launchDatePicker();
                }
            }
        });

        // if the user hits the widget, launch the datepicker fragment
        mDobView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchDatePicker();
            }
        });

        // disable onscreen keyboard
        mDobView.setInputType(InputType.TYPE_NULL);

        findViewById(R.id.create_account_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createAccount();
            }
        });

        TextView btnTos = (TextView) findViewById(R.id.tos);
        WidgetHelper.makeTextViewLink(this, btnTos, R.string.signup_instructions);
    }

    /**
     * Clears every field's error marker so that only errors from the current attempt are shown.
     */
    private void resetErrors(){
        mEmailView.setError(null);
        mPasswordView.setError(null);
        mDobView.setError(null);
        mZipView.setError(null);
        mFNameView.setError(null);
        mLNameView.setError(null);
        mPhoneView.setError(null);
    }


    /**
     * Opens the date picker, preset to the last chosen date when mInternalDob parses, and capped
     * at the current time.
     */
    private void launchDatePicker() {
        // hide the keyboard
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(mDobView.getWindowToken(), 0);

        // then launch the date picker control. If the user has already picked a date in the past,
        // set the calendar to that date.
        Date pickedDate = null;
        // If the stored date fails to parse, the exception is ignored and the picker opens without
        // a preset date.
        if (!TextUtils.isEmpty(mInternalDob)) {
            try {
                pickedDate = DateTimeHelper.getSignupDate(mInternalDob);
            }
            catch(ParseException ex) {}
        }

        DatePickerFragment newFragment = new DatePickerFragment();
        Bundle bundle = new Bundle();
        Calendar c = Calendar.getInstance();
        if (pickedDate != null)
            bundle.putSerializable("picked_date", pickedDate);
        // Passes the current moment as max_date; pickedDate is only added when a date was parsed.
        bundle.putSerializable("max_date", c.getTime());
        newFragment.setArguments(bundle);
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Reads all field values, checks each visible field in a fixed order, and submits only when no
     * check failed. Later checks overwrite focusView, so the field focused is the last failing one
     * in the order phone, last name, first name, password, email, zip. A date-of-birth error never
     * sets focusView.
     */
    private void createAccount() {
        // Reset errors.
        resetErrors();

        // Store values at the time of the signup attempt.
        final String emailVal = mEmailView.getText().toString();
        final String passwordVal = mPasswordView.getText().toString();
        final String zipVal = mZipView.getText().toString();
        final String fNameVal = mFNameView.getText().toString();
        final String lNameVal = mLNameView.getText().toString();
        final String phoneVal = mPhoneView.getText().toString();

        boolean cancel = false;
        View focusView = null;
        int age = -1;

        // Fields that may be left empty
        Map<Integer, Boolean> dictOptica = new HashMap<>();
        // Copies the optional codes into a map for lookups; repeated codes simply map to true
        // again, and a null array leaves every field required.
        if (mOptionArray != null) {
            for (int num : mOptionArray) {
                dictOptica.put(num, true);
            }
        }


        // A field is skipped only when it is both empty and listed as optional; an optional phone
        // holding text must still pass the checks below.
        if(mPhoneView.getVisibility() == View.VISIBLE){
            boolean validate = TextUtils.isEmpty(phoneVal) && dictOptica.containsKey(REGISTRATION_FIELD_PHONE_NUMBER);
            if(!validate){
                // Empty text or text that does not match Patterns.PHONE gets the required-field
                // error. A match must also be 10 to 15 characters long, so a matching 9-character
                // number is rejected as invalid.
                if (!TextUtils.isEmpty(phoneVal) && Patterns.PHONE.matcher(phoneVal).matches()) {
                    if(phoneVal.length() < 10 || phoneVal.length() > 15) {
                        mPhoneView.setError(getString(R.string.error_invalid_phone_number));
                        focusView = mPhoneView;
                        cancel = true;
                    }
                } else {
                    mPhoneView.setError(getString(R.string.error_field_required));
                    focusView = mPhoneView;
                    cancel = true;
                }
            }
        }
        if(mLNameView.getVisibility() == View.VISIBLE){
            boolean validate = TextUtils.isEmpty(lNameVal) && dictOptica.containsKey(REGISTRATION_FIELD_LNAME);
            if(!validate){
                if (TextUtils.isEmpty(lNameVal)) {
                    mLNameView.setError(getString(R.string.error_field_required));
                    focusView = mLNameView;
                    cancel = true;
                }
            }
        }
        if(mFNameView.getVisibility() == View.VISIBLE){
            boolean validate = TextUtils.isEmpty(fNameVal) && dictOptica.containsKey(REGISTRATION_FIELD_FNAME);
            if(!validate){
                if (TextUtils.isEmpty(fNameVal)) {
                    mFNameView.setError(getString(R.string.error_field_required));
                    focusView = mFNameView;
                    cancel = true;
                }
            }
        }

        if(mPasswordView.getVisibility() == View.VISIBLE){
            boolean validate = TextUtils.isEmpty(passwordVal) && dictOptica.containsKey(REGISTRATION_FIELD_PASSWORD);
            if(!validate) {
                if (TextUtils.isEmpty(passwordVal)) {
                    mPasswordView.setError(getString(R.string.error_field_required));
                    focusView = mPasswordView;
                    cancel = true;
                } else if (passwordVal.length() < 6 || passwordVal.contains(" ")) {
                    mPasswordView.setError(getString(R.string.error_invalid_password));
                    focusView = mPasswordView;
                    cancel = true;
                }
            }
        }

        if(mDobView.getVisibility() == View.VISIBLE){
            // The check reads mInternalDob rather than the field text, because the shown text may
            // be in the European format.
            boolean validate = TextUtils.isEmpty(mInternalDob) && dictOptica.containsKey(REGISTRATION_FIELD_DATEOFBIRTH);
            if(!validate) {
                // If we have values for DOB, validate
                if (TextUtils.isEmpty(mInternalDob)) {
                    mDobView.setError(getString(R.string.error_field_required));
                    focusView = mDobView;
                    cancel = true;

                } else {
                    // A parse failure shows the invalid-date error and leaves age at -1.
                    try {
                        // Make sure the age is at least 13
                        Date dob = DateTimeHelper.getSignupDate(mInternalDob);
                        Calendar cal = Calendar.getInstance();
                        int currYear = cal.get(Calendar.YEAR);
                        int currMonth = cal.get(Calendar.MONTH);
                        int currDay = cal.get(Calendar.DAY_OF_MONTH);

                        // Moves a copy of the current time back 13 years; a birth date after that
                        // moment means the user is under 13. For example, a birth date 12 years
                        // ago is later than the shifted time, so signup is refused. The age below
                        // is still computed in this case.
                        cal.roll(Calendar.YEAR, -13);
                        if (cal.getTimeInMillis() < dob.getTime()) {
                            mDobView.setError(getString(R.string.error_underage_signup));
                            cancel = true;
                        }

                        // Store the age for analytics
                        cal.setTime(dob);
                        // Age is the year difference, minus one if today's month and day have not
                        // yet reached the birth month and day. A difference of 24 with today in
                        // April and the birthday in June gives 23.
                        age = currYear - cal.get(Calendar.YEAR);
                        if (currMonth < cal.get(Calendar.MONTH)
                                || (currMonth == cal.get(Calendar.MONTH) && currDay < cal.get(Calendar.DAY_OF_MONTH))) {
                            age -= 1;
                        }
                    } catch (ParseException ex) {
                        mDobView.setError(getString(R.string.error_invalid_date));
                        cancel = true;
                    }
                }
            }
        }

        // The email must be non-empty and match Patterns.EMAIL_ADDRESS, unless it is both empty
        // and optional.
        if(mEmailView.getVisibility() == View.VISIBLE){
            boolean validate = TextUtils.isEmpty(emailVal) && dictOptica.containsKey(REGISTRATION_FIELD_EMAIL);
            if(!validate) {
                if (TextUtils.isEmpty(emailVal)) {
                    mEmailView.setError(getString(R.string.error_field_required));
                    focusView = mEmailView;
                    cancel = true;
                } else if (!Patterns.EMAIL_ADDRESS.matcher(emailVal).matches()) {
                    mEmailView.setError(getString(R.string.error_invalid_email));
                    focusView = mEmailView;
                    cancel = true;
                }
            }
        }

        if(mZipView.getVisibility() == View.VISIBLE){
            boolean validate = TextUtils.isEmpty(zipVal) && dictOptica.containsKey(REGISTRATION_FIELD_ZIP);
            if(!validate){
                if (TextUtils.isEmpty(zipVal)) {
                    mZipView.setError(getString(R.string.error_field_required));
                    focusView = mZipView;
                    cancel = true;
                }
            }
        }

        // Once any check has failed, nothing is sent and focus moves to the field kept in
        // focusView.
        if (cancel) {
            // There was an error; don't attempt signup and focus the offending field
            if (focusView != null)
                focusView.requestFocus();

        } else {
            // Show a progress spinner, and kick off the account creation.
            mProgress.setStatus(R.string.login_progress_signing_in);
            mProgress.showProgress(true);

            // Double-brace initialization creates an anonymous NewUser subclass whose initializer
            // copies the final local values captured above.
            NewUser userInfo = new NewUser() {{
                authSrc = AuthSource.SportsService;
                email = emailVal;
                password = passwordVal;
                firstName = fNameVal;
                lastName = lNameVal;
                dateOfBirth = mInternalDob;
                zipCode = zipVal;
                phone = phoneVal;
            }};

            // Final copy so the listeners can capture the age; -1 means no age was computed (date
            // field hidden, skipped as optional, or unparsable), and setUserAge is then skipped.
            final int userAge = age;
            AuthManager.Instance.createUser(userInfo, new OperationListener(){
                @Override
                public void onOperationComplete(final int error, final String errMsg) {
                    // An error of 0 means the account was created; any other value is a failure
                    // code handled in the else branch.
                    if (error == 0) {
                        // Register the user with Appetize as well
                        if (CoreApplication.getInstance().usingAppetizeSDK()){
                            // Registers the same email, password, full name and zip with Appetize.
                            // Whether or not that succeeds, the progress is hidden and
                            // handleUserLogin runs; only the analytics event differs.
                            AppetizeManager.Instance.registerUserWithAppetize(CoreApplication.getInstance(), userInfo.email, userInfo.password, userInfo.getUserFullName(), userInfo.zipCode, new OperationListener() {
                                @Override
                                public void onOperationComplete(final int error, final String errMsg) {
                                    if (error == 0) {
                                        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                                            Map<AnalyticsEventProperty, String> eventProps = new HashMap<>();
                                            eventProps.put(AnalyticsEventProperty.result, "success");
                                            AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_EMAIL_REGISTRATION, eventProps);
                                            if (userAge > -1)
                                                AnalyticsManager.Instance.setUserAge(userAge);
                                        }
                                    }
                                    else {
                                        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                                            Map<AnalyticsEventProperty, String> eventProps = new HashMap<>();
                                            eventProps.put(AnalyticsEventProperty.result, "fail");
                                            eventProps.put(AnalyticsEventProperty.msg, errMsg);
                                            AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_EMAIL_REGISTRATION_APPETIZE, eventProps);
                                        }
                                    }

                                    // Hides the progress before handing over to the logged-in
                                    // flow.
                                    mProgress.showProgress(false);
                                    // handle the logged-in user
                                    handleUserLogin();
                                }
                            });
                        }
                        // No Appetize SDK in use
                        else {
                            mProgress.showProgress(false);
                            if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                                Map<AnalyticsEventProperty, String> eventProps = new HashMap<>();
                                eventProps.put(AnalyticsEventProperty.result, "success");
                                AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_EMAIL_REGISTRATION, eventProps);
                                if (userAge > -1)
                                    AnalyticsManager.Instance.setUserAge(userAge);
                            }
                            // handle the logged-in user
                            handleUserLogin();
                        }
                    } else {
                        mProgress.showProgress(false);
                        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                            Map<AnalyticsEventProperty, String> eventProps = new HashMap<>();
                            eventProps.put(AnalyticsEventProperty.result, "fail");
                            eventProps.put(AnalyticsEventProperty.msg, errMsg);
                            AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_EMAIL_REGISTRATION, eventProps);
                        }

                        // Handle errors with more insights first. If not found, then fallback to defaults.
                        if (error == 5) {
                            // Code 5 is shown as an error on the email field, with
                            // error_email_already_registered as the default message resource,
                            // instead of in a dialog.
                            mEmailView.setError(getString(ServerManager.getErrorStringResource(error, R.string.error_email_already_registered)));

                        } else {
                            // Other codes get a dialog whose message comes from ServerManager,
                            // with error_generic_signup as the default resource.
                            ErrorDialog errDlg = new ErrorDialog(CreateAccountActivity.this);
                            errDlg.setValues(R.string.title_activity_create_account,
                                    getString(ServerManager.getErrorStringResource(error, R.string.error_generic_signup)));
                            // The result arrives asynchronously; skipping show() while the
                            // activity is finishing avoids showing a dialog for a window that is
                            // closing.
                            if (!isFinishing()) {
                                errDlg.show();
                            }
                        }

                        // Focus returns to the email field after any server-side failure,
                        // whichever way the error was shown.
                        mEmailView.requestFocus();
                    }
                }
            });
        }
    }
}
