/*
 * Stand-in for ZDA's ZDAClassFactory (zoscomm location/messaging SDK). Not the maker's code: hands
 * out the one event service of the process.
 */
package com.zoscomm.zda.client.api;

import android.content.Context;

public final class ZDAClassFactory
{
    private static ZDAEventService sEventService;

    private ZDAClassFactory()
    {
    }

    public static synchronized ZDAEventService getEventService(Context pContext)
    {
        if (sEventService == null)
        {
            sEventService = new ZDAEventService(pContext.getApplicationContext());
        }
        return sEventService;
    }
}
