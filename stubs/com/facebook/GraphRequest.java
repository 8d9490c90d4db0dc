/*
 * Stand-in for the Facebook SDK's GraphRequest: answers /me and the places search locally. Not the
 * maker's code. /me answers the local user of FacebookSdk ({"id","name"}). The places search
 * answers, from the short list below, the places placed at fixed offsets around the searched
 * location: each as {"id","name","category","location":{"latitude","longitude"},"distance"}
 * (distance in metres from the searched location), nearest first, within the radius (when > 0),
 * matching the search text (when given, in name or category) and at most the results limit (when
 * > 0). Both need the current access token; without it the answer is an error. A post request
 * (newPostRequest) answers {"id":"<user id>_<n>"} when the current token has the publish_actions
 * permission, else an error.
 */
package com.facebook;

import android.location.Location;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Answers each Graph request in-process, and unlike the SDK it also refuses a request whose token
 * string differs from the current access token's, even when the request carries a token of its
 * own.
 */
public class GraphRequest
{
    public interface GraphJSONObjectCallback
    {
        void onCompleted(JSONObject pObject, GraphResponse pResponse);
    }

    public interface GraphJSONArrayCallback
    {
        void onCompleted(JSONArray pObjects, GraphResponse pResponse);
    }

    public interface Callback
    {
        void onCompleted(GraphResponse pResponse);
    }

    private static final String PATH_ME = "me";
    private static final String PATH_SEARCH = "search";
    private static final double METRES_PER_DEGREE = 111320d;

    /** The stand-in's places: name, category. */
    private static final String[][] PLACES = {
            { "Corner Coffee House", "Cafe" },
            { "Main Street Sports Bar", "Bar" },
            { "Riverside Park", "Park" },
            { "Old Town Pizza", "Restaurant" },
            { "City Arena", "Stadium" },
            { "Grand Central Hotel", "Hotel" }
    };

    /** Where each place lies from the searched location: metres north, metres east. */
    private static final int[][] PLACE_OFFSETS = {
            { 80, 60 },
            { -150, 220 },
            { 420, -310 },
            { -600, -450 },
            { 1200, 900 },
            { -2100, 1600 }
    };

    private final AccessToken mAccessToken;
    private final String mGraphPath;
    private Bundle mParameters = new Bundle();
    private Location mLocation;
    private int mRadiusInMeters;
    private int mResultsLimit;
    private String mSearchText;
    private GraphJSONObjectCallback mObjectCallback;
    private GraphJSONArrayCallback mArrayCallback;
    private JSONObject mGraphObject;
    private Callback mCallback;
    private static int sPostCount = 0;

    private GraphRequest(AccessToken pAccessToken, String pGraphPath)
    {
        mAccessToken = pAccessToken;
        mGraphPath = pGraphPath;
    }

    public static GraphRequest newMeRequest(AccessToken pAccessToken, GraphJSONObjectCallback pCallback)
    {
        GraphRequest request = new GraphRequest(pAccessToken, PATH_ME);
        request.mObjectCallback = pCallback;
        return request;
    }

    public static GraphRequest newPlacesSearchRequest(AccessToken pAccessToken, Location pLocation, int pRadiusInMeters,
                                                      int pResultsLimit, String pSearchText, GraphJSONArrayCallback pCallback)
    {
        GraphRequest request = new GraphRequest(pAccessToken, PATH_SEARCH);
        request.mLocation = pLocation;
        request.mRadiusInMeters = pRadiusInMeters;
        request.mResultsLimit = pResultsLimit;
        request.mSearchText = pSearchText;
        request.mArrayCallback = pCallback;
        return request;
    }

    public static GraphRequest newPostRequest(AccessToken pAccessToken, String pGraphPath, JSONObject pGraphObject, Callback pCallback)
    {
        GraphRequest request = new GraphRequest(pAccessToken, pGraphPath);
        request.mGraphObject = pGraphObject;
        request.mCallback = pCallback;
        return request;
    }

    public Bundle getParameters()
    {
        return mParameters;
    }

    /**
     * Parameters are stored but never read, so fields or other options set here change no answer,
     * unlike the SDK, which sends them with the request.
     */
    public void setParameters(Bundle pParameters)
    {
        mParameters = pParameters;
    }

    public String getGraphPath()
    {
        return mGraphPath;
    }

