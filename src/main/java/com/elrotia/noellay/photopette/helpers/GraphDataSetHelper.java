/*
 * Turns measurement results into MPAndroidChart data for scatter plots and trend lines, looking up
 * colors through the stored Context. Each generateScatterData overload builds one or more
 * ScatterDataSets and records the first and last x value of what it plotted in minXValue and
 * maxXValue, which the getters expose afterwards, so the getters are read only after a generate
 * call. The wavelength-based overloads feed twelve shared entry lists, three wavelengths by four
 * axis combinations, through the addEntriesForWavelength methods and then pick one list per
 * wavelength with the chooseEntriesArrayList methods. These lists and timeDifference persist
 * across calls on the same instance, so points keep accumulating between calls.
 */
package com.elrotia.noellay.photopette.helpers;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.model.DatasetResult;
import com.elrotia.noellay.photopette.model.GraphData;
import com.elrotia.noellay.photopette.model.MeasurementTypeData;
import com.elrotia.noellay.photopette.util.Logs;
import com.elrotia.noellay.photopette.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class prepares and processes the data set to be plotted in the graph.
 */
public class GraphDataSetHelper {
    /**
     * Used only to resolve color resources through ContextCompat.getColor for every data set built
     * here.
     */
    private Context context;
    /**
     * Running x position on the time axis; the GraphData overload adds to it on each qualifying
     * call and never resets it, while the id-based overload sets it back to 0 and rebuilds it from
     * the whole result list.
     */
    private float timeDifference = 0;

    /**
     * Its size sets how many wavelengths are plotted and its values become the legend labels, such
     * as 393 becoming "393 nm"; it stays empty with the one-argument constructor.
     */
    private ArrayList<Integer> selectedWavelengthArrayList = new ArrayList<>();
    /**
     * Written by every generateScatterData overload from the first and last entry of the plotted
     * list, so they equal the true extremes only when that list is in ascending x order; both are
     * 0 until the first such call.
     */
    private float minXValue = 0, maxXValue = 0;

    /**
     * Enough for the trend line methods and the overloads that take their data as arguments; the
     * wavelength-based overloads need the three-argument constructor, because with an empty
     * wavelength list they build no data set and then fail on entries.get(0) with an
     * IndexOutOfBoundsException.
     */
    public GraphDataSetHelper(Context context) {
        this.context = context;
    }

    /**
     * When it contains 4001 the wavelength-based overloads plot only the first selected
     * wavelength, however many are selected.
     */
    List<Integer> deviceType = new ArrayList<>();
    /**
     * Both lists are kept as given rather than copied, so later changes to them by the caller show
     * up here.
     */
    public GraphDataSetHelper(Context context, ArrayList<Integer> selectedWavelengthArrayList, List<Integer> deviceType) {
        this.context = context;
        this.selectedWavelengthArrayList = selectedWavelengthArrayList;
        this.deviceType = deviceType;
    }

    /**
     * Entry store for the first wavelength; the suffix after the underscore marks the axis pair, 1
     * is result count against absorbance, 2 result count against transmittance, 3 elapsed time
     * against absorbance and 4 elapsed time against transmittance, and the 2_ and 3_ lists repeat
     * this for the second and third wavelength. Nothing in this class clears them, so every add
     * call appends to what earlier calls stored.
     */
    private final ArrayList<Entry> entriesArrayList1_1 = new ArrayList<>();
    private final ArrayList<Entry> entriesArrayList1_2 = new ArrayList<>();
    private final ArrayList<Entry> entriesArrayList1_3 = new ArrayList<>();
    private final ArrayList<Entry> entriesArrayList1_4 = new ArrayList<>();
    private final ArrayList<Entry> entriesArrayList2_1 = new ArrayList<>();
    private final ArrayList<Entry> entriesArrayList2_2 = new ArrayList<>();
    private final ArrayList<Entry> entriesArrayList2_3 = new ArrayList<>();
    private final ArrayList<Entry> entriesArrayList2_4 = new ArrayList<>();
    private final ArrayList<Entry> entriesArrayList3_1 = new ArrayList<>();
    private final ArrayList<Entry> entriesArrayList3_2 = new ArrayList<>();
    private final ArrayList<Entry> entriesArrayList3_3 = new ArrayList<>();
    private final ArrayList<Entry> entriesArrayList3_4 = new ArrayList<>();

