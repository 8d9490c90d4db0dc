package com.melvoto.android.core.sal.Model;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.exceptions.AppException;
import com.melvoto.android.core.sal.ServiceHelper;
import com.melvoto.android.core.sal.feed.BusinessFeedBlockArrayResponse;
import com.melvoto.android.core.sal.feed.MapFeedBlockResponse;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Path;

/**
 * Service that gets single model objects (map pins and the objects of a model) from the feed
 * service (config value 101). The calls are synchronous, so they must not run on the main thread.
 * An error answer of the server is returned like any other answer; AppException is thrown when
 * there is no such answer.
 */
public enum ModelService {
    /**
     * Single enum constant, so the service has exactly one shared instance.
     */
    Instance;

    /**
     * The map item of a map pin.
     */
    public MapFeedBlockResponse getMapPin(int mapPinId) throws AppException {
        try {
            return getRestService().getMapPin(mapPinId);
        } catch (RetrofitError re) {
            return ServiceHelper.getErrorResponse(re, MapFeedBlockResponse.class);
        }
    }

    /**
     * All business items of a model definition.
     */
    public BusinessFeedBlockArrayResponse getMapObject(int modelDefinitionId) throws AppException {
        try {
            return getRestService().getMapObject(modelDefinitionId);
        } catch (RetrofitError re) {
            return ServiceHelper.getErrorResponse(re, BusinessFeedBlockArrayResponse.class);
        }
    }

    private ModelRestService getRestService() {
        return ServiceHelper.getRestServiceObject(Config.Instance.getConfigStrVal(ConfigValue.FeedSvcUrl), true, ModelRestService.class);
    }

    /**
     * Calls of the model service; they throw RetrofitError on any failure.
     */
    private interface ModelRestService {
        @GET("/mappin/{id}")
        MapFeedBlockResponse getMapPin(@Path("id") int mapPinId);

        @GET("/mapobject/{id}")
        BusinessFeedBlockArrayResponse getMapObject(@Path("id") int modelDefinitionId);
    }
}
