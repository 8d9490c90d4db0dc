package com.melvoto.android.core.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.bll.SocialManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Base of the fragments that act on Facebook. setFacebookOperation starts an operation: a login
 * (Login), a log out (Logoff), or the permission an action needs (the publish permission for
 * RequestPermission, Like, UnLike and UpdateStatus; the location permission for POI). An operation
 * set with setFacebookPendingOperation follows once the current one has succeeded; each operation
 * that succeeds is reported to onFacebookOperationDone. The login answers the fragment only while
 * it is resumed.
 */
public abstract class FacebookBaseFragment extends Fragment
{
    private final String mLogTag = "FACEBOOK_BASE_FRAGMENT";

    private static final List<String> LOGIN_PERMISSIONS = Arrays.asList("email");
    private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");
    private static final List<String> POI_PERMISSIONS = Arrays.asList("user_location");

    private CallbackManager mCallbackManager;
    private SocialManager.FacebookOperation mFacebookOperation = SocialManager.FacebookOperation.None;
    private SocialManager.FacebookOperation mFacebookPendingOperation = SocialManager.FacebookOperation.None;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mCallbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookLoginCallback());
    }

    @Override
    public void onPause()
    {
        LoginManager.getInstance().unregisterCallback(mCallbackManager);
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts a Facebook operation. It runs once the caller returns, so a pending operation set
     * right after it still follows it.
     * @param operation The operation.
     */
    protected void setFacebookOperation(SocialManager.FacebookOperation operation)
    {
        mFacebookOperation = operation;
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (isAdded())
                    runFacebookOperation();
            }
        });
    }

    /**
     * Sets the operation that follows the current one once it has succeeded.
     * @param operation The operation.
     */
    protected void setFacebookPendingOperation(SocialManager.FacebookOperation operation)
    {
        mFacebookPendingOperation = operation;
    }

    /**
     * Called when an operation has succeeded, before the pending one starts.
     * @param operation The operation.
     */
    protected void onFacebookOperationDone(SocialManager.FacebookOperation operation)
    {
    }

    /**
     * Runs the current operation; one that needs nothing more from Facebook completes at once.
     */
    private void runFacebookOperation()
    {
        AccessToken token = AccessToken.getCurrentAccessToken();

        switch (mFacebookOperation)
        {
            case Login:
                if (token == null)
                    LoginManager.getInstance().logInWithReadPermissions(this, LOGIN_PERMISSIONS);
                else
                    onOperationSucceeded();
                break;

            case Logoff:
                LoginManager.getInstance().logOut();
                onOperationSucceeded();
                break;

            case RequestPermission:
            case Like:
            case UnLike:
            case UpdateStatus:
                askForPermissions(token, PUBLISH_PERMISSIONS, true);
                break;

            case POI:
                askForPermissions(token, POI_PERMISSIONS, false);
                break;

            default:
                onOperationSucceeded();
                break;
        }
    }

    /**
     * Asks for the permissions unless the current token already has them all.
     */
    private void askForPermissions(AccessToken token, Collection<String> permissions, boolean publish)
    {
        if (token != null && token.getPermissions().containsAll(permissions))
            onOperationSucceeded();
        else if (publish)
            LoginManager.getInstance().logInWithPublishPermissions(this, permissions);
        else
            LoginManager.getInstance().logInWithReadPermissions(this, permissions);
    }

    /**
     * Ends the current operation and starts the pending one, if any.
     */
    private void onOperationSucceeded()
    {
        SocialManager.FacebookOperation doneOperation = mFacebookOperation;
        Logger.d(mLogTag, String.format("Facebook operation %s done.", doneOperation));

        mFacebookOperation = mFacebookPendingOperation;
        mFacebookPendingOperation = SocialManager.FacebookOperation.None;
        onFacebookOperationDone(doneOperation);
        if (mFacebookOperation != SocialManager.FacebookOperation.None)
            runFacebookOperation();
    }

    /**
     * Ends the current operation and drops the pending one.
     */
    private void onOperationFailed()
    {
        mFacebookOperation = SocialManager.FacebookOperation.None;
        mFacebookPendingOperation = SocialManager.FacebookOperation.None;
    }

    /**
     * Receives the answer of a login or permission request.
     */
    private class FacebookLoginCallback implements FacebookCallback<LoginResult>
    {
        @Override
        public void onSuccess(LoginResult loginResult)
        {
            if (mFacebookOperation != SocialManager.FacebookOperation.None)
                onOperationSucceeded();
        }

        @Override
        public void onCancel()
        {
            Logger.d(mLogTag, "Facebook login cancelled.");
            onOperationFailed();
        }

        @Override
        public void onError(FacebookException exception)
        {
            Logger.logException(mLogTag, exception);
            onOperationFailed();
        }
    }
}
