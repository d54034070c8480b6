/*
 * Handles a broadcast saying a contact's photo changed on the phone. It takes the phone number
 * from JSON in the MSG_JSON extra, fetches the new photo, drops both cached copies of the old
 * image and writes the photo into the stored contact. The last seven characters of the cleaned
 * number are the key for the cached file, the Picasso cache key and the database lookup. Any
 * exception inside the try block is logged and ends the handling, leaving the later steps undone.
 */
package com.pritevan.tablet.contacts.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.cache.ExternalFilesDirCacheManager;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.PicassoHelper;
import com.pritevan.tablet.contacts.helper.ContactHelper;
import com.pritevan.tablet.contacts.model.Contact;

import java.io.File;

import org.json.JSONObject;

public class ContactPhotoRefreshedFromPhoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String msgStr = "";

        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            msgStr = bundle.getString("MSG_JSON");
        }

        if (!TextUtils.isEmpty(msgStr)) {
            try {
                JSONObject info = new JSONObject(msgStr);
                // Expects {"contact_photo_refreshed_from_phone": {"phone_num": ...}}. A missing
                // key throws a JSONException into the outer catch.
                JSONObject photoInfo = info.getJSONObject("contact_photo_refreshed_from_phone");
                String phoneNumber = photoInfo.getString("phone_num");

                String cleanedPhoneNumber = ContactHelper.cleanPhoneNumber(phoneNumber);

                //Only the last 7 digits of the cleaned number are used as the key.
                if (cleanedPhoneNumber.length() > 7) {
                    // A cleaned "15552345678" (11 characters) becomes "2345678" through
                    // substring(4).
                    cleanedPhoneNumber = cleanedPhoneNumber.substring(cleanedPhoneNumber.length() - 7);
                }

                ContactHelper contactHelper = ContactHelper.getInstance();
                String photoBase64String = contactHelper.getPhoneContactPhoto(cleanedPhoneNumber, phoneNumber);
                // An empty or "0" result is stored as the "NO_PHOTO" marker.
                if (TextUtils.isEmpty(photoBase64String) || photoBase64String.equals("0")) {
                    photoBase64String = "NO_PHOTO";
                }

                //Delete any cached PNG contact profile image first.
                File file = ExternalFilesDirCacheManager.getCachedFile(context, "contactImages" , cleanedPhoneNumber + ".png");
                if (file.exists()) {
                    try {
                        file.delete();
                    } catch (Exception e) {
                        Log.e(ContactPhotoRefreshedFromPhoneReceiver.class.getSimpleName(),
                                "onReceive - error: ", e);
                    }
                }

                //Now remove the current version (if it exists) from the Picasso cache.
                PicassoHelper picassoHelper = PicassoHelper.getInstance();
                // Both the file cache and the Picasso cache are cleared before the database
                // update, so no earlier copy of the image remains cached under this number.
                picassoHelper.removeContactImageFromCache(picassoHelper.getContactImageCacheKey(phoneNumber, cleanedPhoneNumber));

                //Update the contact in our database.
                Contact contact = contactHelper.getContactFromDB(cleanedPhoneNumber);
                contact.setPhotoBase64String(photoBase64String);
                contactHelper.updateContact(contact);

                // The toast shows only when the flag was set, and clearing it first limits it to
                // one toast per triggered refresh.
                if (MyApp.getInstance().isContactPhotoRefreshTriggered()) {
                    MyApp.getInstance().setContactPhotoRefreshTriggered(false);
                    MyApp.getInstance().showAppToast(context.getString(R.string.contact_photo_updated));
                }
            } catch (Exception e) {
                Log.e(ContactPhotoRefreshedFromPhoneReceiver.class.getSimpleName(), "onReceive#onReceive - error", e);
            }
        }
    }
}
