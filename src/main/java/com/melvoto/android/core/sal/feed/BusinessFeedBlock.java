/*
 * Extends a map item with two optional reference lists. They are carried through a Parcel after
 * everything MapFeedBlock writes, as JSON text, because Reference is not Parcelable. The Parcel
 * constructor reads them back in the same order, so reads and writes must change together. CREATOR
 * rebuilds an instance through that constructor.
 */
package com.melvoto.android.core.sal.feed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A business, attraction or recipe item: a map item with its map pins, web site and references to
 * other items.
 */
public class BusinessFeedBlock extends MapFeedBlock implements Parcelable {
    private Reference reference;
    private Reference reference2;

    public BusinessFeedBlock() {
    }

    public BusinessFeedBlock(Parcel in) {
        super(in);
        // reference is read before reference2 because writeToParcel writes it first. A null
        // reference was written as a null string and reads back as null.
        reference = readJson(in, Reference.class);
        reference2 = readJson(in, Reference.class);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Written after super so that the Parcel constructor, which calls super(in) first, finds
        // these strings next.
        writeJson(out, reference);
        writeJson(out, reference2);
    }

    public static final Parcelable.Creator<BusinessFeedBlock> CREATOR
            = new Parcelable.Creator<BusinessFeedBlock>() {
        public BusinessFeedBlock createFromParcel(Parcel in) {
            return new BusinessFeedBlock(in);
        }

        public BusinessFeedBlock[] newArray(int size) {
            return new BusinessFeedBlock[size];
        }
    };

    public Reference getReference() {
        return reference;
    }

    public Reference getReference2() {
        return reference2;
    }

    /**
     * Exposes the start and end dates that FeedBlockInfoBase keeps as public fields.
     */
    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Ids of the feed items an item refers to.
     */
    public static class Reference {
        /**
         * Gson fills this private field directly when the JSON is read.
         */
        private int[] referenceIDs;

        public int[] getReferenceIDs() {
            return referenceIDs;
        }
    }
}