    /**
     * This method is used to plot a linear trendline.
     * @param dataForLinearTrendLine this is the array that contains the data needed for a linear trendline.
     *                               Index 0 -> x-value of the first point
     *                               Index 1 -> x-value of the second point
     *                               Index 2 -> y-value of the first point
     *                               Index 3 -> y-value of the second point
     * @return the LineData that can be set to be plotted in the graph where "x = dataForLinearTrendLine[n]",
     * "n" is just an indexing; and "y = dataForLinearTrendLine[n+2]", "n" is just an indexing.
     */
    public LineData generateLinearLineData(double[] dataForLinearTrendLine) {
        LineData d = new LineData();

        ArrayList<Entry> entries = new ArrayList<>();
        // The x values sit at indexes 0 and 1 and the y values at 2 and 3, so the array needs at
        // least four elements; for {0, 10, 0.1, 0.9} the segment runs from (0, 0.1) to (10, 0.9).
        entries.add(new Entry((float)dataForLinearTrendLine[0] , (float)dataForLinearTrendLine[2]));
        entries.add(new Entry((float)dataForLinearTrendLine[1] , (float)dataForLinearTrendLine[3]));
        Logs.showInfoLog("json", entries);

        // Width 1 and the colorPrimaryDark styling come from the two-argument generateLineDataSet.
        d.addDataSet(generateLineDataSet(entries, 1));
        return d;
    }

    /**
     * This method is used to plot a quadratic trendline.
     * @param dataForQuadraticTrendLine this is the list that contains the data needed for a quadratic trendline.
     *                               Index 0 -> ArrayList for X-values
     *                               Index 1 -> ArrayList for Y-values
     * @return the LineData that can be set to be plotted in the graph.
     */
    public LineData generateQuadraticLineData(List<ArrayList<Double>> dataForQuadraticTrendLine) {
        LineData d = new LineData();

        ArrayList<Entry> entries = new ArrayList<>();
        // The loop length comes from the x list, so the y list at index 1 must be at least as
        // long; extra y values are ignored.
        for (int i = 0; i < dataForQuadraticTrendLine.get(0).size(); i++)
            entries.add(new Entry((float)dataForQuadraticTrendLine.get(0).get(i).doubleValue(), (float)dataForQuadraticTrendLine.get(1).get(i).doubleValue()));
        // Drawn twice as thick as the linear trend line, with the same colorPrimaryDark styling.
        d.addDataSet(generateLineDataSet(entries, 2));
        return d;
    }

    /**
     * Builds the 570 nm and 850 nm trend lines in one LineData; each argument holds x values at
     * index 0 and y values at index 1, as in the single-series overload.
     */
    public LineData generateQuadraticLineData(List<ArrayList<Double>> dataForQuadraticTrendLine570, List<ArrayList<Double>> dataForQuadraticTrendLine850) {
        LineData d = new LineData();

        ArrayList<Entry> entries570 = new ArrayList<>();
        ArrayList<Entry> entries850 = new ArrayList<>();
        // Both series are walked with the index range of the 570 nm x list, so the 850 nm lists
        // must be at least that long and any extra points in them are dropped.
        for (int i = 0; i < dataForQuadraticTrendLine570.get(0).size(); i++) {
            entries570.add(new Entry((float)dataForQuadraticTrendLine570.get(0).get(i).doubleValue(), (float)dataForQuadraticTrendLine570.get(1).get(i).doubleValue()));
            entries850.add(new Entry((float)dataForQuadraticTrendLine850.get(0).get(i).doubleValue(), (float)dataForQuadraticTrendLine850.get(1).get(i).doubleValue()));
        }
        // Type 1 gives the 570 nm line colorPrimary and any other type gives colorAccent; width,
        // curve mode and axis are shared.
        d.addDataSet(generateLineDataSet(entries570, 2, 1, "Trendline (570nm)"));
        d.addDataSet(generateLineDataSet(entries850, 2, 2, "Trendline (850nm)"));

        return d;
    }

