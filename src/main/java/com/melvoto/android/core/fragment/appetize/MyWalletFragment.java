/*
 * Shows the wallet screen, whose texts and buttons depend on whether a signed-in Appetize user has
 * a card on file. Each onResume runs setupWidgets. It installs UI proxies on
 * EditPaymentProfileActivity, hides the widgets while an asynchronous card check runs, and then
 * shows the signed-in or signed-out variant through enableWidgetsByCCStatus. The proxies are
 * static fields, so they hold this fragment until onDestroy clears them. The back proxy reruns
 * setupWidgets when the user leaves the card editor. The buttons start card editing, sign-in via a
 * broadcast, or sign-out with a confirmation dialog.
 */
package com.melvoto.android.core.fragment.appetize;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.appetizeapp.android.ActionBarProxy;
import com.appetizeapp.android.ActionBarSettings;
import com.appetizeapp.android.EditPaymentProfileActivity;
import com.appetizeapp.android.OnBackPressProxy;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.helper.WidgetHelper;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.BaseActivity;
import com.melvoto.android.core.activity.ErrorDialog;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.analytics.AnalyticsEventProperty;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.Appetize.AppetizeManager;
import com.melvoto.android.core.bll.AuthManager;
import com.melvoto.android.core.interfaces.OperationListener;

import java.util.HashMap;
import java.util.Map;

public class MyWalletFragment extends Fragment {
	
	private TextView mTvRestaurants;
	private TextView mTvStatus;
	private TextView mTvInstructions;
	private TextView mTvListHeader;
	private TextView mTvListFooter;
	private TextView mTvEditCard;
	private TextView mTvSignout;
	
	private Button mButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// bindWidgets runs here, so every field below is set before onResume calls setupWidgets.
		View view = inflater.inflate(R.layout.fragment_my_wallet, container, false);
		
