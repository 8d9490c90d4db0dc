/*
 * Stand-in for Google Play services maps' Tile: a map tile's width, height and image bytes. Not
 * the maker's code.
 */
package com.google.android.gms.maps.model;

public final class Tile
{
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int pWidth, int pHeight, byte[] pData)
    {
        width = pWidth;
        height = pHeight;
        data = pData;
    }
}
