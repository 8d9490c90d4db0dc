/*
 * Adds a restaurant's contact details, menu and chefs to a detailed feed item. In a Parcel they
 * follow the FeedBlockDataEx fields as five strings, then the chef array as JSON. Chef stores its
 * restaurants the same way, so after a Parcel round trip each side holds its own nested copies
 * rather than shared objects.
 */
package com.melvoto.android.core.sal.feed.cuisine;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvoto.android.core.sal.feed.FeedBlockDataEx;

/**
 * A restaurant, with its chefs, menu, contact details and map pins.
 */
public class Restaurant extends FeedBlockDataEx implements Parcelable {
    private String address;
    private String cuisine;
    private String menu;
    private String phoneNumber;
    private String otherChefs;          // chefs not listed in chefs, as free text
    private Chef[] chefs;

    public Restaurant() {
    }

    public Restaurant(Parcel in) {
        super(in);
        address = in.readString();
        cuisine = in.readString();
        menu = in.readString();
        phoneNumber = in.readString();
        otherChefs = in.readString();
        // Chefs come back through Gson, not Chef.CREATOR, because writeToParcel stored them with
        // writeJson. A null array reads back as null.
        chefs = readJson(in, Chef[].class);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(address);
        out.writeString(cuisine);
        out.writeString(menu);
        out.writeString(phoneNumber);
        out.writeString(otherChefs);
        // This must stay the last write so that the order matches the Parcel constructor.
        writeJson(out, chefs);
    }

    public static final Parcelable.Creator<Restaurant> CREATOR
            = new Parcelable.Creator<Restaurant>() {
        public Restaurant createFromParcel(Parcel in) {
            return new Restaurant(in);
        }

        public Restaurant[] newArray(int size) {
            return new Restaurant[size];
        }
    };

    public String getAddress() {
        return address;
    }

    public String getCuisine() {
        return cuisine;
    }

    public String getMenu() {
        return menu;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getOtherChefs() {
        return otherChefs;
    }

    public Chef[] getChefs() {
        return chefs;
    }

    /**
     * The restaurants' names separated by ", ", skipping null restaurants and empty names.
     * Returns null when no name is left.
     */
    public static String getCSV(Restaurant[] restaurants) {
        // For example, restaurants titled "A", "" and "B" plus a null entry give "A, B". A null or
        // empty array gives null.
        return getTitlesCSV(restaurants);
    }
}
