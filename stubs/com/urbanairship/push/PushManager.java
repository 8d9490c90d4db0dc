/*
 * Stand-in for Urban Airship's PushManager (push notification SDK). Not the maker's code. It keeps
 * the push-enabled and user-notifications-enabled flags, the tags and the channel id in the app's
 * shared preferences ("com.urbanairship.push"). Push is always available here. Enabling push the
 * first time makes a channel id and broadcasts "com.urbanairship.push.CHANNEL_UPDATED".
 *
 * No push server is here, so a run delivers a push with deliverPush(Bundle) and opens its
 * notification with openNotification(int); both broadcast to the app's package as described in
 * BaseIntentReceiver.
 */
package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.urbanairship.push.notifications.DefaultNotificationFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PushManager
{
    private static final String TAG = "UAPushManager";
    private static final String KEY_PUSH_ENABLED = "push_enabled";
    private static final String KEY_USER_NOTIFICATIONS_ENABLED = "user_notifications_enabled";
    private static final String KEY_TAGS = "tags";
    private static final String KEY_CHANNEL_ID = "channel_id";

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private DefaultNotificationFactory mNotificationFactory;
    private final Map<Integer, PushMessage> mPostedMessages = new HashMap<Integer, PushMessage>();
    private int mNextNotificationId = 1000;

    public PushManager(Context pContext)
    {
        mContext = pContext.getApplicationContext();
        mPrefs = mContext.getSharedPreferences("com.urbanairship.push", Context.MODE_PRIVATE);
        mNotificationFactory = new DefaultNotificationFactory(mContext);
    }

    public boolean isPushAvailable()
    {
        return true;
    }

    public boolean isPushEnabled()
    {
        return mPrefs.getBoolean(KEY_PUSH_ENABLED, false);
    }

    public void setPushEnabled(boolean pEnabled)
    {
        mPrefs.edit().putBoolean(KEY_PUSH_ENABLED, pEnabled).apply();
        if (pEnabled && getChannelId() == null)
        {
            String channelId = UUID.randomUUID().toString();
            mPrefs.edit().putString(KEY_CHANNEL_ID, channelId).apply();
            Log.i(TAG, "Channel registered: " + channelId);
            send(new Intent(BaseIntentReceiver.ACTION_CHANNEL_UPDATED).putExtra(BaseIntentReceiver.EXTRA_CHANNEL_ID, channelId));
        }
    }

    public boolean getUserNotificationsEnabled()
    {
        return mPrefs.getBoolean(KEY_USER_NOTIFICATIONS_ENABLED, false);
    }

    public void setUserNotificationsEnabled(boolean pEnabled)
    {
        mPrefs.edit().putBoolean(KEY_USER_NOTIFICATIONS_ENABLED, pEnabled).apply();
    }

    /** @return a copy of the tags (the caller may change it and hand it back to setTags). */
    public Set<String> getTags()
    {
        return new HashSet<String>(mPrefs.getStringSet(KEY_TAGS, new HashSet<String>()));
    }

    public void setTags(Set<String> pTags)
    {
        mPrefs.edit().putStringSet(KEY_TAGS, new HashSet<String>(pTags == null ? new HashSet<String>() : pTags)).apply();
        Log.d(TAG, "Tags set: " + pTags);
    }

    /** @return the channel id, or null before push was first enabled. */
    public String getChannelId()
    {
        return mPrefs.getString(KEY_CHANNEL_ID, null);
    }

    public void setNotificationFactory(DefaultNotificationFactory pFactory)
    {
        mNotificationFactory = pFactory;
    }

    /**
     * Run hook: a push arrives with the given payload (alert text under PushMessage.EXTRA_ALERT).
     * Nothing happens while push is disabled. With user notifications enabled and an alert, a
     * notification is posted and "com.urbanairship.push.RECEIVED" carries its id; otherwise the
     * broadcast carries no id (a background push).
     *
     * @return the id of the posted notification, or -1 when none was posted.
     */
    public synchronized int deliverPush(Bundle pPushBundle)
    {
        if (!isPushEnabled())
        {
            Log.d(TAG, "Push disabled; push dropped.");
            return -1;
        }
        PushMessage message = new PushMessage(pPushBundle == null ? new Bundle() : new Bundle(pPushBundle));
        Intent intent = new Intent(BaseIntentReceiver.ACTION_PUSH_RECEIVED).putExtras(message.getPushBundle());
        int notificationId = -1;
        if (getUserNotificationsEnabled() && message.getAlert() != null)
        {
            notificationId = mNextNotificationId++;
            Notification notification = mNotificationFactory.createNotification(message, notificationId);
            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(notificationId, notification);
            mPostedMessages.put(notificationId, message);
            intent.putExtra(BaseIntentReceiver.EXTRA_NOTIFICATION_ID, notificationId);
        }
        Log.d(TAG, String.format("Push delivered: %s, notification id %d", message, notificationId));
        send(intent);
        return notificationId;
    }

    /**
     * Run hook: the user opens the notification posted by deliverPush. It is cleared and
     * "com.urbanairship.push.OPENED" is broadcast with the push payload.
     *
     * @return false when no such notification is showing.
     */
    public synchronized boolean openNotification(int pNotificationId)
    {
        PushMessage message = mPostedMessages.remove(pNotificationId);
        if (message == null)
        {
            return false;
        }
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(pNotificationId);
        send(new Intent(BaseIntentReceiver.ACTION_NOTIFICATION_OPENED).putExtras(message.getPushBundle())
                .putExtra(BaseIntentReceiver.EXTRA_NOTIFICATION_ID, pNotificationId));
        return true;
    }

    private void send(Intent pIntent)
    {
        pIntent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(pIntent);
    }
}
