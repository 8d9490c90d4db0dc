/*
 * Stand-in for Urban Airship's BaseIntentReceiver (push notification SDK). Not the maker's code.
 * A BroadcastReceiver that turns the push service's broadcasts into calls of the subclass's methods.
 * The app's subclass must be declared in the manifest with an intent filter for these actions
 * (PushManager sends them to the app's own package):
 *   "com.urbanairship.push.CHANNEL_UPDATED" - extra EXTRA_CHANNEL_ID; onChannelRegistrationSucceeded,
 *                                             or onChannelRegistrationFailed when the extra is empty.
 *   "com.urbanairship.push.RECEIVED"        - push extras; onPushReceived when EXTRA_NOTIFICATION_ID
 *                                             is there (a notification was posted), otherwise
 *                                             onBackgroundPushReceived.
 *   "com.urbanairship.push.OPENED"          - push extras + EXTRA_NOTIFICATION_ID; onNotificationOpened,
 *                                             or onNotificationActionOpened when EXTRA_BUTTON_ID is
 *                                             there. When that answers false (and the button is a
 *                                             foreground one), the app's launcher activity is started
 *                                             with action "com.urbanairship.push.OPENED" and the push
 *                                             extras.
 *   "com.urbanairship.push.DISMISSED"       - push extras + EXTRA_NOTIFICATION_ID; onNotificationDismissed.
 */
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public abstract class BaseIntentReceiver extends BroadcastReceiver
{
    public static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.push.CHANNEL_UPDATED";
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
    public static final String ACTION_NOTIFICATION_DISMISSED = "com.urbanairship.push.DISMISSED";

    public static final String EXTRA_CHANNEL_ID = "com.urbanairship.push.CHANNEL_ID";
    public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";
    public static final String EXTRA_BUTTON_ID = "com.urbanairship.push.BUTTON_ID";
    public static final String EXTRA_BUTTON_FOREGROUND = "com.urbanairship.push.BUTTON_FOREGROUND";

    @Override
    public void onReceive(Context pContext, Intent pIntent)
    {
        String action = pIntent.getAction();
        if (action == null)
        {
            return;
        }

        if (ACTION_CHANNEL_UPDATED.equals(action))
        {
            String channelId = pIntent.getStringExtra(EXTRA_CHANNEL_ID);
            if (TextUtils.isEmpty(channelId))
            {
                onChannelRegistrationFailed(pContext);
            }
            else
            {
                onChannelRegistrationSucceeded(pContext, channelId);
            }
            return;
        }

        // The push payload is the intent's extras without the service's own keys.
        Bundle extras = (pIntent.getExtras() == null) ? new Bundle() : new Bundle(pIntent.getExtras());
        int notificationId = extras.getInt(EXTRA_NOTIFICATION_ID, -1);
        String buttonId = extras.getString(EXTRA_BUTTON_ID);
        boolean foreground = extras.getBoolean(EXTRA_BUTTON_FOREGROUND, true);
        extras.remove(EXTRA_NOTIFICATION_ID);
        extras.remove(EXTRA_BUTTON_ID);
        extras.remove(EXTRA_BUTTON_FOREGROUND);
        PushMessage message = new PushMessage(extras);

        if (ACTION_PUSH_RECEIVED.equals(action))
        {
            if (notificationId == -1)
            {
                onBackgroundPushReceived(pContext, message);
            }
            else
            {
                onPushReceived(pContext, message, notificationId);
            }
        }
        else if (ACTION_NOTIFICATION_OPENED.equals(action))
        {
            boolean handled = (buttonId == null)
                    ? onNotificationOpened(pContext, message, notificationId)
                    : onNotificationActionOpened(pContext, message, notificationId, buttonId, foreground);
            if (!handled && foreground)
            {
                Intent launch = pContext.getPackageManager().getLaunchIntentForPackage(pContext.getPackageName());
                if (launch != null)
                {
                    launch.setAction(ACTION_NOTIFICATION_OPENED);
                    launch.putExtras(extras);
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    pContext.startActivity(launch);
                }
            }
        }
        else if (ACTION_NOTIFICATION_DISMISSED.equals(action))
        {
            onNotificationDismissed(pContext, message, notificationId);
        }
    }

    protected abstract void onChannelRegistrationSucceeded(Context pContext, String pChannelId);

    protected abstract void onChannelRegistrationFailed(Context pContext);

    protected abstract void onPushReceived(Context pContext, PushMessage pMessage, int pNotificationId);

    protected abstract void onBackgroundPushReceived(Context pContext, PushMessage pMessage);

    /** @return true when the app handled the open itself; false lets the launcher activity start. */
    protected abstract boolean onNotificationOpened(Context pContext, PushMessage pMessage, int pNotificationId);

    /** @return true when the app handled the action itself; false lets the launcher activity start. */
    protected abstract boolean onNotificationActionOpened(Context pContext, PushMessage pMessage, int pNotificationId,
            String pButtonId, boolean pIsForeground);

    protected abstract void onNotificationDismissed(Context pContext, PushMessage pMessage, int pNotificationId);
}