    /**
     * Plots concentration against a single reading, splitting points into a colorAccent circle
     * series for selected results and a gray square series for unselected ones; the deviceType
     * argument here is used instead of the field of the same name.
     */
    public ScatterData generateScatterData(ArrayList<DatasetResult> selectedDatasetResultArrayList, ArrayList<DatasetResult> unSelectedDatasetResultArrayList, ArrayList<Integer> deviceType) {
        ScatterData d = new ScatterData();
        ArrayList<Entry> entries = new ArrayList<>();
        ArrayList<Entry> unselectedEntries = new ArrayList<>();
        for (int i = 0; i < selectedDatasetResultArrayList.size(); i++) {
            // With 3001 or 4001 in deviceType the y value is the transmittance of the first
            // wavelength result, otherwise its absorbance; i is kept as the entry's data, indexing
            // into selectedDatasetResultArrayList.
            if (deviceType.contains(3001) || deviceType.contains(4001)) {
                entries.add(new Entry(
                        selectedDatasetResultArrayList.get(i).getConcentration().floatValue(),
                        selectedDatasetResultArrayList.get(i).getWavelengthResults()[0].getTransmittance().floatValue(), i));
            } else {
                entries.add(new Entry(
                        selectedDatasetResultArrayList.get(i).getConcentration().floatValue(),
                        selectedDatasetResultArrayList.get(i).getWavelengthResults()[0].getAbsorbance().floatValue(), i));
            }
        }
        d.addDataSet(generateScatterDataset(entries, ContextCompat.getColor(context, R.color.colorAccent), ScatterChart.ScatterShape.CIRCLE, "Selected Data Points"));
        // Unselected points get their own index numbering from 0, so an entry's stored index only
        // identifies a result together with the data set it belongs to.
        for (int i = 0; i < unSelectedDatasetResultArrayList.size(); i++) {
            if (deviceType.contains(3001) || deviceType.contains(4001)) {
                unselectedEntries.add(new Entry(
                        unSelectedDatasetResultArrayList.get(i).getConcentration().floatValue(),
                        unSelectedDatasetResultArrayList.get(i).getWavelengthResults()[0].getTransmittance().floatValue(), i));
            } else {
                unselectedEntries.add(new Entry(
                        unSelectedDatasetResultArrayList.get(i).getConcentration().floatValue(),
                        unSelectedDatasetResultArrayList.get(i).getWavelengthResults()[0].getAbsorbance().floatValue(), i));
            }
        }
        d.addDataSet(generateScatterDataset(unselectedEntries, ContextCompat.getColor(context, R.color.gray), ScatterChart.ScatterShape.SQUARE, "Unselected Data Points"));

        // To identify the min X-value and max X-value of the plotted data
        if (unselectedEntries.size() == 0) {
            minXValue = entries.get(0).getX();
            maxXValue = entries.get(entries.size() - 1).getX();
        } else {
            // Compares only the first and last entry of each list, so both lists are taken to be
            // sorted by concentration; for selected x 1 to 5 and unselected x 0.5 to 4 the range
            // becomes 0.5 to 5.
            minXValue = (entries.get(0).getX() < unselectedEntries.get(0).getX()) ? entries.get(0).getX() : unselectedEntries.get(0).getX();
            maxXValue = (entries.get(entries.size() - 1).getX() > unselectedEntries.get(unselectedEntries.size() - 1).getX()) ? entries.get(entries.size() - 1).getX() : unselectedEntries.get(unselectedEntries.size() - 1).getX();
        }
        return d;
    }

    public ScatterData generateScatterData(ArrayList<MeasurementTypeData> measurementTypeDataArrayList) {
        ScatterData d = new ScatterData();
        ArrayList<Entry> entries = new ArrayList<>();
        // Every point uses absorbance as y and its list index as data, whatever the device type.
        for (int i = 0; i < measurementTypeDataArrayList.size(); i++) {
            entries.add(new Entry(
                    (float)measurementTypeDataArrayList.get(i).getConcentration(),
                    (float)measurementTypeDataArrayList.get(i).getAbsorbance(), i));
        }
        d.addDataSet(generateScatterDataset(entries, ContextCompat.getColor(context, R.color.colorAccent), ScatterChart.ScatterShape.CIRCLE, "Data Points"));

        // To identify the min X-value and max X-value of the plotted data
        minXValue = entries.get(0).getX();
        // minXValue is set just before this from entries.get(0), so an empty list throws
        // IndexOutOfBoundsException, and the pair equals the true range only when the points are
        // in ascending concentration.
        maxXValue = entries.get(entries.size() - 1).getX();

        return d;
    }

