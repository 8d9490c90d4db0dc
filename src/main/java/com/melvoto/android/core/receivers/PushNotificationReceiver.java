package com.melvoto.android.core.receivers;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.util.Logger;
import com.urbanairship.push.BaseIntentReceiver;
import com.urbanairship.push.PushMessage;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.analytics.AnalyticsEventProperty;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.AnalyticsManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Intent receiver for push notification service.
 */
public class PushNotificationReceiver extends BaseIntentReceiver {

    private static String mLogTag = "PUSH_NOTIFICATION_RECEIVER";

    /**
     * This member var is used to cache the last notification ID so it can be deleted at a later point. 
     */
    static int mLastNotificationID = -1;
    
    
    /**
     * Called when a channel is successfully registered with Urban Airship.
     */
    @Override
    protected void onChannelRegistrationSucceeded(Context context, String channelId) {
        Logger.d(mLogTag, "Channel registration updated. Channel Id:" + channelId);
    }

    /**
     * Called when a channel fails to register with Urban Airship.
     */
    @Override
    protected void onChannelRegistrationFailed(Context context) {
        Logger.d(mLogTag, "Channel registration failed.");
    }

    /**
     * Called when a push notification has been received.
     * 
     * @param context The application context.
     * @param message The push message.
     * @param notificationId The ID of the generated notification.
     */
    @Override
    protected void onPushReceived(Context context, PushMessage message, int notificationId) {
        Logger.d(mLogTag, "Received push notification. Alert: " + message.getAlert() + ". Notification ID: "
                + notificationId);
        
        // Config key 1010 toggles analytics recording
        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
        	Map<AnalyticsEventProperty, String> analyticsProps = new HashMap<AnalyticsEventProperty, String>();
            analyticsProps.put(AnalyticsEventProperty.action, "RECEIVE");
            analyticsProps.put(AnalyticsEventProperty.msg, message.getAlert());
            AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_PUSH_NOTIFICATIONS_RECEIVED, analyticsProps);
        }

        // Must run before the new ID is cached: handlePushMessage cancels the cached notification,
        // and swapping these lines would cancel the one just posted.
        handlePushMessage(context, message, false);
        mLastNotificationID = notificationId;
    }

    @Override
    protected void onBackgroundPushReceived(Context context, PushMessage message) {
        Logger.d(mLogTag, "Received background push message: " + message);
        // Background pushes go through the same handling, so they also clear the last shown
        // notification, but they never cache a new ID.
        handlePushMessage(context, message, true);
    }

    /**
     * Called when the push notification is opened.
     * 
     * @param context The application context.
     * @param message The push message.
     * @param notificationId The ID of the generated notification.
     * @return always <code>false</code>.
     */
    @Override
    protected boolean onNotificationOpened(Context context, PushMessage message, int notificationId) {
        Logger.d(mLogTag, "User clicked notification. Alert: " + message.getAlert());

        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
        	Map<AnalyticsEventProperty, String> analyticsProps = new HashMap<AnalyticsEventProperty, String>();
            analyticsProps.put(AnalyticsEventProperty.action, "OPEN");
            analyticsProps.put(AnalyticsEventProperty.msg, message.getAlert());
            AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_PUSH_NOTIFICATIONS_OPENED, analyticsProps);
        }

        // Pass the push message on to the application
        CoreApplication.getInstance().onPushMessage(message);
        // Returning false leaves any further open handling to the push library.
        return false;
    }

    /**
     * Called when the notification action is opened.
     * 
     * @param context The application context.
     * @param message The push message.
     * @param notificationId The ID of the generated notification.
     * @param buttonId The identifier of the notification action button.
     * @return always <code>false</code>.
     */
    @Override
    protected boolean onNotificationActionOpened(Context context, PushMessage message, int notificationId,
            String buttonId, boolean isForeground) {
        Logger.d(mLogTag, "User clicked notification button. Button ID: " + buttonId + " Alert: "
                + message.getAlert());

        return false;
    }

    /**
     * Called when a notification is dismissed.
     * 
     * @param context The application context.
     * @param message The push message.
     * @param notificationId The ID of the generated notification.
     */
    @Override
    protected void onNotificationDismissed(Context context, PushMessage message, int notificationId) {
        Logger.d(mLogTag, "Notification dismissed. Alert: " + message.getAlert() + ". Notification ID: " + notificationId);
    }

    
    //*******************************************************************/
    //** Handle Push Message Methods
    //*******************************************************************/
    private void handlePushMessage(Context context, PushMessage message, boolean isSilentPush) {

        // -1 means no notification ID is cached.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clear the last push message
        if (mLastNotificationID != -1) {
            // The ID is reset to -1 on success and on failure, so a cancel that failed is not
            // retried on the next push.
            try {
                nm.cancel(mLastNotificationID);
                mLastNotificationID = -1;
            } catch (Exception e) {
                // This logs before the reset, so it reports the ID that failed to cancel.
                Logger.d(mLogTag, String.format("Error deleting last push message: id:%d", mLastNotificationID));
                Logger.logException(mLogTag, e);
                mLastNotificationID = -1;
            }
        }
        
        // Read the push bundle values
        Bundle pushBundle = message.getPushBundle();
        // Bundle lookups return null for a missing string and false for a missing boolean, so
        // absent keys are logged as "NULL" and "false".
        String itemId = pushBundle.getString("id");
        String modelDefId = pushBundle.getString("modelDefinitionID");      // The ID of the model definition that fired this push message.
        // This flag comes from the payload. isSilentPush only records which callback delivered the
        // message, and the two can differ.
        boolean isSilent = pushBundle.getBoolean("isSilent");
        
        Logger.d(mLogTag, String.format("Received push message: id:%s, modelDefId:%s, isSilent:%s, isBackgroundPush:%s", 
                                        (itemId == null) ? "NULL" : itemId,
                                        (modelDefId == null) ? "NULL" : modelDefId,
                                        isSilent, isSilentPush));
    }

}
