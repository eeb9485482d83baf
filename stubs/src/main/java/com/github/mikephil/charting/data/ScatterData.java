// Stand-in for MPAndroidChart's ScatterData (library not served here): the scatter data sets of a chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class ScatterData {
    private final List<ScatterDataSet> dataSets = new ArrayList<>();

    public List<ScatterDataSet> getDataSets() {
        return dataSets;
    }

    public void addDataSet(ScatterDataSet dataSet) {
        dataSets.add(dataSet);
    }
}
