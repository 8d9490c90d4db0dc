/*
 * Stand-in for Google Play services maps' TileProvider: gives the tile at x, y and zoom. Not the
 * maker's code.
 */
package com.google.android.gms.maps.model;

public interface TileProvider
{
    Tile getTile(int pX, int pY, int pZoom);
}
