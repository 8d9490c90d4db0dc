/*
 * Holds one news or social feed item, with links, detail content, images and social-network ids,
 * and lets it pass between Android components as a Parcelable. The Parcel constructor and
 * writeToParcel must stay mirror images: superclass data first, then strings, count-prefixed
 * arrays, parcelables and single-byte booleans in one fixed order. Helpers derive values from the
 * stored fields, such as full image URLs from the server's ImageBaseUrl setting, a CSV of target
 * ids, the source network from the source string and the item id from sourceItemID. getFeedDate1
 * to getFeedDate4 return 0 here so subclasses that carry dates can override them.
 */
package com.melvoto.android.core.sal.feed;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.symenix.android.base.helper.StringHelper;
import com.symenix.android.base.sal.ImageInfo;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.bll.ServerManager;
import com.melvoto.android.core.bll.SocialManager;
import com.melvoto.android.core.config.ServerConfig;

/**
 * Class to map core data from articles/news feed blocks
 */
public class FeedBlockData extends FeedBlockInfoBase implements Parcelable {
    /**
     * Null and empty arrays are both written as length 0 and read back as null, so callers of
     * getTargets must expect null, never an empty array.
     */
    private int[] targetIDs;
    public String detailsURL;
    public String detailsURLType;       // type of details content (e.g. video, article)
    public String detailsHTML;
    public String subtitle;
    public String sourceHandle;
    public String sourceName;
    public String sourceProvider;
    public ImageInfo[] assets;
    private boolean hideTimeStamp;
    public ImageInfo displayImage;

    // social data
    public String facebookID;
    public String twitterID;
    public String source;
    public String sourceItemID;
    public String profileImageURL;
    public boolean allowSharing;
    public String shareURL;
    public String socialURL;


    public FeedBlockData() {
    }

    /**
     * Reads must follow writeToParcel field for field; adding a field means inserting its read and
     * its write at the same position in both.
     */
    public FeedBlockData(Parcel in) {
        super(in);
        int len = in.readInt();
        if (len == 0) {
            targetIDs = null;
        } else {
            targetIDs = new int[len];
            in.readIntArray(targetIDs);
        }
        subtitle = in.readString();
        detailsURL = in.readString();
        detailsURLType = in.readString();
        detailsHTML = in.readString();
        // ImageInfo's own class loader is passed so its Parcelable creator can be found when
        // unmarshalling.
        displayImage = in.readParcelable(ImageInfo.class.getClassLoader());
        // Count 0 restores assets as null; otherwise each ImageInfo is read individually in the
        // written order.
        int count = in.readInt();
        if (count == 0) {
            assets = null;
        } else {
            assets = new ImageInfo[count];
            for (int i = 0; i < count; i++) {
                assets[i] = in.readParcelable(ImageInfo.class.getClassLoader());
            }
        }

        profileImageURL = in.readString();
        facebookID = in.readString();
        twitterID = in.readString();
        // Booleans travel as one byte each, with any nonzero byte reading as true.
        allowSharing = in.readByte() != 0;
        shareURL = in.readString();
        socialURL = in.readString();
        source = in.readString();
        sourceItemID = in.readString();
        hideTimeStamp = in.readByte() != 0;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        if (targetIDs == null || targetIDs.length == 0) {
            out.writeInt(0);
        } else {
            out.writeInt(targetIDs.length);
            out.writeIntArray(targetIDs);
        }
        out.writeString(subtitle);
        out.writeString(detailsURL);
        out.writeString(detailsURLType);
        out.writeString(detailsHTML);
        // A null displayImage is written as a null parcelable and read back as null.
        out.writeParcelable(displayImage, 0);
        if (assets == null || assets.length == 0) {
            out.writeInt(0);
        } else {
            out.writeInt(assets.length);
            // Elements are written one by one after the count, matching the per-element read loop
            // in the constructor.
            for (int i = 0; i < assets.length; i++) {
                out.writeParcelable(assets[i], 0);
            }
        }

        out.writeString(profileImageURL);
        out.writeString(facebookID);
        out.writeString(twitterID);
        out.writeByte((byte) (allowSharing ? 1 : 0));
        out.writeString(shareURL);
        out.writeString(socialURL);
        out.writeString(source);
        out.writeString(sourceItemID);
        out.writeByte((byte) (hideTimeStamp ? 1 : 0));
    }

    public static final Parcelable.Creator<FeedBlockData> CREATOR
            = new Parcelable.Creator<FeedBlockData>() {
        public FeedBlockData createFromParcel(Parcel in) {
            return new FeedBlockData(in);
        }

        public FeedBlockData[] newArray(int size) {
            return new FeedBlockData[size];
        }
    };

    /**
     * Returns the internal array itself, so changes made by a caller alter this block.
     */
    public int[] getTargets() {
        return targetIDs;
    }

