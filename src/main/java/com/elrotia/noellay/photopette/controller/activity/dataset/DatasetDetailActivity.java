/*
 * Shows one stored dataset's results as a list and as a scatter chart, and lets the user open a
 * result's photo, edit its note, switch the graph axes and share the chart area as an image.
 * onCreate reads the dataset id from the intent extras and loads the results and the dataset
 * record through DatabaseHelper, then runs initializeId, designLayout, graphDesignLayout and
 * catchEvent in that order, because each step uses views or fields set by the one before. xAxisId
 * and yAxisId are shared by the axis pickers and setGraphData, and the device types plus the
 * measurement type decide whether the y-axis may change. A note edit comes back through
 * onComplete, which writes it to the entry at currentPosition and to the database.
 */
package com.elrotia.noellay.photopette.controller.activity.dataset;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.adapters.DatasetDetailListViewAdapter;
import com.elrotia.noellay.photopette.controller.activity.settings.LanguageActivity;
import com.elrotia.noellay.photopette.controller.dialog_fragment.EditNoteDialogFragment;
import com.elrotia.noellay.photopette.controller.dialog_fragment.PhotoDialogFragment;
import com.elrotia.noellay.photopette.helpers.CommonHelper;
import com.elrotia.noellay.photopette.helpers.DatabaseHelper;
import com.elrotia.noellay.photopette.helpers.FileHelper;
import com.elrotia.noellay.photopette.helpers.GraphDataSetHelper;
import com.elrotia.noellay.photopette.helpers.MeasurementTypeHelper;
import com.elrotia.noellay.photopette.model.Dataset;
import com.elrotia.noellay.photopette.model.DatasetResult;
import com.elrotia.noellay.photopette.model.WavelengthResult;
import com.elrotia.noellay.photopette.util.Logs;
import com.elrotia.noellay.photopette.util.Utils;
import com.elrotia.noellay.photopette.wrapper.ContextWrapper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

public class DatasetDetailActivity extends AppCompatActivity implements EditNoteDialogFragment.OnCompleteListener, OnChartValueSelectedListener {

    private final String CLASS_TAG = "DatasetDetailActivity";

    private ListView lvDatasetDetail;
    private LinearLayout llGraph, llNumberPickerXAxis, llNumberPickerYAxis, llXAxis, llYAxis;
    private NumberPicker numberPickerXAxis, numberPickerYAxis;
    private TextView tvMeasurementType, tvXAxis, tvYAxis, tvColumn3Header, tvColumn2Header, tvColumn1Header;
    private CombinedChart combinedChart;
    private RelativeLayout llContent;

    /**
     * Results of this dataset, loaded in onCreate and shared by the list adapter, the chart, and
     * the photo and note handlers; the positions they receive index into this list.
     */
    private ArrayList<DatasetResult> datasetDetailArrayList = new ArrayList<>();
    private DatasetDetailListViewAdapter datasetDetailListViewAdapter;
    private EditNoteDialogFragment editNoteDialogFragment;
    private PhotoDialogFragment photoDialogFragment;
    private DatabaseHelper databaseHelper;
    private MeasurementTypeHelper measurementTypeHelper;
    private GraphDataSetHelper graphDataSetHelper;

    /**
     * Index of the result whose note dialog is open; showNote sets it and onComplete reads it to
     * know which entry to update.
     */
    private int currentPosition;
    private int datasetID;
    private Dataset dataset;

    /**
     * These two flags let the toolbar home button close an open dialog before it finishes the
     * activity.
     */
    private boolean isNoteDialogOpen = false;
    private boolean isPhotoDialogOpen = false;
    /**
     * Wavelength names of the first result as integers; the graph menu item only shows the graph
     * while this holds fewer than 4 entries.
     */
    private ArrayList<Integer> selectedWavelengthArrayList = new ArrayList<>();
    /**
     * Indexes into the x and y label arrays built in catchEvent, passed to the graph helper;
     * yAxisId is forced to 1 for the 3001 and 4001 layouts.
     */
    private int xAxisId = 0, yAxisId = 0;
    /**
     * Device type codes parsed from the dataset's device type string in designLayout, then read by
     * the layout, picker and graph code.
     */
    private ArrayList<Integer> deviceType = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the locale chosen in LanguageActivity first, then wraps the result with
        // ViewPump, so ViewPump sees the localized context.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(newBase, LanguageActivity.newLocale)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dataset_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        setTitle(getString(R.string.measurementDetailScreenTitle));

