/*
 * Builds and saves a calibration method from measured standards passed in by intent. For linear
 * and quadratic types it fits a trend line through the selected readings and their concentrations,
 * plots the line and the points in a combined chart, and shows the equation and R². For arithmetic
 * types it only shows a formula over the first standard's wavelength names. The fit results live
 * in dataForLinearTrendLine and dataForQuadraticTrendLine, which prepareForGraph fills and
 * setGraphData, updateGraphData and checkForNaN then read, so a fit must run before any of those.
 * On create, the input is checked, a measurement type record and one data row per selected
 * standard are written through DatabaseHelper, and method types are refreshed when a Bluetooth
 * session is connected.
 */
package com.elrotia.noellay.photopette.controller.activity.method_maker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.controller.activity.settings.LanguageActivity;
import com.elrotia.noellay.photopette.helpers.CommonHelper;
import com.elrotia.noellay.photopette.helpers.DatabaseHelper;
import com.elrotia.noellay.photopette.helpers.FileHelper;
import com.elrotia.noellay.photopette.helpers.GraphDataSetHelper;
import com.elrotia.noellay.photopette.helpers.MeasurementTypeHelper;
import com.elrotia.noellay.photopette.helpers.TrendLineHelper;
import com.elrotia.noellay.photopette.model.DatasetResult;
import com.elrotia.noellay.photopette.model.MeasurementType;
import com.elrotia.noellay.photopette.model.MeasurementTypeData;
import com.elrotia.noellay.photopette.singletons.BluetoothSession;
import com.elrotia.noellay.photopette.util.Logs;
import com.elrotia.noellay.photopette.util.Utils;
import com.elrotia.noellay.photopette.wrapper.ContextWrapper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Registers itself as the chart's value listener, so tapping a plotted point calls onValueSelected
 * below.
 */
public class CalibrationGraphActivity extends AppCompatActivity implements OnChartValueSelectedListener {
    private final String CLASS_TAG = "CalibrationGraph";
    private LinearLayout llLinearOrQuadratic, llCalibrationType, llCalibrationTypeNumberPicker, llStandardCurve;
    private LinearLayout llGroupName;

    private CombinedChart combinedChart;
    private TextView tvEquation, tvCreateMethod, tvRSquareValue, tvXAxis, tvYAxis, tvCalibrationType;
    private TextView tvGroupName;
    private EditText edMethodName, edCreatedBy, edInstruction, edReference;
    private View viewLineInstruction, viewLineReference;
    private Switch switchInstruction, switchReference;

    private NumberPicker calibrationTypeNumberPicker;
    /**
     * Picks the branch taken everywhere below: 0 linear, 1 quadratic, 2 to 5 two-wavelength
     * divide, subtract, add and multiply, 6 the three-wavelength difference, 7 a fixed factor. Any
     * other value gives an empty equation. It is saved as this value plus one.
     */
    private int calibrationTypeId;

    /**
     * Holds all standards from the intent. divideDatasetResultArrayList splits them into the two
     * lists below, each sorted by concentration.
     */
    private ArrayList<DatasetResult> datasetResultArrayList = new ArrayList<>();
    /**
     * Only these standards feed the fits and are saved as method data rows.
     */
    private ArrayList<DatasetResult> selectedDatasetResultArrayList = new ArrayList<>();
    /**
     * Holds unselected standards that are only plotted as extra points and are never fitted or
     * saved.
     */
    private ArrayList<DatasetResult> unSelectedDatasetResultArrayList = new ArrayList<>();
    private GraphDataSetHelper graphDataSetHelper;
    private ArrayList<Integer> deviceType;
    private String unit;
    /**
     * Read only for type 7, where it is multiplied onto A1 in both the saved and the shown
     * equation.
     */
    private double factorX;

