/*
 * Keeps decoded bitmaps in memory for Volley's ImageLoader and evicts the least recently used ones
 * once the total passes the limit; the limit and the entry sizes are both counted in kilobytes.
 */
package com.symenix.android.base.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/*===========================================================================
BitmapLruCache class.  In-memory bitmap cache for the volley ImageLoader,
sized in kilobytes to an eighth of the heap.
===========================================================================*/
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache
{
    /*=======================================================================
    Constructor
    =======================================================================*/
    public BitmapLruCache()
    {
        // maxMemory is in bytes, so a 256 MB heap gives 262144 KB, and a limit of 262144 / 8 =
        // 32768 KB.
        super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
    }

    /*=======================================================================
    Size of an entry in kilobytes
    =======================================================================*/
    @Override
    protected int sizeOf(String pKey, Bitmap pBitmap)
    {
        // Must use the same unit as the constructor's limit; integer division counts a bitmap
        // under 1 KB as 0.
        return pBitmap.getByteCount() / 1024;
    }

    /*=======================================================================
    ImageCache
    =======================================================================*/
    @Override
    public Bitmap getBitmap(String pUrl)
    {
        return get(pUrl);
    }

    @Override
    public void putBitmap(String pUrl, Bitmap pBitmap)
    {
        put(pUrl, pBitmap);
    }
}
