/*
 * Runs a measurement screen that drives a connected Bluetooth LE device one LED wavelength at a
 * time and turns the returned ADC readings into absorbance, transmittance and concentration rows.
 * Each row is shown in a list and a scatter chart and saved to the database, using air calibration
 * and reference solution data passed in by the launching intent. A button press only sets a buzzer
 * code; when the buzzer broadcast arrives, actionAfterBuzzer starts a pass. In the pass, setLED
 * writes the LED for the wavelength at currentIndex, and each ACTION_SETLED broadcast stores that
 * step's readings and calls setLED again. When the list is exhausted, the readings are evaluated
 * either as a new air calibration or as a measurement. Errors and warnings also go through a
 * buzzer code, so their dialogs open only after the buzzer broadcast. Button labels double as mode
 * state, and automatic mode repeats passes through a handler runnable until the set count is
 * reached or the user cancels.
 */
package com.elrotia.noellay.photopette.controller.activity.enhanced_measurement;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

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
import com.elrotia.noellay.photopette.controller.activity.dataset.DatasetListActivity;
import com.elrotia.noellay.photopette.controller.activity.settings.LanguageActivity;
import com.elrotia.noellay.photopette.controller.dialog_fragment.EditNoteDialogFragment;
import com.elrotia.noellay.photopette.controller.dialog_fragment.NoteDialogFragment;
import com.elrotia.noellay.photopette.controller.dialog_fragment.PhotoDialogFragment;
import com.elrotia.noellay.photopette.controller.fragment.DatasetsFragment;
import com.elrotia.noellay.photopette.helpers.AlgorithmHelper;
import com.elrotia.noellay.photopette.helpers.AutoZeroHelper;
import com.elrotia.noellay.photopette.helpers.EnhancedMeasurementCameraHelper;
import com.elrotia.noellay.photopette.helpers.CommonHelper;
import com.elrotia.noellay.photopette.helpers.DatabaseHelper;
import com.elrotia.noellay.photopette.helpers.FileHelper;
import com.elrotia.noellay.photopette.helpers.FirebaseAnalyticsHelper;
import com.elrotia.noellay.photopette.helpers.GraphDataSetHelper;
import com.elrotia.noellay.photopette.helpers.MeasurementHelper;
import com.elrotia.noellay.photopette.helpers.MeasurementTypeHelper;
import com.elrotia.noellay.photopette.model.Dataset;
import com.elrotia.noellay.photopette.model.DatasetResult;
import com.elrotia.noellay.photopette.model.GraphData;
import com.elrotia.noellay.photopette.model.MeasurementType;
import com.elrotia.noellay.photopette.model.Wavelength;
import com.elrotia.noellay.photopette.model.WavelengthResult;
import com.elrotia.noellay.photopette.service.BluetoothLeService;
import com.elrotia.noellay.photopette.service.GPSService;
import com.elrotia.noellay.photopette.singletons.BluetoothSession;
import com.elrotia.noellay.photopette.singletons.MeasurementSetting;
import com.elrotia.noellay.photopette.util.Filters;
import com.elrotia.noellay.photopette.util.Logs;
import com.elrotia.noellay.photopette.util.Utils;
import com.elrotia.noellay.photopette.wrapper.ContextWrapper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Both note dialog listeners are served by the single onComplete, which writes to the row at
 * currentPosition; the chart listener only reports the tapped point.
 */
public class EnhancedMeasurementActivity extends AppCompatActivity implements NoteDialogFragment.OnCompleteListener, EditNoteDialogFragment.OnCompleteListener, OnChartValueSelectedListener {
    private LinearLayout llNumberPickerXAxis;
    private LinearLayout llNumberPickerYAxis;
    private LinearLayout llDatasetlistHeader;
    private LinearLayout llXAxis;
    private LinearLayout llYAxis;
    private LinearLayout llGraph;
    private Button btnMeasurement;
    private Button btnAirCalibration;
    private ListView lvDatasetResult;
    private TextView tvMeasurementCount;
    private TextView tvMeasurementCountInGraph;
    private TextView tvMeasurementTimeInGraph;
    private TextView tvMeasurementType;
    private TextView tvMeasurementTypeInGraph;
    private TextView txtMeasurementTime;
    private TextView tvColumn1Header;
    private TextView tvColumn2Header;
    private TextView tvColumn3Header;
    private TextView tvXAxis;
    private TextView tvYAxis;
    private ImageButton ibNote;
    private ImageButton ibPhoto;
    private ImageButton ibTriple;
    private CombinedChart combinedChart;
    private NumberPicker numberPickerXAxis;
    private NumberPicker numberPickerYAxis;
    private DatasetDetailListViewAdapter datasetResultListViewAdapter;
    private PhotoDialogFragment photoDialogFragment;
    private NoteDialogFragment noteDialogFragment;
    private EditNoteDialogFragment editNoteDialogFragment;
    // The row whose note is open: 0, the newest, for a new note, else the row tapped in the list.
    private int currentPosition;
    private View viewSpace;
    /**
     * Built with the activity on the main thread, so the automatic loop and every removeCallbacks
     * on it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The automatic-mode runnable; it reposts itself, so the loop continues until it is removed
     * from handler.
     */
    private Runnable myRunnable;
    private Intent gattServiceIntent;
    private AlertDialog alertDialog;
    private boolean isPhotoDialogOpen = false;
    /**
     * Position in selectedWavelengthArrayListForMeasure of the LED being read; addCurrentLevel
     * advances it, and setLED treats a value past the end as the end of a pass.
     */
    private int currentIndex = 0;
    /**
     * Results shown since the screen opened, raised in updateUI; the x-axis picker, the end of an
     * automatic run and the graph's x padding depend on it.
     */
    private int measurementCount = 0;
    /**
     * Code sent with the last buzzer request; actionAfterBuzzer reads it when the buzzer broadcast
     * arrives. 70 starts a pass, 901 and 902 open dialogs, 60 presses the open dialog's positive
     * button, and 150 has no follow-up.
     */
    private int buzzerTime = 0;
    /**
     * Indexes into the axis name arrays built in CatchEvent and passed to GraphData; DesignLayout
     * sets yAxisId to 1 for devices 3001 and 4001 with a stored type.
     */
    private int xAxisId = 0;
    private int yAxisId = 0;
    /**
     * Text and stage for the next error or warning dialog, stored before the buzzer request and
     * read by the show methods after the buzzer broadcast.
     */
    private String dialogTitle;
    private String dialogMessage;
    private String dialogButton1;
    private String dialogButton2;
    /**
     * The air calibration temperature; setTemperature keeps the previous value in the Old field so
     * undo can restore it.
     */
    private double airCalibrationTemperature = 0.0;
    private double airCalibrationTemperatureOld = 0.0;
    private double measurementTemperature = 0.0;
    /**
     * Stored as the set value of the dataset that savetoDB creates.
     */
    private final double setValue = 0;
    private String[] factor;
    private String[] factorForBaseTurbidity;
    private String datasetName = "";
    private String note = "";
    /**
     * These texts are joined in the order air 1, reference solution, air 2, measurement into the
     * notes of each stored result. The air 2 pair is replaced by each successful air calibration
     * and restored by undo.
     */
    private String airCalibrationWarning1 = "";
    private String referenceSolutionWarning = "";
    private String airCalibrationWarning2 = "";
    private String airCalibrationWarning2Old = "";
    private String measurementWarning = "";
    private Uri outputFileUri;
    private String unit = "";
    private String equationName = "";
    private boolean windowFocusChanged = true;
    private boolean isNoteDialogOpen = false;
    private boolean isOnAirCalibration = false;
    /**
     * Stage 1 makes onClickDialog reset the pass and re-enable the buttons; stage 2 only dismisses
     * the dialog.
     */
    private int dialogStage;
    /**
     * -1 until savetoDB creates this screen's dataset on the first result; later results are added
     * to that ID.
     */
    private long datasetID = -1;
    private FirebaseAnalyticsHelper firebaseAnalyticsHelper;
    private GPSService gpsService;
    private DatabaseHelper databaseHelper;
    private MeasurementTypeHelper measurementTypeHelper;
    private GraphDataSetHelper graphDataSetHelper;
    private MeasurementType currentMeasurementType;
    /**
     * The measure list sets LED order, readings and calculations; the show list drives background
     * correction, the graph helper and the four-wavelength graph limit.
     */
    private ArrayList<Integer> selectedWavelengthArrayListForShow = new ArrayList<>();
    private ArrayList<Integer> selectedWavelengthArrayListForMeasure = new ArrayList<>();
    private final ArrayList<DatasetResult> datasetResultArrayList = new ArrayList<>();
    private final DatasetResult[] sampleDatasetsResultArray = new DatasetResult[0];
    /**
     * ADC1 and the reference solution come from the intent and are not changed here. ADC2 starts
     * as the same map as ADC1 and is replaced by each successful air calibration, with the Old
     * fields holding the previous set for undo. qualifiedAirCalibrationIndex is passed to
     * MeasurementHelper.
     */
    private HashMap<Integer, List<Double>> airCalibrationADC1 = new HashMap<>();
    private HashMap<Integer, List<Double>> airCalibrationADC2 = new HashMap<>();
    private HashMap<Integer, List<Double>> airCalibrationADC2Old = new HashMap<>();
    private HashMap<Integer, List<Double>> referenceSolutionADC1 = new HashMap<>();
    private HashMap<Integer, List<Integer>> qualifiedAirCalibrationIndex = new HashMap<>();
    private HashMap<Integer, List<Integer>> qualifiedAirCalibrationIndexOld = new HashMap<>();

