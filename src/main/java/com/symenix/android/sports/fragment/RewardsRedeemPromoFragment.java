/*
 * Lets the user redeem a promotional code, typed in or scanned from a QR code, and reports the
 * result in a dialog. Typed codes are sent by the submit button or the keyboard action; the scan
 * button checks camera permission on API 23 and up, then starts the scanner with request code 1,
 * whose result comes back through onActivityResult. Every path ends in redeemPromo, which calls
 * RewardsManager and, once the result dialog is dismissed, passes the error code, message and
 * account to the optional RedeemPromoListener. Success and failure analytics events are recorded
 * only when the config enables analytics.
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
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.sports.R;
import com.melvoto.android.core.activity.ErrorDialog;
import com.melvoto.android.core.activity.QRScannerActivity;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.analytics.AnalyticsEventProperty;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.PermissionHelper;
import com.melvoto.android.core.bll.RewardsManager;
import com.melvoto.android.core.bll.ServerManager;
import com.melvoto.android.core.interfaces.OperationDataListener;
import com.melvoto.android.core.sal.rewards.Account;

import java.util.HashMap;
import java.util.Map;

public class RewardsRedeemPromoFragment extends Fragment
{
	/**
	 * Alpha given to the submit button while it is disabled.
	 */
	private float mAlphaLevel = 0.3f;
	/**
	 * Trimmed input must be longer than this, so with 1 at least two characters are needed to
	 * enable submit.
	 */
	private int mMinimumCharCount = 1;

	private EditText mEditText;
	private Button submitButton;
	/**
	 * Passed to the permission request; this class leaves it at its default false.
	 */
	private boolean isNeverShowAgain;
	/**
	 * Null when built with the empty constructor, and redeemPromo then skips the callback.
	 */
	private RedeemPromoListener mListener;

	public interface RedeemPromoListener
	{
		/**
		 * Called after the result dialog closes; redeemPromo treats errorCode 0 as success.
		 */
		void onPromoRedeemed(int errorCode, String errorMessage, Account account);
	}

	public RewardsRedeemPromoFragment()
	{

	}

	public RewardsRedeemPromoFragment(RedeemPromoListener listener)
	{
		mListener = listener;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// 1 is the request code used by onScanClicked.
		if (requestCode == 1)
		{
			if (resultCode != Activity.RESULT_CANCELED)
			{
				int failureMsgId = 0;
				// resultCode 2 matches neither branch, so it neither redeems nor shows an error;
				// only 3 or an empty "data" extra produces the failure dialog.
				if (resultCode == 3)
				{
					// Something is wrong with scanning the qr code so show a failure message
					failureMsgId = R.string.qr_scan_failure;
				}
				else if (resultCode != 2)
				{
					// Get the data returned from the QR Scanner Activity
					String promoCode = data.getStringExtra("data");
					if (TextUtils.isEmpty(promoCode))
					{
						// Something is wrong with the data so show a failure message
						failureMsgId = R.string.qr_scan_failure;
					}
					else
					{
						// We have a promotional code so lets redeem it
						redeemPromo(promoCode);
					}
				}

				// failureMsgId stays 0 when a redeem was started, so this dialog appears only for
				// scan failures.
				if (failureMsgId != 0)
				{
					Activity act = getActivity();
					if (act != null)
					{
						ErrorDialog errDlg = new ErrorDialog(act);
						errDlg.setValues(R.string.promo_redeem_title, failureMsgId);
						errDlg.show();
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	public void enableSubmitIfReady()
	{
		// Example: "ab" trims to length 2, which is > 1, so submit turns on; "a" or only spaces
		// keep it off.
		boolean isReady = mEditText.getText().toString().trim().length() > mMinimumCharCount;
		submitButton.setAlpha(isReady ? 1 : mAlphaLevel);
		submitButton.setEnabled(isReady);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_rewards_redeem_promo, container, false);

		mEditText = (EditText) view.findViewById(R.id.etInput);
		if (mEditText != null)
		{
			mEditText.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{

				}

				@Override
				public void afterTextChanged(Editable s)
				{
					enableSubmitIfReady();
				}
			});
			mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					boolean bHandled = false;
					// The listener is attached only to etInput, so the id check passes for any
					// editor action; this path sends the untrimmed text and skips the
					// two-character minimum.
					if (v.getId() == R.id.etInput || (actionId == EditorInfo.IME_NULL))
					{
						if (!TextUtils.isEmpty(mEditText.getText()))
						{
							bHandled = true;
							redeemPromo(mEditText.getText().toString());
						}
					}

					return bHandled;
				}
			});
		}

		submitButton = (Button) view.findViewById(R.id.btnSubmit);
		// Starts disabled; afterTextChanged re-evaluates it on each edit.
		submitButton.setAlpha(mAlphaLevel);
		submitButton.setEnabled(false);
		if (submitButton != null)
		{
			submitButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onSubmitClicked();
				}
			});
		}

		Button scanButton = (Button) view.findViewById(R.id.btnScan);

		if (scanButton != null)
		{
			scanButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Runtime camera permission checks apply from API 23.
					if (Build.VERSION.SDK_INT >= 23)
					{
						if (isCameraPermissionEnabled())
						{
							// Permission has already been granted
							onScanClicked();
						}
						else
						{
							// Only requests permission; this click does not start the scanner.
							PermissionHelper.Instance.onRequestCameraPermission(getActivity(), isNeverShowAgain);
						}
					}
					else
					{
						// All versions under 6.0 automatically grant runtime permissions
						onScanClicked();
					}

				}
			});
		}

		return view;
	}

	public boolean isCameraPermissionEnabled()
	{
		// Checks against the host activity, so it must run while attached.
		return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	public void onSubmitClicked()
	{
		if (mEditText != null && !TextUtils.isEmpty(mEditText.getText()))
		{
			// Trimmed here, unlike the keyboard action path.
			redeemPromo(mEditText.getText().toString().trim());
		}
	}

	public void onScanClicked()
	{
		if (getActivity() != null)
		{
			// Start the QRCodeScanner Activity
			Intent intent = new Intent(getActivity(), QRScannerActivity.class);
			// The result arrives in onActivityResult under request code 1.
			startActivityForResult(intent, 1);
		}
	}

	private void redeemPromo(String promoCode)
	{
		if (!TextUtils.isEmpty(promoCode))
		{
			RewardsManager.Instance.redeemPromo(promoCode, new OperationDataListener<Account>()
			{
				@Override
				public void onOperationComplete(final int errorCode, final String errorMessage, final Account account)
				{
					// The callback can arrive after the fragment is detached; with no activity, no
					// dialog is shown and the listener is never called.
					Activity act = getActivity();
					if (act != null)
					{
						// Shows a dialog box with the redemption result.
						ErrorDialog errDlg = new ErrorDialog(act, new ErrorDialog.ErrorDialogListener()
						{
							@Override
							public void onDismissed(ErrorDialog.ErrorDialogButton buttonClicked)
							{
								// Runs only after dismissal, so the caller gets the result after
								// the user has seen it.
								if (mListener != null)
								{
									mListener.onPromoRedeemed(errorCode, errorMessage, account);
								}
							}
						});

						int titleResId = R.string.promo_redeem_title;
						String message;

						if (errorCode == 0)
						{
							// Send out an analytics track to see the number of people coming in here.
							if(Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported))
							{
								// Report this event out to analytics.
								AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_MY_REWARDS_PROMO_CODE_REDEEM_SUCCESS);
							}
							titleResId = R.string.promo_redemption_success_title;
							String fontName = getResources().getString(R.string.rewards_redeem_promo_success_msg_font);
							if (!TextUtils.isEmpty(fontName))
							{
								fontName = fontName.trim();
								if (!TextUtils.isEmpty(fontName))
								{
									// The font name resource is trimmed; a blank value leaves the
									// dialog's default font.
									errDlg.setFont(null, fontName, null);
								}
							}
							errDlg.setFontDimenId(0, getResources().getDimension(R.dimen.rewards_redeem_promo_success_msg_font_size), 0);

							// The awarded points pick the plural form, e.g. 500 gives the plural
							// string with 500 inserted.
							message = String.format("%s", getResources().getQuantityString(R.plurals.nPts, account.getPoints(), account.getPoints()));
						}
						else
						{
							// Send out an analytics track to see the number of people coming in here.
							if(Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported))
							{
								// Report this event out to analytics.
								Map<AnalyticsEventProperty, String> eventProperties = new HashMap<AnalyticsEventProperty, String>();
								eventProperties.put(AnalyticsEventProperty.msg, errorMessage);
								AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_MY_REWARDS_PROMO_CODE_REDEEM_FAIL, eventProperties);
							}
							if (errorCode == 24)
							{
								// Promo code not found gets its own dialog title
								titleResId = R.string.promo_not_found_error_title;
							}
							// Maps the server error code to a string resource, falling back to the
							// generic promo error.
							message = getString(ServerManager.getErrorStringResource(errorCode, R.string.promo_redemption_generic_error));
						}

						errDlg.setValues(titleResId, message);
						errDlg.show();
					}
				}
			});
		}
	}
}
