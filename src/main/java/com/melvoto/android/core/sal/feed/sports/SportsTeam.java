/*
 * Lets a sports team travel in a Parcel, adding the color to the fields that FeedBlockDataEx
 * writes.
 */
package com.melvoto.android.core.sal.feed.sports;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvoto.android.core.sal.feed.FeedBlockDataEx;

/**
 * A team of a sports feed. color is the team color as hex text, with or without the leading '#'.
 */
public class SportsTeam extends FeedBlockDataEx implements Parcelable {
    private String color;

    public SportsTeam() {
    }

    /**
     * Reads the superclass fields first and then color, the order writeToParcel writes them in;
     * any other order would read fields out of place.
     */
    public SportsTeam(Parcel in) {
        super(in);
        color = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // The superclass fields must come before color, as the Parcel constructor expects.
        super.writeToParcel(out, flags);
        out.writeString(color);
    }

    public static final Parcelable.Creator<SportsTeam> CREATOR
            = new Parcelable.Creator<SportsTeam>() {
        public SportsTeam createFromParcel(Parcel in) {
            return new SportsTeam(in);
        }

        public SportsTeam[] newArray(int size) {
            return new SportsTeam[size];
        }
    };

    public String getColor() {
        return color;
    }
}