		bindWidgets(view);
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		EditPaymentProfileActivity.actionBarProxy = null;
		EditPaymentProfileActivity.onBackProxy = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		setupWidgets();
	}
	
	private void bindWidgets(View view) {		
		
		mTvRestaurants = (TextView)view.findViewById(R.id.list_restaurants);
		// The restaurant list is filled once at inflate time and does not change with the card
		// status.
		mTvRestaurants.setText(getRestaurantList());
		
		mTvStatus = (TextView)view.findViewById(R.id.status);
		mTvInstructions = (TextView)view.findViewById(R.id.instructions);
		mTvListHeader = (TextView)view.findViewById(R.id.list_header);
		mTvListFooter = (TextView)view.findViewById(R.id.list_footer);
		
		mTvEditCard = (TextView)view.findViewById(R.id.edit_cc);
		mTvEditCard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onEditCardClicked();				
			}
		});
		
		mTvSignout = (TextView)view.findViewById(R.id.sign_out);
		mTvSignout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onSignOutClicked();
			}
		});
		
		// Only mButton is looked up with a null check here. The later setVisibility calls use it
		// without one.
		mButton = (Button)view.findViewById(R.id.button);
		if (mButton != null) {
			mButton.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View view) {
					onBtnClicked();
				}
			});
		}
	}
	
	private void setupWidgets() {
		
		// Skips all work if the fragment is detached, such as when the back proxy fires after the
		// fragment has left its activity.
		if (isAdded()) {
			
			setupAppetizeUIProxies();
			
			if (AppetizeManager.Instance.isLoggedIn(CoreApplication.getInstance())) {			
				
				// The widgets stay hidden until the asynchronous card check reports back, so the
				// wrong variant is never shown in between.
				hideAllWidgets();
				
				AppetizeManager.Instance.userHasCCOnFile(CoreApplication.getInstance(), new OperationListener() {

					@Override
					public void onOperationComplete(int errorCode, String errorMsg) {
						
						// The result can arrive after the fragment is detached, and getResources
						// in enableWidgetsByCCStatus needs an attached fragment.
						if (isAdded()) {
							// Only error code 0 counts as a card on file. Every other code shows
							// the signed-out variant.
							enableWidgetsByCCStatus(errorCode == 0);							
						}
					}
				});
			} else {
				enableWidgetsByCCStatus(false);						
			}
		}
		
	}
	
	/**
	 * Each text view is hidden when its chosen string resource is empty, so a build can drop any
	 * line by leaving its string blank.
	 */
	private void enableWidgetsByCCStatus(final boolean hasCConFile) {	
			
		String text = 
				getResources().getString(hasCConFile ? R.string.my_wallet_signed_in_status : R.string.my_wallet_signed_out_status);
		WidgetHelper.setSafeText(mTvStatus, text);
		mTvStatus.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		
		text =
				getResources().getString(hasCConFile ? R.string.my_wallet_signed_in_instruction : R.string.my_wallet_signed_out_instruction);
		WidgetHelper.setSafeText(mTvInstructions, text);
		mTvInstructions.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		
		text = 
				getResources().getString(hasCConFile ? R.string.my_wallets_signed_in_restaurants_header : R.string.my_wallets_signed_out_restaurants_header);
		WidgetHelper.setSafeText(mTvListHeader, text);
		mTvListHeader.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		
		text =
				getResources().getString(hasCConFile ? R.string.my_wallets_signed_in_restaurants_footers : R.string.my_wallets_signed_out_restaurants_footers);
		WidgetHelper.setSafeText(mTvListFooter, text);
		mTvListFooter.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);		
		
		mTvEditCard.setVisibility(hasCConFile ? View.VISIBLE : View.GONE);
		mTvSignout.setVisibility(hasCConFile ? View.VISIBLE : View.GONE);
		
		// The enter-card button and the edit or sign-out links are mutually exclusive: exactly one
		// group is visible.
		mButton.setVisibility(hasCConFile ? View.GONE : View.VISIBLE);
	}
	
	private void hideAllWidgets() {
		
		// Only the status and instruction texts are cleared. The list header and footer keep their
		// previous text and visibility.
		WidgetHelper.setSafeText(mTvStatus, "");
		WidgetHelper.setSafeText(mTvInstructions, "");	
		
		mTvEditCard.setVisibility(View.GONE);
		mTvSignout.setVisibility(View.GONE);
		
		mButton.setVisibility(View.GONE);
	}
	
	private void setupAppetizeUIProxies() {
		
		// The menu proxy is cleared here, but onDestroy resets only the other two proxies.
		EditPaymentProfileActivity.menuProxy = null;
		
		EditPaymentProfileActivity.actionBarProxy = new AppetizeActionBarProxy();
		
		EditPaymentProfileActivity.onBackProxy = new AppetizeOnBackPressProxy();
	}
	
	private void onEditCardClicked() {
		
		if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
			AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_MY_WALLET_EDIT_CARD);

		}
		
		launchCCActivity();
	}
	
	private void onSignOutClicked() {
		
		// A confirmation dialog shows the outcome, with the success string on code 0 or the
		// returned error message otherwise. The follow-up work runs when the dialog is dismissed,
		// whichever button was used.
		AuthManager.Instance.logoutUser(new OperationListener() {

			@Override
			public void onOperationComplete(final int errorCode, final String errorMsg) {
				
				if (!isAdded()) {
					return;
				}
				
				String message = 
						errorCode == 0 ? 
								getResources().getString(R.string.sign_out_success_msg) : errorMsg;
				
				ErrorDialog errorDlg = new ErrorDialog(getActivity(), new ErrorDialog.ErrorDialogListener() {
					
					@Override
					public void onDismissed(ErrorDialog.ErrorDialogButton buttonClicked) {
						
						if (errorCode == 0) {
							
							if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {				
								Map<AnalyticsEventProperty, String> map = new HashMap<>();
								map.put(AnalyticsEventProperty.result, "success");
								
								AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_MY_WALLET_SIGNOUT, map);
							}
							
							// If the Appetize logout fails, the failure is logged and recorded
							// under the profile sign-out event, and the app-level logout still
							// continues.
							if(!AppetizeManager.Instance.logoutuserFromAppetize(CoreApplication.getInstance())){
								
								Logger.d("Error logging out from Appetize");
								
								// Record the Appetize logout failure
								if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {				
							        Map<AnalyticsEventProperty, String> map = new HashMap<>();
							        map.put(AnalyticsEventProperty.result, "fail");
							        map.put(AnalyticsEventProperty.msg, "Appetize logout failure");
							         
									AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_PROFILE_SIGNOUT, map);
								} 
							}
							
							((BaseActivity)getActivity()).handleUserLogout();
							
						} else {
							if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {				
								Map<AnalyticsEventProperty, String> map = new HashMap<>();
								map.put(AnalyticsEventProperty.result, "fail");
								map.put(AnalyticsEventProperty.msg, errorMsg);
								
								AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_MY_WALLET_SIGNOUT, map);
							}
						}
					}
				});
				
				errorDlg.setValues(R.string.Sign_Out, message);
				
				errorDlg.show();
			}
			
		});
	}
	
	private void onBtnClicked() {
		
		if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
			AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_MY_WALLET_ENTER_CARD);

		}
		
		// A signed-in user goes straight to card editing. Otherwise the user is asked to sign in
		// first.
		if (AppetizeManager.Instance.isLoggedIn(CoreApplication.getInstance())) {		
			
			launchCCActivity();			
		} else {
			
			final ErrorDialog errDialog = new ErrorDialog(getActivity(), new ErrorDialog.ErrorDialogListener() {
				
				@Override
				public void onDismissed(final ErrorDialog.ErrorDialogButton buttonClicked) {
					// Only the positive button triggers sign-in. The broadcast carries the
					// card-editing intent under "nextintent".
					if (buttonClicked == ErrorDialog.ErrorDialogButton.Positive) {
						Intent intent = new Intent(AuthManager.ACTION_FORCE_AUTH);
						intent.putExtra("nextintent", getCCActivityIntent());
						CoreApplication.getInstance().localBroadcast(intent);
					}
				}
			});
			
			errDialog.setValues(R.string.Sign_In, R.string.my_wallet_sign_in_prompt_text, R.string.Sign_In, R.string.cancel);
			
			errDialog.show();			
		}
	}
	
	private void launchCCActivity() {
		if (isAdded()) {
			startActivity(getCCActivityIntent());
		}
	}
	
	private Intent getCCActivityIntent() {
		
		Intent intent = new Intent(getActivity(), EditPaymentProfileActivity.class);
		// Opens the payment profile editor outside a checkout flow.
		intent.putExtra("checkout", false);
		
		return intent;
	}
	
	/**
	 * Joins the non-empty names with a newline after each one, so {"A", "", "B"} gives "A\nB\n".
	 * It returns an empty string when the fragment is not added or the array is empty.
	 */
	private String getRestaurantList() {
		
		StringBuilder builder = new StringBuilder();
		
		String[] arList = null;
		
		if (isAdded()) {
			arList = getResources().getStringArray(R.array.my_wallet_restaurants);
		}
		
		if (arList != null && arList.length > 0) {
			for(String name : arList) {
				if (!TextUtils.isEmpty(name)) {
					builder.append(name);
					builder.append("\n");
				}
			}
		}
		return builder.toString();
	}
	
	private class AppetizeOnBackPressProxy implements OnBackPressProxy {

		private static final long serialVersionUID = 1L;

		@Override
		public void onBackPress(Activity activity) {
			// Returning from the card editor reruns the whole card check, so adding or removing a
			// card is reflected on this screen.
			setupWidgets();
		}
	}
	
	private class AppetizeActionBarProxy implements ActionBarProxy {


        public void setupActionBar(ActionBarSettings actionbar) {
        	
        	// The proxy is static on EditPaymentProfileActivity and may be called after this
        	// fragment detaches, when getResources would fail, so it then leaves the action bar
        	// untouched.
        	if (isAdded()) {
        		
        		actionbar.setActionBarTitleFontFromAssets(getResources().getString(R.string.appetize_action_bar_font_name));
        		
        		TypedValue outValue = new TypedValue();
    			// The font size is read from a dimension resource as a raw float, resolving
    			// references, and passed directly to the action bar.
    			getResources().getValue(R.dimen.appetize_action_bar_font_size, outValue, true);
    			float fontSize = outValue.getFloat();
        		
        		actionbar.setActionBarTitleFontSize(fontSize);
        		
        	}
        }
    }
}
