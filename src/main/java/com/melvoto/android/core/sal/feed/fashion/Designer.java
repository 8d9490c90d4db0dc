/*
 * Parcels a designer by writing the superclass fields, then four strings, the venue array as JSON,
 * and four image galleries through writeImages. The Parcel constructor reads in the same sequence,
 * so any added field must take the same position in both methods. Galleries use a count prefix
 * rather than JSON, so an empty gallery costs a single int.
 */
package com.melvoto.android.core.sal.feed.fashion;

import android.os.Parcel;
import android.os.Parcelable;

import com.symenix.android.base.sal.ImageInfo;
import com.melvoto.android.core.sal.feed.EventFeedBlock;

/**
 * A designer with the designer's show (times, catwalk, venues, sponsor) and collection galleries.
 * otherVenue is the free-text venue used when the venue list is empty or "OTHER".
 */
public class Designer extends EventFeedBlock implements Parcelable {
    private String address;
    private String catWalk;
    private String otherVenue;
    private String sponsor;
    private Venue[] venue;
    private ImageInfo[] gallery1;
    private ImageInfo[] gallery2;
    private ImageInfo[] gallery3;
    private ImageInfo[] galleryDetail;

    public Designer() {
    }

    /**
     * Field order must match writeToParcel exactly, after the superclass fields. Empty galleries
     * read back as null.
     */
    public Designer(Parcel in) {
        super(in);
        address = in.readString();
        catWalk = in.readString();
        otherVenue = in.readString();
        sponsor = in.readString();
        // The venue array travels as a JSON string through Gson, and a null array travels as a
        // null string.
        venue = readJson(in, Venue[].class);
        // Each readImages call consumes a count and then that many images. Swapping two gallery
        // reads would hand one gallery's images to another, or misalign every later read when the
        // counts differ.
        gallery1 = readImages(in);
        gallery2 = readImages(in);
        gallery3 = readImages(in);
        galleryDetail = readImages(in);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(address);
        out.writeString(catWalk);
        out.writeString(otherVenue);
        out.writeString(sponsor);
        // Written before the galleries; moving it would misalign the constructor's reads.
        writeJson(out, venue);
        writeImages(out, gallery1);
        writeImages(out, gallery2);
        writeImages(out, gallery3);
        writeImages(out, galleryDetail);
    }

    public static final Parcelable.Creator<Designer> CREATOR
            = new Parcelable.Creator<Designer>() {
        public Designer createFromParcel(Parcel in) {
            return new Designer(in);
        }

        public Designer[] newArray(int size) {
            return new Designer[size];
        }
    };

    public String getAddress() {
        return address;
    }

    public String getCatWalk() {
        return catWalk;
    }

    public String getOtherVenue() {
        return otherVenue;
    }

    public String getSponsor() {
        return sponsor;
    }

    public Venue[] getVenue() {
        return venue;
    }

    public ImageInfo[] getGallery1() {
        return gallery1;
    }

    public ImageInfo[] getGallery2() {
        return gallery2;
    }

    public ImageInfo[] getGallery3() {
        return gallery3;
    }

    public ImageInfo[] getGalleryDetail() {
        return galleryDetail;
    }
}
