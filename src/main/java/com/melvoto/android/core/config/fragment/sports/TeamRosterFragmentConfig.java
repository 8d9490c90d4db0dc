package com.melvoto.android.core.config.fragment.sports;

import com.symenix.android.sports.config.TeamStatsFragmentConfig;

/**
 * Config of the team roster tab (raw fragment_team_roster_config): the team stats config
 * (styleType, 1 = row_team_roster, and useNewFormatPlayerImagesURLs) plus the separator put
 * between two stats of a player row.
 */
public class TeamRosterFragmentConfig extends TeamStatsFragmentConfig {
    private String statSeparator = null;

    public TeamRosterFragmentConfig() {
        super();
    }

    public String getStatSeparator() {
        return statSeparator;
    }
}
