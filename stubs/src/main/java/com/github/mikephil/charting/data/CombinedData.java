// Stand-in for MPAndroidChart's CombinedData (library not served here): the line and scatter data of one
// combined chart; setting a kind again replaces it.
package com.github.mikephil.charting.data;

public class CombinedData {
    private LineData lineData;
    private ScatterData scatterData;

    public LineData getLineData() {
        return lineData;
    }

    public void setData(LineData lineData) {
        this.lineData = lineData;
    }

    public ScatterData getScatterData() {
        return scatterData;
    }

    public void setData(ScatterData scatterData) {
        this.scatterData = scatterData;
    }

    public void clearValues() {
        lineData = null;
        scatterData = null;
    }
}
