package com.melvoto.android.core.sal.feed.cuisine;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvoto.android.core.sal.feed.FeedBlockDataEx;

/**
 * A chef, with the restaurants the chef works at.
 */
public class Chef extends FeedBlockDataEx implements Parcelable {
    private Restaurant[] restaurants;

    public Chef() {
    }

    /**
     * Field order must match writeToParcel exactly, after the superclass fields.
     */
    public Chef(Parcel in) {
        super(in);
        restaurants = readJson(in, Restaurant[].class);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        writeJson(out, restaurants);
    }

    public static final Parcelable.Creator<Chef> CREATOR
            = new Parcelable.Creator<Chef>() {
        public Chef createFromParcel(Parcel in) {
            return new Chef(in);
        }

        public Chef[] newArray(int size) {
            return new Chef[size];
        }
    };

    public Restaurant[] getRestaurants() {
        return restaurants;
    }

    /**
     * The chefs' names separated by ", ", skipping null chefs and empty names. Returns null when
     * no name is left.
     */
    public static String getCSV(Chef[] chefs) {
        return getTitlesCSV(chefs);
    }
}
