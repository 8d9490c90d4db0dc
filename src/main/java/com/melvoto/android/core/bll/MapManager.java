/*
 * A singleton that wraps the ModelService map calls and returns just their payload. Each method
 * returns the data only for a non-null response with error code 0; otherwise, or when an
 * AppException is logged, it returns null. Callers therefore get the same null for a failed call
 * and for an error response.
 */
package com.melvoto.android.core.bll;

import com.symenix.android.base.exceptions.AppException;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.sal.Model.ModelService;
import com.melvoto.android.core.sal.feed.BusinessFeedBlock;
import com.melvoto.android.core.sal.feed.BusinessFeedBlockArrayResponse;
import com.melvoto.android.core.sal.feed.MapFeedBlock;
import com.melvoto.android.core.sal.feed.MapFeedBlockResponse;

public enum MapManager {

    //Singletons
    Instance;

    //Private Member Variables
    private final String mLogTag = "MAP_MGR";

    //Public Methods
    //private constructor
    MapManager() {
    }

    /**
     * Fetches one pin by its map definition pin id; a null response, a non-zero error code and an
     * AppException all give null.
     */
    public MapFeedBlock getMapPinInfo(int mapDefinitionPinID) {
        MapFeedBlockResponse response;
        try {
            response = ModelService.Instance.getMapPin(mapDefinitionPinID);
            if (response != null && response.getErrorCode() == 0) {
                return response.getData();
            }
        } catch (AppException e) {
            Logger.e(mLogTag, "Exception getting Map Pin object.");
            Logger.logException(mLogTag, e);
        }
        return null;
    }

    /**
     * Sends modelDefinitionID to getMapObject and returns the business blocks as an array, or null
     * on any failure. The log text matches the single-pin method.
     */
    public BusinessFeedBlock[] getMapAllPinInfo(int modelDefinitionID) {
        BusinessFeedBlockArrayResponse response;
        try {
            response = ModelService.Instance.getMapObject(modelDefinitionID);
            if (response != null && response.getErrorCode() == 0) {
                return response.getData();
            }
        } catch (AppException e) {
            Logger.e(mLogTag, "Exception getting Map Pin object.");
            Logger.logException(mLogTag, e);
        }
        return null;
    }

}
