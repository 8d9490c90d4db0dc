package com.melvoto.android.core.sal.stats;

/**
 * A player stats column: fld is the stat field name, name its column title.
 */
public class MetaEntry {
    public String fld;
    public String name;
}
