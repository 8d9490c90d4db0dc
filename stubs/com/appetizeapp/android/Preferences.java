/*
 * Stand-in for Appetize's Preferences (payment SDK). Not the maker's code: the static settings the
 * app sets before using the SDK.
 */
package com.appetizeapp.android;

public final class Preferences
{
    public static String API_KEY;
    public static int venueId;
    public static String sourceServerParam;
    public static boolean isAppetizeLogEnabled;
    public static boolean isUsingStageAPI;
    public static boolean shouldUseAppetizeLoginOnCheckout;
    public static boolean showPoweredByAppetizeBadge;
    public static boolean enableChaseBanners;
    public static boolean isChaseBannerClickable;

    private Preferences()
    {
    }
}
