/*
 * Stand-in for Gimbal's Place (beacon/geofence SDK). Not the maker's code: a named place with an
 * identifier and attributes.
 */
package com.gimbal.android;

public class Place
{
    private final String mIdentifier;
    private final String mName;
    private final Attributes mAttributes;

    public Place(String pIdentifier, String pName, Attributes pAttributes)
    {
        mIdentifier = pIdentifier;
        mName = pName;
        mAttributes = pAttributes;
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    public String getName()
    {
        return mName;
    }

    public Attributes getAttributes()
    {
        return mAttributes;
    }
}
