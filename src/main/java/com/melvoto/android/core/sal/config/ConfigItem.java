/*
 * Has only getters, and no code here assigns key or value, so both start as null.
 */
package com.melvoto.android.core.sal.config;

/**
 * One server config setting.
 */
public class ConfigItem {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
