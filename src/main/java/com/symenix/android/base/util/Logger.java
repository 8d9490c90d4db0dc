/*
 * Wraps android.util.Log with one shared default tag held in a static field. Until init runs the
 * tag is "Logger"; init replaces it with the application's package name and logs its message at
 * info level, so calling it early keeps later messages under one tag. Each one-argument method
 * forwards to its tagged twin with that default.
 */
package com.symenix.android.base.util;

import android.content.Context;
import android.util.Log;

/*===========================================================================
Logger class.  Writes the application's log messages under one tag.
===========================================================================*/
public class Logger
{
    /*=======================================================================
    Tag used when no tag is given
    =======================================================================*/
    private static String sTag = "Logger";

    /*=======================================================================
    Init: the application's package name becomes the default tag
    =======================================================================*/
    public static void init(Context pContext, String pMessage)
    {
        sTag = pContext.getPackageName();
        // Logged after the tag change, so this message already carries the package name.
        i(pMessage);
    }

    /*=======================================================================
    Debug
    =======================================================================*/
    public static void d(String pMessage)
    {
        d(sTag, pMessage);
    }
    public static void d(String pTag, String pMessage)
    {
        // String.valueOf turns a null message into the text null before it reaches Log.
        Log.d(pTag, String.valueOf(pMessage));
    }

    /*=======================================================================
    Info
    =======================================================================*/
    public static void i(String pMessage)
    {
        // Info has no tagged overload and always uses the default tag.
        Log.i(sTag, String.valueOf(pMessage));
    }

    /*=======================================================================
    Warning
    =======================================================================*/
    public static void w(String pMessage)
    {
        w(sTag, pMessage);
    }
    public static void w(String pTag, String pMessage)
    {
        Log.w(pTag, String.valueOf(pMessage));
    }

    /*=======================================================================
    Error
    =======================================================================*/
    public static void e(String pMessage)
    {
        e(sTag, pMessage);
    }
    public static void e(String pTag, String pMessage)
    {
        Log.e(pTag, String.valueOf(pMessage));
    }

    /*=======================================================================
    Exceptions: message and stack trace
    =======================================================================*/
    public static void logException(Throwable pException)
    {
        logException(sTag, pException);
    }
    public static void logException(String pTag, Throwable pException)
    {
        // The message is the exception's toString, which gives its class name and message, and
        // passing the Throwable adds its stack trace.
        Log.e(pTag, String.valueOf(pException), pException);
    }
}
