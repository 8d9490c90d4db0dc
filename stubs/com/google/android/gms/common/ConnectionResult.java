/*
 * Stand-in for Google Play services' ConnectionResult: the status code SUCCESS. Not the maker's
 * code.
 */
package com.google.android.gms.common;

public final class ConnectionResult
{
    public static final int SUCCESS = 0;

    private ConnectionResult()
    {
    }
}
