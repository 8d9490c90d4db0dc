package com.melvoto.android.core.sal.stats;

/**
 * A team's line in the standings. A count of -1 means it is not known.
 */
public class Standing {
    public String teamId;
    public String teamName;
    public String teamAbbr;
    public String teamLogo;
    public String confName;
    public String divName;
    public String confRank;
    public double seed;                 // seed in the conference
    public double dseed;                // seed in the division
    public int games;
    public int won;
    public int lost;
    public int otlosses;
    public int solosses;
    public int points;
    public String per;
    public double dgb;                  // games behind
    public String L10;
    public String streak;
}