    /**
     * Plots the 570 nm and 850 nm readings against the same ntu x values, one circle series each.
     */
    public ScatterData generateScatterData(ArrayList<Double> abs570, ArrayList<Double> abs850, Double[] ntu) {
        int[] colorIds = new int[] {R.color.colorPrimary, R.color.colorAccent, R.color.orange};
        ScatterData d = new ScatterData();
        ArrayList<Entry> entries570 = new ArrayList<>();
        ArrayList<Entry> entries850 = new ArrayList<>();
        // The loop runs over abs570, so abs850 and ntu need at least as many elements; ntu[i] is
        // unboxed, so a null element throws NullPointerException.
        for (int i = 0; i < abs570.size(); i++) {
            entries570.add(new Entry((float)ntu[i].doubleValue(), (float)abs570.get(i).doubleValue(), i));
            entries850.add(new Entry((float)ntu[i].doubleValue(), (float)abs850.get(i).doubleValue(), i));
        }
        // colorPrimary goes to 570 nm and colorAccent to 850 nm.
        d.addDataSet(generateScatterDataset(entries570, ContextCompat.getColor(context, colorIds[0]), ScatterChart.ScatterShape.CIRCLE, "570 nm"));
        d.addDataSet(generateScatterDataset(entries850, ContextCompat.getColor(context, colorIds[1]), ScatterChart.ScatterShape.CIRCLE, "850 nm"));

        // To identify the min X-value and max X-value of the plotted data
        minXValue = entries570.get(0).getX();
        // Only the 570 nm series sets the range, which covers both because they share the x values
        // from ntu; ntu must be in ascending order for these to be the true extremes.
        maxXValue = entries570.get(entries570.size() - 1).getX();

        return d;
    }

    /**
     * General single-series overload pairing x[i] with y.get(i); the legend label is fixed at "393
     * nm" whatever the data.
     */
    public ScatterData generateScatterData(ArrayList<Double> y, Double[] x) {
        ScatterData d = new ScatterData();
        ArrayList<Entry> entries = new ArrayList<>();
        // Loop length comes from y, so x must be at least as long.
        for (int i = 0; i < y.size(); i++) {
            entries.add(new Entry((float)x[i].doubleValue(), (float)y.get(i).doubleValue(), i));
        }
        d.addDataSet(generateScatterDataset(entries, ContextCompat.getColor(context, R.color.colorAccent), ScatterChart.ScatterShape.CIRCLE, "393 nm"));

        // To identify the min X-value and max X-value of the plotted data
        minXValue = entries.get(0).getX();
        // As in the other overloads, the range is read from the first and last point of a
        // non-empty, x-sorted list.
        maxXValue = entries.get(entries.size() - 1).getX();

        return d;
    }

    /**
     * This method is used to plot the chart for the given graph data.
     * @param graphData an entity that stores necessary information for generating the chart.
     * @return the ScatterData that can be set to be plotted in the graph.
     */
    public ScatterData generateScatterData(GraphData graphData) {
        // One color per wavelength position, so at most three selected wavelengths can be drawn; a
        // fourth would index past this array.
        int[] colorIds = new int[] {R.color.colorAccent, R.color.colorPrimary, R.color.orange};
        ScatterData d = new ScatterData();

        // Accumulate the time difference between the first two loaded data results
        if (graphData.getId() == 1) {
            // The first reading (measurement count 0) stays at the current timeDifference, which
            // starts at 0; later calls add the gap Utils.getTimeDifference gives for results 1 and
            // 0, so the result list then needs at least two elements. If each call adds 5, points
            // land at x = 0, 5, 10.
            if (graphData.getMeasurementCount() != 0)
                timeDifference += (float)Utils.getTimeDifference(graphData.getDatasetResultArrayList().get(1).getDataTime(), graphData.getDatasetResultArrayList().get(0).getDataTime());
        }

        // Identify how many types of data (i.e. data of 393nm) need to be collected of each single data loaded
        int dataTypeCount = selectedWavelengthArrayList.size();
        // A 4001 device plots only its first wavelength even when more are selected.
        if (deviceType.contains(4001)) dataTypeCount = 1;

        ArrayList<Entry> entries = new ArrayList<>();
        Logs.showInfoLog("Time", selectedWavelengthArrayList + " . ");

        // Each pass appends this call's point for wavelength j (for id 1) and adds that
        // wavelength's whole accumulated list as a data set, so the chart shows every point
        // gathered over earlier calls.
        for (int j = 0; j < dataTypeCount; j++) {
            entries = getEntries(j, timeDifference, graphData);
            d.addDataSet(generateScatterDataset(entries, ContextCompat.getColor(context, colorIds[j]), ScatterChart.ScatterShape.CIRCLE, String.valueOf(selectedWavelengthArrayList.get(j)) + " nm"));
        }

        // To identify the min X-value and max X-value of the plotted data
        minXValue = entries.get(0).getX();
        // entries holds the last wavelength's list, so only it sets the range; on the time axis
        // its first point is the oldest reading and its last the newest, and an empty list makes
        // get(0) throw IndexOutOfBoundsException.
        maxXValue = entries.get(entries.size() - 1).getX();

        return d;
    }

