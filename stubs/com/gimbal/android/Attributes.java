/*
 * Stand-in for Gimbal's Attributes (beacon/geofence SDK). Not the maker's code: the key/value
 * attributes of a place.
 */
package com.gimbal.android;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Attributes
{
    private final Map<String, String> mValues;

    public Attributes(Map<String, String> pValues)
    {
        mValues = (pValues == null) ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(pValues);
    }

    public List<String> getAllKeys()
    {
        return new ArrayList<String>(mValues.keySet());
    }

    public String getValue(String pKey)
    {
        return mValues.get(pKey);
    }
}
