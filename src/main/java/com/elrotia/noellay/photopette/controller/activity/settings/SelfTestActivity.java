/*
 * Runs a guided self test of the connected device over the shared BluetoothSession, shows the
 * outcome on screen and, after a failed performance test, offers a zipped log through a mail
 * intent. Once the user confirms the tip check, setLED lights each known wavelength in turn and
 * selfTestUpdateReceiver stores each reply. After two full passes, calculateAutoZeroADCs compares
 * them as the performance test. A chain of popups, device broadcasts and delayed Handler posts
 * then walks through the trigger, buzzer and red, green and blue LED checks, with testID telling
 * the shared Yes and No/OK buttons what an answer means. handleResults turns the pass flags into a
 * final message, and an error or the redo menu restarts the activity from scratch.
 */
package com.elrotia.noellay.photopette.controller.activity.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.kofigyan.stateprogressbar.StateProgressBar;
import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.helpers.AutoZeroHelper;
import com.elrotia.noellay.photopette.helpers.FileHelper;
import com.elrotia.noellay.photopette.helpers.MeasurementTypeHelper;
import com.elrotia.noellay.photopette.helpers.SelfTestHelper;
import com.elrotia.noellay.photopette.model.Wavelength;
import com.elrotia.noellay.photopette.singletons.BluetoothSession;
import com.elrotia.noellay.photopette.singletons.MeasurementSetting;
import com.elrotia.noellay.photopette.util.FilesWithAESEncryption;
import com.elrotia.noellay.photopette.util.Filters;
import com.elrotia.noellay.photopette.util.Logs;
import com.elrotia.noellay.photopette.util.Utils;
import com.elrotia.noellay.photopette.wrapper.ContextWrapper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * All test progress lives in instance fields, so a fresh run is started by finishing and
 * relaunching the activity rather than by resetting fields one by one.
 */
public class SelfTestActivity extends AppCompatActivity {

    private Button btnStartTest, btnReportTo;
    private LinearLayout llpopUp;
    private StateProgressBar stateProgressBar;
    private TextView tvYes, tvNoOrOk, tvMessage, tvConnectedDevice, tvSerialNo, tvBatteryLevel;
    /**
     * Created with the activity, so every delayed step runs on the main thread;
     * removeCallbacksAndMessages(null) cancels every pending step at once, which is how a detected
     * trigger press or onDestroy stops outstanding timers.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the value last sent to setBuzzer and doubles as a tag: when the device reports the
     * buzz, actionAfterBuzzer uses it to tell the trigger-confirmation buzz (60) from the
     * buzzer-test buzz (1700).
     */
    private int buzzerTime;
    /**
     * Per-wavelength results of the first auto-zero pass, kept so they can be compared with the
     * second pass in handlePerformanceTest4.
     */
    private HashMap<Integer, List<Double>> calculatedAutoZeroADC1 = new HashMap<>();

    // This contains all of the wavelengths
    private final HashMap<Integer, List<Integer>> autoZeroADCOn = new HashMap<>();
    /**
     * Raw readings keyed by wavelength from the latest ACTION_SETLED broadcasts; the second pass
     * overwrites the first pass's entries under the same keys.
     */
    private final HashMap<Integer, List<Integer>> autoZeroADCOff = new HashMap<>();
    private final HashMap<Integer, double[]> autoZeroCurrentLevel = new HashMap<>();
    /**
     * Per-wavelength results of the second auto-zero pass, filled only when firstORSecondTime is
     * 2.
     */
    private HashMap<Integer, List<Double>> calculatedAutoZeroADC2 = new HashMap<>();

