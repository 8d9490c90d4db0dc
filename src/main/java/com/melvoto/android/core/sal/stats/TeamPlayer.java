package com.melvoto.android.core.sal.stats;

/**
 * A player of the team roster. player_hs is the head shot URL.
 */
public class TeamPlayer {
    public String playerId;
    public String fname;
    public String lname;
    public String num;
    public String pos;
    public String height;
    public String weight;
    public String player_hs;
}
