/*
 * Holds coupon fields and carries them between Android components as a Parcelable. A coupon is
 * either built empty with the no-argument constructor and filled in with setters, or rebuilt from
 * a Parcel through CREATOR, which calls the Parcel constructor. writeToParcel and that constructor
 * must handle the same fields in the same order. If they do not, every later field is read from
 * the wrong bytes.
 */
package com.pritevan.tablet.billing.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Coupon implements Parcelable {

    private String id;
    private String duration;
    private int timesRedeemed;
    private int durationInMonths;
    private int maxRedemptions;
    private boolean liveMode;
    private int percentOff;

    /**
     * Starts strings at empty and numbers at zero, so a coupon built here holds no null strings
     * until a setter passes one in.
     */
    public Coupon() {
        this.id = "";
        this.duration = "";
        this.timesRedeemed = 0;
        this.durationInMonths = 0;
        this.maxRedemptions = 0;
        this.liveMode = false;
        this.percentOff = 0;
    }

    public Coupon(Parcel inParcel) {
        id = inParcel.readString();
        duration = inParcel.readString();
        timesRedeemed = inParcel.readInt();
        durationInMonths = inParcel.readInt();
        maxRedemptions = inParcel.readInt();
        // The flag travels as a one-element boolean array, so it is read back into an array of
        // length one and its single slot is taken.
        boolean[] nextBool = new boolean[1];
        inParcel.readBooleanArray(nextBool);
        liveMode = nextBool[0];
        percentOff = inParcel.readInt();
    }

    @Override
    public int describeContents() {
        // Zero reports that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel outParcel, int flags) {
        outParcel.writeString(id);
        outParcel.writeString(duration);
        outParcel.writeInt(timesRedeemed);
        outParcel.writeInt(durationInMonths);
        outParcel.writeInt(maxRedemptions);
        boolean[] nextBool = new boolean[1];
        nextBool[0] = liveMode;
        outParcel.writeBooleanArray(nextBool);
        outParcel.writeInt(percentOff);
    }

    /**
     * Android reads this static field to rebuild coupons from parcels and to allocate arrays of
     * them.
     */
    public static final Parcelable.Creator<Coupon> CREATOR = new Parcelable.Creator() {
        @Override
        public Coupon createFromParcel(Parcel source) {
            return new Coupon(source);
        }

        @Override
        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };


    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setDurationInMonths(int durationInMonths) {
        this.durationInMonths = durationInMonths;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLiveMode(boolean liveMode) {
        this.liveMode = liveMode;
    }

    public void setMaxRedemptions(int maxRedemptions) {
        this.maxRedemptions = maxRedemptions;
    }

    public int getPercentOff() {
        return percentOff;
    }

    public void setPercentOff(int percentOff) {
        this.percentOff = percentOff;
    }

    public void setTimesRedeemed(int timesRedeemed) {
        this.timesRedeemed = timesRedeemed;
    }

}
