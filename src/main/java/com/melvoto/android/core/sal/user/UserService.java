package com.melvoto.android.core.sal.user;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.exceptions.AppException;
import com.melvoto.android.core.sal.ServiceHelper;
import com.melvoto.android.core.sal.ServiceResponse;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * Service that reads and saves the signed-in user's properties (favorites, my shows) on the user
 * service (config value 111). The calls are synchronous, so they must not run on the main thread.
 * An error answer of the server (e.g. 31, property not found) is returned like any other answer;
 * AppException is thrown when there is no such answer.
 */
public enum UserService {
    /**
     * Single enum constant, so the service has exactly one shared instance.
     */
    Instance;

    private static final String FAVORITES = "favorites";
    private static final String MY_SHOWS = "myshows";

    /**
     * The user's favorites; the value is the JSON text of a UserFavorites.
     */
    public PropertyBagResponse getUserFavorites() throws AppException {
        return getProperty(FAVORITES);
    }

    public ServiceResponse setUserFavorites(UserFavorites userFavorites) throws AppException {
        return setProperty(FAVORITES, new Gson().toJson(userFavorites));
    }

    /**
     * The user's shows; the value is a JSON object keyed by show id, e.g. {"123":1,"456":1}.
     */
    public PropertyBagResponse getUserMyShows() throws AppException {
        return getProperty(MY_SHOWS);
    }

    /**
     * Saves the show ids in the form getUserMyShows returns.
     */
    public ServiceResponse setUserMyShows(List<Integer> showIds) throws AppException {
        JsonObject shows = new JsonObject();
        for (Integer showId : showIds) {
            if (showId != null) {
                shows.addProperty(String.valueOf(showId), 1);
            }
        }
        return setProperty(MY_SHOWS, shows.toString());
    }

    private PropertyBagResponse getProperty(String name) throws AppException {
        try {
            return getRestService().getProperty(name);
        } catch (RetrofitError re) {
            return ServiceHelper.getErrorResponse(re, PropertyBagResponse.class);
        }
    }

    private ServiceResponse setProperty(String name, String value) throws AppException {
        PropertyBagResponse.PropertyBag property = new PropertyBagResponse.PropertyBag();
        property.value = value;
        try {
            return getRestService().setProperty(name, property);
        } catch (RetrofitError re) {
            return ServiceHelper.getErrorResponse(re, ServiceResponse.class);
        }
    }

    private UserRestService getRestService() {
        return ServiceHelper.getRestServiceObject(Config.Instance.getConfigStrVal(ConfigValue.UserSvcUrl), true, UserRestService.class);
    }

    /**
     * Calls of the user service; they throw RetrofitError on any failure.
     */
    private interface UserRestService {
        @GET("/user/property/{name}")
        PropertyBagResponse getProperty(@Path("name") String name);

        @POST("/user/property/{name}")
        ServiceResponse setProperty(@Path("name") String name, @Body PropertyBagResponse.PropertyBag property);
    }
}
