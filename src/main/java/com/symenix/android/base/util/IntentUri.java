package com.symenix.android.base.util;

import android.content.Intent;
import android.net.Uri;

/*===========================================================================
IntentUri class.  Wraps the data URI of a launch intent
(<scheme>://<host>/<segment>/...?<name>=<value>).
===========================================================================*/
public class IntentUri
{
    /*=======================================================================
    The launch URI; null when the intent was not launched by URI
    =======================================================================*/
    private Uri mUri;

    /*=======================================================================
    Constructor
    =======================================================================*/
    public IntentUri(Intent pIntent)
    {
        mUri = (pIntent != null) ? pIntent.getData() : null;
    }

    /*=======================================================================
    Was the activity launched by a URI?
    =======================================================================*/
    public boolean launchedByUri()
    {
        return mUri != null;
    }

    /*=======================================================================
    URI host
    =======================================================================*/
    public String getHost()
    {
        return (mUri != null) ? mUri.getHost() : null;
    }

    /*=======================================================================
    Last path segment
    =======================================================================*/
    public String getLastSegment()
    {
        return (mUri != null) ? mUri.getLastPathSegment() : null;
    }

    /*=======================================================================
    Is the segment one of the path segments? (case is ignored)
    =======================================================================*/
    public boolean containsSegment(String pSegment)
    {
        if (mUri == null) return false;
        for (String sSegment : mUri.getPathSegments())
        {
            if (sSegment.equalsIgnoreCase(pSegment)) return true;
        }
        return false;
    }

    /*=======================================================================
    Query parameter value
    =======================================================================*/
    public String getParameter(String pName)
    {
        return (mUri != null) ? mUri.getQueryParameter(pName) : null;
    }

    /*=======================================================================
    The whole URI; null when not launched by URI
    =======================================================================*/
    @Override
    public String toString()
    {
        return (mUri != null) ? mUri.toString() : null;
    }
}
