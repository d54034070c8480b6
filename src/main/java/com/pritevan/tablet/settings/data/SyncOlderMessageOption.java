/*
 * Pairs a description with a long timestamp value. Both are fixed at construction and have no
 * setters. toString prints both fields for logging.
 */
package com.pritevan.tablet.settings.data;

public class SyncOlderMessageOption {
    private String mDescription;
    private long mTimeStampValue;

    public SyncOlderMessageOption(String description, long timeStampValue) {
        this.mDescription = description;
        this.mTimeStampValue = timeStampValue;
    }

    public String getDescription() {
        return mDescription;
    }

    public long getTimeStampValue() {
        return mTimeStampValue;
    }


    @Override
    public String toString() {
        return "SyncOlderMessageOption{" +
                "mDescription='" + mDescription + '\'' +
                ", mTimeStampValue=" + mTimeStampValue +
                '}';
    }

}
