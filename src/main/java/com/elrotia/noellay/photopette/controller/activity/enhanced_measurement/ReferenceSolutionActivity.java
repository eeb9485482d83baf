/*
 * Runs the reference-solution step of an enhanced measurement: it takes the air-calibration
 * results passed in by the previous screen, reads the device's ADC data for each supported
 * wavelength one LED at a time, and hands both sets on to the next screen once the auto-zero
 * checks allow it. Control is driven by broadcasts from BluetoothLeService. A button press or a
 * hardware trigger sounds a buzzer, and each ACTION_BUZZER broadcast is routed by the last
 * buzzerTime value, which doubles as a state tag. Each ACTION_SETLED broadcast stores one
 * wavelength's readings and lights the next LED until AutoZeroHelper evaluates the collected maps.
 * Errors and warnings are staged in dialog fields, announced by a buzzer, and shown only when that
 * buzzer's broadcast arrives.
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
import androidx.core.content.ContextCompat;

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

/**
 * Implements OnInitListener so the TextToSpeech engine created in initializeId calls back onInit
 * on this activity, where the optional spoken prompt is given.
 */
public class ReferenceSolutionActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {
    /**
     * Built in onCreate and used by setLED to look up the wavelengths supported for the selected
     * measurement.
     */
    private MeasurementTypeHelper measurementTypeHelper;

    // Getting data from previous intent

    // Initial Zero
        // Air Calibration
            private HashMap<Integer, List<Double>> airCalibrationADC = new HashMap<>(); // ACD on - ADC off
            /**
             * Air-calibration values are read in getDataFromIntent and passed on unchanged, under
             * new extra keys, to the enhanced measurement screen.
             */
            private double airCalibrationTemperature = 0.0;
            /**
             * Starts empty, so the incoming warning text is appended to an empty string.
             */
            private String airCalibrationWarning = "";
        // ADC Data
            private final HashMap<Integer, List<Integer>> referenceSolutionADCOn = new HashMap<>(); // ACD on
            /**
             * Like the ADC-on map, this is keyed by wavelength and filled with one entry per
             * ACTION_SETLED broadcast. Entries are overwritten, not cleared, when a retry sweeps
             * the same wavelengths again.
             */
            private final HashMap<Integer, List<Integer>> referenceSolutionADCOff = new HashMap<>(); // ACD off
            /**
             * Holds the current-level array per wavelength from the same broadcast; this map and
             * the two ADC maps are the inputs AutoZeroHelper evaluates.
             */
            private final HashMap<Integer, double[]> referenceSolutionCurrentLevel = new HashMap<>(); // Current level
        // Calculated ADC Data
            private HashMap<Integer, List<Double>> calculatedReferenceSolutionDifference = new HashMap<>(); // ACD on - ADC off
            /**
             * Received from the previous screen with the air data and forwarded as AirIndex.
             */
            private HashMap<Integer, List<Integer>> qualifiedAirCalibrationIndex = new HashMap<>();
                /**
                 * Set from element 3 of the AutoZeroHelper result when the checks pass.
                 */
                private HashMap<Integer, List<Integer>> qualifiedReferenceSolutionIndex = new HashMap<>();
            private ArrayList<Integer> selectedWavelength  = new ArrayList<>();
            /**
             * Position in selectedWavelength of the LED being read. Each ACTION_SETLED broadcast
             * advances it, and a stage-1 dialog resets it to 0. Once it reaches the list size,
             * setLED evaluates the data instead of lighting an LED.
             */
            private int currentIndex = 0;

    // Bluetooth
        private Intent gattServiceIntent;
        // Buzzer
            private int buzzerTime = 0;

    // Warning
        private String warning = "";

    // ID
        private Button btnRefMeasurement;
        private TextToSpeech textToSpeech;
        /**
         * Holds whichever dialog was built last; the trigger handler and onClickDialog both act on
         * it.
         */
        private AlertDialog alertDialog;
        /**
         * Staged by callErrorOrWarningDialogBuzzer and read only later, when the buzzer broadcast
         * leads to the dialog being built.
         */
        private String dialogTitle, dialogMessage, dialogButton1, dialogButton2;
        /**
         * Stage 1 restarts the wavelength sweep and stage 2 proceeds to the next screen, as
         * handled in onClickDialog.
         */
        private int dialogStage;
        /**
         * Read from the intent; onInit speaks the prompt only when this is true.
         */
        private boolean isSpeechOn;


