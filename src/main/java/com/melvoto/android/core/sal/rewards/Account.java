package com.melvoto.android.core.sal.rewards;

/**
 * The signed-in user's rewards account. points is the number of points a redeem call awarded or
 * spent.
 */
public class Account {
    private int totalPointsAvailable;
    private int totalPointsEarned;
    private int points;

    public int getTotalPointsAvailable() {
        return totalPointsAvailable;
    }

    public int getTotalPointsEarned() {
        return totalPointsEarned;
    }

    public int getPoints() {
        return points;
    }
}
