/*
 * Holds a device's registration details: its type, registration type, time and ID. Only the type
 * can be read back, and its setter turns text into a DeviceType value.
 */
package com.pritevan.tablet.common.data;

import com.pritevan.tablet.common.contants.DeviceType;

import java.util.Date;

public class Device {

    private DeviceType deviceType;
    private String registrationType;
    private Date registrationTimeStamp;
    private String registrationID;

    public void setRegistrationID(String registrationID) {
        this.registrationID = registrationID;
    }

    public void setRegistrationType(String registrationType) {
        this.registrationType = registrationType;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * Matches case-insensitively, so "Phone" or "TABLET" both work; any other text leaves the
     * previous type in place, or null if none was ever set.
     */
    public void setDeviceType(String deviceType) {
        if (deviceType.equalsIgnoreCase("phone"))
            this.deviceType = DeviceType.PHONE;
        else if (deviceType.equalsIgnoreCase("tablet"))
            this.deviceType = DeviceType.TABLET;
    }

    public void setRegistrationTimeStamp(Date registrationTimeStamp) {
        this.registrationTimeStamp = registrationTimeStamp;
    }
}
