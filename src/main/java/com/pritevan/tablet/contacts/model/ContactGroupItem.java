/*
 * One member of a contact group, parceled as four strings in a fixed order and compared with other
 * members by its cleaned phone number only.
 */
package com.pritevan.tablet.contacts.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactGroupItem implements Parcelable {

    private String phoneNumberClean;
    private String phoneNumber;
    private String source;
    private String originalContactName;

    /**
     * Reads the four strings in the same order writeToParcel writes them, so a change on one side
     * needs the same change on the other.
     */
    public ContactGroupItem(Parcel in) {
        phoneNumberClean = in.readString();
        phoneNumber = in.readString();
        source = in.readString();
        originalContactName = in.readString();
    }

    public static final Parcelable.Creator<ContactGroupItem> CREATOR = new Parcelable.Creator<ContactGroupItem>() {
        public ContactGroupItem createFromParcel(Parcel in) {
            return new ContactGroupItem(in);
        }

        public ContactGroupItem[] newArray(int size) {
            return new ContactGroupItem[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(phoneNumberClean);
        out.writeString(phoneNumber);
        out.writeString(source);
        out.writeString(originalContactName);
    }

    public ContactGroupItem() {}

    public String getOriginalContactName() {
        return originalContactName;
    }

    public void setOriginalContactName(String originalContactName) {
        this.originalContactName = originalContactName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    private String getPhoneNumberClean() {
        return phoneNumberClean;
    }

    public void setPhoneNumberClean(String phoneNumberClean) {
        this.phoneNumberClean = phoneNumberClean;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Only phoneNumberClean is compared, so two entries with the same cleaned number but a
     * different display number, source or name count as equal. A non-ContactGroupItem argument,
     * including null, gives false.
     */
    public boolean equals (Object object) {
        boolean sameRecord = false;

        if (object instanceof ContactGroupItem) {
            sameRecord = ((ContactGroupItem)object).getPhoneNumberClean().equals(phoneNumberClean);
        }

        return sameRecord;
    }
}
