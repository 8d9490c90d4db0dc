package com.melvoto.android.core.sal.stats;

import java.util.ArrayList;

/**
 * The team's schedule: its games as the server lists them.
 */
public class GamesList extends ArrayList<GameBase> {

    public GamesList() {
        super();
    }
}
