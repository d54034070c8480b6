package com.pritevan.tablet.billing.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A billing plan; amount is in cents. Parcelable so it can travel in fragment arguments.
 */
public class Plan implements Parcelable {
    private String id;
    private int amount;
    private String interval;
    private int intervalCount;
    private String name;
    private boolean liveMode;
    private String currency;

    public Plan() {
    }

    public Plan(Parcel in) {
        id = in.readString();
        amount = in.readInt();
        interval = in.readString();
        intervalCount = in.readInt();
        name = in.readString();
        liveMode = in.readInt() == 1;
        currency = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeInt(amount);
        out.writeString(interval);
        out.writeInt(intervalCount);
        out.writeString(name);
        out.writeInt(liveMode ? 1 : 0);
        out.writeString(currency);
    }

    public static final Parcelable.Creator<Plan> CREATOR = new Parcelable.Creator<Plan>() {
        @Override
        public Plan createFromParcel(Parcel source) {
            return new Plan(source);
        }

        @Override
        public Plan[] newArray(int size) {
            return new Plan[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public void setIntervalCount(int intervalCount) {
        this.intervalCount = intervalCount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLiveMode(boolean liveMode) {
        this.liveMode = liveMode;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