    /**
     * Creates an empty ImageInfo on first use so a path can be set before any image data exists.
     */
    public void setDisplayImageFilename(String path) {
        if(displayImage == null) {
            displayImage = new ImageInfo();
        }
        displayImage.path = path;
    }

    public String getDisplayImageFile() {
        return (displayImage == null ? null : displayImage.path);
    }

    public String getDisplayImageUrl() {
        return (displayImage == null ? null : getImageUrl(displayImage.path));
    }

    /**
     * Get complete/absolute file Url to an image on the server
     *
     * @param imageFileName - image file name
     * @return absolute file URL
     */
    private String getImageUrl(String imageFileName) {
        // Joins the configured ImageBaseUrl and the file name with a slash, e.g. base B and name
        // a.jpg give B/a.jpg; an empty name or any exception yields null, with the exception only
        // logged.
        String imageUrl = null;
        try {
            if (!TextUtils.isEmpty(imageFileName)) {
                imageUrl = ServerManager.Instance .
                        getConfigStr(ServerConfig.ImageBaseUrl) + "/" + imageFileName;
            }
        } catch (Exception ex) {
            Logger.e("Exception while determining image URL");
        }
        return imageUrl;
    }


    /**
     * Boxes the ints into an Integer array for StringHelper.getCSV; null or empty targets give
     * null rather than an empty string.
     */
    public String getTargetsCSV() {
        String val = null;

        if (!(targetIDs == null || targetIDs.length == 0)) {
            Integer[] newArr = new Integer[targetIDs.length];
            for (int i = 0; i < targetIDs.length; i++) {
                newArr[i] = targetIDs[i];
            }
            val = StringHelper.getCSV(newArr);
        }

        return val;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDetailsURL() {
        return detailsURL;
    }

    /**
     * The source string is compared case-insensitively against facebook, twitter and instagram;
     * any other value, including null, maps to Unknown.
     */
    public SocialManager.SourceType getSourceType() {
        return isSourceFacebook() ? SocialManager.SourceType.Facebook :
                (isSourceTwitter() ? SocialManager.SourceType.Twitter :
                        (isSourceInstagram() ? SocialManager.SourceType.Instagram :
                                SocialManager.SourceType.Unknown));
    }

    /* Return social network item ID - the part of sourceItemID after the last '.' (or the whole value if there's none) */
    private String getSocialID()  {
        String id = null;
        String sourceIDBegin;

        if (TextUtils.isEmpty(sourceItemID)) {
            id = sourceItemID;
        }
        else {
            // determine the beginning of ID value
            int startAt = (sourceItemID.lastIndexOf('.') + 1);
            // E.g. "ig.12345" gives startAt 3 and returns 12345, while "abc." has nothing after
            // its dot, so the whole "abc." is returned.
            if (startAt > 0 && sourceItemID.length() > startAt) {
                id = sourceItemID.substring(startAt);
            }
            else {
                id = sourceItemID;
            }
        }

        return id;
    }

    public boolean isVideo() {
        // Putting the literal first makes a null type return false instead of throwing.
        return "video".equalsIgnoreCase(detailsURLType);
    }

    public boolean isArticle() {
        return "article".equalsIgnoreCase(detailsURLType);
    }

    /** @return true if details block contains HTML embedded code; false otherwise   */
    public boolean isHtml() {
        return (!TextUtils.isEmpty(detailsHTML));
    }

    public boolean isSourceTwitter() {
        return "twitter".equalsIgnoreCase(source);
    }

    public boolean isSourceFacebook() {
        return "facebook".equalsIgnoreCase(source);
    }

    public boolean isSourceInstagram() {
        return "instagram".equalsIgnoreCase(source);
    }

    /**
     * An item is a hero item if the item's 'title' includes 'MVP' (case-insensitive) and it has a display image
     */
    public boolean isHero() {
        return (!TextUtils.isEmpty(title) && title.toLowerCase().contains("mvp") && displayImage != null) ;
    }



    public String getFacebookID() {
        return facebookID;
    }

    public long getTweetID() {
        // twitterID must be a plain decimal number; any other non-empty text makes Long.parseLong
        // throw NumberFormatException to the caller.
        return TextUtils.isEmpty(twitterID) ? 0 : Long.parseLong(twitterID);
    }
    public String getInstagramID() {
        // Non-Instagram items return null even when sourceItemID is set.
        return isSourceInstagram() ? getSocialID() : null;
    }

    public boolean shouldHideTimestamp() {
        return hideTimeStamp;
    }

    public long getFeedDate1() {
        return 0;
    }

    public long getFeedDate2() {
        return 0;
    }

    public long getFeedDate3() {
        return 0;
    }

    public long getFeedDate4() {
        return 0;
    }



}