    /**
     * Broadcasts to this receiver are delivered on the main thread, so none is handled until
     * onCreate returns. By then the helper and the button that setLED and the trigger handler use
     * already exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reference_solution);

        // Initialize Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Title
        setTitle(getString(R.string.measurementScreenTitle));

        // Intent Service
        startIntentService();

        // Data From Intent
        getDataFromIntent();

        // registering receiver
        registerReceiver(mGattUpdateReceiver, Filters.getADCIntentFilter(), Context.RECEIVER_NOT_EXPORTED);

        measurementTypeHelper = new MeasurementTypeHelper(this);

        initializeId();

        catchEvent();

        // RGB LED mode
        BluetoothLeService.setRGBLEDOn(5);
    }

    // Intent Service
    private void startIntentService() {
        // Kept in a field so that onDestroy stops the service with the same intent.
        gattServiceIntent = new Intent(this, BluetoothLeService.class);
        startService(gattServiceIntent);
    }

    // Data From Intent
    @SuppressWarnings("unchecked")
    private void getDataFromIntent() {
        Intent intent = getIntent();

        // The casts rely on the previous screen having put these extras as HashMaps with these
        // element types; any other type fails here with a ClassCastException.
        airCalibrationADC = (HashMap<Integer, List<Double>>) intent.getSerializableExtra("ADC");
        qualifiedAirCalibrationIndex = (HashMap<Integer, List<Integer>>) intent.getSerializableExtra("Index");
        // The extra is unboxed to a double, so it must be present.
        airCalibrationTemperature = (Double) intent.getSerializableExtra("Temperature");
        airCalibrationWarning += intent.getStringExtra("Warning");
        isSpeechOn = intent.getBooleanExtra("isSpeechOn", false);
    }

    // Initialize Ids
    private void initializeId() {
        btnRefMeasurement = findViewById(R.id.btnRefMeasurement);
        // Passing this as the listener makes the engine call onInit once it is ready.
        textToSpeech = new TextToSpeech(this, this);
    }

    // Catch Events
    private void catchEvent() {
        // Pressing only disables the button and sounds a buzzer tagged 70. The reading itself
        // starts in actionAfterBuzzer, when the service reports that buzzer.
        btnRefMeasurement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Action after button press
                    btnRefMeasurement.setEnabled(false);
                    buzzerTime = 70;
                    BluetoothLeService.setBuzzer(buzzerTime);
            }
        });
    }

    // Text-to-Speech
    private void speakOut() {
        Logs.showInfoLog("Speak", "Speak");
        String text = this.getString(R.string.refSolutionSpeech);

        // The four-argument speak with an utterance id is used from Lollipop on, and older
        // versions use the three-argument form. QUEUE_FLUSH drops anything still queued.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        } else {
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    // LEDs
    private void setLED() {
        // The list is reloaded on every call, so each step indexes the same list that the
        // ACTION_SETLED handler used to key its readings.
        selectedWavelength = measurementTypeHelper.getSupportedWavelength(MeasurementSetting.getInstance().selectedMeasurementID, 2);
        // While indices remain, the LED for the wavelength at currentIndex is lit. For example,
        // with three wavelengths the calls at index 0, 1 and 2 each write one LED, and the call at
        // index 3 falls to the evaluation branch.
        if (selectedWavelength.size() > 0 && currentIndex < selectedWavelength.size()) {
            // Matches by wavelength value against the helper's static table to find that LED's
            // characteristic and payload.
            for (Wavelength wavelength : MeasurementTypeHelper.wavelengths) {
                if (selectedWavelength.get(currentIndex).intValue() == wavelength.getWavelength().intValue()) {
                    Logs.showInfoLog("setLED", currentIndex +"-"+ wavelength.getWavelength() + "nm");

                    // The readings come back in an ACTION_SETLED broadcast, whose handler stores
                    // them and calls setLED for the next index.
                    BluetoothSession.getInstance().mBluetoothLeService.writeCharacteristic(wavelength.getLedCharacteristic(), wavelength.getData(), BluetoothGattCharacteristic.FORMAT_UINT32);
                }
            }
        } else {
            // Every wavelength has been read. The returned list holds a status array at element 0,
            // the per-wavelength reference differences at element 1 and the qualified indexes at
            // element 3.
            ArrayList<Object> calculatedAutoZeros = new AutoZeroHelper(this, 2, referenceSolutionADCOn, referenceSolutionADCOff, referenceSolutionCurrentLevel, selectedWavelength).getCalculatedAutoZeros();

            // Auto-zero status
                Object[] autoZeroStatus = (Object[]) calculatedAutoZeros.get(0);
                // The status array is laid out as [pass flag, error id, warning text], and an
                // error id of -1 means no error or warning.
                boolean passError = (boolean) autoZeroStatus[0];
                int errorID = (int) autoZeroStatus[1];
                // Stored in the field so it is forwarded as RefSolutionWarning.
                warning = (String) autoZeroStatus[2];

            if (passError) {
                // Reference Solution Difference
                calculatedReferenceSolutionDifference = (HashMap<Integer, List<Double>>) calculatedAutoZeros.get(1);

                // Reference Solution Qualified Index
                qualifiedReferenceSolutionIndex = (HashMap<Integer, List<Integer>>) calculatedAutoZeros.get(3);

                // On a clean pass, buzzer tag 150 leads to goToNextActivity. A pass with another
                // id still shows a dialog, for example a warning whose OK at stage 2 then
                // proceeds.
                if (errorID == -1) {
                    buzzerTime = 150;
                    BluetoothLeService.setBuzzer(buzzerTime);
                } else {
                    goToErrorOrWarningDialogBuzzer(errorID);
                }
            } else {
                // When the checks fail, the error id picks the dialog to show.
                goToErrorOrWarningDialogBuzzer(errorID);
            }
        }
    }

    // This starts the buzzer in Error or Warning
    private void goToErrorOrWarningDialogBuzzer(int errorID) {
        // Ids 0, 1, 2, 6 and 7 are errors with one OK button at stage 1, which retries. Id 5 is a
        // one-button warning at stage 2, which proceeds. Id 4 is a two-button warning. An id with
        // no case here sounds no buzzer and stages no dialog.
        switch (errorID) {
            case 0: // A0 Error Check
                // The title is the localized error word followed by the id, for example " (P0) "
                // after it.
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (P" + errorID + ") ", getString(R.string.a0ErrorMessage), getString(R.string.ok), 1);
                break;
            case 1: // Ambient Light Error
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (P" + errorID + ") ", getString(R.string.ambientLightErrorMessage2), getString(R.string.ok), 1);
                break;
            case 2: // Auto-Zero Error
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (P" + errorID + ") ", getString(R.string.autoZeroNotPossibleErrorMessage), getString(R.string.ok), 1);
                break;
            case 4: // Ambient Light Warning
                // This is the only case using the two-button form. Its OK button proceeds and its
                // change-location button retries.
                callErrorOrWarningDialogBuzzer(getString(R.string.warning) + " (P" + errorID + ") ",
                        getString(R.string.ambientLightWarningMessage2), getString(R.string.ok), getString(R.string.changeLocation), 2);
                break;
            case 5: // Limited Accurancy Warning
                callErrorOrWarningDialogBuzzer(getString(R.string.warning) + " (P" + errorID + ") ", getString(R.string.limitedAccuracyWarningMessage), getString(R.string.ok), 2);
                break;
            case 6: // Cuvette/Tip Absence
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (P" + errorID + ") ", getString(R. string.cuveTipAbsenceAlertWarningMessage), getString(R.string.ok), 1);
                break;
            case 7: // Not inside the target range
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " (P" + errorID + ") ",
                        getString(R.string. notInsideTheTargetRange), getString(R.string.ok), 1);
                break;
        }
    }

    // This creates Dialog Variables and calls the Buzzer
        // One Button Dialog
        private void callErrorOrWarningDialogBuzzer(String title, String message, String button1, int stage) {
            // Fields rather than arguments carry the dialog text, because the dialog is built
            // later in actionAfterBuzzer, after the buzzer broadcast arrives.
            dialogTitle = title;
            dialogMessage = message;
            dialogStage = stage;
            dialogButton1 = button1;

            // Tag 901 tells actionAfterBuzzer to show the one-button dialog.
            buzzerTime = 901;
            BluetoothLeService.setBuzzer(buzzerTime);
        }

        // Two Button Diaolg
        private void callErrorOrWarningDialogBuzzer(String title, String message, String button1, String button2, int stage) {
            dialogTitle = title;
            dialogMessage = message;
            dialogStage = stage;
            dialogButton1 = button1;
            dialogButton2 = button2;

            // Tag 902 selects the two-button dialog instead; dialogButton2 is set only by this
            // overload.
            buzzerTime = 902;
            BluetoothLeService.setBuzzer(buzzerTime);
        }

    // This calls Dialog after Buzzer
        // One Button
        private void shwoOneButtonDialog() {
            alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(dialogTitle);
            // The dialog can't be cancelled, so the only way out is its button, which goes through
            // onClickDialog.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.setMessage(dialogMessage);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, dialogButton1,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onClickDialog(dialogStage);
                        }
                    });
            alertDialog.show();
            // The button is available only after show(), so its colour is set afterwards.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this,R.color.colorPrimary));
        }

        // Two Button
        private void showTwoButtonDialog() {
            // Here the stage comes from the button pressed, not from dialogStage: positive
            // proceeds with stage 2 and negative retries with stage 1.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:    // Positive button clicked
                            onClickDialog(2);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:    // Negative button clicked
                            onClickDialog(1);
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(dialogTitle);
            builder.setMessage(dialogMessage).setPositiveButton(dialogButton1, listener)
                    .setNegativeButton(dialogButton2, listener);
            alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.show();
        }

        // Handles dialog click
        private void onClickDialog(int stage) {
            // The dialog is dismissed first, so for stage 2 it is already gone when buzzer tag 150
            // leads on to the next screen.
            alertDialog.dismiss();

            if (stage == 1) {
                // Restarts the sweep from the first wavelength; readings stored in the previous
                // pass are overwritten as it repeats.
                currentIndex = 0;

                // Enabled buttons
                    btnRefMeasurement.setEnabled(true);

                // RGB LED mode
                    BluetoothLeService.setRGBLEDOn(5);
            } else if (stage == 2) {
                // Uses the same tag as a clean pass, so the next buzzer broadcast opens the
                // enhanced measurement screen.
                buzzerTime = 150;
                BluetoothLeService.setBuzzer(buzzerTime);
            }
        }

    // This moves to the next Activity
    private void goToNextActivity() {
        goToEnhancedMeasurementActivity();
    }

    // This moves to the Enhnaced Measurment Activity
    private void goToEnhancedMeasurementActivity() {
        // Intent
        Intent intent = new Intent(getBaseContext(), EnhancedMeasurementActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // Putting data for next activity
            // Air
                intent.putExtra("AirADC", airCalibrationADC);
                intent.putExtra("AirTemperature", airCalibrationTemperature);
                intent.putExtra("AirIndex", qualifiedAirCalibrationIndex);
                intent.putExtra("AirWarning", airCalibrationWarning);

            // Reference Solution
                intent.putExtra("RefSolutionADC", calculatedReferenceSolutionDifference);
                // Of the reference data, only the calculated differences and the warning go
                // onward; the raw ADC maps stay here.
                intent.putExtra("RefSolutionWarning",  warning);

        startActivity(intent);
        finish();
        // finish removes this screen from the back stack, and overridePendingTransition(0, 0)
        // together with FLAG_ACTIVITY_NO_ANIMATION suppresses the transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onDestroy() {
        // The null check covers the case where the engine was never created in initializeId.
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }

        // Undoes the receiver registration and service start made in onCreate.
        unregisterReceiver(mGattUpdateReceiver);
        stopService(gattServiceIntent);
        Utils.clearCache(this);
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the app's chosen locale first, then lets ViewPump wrap the result so that view
        // inflation goes through it.
        newBase = ContextWrapper.wrap(newBase, LanguageActivity.newLocale);
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar back arrow sets RGB LED mode 4 before finishing, unlike the mode 5 set on
        // entry and on retry.
        int id = item.getItemId();

        // This enables arrow key press in Toolbar action bar
        if (id == android.R.id.home) {
            // RGB LED mode
                BluetoothLeService.setRGBLEDOn(4);

            // Finish activity
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ==================== Broadcast Receivers start ====================
    // Handles various events fired by the Service.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only actions matching the filter registered in onCreate arrive here, and they are
            // compared as literal strings.
            final String action = intent.getAction();

            switch (action) {
                // GATT data Disconnected
                case "com.elrotia.noellay.photopette.ACTION_GATT_DISCONNECTED":
                    // On disconnect, the shared handling runs and then an alert with the
                    // connection error is shown.
                    CommonHelper.doACTION_GATT_DISCONNECTED();

                    // Alert Dialog
                    Utils.okAlertDialogWithFinishShow(ReferenceSolutionActivity.this, "", context.getString(R.string.bleConnectionError), ReferenceSolutionActivity.this);
                    break;
                // GATT Buzzer
                case "com.elrotia.noellay.photopette.ACTION_BUZZER":
                    actionAfterBuzzer();
                    break;
                // GATT Trigger
                case "com.elrotia.noellay.photopette.ACTION_TRIGGER":
                    // A hardware trigger answers an open dialog by sounding tag 60, after which
                    // actionAfterBuzzer clicks that dialog's positive button. Otherwise it acts as
                    // the measurement button, but only while that button is enabled, so a sweep in
                    // progress is not restarted.
                    if (alertDialog != null && alertDialog.isShowing()) {
                        buzzerTime = 60;
                        BluetoothLeService.setBuzzer(buzzerTime);
                    } else {
                        if (btnRefMeasurement.isEnabled()) {
                            btnRefMeasurement.performClick();
                        }
                    }
                    break;
                // GATT Checking real time ADC Data
                case "com.elrotia.noellay.photopette.ACTION_SETLED":
                    // Readings are stored under the wavelength lit by the last setLED call, so
                    // currentIndex must not change before all three puts are done.
                    referenceSolutionADCOn.put(selectedWavelength.get(currentIndex), intent.getIntegerArrayListExtra("com.elrotia.noellay.photopette.ACTION_ADC_ON"));
                    referenceSolutionADCOff.put(selectedWavelength.get(currentIndex), intent.getIntegerArrayListExtra("com.elrotia.noellay.photopette.ACTION_ADC_OFF"));
                    referenceSolutionCurrentLevel.put(selectedWavelength.get(currentIndex), intent.getDoubleArrayExtra("com.elrotia.noellay.photopette.ACTION_REALTIME_CURRENTLEVEL"));
                    // The index advances before setLED runs, so the call either lights the next
                    // LED or evaluates once all have been read.
                    currentIndex++;

                    setLED();
                    break;
            }
        }
    };

    // Action happened after Buzzer
    private void actionAfterBuzzer() {
        // buzzerTime is both the value sent to the device and the record of why the buzzer was
        // sounded, and this switch uses it to resume the flow from the last value set.
        switch (buzzerTime) {
            case 150:
                goToNextActivity();
                break;
            case 901:
                shwoOneButtonDialog();
                break;
            case 902:
                showTwoButtonDialog();
                break;
            // Button pressed
            case 70:
            // Disable buttons
                btnRefMeasurement.setEnabled(false);

            // Starts the sweep at the current index, which is 0 on the first press or after a
            // retry.
            setLED();
            break;
            case 60:
                // Tag 60 comes from a trigger during a dialog; clicking the positive button
                // behaves as if the user had pressed it.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                break;
        }
    }
    // ==================== Broadcast Receivers end ====================

    // ==================== Text-to-Speech start ====================
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // The pitch is lowered before the language is set and before anything is spoken.
            textToSpeech.setPitch(0.5f);

            // Uses the app's current locale. A missing or unsupported language only shows a toast,
            // and the prompt is not spoken.
            int result = textToSpeech.setLanguage(Utils.getCurrentLocale(getBaseContext()));

            if (result == TextToSpeech.LANG_MISSING_DATA) {
                Toast.makeText(this, "Language Missing Data", Toast.LENGTH_SHORT).show();
            } else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Toast.makeText(this, "Not supported Language", Toast.LENGTH_SHORT).show();
            } else {
                // Text-to-Speech
                if (isSpeechOn) {
                    speakOut();
                }
            }
        } else {
            // If the engine fails to initialize, a toast is shown and no prompt is spoken.
            Toast.makeText(this, "Fail Speaker",Toast.LENGTH_SHORT).show();
            Logs.showInfoLog("TTS", "Initilization Failed!");
        }
    }
    // ==================== Text-to-Speech end ====================
}
