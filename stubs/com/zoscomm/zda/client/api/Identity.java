/*
 * Stand-in for ZDA's Identity (zoscomm location/messaging SDK). Not the maker's code: one identity
 * (type and value) of the user; the app only receives arrays of them in listener callbacks.
 */
package com.zoscomm.zda.client.api;

public class Identity
{
    private final String mType;
    private final String mValue;

    public Identity(String pType, String pValue)
    {
        mType = pType;
        mValue = pValue;
    }

    public String getType()
    {
        return mType;
    }

    public String getValue()
    {
        return mValue;
    }
}
