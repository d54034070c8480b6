/*
 * Holds one month's message usage for an account: an id and email, the month and year, SMS and MMS
 * send counts, and the send limit. It is Parcelable so it can be passed between Android
 * components. The Parcel constructor and writeToParcel must handle the seven fields in the same
 * order, strings first, or values land in the wrong fields. CREATOR rebuilds instances through
 * that constructor, and the no-argument constructor lets UsageHelper fill a fresh object through
 * its setters.
 */
package com.pritevan.tablet.usage.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MonthCounts implements Parcelable {

	String id;
	String email;
	int month;
	int year;
	int smsSendCount;
	int mmsSendCount;
	int sendLimit;
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, so a new field has to be added
	 * at the same position in both methods.
	 */
	public MonthCounts(Parcel in) {
		id = in.readString();
		email = in.readString();
		month = in.readInt();
		year = in.readInt();
		smsSendCount = in.readInt();
		mmsSendCount = in.readInt();
		sendLimit = in.readInt();

	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(email);
		dest.writeInt(month);
		dest.writeInt(year);
		dest.writeInt(smsSendCount);
		dest.writeInt(mmsSendCount);
		dest.writeInt(sendLimit);
		
	}

	public void setId(String id) {
		this.id = id;
		
	}

	public void setEmail(String email) {
		this.email = email;
		
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getSmsSendCount() {
		return smsSendCount;
	}

	public void setSmsSendCount(int smsSendCount) {
		this.smsSendCount = smsSendCount;
	}

	public int getMmsSendCount() {
		return mmsSendCount;
	}

	public void setMmsSendCount(int mmsSendCount) {
		this.mmsSendCount = mmsSendCount;
	}

	public int getSendLimit() {
		return sendLimit;
	}

	public void setSendLimit(int sendLimit) {
		this.sendLimit = sendLimit;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
   	public static final Parcelable.Creator<MonthCounts> CREATOR = new Parcelable.Creator<MonthCounts>() {
   		
       public MonthCounts createFromParcel(Parcel in) {
           return new MonthCounts(in); 
       }

       public MonthCounts[] newArray(int size) {
           return new MonthCounts[size];
       }
   		
   	};

	public MonthCounts() {
	}

	
}
