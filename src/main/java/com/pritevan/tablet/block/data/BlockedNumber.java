/*
 * Holds one blocked phone number in two forms, a clean form and a display form, and makes it
 * Parcelable. writeToParcel and the Parcel constructor must use the same field order: clean first,
 * then display.
 */
package com.pritevan.tablet.block.data;

import android.os.Parcel;
import android.os.Parcelable;

public class BlockedNumber implements Parcelable {
	private String phoneNumberClean;
	private String phoneNumber;

	/**
	 * Reads the fields in the exact order writeToParcel wrote them. Both are strings, so swapping
	 * the reads would silently swap the values.
	 */
	public BlockedNumber(Parcel in) {
		phoneNumberClean = in.readString();
		phoneNumber = in.readString();
	}
	
	public BlockedNumber() {
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setPhoneNumberClean(String phoneNumberClean) {
		this.phoneNumberClean = phoneNumberClean;
		
	}

	// Parcelable
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(phoneNumberClean);
		out.writeString(phoneNumber);
	}

	public static final Parcelable.Creator<BlockedNumber> CREATOR = new Parcelable.Creator<BlockedNumber>() {
		public BlockedNumber createFromParcel(Parcel in) {
			return new BlockedNumber(in);
		}

		public BlockedNumber[] newArray(int size) {
			return new BlockedNumber[size];
		}
	};



}
