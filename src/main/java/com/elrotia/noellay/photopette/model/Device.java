/*
 * Holds a device's address, name, convenience name and connected flag as plain mutable fields with
 * no checks, so any value, null included, is kept exactly as given.
 */
package com.elrotia.noellay.photopette.model;

public class Device {
    private String deviceAddress;
    private String deviceName;
    private String deviceConvenienceName;
    private boolean connected;

    /**
     * Leaves all three strings null and connected false until the setters fill them in.
     */
    public Device() {

    }

    /**
     * Stores the four arguments as passed, with no validation.
     */
    public Device(String deviceAddress, String deviceName, String deviceConvenienceName, boolean connected) {
        this.deviceAddress = deviceAddress;
        this.deviceName = deviceName;
        this.deviceConvenienceName = deviceConvenienceName;
        this.connected = connected;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceConvenienceName() {
        return deviceConvenienceName;
    }

    public void setDeviceConvenienceName(String deviceConvenienceName) {
        this.deviceConvenienceName = deviceConvenienceName;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Only records the flag; nothing here opens or closes a connection.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
