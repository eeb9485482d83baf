/*
 * Plain mutable bean describing one dataset: its identity, the measurement type it uses, a set
 * value with unit, equation and standard-curve strings, a device type, a selection flag and the
 * array of DatasetResult records gathered for it. It has no logic of its own. Three constructors
 * fill different subsets of fields and the setters fill the rest, so any field a constructor skips
 * stays null, or false for selected.
 */
package com.elrotia.noellay.photopette.model;

public class Dataset {
    private Integer datasetId;
    private String datasetName;
    private Integer measurementTypeID;
    private String measurementTypeName;
    private Double setValue;
    private String unit;
    private String equationName;
    /**
     * Primitive, so it defaults to false and can never be null, unlike the wrapper-typed numeric
     * fields above.
     */
    private boolean selected;
    private String deviceType;
    private String equation;
    private String equationToShow;
    private String standardCurve;

    public String getEquation() {
        return equation;
    }

    public void setEquation(String equation) {
        this.equation = equation;
    }

    public String getEquationToShow() {
        return equationToShow;
    }

    public void setEquationToShow(String equationToShow) {
        this.equationToShow = equationToShow;
    }

    public String getStandardCurve() {
        return standardCurve;
    }

    public void setStandardCurve(String standardCurve) {
        this.standardCurve = standardCurve;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDatasetId(Integer datasetId) {
        this.datasetId = datasetId;
    }

    /**
     * Returns the stored array itself, not a copy, so edits made through the returned array change
     * this dataset's results.
     */
    public DatasetResult[] getDatasetResults() {
        return datasetResults;
    }

    public void setDatasetResults(DatasetResult[] datasetResults) {
        this.datasetResults = datasetResults;
    }

    /**
     * Stays null until setDatasetResults or the eleven-argument constructor supplies an array, so
     * code iterating it has to allow for null.
     */
    private DatasetResult[] datasetResults;

    /**
     * Leaves every field null and selected false; everything is populated through the setters.
     */
    public Dataset() {

    }

    /**
     * Fills everything except measurementTypeName, equationName and datasetResults, which stay
     * null. Here selected is a Boolean and is unboxed into the primitive field, so passing null
     * throws a NullPointerException.
     */
    public Dataset(Integer datasetId, String datasetName, Integer measurementTypeID, Boolean selected, Double setValue, String unit, String deviceType, String equation, String equationToShow, String standardCurve) {
        this.datasetId = datasetId;
        this.datasetName = datasetName;
        this.measurementTypeID = measurementTypeID;
        this.selected = selected;
        this.setValue = setValue;
        this.unit = unit;
        this.deviceType = deviceType;
        this.equation = equation;
        this.equationToShow = equationToShow;
        this.standardCurve = standardCurve;

    }

    /**
     * Same as the ten-argument form, but it takes a primitive boolean and also stores the results
     * array by reference; measurementTypeName and equationName are still left null.
     */
    public Dataset(Integer datasetId, String datasetName, Integer measurementTypeID, boolean selected, Double setValue, String unit, String deviceType, String equation, String equationToShow, String standardCurve, DatasetResult[] datasetResults) {
        this.datasetId = datasetId;
        this.datasetName = datasetName;
        this.measurementTypeID = measurementTypeID;
        this.selected = selected;
        this.setValue = setValue;
        this.unit = unit;
        this.datasetResults = datasetResults;
        this.deviceType = deviceType;
        this.equation = equation;
        this.equationToShow = equationToShow;
        this.standardCurve = standardCurve;

    }

    /**
     * Sets only id and name; all measurement, equation and result fields keep their defaults of
     * null or false.
     */
    public Dataset(Integer datasetId, String datasetName) {
        this.datasetId = datasetId;
        this.datasetName = datasetName;
    }


    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }


    public Integer getDatasetId() {
        return datasetId;
    }


    public String getDatasetName() {
        return datasetName;
    }

    public void setDatasetName(String datasetName) {
        this.datasetName = datasetName;
    }

    public Integer getMeasurementTypeID() {
        return measurementTypeID;
    }

    public void setMeasurementTypeID(Integer measurementTypeID) {
        this.measurementTypeID = measurementTypeID;
    }

    public String getMeasurementTypeName() {
        return measurementTypeName;
    }

    public void setMeasurementTypeName(String measurementTypeName) {
        this.measurementTypeName = measurementTypeName;
    }

    public Double getSetValue() {
        return setValue;
    }

    public void setSetValue(Double setValue) {
        this.setValue = setValue;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getEquationName() {
        return equationName;
    }

    public void setEquationName(String equationName) {
        this.equationName = equationName;
    }


}
