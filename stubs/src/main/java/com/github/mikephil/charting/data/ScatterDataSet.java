// Stand-in for MPAndroidChart's ScatterDataSet (library not served here): entries drawn as single shapes.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.charts.ScatterChart;

import java.util.List;

/**
 * Keeps the shape as a plain value, whereas MPAndroidChart's setScatterShape turns it into a shape
 * renderer.
 */
public class ScatterDataSet extends DataSet {
    private float scatterShapeSize = 15f;
    private ScatterChart.ScatterShape scatterShape = ScatterChart.ScatterShape.SQUARE;

    public ScatterDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public float getScatterShapeSize() {
        return scatterShapeSize;
    }

    public void setScatterShapeSize(float scatterShapeSize) {
        this.scatterShapeSize = scatterShapeSize;
    }

    public ScatterChart.ScatterShape getScatterShape() {
        return scatterShape;
    }

    public void setScatterShape(ScatterChart.ScatterShape scatterShape) {
        this.scatterShape = scatterShape;
    }
}
