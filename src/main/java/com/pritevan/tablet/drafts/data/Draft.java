/*
 * Holds one draft message as the server describes it and lets it travel between Android components
 * as a Parcelable. A draft is built empty, from a server JSON object through JSONHelper, or from a
 * Parcel. writeToParcel and the Parcel constructor must handle the same fields in the same order,
 * or every later field is read misaligned.
 */
package com.pritevan.tablet.drafts.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pritevan.tablet.common.helpers.JSONHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Draft implements Parcelable {

    public final static int CONTENT_TYPE_SMS = 10;
    public final static int CONTENT_TYPE_MMS = 11;
    public final static int CONTENT_TYPE_SMS_MULTIPLE_GROUP_MMS = 20;
    public final static int CONTENT_TYPE_MMS_MULITPLE_GROUP_MMS = 21;

    /**
     * The empty constructor keeps these defaults: empty strings, -1 for the numeric codes and
     * false flags. DraftHelper reads an empty draftId as a draft to create rather than update.
     */
    private String draftId = "";
    private String email = "";
    private Date serverTimestamp = null;
    private String contactPhoneNumber = "";
    private String body = "";
    private int type = -1;
    private int sourceClient = -1;
    private boolean isRead = false;
    private int statusRoute = -1;
    private String contactPhoneNumberClean = "";
    private int inboxOutbox = -1;
    private String mmsObjectKey = "";
    private boolean isStarred = false;

    /**
     * UI state only: it is neither read from JSON nor written to the parcel, so a draft rebuilt
     * from a Parcel is always unselected.
     */
    private boolean selected;

    public Draft() {}

    /**
     * Each field comes from the server's key of the same meaning, such as phone_num,
     * phone_num_clean and ts_server.
     */
    public Draft(JSONHelper json) {

        // build timestamp using specific format and UTC time zone
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a", Locale.US);
        // Locale.US keeps month abbreviations and the AM/PM marker in English whatever the device
        // language, and UTC makes the parsed time independent of the device's zone.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        draftId = json.getString("id");
        email = json.getString("email");
        contactPhoneNumber = json.getString("phone_num");
        body = json.getString("body");
        contactPhoneNumberClean = json.getString("phone_num_clean");
        mmsObjectKey = json.getString("mms_object_key");

        type = json.getInt("type");
        sourceClient = json.getInt("source_client");
        isRead = json.getBoolean("is_read");
        isStarred = json.getBoolean("is_starred");
        statusRoute = json.getInt("status_route");

        inboxOutbox = json.getInt("inbox_outbox");

        serverTimestamp = json.getDate("ts_server", sdf);
    }

    // *********** GETTERS / SETTERS ***********
    public String getDraftId() {
        return draftId;
    }

    /**
     * Private getters like this one exist so writeToParcel can read fields that other classes
     * cannot.
     */
    private String getEmail() {
        return email;
    }

    public Date getServerTimestamp() {
        return serverTimestamp;
    }

    public String getContactPhoneNumber() {
        return contactPhoneNumber;
    }

    public void setContactPhoneNumber(String contactPhoneNumber) {
        this.contactPhoneNumber = contactPhoneNumber;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    private int getSourceClient() {
        return sourceClient;
    }

    private boolean isRead() {
        return isRead;
    }

    private int getStatusRoute() {
        return statusRoute;
    }

    private String getContactPhoneNumberClean() {
        return contactPhoneNumberClean;
    }

    private int getInboxOutbox() {
        return inboxOutbox;
    }

    public String getMmsObjectKey() {
        return mmsObjectKey;
    }

    public void setMmsObjectKey(String mmsObjectKey) {
        this.mmsObjectKey = mmsObjectKey;
    }

    private boolean isStarred() {
        return isStarred;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    // *********** HELPERS ***********
    // parcelable helper to access Draft data from extras
    public Draft(Parcel in) {
        draftId = in.readString();
        email = in.readString();
        // An int flag of 1 means a long of epoch milliseconds follows; 0 means the timestamp is
        // null and no long was written.
        serverTimestamp = in.readInt() != 0 ? new Date(in.readLong()) : null;
        contactPhoneNumber = in.readString();
        body = in.readString();
        type = in.readInt();
        sourceClient = in.readInt();
        // Each boolean travels as a one-element array, so the receiving array is sized 1 to match
        // what writeBooleanArray wrote.
        boolean[] myBooleanArray = new boolean[1];
        in.readBooleanArray(myBooleanArray);
        isRead = myBooleanArray[0];
        boolean[] myBooleanArray2 = new boolean[1];
        in.readBooleanArray(myBooleanArray2);
        isStarred = myBooleanArray2[0];
        statusRoute = in.readInt();
        contactPhoneNumberClean = in.readString();
        inboxOutbox = in.readInt();
        mmsObjectKey = in.readString();
    }

    /**
     * The parcel holds no file descriptors, so no content flags are reported.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * A null server timestamp, as with a draft built by the empty constructor, stays null.
     */
    public void writeToParcel(Parcel dest, int flags) {
        // write properties to parcel
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        dest.writeString(getDraftId());
        dest.writeString(getEmail());
        Date ts = getServerTimestamp();
        // The flag goes first so the reader knows whether to read the following long.
        dest.writeInt(ts != null ? 1 : 0);
        if (ts != null) dest.writeLong(ts.getTime());
        dest.writeString(getContactPhoneNumber());
        dest.writeString(getBody());
        dest.writeInt(getType());
        dest.writeInt(getSourceClient());
        dest.writeBooleanArray(new boolean[]{isRead()});
        dest.writeBooleanArray(new boolean[]{isStarred()});
        dest.writeInt(getStatusRoute());
        dest.writeString(getContactPhoneNumberClean());
        dest.writeInt(getInboxOutbox());
        dest.writeString(getMmsObjectKey());
    }

    // useful for when you pass as extra as Draft parcel
    public static final Creator<Draft> CREATOR = new Creator<Draft>() {
        public Draft createFromParcel(Parcel in) {
            return new Draft(in);
        }

        public Draft[] newArray(int size) {
            return new Draft[size];
        }
    };

}
