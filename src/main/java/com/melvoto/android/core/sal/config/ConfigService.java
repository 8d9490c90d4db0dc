/*
 * Fetches app configuration over REST through a private Retrofit interface, in two independent
 * calls. getServerConfig requests /configex/{channel}/{destination} with ids from the running
 * application, then copies recognised key/value pairs into a ConfigInfo. getLeftNavMenuConfig
 * requests a per-sport, per-team JSON file from a caller-given base URL and maps it to
 * NavMenuConfig. Both follow one pattern: build the service via ServiceHelper, try the call, retry
 * once when ServiceHelper says the failure is retryable, and turn a missing response into an
 * AppException. The enum's single constant holds no state, so the calls can come in any order.
 */
package com.melvoto.android.core.sal.config;

import android.text.TextUtils;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.exceptions.AppException;
import com.symenix.android.base.interfaces.ErrorInfo;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.config.NavMenuConfig;
import com.melvoto.android.core.sal.ServiceHelper;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;

/**
 * Service that gets configuration data from server
 */
public enum ConfigService {
    /**
     * Single enum constant used as the service's shared access point; it carries no fields.
     */
    Instance;

    public ConfigInfo getServerConfig() throws Exception {
        // get data from server
        ConfigInfo configData = null;

        // The service base URL comes from the app's ConfigSvcUrl setting, so changing that value
        // redirects every server config request.
        ServerConfigService svc = ServiceHelper.getRestServiceObject(
                Config.Instance.getConfigStrVal(ConfigValue.ConfigSvcUrl),
                false,
                ServerConfigService.class);

        Response resp = null;
        ErrorInfo err = null;

        // get the response
        String channelId = CoreApplication.getInstance().getChannelID();
        // Both ids are inserted as path segments, e.g. channel 7 and destination 3 give GET
        // /configex/7/3.
        String destinationId = CoreApplication.getInstance().getDestinationID();

        // A first RetrofitError gets one retry when ServiceHelper.shouldRetry allows it; a failure
        // on the retry is not caught here and propagates as a RetrofitError rather than an
        // AppException.
        try {
            resp = svc.getServerConfigEx(channelId, destinationId);
        } catch (RetrofitError re) {
            // retry once
            if (ServiceHelper.shouldRetry(re)) {
                resp = svc.getServerConfigEx(channelId, destinationId);
            } else {
                err = ServiceHelper.getErrorInfo(re);
            }
        }

        // Reaching here without a response means either a non-retryable error, whose ErrorInfo is
        // rethrown, or no error info at all, which falls back to the generic code 12.
        if (resp == null) {
            if (err == null) {
                err = new ErrorInfo(12, "An error occurred while processing server data.");
            }
            throw new AppException(err);
        }

        ConfigDataResponse cfgResp = ServiceHelper.getResponse(resp, ConfigDataResponse.class);
        // A missing or data-less body is only logged, so the method returns null rather than
        // throwing; callers must handle a null ConfigInfo.
        if (cfgResp != null && cfgResp.data != null) {
            // convert to local data
            configData = new ConfigInfo();
            // Keys are matched case-insensitively, so "imagebaseurl" fills imageBaseUrl; null
            // items, empty keys and unknown keys are skipped, and a repeated key overwrites the
            // earlier value because later items win.
            for(ConfigItem cfgItem : cfgResp.data) {
                if (cfgItem != null && !TextUtils.isEmpty(cfgItem.getKey())) {
                    if (cfgItem.getKey().compareToIgnoreCase("ImageBaseUrl") == 0) {
                        configData.imageBaseUrl = cfgItem.getValue();
                    } else if (cfgItem.getKey().compareToIgnoreCase("StaticImageBaseUrl") == 0) {
                        configData.staticImageBaseUrl = cfgItem.getValue();
                    } else if (cfgItem.getKey().compareToIgnoreCase("AudioBaseUrl") == 0) {
                        configData.audioBaseUrl = cfgItem.getValue();
                    } else if (cfgItem.getKey().compareToIgnoreCase("VideoBaseUrl") == 0) {
                        configData.videoBaseUrl = cfgItem.getValue();
                    } else if (cfgItem.getKey().compareToIgnoreCase("ContentPagesBaseUrl") == 0) {
                        configData.contentPagesBaseUrl = cfgItem.getValue();
                    } else if (cfgItem.getKey().compareToIgnoreCase("StatsBaseUrl") == 0) {
                        configData.statsBaseUrl = cfgItem.getValue();
                    } else if (cfgItem.getKey().compareToIgnoreCase("NativeAdsSupported") == 0) {
                        configData.NativeAdsSupported = cfgItem.getValue();
                    } else if (cfgItem.getKey().compareToIgnoreCase("BannerFreshTime") == 0) {
                        configData.BannerFreshTime = cfgItem.getValue();
                    } else if (cfgItem.getKey().compareToIgnoreCase("FeedAdRefreshTime") == 0) {
                        configData.FeedAdRefreshTime = cfgItem.getValue();
                    } else if (cfgItem.getKey().compareToIgnoreCase("FeedAdStartPos") == 0) {
                        configData.FeedAdStartPos = cfgItem.getValue();
                    } else if (cfgItem.getKey().compareToIgnoreCase("FeedAdIntervel") == 0) {
                        configData.FeedAdIntervel = cfgItem.getValue();
                    } else if (cfgItem.getKey().compareToIgnoreCase("FullscreenCloseTime") == 0) {
                        configData.FullscreenCloseTime = cfgItem.getValue();
                    } else if (cfgItem.getKey().compareToIgnoreCase("AdReloadTime") == 0) {
                        configData.adReloadTime = cfgItem.getValue();
                    } else if (cfgItem.getKey().compareToIgnoreCase("LiveVideoFeedUrl") == 0) {
                        configData.LiveVideoFeedUrl = cfgItem.getValue();
                    } else if (cfgItem.getKey().compareToIgnoreCase("TeamStandingsClientSort") == 0) {
                        configData.TeamstandingsClientSort = cfgItem.getValue();
                    } else if (cfgItem.getKey().compareToIgnoreCase("DisableLiveScorecard") == 0) {
                        configData.DisableLiveScorecard = cfgItem.getValue();
                    }
                }
            }
        } else {
            Logger.e("Error - invalid config data response");
        }

        return configData;
    }

