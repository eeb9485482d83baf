package com.elrotia.noellay.photopette.controller.activity.basic_measurement;

import android.Manifest;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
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
import com.elrotia.noellay.photopette.constants.Constants;
import com.elrotia.noellay.photopette.controller.activity.dataset.DatasetListActivity;
import com.elrotia.noellay.photopette.controller.activity.settings.LanguageActivity;
import com.elrotia.noellay.photopette.controller.dialog_fragment.EditNoteDialogFragment;
import com.elrotia.noellay.photopette.controller.dialog_fragment.NoteDialogFragment;
import com.elrotia.noellay.photopette.controller.dialog_fragment.PhotoDialogFragment;
import com.elrotia.noellay.photopette.controller.fragment.DatasetsFragment;
import com.elrotia.noellay.photopette.helpers.AlgorithmHelper;
import com.elrotia.noellay.photopette.helpers.AutoZeroHelper;
import com.elrotia.noellay.photopette.helpers.MeasurementCameraHelper;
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

public class MeasurementActivity extends AppCompatActivity implements NoteDialogFragment.OnCompleteListener, EditNoteDialogFragment.OnCompleteListener, OnChartValueSelectedListener {
    private final String CLASS_TAG = "MeasurementActivity";
    private CombinedChart combinedChart;
    private DatasetDetailListViewAdapter datasetResultListViewAdapter;
    private TextView tvMeasurementType, tvMeasurementCount, txtMeasurementTime, tvMeasurementTypeInGraph, tvMeasurementCountInGraph, tvMeasurementTimeInGraph, tvXAxis, tvYAxis, tvColumn3Header, tvColumn2Header, tvColumn1Header;
    private LinearLayout llDatasetlistHeader, llGraph, llNumberPickerXAxis, llNumberPickerYAxis, llXAxis, llYAxis, llFirstAz;
    private ListView lvDatasetResult;
    private NumberPicker numberPickerXAxis, numberPickerYAxis;
    private Button btnMeasurement, btnAutoZero;
    private ImageButton ibPhoto, ibNote, ibTriple;
    private View viewSpace;
    /**
     * Runs myRunnable repeatedly during an auto measurement; every stop path removes myRunnable
     * from this handler.
     */
    private Handler handler = new Handler();
    /**
     * Created in startMeasurement for the auto-measurement label; each run records the
     * temperature, starts one sweep and reposts itself after the current timeInterval.
     */
    private Runnable myRunnable;
    /**
     * The most recent error or warning dialog; the trigger broadcast and onWindowFocusChanged
     * check whether it is showing.
     */
    private AlertDialog alertDialog;
    /**
     * Mirrors the enabled state of the photo and note buttons and is written only by
     * updatePhotoAndNote.
     */
    public boolean updateAvailable = true;
    private boolean isPhotoDialogOpen = false;
    private NoteDialogFragment noteDialogFragment;
    private EditNoteDialogFragment editNoteDialogFragment;
    // The row whose note is open: 0, the newest, for a new note, else the row tapped in the list.
    private int currentPosition;
    private PhotoDialogFragment photoDialogFragment;
    private Uri outputFileUri;


    // Generic variable
    private int currentIndex = 0;
    /**
     * Number of results shown in this session; incremented in updateUI and used for the auto-run
     * stop test, graph padding and the rule that the x-axis picker opens only after more than two
     * results.
     */
    private int measurementCount = 0;
    /**
     * The last code sent to setBuzzer; actionAfterBuzzer reads it when the buzzer-finished
     * broadcast arrives. 60 clicks the dialog button, 70 starts a sweep, 901 and 902 show dialogs,
     * and 150 matches no case there.
     */
    private int buzzerTime = 0;
    /**
     * Picker selection that indexes the x-axis label array in CatchEvent and is passed into
     * GraphData.
     */
    private int xAxisId = 0;
    /**
     * Picker selection for the y axis; DesignLayoutForTurbidity and DesignLayoutForNickel preset
     * it to 1.
     */
    private int yAxisId = 0;
    /**
     * autoZeroTemperatureOld holds the temperature from before the latest auto-zero sweep so
     * undoAutoZeroData can restore it; addTemperatureWarning compares autoZeroTemperature with
     * measurementTemperature.
     */
    private double autoZeroTemperature = 0, autoZeroTemperatureOld = 0, measurementTemperature = 0;
    /**
     * Stored unchanged in each dataset this screen creates.
     */
    private final double setValue = 0;
    /**
     * autoZeroWarning starts from the intent's Warning extra; it is joined with measurementWarning
     * into each result's warning text, and the Old copy is kept for undo.
     */
    private String equationName = "", datasetName = "", note = "", autoZeroWarning = "", autoZeroWarningOld = "", measurementWarning = "";
    /**
     * isOnAutoZero routes incoming readings to the auto-zero maps and selects the auto-zero branch
     * in setLED; windowFocusChanged set to false stops focus loss caused by this screen's own
     * dialogs or navigation from posting a local notification.
     */
    private boolean isTriple, windowFocusChanged = true, isNoteDialogOpen = false, isOnAutoZero = false;
    private Intent gattServiceIntent;
    /**
     * Stays -1 until savetoDB creates the dataset row for the first result.
     */
    private long datasetID = -1;
    private GPSService gpsService;
    private FirebaseAnalyticsHelper firebaseAnalyticsHelper;
    private DatabaseHelper databaseHelper;
    private GraphDataSetHelper graphDataSetHelper;
    private MeasurementTypeHelper measurementTypeHelper;
    private MeasurementType currentMeasurementType, baseMeasurementType;

    // Measurement variable
    private int datasetResultID = 0;
    /**
     * Wavelengths shown in the list and graph and used for background correction (mode 1 of
     * getSupportedWavelength).
     */
    private ArrayList<Integer> selectedWavelengthArrayListForShow = new ArrayList<>();
    /**
     * Wavelengths lit and read in each sweep and used in the calculations (mode 2 of
     * getSupportedWavelength).
     */
    private ArrayList<Integer> selectedWavelengthArrayListForMeasure = new ArrayList<>();
    /**
     * Results newest first: each new result is inserted at index 0, and the adapter shares this
     * same list.
     */
    private final ArrayList<DatasetResult> datasetResultArrayList = new ArrayList<>();
    private final DatasetResult[] sampleDatasetsResultArray = {};

    // Data variables
    private HashMap<Integer, List<Double>> autoZeroADC = new HashMap<>();
    /**
     * Previous reference and qualified indexes, saved on a successful auto-zero so the two-button
     * dialog can undo it.
     */
    private HashMap<Integer, List<Double>> autoZeroADCOld = new HashMap<>();
    private HashMap<Integer, List<Integer>> qualifiedAirCalibrationIndex = new HashMap<>();
    private HashMap<Integer, List<Integer>> qualifiedAirCalibrationIndexOld = new HashMap<>();
    /**
     * Raw readings for the current sweep, keyed by wavelength; each sweep overwrites the entries
     * per wavelength and nothing clears them.
     */
    private final HashMap<Integer, List<Integer>> measurementADCOn = new HashMap<>();
    private final HashMap<Integer, List<Integer>> measurementADCOff = new HashMap<>();
    private final HashMap<Integer, double[]> measurementCurrentLevel = new HashMap<>();
    private final HashMap<Integer, List<Integer>> autoZeroADCOn = new HashMap<>();
    private final HashMap<Integer, List<Integer>> autoZeroADCOff = new HashMap<>();
    private final HashMap<Integer, double[]> autoZeroCurrentLevel = new HashMap<>();
    /**
     * Wavelength definitions found in setLED, used later by calculateMeasurementResult to compute
     * absorbance.
     */
    private final HashMap<Integer, Wavelength> wavelengthHashMap = new HashMap<>();
    private final HashMap<Integer, Double> transmittance = new HashMap<>();
    /**
     * A LinkedHashMap keeps the order in which wavelengths were first inserted, so the
     * WavelengthResult index assigned in addDataToModelsForMeasurement follows the measure list
     * order of the first result.
     */
    private final LinkedHashMap<Integer, Double> absorbance = new LinkedHashMap<>();

