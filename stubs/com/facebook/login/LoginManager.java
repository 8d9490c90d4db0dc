/*
 * Stand-in for the Facebook SDK's LoginManager. Not the maker's code. No login screen is shown: a
 * login with read or publish permissions acts as if the local user of FacebookSdk accepted. On the
 * main looper (so after the call returns) it makes the current AccessToken (the permissions asked
 * for, added to those of a current token) and answers the last registered callback's onSuccess.
 * logOut clears the current token.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager
{
    private static final String TAG = "LoginManager";
    private static LoginManager sInstance;

    private volatile FacebookCallback<LoginResult> mCallback;

    private LoginManager()
    {
    }

    public static synchronized LoginManager getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager pCallbackManager, FacebookCallback<LoginResult> pCallback)
    {
        mCallback = pCallback;
    }

    public void unregisterCallback(CallbackManager pCallbackManager)
    {
        mCallback = null;
    }

    public void logInWithReadPermissions(Activity pActivity, Collection<String> pPermissions)
    {
        logIn(pPermissions);
    }

    public void logInWithReadPermissions(Fragment pFragment, Collection<String> pPermissions)
    {
        logIn(pPermissions);
    }

    public void logInWithPublishPermissions(Activity pActivity, Collection<String> pPermissions)
    {
        logIn(pPermissions);
    }

    public void logInWithPublishPermissions(Fragment pFragment, Collection<String> pPermissions)
    {
        logIn(pPermissions);
    }

    public void logOut()
    {
        AccessToken.setCurrentAccessToken(null);
        Log.d(TAG, "logged out");
    }

    private void logIn(Collection<String> pPermissions)
    {
        final Set<String> asked = new HashSet<String>();
        if (pPermissions != null)
        {
            asked.addAll(pPermissions);
        }

        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Set<String> granted = new HashSet<String>(asked);
                AccessToken current = AccessToken.getCurrentAccessToken();
                if (current != null)
                {
                    granted.addAll(current.getPermissions());
                }

                AccessToken token = new AccessToken(FacebookSdk.LOCAL_USER_TOKEN, FacebookSdk.LOCAL_USER_ID, granted);
                AccessToken.setCurrentAccessToken(token);
                Log.d(TAG, "logged in " + token);

                FacebookCallback<LoginResult> callback = mCallback;
                if (callback != null)
                {
                    callback.onSuccess(new LoginResult(token, asked, new HashSet<String>()));
                }
            }
        });
    }
}
