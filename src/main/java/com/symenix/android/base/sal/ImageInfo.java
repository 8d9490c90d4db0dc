/*
 * Carries one image's path, width-to-height ratio, caption and credit through public fields that
 * JSON mapping fills directly, and passes them between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor move the four fields in one fixed order, and CREATOR
 * rebuilds instances from that stream.
 */
package com.symenix.android.base.sal;

import android.os.Parcel;
import android.os.Parcelable;

/*===========================================================================
ImageInfo class.  An image of a feed item (Gson model): its path (relative
to the image base URL, or absolute), aspect ratio (width / height), caption
and credit.
===========================================================================*/
public class ImageInfo implements Parcelable
{
    public String path;
    /**
     * Width divided by height, so a 1600 x 900 image stores about 1.78; it stays 0 when the JSON
     * has no value.
     */
    public float aspectRatio;
    public String caption;
    public String credit;

    /*=======================================================================
    Constructors
    =======================================================================*/
    public ImageInfo()
    {
    }

    /**
     * Reads must follow writeToParcel's order exactly (string, float, string, string); a new field
     * has to go at the same position in both methods.
     */
    protected ImageInfo(Parcel pIn)
    {
        path = pIn.readString();
        aspectRatio = pIn.readFloat();
        caption = pIn.readString();
        credit = pIn.readString();
    }

    /*=======================================================================
    Accessors
    =======================================================================*/
    public String getPath()
    {
        return path;
    }

    public String getCaption()
    {
        return caption;
    }

    public String getCredit()
    {
        return credit;
    }

    /*=======================================================================
    Parcelable
    =======================================================================*/
    @Override
    public int describeContents()
    {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pDest, int pFlags)
    {
        pDest.writeString(path);
        pDest.writeFloat(aspectRatio);
        pDest.writeString(caption);
        pDest.writeString(credit);
    }

    /**
     * Android finds this static field by the name CREATOR when it unparcels the class.
     */
    public static final Parcelable.Creator<ImageInfo> CREATOR = new Parcelable.Creator<ImageInfo>()
    {
        @Override
        public ImageInfo createFromParcel(Parcel pIn)
        {
            return new ImageInfo(pIn);
        }

        @Override
        public ImageInfo[] newArray(int pSize)
        {
            return new ImageInfo[pSize];
        }
    };
}
