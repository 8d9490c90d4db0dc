/*
 * Hosts the reward-redemption screen: it reads a Reward parcelable from the launching intent under
 * "parceldata". If there is no reward, it shows an error dialog that closes the activity;
 * otherwise it adds a RewardRedeemFragment, which reports back through onRewardRedeemed. On that
 * callback it finishes when the error code is 0 and, if config allows analytics, records a success
 * event or a failure event carrying the message. A granted permission for request code 0 opens the
 * QR scanner through the hosted fragment.
 */
package com.symenix.android.sports.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.util.Logger;
import com.symenix.android.sports.R;
import com.symenix.android.sports.fragment.RewardRedeemFragment;
import com.melvoto.android.core.activity.BaseActivity;
import com.melvoto.android.core.activity.ErrorDialog;
import com.melvoto.android.core.activity.QRScannerActivity;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.analytics.AnalyticsEventProperty;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.sal.rewards.Account;
import com.melvoto.android.core.sal.rewards.Reward;

import java.util.HashMap;
import java.util.Map;

public class RewardRedeemActivity extends BaseActivity implements RewardRedeemFragment.RedeemRewardListener
{
    /**
     * Set in onCreate; it stays null when the extra is absent or cannot be read, and null selects
     * the error-dialog path.
     */
    Reward reward;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reward_redeem);

        Intent intent = getIntent();

        reward = null;

        // Any exception from reading the extra is logged and treated like a missing reward, so
        // control still reaches the null check below.
        try
        {
            reward = (Reward) intent.getParcelableExtra("parceldata");
        } catch (Exception ex)
        {
            Logger.e("Error getting reward parcelable from the activity intent.");
        }

        if (reward == null)
        {
            // The listener finishes the activity whichever button dismissed the dialog, so the
            // screen never stays open without a reward.
            ErrorDialog errorDlg = new ErrorDialog( this, new ErrorDialog.ErrorDialogListener()
                            {
                                @Override
                                public void onDismissed(ErrorDialog.ErrorDialogButton buttonClicked)
                                {
                                    RewardRedeemActivity.this.finish();
                                }
                            });

            errorDlg.setValues(
                    R.string.reward_info_load_error_title,
                    R.string.reward_info_load_error_msg);

            errorDlg.show();
        }
        else
        {
            // Only on a fresh start: after recreation the fragment manager restores the earlier
            // fragment, and adding another would put two fragments in the container.
            if (savedInstanceState == null)
            {
                RewardRedeemFragment fragment = new RewardRedeemFragment(this);
                // The fragment gets the whole extras bundle, including the "parceldata" entry, not
                // the object parsed above.
                fragment.setArguments(getIntent().getExtras());

                getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragmentContainter, fragment)
                    .commit();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The view event is recorded on every resume, not only the first display, and only when
        // the config flag enables analytics.
        if( Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported) ) {
            AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_REWARDS_VIEW);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRewardRedeemed(int appError, String errorMsg, Account accountInfo)
    {
        // Zero counts as success; any other code leaves the activity open.
        if (appError == 0)
        {
            finish();
        }

        // finish() only schedules the close, so the analytics below still run after a successful
        // redemption.
        if( Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported) )
        {
            if( appError == 0 )
            {
                AnalyticsManager.Instance.recordEvent( AnalyticsEvent.ACTION_MY_REWARDS_REWARD_REDEEM_SUCCESS );
            }
            else
            {
                // On failure, errorMsg is stored under the msg property exactly as received, even
                // if it is null, which HashMap accepts.
                Map<AnalyticsEventProperty, String> eventProps = new HashMap<>();
                eventProps.put(AnalyticsEventProperty.msg, errorMsg);
                AnalyticsManager.Instance.recordEvent( AnalyticsEvent.ACTION_MY_REWARDS_REWARD_REDEEM_FAIL, eventProps );
            }
        }
    }

    private void onScanClicked()
    {

        // The scanner opens only for a positive reward id. It is started with request code 1 from
        // the fragment, which reads the scanned code.
        if (reward.getRewardId() > 0)
        {
            Intent intent = new Intent(this, QRScannerActivity.class);
            getSupportFragmentManager().findFragmentById(R.id.fragmentContainter).startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            // Only the first grant result is checked, and request codes other than 0 are ignored.
            case 0:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    onScanClicked();
                break;
        }
    }

}
