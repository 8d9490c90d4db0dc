package com.melvoto.android.core.sal.user;

/**
 * A favorite feed item and when it was made a favorite (ms).
 */
public class FavoriteItem {
    private String itemId;
    private long date;

    public FavoriteItem(String itemId, long timestamp) {
        this.itemId = itemId;
        this.date = timestamp;
    }

    public String getItemId() {
        return itemId;
    }
}
