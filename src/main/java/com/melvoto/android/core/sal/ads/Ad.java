package com.melvoto.android.core.sal.ads;

import com.symenix.android.base.sal.ImageInfo;
import com.melvoto.android.core.interfaces.AdType;

import java.util.Date;

/**
 * An ad as the ad service returns it. Its image for a type decides whether it can be shown as that
 * type: a banner image makes it a banner ad, a feed image an in-feed ad and a full screen image a
 * full screen ad. The last and next show times are kept locally and stored with the ad.
 */
public class Ad {
    private int id;
    private String title;
    private String adUrl;
    private String adUrlType;           // "video", "image", anything else is a web page
    private ImageInfo bannerImage;
    private ImageInfo feedImage;
    private ImageInfo fullScreenImage;
    private String[] events;            // event names that show the full screen ad
    private String frequency;           // minutes between two showings
    private int[] targets;
    private int[] segments;
    private String[] pages;             // AdDestination names of the screens showing the ad
    private Date startDate;
    private Date endDate;
    private Date modifiedDate;

    private long lastShowTimestamp;
    private long nextShowTimestamp;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public String getAdUrlType() {
        return adUrlType;
    }

    public ImageInfo getBannerImage() {
        return bannerImage;
    }

    public ImageInfo getFeedImage() {
        return feedImage;
    }

    public ImageInfo getFullScreenImage() {
        return fullScreenImage;
    }

    public String[] getEvents() {
        return events;
    }

    public String getFrequency() {
        return frequency;
    }

    public int[] getTargets() {
        return targets;
    }

    public int[] getSegments() {
        return segments;
    }

    public String[] getPages() {
        return pages;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public long getLastShowTimestamp() {
        return lastShowTimestamp;
    }

    public void setLastShowTimestamp(long timestamp) {
        lastShowTimestamp = timestamp;
    }

    public long getNextShowTimestamp() {
        return nextShowTimestamp;
    }

    public void setNextShowTimestamp(long timestamp) {
        nextShowTimestamp = timestamp;
    }

    public boolean isBannerAd() {
        return isAdType(AdType.Banner);
    }

    public boolean isFullScreenAd() {
        return isAdType(AdType.FullScreen);
    }

    /**
     * True when the ad has an image for the given type. A null type gives false.
     */
    public boolean isAdType(AdType adType) {
        boolean ret = false;
        if (adType != null) {
            switch (adType) {
                case Banner:
                    ret = (bannerImage != null);
                    break;
                case InFeed:
                    ret = (feedImage != null);
                    break;
                case FullScreen:
                    ret = (fullScreenImage != null);
                    break;
            }
        }
        return ret;
    }
}
