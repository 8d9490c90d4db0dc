/*
 * Shows a web inbox fragment inside the left-nav layout, after making sure the app is initialized
 * and geo location is enabled. If geo location is off, a chain of two dialogs asks first for
 * location and then for push notifications, and the inbox loads only after the second dialog is
 * dismissed; declining location finishes the activity instead. The inbox fragment reports load
 * results and message counts through listener callbacks, which post messages to mHandler so the
 * progress widget and count label are updated from the handler's thread. A "guid" intent extra
 * opens that single message instead of the list.
 */
package com.melvoto.android.core.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.customviews.ProgressWidget;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.GeoManager;
import com.melvoto.android.core.bll.PushNotificationManager;
import com.melvoto.android.core.receivers.ZdaBroadcastReceiver;
import com.zoscomm.zda.client.WebInboxEventListener;
import com.zoscomm.zda.client.WebInboxFragment;

import java.lang.ref.WeakReference;

/**
 * Displays the inbox.
 */
public class InboxActivity extends Activity implements WebInboxEventListener {
    /**
     * Values for Message.what, sent from the inbox callbacks to mHandler and dispatched in
     * WeakHandler.handleMessage.
     */
    private static final int MSG_INBOX_LOAD_SUCCESSFUL = 1;
    private static final int MSG_INBOX_LOAD_FAILED = 2;
    private static final int MSG_UPDATE_SUMMARY = 3;
    public static final int UNREAD_COUNT = 4;

    /**
     * Assigned in initWebInbox, so it stays null until load() has run.
     */
    private WebInboxFragment mWebInbox;
    /**
     * Created in initLoadingAnimation and hidden by the handler once the inbox reports success or
     * failure.
     */
    private ProgressWidget mProgress;
    private final String mLogTag = "INBOX_ACTIVITY";
    /**
     * Shows the "Messages:total(unread)" summary, and is visible only when the intent carries no
     * "guid" extra.
     */
    private TextView mTextViewMessageCount;


    /**
     * Overridden methods - Activity
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize if need be.
        if (!CoreApplication.getInstance().isInitialized()) {
            // Try to init
            CoreApplication.getInstance().initialize();

            // Did initialization fail?
            if (!CoreApplication.getInstance().isInitialized()) {
                // Initialization failed even after a retry, so the error is shown and the activity
                // closes; the return skips view setup and loading.
                Toast t = Toast.makeText(this, CoreApplication.getInstance().getInitError(), Toast.LENGTH_LONG);
                t.show();
                finish();
                return;
            }
        }

        // Setup views.
        setContentView(R.layout.left_nav_menu);
        // The inbox body is inflated into the left-nav layout's stub, and rlInbox and
        // tvMessageCount exist only after this, so it must happen before load().
        ViewStub stub = (ViewStub) findViewById(R.id.stubactivitybody);
        stub.setLayoutResource(R.layout.activity_inbox);
        stub.inflate();

        // Is geo location already enabled?
        if (GeoManager.Instance.isEnabled()) {
            // Geo location is already on, so the inbox loads at once with no permission dialogs.
            load();
        } else {
            // load() will run later, from the push-notification dialog, once the user accepts
            // location.
            requestGeoLocationPermissions();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Log event.
        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
            // Recorded on every resume, not only on first creation.
            AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_INBOX);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Let the left nav fragment handle the event.
        Fragment navFrag = getFragmentManager().findFragmentById(R.id.leftnavemenu);
        // When the nav fragment exists it receives the item and control still falls through to
        // super; the home-up branch runs only without it.
        if (navFrag != null) {
            navFrag.onOptionsItemSelected(item);
        } else if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void inboxFailedToLoad() {
        Logger.e(mLogTag, "Inbox failed to load.");
        // Handled through mHandler rather than directly, so the view changes happen in
        // handleMessage.
        Message msg = new Message();
        msg.what = MSG_INBOX_LOAD_FAILED;
        mHandler.sendMessage(msg);

    }

    @Override
    public void inboxLoaded() {
        Logger.d(mLogTag, "Inbox loaded successfully.");
        Message msg = new Message();
        msg.what = MSG_INBOX_LOAD_SUCCESSFUL;
        mHandler.sendMessage(msg);
    }

    @Override
    public void messageCountsUpdated(int totalMessages, int unreadMessages) {
        Logger.d(mLogTag, String.format("Inbox message count updated. Total Message:%d Unread:%d.", totalMessages, unreadMessages));
        // For example, 12 total and 3 unread with a Messages string of "Messages" gives
        // "Messages:12(3)".
        String summary = String.format("%s:%d(%d)", getString(R.string.Messages), totalMessages, unreadMessages);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_SUMMARY, summary));
        // unreadMessages is autoboxed to an Integer and carried as msg.obj.
        mHandler.sendMessage(mHandler.obtainMessage(UNREAD_COUNT, unreadMessages));
    }

    /**
     * Private methods.
     */

    private void load() {
        // The progress widget is shown before the inbox starts loading, so the load callbacks
        // always have a widget to hide.
        initLoadingAnimation();
        initWebInbox();
        clearNotification();
    }

    private void initLoadingAnimation() {
        mProgress = new ProgressWidget();
        // Attaches the progress overlay to rlInbox, which comes from the layout inflated in
        // onCreate.
        mProgress.loadWidget(this, findViewById(R.id.rlInbox));
        mProgress.setStatus(R.string.inbox_initializing_message);
        mProgress.showProgress(true);
    }

