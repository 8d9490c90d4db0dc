package com.melvoto.android.core.config;

/*
 * Provides version, type etc. common to all different UI descriptor configs
 */

public class BaseConfig {
    /**
     * Both default to 0 and have no setters, so only loading code that writes private fields
     * directly can change them.
     */
    private int version = 0;
    private int type = 0;

    public BaseConfig() {
    }

    public int getVersion() {
        return version;
    }

    public int getType() {
        return type;
    }
}