    public GraphRequestAsyncTask executeAsync()
    {
        GraphRequestAsyncTask task = new GraphRequestAsyncTask(this);
        task.execute();
        return task;
    }

    /** Answers at once, on the calling thread; the callback is not called. */
    public GraphResponse executeAndWait()
    {
        // The SDK's executeAndWait also runs the request's callback before returning; here only
        // executeAsync reaches it, through deliver.
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (mAccessToken == null || current == null || !current.getToken().equals(mAccessToken.getToken()))
        {
            return new GraphResponse(null, null, new FacebookRequestError("An active access token is needed for this request."));
        }

        try
        {
            if (PATH_ME.equals(mGraphPath))
            {
                JSONObject me = new JSONObject();
                me.put("id", FacebookSdk.LOCAL_USER_ID);
                me.put("name", FacebookSdk.LOCAL_USER_NAME);
                return new GraphResponse(me, null, null);
            }
            // Only the publish_actions permission is checked here: the graph object's contents and
            // the path are neither read nor sent, unlike the SDK, which posts them to the path.
            if (mGraphObject != null)
            {
                if (!current.getPermissions().contains("publish_actions"))
                {
                    return new GraphResponse(null, null, new FacebookRequestError("The publish_actions permission is needed to post."));
                }
                JSONObject posted = new JSONObject();
                posted.put("id", FacebookSdk.LOCAL_USER_ID + "_" + (++sPostCount));
                return new GraphResponse(posted, null, null);
            }
            // A missing location gives an error here even when a search text is given, while the
            // SDK's places search also accepts a search text alone.
            if (mLocation == null)
            {
                return new GraphResponse(null, null, new FacebookRequestError("A location is needed for a places search."));
            }
            return new GraphResponse(null, searchPlaces(), null);
        }
        catch (JSONException e)
        {
            return new GraphResponse(null, null, new FacebookRequestError(e.getMessage()));
        }
    }

    void deliver(GraphResponse pResponse)
    {
        if (mObjectCallback != null)
        {
            mObjectCallback.onCompleted(pResponse.getJSONObject(), pResponse);
        }
        if (mArrayCallback != null)
        {
            mArrayCallback.onCompleted(pResponse.getJSONArray(), pResponse);
        }
        if (mCallback != null)
        {
            mCallback.onCompleted(pResponse);
        }
    }

    private JSONArray searchPlaces() throws JSONException
    {
        double latitude = mLocation.getLatitude();
        double longitude = mLocation.getLongitude();
        String search = mSearchText == null ? "" : mSearchText.trim().toLowerCase(Locale.US);

        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int i = 0; i < PLACES.length; i++)
        {
            String name = PLACES[i][0];
            String category = PLACES[i][1];
            if (!search.isEmpty() && !name.toLowerCase(Locale.US).contains(search)
                    && !category.toLowerCase(Locale.US).contains(search))
            {
                continue;
            }

            double placeLatitude = latitude + PLACE_OFFSETS[i][0] / METRES_PER_DEGREE;
            double placeLongitude = longitude
                    + PLACE_OFFSETS[i][1] / (METRES_PER_DEGREE * Math.cos(Math.toRadians(latitude)));
            float[] distance = new float[1];
            Location.distanceBetween(latitude, longitude, placeLatitude, placeLongitude, distance);
            if (mRadiusInMeters > 0 && distance[0] > mRadiusInMeters)
            {
                continue;
            }

            JSONObject location = new JSONObject();
            location.put("latitude", placeLatitude);
            location.put("longitude", placeLongitude);

            JSONObject place = new JSONObject();
            place.put("id", "local-place-" + (i + 1));
            place.put("name", name);
            place.put("category", category);
            place.put("location", location);
            place.put("distance", Math.round(distance[0]));
            found.add(place);
        }

        Collections.sort(found, new Comparator<JSONObject>()
        {
            @Override
            public int compare(JSONObject pFirst, JSONObject pSecond)
            {
                return Long.compare(pFirst.optLong("distance"), pSecond.optLong("distance"));
            }
        });

        JSONArray places = new JSONArray();
        for (JSONObject place : found)
        {
            if (mResultsLimit > 0 && places.length() >= mResultsLimit)
            {
                break;
            }
            places.put(place);
        }
        return places;
    }
}
