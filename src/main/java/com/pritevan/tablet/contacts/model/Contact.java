/*
 * Holds one phone contact as a Parcelable and supplies static helpers for showing phone numbers.
 * Instances come from the no-arg constructor, which sets every String to "" and the timestamp to
 * the current time, or from a Parcel written by writeToParcel, so those two must keep the same
 * field order. The static formatNumber overloads work as a chain. The three-argument form screens
 * out non-dialable input, may swap the region with help from normalizeNumber, and then hands off
 * to the two-argument form, which parses and formats with libphonenumber.
 */
package com.pritevan.tablet.contacts.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.pritevan.tablet.common.helpers.ImageHelper;
import com.pritevan.tablet.contacts.helper.ContactHelper;

import java.util.Date;

public class Contact implements Parcelable {

    private String contactId;
    private String priteVanUserEmail;
    private Date serverTimeStamp;
    private String contactPhoneNumber;
    private String formattedPhoneNumber;
    private String contactPhoneNumberClean;
    private Integer messagesThreadCount;
    private String displayName;
    private String photoBase64String;
    private String type;

    private ImageHelper imageHelper;
    private ContactHelper contactHelper;

    /**
     * Reads fields in exactly the order writeToParcel writes them. formattedPhoneNumber,
     * imageHelper and contactHelper are not in the parcel, so this constructor does not set them.
     */
    public Contact(Parcel in) {
        contactId = in.readString();
        priteVanUserEmail = in.readString();
        // The timestamp travels as epoch milliseconds and is rebuilt into a new Date.
        serverTimeStamp = new Date(in.readLong());
        contactPhoneNumber = in.readString();
        contactPhoneNumberClean = in.readString();
        messagesThreadCount = in.readInt();
        displayName = in.readString();
        photoBase64String = in.readString();
        type = in.readString();
    }

    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    public Contact() {
        contactId = "";
        priteVanUserEmail = "";
        serverTimeStamp = new Date();
        contactPhoneNumber = "";
        formattedPhoneNumber = "";
        contactPhoneNumberClean = "";
        // A new contact starts with a thread count of 1, not 0.
        messagesThreadCount = 1;
        displayName = "";
        photoBase64String = "";
        type = "";
        imageHelper = ImageHelper.getInstance();
        contactHelper = ContactHelper.getInstance();
    }

    @Override
    public String toString() {
        return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(contactId);
        out.writeString(priteVanUserEmail);
        out.writeLong(serverTimeStamp.getTime());
        out.writeString(contactPhoneNumber);
        out.writeString(contactPhoneNumberClean);
        out.writeInt(messagesThreadCount);
        out.writeString(displayName);
        out.writeString(photoBase64String);
        out.writeString(type);
    }

    public void setPriteVanUserEmail(String priteVanUserEmail) {
        this.priteVanUserEmail = priteVanUserEmail;
    }

    public String getContactPhoneNumber() {
        return contactPhoneNumber;
    }

    public void setContactPhoneNumber(String contactPhoneNumber) {
        this.contactPhoneNumber = contactPhoneNumber;
    }

    public String getContactPhoneNumberClean() {
        return contactPhoneNumberClean;
    }

    public void setContactPhoneNumberClean(String contactPhoneNumberClean) {
        this.contactPhoneNumberClean = contactPhoneNumberClean;
    }

    public Date getServerTimeStamp() {
        return serverTimeStamp;
    }

    public void setServerTimeStamp(Date serverTimeStamp) {
        this.serverTimeStamp = serverTimeStamp;
    }

    public Integer getMessagesThreadCount() {
        return messagesThreadCount;
    }

    public void setMessagesThreadCount(Integer messagesThreadCount) {
        this.messagesThreadCount = messagesThreadCount;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPhotoBase64String() {
        return photoBase64String;
    }

    public void setPhotoBase64String(String photoBase64String) {
        this.photoBase64String = photoBase64String;
    }

    /**
     * Returns phoneNumber unchanged when any character is not dialable or when formatting fails.
     * expectedCountryIso is read as a calling code with a leading plus. Its region replaces
     * _countryIso only when it parses to a region and its digits are absent from the normalized
     * number or sit at its very start. Example: "(555) 234-5678" with "+1" normalizes to
     * "5552345678", indexOf("1") is -1, so the region for +1 is used.
     */
    public static String formatNumber(final String phoneNumber, String expectedCountryIso,
                                                     String _countryIso) {
        int len = phoneNumber.length();
        for (int i = 0; i < len; i++) {
            if (!PhoneNumberUtils.isDialable(phoneNumber.charAt(i))) {
                return phoneNumber;
            }
        }

        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        if (expectedCountryIso != null && expectedCountryIso.length() >= 2
                && expectedCountryIso.charAt(0) == '+') {
            // A country calling code such as +1 is mapped to its region
            try {
                String possibleCountryIso = util.getRegionCodeForNumber(
                        util.parse(expectedCountryIso, "ZZ"));
                if (!TextUtils.isEmpty(possibleCountryIso)) {
                    int indexOfCountryCode = normalizeNumber(phoneNumber)
                            .indexOf(expectedCountryIso.substring(1));
                    // An index above 0 keeps the given region. For example, in "+15552345678" the
                    // "1" sits at index 1, right after the plus.
                    if (indexOfCountryCode <= 0) {
                        _countryIso = possibleCountryIso;
                    }
                }
            } catch (NumberParseException e) {
                // Keep the given country iso.
            }
        }

        String number = formatNumber(phoneNumber, _countryIso);
        // The two-argument overload returns null when parsing fails, so the raw input is returned
        // instead.
        if (number == null) {
            return phoneNumber;
        }

        return number;
    }

    /**
     * Keeps decimal digits and a leading plus and drops every other separator. On the first letter
     * it restarts on the keypad-converted input, so "1-800-FLOWERS" becomes "18003569377".
     */
    private static String normalizeNumber(String phoneNumber) {
        StringBuilder sb = new StringBuilder();
        int len = phoneNumber.length();
        for (int i = 0; i < len; i++) {
            char c = phoneNumber.charAt(i);
            // Character.digit() supports ASCII and Unicode digits (fullwidth, Arabic-Indic, etc.)
            int digit = Character.digit(c, 10);
            if (digit != -1) {
                // Appending the int writes an ASCII digit, so non-ASCII digits come out as 0-9.
                sb.append(digit);
            } else if (i == 0 && c == '+') {
                sb.append(c);
            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                // Keypad conversion removes the letters, so this recursion goes only one level
                // deep.
                return normalizeNumber(PhoneNumberUtils.convertKeypadLettersToDigits(phoneNumber));
            }
        }
        return sb.toString();
    }

    /**
     * Numbers starting with # or * are passed through unchanged. Any other number is parsed with
     * countryCode as the default region and formatted in the style it was typed in, and a parse
     * failure yields null.
     */
    public static String formatNumber(String number, String countryCode) {
        String formattedNumber = null;
        if (!number.startsWith("#") && !number.startsWith("*")) {
            try {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                formattedNumber = phoneUtil.formatInOriginalFormat(
                        phoneUtil.parseAndKeepRawInput(number, countryCode), countryCode);
            } catch (NumberParseException e) {
                // Do nothing.
            }
        } else {
            formattedNumber = number;
        }
        return formattedNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
