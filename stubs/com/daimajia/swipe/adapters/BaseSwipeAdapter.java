/*
 * Stand-in for daimajia's swipe library BaseSwipeAdapter: a BaseAdapter whose rows each hold a
 * SwipeLayout. Not the maker's code. A new row comes from generateView, every row is filled by
 * fillValues; closeAllItems closes every row's SwipeLayout.
 */
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class BaseSwipeAdapter extends BaseAdapter
{
    private final SwipeItems mItems = new SwipeItems();

    /** The id of the SwipeLayout in the row at this position. */
    public abstract int getSwipeLayoutResourceId(int pPosition);

    public abstract View generateView(int pPosition, ViewGroup pParent);

    public abstract void fillValues(int pPosition, View pConvertView);

    @Override
    public View getView(int pPosition, View pConvertView, ViewGroup pParent)
    {
        View row = pConvertView == null ? generateView(pPosition, pParent) : pConvertView;
        mItems.bind(row, getSwipeLayoutResourceId(pPosition));
        fillValues(pPosition, row);
        return row;
    }

    public void closeAllItems()
    {
        mItems.closeAllItems();
    }
}
