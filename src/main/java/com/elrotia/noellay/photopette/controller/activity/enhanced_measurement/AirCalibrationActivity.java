/*
 * Runs an air calibration on a Bluetooth device. After the button or the device trigger starts it,
 * the code lights the LED for each supported wavelength in turn and collects ADC on/off readings
 * and current levels from broadcasts. It then passes them to AutoZeroHelper to judge the result.
 * Control is driven by events: each buzzer request stores a value in buzzerTime, and the
 * ACTION_BUZZER broadcast that follows uses it to pick the next step. Success, or a warning the
 * user accepts, forwards the computed maps, temperature and warning text to
 * ReferenceSolutionActivity. An error resets the run so it can be retried.
 */
package com.elrotia.noellay.photopette.controller.activity.enhanced_measurement;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.controller.activity.settings.LanguageActivity;
import com.elrotia.noellay.photopette.helpers.AutoZeroHelper;
import com.elrotia.noellay.photopette.helpers.CommonHelper;
import com.elrotia.noellay.photopette.helpers.MeasurementTypeHelper;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AirCalibrationActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

    private Button btnAirCalibration;
    /**
     * Read once from the launching intent. It gates only the spoken instruction in onInit.
     */
    private boolean isSpeechOn;//to check if speech is turned on
    private TextToSpeech textToSpeech;
    private AlertDialog alertDialog;
    /**
     * ADC readings with the LED on, keyed by wavelength value and filled one entry per
     * ACTION_SETLED broadcast. A retry overwrites entries for the same key rather than clearing
     * the map.
     */
    private final HashMap<Integer, List<Integer>> airCalibrationADCOn = new HashMap<>();
    private final HashMap<Integer, List<Integer>> airCalibrationADCOff = new HashMap<>();
    /**
     * Real-time current levels per wavelength. They are passed to AutoZeroHelper and also
     * forwarded unchanged to the next activity.
     */
    private final HashMap<Integer, double[]> airCalibrationCurrentLevel = new HashMap<>();
    /**
     * Replaced by AutoZeroHelper's results only when auto-zero succeeds. Otherwise these keep
     * their previous contents.
     */
    private HashMap<Integer, List<Double>> calculatedAirCalibrationDifference = new HashMap<>();
    private HashMap<Integer, List<Integer>> qualifiedAirCalibrationIndex = new HashMap<>();
    private Intent gattServiceIntent;
    /**
     * Recomputed on every setLED call, so currentIndex always indexes the latest list.
     */
    private ArrayList<Integer> selectedWavelength = new ArrayList<>();
    /**
     * Position in selectedWavelength of the wavelength whose readings are awaited. Once it equals
     * the list size, the readings are evaluated.
     */
    private int currentIndex = 0;
    /**
     * Dialog content is staged here because the dialog only appears after the warning buzzer
     * finishes.
     */
    private String dialogTitle, dialogMessage, dialogButton1, dialogButton2;
    /**
     * buzzerTime holds the last value sent to the buzzer and doubles as a tag telling
     * actionAfterBuzzer what to do next. dialogStage is 1 for retry and 2 for proceed.
     */
    private int dialogStage, buzzerTime = 0;
    private String warning = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_air_calibration);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setTitle(getString(R.string.measurementScreenTitle));
        startIntentService();
        //Initialization correction position
        BluetoothLeService.setRGBLEDOn(3);
        // With RECEIVER_NOT_EXPORTED, broadcasts sent by other apps are not delivered to this
        // receiver.
        registerReceiver(mGattUpdateReceiver, Filters.getADCIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        //To Get Data From previous activity
        getDataFromIntent();
        //To Setup Id
        initializeId();
        //To Catch click event
        catchEvent();
    }

    private void startIntentService() {
        //To Start Bluetooth Service
        gattServiceIntent = new Intent(AirCalibrationActivity.this, BluetoothLeService.class);
        startService(gattServiceIntent);
    }

    private void getDataFromIntent() {
        isSpeechOn = getIntent().getBooleanExtra("isSpeechOn", false);
    }

    private void initializeId() {
        btnAirCalibration = findViewById(R.id.btnAirCalibration);
        textToSpeech = new TextToSpeech(this, this);
    }

    private void catchEvent() {
        btnAirCalibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button also stops a trigger press from starting a second run while
                // readings are pending.
                btnAirCalibration.setEnabled(false);
                // Measuring does not start here; it starts when the ACTION_BUZZER broadcast for
                // this value arrives (case 70).
                buzzerTime = 70;
                BluetoothLeService.setBuzzer(buzzerTime);
            }
        });
    }

    /**
     * To speak out the instruction when the activity is opened
     */
    private void speakOut() {
        String text = getString(R.string.airCalibrationSpeech);
        // API 21 and later use the overload with params Bundle and utterance id; older versions
        // fall back to the deprecated three-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        } else {
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    @Override
    public void onInit(int i) {
        if (i == TextToSpeech.SUCCESS) {
            // A pitch of 0.5 is lower than the engine's normal pitch of 1.0.
            textToSpeech.setPitch(0.5f);
            Locale locale = Utils.getCurrentLocale(getBaseContext());
            // Speech happens only when the locale is available. For missing data or an unsupported
            // language, a toast is shown instead.
            int result = textToSpeech.setLanguage(locale);
            if (result == TextToSpeech.LANG_MISSING_DATA) Toast.makeText(AirCalibrationActivity.this, "Language Missing Data", Toast.LENGTH_SHORT).show();
            else if (result == TextToSpeech.LANG_NOT_SUPPORTED) Toast.makeText(AirCalibrationActivity.this, "Not supported Language", Toast.LENGTH_SHORT).show();
            else if (isSpeechOn) {
                speakOut();
            }
        } else {
            Toast.makeText(AirCalibrationActivity.this, "Fail Speaker", Toast.LENGTH_SHORT).show();
            Logs.showInfoLog("TTS", "Initilization Failed!");
        }
    }

    //To set LED and other characteristic for getting ADC
    private void setLED() {
        MeasurementTypeHelper measurementTypeHelper = new MeasurementTypeHelper(this);
        selectedWavelength = measurementTypeHelper.getSupportedWavelength(MeasurementSetting.getInstance().selectedMeasurementID, 2);
        List<Wavelength> wavelengthList = MeasurementTypeHelper.wavelengths;
        // While wavelengths remain, this lights the next LED and waits for ACTION_SETLED. When all
        // are done, or the list is empty, it evaluates what was collected. For example, with three
        // wavelengths, indexes 0, 1 and 2 are lit, and the call made after the third reading
        // (index 3) evaluates.
        if (selectedWavelength.size() > 0 && currentIndex < selectedWavelength.size()) {
            for (Wavelength w : wavelengthList) {
                // Compares int values because == on two Integer objects compares references.
                if (selectedWavelength.get(currentIndex).intValue() == w.getWavelength().intValue()) {
                    BluetoothSession.getInstance().mBluetoothLeService.writeCharacteristic(w.getLedCharacteristic(), w.getData(), BluetoothGattCharacteristic.FORMAT_UINT32);
                }
            }
        } else {
            ArrayList<Object> autoZeroInformationList = new AutoZeroHelper(this, 1, airCalibrationADCOn, airCalibrationADCOff, airCalibrationCurrentLevel, selectedWavelength).getCalculatedAutoZeros();
            // The first element is an Object array holding the success flag, the stage code and
            // the warning text. Later elements are the result maps.
            Object[] data = (Object[]) autoZeroInformationList.get(0);
            boolean doAutoZero = (Boolean) (data[0]);
            int stage = (int) (data[1]);
            warning = (String) data[2];
            if (doAutoZero) {
                //Autozero success
                calculatedAirCalibrationDifference = (HashMap<Integer, List<Double>>) autoZeroInformationList.get(1);
                qualifiedAirCalibrationIndex = (HashMap<Integer, List<Integer>>) autoZeroInformationList.get(3);
                // A stage of -1 means the run proceeds directly. Any other stage, even with
                // doAutoZero true, goes through the warning or error dialog first.
                if (stage == -1) {
                    buzzerTime = 150;
                    BluetoothLeService.setBuzzer(buzzerTime);
                } else goToErrorOrWarningDialogBuzzer(stage);
            } else goToErrorOrWarningDialogBuzzer(stage);
        }
    }

    private void goToErrorOrWarningDialogBuzzer(int stage) {
        // Stages 5 and 4 are warnings that let the run continue, and the other listed stages are
        // errors that force a retry. Stage 4 offers a second button, which leads to a retry.
        switch (stage) {
            case 0:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (O" + stage + ") ", getString(R.string.a0ErrorMessage), getString(R.string.ok), 1);
                break;
            case 1:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (O" + stage + ") ", getString(R.string.ambientLightErrorMessage2), getString(R.string.ok), 1);
                break;
            case 5:
                callErrorOrWarningDialogBuzzer(getString(R.string.warning) + " (O" + stage + ") ", getString(R.string.limitedAccuracyWarningMessage), getString(R.string.ok), 2);
                break;
            case 2:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (O" + stage + ") ", getString(R.string.autoZeroNotPossibleErrorMessage), getString(R.string.ok), 1);
                break;
            case 4:
                callErrorOrWarningDialogBuzzer(getString(R.string.warning) + " (O" + stage + ") ", getString(R.string.ambientLightWarningMessage2), getString(R.string.ok), getString(R.string.changeLocation), 2);
                break;
            case 6:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (O" + stage + ") ", getString(R.string.cuveTipAbsenceAlertWarningMessage), getString(R.string.ok), 1);
                break;
            case 7:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (O" + stage + ") ", getString(R.string.notInsideTheTargetRange), getString(R.string.ok), 1);
                break;

        }
    }

    //To show Dialog box with buttons for Auto Zero Stages for one button - Buzzer
    private void callErrorOrWarningDialogBuzzer(String title, String msg, String button, final int stage) {
        dialogTitle = title;
        dialogMessage = msg;
        dialogStage = stage;
        dialogButton1 = button;
        // The value 901 tells actionAfterBuzzer to show the one-button dialog once this buzzer
        // ends.
        buzzerTime = 901;
        BluetoothLeService.setBuzzer(buzzerTime);
    }

    //To show Dialog box with buttons for Auto Zero Stages for two button - Buzzer
    private void callErrorOrWarningDialogBuzzer(String title, String msg, final String button1, final String button2, final int stage) {
        dialogTitle = title;
        dialogMessage = msg;
        dialogStage = stage;
        dialogButton1 = button1;
        dialogButton2 = button2;
        // The value 902 selects the two-button dialog after the buzzer ends.
        buzzerTime = 902;
        BluetoothLeService.setBuzzer(buzzerTime);
    }

    //To show Dialog box with one button - Buzzer
    private void shwoOneButtonDialog() {
        alertDialog = new AlertDialog.Builder(AirCalibrationActivity.this).create();
        alertDialog.setTitle(dialogTitle);
        alertDialog.setCanceledOnTouchOutside(false);
        // The dialog cannot be dismissed without a button. The only way out is onClickDialog,
        // which is also what the device trigger presses.
        alertDialog.setCancelable(false);
        alertDialog.setMessage(dialogMessage);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, dialogButton1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onClickDialog(dialogStage);
                    }
                });
        alertDialog.show();
    }

    private void showTwoButtonDialog() {
        // Create listener for the two dialog button
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // In the two-button dialog, the positive button proceeds (2) and the negative one
                // retries (1), regardless of dialogStage.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Positive button
                        onClickDialog(2);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //Negative button
                        onClickDialog(1);
                        break;
                }
            }
        };
        //instantiate the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(AirCalibrationActivity.this);
        builder.setTitle(dialogTitle);
        builder.setMessage(dialogMessage)
                .setPositiveButton(dialogButton1, dialogClickListener)
                .setNegativeButton(dialogButton2, dialogClickListener);
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    //To go next activity or retry blank measurement depending on the button clicked
    private void onClickDialog(int stage) {
        // Dismisses first, so a retry or the move to the next screen starts with no dialog
        // showing.
        alertDialog.dismiss();
        if (stage == 1) {
            // A retry restarts from the first wavelength, and the re-enabled button lets the user
            // or trigger start again.
            currentIndex = 0;
            btnAirCalibration.setEnabled(true);
            BluetoothLeService.setRGBLEDOn(3);
        } else if (stage == 2) {
            // Proceeding waits for the buzzer; the ACTION_BUZZER broadcast with value 150 then
            // opens the next activity.
            buzzerTime = 150;
            BluetoothLeService.setBuzzer(buzzerTime);
        }
    }

    private void goToNextActivity() {
        goToReferenceSolutionActivity();
    }

    private void goToReferenceSolutionActivity() {
        Intent intent = new Intent(getBaseContext(), ReferenceSolutionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The maps sent here are the calculated differences and qualified indexes from
        // AutoZeroHelper, together with the raw current levels.
        intent.putExtra("ADC", calculatedAirCalibrationDifference);
        intent.putExtra("CurrentLevel", airCalibrationCurrentLevel);
        intent.putExtra("Index", qualifiedAirCalibrationIndex);
        intent.putExtra("Temperature", BluetoothSession.getInstance().temperature);
        intent.putExtra("Warning", warning);
        intent.putExtra("isSpeechOn", isSpeechOn);
        startActivity(intent);
        // Finishing removes this screen from the back stack, and overridePendingTransition(0, 0)
        // suppresses the closing animation.
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onDestroy() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        // Unregistering and stopping the service here balance the registration and startService
        // calls made in onCreate.
        unregisterReceiver(mGattUpdateReceiver);
        stopService(gattServiceIntent);
        Utils.clearCache(AirCalibrationActivity.this);
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale wrapper is applied first and ViewPump wraps the result, so both take effect
        // on the views of this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(newBase, LanguageActivity.newLocale)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles ActionBar ItemSelected
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The LED is set before leaving, because the user cancelled the calibration
                // through the Up button.
                BluetoothLeService.setRGBLEDOn(4);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.elrotia.noellay.photopette.ACTION_GATT_DISCONNECTED":
                    CommonHelper.doACTION_GATT_DISCONNECTED();
                    Utils.okAlertDialogWithFinishShow(AirCalibrationActivity.this, "", context.getString(R.string.bleConnectionError), AirCalibrationActivity.this);
                    break;
                case "com.elrotia.noellay.photopette.ACTION_BUZZER":
                    actionAfterBuzzer();
                    break;
                case "com.elrotia.noellay.photopette.ACTION_SETLED":
                    //Store the received data for the current wavelength
                    airCalibrationADCOn.put(selectedWavelength.get(currentIndex), intent.getIntegerArrayListExtra("com.elrotia.noellay.photopette.ACTION_ADC_ON"));
                    airCalibrationADCOff.put(selectedWavelength.get(currentIndex), intent.getIntegerArrayListExtra("com.elrotia.noellay.photopette.ACTION_ADC_OFF"));
                    airCalibrationCurrentLevel.put(selectedWavelength.get(currentIndex), intent.getDoubleArrayExtra("com.elrotia.noellay.photopette.ACTION_REALTIME_CURRENTLEVEL"));
                    currentIndex++;
                    setLED();
                    break;
                case "com.elrotia.noellay.photopette.ACTION_TRIGGER":
                    // A trigger press while a dialog is showing confirms it only after a short
                    // buzzer (60). Otherwise it acts as the calibration button.
                    if (alertDialog != null && alertDialog.isShowing()) {
                        buzzerTime = 60;
                        BluetoothLeService.setBuzzer(buzzerTime);
                    } else {
                        // Checking isEnabled keeps a trigger press during a run, or before a retry
                        // is allowed, from restarting the measurement.
                        if (btnAirCalibration.isEnabled()) {
                            btnAirCalibration.performClick();
                        }
                    }
                    break;
                case "com.elrotia.noellay.photopette.ACTION_RGB_LED":
                    Logs.showInfoLog("Action", "ActionRGB");
                    break;
                default:
                    break;
            }
        }
    };

    private void actionAfterBuzzer() {
        // Each case acts on the value set by the most recent buzzer request. Values not listed
        // here do nothing.
        switch (buzzerTime) {
            case 60:
                // Clicking the positive button runs that dialog's own listener, which dismisses it
                // and retries or proceeds according to the dialog.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            case 70:
                btnAirCalibration.setEnabled(false);
                // With currentIndex at 0, this lights the first wavelength's LED, and the
                // ACTION_SETLED broadcasts that follow advance the run.
                setLED();
                break;
            case 150:
                goToNextActivity();
                break;
            case 901:
                shwoOneButtonDialog();
                break;
            case 902:
                showTwoButtonDialog();
                break;
        }
    }
}
