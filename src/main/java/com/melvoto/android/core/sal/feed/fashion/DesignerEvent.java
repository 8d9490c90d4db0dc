/*
 * Adds a catwalk, a free-text venue, a sponsor and a venue list to an event feed item. In a Parcel
 * they follow whatever EventFeedBlock writes: three strings, then the venue array as JSON text.
 * The Parcel constructor reads them back in that order, so any new field must take the same
 * position in both.
 */
package com.melvoto.android.core.sal.feed.fashion;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvoto.android.core.sal.feed.EventFeedBlock;

/**
 * A fashion show or event: an event feed item with its catwalk, venues and sponsor. otherVenue is
 * the free-text venue used when the venue list is empty or "OTHER".
 */
public class DesignerEvent extends EventFeedBlock implements Parcelable {
    private String catWalk;
    private String otherVenue;
    private String sponsor;
    private Venue[] venue;

    public DesignerEvent() {
    }

    public DesignerEvent(Parcel in) {
        super(in);
        catWalk = in.readString();
        otherVenue = in.readString();
        sponsor = in.readString();
        // Through Gson, a null list reads back as null and an empty list as an empty array, so the
        // two cases stay distinct.
        venue = readJson(in, Venue[].class);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(catWalk);
        out.writeString(otherVenue);
        out.writeString(sponsor);
        // Kept last, after the three strings, to match the read order.
        writeJson(out, venue);
    }

    public static final Parcelable.Creator<DesignerEvent> CREATOR
            = new Parcelable.Creator<DesignerEvent>() {
        public DesignerEvent createFromParcel(Parcel in) {
            return new DesignerEvent(in);
        }

        public DesignerEvent[] newArray(int size) {
            return new DesignerEvent[size];
        }
    };

    public String getCatWalk() {
        return catWalk;
    }

    public String getOtherVenue() {
        return otherVenue;
    }

    public String getSponsor() {
        return sponsor;
    }

    /**
     * Returns the stored array itself, so changes made by the caller alter this item.
     */
    public Venue[] getVenue() {
        return venue;
    }
}
