package com.melvoto.android.core.sal.auth;

import com.android.volley.Response;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.exceptions.AppException;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.interfaces.OperationDataListener;
import com.melvoto.android.core.sal.ServiceHelper;
import com.melvoto.android.core.sal.ServiceResponse;

import java.net.MalformedURLException;

import retrofit.RetrofitError;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Service that creates, signs in and edits user accounts on the auth service (config value 103).
 * The asynchronous calls answer through Volley listeners; the synchronous ones block and must not
 * run on the main thread.
 */
public enum AuthService {
    /**
     * Single enum constant, so the service has exactly one shared instance.
     */
    Instance;

    private final String mLogTag = "AUTH_SVC";

    /**
     * Creates an account; the answer carries the new account and its token.
     */
    public void createUser(NewUser newUser, Response.Listener<AuthServiceResponse> respListener,
            Response.ErrorListener errorListener) {
        try {
            ServiceHelper.invokePostAPI(getUrl("user/create"), false, NewUser.class, newUser,
                    AuthServiceResponse.class, respListener, errorListener);
        } catch (MalformedURLException malEx) {
            Logger.logException(mLogTag, malEx);
        }
    }

    /**
     * Synchronous createUser. An error answer of the server is returned like any other answer.
     * @throws AppException when the server could not be reached or answered without an error code
     */
    public AuthServiceResponse createUser(NewUser newUser) throws AppException {
        try {
            return getRestService().createUser(newUser);
        } catch (RetrofitError re) {
            return ServiceHelper.getErrorResponse(re, AuthServiceResponse.class);
        }
    }

    /**
     * Creates an account for an external (Facebook) identity.
     */
    public void createExternalUser(NewExternalUser newUser, Response.Listener<AuthServiceResponse> respListener,
            Response.ErrorListener errorListener) {
        try {
            ServiceHelper.invokePostAPI(getUrl("user/createexternal"), false, NewExternalUser.class, newUser,
                    AuthServiceResponse.class, respListener, errorListener);
        } catch (MalformedURLException malEx) {
            Logger.logException(mLogTag, malEx);
        }
    }

    /**
     * Signs in with a login id and password (for Facebook, the Facebook id and token).
     */
    public void loginUser(int authSrc, String loginId, String password,
            Response.Listener<AuthServiceResponse> respListener, Response.ErrorListener errorListener) {
        try {
            ServiceHelper.invokePostAPI(getUrl("user/login"), false, LoginInfo.class,
                    new LoginInfo(authSrc, null, loginId, password),
                    AuthServiceResponse.class, respListener, errorListener);
        } catch (MalformedURLException malEx) {
            Logger.logException(mLogTag, malEx);
        }
    }

    /**
     * Synchronous loginUser, with the error rules of the synchronous createUser.
     */
    public AuthServiceResponse loginUser(int authSrc, String loginId, String password) throws AppException {
        try {
            return getRestService().loginUser(new LoginInfo(authSrc, null, loginId, password));
        } catch (RetrofitError re) {
            return ServiceHelper.getErrorResponse(re, AuthServiceResponse.class);
        }
    }

    /**
     * Saves the edited properties of the signed-in user's account.
     */
    public void editUser(EditUser editUser, Response.Listener<ServiceResponse> respListener,
            Response.ErrorListener errorListener) {
        try {
            ServiceHelper.invokePostAPI(getUrl("user/edit"), true, EditUser.class, editUser,
                    ServiceResponse.class, respListener, errorListener);
        } catch (MalformedURLException malEx) {
            Logger.logException(mLogTag, malEx);
        }
    }

    /**
     * Asks the server to start a password reset for the account with this email.
     */
    public void resetPassword(String email, Response.Listener<ServiceResponse> respListener,
            Response.ErrorListener errorListener) {
        try {
            ResetPassword reqInfo = new ResetPassword();
            reqInfo.email = email;
            ServiceHelper.invokePostAPI(getUrl("user/resetpassword"), false, ResetPassword.class, reqInfo,
                    ServiceResponse.class, respListener, errorListener);
        } catch (MalformedURLException malEx) {
            Logger.logException(mLogTag, malEx);
        }
    }

    /**
     * Links the external account to the account externalAccount.getUserId(), or unlinks it when
     * unlink is set.
     */
    public void linkExternalAccount(ExternalAccount externalAccount, boolean unlink,
            Response.Listener<ServiceResponse> respListener, Response.ErrorListener errorListener) {
        try {
            ServiceHelper.invokePostAPI(getUrl(unlink ? "user/unlink" : "user/link"), true,
                    ExternalAccount.class, externalAccount, ServiceResponse.class, respListener, errorListener);
        } catch (MalformedURLException malEx) {
            Logger.logException(mLogTag, malEx);
        }
    }

    /**
     * Gets the ids of the segments the signed-in user belongs to. The listener gets 0 and the ids,
     * or 12 with the server's message and null.
     */
    public void getUserSegments(final OperationDataListener<int[]> dataListener) {
        try {
            Response.Listener<SegmentsResponse> respListener = new Response.Listener<SegmentsResponse>() {
                @Override
                public void onResponse(SegmentsResponse response) {
                    if (response.isSuccess) {
                        dataListener.onOperationComplete(0, "Success", response.data);
                    } else {
                        dataListener.onOperationComplete(12, response.errorMsg, null);
                    }
                }
            };
            ServiceHelper.invokeGetAPI(getUrl("user/segments"), true, SegmentsResponse.class, respListener,
                    ServiceHelper.getErrorListener(dataListener));
        } catch (MalformedURLException malEx) {
            Logger.logException(mLogTag, malEx);
        }
    }

    /**
     * Adds the segments to the signed-in user's segments.
     */
    public void addUserSegments(Integer[] segmentIds, Response.Listener<ServiceResponse> respListener,
            Response.ErrorListener errorListener) {
        try {
            ServiceHelper.invokePostAPI(getUrl("user/segments/add"), true, Integer[].class, segmentIds,
                    ServiceResponse.class, respListener, errorListener);
        } catch (MalformedURLException malEx) {
            Logger.logException(mLogTag, malEx);
        }
    }

    /**
     * Replaces the signed-in user's segments with these.
     */
    public void updateUserSegments(Integer[] segmentIds, Response.Listener<ServiceResponse> respListener,
            Response.ErrorListener errorListener) {
        try {
            ServiceHelper.invokePostAPI(getUrl("user/segments/update"), true, Integer[].class, segmentIds,
                    ServiceResponse.class, respListener, errorListener);
        } catch (MalformedURLException malEx) {
            Logger.logException(mLogTag, malEx);
        }
    }

    private String getUrl(String path) {
        return String.format("%s/%s", Config.Instance.getConfigStrVal(ConfigValue.AuthSvcUrl), path);
    }

    private AuthRestService getRestService() {
        return ServiceHelper.getRestServiceObject(Config.Instance.getConfigStrVal(ConfigValue.AuthSvcUrl), false, AuthRestService.class);
    }

    /**
     * Answer of the segments call.
     */
    private static class SegmentsResponse extends ServiceResponse {
        public int[] data;
    }

    /**
     * Synchronous calls; they throw RetrofitError on any failure.
     */
    private interface AuthRestService {
        @POST("/user/create")
        AuthServiceResponse createUser(@Body NewUser newUser);

        @POST("/user/login")
        AuthServiceResponse loginUser(@Body LoginInfo loginInfo);
    }
}
