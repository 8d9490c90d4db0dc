package com.melvoto.android.core.sal;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.symenix.android.base.exceptions.AppException;
import com.symenix.android.base.interfaces.ErrorInfo;
import com.symenix.android.base.util.JsonDateSerializer;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.AuthManager;
import com.melvoto.android.core.interfaces.OperationDataListener;
import com.melvoto.android.core.interfaces.OperationListener;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.GsonConverter;

/**
 * Transport shared by the services: asynchronous JSON calls through a Volley queue, synchronous
 * calls through Retrofit, both parsed with one Gson that reads and writes dates with
 * JsonDateSerializer. Calls made with auth set carry the signed-in user's token in a "Token"
 * header. Error answers of the server carry the envelope, and its errorCode is what reaches the
 * listeners; a failure with no answer at all reports network error 3.
 */
public class ServiceHelper {
    private static final String mLogTag = "SERVICE_HELPER";
    private static final String AUTH_HEADER = "Token";

    private static final Gson sGson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new JsonDateSerializer(false))
            .create();
    private static RequestQueue sRequestQueue;

    private ServiceHelper() {
    }

    /**
     * Creates the request queue. Must run once, after the application object exists and before
     * the first asynchronous call.
     */
    public static void init() {
        if (sRequestQueue == null) {
            sRequestQueue = Volley.newRequestQueue(CoreApplication.getInstance().getApplicationContext());
        }
    }

    /**
     * Queues a GET whose JSON answer is parsed into respClass and handed to listener on the main
     * thread. Failures go to errorListener.
     * @param url - absolute URL of the call
     * @param auth - true to send the user's token
     * @throws MalformedURLException if url is not a valid URL
     */
    public static <T> void invokeGetAPI(String url, boolean auth, Class<T> respClass,
            Response.Listener<T> listener, Response.ErrorListener errorListener) throws MalformedURLException {
        queueRequest(Request.Method.GET, url, auth, null, respClass, listener, errorListener);
    }

    /**
     * Queues a POST with reqData sent as the JSON body. The answer is handled as in invokeGetAPI.
     * @throws MalformedURLException if url is not a valid URL
     */
    public static <Q, T> void invokePostAPI(String url, boolean auth, Class<Q> reqClass, Q reqData,
            Class<T> respClass, Response.Listener<T> listener, Response.ErrorListener errorListener) throws MalformedURLException {
        queueRequest(Request.Method.POST, url, auth, sGson.toJson(reqData, reqClass), respClass, listener, errorListener);
    }

    /**
     * Error listener that reports a failed call to opListener with the error code and message of
     * the server's answer.
     */
    public static Response.ErrorListener getErrorListener(final OperationListener opListener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorInfo err = getErrorInfo(error);
                opListener.onOperationComplete(err.getError(), err.getErrorMsg());
            }
        };
    }

    /**
     * Same as getErrorListener(OperationListener); the listener gets null data.
     */
    public static <T> Response.ErrorListener getErrorListener(final OperationDataListener<T> dataListener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorInfo err = getErrorInfo(error);
                dataListener.onOperationComplete(err.getError(), err.getErrorMsg(), null);
            }
        };
    }

    /**
     * Builds a Retrofit proxy of svcClass for synchronous calls against baseUrl. Answers are
     * converted with the shared Gson.
     * @param auth - true to send the user's token with every call of the proxy
     */
    public static <S> S getRestServiceObject(String baseUrl, boolean auth, Class<S> svcClass) {
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(baseUrl)
                .setConverter(new GsonConverter(sGson));

        if (auth) {
            builder.setRequestInterceptor(new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    String token = AuthManager.Instance.getAuthToken();
                    if (!TextUtils.isEmpty(token)) {
                        request.addHeader(AUTH_HEADER, token);
                    }
                }
            });
        }

        return builder.build().create(svcClass);
    }

    /**
     * Parses the body of a raw Retrofit answer. Returns null, after logging, when there is no body
     * or it is not valid JSON for respClass.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getResponse(retrofit.client.Response resp, Class<T> respClass) {
        T result = null;
        if (resp != null && resp.getBody() != null) {
            try {
                result = (T) new GsonConverter(sGson).fromBody(resp.getBody(), respClass);
            } catch (Exception ex) {
                Logger.e(mLogTag, String.format("Error - unable to parse %s from the server answer.", respClass.getSimpleName()));
                Logger.logException(mLogTag, ex);
            }
        }
        return result;
    }

    /**
     * A call is worth one more try only when it timed out. A server that cannot be reached at all
     * is reported at once (getErrorInfo: 3), as the start-up's network error needs.
     */
    public static boolean shouldRetry(RetrofitError re) {
        return re != null && re.getKind() == RetrofitError.Kind.NETWORK && re.getCause() instanceof SocketTimeoutException;
    }

    /**
     * Maps a failed Retrofit call to an error: 3 when the server was not reached, the envelope's
     * errorCode when the server answered with one, 703 for any other HTTP error, 700 when the
     * answer could not be parsed and 1 otherwise.
     */
    public static ErrorInfo getErrorInfo(RetrofitError re) {
        ErrorInfo err;
        switch (re.getKind()) {
            case NETWORK:
                err = new ErrorInfo(3, "Unable to connect to the server.");
                break;
            case HTTP: {
                ServiceResponse body = null;
                try {
                    body = (ServiceResponse) re.getBodyAs(ServiceResponse.class);
                } catch (RuntimeException ex) {
                    Logger.e(mLogTag, "Error - unreadable error answer from the server.");
                }
                if (body != null && body.errorCode != 0) {
                    err = new ErrorInfo(body.errorCode, body.errorMsg);
                } else {
                    err = new ErrorInfo(703, String.format("The server answered with HTTP status %d.",
                            re.getResponse().getStatus()));
                }
                break;
            }
            case CONVERSION:
                err = new ErrorInfo(700, "Invalid data received from the server.");
                break;
            default:
                err = new ErrorInfo(1, "An unexpected error has occurred.");
                break;
        }
        return err;
    }

    /**
     * For synchronous calls: returns the server's error answer parsed as respClass when the server
     * answered with an error code, so the caller reads it like any other answer. Any other failure
     * is thrown as an AppException carrying getErrorInfo(re).
     */
    public static <T extends ServiceResponse> T getErrorResponse(RetrofitError re, Class<T> respClass)
            throws AppException {
        if (re.getKind() == RetrofitError.Kind.HTTP) {
            T body = null;
            try {
                body = respClass.cast(re.getBodyAs(respClass));
            } catch (RuntimeException ex) {
                Logger.e(mLogTag, "Error - unreadable error answer from the server.");
            }
            if (body != null && body.errorCode != 0) {
                return body;
            }
        }
        throw new AppException(getErrorInfo(re));
    }

    /**
     * Maps a failed Volley call like getErrorInfo(RetrofitError): 700 for an unparseable answer, 3
     * when no answer arrived, else the envelope's errorCode, or 12 when the answer has none.
     */
    private static ErrorInfo getErrorInfo(VolleyError error) {
        ErrorInfo err;
        if (error instanceof ParseError) {
            err = new ErrorInfo(700, "Invalid data received from the server.");
        } else if (error == null || error.networkResponse == null) {
            err = new ErrorInfo(3, "Unable to connect to the server.");
        } else {
            ServiceResponse body = null;
            try {
                body = sGson.fromJson(getBodyText(error.networkResponse), ServiceResponse.class);
            } catch (Exception ex) {
                Logger.e(mLogTag, "Error - unreadable error answer from the server.");
            }
            if (body != null && body.errorCode != 0) {
                err = new ErrorInfo(body.errorCode, body.errorMsg);
            } else {
                err = new ErrorInfo(12, String.format("The server answered with HTTP status %d.",
                        error.networkResponse.statusCode));
            }
        }
        return err;
    }

    private static String getBodyText(NetworkResponse response) throws UnsupportedEncodingException {
        return (response.data == null) ? null
                : new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
    }

    private static <T> void queueRequest(int method, String url, boolean auth, String body, Class<T> respClass,
            Response.Listener<T> listener, Response.ErrorListener errorListener) throws MalformedURLException {
        URL validUrl = new URL(url);
        GsonRequest<T> request = new GsonRequest<T>(method, validUrl.toString(), body, auth, respClass,
                listener, errorListener);
        // API answers change with every call, so none is kept in the disk cache.
        request.setShouldCache(false);
        Logger.d(mLogTag, String.format("%s %s", (method == Request.Method.GET) ? "GET" : "POST", url));
        sRequestQueue.add(request);
    }

    /**
     * Volley request with a JSON body whose answer is parsed by Gson into respClass.
     */
    private static class GsonRequest<T> extends JsonRequest<T> {
        private final boolean mAuth;
        private final Class<T> mRespClass;

        GsonRequest(int method, String url, String body, boolean auth, Class<T> respClass,
                Response.Listener<T> listener, Response.ErrorListener errorListener) {
            super(method, url, body, listener, errorListener);
            mAuth = auth;
            mRespClass = respClass;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
            if (mAuth) {
                String token = AuthManager.Instance.getAuthToken();
                if (!TextUtils.isEmpty(token)) {
                    headers.put(AUTH_HEADER, token);
                }
            }
            return headers;
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                T result = sGson.fromJson(getBodyText(response), mRespClass);
                return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            } catch (Exception ex) {
                Logger.logException(mLogTag, ex);
                return Response.error(new ParseError(response));
            }
        }
    }
}
