package com.melvoto.android.core.sal.stats;

import java.util.List;

/**
 * Stats layout data of the league, e.g. the columns of the player stats table.
 */
public class StatsMetaData {
    public List<MetaEntry> playerstatscolumns;
}
