/*
 * Stand-in for ZDA's ZDAEventService (zoscomm location/messaging SDK). Not the maker's code.
 * Authentication turns an API key and password (both non-empty) into a token; location updates go
 * to the listeners added with that token while location is on (adding a listener turns it on,
 * toggleLocation switches it); the inbox is kept here in memory. Listeners are called on the
 * calling thread. Codes: onError 1 = bad credentials, 2 = unknown token; onComplete 5 = location
 * off, 6 = location on, 7 = registered for push.
 *
 * No server is here, so a run pushes a location fix with updateLocation(double, double, float) and
 * an inbox message with deliverMessage(String, String, String). Once registered for push, a new
 * message is broadcast to the app's package as "com.zoscomm.zda.NEW_MESSAGES_AVAILABLE" with
 * extras "subject", "guid" and "newCount", and the listeners hear onMessageNotify.
 */
package com.zoscomm.zda.client.api;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ZDAEventService
{
    public static final String ACTION_NEW_MESSAGES = "com.zoscomm.zda.NEW_MESSAGES_AVAILABLE";
    public static final int ERROR_AUTHENTICATION = 1;
    public static final int ERROR_INVALID_TOKEN = 2;
    public static final int COMPLETE_LOCATION_OFF = 5;
    public static final int COMPLETE_LOCATION_ON = 6;
    public static final int COMPLETE_PUSH_REGISTERED = 7;

    private static final String TAG = "ZDAEventService";

    /** One inbox message. */
    public static class InboxMessage
    {
        public final String guid;
        public final String subject;
        public final String body;
        public boolean read;

        InboxMessage(String pGuid, String pSubject, String pBody)
        {
            guid = pGuid;
            subject = pSubject;
            body = pBody;
        }
    }

    private final Context mContext;
    private final List<ZDAEventListener> mListeners = new ArrayList<ZDAEventListener>();
    private final List<ZDAEventListener> mLocationListeners = new ArrayList<ZDAEventListener>();
    private final List<InboxMessage> mMessages = new ArrayList<InboxMessage>();
    private boolean mDeveloperMode;
    private String mToken;
    private boolean mLocationOn;
    private boolean mPushRegistered;

    ZDAEventService(Context pContext)
    {
        mContext = pContext;
    }

    public synchronized void setDeveloperMode(boolean pDeveloperMode)
    {
        mDeveloperMode = pDeveloperMode;
    }

    /**
     * @return the token for the credentials, or null when either is empty.
     */
    public String authenticate(String pApiKey, String pPassword)
    {
        if (TextUtils.isEmpty(pApiKey) || TextUtils.isEmpty(pPassword))
        {
            return null;
        }
        return UUID.nameUUIDFromBytes((pApiKey + ":" + pPassword).getBytes()).toString();
    }

    public void authenticateUser(String pApiKey, String pPassword, ZDAEventListener pListener)
    {
        addListener(pListener);
        String token = authenticate(pApiKey, pPassword);
        synchronized (this)
        {
            mToken = token;
        }
        log("Authentication " + (token == null ? "failed" : "succeeded"));
        if (token == null)
        {
            pListener.onError(ERROR_AUTHENTICATION, "Invalid API key or password");
        }
        else
        {
            pListener.onAuthenticationComplete(token);
        }
    }

    public void toggleLocation(String pToken, boolean pOn, ZDAEventListener pListener)
    {
        addListener(pListener);
        if (!isToken(pToken))
        {
            pListener.onError(ERROR_INVALID_TOKEN, "Invalid token");
            return;
        }
        synchronized (this)
        {
            mLocationOn = pOn;
        }
        log("Location " + (pOn ? "on" : "off"));
        pListener.onComplete(pOn ? COMPLETE_LOCATION_ON : COMPLETE_LOCATION_OFF, pOn ? "Location on" : "Location off");
    }

    public void addLocationUpdateListener(String pToken, ZDAEventListener pListener)
    {
        if (!isToken(pToken))
        {
            pListener.onError(ERROR_INVALID_TOKEN, "Invalid token");
            return;
        }
        synchronized (this)
        {
            if (!mLocationListeners.contains(pListener))
            {
                mLocationListeners.add(pListener);
            }
            mLocationOn = true;
        }
    }

    public void registerForPush()
    {
        synchronized (this)
        {
            mPushRegistered = true;
        }
        log("Registered for push");
        for (ZDAEventListener listener : copy(mListeners))
        {
            listener.onComplete(COMPLETE_PUSH_REGISTERED, "Registered for push");
        }
    }

    /**
     * Run hook: a location fix arrives.
     *
     * @return false when location is off (nobody hears it).
     */
    public boolean updateLocation(double pLatitude, double pLongitude, float pAccuracy)
    {
        if (!isLocationOn())
        {
            return false;
        }
        GeoLocation location = new GeoLocation(pLatitude, pLongitude, pAccuracy, System.currentTimeMillis());
        log("Location update " + location);
        for (ZDAEventListener listener : copy(mLocationListeners))
        {
            listener.onLocationUpdate(location);
        }
        return true;
    }

    /**
     * Run hook: a message arrives in the inbox (a null guid gets a new one).
     *
     * @return the message's guid.
     */
    public String deliverMessage(String pGuid, String pSubject, String pBody)
    {
        InboxMessage message = new InboxMessage(pGuid == null ? UUID.randomUUID().toString() : pGuid, pSubject, pBody);
        boolean push;
        synchronized (this)
        {
            mMessages.add(0, message);
            push = mPushRegistered;
        }
        log("Message delivered " + message.guid);
        if (push)
        {
            mContext.sendBroadcast(new Intent(ACTION_NEW_MESSAGES).setPackage(mContext.getPackageName())
                    .putExtra("subject", pSubject).putExtra("guid", message.guid).putExtra("newCount", 1));
            int unread = getUnreadCount();
            for (ZDAEventListener listener : copy(mListeners))
            {
                listener.onMessageNotify(getMessages().size(), unread, 1, 0, new String[] {message.guid});
            }
        }
        return message.guid;
    }

    /** @return the inbox, newest first. */
    public synchronized List<InboxMessage> getMessages()
    {
        return new ArrayList<InboxMessage>(mMessages);
    }

    public synchronized int getUnreadCount()
    {
        int unread = 0;
        for (InboxMessage message : mMessages)
        {
            unread += message.read ? 0 : 1;
        }
        return unread;
    }

    private synchronized boolean isToken(String pToken)
    {
        return mToken != null && mToken.equals(pToken);
    }

    private synchronized boolean isLocationOn()
    {
        return mLocationOn;
    }

    private synchronized void addListener(ZDAEventListener pListener)
    {
        if (pListener != null && !mListeners.contains(pListener))
        {
            mListeners.add(pListener);
        }
    }

    private synchronized List<ZDAEventListener> copy(List<ZDAEventListener> pListeners)
    {
        return new ArrayList<ZDAEventListener>(pListeners);
    }

    private void log(String pMessage)
    {
        if (mDeveloperMode)
        {
            Log.d(TAG, pMessage);
        }
    }
}
