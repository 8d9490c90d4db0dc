/*
 * Kinds of stats data; StatsDataService sends the constant's name as the request's req field.
 */
package com.melvoto.android.core.sal.stats;

public enum StatsRequestType {
    None,
    TeamInfo,
    Schedule,
    Player,
    Boxscore,
    BoxscoreLive,
    MetaData,
    GameState,
    Standings,
    GameMatchUp,
    PlayByPlay,
    PlayByPlayLive;
}
