package com.melvoto.android.core.config.fragment.sports;

import com.symenix.android.sports.config.TeamStatsFragmentConfig;

/**
 * Config of the team standings tab (raw fragment_team_standings_config). The team stats config
 * already holds its styleType (1 = fragment_teamstandings), so this adds nothing to it.
 */
public class TeamStandingsFragmentConfig extends TeamStatsFragmentConfig {
}
