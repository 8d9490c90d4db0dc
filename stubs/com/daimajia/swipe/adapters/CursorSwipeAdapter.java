/*
 * Stand-in for daimajia's swipe library CursorSwipeAdapter: a support CursorAdapter whose rows
 * (from newView/bindView) each hold a SwipeLayout. Not the maker's code. closeAllItems closes
 * every row's SwipeLayout.
 */
package com.daimajia.swipe.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class CursorSwipeAdapter extends CursorAdapter
{
    private final SwipeItems mItems = new SwipeItems();

    protected CursorSwipeAdapter(Context pContext, Cursor pCursor, int pFlags)
    {
        super(pContext, pCursor, pFlags);
    }

    /** The id of the SwipeLayout in the row at this position. */
    public abstract int getSwipeLayoutResourceId(int pPosition);

    @Override
    public View getView(int pPosition, View pConvertView, ViewGroup pParent)
    {
        View row = super.getView(pPosition, pConvertView, pParent);
        mItems.bind(row, getSwipeLayoutResourceId(pPosition));
        return row;
    }

    public void closeAllItems()
    {
        mItems.closeAllItems();
    }
}
