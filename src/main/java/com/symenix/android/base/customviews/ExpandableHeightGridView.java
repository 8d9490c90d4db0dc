package com.symenix.android.base.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/*===========================================================================
ExpandableHeightGridView class.  A GridView that, when expanded, is as tall
as all its rows (for a grid inside a scrolling parent).
===========================================================================*/
public class ExpandableHeightGridView extends GridView
{
    private boolean mExpanded = false;

    /*=======================================================================
    Constructors
    =======================================================================*/
    public ExpandableHeightGridView(Context pContext)
    {
        super(pContext);
    }

    public ExpandableHeightGridView(Context pContext, AttributeSet pAttrs)
    {
        super(pContext, pAttrs);
    }

    public ExpandableHeightGridView(Context pContext, AttributeSet pAttrs, int pDefStyle)
    {
        super(pContext, pAttrs, pDefStyle);
    }

    /*=======================================================================
    Expanded: the grid takes the height of all its rows
    =======================================================================*/
    public void setExpanded(boolean pExpanded)
    {
        mExpanded = pExpanded;
        requestLayout();
    }

    @Override
    protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec)
    {
        if (mExpanded)
        {
            // The largest height a measure spec can carry
            int nExpandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
            super.onMeasure(pWidthMeasureSpec, nExpandSpec);
            getLayoutParams().height = getMeasuredHeight();
        }
        else
        {
            super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
        }
    }
}
