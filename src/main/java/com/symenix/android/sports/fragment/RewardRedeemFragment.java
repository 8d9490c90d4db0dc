/*
 * Shows one reward passed in the fragment arguments and lets the user redeem it, either by typing
 * a vendor password or by scanning a QR code whose payload is used as that password. Both paths
 * end in redeemReward, which sends the reward id and password to RewardsManager and shows a dialog
 * once the result arrives. The optional RedeemRewardListener is told the outcome only when that
 * dialog is dismissed. mReward must be read from the arguments in onCreate before the view is
 * built, because the display and the redeem paths read it.
 */
package com.symenix.android.sports.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.symenix.android.base.helper.DateTimeHelper;
import com.symenix.android.base.helper.WidgetHelper;
import com.symenix.android.base.util.Logger;
import com.symenix.android.sports.R;
import com.melvoto.android.core.activity.ErrorDialog;
import com.melvoto.android.core.activity.QRScannerActivity;
import com.melvoto.android.core.bll.ImageManager;
import com.melvoto.android.core.bll.PermissionHelper;
import com.melvoto.android.core.bll.RewardsManager;
import com.melvoto.android.core.bll.ServerManager;
import com.melvoto.android.core.interfaces.OperationDataListener;
import com.melvoto.android.core.sal.rewards.Account;
import com.melvoto.android.core.sal.rewards.Reward;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;

public class RewardRedeemFragment extends Fragment {
    private EditText mEditText;
    private Button mRedeemButton;
    /**
     * Alpha applied to the redeem button while it is disabled.
     */
    private float mAlphaLevel = 0.3f;
    /**
     * Trimmed input must be longer than this, so at least two characters, before redeeming is
     * allowed.
     */
    private int mMinimumCharCount = 1;
    private Reward mReward;
    /**
     * May be null; it receives the result only after the user dismisses the result dialog.
     */
    private RedeemRewardListener mListener;
    /**
     * Package-private flag passed to PermissionHelper when the camera permission is requested; it
     * defaults to false.
     */
    boolean isNeverShowAgain;





    /**
     * Receives the server error code, the message and the returned account after a redemption
     * attempt; redeemReward treats errorCode 0 as success.
     */
    public interface RedeemRewardListener {
        void onRewardRedeemed(int errorCode, String errorMessage, Account userPoints);
    }

    public RewardRedeemFragment() {
        // The no-argument form leaves the listener null.
        this(null);
    }

