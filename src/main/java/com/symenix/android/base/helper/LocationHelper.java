/*
 * Queries the system LocationManager for provider state and cached fixes. One method reports
 * whether the GPS or network provider is switched on. The other walks the enabled providers, keeps
 * the newest cached fix and logs it through Logger. A refused location permission becomes a logged
 * exception and a null or partial result.
 */
package com.symenix.android.base.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.symenix.android.base.util.Logger;

/*===========================================================================
LocationHelper class.  The device's location services.
===========================================================================*/
public class LocationHelper
{
    /*=======================================================================
    Is the GPS or the network location provider enabled?
    =======================================================================*/
    public static boolean areLocationServicesEnabled(Context pContext)
    {
        LocationManager manager = (LocationManager) pContext.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /*=======================================================================
    The newest last known location of the enabled providers; null when
    none is known or location access is not permitted
    =======================================================================*/
    public static Location getLastKnownLocation(Context pContext)
    {
        LocationManager manager = (LocationManager) pContext.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try
        {
            // getProviders(true) lists only enabled providers, so an empty list leaves best null.
            for (String sProvider : manager.getProviders(true))
            {
                Location location = manager.getLastKnownLocation(sProvider);
                // A provider with no cached fix returns null and is skipped; the strict
                // greater-than keeps the earlier provider's fix when two timestamps are equal.
                if (location != null && (best == null || location.getTime() > best.getTime()))
                {
                    best = location;
                }
            }
        }
        catch (SecurityException e)
        {
            // If access is refused partway through the loop, the fix found before that point is
            // still returned.
            Logger.logException(e);
        }
        Logger.d(String.format("Last known location: %s", String.valueOf(best)));
        return best;
    }
}