    /**
     * Rebuilds whole series from a list of results in one call, instead of one point per call as
     * the GraphData overload does; the twelve lists are appended to, not replaced.
     */
    public ScatterData generateScatterData(int id, ArrayList<DatasetResult> datasetResultArrayList, int xAxisId, int yAxisId) {
        int[] colorIds = new int[] {R.color.colorAccent, R.color.colorPrimary, R.color.orange};
        ScatterData d = new ScatterData();

        // Elapsed time is recomputed from the start of datasetResultArrayList, so the first result
        // sits at x = 0.
        timeDifference = 0;

        // Identify how many types of data (i.e. data of 393nm) need to be collected of each single data loaded
        int dataTypeCount = selectedWavelengthArrayList.size();
        if (deviceType.contains(4001)) dataTypeCount = 1;

        // Each result after the first adds the gap to its predecessor; if Utils.getTimeDifference
        // yields 2 and then 3 for three results, their time-axis x values are 0, 2 and 5.
        for (int i = 0; i < datasetResultArrayList.size(); i++) {
            if (i != 0) {
                timeDifference +=  (float) Utils.getTimeDifference(datasetResultArrayList.get(i - 1).getDataTime(), datasetResultArrayList.get(i).getDataTime());
            }
            Logs.showInfoLog("Time", timeDifference);
            for (int j = 0; j < dataTypeCount; j++) {
                // Points are stored only for id 1 and only where the wavelength result has an
                // absorbance; the add methods then also read transmittance, so it must be non-null
                // there too, and each result must hold at least dataTypeCount wavelength results.
                if (id == 1 && datasetResultArrayList.get(i).getWavelengthResults()[j].getAbsorbance() != null) {
                    // Only wavelength positions 0 to 2 have lists; higher positions store nothing.
                    switch (j) {
                        case 0:
                            addEntriesForWavelength1(i, j, timeDifference, datasetResultArrayList);
                            break;
                        case 1:
                            addEntriesForWavelength2(i, j, timeDifference, datasetResultArrayList);
                            break;
                        case 2:
                            addEntriesForWavelength3(i, j, timeDifference, datasetResultArrayList);
                            break;
                    }
                }
            }
        }

        ArrayList<Entry> entries = new ArrayList<>();
        // Picks one of the four stored lists per wavelength by the axis ids; positions above 2 add
        // no data set.
        for (int j = 0; j < dataTypeCount; j++) {
            switch (j) {
                case 0:
                    entries = chooseEntriesArrayListForWavelength1(xAxisId, yAxisId);
                    d.addDataSet(generateScatterDataset(entries, ContextCompat.getColor(context, colorIds[j]), ScatterChart.ScatterShape.CIRCLE, String.valueOf(selectedWavelengthArrayList.get(j)) + " nm"));
                    break;
                case 1:
                    entries = chooseEntriesArrayListForWavelength2(xAxisId, yAxisId);
                    d.addDataSet(generateScatterDataset(entries, ContextCompat.getColor(context, colorIds[j]), ScatterChart.ScatterShape.CIRCLE, String.valueOf(selectedWavelengthArrayList.get(j)) + " nm"));
                    break;
                case 2:
                    entries = chooseEntriesArrayListForWavelength3(xAxisId, yAxisId);
                    d.addDataSet(generateScatterDataset(entries, ContextCompat.getColor(context, colorIds[j]), ScatterChart.ScatterShape.CIRCLE, String.valueOf(selectedWavelengthArrayList.get(j)) + " nm"));
                    break;
            }
        }

        // To identify the min X-value and max X-value of the plotted data
        minXValue = entries.get(0).getX();
        // entries is the last wavelength's list, so it sets the range; with an empty
        // selectedWavelengthArrayList or no stored points it is empty and get(0) throws.
        maxXValue = entries.get(entries.size() - 1).getX();

        return d;
    }