    public  RewardRedeemFragment(RedeemRewardListener listener) {
        // The listener is held only in this field, not in the arguments bundle.
        mListener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the one used in onScanClicked; result codes 2 and 3 are treated
        // as scan failure and scan error.
        final int QR_SCANNER_REQUEST = 1;
        final int SCAN_FAILED = 2;
        final int SCAN_ERROR = 3;

        if (requestCode == QR_SCANNER_REQUEST) {
            // A cancelled scan shows nothing, and a returnVal of 0 means no dialog: SCAN_FAILED
            // ends silently, SCAN_ERROR or an empty payload shows qr_scan_failure, and any other
            // result redeems with the "data" extra as the password.
            if (resultCode != Activity.RESULT_CANCELED) {
                int returnVal = 0;

                if (resultCode == SCAN_FAILED)
                    returnVal = 0;
                else if (resultCode == SCAN_ERROR)
                    returnVal = R.string.qr_scan_failure;
                else {
                    String passcode = data.getStringExtra("data");

                    if (TextUtils.isEmpty(passcode)) {
                        returnVal = R.string.qr_scan_failure;
                    }
                    else {
                        // Redeem
                        redeemReward(mReward.getRewardId(), passcode);
                    }
                }

                if (returnVal != 0) {
                    Activity act = getActivity();

                    if (act != null) {
                        ErrorDialog errDlg = new ErrorDialog(act);
                        errDlg.setValues(R.string.promo_redeem_title, returnVal);
                        errDlg.show();
                    }
                }
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        if (bundle != null) {
            // Receive Reward object
            try {
                // The reward arrives as a Parcelable under "parceldata"; if reading it fails,
                // mReward stays null and the reward details are left unfilled.
                mReward = bundle.getParcelable("parceldata");
            } catch (Exception e) {
                Logger.e("Error obtaining reward parcelable.");
            }
        }
    }


    public void enableSubmitIfReady() {
        // Runs after every text change; for example, " a " trims to length 1, which is not above
        // 1, so the button stays dimmed and disabled, while "ab" enables it at full opacity.
        boolean isReady = mEditText.getText().toString().trim().length() > mMinimumCharCount;
        mRedeemButton.setAlpha(isReady ? 1.0f : mAlphaLevel);
        mRedeemButton.setEnabled(isReady);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reward_redeem, container, false);

        if (mReward != null) {
            // Image
            NetworkImageView netImageView = (NetworkImageView) view.findViewById(R.id.imgImage);

            if (netImageView != null) {
                // A null or malformed image URL is swapped for a fixed string before ImageManager
                // is called, with reward_icon passed for both drawable arguments.
                String imgUrl = mReward.getImageUrl();

                try {
                    new URL(imgUrl);
                } catch (MalformedURLException e) {
                    imgUrl = "http://www.asdfakldjfasdlfjsdalfjdsalfjdslfsdfjsdalfjdsal";  // Invalid URL
                }

                ImageManager.Instance.setNetworkViewImage(imgUrl, netImageView, R.drawable.reward_icon, R.drawable.reward_icon);
            }

            WidgetHelper.setSafeText((TextView) view.findViewById(R.id.title), mReward.getTitle());

            // Points needed to redeem
            if (!TextUtils.isEmpty(mReward.getPoints())) {
                try {
                    // A non-numeric points value throws NumberFormatException and leaves the
                    // points text as laid out; otherwise the count picks the plural form of
                    // nPOINTS_TO_REDEEM.
                    WidgetHelper.setSafeText((TextView) view.findViewById(R.id.points), getResources().getQuantityString(R.plurals.nPOINTS_TO_REDEEM, Integer.valueOf(mReward.getPoints()), Integer.valueOf(mReward.getPoints())));
                } catch (NumberFormatException e) {
                }
            }

            WidgetHelper.setSafeText((TextView) view.findViewById(R.id.sponsor), mReward.getSponsor());

            // The description view keeps its layout text unless the reward has a subtitle.
            if (!TextUtils.isEmpty(mReward.getSubtitle())) {
                WidgetHelper.setSafeText((TextView) view.findViewById(R.id.description), mReward.getSubtitle());
            }

            // Expiration date
            // Format expiration date
            if (mReward.getEndDate() != null) {
                String formattedDate = null;
                try {
                    formattedDate = DateTimeHelper.formatCloudDate(mReward.getEndDate());
                } catch (ParseException e) {
                }

                // A date that fails to format or formats to empty leaves the expiry view as laid
                // out; otherwise it shows the Expires label followed by the date.
                if (!TextUtils.isEmpty(formattedDate)) {
                    WidgetHelper.setSafeText((TextView) view.findViewById(R.id.expiry), String.format("%s %s", getString(R.string.Expires), formattedDate));
                }
            }
        }

        Button scanBtn = (Button) view.findViewById(R.id.btnScan);

        if (scanBtn != null) {
            scanBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // From Android 6.0 camera access is a runtime permission, so the scanner opens
                    // only once it is granted; otherwise PermissionHelper asks for it and this
                    // click does not open the scanner.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (isCameraPermissionEnabled()) {
                            onScanClicked();
                        } else {
                            PermissionHelper.Instance.onRequestCameraPermission(getActivity(), isNeverShowAgain);
                        }
                    } else {
                        onScanClicked();
                    }
                }
            });
        }

        mEditText = (EditText) view.findViewById(R.id.vendorPassword);

        if (mEditText != null) {
            // Each edit re-evaluates whether the redeem button may be enabled.
            mEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    enableSubmitIfReady();
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
            });
        }

        mRedeemButton = (Button) view.findViewById(R.id.btnRedeem);
        // The button starts dimmed and disabled until enableSubmitIfReady sees enough text.
        mRedeemButton.setAlpha(mAlphaLevel);
        mRedeemButton.setEnabled(false);

        if (mRedeemButton != null && mEditText != null) {
            mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    boolean retVal = false;

                    // Acts on the password field's editor action or on action id 0
                    // (EditorInfo.IME_NULL, as sent for the Enter key), applying the same length
                    // rule as enableSubmitIfReady and requiring a positive reward id; returning
                    // false when no redemption starts lets the default action run.
                    if (textView.getId() == R.id.vendorPassword || i == 0) {
                        if (mEditText.getText().toString().trim().length() > mMinimumCharCount) {
                            if (mReward != null && mReward.getRewardId() > 0) {
                                redeemReward(mReward.getRewardId(), mEditText.getText().toString().trim());
                                retVal = true;
                            }
                        }
                    }

                    return retVal;
                }
            });

            mRedeemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only non-empty text is checked here because the button is enabled only once
                    // the trimmed text passes the length rule.
                    if (!TextUtils.isEmpty(mEditText.getText())) {
                        if (mReward != null && mReward.getRewardId() > 0) {
                            redeemReward(mReward.getRewardId(), mEditText.getText().toString().trim());
                        }
                    }
                }
            });
        }

        return view;
    }
    /**
     * Checks against the activity, so it must be called while the fragment is attached.
     */
    public boolean isCameraPermissionEnabled() {
        return (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED);
    }

    private void onScanClicked() {
        // Open up the QR scanner functionality
        if (getActivity() != null) {
            // The scanner opens only for a loaded reward with a positive id, and its result comes
            // back to onActivityResult with request code 1.
            if (mReward != null && mReward.getRewardId() > 0) {
                Intent intent = new Intent(getActivity(), QRScannerActivity.class);
                startActivityForResult(intent, 1);
            }
        }
    }



    private void redeemReward(int rewardId, String vendorPassword) {
        // The fragment may be detached by the time the result arrives, so the dialog is shown only
        // while an activity is present; otherwise the listener is never called.
        RewardsManager.Instance.redeemReward(rewardId, vendorPassword, new OperationDataListener<Account>() {

            @Override
            public void onOperationComplete(final int errorCode, final String errorMessage, final Account userPoints) {
                Activity act = getActivity();

                if (act != null) {
                    ErrorDialog errDlg = new ErrorDialog(act, new ErrorDialog.ErrorDialogListener() {
                        @Override
                        public void onDismissed(ErrorDialog.ErrorDialogButton buttonClicked) {
                            if (mListener != null) {
                                mListener.onRewardRedeemed(errorCode, errorMessage, userPoints);
                            }
                        }
                    });

                    int titleId = R.string.reward_redeem_title;
                    String msg;

                    // On success the redemption history is reloaded and the message shows the
                    // points left in the returned account, for example the Pts_Available text
                    // followed by ": 1200".
                    if (errorCode == 0) {
                        RewardsManager.Instance.loadRedemptionHistory();
                        titleId = R.string.reward_redemption_success_title;
                        // Allow the message to be styled on success
                        String msgFont = getResources().getString(R.string.rewards_redeem_reward_success_msg_font);

                        // The font name resource is applied only if it is still non-empty after
                        // trimming, so a blank resource keeps the dialog's default font.
                        if (!TextUtils.isEmpty(msgFont)) {
                            msgFont = msgFont.trim();

                            if (!TextUtils.isEmpty(msgFont)) {
                                errDlg.setFont(null, msgFont, null);
                            }
                        }

                        errDlg.setFontDimenId(0, getResources().getDimension(R.dimen.rewards_redeem_reward_success_msg_font_size), 0);
                        msg = String.format("%s: %s", getString(R.string.Pts_Available), userPoints.getTotalPointsAvailable());

                    }
                    else {
                        // Error code 26 switches only the title to reward-not-found; the message
                        // comes from ServerManager's mapping, with reward_redemption_generic_error
                        // passed as the default resource.
                        if (errorCode == 26)
                            titleId = R.string.reward_not_found_error_title;

                        msg = getString(ServerManager.getErrorStringResource(errorCode, R.string.reward_redemption_generic_error));
                    }

                    errDlg.setValues(titleId, msg);
                    errDlg.show();
                }
            }
        });
    }
}
