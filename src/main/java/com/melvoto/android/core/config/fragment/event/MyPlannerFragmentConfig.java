package com.melvoto.android.core.config.fragment.event;

import com.melvoto.android.core.config.BaseConfig;

/**
 * Config of the planner list (raw fragment_my_planner_config). All flags default to off, and a
 * null or empty sort order makes the fragment use its own.
 */
public class MyPlannerFragmentConfig extends BaseConfig {
    private String sortOrder = null; // SQL ORDER BY clause over the dynamic_feed columns
    private boolean displayCircularImages = false;
    private boolean feedItemClickable = false;
    private boolean supportStickyHeaders = false;

    public MyPlannerFragmentConfig() {
        super();
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public boolean isDisplayCircularImages() {
        return displayCircularImages;
    }

    public boolean isFeedItemClickable() {
        return feedItemClickable;
    }

    public boolean supportStickyHeaders() {
        return supportStickyHeaders;
    }
}
