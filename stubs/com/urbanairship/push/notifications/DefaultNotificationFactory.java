/*
 * Stand-in for Urban Airship's DefaultNotificationFactory (push notification SDK). Not the maker's
 * code: builds the notification shown for a push with an alert - the app's label as title, the
 * alert as text, the small icon and accent color it is given; opening it broadcasts
 * "com.urbanairship.push.OPENED" and clearing it "com.urbanairship.push.DISMISSED" to the app's
 * package (see BaseIntentReceiver).
 */
package com.urbanairship.push.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.urbanairship.push.BaseIntentReceiver;
import com.urbanairship.push.PushMessage;

public class DefaultNotificationFactory
{
    private static final String CHANNEL_ID = "com.urbanairship.default";

    private final Context mContext;
    private int mSmallIconId;
    private int mColor = Notification.COLOR_DEFAULT;

    public DefaultNotificationFactory(Context pContext)
    {
        mContext = pContext.getApplicationContext();
        mSmallIconId = mContext.getApplicationInfo().icon;
    }

    public void setSmallIconId(int pSmallIconId)
    {
        mSmallIconId = pSmallIconId;
    }

    public void setColor(int pColor)
    {
        mColor = pColor;
    }

    /**
     * @return the notification for the message, or null when it has no alert.
     */
    public Notification createNotification(PushMessage pMessage, int pNotificationId)
    {
        if (pMessage.getAlert() == null)
        {
            return null;
        }

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26)
        {
            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(mContext, CHANNEL_ID);
        }
        else
        {
            builder = new Notification.Builder(mContext);
        }

        builder.setContentTitle(mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()))
                .setContentText(pMessage.getAlert())
                .setSmallIcon(mSmallIconId != 0 ? mSmallIconId : android.R.drawable.stat_notify_chat)
                .setAutoCancel(true)
                .setContentIntent(broadcast(BaseIntentReceiver.ACTION_NOTIFICATION_OPENED, pMessage, pNotificationId))
                .setDeleteIntent(broadcast(BaseIntentReceiver.ACTION_NOTIFICATION_DISMISSED, pMessage, pNotificationId));
        if (Build.VERSION.SDK_INT >= 21)
        {
            builder.setColor(mColor);
        }
        return builder.build();
    }

    private PendingIntent broadcast(String pAction, PushMessage pMessage, int pNotificationId)
    {
        Intent intent = new Intent(pAction)
                .setPackage(mContext.getPackageName())
                .putExtras(pMessage.getPushBundle())
                .putExtra(BaseIntentReceiver.EXTRA_NOTIFICATION_ID, pNotificationId);
        int requestCode = pNotificationId * 2 + (BaseIntentReceiver.ACTION_NOTIFICATION_OPENED.equals(pAction) ? 0 : 1);
        return PendingIntent.getBroadcast(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
