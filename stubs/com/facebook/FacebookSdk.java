/*
 * Stand-in for the Facebook SDK's FacebookSdk: initialisation only. Not the maker's code. It also
 * defines the one local user that the stand-in signs in (LoginManager) and that Graph answers for.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk
{
    /** The local user's Facebook id, as /me answers it. */
    public static final String LOCAL_USER_ID = "100000000000001";

    /** The local user's name, as /me answers it. */
    public static final String LOCAL_USER_NAME = "Local User";

    /** The access token string that a login hands out for the local user. */
    public static final String LOCAL_USER_TOKEN = "local-fb-token-" + LOCAL_USER_ID;

    private static volatile Context sApplicationContext;

    private FacebookSdk()
    {
    }

    public static synchronized void sdkInitialize(Context pContext)
    {
        sApplicationContext = pContext.getApplicationContext();
        Log.d("FacebookSdk", "initialised");
    }

    public static boolean isInitialized()
    {
        return sApplicationContext != null;
    }

    public static Context getApplicationContext()
    {
        return sApplicationContext;
    }
}