    /**
     * Raw readings of the current pass keyed by wavelength, filled by the ACTION_SETLED handlers;
     * isOnAirCalibration picks the air or the measurement set. Entries are overwritten by the next
     * pass, not cleared.
     */
    private final HashMap<Integer, List<Integer>> measurementADCOn = new HashMap<>();
    private final HashMap<Integer, List<Integer>> measurementADCOff = new HashMap<>();
    private final HashMap<Integer, double[]> measurementCurrentLevel = new HashMap<>();
    private final HashMap<Integer, List<Integer>> airCalibrationADCOn = new HashMap<>();
    private final HashMap<Integer, List<Integer>> airCalibrationADCOff = new HashMap<>();
    private final HashMap<Integer, double[]> airCalibrationCurrentLevel = new HashMap<>();
    /**
     * Wavelength descriptors found by setLED, keyed by wavelength and handed to the absorbance
     * calculation.
     */
    private final HashMap<Integer, Wavelength> wavelengthHashMap = new HashMap<>();
    private final HashMap<Integer, Double> transmittance = new HashMap<>();
    /**
     * Latest absorbance per wavelength. A LinkedHashMap keeps first-insertion order even when a
     * key is put again, so addDataToModels lists wavelengths in the order they were first
     * computed.
     */
    private final LinkedHashMap<Integer, Double> absorbance = new LinkedHashMap<>();
    /**
     * Indexed by error - 1; the code here reads it only for error 4, giving r4Warning.
     */
    private final int[] errorWarning = new int[]{R.string.r1Error, R.string.r2Error, R.string.r3Error, R.string.r4Warning};
    /**
     * With isTriple on, one press yields three results: tripleCount counts the extra passes
     * started in setLED, and the beep or warning dialog comes only after the third.
     */
    private int tripleCount = 0;
    private boolean isTriple = false;
    /**
     * Read once from the settings when the activity is created and passed to the triple check.
     */
    private int customTimeInterval = MeasurementSetting.getInstance().timeInterval;
    /**
     * Set to 1 after a successful air calibration; the next result stores it and addDataToModels
     * resets it to 0, so only that one result is marked.
     */
    private int isAutoZeroDid = 0;
    /**
     * Mirrors whether photo and note are enabled; updatePhotoAndNote sets it.
     */
    public boolean updateAvailable = true;
    /**
     * Stays null unless the device is 3001 or 4001.
     */
    private MeasurementType baseMeasurementType = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enhanced_measurement);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        setTitle(getString(R.string.measurementScreenTitle));
        // Order matters here. The intent data comes first, and the helpers must exist before
        // initializeMeasurement. The views must be found before DesignLayout, and
        // graphDesignLayout builds graphDataSetHelper before CatchEvent lets any picker redraw the
        // graph.
        getDataFromIntent();
        // register for broadcasts from the BLE service
        registerReceiver(mGattUpdateReceiver, Filters.getADCIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        // Stopped again in onDestroy together with the receiver registration.
        startIntentService();
        gpsService = new GPSService(this);
        firebaseAnalyticsHelper = new FirebaseAnalyticsHelper(this);
        databaseHelper = new DatabaseHelper(this);
        measurementTypeHelper = new MeasurementTypeHelper(this);
        initializeMeasurement();
        InitializeId();
        DesignLayout();
        graphDesignLayout();
        CatchEvent();
    }

    private void initializeMeasurement() {
        // ID 0 means no stored type, so a placeholder with ID 0 is built; addDataToModels then
        // stores transmittance instead of concentration for devices 3001 and 4001.
        if (MeasurementSetting.getInstance().selectedMeasurementID != 0) {
            currentMeasurementType = databaseHelper.getMeasurementTypeByMeasurementTypeID(MeasurementSetting.getInstance().selectedMeasurementID);
            // A factor name of 0 leaves equationName empty.
            if (currentMeasurementType.getFactorName() != 0)
                equationName = measurementTypeHelper.getFactorName(currentMeasurementType.getFactorName());
        } else {
            currentMeasurementType = new MeasurementType(0, "", 0, "", "", 0, 0, "", "", "", "", "", "", "", 0.00, "", 0, 0, "", null, 0, 0);
        }
        // Both lists come from the same measurement ID; only the second argument differs.
        selectedWavelengthArrayListForMeasure = measurementTypeHelper.getSupportedWavelength(MeasurementSetting.getInstance().selectedMeasurementID, 2);
        selectedWavelengthArrayListForShow = measurementTypeHelper.getSupportedWavelength(MeasurementSetting.getInstance().selectedMeasurementID, 1);
        // Needs the measure list filled first, since the 3001 branch reads its first element.
        getBaseMeasurementType();
    }

    /**
     * Devices 3001 and 4001 compute concentration through a fixed stored measurement type. For
     * 3001 that is type 45 when the first measured wavelength is 570 and type 46 otherwise; for
     * 4001 it is type 47. Other devices leave baseMeasurementType null. The 3001 branch needs at
     * least one measured wavelength.
     */
    private void getBaseMeasurementType() {
        if (BluetoothSession.getInstance().currentDeviceID == 3001)
        {
            if (selectedWavelengthArrayListForMeasure.get(0) == 570) {
                baseMeasurementType = databaseHelper.getMeasurementTypeByMeasurementTypeID(45);
            } else {
                baseMeasurementType = databaseHelper.getMeasurementTypeByMeasurementTypeID(46);
            }
        } else if (BluetoothSession.getInstance().currentDeviceID == 4001) {
            baseMeasurementType = databaseHelper.getMeasurementTypeByMeasurementTypeID(47);
        }
    }

    private void getDataFromIntent() {

        Intent intent = getIntent();
        // The casts and the unboxing of AirTemperature need the launching screen to supply these
        // extras with these types.
        airCalibrationADC1 = (HashMap<Integer, List<Double>>) intent.getSerializableExtra("AirADC");
        airCalibrationTemperature = (double) intent.getSerializableExtra("AirTemperature");
        airCalibrationWarning1 = airCalibrationWarning1 + intent.getStringExtra("AirWarning");
        qualifiedAirCalibrationIndex = (HashMap<Integer, List<Integer>>) intent.getSerializableExtra("AirIndex");
        referenceSolutionADC1 = (HashMap<Integer, List<Double>>) intent.getSerializableExtra("RefSolutionADC");
        referenceSolutionWarning = referenceSolutionWarning + intent.getStringExtra("RefSolutionWarning");
        // Until an air calibration on this screen succeeds, ADC2 is the same map object as ADC1,
        // so the calculation receives identical first and second air readings.
        airCalibrationADC2 = airCalibrationADC1;
    }

    private void startIntentService() {
        gattServiceIntent = new Intent(this, BluetoothLeService.class);
        startService(gattServiceIntent);
    }

    private void InitializeId() {
        llDatasetlistHeader = findViewById(R.id.llDatasetListHeader);
        llGraph = findViewById(R.id.llGraph);
        llNumberPickerXAxis = findViewById(R.id.llxAxisPicker);
        llNumberPickerYAxis = findViewById(R.id.llyAxisPicker);
        llXAxis = findViewById(R.id.llXAxis);
        llYAxis = findViewById(R.id.llYAxis);
        lvDatasetResult = findViewById(R.id.lvDatasetResult);
        btnMeasurement = findViewById(R.id.btnMeasurement);
        btnAirCalibration = findViewById(R.id.btnAirCalibration);
        ibNote = findViewById(R.id.ibNote);
        ibPhoto = findViewById(R.id.ibPhoto);
        ibTriple = findViewById(R.id.ibTriple);
        tvMeasurementCount = findViewById(R.id.tvMeasurementCount);
        tvMeasurementType = findViewById(R.id.tvMeasurementType);
        txtMeasurementTime = findViewById(R.id.tvMeasurementTime);
        tvColumn1Header = findViewById(R.id.tvColumn1Header);
        tvColumn2Header = findViewById(R.id.tvColumn2Header);
        tvColumn3Header = findViewById(R.id.tvColumn3Header);
        tvMeasurementTypeInGraph = findViewById(R.id.tvMeasurementTypeInGraph);
        tvMeasurementCountInGraph = findViewById(R.id.tvMeasurementCountInGraph);
        tvMeasurementTimeInGraph = findViewById(R.id.tvMeasurementTimeInGraph);
        tvXAxis = findViewById(R.id.tvXAxis);
        tvYAxis = findViewById(R.id.tvYAxis);
        combinedChart = findViewById(R.id.combineChart);
        numberPickerXAxis = findViewById(R.id.xAxisPicker);
        numberPickerYAxis = findViewById(R.id.yAxisPicker);
        viewSpace = findViewById(R.id.viewSpace);
    }

    private void DesignLayout() {

        int selectedMeasurementID = MeasurementSetting.getInstance().selectedMeasurementID;
        int deviceId = BluetoothSession.getInstance().currentDeviceID;
        datasetResultArrayList.addAll(Arrays.asList(sampleDatasetsResultArray));
        // The adapter is given datasetResultArrayList itself, so rows inserted at index 0 appear
        // once updateAdapter calls notifyDataSetChanged.
        datasetResultListViewAdapter = new DatasetDetailListViewAdapter(this, R.layout.dataset_listview, datasetResultArrayList, unit, equationName, 3, Utils.getArrayListFromString(Integer.toString(BluetoothSession.getInstance().currentDeviceID)), selectedMeasurementID, measurementTypeHelper.getSupportedWavelength(MeasurementSetting.getInstance().selectedMeasurementID, 1));
        lvDatasetResult.setAdapter(datasetResultListViewAdapter);
        // "..." marks the all-types choice and is shown as the localized word for all, as savetoDB
        // also stores it.
        if (MeasurementSetting.getInstance().selectedMeasurementType.equals("...")) {
            tvMeasurementType.setText(getString(R.string.measurementTypeWithName, getString(R.string.all)));
        } else {
            tvMeasurementType.setText(getString(R.string.measurementTypeWithName, MeasurementSetting.getInstance().selectedMeasurementType));
        }
        tvMeasurementCount.setText(getResources().getQuantityString(R.plurals.measurementTakenWithData, 0, 0));
        txtMeasurementTime.setText(getString(R.string.lastMeasurementAtWithData, " 00:00 am"));
        tvMeasurementTypeInGraph.setText(tvMeasurementType.getText().toString());
        tvMeasurementCountInGraph.setText(tvMeasurementCount.getText().toString());
        tvMeasurementTimeInGraph.setText(txtMeasurementTime.getText().toString());
        // If automatic mode is already set when the screen opens, this label is what
        // startMeasurement later checks to start the loop.
        if (MeasurementSetting.getInstance().autoMeasurementFlag) {
            btnMeasurement.setText(getString(R.string.autoMeasurement));
        }
        // Photo and note start disabled because there is no result row yet.
        updatePhotoAndNote(false);
        // Only devices 3001 and 4001 with a stored type switch the list to a single concentration
        // column.
        if (deviceId == 3001 && selectedMeasurementID != 0) {
            DesignLayoutForTurbidity();
        } else if (deviceId == 4001 && selectedMeasurementID != 0) {
            DesignLayoutForNickel();
        }
    }

    private void DesignLayoutForTurbidity() {
        tvColumn3Header.setVisibility(View.GONE);
        tvColumn2Header.setText(getString(R.string.ntu));
        // Same change as DesignLayoutForNickel apart from the header; both start the graph on
        // y-axis index 1.
        yAxisId = 1;
    }

    private void DesignLayoutForNickel() {
        tvColumn3Header.setVisibility(View.GONE);
        tvColumn2Header.setText(getString(R.string.nickelHeader));
        yAxisId = 1;
    }

    private void CatchEvent() {
        // Picker values index these arrays; graphDesignLayout limits both pickers to 0 and 1, so
        // only the first two entries of each can be chosen.
        final String[] xAxis = new String[]{getString(R.string.noOfReadingsFullText), getString(R.string.timeDifference)};
        final String[] yAxis = new String[]{getString(R.string.absorbanceFullText), getString(R.string.transmittanceFullText), getString(R.string.ntu)};
        llXAxis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (llNumberPickerXAxis.getVisibility() == View.VISIBLE) {
                    llNumberPickerXAxis.setVisibility(View.GONE);
                } else {
                    // The x-axis choice opens only after three results.
                    if (measurementCount > 2) {
                        numberPickerXAxis.setDisplayedValues(xAxis);
                        llNumberPickerXAxis.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        llYAxis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (llNumberPickerYAxis.getVisibility() == View.VISIBLE) {
                    llNumberPickerYAxis.setVisibility(View.GONE);
                } else {
                    numberPickerYAxis.setDisplayedValues(yAxis);
                    llNumberPickerYAxis.setVisibility(View.VISIBLE);
                }
            }
        });

        btnMeasurement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isManualTripleCompleted = false;
                // The label is the mode flag: Cancel means an automatic run is active, and
                // pressing it stops the loop.
                if (btnMeasurement.getText().toString().equals(getString(R.string.cancel)))//cancel
                {
                    currentIndex = 0;
                    MeasurementSetting.getInstance().autoMeasurementFlag = false;
                    handler.removeCallbacks(myRunnable);//remove background thread
                    updateUIForCancelAutoMeasurement();
                } else // start measurement
                {
                    // True when an air calibration was requested and not finished;
                    // isOnAirCalibration stays set until setLED ends the air pass, undo runs, or a
                    // stage 1 dialog clears it.
                    if (isOnAirCalibration && (btnAirCalibration.getText().toString().equals(getString(R.string.airCalibration2lines)) || btnAirCalibration.getText().toString().equals(getString(R.string.airCalibrationUndo)))) {
                        isManualTripleCompleted = true;
                    }
                    // Nothing is measured here: buzzer code 70 makes actionAfterBuzzer start the
                    // pass when the buzzer broadcast arrives, and the buttons stay disabled until
                    // then.
                    if (CommonHelper.updateForTripleMeasurement(EnhancedMeasurementActivity.this, isTriple, customTimeInterval, isManualTripleCompleted)) // Check for Triple Measurement can Proceed or Press Triple button
                    {
                        buzzerTime = 70;
                        BluetoothLeService.setBuzzer(buzzerTime);//buzzer
                        disableMeasurement();//disable Ui
                    }
                }
            }
        });
        btnAirCalibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before the check and kept even when the check fails, so the next readings go
                // to the air calibration maps.
                isOnAirCalibration = true;
                if (CommonHelper.updateForTripleMeasurement(EnhancedMeasurementActivity.this, isTriple, customTimeInterval, isOnAirCalibration && (btnAirCalibration.getText().toString().equals(getString(R.string.airCalibration2lines)) || btnAirCalibration.getText().toString().equals(getString(R.string.airCalibrationUndo))))) {
                    buzzerTime = 70;
                    BluetoothLeService.setBuzzer(buzzerTime);//buzzer
                    disableMeasurement();//disable Ui
                }
            }
        });
        ibNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();
                noteDialogFragment = new NoteDialogFragment();
                currentPosition = 0;
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.add(android.R.id.content, noteDialogFragment).addToBackStack(null).commit();
                // Lets Up close the note dialog first in onOptionsItemSelected.
                isNoteDialogOpen = true;
            }
        });

        ibTriple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle takes effect only when CommonHelper.checkForTriple allows it; the
                // hovered state shows whether triple is on.
                if (CommonHelper.checkForTriple(EnhancedMeasurementActivity.this)) {
                    isTriple = !isTriple;
                    ibTriple.setHovered(isTriple);
                }
            }
        });
        ibPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                permissionRequest();
            }
        });
        numberPickerXAxis.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // newVal indexes xAxis; the graph is redrawn in mode 2.
                xAxisId = newVal;
                tvXAxis.setText(xAxis[xAxisId]);
                updateGraph(2);
            }
        });
        numberPickerYAxis.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                yAxisId = newVal;
                tvYAxis.setText(yAxis[yAxisId]);
                updateGraph(2);
            }
        });
        combinedChart.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ArrayList<Uri> uriList = new ArrayList<>();
                // Renders the graph layout to a JPEG named after the current time and hands it to
                // CommonHelper.sendData; returning true consumes the long press.
                Uri graphUri = FileHelper.getJpgUriFromView(getBaseContext(), llGraph, "Graph-" + Utils.getCurrentDateTime(getBaseContext()));
                uriList.add(graphUri);
                CommonHelper.sendData(EnhancedMeasurementActivity.this, uriList);
                return true;
            }
        });
    }//end catch event

    // disable the measurement buttons together with triple, photo and note
    private void disableMeasurement() {
        updateTriple(false);
        updatePhotoAndNote(false);
        btnMeasurement.setEnabled(false);
        btnAirCalibration.setEnabled(false);
    }

    // enable the measurement buttons again
    private void enableMeasurement()//enable button
    {
        btnMeasurement.setEnabled(true);
        btnAirCalibration.setEnabled(true);
        btnAirCalibration.setHovered(false);
        if (btnAirCalibration.getText().toString().equals(getString(R.string.airCalibrationUndo))) {
            btnAirCalibration.setHovered(true);
        }
        // Triple, photo and note come back only outside an automatic run or before any result, so
        // they stay locked while a run is producing readings; photo and note need a result.
        if (!MeasurementSetting.getInstance().autoMeasurementFlag || measurementCount == 0) {
            updateTriple(true);
            updatePhotoAndNote(measurementCount > 0);
        }
    }

    private void startMeasurement() {
        // Branches are chosen by button labels. The calibrate label with the flag set starts an
        // air pass, and the Undo label restores the previous air data without using the device.
        // The Measurement label starts one pass, the Auto label starts the loop, and Cancel stops
        // it.
        if (isOnAirCalibration && btnAirCalibration.getText().toString().equals(getString(R.string.airCalibration2lines))) {
            updateUIForAirCalibration();
            setTemperature();//update temperature from ble
        } else if (isOnAirCalibration && btnAirCalibration.getText().toString().equals(getString(R.string.airCalibrationUndo))) {
            isOnAirCalibration = false;
            undoAirCalibrationData();
            updateUIForUndoAirCalibration();
        } else if (btnMeasurement.getText().toString().equals(getString(R.string.measurement))) {
            // Starting a measurement removes the option to undo the last air calibration.
            updateUIForUndoAirCalibration();
            setTemperature();//update temperature from ble
        } else if (btnMeasurement.getText().toString().equals(getString(R.string.autoMeasurement))) {
            updateUIForUndoAirCalibration();
            updateUIForAutoMeasurement();
            // Each run starts a pass and reposts itself after timeInterval, read again from the
            // settings each time. post runs the first pass at once.
            myRunnable = new Runnable() {
                @Override
                public void run() {
                    setTemperature(); //automatic measurement
                    handler.postDelayed(myRunnable, MeasurementSetting.getInstance().timeInterval);//time variable
                }
            };
            handler.post(myRunnable);
        } else if (btnMeasurement.getText().toString().equals(getString(R.string.cancel))) {
            currentIndex = 0;
            MeasurementSetting.getInstance().autoMeasurementFlag = false;
            handler.removeCallbacks(myRunnable);//remove background thread
            updateUIForCancelAutoMeasurement();
        }
    }

    /**
     * Restores the values saved in setLED before the last successful air calibration; the maps are
     * swapped by reference, not copied.
     */
    private void undoAirCalibrationData() {

        airCalibrationTemperature = airCalibrationTemperatureOld;
        airCalibrationADC2 = airCalibrationADC2Old;
        airCalibrationWarning2 = airCalibrationWarning2Old;
        qualifiedAirCalibrationIndex = qualifiedAirCalibrationIndexOld;
    }

    private void updateUIForAirCalibration() {
        btnAirCalibration.setText(getString(R.string.airCalibrationUndo));
    }

    private void updateUIForUndoAirCalibration() {
        btnAirCalibration.setText(getString(R.string.airCalibration2lines));
    }

    /**
     * Takes the latest session temperature before the pass, keeping the previous air value for
     * undo, then setLED starts the pass.
     */
    private void setTemperature() {
        if (isOnAirCalibration)
        {
            airCalibrationTemperatureOld = airCalibrationTemperature;
            airCalibrationTemperature = BluetoothSession.getInstance().temperature;
        } else {
            measurementTemperature = BluetoothSession.getInstance().temperature;
        }
        setLED();
    }

    private void updateUIForAutoMeasurement() {
        btnMeasurement.setText(getString(R.string.cancel));
        btnMeasurement.setEnabled(true);
        btnAirCalibration.setVisibility(View.GONE);
        viewSpace.setVisibility(View.GONE);
        updateTriple(false);
        updatePhotoAndNote(false);
    }

    private void updateUIForCancelAutoMeasurement() {
        btnMeasurement.setText(getString(R.string.measurement));
        btnAirCalibration.setVisibility(View.VISIBLE);
        viewSpace.setVisibility(View.VISIBLE);
        updateTriple(true);
        updatePhotoAndNote(true);
    }

    private void setLED() {
        // A pass handles one wavelength per call: write the LED for currentIndex, wait for
        // ACTION_SETLED, store the readings, advance, and call again. An empty list or an index
        // past the end goes to the calculation branch.
        if (selectedWavelengthArrayListForMeasure.size() > 0 && currentIndex < selectedWavelengthArrayListForMeasure.size()) {
            // Searches all known wavelengths for the current one; each match writes its LED
            // characteristic as a 32-bit unsigned value.
            for (final Wavelength wavelength : MeasurementTypeHelper.wavelengths) {
                if (selectedWavelengthArrayListForMeasure.get(currentIndex).equals(wavelength.getWavelength())) {
                    // Caches descriptors only until there is one per measured wavelength; later
                    // passes reuse them.
                    if (selectedWavelengthArrayListForMeasure.size() > wavelengthHashMap.size()) {
                        wavelengthHashMap.put(wavelength.getWavelength(), wavelength);
                    }
                    BluetoothSession.getInstance().mBluetoothLeService.writeCharacteristic(wavelength.getLedCharacteristic(), wavelength.getData(), BluetoothGattCharacteristic.FORMAT_UINT32);
                }
            }
        } else {
            // End of an air pass. The flag and index are reset before the helper runs, so the next
            // pass is a measurement whatever the outcome.
            if (isOnAirCalibration) {
                currentIndex = 0;
                isOnAirCalibration = false;
                // Result index 0 is an array of success flag, error code and warning text. Index 1
                // is the new second air ADC map, and index 3 holds the qualified air indexes.
                AutoZeroHelper autoZeroHelper = new AutoZeroHelper(this, 3, airCalibrationADCOn, airCalibrationADCOff, airCalibrationCurrentLevel, selectedWavelengthArrayListForMeasure);
                ArrayList<Object> autoZeroResultObjectsList = autoZeroHelper.getCalculatedAutoZeros();
                Object[] resultInfo = (Object[]) autoZeroResultObjectsList.get(0);
                boolean isSuccess = (boolean) resultInfo[0];
                int error = (int) resultInfo[1];
                // Only a success replaces the data. The current values are saved to the Old fields
                // first, so the Undo button or the two-button dialog's second button can bring
                // them back.
                if (isSuccess) {
                    airCalibrationADC2Old = airCalibrationADC2;
                    airCalibrationWarning2Old = airCalibrationWarning2;
                    qualifiedAirCalibrationIndexOld = qualifiedAirCalibrationIndex;
                    airCalibrationADC2 = (HashMap<Integer, List<Double>>) autoZeroResultObjectsList.get(1);
                    airCalibrationWarning2 = (String) resultInfo[2];
                    qualifiedAirCalibrationIndex = (HashMap<Integer, List<Integer>>) autoZeroResultObjectsList.get(3);
                    // -1 means no error: a 150 beep and the Undo label. Any other code with
                    // success, such as Q4 or Q5, opens its dialog but keeps the new data.
                    if (error == -1) {
                        btnAirCalibration.setText(getString(R.string.airCalibrationUndo));
                        buzzerTime = 150;
                        BluetoothLeService.setBuzzer(buzzerTime);
                    } else {
                        goToAirErrorOrWarningDialogBuzzer(error);
                    }
                    isAutoZeroDid = 1;
                } else {
                    goToAirErrorOrWarningDialogBuzzer(error);
                }
            } else {
                // End of a measurement pass. Result index 0 holds success, error and warning;
                // index 1 holds the qualified sample indexes per wavelength.
                currentIndex = 0;
                MeasurementHelper measurementHelper = new MeasurementHelper(this, 1, measurementADCOn, measurementADCOff, measurementCurrentLevel, selectedWavelengthArrayListForMeasure, qualifiedAirCalibrationIndex, measurementCount);
                ArrayList<Object> measurementResultObjectsList = measurementHelper.getCalculatedMeasurement();
                Object[] resultInfo = (Object[]) measurementResultObjectsList.get(0);
                boolean isSuccess = (boolean) resultInfo[0];
                int error = (int) resultInfo[1];
                measurementWarning = (String) resultInfo[2];
                if (isSuccess) {
                    calculateMeasurementResult((HashMap<Integer, List<Integer>>) measurementResultObjectsList.get(1));
                    // With triple off, or after the third result, the sequence ends. Error 4 with
                    // every absorbance above 3 adds r4Warning and opens the warning dialog; any
                    // other code gives the 150 beep. With triple on, tripleCount goes 0 to 1 on
                    // the first result and 1 to 2 on the second, and the third result resets it to
                    // 0.
                    if (!isTriple || tripleCount >= 2) {
                        tripleCount = 0;
                        if (error == -1) {
                            buzzerTime = 150;
                            BluetoothLeService.setBuzzer(buzzerTime);
                        } else {
                            if (isAbsLargerThan3() && error == 4) {
                                measurementWarning = measurementWarning + getString(errorWarning[error - 1]);
                                goToMeasurementErrorOrWarningDialogBuzzer(error);
                            } else {
                                buzzerTime = 150;
                                BluetoothLeService.setBuzzer(buzzerTime);
                            }
                        }
                    } else {
                        // Between triple passes, a warning is only added to the note, with a line
                        // break, and no dialog opens.
                        if (isAbsLargerThan3() && error == 4) {
                            measurementWarning = measurementWarning + getString(errorWarning[error - 1]) + "\n";
                        }
                        // The next pass starts before this result is shown; currentIndex is
                        // already 0, and its readings arrive later by broadcast.
                        setLED();
                        tripleCount++;
                    }
                    // Every successful pass, triple or not, stores and shows a row.
                    showMeasurementResult();
                } else {
                    // A failed pass ends the triple sequence and opens the R error dialog.
                    tripleCount = 0;
                    goToMeasurementErrorOrWarningDialogBuzzer(error);
                }
            }
        }
    }

    private boolean isAbsLargerThan3() {
        // True only when every measured wavelength's absorbance is above 3. For example, 3.2 and
        // 2.9 give false. An empty list gives true, because the count 0 equals the size 0.
        // absorbance must already hold each measured wavelength.
        boolean flag;
        int count = 0;
        for (int selectedWavelength : selectedWavelengthArrayListForMeasure) {
            if (absorbance.get(selectedWavelength) > 3) {
                count++;
            }
        }
        if (count == selectedWavelengthArrayListForMeasure.size()) {
            flag = true;
        } else {
            flag = false;
        }
        return flag;
    }

    private void calculateMeasurementResult(HashMap<Integer, List<Integer>> qualifiedMeasurementIndex) {
        // The qualified indexes pick matching samples from the on and off readings and from the
        // air and reference maps at the same positions. Example: indexes [0, 2], on [1000, 1010,
        // 1020] and off [100, 105, 110] give corrected [900, 910] and use air and reference
        // samples 0 and 2.
        for (int selectedWavelength : selectedWavelengthArrayListForMeasure) {
            final List<Integer> selectedMeasurementIndexList;
            final ArrayList<Integer> correctedEmtMeasurementList = new ArrayList<>();
            final ArrayList<Double> selectedAirCalibrationADC1List = new ArrayList<>();
            final ArrayList<Double> selectedAirCalibrationADC2List = new ArrayList<>();
            final ArrayList<Double> selectedreferenceSolutionADCList = new ArrayList<>();
            selectedMeasurementIndexList = qualifiedMeasurementIndex.get(selectedWavelength);
            // Without qualified indexes, a single -1 value is passed along with the first air and
            // reference samples.
            if (selectedMeasurementIndexList != null) {
                for (int index = 0; index < selectedMeasurementIndexList.size(); index++) {
                    correctedEmtMeasurementList.add(measurementADCOn.get(selectedWavelength).get(selectedMeasurementIndexList.get(index)) - measurementADCOff.get(selectedWavelength).get(selectedMeasurementIndexList.get(index)));
                    selectedAirCalibrationADC1List.add(airCalibrationADC1.get(selectedWavelength).get(selectedMeasurementIndexList.get(index)));
                    selectedAirCalibrationADC2List.add(airCalibrationADC2.get(selectedWavelength).get(selectedMeasurementIndexList.get(index)));
                    selectedreferenceSolutionADCList.add(referenceSolutionADC1.get(selectedWavelength).get(selectedMeasurementIndexList.get(index)));
                }
            } else {
                correctedEmtMeasurementList.add(-1);//temporarily assign
                selectedAirCalibrationADC1List.add(airCalibrationADC1.get(selectedWavelength).get(0));
                selectedAirCalibrationADC2List.add(airCalibrationADC2.get(selectedWavelength).get(0));
                selectedreferenceSolutionADCList.add(referenceSolutionADC1.get(selectedWavelength).get(0));
            }
            absorbance.put(selectedWavelength, AlgorithmHelper.calculateEnhancedAbsorbance(this, correctedEmtMeasurementList, selectedAirCalibrationADC1List, selectedAirCalibrationADC2List, selectedreferenceSolutionADCList, wavelengthHashMap.get(selectedWavelength)));
            // Transmittance is derived here, before background correction, and is not recomputed
            // afterwards.
            transmittance.put(selectedWavelength, AlgorithmHelper.calculateTransmittance(this, absorbance.get(selectedWavelength)));
        }
        // Subtracts the absorbance stored under 340 from each shown wavelength, reading the map at
        // each step. Example: 340 at 0.10 and 570 at 0.55 leave 570 at 0.45.
        if (MeasurementSetting.getInstance().isBgCorrectionOn) {
            for (int selectedWavelength : selectedWavelengthArrayListForShow) {
                absorbance.put(selectedWavelength, (absorbance.get(selectedWavelength) - absorbance.get(340)));
                Logs.showInfoLog("####Abs " + selectedWavelength, absorbance.get(selectedWavelength));
            }
        }
    }

    /**
     * Maps an air calibration error code to a Q-coded dialog. Codes 0, 1, 2, 6 and 7 are errors
     * with stage 1, and 5 is a warning with stage 2. Code 4 is the only one with two buttons.
     * Other codes open no dialog.
     */
    private void goToAirErrorOrWarningDialogBuzzer(int error) {
        switch (error) {
            case 0:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (Q" + error + ") ", getString(R.string.a0ErrorMessage), getString(R.string.ok), 1);
                break;
            case 1:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (Q" + error + ") ", getString(R.string.ambientLightErrorMessage2), getString(R.string.ok), 1);
                break;
            case 2:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (Q" + error + ") ", getString(R.string.autoZeroNotPossibleErrorMessage), getString(R.string.ok), 1);
                break;
            case 4:
                callErrorOrWarningDialogBuzzer(getString(R.string.warning) + " (Q" + error + ") ", getString(R.string.ambientLightWarningMessage2), getString(R.string.ok), getString(R.string.changeLocation), 2);
                break;
            case 5:
                callErrorOrWarningDialogBuzzer(getString(R.string.warning) + " (Q" + error + ") ", getString(R.string.limitedAccuracyWarningMessage), getString(R.string.ok), 2);
                break;
            case 6:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (Q" + error + ") ", getString(R.string.cuveTipAbsenceAlertWarningMessage), getString(R.string.ok), 1);
                break;
            case 7:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (Q" + error + ") ", getString(R.string.notInsideTheTargetRange), getString(R.string.ok), 1);
                break;
        }
    }

    /**
     * R1 to R3 are errors with stage 1; R4 is a warning with stage 2.
     */
    private void goToMeasurementErrorOrWarningDialogBuzzer(int error) {
        switch (error) {
            case 1:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (R" + error + ")", getString(R.string.ambientLightErrorMessage2), getString(R.string.ok), 1);
                break;
            case 2:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (R" + error + ")", getString(R.string.measurementNotPossibleErrorMessage), getString(R.string.ok), 1);
                break;
            case 3:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (R" + error + ")", getString(R.string.measurementNotPossibleErrorMessageForM3), getString(R.string.ok), 1);
                break;
            case 4:
                callErrorOrWarningDialogBuzzer(getString(R.string.warning) + " (R" + error + ")", getString(R.string.cuveTipAbsenceAlertWarningMessage), getString(R.string.ok), 2);
                break;
        }
    }

    /**
     * Only stores the dialog text and requests buzzer code 901; actionAfterBuzzer opens the dialog
     * when the buzzer broadcast arrives.
     */
    private void callErrorOrWarningDialogBuzzer(String dialogTitle, String dialogMessage, String dialogButton1, int dialogStage) {
        this.dialogTitle = dialogTitle;
        this.dialogMessage = dialogMessage;
        this.dialogButton1 = dialogButton1;
        this.dialogStage = dialogStage;
        buzzerTime = 901;
        BluetoothLeService.setBuzzer(buzzerTime);//buzzer
    }

    /**
     * Same, with a second button and code 902, which always opens the two-button dialog.
     */
    private void callErrorOrWarningDialogBuzzer(String dialogTitle, String dialogMessage, String dialogButton1, String dialogButton2, final int dialogStage) {
        this.dialogTitle = dialogTitle;
        this.dialogMessage = dialogMessage;
        this.dialogStage = dialogStage;
        this.dialogButton1 = dialogButton1;
        this.dialogButton2 = dialogButton2;
        buzzerTime = 902;
        BluetoothLeService.setBuzzer(buzzerTime);//buzzer
    }

    /**
     * Used during automatic runs: the dialog closes itself after 3000 ms through onClickDialog
     * with the stored stage, and a touch outside can close it earlier.
     */
    private void showNoButtonDialog() {
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(dialogTitle);
        alertDialog.setMessage(dialogMessage);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                onClickDialog(dialogStage);//3000 msec to disappear
            }
        }, 3000);
    }

    /**
     * The single button runs onClickDialog with the stored stage.
     */
    private void showOneButtonDialog() {
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(dialogTitle);
        alertDialog.setMessage(dialogMessage);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, dialogButton1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onClickDialog(dialogStage);
            }
        });
        alertDialog.show();
    }

    /**
     * Positive only dismisses, keeping the new air data. Negative restores the previous air
     * calibration and then resets as stage 1. Touching outside does not close it.
     */
    private void showTwoButtonDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        onClickDialog(2);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        undoAirCalibrationData();
                        onClickDialog(1);
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(dialogTitle);
        builder.setMessage(dialogMessage).setPositiveButton(dialogButton1, dialogClickListener).setNegativeButton(dialogButton2, dialogClickListener);
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Stage 1 resets the pass index and unlocks triple and both buttons. If the Undo label is
     * showing, it goes back to the calibrate label, so the last calibration can no longer be
     * undone from the button. Stage 2 only dismisses.
     */
    private void onClickDialog(int dialogStage) {
        alertDialog.dismiss();
        if (dialogStage == 1) {
            currentIndex = 0;
            updateTriple(true);
            btnMeasurement.setEnabled(true);
            btnAirCalibration.setEnabled(true);
            if (btnAirCalibration.getText().toString().equals(getString(R.string.airCalibrationUndo))) {
                isOnAirCalibration = false;
                btnAirCalibration.setHovered(false);
                updateUIForUndoAirCalibration();
            }
        }
    }

    private void showMeasurementResult() {
        // Order matters. The row is built while measurementWarning still holds this pass's text,
        // which clearData then empties. savetoDB writes row 0, and updateGraph runs before
        // updateUI raises measurementCount.
        addDataToModels();//adding data
        clearData();//reset
        savetoDB();
        if (selectedWavelengthArrayListForShow.size() < 4)
        {
            updateGraph(1);
        }
        // measurementCount does not yet include this result. Example: 5 readings with triple off
        // end the run when the count is 4, at the fifth result; with triple on they end at 14, the
        // fifteenth.
        if (MeasurementSetting.getInstance().autoMeasurementFlag && measurementCount == (isTriple ? MeasurementSetting.getInstance().numberOfReadings * 3 : MeasurementSetting.getInstance().numberOfReadings) - 1)
        {
            completeAutoMeasurement();// last reading of the automatic run
        }
        updateUI();
        // The automatic photo is attached to this row through autoPhotoCompleted.
        if (MeasurementSetting.getInstance().autoPhotoFlag) {
            capturePhotoAutomatically();
        }
    }

    private void addDataToModels() {
        WavelengthResult wavelengthResult;
        WavelengthResult[] absorbances = new WavelengthResult[absorbance.size()];
        HashMap<Integer, Double> concentrationList = new HashMap<>();
        String lat;
        String lng;
        int index = 0;
        // One WavelengthResult per absorbance entry, in map order. For devices 3001 and 4001 with
        // a stored type, the slot otherwise holding transmittance holds the concentration from
        // baseMeasurementType, rounded through Utils.showNDecimalPlace. That value uses the whole
        // absorbance map, so each wavelength gets the same number.
        for (Map.Entry<Integer, Double> entry : absorbance.entrySet()) {
            if (BluetoothSession.getInstance().currentDeviceID == 3001 || BluetoothSession.getInstance().currentDeviceID == 4001) {
                if (currentMeasurementType.getMeasurementTypeID() != 0) {
                    concentrationList.put(entry.getKey(), Double.parseDouble(Utils.showNDecimalPlace(AlgorithmHelper.calculateConcentration(absorbance, baseMeasurementType))));
                    wavelengthResult = new WavelengthResult(index, entry.getKey(), concentrationList.get(entry.getKey()), entry.getValue());
                } else {
                    wavelengthResult = new WavelengthResult(index, entry.getKey(), transmittance.get(entry.getKey()), entry.getValue());
                }
            } else {
                wavelengthResult = new WavelengthResult(index, entry.getKey(), transmittance.get(entry.getKey()), entry.getValue());
            }
            absorbances[index] = wavelengthResult;
            index++;
        }
        final String[] location = Utils.getLatAndLong(gpsService);
        lat = location[0];
        lng = location[1];
        // Must run before the row is built so a temperature warning lands in its notes.
        addTemperatureWarning();
        double concentration;
        // Types 45 to 47 store the fixed value. Devices 3001 and 4001 compute from the
        // per-wavelength concentrations above, and other devices compute from the absorbances.
        if (!isBuildinAppSpecificMeasurementType()) {
            if (BluetoothSession.getInstance().currentDeviceID != 3001 && BluetoothSession.getInstance().currentDeviceID != 4001) {
                concentration = AlgorithmHelper.calculateConcentration(absorbance, currentMeasurementType);
            } else {
                concentration = AlgorithmHelper.calculateConcentration(concentrationList, currentMeasurementType);
            }
        } else {
            concentration = 222.22;
        }
        // The new row goes first in the list. isAutoZeroDid records whether an air calibration
        // came right before this result.
        datasetResultArrayList.add(0, new DatasetResult(0, "", "", measurementTemperature, absorbances, concentration, Utils.getCurrentDateTimeWithLocaleUS(), lat, lng, MeasurementSetting.getInstance().connectedDeviceName, (airCalibrationWarning1 + referenceSolutionWarning + airCalibrationWarning2 + measurementWarning).trim(), 1, isAutoZeroDid, false, 0));
        isAutoZeroDid = 0;
    }

    /**
     * Types 45, 46 and 47 are the ones getBaseMeasurementType loads. For them addDataToModels
     * stores the fixed value 222.22 instead of a computed concentration.
     */
    private boolean isBuildinAppSpecificMeasurementType() {
        if (MeasurementSetting.getInstance().selectedMeasurementID == 45 || MeasurementSetting.getInstance().selectedMeasurementID == 46 || MeasurementSetting.getInstance().selectedMeasurementID == 47) {
            return true;
        } else {
            return false;
        }
    }

    private void addTemperatureWarning() {
        Logs.showInfoLog("Temp", "air " + airCalibrationTemperature);
        Logs.showInfoLog("Temp", "measurement " + measurementTemperature);
        // Either direction counts. Air 24.0 and measurement 25.6 differ by 1.6 and add the
        // warning; 25.5 differs by exactly 1.5 and does not.
        if (((airCalibrationTemperature - measurementTemperature) > 1.5) || ((measurementTemperature - airCalibrationTemperature) > 1.5)) {
            measurementWarning = measurementWarning + getString(R.string.tWarning);
        }
    }

    private void clearData() {
        currentIndex = 0;
        measurementWarning = "";
    }

    private void savetoDB() {
        databaseHelper = new DatabaseHelper(this);
        // The first result on this screen creates the dataset, named after the selected dataset if
        // there is one, otherwise after the current date and time.
        if (datasetID == -1)//add dataset to table
        {
            Dataset dataset = new Dataset();
            if (MeasurementSetting.getInstance().selectedDatasetID != -1) {
                dataset.setDatasetName(MeasurementSetting.getInstance().selectedDataset);
            } else {
                dataset.setDatasetName(Utils.getCurrentDateTime(this));
            }
            dataset.setMeasurementTypeID(MeasurementSetting.getInstance().selectedMeasurementID);
            if (MeasurementSetting.getInstance().selectedMeasurementType.equals("...")) {
                dataset.setMeasurementTypeName(getString(R.string.all));
            } else {
                dataset.setMeasurementTypeName(MeasurementSetting.getInstance().selectedMeasurementType);
            }
            dataset.setSetValue(setValue);
            dataset.setUnit(unit);
            dataset.setEquationName(equationName);
            dataset.setDeviceType(Integer.toString(BluetoothSession.getInstance().currentDeviceID));
            datasetID = databaseHelper.setDatasetTable(dataset);//setting table name and id
            datasetName = dataset.getDatasetName();
            DatasetsFragment.datasetList.add(0, databaseHelper.getDatasetbyID((int) datasetID));
            // Continuing an existing dataset: its results and their wavelength results are copied
            // into the new dataset, from the last list entry to the first. The old dataset is then
            // removed from the shared list and the database, and the settings point at the new ID.
            if (MeasurementSetting.getInstance().selectedDatasetID != -1)//dataset found
            {
                ArrayList<DatasetResult> results = databaseHelper.getDatasetsResult((int) MeasurementSetting.getInstance().selectedDatasetID);
                for (int index = results.size() - 1; index >= 0; index--) {
                    int result_id = (int) databaseHelper.setDatasetResult(results.get(index), (int) datasetID); //Transferring the data with result id
                    for (int wavelengthResultIndex = 0; wavelengthResultIndex < results.get(index).getWavelengthResults().length; wavelengthResultIndex++) {
                        databaseHelper.setWavelengthResult(results.get(index).getWavelengthResults()[wavelengthResultIndex], result_id);
                    }
                }
                for (Dataset dataset1 : DatasetsFragment.datasetList) {
                    if (dataset1.getDatasetId() == MeasurementSetting.getInstance().selectedDatasetID) {
                        DatasetsFragment.datasetList.remove(dataset1);
                        break;
                    }
                }
                databaseHelper.deleteDataset((int) MeasurementSetting.getInstance().selectedDatasetID);
                MeasurementSetting.getInstance().selectedDatasetID = datasetID;
            }
        }
        // Stores row 0, the result addDataToModels just added, and writes the new ID back to the
        // row so later note edits can update it.
        int result_id = (int) databaseHelper.setDatasetResult(datasetResultArrayList.get(0), (int) datasetID); //Transferring the data with result id
        datasetResultArrayList.get(0).setDatasetResultId(result_id);
        for (int wavelengthResultIndex = 0; wavelengthResultIndex < datasetResultArrayList.get(0).getWavelengthResults().length; wavelengthResultIndex++) {
            databaseHelper.setWavelengthResult(datasetResultArrayList.get(0).getWavelengthResults()[wavelengthResultIndex], result_id);
        }
    }

    private void updateUI() {
        // Raised here, after the graph and the automatic-run check have used the old value.
        measurementCount++;
        tvMeasurementCount.setText(getResources().getQuantityString(R.plurals.measurementTakenWithData, measurementCount, measurementCount));
        txtMeasurementTime.setText(getString(R.string.lastMeasurementAtWithData, Utils.getCurrentTime()));
        tvMeasurementCountInGraph.setText(tvMeasurementCount.getText().toString());
        tvMeasurementTimeInGraph.setText(txtMeasurementTime.getText().toString());
        llDatasetlistHeader.setVisibility(View.VISIBLE);
        lvDatasetResult.setVisibility(View.VISIBLE);
        updateAdapter(1);
        lvDatasetResult.smoothScrollToPosition(0);
    }

    public void updateAdapter(int from) {
        // From 1, the list animates top-to-bottom for 250 ms when it already has more than one
        // row, and the refresh waits for the animation. Any other value refreshes at once.
        if (from == 1) {
            final Animation animation = AnimationUtils.loadAnimation(this, R.anim.toptodown);
            animation.setDuration(250);
            if (datasetResultArrayList.size() > 1) {
                lvDatasetResult.startAnimation(animation);
            }
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    datasetResultListViewAdapter.notifyDataSetChanged();
                }

            }, animation.getDuration());
        } else {
            datasetResultListViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Dimming to half alpha and blocking clicks marks triple as unavailable.
     */
    private void updateTriple(Boolean should) {
        if (should) {
            ibTriple.setClickable(true);
            ibTriple.setAlpha(1.0f);
        } else {
            ibTriple.setClickable(false);
            ibTriple.setAlpha(0.5f);
        }
    }

    private void updatePhotoAndNote(Boolean should) {
        // The list is refreshed at the end so the rows redraw with the new state.
        updateAvailable = should;
        if (should) {
            ibPhoto.setEnabled(true);
            ibPhoto.setAlpha(1.0f);
            ibNote.setEnabled(true);
            ibNote.setAlpha(1.0f);
        } else {
            ibPhoto.setEnabled(false);
            ibPhoto.setAlpha(0.5f);
            ibNote.setEnabled(false);
            ibNote.setAlpha(0.5f);
        }
        updateAdapter(2);
    }

    private void completeAutoMeasurement() {
        // Stops the loop and restores the manual layout before the completion dialog and the
        // optional sound.
        MeasurementSetting.getInstance().autoMeasurementFlag = false;
        handler.removeCallbacks(myRunnable);//remove background thread
        btnMeasurement.setText(getString(R.string.measurement));
        btnAirCalibration.setVisibility(View.VISIBLE);
        viewSpace.setVisibility(View.VISIBLE);
        btnMeasurement.setEnabled(true);
        btnAirCalibration.setEnabled(true);
        updatePhotoAndNote(true);
        updateTriple(true);
        Utils.okAlertDialogShow(this, getString(R.string.completed), getString(R.string.measurementCompleteAlertMessage));
        if (MeasurementSetting.getInstance().alertmeWhenDoneFlag) {
            Utils.playSong(getApplicationContext());
        }
    }

    private void capturePhotoManually() {
        // The file is created before the camera opens; onActivityResult attaches its path to the
        // newest row.
        outputFileUri = FileHelper.createFile(getBaseContext(), datasetName, ".jpg", Environment.DIRECTORY_PICTURES);

        EnhancedMeasurementCameraHelper cameraHelper = new EnhancedMeasurementCameraHelper(this, outputFileUri);
        cameraHelper.openCamera();
    }

    private void capturePhotoAutomatically() {
        EnhancedMeasurementCameraHelper cameraHelper = new EnhancedMeasurementCameraHelper(this);
        cameraHelper.captureAutoPhoto();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The photo belongs to row 0 and to the latest stored result.
        if (requestCode == 1888 && resultCode == RESULT_OK) {
            Logs.showInfoLog("outputFileURI", "" + outputFileUri.getPath());
            datasetResultArrayList.get(0).setPhoto(outputFileUri.getPath());
            databaseHelper.updatePhototoLatestDatasetResult(outputFileUri.getPath());
            updateAdapter(3);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void autoPhotoCompleted(byte[] data) {
        // Writes the image bytes to a new file named after the dataset and attaches it to row 0
        // and the latest stored result.
        Uri uri = FileHelper.createAndWriteFile(this, datasetName, ".jpg", data, Environment.DIRECTORY_PICTURES);
        datasetResultArrayList.get(0).setPhoto(uri.getPath());
        databaseHelper.updatePhototoLatestDatasetResult(uri.getPath());
        updateAdapter(2);
    }

    public void showPhoto(int position) {
        // The flag lets Up close the photo before anything else.
        photoDialogFragment = CommonHelper.setUpPhoto(this, datasetResultArrayList.get(position).getPhoto());
        isPhotoDialogOpen = true;
    }

    public void showNote(int position) {
        // Remembers the row so onComplete writes the edited note back to it.
        currentPosition = position;
        editNoteDialogFragment = CommonHelper.setUpNote(this, datasetResultArrayList.get(position).getNotes());//Setting up note for Fragment
        isNoteDialogOpen = true;
    }

    private void updateGraph(int mode ){
        setGraphData(mode);
    }

    private void graphDesignLayout() {
        // Both pickers allow 0 and 1. The y label starts as NTU or the nickel header for devices
        // 3001 and 4001 with a stored type, and as absorbance otherwise.
        numberPickerXAxis.setMinValue(0);
        numberPickerXAxis.setMaxValue(1);
        tvXAxis.setText(getString(R.string.noOfReadingsFullText));
        numberPickerYAxis.setMinValue(0);
        numberPickerYAxis.setMaxValue(1);
        int selectedMeasurementID = MeasurementSetting.getInstance().selectedMeasurementID;
        if (BluetoothSession.getInstance().currentDeviceID == 3001 && selectedMeasurementID != 0) {
            tvYAxis.setText(getString(R.string.ntu));
        } else if (BluetoothSession.getInstance().currentDeviceID == 4001 && selectedMeasurementID != 0) {
            tvYAxis.setText(getString(R.string.nickelHeader));
        } else {
            tvYAxis.setText(getString(R.string.absorbanceFullText));
        }
        combinedChart.getDescription().setEnabled(false);
        combinedChart.setBackgroundColor(ContextCompat.getColor(this, R.color.lightGray));
        combinedChart.setDrawGridBackground(false);
        combinedChart.setDrawBarShadow(false);
        combinedChart.setScaleEnabled(false);
        // Only scatter data is drawn; the right axis is turned off below.
        combinedChart.setDrawOrder(new CombinedChart.DrawOrder[]{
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
        rightAxis.setEnabled(false);

        YAxis leftAxis = combinedChart.getAxisLeft();
        leftAxis.setDrawGridLines(true);

        XAxis xAxis = combinedChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisMinimum(0f);
        // Built once with the show list and the device ID list; setGraphData reads its min and max
        // x after each data generation.
        graphDataSetHelper = new GraphDataSetHelper(this, selectedWavelengthArrayListForShow, Utils.getArrayListFromString(Integer.toString(BluetoothSession.getInstance().currentDeviceID)));
    }

    private void setGraphData(int mode) {
        CombinedData data = new CombinedData();
        data.setData(graphDataSetHelper.generateScatterData(new GraphData(mode, measurementCount, datasetResultArrayList, xAxisId, yAxisId)));
        combinedChart.setOnChartValueSelectedListener(this);
        float xAxisSpace;
        // Time on the x axis pads by one and a half average gaps. Example: min 0, max 120 and
        // count 4 give 45, so the axis runs from -45 to 165. Reading count on the x axis pads by
        // 1.
        if (xAxisId != 0) {
            xAxisSpace = ((graphDataSetHelper.getMaxXValue() - graphDataSetHelper.getMinXValue()) / measurementCount) * 1.5f;
        } else {
            xAxisSpace = 1;
        }
        combinedChart.getXAxis().setGranularity(1);
        combinedChart.getXAxis().setAxisMinimum(graphDataSetHelper.getMinXValue() - xAxisSpace);
        combinedChart.getXAxis().setAxisMaximum(graphDataSetHelper.getMaxXValue() + xAxisSpace);
        combinedChart.setData(data);
        combinedChart.invalidate();
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {

        // Logs and shows the tapped point's coordinates; nothing else changes.
        Log.i("VAL SELECTED",
                "Value: " + e.getY() + ", xIndex: " + e.getX()
                        + ", DataSet index: " + e.getData());
        Toast.makeText(this, "X: " + e.getX() + " , " + "Y: " + e.getY(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNothingSelected() {
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void permissionRequest() {
        // From API 23, camera and both storage permissions must be granted before the camera
        // opens; otherwise they are requested with code 200 and onRequestPermissionsResult
        // continues. Earlier versions open the camera directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    &&
                    checkSelfPermission(
                            Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    &&
                    checkSelfPermission(
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                capturePhotoManually(); // Calling a method to capture photo
            } else {
                //Below inbuilt method of Android request for requested permissions
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
            }
        } else {
            capturePhotoManually();
        }
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        if (permsRequestCode == 200) {
            // an empty result means the request was cancelled
            if (grantResults.length > 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                capturePhotoManually();
            }
        }
    }

    @Override
    protected void onResume() {
        // Focus loss after returning counts again for the notification in onWindowFocusChanged.
        windowFocusChanged = true;
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Undoes the receiver registration and the service start done in onCreate, and stops a
        // running automatic loop.
        super.onDestroy();
        Logs.showInfoLog("onDestroy", "onDestroy");
        handler.removeCallbacks(myRunnable);
        unregisterReceiver(mGattUpdateReceiver);
        stopService(gattServiceIntent);
        // Clears the app cache as the screen closes.
        Utils.clearCache(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dataset_graph, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the measurement button reads Auto Measurement, and refused as Up
        // refuses it while it reads Cancel.
        if (btnMeasurement.getText().toString().equals(getString(R.string.cancel))) {
            windowFocusChanged = false;
            Utils.okAlertDialogShow(this, getString(R.string.error), getString(R.string.cannotBackErrorMessage));
        } else if (!btnMeasurement.getText().toString().equals(getString(R.string.autoMeasurement))) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes an open note dialog first, then a photo dialog, and only then asks whether to
        // leave; during an automatic run it refuses.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (isNoteDialogOpen) {
                    Utils.hideKeyboard(EnhancedMeasurementActivity.this);
                    if (noteDialogFragment != null) {
                        noteDialogFragment.dismiss();
                    }
                    if (editNoteDialogFragment != null) {
                        editNoteDialogFragment.dismiss();
                    }
                    isNoteDialogOpen = false;
                } else if (isPhotoDialogOpen) {
                    photoDialogFragment.dismiss();
                    isPhotoDialogOpen = false;
                } else {
                    // Cleared so the focus loss from the dialog shown here does not post the
                    // notification.
                    windowFocusChanged = false;
                    if (btnMeasurement.getText().toString().equals(getString(R.string.cancel))) {
                        Utils.okAlertDialogShow(this, getString(R.string.error), getString(R.string.cannotBackErrorMessage));
                    } else {
                        showCancelConfirmationDialog();
                    }
                }
                return true;
            case R.id.action_dataset:
                // Cleared for the same reason before another screen takes focus.
                windowFocusChanged = false;
                Intent intent = new Intent(getBaseContext(), DatasetListActivity.class);
                startActivity(intent);
                break;
            case R.id.action_graph:
                // The graph opens only with fewer than four shown wavelengths; otherwise this
                // branch hides it.
                if (llGraph.getVisibility() == View.INVISIBLE && selectedWavelengthArrayListForShow.size() < 4) {
                    llGraph.setVisibility(View.VISIBLE);
                    item.setIcon(R.drawable.table);
                } else {
                    llGraph.setVisibility(View.INVISIBLE);
                    item.setIcon(R.drawable.graph);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showCancelConfirmationDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    finish();
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Yes finishes the activity; No only closes the dialog, and back cannot close it.
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.cancelMeasurementConfirmation)).setPositiveButton(getString(R.string.yes), dialogClickListener).setNegativeButton(getString(R.string.no), dialogClickListener).show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Posts a local notification when focus is lost during an automatic run, unless
        // windowFocusChanged was cleared by a deliberate action or this screen's alert dialog is
        // showing.
        if (windowFocusChanged && !hasFocus && MeasurementSetting.getInstance().autoMeasurementFlag && btnMeasurement.getText().toString().equals(getString(R.string.cancel))) {
            if (alertDialog == null || !alertDialog.isShowing()) {
                Utils.showLocalNotification(this);
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                // Acts on the code set before the last buzzer request.
                case "com.elrotia.noellay.photopette.ACTION_BUZZER":
                    actionAfterBuzzer();
                    break;
                case "com.elrotia.noellay.photopette.ACTION_TRIGGER":
                    // A device trigger while a dialog is open outside automatic mode answers with
                    // code 60, which presses the dialog's positive button. Otherwise, if measuring
                    // is enabled and the window has focus, extra 1 presses Measurement and extra 2
                    // presses Air Calibration.
                    if (alertDialog != null && alertDialog.isShowing() && !MeasurementSetting.getInstance().autoMeasurementFlag) {
                        buzzerTime = 60;
                        BluetoothLeService.setBuzzer(buzzerTime);//buzzer
                    } else {
                        if (btnMeasurement.isEnabled() && hasWindowFocus()) {
                            int CurrentButtonToBePressed = intent.getIntExtra("com.elrotia.noellay.photopette.EXTRA_DATA", 0);
                            if (CurrentButtonToBePressed == 1) {
                                btnMeasurement.performClick();
                            } else if (CurrentButtonToBePressed == 2) {
                                btnAirCalibration.performClick();
                            }
                        }
                    }
                    break;
                case "com.elrotia.noellay.photopette.ACTION_GATT_DISCONNECTED":
                    // Stops any automatic loop before the alert that finishes the activity.
                    if (MeasurementSetting.getInstance().autoMeasurementFlag) {
                        MeasurementSetting.getInstance().autoMeasurementFlag = false;
                        handler.removeCallbacks(myRunnable);//remove background thread
                    }
                    CommonHelper.doACTION_GATT_DISCONNECTED();
                    Utils.okAlertDialogWithFinishShow(EnhancedMeasurementActivity.this, "", context.getString(R.string.bleConnectionError), EnhancedMeasurementActivity.this);
                    break;
                case "com.elrotia.noellay.photopette.ACTION_SETLED":
                    // One LED step finished. Order matters: addCurrentLevel runs last because it
                    // advances currentIndex and starts the next step.
                    addADCOn(intent.getIntegerArrayListExtra("com.elrotia.noellay.photopette.ACTION_ADC_ON"));
                    addADCOff(intent.getIntegerArrayListExtra("com.elrotia.noellay.photopette.ACTION_ADC_OFF"));
                    addCurrentLevel(intent.getDoubleArrayExtra("com.elrotia.noellay.photopette.ACTION_REALTIME_CURRENTLEVEL"));
                    break;
            }
        }
    };

    private void addADCOn(ArrayList<Integer> arrayList) {
        // Keys by the wavelength at currentIndex, which still points at the LED just read.
        if (isOnAirCalibration) {
            airCalibrationADCOn.put(selectedWavelengthArrayListForMeasure.get(currentIndex), arrayList);
        } else {
            measurementADCOn.put(selectedWavelengthArrayListForMeasure.get(currentIndex), arrayList);
        }
    }

    private void addADCOff(ArrayList<Integer> arrayList) {
        if (isOnAirCalibration) {
            airCalibrationADCOff.put(selectedWavelengthArrayListForMeasure.get(currentIndex), arrayList);
        } else {
            measurementADCOff.put(selectedWavelengthArrayListForMeasure.get(currentIndex), arrayList);
        }
    }

    private void addCurrentLevel(double[] currentLevel) {
        if (isOnAirCalibration) {
            airCalibrationCurrentLevel.put(selectedWavelengthArrayListForMeasure.get(currentIndex), currentLevel);
        } else {
            measurementCurrentLevel.put(selectedWavelengthArrayListForMeasure.get(currentIndex), currentLevel);
        }
        // Advancing and calling setLED continues the pass, or evaluates it once the index passes
        // the end.
        currentIndex++;
        setLED();
    }

    @Override
    public void onComplete(String noteFromDialog) {
        Utils.hideKeyboard(EnhancedMeasurementActivity.this);
        isNoteDialogOpen = false;
        note = noteFromDialog;
        // The note goes to the row that was opened, in memory and in the database.
        datasetResultArrayList.get(currentPosition).setNotes(note);
        if (currentPosition == 0) {
            databaseHelper.updateNotetoLatestDatasetResult(note);
        } else {
            databaseHelper.updateDatasetResult(datasetResultArrayList.get(currentPosition), (int) datasetID);
        }
        updateAdapter(3);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the locale chosen in LanguageActivity, then ViewPump's wrapper, before any view
        // is inflated.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(newBase, LanguageActivity.newLocale)));
    }

    private void actionAfterBuzzer() {
        // 901 opens the no-button dialog during automatic runs and the one-button dialog
        // otherwise. 902 opens the two-button dialog, and 60 presses the open dialog's positive
        // button.
        switch (buzzerTime) {
            case 901:
                if (MeasurementSetting.getInstance().autoMeasurementFlag) {
                    showNoButtonDialog();
                } else {
                    showOneButtonDialog();
                }
                break;
            case 902:
                showTwoButtonDialog();
                break;
            case 60:
                // Code 60 is only sent while alertDialog is showing, so it is set here.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                break;
            case 70:
                // The buttons come back after timeInterval whether or not the pass has finished,
                // and the pass starts at once below.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        enableMeasurement();
                    }
                }, MeasurementSetting.getInstance().timeInterval);
                startMeasurement();
                break;
        }
    }
}
