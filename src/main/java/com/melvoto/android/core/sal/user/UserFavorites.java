package com.melvoto.android.core.sal.user;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * All favorite lists of a user, with the time (ms) any of them last changed. Stored on the server
 * as the JSON text of this object.
 */
public class UserFavorites {
    private String userId;
    private long lastModified;
    private FavoriteList[] favorites;

    public UserFavorites() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long time) {
        lastModified = time;
    }

    /**
     * Null when no list was added.
     */
    public FavoriteList[] getFavorites() {
        return favorites;
    }

    public void addFavorites(FavoriteList list) {
        List<FavoriteList> lists = (favorites == null) ? new ArrayList<FavoriteList>()
                : new ArrayList<FavoriteList>(Arrays.asList(favorites));
        lists.add(list);
        favorites = lists.toArray(new FavoriteList[lists.size()]);
    }

    /**
     * The first list of this type, or null when there is none.
     */
    public FavoriteList getFavoriteListByType(FavoriteType type) {
        if (favorites != null) {
            for (FavoriteList list : favorites) {
                if (list != null && list.getType() == type) {
                    return list;
                }
            }
        }
        return null;
    }
}
