/*
 * Parses a game status string, ignoring case, into a GameStatusType: null, empty or unrecognized
 * strings give NoGame, and both "Official" and "Final" give Final.
 */
package com.melvoto.android.core.sal.stats;

import android.text.TextUtils;

public enum GameStatusType {
    NoGame,
    Header,
    Final,
    HasStarted,
    Future,
    Pregame;

    public static GameStatusType fromStr(String val) {
        GameStatusType ret = NoGame;

        // TextUtils.isEmpty also covers null, so equalsIgnoreCase below is never called on a null
        // val.
        if (!TextUtils.isEmpty(val)) {
            if (val.equalsIgnoreCase("Future")) {
                ret = Future;
            }
            else if (val.equalsIgnoreCase("PreGame")) {
                ret = Pregame;
            }
            else if (val.equalsIgnoreCase("HasStarted")) {
                ret = HasStarted;
            }
            else if (val.equalsIgnoreCase("Official") || val.equalsIgnoreCase("Final")) {
                ret = Final;
            }
            else if (val.equalsIgnoreCase("Header")) {
                ret = Header;
            }
        }

        return ret;
    }
}
