/*
 * Runs the main tabbed screen and, through one broadcast receiver, drives a Bluetooth LE device
 * session. It shows a banner while the adapter is off and reads the device's firmware and then
 * hardware version. From those it either warns about an old calibration, offers a firmware update,
 * or streams a firmware image bundled in the app's assets as 16-byte blocks, paced by the device's
 * per-block acknowledgements and shown in a progress dialog. Separately, it asks the Play in-app
 * update API for a newer app version, choosing a flexible or immediate flow by staleness. State is
 * shared through this activity's fields and the BluetoothSession singleton, and on destroy it
 * deletes .csv and .zip files and clears the cache.
 */
package com.elrotia.noellay.photopette.controller.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.Task;
import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.controller.activity.settings.LanguageActivity;
import com.elrotia.noellay.photopette.controller.fragment.DatasetsFragment;
import com.elrotia.noellay.photopette.controller.fragment.MeasurementSettingFragment;
import com.elrotia.noellay.photopette.controller.fragment.MethodMakerFragment;
import com.elrotia.noellay.photopette.controller.fragment.SettingsFragment;
import com.elrotia.noellay.photopette.helpers.CommonHelper;
import com.elrotia.noellay.photopette.helpers.FileHelper;
import com.elrotia.noellay.photopette.helpers.FirebaseAnalyticsHelper;
import com.elrotia.noellay.photopette.helpers.MeasurementTypeHelper;
import com.elrotia.noellay.photopette.service.BluetoothLeService;
import com.elrotia.noellay.photopette.singletons.BluetoothSession;
import com.elrotia.noellay.photopette.util.Converter;
import com.elrotia.noellay.photopette.util.Filters;
import com.elrotia.noellay.photopette.util.Logs;
import com.elrotia.noellay.photopette.util.PreferenceManager;
import com.elrotia.noellay.photopette.util.Utils;
import com.elrotia.noellay.photopette.viewpager.CustomViewPager;
import com.elrotia.noellay.photopette.wrapper.ContextWrapper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {
    private static final String CLASS_TAG = "MainActivity";

    private LinearLayout llBluetoothStatus;
    private TextView tvEnable;
    private TextView tvStatus;
    private CustomViewPager viewPager;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    private FirebaseAnalyticsHelper firebaseAnalyticsHelper;

    /**
     * Request code passed to both update flows; onActivityResult matches it to log the update
     * result.
     */
    private final int UPDATE_REQUEST_CODE = 60;
    /**
     * Staleness threshold in days: an update offered for 60 days or more is started as IMMEDIATE,
     * anything younger as FLEXIBLE.
     */
    private final int DAYS_FOR_FLEXIBLE_UPDATE = 60;

    private AppUpdateManager appUpdateManager;

    /**
     * Null on a device without Bluetooth; the enable click handler and checkBluetoothConnection
     * both test for that.
     */
    private final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    private PreferenceManager pref;

    private Dialog dialog;
    private ProgressBar progressBar;
    private TextView tvPercentage;
    private TextView tvTimeRemaining;

    private TextView tvWaitToReadyForConnection1;
    private TextView tvWaitToReadyForConnection2;

    /**
     * Built with the no-argument constructor while the activity is constructed on the main thread,
     * so it posts to the main looper; updateUI relies on this to touch views.
     */
    private final Handler mHandler = new Handler();

    /**
     * Versions last reported by the device. The empty string means not yet known (or, for
     * firmware, cleared by ACTION_IMAGE_NOTIFY), and CheckForOTA branches on it.
     */
    private String currentHwVersion = "";
    private String currentFwVersion = "";

    /**
     * Block count of the image being uploaded. It stays -1 until an upload starts, so the
     * disconnect check noOfBlocks == completedBlocks is false while completedBlocks is still 0.
     */
    private int noOfBlocks = -1;
    private int completedBlocks = 0;

    /**
     * Raw firmware image and its length as read from the asset; the same bytes are copied into
     * arrayListByte for sending.
     */
    private byte[] binData;
    private int noOfBytes;

    /**
     * Indexed by tab position, in the same order as the fragments added in setupViewPager.
     */
    private final int[] tabIcons = {
            R.drawable.measurement_tab_icon,
            R.drawable.dataset,
            R.drawable.method_maker_tab_icon,
            R.drawable.setting_tab_icon
    };

    private final int[] tabText = {
            R.string.measurementTabTitle,
            R.string.datasetTabTitle,
            R.string.methodMakerTabTitle,
            R.string.settingsTabTitle
    };

    /**
     * Queue of image bytes still to send; SendProgramBlock takes 16 from the front per block.
     */
    private final List<Byte> arrayListByte = new ArrayList<>();

    /**
     * Set by the first ACTION_CALIBRATION_MODE broadcast; decides whether a hardware-version
     * report stops calibration mode or starts it.
     */
    boolean isCalibrationModeON = false;

    /**
     * Rounded temperature waiting to be logged until the serial number is known; 0 means nothing
     * is held.
     */
    private int heldTemperature = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle(getString(R.string.measurementScreenTitle));

        // Keeps the display awake while this window is visible, for instance during a long
        // firmware upload.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Registering before the views are found works because, with no handler given, onReceive
        // runs on the main thread and cannot run until onCreate returns.
        registerReceiver(bluetoothStateReceiver, Filters.getMainActivityIntentFilter(), Context.RECEIVER_NOT_EXPORTED);

        firebaseAnalyticsHelper = new FirebaseAnalyticsHelper(this);

        // Only shows an error alert when BLE is missing; setup carries on either way.
        checkBluetoothAvailabitiy();

        initializeData();
        // Needs the views that initializeData looks up, so these two calls must stay in this
        // order.
        checkBluetoothConnection();

        // Creates appUpdateManager, which onResume and onPause use; onCreate always runs before
        // onResume, so it is set by then.
        checkAppUpdateShowing();

        initTabBarID();
        catchEvent();
    }

    private void initializeData() {
        pref = new PreferenceManager(this);

        llBluetoothStatus = findViewById(R.id.bluetoothStatusLayout);
        tvEnable = findViewById(R.id.enableBtn);
        tvStatus = findViewById(R.id.deviceStatus);
    }

    private void catchEvent() {
        tvEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a device with no adapter the tap does nothing.
                if (mBluetoothAdapter == null) return;
                // enable() only requests the change; the banner is hidden at once, and
                // doACTION_STATE_CHANGED shows it again if the adapter reports STATE_OFF.
                mBluetoothAdapter.enable();
                llBluetoothStatus.setVisibility(View.GONE);
            }
        });
    }

    private void checkBluetoothConnection() {
        Logs.showInfoLog("mBluetoothAdapter", "" + mBluetoothAdapter);
        // A null adapter is treated like a disabled one, so the banner with the enable button is
        // shown.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
            llBluetoothStatus.setVisibility(View.GONE);
        else {
            llBluetoothStatus.setVisibility(View.VISIBLE);
            tvStatus.setText(getString(R.string.bluetoothDisabledStatus));
            tvEnable.setText(getString(R.string.enable));
        }
    }

    private void checkBluetoothAvailabitiy() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            Utils.okAlertDialogShow(this, getString(R.string.error), getString(R.string.cannotUsePhotopette));
    }

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every branch runs on the main thread, so completedBlocks and the version fields are
            // only changed there.
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra yields BluetoothAdapter.ERROR, which doACTION_STATE_CHANGED
                    // leaves unhandled.
                    final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);
                    doACTION_STATE_CHANGED(bluetoothState);
                    break;

                case "com.elrotia.noellay.photopette.ACTION_FINISH":
                    finish();
                    break;

                case "com.elrotia.noellay.photopette.ACTION_HARDWARE_VERSION":
                    currentHwVersion = intent.getStringExtra("com.elrotia.noellay.photopette.EXTRA_DATA");
                    BluetoothSession.getInstance().hwVersion = currentHwVersion;

                    // A one-character hardware version goes straight to CheckForOTA; a longer one
                    // first starts calibration mode, whose ACTION_CALIBRATION_MODE reply sets the
                    // flag and calls setHwVersion("3"). With the flag set, a later hardware report
                    // stops calibration mode and the next ACTION_CALIBRATION_MODE runs
                    // CheckForOTA. While an upload is in progress the calibration steps are
                    // skipped.
                    if (!BluetoothSession.getInstance().OTAisInProcess) {
                        if (isCalibrationModeON)
                            BluetoothLeService.stopCalibrationMode();
                        else {
                            if (BluetoothSession.getInstance().hwVersion.length() != 1)
                                BluetoothLeService.startCalibrationMode();
                            else CheckForOTA();
                        }
                    } else {
                        CheckForOTA();
                    }
                    break;

                case "com.elrotia.noellay.photopette.ACTION_IMAGE_NOTIFY_UPDATE":
                    // Sends the block at index completedBlocks 30 ms later on the main looper; at
                    // the start of an upload that is block 0.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SendProgramBlock();
                        }
                    }, 30);
                    break;

                case "com.elrotia.noellay.photopette.ACTION_IMAGE_BLOCK":
                    // completedBlocks counts acknowledged blocks and is also the index
                    // SendProgramBlock writes next. With 2560 blocks, the 2560th acknowledgement
                    // sets the bar to 100 and shows "100.0" instead of sending more.
                    completedBlocks++;

                    if (noOfBlocks == completedBlocks) {
                        BluetoothSession.getInstance().OTAisInProcess = false;
                        progressBar.setProgress((int) ((completedBlocks / (double) noOfBlocks) * 100));
                        tvPercentage.setText(getString(R.string.percentageSignWithData,
                                Utils.showNDecimalPlace("0.0", (completedBlocks / (double) noOfBlocks) * 100)));
                        showWaitMessage();
                    } else sendImageBlock();

                    break;

                case "com.elrotia.noellay.photopette.ACTION_IMAGE_NOTIFY":
                    // Clearing the firmware version makes the next CheckForOTA with a known
                    // hardware version take the branch that starts the upload.
                    currentFwVersion = "";
                    break;

                case "com.elrotia.noellay.photopette.ACTION_GATT_DISCONNECTED":
                    CommonHelper.doACTION_GATT_DISCONNECTED();
                    // Before any upload the counters are -1 and 0, so a disconnect skips
                    // doOTA_FINISH; after the last block they match and the upload is finished
                    // here.
                    if (noOfBlocks == completedBlocks) doOTA_FINISH();
                    break;

                case "com.elrotia.noellay.photopette.ACTION_TEMPERATURE":
                    // A missing extra reads as 0.0.
                    final double temperature = intent.getDoubleExtra("com.elrotia.noellay.photopette.EXTRA_DATA", 0);

                    // Until the serial number is known, only the latest reading is kept, in
                    // heldTemperature, and each new one overwrites it. Once the serial is known,
                    // the held reading is logged before the current one.
                    if(!"".equals(BluetoothSession.getInstance().serialNumber)) {
                        if (heldTemperature != 0) {
                            firebaseAnalyticsHelper.setBundle(getString(R.string.temperatureCount), "Temp", heldTemperature);
                            heldTemperature = 0;
                        }
                        // The current reading is logged rounded to the nearest whole degree, so
                        // 21.4 is logged as 21 and 21.5 as 22.
                        firebaseAnalyticsHelper.setBundle(getString(R.string.temperatureCount), "Temp", Math.round(temperature));
                    }
                    else {
                        // Math.round returns a long, cut back to int here; 36.6 is held as 37.
                        heldTemperature = (int) Math.round(temperature);
                    }

                    break;

                case "com.elrotia.noellay.photopette.ACTION_FIRMWARE_VERSION":
                    currentFwVersion = intent.getStringExtra("com.elrotia.noellay.photopette.EXTRA_DATA");
                    BluetoothSession.getInstance().fwVersion = currentFwVersion;

                    // Requests the hardware version next, so when the ACTION_HARDWARE_VERSION
                    // branch runs, currentFwVersion is already filled in.
                    BluetoothSession.getInstance().mBluetoothLeService
                            .readCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.hwVersionCharacteristic);
                    break;

                case "com.elrotia.noellay.photopette.ACTION_CALIBRATION_MODE":
                    // The first report enters calibration handling and sets the hardware version
                    // to "3"; any later report goes on to CheckForOTA.
                    if (!isCalibrationModeON) {
                        isCalibrationModeON = true;
                        BluetoothLeService.setHwVersion("3");
                    } else {
                        CheckForOTA();
                    }

                    break;
            }
        }
    };

    private void doACTION_STATE_CHANGED(int bluetoothState) {
        // STATE_TURNING_OFF and ERROR match no case, so the banner keeps its current look.
        switch (bluetoothState) {
            case BluetoothAdapter.STATE_ON:
                llBluetoothStatus.setVisibility(View.GONE);
                break;

            case BluetoothAdapter.STATE_TURNING_ON:
                // The banner stays as it is but turns light blue and loses its button text, so
                // there is nothing to tap while enabling.
                llBluetoothStatus.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.lightBlue));
                tvStatus.setText(getString(R.string.bluetoothEnablingStatus));
                tvEnable.setText("");
                break;

            case BluetoothAdapter.STATE_OFF:
                llBluetoothStatus.setVisibility(View.VISIBLE);
                llBluetoothStatus.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                tvStatus.setText(getString(R.string.bluetoothDisabledStatus));
                tvEnable.setText(getString(R.string.enable));
                break;
        }
    }

    private void checkAppUpdateShowing() {
        appUpdateManager = AppUpdateManagerFactory.create(this);
        final Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new com.google.android.play.core.tasks.OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    // A null staleness counts as 0 days and so gives a flexible update; 59 days
                    // gives FLEXIBLE, 60 gives IMMEDIATE.
                    final int stalenessDays = (appUpdateInfo.clientVersionStalenessDays() == null)
                            ? 0
                            : appUpdateInfo.clientVersionStalenessDays();

                    int updateType = AppUpdateType.FLEXIBLE;
                    if (stalenessDays >= DAYS_FOR_FLEXIBLE_UPDATE) {
                        updateType = AppUpdateType.IMMEDIATE;
                    }

                    try {
                        // The outcome comes back through onActivityResult under
                        // UPDATE_REQUEST_CODE; a SendIntentException is only logged.
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, updateType, MainActivity.this, UPDATE_REQUEST_CODE);

                    } catch (IntentSender.SendIntentException e) {
                        Log.e(CLASS_TAG, "error while requesting app update", e);
                    }
                } else
                    Log.d(CLASS_TAG, "update not available");
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(CLASS_TAG, "error while checking for update", e);
                    }
                });
    }

    private void popupDialogForCompleteUpdate() {
        // Shown once a flexible update has downloaded; the update button hands installation to
        // appUpdateManager.completeUpdate().
        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
        alertDialog.setMessage(getString(R.string.appUpdateDownloadComplete));
        alertDialog.setCancelable(true);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.update),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        appUpdateManager.completeUpdate();
                    }
                });

        alertDialog.show();
    }

    /**
     * Opens the store listing for this package; if no app handles the market scheme, the
     * ActivityNotFoundException falls back to a web download page.
     */
    private void goToPlayStore() {
        String packageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/products/download-2/")));
        }
    }

    /**
     * Registered in onResume and unregistered in onPause; a download that completes while paused
     * is instead caught by onResume's installStatus check.
     */
    private final InstallStateUpdatedListener updatedListener = state -> {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            popupDialogForCompleteUpdate();
        }
    };

    private void checkCalibratedTime(long noOfDays) {
        Logs.showInfoLog("checkCalibratedTime", noOfDays);
        // Warns only at 30 days or more, so 29 shows nothing; cancel just closes the dialog and
        // calibrate opens CalibrationMethodActivity.
        if (noOfDays >= 30) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);

            alertDialog.setMessage(getString(R.string.calibrationWarning));

            alertDialog.setPositiveButton(getString(R.string.calibrate), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    goToCalibration();
                }
            });

            alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            alertDialog.show();
        }
    }

    private void goToCalibration() {
        startActivity(new Intent(this, CalibrationMethodActivity.class));
    }

    private long getNoOfDays() {
        // Two-digit year and 12-hour clock with an am/pm marker, in the default locale; the date
        // stored on the first measurement type must use this same pattern to parse.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy, hh:mm:ss aa");
        try {
            // Formatting and then parsing the current time drops its milliseconds, so both dates
            // carry the same precision.
            final Date currentDate = dateFormat.parse(dateFormat.format(Calendar.getInstance().getTime()));

            final Date previousDate = dateFormat.parse(MeasurementTypeHelper.measurementTypes.get(0).getDataTime());

            final long diff = currentDate.getTime() - previousDate.getTime();

            // convert truncates toward zero: a gap of 30 days and 23 hours gives 30.
            return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        } catch (final ParseException e) {
            e.printStackTrace();
            // A parse failure returns 0 days, which never triggers the calibration warning.
            return 0;
        }

    }

    private void CheckForOTA() {
        if (!currentFwVersion.equals("") && !currentHwVersion.equals("")) {
            // compareVersion below zero means firmware older than 1.0.18; with hardware "3" or "4"
            // and isOTAQualify true, the update prompt appears. Otherwise device IDs 3001 or 4001
            // get the calibration age check when their address matches the first measurement type
            // and its equation is not "1"; when neither holds, nothing happens.
            if (Utils.compareVersion(currentFwVersion, "1.0.18") < 0
                    && (currentHwVersion.equals("3") || currentHwVersion.equals("4"))
                    && CommonHelper.isOTAQualify(currentFwVersion)) {
                // < 1.0.18
                showFirmwareUpdateAlert();
            } else if (((BluetoothSession.getInstance().currentDeviceID == 3001) ||
                    (BluetoothSession.getInstance().currentDeviceID == 4001))
                    && !MeasurementTypeHelper.measurementTypes.get(0).getEquation().equals("1")
                    && BluetoothSession.getInstance().deviceAddress.equals(MeasurementTypeHelper.measurementTypes.get(0).getDeviceAddress())) {
                checkCalibratedTime(getNoOfDays());
            }
        }
        // firmware version unknown: start the update right away
        else if (!currentHwVersion.equals("")) {
            // For hardware "3", other dialogs are told to close by broadcast and a progress dialog
            // is shown unless one is already showing, since the upload writes into its views.
            if (currentHwVersion.equals("3")) {
                sendBroadcast(new Intent("com.elrotia.noellay.photopette.ACTION_DISMISS_DIALOG"));

                if (dialog == null) showProgressDialog();
                else if (!dialog.isShowing()) showProgressDialog();
            }

            StartOTA();
        }

    }

    private void showFirmwareUpdateAlert() {
        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
        alertDialog.setMessage(getString(R.string.firmwareUpdateAlertMessage));
        // Not cancelable, so only the update button closes it; that button opens the progress
        // dialog and writes the passcode bytes to the device's passcode characteristic.
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.update),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgressDialog();
                        BluetoothSession.getInstance().mBluetoothLeService
                                .writeCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.passCodeCharacteristic,
                                        ">>Passcode<<".getBytes());
                    }
                });

        alertDialog.show();
        // getButton returns the button only after show() has created it, so the colour is set
        // afterwards.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
    }

    private void StartOTA() {
        // Reached only from the firmware-unknown branch of CheckForOTA.
        UploadImageFile();
    }

    private void UploadImageFile() {
        try {
            AssetManager assetManager = getAssets();
            InputStream is = assetManager.open("Photopette.bin");

            // available() sizes the buffer, and one read() call is made into it.
            noOfBytes = is.available();
            binData = new byte[noOfBytes];
            is.read(binData);
            is.close();

            // arrayListByte is the send queue that SendProgramBlock drains. It must be filled
            // before the device answers with ACTION_IMAGE_NOTIFY_UPDATE; an interrupted upload
            // starts again from block 0.
            arrayListByte.clear();
            // Resetting the counter keeps the block index in step with the freshly filled queue.
            completedBlocks = 0;
            for (final byte by : binData)
                arrayListByte.add(by);

            // Integer division into 16-byte blocks: a 40960-byte image gives 2560 blocks.
            noOfBlocks = (noOfBytes / 16);

            final byte[] tempImageInfo = new byte[12];
            // Bytes 4 to 15 of the image, twelve in all, are written to the image-notify
            // characteristic as the image description.
            System.arraycopy(binData, 4, tempImageInfo, 0, 12);

            BluetoothSession.getInstance().mBluetoothLeService
                    .writeCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.imageNotifyCharacteristic
                            , tempImageInfo);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void SendProgramBlock() {
        // 2 header bytes (block index) followed by 16 data bytes
        final byte[] aBLock = new byte[18];
        // The index is completedBlocks, split by Converter.loUint16 and hiUint16 into bytes 0 and
        // 1; because each earlier block removed 16 bytes, block n carries image bytes 16n to
        // 16n+15, so block 2 carries bytes 32 to 47.
        aBLock[0] = Converter.loUint16(completedBlocks);
        aBLock[1] = Converter.hiUint16(completedBlocks);

        int i = 2;
        while (i < 18) {
            aBLock[i] = arrayListByte.get(0);
            arrayListByte.remove(0);
            i++;
        }
        Logs.showInfoLog("aBLock", completedBlocks);
        BluetoothSession.getInstance().mBluetoothLeService
                .writeCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.imageBlockCharacteristic, aBLock);
    }

    private void updateUI() {
        // The worker thread only posts to mHandler; the runnable itself runs on the main thread,
        // where views may be changed.
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                //post a runnable to the handler
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress((int) ((completedBlocks / (double) noOfBlocks) * 100));
                        tvPercentage.setText(getString(R.string.percentageSignWithData,
                                Utils.showNDecimalPlace("0.0", (completedBlocks / (double) noOfBlocks) * 100)));

                        // Assumes 0.015 s per remaining block: 800 blocks left gives 12.0 s, shown
                        // as 0:12; 4100 left gives 61.5 s, min 1, second 1, shown as 1:01.
                        final double duration = (noOfBlocks - completedBlocks) * 0.015;

                        final int min = (int) (duration / 60);
                        final int second = (int) (duration - (min * 60));

                        final String secondResult = ((second < 10) ? "0" + second : "" + second);
                        tvTimeRemaining.setText(getString(R.string.timeRemainingWithData, min + ":" + secondResult));
                        dialog.show();
                    }
                });
            }
        });
        t.start();
    }

    private void sendImageBlock() {
        int delayTime = 0;

        // Every fourth block (completedBlocks 4, 8, 12 and so on) refreshes the dialog and waits
        // 28 ms before the next write; other blocks are posted with no delay, yet still run after
        // the current broadcast returns.
        if (completedBlocks % 4 == 0) {
            updateUI();
            delayTime = 28;
        }

        final int finalDelayTime = delayTime;

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                SendProgramBlock();
            }
        }, finalDelayTime);
    }

    private void showProgressDialog() {
        // Each call builds a new dialog and replaces the field. updateUI, the ACTION_IMAGE_BLOCK
        // branch and showWaitMessage read the views found below, so this must run before the first
        // block is acknowledged.
        dialog = new Dialog(this, R.style.DialogTheme);
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.progress_dialog);

        dialog.setCancelable(false);
        dialog.show();

        progressBar = dialog.findViewById(R.id.progressBar);
        tvPercentage = dialog.findViewById(R.id.percentage);
        tvTimeRemaining = dialog.findViewById(R.id.timeRemaining);

        tvWaitToReadyForConnection1 = dialog.findViewById(R.id.tvWaitToReadyForConnection1);
        tvWaitToReadyForConnection2 = dialog.findViewById(R.id.tvWaitToReadyForConnection2);
        tvTimeRemaining.setText(getString(R.string.timeRemainingWithData, getString(R.string.timeForOTA)));
    }

    private void doOTA_FINISH() {
        // Called on the disconnect after the last block. Resetting the counters to -1 and 0 below
        // keeps a later disconnect from running this again.
        BluetoothSession.getInstance().mBluetoothLeService.imageBlockCharacteristic = null;
        dialog.dismiss();

        Logs.showInfoLog("Completed!", "OTA successfully done.");

        // clear the GATT cache
        BluetoothSession.getInstance().mBluetoothLeService.callRefreshDeviceCache();
        completedBlocks = 0;
        noOfBlocks = -1;

        Utils.okAlertDialogShow(MainActivity.this, getString(R.string.completed), getString(R.string.firmwareUpdateCompleteAlertMessage));
    }

    private void showWaitMessage() {
        // 2.5 s after the last block, the time text becomes the completion message and two
        // connection-wait lines appear; the dialog stays up until doOTA_FINISH dismisses it.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                tvTimeRemaining.setText(getString(R.string.otaCompleteMessage));
                tvWaitToReadyForConnection1.setVisibility(View.VISIBLE);
                tvWaitToReadyForConnection2.setVisibility(View.VISIBLE);
            }
        }, 2500);
    }

    private void initTabBarID() {
        viewPager = findViewById(R.id.viewpager);

        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setPagingEnabled(false);
        setupViewPager(viewPager);

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        setupTabIcons();

        // Paging is off and this listener consumes every touch, so swipes are ignored and the page
        // changes only through the tabs.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                viewPager.setCurrentItem(viewPager.getCurrentItem());
                return true;
            }
        });

        // Extending ViewPagerOnTabSelectedListener lets the super calls move the pager. The title
        // comes from the tab tag, which setupTabIcons sets before this listener is added.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                setTitle(tab.getTag().toString());

                int tabIconColor = ContextCompat.getColor(getBaseContext(), R.color.colorPrimary);
                tab.getIcon().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);

                // Relies on setupTabIcons having given every tab the tab_icon_layout custom view.
                final TextView t = tab.getCustomView().findViewById(R.id.tvTab);
                t.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                int tabIconColor = ContextCompat.getColor(getBaseContext(), R.color.gray);
                tab.getIcon().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);

                final TextView t = tab.getCustomView().findViewById(R.id.tvTab);
                t.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.gray));
            }
        });
    }

    /**
     * Expects exactly four tabs, one per fragment. Tab 0 starts with primary-coloured icon and
     * text as the first selected page, the rest gray; the text comes from tabText because the
     * adapter's titles are null.
     */
    private void setupTabIcons() {
        tabLayout.getTabAt(0).setIcon(tabIcons[0]);
        tabLayout.getTabAt(1).setIcon(tabIcons[1]);
        tabLayout.getTabAt(2).setIcon(tabIcons[2]);
        tabLayout.getTabAt(3).setIcon(tabIcons[3]);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            final TabLayout.Tab tab = tabLayout.getTabAt(i);

            if (tab != null) {
                final LinearLayout tabView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tab_icon_layout, tabLayout, false);

                final TextView tabTextView = tabView.findViewById(R.id.tvTab);
                tabTextView.setText(getString(tabText[i]));

                if (i == 0)
                    tabTextView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));

                tab.setCustomView(tabView);
            }
        }

        int tabSelectedColor = ContextCompat.getColor(getBaseContext(), R.color.colorPrimary);
        int tabUnselectedColor = ContextCompat.getColor(getBaseContext(), R.color.gray);

        tabLayout.getTabAt(0).getIcon().setColorFilter(tabSelectedColor, PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(1).getIcon().setColorFilter(tabUnselectedColor, PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(2).getIcon().setColorFilter(tabUnselectedColor, PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(3).getIcon().setColorFilter(tabUnselectedColor, PorterDuff.Mode.SRC_IN);

        // Tags hold the titles that onTabSelected puts into the toolbar.
        tabLayout.getTabAt(0).setTag(getString(R.string.measurementTabTitle));
        tabLayout.getTabAt(1).setTag(getString(R.string.datasetTabTitle));
        tabLayout.getTabAt(2).setTag(getString(R.string.methodMakerTabTitle));
        tabLayout.getTabAt(3).setTag(getString(R.string.settingsTabTitle));
    }

    /**
     * The order of addFragment calls fixes each tab's position, matching tabIcons and tabText;
     * every title is passed as null.
     */
    private void setupViewPager(ViewPager viewPager) {
        final ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new MeasurementSettingFragment(), null);
        adapter.addFragment(new DatasetsFragment(), null);
        adapter.addFragment(new MethodMakerFragment(), null);
        adapter.addFragment(new SettingsFragment(), null);
        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps two parallel lists filled together by addFragment, so position n maps to the same
     * entry in both; fragments are created up front and returned as they are.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the locale in LanguageActivity.newLocale to the base context first, then wraps
        // that in ViewPump's context so layout inflation goes through it.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(newBase, LanguageActivity.newLocale)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(bluetoothStateReceiver);
        // Removes .csv and .zip files both from the Documents directory and from FileHelper's
        // default location, then clears the app cache.
        FileHelper.deleteFiles(this, ".csv", Environment.DIRECTORY_DOCUMENTS);
        FileHelper.deleteFiles(this, ".zip", Environment.DIRECTORY_DOCUMENTS);
        FileHelper.deleteFiles(this, ".csv");
        FileHelper.deleteFiles(this, ".zip");
        Utils.clearCache(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        appUpdateManager
                .registerListener(updatedListener);

        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(appUpdateInfo -> {
                    // An immediate update left in progress is resumed as IMMEDIATE; a flexible
                    // download that finished while the listener was unregistered is offered
                    // through the completion dialog.
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        try {
                            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, UPDATE_REQUEST_CODE);
                        } catch (IntentSender.SendIntentException e) {
                            Log.e(CLASS_TAG, "error while requesting app update", e);
                        }
                    } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                        popupDialogForCompleteUpdate();
                    }
                })
                .addOnFailureListener(e -> Log.e(CLASS_TAG, "error while resume update", e));
    }

    @Override
    public void onPause() {
        // Removed before super.onPause(), pairing with the registration in onResume.
        appUpdateManager.unregisterListener(updatedListener);
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == UPDATE_REQUEST_CODE) {
            // Only logs the result code; a cancelled or failed update is not retried here.
            Log.d(CLASS_TAG, String.format("Result of update is %d", resultCode));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
