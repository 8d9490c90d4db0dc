package com.symenix.android.base.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/*===========================================================================
FeedImageView class.  A network image of a feed block that sizes its height
from a fixed image height (dp) or else from the image's aspect ratio
(width / height).  The loading and error images and the loaded image each
have their own padding.
===========================================================================*/
public class FeedImageView extends NetworkImageView
{
    /*=======================================================================
    Sizing
    =======================================================================*/
    private float mAspectRatio;
    private int mImageHeight;

    /*=======================================================================
    Paddings (left, top, right, bottom)
    =======================================================================*/
    private int[] mImagePadding = new int[4];
    private int[] mLoadingImagePadding = new int[4];

    /*=======================================================================
    Constructors
    =======================================================================*/
    public FeedImageView(Context pContext)
    {
        super(pContext);
    }

    public FeedImageView(Context pContext, AttributeSet pAttrs)
    {
        super(pContext, pAttrs);
    }

    public FeedImageView(Context pContext, AttributeSet pAttrs, int pDefStyle)
    {
        super(pContext, pAttrs, pDefStyle);
    }

    /*=======================================================================
    Loads the image; pRatio (width / height) sizes the view when no image
    height is set
    =======================================================================*/
    public void setImageUrl(String pUrl, ImageLoader pImageLoader, float pRatio)
    {
        mAspectRatio = pRatio;
        requestLayout();
        setImageUrl(pUrl, pImageLoader);
    }

    /*=======================================================================
    Fixed image height in dp; 0 or less lets the aspect ratio decide
    =======================================================================*/
    public void setImageHeight(int pHeight)
    {
        mImageHeight = pHeight;
        requestLayout();
    }

    /*=======================================================================
    Paddings of the loaded image and of the loading/error image
    =======================================================================*/
    public void setImagePadding(int pLeft, int pTop, int pRight, int pBottom)
    {
        mImagePadding = new int[] { pLeft, pTop, pRight, pBottom };
    }

    public void setLoadingImagePadding(int pLeft, int pTop, int pRight, int pBottom)
    {
        mLoadingImagePadding = new int[] { pLeft, pTop, pRight, pBottom };
    }

    /*=======================================================================
    The loaded image and the loading/error images take their paddings
    =======================================================================*/
    @Override
    public void setImageBitmap(Bitmap pBitmap)
    {
        setPadding(mImagePadding[0], mImagePadding[1], mImagePadding[2], mImagePadding[3]);
        super.setImageBitmap(pBitmap);
    }

    @Override
    public void setImageResource(int pResId)
    {
        setPadding(mLoadingImagePadding[0], mLoadingImagePadding[1], mLoadingImagePadding[2], mLoadingImagePadding[3]);
        super.setImageResource(pResId);
    }

    /*=======================================================================
    Width from the parent; height from the image height or the ratio
    =======================================================================*/
    @Override
    protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec)
    {
        int nWidth = MeasureSpec.getSize(pWidthMeasureSpec);
        if (mImageHeight > 0)
        {
            setMeasuredDimension(nWidth, Math.round(mImageHeight * getResources().getDisplayMetrics().density));
        }
        else if (mAspectRatio > 0 && nWidth > 0)
        {
            setMeasuredDimension(nWidth, Math.round(nWidth / mAspectRatio));
        }
        else
        {
            super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
        }
    }
}
