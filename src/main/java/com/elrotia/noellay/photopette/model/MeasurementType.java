/*
 * Mutable description of one measurement type: its id and name, unit, equation and display
 * equation, the wavelengths to compute with and to show, factor settings, calibration data such as
 * the standard curve and R-squared, authorship and instruction text, pin id, device address, a
 * list of device types, a type code and a group id. It has no behaviour of its own. The
 * no-argument constructor seeds a default profile, and the full constructor copies every field
 * from its arguments.
 */
package com.elrotia.noellay.photopette.model;

import java.util.List;

public class MeasurementType {

    private int measurementTypeID;
    private String measurementTypeName;
    private int factorName;
    private String unit;
    private String equation;
    private int wavelengthToCalculate;
    private String wavelengthID;
    private String wavelengthToShow;
    private int factorAvailable;
    private String dataTime;
    private String createdBy;
    private String instruction;
    private String reference;
    private String standardCurve;
    /**
     * A wrapper Double, so it can be null, and the no-argument constructor leaves it null.
     */
    private Double rSquare;
    private String equationToShow;
    /**
     * calibrationType, type and groupID are ints with no range checks here, and the no-argument
     * constructor leaves them at 0.
     */
    private int calibrationType;
    private int pinID;
    private String deviceAddress;
    private int type;
    private int groupID;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getGroupID() {
        return groupID;
    }

    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }

    public String getWavelengthToShow() {
        return wavelengthToShow;
    }

    public void setWavelengthToShow(String wavelengthToShow) {
        this.wavelengthToShow = wavelengthToShow;
    }

    /**
     * Null after the no-argument constructor. The full constructor and the setter store the
     * caller's list by reference, so later changes to that list show up here.
     */
    private List<Integer> deviceType;
    /**
     * Seeds defaults: empty unit, creator, instruction, reference and standard-curve strings,
     * equation "1", factor fields 0, and 600 both as the int wavelengthToCalculate and as the
     * Strings wavelengthID and wavelengthToShow. Fields it does not touch keep Java defaults.
     * measurementTypeID, calibrationType, type and groupID are 0, while measurementTypeName,
     * dataTime, rSquare, equationToShow and deviceAddress are null.
     */
    public MeasurementType(){
        this.factorName=0;
        this.unit="";
        this.equation="1";
        this.factorAvailable=0;
        this.wavelengthToCalculate=600;
        this.wavelengthID="600";
        this.wavelengthToShow="600";
        this.createdBy="";
        this.instruction="";
        this.reference="";
        this.standardCurve="";
        this.pinID=0;
        this.deviceType=null;
    }
    /**
     * Sets every field from its argument without validation, and deviceType keeps the caller's
     * list. A long run of String parameters, from wavelengthID through standardCurve, sits side by
     * side, so the compiler cannot catch two of them passed in the wrong order.
     */
    public MeasurementType(int measurementTypeID, String measurementTypeName, int factorName,
                           String unit, String equation,
                           int factorAvailable, int wavelengthToCalculate, String wavelengthID,String wavelengthToShow, String dataTime, String createdBy, String instruction, String reference, String standardCurve, Double rSquare, String equationToShow, int calibrationType, int pinID, String deviceAddress, List<Integer> deviceType, int type, int groupID) {

        this.measurementTypeID = measurementTypeID;
        this.measurementTypeName = measurementTypeName;
        this.factorName = factorName;
        this.unit=unit;
        this.equation = equation;
        this.factorAvailable = factorAvailable;
        this.wavelengthToCalculate = wavelengthToCalculate;
        this.wavelengthID = wavelengthID;
        this.wavelengthToShow = wavelengthToShow;
        this.dataTime = dataTime;
        this.createdBy = createdBy;
        this.instruction = instruction;
        this.reference = reference;
        this.standardCurve = standardCurve;
        this.rSquare = rSquare;
        this.equationToShow = equationToShow;
        this.calibrationType = calibrationType;
        this.pinID = pinID;
        this.deviceAddress = deviceAddress;
        this.deviceType = deviceType;
        this.type=type;
        this.groupID=groupID;
    }

    /**
     * Returns the stored list itself, which may be null.
     */
    public List<Integer> getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(List<Integer> deviceType) {
        this.deviceType = deviceType;
    }

    public String getEquation() {
        return equation;
    }

    public void setEquation(String equation) {
        this.equation = equation;
    }

    public int getFactorName() {
        return factorName;
    }

    public void setFactorName(int factorName) {
        this.factorName = factorName;
    }

    public int getFactorAvailable() {
        return factorAvailable;
    }

    public void setFactorAvailable(int factorAvailable) {
        this.factorAvailable = factorAvailable;
    }

    public String getMeasurementTypeName() {
        return measurementTypeName;
    }

    public void setMeasurementTypeName(String measurementTypeName) {
        this.measurementTypeName = measurementTypeName;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getMeasurementTypeID() {
        return measurementTypeID;
    }

    public void setMeasurementTypeID(int measurementTypeID) {
        this.measurementTypeID = measurementTypeID;
    }

    public int getWavelengthToCalculate() {
        return wavelengthToCalculate;
    }

    public void setWavelengthToCalculate(int wavelengthToCalculate) {
        this.wavelengthToCalculate = wavelengthToCalculate;
    }

    public String getWavelengthID() {
        return wavelengthID;
    }

    public void setWavelengthID(String wavelengthID) {
        this.wavelengthID = wavelengthID;
    }

    public String getDataTime() {
        return dataTime;
    }

    public void setDataTime(String dataTime) {
        this.dataTime = dataTime;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getStandardCurve() {
        return standardCurve;
    }

    public void setStandardCurve(String standardCurve) {
        this.standardCurve = standardCurve;
    }

    public Double getrSquare() {
        return rSquare;
    }

    public void setrSquare(Double rSquare) {
        this.rSquare = rSquare;
    }

    public String getEquationToShow() {
        return equationToShow;
    }

    public void setEquationToShow(String equationToShow) {
        this.equationToShow = equationToShow;
    }

    public int getCalibrationType() {
        return calibrationType;
    }

    public void setCalibrationType(int calibrationType) {
        this.calibrationType = calibrationType;
    }

    public int getPinID() {
        return pinID;
    }

    public void setPinID(int pinID) {
        this.pinID = pinID;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }
}
