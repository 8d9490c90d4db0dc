/*
 * Stand-in for daimajia's swipe library SwipeLayout: a FrameLayout whose last child is the surface
 * and whose first child (when there are two or more) is the bottom view under it. Not the maker's
 * code. Nothing is dragged: open() shows the bottom view and slides the surface aside by the
 * bottom view's width, close() puts the surface back and hides the bottom view. Rows start closed.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout
{
    private boolean mOpen;

    public SwipeLayout(Context pContext)
    {
        super(pContext);
    }

    public SwipeLayout(Context pContext, AttributeSet pAttrs)
    {
        super(pContext, pAttrs);
    }

    public SwipeLayout(Context pContext, AttributeSet pAttrs, int pDefStyle)
    {
        super(pContext, pAttrs, pDefStyle);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        showState();
    }

    public View getSurfaceView()
    {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    public View getBottomView()
    {
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    public boolean isOpen()
    {
        return mOpen;
    }

    public void open()
    {
        mOpen = true;
        showState();
    }

    public void close()
    {
        mOpen = false;
        showState();
    }

    public void toggle()
    {
        if (mOpen)
        {
            close();
        }
        else
        {
            open();
        }
    }

    private void showState()
    {
        View bottom = getBottomView();
        View surface = getSurfaceView();
        if (bottom != null)
        {
            bottom.setVisibility(mOpen ? VISIBLE : INVISIBLE);
        }
        if (surface != null && bottom != null)
        {
            surface.setTranslationX(mOpen ? -bottom.getWidth() : 0);
        }
    }
}