    /**
     * Placeholder until prepareForGraph replaces it with the result of calculateLinearTrendLine.
     * updateGraphData reads index 4 as slope, 5 as intercept and 6 as R², and checkForNaN scans
     * every element.
     */
    private double[] dataForLinearTrendLine = {0, 0, 0, 0, 0, 0};
    /**
     * Empty until a quadratic fit replaces it. Only the list at index 2 is read, holding the x², x
     * and constant coefficients and R² in positions 0 to 3, so reading it before a fit throws.
     */
    private List<ArrayList<Double>> dataForQuadraticTrendLine = new ArrayList<>(3);
    private String calibrationType = "...";
    /**
     * Set from the group picker result and zero until then. Validation also needs the group name
     * text to be non-blank.
     */
    private int groupID = 0;
    private String childID = "";


    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the chosen app locale first and then the ViewPump wrapper, so inflated views see
        // both.
        Context newContext = ContextWrapper.wrap(newBase, LanguageActivity.newLocale);
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newContext));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration_graph);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        setTitle(getString(R.string.methodMakerTabTitle));

        // The intent must be read before fitting. Fitting runs before the views are wired because
        // DesignLayout ends in updateGraphData, which reads the fit arrays. Arithmetic types skip
        // the fit entirely.
        getDataFromIntent();
        if (calibrationTypeId == 0 ||
                calibrationTypeId == 1) {//linear and quadratic
            prepareForGraph();
        }
        // Views must be bound before DesignLayout and CatchEvent touch them.
        InitializeId();
        DesignLayout();
        CatchEvent();
    }

    /**
     * Reads every input in one place. Unit and deviceType are read for all types and used later
     * for the labels and the saved record.
     */
    private void getDataFromIntent() {
        Intent intent = getIntent();
        calibrationTypeId = intent.getIntExtra("calibrationTypeId", 0);
        datasetResultArrayList = (ArrayList<DatasetResult>) intent.getSerializableExtra("datasetResult");
        unit = intent.getStringExtra("unit");
        deviceType = intent.getIntegerArrayListExtra("deviceType");
        // Only type 7 reads the factor; the other types leave factorX at 0.
        if (calibrationTypeId == 7) {//factor method
            factorX = intent.getDoubleExtra("factor", 0);
        }
    }

    private void InitializeId() {
        llLinearOrQuadratic = findViewById(R.id.llLinearOrQuadratic);
        llCalibrationType = findViewById(R.id.llCalibrationType);
        llCalibrationTypeNumberPicker = findViewById(R.id.llCalibrationTypeNumberPicker);
        llStandardCurve = findViewById(R.id.llStandardCurve);
        llGroupName = findViewById(R.id.llGroupName);
        combinedChart = findViewById(R.id.combineChart);
        tvEquation = findViewById(R.id.tvEquation);
        tvCreateMethod = findViewById(R.id.tvCreateMethod);
        tvRSquareValue = findViewById(R.id.tvRSquareValue);
        tvXAxis = findViewById(R.id.tvXAxis);
        tvYAxis = findViewById(R.id.tvYAxis);
        tvCalibrationType = findViewById(R.id.tvCalibrationType);
        tvGroupName = findViewById(R.id.tvGroupName);
        edMethodName = findViewById(R.id.edMethodName);
        edCreatedBy = findViewById(R.id.edCreatedBy);
        edInstruction = findViewById(R.id.edInstruction);
        edReference = findViewById(R.id.edReference);
        switchInstruction = findViewById(R.id.switchInstruction);
        switchReference = findViewById(R.id.switchReference);
        viewLineInstruction = findViewById(R.id.viewLineInstruction);
        viewLineReference = findViewById(R.id.viewLineReference);
        calibrationTypeNumberPicker = findViewById(R.id.calibrationTypeNumberPicker);
    }

    private void DesignLayout() {
        // There are only two labels, indexed directly by calibrationTypeId, so only ids 0 and 1
        // may index them.
        String[] calibrationTypes = {getString(R.string.calibrationType1), getString(R.string.calibrationType2)};
        if (calibrationTypeId == 0 ||
                calibrationTypeId == 1) {//linear and quadratic
            graphDesignLayout();
            // The picker spans 0 to 1 to match the two labels. It is set up only on this path, so
            // arithmetic types never configure it.
            calibrationTypeNumberPicker.setMinValue(0);
            calibrationTypeNumberPicker.setMaxValue(1);
            calibrationType = calibrationTypes[calibrationTypeId];
            tvCalibrationType.setText(calibrationType);
            updateGraphData();
        } else {//arithematic
            // Arithmetic types hide the chart panel and show only the formula built from
            // wavelength names.
            llLinearOrQuadratic.setVisibility(View.GONE);
            tvEquation.setText(generateArithematicEquationToShow());
            Logs.showInfoLog("Equation", tvEquation.getText().toString());
        }

    }

    private void CatchEvent() {
        // Holds the same two labels as in DesignLayout, final so the listeners below can use them.
        final String[] calibrationTypes = {getString(R.string.calibrationType1), getString(R.string.calibrationType2)};
        switchInstruction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The instruction field and its underline are shown and hidden together. Hidden
                // text is still saved, since both savers read edInstruction whatever the switch
                // state.
                if (isChecked) {
                    edInstruction.setVisibility(View.VISIBLE);
                    viewLineInstruction.setVisibility(View.VISIBLE);
                } else {
                    edInstruction.setVisibility(View.GONE);
                    viewLineInstruction.setVisibility(View.GONE);
                }
            }
        });

        switchReference.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    edReference.setVisibility(View.VISIBLE);
                    viewLineReference.setVisibility(View.VISIBLE);
                } else {
                    edReference.setVisibility(View.GONE);
                    viewLineReference.setVisibility(View.GONE);
                }
            }
        });
        calibrationTypeNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Switching type refits from the current selection. The old chart values are
                // cleared, prepareForGraph computes the new fit, setGraphData rebuilds the chart,
                // and updateGraphData refreshes the equation, R² and NaN warning. Standards are
                // split again only if the selected list is empty.
                calibrationTypeId = newVal;
                calibrationType = calibrationTypes[calibrationTypeId];
                tvCalibrationType.setText(calibrationType);

                combinedChart.getData().clearValues();
                prepareForGraph();
                setGraphData();
                updateGraphData();
            }
        });
        llCalibrationType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the picker. On opening, it is set to the current type before its labels
                // are applied.
                if (llCalibrationTypeNumberPicker.getVisibility() == View.GONE) {
                    calibrationTypeNumberPicker.setValue(calibrationTypeId);
                    calibrationTypeNumberPicker.setDisplayedValues(calibrationTypes);
                    llCalibrationTypeNumberPicker.setVisibility(View.VISIBLE);

                } else {
                    llCalibrationTypeNumberPicker.setVisibility(View.GONE);
                }
            }
        });
        llGroupName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CalibrationGraphActivity.this, GroupSelectionActivity.class);
                // Request code 1234 is matched in onActivityResult to read the chosen group.
                startActivityForResult(intent, 1234);
            }
        });
        tvCreateMethod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The && chain stops at the first failing check, so at most one error dialog
                // appears, and the database name lookup runs only after the fit and the required
                // fields pass. For arithmetic ids checkForNaN has no branch and returns true.
                if (checkForNaN(1) &&
                        validateCompulsoryData() &&
                        isMethodNameNotExists()) {
                    // Types 0 and 1 save a fitted polynomial; every other id goes to the
                    // arithmetic saver.
                    switch (calibrationTypeId) {
                        case 0://linear
                            setMeasurementTypeForLinearAndQuadratic(generateLinearEquationToSave());
                            break;
                        case 1://quadratic
                            setMeasurementTypeForLinearAndQuadratic(generateQuadraticEquationToSave());
                            break;
                        default://arithematic
                            setMeasurementTypeForArithematic(generateArithematicEquationToSave());
                            break;
                    }
                    // Runs after the save attempt whether or not the insert succeeded, and only
                    // while the Bluetooth session reports a connection.
                    if (BluetoothSession.getInstance().mConnected) {
                        MeasurementTypeHelper measurementTypeHelper = new MeasurementTypeHelper(getBaseContext());
                        measurementTypeHelper.updateMethodTypes();
                    }
                }
            }
        });

        combinedChart.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press shares an image of the chart panel, named with the current date and
                // time. Returning true consumes the press.
                ArrayList<Uri> uris = new ArrayList<>();
                String fileName = "Graph-" + Utils.getCurrentDateTime(
                        CalibrationGraphActivity.this);
                uris.add(FileHelper.getJpgUriFromView(CalibrationGraphActivity.this,
                        llLinearOrQuadratic, fileName));
                CommonHelper.sendData(CalibrationGraphActivity.this, uris);
                return true;
            }
        });
    }

    private void updateGraphData() {

        // Any id other than 0 takes the quadratic text, so this method is meant only for ids 0 and
        // 1.
        tvEquation.setText(calibrationTypeId == 0 ?
                generateLinearEquationToShow() : generateQuadraticEquationToShow());
        tvXAxis.setText(
                getString(R.string.unit) + " (" + unit + ")");

        // The Y caption depends on device type: 3001 and 4001 get their own captions and all
        // others get absorbance. Each one appends the first standard's first wavelength name, e.g.
        // "(450 nm)".
        if(deviceType.contains(3001)){
            tvYAxis.setText(
                    getString(R.string.ntu) + " (" +
                            datasetResultArrayList.get(0).getWavelengthResults()[0].getWavelengthName() + " nm)");
        }else if(deviceType.contains(4001)){
            tvYAxis.setText(
                    getString(R.string.concentration) + " (" +
                            datasetResultArrayList.get(0).getWavelengthResults()[0].getWavelengthName() + " nm)");
        }else{
            tvYAxis.setText(
                    getString(R.string.absorbanceFullText) + " (" +
                            datasetResultArrayList.get(0).getWavelengthResults()[0].getWavelengthName() + " nm)");
        }
        // R² comes from index 6 of the linear result or position 3 of the quadratic coefficient
        // list. The text is parsed back when saving, so this four-decimal form is what gets
        // stored.
        tvRSquareValue.setText(
                Utils.showNDecimalPlace("0.0000",
                        (calibrationTypeId == 0 ?
                                Double.valueOf(dataForLinearTrendLine[6]) : Double.valueOf(dataForQuadraticTrendLine.get(2).get(3)))));
        // orderId 0 selects the plotting error message.
        checkForNaN(0);
    }

    private boolean isMethodNameNotExists() {
        DatabaseHelper databaseHelper = new DatabaseHelper(getBaseContext());
        // The name goes through Utils.doubleUpQuoteSQL before the lookup. A match shows an error
        // and returns false; otherwise the method returns true.
        boolean bMethodNameExist = databaseHelper
                .isContainMethodType(Utils.doubleUpQuoteSQL(edMethodName.getText().toString()));
        if (bMethodNameExist) {
            Utils.okAlertDialogShow(this, getString(R.string.error),
                    getString(R.string.methodNameAlreadyExisted));
        }
        return bMethodNameExist ? false : true;
    }

    /**
     * Builds one record from the form and the current fit, inserts it, and on success writes the
     * per-standard rows.
     */
    private void setMeasurementTypeForLinearAndQuadratic(String equation) {
        MeasurementType measurementType = new MeasurementType();
        // Linear and quadratic methods always use factor name 1 and the received unit.
        measurementType.setFactorName(1);
        measurementType.setEquation(equation);
        measurementType.setUnit(unit);
        measurementType.setFactorAvailable(1);
        // For device type 4001 the wavelength fields get fixed values instead of the first
        // standard's wavelength name.
        if(!deviceType.contains(4001)) {
            measurementType.setWavelengthID("" + datasetResultArrayList.get(0).getWavelengthResults()[0].getWavelengthName());
            measurementType.setWavelengthToCalculate(datasetResultArrayList.get(0).getWavelengthResults()[0].getWavelengthName());
            measurementType.setWavelengthToShow("" + datasetResultArrayList.get(0).getWavelengthResults()[0].getWavelengthName());
        }else{
            measurementType.setWavelengthID("393515");
            measurementType.setWavelengthToCalculate(393515);
            measurementType.setWavelengthToShow("393");
        }
        measurementType.setMeasurementTypeName(edMethodName.getText().toString());
        measurementType.setDataTime(Utils.getCurrentDateTime(this));
        measurementType.setCreatedBy(edCreatedBy.getText().toString());
        measurementType.setInstruction(edInstruction.getText().toString());
        measurementType.setReference(edReference.getText().toString());
        // Renders the standard curve layout to a JPG named after the method and stores its path.
        measurementType.setStandardCurve(FileHelper.getJpgUriFromView(this, llStandardCurve,
                edMethodName.getText().toString()).getPath());
        // Reads R² back from its label, so only the four decimals shown are kept.
        measurementType.setrSquare(Double.parseDouble(tvRSquareValue.getText().toString()));
        measurementType.setEquationToShow(tvEquation.getText().toString());
        // Stored as the id plus one, e.g. linear 0 becomes 1 and quadratic 1 becomes 2.
        measurementType.setCalibrationType(calibrationTypeId + 1);
        measurementType.setPinID(0);
        measurementType.setDeviceType(deviceType);

        measurementType.setType(3); //3 for calibration method
        measurementType.setGroupID(groupID);
        DatabaseHelper databaseHelper = new DatabaseHelper(getBaseContext());
        long methodTypeID = databaseHelper.setMeasurementType(measurementType);
        // A negative id means the insert failed. Then no data rows are written and no success
        // dialog appears.
        if (methodTypeID >= 0) {
            saveToMethodTypeData(databaseHelper, (int) methodTypeID);
        }
    }

    private void setMeasurementTypeForArithematic(String equation) {
        MeasurementType measurementType = new MeasurementType();
        // Type 2 stores factor name 2 and an empty unit. Other arithmetic ids store the id plus
        // one and the unit, e.g. 7 gives 8.
        measurementType.setFactorName(calibrationTypeId == 2 ? 2 : calibrationTypeId + 1);
        measurementType.setUnit(calibrationTypeId == 2 ? "" : unit);
        measurementType.setEquation(equation);
        measurementType.setFactorAvailable(1);
        // Wavelength names are joined as text, so 450 and 630 give "450630". The
        // parseInt for setWavelengthToCalculate below reads the result as an int, so the joined
        // digits must stay within int range.
        if (calibrationTypeId >= 2 && calibrationTypeId <= 5) {
            measurementType.setWavelengthID("" +
                    datasetResultArrayList.get(0).getWavelengthResults()[0].getWavelengthName() +
                    datasetResultArrayList.get(0).getWavelengthResults()[1].getWavelengthName());
        } else if (calibrationTypeId == 6) {
            // Type 6 joins all three names in result order 0, 1, 2.
            measurementType.setWavelengthID("" +
                    datasetResultArrayList.get(0).getWavelengthResults()[0].getWavelengthName() +
                    datasetResultArrayList.get(0).getWavelengthResults()[1].getWavelengthName() +
                    datasetResultArrayList.get(0).getWavelengthResults()[2].getWavelengthName());
        } else {
            // Type 7 and any other id use only the first wavelength name.
            measurementType.setWavelengthID("" +
                    datasetResultArrayList.get(0).getWavelengthResults()[0].getWavelengthName());
        }
        measurementType.setMeasurementTypeName(edMethodName.getText().toString());
        measurementType.setWavelengthToCalculate(Integer.parseInt(measurementType.getWavelengthID()));
        measurementType.setDataTime(Utils.getCurrentDateTime(this));
        measurementType.setCreatedBy(edCreatedBy.getText().toString());
        measurementType.setInstruction(edInstruction.getText().toString());
        measurementType.setReference(edReference.getText().toString());
        measurementType.setEquationToShow(tvEquation.getText().toString());
        measurementType.setCalibrationType(calibrationTypeId + 1);
        measurementType.setPinID(0);
        measurementType.setDeviceType(deviceType);
        // The shown wavelength is the same joined text as the ID.
        measurementType.setWavelengthToShow(measurementType.getWavelengthID());
        measurementType.setType(3); //3 for calibration method
        measurementType.setGroupID(groupID);
        DatabaseHelper databaseHelper = new DatabaseHelper(getBaseContext());
        long methodTypeID = databaseHelper.setMeasurementType(measurementType);
        if (methodTypeID >= 0) {
            saveToMethodTypeData(databaseHelper, (int) methodTypeID);
        }
    }

    private void saveToMethodTypeData(DatabaseHelper databaseHelper, int methodTypeID) {
        // Writes one data row per selected standard, in the concentration order from the earlier
        // sort; unselected standards are not saved. The success dialog appears even when there are
        // no rows.
        for (int i = 0; i < selectedDatasetResultArrayList.size(); i++) {
            MeasurementTypeData measurementTypeData = new MeasurementTypeData();
            // For device types 3001 and 4001 the transmittance reading goes into the absorbance
            // field, matching the values that were fitted.
            if (deviceType.contains(3001) || deviceType.contains(4001)) {
                measurementTypeData.setAbsorbance(selectedDatasetResultArrayList.get(i).getWavelengthResults()[0].getTransmittance());
            } else {
                measurementTypeData.setAbsorbance(selectedDatasetResultArrayList.get(i).getWavelengthResults()[0].getAbsorbance());
            }
            measurementTypeData.setConcentration(selectedDatasetResultArrayList.get(i).getConcentration());
            databaseHelper.setMeasurementTypeData(measurementTypeData, methodTypeID);
        }
        Utils.okAlertDialogShow(this, "",
                getString(R.string.methodCreationSuccessful));
    }

    /**
     * Checks run in the order name, creator, group, and only the first missing item is reported.
     * Text made only of whitespace counts as empty.
     */
    private boolean validateCompulsoryData() {
        boolean validated = false;
        if (edMethodName.getText().toString().trim().equals("")) {
            Utils.okAlertDialogShow(this, getString(R.string.error),
                    getString(R.string.methodNameNeededErrorMessage));
        }
        //Method made by is needed
        else if (edCreatedBy.getText().toString().trim().equals("")) {
            Utils.okAlertDialogShow(this, getString(R.string.error),
                    getString(R.string.createdByNeededErrorMessage));
        }
        //Group is needed
        else if (tvGroupName.getText().toString().trim().equals("") || groupID < 0) {
            Utils.okAlertDialogShow(this, getString(R.string.error),
                    getString(R.string.groupNeededErrorMessage));
        } else {
            validated = true;
        }
        return validated;
    }

    private String generateLinearEquationToShow() {
        // Takes the slope from index 4 and the intercept from index 5 of the linear result.
        String equation = "y = " +
                Utils.showNDecimalPlace("0.0000", dataForLinearTrendLine[4]) + "x";
        // Negative values already carry their minus sign, so only non-negative ones get an
        // explicit plus. Slope 2 with intercept -0.5 gives "y = 2.0000x-0.5000", and with
        // intercept 0.5 gives "y = 2.0000x+0.5000".
        equation += dataForLinearTrendLine[5] < 0 ? Utils.showNDecimalPlace("0.0000", dataForLinearTrendLine[5]) :
                "+" + Utils.showNDecimalPlace("0.0000", dataForLinearTrendLine[5]);
        return equation;
    }

    private String generateLinearEquationToSave() {
        String equationToSave = "";
        List<Double> concentrationList = new ArrayList<>();
        List<Double> absorbanceList = new ArrayList<>();
        TrendLineHelper trendLineHelper;

        // The y list uses transmittance for device types 3001 and 4001 and absorbance otherwise,
        // with concentrations collected alongside.
        for (int i = 0; i < selectedDatasetResultArrayList.size(); i++) {
            if (deviceType.contains(3001) || deviceType.contains(4001)) {
                absorbanceList.add(selectedDatasetResultArrayList.get(i).
                        getWavelengthResults()[0].getTransmittance());
            } else {
                absorbanceList.add(selectedDatasetResultArrayList.get(i).
                        getWavelengthResults()[0].getAbsorbance());
            }
            concentrationList.add(selectedDatasetResultArrayList.get(i).getConcentration());
        }
        // Concentration is passed first here, while prepareForGraph passes the reading first. The
        // coefficients come from calculateMandC rather than calculateLinearTrendLine.
        trendLineHelper = new TrendLineHelper(concentrationList, absorbanceList);
        // This local array shadows the field, so the chart's fit is not changed. Index 0 becomes
        // the coefficient of A1 and index 1 the constant.
        double[] dataForLinearTrendLine = trendLineHelper.calculateMandC();
        // The saved form uses A1 as the variable, e.g. "2.0000*A1-0.5000".
        equationToSave += Utils.showNDecimalPlace("0.0000", dataForLinearTrendLine[0]) + "*" + "A1";
        equationToSave += dataForLinearTrendLine[1] < 0 ?
                Utils.showNDecimalPlace("0.0000", dataForLinearTrendLine[1]) :
                "+" + Utils.showNDecimalPlace("0.0000", dataForLinearTrendLine[1]);
        Logs.showInfoLog("generateLinearEquationToSave", equationToSave);
        return equationToSave;
    }

    private SpannableStringBuilder generateQuadraticEquationToShow() {
        // The superscript and 75% size cover only the character at index 1, so "x2" renders as x
        // with a small raised 2.
        SpannableString ss1 = new SpannableString("x2");
        ss1.setSpan(new SuperscriptSpan(), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss1.setSpan(new RelativeSizeSpan(0.75f), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Positions 0, 1 and 2 of the third result list are the x², x and constant coefficients.
        // Each is signed as in the linear text, e.g. "y = 0.1000x²-2.0000x+3.0000".
        String firstPartEquation = "y = " + Utils.showNDecimalPlace("0.0000", dataForQuadraticTrendLine.get(2).get(0));
        SpannableStringBuilder firstPartEquationShow = new SpannableStringBuilder(firstPartEquation);
        String secondPartEquation = dataForQuadraticTrendLine.get(2).get(1) < 0 ?
                Utils.showNDecimalPlace("0.0000", dataForQuadraticTrendLine.get(2).get(1)) + "x" :
                "+" + Utils.showNDecimalPlace("0.0000", dataForQuadraticTrendLine.get(2).get(1)) + "x";
        String thirdPartEquation = dataForQuadraticTrendLine.get(2).get(2) < 0 ?
                Utils.showNDecimalPlace("0.0000", dataForQuadraticTrendLine.get(2).get(2)) :
                "+" + Utils.showNDecimalPlace("0.0000", dataForQuadraticTrendLine.get(2).get(2));
        SpannableStringBuilder secondPartEquationShow = new SpannableStringBuilder(secondPartEquation + thirdPartEquation);

        // The styled x2 sits between the x² coefficient and the remaining terms and keeps its
        // spans in the returned builder.
        return firstPartEquationShow
                .append(ss1).append(secondPartEquationShow);
    }

    private String generateQuadraticEquationToSave() {
        String equationToSave = "";
        List<Double> concentrationList = new ArrayList<>();
        List<Double> absorbanceList = new ArrayList<>();
        TrendLineHelper trendLineHelper;

        for (int i = 0; i < selectedDatasetResultArrayList.size(); i++) {
            if (deviceType.contains(3001) || deviceType.contains(4001)) {
                absorbanceList.add(selectedDatasetResultArrayList.get(i).
                        getWavelengthResults()[0].getTransmittance());
            } else {
                absorbanceList.add(selectedDatasetResultArrayList.get(i).
                        getWavelengthResults()[0].getAbsorbance());
            }
            concentrationList.add(selectedDatasetResultArrayList.get(i).getConcentration());
        }
        // Uses the same argument order as the linear save, concentration first. calculateABandC
        // returns the x², x and constant coefficients at indices 0 to 2.
        trendLineHelper = new TrendLineHelper(concentrationList, absorbanceList);
        double[] dataForAB_C_for_QuadraticTrendLine = trendLineHelper.calculateABandC();

        // Written as a*(A1*A1), then signed b*A1 and c, e.g. "0.1000*(A1*A1)-2.0000*A1+3.0000".
        equationToSave += Utils.showNDecimalPlace("0.0000", dataForAB_C_for_QuadraticTrendLine[0]) + "*(A1*A1)";
        equationToSave += dataForAB_C_for_QuadraticTrendLine[1] < 0 ?
                Utils.showNDecimalPlace("0.0000", dataForAB_C_for_QuadraticTrendLine[1]) + "*A1" :
                "+" + Utils.showNDecimalPlace("0.0000", dataForAB_C_for_QuadraticTrendLine[1]) + "*A1";
        equationToSave += dataForAB_C_for_QuadraticTrendLine[2] < 0 ?
                Utils.showNDecimalPlace("0.0000", dataForAB_C_for_QuadraticTrendLine[2]) :
                "+" + Utils.showNDecimalPlace("0.0000", dataForAB_C_for_QuadraticTrendLine[2]);

        Log.d(CLASS_TAG, String.format("generateQuadraticEquationToSave: %s", equationToSave));
        return equationToSave;
    }

    private String generateArithematicEquationToSave() { // A1/A2
        String equationToSave = "";
        // A1, A2 and A3 line up with wavelength results 0, 1 and 2, as
        // generateArithematicEquationToShow labels them.
        switch (calibrationTypeId) {
            case 2: //   /
                equationToSave += "A1/A2";
                break;
            case 3: //   -
                equationToSave += "A1-A2";
                break;
            case 4: //   +
                equationToSave += "A1+A2";
                break;
            case 5: //   *
                equationToSave += "A1*A2";
                break;
            case 6: //   (A1-A3)-(A2-A3)
                equationToSave += "(A1-A3)-(A2-A3)";
                break;
            case 7: //  k (absorbance)
                // The factor is appended as Java's double text, e.g. 1.5 gives "A1*1.5" and 2
                // gives "A1*2.0".
                equationToSave += "A1*" + factorX;
                break;
            default:
                equationToSave = "";
                break;
        }
        return equationToSave;
    }

    private String generateArithematicEquationToShow() {
        String equationToShow = "";
        switch (calibrationTypeId) {
            case 2: //   /
                // Each label uses the first standard's wavelength names, e.g. 450 and 630 give
                // "450 nm / 630 nm".
                equationToShow += datasetResultArrayList.get(0).getWavelengthResults()[0].getWavelengthName()
                        + " nm" + " / " +
                        datasetResultArrayList.get(0).getWavelengthResults()[1].getWavelengthName()
                        + " nm";
                break;
            case 3: //   -
                equationToShow += datasetResultArrayList.get(0).getWavelengthResults()[0].getWavelengthName()
                        + " nm" + " - " +
                        datasetResultArrayList.get(0).getWavelengthResults()[1].getWavelengthName()
                        + " nm";
                break;
            case 4: //   +
                equationToShow += datasetResultArrayList.get(0).getWavelengthResults()[0].getWavelengthName()
                        + " nm" + " + " +
                        datasetResultArrayList.get(0).getWavelengthResults()[1].getWavelengthName()
                        + " nm";
                break;
            case 5: //   *
                equationToShow += datasetResultArrayList.get(0).getWavelengthResults()[0].getWavelengthName()
                        + " nm" + " * " +
                        datasetResultArrayList.get(0).getWavelengthResults()[1].getWavelengthName()
                        + " nm";
                break;
            case 6: //   (A1-A3)-(A2-A3)
                // The third wavelength appears twice as the shared reference, e.g. "(450 nm - 700
                // nm) - (630 nm - 700 nm)".
                equationToShow += "(" + datasetResultArrayList.get(0).getWavelengthResults()[0].getWavelengthName()
                        + " nm - " +
                        datasetResultArrayList.get(0).getWavelengthResults()[2].getWavelengthName()
                        + " nm) - (" +
                        datasetResultArrayList.get(0).getWavelengthResults()[1].getWavelengthName()
                        + " nm - " +
                        datasetResultArrayList.get(0).getWavelengthResults()[2].getWavelengthName()
                        + " nm)";
                break;
            case 7: //  k (absorbance)
                equationToShow += datasetResultArrayList.get(0).getWavelengthResults()[0].getWavelengthName()
                        + " nm * " + factorX;
                break;
            default:
                equationToShow = "";
                break;
        }
        return equationToShow;
    }

    private void prepareForGraph() {
        // The split into selected and unselected runs only while the selected list is empty, so a
        // refit after a type change reuses the same standards.
        if (selectedDatasetResultArrayList.size() == 0) {
            divideDatasetResultArrayList();
        }
        List<Double> concentrationList = new ArrayList<>();
        List<Double> absorbanceList = new ArrayList<>();
        TrendLineHelper trendLineHelper;
        for (int i = 0; i < selectedDatasetResultArrayList.size(); i++) {
            concentrationList.add(selectedDatasetResultArrayList.get(i).getConcentration());
            Logs.showInfoLog("##", selectedDatasetResultArrayList.get(i).getWavelengthResults()[0].getTransmittance().doubleValue());
            if (deviceType.contains(3001) || deviceType.contains(4001)) {
                absorbanceList.add(selectedDatasetResultArrayList.get(i).
                        getWavelengthResults()[0].getTransmittance());
            } else {
                absorbanceList.add(selectedDatasetResultArrayList.get(i).
                        getWavelengthResults()[0].getAbsorbance());
            }
        }
        // Linear and quadratic fits take the reading list first and concentration second.
        // Arithmetic ids leave both fit fields unchanged.
        switch (calibrationTypeId) {
            case 0: {//linear
                trendLineHelper = new TrendLineHelper(absorbanceList, concentrationList);
                dataForLinearTrendLine = trendLineHelper.calculateLinearTrendLine();
                break;
            }
            case 1: {//quadratic
                trendLineHelper = new TrendLineHelper(absorbanceList, concentrationList);
                dataForQuadraticTrendLine = trendLineHelper.calculateQuadraticTrendLine();
                break;
            }
            default: {//arithematic
                break;
            }
        }
    }

    private boolean checkForNaN(int orderId) {//0- graph plotting issue, 1- when user tap on create method
        // Returns false after showing one dialog if the current fit holds NaN; ids other than 0
        // and 1 always pass.
        boolean dataAvailable = true;
        if (calibrationTypeId == 0) {
            // Stops at the first NaN, so only one dialog appears however many elements are NaN.
            for (double data : dataForLinearTrendLine
                    ) {
                if (Double.valueOf(data).isNaN()) {
                    if (orderId == 0) {
                        Utils.okAlertDialogShow(this, getResources().getString(R.string.error),
                                getResources().getString(R.string.cannotPlotGraphErrorMessage));
                    } else {
                        Utils.okAlertDialogShow(this, getResources().getString(R.string.error),
                                getResources().getString(R.string.cannotCreateMethod));
                    }
                    dataAvailable = false;
                    break;
                }
            }
        } else if (calibrationTypeId == 1) {
            // Only the coefficient and R² list at index 2 is checked; the other lists in the
            // quadratic result are not.
            if (dataForQuadraticTrendLine.get(2).get(0).isNaN() ||
                    dataForQuadraticTrendLine.get(2).get(1).isNaN() ||
                    dataForQuadraticTrendLine.get(2).get(2).isNaN() ||
                    dataForQuadraticTrendLine.get(2).get(3).isNaN()) {
                if (orderId == 0) {
                    Utils.okAlertDialogShow(this, getResources().getString(R.string.error),
                            getResources().getString(R.string.cannotPlotGraphErrorMessage));
                } else {
                    Utils.okAlertDialogShow(this, getResources().getString(R.string.error),
                            getResources().getString(R.string.cannotCreateMethod));
                }
                dataAvailable = false;
            }
        }
        return dataAvailable;
    }

    private void divideDatasetResultArrayList() {
        // Only the unselected list is cleared here. The selected list is refilled only when it is
        // already empty, so its entries are not duplicated.
        unSelectedDatasetResultArrayList.clear();
        for (DatasetResult datasetResult : datasetResultArrayList
                ) {
            Logs.showInfoLog("data", datasetResult.getConcentration() + "-" +
                    datasetResult.getWavelengthResults()[0].getTransmittance());
            if (datasetResult.isSelected()) {
                selectedDatasetResultArrayList.add(datasetResult);
            } else if (datasetResult.getConcentration() != null && datasetResult.isWorkable()) {
                unSelectedDatasetResultArrayList.add(datasetResult);
            }
        }
        sortDatasetResultArrayList(selectedDatasetResultArrayList);
        sortDatasetResultArrayList(unSelectedDatasetResultArrayList);
    }

    private void sortDatasetResultArrayList(ArrayList<DatasetResult> list) {
        // Sorts ascending by concentration, e.g. 2, 0.5, 1 become 0.5, 1, 2.
        Collections.sort(list, new Comparator<DatasetResult>() {
            @Override
            public int compare(DatasetResult first, DatasetResult second) {
                return first.getConcentration().compareTo(second.getConcentration());
            }
        });
    }

    private void graphDesignLayout() {
        combinedChart.getDescription().setEnabled(false);
        combinedChart.setBackgroundColor(Color.WHITE);
        combinedChart.setDrawGridBackground(false);
        combinedChart.setDrawBarShadow(false);
        combinedChart.setScaleEnabled(false);
        // Lines are drawn first, so the scatter points appear on top of the fitted curve.
        combinedChart.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.SCATTER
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
        // Only the left Y axis is shown.
        rightAxis.setEnabled(false);

        YAxis leftAxis = combinedChart.getAxisLeft();
        leftAxis.setDrawGridLines(true);

        XAxis xAxis = combinedChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisMinimum(0f);

        // Must exist before setGraphData uses it. It is created once here and reused on every type
        // change.
        graphDataSetHelper = new GraphDataSetHelper(getBaseContext());
        setGraphData();
    }

    private void setGraphData() {
        // A new CombinedData is built on each call: the fitted line for id 0 or 1, plus the
        // scatter points.
        CombinedData data = new CombinedData();
        if (calibrationTypeId == 0) {
            data.setData(graphDataSetHelper.generateLinearLineData(dataForLinearTrendLine));
        } else if (calibrationTypeId == 1) {
            data.setData(graphDataSetHelper.generateQuadraticLineData(dataForQuadraticTrendLine));
        }
        data.setData(
                graphDataSetHelper.generateScatterData(selectedDatasetResultArrayList,
                        unSelectedDatasetResultArrayList, deviceType));
        combinedChart.setOnChartValueSelectedListener(this);
        combinedChart.getXAxis().setGranularity(1.0f);
        // The X range is widened by one unit on each side of the helper's extremes, which are read
        // after the scatter data is built; e.g. 0 to 10 becomes -1 to 11. This overrides the
        // minimum of 0 set in graphDesignLayout.
        combinedChart.getXAxis().setAxisMinimum(graphDataSetHelper.getMinXValue() - 1);
        combinedChart.getXAxis().setAxisMaximum(graphDataSetHelper.getMaxXValue() + 1);
        combinedChart.setData(data);
        combinedChart.invalidate();
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // Shows the raw coordinates of the tapped point.
        Toast.makeText(this, "X: " + e.getX() + " , Y: " + e.getY(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNothingSelected() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // See which child activity is calling us back.
        if (resultCode == RESULT_OK) {
            // Only request 1234, the group picker, is handled; other results are ignored.
            switch (requestCode) {
                case 1234:
                    // Both extras must be present; otherwise the previous group stays.
                    if (data.hasExtra("groupID") && data.hasExtra("groupName")) {
                        groupID = data.getIntExtra("groupID", -1);
                        tvGroupName.setText(data.getStringExtra("groupName"));
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow simply closes this screen.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
