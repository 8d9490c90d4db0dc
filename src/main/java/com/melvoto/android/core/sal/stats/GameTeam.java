package com.melvoto.android.core.sal.stats;

/**
 * One side of a game: the team, its logos and its score.
 */
public class GameTeam {
    public String teamId;
    public String teamName;
    public String teamAbbr;
    public String teamRank;
    public String teamLogo;
    public String teamLeftLogo;
    public String teamRightLogo;
    public int score;
    public int penalty;
}
