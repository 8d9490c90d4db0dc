package com.melvoto.android.core.config.activity;

/**
 * Config of GenericListActivity (raw activity_generic_list). Adds no fields to ActivityBaseConfig;
 * type 4 shows the push tag switches, type 5 the planner.
 */
public class GenericListActivityConfig extends ActivityBaseConfig {
}
