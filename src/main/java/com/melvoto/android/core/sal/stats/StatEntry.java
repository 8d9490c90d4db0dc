package com.melvoto.android.core.sal.stats;

/**
 * One row of a player's stats: a label and up to three values.
 */
public class StatEntry {
    public String desc;
    public String val;
    public String val2;
    public String val3;
}