    /**
     * Indexed by buzzerCommandIndex - 1, so code 4 selects the last entry.
     */
    private final int[] errorWarning = {R.string.r1Error, R.string.r2Error, R.string.r3Error, R.string.r4Warning};
    /**
     * tripleCount counts the sweeps already done in a triple run; customTimeInterval is read once,
     * when the activity is constructed.
     */
    private int tripleCount = 0, customTimeInterval = MeasurementSetting.getInstance().timeInterval;
    /**
     * Set to 1 by a successful auto-zero; the next result stores it and resets it to 0, so only
     * the first result after an auto-zero is flagged.
     */
    private int isAutoZeroDid = 0;

    /**
     * Dialog content held between the buzzer command and the ACTION_BUZZER broadcast that shows
     * the dialog. A dialogStage of 1 re-enables the buttons on close, and 2 only dismisses the
     * dialog.
     */
    private String dialogTitle, dialogMessage, dialogButton1, dialogButton2;
    private int dialogStage;

    /**
     * BLE*
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "com.elrotia.noellay.photopette.ACTION_GATT_DISCONNECTED":
                    // A running auto measurement is stopped before the connection-error dialog
                    // closes the screen.
                    if (MeasurementSetting.getInstance().autoMeasurementFlag) {
                        MeasurementSetting.getInstance().autoMeasurementFlag = false;
                        handler.removeCallbacks(myRunnable);
                    }
                    CommonHelper.doACTION_GATT_DISCONNECTED();
                    Utils.okAlertDialogWithFinishShow(MeasurementActivity.this, "", context.getString(R.string.bleConnectionError), MeasurementActivity.this);
                    break;
                case "com.elrotia.noellay.photopette.ACTION_BUZZER":
                    actionAfterBuzzer();
                    break;
                case "com.elrotia.noellay.photopette.ACTION_TRIGGER":
                    // While a manual-mode dialog is showing, the device trigger is answered with
                    // buzzer code 60, and its buzzer-finished broadcast then clicks the dialog's
                    // positive button.
                    if (alertDialog != null && alertDialog.isShowing() && !MeasurementSetting.getInstance().autoMeasurementFlag) {
                        buzzerTime = 60;
                        BluetoothSession.getInstance().mBluetoothLeService.setBuzzer(buzzerTime);
                    } else {
                        // Otherwise the trigger behaves like a button press: extra 1 measures and
                        // extra 2 runs auto-zero. It is ignored while the buttons are disabled or
                        // the window lacks focus, which keeps a second sweep from overlapping one
                        // in progress.
                        if (btnMeasurement.isEnabled() && hasWindowFocus()) {
                            int data = intent.getIntExtra("com.elrotia.noellay.photopette.EXTRA_DATA", 0);
                            if (data == 1) {
                                btnMeasurement.performClick();
                            } else if (data == 2) {
                                btnAutoZero.performClick();
                            }
                        }
                    }
                    break;
                // The on and off lists must be stored before addCurrentLevel, because
                // addCurrentLevel moves currentIndex forward and starts the next LED.
                case "com.elrotia.noellay.photopette.ACTION_SETLED":
                    addADCOn(intent.getIntegerArrayListExtra("com.elrotia.noellay.photopette.ACTION_ADC_ON"));
                    addADCOff(intent.getIntegerArrayListExtra("com.elrotia.noellay.photopette.ACTION_ADC_OFF"));
                    addCurrentLevel(intent.getDoubleArrayExtra("com.elrotia.noellay.photopette.ACTION_REALTIME_CURRENTLEVEL"));
                    break;
            }
        }
    };

    /**
     * Stores the list under the wavelength at currentIndex in the auto-zero or measurement map,
     * replacing any earlier list for that wavelength.
     */
    private void addADCOn(ArrayList<Integer> adcOn) {
        if (isOnAutoZero) {
            autoZeroADCOn.put(selectedWavelengthArrayListForMeasure.get(currentIndex), adcOn);
        } else {
            measurementADCOn.put(selectedWavelengthArrayListForMeasure.get(currentIndex), adcOn);
        }
    }

    private void addADCOff(ArrayList<Integer> adcOff) {
        if (isOnAutoZero)
            autoZeroADCOff.put(selectedWavelengthArrayListForMeasure.get(currentIndex), adcOff);
        else
            measurementADCOff.put(selectedWavelengthArrayListForMeasure.get(currentIndex), adcOff);
    }

    /**
     * After storing, advances currentIndex and re-enters setLED. For example, with two
     * wavelengths, the second answer moves currentIndex to 2, and setLED takes its evaluation
     * branch.
     */
    private void addCurrentLevel(double[] currentLevel) {
        if (isOnAutoZero)
            autoZeroCurrentLevel.put(selectedWavelengthArrayListForMeasure.get(currentIndex), currentLevel);
        else
            measurementCurrentLevel.put(selectedWavelengthArrayListForMeasure.get(currentIndex), currentLevel);
        Logs.showInfoLog("260-CL", currentLevel);
        currentIndex = currentIndex + 1;
        setLED();
    }


