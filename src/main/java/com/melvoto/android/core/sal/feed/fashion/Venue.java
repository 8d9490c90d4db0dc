package com.melvoto.android.core.sal.feed.fashion;

import android.text.TextUtils;

/**
 * A venue of a fashion event.
 */
public class Venue {
    private String title;

    public String getTitle() {
        return title;
    }

    /**
     * The venues' titles separated by ", ", skipping null venues and empty titles. Returns null
     * when no title is left.
     */
    public static String getCSV(Venue[] venues) {
        StringBuilder sb = new StringBuilder();
        if (venues != null) {
            for (Venue venue : venues) {
                if (venue != null && !TextUtils.isEmpty(venue.getTitle())) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(venue.getTitle());
                }
            }
        }
        return (sb.length() == 0) ? null : sb.toString();
    }
}
