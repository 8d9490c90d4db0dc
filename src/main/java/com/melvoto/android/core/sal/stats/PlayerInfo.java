package com.melvoto.android.core.sal.stats;

/**
 * A player's personal data. player_hs and player_ps are the head shot URL and the player photo
 * path. A weight below 1 means it is not known.
 */
public class PlayerInfo {
    public String num;
    public String fname;
    public String lname;
    public String pos;
    public String height;
    public int weight;
    public String dobmmddyyy;
    public String hcc;
    public String player_hs;
    public String player_ps;

    public PlayerInfo() {
    }
}
