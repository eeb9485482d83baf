/*
 * Mutable holder for one wavelength channel. It keeps its LED and unit labels, a UUID string, the
 * wavelength value, an Integer data value, a correction factor and a signed parameter, and the
 * Android BluetoothGattCharacteristic linked to its LED. One constructor sets every field, and
 * setters allow each field to be replaced later.
 */
package com.elrotia.noellay.photopette.model;

import android.bluetooth.BluetoothGattCharacteristic;

public class Wavelength {
    private String led;
    private String unit;
    private String uuid;
    private Integer wavelength;
    private Integer data;
    /**
     * Primitive doubles, unlike wavelength and data, which are Integer wrappers and may be null.
     */
    private double correctionFactor;
    private double signedParameter;
    /**
     * Holds the platform BluetoothGattCharacteristic object itself, so this class depends on the
     * Android Bluetooth API and shares that object with whoever passed it in.
     */
    private BluetoothGattCharacteristic ledCharacteristic;

    public Wavelength(Integer data, String led, String unit, String uuid, Integer wavelength, double correctionFactor,double signedParameter,BluetoothGattCharacteristic ledCharacteristic) {
        this.data = data;
        this.led = led;
        this.unit = unit;
        this.uuid = uuid;
        this.wavelength = wavelength;
        this.correctionFactor=correctionFactor;
        this.signedParameter=signedParameter;
        this.ledCharacteristic=ledCharacteristic;
    }

    public double getCorrectionFactor() {
        return correctionFactor;
    }

    public void setCorrectionFactor(double correctionFactor) {
        this.correctionFactor = correctionFactor;
    }

    public double getSignedParameter() {
        return signedParameter;
    }

    public void setSignedParameter(double signedParameter) {
        this.signedParameter = signedParameter;
    }

    public Integer getData() {
        return data;
    }

    public void setData(Integer data) {
        this.data = data;
    }

    public String getLed() {
        return led;
    }

    public void setLed(String led) {
        this.led = led;
    }

    public BluetoothGattCharacteristic getLedCharacteristic() {
        return ledCharacteristic;
    }

    public void setLedCharacteristic(BluetoothGattCharacteristic ledCharacteristic) {
        this.ledCharacteristic = ledCharacteristic;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Integer getWavelength() {
        return wavelength;
    }

    public void setWavelength(Integer wavelength) {
        this.wavelength = wavelength;
    }
}
