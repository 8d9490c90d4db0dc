package com.symenix.android.base.customviews.parallaxheaderlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

/*===========================================================================
ParallaxListView class.  A ListView whose parallaxed header scrolls at half
the speed of the list: while the header scrolls away, its content moves
down by half the distance.
===========================================================================*/
public class ParallaxListView extends ListView
{
    /*=======================================================================
    The parallaxed header and the listener set by the list's user
    =======================================================================*/
    private View mParallaxedHeader;
    private OnScrollListener mOnScrollListener;

    /*=======================================================================
    Constructors
    =======================================================================*/
    public ParallaxListView(Context pContext)
    {
        super(pContext);
        init();
    }

    public ParallaxListView(Context pContext, AttributeSet pAttrs)
    {
        super(pContext, pAttrs);
        init();
    }

    public ParallaxListView(Context pContext, AttributeSet pAttrs, int pDefStyle)
    {
        super(pContext, pAttrs, pDefStyle);
        init();
    }

    /*=======================================================================
    Adds the header that scrolls with the parallax effect
    =======================================================================*/
    public void addParallaxedHeaderView(View pView, Object pData, boolean pIsSelectable)
    {
        mParallaxedHeader = pView;
        addHeaderView(pView, pData, pIsSelectable);
    }

    /*=======================================================================
    The user's scroll listener is called after the parallax update
    =======================================================================*/
    @Override
    public void setOnScrollListener(OnScrollListener pListener)
    {
        mOnScrollListener = pListener;
    }

    /*=======================================================================
    Listens to its own scrolling
    =======================================================================*/
    private void init()
    {
        super.setOnScrollListener(new OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView pView, int pScrollState)
            {
                if (mOnScrollListener != null) mOnScrollListener.onScrollStateChanged(pView, pScrollState);
            }

            @Override
            public void onScroll(AbsListView pView, int pFirstVisibleItem, int pVisibleItemCount, int pTotalItemCount)
            {
                updateParallax();
                if (mOnScrollListener != null) mOnScrollListener.onScroll(pView, pFirstVisibleItem, pVisibleItemCount, pTotalItemCount);
            }
        });
    }

    /*=======================================================================
    Moves the header's content down by half of the header's scrolled part
    =======================================================================*/
    private void updateParallax()
    {
        if (mParallaxedHeader == null || mParallaxedHeader.getParent() != this) return;
        View content = (mParallaxedHeader instanceof ViewGroup && ((ViewGroup) mParallaxedHeader).getChildCount() > 0)
                ? ((ViewGroup) mParallaxedHeader).getChildAt(0) : mParallaxedHeader;
        content.setTranslationY(-mParallaxedHeader.getTop() / 2f);
    }
}
