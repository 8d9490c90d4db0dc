/*
 * Carries three strings for event detail dates: two format patterns and a separator, each null
 * until populated.
 */
package com.melvoto.android.core.config.bll;

public class EventDetailDateFormatConfig {
    private String format1;
    private String format2;
    private String separator;

    public EventDetailDateFormatConfig() {

    }

    public String getFormat1() {
        return format1;
    }

    public String getFormat2() {
        return format2;
    }

    public String getSeparator() { return separator; }
}
