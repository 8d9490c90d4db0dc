/*
 * Maps favorite kinds to integer ids; fromInt reverses getValue, and any unrecognized id gives
 * Unknown.
 */
package com.melvoto.android.core.sal.user;

public enum  FavoriteType {
    Unknown(0),
    MyShows(1);

    private final int id;

    private FavoriteType(int id) { this.id = id; }

    public int getValue() { return id; }

    public static FavoriteType fromInt(int val) {
        switch (val) {
            case 0:
            default:
                return Unknown;
            case 1:
                return MyShows;
        }
    }
}
