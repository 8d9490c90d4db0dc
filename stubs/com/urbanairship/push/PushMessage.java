/*
 * Stand-in for Urban Airship's PushMessage (push notification SDK). Not the maker's code: a push
 * message over the extras of the intent that carried it. The alert text is the extra
 * PushMessage.EXTRA_ALERT ("com.urbanairship.push.ALERT"); every other extra is the push payload.
 */
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage
{
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

    private final Bundle mPushBundle;

    public PushMessage(Bundle pPushBundle)
    {
        mPushBundle = (pPushBundle == null) ? new Bundle() : pPushBundle;
    }

    /** @return the alert text, or null for a message with no alert (a background push). */
    public String getAlert()
    {
        return mPushBundle.getString(EXTRA_ALERT);
    }

    public Bundle getPushBundle()
    {
        return mPushBundle;
    }

    @Override
    public String toString()
    {
        return "PushMessage" + mPushBundle;
    }
}
