/*
 * Shows a dialog describing one measurement or method type: its date, author, instructions,
 * reference, R² and equation, and, for calibration types 1 and 2, a standard-curve chart of its
 * stored calibration points with a fitted trend line. onCreateView runs a fixed sequence: it reads
 * the ID and name from the arguments, looks the type up in MeasurementTypeHelper's static lists,
 * loads the calibration rows and fits the trend line, then binds views, fills them and wires
 * listeners. Each step reads fields that the step before it set. The toolbar becomes the host
 * activity's support action bar, so its close icon and menu items arrive in onOptionsItemSelected.
 * From there a method type can be deleted from the database, or the type and its rows exported as
 * JSON through a chooser, and the host is told through MethodTypeDialogFragmentListener whether a
 * deletion happened.
 */
package com.elrotia.noellay.photopette.controller.dialog_fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.helpers.CommonHelper;
import com.elrotia.noellay.photopette.helpers.DatabaseHelper;
import com.elrotia.noellay.photopette.helpers.FileHelper;
import com.elrotia.noellay.photopette.helpers.GraphDataSetHelper;
import com.elrotia.noellay.photopette.helpers.JsonHelper;
import com.elrotia.noellay.photopette.helpers.MeasurementTypeHelper;
import com.elrotia.noellay.photopette.helpers.TrendLineHelper;
import com.elrotia.noellay.photopette.model.MeasurementType;
import com.elrotia.noellay.photopette.model.MeasurementTypeData;
import com.elrotia.noellay.photopette.model.Wavelength;
import com.elrotia.noellay.photopette.singletons.BluetoothSession;
import com.elrotia.noellay.photopette.util.Logs;
import com.elrotia.noellay.photopette.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The host activity must implement MethodTypeDialogFragmentListener, because both closing and
 * deleting cast getActivity() to that interface.
 */
public class MethodTypeDialogFragment extends DialogFragment implements OnChartValueSelectedListener {
    private final String CLASS_TAG = "MethodTypeDialogFragmen";
    /**
     * True only when the ID was not found in MeasurementTypeHelper.measurementTypes but was found
     * in methodTypes; it decides whether the delete menu is inflated.
     */
    private Boolean isMethodType = false;
    private boolean isDeleted = false;
    private String measurementTypeName;
    private int measurmentTypeID;
    private TextView tvDate, tvCreatedBy, tvRSquare, tvEquation, tvXAxis, tvYAxis;
    private TextView edInstruction;
    private TextView edReference;
    private ImageButton ibInstruction, ibReference, ibStandardCurve;
    private TableRow tableRowInstruction, tableRowReference, tableRowStandardCurve,
            tableRowRSquare, tableRowEquation, tableRowXAxis, tableRowYAxis, tableRowStandardCurveHeader;
    private TableLayout tableLayoutGraph;

    /**
     * Six zeros until prepareForGraph replaces them with the linear fit result; they stay zeros
     * when the calibration type is not 1, and setGraphData reads them only for type 1.
     */
    private double[] dataForLinearTrendLine = new double[]{0, 0, 0, 0, 0, 0};
    /**
     * Starts empty, since 3 is only the initial capacity, and is replaced by the quadratic fit
     * result for calibration type 2.
     */
    private List<ArrayList<Double>> dataForQuadraticTrendLine = new ArrayList<ArrayList<Double>>(3);
    private CombinedChart combinedChart;
    private MeasurementType currentMeasurementType = null;
    /**
     * Stays empty unless prepareForGraph loads the calibration rows, so exporting a type whose
     * calibration type is not 1 or 2 writes no data rows.
     */
    private ArrayList<MeasurementTypeData> measurementTypeDataArrayList = new ArrayList<>();
    private GraphDataSetHelper graphDataSetHelper;
    /**
     * Extension appended to the type name for the exported temporary file.
     */
    private String methodExtention = ".json";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: the lookup needs the ID read from the arguments, and checkForGraph and
        // designLayout below both dereference the currentMeasurementType that the lookup sets.
        getDataFromBundle();
        getMethodTypeInfo();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.method_info_dialog, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(measurementTypeName);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        // Runs before designLayout so the trend line data and calibration rows already exist when
        // graphDesignLayout builds the chart.
        checkForGraph();
        setupActionBar();
        // Views must be bound before designLayout fills them and catchEvent attaches listeners to
        // them.
        initializeId(view);
        designLayout();
        catchEvent();

