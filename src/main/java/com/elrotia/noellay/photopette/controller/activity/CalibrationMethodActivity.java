/*
 * Guides the user through calibrating the connected device against a fixed set of standard
 * solutions, then fits a calibration equation, stores it for each measurement type and charts it.
 * Each step starts with a buzzer command. The device's broadcasts arrive in mGattUpdateReceiver
 * and drive a cycle: light each selected wavelength in turn, collect its ADC and current readings,
 * then, after the last wavelength, evaluate either the air auto-zero (step 1) or one standard's
 * absorbance (later steps). The fields step, currentIndex and buzzerTime are shared state, and the
 * value passed to setBuzzer decides what actionAfterBuzzer does when the device reports the beep
 * finished. Accepted readings build up in absorbance1 and absorbance2, index-aligned with
 * standardSolutions. Device 3001 uses five standards and a quadratic fit per wavelength, while
 * device 4001 uses three standards and a linear fit of the difference between the two wavelengths'
 * absorbances.
 */
package com.elrotia.noellay.photopette.controller.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.kofigyan.stateprogressbar.StateProgressBar;
import com.kofigyan.stateprogressbar.StateProgressBar.StateNumber;
import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.controller.activity.settings.LanguageActivity;
import com.elrotia.noellay.photopette.helpers.AlgorithmHelper;
import com.elrotia.noellay.photopette.helpers.AutoZeroHelper;
import com.elrotia.noellay.photopette.helpers.CommonHelper;
import com.elrotia.noellay.photopette.helpers.DatabaseHelper;
import com.elrotia.noellay.photopette.helpers.GraphDataSetHelper;
import com.elrotia.noellay.photopette.helpers.MeasurementHelper;
import com.elrotia.noellay.photopette.helpers.MeasurementTypeHelper;
import com.elrotia.noellay.photopette.helpers.TrendLineHelper;
import com.elrotia.noellay.photopette.model.MeasurementTypeData;
import com.elrotia.noellay.photopette.model.Wavelength;
import com.elrotia.noellay.photopette.singletons.BluetoothSession;
import com.elrotia.noellay.photopette.util.Filters;
import com.elrotia.noellay.photopette.util.Logs;
import com.elrotia.noellay.photopette.util.Utils;
import com.elrotia.noellay.photopette.wrapper.ContextWrapper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CalibrationMethodActivity extends AppCompatActivity {


    /**
     * step is 1 during the air auto-zero and rises by one per accepted standard. currentIndex
     * points into selectedWavelengthArrayList at the wavelength being read. buzzerTime is the
     * value last sent to setBuzzer and selects the action in actionAfterBuzzer. dialogStage is 1
     * for dialogs that repeat the current step and 2 for those that accept it.
     */
    private int step = 1, currentIndex = 0 , buzzerTime = 0, dialogStage;

    private TextView tvMessage, tvError, tvRSquareValue1, tvRSquareValue2, tvRSquareName1, tvRSquareName2, tvXAxis, tvYAxis
            , tvMessageInFirst;
    private Button btnCalibrate;
    private LinearLayout llStandardCurve, llRSquareValue2;
    private StateProgressBar stateProgressBar;

    /**
     * Auto-zero values and the indices of readings that qualified, keyed by wavelength in nm, as
     * returned by AutoZeroHelper; calculateMeasurementResult looks up auto-zeros by the same
     * indices as the measurement readings.
     */
    private HashMap<Integer, List<Double>> autoZeroADC = new HashMap<>(), autoZeroADCOld = new HashMap<>();
    private HashMap<Integer, List<Integer> > qualifiedAirCalibrationIndex = new HashMap<>(), qualifiedAirCalibrationIndexOld = new HashMap<>();
    /**
     * Wavelength entries for the selected wavelengths, keyed by nm, filled during the LED cycle
     * and passed to AlgorithmHelper.calculateAbsorbance.
     */
    private final HashMap<Integer, Wavelength> wavelengthHashMap = new HashMap<>();

    /**
     * Fit results: the linear fit is an array whose index 6 is shown and stored as the rSquare
     * value, and each quadratic fit is a nested list whose element 2, item 3 plays that role.
     */
    private double []dataForLinearTrendLine1;
    private List<ArrayList<Double>> dataForQuadraticTrendLine1, dataForQuadraticTrendLine2;

    private CombinedChart combineChart;


    /**
     * Raw readings keyed by wavelength in nm and filled by the receiver: the auto-zero maps during
     * step 1, the measurement maps afterwards; a new reading for a wavelength replaces the
     * previous one.
     */
    private final HashMap<Integer, List<Integer>> autoZeroADCOn = new HashMap<>(), autoZeroADCOff = new HashMap<>();
    private final HashMap<Integer, double []> autoZeroCurrentLevel = new HashMap<>();
    private final HashMap<Integer, List<Integer>> measurementADCOn = new HashMap<>(), measurementADCOff = new HashMap<>();
    private final HashMap<Integer, double []> measurementCurrentLevel = new HashMap<>();
    private ArrayList<Integer> selectedWavelengthArrayList = new ArrayList<>();
    /**
     * absorbance1 holds the 570 or 393 nm results and absorbance2 the 850 or 515 nm results; index
     * 0 is the auto-zero point and index i pairs with standardSolutions[row][i].
     */
    private ArrayList<Double> absorbance1 = new ArrayList<>(), absorbance2 = new ArrayList<>();

    private GraphDataSetHelper graphDataSetHelper;
    /**
     * Row 0 serves device 3001 (five standards, shown with the ntu unit) and row 1 device 4001
     * (three standards); calibreatedMethodTypeIndex picks the row, and each row's first entry is
     * matched by the auto-zero.
     */
    private Double [][] standardSolutions = {{0.0, 100.0, 500.0, 1000.0, 2500.0}, {0.0, 5.0, 10.0}};

    /**
     * Accepted absorbance window per standard for device 3001, indexed by step - 2, so step 2, the
     * 100.0 standard, must read 0.05 to 0.3 at 570 nm and 0.03 to 0.24 at 850 nm.
     */
    private double [] lowAbs570 = {0.05, 0.2, 0.5, 1.9};
    private double [] highAbs570 = {0.3, 0.8, 1.5, 3.1};

    private double [] lowAbs850 = {0.03, 0.15, 0.4, 1.5};
    private double [] highAbs850 = {0.24, 0.65, 1.2, 2.5};

    /**
     * For device 4001 the window applies to absorbance1 minus absorbance2: step 2 (the 5.0
     * standard) accepts 0.27 to 0.55 and step 3 (10.0) accepts 0.57 to 0.85.
     */
    private double [] lowAbsNickel = {0.27, 0.57};
    private double [] highAbsNickel = {0.55, 0.85};

    /**
     * calibreatedMethodTypeIndex picks the row of standardSolutions and of the units array;
     * calibrationTypeID picks the fit, 1 for quadratic per wavelength and 0 for linear on the
     * difference.
     */
    private int calibreatedMethodTypeIndex = 0, calibrationTypeID = 0;

    private AlertDialog alertDialog;
    /**
     * The dialog contents wait here because the dialog is built only after the device reports the
     * buzzer done, in actionAfterBuzzer.
     */
    private String dialogTitle, dialogMessage, dialogButton1, dialogButton2;

    /**
     * Per-standard difference absorbance1 - absorbance2, used for the linear fit, the stored
     * points and the scatter points of device 4001.
     */
    ArrayList<Double> finalAbs = new ArrayList<>();


    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale from LanguageActivity is applied first and ViewPump wraps the result, so
        // resources and inflation follow the chosen language.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(newBase, LanguageActivity.newLocale)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_turbidity_calibration);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.calibration));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Device broadcasts drive the whole calibration, so the receiver is registered before the
        // button can start a step; RECEIVER_NOT_EXPORTED keeps other apps from sending to it, and
        // onDestroy unregisters it.
        registerReceiver(mGattUpdateReceiver, Filters.getADCIntentFilter(), Context.RECEIVER_NOT_EXPORTED);

        initializeId();
        designLayout();
        catchEvent();
    }

    private void initializeId(){

        stateProgressBar = findViewById(R.id.stateProgressBar);

        tvMessage = findViewById(R.id.tvMessage);
        tvError = findViewById(R.id.tvError);
        tvRSquareValue1 = findViewById(R.id.tvRSquareValue1);
        tvRSquareValue2 = findViewById(R.id.tvRSquareValue2);

        tvRSquareName1 = findViewById(R.id.tvRSquareName1);
        tvRSquareName2 = findViewById(R.id.tvRSquareName2);

        tvXAxis = findViewById(R.id.tvXAxis);
        tvYAxis = findViewById(R.id.tvYAxis);

        tvMessageInFirst = findViewById(R.id.tvMessageFirst);

        btnCalibrate = findViewById(R.id.btnCalibrate);
        llStandardCurve = findViewById(R.id.llStandardCurve);

        llRSquareValue2 = findViewById(R.id.llRSquareValue2);
        combineChart = findViewById(R.id.combineChart);


        // Device 3001 gets the quadratic two-wavelength fit with the first row of standards,
        // device 4001 the linear difference fit with the second row; any other ID keeps both
        // values at 0.
        if(BluetoothSession.getInstance().currentDeviceID == 3001) {
            calibrationTypeID = 1;
            calibreatedMethodTypeIndex = 0;
        }
        else if(BluetoothSession.getInstance().currentDeviceID == 4001) {
            calibrationTypeID = 0;
            calibreatedMethodTypeIndex = 1;
        }
    }

    private void designLayout(){

        // The progress bar has one state per entry of the standards row, the auto-zero taking the
        // first: five for 3001 and three for 4001.
        if(BluetoothSession.getInstance().currentDeviceID == 3001 ) {

            stateProgressBar.setMaxStateNumber(StateNumber.FIVE);
            tvMessageInFirst.setText(R.string.calibrationGuideMessageInFirstPageForTurbidity);

            tvXAxis.setText(getString(R.string.ntu));

            tvRSquareName1.setText(getString(R.string.rSquareValueWithWavelength, " (570nm)"));
            tvRSquareName2.setText(getString(R.string.rSquareValueWithWavelength, " (850nm)"));
        }
        else if(BluetoothSession.getInstance().currentDeviceID == 4001) {

            stateProgressBar.setMaxStateNumber(StateNumber.THREE);
            tvMessageInFirst.setText(R.string.calibrationGuideMessageInFirstPageForNickel);

            tvXAxis.setText(getString(R.string.concentrationFullText));

            tvRSquareName1.setText(getString(R.string.rSquareValueWithWavelength, ""));

            // Device 4001 shows a single rSquare value, for the difference fit, so the second
            // value row is hidden.
            llRSquareValue2.setVisibility(View.GONE);
        }

        graphDesignLayout();
    }

    private void graphDesignLayout(){

        combineChart.getDescription().setEnabled(false);

        combineChart.setBackgroundColor(Color.WHITE);
        combineChart.setDrawGridBackground(false);
        combineChart.setDrawBarShadow(false);

        combineChart.setScaleEnabled(false);

        // Lines are drawn before scatter points, so the measured standards appear on top of the
        // fitted curve.
        combineChart.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.SCATTER
        });

        Legend l = combineChart.getLegend();
        l.setWordWrapEnabled(true);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);

        YAxis rightAxis = combineChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawTopYLabelEntry(false);
        // Both y axes are hidden; only the x axis, starting at 0, is labelled, and setGraphData
        // later sets its range.
        rightAxis.setEnabled(false);

        YAxis leftAxis = combineChart.getAxisLeft();
        leftAxis.setDrawGridLines(true);
        leftAxis.setDrawTopYLabelEntry(false);
        leftAxis.setEnabled(false);

        XAxis xAxis = combineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisMinimum(0f);


        graphDataSetHelper = new GraphDataSetHelper(getBaseContext());
    }

    private void catchEvent(){
        btnCalibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // After updateUI the button text becomes the ok string, so the same button then
                // closes the screen instead of starting a step.
                if(btnCalibrate.getText().toString().equals(getString(R.string.ok))){

                    finish();
                }
                else {
                    // The 70 beep does not start the step itself; when the device reports the
                    // buzzer finished, actionAfterBuzzer case 70 starts the LED cycle, and the
                    // button stays disabled until that case re-enables it.
                    buzzerTime = 70;
                    BluetoothSession.getInstance().mBluetoothLeService.setBuzzer( buzzerTime);

                    disableMeasurement();
                }
            }
        });
    }


    /**
     * Starts one LED cycle for the current step with currentIndex at 0, which the field's start
     * value and every reset path (end of a cycle, case 900, dialog stage 1) provide.
     */
    private void startMeasurement(){
        setLED();
    }

    /**
     * Runs once per wavelength: it lights the LED at currentIndex and returns, and the
     * ACTION_SETLED reply stores the readings, advances currentIndex and calls back here. Once
     * currentIndex passes the last wavelength the collected readings are evaluated for the current
     * step, so with two wavelengths a step runs here three times: LED 0, LED 1, then evaluation.
     */
    private void setLED() {

        // The list is reloaded on every call, and the receiver's add methods key readings by this
        // same list through currentIndex.
        selectedWavelengthArrayList = new MeasurementTypeHelper(CalibrationMethodActivity.this).getAllWavelength();

        if (selectedWavelengthArrayList.size() > 0 && currentIndex < selectedWavelengthArrayList.size()) {

            // The LED characteristic and data come from the entry of the full wavelength list
            // whose nm matches the selected one.
            for (Wavelength universWavelength : MeasurementTypeHelper.wavelengths) {
                if (selectedWavelengthArrayList.get(currentIndex).intValue() == universWavelength.getWavelength().intValue()) {
                        // Entries are added only while the map has fewer wavelengths than are
                        // selected, so after the first full cycle the map stays fixed.
                        if (selectedWavelengthArrayList.size() > wavelengthHashMap.size())
                            wavelengthHashMap.put(universWavelength.getWavelength(), universWavelength);

                        BluetoothSession.getInstance().mBluetoothLeService.writeCharacteristic(universWavelength.getLedCharacteristic(), universWavelength.getData(), BluetoothGattCharacteristic.FORMAT_UINT32);
                }
            }
        } else {
            // Reset before evaluation, so the next cycle, whether it repeats this step or runs the
            // next one, starts at the first wavelength.
            currentIndex = 0;

            if(step == 1) {
                // The returned list holds the status array at 0 (Boolean success, int error code),
                // the auto-zero map at 1 and the qualified-index map at 3.
                ArrayList<Object> calculatedAutoZeros = new AutoZeroHelper(CalibrationMethodActivity.this, 3, autoZeroADCOn,
                        autoZeroADCOff, autoZeroCurrentLevel, selectedWavelengthArrayList).getCalculatedAutoZeros();


                    Object []autoZeroStatus = (Object[])calculatedAutoZeros.get(0);

                    boolean isSuccess = (Boolean) autoZeroStatus[0];
                    int errorCode = (int) autoZeroStatus[1];

                    // A success keeps the new auto-zero even when it carries a warning code; a
                    // failure leaves the earlier maps in place and only shows an error.
                    if (isSuccess) {

                        autoZeroADCOld = autoZeroADC;
                        qualifiedAirCalibrationIndexOld = qualifiedAirCalibrationIndex;

                        autoZeroADC = (HashMap<Integer, List<Double>>) calculatedAutoZeros.get(1);
                        qualifiedAirCalibrationIndex = (HashMap<Integer, List<Integer>>) calculatedAutoZeros.get(3);

                        // The auto-zero counts as the first standard, the 0.0 entry of
                        // standardSolutions. Both lists get 0.0 at index 0, so later readings line
                        // up with standardSolutions by index. This runs before the error-code
                        // check, so a success with a warning has already added the point, and a
                        // repeat replaces it.
                        absorbance1.clear();
                        absorbance2.clear();
                        absorbance1.add( 0.0);
                        absorbance2.add( 0.0);

                        // Code -1 means no warning: a 150 beep, for which actionAfterBuzzer has no
                        // case, and the move to step 2.
                        if(errorCode == -1) {

                            buzzerTime = 150;
                            BluetoothSession.getInstance().mBluetoothLeService.setBuzzer( buzzerTime);
                            updateProgress();
                        }
                        else goToAirErrorOrWarningDialogBuzzer(errorCode);

                    }
                    else {
                        goToAirErrorOrWarningDialogBuzzer(errorCode);
                    }


            }
            else {
                // The measurement helper gets the auto-zero's qualified indices and the current
                // step; its list holds the status array at 0 and the qualified measurement indices
                // at 1.
                ArrayList<Object> calculatedMeasurement = new MeasurementHelper(CalibrationMethodActivity.this, 1,
                        measurementADCOn, measurementADCOff, measurementCurrentLevel, selectedWavelengthArrayList,
                        qualifiedAirCalibrationIndex, step).getCalculatedMeasurement();


                Object []measurementStatus = (Object[])calculatedMeasurement.get(0);

                boolean isSuccess = (Boolean) measurementStatus[0];
                int errorCode = (int) measurementStatus[1];

                if (isSuccess) {

                    HashMap<Integer, List<Integer>> qualifiedMeasurementIndex = (HashMap<Integer, List<Integer>>) calculatedMeasurement.get(1);

                    // Appends this standard's value to absorbance1 and absorbance2, which
                    // isInIdealRange then checks as the last entries.
                    calculateMeasurementResult(qualifiedMeasurementIndex);

                    Logs.showInfoLog("Abs 1", absorbance1);
                    Logs.showInfoLog("Abs 2", absorbance2);

                    // The range check comes before the device's error code: an out-of-range
                    // reading is removed so the lists stay aligned with standardSolutions, and
                    // code 5 shows the inline calibration error; step is unchanged, so the same
                    // standard is measured again.
                    if(!isInIdealRange()) {

                        absorbance1.remove(absorbance1.size() - 1);
                        absorbance2.remove(absorbance2.size() - 1);

                        goToMeasurementErrorOrWarningDialogBuzzer(5);

                        Logs.showInfoLog("Abs 1", absorbance1);
                        Logs.showInfoLog("Abs 2", absorbance2);
                    }
                    else if(errorCode == -1) {

                        buzzerTime = 150;
                        BluetoothSession.getInstance().mBluetoothLeService.setBuzzer( buzzerTime);
                        updateProgress();
                    }
                    else if(isAbsLargerThan3() && errorCode == 4) {
                        goToMeasurementErrorOrWarningDialogBuzzer(errorCode);
                    }
                    else{
                        buzzerTime = 150;
                        BluetoothSession.getInstance().mBluetoothLeService.setBuzzer( buzzerTime);
                        updateProgress();
                    }
                } else {

                    // On failure calculateMeasurementResult is not called, so no absorbance is
                    // added for this step.
                    goToMeasurementErrorOrWarningDialogBuzzer(errorCode);
                }
            }
        }
    }

    /**
     * Moves step forward and shows the prompt for the next standard, built from the same row of
     * standards and units; for example, step 2 on device 3001 shows 100.0 followed by the ntu
     * string. Step 4 on device 4001 or step 6 on device 3001 means every standard has an
     * absorbance, so the fit, chart and result view follow.
     */
    private void updateProgress(){


        // Indexed by calibreatedMethodTypeIndex, in the same order as the rows of
        // standardSolutions.
        final String units[] = {getString(R.string.ntu), getString(R.string.unit8)};

        ++step;
        // Undoes the hidden-or-left-aligned layout that callTurbidityError may have set.
        tvError.setVisibility(View.GONE);
        tvMessage.setGravity(Gravity.CENTER);

        switch (step){

            case 2:
                stateProgressBar.setCurrentStateNumber(StateNumber.TWO);
                tvMessage.setText(getString(R.string.calibrateSolutionB, standardSolutions[calibreatedMethodTypeIndex][1] + " " + units[calibreatedMethodTypeIndex]));
                tvMessageInFirst.setVisibility(View.GONE);
                break;
            case 3:
                stateProgressBar.setCurrentStateNumber(StateNumber.THREE);
                tvMessage.setText(getString(R.string.calibrateSolutionC, standardSolutions[calibreatedMethodTypeIndex][2] + " " + units[calibreatedMethodTypeIndex]));
                break;
            case 4:
                if(BluetoothSession.getInstance().currentDeviceID == 3001) {
                    stateProgressBar.setCurrentStateNumber(StateNumber.FOUR);
                    tvMessage.setText(getString(R.string.calibrateSolutionD, standardSolutions[calibreatedMethodTypeIndex][3] + " " + units[calibreatedMethodTypeIndex]));
                }
                else if(BluetoothSession.getInstance().currentDeviceID == 4001) {
                    // Device 4001 has only the standards 0.0, 5.0 and 10.0, so after the auto-zero
                    // and two readings it finishes here.
                    calculateEquationAndSaveData();
                    setGraphData();
                    updateUI();
                }
                break;
            case 5:
                stateProgressBar.setCurrentStateNumber(StateNumber.FIVE);
                tvMessage.setText(getString(R.string.calibrateSolutionE, standardSolutions[calibreatedMethodTypeIndex][4] + " " + units[calibreatedMethodTypeIndex]));
                break;
            case 6:
                calculateEquationAndSaveData();
                setGraphData();
                updateUI();
                break;
        }
    }

    /**
     * Shows the fit quality from the same positions that calculateEquationAndSaveData stores, so
     * it must run after that method has filled the trend line fields; the button then becomes the
     * ok button that closes the screen.
     */
    private void updateUI(){

        if(calibrationTypeID == 1) {

            tvRSquareValue1.setText(Utils.showNDecimalPlace("0.0000", dataForQuadraticTrendLine1.get(2).get(3)));
            tvRSquareValue2.setText(Utils.showNDecimalPlace("0.0000", dataForQuadraticTrendLine2.get(2).get(3)));
        }
        else if(calibrationTypeID == 0) {
             tvRSquareValue1.setText(Utils.showNDecimalPlace("0.0000", dataForLinearTrendLine1[6]));
        }

        stateProgressBar.setAllStatesCompleted(true);
        tvMessage.setText(getString(R.string.calibrationCompleted));
        btnCalibrate.setText(getString(R.string.ok));
        llStandardCurve.setVisibility(View.VISIBLE);
    }

    /**
     * Fits and stores the calibration. For device 3001 absorbance1 goes to measurement type 0 and
     * absorbance2 to type 1, each with its own quadratic equation, points and rSquare, and
     * calibration type 2; for device 4001 type 0 gets the linear fit of the differences and
     * calibration type 1.
     */
    private void calculateEquationAndSaveData(){

        if(calibrationTypeID == 1) {

            for(int i = 0; i < 2 ; i ++) {
                if (i == 0) {

                    dataForQuadraticTrendLine1 = new TrendLineHelper(absorbance1,
                            new ArrayList<>(Arrays.asList(standardSolutions[calibreatedMethodTypeIndex])))
                            .calculateQuadraticTrendLine();

                    MeasurementTypeHelper.measurementTypes.get(i).setEquation(generateQuadraticEquationToSave(absorbance1));
                    saveToMethodTypeData(MeasurementTypeHelper.measurementTypes.get(i).getMeasurementTypeID(), absorbance1);

                    // The rSquare is formatted and parsed back, so the stored value keeps only the
                    // precision of the 0.0000 pattern.
                    MeasurementTypeHelper.measurementTypes.get(i).setrSquare(Double.parseDouble(Utils.showNDecimalPlace("0.0000", dataForQuadraticTrendLine1.get(2).get(3))));

                } else {

                    dataForQuadraticTrendLine2 = new TrendLineHelper(absorbance2,
                            new ArrayList<>(Arrays.asList(standardSolutions[calibreatedMethodTypeIndex])))
                            .calculateQuadraticTrendLine();

                    MeasurementTypeHelper.measurementTypes.get(i).setEquation(generateQuadraticEquationToSave(absorbance2));
                    saveToMethodTypeData(MeasurementTypeHelper.measurementTypes.get(i).getMeasurementTypeID(), absorbance2);

                    MeasurementTypeHelper.measurementTypes.get(i).setrSquare(Double.parseDouble(Utils.showNDecimalPlace("0.0000", dataForQuadraticTrendLine2.get(2).get(3))));
                }


                MeasurementTypeHelper.measurementTypes.get(i).setFactorName(1);
                MeasurementTypeHelper.measurementTypes.get(i).setFactorAvailable(1);
                MeasurementTypeHelper.measurementTypes.get(i).setDeviceAddress(BluetoothSession.getInstance().deviceAddress);
                MeasurementTypeHelper.measurementTypes.get(i).setStandardCurve("");
                MeasurementTypeHelper.measurementTypes.get(i).setCalibrationType(2);

                MeasurementTypeHelper.measurementTypes.get(i).setDataTime(Utils.getCurrentDateTime(CalibrationMethodActivity.this));
                // Each measurement type is written to the database after its fields are set, so
                // this loop updates both rows.
                new DatabaseHelper(CalibrationMethodActivity.this).updateMeasurementType(MeasurementTypeHelper.measurementTypes.get(i));

                Logs.showInfoLog("Equation", MeasurementTypeHelper.measurementTypes.get(i).getEquation());
            }
        }
        else if(calibrationTypeID == 0) {

            finalAbs.clear();

            // Differences pair entries by index, so absorbance2 must have at least as many entries
            // as absorbance1.
            for(int j = 0 ; j < absorbance1.size() ; j ++)
                finalAbs.add(absorbance1.get(j) - absorbance2.get(j));

            dataForLinearTrendLine1 = new TrendLineHelper(finalAbs,
                    new ArrayList<>(Arrays.asList(standardSolutions[calibreatedMethodTypeIndex])))
                    .calculateLinearTrendLine();

            // The equation is fitted with A1 as its variable, and the replacement rewrites it in
            // terms of the difference, so 12.5000*A1-0.3000 becomes 12.5000*(A1-A2)-0.3000.
            MeasurementTypeHelper.measurementTypes.get(0).setEquation(generateLinearEquationToSave(finalAbs).replace("A1", "(A1-A2)"));
            // For device 4001 the stored points are the differences, not the single-wavelength
            // absorbances.
            saveToMethodTypeData(MeasurementTypeHelper.measurementTypes.get(0).getMeasurementTypeID(), finalAbs);

            MeasurementTypeHelper.measurementTypes.get(0).setrSquare(Double.parseDouble(Utils.showNDecimalPlace("0.0000", dataForLinearTrendLine1[6])));

            MeasurementTypeHelper.measurementTypes.get(0).setFactorName(1);
            MeasurementTypeHelper.measurementTypes.get(0).setFactorAvailable(1);
            MeasurementTypeHelper.measurementTypes.get(0).setDeviceAddress(BluetoothSession.getInstance().deviceAddress);
            MeasurementTypeHelper.measurementTypes.get(0).setStandardCurve("");
            MeasurementTypeHelper.measurementTypes.get(0).setCalibrationType(1);

            MeasurementTypeHelper.measurementTypes.get(0).setDataTime(Utils.getCurrentDateTime(CalibrationMethodActivity.this));
            new DatabaseHelper(CalibrationMethodActivity.this).updateMeasurementType(MeasurementTypeHelper.measurementTypes.get(0));

            Logs.showInfoLog("Equation", MeasurementTypeHelper.measurementTypes.get(0).getEquation());
        }

        // The connected device now counts as calibrated, as a new connection would find it.
        BluetoothSession.getInstance().isCalibrated = true;
        // Both devices stamp measurement type 0 in the branch above, so it supplies the session's
        // calibration time.
        BluetoothSession.getInstance().calibratedDateTime = MeasurementTypeHelper.measurementTypes.get(0).getDataTime();
    }

    /**
     * Builds the chart from the trend line fields and the accepted points: two curves and two
     * point sets for device 3001, one of each for device 4001.
     */
    private void setGraphData(){

        CombinedData data = new CombinedData();

        if(calibrationTypeID == 0) {

            data.setData(graphDataSetHelper.generateLinearLineData(dataForLinearTrendLine1));
            data.setData(graphDataSetHelper.generateScatterData(finalAbs,
                    (standardSolutions[calibreatedMethodTypeIndex])));

        }
        else if(calibrationTypeID == 1) {

            data.setData(graphDataSetHelper.generateQuadraticLineData(dataForQuadraticTrendLine1, dataForQuadraticTrendLine2));
            data.setData(graphDataSetHelper.generateScatterData(absorbance1, absorbance2,
                    (standardSolutions[calibreatedMethodTypeIndex])));
        }

        // The x range is read from the helper after the data sets are generated and padded by 1 on
        // each side, with ticks at steps of 1.
        combineChart.getXAxis().setGranularity(1);
        combineChart.getXAxis().setAxisMinimum(graphDataSetHelper.getMinXValue() - 1);
        combineChart.getXAxis().setAxisMaximum(graphDataSetHelper.getMaxXValue() + 1);

        combineChart.setData(data);
        combineChart.invalidate();
    }

    /**
     * Replaces the stored points for one measurement type: the old rows are deleted, then each
     * absorbance is stored with the concentration at the same index, so abs must be no longer than
     * the row of standardSolutions.
     */
    private void saveToMethodTypeData(int measurementTypeID, ArrayList<Double> abs){

        DatabaseHelper databaseHelper = new DatabaseHelper(CalibrationMethodActivity.this);
        databaseHelper.deleteMeasurementTypeDataID(measurementTypeID);
        databaseHelper.closeDatabase();


        for(int i = 0 ; i < abs.size(); i ++) {

            Logs.showInfoLog("abs", abs);

            MeasurementTypeData measurementTypeData = new MeasurementTypeData();
            measurementTypeData.setAbsorbance(abs.get(i));
            measurementTypeData.setConcentration(standardSolutions[calibreatedMethodTypeIndex][i]);

            new DatabaseHelper(getBaseContext()).setMeasurementTypeData(measurementTypeData, measurementTypeID);
        }
    }

    /**
     * Takes as many absorbances as there are standards and fits them against the concentrations;
     * calculateMandC returns the slope at 0 and the intercept at 1. A negative intercept already
     * carries its minus sign, so + is added only for zero or positive values: slope 12.5 and
     * intercept 0.3 give 12.5000*A1+0.3000 with the 0.0000 pattern.
     */
    private String generateLinearEquationToSave(ArrayList<Double> abs) {

        String equation = "";

        List<Double> concentration = new ArrayList<>();
        List<Double> absorbance = new ArrayList<>();

        for (int i = 0; i < standardSolutions[calibreatedMethodTypeIndex].length; i++) {

            absorbance.add(abs.get(i));
            concentration.add(standardSolutions[calibreatedMethodTypeIndex][i]);
        }

        double[] mandc = new TrendLineHelper(concentration, absorbance).calculateMandC();

        equation = Utils.showNDecimalPlace("0.0000", mandc[0]) + "*A1";

        if (mandc[1] < 0)
            equation += Utils.showNDecimalPlace("0.0000", mandc[1]);
        else
            equation += ("+" + Utils.showNDecimalPlace("0.0000", mandc[1]));

        Logs.showInfoLog("generateLinearEquationToSave", equation);
        return equation;
    }


    /**
     * Works like the linear form, with calculateABandC returning the coefficients of A1 squared,
     * A1 and the constant; for example 0.5, -1.2 and 3 give 0.5000*(A1*A1)-1.2000*A1+3.0000 with
     * the 0.0000 pattern.
     */
    private String generateQuadraticEquationToSave(ArrayList<Double> abs) {

        String equation = "";

        List<Double> concentration = new ArrayList<>();
        List<Double> absorbance = new ArrayList<>();

        for (int i = 0; i < standardSolutions[calibreatedMethodTypeIndex].length; i++) {

            absorbance.add(abs.get(i));
            concentration.add(standardSolutions[calibreatedMethodTypeIndex][i]);
        }

        double[] mandc = new TrendLineHelper(concentration, absorbance).calculateABandC();

        equation = Utils.showNDecimalPlace("0.0000", mandc[0]) + "*(A1*A1)";

        if (mandc[1] < 0)
            equation += Utils.showNDecimalPlace("0.0000", mandc[1]) + "*A1";
        else
            equation += ("+" + Utils.showNDecimalPlace("0.0000", mandc[1]) + "*A1");

        if (mandc[2] < 0)
            equation += Utils.showNDecimalPlace("0.0000", mandc[2]);
        else
            equation += ("+" + Utils.showNDecimalPlace("0.0000", mandc[2]));


        Logs.showInfoLog("generateQuadraticEquationToSave", equation);
        return equation;
    }

    /**
     * Checks the newest absorbance against the window for this step, so it must run after
     * calculateMeasurementResult and before updateProgress raises step. Device 3001 needs both
     * wavelengths inside their windows, bounds included; at step 3, absorbance1 must lie in 0.2 to
     * 0.8 and absorbance2 in 0.15 to 0.65. Device 4001 checks only the difference, and other
     * devices always pass.
     */
    private boolean isInIdealRange(){


        Logs.showInfoLog("#### Abs 1", absorbance1.get(absorbance1.size() - 1).doubleValue());
        Logs.showInfoLog("#### Abs 2", absorbance2.get(absorbance2.size() - 1).doubleValue());

        if(BluetoothSession.getInstance().currentDeviceID == 3001) {

            return (lowAbs570[step - 2] <= absorbance1.get(absorbance1.size() - 1) &&  absorbance1.get(absorbance1.size() - 1) <= highAbs570[step - 2])
                && (lowAbs850[step - 2] <= absorbance2.get(absorbance2.size() - 1) &&  absorbance2.get(absorbance2.size() - 1) <= highAbs850[step - 2]);
        }
        else if(BluetoothSession.getInstance().currentDeviceID == 4001) {

            Logs.showInfoLog("#### " + lowAbsNickel[step - 2] , absorbance1.get(absorbance1.size() - 1)
                    + "-"  + absorbance2.get(absorbance2.size() - 1)
                    + "=" + (absorbance1.get(absorbance1.size() - 1) - absorbance2.get(absorbance2.size() - 1)));
            Logs.showInfoLog("#### " + highAbsNickel[step - 2] , absorbance1.get(absorbance1.size() - 1)
                    + "-"  + absorbance2.get(absorbance2.size() - 1)
                    + "=" + (absorbance1.get(absorbance1.size() - 1) - absorbance2.get(absorbance2.size() - 1)));

            return lowAbsNickel[step - 2] <=  absorbance1.get(absorbance1.size() - 1) - absorbance2.get(absorbance2.size() - 1)
                    && (absorbance1.get(absorbance1.size() - 1) - absorbance2.get(absorbance2.size() - 1)) <= highAbsNickel[step - 2];
        }
        else return true;
    }

    /**
     * Reads index step - 1, which holds this step's reading because index 0 is the auto-zero. With
     * two selected wavelengths both readings must exceed 3: 3.2 and 2.9 count 1, which does not
     * equal 2, so the result is false.
     */
    private boolean isAbsLargerThan3() {

        return (absorbance1.get(step - 1) > 3 ? 1 : 0) + (absorbance2.get(step - 1) > 3 ? 1 : 0) == selectedWavelengthArrayList.size();
    }

    /**
     * For each selected wavelength, builds the ADC differences (on minus off) at the qualified
     * indices and the auto-zero values at the same indices, then turns them into one absorbance.
     * With no qualified indices, a single -1 and the first auto-zero value are passed instead.
     * Results for 570 or 393 nm go to absorbance1 and for 850 or 515 nm to absorbance2; other
     * wavelengths add nothing.
     */
    private void calculateMeasurementResult(HashMap<Integer, List<Integer>> qualifiedMeasurementIndex){

        for (int inx = 0; inx < selectedWavelengthArrayList.size(); inx++) {

            int nm = selectedWavelengthArrayList.get(inx);
            ArrayList<Integer> adc = new ArrayList<>();
            ArrayList<Double> autoZeros = new ArrayList<>();

            if (qualifiedMeasurementIndex.get(nm) != null) {

                for (int qi = 0; qi < qualifiedMeasurementIndex.get(nm).size(); qi++) {

                    // One index selects the on reading, the off reading and the auto-zero, so
                    // those lists must cover every qualified index.
                    adc.add(measurementADCOn.get(nm).get(qualifiedMeasurementIndex.get(nm).get(qi)) - measurementADCOff.get(nm).get(qualifiedMeasurementIndex.get(nm).get(qi)));
                    autoZeros.add(autoZeroADC.get(nm).get(qualifiedMeasurementIndex.get(nm).get(qi)));
                }
            } else {

                adc.add(-1);
                autoZeros.add(autoZeroADC.get(nm).get(0));

            }

            Logs.showInfoLog("NoeAutoZero ", autoZeros);

            if(nm == 570 || nm == 393)
                absorbance1.add( AlgorithmHelper.calculateAbsorbance(CalibrationMethodActivity.this, adc, autoZeros, wavelengthHashMap.get(nm)));
            else if(nm == 850 || nm == 515)
                absorbance2.add( AlgorithmHelper.calculateAbsorbance(CalibrationMethodActivity.this, adc, autoZeros, wavelengthHashMap.get(nm)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_redo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){

            case android.R.id.home:
                finish();
                return true;
            // Redo restarts the screen with its own intent, so the new instance begins again at
            // the auto-zero with empty readings; rows already written to the database stay.
            case R.id.action_redo:
                Intent intent = getIntent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
                startActivity(intent);
                // After break the superclass handler's result is returned.
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {

        unregisterReceiver(mGattUpdateReceiver);
        super.onDestroy();
    }

    /**
     * Each broadcast matched by the filter registered in onCreate is handled here, on the main
     * thread.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                // One LED reading arrives as an ADC-on list, an ADC-off list and current levels;
                // addCurrentLevel runs last because it advances currentIndex and lights the next
                // LED, so the other two must already be stored under the same wavelength.
                case "com.elrotia.noellay.photopette.ACTION_SETLED":
                    addADCOn( intent.getIntegerArrayListExtra( "com.elrotia.noellay.photopette.ACTION_ADC_ON"));
                    addADCOff( intent.getIntegerArrayListExtra( "com.elrotia.noellay.photopette.ACTION_ADC_OFF"));
                    addCurrentLevel( intent.getDoubleArrayExtra( "com.elrotia.noellay.photopette.ACTION_REALTIME_CURRENTLEVEL"));
                    break;
                // The buzzer finished, and buzzerTime, set by whatever started the beep, decides
                // what happens next.
                case "com.elrotia.noellay.photopette.ACTION_BUZZER":
                    actionAfterBuzzer();
                    break;
                // The device's trigger acts as a press: with a dialog open it beeps 60 and then
                // presses the dialog's positive button; otherwise it presses the calibrate button
                // if enabled, which also covers the final ok button.
                case "com.elrotia.noellay.photopette.ACTION_TRIGGER":
                    if(alertDialog != null && alertDialog.isShowing()) {
                        buzzerTime = 60;
                        BluetoothSession.getInstance().mBluetoothLeService.setBuzzer( buzzerTime);
                    }
                    else {
                        if (btnCalibrate.isEnabled())
                            btnCalibrate.performClick();

                    }
                    break;
                case "com.elrotia.noellay.photopette.ACTION_GATT_DISCONNECTED":
                    // After the shared disconnect handling, the alert closes this screen when
                    // dismissed, so a calibration cannot go on without the device.
                    CommonHelper.doACTION_GATT_DISCONNECTED();
                    Utils.okAlertDialogWithFinishShow(CalibrationMethodActivity.this, "", context.getString(R.string.bleConnectionError), CalibrationMethodActivity.this);
                    break;
            }
        }
    };


    /**
     * Readings are filed under the wavelength whose LED was lit, found through currentIndex, in
     * the auto-zero maps during step 1 and in the measurement maps after it.
     */
    private void addADCOn(ArrayList<Integer> ADCONArrayList){

        if(step == 1)
            autoZeroADCOn.put(selectedWavelengthArrayList.get(currentIndex), ADCONArrayList);
        else
            measurementADCOn.put(selectedWavelengthArrayList.get(currentIndex), ADCONArrayList);
    }

    private void addADCOff(ArrayList<Integer> ADCOFFArrayList){

        if(step == 1)
            autoZeroADCOff.put(selectedWavelengthArrayList.get(currentIndex), ADCOFFArrayList);
        else
            measurementADCOff.put(selectedWavelengthArrayList.get(currentIndex), ADCOFFArrayList);
    }


    private void addCurrentLevel(double [] CurrentLevelArray){
        if(step == 1)
            autoZeroCurrentLevel.put(selectedWavelengthArrayList.get(currentIndex), CurrentLevelArray);
        else
            measurementCurrentLevel.put(selectedWavelengthArrayList.get(currentIndex), CurrentLevelArray);

        ++currentIndex;
        setLED();
    }

    /**
     * Maps the buzzer value to an action: 60 presses the open dialog's positive button, 70 starts
     * the step, 900 resets after an out-of-range reading, and 901 and 902 show the prepared
     * dialog. 150 has no case, so a success beep only signals.
     */
    private void actionAfterBuzzer(){

        switch (buzzerTime){

            case 60:
                alertDialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
                break;
            case 70:

                // The button comes back 2 seconds after the start beep finishes, whether or not
                // the LED cycle has ended.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                    public void run() {

                        enableMeasurement();
                    }

                }, 2000);

                startMeasurement();
                break;
            case 900:
                // The same standard is retried: step is unchanged and the next cycle starts at the
                // first wavelength.
                currentIndex = 0;
                enableMeasurement();
                break;
            case 901:
                showOneButtonDialog();
                break;
            case 902:
                showTwoButtonDialog();
                break;
        }
    }

    private void disableMeasurement(){
        btnCalibrate.setEnabled(false);
    }

    private void enableMeasurement(){
        btnCalibrate.setEnabled(true);
    }

    /**
     * Auto-zero codes become dialogs titled with Q and the code; errors use stage 1, which repeats
     * the auto-zero, and codes 4 and 5 use stage 2, which accepts it and moves on. Code 4 adds a
     * second button that repeats instead, and codes not listed show nothing.
     */
    private void goToAirErrorOrWarningDialogBuzzer(int errorCode){

        switch (errorCode){

            case 0:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (Q" + errorCode +") ", getString(R.string.a0ErrorMessage), getString(R.string.ok), 1);
                break;
            case 1: // ambient light error
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (Q" + errorCode +") ", getString(R.string.ambientLightErrorMessage2), getString(R.string.ok), 1);
                break;
            case 2:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (Q" + errorCode +") ", getString( R.string.autoZeroNotPossibleErrorMessage), getString(R.string.ok), 1);
                break;
            case 4: // warning for light amount varies
                callErrorOrWarningDialogBuzzer(getString(R.string.warning) + " (Q" + errorCode +") ", getString(R.string.ambientLightWarningMessage2), getString(R.string.ok), getString(R.string.changeLocation), 2);
                break;
            case 5:
                callErrorOrWarningDialogBuzzer(getString(R.string.warning) + " (Q" + errorCode +") ", getString(R.string.limitedAccuracyWarningMessage), getString(R.string.ok), 2);
                break;
            case 6: // error if cuvtip is absence in the air calibrate
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (Q" + errorCode +") ", getString(R.string.cuveTipAbsenceAlertWarningMessage), getString(R.string.ok), 1);
                break;
            case 7:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (Q" + errorCode +") ", getString(R.string.notInsideTheTargetRange), getString(R.string.ok), 1);
                break;
        }
    }

    /**
     * Measurement codes use R titles: 1 to 3 are errors that repeat the step, 4 is a warning whose
     * first button accepts the reading, and 5, raised by the range check, shows the inline error
     * instead of a dialog.
     */
    private void goToMeasurementErrorOrWarningDialogBuzzer(int errorCode) {
        switch (errorCode) {

            case 1:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (R" + errorCode +")", getString(R.string.ambientLightErrorMessage2), getString(R.string.ok), 1);
                break;
            case 2:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (R" + errorCode +")", getString(R.string.measurementNotPossibleErrorMessage), getString(R.string.ok), 1);
                break;
            case 3:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (R" + errorCode +")", getString(R.string.measurementNotPossibleErrorMessageForM3), getString(R.string.ok), 1);
                break;
            case 4:
                callErrorOrWarningDialogBuzzer(getString(R.string.warning) + " (R" + errorCode +")", getString(R.string.cuveTipAbsenceAlertWarningMessage), getString(R.string.ok), 2);
                break;
            case 5:
                callTurbidityError();
                break;
        }
    }

    /**
     * Shows the error inline and beeps 900, after which actionAfterBuzzer resets currentIndex and
     * re-enables the button so the same standard can be measured again.
     */
    private void callTurbidityError(){

        tvMessage.setText(getString(R.string.calibrationError));
        tvMessage.setGravity(Gravity.LEFT);

        tvError.setText(getString(R.string.calibrationErrorDetail));
        tvError.setVisibility(View.VISIBLE);

        buzzerTime = 900;
        BluetoothSession.getInstance().mBluetoothLeService.setBuzzer( buzzerTime);
    }

    /**
     * Stores the dialog contents and beeps 901; the dialog appears only when the device reports
     * the beep finished.
     */
    private void callErrorOrWarningDialogBuzzer(String title, String message, String buttonTitle, int stage){

        dialogTitle = title;
        dialogMessage = message;
        dialogButton1 = buttonTitle;
        dialogStage = stage;

        buzzerTime = 901;
        BluetoothSession.getInstance().mBluetoothLeService.setBuzzer( buzzerTime);
    }

    /**
     * Two-button variant beeping 902; its buttons map to fixed stages in showTwoButtonDialog
     * rather than to dialogStage.
     */
    private void callErrorOrWarningDialogBuzzer(String title, String message, String buttonTitle1, String buttonTitle2, final int stage){

        dialogTitle = title;
        dialogMessage = message;
        dialogStage = stage;

        dialogButton1 = buttonTitle1;
        dialogButton2 = buttonTitle2;

        buzzerTime = 902;
        BluetoothSession.getInstance().mBluetoothLeService.setBuzzer( buzzerTime);
    }

    /**
     * The single button passes dialogStage to onClickDialog, so the stage chosen by the caller
     * decides between repeating and continuing.
     */
    private void showOneButtonDialog(){

        alertDialog = new AlertDialog.Builder(CalibrationMethodActivity.this).create();

        alertDialog.setTitle(dialogTitle);

        alertDialog.setMessage(dialogMessage);

        alertDialog.setButton(Dialog.BUTTON_POSITIVE, dialogButton1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                onClickDialog(dialogStage);
            }
        });
        alertDialog.show();
    }

    private void showTwoButtonDialog(){

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The first (positive) button continues like stage 2 and the second (negative)
                // repeats like stage 1; for code 4 the second button carries the change-location
                // text.
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        onClickDialog(2);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        onClickDialog(1);
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(CalibrationMethodActivity.this);
        builder.setTitle(dialogTitle);

        builder.setMessage(dialogMessage).setPositiveButton(dialogButton1, dialogClickListener)
                .setNegativeButton(dialogButton2, dialogClickListener);

        alertDialog = builder.create();
        // A touch outside does not dismiss it, so the user picks one of the two buttons.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Stage 1 resets currentIndex and re-enables the button, keeping step so the same auto-zero or
     * standard is repeated; any other value beeps 150 and advances, keeping any absorbance already
     * added.
     */
    private void onClickDialog(int index){
        alertDialog.dismiss();

        if(index == 1){
            currentIndex = 0;

            enableMeasurement();
        }
        else {
            buzzerTime = 150;
            BluetoothSession.getInstance().mBluetoothLeService.setBuzzer( buzzerTime);

            updateProgress();
        }
    }
}
