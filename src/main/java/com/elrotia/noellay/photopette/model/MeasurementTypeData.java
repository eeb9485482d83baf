/*
 * Plain mutable triple of a method type id, an absorbance and a concentration. All three are
 * primitives, so an unset instance reads 0 and 0.0 rather than null.
 */
package com.elrotia.noellay.photopette.model;

public class MeasurementTypeData {
    private int methodTypeID;
    private double absorbance;
    private double concentration;

    public int getMethodTypeID() {
        return methodTypeID;
    }

    public void setMethodTypeID(int methodTypeID) {
        this.methodTypeID = methodTypeID;
    }

    public double getAbsorbance() {
        return absorbance;
    }

    public void setAbsorbance(double absorbance) {
        this.absorbance = absorbance;
    }

    public double getConcentration() {
        return concentration;
    }

    public void setConcentration(double concentration) {
        this.concentration = concentration;
    }
}
