/*
 * Stand-in for daimajia's swipe adapters, their shared part (not the maker's code): finds the
 * SwipeLayout of a row and keeps the rows' layouts, so that closeAllItems can close them.
 */
package com.daimajia.swipe.adapters;

import android.view.View;

import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

class SwipeItems
{
    private final Set<SwipeLayout> mLayouts = Collections.newSetFromMap(new WeakHashMap<SwipeLayout, Boolean>());

    void bind(View pRow, int pSwipeLayoutId)
    {
        View layout = pRow.findViewById(pSwipeLayoutId);
        if (!(layout instanceof SwipeLayout))
        {
            throw new IllegalStateException("can not find SwipeLayout in target view");
        }
        mLayouts.add((SwipeLayout) layout);
    }

    void closeAllItems()
    {
        for (SwipeLayout layout : new ArrayList<SwipeLayout>(mLayouts))
        {
            layout.close();
        }
    }
}
