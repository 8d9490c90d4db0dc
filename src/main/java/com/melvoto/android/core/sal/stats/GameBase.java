package com.melvoto.android.core.sal.stats;

import java.util.Date;

/**
 * A game of the schedule or the live game. gameStatus is the server's status text; gameStatusType
 * and gameStatusStr are filled in by the app from it.
 */
public class GameBase {
    public String gameId;
    public String gameStatus;
    public GameStatusType gameStatusType;
    public String gameStatusStr;
    public Date gameTimeUtc;
    public String arenaName;
    public String clock;
    public int period;
    public String ticketMasterId;
    public GameTeam homeTeam;
    public GameTeam awayTeam;

    public GameBase() {
    }
}
