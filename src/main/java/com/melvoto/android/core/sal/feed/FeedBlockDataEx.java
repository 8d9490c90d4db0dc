package com.melvoto.android.core.sal.feed;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.symenix.android.base.sal.ImageInfo;
import com.symenix.android.base.sal.MapPin;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.bll.ServerManager;
import com.melvoto.android.core.config.ServerConfig;

/**
 * A feed item with the details shown on a detail screen: category, description, location, a
 * detail image, a ticket link, a web site and map pins.
 */
public class FeedBlockDataEx extends FeedBlockData implements Parcelable {
    private String category;
    private String description;
    private String location;
    private ImageInfo detailedImage;
    private String buyticketurl;
    private String websiteUrl;
    private MapPin[] mapPins;

    public FeedBlockDataEx() {
    }

    /**
     * Field order must match writeToParcel exactly, after the superclass fields.
     */
    public FeedBlockDataEx(Parcel in) {
        super(in);
        category = in.readString();
        description = in.readString();
        location = in.readString();
        detailedImage = in.readParcelable(ImageInfo.class.getClassLoader());
        buyticketurl = in.readString();
        websiteUrl = in.readString();
        mapPins = readJson(in, MapPin[].class);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(category);
        out.writeString(description);
        out.writeString(location);
        out.writeParcelable(detailedImage, 0);
        out.writeString(buyticketurl);
        out.writeString(websiteUrl);
        writeJson(out, mapPins);
    }

    public static final Parcelable.Creator<FeedBlockDataEx> CREATOR
            = new Parcelable.Creator<FeedBlockDataEx>() {
        public FeedBlockDataEx createFromParcel(Parcel in) {
            return new FeedBlockDataEx(in);
        }

        public FeedBlockDataEx[] newArray(int size) {
            return new FeedBlockDataEx[size];
        }
    };

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public String getBuyticketurl() {
        return buyticketurl;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public MapPin[] getMapPins() {
        return mapPins;
    }

    public ImageInfo getDetailedImage() {
        return detailedImage;
    }

    /**
     * Absolute URL of the detail image; null when there is no detail image or its path is empty.
     */
    public String getDetailedImageUrl() {
        String imageUrl = null;
        try {
            if (detailedImage != null && !TextUtils.isEmpty(detailedImage.path)) {
                imageUrl = ServerManager.Instance.getConfigStr(ServerConfig.ImageBaseUrl) + "/" + detailedImage.path;
            }
        } catch (Exception ex) {
            Logger.e("Exception while determining image URL");
        }
        return imageUrl;
    }

    /**
     * Writes an image array as a count followed by the images; null and empty arrays are both
     * written as count 0.
     */
    protected static void writeImages(Parcel out, ImageInfo[] images) {
        if (images == null || images.length == 0) {
            out.writeInt(0);
        } else {
            out.writeInt(images.length);
            for (ImageInfo image : images) {
                out.writeParcelable(image, 0);
            }
        }
    }

    /**
     * Reads an image array written by writeImages; count 0 reads back as null.
     */
    protected static ImageInfo[] readImages(Parcel in) {
        ImageInfo[] images = null;
        int count = in.readInt();
        if (count > 0) {
            images = new ImageInfo[count];
            for (int i = 0; i < count; i++) {
                images[i] = in.readParcelable(ImageInfo.class.getClassLoader());
            }
        }
        return images;
    }

    /**
     * The items' titles separated by ", ", skipping null items and empty titles. Returns null when
     * no title is left.
     */
    protected static String getTitlesCSV(FeedBlockDataEx[] items) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (FeedBlockDataEx item : items) {
                if (item != null && !TextUtils.isEmpty(item.getTitle())) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(item.getTitle());
                }
            }
        }
        return (sb.length() == 0) ? null : sb.toString();
    }
}