    private void initWebInbox() {
        // Setup the web inbox view.
        mWebInbox = (WebInboxFragment) getFragmentManager().findFragmentById(R.id.webinbox);

        Logger.d(mLogTag, "Initializing Web Inbox...");
        // Passing this as the listener wires inboxLoaded, inboxFailedToLoad and
        // messageCountsUpdated back to this activity.
        mWebInbox.initialize(GeoManager.Instance.getLemonSDKAPIKey(), GeoManager.Instance.getLemonSDKPassword(), getResources().getString(R.string.inbox_loading_message), getResources().getString(R.string.inbox_load_failure_message), this);

        // Determine if we should open a particular message. This will be passed in the intent.
        String messageGuid = getIntent().getStringExtra("guid");
        // A missing extra is logged as "NULL".
        Logger.d(mLogTag, String.format("Web Inbox Message GUID: %s", (messageGuid == null) ? "NULL" : messageGuid));
        mTextViewMessageCount = (TextView) findViewById(R.id.tvMessageCount);
        // Only a null extra keeps the count visible, so an empty string hides the label, yet
        // TextUtils.isEmpty below still treats that empty string as "no message" and shows the
        // full inbox.
        mTextViewMessageCount.setVisibility((messageGuid == null) ? View.VISIBLE : View.GONE);
        if (TextUtils.isEmpty(messageGuid)) {
            mWebInbox.displayInbox();
        } else {
            mWebInbox.displayMessage(messageGuid);
        }
    }

    private void clearNotification() {
        // Remove the inbox notification.
        ZdaBroadcastReceiver.removeNotification(this);
    }

    /**
     * @brief Asks the user for geo location permissions.
     */
    private void requestGeoLocationPermissions() {
        // The choice is recorded in analytics either way; accepting enables geo location and moves
        // on to the push dialog, and declining closes the activity.
        ErrorDialog errorDlg = new ErrorDialog(this, new ErrorDialog.ErrorDialogListener() {
            @Override
            public void onDismissed(ErrorDialog.ErrorDialogButton buttonClicked) {
                if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                    AnalyticsManager.Instance.recordEvent((buttonClicked == ErrorDialog.ErrorDialogButton.Positive ? AnalyticsEvent.ACTION_GEO_LOCATIONS_ACCEPTED : AnalyticsEvent.ACTION_GEO_LOCATIONS_DECLINED));
                }

                if (buttonClicked == ErrorDialog.ErrorDialogButton.Positive) {
                    // Enable geo location and request push notifications.
                    GeoManager.Instance.enable();
                    // The inbox is not loaded here; loading waits for the push dialog to be
                    // dismissed.
                    requestPushNotificationPermissions();
                } else {
                    // Declining location ends the activity without loading the inbox.
                    finish();
                }
            }
        });
        errorDlg.setValues(getString(R.string.geo_location_permissions_title), getString(R.string.geo_location_permissions_body), getString(R.string.geo_location_permissions_enable_button_text), getString(R.string.geo_location_permissions_cancel_button_text));
        // The body text is rendered as HTML.
        errorDlg.isHtml(true);
        errorDlg.show();
    }

    /**
     * @brief Asks the user for push notification permissions.
     */
    private void requestPushNotificationPermissions() {
        ErrorDialog errorDlg = new ErrorDialog(this, new ErrorDialog.ErrorDialogListener() {
            @Override
            public void onDismissed(ErrorDialog.ErrorDialogButton buttonClicked) {
                // Did the user allow push notifications?
                if (buttonClicked == ErrorDialog.ErrorDialogButton.Positive) {
                    // Tags are added only when the user allows push notifications, but load()
                    // below runs whichever button was pressed.
                    PushNotificationManager.Instance.addAllTags(InboxActivity.this);
                }

                if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                    AnalyticsManager.Instance.recordEvent((buttonClicked == ErrorDialog.ErrorDialogButton.Positive ? AnalyticsEvent.ACTION_PUSH_NOTIFICATIONS_ACCEPTED : AnalyticsEvent.ACTION_PUSH_NOTIFICATIONS_DECLINED));
                }

                // Location permissions were granted so refresh.
                load();
            }
        });
        // The title format string is filled in with the configured app name.
        errorDlg.setValues(String.format(getResources().getString(R.string.allow_push_notifications_title), Config.Instance.getConfigStrVal(ConfigValue.AppName)), getString(R.string.allow_push_notifications_text), getString(R.string.allow_push_notifications_allow_button_text), getString(R.string.allow_push_notifications_dont_allow_button_text));
        errorDlg.show();
    }

    /**
     * Handler for posting UI updates to the main thread.
     */

    WeakHandler mHandler = new WeakHandler(this);

    /**
     * Holds the activity through a WeakReference, so queued messages do not keep a destroyed
     * activity reachable.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<InboxActivity> weakActivity;

        public WeakHandler(InboxActivity activity) {
            weakActivity = new WeakReference<InboxActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the message is dropped.
            InboxActivity activity = weakActivity.get();
            if (activity != null) {
                // Any other code, including UNREAD_COUNT, matches no branch and is ignored.
                if (msg.what == MSG_UPDATE_SUMMARY) {
                    String summary = (String) msg.obj;
                    // The summary string built in messageCountsUpdated is carried in msg.obj.
                    activity.mTextViewMessageCount.setText(summary);
                } else if (msg.what == MSG_INBOX_LOAD_SUCCESSFUL) {
                    // Success only hides the overlay, leaving the fragment's content visible.
                    activity.mProgress.showProgress(false);
                } else if (msg.what == MSG_INBOX_LOAD_FAILED) {
                    // On failure the overlay is hidden, a short toast is shown and the activity
                    // finishes.
                    activity.mProgress.showProgress(false);
                    Toast.makeText(activity, R.string.inbox_load_failure_message, Toast.LENGTH_SHORT).show();
                    // Inbox failed to load so go back.
                    activity.finish();
                }
            }
        }
    }
}
