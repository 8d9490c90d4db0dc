/*
 * Plain holder of server-supplied settings, all kept as raw strings, so numeric or flag values
 * must be parsed by whoever reads them. ConfigService fills it by matching keys
 * case-insensitively, and any field without a matching key stays null.
 */
package com.melvoto.android.core.sal.config;

/**
 * Configuration data received from server
 */
public class ConfigInfo {
    public String imageBaseUrl;
    public String staticImageBaseUrl;
    public String audioBaseUrl;
    public String videoBaseUrl;
    public String contentPagesBaseUrl;
    public String NewsFeedName;
    public String SocialFeedName;
    public String statsBaseUrl;
    public String NativeAdsSupported;
    public String BannerFreshTime;
    public String FeedAdRefreshTime;
    public String FeedAdStartPos;
    public String FeedAdIntervel;
    public String FeedBlockImageHeight;
    public String FullscreenCloseTime;
    public String adReloadTime;
    public String LiveVideoFeedUrl;
    public String version;
    public String TeamstandingsClientSort;
    public String DisableLiveScorecard;
}
