/*
 * Reads a raw resource fully into a UTF-8 string and passes it to Gson to build an object of the
 * requested class. Any exception along the way is logged and turned into a null result, whether
 * the resource is missing, reading fails or the JSON does not match the class. Callers therefore
 * get either a parsed object or null, never an exception.
 */
package com.symenix.android.base.config;

import android.content.Context;

import com.google.gson.Gson;
import com.symenix.android.base.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*===========================================================================
ConfigLoader class.  Loads a configuration object from a raw JSON resource.
===========================================================================*/
public class ConfigLoader
{
    /*=======================================================================
    Parses the raw resource into pClass; null when it cannot be read
    =======================================================================*/
    public static <T> T getConfigObject(Context pContext, int pRawResId, Class<T> pClass)
    {
        try
        {
            // The whole text is read before parsing starts, so a read failure never leaves a
            // half-built object.
            return new Gson().fromJson(readRawResource(pContext, pRawResId), pClass);
        }
        catch (Exception e)
        {
            // Gson parse errors and a missing resource id are runtime exceptions, so this generic
            // catch is what turns them into a null result.
            Logger.logException(e);
            return null;
        }
    }

    /*=======================================================================
    Reads a raw resource as UTF-8 text
    =======================================================================*/
    private static String readRawResource(Context pContext, int pRawResId) throws IOException
    {
        // An unknown resource id throws here, before the try, so there is no stream to close.
        InputStream stream = pContext.getResources().openRawResource(pRawResId);
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int nRead;
            while ((nRead = stream.read(buffer)) != -1)
            {
                out.write(buffer, 0, nRead);
            }
            // Bytes are decoded only once all chunks are collected, so a multi-byte UTF-8
            // character split across two 4096-byte reads still decodes correctly.
            return out.toString("UTF-8");
        }
        finally
        {
            // The stream is closed on success and on a read failure alike; a failure in close
            // itself propagates as an IOException.
            stream.close();
        }
    }
}
