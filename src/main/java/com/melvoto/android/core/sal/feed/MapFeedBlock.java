/*
 * Extends the detailed feed item with a latitude and a longitude string. They are parceled after
 * all FeedBlockDataEx fields and before anything a subclass such as BusinessFeedBlock appends.
 */
package com.melvoto.android.core.sal.feed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A feed item placed on a map. Latitude and longitude are kept as the text the server sends.
 */
public class MapFeedBlock extends FeedBlockDataEx implements Parcelable {
    private String lat;
    private String longitude;

    public MapFeedBlock() {
    }

    public MapFeedBlock(Parcel in) {
        super(in);
        // Read as lat, then longitude, to match writeToParcel. A null string stays null.
        lat = in.readString();
        longitude = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(lat);
        out.writeString(longitude);
    }

    public static final Parcelable.Creator<MapFeedBlock> CREATOR
            = new Parcelable.Creator<MapFeedBlock>() {
        public MapFeedBlock createFromParcel(Parcel in) {
            return new MapFeedBlock(in);
        }

        public MapFeedBlock[] newArray(int size) {
            return new MapFeedBlock[size];
        }
    };

    /**
     * Returned unparsed, so an empty or malformed value reaches the caller unchanged.
     */
    public String getLat() {
        return lat;
    }

    public String getLongitude() {
        return longitude;
    }
}
