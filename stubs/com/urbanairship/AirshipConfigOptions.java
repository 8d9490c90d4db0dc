/*
 * Stand-in for Urban Airship's AirshipConfigOptions (push notification SDK). Not the maker's code:
 * a plain holder of the public settings that the app fills in before UAirship.takeOff.
 */
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions
{
    public String developmentAppKey;
    public String developmentAppSecret;
    public String productionAppKey;
    public String productionAppSecret;
    public String gcmSender;
    public String[] additionalGCMSenderIds;
    public boolean inProduction = false;
    public boolean analyticsEnabled = true;
    public int developmentLogLevel = android.util.Log.DEBUG;
    public int productionLogLevel = android.util.Log.ERROR;

    /**
     * The stand-in has no properties file to read: it answers the default settings.
     */
    public static AirshipConfigOptions loadDefaultOptions(Context pContext)
    {
        return new AirshipConfigOptions();
    }

    /** @return the key of the mode in use (production or development). */
    public String getAppKey()
    {
        return inProduction ? productionAppKey : developmentAppKey;
    }

    /** @return the secret of the mode in use (production or development). */
    public String getAppSecret()
    {
        return inProduction ? productionAppSecret : developmentAppSecret;
    }
}
