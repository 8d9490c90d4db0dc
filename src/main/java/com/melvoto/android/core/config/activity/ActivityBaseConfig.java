/*
 * Holds per-activity settings on top of BaseConfig's version and type: whether left navigation is
 * enabled, false by default, and the up-navigation intent string, null by default.
 */
package com.melvoto.android.core.config.activity;

import com.melvoto.android.core.config.BaseConfig;

public class ActivityBaseConfig extends BaseConfig {

    boolean leftNavigationEnabled = false;
    String navigateUpIntent; // For use with the UpNavigation mechanism

    public ActivityBaseConfig() {
        super();
    }

    public boolean isLeftNavigationEnabled() {
        return leftNavigationEnabled;
    }

    public String getNavigateUpIntent() {
        return navigateUpIntent;
    }
}
