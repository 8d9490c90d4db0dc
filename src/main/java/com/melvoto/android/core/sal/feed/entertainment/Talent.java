/*
 * Exposes an event feed item under other accessor names: its getters and setters forward to the
 * superclass's event start and end time methods and add no state. With no fields of its own, it
 * inherits writeToParcel unchanged, and its Parcel constructor reads only the superclass fields.
 */
package com.melvoto.android.core.sal.feed.entertainment;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvoto.android.core.sal.feed.EventFeedBlock;

import java.util.Date;

/**
 * A performer's appearance: an event feed item whose location is the stage.
 */
public class Talent extends EventFeedBlock implements Parcelable {

    public Talent() {
    }

    public Talent(Parcel in) {
        super(in);
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Talent> CREATOR
            = new Parcelable.Creator<Talent>() {
        public Talent createFromParcel(Parcel in) {
            return new Talent(in);
        }

        public Talent[] newArray(int size) {
            return new Talent[size];
        }
    };

    public Date getEventStartTime() {
        return getEventStarttime();
    }

    public Date getEventEndTime() {
        return getEventEndtime();
    }

    /**
     * Sets the same value that getEventStartTime returns.
     */
    public void setStartTime(Date date) {
        setEventStartTime(date);
    }

    public void setEndTime(Date date) {
        setEventEndTime(date);
    }
}