    // All available wavelengths, measured one after another
    private final ArrayList<Integer> selectedWavelength = new ArrayList<>();
    /**
     * currentIndex points at the wavelength that setLED lights next; firstORSecondTime is 1 during
     * the first auto-zero pass and 2 during the second.
     */
    private int currentIndex = 0, firstORSecondTime = 1;
    /**
     * Pass flags start true; performanceTest comes from handlePerformanceTest4, triggerTest is set
     * either way by the trigger steps, buzzerTest by the answer at step 4, and notificationLEDTest
     * is cleared by any No during the LED steps.
     */
    private boolean performanceTest = true, triggerTest = true, buzzerTest = true,
            notificationLEDTest = true;

    private final SelfTestHelper selfTestHelper = new SelfTestHelper();
    /**
     * The two measurement strings come from handlePerformanceTest4 and are appended to the log;
     * each LED string starts as a pass line, is replaced on a No answer and is written verbatim
     * into the report.
     */
    private String measurementResult = "", measurementError = "", notificationRedLEDTest = "Red Led Test - Pass",
            notificationGreenLEDTest = "Green Led Test - Pass", notificationBlueLEDTest = "Blue Led Test - Pass";
    /**
     * Current step: 0 before start, 1 waiting for the first trigger press, 2 trigger query shown,
     * 3 after Yes to that query, 4 buzzer, 5/6/7 red/green/blue LED, 8 finished; both buttons and
     * the receiver branch on it.
     */
    private int testID = 0;
    /**
     * Report text built by writeLogFile; it stays empty until then, and prepareLogFile writes
     * whatever it holds.
     */
    private String logs = "";
    /**
     * Filled when the battery-cycle broadcast answers the read requested in onResume; it stays 0
     * until that reply arrives.
     */
    private int batteryCycleCount = 0;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so the activity uses the locale in LanguageActivity.newLocale and
        // passes through ViewPump's inflation interception; this has to happen here because
        // resources are resolved from the base context.
        super.attachBaseContext(
                ViewPumpContextWrapper.wrap(ContextWrapper.wrap(base, LanguageActivity.newLocale))
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_test);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.selfTest));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // The wavelength list is filled before any step can run, because setLED and the receiver
        // index into it; the info dialog comes last, over the finished layout.
        addAllAvailableWavelength();
        initializeId();
        designLayout();
        catchEvent();
        showInfoDialog();
    }

    private void initializeId() {
        stateProgressBar = findViewById(R.id.stateProgressBar);
        // Four blank descriptions give the bar four unlabeled steps: performance, then trigger
        // (TWO), buzzer (THREE) and LEDs (FOUR), as set by the later setCurrentStateNumber calls.
        stateProgressBar.setStateDescriptionData(new String[]{"", "", "", ""});
        btnStartTest = findViewById(R.id.btnStartTest);
        llpopUp = findViewById(R.id.llPopUp);
        tvMessage = findViewById(R.id.tvMessage);
        tvYes = findViewById(R.id.tvLeft);
        tvNoOrOk = findViewById(R.id.tvRight);
        tvConnectedDevice = findViewById(R.id.tvDeviceName);
        tvSerialNo = findViewById(R.id.tvSerialNo);
        tvBatteryLevel = findViewById(R.id.tvBatteryLevel);
        btnReportTo = findViewById(R.id.btnReportTo);
    }

    /**
     * The header values are read once at creation and are not refreshed while the test runs.
     */
    private void designLayout() {
        // A battery level of 357 is shown as 50
        tvBatteryLevel.setText(
                getString(
                        R.string.percentageSignWithData, BluetoothSession.getInstance().batteryLevel == 357 ?
                                "50" : Integer.toString(BluetoothSession.getInstance().batteryLevel)
                )
        );
        tvConnectedDevice.setText(MeasurementSetting.getInstance().connectedDeviceName);
        tvSerialNo.setText(BluetoothSession.getInstance().serialNumber);
    }

    private void catchEvent() {
        btnStartTest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showTipCheckAlert();
            }
        });

        btnReportTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkExternalStoragePermission();
            }
        });

        // The Yes button's meaning depends on testID; the popup is hidden first because most
        // branches show a new one or wait for a device broadcast.
        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llpopUp.setVisibility(View.GONE);
                switch (testID) {
                    // Yes to the trigger query moves to step 3, shows the not-detected message
                    // with an OK button and, after 10 s, marks the trigger failed and starts the
                    // buzzer test. A trigger buzz reported before then clears this timer in
                    // actionAfterBuzzer, so the trigger still counts as passed.
                    case 2:
                        testID = 3;
                        showPopUpLayout(getString(R.string.triggerNotDetectedMessage), 1);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Check buzzer test
                                handler.removeCallbacksAndMessages(null);
                                triggerTest = false;
                                stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.THREE);
                                checkBuzzerTest();
                            }
                        }, 10000);
                        break;
                    // Yes to the buzzer query records a pass, and the red LED is requested 2 s
                    // later; the LED question itself appears only when the device echoes the
                    // colour through ACTION_RGB_LED.
                    case 4:
                        // Red LED Test
                        testID = 5;
                        buzzerTest = true;
                        stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.FOUR);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BluetoothSession.getInstance().mBluetoothLeService.setRGBLEDOn(1);
                            }
                        }, 2000);
                        break;
                    // Yes at steps 5 and 6 keeps that colour's pass line and requests the next
                    // colour (2 = green, 4 = blue) after 2 s.
                    case 5:
                        // Green LED Test
                        testID = 6;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BluetoothSession.getInstance().mBluetoothLeService.setRGBLEDOn(2);
                            }
                        }, 2000);
                        break;
                    case 6:
                        // Blue LED Test
                        testID = 7;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BluetoothSession.getInstance().mBluetoothLeService.setRGBLEDOn(4);
                            }
                        }, 2000);
                        break;
                    // The answer about blue is the last input; handleResults then chooses the
                    // final message.
                    case 7:
                        // Self test ended.
                        testID = 8;
                        stateProgressBar.setAllStatesCompleted(true);
                        handleResults();
                        break;
                    default:
                        break;
                }
            }
        });

        // Same testID dispatch as Yes; at steps 5 to 7 a No marks that colour failed and clears
        // the overall LED flag before moving on.
        tvNoOrOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llpopUp.setVisibility(View.GONE);
                switch (testID) {
                    // No to the trigger query shows the press prompt again and re-asks after 7 s
                    // with testID reset to 2. This repeats until a trigger press clears the timer
                    // or the user answers Yes.
                    case 2:
                        showPopUpLayout(getString(R.string.pressTriggerButtonMessage), 3);

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                testID = 2;
                                showPopUpLayout(getString(R.string.selfTestTriggerQuery), 2);
                            }
                        }, 7000);
                        break;
                    // OK on the not-detected message only re-shows the press prompt; the 10 s
                    // timer posted by the Yes branch keeps running and still marks the trigger
                    // failed unless a trigger buzz arrives first.
                    case 3:
                        showPopUpLayout(getString(R.string.pressTriggerButtonMessage), 3);
                        break;
                    // No to the buzzer query records a buzzer failure but still moves on to the
                    // red LED step.
                    case 4:
                        // Red LED Test
                        testID = 5;
                        buzzerTest = false;
                        stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.FOUR);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BluetoothSession.getInstance().mBluetoothLeService.setRGBLEDOn(1);
                            }
                        }, 2000);
                        break;
                    case 5:
                        // Green LED Test
                        notificationLEDTest = false;
                        notificationRedLEDTest = "Red Led Test - Failed";
                        testID = 6;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BluetoothSession.getInstance().mBluetoothLeService.setRGBLEDOn(2);
                            }
                        }, 2000);
                        break;
                    case 6:
                        // Blue LED Test
                        notificationLEDTest = false;
                        notificationGreenLEDTest = "Green Led Test - Failed";
                        testID = 7;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BluetoothSession.getInstance().mBluetoothLeService.setRGBLEDOn(4);
                            }
                        }, 2000);
                        break;
                    // Same as the Yes branch for step 7, except that blue is recorded as failed.
                    case 7:
                        // Self test ended.
                        notificationLEDTest = false;
                        notificationBlueLEDTest = "Blue Led Test - Failed";
                        stateProgressBar.setAllStatesCompleted(true);
                        testID = 8;
                        handleResults();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Only the positive answer starts the test; a negative answer just closes the dialog and
     * leaves the start button in place. The first auto-zero pass begins with currentIndex 0.
     */
    private void showTipCheckAlert() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    stateProgressBar.setVisibility(View.VISIBLE);
                    btnStartTest.setVisibility(View.GONE);
                    showPopUpLayout(getString(R.string.initializing), 3);
                    setLED();
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.selfTestCuveTipQuery))
                .setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener).show();
    }

    /**
     * Touches outside the dialog don't dismiss it, so the self-test information has to be
     * acknowledged with OK.
     */
    private void showInfoDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setMessage(getString(R.string.selfTestInfo));

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
    }

    /**
     * Runs when the device reports a finished buzz. For 60, it acts only while testID is 1 to 3,
     * so trigger presses during later steps still buzz but change nothing. It marks the trigger
     * passed, cancels every pending post (the 7 s re-ask or the 10 s fail timer) and starts the
     * buzzer test 2 s later. For 1700, it asks whether the buzzer was heard.
     */
    private void actionAfterBuzzer() {
        switch (buzzerTime) {
            case 60:
                if (testID == 1 || testID == 2 || testID == 3) {
                    triggerTest = true;
                    llpopUp.setVisibility(View.GONE);
                    handler.removeCallbacksAndMessages(null);
                    stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.THREE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkBuzzerTest();
                        }
                    }, 2000);
                }
                break;
            case 1700:
                showPopUpLayout(getString(R.string.selfTestBuzzerQuery), 2);
                break;
            default:
                break;
        }
    }

    /**
     * Both read and write storage permission must be granted before the report is built; otherwise
     * both are requested with code 221 and the answer arrives in onRequestPermissionsResult.
     */
    private void checkExternalStoragePermission() {
        int permissionCheckFirstPart = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCheckSecondPart = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissionCheckFirstPart == PackageManager.PERMISSION_GRANTED && permissionCheckSecondPart == PackageManager.PERMISSION_GRANTED) {
            sendViaEmail();
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    221
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The request code must match the one used in checkExternalStoragePermission, and
        // grantResults follow the requested order (read, then write). Both must be granted; on a
        // denial nothing happens, and tapping the report button asks again.
        if (permsRequestCode == 221 && grantResults.length > 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                sendViaEmail();
            }
        }
    }

    /**
     * Builds the zipped report and attaches it through a FileProvider URI. The authority, the
     * package name plus ".provider", must match a provider declared in the manifest, or
     * getUriForFile throws IllegalArgumentException.
     */
    private void sendViaEmail() {
        File logFile = prepareLogFile();
        Intent intent = Utils.getGmailIntent("com.google.android.gm", new String[]{"selftest-reports@mail.example"},
                "Self test report of Photopette - " + BluetoothSession.getInstance().serialNumber, "Report file from Self Test Android",
                FileProvider.getUriForFile(
                        getBaseContext(),
                        getBaseContext().getApplicationContext().getPackageName() + ".provider",
                        logFile
                ), "plain/text");

        startActivity(intent);
    }

    /**
     * Order matters: old zips are removed first so readFile picks up only the new one, and the
     * text file is written and zipped before it is deleted. Returns the zip file.
     */
    private File prepareLogFile() {
        //delete any zip file that is previously generated.
        FileHelper.deleteFiles(this, ".zip", Environment.DIRECTORY_DOCUMENTS);

        // General information about test result
        String fileName = "LogReport_" + BluetoothSession.getInstance().serialNumber;
        ArrayList toZipFiles = new ArrayList<>();
        // Store the .txt file
        Logs.showInfoLog("Logs", logs);
        toZipFiles.add(FileHelper.createAndWriteTxtFile(this, fileName, ".txt", logs, Environment.DIRECTORY_DOCUMENTS));

        FilesWithAESEncryption.AddFilesWithAESEncryption(FileHelper.getFilePath(this, Environment.DIRECTORY_DOCUMENTS) + "/" + fileName + ".zip", toZipFiles, false);

        File file = FileHelper.readFile(FileHelper.getFilePath(this, Environment.DIRECTORY_DOCUMENTS), fileName, ".zip");

        // delete *.txt file
        FileHelper.deleteFiles(this, ".txt", Environment.DIRECTORY_DOCUMENTS);

        return file;
    }

    /**
     * A performance failure overrides every other result, and only this branch builds the log text
     * and shows the report button. Otherwise one of four messages is chosen from the trigger flag
     * and the combined buzzer/LED flags; for example, trigger passed but buzzer failed gives
     * message_2.
     */
    private void handleResults() {
        // Finish test then let the user know the result.
        if (!performanceTest) { // any failure in performance test will automatically end the process.
            writeLogFile();
            btnReportTo.setVisibility(View.VISIBLE);
            showPopUpLayout(getString(R.string.selfTestResultMessage_5), 0);
        } else {
            if (!triggerTest) {
                if (buzzerTest && notificationLEDTest) {
                    showPopUpLayout(getString(R.string.selfTestResultMessage_3), 0);
                } else {
                    showPopUpLayout(getString(R.string.selfTestResultMessage_4), 0);
                }
            } else {
                if (buzzerTest && notificationLEDTest) {
                    showPopUpLayout(getString(R.string.selfTestResultMessage_1), 0);
                } else {
                    showPopUpLayout(getString(R.string.selfTestResultMessage_2), 0);
                }
            }
        }
    }

    /**
     * Registered only while the activity is resumed; it dispatches on the intent action, and a
     * null action is treated as an empty string that matches no case.
     */
    private final BroadcastReceiver selfTestUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            switch (action == null ? "" : action) {
                // The device has answered a setLED write. Its readings are stored under the
                // wavelength at currentIndex, then the index advances and setLED either lights the
                // next wavelength or finishes the pass.
                case "com.elrotia.noellay.photopette.ACTION_SETLED":
                    autoZeroADCOn.put(selectedWavelength.get(currentIndex), intent.getIntegerArrayListExtra("com.elrotia.noellay.photopette.ACTION_ADC_ON"));
                    autoZeroADCOff.put(selectedWavelength.get(currentIndex), intent.getIntegerArrayListExtra("com.elrotia.noellay.photopette.ACTION_ADC_OFF"));
                    autoZeroCurrentLevel.put(selectedWavelength.get(currentIndex), intent.getDoubleArrayExtra("com.elrotia.noellay.photopette.ACTION_REALTIME_CURRENTLEVEL"));
                    currentIndex++;
                    setLED();
                    break;
                // A trigger press is answered only with a short buzz here; the test reacts once
                // ACTION_BUZZER reports that buzz in actionAfterBuzzer.
                case "com.elrotia.noellay.photopette.ACTION_TRIGGER":
                    // Buzz activate whenever the trigger button is pressed.
                    buzzerTime = 60;
                    BluetoothSession.getInstance().mBluetoothLeService.setBuzzer(buzzerTime);
                    break;
                case "com.elrotia.noellay.photopette.ACTION_BUZZER":
                    actionAfterBuzzer();
                    break;
                // The device reports which colour is lit; 1, 2 and 4 match the values sent through
                // setRGBLEDOn for red, green and blue, and any other value is ignored.
                case "com.elrotia.noellay.photopette.ACTION_RGB_LED":
                    int currentLedLight = intent.getIntExtra("com.elrotia.noellay.photopette.EXTRA_DATA", 0);
                    switch (currentLedLight) {
                        case 1:
                            testID = 5;
                            showPopUpLayout(getString(R.string.selfTestRedLEDQuery), 2);
                            break;
                        case 2:
                            testID = 6;
                            showPopUpLayout(getString(R.string.selfTestGreenLEDQuery), 2);
                            break;
                        case 4:
                            testID = 7;
                            showPopUpLayout(getString(R.string.selfTestBlueLEDQuery), 2);
                            break;
                        default:
                            break;
                    }
                    break;
                case "com.elrotia.noellay.photopette.ACTION_BATTERY_CYCLE_COUNT":
                    batteryCycleCount = intent.getIntExtra("com.elrotia.noellay.photopette.EXTRA_DATA", 0);
                    break;
            }
        }
    };

    /**
     * Copies the wavelength values from MeasurementTypeHelper.wavelengths in order, which is the
     * order setLED lights them; with an empty list, setLED goes straight to the calculation.
     */
    private void addAllAvailableWavelength() {
        for (Wavelength wavelength : MeasurementTypeHelper.wavelengths) {
            selectedWavelength.add(wavelength.getWavelength());
        }
    }

    /**
     * Finds the entry whose value equals the wavelength at currentIndex and writes its LED
     * characteristic and data to the device, with 20 passed through. Once the index runs past the
     * end, the pass is over and the readings are evaluated.
     */
    private void setLED() {
        if (selectedWavelength.size() > 0 && currentIndex < selectedWavelength.size()) {
            for (Wavelength wavelength : MeasurementTypeHelper.wavelengths) {
                if (selectedWavelength.get(currentIndex).intValue() == wavelength.getWavelength().intValue()) {
                    BluetoothSession.getInstance().mBluetoothLeService.writeCharacteristic(
                            wavelength.getLedCharacteristic(),
                            wavelength.getData(),
                            20);
                }
            }
        } else {
            calculateAutoZeroADCs();
        }
    }

    /**
     * The helper returns a list: index 0 is an Object[] of {success flag, error id}, index 1 the
     * calculated ADC map and index 2 the auto-zero map. After the first pass the results are
     * stored, firstORSecondTime becomes 2 and the lighting restarts from index 0. After the second
     * pass, handlePerformanceTest4 yields {pass flag, result text, error text} and the trigger
     * test begins.
     */
    private void calculateAutoZeroADCs() {
        AutoZeroHelper autoZeroHelper = new AutoZeroHelper(
                this, 0, autoZeroADCOn, autoZeroADCOff, autoZeroCurrentLevel, selectedWavelength);

        ArrayList<Object> resultAutoZeros = autoZeroHelper.getCalculatedAutoZeros();
        Object[] respAutoZeros = (Object[]) resultAutoZeros.get(0);

        if ((boolean) respAutoZeros[0]) {
            HashMap autoZeros = (HashMap) resultAutoZeros.get(2);

            // Both passes go through handlePerformanceTest123, which is told which pass this is
            // through firstORSecondTime.
            selfTestHelper.handlePerformanceTest123(
                    (HashMap) resultAutoZeros.get(1), autoZeroADCOn, autoZeroADCOff, autoZeroCurrentLevel,
                    autoZeros, firstORSecondTime);

            if (firstORSecondTime != 1) {
                calculatedAutoZeroADC2 = (HashMap<Integer, List<Double>>) resultAutoZeros.get(1);

                Object[] result = selfTestHelper.handlePerformanceTest4(calculatedAutoZeroADC1, calculatedAutoZeroADC2);

                // performance test result
                performanceTest = (boolean) result[0];
                measurementResult = (String) result[1];
                measurementError = (String) result[2];
                stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.TWO);

                // trigger button test
                checkTriggerButtonTest();
            } else {
                firstORSecondTime = 2;
                calculatedAutoZeroADC1 = (HashMap<Integer, List<Double>>) resultAutoZeros.get(1);

                currentIndex = 0;
                setLED();
            }
        } else {
            goToErrorOrWarningDialogBuzzer((int) respAutoZeros[1]);
        }
    }

    /**
     * Turns an auto-zero error id into a dialog titled with the error string plus, for example, "
     * (A2) ". Ids other than 0, 1, 2 and 6 show no dialog, and the test does not continue.
     */
    private void goToErrorOrWarningDialogBuzzer(int errorID) {
        switch (errorID) {
            case 0:
                callErrorOrWarningDialog(getString(R.string.error) + " (A" + errorID + ") ",
                        getString(R.string.a0ErrorMessage),
                        getString(R.string.ok));
                break;
            case 1:
                callErrorOrWarningDialog(getString(R.string.error) + " (A" + errorID + ") ",
                        getString(R.string.ambientLightErrorMessage2),
                        getString(R.string.ok));
                break;
            case 2:
                callErrorOrWarningDialog(getString(R.string.error) + " (A" + errorID + ") ",
                        getString(R.string.autoZeroNotPossibleErrorMessage),
                        getString(R.string.ok));
                break;
            case 6:
                callErrorOrWarningDialog(getString(R.string.error) + " (A" + errorID + ") ",
                        getString(R.string.cuveTipAbsenceAlertWarningMessage),
                        getString(R.string.ok));
                break;
            default:
                break;
        }
    }

    /**
     * Touches outside don't dismiss it; OK relaunches the activity from its own intent without
     * animation, which discards every reading and flag.
     */
    private void callErrorOrWarningDialog(String title, String message, String btn) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setMessage(message);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, btn,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        Intent intent = getIntent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        finish();
                        startActivity(intent);
                    }
                });
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
    }

    /**
     * testID 1 covers the first 7 s, when the user is asked to press the trigger; after that the
     * question is shown. A press within the window reaches actionAfterBuzzer, which cancels this
     * post.
     */
    private void checkTriggerButtonTest() {
        Logs.showInfoLog("CheckTriggerButtonTest", "CheckTriggerButtonTest");
        // trigger button test
        testID = 1;
        showPopUpLayout(getString(R.string.pressTriggerButtonMessage), 3);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                testID = 2;
                showPopUpLayout(getString(R.string.selfTestTriggerQuery), 2);
            }
        }, 7000);
    }

    /**
     * Sends the 1700 buzz and shows a message with no buttons; the Yes/No question appears only
     * after the device reports that this buzz has finished.
     */
    private void checkBuzzerTest() {
        testID = 4;
        Logs.showInfoLog("CheckBuzzerTest", "CheckBuzzerTest");
        buzzerTime = 1700;
        BluetoothSession.getInstance().mBluetoothLeService.setBuzzer(buzzerTime);
        showPopUpLayout(getString(R.string.buzzerTest), 3);
    }

    /**
     * viewType 0 is the final result (light blue, no buttons), 1 shows OK only, with Yes INVISIBLE
     * so it keeps its space, 2 shows Yes/No and 3 shows the message alone. Any other value falls
     * into case 0. The background is set only in case 0, and the Yes label is never changed here.
     */
    private void showPopUpLayout(String message, int viewType) {
        tvMessage.setText(message);
        llpopUp.setVisibility(View.VISIBLE);
        switch (viewType) {
            default:
            case 0:
                llpopUp.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.lightBlue));
                tvYes.setVisibility(View.GONE);
                tvNoOrOk.setVisibility(View.GONE);
                break;
            case 1:
                tvNoOrOk.setText(getString(R.string.ok));
                tvYes.setVisibility(View.INVISIBLE);
                tvNoOrOk.setVisibility(View.VISIBLE);
                break;
            case 2:
                tvYes.setVisibility(View.VISIBLE);
                tvNoOrOk.setVisibility(View.VISIBLE);
                tvNoOrOk.setText(getString(R.string.no));
                break;
            case 3:
                tvYes.setVisibility(View.GONE);
                tvNoOrOk.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The startsWith check is case-sensitive; for example, manufacturer "acme" with model "acme
     * X1" gives "Acme X1", and with model "X1" gives "Acme X1".
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Only the first character is raised; null or empty input gives "" and an already upper-case
     * start returns the string unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * For example, SDK 33 with release "13" gives "Android version = 33 (13)".
     */
    private String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        return "Android version = " + sdkVersion + " (" + release + ")";
    }

    /**
     * Called only from the failed-performance branch of handleResults; the order is general info,
     * device info, pass/fail lines, then the measurement texts from handlePerformanceTest4.
     */
    private void writeLogFile() {
        String fullTestLogs = getGeneralInfo() + getDeviceInfo() + getTestResults();
        logs = fullTestLogs + measurementResult + measurementError;
        Logs.showInfoLog("Logs", logs);
    }

    private String getGeneralInfo() {
        return Utils.getCurrentDateTime(this) + "\n" +
                "Mobile Device Model = " + getDeviceName() + "\n" +
                getAndroidVersion() + "\n" +
                "App Version = " + Utils.getVersionName(this) + "\n";
    }

    /**
     * Temperature is formatted with the pattern "0.0" to one decimal place; the battery level is
     * the raw session value, without the substitution used in designLayout.
     */
    private String getDeviceInfo() {
        return "\n" + "Photopette Serial Number = " + BluetoothSession.getInstance().serialNumber + "\n" +
                "Photopette Firmware Version = " + BluetoothSession.getInstance().fwVersion + "\n" +
                "Photopette Hardware Version = " + BluetoothSession.getInstance().hwVersion + "\n" +
                "Temperature = " + Utils.showNDecimalPlace("0.0",
                BluetoothSession.getInstance().temperature) + "\n" +
                "Battery Level = " + BluetoothSession.getInstance().batteryLevel + " %\n" +
                "Battery Cycle Count = " + batteryCycleCount + "\n";
    }

    /**
     * One line per test, in the order performance, trigger, buzzer, then the three LED strings as
     * stored.
     */
    private String getTestResults() {
        String result = "\n";
        if (!performanceTest) {
            result += "Performance Test - Failed \n";
        } else {
            result += "Performance Test - Pass \n";
        }
        if (!triggerTest) {
            result += "Trigger Test - Failed \n ";
        } else {
            result += "Trigger Test - Pass \n";
        }
        if (!buzzerTest) {
            result += "Buzzer Test - Failed \n";
        } else {
            result += "Buzzer Test - Pass \n";
        }
        result += notificationRedLEDTest + "\n" + notificationGreenLEDTest + "\n" + notificationBlueLEDTest + "\n";
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_redo, menu);
        return true;
    }

    /**
     * Redo relaunches the activity from its own intent and then falls through to super; home
     * simply finishes and reports the event as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_redo:
                Intent intent = getIntent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
                startActivity(intent);
                break;
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Registers the receiver as not exported and requests the battery cycle count on every resume;
     * the value arrives later as a broadcast.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(selfTestUpdateReceiver, Filters.getSelfTestIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        // read the battery cycle count
        BluetoothSession.getInstance().mBluetoothLeService.readCharacteristic(
                BluetoothSession.getInstance().mBluetoothLeService.batteryCycleCountCharacteristic);
    }

    /**
     * Broadcasts that arrive while the activity is paused are missed, so a step whose device reply
     * arrives then does not advance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(selfTestUpdateReceiver);
    }

    /**
     * Pending posts are cancelled so no delayed step touches this finished activity's views or the
     * device. The report files are removed from the documents directory and the cache is cleared,
     * which also happens on each relaunch through finish.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        FileHelper.deleteFiles(this, ".txt", Environment.DIRECTORY_DOCUMENTS);
        FileHelper.deleteFiles(this, ".zip", Environment.DIRECTORY_DOCUMENTS);
        Utils.clearCache(this);
    }
}
