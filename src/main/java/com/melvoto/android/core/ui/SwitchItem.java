/*
 * Holds a text, a state and a string and int value for a switch option, and lets it travel in a
 * Parcel.
 */
package com.melvoto.android.core.ui;

import android.os.Parcel;
import android.os.Parcelable;

public class SwitchItem implements Parcelable {
	public String text = null;
	public int state = 0;
	public String strVal = null;
	public int intVal = 0;

	public SwitchItem() {
	}

	/**
	 * Reads the fields in the same order writeToParcel writes them, which the Parcel format needs
	 * in order to map values back correctly.
	 */
	public SwitchItem(Parcel in) {	
		this.text = in.readString();
		this.state = in.readInt();
		this.strVal = in.readString();
		this.intVal = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int position) {
		parcel.writeString(this.text);
		parcel.writeInt(this.state);
		parcel.writeString(this.strVal);
		parcel.writeInt(this.intVal);
	}

	public static final Parcelable.Creator<SwitchItem> CREATOR = new Parcelable.Creator<SwitchItem>() {
		public SwitchItem createFromParcel(Parcel in) {
			return new SwitchItem(in);
		}

		public SwitchItem[] newArray(int size) {
			return new SwitchItem[size];
		}
	};	
}