    /**
     * Runs once the device reports that the buzzer finished, acting on whichever code was last
     * sent.
     */
    private void actionAfterBuzzer() {
        switch (buzzerTime) {
            case 60:
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                break;
            case 70:
                // Code 70: the buttons disabled by the click stay off for one timeInterval while
                // the sweep starts right away.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        enableMeasurement();
                    }
                }, MeasurementSetting.getInstance().timeInterval);
                startMeasurement();
                break;
            case 901:
                if (MeasurementSetting.getInstance().autoMeasurementFlag)
                    showNoButtonDialog();
                else
                    showOneButtonDialog();
                break;
            case 902:
                showTwoButtonDialog();
                break;
            default:
                break;
        }
    }

    //-- Android LifeCycle -- //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. Intent extras seed the auto-zero state first, the receiver is
        // registered before the service starts, the helpers exist before initializeMeasurement
        // uses them, and the views are bound before the layout, graph and listener setup use them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_measurement);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        setTitle(getString(R.string.measurementScreenTitle));

        getDataFromIntent();
        registerReceiver(mGattUpdateReceiver, Filters.getADCIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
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

    /**
     * Loads the selected measurement type, or builds an all-empty placeholder when the selected ID
     * is 0; equationName is resolved only when the type has a nonzero factor name.
     */
    private void initializeMeasurement() {
        if (MeasurementSetting.getInstance().selectedMeasurementID != 0) {
            currentMeasurementType = databaseHelper.getMeasurementTypeByMeasurementTypeID(MeasurementSetting.getInstance().selectedMeasurementID);
            if (currentMeasurementType.getFactorName() != 0) {
                equationName = measurementTypeHelper.getFactorName(currentMeasurementType.getFactorName());
            }
        } else {
            currentMeasurementType = new MeasurementType(0, "", 0, "", "", 0, 0, "", "", "", "", "", "", "", 0.0d, "",
                    0, 0, "", null, 0, 0);
        }
        // The same measurement ID gives two lists, mode 2 for the sweep and mode 1 for display.
        selectedWavelengthArrayListForMeasure = measurementTypeHelper.getSupportedWavelength(MeasurementSetting.getInstance().selectedMeasurementID, 2);
        selectedWavelengthArrayListForShow = measurementTypeHelper.getSupportedWavelength(MeasurementSetting.getInstance().selectedMeasurementID, 1);
        getBaseMeasurementType();
    }

    /**
     * Picks the reference type for device IDs 3001 and 4001 (for 3001, by the first measure
     * wavelength); for other devices baseMeasurementType stays null, and
     * addDataToModelsForMeasurement reads it only for those two IDs.
     */
    private void getBaseMeasurementType() {
        if (BluetoothSession.getInstance().currentDeviceID == 3001) {
            if (selectedWavelengthArrayListForMeasure.get(0) == 570) {
                baseMeasurementType = databaseHelper.getMeasurementTypeByMeasurementTypeID(45);
            } else {
                baseMeasurementType = databaseHelper.getMeasurementTypeByMeasurementTypeID(46);
            }
        } else if (BluetoothSession.getInstance().currentDeviceID == 4001) {
            baseMeasurementType = databaseHelper.getMeasurementTypeByMeasurementTypeID(47);
        }
    }

    @SuppressWarnings("unchecked")
    private void getDataFromIntent() {
        Intent intent = getIntent();
        autoZeroADC = (HashMap<Integer, List<Double>>) intent.getSerializableExtra("ADC");
        autoZeroTemperature = (double) intent.getSerializableExtra("Temperature");
        autoZeroWarning += intent.getStringExtra("Warning");
        qualifiedAirCalibrationIndex = (HashMap<Integer, List<Integer>>) intent.getSerializableExtra("Index");
    }

    /**
     * The service is started here and stopped in onDestroy.
     */
    private void startIntentService() {
        gattServiceIntent = new Intent(this, BluetoothLeService.class);
        startService(gattServiceIntent);
    }

    // Define Id
    private void InitializeId() {
        llDatasetlistHeader = findViewById(R.id.llDatasetListHeader);
        llGraph = findViewById(R.id.llGraph);
        llNumberPickerXAxis = findViewById(R.id.llxAxisPicker);
        llNumberPickerYAxis = findViewById(R.id.llyAxisPicker);
        llXAxis = findViewById(R.id.llXAxis);
        llYAxis = findViewById(R.id.llYAxis);
        llFirstAz = findViewById(R.id.llFirstAz);
        lvDatasetResult = findViewById(R.id.lvDatasetResult);
        btnMeasurement = findViewById(R.id.btnMeasurement);
        btnAutoZero = findViewById(R.id.btnAutozero);
        ibNote = findViewById(R.id.ibNote);
        ibPhoto = findViewById(R.id.ibPhoto);
        ibTriple = findViewById(R.id.ibTriple);
        tvMeasurementCount = findViewById(R.id.tvMeasurementCount);
        tvMeasurementType = findViewById(R.id.tvMeasurementType);
        txtMeasurementTime = findViewById(R.id.tvMeasurementTime);
        tvMeasurementTypeInGraph = findViewById(R.id.tvMeasurementTypeInGraph);
        tvMeasurementCountInGraph = findViewById(R.id.tvMeasurementCountInGraph);
        tvMeasurementTimeInGraph = findViewById(R.id.tvMeasurementTimeInGraph);
        tvXAxis = findViewById(R.id.tvXAxis);
        tvYAxis = findViewById(R.id.tvYAxis);
        tvColumn3Header = findViewById(R.id.tvColumn3Header);
        tvColumn2Header = findViewById(R.id.tvColumn2Header);
        tvColumn1Header = findViewById(R.id.tvColumn1Header);
        combinedChart = findViewById(R.id.combineChart);

        numberPickerXAxis = findViewById(R.id.xAxisPicker);
        numberPickerYAxis = findViewById(R.id.yAxisPicker);

        viewSpace = findViewById(R.id.viewSpace);

    }

    // Design layout.
    private void DesignLayout() {
        // The adapter is handed datasetResultArrayList itself, so later inserts followed by
        // notifyDataSetChanged show up in the list; a null unit becomes an empty string.
        int selectedMeasurementID = MeasurementSetting.getInstance().selectedMeasurementID;
        int currentDeviceID = BluetoothSession.getInstance().currentDeviceID;

        datasetResultArrayList.addAll(Arrays.asList(sampleDatasetsResultArray));
        datasetResultListViewAdapter = new DatasetDetailListViewAdapter(this, R.layout.dataset_listview, datasetResultArrayList, currentMeasurementType.getUnit() == null ? "" : currentMeasurementType.getUnit(), equationName, 2,
                Utils.getArrayListFromString(Integer.toString(BluetoothSession.getInstance().currentDeviceID)), selectedMeasurementID, measurementTypeHelper.getSupportedWavelength(MeasurementSetting.getInstance().selectedMeasurementID, 1));
        lvDatasetResult.setAdapter(datasetResultListViewAdapter);

        // Set heading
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

        if (MeasurementSetting.getInstance().autoMeasurementFlag)
            btnMeasurement.setText(getString(R.string.autoMeasurement));

        // Set Photo/Note (disabled until the first measurement)
        updatePhotoAndNote(false);

        // Update Header Title for Turbidity, Nickel
        if (currentDeviceID == 3001 && selectedMeasurementID != 0) {
            DesignLayoutForTurbidity();
        } else if (currentDeviceID == 4001 && selectedMeasurementID != 0) {
            DesignLayoutForNickel();
        }
    }

    /**
     * Hides the third column, puts the NTU label on the second and sets yAxisId to 1 for every
     * graph.
     */
    private void DesignLayoutForTurbidity() {
        tvColumn3Header.setVisibility(View.GONE);
        tvColumn2Header.setText(getString(R.string.ntu));
        yAxisId = 1;
    }

    /**
     * Same as the turbidity layout, but with the nickel header on the second column.
     */
    private void DesignLayoutForNickel() {
        tvColumn3Header.setVisibility(View.GONE);
        tvColumn2Header.setText(getString(R.string.nickelHeader));
        yAxisId = 1;
    }

    // Define action for view
    private void CatchEvent() {
        // Indexed by the picker values; graphDesignLayout limits both pickers to 0 and 1, so the
        // third y label is never reached through the picker.
        final String[] xAxis = {getString(R.string.noOfReadingsFullText), getString(R.string.timeDifference)};
        final String[] yAxis = {getString(R.string.absorbanceFullText), getString(R.string.transmittanceFullText), getString(R.string.ntu)};
        llXAxis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (llNumberPickerXAxis.getVisibility() == View.VISIBLE) {
                    llNumberPickerXAxis.setVisibility(View.GONE);
                } else {
                    // With two or fewer results, a tap on the x axis does nothing.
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
                    int currentDeviceID = BluetoothSession.getInstance().currentDeviceID;
                    int selectedMeasurementID = MeasurementSetting.getInstance().selectedMeasurementID;
                    // Device IDs 3001 and 4001 with a selected type keep the y axis preset in
                    // DesignLayout.
                    if ((currentDeviceID == 3001 || currentDeviceID == 4001) && selectedMeasurementID != 0) {
                        return;
                    }
                    numberPickerYAxis.setDisplayedValues(yAxis);
                    llNumberPickerYAxis.setVisibility(View.VISIBLE);
                }
            }
        });

        btnMeasurement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's label is its mode. The cancel label stops an auto run; any other
                // label asks CommonHelper.updateForTripleMeasurement, and on true sends buzzer
                // code 70 so the sweep starts when the buzzer finishes.
                if (btnMeasurement.getText().toString().equals(getString(R.string.cancel))) {
                    currentIndex = 0;
                    MeasurementSetting.getInstance().autoMeasurementFlag = false;
                    handler.removeCallbacks(myRunnable);
                    updateUIForCancelAutoMeasurement();
                } else {
                    // True only in auto-zero mode while the auto-zero button shows its own label;
                    // this is the same test startMeasurement uses to choose the auto-zero path.
                    boolean isTurnOnLightSource = isOnAutoZero && btnAutoZero.getText().toString().equals((getString(R.string.autoZero)));
                    if (CommonHelper.updateForTripleMeasurement(MeasurementActivity.this, isTriple, customTimeInterval, isTurnOnLightSource)) {
                        buzzerTime = 70;
                        BluetoothSession.getInstance().mBluetoothLeService.setBuzzer(buzzerTime);
                        disableMeasurement();
                    }
                }
            }
        });

        btnAutoZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the check so that the readings of the coming sweep go to the
                // auto-zero maps.
                isOnAutoZero = true;
                boolean isTurnOnLightSource = isOnAutoZero && btnAutoZero.getText().toString().equals((getString(R.string.autoZero)));
                if (CommonHelper.updateForTripleMeasurement(MeasurementActivity.this, isTriple, customTimeInterval, isTurnOnLightSource)) {
                    buzzerTime = 70;
                    BluetoothSession.getInstance().mBluetoothLeService.setBuzzer(buzzerTime);
                    disableMeasurement();
                }
            }
        });

        ibNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();
                noteDialogFragment = new NoteDialogFragment();
                // A note written from this button always goes to row 0, the newest result.
                currentPosition = 0;
                fm.beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .add(android.R.id.content, noteDialogFragment).addToBackStack(null).commit();
                isNoteDialogOpen = true;
            }
        });


        ibTriple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle changes only when CommonHelper.checkForTriple allows it; the hover
                // state shows whether triple mode is on.
                if (CommonHelper.checkForTriple(MeasurementActivity.this)) {
                    isTriple = !isTriple;
                    ibTriple.setHovered(isTriple);
                }
            }
        });


        ibPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionRequest();
            }
        });

        numberPickerXAxis.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Relabels the axis and rebuilds the graph with type 2.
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

        // A long press saves llGraph as a JPEG named with the current date and time and hands it
        // to CommonHelper.sendData.
        combinedChart.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ArrayList<Uri> screenshot = new ArrayList<>();
                screenshot.add(FileHelper.getJpgUriFromView(getBaseContext(), llGraph, "Graph-" + Utils.getCurrentDateTime(getBaseContext())));
                CommonHelper.sendData(MeasurementActivity.this, screenshot);
                return true;
            }
        });
    }

    /**
     * Locks every control while a sweep is queued; enableMeasurement reopens them after the delay
     * posted for code 70.
     */
    private void disableMeasurement() {
        updateTriple(false);
        updatePhotoAndNote(false);
        btnMeasurement.setEnabled(false);
        btnAutoZero.setEnabled(false);
    }

    private void enableMeasurement() {
        btnMeasurement.setEnabled(true);
        btnAutoZero.setEnabled(true);
        btnAutoZero.setHovered(false);
        // During an auto run, triple, photo and note stay disabled after the first reading; photo
        // and note wait for a first result.
        if (!MeasurementSetting.getInstance().autoMeasurementFlag || measurementCount == 0) {
            updateTriple(true);
            updatePhotoAndNote(measurementCount > 0);
        }
    }

    /**
     * Chooses the path from the labels. Auto-zero mode is tested first, then a single measurement,
     * then the start of an auto run, then cancel. Both single paths record the temperature and
     * begin one sweep.
     */
    private void startMeasurement() {
        boolean isTurnOnLightSource = isOnAutoZero && btnAutoZero.getText().toString().equals((getString(R.string.autoZero)));
        if (isTurnOnLightSource) {
            setTemperature();
        } else if (btnMeasurement.getText().toString().equals((getString(R.string.measurement)))) {
            setTemperature();
        } else if (btnMeasurement.getText().toString().equals(getString(R.string.autoMeasurement))) {
            // The cancel label stays enabled so the run can be stopped; the runnable's first run
            // is posted at once and each later one after timeInterval.
            updateUIForAutoMeasurement();
            myRunnable = new Runnable() {
                @Override
                public void run() {
                    setTemperature();
                    handler.postDelayed(myRunnable, MeasurementSetting.getInstance().timeInterval);
                }
            };
            handler.post(myRunnable);
        } else if (btnMeasurement.getText().toString().equals(getString(R.string.cancel))) {
            currentIndex = 0;
            MeasurementSetting.getInstance().autoMeasurementFlag = false;
            handler.removeCallbacks(myRunnable);
            updateUIForCancelAutoMeasurement();
        }
    }

    /**
     * Restores the reference, temperature, warning and qualified indexes from before the last
     * successful auto-zero; the negative button of the two-button dialog calls it.
     */
    private void undoAutoZeroData() {
        autoZeroTemperature = autoZeroTemperatureOld;
        this.autoZeroADC = autoZeroADCOld;
        autoZeroWarning = autoZeroWarningOld;
        this.qualifiedAirCalibrationIndex = qualifiedAirCalibrationIndexOld;
    }

    /**
     * Snapshots the session temperature for the sweep that is starting. For auto-zero, the
     * previous value is kept first so it can be undone.
     */
    private void setTemperature() {
        if (isOnAutoZero) {
            autoZeroTemperatureOld = autoZeroTemperature;
            autoZeroTemperature = BluetoothSession.getInstance().temperature;
        } else {
            measurementTemperature = BluetoothSession.getInstance().temperature;
        }
        setLED();
    }

    private void updateUIForAutoMeasurement() {
        // Replaces the auto-zero button's space, leaving only the cancel button.
        btnMeasurement.setText(getString(R.string.cancel));
        btnMeasurement.setEnabled(true);
        btnAutoZero.setVisibility(View.GONE);
        viewSpace.setVisibility(View.GONE);
        updateTriple(false);
        updatePhotoAndNote(false);
    }

    private void updateUIForCancelAutoMeasurement() {
        btnMeasurement.setText(getString(R.string.measurement));
        btnAutoZero.setVisibility(View.VISIBLE);
        viewSpace.setVisibility(View.VISIBLE);
        updateTriple(true);
        updatePhotoAndNote(true);
    }


    /**
     * Turn on LED and get adc
     **/
    private void setLED() {
        // The first branch lights the LED for currentIndex. The device's ACTION_SETLED answer
        // re-enters through addCurrentLevel, so one call here starts one step of the chain, not
        // the whole sweep.
        if (selectedWavelengthArrayListForMeasure.size() > 0 && currentIndex < selectedWavelengthArrayListForMeasure.size()) {
            for (Wavelength wavelength : MeasurementTypeHelper.wavelengths) {
                if (selectedWavelengthArrayListForMeasure.get(currentIndex).intValue() == wavelength.getWavelength().intValue()) {
                    // Adds a definition only while the cache has fewer entries than the list. For
                    // example, with two wavelengths both are cached during the first sweep and
                    // later sweeps skip the put.
                    if (selectedWavelengthArrayListForMeasure.size() > wavelengthHashMap.size()) {
                        wavelengthHashMap.put(wavelength.getWavelength(), wavelength);
                    }
                    firebaseAnalyticsHelper.setBundle(getString(R.string.measurementCount), getString(R.string.wavelengthData), wavelength.getWavelength());
                    // Hardware version "4" sends the current level for the configured tip; other
                    // versions send the value stored with the wavelength.
                    if (BluetoothSession.getInstance().hwVersion.equals("4")) {
                        BluetoothSession.getInstance().mBluetoothLeService.writeCharacteristic(wavelength.getLedCharacteristic(), Constants.CURRENT_LEVEL[MeasurementSetting.getInstance().tip], BluetoothGattCharacteristic.FORMAT_UINT32);
                    } else {
                        BluetoothSession.getInstance().mBluetoothLeService.writeCharacteristic(wavelength.getLedCharacteristic(), wavelength.getData(), BluetoothGattCharacteristic.FORMAT_UINT32);
                    }
                }
            }
        } else {
            // The sweep is finished, or the list is empty, so the index is reset before
            // evaluating.
            currentIndex = 0;
            if (isOnAutoZero) {
                isOnAutoZero = false;
                // AutoZeroHelper's result holds a status array {success, buzzer code, warning} at
                // 0, the new reference map at 1 and the qualified indexes at 3.
                ArrayList<Object> calculatedAutoZeros = new AutoZeroHelper(this, 3, autoZeroADCOn, autoZeroADCOff, autoZeroCurrentLevel, selectedWavelengthArrayListForMeasure).getCalculatedAutoZeros();
                Object[] autoZeroStatus = (Object[]) calculatedAutoZeros.get(0);
                boolean isSuccess = (boolean) autoZeroStatus[0];
                int buzzerCommandIndex = (int) autoZeroStatus[1];
                if (isSuccess) {
                    // The current values are kept first so undoAutoZeroData can bring them back.
                    autoZeroADCOld = autoZeroADC;
                    autoZeroWarningOld = autoZeroWarning;
                    qualifiedAirCalibrationIndexOld = qualifiedAirCalibrationIndex;

                    this.autoZeroADC = (HashMap<Integer, List<Double>>) calculatedAutoZeros.get(1);
                    autoZeroWarning = (String) autoZeroStatus[2];
                    this.qualifiedAirCalibrationIndex = (HashMap<Integer, List<Integer>>) calculatedAutoZeros.get(3);
                    // A code of -1 means no error or warning; buzzer 150 has no action in
                    // actionAfterBuzzer.
                    if (buzzerCommandIndex == -1) {
                        buzzerTime = 150;
                        BluetoothSession.getInstance().mBluetoothLeService.setBuzzer(buzzerTime);
                    } else {
                        goToAirErrorOrWarningDialogBuzzer(buzzerCommandIndex);
                    }
                    isAutoZeroDid = 1;
                } else {
                    // On failure the previous reference stays in force and only the dialog is
                    // shown.
                    goToAirErrorOrWarningDialogBuzzer(buzzerCommandIndex);
                }
            } else {
                // MeasurementHelper's result holds the status array at 0 and the qualified indexes
                // per wavelength at 1.
                ArrayList<Object> calculatedMeasurement = new MeasurementHelper(this, 1, measurementADCOn, measurementADCOff, measurementCurrentLevel, selectedWavelengthArrayListForMeasure, qualifiedAirCalibrationIndex, measurementCount).getCalculatedMeasurement();
                Object[] measurementStatus = (Object[]) calculatedMeasurement.get(0);
                boolean isSuccess = (boolean) measurementStatus[0];
                int buzzerCommandIndex = (int) measurementStatus[1];
                measurementWarning = (String) measurementStatus[2];
                if (isSuccess) {
                    calculateMeasurementResult((HashMap<Integer, List<Integer>>) calculatedMeasurement.get(1));

                    // In triple mode the first two sweeps each start another one right away, and
                    // the third resets the counter and sounds the buzzer. With tripleCount at 0,
                    // then 1, setLED starts a new sweep; at 2 the run ends, so one press gives
                    // three results.
                    if (!isTriple || tripleCount >= 2) {
                        tripleCount = 0;
                        if (buzzerCommandIndex == -1) {
                            buzzerTime = 150;
                            BluetoothSession.getInstance().mBluetoothLeService.setBuzzer(buzzerTime);
                        } else {
                            // A code 4 becomes a warning dialog only when every wavelength absorbs
                            // above 3; any other non -1 code on success just sounds buzzer 150.
                            if (isAbsLargerThan3() && buzzerCommandIndex == 4) {
                                measurementWarning += getString(errorWarning[buzzerCommandIndex - 1]);
                                goToMeasurementErrorOrWarningDialogBuzzer(buzzerCommandIndex);
                            } else {
                                buzzerTime = 150;
                                BluetoothSession.getInstance().mBluetoothLeService.setBuzzer(buzzerTime);
                            }
                        }
                    } else {
                        if (isAbsLargerThan3() && buzzerCommandIndex == 4) {
                            measurementWarning += getString(errorWarning[buzzerCommandIndex - 1]) + "\n";
                        }
                        // setLED only starts the next sweep here, because its readings come back
                        // later by broadcast; this sweep's result is still shown below.
                        setLED();
                        tripleCount++;
                    }
                    showMeasurementResult();
                } else {
                    // A failed sweep in a triple run ends the triple run, since the counter goes
                    // back to 0.
                    tripleCount = 0;
                    goToMeasurementErrorOrWarningDialogBuzzer(buzzerCommandIndex);
                }
            }
        }
    }

    /**
     * Reads the absorbance just stored for each measure wavelength; an empty list gives true,
     * because 0 equals a size of 0.
     */
    private boolean isAbsLargerThan3() {
        int countAboveThree = 0;
        for (int key : selectedWavelengthArrayListForMeasure) {
            if (absorbance.get(key) > 3) {
                countAboveThree++;
            }
        }
        return countAboveThree == selectedWavelengthArrayListForMeasure.size();
    }

    /**
     * For each measure wavelength, the ADC values are on minus off at each qualified index, paired
     * with the auto-zero reference at the same index. For example, indexes [1, 3] with on 620 and
     * 640 and off 30 and 40 give [590, 600].
     */
    private void calculateMeasurementResult(HashMap<Integer, List<Integer>> qualifiedIndexes) {
        for (int key : selectedWavelengthArrayListForMeasure) {
            ArrayList<Integer> adcList = new ArrayList<>();
            ArrayList<Double> adcAutoZeroList = new ArrayList<>();
            List<Integer> qualifiedIndexList = qualifiedIndexes.get(key);
            if (qualifiedIndexList != null) {
                for (int i = 0; i < qualifiedIndexList.size(); i++) {
                    adcList.add(measurementADCOn.get(key).get(qualifiedIndexList.get(i)) - measurementADCOff.get(key).get(qualifiedIndexList.get(i)));
                    adcAutoZeroList.add(autoZeroADC.get(key).get(qualifiedIndexList.get(i)));
                }
            } else {
                adcList.add(-1);
                adcAutoZeroList.add(autoZeroADC.get(key).get(0));
            }
            absorbance.put(key, AlgorithmHelper.calculateAbsorbance(this, adcList, adcAutoZeroList, wavelengthHashMap.get(key)));
            // Transmittance comes from the absorbance before background correction, so the
            // correction below does not change it.
            transmittance.put(key, AlgorithmHelper.calculateTransmittance(this, absorbance.get(key)));
        }
        if (MeasurementSetting.getInstance().isBgCorrectionOn) {
            // Background correction subtracts the 340 nm absorbance
            for (int key : selectedWavelengthArrayListForShow) {
                // Requires an absorbance for 340 in the map.
                absorbance.put(key, absorbance.get(key) - absorbance.get(340));
                Logs.showInfoLog("Background Correction - " + key, absorbance.get(key));
            }
        }
    }

    /**
     * Maps an auto-zero code to a titled dialog "(A<code>)". Errors use stage 1, which re-enables
     * the buttons when closed. Code 4 gets the two-button dialog, whose second button undoes the
     * auto-zero. Codes not listed show nothing.
     */
    private void goToAirErrorOrWarningDialogBuzzer(int errorCode) {
        switch (errorCode) {
            case 0:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (A" + errorCode + ") ", getString(R.string.a0ErrorMessage), getString(R.string.ok), 1);
                break;
            case 1:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (A" + errorCode + ") ", getString(R.string.ambientLightErrorMessage2), getString(R.string.ok), 1);
                break;
            case 2:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (A" + errorCode + ") ", getString(R.string.autoZeroNotPossibleErrorMessage), getString(R.string.ok), 1);
                break;
            case 4:
                callErrorOrWarningDialogBuzzer(getString(R.string.warning) + " (A" + errorCode + ") ", getString(R.string.ambientLightWarningMessage2), getString(R.string.ok), getString(R.string.changeLocation), 2);
                break;
            case 5:
                callErrorOrWarningDialogBuzzer(getString(R.string.warning) + " (A" + errorCode + ") ", getString(R.string.limitedAccuracyWarningMessage), getString(R.string.ok), 2);
                break;
            case 6:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (A" + errorCode + ") ", getString(R.string.cuveTipAbsenceAlertWarningMessage), getString(R.string.ok), 1);
                break;
            case 7:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (A" + errorCode + ") ", getString(R.string.notInsideTheTargetRange), getString(R.string.ok), 1);
                break;
            default:
                break;
        }
    }

    /**
     * Same mapping for measurement codes, titled "(M<code>)"; code 4 is a warning using stage 2.
     */
    private void goToMeasurementErrorOrWarningDialogBuzzer(int errorCode) {
        switch (errorCode) {
            case 1:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (M" + errorCode + ")", getString(R.string.ambientLightErrorMessage2), getString(R.string.ok), 1);
                break;
            case 2:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (M" + errorCode + ")", getString(R.string.measurementNotPossibleErrorMessage), getString(R.string.ok), 1);
                break;
            case 3:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (M" + errorCode + ")", getString(R.string.measurementNotPossibleErrorMessageForM3), getString(R.string.ok), 1);
                break;
            case 4:
                callErrorOrWarningDialogBuzzer(getString(R.string.warning) + " (M" + errorCode + ")", getString(R.string.cuveTipAbsenceAlertWarningMessage), getString(R.string.ok), 2);
            default:
                break;
        }
    }

    /**
     * Stores the dialog content and sends buzzer code 901; the dialog appears only when the
     * buzzer-finished broadcast arrives.
     */
    private void callErrorOrWarningDialogBuzzer(String title, String message, String button1, int stage) {
        this.dialogTitle = title;
        this.dialogMessage = message;
        this.dialogButton1 = button1;
        this.dialogStage = stage;
        buzzerTime = 901;
        BluetoothSession.getInstance().mBluetoothLeService.setBuzzer(buzzerTime);
    }

    /**
     * Two-button version; code 902 leads actionAfterBuzzer to showTwoButtonDialog.
     */
    private void callErrorOrWarningDialogBuzzer(String title, String message, String button1, String button2, final int stage) {
        this.dialogTitle = title;
        this.dialogMessage = message;
        this.dialogStage = stage;
        this.dialogButton1 = button1;
        this.dialogButton2 = button2;
        buzzerTime = 902;
        BluetoothSession.getInstance().mBluetoothLeService.setBuzzer(buzzerTime);
    }

    // Dialog without buttons, closed automatically after 3 seconds.
    private void showNoButtonDialog() {
        // Used for code 901 during an auto run, so errors do not wait for a tap; dialogStage is
        // read when the delayed task runs.
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(dialogTitle);
        alertDialog.setMessage(dialogMessage);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                onClickDialog(dialogStage);
            }
        }, 3000);
    }

    /**
     * The single button closes the dialog with the stage stored by callErrorOrWarningDialogBuzzer.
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
     * The positive button keeps the new auto-zero and only closes the dialog; the negative button
     * restores the previous one and closes with stage 1, which re-enables measuring.
     */
    private void showTwoButtonDialog() {
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Do nothing but close the dialog
                        onClickDialog(2);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        undoAutoZeroData();
                        onClickDialog(1);
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(dialogTitle);
        builder.setMessage(dialogMessage)
                .setPositiveButton(dialogButton1, dialogClickListener)
                .setNegativeButton(dialogButton2, dialogClickListener);
        alertDialog = builder.create();
        // Touches outside do not close it.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Stage 1 resets the sweep index and unlocks the buttons and the triple toggle; any other
     * stage only dismisses.
     */
    private void onClickDialog(int stage) {
        alertDialog.dismiss();
        if (stage == 1) {
            currentIndex = 0;
            updateTriple(true);
            btnMeasurement.setEnabled(true);
            btnAutoZero.setEnabled(true);
        }
    }

    //-- Measurement --//

    // Show result of Measurement
    private void showMeasurementResult() {
        // The order matters. The result is built, the warning cleared, row 0 saved, and the graph
        // redrawn only for fewer than four shown wavelengths. The auto-run stop test comes before
        // updateUI raises measurementCount.
        addDataToModelsForMeasurement();
        clearData();
        savetoDB();
        if (selectedWavelengthArrayListForShow.size() < 4) {
            updateGraph(1);
        }
        if (MeasurementSetting.getInstance().autoMeasurementFlag) {
            // With 5 readings and triple off, the run completes when measurementCount is 4, that
            // is, on the fifth result; with triple on, it completes at 14.
            if (measurementCount == ((isTriple) ? (MeasurementSetting.getInstance().numberOfReadings * 3) : MeasurementSetting.getInstance().numberOfReadings) - 1)
                completeAutoMeasurement();
        }
        updateUI();
        if (MeasurementSetting.getInstance().autoPhotoFlag)
            capturePhotoAutomatically();
    }

    private void addDataToModelsForMeasurement() {
        // One WavelengthResult per absorbance entry, indexed in the map's insertion order.
        WavelengthResult[] wavelengthResult = new WavelengthResult[absorbance.size()];
        HashMap<Integer, Double> concentrationValue = new HashMap<>();
        String[] latAndLong = Utils.getLatAndLong(gpsService);
        int i = 0;
        addTemperatureWarning();

        int currentDeviceID = BluetoothSession.getInstance().currentDeviceID;

        for (Map.Entry<Integer, Double> entry : absorbance.entrySet()) {
            // For device IDs 3001 and 4001 with a selected type, the value column holds a
            // concentration from the base type, rounded by Utils.showNDecimalPlace; it does not
            // depend on the entry, so every wavelength gets the same value. Other cases store
            // transmittance.
            if (currentDeviceID == 3001 || currentDeviceID == 4001) {
                if (currentMeasurementType.getMeasurementTypeID() != 0) {
                    concentrationValue.put(entry.getKey(), Double.parseDouble(Utils.showNDecimalPlace(AlgorithmHelper.calculateConcentration(absorbance, baseMeasurementType))));
                    wavelengthResult[i] = new WavelengthResult(i, entry.getKey(), concentrationValue.get(entry.getKey()), entry.getValue());
                } else {
                    wavelengthResult[i] = new WavelengthResult(i, entry.getKey(), transmittance.get(entry.getKey()), entry.getValue());
                }
            } else {
                wavelengthResult[i] = new WavelengthResult(i, entry.getKey(), transmittance.get(entry.getKey()), entry.getValue());
            }
            i++;
        }

        boolean isBuildinAppSpecificMeasurementType = isBuildinAppSpecificMeasurementType();

        // Built-in types 45, 46 and 47 keep this starting value.
        double concentration = 222.22;
        if (!isBuildinAppSpecificMeasurementType) {
            if (BluetoothSession.getInstance().currentDeviceID == 3001 || BluetoothSession.getInstance().currentDeviceID == 4001) {
                // For those two devices, the concentration is computed from the per-wavelength
                // concentrations; other devices use the absorbance map.
                concentration = AlgorithmHelper.calculateConcentration(concentrationValue, currentMeasurementType);
            } else {
                Logs.showInfoLog("Test", absorbance + " - " + currentMeasurementType);
                Logs.showInfoLog("Test", concentration);
                Logs.showInfoLog("Test", absorbance.get(340) + "");
                concentration = AlgorithmHelper.calculateConcentration(absorbance, currentMeasurementType);
            }
        }
        // The result goes to index 0 with the combined warnings trimmed; isAutoZeroDid is reset
        // after being stored.
        datasetResultArrayList.add(0, new DatasetResult(0, "", "", measurementTemperature, wavelengthResult, concentration,
                Utils.getCurrentDateTimeWithLocaleUS(), latAndLong[0], latAndLong[1],
                MeasurementSetting.getInstance().connectedDeviceName, (autoZeroWarning + measurementWarning).trim(), 0, isAutoZeroDid, false, MeasurementSetting.getInstance().tip));
        isAutoZeroDid = 0;
    }

    /**
     * True for IDs 45, 46 and 47, the same IDs getBaseMeasurementType loads.
     */
    private boolean isBuildinAppSpecificMeasurementType() {
        if (MeasurementSetting.getInstance().selectedMeasurementID == 45 ||
                MeasurementSetting.getInstance().selectedMeasurementID == 46 ||
                MeasurementSetting.getInstance().selectedMeasurementID == 47) {
            return true;
        } else return false;
    }

    private void addTemperatureWarning() {
        // Warns when the two temperatures differ by more than 1.5 in either direction. For
        // example, 24.0 and 25.6 differ by 1.6 and warn; 24.0 and 25.5 differ by exactly 1.5 and
        // do not.
        if (autoZeroTemperature - measurementTemperature > 1.5 || measurementTemperature - autoZeroTemperature > 1.5) {
            measurementWarning = measurementWarning + getString(R.string.tWarning);
        }
    }

    /**
     * Runs after the result is built, so the next sweep starts at index 0 with no warning.
     */
    private void clearData() {
        currentIndex = 0;
        measurementWarning = "";
    }

    private void savetoDB() {
        databaseHelper = new DatabaseHelper(this);
        // The first result creates the dataset, named after the selected dataset or, if none,
        // after the current date and time, and adds it at the top of DatasetsFragment.datasetList.
        if (datasetID == -1) {
            Dataset dataset = new Dataset();
            if (MeasurementSetting.getInstance().selectedDatasetID != -1) {
                dataset.setDatasetName(MeasurementSetting.getInstance().selectedDataset);
            } else {
                dataset.setDatasetName(Utils.getCurrentDateTime(this));
            }
            dataset.setMeasurementTypeID(MeasurementSetting.getInstance().selectedMeasurementID);
            if (MeasurementSetting.getInstance().selectedMeasurementType.equals("..."))
                dataset.setMeasurementTypeName(getString(R.string.all));
            else
                dataset.setMeasurementTypeName(MeasurementSetting.getInstance().selectedMeasurementType);
            dataset.setSetValue(setValue);
            dataset.setUnit(currentMeasurementType.getUnit());
            dataset.setEquationName(equationName);
            dataset.setDeviceType(Integer.toString(BluetoothSession.getInstance().currentDeviceID));
            dataset.setEquation(currentMeasurementType.getEquation());
            dataset.setEquationToShow(currentMeasurementType.getEquationToShow());
            dataset.setStandardCurve(currentMeasurementType.getStandardCurve());
            datasetID = databaseHelper.setDatasetTable(dataset);
            datasetName = dataset.getDatasetName();
            DatasetsFragment.datasetList.add(0, databaseHelper.getDatasetbyID((int) datasetID));
            // Continuing an existing dataset copies its results and their wavelength results into
            // the new row, then deletes the old one and makes the new ID the selected one.
            if (MeasurementSetting.getInstance().selectedDatasetID != -1) {
                // Copy the results of the selected dataset into the new one, then remove the old dataset
                ArrayList<DatasetResult> datasetsResult = databaseHelper.getDatasetsResult((int) MeasurementSetting.getInstance().selectedDatasetID);
                // Results are inserted from the last element to the first.
                for (int i = datasetsResult.size() - 1; i >= 0; i--) {
                    int datasetResultIndex = (int) databaseHelper.setDatasetResult(datasetsResult.get(i), (int) datasetID);
                    for (int j = 0; j < datasetsResult.get(i).getWavelengthResults().length; j++) {
                        databaseHelper.setWavelengthResult(datasetsResult.get(i).getWavelengthResults()[j], datasetResultIndex);
                    }
                }
                for (Dataset tmpDataset : DatasetsFragment.datasetList) {
                    if (tmpDataset.getDatasetId() == MeasurementSetting.getInstance().selectedDatasetID) {
                        DatasetsFragment.datasetList.remove(tmpDataset);
                        // Leaving the for-each right after remove avoids the
                        // ConcurrentModificationException that the next iteration would throw.
                        break;
                    }
                }
                databaseHelper.deleteDataset((int) MeasurementSetting.getInstance().selectedDatasetID);
                MeasurementSetting.getInstance().selectedDatasetID = datasetID;
            }
        }

        // Every call saves row 0 and its wavelength results, and stores the returned ID back on
        // the in-memory row.
        datasetResultID = (int) databaseHelper.setDatasetResult(datasetResultArrayList.get(0), (int) datasetID);
        datasetResultArrayList.get(0).setDatasetResultId(datasetResultID);
        for (int i = 0; i < datasetResultArrayList.get(0).getWavelengthResults().length; i++) {
            databaseHelper.setWavelengthResult(datasetResultArrayList.get(0).getWavelengthResults()[i], datasetResultID);
        }
    }

    // Update Screen of Measurement
    private void updateUI() {
        // The count rises only here, after saving and graphing, so the updateGraph(1) call in
        // showMeasurementResult used the previous total.
        measurementCount = measurementCount + 1;
        tvMeasurementCount.setText(getResources().getQuantityString(R.plurals.measurementTakenWithData, measurementCount, measurementCount));
        txtMeasurementTime.setText(getString(R.string.lastMeasurementAtWithData, Utils.getCurrentTime()));

        tvMeasurementCountInGraph.setText(tvMeasurementCount.getText().toString());
        tvMeasurementTimeInGraph.setText(txtMeasurementTime.getText().toString());

        llDatasetlistHeader.setVisibility(View.VISIBLE);
        lvDatasetResult.setVisibility(View.VISIBLE);

        updateAdapter(1);
        lvDatasetResult.smoothScrollToPosition(0);
    }

    /**
     * from 1 slides the list when it already has more than one row and refreshes after the 250 ms
     * animation; any other value refreshes at once.
     */
    public void updateAdapter(int from) {
        if (from == 1) {
            final Animation animation = AnimationUtils.loadAnimation(this, R.anim.toptodown);
            animation.setDuration(250);
            if (datasetResultArrayList.size() > 1)
                lvDatasetResult.startAnimation(animation);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    datasetResultListViewAdapter.notifyDataSetChanged();
                }
            }, animation.getDuration());

        } else {
            datasetResultListViewAdapter.notifyDataSetChanged();
        }
    }

    // Enable/Disable Triple
    private void updateTriple(Boolean flag) {
        // A disabled toggle is dimmed to half opacity and ignores taps.
        if (flag) {
            ibTriple.setClickable(true);
            ibTriple.setAlpha(1f);
        } else {
            ibTriple.setClickable(false);
            ibTriple.setAlpha(0.5f);
        }
    }

    // Enable/Disable Photo and Note
    private void updatePhotoAndNote(Boolean flag) {
        // Changes the buttons' state, then refreshes the list after updateAvailable changes.
        updateAvailable = flag;
        if (flag) {
            ibPhoto.setEnabled(true);
            ibPhoto.setAlpha(1f);
            ibNote.setEnabled(true);
            ibNote.setAlpha(1f);
        } else {
            ibPhoto.setEnabled(false);
            ibPhoto.setAlpha(0.5f);
            ibNote.setEnabled(false);
            ibNote.setAlpha(0.5f);
        }
        updateAdapter(2);
    }

    // Update When Auto Measurement is Completed
    private void completeAutoMeasurement() {
        // Puts the screen back in manual mode, shows the completion alert and plays a sound when
        // that setting is on.
        MeasurementSetting.getInstance().autoMeasurementFlag = false;
        handler.removeCallbacks(myRunnable);
        btnMeasurement.setText(getString(R.string.measurement));
        btnAutoZero.setVisibility(View.VISIBLE);
        viewSpace.setVisibility(View.VISIBLE);
        btnMeasurement.setEnabled(true);
        btnAutoZero.setEnabled(true);
        updatePhotoAndNote(true);
        updateTriple(true);
        Utils.okAlertDialogShow(MeasurementActivity.this, getString(R.string.completed), getString(R.string.measurementCompleteAlertMessage));
        if (MeasurementSetting.getInstance().alertmeWhenDoneFlag)
            Utils.playSong(getApplicationContext());
    }

    /**
     * Capture Photo Manually*
     */

    private void capturePhotoManually() {
        // The file is named after datasetName, which savetoDB sets, so it needs a saved result;
        // the photo button is enabled only after one. outputFileUri is kept for onActivityResult.
        outputFileUri = FileHelper.createFile(getBaseContext(), datasetName, ".jpg", Environment.DIRECTORY_PICTURES);
        Log.d("MeasurementActivity", "getPath " + outputFileUri.getPath());
        new MeasurementCameraHelper(this, outputFileUri).openCamera();
    }

    private void capturePhotoAutomatically() {
        // MeasurementCameraHelper delivers the image bytes through autoPhotoCompleted.
        new MeasurementCameraHelper(this).captureAutoPhoto();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 1888 with RESULT_OK, attaches the photo path kept in outputFileUri to
        // the newest row, both in memory and in the database.
        if (requestCode == 1888 && resultCode == RESULT_OK) {
            Log.d("MeasurementActivity", "getPath " + outputFileUri.getPath());
            datasetResultArrayList.get(0).setPhoto(outputFileUri.getPath());
            databaseHelper.updatePhototoLatestDatasetResult(outputFileUri.getPath());
            updateAdapter(3);
            firebaseAnalyticsHelper.setBundle(getString(R.string.cameraCount));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //Callback function
    public void autoPhotoCompleted(byte[] data) {
        // Writes the bytes to a new file named after the dataset and attaches it to the newest
        // result.
        Uri outputFileUri = FileHelper.createAndWriteFile(this, datasetName, ".jpg", data, Environment.DIRECTORY_PICTURES);
        datasetResultArrayList.get(0).setPhoto(outputFileUri.getPath());
        databaseHelper.updatePhototoLatestDatasetResult(outputFileUri.getPath());
        updateAdapter(2);
        firebaseAnalyticsHelper.setBundle(getString(R.string.cameraCount));
    }

    /**
     * Opens the photo of the given row and records that a photo dialog is open, for the Up button.
     */
    public void showPhoto(int position) {
        photoDialogFragment = CommonHelper.setUpPhoto(this, datasetResultArrayList.get(position).getPhoto());
        isPhotoDialogOpen = true;
    }

    public void showNote(int position) {
        // Records the row, so onComplete writes the edited note back to it.
        currentPosition = position;
        editNoteDialogFragment = CommonHelper.setUpNote(this, datasetResultArrayList.get(position).getNotes());
        isNoteDialogOpen = true;
    }

    //-- Graph --//

    // Update Graph
    private void updateGraph(int types) {
        setGraphData(types);
    }

    //Initial Graph setup
    private void graphDesignLayout() {
        //Graph Control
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

        combinedChart.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.SCATTER});

        //Legend for Graph
        Legend legend = combinedChart.getLegend();
        legend.setWordWrapEnabled(true);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);

        //Right side Y axis
        YAxis rightAxis = combinedChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawTopYLabelEntry(false);
        rightAxis.setEnabled(false);

        //Left Side Y axis
        YAxis leftAxis = combinedChart.getAxisLeft();
        leftAxis.setDrawGridLines(true);

        //X axis
        XAxis xAxis = combinedChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisMinimum(0f);

        //Graph data
        graphDataSetHelper = new GraphDataSetHelper(this, selectedWavelengthArrayListForShow, Utils.getArrayListFromString(Integer.toString(BluetoothSession.getInstance().currentDeviceID)));
    }

    //Update Graph data
    private void setGraphData(int type) {
        // Rebuilds the scatter data from all results with the current axis selections.
        CombinedData data = new CombinedData();
        data.setData(graphDataSetHelper.generateScatterData(new GraphData(type, measurementCount, datasetResultArrayList, xAxisId, yAxisId)));
        combinedChart.setOnChartValueSelectedListener(this);
        float GraphPadding;
        // Reading numbers get one unit of padding on each side; other x values get 1.5 times the
        // average spacing. For example, x from 0 to 60 over 4 results gives 60 / 4 * 1.5 = 22.5.
        if (xAxisId != 0)
            GraphPadding = (graphDataSetHelper.getMaxXValue() - graphDataSetHelper.getMinXValue()) / measurementCount * 1.5f;
        else
            GraphPadding = 1.0f;
        combinedChart.getXAxis().setGranularity(1f);
        combinedChart.getXAxis().setAxisMinimum(graphDataSetHelper.getMinXValue() - GraphPadding);
        combinedChart.getXAxis().setAxisMaximum(graphDataSetHelper.getMaxXValue() + GraphPadding);
        combinedChart.setData(data);
        combinedChart.invalidate();
    }

    //Event for Selected Value in graph
    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // A tapped point is logged and shown as a toast with its x and y values.
        Log.i("VAL SELECTED",
                "Value: " + e.getY() + ", xIndex: " + e.getX()
                        + ", DataSet index: " + e.getData());
        Toast.makeText(this, "X: " + e.getX() + " , Y: " + e.getY(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNothingSelected() { /* Do nothing */ }

    // Check Permission
    private void permissionRequest() {
        // Below Android M no runtime check is made; otherwise the camera opens only when all three
        // permissions are held, and the request uses code 200.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                capturePhotoManually();
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
            }
        } else {
            capturePhotoManually();
        }
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        // The results follow the order requested (read, camera, write), and all three must be
        // granted.
        if (permsRequestCode == 200 && grantResults.length >= 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                grantResults[2] == PackageManager.PERMISSION_GRANTED) {
            capturePhotoManually();
        }
    }

    @Override
    protected void onResume() {
        // Returning to the screen re-enables the notification in onWindowFocusChanged.
        windowFocusChanged = true;
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The receiver registered in onCreate is unregistered here, and the service started there
        // is stopped; a running auto measurement posts no further sweep.
        super.onDestroy();
        handler.removeCallbacks(myRunnable);
        unregisterReceiver(mGattUpdateReceiver);
        stopService(gattServiceIntent);
        Utils.clearCache(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This will show Graph and Dataset Button on ToolBar.
        getMenuInflater().inflate(R.menu.menu_dataset_graph, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the button shows the auto-measurement label, and refused as Up
        // refuses it while an auto run is active.
        if (btnMeasurement.getText().toString().equals(getString(R.string.cancel))) {
            // Cleared so that the error dialog taking focus does not post a notification.
            windowFocusChanged = false;
            Utils.okAlertDialogShow(this, getString(R.string.error), getString(R.string.cannotBackErrorMessage));
        } else if (!btnMeasurement.getText().toString().equals(getString(R.string.autoMeasurement))) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // Up closes an open note dialog, then a photo dialog; otherwise it refuses during an
            // auto run or asks whether to leave.
            case android.R.id.home:
                if (isNoteDialogOpen) {
                    Utils.hideKeyboard(this);
                    if (noteDialogFragment != null)
                        noteDialogFragment.dismiss();
                    if (editNoteDialogFragment != null)
                        editNoteDialogFragment.dismiss();
                    isNoteDialogOpen = false;
                } else if (isPhotoDialogOpen) {
                    photoDialogFragment.dismiss();
                    isPhotoDialogOpen = false;
                } else {
                    windowFocusChanged = false;
                    if (btnMeasurement.getText().toString().equals(getString(R.string.cancel))) {
                        Utils.okAlertDialogShow(this, getString(R.string.error), getString(R.string.cannotBackErrorMessage));
                    } else {
                        showCancelConfirmationDialog();
                    }
                }
                return true;
            case R.id.action_dataset:
                windowFocusChanged = false;
                startActivity(new Intent(getBaseContext(), DatasetListActivity.class));
                break;
            case R.id.action_graph:
                // The graph opens only for fewer than four shown wavelengths, matching
                // showMeasurementResult, which skips graph updates otherwise; any other tap hides
                // it.
                if (llGraph.getVisibility() == View.INVISIBLE && selectedWavelengthArrayListForShow.size() < 4) {
                    llGraph.setVisibility(View.VISIBLE);
                    item.setIcon(R.drawable.table);
                } else {
                    llGraph.setVisibility(View.INVISIBLE);
                    item.setIcon(R.drawable.graph);
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showCancelConfirmationDialog() {
        // Yes finishes the activity and no just closes; with setCancelable(false), back or outside
        // taps do not dismiss it.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // No button clicked
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.cancelMeasurementConfirmation)).setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener).show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // When the window loses focus during a running auto measurement, a local notification is
        // posted, unless the focus loss came from this screen's own navigation or dialog.
        if (windowFocusChanged && !hasFocus) {
            if (MeasurementSetting.getInstance().autoMeasurementFlag && btnMeasurement.getText().toString().equals(getString(R.string.cancel))) {
                if (alertDialog == null || !alertDialog.isShowing()) {
                    Utils.showLocalNotification(this);
                }
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onComplete(String noteFromDialog) {
        Utils.hideKeyboard(this);
        isNoteDialogOpen = false;
        note = noteFromDialog;
        datasetResultArrayList.get(currentPosition).setNotes(note);
        if (currentPosition == 0) {
            databaseHelper.updateNotetoLatestDatasetResult(note);
        } else {
            databaseHelper.updateDatasetResult(datasetResultArrayList.get(currentPosition), (int) datasetID);
        }
        updateAdapter(3);
        firebaseAnalyticsHelper.setBundle(getString(R.string.notesCount));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the locale chosen in LanguageActivity, then wraps the result for ViewPump.
        Context contextLocale = ContextWrapper.wrap(newBase, LanguageActivity.newLocale);
        super.attachBaseContext(ViewPumpContextWrapper.wrap(contextLocale));
    }
}
