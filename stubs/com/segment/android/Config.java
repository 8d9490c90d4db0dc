/*
 * Stand-in for Segment's Config (analytics-android 0.x SDK). Not the maker's code: the client
 * settings. Nothing is sent anywhere here, so they are only kept and reported.
 */
package com.segment.android;

public class Config
{
    private boolean mDebug = false;
    private int mFlushAt = 20;
    private int mFlushAfter = 10000;
    private int mMaxQueueSize = 10000;
    private int mSettingsCacheExpiry = 60 * 60 * 1000;

    public boolean isDebug()
    {
        return mDebug;
    }

    public Config setDebug(boolean pDebug)
    {
        mDebug = pDebug;
        return this;
    }

    public int getFlushAt()
    {
        return mFlushAt;
    }

    public Config setFlushAt(int pFlushAt)
    {
        mFlushAt = pFlushAt;
        return this;
    }

    public int getFlushAfter()
    {
        return mFlushAfter;
    }

    public int getMaxQueueSize()
    {
        return mMaxQueueSize;
    }

    public int getSettingsCacheExpiry()
    {
        return mSettingsCacheExpiry;
    }
}
