/*
 * Holder pairing a graph id and a measurement count with the DatasetResult list to plot and two
 * axis ids; every value comes from the single constructor, and there are no setters.
 */
package com.elrotia.noellay.photopette.model;

import java.util.ArrayList;

public class GraphData {
    private int id;

    private int measurementCount;
    /**
     * The constructor always replaces this initializer, so the list is whatever the caller passed,
     * null included, and it stays shared with that caller.
     */
    private ArrayList<DatasetResult> datasetResultArrayList = new ArrayList<>();
    private int xAxisId;
    private int yAxisId;

    public GraphData(int id, int measurementCount, ArrayList<DatasetResult> datasetResultArrayList, int xAxisId, int yAxisId) {
        this.id = id;
        this.measurementCount = measurementCount;
        this.datasetResultArrayList = datasetResultArrayList;
        this.xAxisId = xAxisId;
        this.yAxisId = yAxisId;
    }

    public int getId() {
        return id;
    }

    public int getMeasurementCount() {
        return measurementCount;
    }

    public ArrayList<DatasetResult> getDatasetResultArrayList() {
        return datasetResultArrayList;
    }

    public int getxAxisId() {
        return xAxisId;
    }

    public int getyAxisId() {
        return yAxisId;
    }

}
