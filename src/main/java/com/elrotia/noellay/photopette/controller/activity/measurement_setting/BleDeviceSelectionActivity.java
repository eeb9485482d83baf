/*
 * Lists nearby Bluetooth LE devices that advertise the expected services, lets the user connect to
 * one, and then walks that device's LEDs to build the wavelength set used for measurements.
 * onResume registers a broadcast receiver and starts a filtered scan, and scan results fill the
 * shared BluetoothSession lists behind the list view. Connecting binds and starts
 * BluetoothLeService. Each GATT broadcast from the service then triggers the next characteristic
 * read or write, so the receiver works as a step-by-step chain driven by currentIndex and the
 * parallel LED lists. At the end of the chain, results go to MeasurementTypeHelper and the
 * progress bar is dismissed with a status code; on success the activity finishes.
 */
package com.elrotia.noellay.photopette.controller.activity.measurement_setting;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.daimajia.swipe.SwipeLayout;
import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.adapters.DeviceListViewAdapter;
import com.elrotia.noellay.photopette.constants.UUIDs;
import com.elrotia.noellay.photopette.controller.activity.settings.LanguageActivity;
import com.elrotia.noellay.photopette.helpers.CommonHelper;
import com.elrotia.noellay.photopette.helpers.DatabaseHelper;
import com.elrotia.noellay.photopette.helpers.FirebaseAnalyticsHelper;
import com.elrotia.noellay.photopette.helpers.MeasurementTypeHelper;
import com.elrotia.noellay.photopette.model.Device;
import com.elrotia.noellay.photopette.model.MeasurementType;
import com.elrotia.noellay.photopette.model.Wavelength;
import com.elrotia.noellay.photopette.service.BluetoothLeService;
import com.elrotia.noellay.photopette.singletons.BluetoothSession;
import com.elrotia.noellay.photopette.singletons.MeasurementSetting;
import com.elrotia.noellay.photopette.util.Filters;
import com.elrotia.noellay.photopette.util.Logs;
import com.elrotia.noellay.photopette.util.Utils;
import com.elrotia.noellay.photopette.wrapper.ContextWrapper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * New-API lint warnings are suppressed for the whole class, while the code itself tests
 * Build.VERSION before the location permission check and before creating the LE scanner.
 */
@SuppressLint("NewApi")
public class BleDeviceSelectionActivity extends AppCompatActivity {

    // Local variables
    private ProgressBar progressBar;
    /**
     * Made visible by designLayout when location permissions are missing; this class never hides
     * it again.
     */
    private TextView tvError;

    /**
     * The list gets a header row from setListViewHeader before the adapter is attached.
     */
    private ListView lvDevice;
    /**
     * Backed by the same list object as BluetoothSession's deviceList, so updateAdapter only needs
     * to notify after that list changes.
     */
    private ArrayAdapter<Device> deviceArrayAdapter;

    private static final int REQUEST_ENABLE_BT = 1;
    private static final String CLASS_TAG = "BleDeviceSelectionD";
    /**
     * Within this class it only turns true, so the device ID write in the calibration-mode case
     * runs at most once per activity instance.
     */
    boolean isCalibrationModeON = false;

    private DatabaseHelper databaseHelper;
    private MeasurementTypeHelper measurementTypeHelper;
    private FirebaseAnalyticsHelper firebaseAnalyticsHelper;
    /**
     * Set only when connectDevice binds the service; onDestroy reuses it to stop that same
     * service.
     */
    private Intent gattServiceIntent;

    /**
     * The scanner, filters and settings are rebuilt in onResume each time Bluetooth is on, and
     * scanLeDevice depends on them being set there first.
     */
    private BluetoothLeScanner mLEScanner;
    private BluetoothAdapter mBluetoothAdapter;
    private List<ScanFilter> scanFilterList;
    private ScanSettings scanSettings;

