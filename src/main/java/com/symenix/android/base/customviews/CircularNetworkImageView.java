/*
 * Draws a network-loaded bitmap clipped to a circle centred in the padded content area, with a
 * diameter equal to its shorter side. The bitmap is scaled uniformly until both of its sides cover
 * that diameter, then centred. It is painted through a BitmapShader whose local matrix holds that
 * scale and offset, so only pixels inside the circle appear. A non-bitmap drawable, an empty
 * bitmap or a content area with no size falls back to the normal ImageView drawing.
 */
package com.symenix.android.base.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/*===========================================================================
CircularNetworkImageView class.  A network image drawn as a circle, the
bitmap scaled to cover it.
===========================================================================*/
public class CircularNetworkImageView extends NetworkImageView
{
    /**
     * Reused on every draw; only its shader is replaced each time.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mMatrix = new Matrix();

    /*=======================================================================
    Constructors
    =======================================================================*/
    public CircularNetworkImageView(Context pContext)
    {
        super(pContext);
    }

    public CircularNetworkImageView(Context pContext, AttributeSet pAttrs)
    {
        super(pContext, pAttrs);
    }

    public CircularNetworkImageView(Context pContext, AttributeSet pAttrs, int pDefStyle)
    {
        super(pContext, pAttrs, pDefStyle);
    }

    /*=======================================================================
    Draws a bitmap as a circle; other drawables as they are
    =======================================================================*/
    @Override
    protected void onDraw(Canvas pCanvas)
    {
        Drawable drawable = getDrawable();
        Bitmap bitmap = (drawable instanceof BitmapDrawable) ? ((BitmapDrawable) drawable).getBitmap() : null;
        int nWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int nHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // This fallback also keeps the divisions below from running with a zero bitmap size.
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0 || nWidth <= 0 || nHeight <= 0)
        {
            super.onDraw(pCanvas);
            return;
        }

        float fSize = Math.min(nWidth, nHeight);
        // Example: a 200x300 content area gives fSize 200; a 400x100 bitmap gives max(0.5, 2) = 2,
        // so it becomes 800x200 and covers the circle in both directions.
        float fScale = Math.max(fSize / bitmap.getWidth(), fSize / bitmap.getHeight());
        // Continuing the example: fLeft = paddingLeft + (200 - 800) / 2 = paddingLeft - 300, which
        // puts the bitmap's centre on the content centre.
        float fLeft = getPaddingLeft() + (nWidth - bitmap.getWidth() * fScale) / 2f;
        // Same example: fTop = paddingTop + (300 - 200) / 2 = paddingTop + 50.
        float fTop = getPaddingTop() + (nHeight - bitmap.getHeight() * fScale) / 2f;
        mMatrix.setScale(fScale, fScale);
        mMatrix.postTranslate(fLeft, fTop);

        // CLAMP repeats the edge pixels outside the bitmap, but after the cover scaling the circle
        // lies entirely over the bitmap.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(mMatrix);
        mPaint.setShader(shader);
        // The centre is the middle of the padded area and the radius is half its shorter side, so
        // the circle touches the padding on the shorter axis.
        pCanvas.drawCircle(getPaddingLeft() + nWidth / 2f, getPaddingTop() + nHeight / 2f, fSize / 2f, mPaint);
    }
}
