package com.symenix.android.base.helper;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.MalformedURLException;
import java.net.URL;

/*===========================================================================
HttpHelper class.  The volley request queue for simple requests, and URL
checks.
===========================================================================*/
public class HttpHelper
{
    /*=======================================================================
    Volley request queue
    =======================================================================*/
    private static RequestQueue sRequestQueue;

    /*=======================================================================
    Creates the request queue
    =======================================================================*/
    public static void init(Context pContext)
    {
        sRequestQueue = Volley.newRequestQueue(pContext.getApplicationContext());
    }

    /*=======================================================================
    Queues a request whose answer is read as a string
    =======================================================================*/
    public static void queueSimpleRequest(int pMethod, String pUrl, Response.Listener<String> pListener, Response.ErrorListener pErrorListener) throws MalformedURLException
    {
        new URL(pUrl);
        sRequestQueue.add(new StringRequest(pMethod, pUrl, pListener, pErrorListener));
    }

    /*=======================================================================
    A full URL: a relative one (starting with "/" or without a scheme) is
    put after the base URL; null when no valid URL results
    =======================================================================*/
    public static String getValidUrl(String pUrl, String pBaseUrl)
    {
        if (TextUtils.isEmpty(pUrl)) return null;

        String sUrl = pUrl;
        if (pUrl.startsWith("/") || !pUrl.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*"))
        {
            if (TextUtils.isEmpty(pBaseUrl)) return null;
            boolean bBaseSlash = pBaseUrl.endsWith("/");
            boolean bUrlSlash = pUrl.startsWith("/");
            if (bBaseSlash && bUrlSlash) sUrl = pBaseUrl + pUrl.substring(1);
            else if (bBaseSlash || bUrlSlash) sUrl = pBaseUrl + pUrl;
            else sUrl = pBaseUrl + "/" + pUrl;
        }

        try
        {
            new URL(sUrl);
        }
        catch (MalformedURLException e)
        {
            return null;
        }
        return sUrl;
    }
}