        databaseHelper = new DatabaseHelper(this);
        measurementTypeHelper = new MeasurementTypeHelper(this);
        // getInt returns 0 when the key is absent; designLayout and graphDesignLayout read
        // dataset, so they expect these extras to be present.
        Bundle extras=getIntent().getExtras();

        if(extras!=null) {
            datasetID = extras.getInt("datasetID");
            datasetDetailArrayList = databaseHelper.getDatasetsResult(datasetID);                   // DatasetResult
            dataset = databaseHelper.getDatasetbyID(datasetID);                                     // Dataset
        }

        // Views must be bound before designLayout fills them, and designLayout must set deviceType
        // and yAxisId before graphDesignLayout builds the first chart.
        initializeId();
        designLayout();
        graphDesignLayout();
        catchEvent();
    }

    private void initializeId() {
        llContent = findViewById(R.id.llContent);
        lvDatasetDetail = findViewById(R.id.lvDatasetDetail);
        llGraph = findViewById(R.id.llGraph);
        llNumberPickerXAxis = findViewById(R.id.llxAxisPicker);
        llNumberPickerYAxis = findViewById(R.id.llyAxisPicker);
        llXAxis = findViewById(R.id.llXAxis);
        llYAxis = findViewById(R.id.llYAxis);
        tvMeasurementType = findViewById(R.id.tvMeasurementType);
        tvXAxis = findViewById(R.id.tvXAxis);
        tvYAxis = findViewById(R.id.tvYAxis);
        tvColumn3Header = findViewById(R.id.tvColumn3Header);
        tvColumn2Header = findViewById(R.id.tvColumn2Header);
        tvColumn1Header = findViewById(R.id.tvColumn1Header);
        combinedChart = findViewById(R.id.combineChart);
        numberPickerXAxis = findViewById(R.id.xAxisPicker);
        numberPickerYAxis = findViewById(R.id.yAxisPicker);
    }

    private void designLayout() {
        tvMeasurementType.setText(getString(R.string.measurementTypeWithName, dataset.getMeasurementTypeName()));
        deviceType = Utils.getArrayListFromString(dataset.getDeviceType());
        Logs.showInfoLog("DeviceType", deviceType);
        // A measurement type id of 0 keeps the default absorbance and transmittance layout
        // whatever the device types are.
        int               mTypeId              = dataset.getMeasurementTypeID();

        // check if measurement type is under turbidity / nickel
        if (deviceType.contains(3001) && (mTypeId != 0)) {
            DesignLayoutForTurbidity();
        } else if (deviceType.contains(4001) && (mTypeId != 0)) {
            DesignLayoutForNickel();
        }

        // data set set up for absorption / transmittance
        datasetDetailListViewAdapter = new DatasetDetailListViewAdapter(this,
                R.layout.dataset_listview,
                datasetDetailArrayList,
                dataset.getUnit() == null ? "" : dataset.getUnit(),
                dataset.getEquationName(), 1, deviceType, mTypeId, getWavelengths(dataset));

        lvDatasetDetail.setAdapter(datasetDetailListViewAdapter);
    }

    /**
     * With a nonzero measurement type, parses element 2 of the stored wavelength list if that list
     * has entries; otherwise it takes the wavelength names of the first result, using only the
     * first name when the device types contain 4. For example, names "430" and "560" give [430,
     * 560]. Type 0 returns an empty list, and Integer.valueOf throws NumberFormatException on a
     * non-numeric name.
     */
    private ArrayList<Integer> getWavelengths(Dataset dataset) {
        ArrayList<Integer> result;
        if (dataset.getMeasurementTypeID() != 0) {
            ArrayList<String> measurements = databaseHelper.getWavelengthsListByMeasurementTypeID(dataset.getMeasurementTypeID());
            Logs.showInfoLog("getMeasurementTypeID", dataset.getMeasurementTypeID().intValue());
            Logs.showInfoLog("***", measurements.size());
            if (measurements.size() != 0){
                result = Utils.getArrayFromString(measurements.get(2));
            } else {
                result = new ArrayList<>();

                Logs.showInfoLog("***", Utils.getArrayListFromString(dataset.getDeviceType()) + " - " + datasetDetailArrayList.get(0).getWavelengthResults().length);
                if (Utils.getArrayListFromString(dataset.getDeviceType()).contains(4)) {
                    result.add(Integer.valueOf(datasetDetailArrayList.get(0).getWavelengthResults()[0].getWavelengthName()));
                } else {
                    for (int i = 0; i < datasetDetailArrayList.get(0).getWavelengthResults().length; i++) {
                        result.add(Integer.valueOf(datasetDetailArrayList.get(0).getWavelengthResults()[i].getWavelengthName()));
                    }
                }
            }
        } else {
            result = new ArrayList<>();
        }

        return result;
    }

    /**
     * Hides the third column and sets yAxisId to 1 before graphDesignLayout, so the first chart
     * uses y mode 1; the y picker cannot change it afterward while the type stays nonzero.
     */
    private void DesignLayoutForTurbidity() {
        // turbidity measurement type layout
        tvColumn3Header.setVisibility(View.GONE);
        tvColumn2Header.setText(getString(R.string.ntu));
        yAxisId = 1;
    }

    /**
     * Same column layout as turbidity, but the second column shows the nickel header; yAxisId is
     * again fixed at 1.
     */
    private void DesignLayoutForNickel() {
        // nickel measurement type layout
        tvColumn3Header.setVisibility(View.GONE);

        tvColumn2Header.setText(getString(R.string.nickelHeader));
        yAxisId = 1;
    }

    private void catchEvent() {
        // Each array's position matches a picker value in the 0..1 range set in graphDesignLayout,
        // so newVal can index it directly.
        final String[] xAxis = {getString(R.string.noOfReadingsFullText), getString(R.string.timeDifference)};
        final String[] yAxis = {getString(R.string.absorbanceFullText), getString(R.string.transmittanceFullText)};

        llXAxis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (llNumberPickerXAxis.getVisibility() == View.VISIBLE) {
                    llNumberPickerXAxis.setVisibility(View.GONE);
                } else {
                    // The x-axis picker opens only when there are more than two results; with two
                    // or fewer a tap does nothing.
                    if (datasetDetailArrayList.size() > 2) {
                        numberPickerXAxis.setDisplayedValues(xAxis);
                        llNumberPickerXAxis.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        llYAxis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the type when the user taps, so the check always uses the loaded dataset.
                int     type          = dataset.getMeasurementTypeID();
                // The picker opens only when neither 3001 nor 4001 is present, or the type is 0.
                // Its change listener applies a new value under the same condition.
                boolean isHideSensor  = !deviceType.contains(3001) && !deviceType.contains(4001);
                boolean isAnyCategory = (type != 0);
                if (isHideSensor || !isAnyCategory) {
                    if (llNumberPickerYAxis.getVisibility() == View.VISIBLE) {
                        llNumberPickerYAxis.setVisibility(View.GONE);
                    } else {
                        numberPickerYAxis.setDisplayedValues(yAxis);
                        llNumberPickerYAxis.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        numberPickerXAxis.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // Stores the picked index for setGraphData and reuses it to choose the label.
                xAxisId = newVal;

                tvXAxis.setText(xAxis[xAxisId]);
                // Mode 2 marks a redraw after an axis change, unlike the first draw, which uses
                // mode 1.
                setGraphData(2);
            }
        });

        numberPickerYAxis.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                if ((!deviceType.contains(3001) && !deviceType.contains(4001)) || dataset.getMeasurementTypeID() == 0) {

                    yAxisId = newVal;

                    tvYAxis.setText(yAxis[yAxisId]);
                    setGraphData(2);
                }
            }
        });


        // save graph as image to share
        combinedChart.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Captures the whole content layout, not only the chart, as a JPG named with the
                // current date and time, and passes that URI list to CommonHelper.sendData.
                ArrayList imageUris = new ArrayList<>();
                imageUris.add(FileHelper.getJpgUriFromView(getBaseContext(), llContent, "Graph-" + Utils.getCurrentDateTime(getBaseContext())));

                CommonHelper.sendData(DatasetDetailActivity.this, imageUris);

                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });
    }

    /**
     * The position indexes datasetDetailArrayList; the flag set afterward lets the home button
     * dismiss the photo dialog.
     */
    public void showPhoto(int position) {
        //get the photo of the selected result
        String photo = datasetDetailArrayList.get(position).getPhoto();
        Log.d(CLASS_TAG, String.format("photo is %s", photo));
        photoDialogFragment = CommonHelper.setUpPhoto(
                DatasetDetailActivity.this, photo);
        isPhotoDialogOpen = true;
    }

    /**
     * The position is saved first so onComplete can write the edited note back to the same entry.
     */
    public void showNote(int position) {
        currentPosition = position;
        //get notes of the selected result
        String note = datasetDetailArrayList.get(position).getNotes();
        editNoteDialogFragment = CommonHelper.setUpNote(DatasetDetailActivity.this,
                note);
        isNoteDialogOpen = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_graph, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_graph) {
            // The graph opens only from INVISIBLE with fewer than 4 wavelengths; any other tap
            // hides it, so with 4 or more wavelengths the table stays shown and the icon stays on
            // graph.
            if (llGraph.getVisibility() == View.INVISIBLE && selectedWavelengthArrayList.size() < 4) {
                item.setIcon(R.drawable.table);
                llGraph.setVisibility(View.VISIBLE);
            } else {
                llGraph.setVisibility(View.INVISIBLE);
                item.setIcon(R.drawable.graph);
            }
            return true;
        }


        // Each home press closes one layer: first the note dialog, hiding the keyboard first, then
        // the photo dialog, and only then the activity.
        if (id == android.R.id.home) {
            if (isNoteDialogOpen) {
                Utils.hideKeyboard(this);
                editNoteDialogFragment.dismiss();
                isNoteDialogOpen = false;
            } else if (isPhotoDialogOpen) {
                photoDialogFragment.dismiss();
                isPhotoDialogOpen = false;
            } else {
                finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Redraws the list rows after entries of datasetDetailArrayList change in place.
     */
    public void updateAdapter() {
        datasetDetailListViewAdapter.notifyDataSetChanged();
    }

    private void graphDesignLayout() {
        // default x axis set up
        numberPickerXAxis.setMinValue(0);
        numberPickerXAxis.setMaxValue(1);

        tvXAxis.setText(getString(R.string.noOfReadingsFullText));

        // default y axis set up
        numberPickerYAxis.setMinValue(0);
        numberPickerYAxis.setMaxValue(1);

        // default y axis set up
        int type = dataset.getMeasurementTypeID();
        if (deviceType.contains(3001) && (type != 0)) {
            tvYAxis.setText(getString(R.string.ntu));
        } else if (deviceType.contains(4001) && (type != 0)) {
            tvYAxis.setText(getString(R.string.nickelHeader));
        } else {
            // default y axis set up
            tvYAxis.setText(getString(R.string.absorbanceFullText));
        }


        // chart general set up
        combinedChart.getDescription().setEnabled(false);
        combinedChart.setBackgroundColor(ContextCompat.getColor(this, R.color.lightGray));
        combinedChart.setDrawGridBackground(false);
        combinedChart.setDrawBarShadow(false);
        combinedChart.setScaleEnabled(false);
        // Only the scatter layer is drawn, which matches setGraphData giving CombinedData only
        // scatter data.
        combinedChart.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.SCATTER
        });

        // chart legend set up
        Legend legend = combinedChart.getLegend();
        legend.setWordWrapEnabled(true);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);

        //chart Y  set up
        YAxis rightAxis = combinedChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawTopYLabelEntry(false);
        // Only the left axis shows values; the right axis is turned off entirely.
        rightAxis.setEnabled(false);

        combinedChart.getAxisLeft().setDrawGridLines(true);

        // chart X set up
        XAxis xAxis = combinedChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // This minimum is a starting value; every setGraphData call overwrites it from the
        // helper's x range.
        xAxis.setAxisMinimum(0f);

        // Cleared before filling from the first result, so each run rebuilds the list instead of
        // adding to it.
        selectedWavelengthArrayList.clear();
        WavelengthResult[] measurements = datasetDetailArrayList.get(0).getWavelengthResults();
        for (WavelengthResult item : measurements) {
            selectedWavelengthArrayList.add(Integer.valueOf(item.getWavelengthName()));
        }

        // The helper is built once with the wavelength list and device types, and every later
        // setGraphData call reuses it.
        graphDataSetHelper = new GraphDataSetHelper(this, selectedWavelengthArrayList,deviceType);
        setGraphData(1);
    }

    /**
     * Mode i goes straight to generateScatterData: 1 for the first draw, 2 after an axis change.
     * The loop copies the results in reverse order and rounds each concentration in place, by
     * formatting it with Utils.showNDecimalPlace and parsing it back, so the list entries change
     * too.
     */
    private void setGraphData(int i) {

        CombinedData                      data              = new CombinedData();
        ArrayList<DatasetResult>          repDatasetResults = new ArrayList<>();

        for (int k = datasetDetailArrayList.size() - 1; k >= 0; k--) {
            datasetDetailArrayList.get(k).setConcentration(Double.parseDouble(Utils.showNDecimalPlace(datasetDetailArrayList.get(k).getConcentration())));
            repDatasetResults.add(datasetDetailArrayList.get(k));
        }

        data.setData(graphDataSetHelper.generateScatterData(i, repDatasetResults, xAxisId, yAxisId));

        // Padding on each side of the x range: 1 when plotting by reading count, otherwise 1.5
        // times the average spacing; for example, min 0, max 60 and 4 results give (60 / 4) * 1.5
        // = 22.5, so the axis runs from -22.5 to 82.5.
        float xAxisInterval = 1f;
        if (xAxisId != 0) {
            xAxisInterval = ((graphDataSetHelper.getMaxXValue() - graphDataSetHelper.getMinXValue()) / repDatasetResults.size()) * 1.5f;
        }

        // The min and max are read only after generateScatterData has run on the same results.
        combinedChart.getXAxis().setGranularity(1f);
        combinedChart.getXAxis().setAxisMinimum(graphDataSetHelper.getMinXValue() - xAxisInterval);
        combinedChart.getXAxis().setAxisMaximum(graphDataSetHelper.getMaxXValue() + xAxisInterval);

        combinedChart.setOnChartValueSelectedListener(this);
        combinedChart.setData(data);

        combinedChart.invalidate();
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // Logs the tapped point and shows its X and Y in a short toast; nothing else changes.
        Log.i("VAL SELECTED", "Value: " + e.getY() + ", xIndex: " + e.getX() + ", DataSet index: " + e.getData());
        Toast.makeText(this, "X: " + e.getX() + " , Y: " + e.getY(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Clearing the selection needs no action.
     */
    @Override
    public void onNothingSelected() {

    }

    /**
     * Stores the note in the entry at currentPosition, saves that entry under datasetID, and
     * clears the flag so the next home press finishes the activity.
     */
    @Override
    public void onComplete(final String noteFromDialog) {
        Utils.hideKeyboard(this);
        datasetDetailArrayList.get(currentPosition).setNotes(noteFromDialog);
        databaseHelper.updateDatasetResult(datasetDetailArrayList.get(currentPosition), datasetID);
        isNoteDialogOpen = false;
    }
}
