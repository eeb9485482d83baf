// Stand-in for MPAndroidChart's ScatterChart (library not served here): only its shapes are used, by the
// scatter data sets that a CombinedChart draws.
package com.github.mikephil.charting.charts;

public class ScatterChart {
    public enum ScatterShape { CIRCLE, SQUARE }

    private ScatterChart() {
    }
}