    /**
     * Style for the single trend lines: colorPrimaryDark for line, circles and fill, radius 1
     * circles, smooth cubic curve, no value labels, plotted against the left axis.
     */
    private LineDataSet generateLineDataSet(ArrayList<Entry> entries, int lineWidth) {
        LineDataSet set = new LineDataSet(entries, "Trend Line");
        set.setColor(ContextCompat.getColor(context,R.color.colorPrimaryDark));
        set.setLineWidth(lineWidth);
        set.setCircleColor(ContextCompat.getColor(context,R.color.colorPrimaryDark));
        set.setCircleRadius(1f);
        set.setFillColor(ContextCompat.getColor(context,R.color.colorPrimaryDark));
        set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set.setDrawValues(false);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        return set;
    }

    /**
     * Variant for the paired 570/850 nm trend lines, where the caller supplies the legend title
     * and picks the color through type.
     */
    private LineDataSet generateLineDataSet(ArrayList<Entry> entries, int lineWidth, int type, String title) {
        LineDataSet set = new LineDataSet(entries, title);
        set.setLineWidth(lineWidth);
        set.setCircleRadius(1f);
        set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set.setDrawValues(false);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        if (type == 1) {
            set.setColor(ContextCompat.getColor(context,R.color.colorPrimary));
            set.setCircleColor(ContextCompat.getColor(context,R.color.colorPrimary));
            set.setFillColor(ContextCompat.getColor(context,R.color.colorPrimary));
        } else {
            set.setColor(ContextCompat.getColor(context,R.color.colorAccent));
            set.setCircleColor(ContextCompat.getColor(context,R.color.colorAccent));
            set.setFillColor(ContextCompat.getColor(context,R.color.colorAccent));
        }
        return set;
    }

    /**
     * Shared styling for every scatter series: fixed shape size 25, no value text, and the
     * caller's color, shape and legend title.
     */
    private ScatterDataSet generateScatterDataset(ArrayList<Entry> entries, int color, ScatterChart.ScatterShape scatterShape, String title) {
        ScatterDataSet set = new ScatterDataSet(entries, title);
        set.setColor(color);
        set.setScatterShapeSize(25f);
        set.setScatterShape(scatterShape);
        set.setDrawValues(false);
        return set;
    }

    /*
    ==========================================
      METHODS FOR GENERATING SCATTER DATA SET
    ==========================================
     */

    private ArrayList<Entry> getEntries(int j, float timeDifference, GraphData graphData) {
        // For wavelength position j, appends the current GraphData point when its id is 1 and then
        // returns the list for the graph's x and y axis ids; j outside 0 to 2 leaves entries null
        // and the method returns null.
        ArrayList<Entry> entries = null;
        switch (j) {
            case 0:
                if (graphData.getId() == 1) addEntriesForWavelength1(j, timeDifference, graphData);
                entries = chooseEntriesArrayListForWavelength1(graphData.getxAxisId(), graphData.getyAxisId());
                break;
            case 1:
                if (graphData.getId() == 1) addEntriesForWavelength2(j, timeDifference, graphData);
                entries = chooseEntriesArrayListForWavelength2(graphData.getxAxisId(), graphData.getyAxisId());
                break;
            case 2:
                if (graphData.getId() == 1) addEntriesForWavelength3(j, timeDifference, graphData);
                entries = chooseEntriesArrayListForWavelength3(graphData.getxAxisId(), graphData.getyAxisId());
                break;
        }
        return entries;
    }

    // j is the index of the data result, i the index of the wavelength
    private void addEntriesForWavelength1(int j, int i, float timeDifference, ArrayList<DatasetResult> datasetResultArrayList) {
        // All four stores get the same reading: x is the result index plus one for the count-based
        // lists and the passed timeDifference for the time-based ones, y is absorbance or
        // transmittance, and the entry data is the last index of the result list, for 4 results
        // always 3.
        entriesArrayList1_1.add(new Entry(j + 1f ,
                (float) datasetResultArrayList.get(j).getWavelengthResults()[i].getAbsorbance().doubleValue(),
                datasetResultArrayList.size() - 1));
        entriesArrayList1_2.add(new Entry(j + 1f ,
                (float) datasetResultArrayList.get(j).getWavelengthResults()[i].getTransmittance().doubleValue(),
                datasetResultArrayList.size() - 1));
        entriesArrayList1_3.add(new Entry(timeDifference ,
                (float) datasetResultArrayList.get(j).getWavelengthResults()[i].getAbsorbance().doubleValue(),
                datasetResultArrayList.size() - 1));
        entriesArrayList1_4.add(new Entry(timeDifference ,
                (float) datasetResultArrayList.get(j).getWavelengthResults()[i].getTransmittance().doubleValue(),
                datasetResultArrayList.size() - 1));
    }

