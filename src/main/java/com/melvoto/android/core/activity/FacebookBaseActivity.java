package com.melvoto.android.core.activity;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.symenix.android.base.util.Logger;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * Base of the activities that sign in with Facebook. loginToFacebook asks for the e-mail
 * permission; after a successful login the user's Graph profile (id, name) is read and handed to
 * onFacebookLoginSuccess. A cancelled or failed login goes to onFacebookLoginCancelled or
 * onFacebookLoginError. The login answers the activity only while it is resumed.
 */
public abstract class FacebookBaseActivity extends BaseActivity
{
    /**
     * Permissions asked for by the login.
     */
    private static final List<String> LOGIN_PERMISSIONS = Arrays.asList("email");

    private CallbackManager mCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mCallbackManager = CallbackManager.Factory.create();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookLoginCallback());
    }

    @Override
    protected void onPause()
    {
        LoginManager.getInstance().unregisterCallback(mCallbackManager);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts the Facebook login.
     */
    protected void loginToFacebook()
    {
        LoginManager.getInstance().logInWithReadPermissions(this, LOGIN_PERMISSIONS);
    }

    /**
     * Called after a successful login, with the user's Graph profile.
     * @param accessToken The token of the login.
     * @param user The Graph profile ("id", "name"); null when it could not be read.
     * @param response The Graph response; its error is set when the profile could not be read.
     */
    protected void onFacebookLoginSuccess(AccessToken accessToken, JSONObject user, GraphResponse response)
    {
    }

    /**
     * Called when the user cancelled the login.
     */
    protected void onFacebookLoginCancelled()
    {
    }

    /**
     * Called when the login failed.
     * @param exception The error of the login.
     */
    protected void onFacebookLoginError(FacebookException exception)
    {
    }

    /**
     * Receives the answer of the login and reads the profile of a signed-in user.
     */
    private class FacebookLoginCallback implements FacebookCallback<LoginResult>
    {
        @Override
        public void onSuccess(LoginResult loginResult)
        {
            final AccessToken accessToken = loginResult.getAccessToken();
            GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback()
            {
                @Override
                public void onCompleted(JSONObject user, GraphResponse response)
                {
                    onFacebookLoginSuccess(accessToken, user, response);
                }
            });
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,name");
            request.setParameters(parameters);
            request.executeAsync();
        }

        @Override
        public void onCancel()
        {
            onFacebookLoginCancelled();
        }

        @Override
        public void onError(FacebookException exception)
        {
            Logger.logException(exception);
            onFacebookLoginError(exception);
        }
    }
}
