/*
 * Holds one reward's details and moves them between Android components as a Parcel. The Parcel
 * constructor must read in exactly the order writeToParcel writes: id, five strings, the image,
 * then start, end and modified dates. Dates travel as strings in one timestamp pattern with zone
 * offset, and a null date round-trips as null. Image URLs are built on demand from the image path
 * and the server's ImageBaseUrl, with a "_110" suffixed name for thumbnails.
 */
package com.melvoto.android.core.sal.rewards;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.symenix.android.base.helper.FileHelper;
import com.symenix.android.base.sal.ImageInfo;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.bll.ServerManager;
import com.melvoto.android.core.config.ServerConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Reward implements Parcelable {

	private int id;
	private String title;
	private String subtitle;
	private String promocode;
	private String points;
	private String sponsor;
	private ImageInfo displayImage;
	private Date startDate;
	private Date endDate;
	private Date modifiedDate;

	public Reward() {
	}

	/**
	 * Copies field by field; displayImage and the Date objects are shared with thatReward, so
	 * setImageFilename on one changes the other's path too.
	 */
	public Reward(Reward thatReward) {
		this.id = thatReward.id;
		this.title= thatReward.title;
		this.subtitle= thatReward.subtitle;
		this.promocode= thatReward.promocode;
		this.points = thatReward.points;
		this.sponsor = thatReward.sponsor;
		this.displayImage = thatReward.displayImage;
		this.startDate = thatReward.startDate;
		this.endDate = thatReward.endDate;
		this.modifiedDate= thatReward.modifiedDate;
	}

	public Reward(Parcel p) {
		id = p.readInt();
		title = p.readString();
		subtitle = p.readString();
		promocode = p.readString();
		points = p.readString();
		sponsor = p.readString();
		// A null image written by writeToParcel comes back null here.
		displayImage = p.readParcelable(ImageInfo.class.getClassLoader());

		String timeStamp = p.readString();
		// Must match the pattern in writeToParcel or dates read back as null; milliseconds are not
		// in the pattern, so they are lost in the round trip.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
		try {
			startDate = formatter.parse(timeStamp);
		}
		catch (Exception ex) {
			// A null string makes parse throw, which lands here and leaves the date null.
			startDate = null;
		}
		timeStamp = p.readString();
		try {
			endDate = formatter.parse(timeStamp);
		}
		catch (Exception ex) {
			endDate = null;
		}
		timeStamp = p.readString();
		try {
			modifiedDate= formatter.parse(timeStamp);
		}
		catch (Exception ex) {
			modifiedDate = null;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(id);
		parcel.writeString(title);
		parcel.writeString(subtitle);
		parcel.writeString(promocode);
		parcel.writeString(points);
		parcel.writeString(sponsor);
		parcel.writeParcelable(displayImage, 0);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
		String timestamp = null;
		try {
			// format(null) throws, so an unset date leaves timestamp null and a null string is
			// still written, keeping the read order in step.
			timestamp = formatter.format(startDate);
		}
		catch (Exception ex) {
		}
		parcel.writeString(timestamp);
		// Reset before each date so a failed format writes null, not the previous date's text.
		timestamp = null;
		try {
			timestamp = formatter.format(endDate);
		}
		catch (Exception ex) {
		}
		parcel.writeString(timestamp);
		timestamp = null;
		try {
			timestamp = formatter.format(modifiedDate);
		}
		catch (Exception ex) {
		}
		parcel.writeString(timestamp);
	}

	public void setRewardId(int id) {
		this.id = id;
	}

	public int getRewardId() {
		return id;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	public String getSubtitle() {
		return subtitle;
	}

	public void setStartDate(Date date) {
		startDate = date;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setEndDate(Date date) {
		endDate = date;
	}
	
	public Date getEndDate() {
		return endDate;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date date) {
		modifiedDate = date;
	}

	/**
	 * Creates the ImageInfo on first use so a path can be set on a reward that had no image.
	 */
	public void setImageFilename(String file) {
		if (displayImage == null) {
			displayImage = new ImageInfo();
		}
		displayImage.path = file;
	}
	
	public String getImageFile() {
		return (displayImage == null) ? null : displayImage.path;
	}
	
	public String getImageUrl() {
		return (displayImage == null) ? null : getImageUrl(displayImage.path);
	}

	public void setThumbFilename(String file) {
	}
	
	public String getThumbFile() {
		return null;
	}
	
	/**
	 * The thumbnail name is the image file name with a "_110" suffix from FileHelper, passed
	 * through the same URL builder.
	 */
	public String getThumbUrl() {
		String thumbFile = FileHelper.addFileNameSuffix(getImageFile(), "_110");
		return getImageUrl(thumbFile);
	}
	
	/**
	 * Points are kept as text, so 250 is stored and returned as "250".
	 */
	public void setPoints(int points) {
		this.points = String.valueOf(points);
	}

	public String getPoints() {
		return points;
	}

	public String getPromocode() { return promocode; }

	public void setSponsor(String sponsor) {
		this.sponsor = sponsor;
	}

	public String getSponsor() {
		return sponsor;
	}

	/**
	 * Parcelable requires this so rewards can be rebuilt through the Parcel constructor.
	 */
	public static final Parcelable.Creator<Reward> CREATOR = new Parcelable.Creator<Reward>() {
		
		@Override
		public Reward createFromParcel(Parcel p) {
			return new Reward(p);
		}
		
		@Override
		public Reward[] newArray(int size) {
			return new Reward[size];
		}
	};

	/**
	 * A null or empty filename gives null; otherwise ImageBaseUrl, a slash and the name are
	 * joined, so "a.jpg" becomes base/a.jpg. Any exception is logged and null returned.
	 */
	private String getImageUrl(String filename) {
		String url = null;
		try {
			if (!TextUtils.isEmpty(filename)) {
				url = ServerManager.Instance.getConfigStr(ServerConfig.ImageBaseUrl) + "/" + filename;
			}
		}
		catch (Exception ex) {
			Logger.e("Exception while loading image");
		}
		return url;
	}
}
