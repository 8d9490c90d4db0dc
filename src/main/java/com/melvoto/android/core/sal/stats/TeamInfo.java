package com.melvoto.android.core.sal.stats;

import java.util.List;

/**
 * The team's data: its roster and the league standings.
 */
public class TeamInfo {
    public List<TeamPlayer> roster;
    public List<Standing> standings;
}
