package com.melvoto.android.core.config.fragment;

import com.melvoto.android.core.config.BaseConfig;

/*
 * Specifies the type of fragment and the UI configuration of the fragment
 */

public class EventScheduleFragmentConfig extends BaseConfig {
    /**
     * No fields of its own; version and type come from BaseConfig.
     */
    public EventScheduleFragmentConfig() {
        super();
    }

}
