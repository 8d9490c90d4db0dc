package com.melvoto.android.core.sal.user;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The user's favorites of one type, with the time (ms) the list last changed.
 */
public class FavoriteList {
    private FavoriteType type;
    private FavoriteItem[] items;
    private long listUpdatedTime;

    public FavoriteList(FavoriteType type) {
        this.type = type;
    }

    public FavoriteType getType() {
        return type;
    }

    /**
     * Null when no item was added.
     */
    public FavoriteItem[] getItems() {
        return items;
    }

    public void addFavoriteItem(FavoriteItem item) {
        List<FavoriteItem> list = (items == null) ? new ArrayList<FavoriteItem>()
                : new ArrayList<FavoriteItem>(Arrays.asList(items));
        list.add(item);
        items = list.toArray(new FavoriteItem[list.size()]);
    }

    /**
     * The item with this id, or null when the list has none.
     */
    public FavoriteItem findItem(String itemId) {
        if (items != null && itemId != null) {
            for (FavoriteItem item : items) {
                if (item != null && itemId.equals(item.getItemId())) {
                    return item;
                }
            }
        }
        return null;
    }

    public long getListUpdatedTime() {
        return listUpdatedTime;
    }

    public void setListUpdatedTime(long time) {
        listUpdatedTime = time;
    }
}
