/*
 * Shows a calibration method received as JSON in the "strData" intent extra, and lets the user
 * save it as a new method. readJsonStream fills a MeasurementType and a list of
 * concentration/absorbance points, sorted by concentration. For calibration types 1 and 2,
 * prepareForGraph fits a linear or quadratic trend line before the views are bound, and
 * graphDesignLayout then draws the line with the points on a CombinedChart; any other type only
 * shows the equation text. The user edits the name, instruction and reference and picks a group
 * through GroupSelectionActivity. Create method stores the MeasurementType and then each point
 * through DatabaseHelper.
 */
package com.elrotia.noellay.photopette.controller.activity.method_maker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.elrotia.noellay.photopette.model.MeasurementType;
import com.elrotia.noellay.photopette.model.MeasurementTypeData;
import com.elrotia.noellay.photopette.model.Wavelength;
import com.elrotia.noellay.photopette.util.Logs;
import com.elrotia.noellay.photopette.util.Utils;
import com.elrotia.noellay.photopette.wrapper.ContextWrapper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalibrationGraphViewActivity extends AppCompatActivity implements
        OnChartValueSelectedListener {

    /**
     * Chart that draws the fitted line with the data points on top; a long press exports its
     * section as an image.
     */
    private CombinedChart combinedChart;
    private TextView tvCalibrationType, tvEquation,
            tvRSquareValue, tvCreateMethod, tvCreatedBy, tvXAxis, tvYAxis, tvGroupName;
    private EditText edMethodName, edInstruction, edReference;
    private Switch switchInstruction, switchReference;
    private View viewLineInstruction, viewLineReference;
    private LinearLayout llLinearOrQuadratic, llCalibrationType, llStandardCurve, llGroupName;
    /**
     * Holds the linear fit from TrendLineHelper; the six zeros stay in place unless calibration
     * type is 1 and prepareForGraph has run.
     */
    private double[] dataForLinearTrendLine = {0, 0, 0, 0, 0, 0};
    /**
     * Holds the quadratic fit; the 3 is only an initial capacity, so the list stays empty unless
     * calibration type is 2.
     */
    private List<ArrayList<Double>> dataForQuadraticTrendLine = new ArrayList<>(3);
    private GraphDataSetHelper graphDataSetHelper;

    /**
     * Filled from the JSON by readJsonStream, then overwritten with the edited fields by
     * setMeasurementType before it is stored.
     */
    MeasurementType measurementType = new MeasurementType();
    ArrayList<MeasurementTypeData> measurementTypeDataArrayList = new ArrayList<>();
    /**
     * Set from the group picker's result; the starting 0 passes the groupID < 0 check, so until a
     * group is picked only the empty group-name text blocks creation.
     */
    int groupID = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale wrapper is applied first and ViewPump wraps the localized context, so both
        // take effect on this activity.
        newBase = ContextWrapper.wrap(newBase, LanguageActivity.newLocale);
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration_graph_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        setTitle(getString(R.string.methodMakerTabTitle));
        // Parsing must finish before prepareForGraph, and the trend-line arrays must exist before
        // DesignLayout draws the chart; that is why views are bound only after both steps.
        if(getDataFromIntent()){
            if (measurementType.getCalibrationType() == 1 || measurementType.getCalibrationType() == 2) {
                prepareForGraph();
            }
            InitializeId();
            DesignLayout();
            CatchEvent();
        } else {
            // Any parse failure ends the activity at once, so none of the view fields are ever
            // bound in that case.
            Toast.makeText(this, getString(R.string.corruptedFile), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private boolean getDataFromIntent(){
        return readJsonStream(getIntent().getStringExtra("strData"));
    }

    public boolean readJsonStream(String data) {
        // Each key below is read with a getX call that throws JSONException when the key is
        // missing or of the wrong type; the catch at the end turns that into a false return.
        Logs.showInfoLog("json",data);
        try {
            JSONObject jsonObject = new JSONObject(data);
            measurementType.setFactorName(jsonObject.getInt("factorName"));
            // Every occurrence of each letter is replaced, wherever it appears; for example
            // "2*x+w" becomes "2*A1+A".
            String equation = jsonObject.getString("equation").replace("x", "A1").replace("w","A");
            measurementType.setEquation(equation);
            measurementType.setUnit(jsonObject.getString("unit"));
            measurementType.setFactorAvailable(jsonObject.getInt("factorAvailable"));
            measurementType.setWavelengthID(jsonObject.getString("wavelengthID"));
            measurementType.setMeasurementTypeName(jsonObject.getString("measurementTypeName"));
            // The value must be a whole-number string; otherwise parseInt throws
            // NumberFormatException, and the file is reported as corrupted.
            measurementType.setWavelengthToCalculate(Integer.parseInt(jsonObject.getString("wavelengthToCalculate")));
            measurementType.setDataTime(jsonObject.getString("dateTime"));
            measurementType.setCreatedBy(jsonObject.getString("createdBy"));
            measurementType.setInstruction(jsonObject.getString("instruction"));
            measurementType.setReference(jsonObject.getString("reference"));
            measurementType.setEquationToShow(jsonObject.getString("equationToShow"));
            // the calibration type is the last digit of the stored value
            int caltype = Character.getNumericValue(jsonObject.getString("calibrationType").charAt(jsonObject.getString("calibrationType").length() - 1));
            measurementType.setCalibrationType(caltype);
            // Pin ID and type are fixed values here and do not depend on the file contents.
            measurementType.setPinID(0);
            measurementType.setType(3);
            // Device type comes from one of three sources. An integer 1 derives it from the
            // wavelength to calculate, and any other integer gives the single code 3001. A string
            // is parsed directly. A missing key also derives it from the wavelength. A value of
            // any other JSON type leaves device type and wavelength to show unset.
            if (jsonObject.has("deviceType")) {
                Object deviceTypeObject = jsonObject.get("deviceType");
                if (deviceTypeObject instanceof Integer) {
                    List<Integer> deviceType = new ArrayList<>();
                    if (jsonObject.getInt("deviceType") == 1) {
                        // The wavelength number is turned into a string and then into an integer
                        // list through Utils, and that list is mapped to a device-type code
                        // string.
                        deviceType = Utils.getArrayListFromString(getDeviceTypeString(Utils.getArrayFromString(Integer.toString(measurementType.getWavelengthToCalculate()))));
                    }else{
                        deviceType.add(3001);
                    }
                    measurementType.setDeviceType(deviceType);
                    measurementType.setWavelengthToShow(measurementType.getWavelengthID());
                } else if (deviceTypeObject instanceof String) {
                    measurementType.setDeviceType(Utils.getArrayListFromString(jsonObject.getString("deviceType")));
                    // In the string case, "wavelengthToShow" must be present or getString throws;
                    // an empty value falls back to the wavelength ID.
                    if (jsonObject.getString("wavelengthToShow").length() != 0) {
                        measurementType.setWavelengthToShow(jsonObject.getString("wavelengthToShow"));
                    } else {
                        measurementType.setWavelengthToShow(measurementType.getWavelengthID());
                    }
                }
            } else {
                measurementType.setDeviceType(Utils.getArrayListFromString(getDeviceTypeString(Utils.getArrayFromString(Integer.toString(measurementType.getWavelengthToCalculate())))));
                measurementType.setWavelengthToShow(measurementType.getWavelengthID());
            }
            Logs.showInfoLog("deviceType",measurementType.getDeviceType() + " - " + measurementType.getWavelengthToCalculate());
            // Only when factorName is 1 does the file carry an R-squared value and a data array.
            // Otherwise the point list keeps whatever it held before, which on first load is
            // nothing.
            if(measurementType.getFactorName()==1){
                measurementType.setStandardCurve("");
                measurementType.setrSquare(jsonObject.getDouble("rSquare"));
                JSONArray measurementTypeDataJSONArray = jsonObject.getJSONArray("data");
                // Clearing first keeps a second call from adding duplicate points to the list.
                measurementTypeDataArrayList.clear();
                for (int i = 0; i < measurementTypeDataJSONArray.length(); i++) {
                    JSONObject innerObj = measurementTypeDataJSONArray.getJSONObject(i);
                    MeasurementTypeData measurementTypeData = new MeasurementTypeData();
                    measurementTypeData.setAbsorbance(innerObj.getDouble("absorbance"));
                    measurementTypeData.setConcentration(innerObj.getDouble("concentration"));
                    measurementTypeDataArrayList.add(measurementTypeData);
                }
                // The points are sorted by concentration in ascending order before they are drawn
                // and saved. Collections.sort is stable, so points with equal concentration keep
                // their file order.
                sortMeasurementTypeDataArrayList(measurementTypeDataArrayList);
            }

            return true;
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The rules are checked from top to bottom and the first match wins, so their order decides
     * the result. For [260] the result is "1001,103001". For [260,600] the first two rules fail
     * their size check and the third gives "1001". For [540] alone the result is "101001,103001",
     * but [540,630] stops earlier at "101001". A list that matches no rule gets "100001".
     */
    private String getDeviceTypeString(ArrayList<Integer> wavelength) {
        if ((wavelength.contains(260) || wavelength.contains(280)) && wavelength.size() == 1) {
            return "1001,103001";
        }

        if (wavelength.contains(600) && wavelength.size() == 1) {
            return "1001,2001";
        }

        if ((wavelength.contains(260) || wavelength.contains(280)) && wavelength.contains(600)) {
            return "1001";
        }

        if (wavelength.contains(340) || wavelength.contains(570)) {
            return "2001";
        }

        if (wavelength.contains(430) || wavelength.contains(700) || wavelength.contains(275)) {
            return "100001";
        }

        if (wavelength.contains(630) || wavelength.contains(410)) {
            return "101001";
        }

        if (wavelength.contains(540) && wavelength.size() == 1) {
            return "101001,103001";
        }

        if (wavelength.contains(370)) {
            return "102001";
        }

        // Reached only when 260 or 280 appears alongside 540 but not 600, and no earlier
        // wavelength rule matched; for example [260,540] gives "103001".
        if ((wavelength.contains(260) || wavelength.contains(280)) && wavelength.contains(540)) {
            return "103001";
        }

        if (wavelength.contains(270)) {
            return "104001";
        }

        if (wavelength.contains(532)) {
            return "105001";
        }

        return "100001";
    }

    private void sortMeasurementTypeDataArrayList(ArrayList<MeasurementTypeData> measurementTypeDataArrayList){
        Collections.sort(measurementTypeDataArrayList, new Comparator<MeasurementTypeData>() {
            @Override
            public int compare(MeasurementTypeData first, MeasurementTypeData second) {
                return Double.compare(first.getConcentration(),second.getConcentration());
            }
        });
    }

    /**
     * Must run before DesignLayout and CatchEvent, which both use these view fields.
     */
    private void InitializeId() {
        llLinearOrQuadratic = findViewById(R.id.llLinearOrQuadratic);
        llCalibrationType = findViewById(R.id.llCalibrationType);
        llStandardCurve = findViewById(R.id.llStandardCurve);
        llGroupName = findViewById(R.id.llGroupName);
        combinedChart = findViewById(R.id.combineChart);
        tvEquation = findViewById(R.id.tvEquation);
        tvCreateMethod = findViewById(R.id.tvCreateMethod);
        tvRSquareValue = findViewById(R.id.tvRSquareValue);
        tvCreatedBy = findViewById(R.id.tvCreatedBy);
        tvXAxis = findViewById(R.id.tvXAxis);
        tvYAxis = findViewById(R.id.tvYAxis);
        tvCalibrationType = findViewById(R.id.tvCalibrationType);
        tvGroupName = findViewById(R.id.tvGroupName);
        edMethodName = findViewById(R.id.edMethodName);
        edInstruction = findViewById(R.id.edInstruction);
        edReference = findViewById(R.id.edReference);
        switchInstruction = findViewById(R.id.switchInstruction);
        switchReference = findViewById(R.id.switchReference);
        viewLineInstruction = findViewById(R.id.viewLineInstruction);
        viewLineReference = findViewById(R.id.viewLineReference);
    }

    private void DesignLayout() {

        String[] calibrationTypeNames = {
                getString(R.string.calibrationType1),
                getString(R.string.calibrationType2)
        };

        // The type here is 1 or 2, so the names array is indexed at 0 or 1. Any other type hides
        // the whole graph section and shows only the equation.
        if (measurementType.getCalibrationType() == 1 || measurementType.getCalibrationType() == 2) {
            graphDesignLayout();
            tvCalibrationType.setText(calibrationTypeNames[measurementType.getCalibrationType()-1]);
            updateGraphData();
        } else {
            llLinearOrQuadratic.setVisibility(View.GONE);
            tvEquation.setText(measurementType.getEquationToShow());
        }
        edMethodName.setText(measurementType.getMeasurementTypeName());
        tvCreatedBy.setText(measurementType.getCreatedBy());
        if (measurementType.getInstruction() != null) edInstruction.setText(measurementType.getInstruction());
        if (measurementType.getReference() != null) edReference.setText(measurementType.getReference());
    }


    private void CatchEvent() {

        // Each switch shows or hides its text field together with its underline; the hidden text
        // is still read when the method is saved.
        switchInstruction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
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


        llGroupName.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CalibrationGraphViewActivity.this, GroupSelectionActivity.class);
                // Request code 1234 must match the check in onActivityResult, or the picked group
                // is ignored.
                startActivityForResult(intent, 1234);
            }
        });

        tvCreateMethod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The && checks short-circuit in order. An empty name stops before the database
                // lookup, and a name that already exists stops before the group check; each
                // failing check shows its own dialog.
                if(!edMethodName.getText().toString().isEmpty() && isMethodNameNotExists() && validateCompulsoryData()) {
                    setMeasurementType();
                    List<Object> wavelengths = new ArrayList<>();
                    for (Wavelength wavelength : MeasurementTypeHelper.wavelengths) {
                        wavelengths.add(wavelength.getWavelength());
                    }
                    // Refreshes the method types through MeasurementTypeHelper after
                    // setMeasurementType has written the method.
                    new MeasurementTypeHelper(getBaseContext())
                            .updateMethodTypes();
                }
            }
        });

        combinedChart.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ArrayList<Uri> imageUris = new ArrayList<>();
                // Renders the graph section to a JPG named "Graph-" plus the current date and
                // time, then hands its URI to CommonHelper.sendData.
                imageUris.add(FileHelper.getJpgUriFromView(CalibrationGraphViewActivity.this, llLinearOrQuadratic
                        , "Graph-"+ Utils.getCurrentDateTime(CalibrationGraphViewActivity.this)));
                CommonHelper.sendData(CalibrationGraphViewActivity.this,imageUris);
                // Returning true consumes the long press, so no other click handling runs after
                // it.
                return true;
            }
        });
    }

    private boolean validateCompulsoryData() {

        // Creation is blocked when the group name is blank or only spaces, or when the stored
        // group ID is negative.
        if (tvGroupName.getText().toString().trim().equals("") || groupID < 0 ) {
            Utils.okAlertDialogShow(CalibrationGraphViewActivity.this,
                    getString(R.string.error),
                    getString(R.string.groupNeededErrorMessage));
            return false;
        }

        return true;
    }

    /**
     * Fills the axis labels, equation and R-squared text; it is only called for graph types 1 and
     * 2.
     */
    private void updateGraphData(){
        tvEquation.setText(measurementType.getEquationToShow());
        tvXAxis.setText(getString(R.string.unit) + " (" + measurementType.getUnit() + ")");
        // The device-type list is checked for 3 before 4, so a list holding both gets the NTU
        // label. The wavelength in nm is appended to every label.
        if(measurementType.getDeviceType().contains(3)){
            tvYAxis.setText(getString(R.string.ntu) + " (" + measurementType.getWavelengthToShow() + " nm)");
        } else if(measurementType.getDeviceType().contains(4)){
            tvYAxis.setText(getString(R.string.concentration) + " (" + measurementType.getWavelengthToShow()+ " nm)");
        } else {
            tvYAxis.setText(getString(R.string.absorbanceFullText) + " (" + measurementType.getWavelengthToShow()+ " nm)");
        }
        // The string concatenation prints the raw double; when factorName is not 1 the file
        // supplies no R-squared, and whatever MeasurementType holds is shown.
        tvRSquareValue.setText(measurementType.getrSquare() + "");
    }

    private boolean isMethodNameNotExists() {
        DatabaseHelper myDbHelper = new DatabaseHelper(getBaseContext());
        boolean isNotExists = true;
        // The name typed by the user passes through Utils.doubleUpQuoteSQL before the lookup. A
        // match shows an error dialog and makes this method return false.
        if (myDbHelper.isContainMethodType(Utils.doubleUpQuoteSQL(edMethodName.getText().toString()))) {
            Utils.okAlertDialogShow(CalibrationGraphViewActivity.this,
                    getString(R.string.error),
                    getString(R.string.methodNameAlreadyExisted));
            isNotExists = false;
        }
        return isNotExists;
    }

    /**
     * Copies the edited fields into measurementType, stores it, and saves the points only when the
     * insert returns an ID of 0 or more.
     */
    private void setMeasurementType() {

        measurementType.setMeasurementTypeName(edMethodName.getText().toString());
        measurementType.setInstruction(edInstruction.getText().toString());
        measurementType.setReference(edReference.getText().toString());
        measurementType.setGroupID(groupID);

        if (measurementType.getCalibrationType() == 1 || measurementType.getCalibrationType() == 2) {
            // For graph types, the standard-curve section is rendered to a JPG named after the
            // method, and that file's path is stored with the method.
            measurementType.setStandardCurve(FileHelper.getJpgUriFromView(CalibrationGraphViewActivity.this,llStandardCurve
                    , edMethodName.getText().toString()).getPath());
        }

        DatabaseHelper myDbHelper = new DatabaseHelper(getBaseContext());
        long measurementTypeID = myDbHelper.setMeasurementType(measurementType);

        // A negative ID skips saving the points, and with it the success dialog shown by
        // saveToMethodTypeData.
        if (measurementTypeID >= 0) saveToMethodTypeData((int) measurementTypeID);
    }

    private void saveToMethodTypeData(int measurementTypeID) {
        // Each point is linked to the new method's ID and written through a new DatabaseHelper, in
        // the sorted order set by readJsonStream.
        for (MeasurementTypeData measurementTypeData : measurementTypeDataArrayList) {
            new DatabaseHelper(getBaseContext()).setMeasurementTypeData(measurementTypeData, measurementTypeID);
        }
        // The success dialog has an empty title.
        Utils.okAlertDialogShow(CalibrationGraphViewActivity.this
                , ""
                , getString(R.string.methodCreationSuccessful)
        );
    }

    /**
     * Builds x from concentration and y from absorbance, then fits only the line type selected by
     * the calibration type. Any other type leaves both fit fields at their defaults.
     */
    private void prepareForGraph() {
        List<Double> x = new ArrayList<>();
        List<Double> y = new ArrayList<>();
        TrendLineHelper trendLineHelper;
        for (MeasurementTypeData measurementTypeData : measurementTypeDataArrayList) {
            x.add(measurementTypeData.getConcentration());
            y.add(measurementTypeData.getAbsorbance());
        }

        // TrendLineHelper is given y first and x second, and calculateHighestPoint runs before
        // either fit is requested.
        trendLineHelper = new TrendLineHelper(y, x);
        trendLineHelper.calculateHighestPoint();

        switch(measurementType.getCalibrationType()) {
            case 1:
                dataForLinearTrendLine = trendLineHelper.calculateLinearTrendLine();
                break;
            case 2:
                dataForQuadraticTrendLine = trendLineHelper.calculateQuadraticTrendLine();
                break;
        }
    }

    /**
     * Sets fixed chart styling: no description, zooming off, right axis off, and left-axis grid
     * lines on. It then creates graphDataSetHelper, which setGraphData needs, so the helper must
     * exist before that call.
     */
    private void graphDesignLayout() {
        combinedChart.getDescription().setEnabled(false);
        combinedChart.setBackgroundColor(Color.WHITE);
        combinedChart.setDrawGridBackground(false);
        combinedChart.setDrawBarShadow(false);
        combinedChart.setScaleEnabled(false);
        // Lines are drawn before the scatter set, so the data points appear on top of the trend
        // line.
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
        rightAxis.setEnabled(false);
        YAxis leftAxis = combinedChart.getAxisLeft();
        leftAxis.setDrawGridLines(true);

        XAxis xAxis = combinedChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // This minimum of 0 is replaced in setGraphData by the helper's minimum minus 1.
        xAxis.setAxisMinimum(0f);
        graphDataSetHelper = new GraphDataSetHelper(getBaseContext());

        setGraphData();
    }

    private void setGraphData() {
        CombinedData data = new CombinedData();
        // The trend-line data is added first, then the scatter points, so the chart holds both
        // kinds of data.
        switch (measurementType.getCalibrationType()) {
            case 1:
                data.setData(graphDataSetHelper.generateLinearLineData(dataForLinearTrendLine));
                break;
            case 2:
                data.setData(graphDataSetHelper.generateQuadraticLineData(dataForQuadraticTrendLine));
                break;
        }

        data.setData(graphDataSetHelper.generateScatterData(measurementTypeDataArrayList));
        combinedChart.setOnChartValueSelectedListener(this);
        combinedChart.getXAxis().setGranularity(1f);
        // The x-range is padded by 1 on each side of the helper's minimum and maximum; for
        // example, 0 and 10 give an axis from -1 to 11.
        combinedChart.getXAxis().setAxisMinimum(graphDataSetHelper.getMinXValue() - 1f);
        combinedChart.getXAxis().setAxisMaximum(graphDataSetHelper.getMaxXValue() + 1f);
        combinedChart.setData(data);
        combinedChart.invalidate();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The group is taken only from an OK result for request 1234 that carries both extras, so
        // the -1 default is not used when groupID is present.
        if (resultCode == Activity.RESULT_OK && requestCode == 1234 && data.hasExtra("groupID") && data.hasExtra("groupName")) {
            groupID = data.getIntExtra("groupID", -1);
            tvGroupName.setText(data.getStringExtra("groupName"));
        }
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // Tapping a point shows its x and y values in a short toast.
        Toast.makeText(this, "X: " + e.getX() + " , Y: " + e.getY(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNothingSelected() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
