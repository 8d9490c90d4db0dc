/*
 * Stand-in for Google Play services maps' BitmapDescriptorFactory: image descriptors from drawable
 * resources. Not the maker's code.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory
{
    private BitmapDescriptorFactory()
    {
    }

    public static BitmapDescriptor fromResource(int pResourceId)
    {
        return new BitmapDescriptor(pResourceId);
    }
}
