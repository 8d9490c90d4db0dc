package com.melvoto.android.core.sal.stats;

import java.util.List;

/**
 * A player's data and stats rows.
 */
public class PlayerStats {
    public PlayerInfo player;
    public List<StatEntry> stats;
}