        // Without this the fragment receives no onCreateOptionsMenu or onOptionsItemSelected
        // calls.
        setHasOptionsMenu(true);//Must have

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The layout brings its own toolbar, so the dialog window's title bar is removed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items the activity may have added so only this dialog's menu shows; for a type
        // that is not a method type the menu stays empty.
        menu.clear();
        if (isMethodType)
            getActivity().getMenuInflater().inflate(R.menu.menu_delete, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button is the close icon set in setupActionBar; the host is told that
            // nothing was deleted before the dialog closes.
            case (android.R.id.home):
                goBackToMeasurementType(false);
                dismiss();
                return true;
            case (R.id.action_delete):
                showDeleteConfirmation();
                return true;
            case (R.id.action_export):
                exportMethod();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * If the temporary file can't be created or written, the export stops with an error toast.
     */
    private void exportMethod() {
        ArrayList<Uri> uris = new ArrayList<>();
        File file = null;
        try {
            // The file name is the type name plus methodExtention, placed in the documents
            // directory.
            file = FileHelper.createTemporaryFile(getContext(), currentMeasurementType.getMeasurementTypeName(), methodExtention, Environment.DIRECTORY_DOCUMENTS);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            return;
        }

        // try-with-resources closes the stream whether writing succeeds or throws; a write failure
        // shows the same error toast as a creation failure.
        try (OutputStream out = new FileOutputStream(file)) {
            JsonHelper jsonHelper = new JsonHelper();
            // Writes the type together with whatever calibration rows are currently in
            // measurementTypeDataArrayList.
            jsonHelper.writeJsonStream(out, this.currentMeasurementType, this.measurementTypeDataArrayList);

            // The authority is the package name plus ".provider", which has to match a
            // FileProvider declared by the app for the content URI to be built.
            uris.add(FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file));

            sendData(uris);

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    private void sendData(ArrayList<Uri> uris) {
        String subject = getString(R.string.mailSubjectForMethodExport, currentMeasurementType.getMeasurementTypeName());
        String body = "";
        // The MIME type message/rfc822 targets apps that handle email messages; the body stays
        // empty and the file URIs are handed to Utils.getIntent.
        String type = "message/rfc822";

        //open email screen
        Intent intent = Utils.getIntent(subject, body, uris, type);

        try {
            startActivity(Intent.createChooser(intent, getString(R.string.sendMethod)));
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(getContext(), getString(R.string.noEmailClient), Toast.LENGTH_SHORT).show();
        }
    }

    private void getDataFromBundle() {
        Bundle bundle = getArguments();
        // Bundle.getInt yields 0 when the key is absent, so arguments without an ID lead to a
        // lookup of ID 0.
        measurmentTypeID = bundle.getInt("measurementTypeID");
        measurementTypeName = bundle.getString("measurementTypeName");
    }

    private void checkForGraph() {
        Logs.showInfoLog("Noe", currentMeasurementType.getMeasurementTypeID());
        // Only calibration types 1 and 2 have a standard curve; any other type loads no rows and
        // keeps the default trend line data.
        if (currentMeasurementType.getCalibrationType() == 1
                || currentMeasurementType.getCalibrationType() == 2) {
            prepareForGraph();
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // getSupportActionBar can return null, so the close icon and home behaviour are set only
        // when a bar exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }
    }

    private void getMethodTypeInfo() {//getMeauserement Type Info
        // Fixed types are searched first; the loop does not break, so if the ID appears more than
        // once the last match wins.
        for (MeasurementType measurementType : MeasurementTypeHelper.measurementTypes) {
            if (measurementType.getMeasurementTypeID() == measurmentTypeID) {
                currentMeasurementType = measurementType;
            }
        }

        // Method types are searched only when no fixed type matched, and a match there marks this
        // dialog as showing a method type.
        if (currentMeasurementType == null) {
            for (MeasurementType measurementType : MeasurementTypeHelper.methodTypes) {
                if (measurementType.getMeasurementTypeID() == measurmentTypeID) {
                    isMethodType = true;
                    currentMeasurementType = measurementType;
                }
            }
        }

        Logs.showInfoLog("Nyo", currentMeasurementType.getMeasurementTypeID() + " - "
                + currentMeasurementType.getMeasurementTypeName() + " -  "
                + currentMeasurementType.getrSquare() + " - "
                + currentMeasurementType.getEquation() + " - "
                + currentMeasurementType.getCalibrationType() + " - "
                + currentMeasurementType.getDeviceType() + " - "
                + BluetoothSession.getInstance().currentDeviceID);

    }

    private void initializeId(View view) {
        tvDate = view.findViewById(R.id.tvDataAndTime);
        tvCreatedBy = view.findViewById(R.id.tvCreatedBy);
        tvRSquare = view.findViewById(R.id.tvRSquareValue);
        tvEquation = view.findViewById(R.id.tvEquation);
        tvXAxis = view.findViewById(R.id.tvXAxis);
        tvYAxis = view.findViewById(R.id.tvYAxis);

        edInstruction = view.findViewById(R.id.edInstruction);
        edReference = view.findViewById(R.id.edReference);

        ibInstruction = view.findViewById(R.id.ibInstruction);
        ibReference = view.findViewById(R.id.ibReference);
        ibStandardCurve = view.findViewById(R.id.ibStandardCurve);

        tableRowInstruction = view.findViewById(R.id.tableRowInstruction);
        tableRowReference = view.findViewById(R.id.tableRowReference);
        tableRowStandardCurve = view.findViewById(R.id.tableRowStandardCurve);
        tableRowXAxis = view.findViewById(R.id.tableRowXAxis);
        tableRowYAxis = view.findViewById(R.id.tableRowYAxis);
        tableRowRSquare = view.findViewById(R.id.tableRowRSquare);
        tableRowEquation = view.findViewById(R.id.tableRowEquation);
        tableRowStandardCurveHeader = view.findViewById(R.id.tableRowStandardCurveHeader);
        tableLayoutGraph = view.findViewById(R.id.tableLayoutGraph);

        combinedChart = view.findViewById(R.id.combineChart);
    }

    private void designLayout() {
        tvDate.setText(currentMeasurementType.getDataTime());
        tvCreatedBy.setText(currentMeasurementType.getCreatedBy());
        edInstruction.setText(currentMeasurementType.getInstruction());
        edReference.setText(currentMeasurementType.getReference());

        // For session devices 3001 and 4001 this block changes nothing, so the rows keep their
        // layout visibility. For type IDs 45, 46 and 47, the R² row and the curve header show only
        // when the connected device's address equals the one stored with the type. Every other
        // type shows both.
        if (BluetoothSession.getInstance().currentDeviceID == 3001
                || BluetoothSession.getInstance().currentDeviceID == 4001) {
        } else if (currentMeasurementType.getMeasurementTypeID() == 45
                || currentMeasurementType.getMeasurementTypeID() == 46
                || currentMeasurementType.getMeasurementTypeID() == 47) {
            if (!BluetoothSession.getInstance().deviceAddress.equals(currentMeasurementType.getDeviceAddress())) {//Purpose for hiding r square and header of graph
                tableRowRSquare.setVisibility(View.GONE);
                tableRowStandardCurveHeader.setVisibility(View.GONE);
            } else {
                tableRowRSquare.setVisibility(View.VISIBLE);
                tableRowStandardCurveHeader.setVisibility(View.VISIBLE);
            }
        } else {
            tableRowRSquare.setVisibility(View.VISIBLE);
            tableRowStandardCurveHeader.setVisibility(View.VISIBLE);
        }

        // A null R² hides its row even if the block above made it visible.
        if (currentMeasurementType.getrSquare() == null) {
            tableRowRSquare.setVisibility(View.GONE);
        } else {
            tvRSquare.setText(Double.toString(currentMeasurementType.getrSquare()));
        }

        // The equation row is shown only when there is display text for it.
        if (currentMeasurementType.getEquationToShow() == null) {
            tableRowEquation.setVisibility(View.GONE);
        } else {
            tvEquation.setText(currentMeasurementType.getEquationToShow());
        }

        //Set for x and y-axis of graph
        if (currentMeasurementType.getCalibrationType() == 1
                || currentMeasurementType.getCalibrationType() == 2) {//Have graph
            // Builds and fills the chart before the axis label rows are set below.
            graphDesignLayout();
            tvXAxis.setText(getString(R.string.unit) + " (" + currentMeasurementType.getUnit() + ")");
            // Example: a type whose device list holds 3001 and whose ID is 45 gets the NTU label,
            // while the same type with ID 47 gets the absorbance label.
            if (currentMeasurementType.getDeviceType().contains(3001)
                    && currentMeasurementType.getMeasurementTypeID() != 47
                    && currentMeasurementType.getMeasurementTypeID() != 48) {
                tvYAxis.setText(getString(R.string.ntu) + " (" + currentMeasurementType.getWavelengthToShow() + " nm)");
            } else {//for other devices
                tvYAxis.setText(getString(R.string.absorbanceFullText) + " (" + currentMeasurementType.getWavelengthToShow() + " nm)");
            }
        } else {
            // Types without a curve hide the header even if the earlier block showed it.
            tableRowStandardCurveHeader.setVisibility(View.GONE);
        }
    }

    private void catchEvent() {
        // Each toggle shows or hides its row and turns the arrow button to 90 degrees when
        // expanded and back to 0 when collapsed.
        ibInstruction.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (tableRowInstruction.getVisibility() == View.VISIBLE) {
                    tableRowInstruction.setVisibility(View.GONE);
                    ibInstruction.setRotation(0);
                } else {
                    tableRowInstruction.setVisibility(View.VISIBLE);
                    ibInstruction.setRotation(90);
                }
            }
        });

        ibReference.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (tableRowReference.getVisibility() == View.VISIBLE) {
                    tableRowReference.setVisibility(View.GONE);
                    ibReference.setRotation(0);
                } else {
                    tableRowReference.setVisibility(View.VISIBLE);
                    ibReference.setRotation(90);
                }
            }
        });

        // The standard curve toggle also shows or hides both axis label rows together with the
        // chart row.
        ibStandardCurve.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (tableRowStandardCurve.getVisibility() == View.VISIBLE) {
                    tableRowStandardCurve.setVisibility(View.GONE);
                    tableRowXAxis.setVisibility(View.GONE);
                    tableRowYAxis.setVisibility(View.GONE);
                    ibStandardCurve.setRotation(0);
                } else {
                    tableRowStandardCurve.setVisibility(View.VISIBLE);
                    tableRowXAxis.setVisibility(View.VISIBLE);
                    tableRowYAxis.setVisibility(View.VISIBLE);
                    ibStandardCurve.setRotation(90);
                }
            }
        });

      /* .. Catch Graph event */
        combinedChart.setOnLongClickListener(new View.OnLongClickListener() {

                                                 @Override
                                                 public boolean onLongClick(View v) {
                                                     ArrayList<Uri> uris = new ArrayList<Uri>();
                                                     // A long press passes the whole graph table, chart
                                                     // plus axis label rows, to
                                                     // FileHelper.getJpgUriFromView under a name of
                                                     // "Graph-" followed by the current date and time,
                                                     // then shares the resulting URI.
                                                     uris.add(FileHelper.getJpgUriFromView(getActivity(), tableLayoutGraph, "Graph-" + Utils.getCurrentDateTime(getActivity())));
                                                     CommonHelper.sendData(getActivity(), uris);
                                                     // Returning true consumes the long press so no
                                                     // ordinary click follows it.
                                                     return true;
                                                 }
                                             }
        );
    }

    private void showDeleteConfirmation() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // The positive button runs the deletion at once, with no further check.
                    case DialogInterface.BUTTON_POSITIVE://Yes button clicked
                        deleteMethod();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE://No button clicked
                        dialog.dismiss();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.methodTypeDeleteConfirmMessage))
                .setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener).show();
    }

    private void deleteMethod() {
        DatabaseHelper databaseHelper = new DatabaseHelper(getContext());
        // Removes the database entry by the ID from the arguments, then the JPEG named after the
        // type from the pictures directory.
        databaseHelper.deleteMethodType(measurmentTypeID);

        FileHelper.deleteFile(getContext(), measurementTypeName, ".jpg", Environment.DIRECTORY_PICTURES);

        List<Integer> selectedWavelengthInside = new ArrayList<Integer>();
        for (Wavelength wavelength : MeasurementTypeHelper.wavelengths) {
            selectedWavelengthInside.add(wavelength.getWavelength());
        }

        MeasurementTypeHelper measurementTypeHelper = new MeasurementTypeHelper(getActivity());
        // updateMethodTypes runs before the host is notified, so whatever state it rebuilds is
        // current when the host reacts.
        measurementTypeHelper.updateMethodTypes();

        isDeleted = true;
        // Passes true so the host can react to the deletion, then closes the dialog.
        goBackToMeasurementType(isDeleted);
        dismiss();
    }

    /**
     * The cast throws ClassCastException if the host activity does not implement the listener.
     */
    private void goBackToMeasurementType(boolean isDeleted) {
        ((MethodTypeDialogFragmentListener) getActivity()).onReturnValue(isDeleted);
    }

    private void prepareForGraph() {/* Prepare for graph*/
        DatabaseHelper databaseHelper = new DatabaseHelper(getContext());
        // Loads the stored calibration rows for this type; the same list later feeds the scatter
        // points and the JSON export.
        measurementTypeDataArrayList = databaseHelper.getMeasurementTypeData(currentMeasurementType.getMeasurementTypeID());

        //***get concentrations & absorbance values from MeasurementTypeData***
        List<Double> values = new ArrayList<Double>();
        List<Double> concentrations = new ArrayList<Double>();
        // Builds two parallel lists where index i of both comes from row i; for example, three
        // rows give three concentrations and three absorbances in the same order.
        for (int i = 0; i < measurementTypeDataArrayList.size(); i++) {
            concentrations.add(measurementTypeDataArrayList.get(i).getConcentration());
            values.add(measurementTypeDataArrayList.get(i).getAbsorbance());
        }

        int caliType = currentMeasurementType.getCalibrationType();
        switch (caliType) {
            case 1:
                // The helper gets absorbances first and concentrations second. Case 1 fills the
                // double array and case 2 fills the list of lists, while the other field keeps its
                // default.
                TrendLineHelper trendLineHelper = new TrendLineHelper(values, concentrations);
                dataForLinearTrendLine = trendLineHelper.calculateLinearTrendLine();
                break;
            case 2:
                TrendLineHelper quadraticTrendLineHelper = new TrendLineHelper(values, concentrations);
                dataForQuadraticTrendLine = quadraticTrendLineHelper.calculateQuadraticTrendLine();
                break;
        }
    }

    /* Method types graph UI*/
    private void graphDesignLayout() {
        combinedChart.getDescription().setEnabled(false);
        combinedChart.setBackgroundColor(Color.WHITE);
        combinedChart.setDrawGridBackground(false);
        combinedChart.setDrawBarShadow(false);
        // Disabling scaling stops the curve from being zoomed.
        combinedChart.setScaleEnabled(false);

        // Lines are drawn before scatter points, so the measured points stay visible on top of the
        // fitted curve.
        combinedChart.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.LINE,
                CombinedChart.DrawOrder.SCATTER
        });

        Legend legend = combinedChart.getLegend();
        legend.setWordWrapEnabled(true);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);

        YAxis rightAxis = combinedChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawTopYLabelEntry(false);
        // Only the left axis can carry labels; the right one is disabled entirely.
        rightAxis.setEnabled(false);

        YAxis leftAxis = combinedChart.getAxisLeft();
        leftAxis.setDrawGridLines(true);

        // For type IDs 45, 46 and 47 the left axis is disabled, so no y values are labelled.
        if (currentMeasurementType.getMeasurementTypeID() == 45
                || currentMeasurementType.getMeasurementTypeID() == 46
                || currentMeasurementType.getMeasurementTypeID() == 47) {//do not show left axis values
            leftAxis.setDrawTopYLabelEntry(false);
            leftAxis.setEnabled(false);
        }

        XAxis xAxis = combinedChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // This minimum is replaced in setGraphData by the data's minimum x minus one.
        xAxis.setAxisMinimum(0f);
        // The helper must exist before setGraphData, which uses it for both data sets and for the
        // x range.
        graphDataSetHelper = new GraphDataSetHelper(getContext());

        setGraphData();
    }

    /* Put data to graph*/
    private void setGraphData() {
        CombinedData data = new CombinedData();
        // Exactly one line data set is added, chosen by calibration type, plus one scatter set
        // built from the stored rows; CombinedData keeps each kind separately.
        if (currentMeasurementType.getCalibrationType() == 1) {
            data.setData(graphDataSetHelper.generateLinearLineData(dataForLinearTrendLine));
        } else if (currentMeasurementType.getCalibrationType() == 2) {
            data.setData(graphDataSetHelper.generateQuadraticLineData(dataForQuadraticTrendLine));
        }
        data.setData(graphDataSetHelper.generateScatterData(measurementTypeDataArrayList));

        // Tapping a point shows its coordinates for every type except IDs 45, 46 and 47, which get
        // no selection listener.
        if (currentMeasurementType.getMeasurementTypeID() == 45
                || currentMeasurementType.getMeasurementTypeID() == 46
                || currentMeasurementType.getMeasurementTypeID() == 47) {

        } else {
            combinedChart.setOnChartValueSelectedListener(this);
        }

        // Granularity 1 keeps x axis labels at least one unit apart.
        combinedChart.getXAxis().setGranularity(1f);
        // One unit of padding on each side keeps edge points off the border; for example, x values
        // from 0 to 10 give an axis from -1 to 11.
        combinedChart.getXAxis().setAxisMinimum(graphDataSetHelper.getMinXValue() - 1);
        combinedChart.getXAxis().setAxisMaximum(graphDataSetHelper.getMaxXValue() + 1);

        combinedChart.setData(data);
        // invalidate forces a redraw with the new data.
        combinedChart.invalidate();
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // Shows the tapped entry's raw x and y values in a short toast.
        Toast.makeText(getContext(), "X: " + e.getX() + " , Y: " + e.getY(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNothingSelected() {
    }

    /**
     * Implemented by the host activity: onReturnValue receives true after a deletion and false
     * when the dialog is closed from the toolbar.
     */
    public interface MethodTypeDialogFragmentListener {
        void onReturnValue(boolean isDeleted);
    }
}
