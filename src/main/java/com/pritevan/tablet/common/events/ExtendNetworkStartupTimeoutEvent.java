/*
 * Carries one integer timeout value and implements Android's Parcelable so it can be written to
 * and rebuilt from a Parcel. writeToParcel writes only that int and the private Parcel constructor
 * reads it back, so the two must stay in the same order. CREATOR is the static factory that
 * Android's Parcelable handling looks up by name to recreate instances and arrays.
 */
package com.pritevan.tablet.common.events;

import android.os.Parcel;
import android.os.Parcelable;

public class ExtendNetworkStartupTimeoutEvent implements Parcelable {
    /**
     * Stays 0 unless setNewTimeout is called, and an instance rebuilt from a parcel keeps whatever
     * value was written.
     */
    private int newTimeout = 0;

    public ExtendNetworkStartupTimeoutEvent() {
    }

    /**
     * Reads the single int in the same order writeToParcel wrote it; adding a field means adding
     * it at the same position in both methods.
     */
    private ExtendNetworkStartupTimeoutEvent(Parcel in) {
        newTimeout = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(newTimeout);
    }

    public static final Creator<ExtendNetworkStartupTimeoutEvent> CREATOR = new Creator<ExtendNetworkStartupTimeoutEvent>() {
        @Override
        public ExtendNetworkStartupTimeoutEvent createFromParcel(Parcel in) {
            return new ExtendNetworkStartupTimeoutEvent(in);
        }

        @Override
        public ExtendNetworkStartupTimeoutEvent[] newArray(int size) {
            return new ExtendNetworkStartupTimeoutEvent[size];
        }
    };

    public int getNewTimeout() {
        return newTimeout;
    }

    public void setNewTimeout(int newTimeout) {
        this.newTimeout = newTimeout;
    }
}
