/*
 * Public-field record of a selectable measurement type: an id, a name, a wavelengths string, a pin
 * id, a type code and a built-in flag, filled through one of two constructors.
 */
package com.elrotia.noellay.photopette.model;

public class MeasurementTypeSelection {
    public int mID;
    public String name;
    public String wavelengths;
    public int pinID;
    public int type;
    public Boolean isBuildIn;

    public MeasurementTypeSelection(int mID, String name, String wavelengths, int pinID, Boolean isBuildIn, int type) {
        this.mID = mID;
        this.name = name;
        this.wavelengths = wavelengths;
        this.pinID = pinID;
        this.isBuildIn = isBuildIn;
        this.type = type;
    }
    /**
     * Leaves wavelengths null and pinID 0; isBuildIn is a wrapper and may also be null.
     */
    public MeasurementTypeSelection(int mID, String name,  Boolean isBuildIn, int type) {
        this.mID = mID;
        this.name = name;
        this.isBuildIn = isBuildIn;
        this.type = type;
    }
}
