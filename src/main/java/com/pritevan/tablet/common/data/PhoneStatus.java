/*
 * Snapshot of a phone's state: battery, identity, versions, network, ringer volume and its
 * MediaSettings, each with a non-null default. toString nests these under a "phone_status" key as
 * JSON. Freshness is measured from timeReceived, which starts at construction time:
 * getTimeSinceUpdated feeds isPhoneStatusExpired (10 minutes) and isMediaSettingsExpired (3 days),
 * and isValid combines the first with a nonzero battery level.
 */
package com.pritevan.tablet.common.data;

import com.pritevan.tablet.common.util.Log;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PhoneStatus implements Serializable {

    /**
     * Tag passed to Log.e when toString fails.
     */
    private final String TAG = PhoneStatus.class.getSimpleName();
    private final boolean LOCAL_LOGV = false;
    private static final long serialVersionUID = 1L;

    private String phoneStatusJson = "{}";

    /**
     * Zero marks a battery level that was never set; isValid rejects it.
     */
    private BigDecimal batteryLevel = new BigDecimal(0);
    private boolean batteryIsCharging = false;
    private BatteryChargingMethod batteryChargingMethod = BatteryChargingMethod.NONE;
    private String phoneNumber = "";
    /**
     * Defaults to construction time and is sent as ts_phone_utc.
     */
    private Date phoneTimestamp = new Date();
    private String phoneApkVersion = "";
    private String phoneDeviceId = "";
    private String phoneAndroidVersion = "";
    private int phoneSdkVersion = 0;
    private String carrier = "";
    private String manufacturer = "";
    private String model = "";
    private boolean notificationListenerEnabled = false;
    private int ringVolume = 0;
    private String dataNetwork = "";

    /**
     * Defaults to creation time, so a new object counts as fresh until setTimeReceived stores the
     * real arrival time.
     */
    private Date timeReceived = new Date();
    private MediaSettings mediaSettings = new MediaSettings();

    public PhoneStatus() {

    }

    public BigDecimal getBatteryLevel() {
        return this.batteryLevel;
    }


    public void setBatteryLevel(BigDecimal batteryLevel) {
        this.batteryLevel = batteryLevel;
    }


    public String getPhoneNumber() {
        return phoneNumber;
    }


    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }


    public boolean isBatteryIsCharging() {
        return batteryIsCharging;
    }


    public void setBatteryIsCharging(boolean batteryIsCharging) {
        this.batteryIsCharging = batteryIsCharging;
    }


    public void setBatteryChargingMethod(BatteryChargingMethod batteryChargingMethod) {
        this.batteryChargingMethod = batteryChargingMethod;
    }


    public void setTimeReceived(Date timeReceived) {
        this.timeReceived = timeReceived;
    }

    /**
     * Milliseconds between now and timeReceived; negative if timeReceived lies in the future,
     * which makes both expiry checks false.
     */
    public Long getTimeSinceUpdated() {
        return new Date().getTime() - timeReceived.getTime();
    }

    public void setPhoneStatusJson(String phoneStatusJson) {
        this.phoneStatusJson = phoneStatusJson;
    }

    @Override
    public String toString() {
        String result = null;

        try {
            JSONObject p = new JSONObject();
            p.put("battery_level", batteryLevel.toString());
            // Booleans go out in two styles: this one as "true"/"false", notif_listen_enabled as
            // "1"/"0".
            p.put("battery_is_charging", batteryIsCharging ? "true" : "false");
            // Sent as the enum's ordinal in string form, so NONE is "0", AC "1" and USB "2";
            // reordering the enum changes these values.
            p.put("battery_charging_method", "" + batteryChargingMethod.ordinal());
            p.put("phone_num", phoneNumber);
            // Both timestamps here and time_received are written as milliseconds since the epoch.
            p.put("ts_phone_utc", phoneTimestamp.getTime());
            p.put("current_version", phoneApkVersion);
            p.put("device_id", phoneDeviceId);
            p.put("android_version", phoneAndroidVersion);
            p.put("android_sdk", phoneSdkVersion);
            p.put("carrier", carrier);
            p.put("manufacturer", manufacturer);
            p.put("model", model);
            p.put("notif_listen_enabled", notificationListenerEnabled ? "1" : "0");
            p.put("ring_volume", ringVolume);
            p.put("data_network", dataNetwork);
            p.put("time_received", timeReceived.getTime());
            // Embeds the settings as a nested object rather than a string, so they appear as JSON
            // inside phone_status.
            p.put("media_settings", mediaSettings.toJSONObject());

            JSONObject json = new JSONObject();
            json.put("phone_status", p);
            result = json.toString();
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }

        // Null when building the JSON threw; the error is logged first.
        return result;
    }

    public Date getPhoneTimestamp() {
        return phoneTimestamp;
    }

    public void setPhoneTimestamp(Date phoneTimestamp) {
        this.phoneTimestamp = phoneTimestamp;
    }

    public enum BatteryChargingMethod {
        NONE, AC, USB
    }

    public void setPhoneDeviceId(String phoneDeviceId) {
        this.phoneDeviceId = phoneDeviceId;
    }

    public String getPhoneApkVersion() {
        return phoneApkVersion;
    }

    public void setPhoneApkVersion(String phoneApkVersion) {
        this.phoneApkVersion = phoneApkVersion;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setDataNetwork(String dataNetwork) {
        this.dataNetwork = dataNetwork;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public MediaSettings getMediaSettings() {
        return mediaSettings;
    }

    public void setMediaSettings(MediaSettings mediaSettings) {
        this.mediaSettings = mediaSettings;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setNotificationListenerEnabled(boolean notificationListenerEnabled) {
        this.notificationListenerEnabled = notificationListenerEnabled;
    }

    public void setPhoneAndroidVersion(String phoneAndroidVersion) {
        this.phoneAndroidVersion = phoneAndroidVersion;
    }

    public void setPhoneSdkVersion(int phoneSdkVersion) {
        this.phoneSdkVersion = phoneSdkVersion;
    }

    public void setRingVolume(int ringVolume) {
        this.ringVolume = ringVolume;
    }

    public boolean isMediaSettingsExpired() {
        // Integer division drops the remainder: 9 minutes 59 seconds gives 9, not expired; exactly
        // 10 minutes gives 10, expired.
        long timeSinceUpdateMinutes = getTimeSinceUpdated() / TimeUnit.MINUTES.toMillis(1);
        // Three days, which is 4320 minutes.
        long expirationMinutes = TimeUnit.DAYS.toMinutes(3);
        return (timeSinceUpdateMinutes >= expirationMinutes);
    }

    public boolean isPhoneStatusExpired() {
        long timeSinceUpdateMinutes = getTimeSinceUpdated() / TimeUnit.MINUTES.toMillis(1);
        long expirationMinutes = 10;
        return (timeSinceUpdateMinutes >= expirationMinutes);
    }

    public boolean isValid() {
        // BigDecimal.equals also compares scale, so only a zero of scale 0 counts as no reading
        // here; a level of 0.0 passes this check. Example: level 42 received 5 minutes ago is
        // valid; received 11 minutes ago it is not.
        return (!getBatteryLevel().equals(new BigDecimal(0)) && !isPhoneStatusExpired());
    }

}
