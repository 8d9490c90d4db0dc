/*
 * Turns new-message broadcasts into a single status-bar notification that opens InboxActivity.
 * onReceive filters by action, handleNewMessageCounts stores the latest subject and guid in static
 * fields and adds the reported count to a running total, and showNotification builds the
 * notification from those statics. All static state is guarded by notificationLock; Java monitors
 * are reentrant, so showNotification can take the lock while handleNewMessageCounts already holds
 * it. Counts keep adding up across broadcasts until removeNotification clears them and cancels the
 * notification.
 */
package com.melvoto.android.core.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.InboxActivity;

/**
 * Broadcast receiver for new message notifications.
 */
public class ZdaBroadcastReceiver extends BroadcastReceiver {

    private static final String MESSAGE_COUNTS_ACTION = "com.zoscomm.zda.NEW_MESSAGES_AVAILABLE";
    /**
     * Fixed ID, so each notify call replaces the shown notification instead of adding another, and
     * removeNotification can cancel it.
     */
    private static final int NOTIFICATION_ID = 1;
    
    /**
     * Static so the total survives across broadcasts; only removeNotification sets it back to
     * zero.
     */
    private static int totalNewMessageCount = 0;
    private static String messageGuid = null;
    private static String messageSubject = null;
    /**
     * Single monitor shared by the receive path and removeNotification, so the count, guid and
     * subject are read and written together.
     */
    private static Object notificationLock = new Object();

    private final String mLogTag = "ZDA_RECEIVER";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals(MESSAGE_COUNTS_ACTION)) {
            Logger.d(mLogTag, "Received push notification to indicate new message(s) in Inbox!");
            handleNewMessageCounts(context, intent);
        }
    }

    /**
     * Stores the latest message details from the intent and shows a notification if there are new messages.
     * 
     * @param intent The broadcast intent carrying the subject, guid and new message count.
     */
    private void handleNewMessageCounts(final Context context, final Intent intent) {
        synchronized(notificationLock) {
            // Always make sure to set the last message.
            messageSubject = intent.getStringExtra("subject");
            // Subject and guid are overwritten even when the count is zero, so the next shown
            // notification uses the newest details; either is null when the extra is absent.
            messageGuid = intent.getStringExtra("guid");
            // A missing extra defaults to 0, which skips the notification below.
            int newMessageCount = intent.getIntExtra("newCount", 0);

            Logger.d(mLogTag, String.format("Processing new push notification. Title:%s, GUID:%s. New Message count:%d", 
                        (messageSubject == null) ? "NULL" : messageSubject, (messageGuid == null) ? "NULL" : messageGuid, newMessageCount));

            // Show the notification if new messages were returned.
            if (newMessageCount > 0) {
                // Example: broadcasts with counts 2 then 3 give a total of 5 before any
                // removeNotification call.
                totalNewMessageCount += newMessageCount;

                if (totalNewMessageCount > 1) {
                }
                // Show the notification
                showNotification(context);
            }
        }
    }

    private static void showNotification(Context context) {
        synchronized(notificationLock) {
            // Prepare intent which is triggered if the
            // notification is selected
            Intent displayIntent = new Intent(context, InboxActivity.class);
            displayIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The activity always receives a count of at least 1.
            displayIntent.putExtra("message_count", (totalNewMessageCount > 0) ? totalNewMessageCount : 1);
            
            if (messageGuid != null) {
                displayIntent.putExtra("guid", messageGuid);
            }

            // Create a pending intent
            PendingIntent launchIntent = PendingIntent.getActivity(context, 0, displayIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Resources res = context.getResources();

            String title = res.getString(R.string.app_name);
            
            if (totalNewMessageCount > 1) {
                // Example: a total of 3 gives the app name followed by " (3)"; a total of 1 leaves
                // the plain app name.
                title = title + " (" + totalNewMessageCount + ")";
            }

            String content = messageSubject;

            if (content == null) {
                // Example: with no subject and a total of 3 the text reads "You have 3 new
                // message(s)".
                content = "You have " + totalNewMessageCount + " new message(s)";
            }
            

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            
            final Notification notification;
            // Devices below Lollipop use the app icon; Lollipop and above use a dedicated icon and color
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                notification = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentIntent(launchIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();
            }
            else {
                notification = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.notification_v21)
                .setContentIntent(launchIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setColor(context.getResources().getColor(R.color.notification_icon_bg_color))
                .build();
            }
            
            // Posting under the same ID updates the visible notification in place.
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }
    
    /**
     * This method removes the notification from the interface. It also resets all the transient values.
     */
    public static void removeNotification(final Context context) {
        synchronized(notificationLock) {
            // Clearing under the lock means the next broadcast starts counting from zero with no
            // stale subject or guid.
            totalNewMessageCount = 0;
            messageGuid = null;
            messageSubject = null;
            
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

}
