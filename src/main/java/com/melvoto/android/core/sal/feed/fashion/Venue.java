package com.melvoto.android.core.sal.feed.fashion;

import android.text.TextUtils;

/**
 * A venue of a fashion event, with its position (kept as the text the server sends) and address.
 */
public class Venue {
    private String title;
    private String lat;
    private String longitude;
    private String address1;
    private String address2;

    public String getTitle() {
        return title;
    }

    public String getLat() {
        return lat;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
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
