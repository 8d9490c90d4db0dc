/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: the device's services are always
 * available (ConnectionResult.SUCCESS). Not the maker's code.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil
{
    private GooglePlayServicesUtil()
    {
    }

    public static int isGooglePlayServicesAvailable(Context pContext)
    {
        return ConnectionResult.SUCCESS;
    }

    /** A plain dialog naming the status code (never needed while services are available). */
    public static Dialog getErrorDialog(int pErrorCode, Activity pActivity, int pRequestCode)
    {
        return new AlertDialog.Builder(pActivity)
                .setMessage("Google Play services are not available (status " + pErrorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
