/*
 * Read-only settings holding a style type, 1 unless set otherwise, and a flag choosing the new
 * player image URL format, false by default.
 */
package com.symenix.android.sports.config;

import com.melvoto.android.core.config.BaseConfig;

public class TeamStatsFragmentConfig extends BaseConfig {
    private int styleType = 1;
    private boolean useNewFormatPlayerImagesURLs;

    public int getStyleType() {
        return styleType;
    }

    public boolean shouldUseNewFormatPlayerImageURLs() {
        return useNewFormatPlayerImagesURLs;
    }
}
