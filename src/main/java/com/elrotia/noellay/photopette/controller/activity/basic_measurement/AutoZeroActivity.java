/*
 * Runs the auto-zero step that comes before a measurement. A button press, or a trigger broadcast,
 * walks through each supported wavelength in turn: it lights that wavelength's LED over Bluetooth
 * LE and collects the ADC on/off readings and current levels that the service broadcasts back.
 * Once every wavelength is read, AutoZeroHelper turns the readings into differences and qualified
 * indices. The result either opens MeasurementActivity with that data or shows an error or warning
 * dialog. The buzzer sequences every step: buzzerTime is sent to the device, and when the buzzer
 * broadcast returns, the same value picks the next action, so it must be set before each setBuzzer
 * call.
 */
package com.elrotia.noellay.photopette.controller.activity.basic_measurement;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.constants.Constants;
import com.elrotia.noellay.photopette.controller.activity.settings.LanguageActivity;
import com.elrotia.noellay.photopette.helpers.AutoZeroHelper;
import com.elrotia.noellay.photopette.helpers.CommonHelper;
import com.elrotia.noellay.photopette.helpers.FirebaseAnalyticsHelper;
import com.elrotia.noellay.photopette.helpers.MeasurementTypeHelper;
import com.elrotia.noellay.photopette.model.Wavelength;
import com.elrotia.noellay.photopette.service.BluetoothLeService;
import com.elrotia.noellay.photopette.singletons.BluetoothSession;
import com.elrotia.noellay.photopette.singletons.MeasurementSetting;
import com.elrotia.noellay.photopette.util.Filters;
import com.elrotia.noellay.photopette.util.Utils;
import com.elrotia.noellay.photopette.wrapper.ContextWrapper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AutoZeroActivity extends AppCompatActivity {
    private Button btnAutoZero;
    private Intent gattServiceIntent;


    /**
     * Acts as a state code as well as a buzzer value. 70 starts LED reading, 150 opens the
     * measurement screen, 901 and 902 show a one- or two-button dialog, and 60 presses the
     * dialog's positive button.
     */
    private int buzzerTime = 0;
    private AlertDialog alertDialog;
    /**
     * Warning text from the helper's result, forwarded as the Warning extra; it stays empty until
     * a calculation has run.
     */
    private String warning = "";

    /**
     * Raw ADC readings with the LED on and off, keyed by wavelength, with one entry added per
     * ACTION_SETLED broadcast. A rerun over the same wavelengths overwrites entries by key.
     */
    private final HashMap<Integer, List<Integer>> autoZeroADCOn = new HashMap<>();
    private final HashMap<Integer, List<Integer>> autoZeroADCOff = new HashMap<>();


    /**
     * Current-level arrays from the same broadcasts, keyed by wavelength; this map is passed to
     * MeasurementActivity unchanged.
     */
    private final HashMap<Integer, double[]> autoZeroCurrentLevel = new HashMap<>();

    /**
     * Both maps are replaced by elements 3 and 1 of the helper's response when it succeeds, and
     * they become the Index and ADC extras.
     */
    private HashMap<Integer, List<Integer>> qualifiedAutoZeroIndex = new HashMap<>();
    private HashMap<Integer, List<Double>> calculatedAutoZeroDifference = new HashMap<>();

    /**
     * Recomputed on every setLED call; currentIndex points at the wavelength whose LED was last
     * written.
     */
    private ArrayList<Integer> selectedWavelength = new ArrayList<>();

    /**
     * Only a stage-1 dialog choice resets this to 0, so a retry starts again from the first
     * wavelength.
     */
    private int currentIndex = 0;
    private FirebaseAnalyticsHelper firebaseAnalyticsHelper;


    // Dialog Stuff
    private String dialogTitle;
    /**
     * Kept in fields because the dialog is built only after the 901 or 902 buzzer broadcast
     * arrives, not when the error is found.
     */
    private String dialogMessage;
    private String dialogButton1;
    private String dialogButton2;
    private int dialogStage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_zero);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Keeps the display on while the screen waits on device broadcasts that may take a while.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setTitle(getString(R.string.measurementScreenTitle));

        // The service must be started and the receiver registered before the button works, because
        // every later step of a run arrives as a broadcast.
        startIntentService();
        // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts sent from within the app.
        registerReceiver(mGattUpdateReceiver, Filters.getADCIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        firebaseAnalyticsHelper = new FirebaseAnalyticsHelper(this);
        initializeId();

        catchEvent();
    }


    private void startIntentService() {
        gattServiceIntent = new Intent(this, BluetoothLeService.class);
        startService(gattServiceIntent);
    }


    private void initializeId() {
        btnAutoZero = findViewById(R.id.btnAutozero);
    }


    private void catchEvent() {
        btnAutoZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button stops a second press or a trigger from starting an
                // overlapping run. The LED work waits for the buzzer broadcast that carries state
                // 70.
                btnAutoZero.setEnabled(false);
                buzzerTime = 70;
                BluetoothLeService.setBuzzer(buzzerTime);
            }
        });
    }


    /**
     * Called once per wavelength. While currentIndex is in range, it writes that wavelength's LED
     * characteristic, and the resulting ACTION_SETLED broadcast calls back here with the index
     * advanced. With two wavelengths, indices 0 and 1 each light an LED and index 2 runs the
     * calculation. An empty list goes straight to the calculation.
     */
    private void setLED() {
        MeasurementSetting measurementSetting = MeasurementSetting.getInstance();
        BluetoothSession bluetoothSession = BluetoothSession.getInstance();

        MeasurementTypeHelper measurementTypeHelper = new MeasurementTypeHelper(this);
        selectedWavelength = measurementTypeHelper.getSupportedWavelength(measurementSetting.selectedMeasurementID, 2);

        if (selectedWavelength.size() > 0 && currentIndex < selectedWavelength.size()) {
            for (final Wavelength wavelength : MeasurementTypeHelper.wavelengths) {
                if (selectedWavelength.get(currentIndex).intValue() == wavelength.getWavelength().intValue()) {

                    firebaseAnalyticsHelper.setBundle(getString(R.string.autoZeroCount), getString(R.string.wavelengthData), wavelength.getWavelength().intValue());
                    // Hardware version "4" takes the LED value from Constants.CURRENT_LEVEL for
                    // the selected tip; other versions use the wavelength's own data value.
                    if ("4".equals(bluetoothSession.hwVersion)) {
                        bluetoothSession.mBluetoothLeService.writeCharacteristic(wavelength.getLedCharacteristic(), Constants.CURRENT_LEVEL[measurementSetting.tip], BluetoothGattCharacteristic.FORMAT_UINT32);
                    } else {
                        bluetoothSession.mBluetoothLeService.writeCharacteristic(wavelength.getLedCharacteristic(), wavelength.getData().intValue(), BluetoothGattCharacteristic.FORMAT_UINT32);
                    }
                }
            }
        } else {
            // Element 0 of the response is an array holding the success flag, the error code and
            // the warning text. Elements 1 and 3 hold the differences and the qualified indices.
            AutoZeroHelper autoZeroHelper = new AutoZeroHelper(AutoZeroActivity.this, 0, autoZeroADCOn, autoZeroADCOff, autoZeroCurrentLevel, selectedWavelength);
            ArrayList<Object> autoZeroResponse = autoZeroHelper.getCalculatedAutoZeros();
            Object[] autoZeroInfo = (Object[]) autoZeroResponse.get(0);

            boolean success = (boolean) autoZeroInfo[0];
            int errorCode = (int) autoZeroInfo[1];

            warning = (String) autoZeroInfo[2];

            if (success) {

                calculatedAutoZeroDifference = (HashMap<Integer, List<Double>>) autoZeroResponse.get(1);
                qualifiedAutoZeroIndex = (HashMap<Integer, List<Integer>>) autoZeroResponse.get(3);
                // -1 means no error and no warning, so buzzer 150 leads straight to
                // MeasurementActivity. Any other code goes through the dialog path, even when the
                // calculation succeeded.
                if (errorCode == -1) {
                    buzzerTime = 150;
                    BluetoothLeService.setBuzzer(buzzerTime);
                } else {
                    goToErrorOrWarningDialogBuzzer(errorCode);
                }
            } else {
                goToErrorOrWarningDialogBuzzer(errorCode);
            }

        }
    }


    /**
     * Maps an error code to dialog text. Codes 4 and 5 are warnings with stage 2, which continues
     * to measurement; 0, 1, 2, 6 and 7 are errors with stage 1, which lets the user retry. Code 4
     * is the only one with a second, change-location button.
     */
    private void goToErrorOrWarningDialogBuzzer(int errorCode) {

        switch (errorCode) {
            case 7:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " " + "(A" + errorCode + ") ", getString(R.string.notInsideTheTargetRange), getString(R.string.ok), 1);
                break;
            case 6:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " " + "(A" + errorCode + ") ", getString(R.string.cuveTipAbsenceAlertWarningMessage), getString(R.string.ok), 1);
                break;
            case 5:
                callErrorOrWarningDialogBuzzer(getString(R.string.warning) + " " + "(A" + errorCode + ") ", getString(R.string.limitedAccuracyWarningMessage), getString(R.string.ok), 2);
                break;
            case 4:
                callErrorOrWarningDialogBuzzer(getString(R.string.warning) + " " + "(A" + errorCode + ") ", getString(R.string.ambientLightWarningMessage2), getString(R.string.ok), getString(R.string.changeLocation), 2);
                break;
            case 2:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " " + "(A" + errorCode + ") ", getString(R.string.autoZeroNotPossibleErrorMessage), getString(R.string.ok), 1);
                break;
            case 1:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " " + "(A" + errorCode + ") ", getString(R.string.ambientLightErrorMessage2), getString(R.string.ok), 1);
                break;
            case 0:
                callErrorOrWarningDialogBuzzer(getString(R.string.error) + " " + "(A" + errorCode + ") ", getString(R.string.a0ErrorMessage), getString(R.string.ok), 1);
                break;
        }
    }

    /**
     * Stores the dialog content and sounds buzzer 901; the one-button dialog appears only once
     * that buzzer broadcast comes back.
     */
    private void callErrorOrWarningDialogBuzzer(String tempDialogTitle, String tempDialogMessage, String tempDialogButton1, final int tempDialogStage) {
        dialogTitle = tempDialogTitle;
        dialogMessage = tempDialogMessage;
        dialogStage = tempDialogStage;
        dialogButton1 = tempDialogButton1;
        buzzerTime = 901;
        BluetoothLeService.setBuzzer(buzzerTime);
    }


    /**
     * Two-button variant: stores both labels and sounds buzzer 902, which later leads to
     * showTwoButtonDialog.
     */
    private void callErrorOrWarningDialogBuzzer(String tempDialogTitle, String tempDialogMessage, String tempdialogButton1, String tempdialogButton2, final int tempdialogStage) {
        dialogTitle = tempDialogTitle;
        dialogMessage = tempDialogMessage;
        dialogStage = tempdialogStage;
        dialogButton1 = tempdialogButton1;
        dialogButton2 = tempdialogButton2;
        buzzerTime = 902;
        BluetoothLeService.setBuzzer(buzzerTime);
    }


    /**
     * The dialog cannot be cancelled, so its button is the only way out; the button runs
     * onClickDialog with the stored stage.
     */
    private void shwoOneButtonDialog() {
        alertDialog = new AlertDialog.Builder(AutoZeroActivity.this).create();

        alertDialog.setTitle(dialogTitle);
        alertDialog.setCanceledOnTouchOutside(false);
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


    /**
     * The stages are fixed here rather than read from dialogStage: positive continues as stage 2
     * and negative retries as stage 1.
     */
    private void showTwoButtonDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Continue despite the warning
                        onClickDialog(2);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Change location and retry
                        onClickDialog(1);
                        break;
                }
            }
        };


        AlertDialog.Builder builder = new AlertDialog.Builder(AutoZeroActivity.this);
        builder.setTitle(dialogTitle);
        builder.setMessage(dialogMessage).setPositiveButton(dialogButton1, dialogClickListener)
                .setNegativeButton(dialogButton2, dialogClickListener);

        alertDialog = builder.create();

        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }


    /**
     * Stage 1 rewinds to the first wavelength and re-enables the button for another run. Stage 2
     * sounds buzzer 150, which opens MeasurementActivity with the results already stored.
     */
    private void onClickDialog(int stage) {
        alertDialog.dismiss();
        switch (stage) {
            case 1:
                currentIndex = 0;
                btnAutoZero.setEnabled(true);
                break;
            case 2:
                buzzerTime = 150;
                BluetoothLeService.setBuzzer(buzzerTime);
                break;
        }
    }


    private void goToNextActivity() {
        goToMeasurementActivity();
    }


    private void goToMeasurementActivity() {
        // The HashMaps travel as Serializable extras along with the session temperature. finish
        // ends this screen, and overridePendingTransition(0, 0) after it suppresses the exit
        // animation, just as the flag does for the start.
        Intent measurementActivity = new Intent(getBaseContext(), MeasurementActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        measurementActivity.putExtra("ADC", calculatedAutoZeroDifference);
        measurementActivity.putExtra("Index", qualifiedAutoZeroIndex);
        measurementActivity.putExtra("CurrentLevel", autoZeroCurrentLevel);
        measurementActivity.putExtra("Temperature", BluetoothSession.getInstance().temperature);
        measurementActivity.putExtra("Warning", warning);
        startActivity(measurementActivity);
        finish();

        overridePendingTransition(0, 0);
    }


    private void actionAfterBuzzer() {
        // Case 60 clicks the positive button of the showing dialog, so a trigger while a dialog is
        // open confirms it. Case 70 disables the button again before lighting the first LED.
        switch (buzzerTime) {
            case 60:
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            case 70:
                btnAutoZero.setEnabled(false);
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


    @Override
    protected void onDestroy() {
        // Undoes the receiver registration and the service start made in onCreate.
        unregisterReceiver(mGattUpdateReceiver);
        stopService(gattServiceIntent);

        Utils.clearCache(this);

        super.onDestroy();
    }


    // Set new Locale
    @Override
    protected void attachBaseContext(Context newBase) {
        // The chosen locale is applied to the base context first, and the ViewPump wrapper goes
        // around it.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(newBase, LanguageActivity.newLocale)));
    }


    // Handles trigger, buzzer, LED and disconnect broadcasts from the BLE service
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "com.elrotia.noellay.photopette.ACTION_SETLED":
                    // currentIndex still points at the wavelength whose LED setLED just wrote, so
                    // the readings are stored under that wavelength before the index advances.
                    // setLED then lights the next LED or runs the calculation.
                    autoZeroADCOn.put(selectedWavelength.get(currentIndex), intent.getIntegerArrayListExtra("com.elrotia.noellay.photopette.ACTION_ADC_ON"));
                    autoZeroADCOff.put(selectedWavelength.get(currentIndex), intent.getIntegerArrayListExtra("com.elrotia.noellay.photopette.ACTION_ADC_OFF"));
                    autoZeroCurrentLevel.put(selectedWavelength.get(currentIndex), intent.getDoubleArrayExtra("com.elrotia.noellay.photopette.ACTION_REALTIME_CURRENTLEVEL"));
                    currentIndex++;

                    setLED();
                    break;
                case "com.elrotia.noellay.photopette.ACTION_BUZZER":
                    actionAfterBuzzer();
                    break;
                case "com.elrotia.noellay.photopette.ACTION_TRIGGER":
                    // While a dialog is showing, a trigger sounds buzzer 60 and then clicks the
                    // dialog's positive button. Otherwise the trigger acts as a button press, but
                    // only when the button is enabled, that is, when no run is in progress.
                    if (alertDialog != null && alertDialog.isShowing()) {
                        buzzerTime = 60;
                        BluetoothLeService.setBuzzer(buzzerTime);
                    } else {
                        if (btnAutoZero.isEnabled())
                            btnAutoZero.performClick();
                    }

                    break;
                case "com.elrotia.noellay.photopette.ACTION_GATT_DISCONNECTED":
                    CommonHelper.doACTION_GATT_DISCONNECTED();
                    Utils.okAlertDialogWithFinishShow(AutoZeroActivity.this, "", context.getString(R.string.bleConnectionError), AutoZeroActivity.this);
                    break;
            }
        }
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow closes this screen without finishing auto-zero.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
