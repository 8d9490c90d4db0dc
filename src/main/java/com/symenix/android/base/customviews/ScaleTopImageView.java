/*
 * Keeps a network image's scale matrix in step with the view's size and content. Every constructor
 * sets the MATRIX scale type, so ImageView draws with the matrix set here and does not scale on
 * its own. The matrix is rebuilt whenever the frame is set and whenever a drawable arrives.
 * Whichever of the two comes last, the scale matches the current size and image. The scale is
 * uniform and large enough to cover the content area in both directions, and it has no
 * translation, so the image's top-left corner stays at the content origin and any excess runs past
 * the right or bottom edge.
 */
package com.symenix.android.base.customviews;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/*===========================================================================
ScaleTopImageView class.  A network image scaled to fill the view and
aligned to its top, so only the bottom is cropped.
===========================================================================*/
public class ScaleTopImageView extends NetworkImageView
{
    /*=======================================================================
    Constructors
    =======================================================================*/
    public ScaleTopImageView(Context pContext)
    {
        super(pContext);
        // Without MATRIX, the matrix given in updateMatrix would not be used for drawing.
        setScaleType(ScaleType.MATRIX);
    }

    public ScaleTopImageView(Context pContext, AttributeSet pAttrs)
    {
        super(pContext, pAttrs);
        setScaleType(ScaleType.MATRIX);
    }

    public ScaleTopImageView(Context pContext, AttributeSet pAttrs, int pDefStyle)
    {
        super(pContext, pAttrs, pDefStyle);
        setScaleType(ScaleType.MATRIX);
    }

    /*=======================================================================
    Scales the image when the view gets its size
    =======================================================================*/
    @Override
    protected boolean setFrame(int pLeft, int pTop, int pRight, int pBottom)
    {
        // super runs first so that getWidth and getHeight already report the new frame when
        // updateMatrix reads them.
        boolean bChanged = super.setFrame(pLeft, pTop, pRight, pBottom);
        updateMatrix();
        return bChanged;
    }

    /*=======================================================================
    ... and when it gets a new image
    =======================================================================*/
    @Override
    public void setImageDrawable(Drawable pDrawable)
    {
        // super runs first so that getDrawable returns the new drawable when the matrix is
        // computed.
        super.setImageDrawable(pDrawable);
        updateMatrix();
    }

    /*=======================================================================
    Scale to cover the view, anchored at the top left
    =======================================================================*/
    private void updateMatrix()
    {
        Drawable drawable = getDrawable();
        int nWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int nHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Drawables without an intrinsic size, and a view not yet laid out, would make the ratios
        // below meaningless or divide by zero, so the old matrix is kept. nHeight is not checked,
        // because a height of zero or less only makes its ratio non-positive, and max then picks
        // the width ratio.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 || nWidth <= 0)
        {
            return;
        }
        // Example: a 300x200 content area and a 600x600 image give max(0.5, 0.333) = 0.5, so the
        // image is 300x300 and its bottom 100 px fall outside. A 100x400 image instead gives
        // max(3, 0.5) = 3, so it is 300x1200.
        float fScale = Math.max((float) nWidth / drawable.getIntrinsicWidth(), (float) nHeight / drawable.getIntrinsicHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(fScale, fScale);
        setImageMatrix(matrix);
    }
}
