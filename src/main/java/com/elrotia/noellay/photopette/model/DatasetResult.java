/*
 * Mutable, serializable record of one measurement within a dataset. It holds an id, per-wavelength
 * readings, a concentration, a temperature, photo and notes strings, location and device strings,
 * a warning text, integer status and flag fields, and three booleans for view state. Four
 * constructors populate different subsets of these fields and setters cover the rest. The readings
 * are an array of WavelengthResult, which is also Serializable, so serializing a result carries
 * its readings with it.
 */
package com.elrotia.noellay.photopette.model;

import java.io.Serializable;

/**
 * With no explicit serialVersionUID, the runtime derives one from the class structure, so adding,
 * removing or retyping a field makes previously serialized instances fail to deserialize.
 */
public class DatasetResult implements Serializable{
    private Integer datasetResultId;
    /**
     * An int flag rather than a boolean; nothing in this class restricts its values, and the same
     * holds for isMetalTip.
     */
    private int isAutoZero;
    private String photo;
    private String notes;
    /**
     * Primitive double, so a result built without a temperature holds 0.0 rather than null, unlike
     * concentration, which can be null.
     */
    private double temperature;
    private WavelengthResult[] wavelengthResults;
    private Double concentration;
    private String dataTime;
    private String deviceName;
    private String latitute;
    private String longitude;
    private String warning;
    private int status;
    /**
     * These three booleans default to false. Only expended is set by any constructor, namely the
     * two long ones; selected and workable change only through their setters.
     */
    private boolean expended;
    private boolean selected;
    private boolean workable;
    private int isMetalTip;

    public boolean isExpended() {
        return expended;
    }

    public void setExpended(boolean expended) {
        this.expended = expended;
    }

    /**
     * Leaves every field null, zero or false.
     */
    public DatasetResult() {
    }

    /**
     * Fills all fields except selected and workable. The parameter named expanded is stored into
     * the expended field.
     */
    public DatasetResult(Integer datasetResultId,
                         String photo, String notes, double temperature,
                         WavelengthResult[] wavelengthResults, Double concentration, String dataTime, String latitute , String longitude, String deviceName, String warning, int status, int isAutoZero, boolean expanded,int isMetalTip) {
        this.datasetResultId = datasetResultId;
        this.photo = photo;
        this.notes = notes;
        this.temperature = temperature;
        this.wavelengthResults = wavelengthResults;
        this.concentration = concentration;
        this.dataTime = dataTime;
        this.latitute = latitute;
        this.longitude = longitude;
        this.deviceName = deviceName;
        this.warning = warning;
        this.status = status;
        this.isAutoZero = isAutoZero;
        this.expended = expanded;
        this.isMetalTip = isMetalTip;
    }

    /**
     * Sets the same fields as the constructor above except dataTime, which stays null. Here notes
     * comes before photo, the reverse of the other constructors, and both are Strings, so swapping
     * them still compiles.
     */
    public DatasetResult(Integer datasetResultId, WavelengthResult[] wavelengthResults, double temperature,
                         String notes, String photo, Double concentration, boolean expended, String latitute, String longitude, String deviceName, String warning, int status, int isAutoZero,int isMetalTip) {
        this.datasetResultId = datasetResultId;
        this.wavelengthResults = wavelengthResults;
        this.temperature = temperature;
        this.notes = notes;
        this.photo = photo;
        this.concentration = concentration;
        this.expended = expended;
        this.latitute = latitute;
        this.longitude = longitude;
        this.deviceName = deviceName;
        this.warning = warning;
        this.status = status;
        this.isAutoZero = isAutoZero;
        this.isMetalTip = isMetalTip;
    }

    /**
     * Sets only the id and the auto-zero flag; wavelengthResults stays null and temperature stays
     * 0.0.
     */
    public DatasetResult(Integer datasetResultId, int isAutoZero) {
        this.datasetResultId = datasetResultId;
        this.isAutoZero = isAutoZero;
    }

    /**
     * Sets the id, photo, notes and temperature only; readings, concentration and location stay
     * null.
     */
    public DatasetResult(Integer datasetResultId,
                         String photo, String notes, double temperature) {
        this.datasetResultId = datasetResultId;
        this.photo = photo;
        this.notes = notes;
        this.temperature = temperature;
    }


    public Integer getDatasetResultId() {
        return datasetResultId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getLatitute() {
        return latitute;
    }

    public void setLatitute(String latitute) {
        this.latitute = latitute;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

    /**
     * Returns the stored array reference, so callers share it and can modify it.
     */
    public WavelengthResult[] getWavelengthResults() {
        return wavelengthResults;
    }

    public void setWavelengthResults(WavelengthResult[] wavelengthResults) {
        this.wavelengthResults = wavelengthResults;
    }

    public void setDatasetResultId(Integer datasetResultId) {
        this.datasetResultId = datasetResultId;
    }

    public int getIsAutoZero() {
        return isAutoZero;
    }

    public void setIsAutoZero(int isAutoZero) {
        this.isAutoZero = isAutoZero;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public Double getConcentration() {
        return concentration;
    }

    public void setConcentration(Double concentration) {
        this.concentration = concentration;
    }

    public String getDataTime() {
        return dataTime;
    }

    public void setDataTime(String dataTime) {
        this.dataTime = dataTime;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isWorkable() {
        return workable;
    }

    public void setWorkable(boolean workable) {
        this.workable = workable;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getIsMetalTip() {
        return isMetalTip;
    }

    public void setIsMetalTip(int isMetalTip) {
        this.isMetalTip = isMetalTip;
    }
}