    /**
     * Return left navigation menu configuration options
     * @param baseUrl - config data base URL
     * @return left navigation menu configuration
     * @throws AppException
     */
    public NavMenuConfig getLeftNavMenuConfig(String baseUrl) throws AppException {
        ServerConfigService svc = ServiceHelper.getRestServiceObject(
                baseUrl,
                false,
                ServerConfigService.class);

        Response resp = null;
        ErrorInfo err = null;

        // determine file name - <fileNamePrefix>_config.json; both values are app config. properties
        String fileName = String.format("%s_config.json",
                Config.Instance.getConfigStrVal(ConfigValue.StatsTeamName).toLowerCase());
        // The request path is /{sport}/{team}_config.json with both parts lowercased, e.g.
        // SportType "Hockey" and StatsTeamName "Blue" request /hockey/blue_config.json.
        String prefix = Config.Instance.getConfigStrVal(ConfigValue.SportType).toLowerCase();

        // get data
        try {
            // Same single-retry rule as getServerConfig: only the first RetrofitError is caught.
            resp = svc.getConfig(prefix, fileName);
        } catch (RetrofitError re) {
            if (ServiceHelper.shouldRetry(re)) {
                resp = svc.getConfig(prefix, fileName);
            } else {
                err = ServiceHelper.getErrorInfo(re);
            }
        }

        // The generic code 12 is used only when no ErrorInfo was derived from a caught error.
        if (resp == null) {
            if (err == null) {
                err = new ErrorInfo(12,
                        "An error occurred while loading Left Navigation Menu configuration data from the server.");
            }
            throw new AppException(err);
        }

        // get the response
        NavMenuConfig menuConfig = ServiceHelper.getResponse(resp, NavMenuConfig.class);

        return menuConfig;
    }


    private interface ServerConfigService {
        @GET("/configex/{channel}/{destination}")
        Response getServerConfigEx(@Path("channel") String channelId, @Path("destination") String destinationId);

        @GET("/{league}/{configfile}")
        Response getConfig(@Path("league") String league, @Path("configfile") String configFile);
    }

}
