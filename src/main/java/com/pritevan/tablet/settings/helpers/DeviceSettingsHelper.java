/*
 * Sends media-sync commands from the tablet to the phone through MessageHelper's sendToPhone. Each
 * method builds a SendSetup for one SendAction and puts its argument in the action data as a
 * string. Only updateDeviceSetting returns the ServerResponse; the push methods drop it.
 */
package com.pritevan.tablet.settings.helpers;

import com.pritevan.tablet.common.contants.SendAction;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.messenger.data.SendSetup;
import com.pritevan.tablet.messenger.helpers.MessageHelper;

public class DeviceSettingsHelper {

    /**
     * These four strings are the values intended for updateDeviceSetting's action data.
     */
    public static final String ACTION_DATA_PHOTO_ON = "PHOTO_ON";
    public static final String ACTION_DATA_PHOTO_OFF = "PHOTO_OFF";
    public static final String ACTION_DATA_VIDEO_ON = "VIDEO_ON";
    public static final String ACTION_DATA_VIDEO_OFF = "VIDEO_OFF";


    public static ServerResponse updateDeviceSetting(String value) {

        SendSetup sendSetup = new SendSetup(SendAction.DEVICE_SETTING_MEDIA_SYNC);
        sendSetup.setActionData(value);
        ServerResponse serverResponse = MessageHelper.getInstance().sendToPhone(sendSetup);

        return serverResponse;
    }

    /**
     * The index is sent as its decimal text, so 25 becomes "25". Any response from sendToPhone is
     * ignored.
     */
    public static void pushPhonePhotosToCloud(int startingIndex) {

        SendSetup sendSetup = new SendSetup(SendAction.PUSH_PHONE_PHOTOS_TO_CLOUD);
        sendSetup.setActionData("" +startingIndex);
        MessageHelper.getInstance().sendToPhone(sendSetup);
    }

    public static void pushPhoneVideosToCloud(int startingIndex) {

        SendSetup sendSetup = new SendSetup(SendAction.PUSH_PHONE_VIDEOS_TO_CLOUD);
        sendSetup.setActionData("" +startingIndex);
        MessageHelper.getInstance().sendToPhone(sendSetup);
    }

}
