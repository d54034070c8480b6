/*
 * Parses a phone-status JSON message into a PhoneStatus. Every field is read from the
 * "phone_status" object through JSONHelper, so most missing keys become "", 0 or false. Any
 * exception along the way discards the partly filled object and returns an empty PhoneStatus. Such
 * exceptions include text that is not JSON, a missing "phone_status" object, or a non-numeric
 * battery level or timestamp. The class holds no state and is used through a lazily created single
 * instance.
 */
package com.pritevan.tablet.common.helpers;

import com.pritevan.tablet.common.data.MediaSettings;
import com.pritevan.tablet.common.data.PhoneStatus;
import com.pritevan.tablet.common.util.Log;

import java.math.BigDecimal;
import java.util.Date;

import org.json.JSONObject;

public class PhoneStatusHelper
{
	private final String TAG = "PhoneStatusHelper";
	private static PhoneStatusHelper instance;
	
	private PhoneStatusHelper ()
	{
		
	}
	
	public static PhoneStatusHelper getInstance()
	{
		if (instance == null)
			instance = new PhoneStatusHelper();
		
		return instance;
	}
	
	public PhoneStatus getPhoneStatusObject (String phoneStatusData)
	{
		PhoneStatus phoneStatus = new PhoneStatus();
		// The raw text stays on the result only when parsing succeeds, because the catch block
		// replaces the object.
		phoneStatus.setPhoneStatusJson (phoneStatusData);
		
		try
		{
			JSONObject json = new JSONObject (phoneStatusData);
			JSONHelper phoneStatusJsonObject = new JSONHelper(json.getJSONObject("phone_status"));
			
			// A missing level reads as "0"; a present non-numeric value makes the BigDecimal
			// constructor throw and resets the whole result.
			phoneStatus.setBatteryLevel (new BigDecimal (phoneStatusJsonObject.getString("battery_level", "0")));
			phoneStatus.setPhoneNumber (phoneStatusJsonObject.getString("phone_num"));
			phoneStatus.setBatteryIsCharging (phoneStatusJsonObject.getBoolean("battery_is_charging"));
			phoneStatus.setPhoneApkVersion (phoneStatusJsonObject.getString("current_version"));
			phoneStatus.setPhoneDeviceId (phoneStatusJsonObject.getString("device_id"));
			phoneStatus.setPhoneAndroidVersion (phoneStatusJsonObject.getString("android_version"));
			phoneStatus.setPhoneSdkVersion (phoneStatusJsonObject.getInt("android_sdk"));
			
			phoneStatus.setCarrier (phoneStatusJsonObject.getString("carrier"));
			phoneStatus.setManufacturer (phoneStatusJsonObject.getString("manufacturer"));
			phoneStatus.setModel (phoneStatusJsonObject.getString("model"));
			
			// Only the exact string "1" counts as enabled, so "true" or a missing key reads as
			// false.
			phoneStatus.setNotificationListenerEnabled (phoneStatusJsonObject.getString("notif_listen_enabled").equals("1") ? true : false);
			
			phoneStatus.setRingVolume (phoneStatusJsonObject.getInt("ring_volume"));
			
			phoneStatus.setDataNetwork (phoneStatusJsonObject.getString("data_network"));
			
			// may be missing or zero; fall back to the current time
			long timeReceivedEpoch = Long.parseLong (phoneStatusJsonObject.getString("time_received", "0"));
			Date timeReceived = timeReceivedEpoch > 0 ? new Date (timeReceivedEpoch) : new Date();
			phoneStatus.setTimeReceived(timeReceived);
			
			// may be missing or zero; fall back to the current time
			long phoneTimestampEpoch = Long.parseLong (phoneStatusJsonObject.getString("ts_phone_utc", "0"));
			Date phoneTimestamp = phoneTimestampEpoch > 0 ? new Date (phoneTimestampEpoch) : new Date();
			phoneStatus.setPhoneTimestamp(phoneTimestamp);
			
			PhoneStatus.BatteryChargingMethod chargeMethod = PhoneStatus.BatteryChargingMethod.NONE;
			// Compared with enum ordinals, so the sender's numbers must follow the declaration
			// order of BatteryChargingMethod. Any value matching neither the AC nor the USB
			// ordinal stays NONE.
			int methodInt = phoneStatusJsonObject.getInt("battery_charging_method");
			if (methodInt == PhoneStatus.BatteryChargingMethod.AC.ordinal())
			{
				chargeMethod = PhoneStatus.BatteryChargingMethod.AC;
			}
			else if (methodInt == PhoneStatus.BatteryChargingMethod.USB.ordinal())
			{
				chargeMethod = PhoneStatus.BatteryChargingMethod.USB;
			}
			
			phoneStatus.setBatteryChargingMethod (chargeMethod);
			
			// A MediaSettings is always attached. When "media_settings" is missing or not an
			// object, getJSONObject gives null and the fields keep their constructor defaults.
			MediaSettings mediaSettingsObject =  new MediaSettings();
			JSONHelper mediaSettings = phoneStatusJsonObject.getJSONObject("media_settings");
			if (mediaSettings != null)
			{
				mediaSettingsObject.setPhotoUploadEnabled (mediaSettings.getString("photo_upload").equals("1"));
				mediaSettingsObject.setVideoUploadEnabled (mediaSettings.getString("video_upload").equals("1"));
				mediaSettingsObject.setNetworkTrigger (mediaSettings.getString("network_trigger"));
				mediaSettingsObject.setUploadOnlyWhileChargingEnabled (mediaSettings.getString("upload_charging").equals("1"));
			}
			phoneStatus.setMediaSettings(mediaSettingsObject);
		}
		catch (Exception ex)
		{	
			Log.e(TAG, "getPhoneStatusObject - error", ex);
			phoneStatus = new PhoneStatus();
		}
		
		return phoneStatus;
	}
}
