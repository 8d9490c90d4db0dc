package com.melvoto.android.core.config.fragment;

import com.melvoto.android.core.config.BaseConfig;

public class PlayerGridPageFragmentConfig extends BaseConfig {
    private String mainStatsInfoSeparator; // string to separate the two stats when both are in main stats info component
    private boolean showBgTeamThumb; // should detail page use the parent teams thumbnail as the background

    /**
     * Unset values leave the separator null and the team thumbnail background off.
     */
    public PlayerGridPageFragmentConfig() {
        super();
    }

    public String getMainStatsInfoSeparator() {
        return mainStatsInfoSeparator;
    }
    public boolean shouldShowBgTeamThumb() {
        return showBgTeamThumb;
    }
}