    // Swipe Layout
    private SwipeLayout swipeLayoutForDeviceList;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale wrapper is applied first and the ViewPump wrapper goes around it, so inflated
        // views see the chosen language.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(newBase, LanguageActivity.newLocale)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_device_selection);
        // Keeps the display awake while this window is in front, which covers scanning and the
        // whole connection chain.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.deviceListScreenTitle));

        databaseHelper = new DatabaseHelper(this);
        measurementTypeHelper = new MeasurementTypeHelper(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        firebaseAnalyticsHelper = new FirebaseAnalyticsHelper(this);
        // The adapter must exist before onResume checks it. initializeId must run before
        // designLayout, which uses tvError and lvDevice.
        generateBluetoothAdapter();
        initializeId();
        designLayout();
    }

    // Generate BluetoothAdapter class
    private void generateBluetoothAdapter() {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth, which is why onResume checks
        // mBluetoothAdapter for null.
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    // Initialize layout field
    private void initializeId() {
        lvDevice = findViewById(R.id.lvDevice);
        progressBar = findViewById(R.id.progressBar);
        tvError = findViewById(R.id.tvError);
    }

    private void designLayout() {
        if (!isAllowedBluetoothPermissions()){
            tvError.setVisibility(View.VISIBLE);
        }

        // The lists are reset only when nothing is connected, so reopening the screen while
        // connected keeps the connected entry shown. The fresh deviceList must exist before
        // setListViewAdapter hands it to the adapter.
        if (!BluetoothSession.getInstance().mConnected) {
            BluetoothSession.getInstance().availableDeviceList.clear();
            BluetoothSession.getInstance().deviceList = new ArrayList<>();
        }

        setListViewHeader();
        setListViewAdapter();
    }

    /**
     * mLEScanner must already be set by onResume; both directions use the same mScanCallback, so
     * stopping ends the scan started here.
     */
    private void scanLeDevice(final boolean enable) {
            if (enable) {
                mLEScanner.startScan(scanFilterList, scanSettings, mScanCallback);
            } else {
                mLEScanner.stopScan(mScanCallback);
            }
    }

    private boolean isAllowedBluetoothPermissions(){
        // On API 23 and later, both coarse and fine location must be granted. Below that,
        // permissions are granted at install, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    // Device scan callback.
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // The scan filters only require one common service UUID, so this check narrows results
            // to devices advertising the full service set or the OTA service.
            if (isPhotopette(result)) {
                final BluetoothDevice device = result.getDevice();
                // BluetoothDevice equality is by address, so a device seen again is skipped.
                // availableDeviceList and deviceList are appended together, which keeps a
                // deviceList position meaning the same device in connectDevice.
                if (!BluetoothSession.getInstance().availableDeviceList.contains(device)) {
                    BluetoothSession.getInstance().availableDeviceList.add(device);
                    Device deviceFromDb = databaseHelper.getDevice(device.getAddress());
                    // The stored convenience name wins over the advertised name. For example, a
                    // device named in the database as "Bench A" shows as "Bench A"; one not named
                    // there shows its own advertised name twice.
                    if (deviceFromDb.getDeviceConvenienceName() != null) {
                        BluetoothSession.getInstance().deviceList.add(new Device(device.getAddress(), device.getName(), deviceFromDb.getDeviceConvenienceName(), false));
                    } else {
                        BluetoothSession.getInstance().deviceList.add(new Device(device.getAddress(), device.getName(), device.getName(), false));
                    }
                    updateAdapter();
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan is only logged; the list keeps what it already had, and no retry
            // happens here.
            Log.e(CLASS_TAG, String.format("Scan failed: %d", errorCode));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {

        }
    };

    /* To discover BLE device which is near mobile device*/
    private final BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // The work is posted to the UI thread because it changes the adapter's list.
                    // Unlike mScanCallback, this path applies no service-UUID check.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!BluetoothSession.getInstance().availableDeviceList.contains(device)) {
                                BluetoothSession.getInstance().availableDeviceList.add(device);
                                Device deviceFromDb = databaseHelper.getDevice(device.getAddress());
                                if (deviceFromDb.getDeviceConvenienceName() != null) {
                                    BluetoothSession.getInstance().deviceList.add(new Device(device.getAddress(), device.getName(), deviceFromDb.getDeviceConvenienceName(), false));
                                } else {
                                    BluetoothSession.getInstance().deviceList.add(new Device(device.getAddress(), device.getName(), device.getName(), false));
                                }

                                updateAdapter();
                            }
                        }
                    });
                }
            };

    /**
     * Counts how many of photopetteServiceUUIDs appear in the advertised service list and accepts
     * only a full match; otherwise it accepts a record carrying the first OTA service UUID. For
     * example, with three service UUIDs and a record advertising two of them, count is 2, so the
     * result is true only if the OTA UUID is present.
     */
    private boolean isPhotopette(ScanResult result){
        int count = 0;

        for (UUID serviceUUID : UUIDs.photopetteServiceUUIDs) {
            if (result.getScanRecord().getServiceUuids().contains(new ParcelUuid(serviceUUID))) {
                count++;
            }
        }
        if (count == UUIDs.photopetteServiceUUIDs.length){
            return true;
        } else if (result.getScanRecord().getServiceUuids().contains(new ParcelUuid(UUIDs.otaServiceUUIDs[0]))) {
            return true;
        }
        return false;
    }

    //Code to connect specific bluetooth low energy device
    public void connectDevice(int position)
    {
        // Ignored while a device is connected. The address, display name and list position are
        // stored first because onServiceConnected and the GATT_CONNECTED case read them later.
        if (!BluetoothSession.getInstance().mConnected) {
            BluetoothSession.getInstance().deviceAddress = BluetoothSession.getInstance().deviceList.get(position).getDeviceAddress();
            MeasurementSetting.getInstance().connectedDeviceName = BluetoothSession.getInstance().deviceList.get(position).getDeviceConvenienceName();
            BluetoothSession.getInstance().currentConnectedPosition = position;

            // Get service if it created or create service if not created.
            if (serviceConnected) {
                // Already bound: the service connects directly to the stored address.
                BluetoothSession.getInstance().mBluetoothLeService.connect(BluetoothSession.getInstance().deviceAddress);
            } else {
                // Not yet bound: the address stored above is picked up in onServiceConnected. The
                // service is both bound and started, so it keeps running until onDestroy stops it.
                gattServiceIntent = new Intent(this, BluetoothLeService.class);
                //creates a connection with the service
                bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
                //start the service as well
                startService(gattServiceIntent);
            }
        }
    }

    public void disconnectDevice(int position){
        // The position is recorded before the service is asked to disconnect, so later disconnect
        // handling can refer to the same list entry.
        BluetoothSession.getInstance().currentConnectedPosition = position;
        BluetoothSession.getInstance().mBluetoothLeService.disconnect();
    }

    // Whether the service is bound; the service is started and bound only once
    private boolean serviceConnected =false;
    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is a LocalBinder, so the service instance is taken directly and shared
            // through BluetoothSession for other screens.
            BluetoothSession.getInstance().mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!BluetoothSession.getInstance().mBluetoothLeService.initialize()) {
                finish();
            }

            // Marking the binding lets later connectDevice calls skip binding and lets onDestroy
            // know it must unbind.
            serviceConnected =true;
            // Connect to the selected device once the service is bound.
            BluetoothSession.getInstance().mBluetoothLeService.connect(BluetoothSession.getInstance().deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the flag makes the next connectDevice bind again instead of using the
            // dropped service reference.
            serviceConnected = false;
            BluetoothSession.getInstance().mBluetoothLeService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Each case reacts to one service broadcast and usually issues the next GATT request.
            // For each LED index the order is: write index, read wavelength, read current level,
            // then read correction factor and signed parameter if the device has them. After the
            // last LED come the charging state, the serial number and, if present, the device ID.
            switch (action) {
                case "com.elrotia.noellay.photopette.ACTION_GATT_DISCONNECTED": // Handle a disconnect event
                    // A disconnect during the chain shows the unsuccessful alert only if the
                    // progress bar is still up, so a disconnect after setup raises no dialog here.
                    CommonHelper.doACTION_GATT_DISCONNECTED();
                    updateAdapter();
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE){
                        progressBarDismiss(1);
                    }
                    break;
                case "com.elrotia.noellay.ACTION_AVAILABLE_LEDS":
                    // The device's own index list replaces ledIndexArrayList, and currentIndex
                    // always points at the next position still to be written.
                    ledIndexArrayList = intent.getIntegerArrayListExtra("com.elrotia.noellay.photopette.EXTRA_DATA");
                    // A new setup starts; entries of an earlier, failed attempt go.
                    ledWavelengthArrayList.clear();
                    ledCurrentLevelArrayList.clear();
                    ledCorrectionFactorArrayList.clear();
                    ledSignedParameterArrayList.clear();

                    // Writing the first index starts the per-LED chain, and the device answers
                    // with an LED_INDEX broadcast. currentIndex becomes 1 because position 0 is
                    // now in progress.
                    if (ledIndexArrayList.size() > 0) {
                        BluetoothSession.getInstance().mBluetoothLeService.writeCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.ledIndexCharacteristic, ledIndexArrayList.get(0), BluetoothGattCharacteristic.FORMAT_UINT8);
                        currentIndex = 1;
                    } else {
                        // A device that reports no LEDs is disconnected, and status 2 shows the
                        // not-working warning instead of the connection alert.
                        BluetoothSession.getInstance().mBluetoothLeService.disconnect();
                        CommonHelper.doACTION_GATT_DISCONNECTED();
                        updateAdapter();
                        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                            progressBarDismiss(2);
                        }
                    }
                    break;
                case "com.elrotia.noellay.photopette.ACTION_LED_SIGNED_PARAMETER":
                    // The signed parameter is the last value read for an LED. For example, with
                    // indices [0, 2], after the first LED currentIndex is 1 < 2, so index 2 is
                    // written and currentIndex becomes 2. After the second LED, 2 is not less than
                    // 2, so the charging-state read starts.
                    ledSignedParameterArrayList.add(intent.getDoubleExtra("com.elrotia.noellay.photopette.EXTRA_DATA", 0.0d));

                    if (currentIndex < ledIndexArrayList.size()) {
                        BluetoothSession.getInstance().mBluetoothLeService.writeCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.ledIndexCharacteristic, ledIndexArrayList.get(currentIndex), BluetoothGattCharacteristic.FORMAT_UINT8);
                        currentIndex++;
                    } else {
                        BluetoothSession.getInstance().mBluetoothLeService.readCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.batteryChargingStateCharacteristic);
                    }
                    break;
                case "com.elrotia.noellay.photopette.ACTION_LED_CURRENTLEVELS":
                    ledCurrentLevelArrayList.add(intent.getIntExtra("com.elrotia.noellay.photopette.EXTRA_DATA", 0));

                    // Without a correction factor characteristic, defaults of 1.0 and 0.0 are
                    // added so all five lists stay the same length. When this is the last LED,
                    // saving starts directly, and the charging-state, serial and device ID reads
                    // are skipped.
                    if (BluetoothSession.getInstance().mBluetoothLeService.ledCorrectionFactorCharacteristic == null) {
                        ledCorrectionFactorArrayList.add(1.0d);
                        ledSignedParameterArrayList.add(0.0d);

                        if (currentIndex < ledIndexArrayList.size()) {
                            BluetoothSession.getInstance().mBluetoothLeService.writeCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.ledIndexCharacteristic, ledIndexArrayList.get(currentIndex), BluetoothGattCharacteristic.FORMAT_UINT8);
                            currentIndex++;
                        } else {
                            saveDataToWavelength();
                        }
                    } else {
                        BluetoothSession.getInstance().mBluetoothLeService.readCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.ledCorrectionFactorCharacteristic);
                    }
                    break;
                case "com.elrotia.noellay.photopette.ACTION_LED_CORRECTION_FACTOR":
                    // The correction factor and signed parameter are only reached when the
                    // correction factor characteristic exists, so both are read as a pair.
                    ledCorrectionFactorArrayList.add(intent.getDoubleExtra("com.elrotia.noellay.photopette.EXTRA_DATA", 0.0d));
                    BluetoothSession.getInstance().mBluetoothLeService.readCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.ledSignedParameterCharacteristic);
                    break;
                case "com.elrotia.noellay.photopette.ACTION_LED_WAVELENGTH":
                    // Steps two and three for an LED: store the wavelength, then ask for that
                    // LED's current level.
                    ledWavelengthArrayList.add(intent.getIntExtra("com.elrotia.noellay.photopette.EXTRA_DATA", 0));
                    BluetoothSession.getInstance().mBluetoothLeService.readCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.ledCurrentlevelCharacteristic);
                    break;
                case "com.elrotia.noellay.photopette.ACTION_LED_INDEX":
                    // The device confirmed the selected index, so the wavelength read now refers
                    // to that LED.
                    BluetoothSession.getInstance().mBluetoothLeService.readCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.ledWavelengthCharacteristic);
                    break;
                case "com.elrotia.noellay.photopette.ACTION_DISMISS_DIALOG":
                    // Clears the touch block set by progressBarShow before closing.
                    progressBar.setVisibility(View.GONE);
                    enableScreen();
                    finish();
                    break;
                case "com.elrotia.noellay.photopette.ACTION_GATT_CONNECTED":
                    // The connected entry is marked using the position stored by connectDevice.
                    // The progress bar then blocks touches until the LED chain ends or fails.
                    BluetoothSession.getInstance().mConnected = true;
                    BluetoothSession.getInstance().deviceList.get(BluetoothSession.getInstance().currentConnectedPosition).setConnected(true);
                    updateAdapter();
                    progressBarShow();
                    break;
                case "com.elrotia.noellay.photopette.ACTION_GATT_CLOSED":
                    // Treated like a disconnect: the session state is reset and the failure alert
                    // is shown if setup was still running.
                    CommonHelper.doACTION_GATT_DISCONNECTED();
                    updateAdapter();
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE){
                        progressBarDismiss(1);
                    }

                    break;
                case "com.elrotia.noellay.photopette.ACTION_CALIBRATION_MODE":
                    // The ID written is derived from the current wavelength list by getDeviceID
                    // and is written as a 32-bit unsigned value.
                    if (!isCalibrationModeON) {
                        isCalibrationModeON = true;
                        BluetoothSession.getInstance().mBluetoothLeService.writeCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.deviceIDCharacteristic, getDeviceID(), BluetoothGattCharacteristic.FORMAT_UINT32);
                    }
                    break;
                case "com.elrotia.noellay.photopette.ACTION_DEVICE_ID":
                    // A missing extra yields 0, which saveDataToWavelength replaces with a derived
                    // ID.
                    BluetoothSession.getInstance().currentDeviceID = intent.getIntExtra("com.elrotia.noellay.photopette.EXTRA_DATA", 0);
                    saveDataToWavelength();
                    break;
                case "com.elrotia.noellay.photopette.ACTION_SERIAL_NO":
                    BluetoothSession.getInstance().serialNumber = intent.getStringExtra("com.elrotia.noellay.photopette.EXTRA_DATA");
                    // Logs one connection-count analytics event each time a serial number arrives.
                    firebaseAnalyticsHelper.setBundle(getString(R.string.deviceConnectionCount));

                    // Devices without a device ID characteristic skip straight to saving, and
                    // their ID is derived from wavelengths.
                    if (BluetoothSession.getInstance().mBluetoothLeService.deviceIDCharacteristic != null) {
                        BluetoothSession.getInstance().mBluetoothLeService.readCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.deviceIDCharacteristic);
                    } else {
                        saveDataToWavelength();
                    }

                    break;
                case "com.elrotia.noellay.photopette.ACTION_BATTERY_CHARGING_STATE":
                    // The charging state is stored, then the serial number read continues the
                    // chain.
                    BluetoothSession.getInstance().chargingState = intent.getIntExtra("com.elrotia.noellay.photopette.EXTRA_DATA", 0);
                    BluetoothSession.getInstance().mBluetoothLeService.readCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.serialNoCharacteristic);
                    break;
            }
        }
    };

    //Storage for wavelength
    private final ArrayList<Integer> ledWavelengthArrayList = new ArrayList<>();
    /**
     * These four lists are filled in LED order and read by position i in saveDataToWavelength, so
     * they must all end with one entry per LED index.
     */
    private final ArrayList<Integer> ledCurrentLevelArrayList = new ArrayList<>();
    private final ArrayList<Double> ledCorrectionFactorArrayList = new ArrayList<>();
    private final ArrayList<Double> ledSignedParameterArrayList = new ArrayList<>();
    /**
     * Not final because the AVAILABLE_LEDS case replaces it with the list sent by the device.
     */
    private ArrayList<Integer> ledIndexArrayList = new ArrayList<>();
    /**
     * Position in ledIndexArrayList of the next index to write; it is set to 1 once position 0 has
     * been written.
     */
    private int currentIndex = 0;

    private void saveDataToWavelength() {
        // The static helper lists are emptied so a reconnect does not mix in another device's LEDs
        // or measurement types.
        MeasurementTypeHelper.wavelengths.clear();
        MeasurementTypeHelper.measurementTypes.clear();
        MeasurementTypeHelper.methodTypes.clear();

        for (int i = 0; i < ledIndexArrayList.size(); i++) {
            // Names run LED1, LED2 by position, but the characteristic UUID and the service
            // characteristic are picked by the index value. With indices [0, 2], LED2 uses entry 2
            // of both.
            final Wavelength wavelength = new Wavelength(ledCurrentLevelArrayList.get(i), "LED" + (i + 1), getString(R.string.nm), UUIDs.LEDS_CHARACTERISTIC_UUID[ledIndexArrayList.get(i)], ledWavelengthArrayList.get(i), ledCorrectionFactorArrayList.get(i), ledSignedParameterArrayList.get(i), BluetoothSession.getInstance().mBluetoothLeService.ledCharacteristic.get(ledIndexArrayList.get(i)));
            MeasurementTypeHelper.wavelengths.add(wavelength);
        }

        // IDs below 1001, such as the 0 default from a missing extra, are replaced with an ID
        // derived from the wavelengths just stored above.
        if (BluetoothSession.getInstance().currentDeviceID < 1001) {
            BluetoothSession.getInstance().currentDeviceID = getDeviceID();
        }

        saveDataToMeasurementTypes();
    }

    private void saveDataToMeasurementTypes() {
        //Fetching MeasurementType from database
        ArrayList<MeasurementType> measurementTypesList = databaseHelper.getAllMeasurementType();
        ArrayList<MeasurementType> methodTypeList = databaseHelper.getAllMethodType();

        // Set up MeasurementTypeHelper
        measurementTypeHelper.setupMeasurementType(BluetoothSession.getInstance().currentDeviceID, measurementTypesList, methodTypeList);

        // Dismiss Progress Bar
        if (ledIndexArrayList.size() == 0) {
            // Status 1 shows the unsuccessful alert and leaves the screen open; status 0 goes to
            // the success path.
            progressBarDismiss(1);
        } else {
            progressBarDismiss(0);
        }
    }

    // Derives the device ID from the set of available LED wavelengths
    private int getDeviceID() {
        // Rules are checked in order and the first match wins. For example, a list holding 260,
        // 280, 600 and 540 returns 1001, not 103001. A list holding 260, 280, 540 and 370 returns
        // 102001, because the 370 rule comes first. A list matching no rule gets 106001.
        ArrayList<Integer> wavelengthArrayList = measurementTypeHelper.getAllWavelength();
        if (wavelengthArrayList.contains(260) && wavelengthArrayList.contains(280) && wavelengthArrayList.contains(600)) {
            return 1001;
        } else if (wavelengthArrayList.contains(570) && wavelengthArrayList.contains(340) && wavelengthArrayList.contains(600)) {
            return 2001;
        } else if (wavelengthArrayList.contains(570) && wavelengthArrayList.contains(850)) {
            return 3001;
        } else if (wavelengthArrayList.contains(393) && wavelengthArrayList.contains(515)) {
            return 4001;
        } else if (wavelengthArrayList.contains(430) && wavelengthArrayList.contains(700) && wavelengthArrayList.contains(275)) {
            return 100001;
        } else if (wavelengthArrayList.contains(630) && wavelengthArrayList.contains(540) && wavelengthArrayList.contains(410)) {
            return 101001;
        } else if (wavelengthArrayList.contains(370)) {
            return 102001;
        } else if (wavelengthArrayList.contains(260) && wavelengthArrayList.contains(280) && wavelengthArrayList.contains(540)) {
            return 103001;
        } else if (wavelengthArrayList.contains(270)) {
            return 104001;
        } else if (wavelengthArrayList.contains(532)) {
            return 105001;
        } else {
            return 106001;
        }
    }

    private void progressBarShow() {
        // Besides showing the bar, the whole window stops taking touches until progressBarDismiss
        // or the dismiss broadcast clears the flag.
        progressBar.setVisibility(View.VISIBLE);
        disableScreen();
    }

    /**
     * Status 0 is success, 1 is a failed connection and 2 is a device reporting no LEDs. The
     * screen is unblocked in every case before branching.
     */
    private void progressBarDismiss(int status) {
        progressBar.setVisibility(View.GONE);
        enableScreen();

        switch (status){
            case 0: // Successful
                // Only IDs 3001 and 4001 read calibration state. The device counts as calibrated
                // when the stored equation is not "1" and it was saved for this same device
                // address.
                if (BluetoothSession.getInstance().currentDeviceID == 3001 || BluetoothSession.getInstance().currentDeviceID == 4001) {
                    MeasurementType measurementType = databaseHelper.getCalibratedMeasurementType(BluetoothSession.getInstance().currentDeviceID);
                    if (!measurementType.getEquation().equals("1") && BluetoothSession.getInstance().deviceAddress.equals(measurementType.getDeviceAddress())) {
                        BluetoothSession.getInstance().isCalibrated = true;
                    } else {
                        BluetoothSession.getInstance().isCalibrated = false;
                    }
                    BluetoothSession.getInstance().calibratedDateTime = measurementType.getDataTime();
                }

                // The battery level read is sent before the screen closes, so its result reaches
                // whichever receiver is registered next.
                BluetoothSession.getInstance().mBluetoothLeService.readCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.batteryLevelCharacteristic);
                finish();
                break;
            case 1: // Unsuccessful
                Utils.okAlertDialogShow(BleDeviceSelectionActivity.this, getString(R.string.connectionUnsuccessfulAlertTitle), getString(R.string.connectionUnsuccessfulAlertMessage));
                break;
            case 2: // not working
                Utils.okAlertDialogShow(BleDeviceSelectionActivity.this, getString(R.string.warning), getString(R.string.photopetteDeviceNotWorkingErrorMessage));
                break;
        }
    }

    private void disableScreen(){
        // The flag is both set and masked, so only the touch flag changes and the others are kept.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void enableScreen(){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    // Set Header
    private void setListViewHeader() {
        LayoutInflater inflater = getLayoutInflater();
        // The header is inflated with the list view as parent but not attached, so list layout
        // parameters apply. addHeaderView then adds it as row 0.
        View header = inflater.inflate(R.layout.device_header_listview, lvDevice, false);

        /*swipe Layout*/
        swipeLayoutForDeviceList = header.findViewById(R.id.swipe_layout);
        setSwipeViewFeatures();

        // Add header to listview
        lvDevice.addHeaderView(header);
    }

    // Set Swipe Features
    private void setSwipeViewFeatures() {
        // Pull-out mode moves the top view aside as the hidden view slides in from the left edge.
        swipeLayoutForDeviceList.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayoutForDeviceList.addDrag(SwipeLayout.DragEdge.Left, findViewById(R.id.bottom_wrapper));
        swipeLayoutForDeviceList.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
            }

            @Override
            public void onOpen(SwipeLayout layout) {
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
            }

            @Override
            public void onClose(SwipeLayout layout) {

            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
            }
        });
    }

    // Set ListView Adapter
    private void setListViewAdapter() {
        // The adapter keeps a reference to the session's current deviceList, which is why
        // designLayout replaces that list before this runs.
        deviceArrayAdapter = new DeviceListViewAdapter(this, R.layout.device_listview, BluetoothSession.getInstance().deviceList);
        lvDevice.setAdapter(deviceArrayAdapter);
    }

    public void updateAdapter() {
        // Only redraws; callers must change the shared deviceList first.
        deviceArrayAdapter.notifyDataSetChanged();
    }

    // Function to validate device name from DB
    public boolean isDeviceNameExistsInDb(String deviceName) {
        // Returns false when the helper is not yet created, so early calls never reach the
        // database.
        return databaseHelper != null && databaseHelper.isDeviceNameExists(deviceName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar back arrow closes the screen without touching an active connection.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so GATT broadcasts are handled only while
        // the screen is in the foreground. It is not exported, so only this app's broadcasts
        // arrive.
        registerReceiver(mGattUpdateReceiver, Filters.getConnectDeviceIntentFilter(), Context.RECEIVER_NOT_EXPORTED);

        // With Bluetooth off or absent, no scanner is built and only a log entry is written.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                // Low-latency mode trades battery for faster discovery while the list is on
                // screen.
                scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                scanFilterList = new ArrayList<>();
                ScanFilter scanFilter;

                // A result passes the scan filters if it matches any one filter, that is, if it
                // advertises any common service UUID. isPhotopette then applies the stricter
                // check.
                if (UUIDs.commonServiceUUIDs != null && UUIDs.commonServiceUUIDs.length > 0){
                    for (UUID commonServiceUUID: UUIDs.commonServiceUUIDs){
                        scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(commonServiceUUID)).build();
                        scanFilterList.add(scanFilter);
                    }
                }
            }
            // Scanning is skipped while connected, so the list keeps only the known devices.
            if (!BluetoothSession.getInstance().mConnected){
                scanLeDevice(true);
            }
        } else {
            Logs.showInfoLog("Bluetooth", "Bluetooth is not enable.");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors the registration in onResume, so a broadcast arriving while paused does not
        // reach this screen.
        unregisterReceiver(mGattUpdateReceiver);
        // Stop Scanning
        if (mLEScanner != null && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            // Stopped only when a scanner exists and Bluetooth is still on, matching the
            // conditions under which onResume started it.
            scanLeDevice(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release service when activity destroy.
        if (serviceConnected) {
            // The service was both bound and started in connectDevice, so it is unbound and
            // stopped here; otherwise the started service would keep running.
            unbindService(mServiceConnection);
            stopService(gattServiceIntent);
        }

        // Clears the app cache each time this screen is destroyed.
        Utils.clearCache(this);
    }

}