    /**
     * Same as the first-wavelength method, filling the 2_ lists.
     */
    private void addEntriesForWavelength2(int j, int i, float timeDifference, ArrayList<DatasetResult> datasetResultArrayList) {
        entriesArrayList2_1.add(new Entry(j + 1f ,
                (float) datasetResultArrayList.get(j).getWavelengthResults()[i].getAbsorbance().doubleValue(),
                datasetResultArrayList.size() - 1));
        entriesArrayList2_2.add(new Entry(j + 1f ,
                (float) datasetResultArrayList.get(j).getWavelengthResults()[i].getTransmittance().doubleValue(),
                datasetResultArrayList.size() - 1));
        entriesArrayList2_3.add(new Entry(timeDifference ,
                (float) datasetResultArrayList.get(j).getWavelengthResults()[i].getAbsorbance().doubleValue(),
                datasetResultArrayList.size() - 1));
        entriesArrayList2_4.add(new Entry(timeDifference ,
                (float) datasetResultArrayList.get(j).getWavelengthResults()[i].getTransmittance().doubleValue(),
                datasetResultArrayList.size() - 1));
    }

    /**
     * Same again for the third wavelength's 3_ lists.
     */
    private void addEntriesForWavelength3(int j, int i, float timeDifference, ArrayList<DatasetResult> datasetResultArrayList) {
        entriesArrayList3_1.add(new Entry(j + 1f ,
                (float) datasetResultArrayList.get(j).getWavelengthResults()[i].getAbsorbance().doubleValue(),
                datasetResultArrayList.size() - 1));
        entriesArrayList3_2.add(new Entry(j + 1f ,
                (float) datasetResultArrayList.get(j).getWavelengthResults()[i].getTransmittance().doubleValue(),
                datasetResultArrayList.size() - 1));
        entriesArrayList3_3.add(new Entry(timeDifference ,
                (float) datasetResultArrayList.get(j).getWavelengthResults()[i].getAbsorbance().doubleValue(),
                datasetResultArrayList.size() - 1));
        entriesArrayList3_4.add(new Entry(timeDifference ,
                (float) datasetResultArrayList.get(j).getWavelengthResults()[i].getTransmittance().doubleValue(),
                datasetResultArrayList.size() - 1));
    }

    /**
     * GraphData variant: always reads result 0 of the graph's list and places it at measurement
     * count plus one on the count axis, so measurement count 2 gives x = 3; j here is the
     * wavelength index.
     */
    private void addEntriesForWavelength1(int j, float timeDifference, GraphData graphData) {
        entriesArrayList1_1.add(new Entry(graphData.getMeasurementCount() + 1f ,
                (float) graphData.getDatasetResultArrayList().get(0).getWavelengthResults()[j].getAbsorbance().doubleValue(),
                graphData.getDatasetResultArrayList().size() - 1));
        entriesArrayList1_2.add(new Entry(graphData.getMeasurementCount() + 1f ,
                (float) graphData.getDatasetResultArrayList().get(0).getWavelengthResults()[j].getTransmittance().doubleValue(),
                graphData.getDatasetResultArrayList().size() - 1));
        entriesArrayList1_3.add(new Entry(timeDifference ,
                (float) graphData.getDatasetResultArrayList().get(0).getWavelengthResults()[j].getAbsorbance().doubleValue(),
                graphData.getDatasetResultArrayList().size() - 1));
        entriesArrayList1_4.add(new Entry(timeDifference ,
                (float) graphData.getDatasetResultArrayList().get(0).getWavelengthResults()[j].getTransmittance().doubleValue(),
                graphData.getDatasetResultArrayList().size() - 1));
    }

