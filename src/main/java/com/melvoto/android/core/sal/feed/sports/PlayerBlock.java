/*
 * Holds one player's or coach's values as the server's text and carries them across an Android
 * Parcel. The Parcel constructor reads the superclass part and then each field in exactly the
 * order writeToParcel writes them, so the two lists must change together. getDisplayHeight is the
 * only getter that reshapes a value; the others return the field as stored.
 */
package com.melvoto.android.core.sal.feed.sports;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.melvoto.android.core.sal.feed.FeedBlockDataEx;

/**
 * A player (or coach) of a team feed, with the player's vitals, grid ratings and social links.
 * Values are kept as the text the server sends; an empty value means "not known".
 */
public class PlayerBlock extends FeedBlockDataEx implements Parcelable {
    private String jerseyNumber;
    private String age;
    private String height;              // feet-inches, e.g. "6-8"
    private String displayHeight;       // the height as the feed shows it, e.g. "6'8\""
    private String weight;
    private boolean coach;
    private String gridScore;
    private String strength;
    private String bodyWeight;
    private String power;
    private String speed;
    private String facebookUrl;
    private String twitterUrl;
    private String instagramUrl;

    public PlayerBlock() {
    }

    /**
     * Must read in writeToParcel's order. One field out of place shifts every later value into the
     * wrong field.
     */
    public PlayerBlock(Parcel in) {
        super(in);
        jerseyNumber = in.readString();
        age = in.readString();
        height = in.readString();
        displayHeight = in.readString();
        weight = in.readString();
        // Any nonzero byte counts as a coach, which matches the 1 or 0 that writeToParcel writes.
        coach = in.readByte() != 0;
        gridScore = in.readString();
        strength = in.readString();
        bodyWeight = in.readString();
        power = in.readString();
        speed = in.readString();
        facebookUrl = in.readString();
        twitterUrl = in.readString();
        instagramUrl = in.readString();
    }

    /**
     * 0 means the parcel carries no special objects such as file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // The superclass writes first because the Parcel constructor calls super(in) before
        // reading this class's fields.
        super.writeToParcel(out, flags);
        out.writeString(jerseyNumber);
        out.writeString(age);
        out.writeString(height);
        out.writeString(displayHeight);
        out.writeString(weight);
        out.writeByte((byte) (coach ? 1 : 0));
        out.writeString(gridScore);
        out.writeString(strength);
        out.writeString(bodyWeight);
        out.writeString(power);
        out.writeString(speed);
        out.writeString(facebookUrl);
        out.writeString(twitterUrl);
        out.writeString(instagramUrl);
    }

    /**
     * Android finds this public static final CREATOR to rebuild a PlayerBlock from a Parcel,
     * through the Parcel constructor.
     */
    public static final Parcelable.Creator<PlayerBlock> CREATOR
            = new Parcelable.Creator<PlayerBlock>() {
        public PlayerBlock createFromParcel(Parcel in) {
            return new PlayerBlock(in);
        }

        public PlayerBlock[] newArray(int size) {
            return new PlayerBlock[size];
        }
    };

    public String getJerseyNumber() {
        return jerseyNumber;
    }

    public String getAge() {
        return age;
    }

    public String getHeight() {
        return height;
    }

    /**
     * The feed's display height, else the height, as feet and inches: "6-8" gives 6'8". A height
     * not in feet-inches form is returned as it is.
     */
    public String getDisplayHeight() {
        // The height is used only when displayHeight is null or empty.
        String val = TextUtils.isEmpty(displayHeight) ? height : displayHeight;
        if (!TextUtils.isEmpty(val)) {
            // For example, "6-8" gives "6" and "8", so the result is 6'8". A value with no dash,
            // such as "6'8\"", stays as it is. "6-8-1" gives three parts and is also returned
            // unchanged.
            String[] parts = val.split("-");
            if (parts.length == 2) {
                val = String.format("%s'%s\"", parts[0].trim(), parts[1].trim());
            }
        }
        // The result is null or empty when both fields are empty.
        return val;
    }

    public String getWeight() {
        return weight;
    }

    public boolean isCoach() {
        return coach;
    }

    public String getGridScore() {
        return gridScore;
    }

    public String getStrength() {
        return strength;
    }

    public String getBodyWeight() {
        return bodyWeight;
    }

    public String getPower() {
        return power;
    }

    public String getSpeed() {
        return speed;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public String getInstagramUrl() {
        return instagramUrl;
    }
}
