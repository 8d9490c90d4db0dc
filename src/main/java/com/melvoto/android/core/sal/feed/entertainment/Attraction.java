package com.melvoto.android.core.sal.feed.entertainment;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvoto.android.core.sal.feed.BusinessFeedBlock;

/**
 * An attraction of an entertainment event. Attraction feeds are business feeds, so an attraction
 * is a business item and can be shown wherever one is.
 */
public class Attraction extends BusinessFeedBlock implements Parcelable {

    public Attraction() {
    }

    public Attraction(Parcel in) {
        super(in);
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Attraction> CREATOR
            = new Parcelable.Creator<Attraction>() {
        public Attraction createFromParcel(Parcel in) {
            return new Attraction(in);
        }

        public Attraction[] newArray(int size) {
            return new Attraction[size];
        }
    };
}