    /**
     * Second-wavelength copy of the GraphData variant, filling the 2_ lists.
     */
    private void addEntriesForWavelength2(int j, float timeDifference, GraphData graphData) {
        entriesArrayList2_1.add(new Entry(graphData.getMeasurementCount() + 1f ,
                (float) graphData.getDatasetResultArrayList().get(0).getWavelengthResults()[j].getAbsorbance().doubleValue(),
                graphData.getDatasetResultArrayList().size() - 1));
        entriesArrayList2_2.add(new Entry(graphData.getMeasurementCount() + 1f ,
                (float) graphData.getDatasetResultArrayList().get(0).getWavelengthResults()[j].getTransmittance().doubleValue(),
                graphData.getDatasetResultArrayList().size() - 1));
        entriesArrayList2_3.add(new Entry(timeDifference ,
                (float) graphData.getDatasetResultArrayList().get(0).getWavelengthResults()[j].getAbsorbance().doubleValue(),
                graphData.getDatasetResultArrayList().size() - 1));
        entriesArrayList2_4.add(new Entry(timeDifference ,
                (float) graphData.getDatasetResultArrayList().get(0).getWavelengthResults()[j].getTransmittance().doubleValue(),
                graphData.getDatasetResultArrayList().size() - 1));
    }

    /**
     * Third-wavelength copy, filling the 3_ lists.
     */
    private void addEntriesForWavelength3(int j, float timeDifference, GraphData graphData) {
        entriesArrayList3_1.add(new Entry(graphData.getMeasurementCount() + 1f ,
                (float) graphData.getDatasetResultArrayList().get(0).getWavelengthResults()[j].getAbsorbance().doubleValue(),
                graphData.getDatasetResultArrayList().size() - 1));
        entriesArrayList3_2.add(new Entry(graphData.getMeasurementCount() + 1f ,
                (float) graphData.getDatasetResultArrayList().get(0).getWavelengthResults()[j].getTransmittance().doubleValue(),
                graphData.getDatasetResultArrayList().size() - 1));
        entriesArrayList3_3.add(new Entry(timeDifference ,
                (float) graphData.getDatasetResultArrayList().get(0).getWavelengthResults()[j].getAbsorbance().doubleValue(),
                graphData.getDatasetResultArrayList().size() - 1));
        entriesArrayList3_4.add(new Entry(timeDifference ,
                (float) graphData.getDatasetResultArrayList().get(0).getWavelengthResults()[j].getTransmittance().doubleValue(),
                graphData.getDatasetResultArrayList().size() - 1));
    }

    /**
     * xAxisId 0 picks the result-count lists and 1 the time lists; yAxisId 0 picks absorbance and
     * 1 transmittance. The field itself is returned, not a copy, and any other id pair returns
     * null.
     */
    private ArrayList<Entry> chooseEntriesArrayListForWavelength1(int xAxisId, int yAxisId) {
        switch (xAxisId) {
            case 0:
                switch (yAxisId) {
                    case 0:
                        return entriesArrayList1_1;
                    case 1:
                        return entriesArrayList1_2;
                }
                break;
            case 1:
                switch (yAxisId) {
                    case 0:
                        return entriesArrayList1_3;
                    case 1:
                        return entriesArrayList1_4;
                }
                break;
        }
        return null;
    }

    /**
     * Same mapping over the second wavelength's lists.
     */
    private ArrayList<Entry> chooseEntriesArrayListForWavelength2(int xAxisId, int yAxisId) {
        switch (xAxisId) {
            case 0:
                switch (yAxisId) {
                    case 0:
                        return entriesArrayList2_1;
                    case 1:
                        return entriesArrayList2_2;
                }
                break;
            case 1:
                switch (yAxisId) {
                    case 0:
                        return entriesArrayList2_3;
                    case 1:
                        return entriesArrayList2_4;
                }
                break;
        }
        return null;
    }

    /**
     * Same mapping over the third wavelength's lists.
     */
    private ArrayList<Entry> chooseEntriesArrayListForWavelength3(int xAxisId, int yAxisId) {
        switch (xAxisId) {
            case 0:
                switch (yAxisId) {
                    case 0:
                        return entriesArrayList3_1;
                    case 1:
                        return entriesArrayList3_2;
                }
                break;
            case 1:
                switch (yAxisId) {
                    case 0:
                        return entriesArrayList3_3;
                    case 1:
                        return entriesArrayList3_4;
                }
                break;
        }
        return null;
    }

    /**
     * Reflects the last generateScatterData call on this instance, or 0 before any.
     */
    public float getMinXValue() {
        return minXValue;
    }

    /**
     * Pairs with getMinXValue; both come from the same call, so read them together after
     * generating.
     */
    public float getMaxXValue() {
        return maxXValue;
    }
}
