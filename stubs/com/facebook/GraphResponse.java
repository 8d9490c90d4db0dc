/*
 * Stand-in for the Facebook SDK's GraphResponse: the answer of a GraphRequest (an object, an array
 * or an error). Not the maker's code.
 */
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphResponse
{
    private final JSONObject mJSONObject;
    private final JSONArray mJSONArray;
    private final FacebookRequestError mError;

    GraphResponse(JSONObject pJSONObject, JSONArray pJSONArray, FacebookRequestError pError)
    {
        mJSONObject = pJSONObject;
        mJSONArray = pJSONArray;
        mError = pError;
    }

    public JSONObject getJSONObject()
    {
        return mJSONObject;
    }

    public JSONArray getJSONArray()
    {
        return mJSONArray;
    }

    /** Null when the request succeeded. */
    public FacebookRequestError getError()
    {
        return mError;
    }

    @Override
    public String toString()
    {
        return "GraphResponse{" + (mError != null ? mError : mJSONObject != null ? mJSONObject : mJSONArray) + "}";
    }
}
