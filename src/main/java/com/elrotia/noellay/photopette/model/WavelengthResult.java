/*
 * Serializable record of one wavelength's outcome within a result: an id, an int wavelength name,
 * and transmittance and absorbance values that may be null.
 */
package com.elrotia.noellay.photopette.model;

import java.io.Serializable;

public class WavelengthResult implements Serializable{
    private int wavelengthResultId;
    private int wavelengthName;
    private Double transmittance;
    private Double absorbance;

    /**
     * Stores the arguments as given. No value is derived from another here, and either reading may
     * be null.
     */
    public WavelengthResult(int wavelengthResultId, int wavelengthName, Double transmittance,
                            Double absorbance) {
        this.wavelengthResultId = wavelengthResultId;
        this.wavelengthName = wavelengthName;
        this.transmittance = transmittance;
        this.absorbance = absorbance;
    }
    /**
     * Leaves both int fields 0 and both Double readings null.
     */
    public WavelengthResult(){

    }
    public int getWavelengthResultId() {
        return wavelengthResultId;
    }

    public void setWavelengthResultId(int wavelengthResultId) {
        this.wavelengthResultId = wavelengthResultId;
    }

    public int getWavelengthName() {
        return wavelengthName;
    }

    public void setWavelengthName(int wavelengthName) {
        this.wavelengthName = wavelengthName;
    }

    public Double getTransmittance() {
        return transmittance;
    }

    public void setTransmittance(Double transmittance) {
        this.transmittance = transmittance;
    }

    public Double getAbsorbance() {
        return absorbance;
    }

    public void setAbsorbance(Double absorbance) {
        this.absorbance = absorbance;
    }

}
