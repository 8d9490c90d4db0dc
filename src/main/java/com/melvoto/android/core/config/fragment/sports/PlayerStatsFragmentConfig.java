package com.melvoto.android.core.config.fragment.sports;

import com.symenix.android.sports.config.TeamStatsFragmentConfig;

/**
 * Config of the player stats screen (raw fragment_player_stats_config). Only the
 * useNewFormatPlayerImagesURLs flag of the team stats config is read here.
 */
public class PlayerStatsFragmentConfig extends TeamStatsFragmentConfig {
}
