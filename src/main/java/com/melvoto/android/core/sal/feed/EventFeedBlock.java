/*
 * Extends a feed block with four optional timestamps for an event and its session, and carries
 * them across Android Parcels. Dates travel as strings in the yyyy-MM-dd'T'HH:mm:ssZZZZZ pattern,
 * written after the superclass data and read back in the same order, with any absent or
 * unparseable value becoming null. The getFeedDate1 to getFeedDate4 overrides expose those times
 * as epoch milliseconds, or 0 when a date is missing.
 */
package com.melvoto.android.core.sal.feed;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EventFeedBlock extends FeedBlockDataEx implements Parcelable {
    private Date eventStartTime;
    private Date eventEndTime;
    private Date sessionStartTime;
    private Date sessionEndTime;

    public EventFeedBlock() {
    }

    /**
     * Superclass fields must be read first and the four dates in exactly the order writeToParcel
     * wrote them, or every later value shifts.
     */
    public EventFeedBlock(Parcel in) {
        super(in);
        // The pattern keeps whole seconds only, so a time of 12:00:05.750 comes back as
        // 12:00:05.000 after a parcel round trip.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        String val;
        val = in.readString();
        try {
            // A null string makes parse throw, which is caught and stored as null, matching what
            // writeToParcel emits for a null date.
            eventStartTime = dateFormat.parse(val);
        } catch (Exception ex) {
            eventStartTime = null;
        }
        val = in.readString();
        try {
            eventEndTime = dateFormat.parse(val);
        } catch (Exception ex) {
            eventEndTime = null;
        }
        val = in.readString();
        try {
            sessionStartTime = dateFormat.parse(val);
        } catch (Exception ex) {
            sessionStartTime = null;
        }
        val = in.readString();
        try {
            sessionEndTime = dateFormat.parse(val);
        } catch (Exception ex) {
            sessionEndTime = null;
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        String val;
        val = null;
        try {
            // Formatting a null date throws; the catch leaves val null, so a null string is
            // written and the slot order is kept.
            val = dateFormat.format(eventStartTime);
        } catch (Exception ex) {
        }
        out.writeString(val);
        val = null;
        try {
            val = dateFormat.format(eventEndTime);
        } catch (Exception ex) {
        }
        out.writeString(val);
        val = null;
        try {
            val = dateFormat.format(sessionStartTime);
        } catch (Exception ex) {
        }
        out.writeString(val);
        val = null;
        try {
            val = dateFormat.format(sessionEndTime);
        } catch (Exception ex) {
        }
        out.writeString(val);
    }

    public static final Parcelable.Creator<EventFeedBlock> CREATOR
            = new Parcelable.Creator<EventFeedBlock>() {
        public EventFeedBlock createFromParcel(Parcel in) {
            return new EventFeedBlock(in);
        }

        public EventFeedBlock[] newArray(int size) {
            return new EventFeedBlock[size];
        }
    };

    @Override
    public long getFeedDate1() {
        // Returns epoch milliseconds, or 0 for a missing start time; the base class returns 0 for
        // all four dates.
        return eventStartTime == null ? 0 : eventStartTime.getTime();
    }

    @Override
    public long getFeedDate2() {
        return eventEndTime == null ? 0 : eventEndTime.getTime();
    }

    @Override
    public long getFeedDate3() {
        return sessionStartTime == null ? 0 : sessionStartTime.getTime();
    }

    @Override
    public long getFeedDate4() {
        return sessionEndTime == null ? 0 : sessionEndTime.getTime();
    }

    public Date getEventStarttime() {
        return eventStartTime;
    }

    public Date getEventEndtime() {
        return eventEndTime;
    }

    public Date getSessionStartTime() {
        return sessionStartTime;
    }

    public Date getSessionEndTime() {
        return sessionEndTime;
    }

    public void setEventStartTime(Date date) {
        eventStartTime = date;
    }

    public void setEventEndTime(Date date) {
        eventEndTime = date;
    }


}
