package com.melvoto.android.core.sal.feed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Core fields of every feed item. Subclasses parcel their own fields after these, and read them
 * back in the same order.
 */
public abstract class FeedBlockInfoBase implements Parcelable {
    private int id;
    public String title;
    public int modelDefinitionID;       // selects the layout of the item
    public Date startDate;
    public Date endDate;
    public Date modifiedDate;
    public boolean hidetitle;

    public FeedBlockInfoBase() {
    }

    /**
     * Field order must match writeToParcel exactly.
     */
    public FeedBlockInfoBase(Parcel in) {
        id = in.readInt();
        title = in.readString();
        modelDefinitionID = in.readInt();
        startDate = readDate(in);
        endDate = readDate(in);
        modifiedDate = readDate(in);
        hidetitle = in.readByte() != 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(title);
        out.writeInt(modelDefinitionID);
        writeDate(out, startDate);
        writeDate(out, endDate);
        writeDate(out, modifiedDate);
        out.writeByte((byte) (hidetitle ? 1 : 0));
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Writes a date as text, to seconds precision, in the pattern the other parcelled models use.
     * A null date is written as a null string.
     */
    protected static void writeDate(Parcel out, Date date) {
        out.writeString(date == null ? null
                : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").format(date));
    }

    /**
     * Reads a date written by writeDate; a null or unparseable string gives null.
     */
    protected static Date readDate(Parcel in) {
        Date date = null;
        String val = in.readString();
        if (val != null) {
            try {
                date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").parse(val);
            } catch (Exception ex) {
                date = null;
            }
        }
        return date;
    }

    /**
     * Writes a nested model (object or array) that is not itself Parcelable as its JSON text.
     */
    protected static void writeJson(Parcel out, Object value) {
        out.writeString(value == null ? null : new Gson().toJson(value));
    }

    /**
     * Reads a nested model written by writeJson.
     */
    protected static <T> T readJson(Parcel in, Class<T> valueClass) {
        String json = in.readString();
        return (json == null) ? null : new Gson().fromJson(json, valueClass);
    }
}
