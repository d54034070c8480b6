/*
 * A named group of ContactGroupItem members that can be passed through a Parcel, with identity
 * decided by id alone. The Parcel constructor and writeToParcel must agree on order: three
 * strings, the list size, the typed list, then the creation time in epoch milliseconds. The no-arg
 * constructor leaves every field null, so the list and creationTimestamp must be set before
 * writeToParcel is called.
 */
package com.pritevan.tablet.contacts.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContactGroup implements Parcelable {

    private String id;
    private String email;
    private String name;
    private List contactGroupList;
    private Date creationTimestamp;

    public ContactGroup(Parcel in) {
        id = in.readString();
        email = in.readString();
        name = in.readString();
        int listSize = in.readInt();
        // The written size only presizes the ArrayList. readTypedList reads its own element count
        // and fills the list.
        contactGroupList = new ArrayList(listSize);
        in.readTypedList(contactGroupList, ContactGroupItem.CREATOR);
        creationTimestamp = new Date(in.readLong());
    }

    public static final Parcelable.Creator<ContactGroup> CREATOR = new Parcelable.Creator<ContactGroup>() {
        public ContactGroup createFromParcel(Parcel in) {
            return new ContactGroup(in);
        }

        public ContactGroup[] newArray(int size) {
            return new ContactGroup[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(email);
        out.writeString(name);
        out.writeInt(contactGroupList.size());
        out.writeTypedList(contactGroupList);
        out.writeLong(creationTimestamp.getTime());
    }

    public ContactGroup() {}

    public List<ContactGroupItem> getContactGroupList() {
        return contactGroupList;
    }

    public void setContactGroupList(List contactGroupList) {
        this.contactGroupList = contactGroupList;
    }

    public void setCreationTimestamp(Date creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Two groups are equal when their ids match, and TextUtils.equals treats two null ids as
     * equal. Name, email, members and timestamp are ignored, and null or a non-ContactGroup
     * argument gives false.
     */
    public boolean equals(Object o) {
        if (o != null && o instanceof ContactGroup) {
            ContactGroup incoming = (ContactGroup) o;
            if (TextUtils.equals(incoming.getId(), this.getId())) {
                return true;
            }
        }
        return false;
    }
}
