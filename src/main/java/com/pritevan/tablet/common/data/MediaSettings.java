/*
 * Carries media upload preferences: photo and video upload switches, a network trigger string and
 * a charging-only switch. They travel between components as a Parcel through CREATOR and
 * writeToParcel, and outward as JSON through toJSONObject, which toString also returns. Each
 * boolean is encoded as the string "1" or "0" in both forms.
 */
package com.pritevan.tablet.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;

public class MediaSettings implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Android uses this to rebuild instances from a Parcel, delegating to the Parcel constructor
     * below.
     */
    public static final Parcelable.Creator<MediaSettings> CREATOR = new Parcelable.Creator<MediaSettings>() {
        public MediaSettings createFromParcel(Parcel in) {
            return new MediaSettings(in);
        }

        public MediaSettings[] newArray(int size) {
            return new MediaSettings[size];
        }
    };

    private boolean photoUploadEnabled;
    private boolean videoUploadEnabled;
    private String networkTrigger;
    private boolean uploadOnlyWhileChargingEnabled;

    public MediaSettings() {

    }

    /**
     * Reads the four values in the exact order writeToParcel writes them; reordering either side
     * alone shifts every later field. Any string other than "1" reads as false.
     */
    public MediaSettings(Parcel in) {
        photoUploadEnabled = in.readString().equals("1");
        videoUploadEnabled = in.readString().equals("1");
        networkTrigger = in.readString();
        uploadOnlyWhileChargingEnabled = in.readString().equals("1");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(photoUploadEnabled ? "1" : "0");
        dest.writeString(videoUploadEnabled ? "1" : "0");
        dest.writeString(networkTrigger);
        dest.writeString(uploadOnlyWhileChargingEnabled ? "1" : "0");
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }

    public JSONObject toJSONObject() {
        JSONObject mediaSettingsJSON = new JSONObject();
        try {

            mediaSettingsJSON.put("photo_upload", (photoUploadEnabled ? "1" : "0"));
            mediaSettingsJSON.put("video_upload", (videoUploadEnabled ? "1" : "0"));
            // org.json drops the key when the value is null, so an unset networkTrigger yields no
            // "network_trigger" entry at all.
            mediaSettingsJSON.put("network_trigger", networkTrigger);
            mediaSettingsJSON.put("upload_charging", (uploadOnlyWhileChargingEnabled ? "1" : "0"));
        } catch (Exception e) {
        }
        // If a put fails, the exception is discarded and the object holds only the keys put before
        // it.
        return mediaSettingsJSON;
    }

    public void setNetworkTrigger(String networkTrigger) {
        this.networkTrigger = networkTrigger;
    }

    public boolean isPhotoUploadEnabled() {
        return photoUploadEnabled;
    }

    public void setPhotoUploadEnabled(boolean photoUploadEnabled) {
        this.photoUploadEnabled = photoUploadEnabled;
    }

    public void setUploadOnlyWhileChargingEnabled(boolean uploadOnlyWhileChargingEnabled) {
        this.uploadOnlyWhileChargingEnabled = uploadOnlyWhileChargingEnabled;
    }

    public boolean isVideoUploadEnabled() {
        return videoUploadEnabled;
    }

    public void setVideoUploadEnabled(boolean videoUploadEnabled) {
        this.videoUploadEnabled = videoUploadEnabled;
    }

}
