package com.pritevan.tablet.ex.chips;

import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.contacts.model.Contact;
import com.pritevan.tablet.contacts.model.ContactGroup;
import com.pritevan.tablet.contacts.model.ContactGroupItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One autocomplete suggestion / chip of RecipientEditTextView: a phone number of a local contact,
 * or a contact list (entry type -3) whose members become one chip each.
 */
public class RecipientEntry {
    private static final int ENTRY_TYPE_PERSON = 0;
    private static final int ENTRY_TYPE_GROUP = -3;

    private final int mEntryType;
    private final String mDisplayName;
    private final String mDestination;
    private final String mDestinationLabel;
    private final String mLookupKey;
    private final List<RecipientEntry> mGroupMembers;

    private RecipientEntry(int entryType, String displayName, String destination, String destinationLabel,
                           String lookupKey, List<RecipientEntry> groupMembers) {
        mEntryType = entryType;
        mDisplayName = displayName;
        mDestination = destination;
        mDestinationLabel = destinationLabel;
        mLookupKey = lookupKey;
        mGroupMembers = groupMembers;
    }

    /**
     * A contact without a name shows its number. A numeric phone type is turned into its label,
     * e.g. "2" into "Mobile".
     */
    public static RecipientEntry constructEntryFromContact(Contact contact) {
        String number = contact.getContactPhoneNumber();
        String name = TextUtils.isEmpty(contact.getDisplayName()) ? number : contact.getDisplayName();
        String type = contact.getType();
        String label = TextUtils.isEmpty(type) || !TextUtils.isDigitsOnly(type) ? type
                : ContactsContract.CommonDataKinds.Phone.getTypeLabel(MyApp.getInstance().getResources(), Integer.parseInt(type), "").toString();
        return new RecipientEntry(ENTRY_TYPE_PERSON, name, number, label, contact.getContactPhoneNumberClean(), null);
    }

    /**
     * The destination lists the members' numbers, so the list can also be found by a number.
     */
    public static RecipientEntry constructEntryFromContactGroup(ContactGroup group) {
        List<RecipientEntry> members = new ArrayList<RecipientEntry>();
        List<String> numbers = new ArrayList<String>();
        for (Object object : group.getContactGroupList()) {
            ContactGroupItem item = (ContactGroupItem) object;
            String name = TextUtils.isEmpty(item.getOriginalContactName()) ? item.getPhoneNumber() : item.getOriginalContactName();
            members.add(new RecipientEntry(ENTRY_TYPE_PERSON, name, item.getPhoneNumber(), "", null, null));
            numbers.add(item.getPhoneNumber());
        }
        return new RecipientEntry(ENTRY_TYPE_GROUP, group.getName(), TextUtils.join(", ", numbers), "", null, members);
    }

    public int getEntryType() {
        return mEntryType;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getDestination() {
        return mDestination;
    }

    public String getDestinationLabel() {
        return mDestinationLabel;
    }

    public String getLookupKey() {
        return mLookupKey;
    }

    /**
     * The member entries of a contact list; null for a single recipient.
     */
    List<RecipientEntry> getGroupMembers() {
        return mGroupMembers;
    }
}
