package com.melvoto.android.core.config.fragment.sports;

import com.melvoto.android.core.config.BaseConfig;

/**
 * Config of the game schedule list and the live scorecard (raw fragment_schedule_config).
 */
public class ScheduleListFragmentConfig extends BaseConfig {
    private String futureGameDateFormat = null; // date pattern of games not yet played; null keeps the default
    private boolean showBgTeamThumb = false; // should the game row use the team thumbnail as its background

    public ScheduleListFragmentConfig() {
        super();
    }

    public String getFutureGameDateFormat() {
        return futureGameDateFormat;
    }

    public boolean shouldShowBgTeamThumb() {
        return showBgTeamThumb;
    }
}
