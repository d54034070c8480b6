/*
 * Holds one user's app preferences and carries them between Android components as a Parcelable.
 * The no-argument constructor fills defaults. The Parcel constructor and writeToParcel must read
 * and write the same fields in the same order, and CREATOR lets Android rebuild instances from a
 * Parcel. Booleans travel as the ints 1 or 0 and the setup date as epoch milliseconds. The other
 * members are plain getters and setters that the settings helpers fill from server JSON and read
 * back when building requests.
 */
package com.pritevan.tablet.settings.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Locale;

public class UserSettings implements Parcelable {

    /**
     * Android calls createFromParcel when unpacking, which hands off to the Parcel constructor,
     * and calls newArray when it needs a typed array of this class.
     */
    public static final Parcelable.Creator<UserSettings> CREATOR = new Parcelable.Creator<UserSettings>() {
        @Override
        public UserSettings createFromParcel(Parcel parcel) {
            return new UserSettings(parcel);
        }

        @Override
        public UserSettings[] newArray(int size) {
            return new UserSettings[size];
        }
    };

    private int numDaysKeep;
    /**
     * Must be non-null whenever writeToParcel runs, because its getTime() value is what gets
     * written.
     */
    private Date webAppSetupDate;
    private boolean enterToSend;
    private boolean notifToggleOn;
    private int notifContent;
    private String notifDismissTime;
    private String defaultView;
    private String theme;
    private boolean deleteSyncToPhone;
    private String defaultMultiContact;
    private boolean emailBridge;
    private boolean emailBridgeOutgoing;
    private String language;
    private boolean urlPreview;

    /**
     * Reads each field in exactly the order writeToParcel writes it. Swapping any two reads would
     * shift every later value, for example reading notifDismissTime's string slot where an int
     * flag is expected.
     */
    public UserSettings(Parcel parcel) {

        numDaysKeep = parcel.readInt();
        webAppSetupDate = new Date(parcel.readLong());
        // Any stored int other than 1, not just 0, becomes false; the same rule applies to every
        // boolean read below.
        enterToSend = (parcel.readInt() == 1) ? true : false;
        notifToggleOn = (parcel.readInt() == 1) ? true : false;

        // notifContent travels as a plain int, right after notifToggleOn.
        notifContent = parcel.readInt();
        notifDismissTime = parcel.readString();
        emailBridge = (parcel.readInt() == 1) ? true : false;
        emailBridgeOutgoing = (parcel.readInt() == 1) ? true : false;
        theme = parcel.readString();
        defaultView = parcel.readString();
        deleteSyncToPhone = (parcel.readInt() == 1) ? true : false;
        defaultMultiContact = parcel.readString();
        language = parcel.readString();
        urlPreview = (parcel.readInt() == 1) ? true : false;

    }

    /**
     * These defaults are what the helpers fall back to and push when the server holds no settings
     * list. notifContent is not assigned, so it stays at Java's default of 0.
     */
    public UserSettings() {

        numDaysKeep = 60;
        webAppSetupDate = new Date();
        enterToSend = true;
        notifToggleOn = true;
        notifDismissTime = "9999";
        emailBridge = false;
        emailBridgeOutgoing = false;
        urlPreview = true;

        theme = "default";
        defaultView = "CLASSIC";
        deleteSyncToPhone = false;
        defaultMultiContact = "group";

        // Only en, fr and es are kept from the device locale, compared without case. For example,
        // a device set to de stores en.
        String strLanguage = Locale.getDefault().getLanguage();

        if ("en".equalsIgnoreCase(strLanguage) || "fr".equalsIgnoreCase(strLanguage) || "es".equalsIgnoreCase(strLanguage)) {

            language = strLanguage;
        } else {

            language = "en";
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(numDaysKeep);
        // Written as milliseconds since the epoch, so the Parcel constructor's new Date(long)
        // restores the same instant.
        dest.writeLong(webAppSetupDate.getTime());
        // Booleans are flattened to 1 or 0, which the reader maps back with an equality test
        // against 1.
        dest.writeInt((enterToSend) ? 1 : 0);
        dest.writeInt((notifToggleOn) ? 1 : 0);
        dest.writeInt(notifContent);

        dest.writeString(notifDismissTime);
        dest.writeInt((emailBridge) ? 1 : 0);
        dest.writeInt((emailBridgeOutgoing) ? 1 : 0);
        dest.writeString(theme);
        dest.writeString(defaultView);
        dest.writeInt((deleteSyncToPhone) ? 1 : 0);
        dest.writeString(defaultMultiContact);
        dest.writeString(language);
        dest.writeInt((urlPreview) ? 1 : 0);

    }

    public int getNumDaysKeep() {
        return numDaysKeep;
    }

    public void setNumDaysKeep(int numDaysKeep) {
        this.numDaysKeep = numDaysKeep;
    }

    public void setWebAppSetupDate(Date webAppSetupDate) {
        this.webAppSetupDate = webAppSetupDate;
    }

    public boolean isEnterToSend() {
        return enterToSend;
    }

    public void setEnterToSend(boolean enterToSend) {
        this.enterToSend = enterToSend;
    }

    public boolean isNotifToggleOn() {
        return notifToggleOn;
    }

    public void setNotifToggleOn(boolean notifToggleOn) {
        this.notifToggleOn = notifToggleOn;
    }

    public void setNotifDismissTime(String notifDismissTime) {
        this.notifDismissTime = notifDismissTime;
    }

    public boolean isEmailBridge() {
        return emailBridge;
    }

    public void setEmailBridge(boolean emailBridge) {
        this.emailBridge = emailBridge;
    }

    public boolean isEmailBridgeOutgoing() {
        return emailBridgeOutgoing;
    }

    public void setEmailBridgeOutgoing(boolean emailBridgeOutgoing) {
        this.emailBridgeOutgoing = emailBridgeOutgoing;
    }

    public String getDefaultMultiContact() {
        return defaultMultiContact;
    }

    public void setDefaultMultiContact(String defaultMultiContact) {
        this.defaultMultiContact = defaultMultiContact;
    }

    public String getDefaultView() {
        return defaultView;
    }

    public void setDefaultView(String defaultView) {
        this.defaultView = defaultView;
    }

    public boolean isDeleteSyncToPhone() {
        return deleteSyncToPhone;
    }

    public void setDeleteSyncToPhone(boolean deleteSyncToPhone) {
        this.deleteSyncToPhone = deleteSyncToPhone;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }


    public int getNotifContent() {
        return notifContent;
    }

    public void setNotifContent(int notifContent) {
        this.notifContent = notifContent;
    }

    public String getNotifDismissTime() {
        return notifDismissTime;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public boolean isUrlPreview() {
        return urlPreview;
    }

    public void setUrlPreview(boolean urlPreview) {
        this.urlPreview = urlPreview;
    }
}
