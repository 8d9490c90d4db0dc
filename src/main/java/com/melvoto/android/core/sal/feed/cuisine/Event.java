/*
 * Parcels a cuisine event by writing the superclass fields first, then address, personalities and
 * the chefs array. The Parcel constructor reads them back in that same order, so both lists must
 * change together. Chefs are not parcelled as Parcelables but as JSON text through writeJson and
 * readJson, so a null array round-trips as null.
 */
package com.melvoto.android.core.sal.feed.cuisine;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvoto.android.core.sal.feed.EventFeedBlock;

/**
 * A cuisine event: an event feed item with its address, chefs, personalities and map pins.
 */
public class Event extends EventFeedBlock implements Parcelable {
    private String address;
    private String personalities;
    private Chef[] chefs;

    public Event() {
    }

    /**
     * Field order must match writeToParcel exactly, after the superclass fields.
     */
    public Event(Parcel in) {
        super(in);
        address = in.readString();
        personalities = in.readString();
        chefs = readJson(in, Chef[].class);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(address);
        out.writeString(personalities);
        // An empty chefs array is written as "[]" and reads back as an empty array, not as null.
        writeJson(out, chefs);
    }

    public static final Parcelable.Creator<Event> CREATOR
            = new Parcelable.Creator<Event>() {
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    public String getAddress() {
        return address;
    }

    public String getPersonalities() {
        return personalities;
    }

    public Chef[] getChefs() {
        return chefs;
    }
}
