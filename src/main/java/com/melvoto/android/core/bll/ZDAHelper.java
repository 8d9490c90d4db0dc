package com.melvoto.android.core.bll;

import android.content.Context;
import android.text.TextUtils;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.util.Logger;
import com.zoscomm.zda.client.api.GeoLocation;
import com.zoscomm.zda.client.api.Identity;
import com.zoscomm.zda.client.api.ZDAClassFactory;
import com.zoscomm.zda.client.api.ZDAEventListener;
import com.zoscomm.zda.client.api.ZDAEventService;

/**
 * Wraps one ZDA event service. The first initialize binds it, and every initialize call re-runs
 * authentication or location toggling.
 */
public class ZDAHelper implements ZDAEventListener
{
    private static final int RETRY_DELAY = 3000;
    private final String mLogTag;
    private Context mAppContext = null;
    private ZDAEventService mZdaService = null;
    private String mToken = null;
    private boolean mInitialized = false;
    private boolean mLocationRequested = false;

    public ZDAHelper()
    {
        mAppContext = null;
        mZdaService = null;
        mToken = null;
        mInitialized = false;
        mLogTag = "ZDA_HELPER";
    }

    public synchronized void initialize(Context ctx)
    {
        // intitialize the event service
        if(!mInitialized)
        {
            mInitialized = true;
            // The application context keeps the long-lived service from holding an Activity.
            mAppContext = ctx.getApplicationContext();
            mZdaService = ZDAClassFactory.getEventService(mAppContext);
            mZdaService.setDeveloperMode(Config.Instance.getConfigBoolVal(ConfigValue.LemonMobileDeveloperMode));
        }

        // Runs on every call, not just the first: with a token it turns location on, otherwise it
        // authenticates.
        mLocationRequested = true;
        doInitialize();
    }

    /**
     * Only turns location off. mInitialized and mToken stay set, so a later initialize reuses the
     * token.
     */
    public synchronized void uninitialize()
    {
        mLocationRequested = false;
        if(mInitialized)
        {
            doUninitialize();
        }
    }

    /**
     * Any exception here schedules a retry through handleError.
     */
    private void doInitialize()
    {
        try
        {
            if(TextUtils.isEmpty(mToken))
            {
                // get credentials
                String apiKey = Config.Instance.getConfigStrVal(ConfigValue.LemonMobileAPIKey);
                String password = Config.Instance.getConfigStrVal(ConfigValue.LemonMobilePassword);

                // authenticate them with ZDA
                Logger.d(mLogTag, "Authenticating user...");
                mZdaService.authenticateUser(apiKey, password, this);
            }
            else
            {
                mZdaService.toggleLocation(mToken, true, this);
            }
        }
        catch (Exception e)
        {
            Logger.logException(mLogTag, e);
            handleError();
        }
    }

    /**
     * Retries doInitialize after RETRY_DELAY ms (3000 ms = 3 s) on a new thread, under the
     * helper's lock. An interrupt shortens the wait but still retries. Retries repeat for as
     * long as failures continue and location is still requested.
     */
    private void handleError()
    {
        new Thread()
        {
           public void run()
           {
               try
               {
                   Thread.sleep(RETRY_DELAY);
               }
               catch (InterruptedException e)
               {

               }
               synchronized (ZDAHelper.this)
               {
                   if(mLocationRequested)
                   {
                       doInitialize();
                   }
               }
           }
        }.start();
    }

    private void doUninitialize()
    {
        try
        {
            // check if token is valid
            if(!TextUtils.isEmpty(mToken))
            {
                mZdaService.toggleLocation(mToken, false, this);
            }
        }
        catch(Exception e)
        {
            Logger.logException(mLogTag, e);
        }
    }

    @Override
    public synchronized void onAuthenticationComplete(String accessToken)
    {
        // save token for future use
        mToken = accessToken;

        // bind location listener
        Logger.d(mLogTag, "ZDA authentication successful. Turning on location updates...");
        // Updates go to a separate handler, so its errors are only logged and do not trigger the
        // retry in onError.
        mZdaService.addLocationUpdateListener(mToken, new LocationEventHandler());

        mZdaService.registerForPush();
    }

    private class LocationEventHandler implements ZDAEventListener
    {
        @Override
        public void onXmlResponse(int type, String s)
        {
            // nothing to do here
        }

        @Override
        public void onError(int i, String s)
        {
            Logger.e(mLogTag, "Location error code=" + i + ", reason=" + s);
        }

        @Override
        public void onVersionResponse(String s)
        {
            // nothing to do here
        }

        @Override
        public void onComplete(int i, String s)
        {
            // nothing to do here
        }

        @Override
        public void onGetIdentitiesResponse(Identity[] identities)
        {
            // nothing to do here
        }

        @Override
        public void onLocationShotResponse(GeoLocation geoLocation)
        {
            // nothing to do here
        }

        @Override
        public void onAuthenticationComplete(String s)
        {
            // nothing to do here
        }

        @Override
        public void onUpdateIdentityResponse(Identity[] i)
        {
            // nothing to do here
        }

        @Override
        public void onLocationUpdate(GeoLocation geoLocation)
        {
            // nothing to do here
        }

        @Override
        public void onMessageNotify(int i, int i2, int i3, int i4, String[] strings)
        {
            // nothing to do here
        }
    }

    @Override
    public void onGetIdentitiesResponse(Identity[] identities)
    {
        // nothing to do here
    }

    @Override
    public void onUpdateIdentityResponse(Identity[] i)
    {
        // nothing to do here
    }

    /**
     * Every error sent to this listener, from authentication or from toggling location, schedules
     * a retry of doInitialize after the delay.
     */
    @Override
    public void onError(int code, String message)
    {
        Logger.d(mLogTag, String.format("ZDA Error:%d. Message:%s", code, message));
        handleError();
    }

    @Override
    public void onComplete(int i, String s)
    {
        // 5: location toggled off, 6: location toggled on
        if(i == 5)
        {
            Logger.d(mLogTag, "ZDA location is off");
        }
        else if(i == 6)
        {
            Logger.d(mLogTag, "ZDA location is on");
        }
    }

    @Override
    public void onLocationShotResponse(GeoLocation geoLocation)
    {
        // nothing to do here
    }

    @Override
    public void onLocationUpdate(GeoLocation geoLocation)
    {
        // nothing to do here
    }

    @Override
    public void onMessageNotify(int i, int i2, int i3, int i4, String[] strings)
    {
        // nothing to do here
    }

    @Override
    public void onVersionResponse(String s)
    {
        // nothing to do here
    }

    @Override
    public void onXmlResponse(int type, String s)
    {
        // nothing to do here
    }
}
