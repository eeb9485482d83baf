/*
 * Builds the measurement settings screen and starts a measurement from it, reading and writing
 * shared state in the BluetoothSession and MeasurementSetting singletons. onCreateView runs
 * initializeId, designLayout, catchEvent and callBasicPermissions in that order, because each step
 * needs the views and values that the one before it set up. Tapping a start control only asks
 * BluetoothLeService to sound the buzzer. The measurement itself starts when an ACTION_BUZZER
 * broadcast reaches updateReceiver, which calls doMeasurement; that validates the inputs, stores
 * them in MeasurementSetting, and opens either the enhanced or the normal measurement activity.
 * The receiver is registered in onResume and unregistered in onPause, so broadcasts are handled
 * only while the fragment is resumed.
 */
package com.elrotia.noellay.photopette.controller.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.controller.activity.CalibrationMethodActivity;
import com.elrotia.noellay.photopette.controller.activity.basic_measurement.AutoZeroActivity;
import com.elrotia.noellay.photopette.controller.activity.enhanced_measurement.AirCalibrationActivity;
import com.elrotia.noellay.photopette.controller.activity.measurement_setting.BleDeviceSelectionActivity;
import com.elrotia.noellay.photopette.controller.activity.measurement_setting.DatasetSelectionActivity;
import com.elrotia.noellay.photopette.controller.activity.measurement_setting.MeasurementTypeSelectionActivity;
import com.elrotia.noellay.photopette.helpers.AutoZeroHelper;
import com.elrotia.noellay.photopette.helpers.CommonHelper;
import com.elrotia.noellay.photopette.service.BluetoothLeService;
import com.elrotia.noellay.photopette.singletons.BluetoothSession;
import com.elrotia.noellay.photopette.singletons.MeasurementSetting;
import com.elrotia.noellay.photopette.util.Filters;
import com.elrotia.noellay.photopette.util.Logs;
import com.elrotia.noellay.photopette.util.Utils;
import com.elrotia.noellay.photopette.viewpager.CustomViewPager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class MeasurementSettingFragment extends Fragment {
    /**
     * Request code for the location and storage request made from
     * callUserNeedtoAllowPermissionDialog. onRequestPermissionsResult matches on it and reads four
     * results, in the order they were requested.
     */
    private static final int MAIN_ACTIVITY_PERMISSION_REQUEST_ALL = 101;
    /**
     * Request code for the camera and storage request made in checkCameraPermission. Its result
     * branch reads three grant results.
     */
    private static final int CAMERA_REQUEST = 202;

    /**
     * Set once the layout is inflated in onCreateView; every findViewById in initializeId goes
     * through it, so those lookups only work after inflation.
     */
    private View rootView;

    public MeasurementSettingFragment() {
    }

    /**
     * Each *Child row holds a picker panel that opens and closes when its parent row is tapped,
     * and each *Line row is the separator toggled along with it.
     */
    private TableRow tableRow_dataset, tableRow_device, tableRow_measurementtype, tableRow_noOfReading,
            tableRow_timeInterval, tableRow_alertMe, tableRowTurbidity,tableRowStartMeasurement,tableRow_noOfReadingChild,tableRow_noOfReadingChildLine,
            tableRow_timeIntervalChild, tableRow_timeIntervalChildLine, tableRow_enhancedAccuracy, tableRowCuveTip, tableRowCuveTipSelection,tableRowBackgroundCorrectionLine, tableRowBackgroundCorrection;

    private Switch switch_autoPhoto, switch_autoMeasurement, switch_alertme, switch_enhancedAccuracy, switch_debugMode, switch_bg_correction;

    private NumberPicker hrPicker, minPicker, secPicker, firstDigitPicker, secondDigitPicker, thirdDigitPicker;

    private TextView tvNoOfReading, tvTimeInterval, tvDataset, tvDevice, tvMeasurementType, tvBatteryLevel, tvCalibrationStatus, tvCuveTip;
    private LinearLayout llBatteryLevel, llStartCalibration, llStartMeasurement;
    private ImageButton ibSpeech;

    private EditText edFactor;
    private RadioButton rdbPlastic, rdbMetal;


    /**
     * Last values chosen on the pickers. They start at 0 and change only through the picker
     * listeners; updatePickerValue copies them back into the pickers when the view is built.
     */
    private Integer hour = 0,
            min = 0,
            sec = 0,
            firstDigit = 0,
            secondDigit = 0,
            thirdDigit = 0;

    /**
     * Set to 70 just before each buzzer request and passed to BluetoothLeService.setBuzzer.
     */
    private int buzzerTime = 0;
    /**
     * Flipped by ibSpeech, whose hovered state mirrors it, and passed to the enhanced-mode
     * activity as the "isSpeechOn" extra.
     */
    private boolean isSpeechOn = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_measurement_setting, container, false);
        getActivity().setTitle(getString(R.string.measurementScreenTitle));
        // The flag is added to the host activity's window and is not cleared anywhere in this
        // fragment.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // designLayout and catchEvent use the view fields, so initializeId has to run first;
        // designLayout also has to set the picker ranges before updatePickerValue sets their
        // values.
        initializeId();
        designLayout();
        catchEvent();
        // Runs every time the view is created; the dialog appears only when at least one
        // permission is still missing.
        callBasicPermissions();

        return rootView;
    }

    /**
     * The fields' types must match the view types in fragment_measurement_setting, or the lookups throw
     * ClassCastException on inflate.
     */
    private void initializeId() {
        tableRow_dataset = rootView.findViewById(R.id.tableRowDatasets);
        tableRow_device = rootView.findViewById(R.id.tableRowDevice);
        tableRow_measurementtype = rootView.findViewById(R.id.tableRowMeasurementType);
        tableRow_noOfReading = rootView.findViewById(R.id.tableRowNoOfReading);
        tableRow_noOfReadingChild = rootView.findViewById(R.id.tableRowNoOfReading_Child);
        tableRow_noOfReadingChildLine = rootView.findViewById(R.id.tableRowNoOfReading_Child_line);
        tableRow_timeInterval = rootView.findViewById(R.id.tableRowTimeInterval);
        tableRow_timeIntervalChild = rootView.findViewById(R.id.tableRowTimeInterval_Child);
        tableRow_timeIntervalChildLine = rootView.findViewById(R.id.tableRowTimeInterval_Child_line);
        tableRow_alertMe = rootView.findViewById(R.id.tableRowAlert);
        tableRow_enhancedAccuracy = rootView.findViewById(R.id.tableRowEnhancedAccuracy);
        tableRowTurbidity = rootView.findViewById(R.id.tableRowTurbidity);
        tableRowStartMeasurement = rootView.findViewById(R.id.tableRowStartMeasurement);
        tableRowBackgroundCorrection = rootView.findViewById(R.id.tableRowBackgroundCorrection);
        tableRowBackgroundCorrectionLine = rootView.findViewById(R.id.tableRowBackgroundCorrectionLine);
        tableRowCuveTip = rootView.findViewById(R.id.tableRowCuveTip);
        tableRowCuveTipSelection = rootView.findViewById(R.id.tableRowCuveTipSelection);

        switch_autoPhoto = rootView.findViewById(R.id.switchAutoPhoto);
        switch_autoMeasurement = rootView.findViewById(R.id.switchAutoMeasurement);
        switch_alertme = rootView.findViewById(R.id.switchAlertMe);
        switch_enhancedAccuracy = rootView.findViewById(R.id.switchEnhancedAccuracy);
        switch_debugMode = rootView.findViewById(R.id.switchDebugMode);
        switch_bg_correction = rootView.findViewById(R.id.switch_bg_correction);

        hrPicker = rootView.findViewById(R.id.hr_number_picker);
        minPicker = rootView.findViewById(R.id.min_number_picker);
        secPicker = rootView.findViewById(R.id.sec_number_picker);
        firstDigitPicker = rootView.findViewById(R.id.firstDigit_picker);
        secondDigitPicker = rootView.findViewById(R.id.secondDigit_picker);
        thirdDigitPicker = rootView.findViewById(R.id.thirdDigit_picker);

        tvNoOfReading = rootView.findViewById(R.id.tvNoOfReading);
        tvTimeInterval = rootView.findViewById(R.id.tvTimeInterval);
        tvDataset = rootView.findViewById(R.id.tvDataset);
        tvDevice = rootView.findViewById(R.id.tvDevice);
        tvMeasurementType = rootView.findViewById(R.id.tvMeasurementType);
        tvBatteryLevel = rootView.findViewById(R.id.tvBatteryLevel);
        tvCalibrationStatus = rootView.findViewById(R.id.tvCalibrationStatus);
        tvCuveTip = rootView.findViewById(R.id.tvCuveTip);

        edFactor = rootView.findViewById(R.id.edFactor);

        llBatteryLevel = rootView.findViewById(R.id.llBatteryLevel);
        llStartCalibration = rootView.findViewById(R.id.llStartCalibration);
        llStartMeasurement = rootView.findViewById(R.id.llStartMeasurement);

        ibSpeech = rootView.findViewById(R.id.ibSpeech);

        rdbMetal = rootView.findViewById(R.id.rdbMetal);
        rdbPlastic = rootView.findViewById(R.id.rdbPlastic);

    }

    /**
     * Sets the picker ranges: hours 0–23, minutes and seconds 0–59, and three 0–9 digit pickers
     * that together give 0–999 readings. Wrapping is turned off, so scrolling stops at each end.
     * It then fills the labels and pickers from the stored fields.
     */
    private void designLayout() {
        hrPicker.setMinValue(0);
        hrPicker.setMaxValue(23);
        hrPicker.setWrapSelectorWheel(false);
        minPicker.setMinValue(0);
        minPicker.setMaxValue(59);
        minPicker.setWrapSelectorWheel(false);
        secPicker.setMinValue(0);
        secPicker.setMaxValue(59);
        secPicker.setWrapSelectorWheel(false);
        //No of reading
        firstDigitPicker.setMinValue(0);
        firstDigitPicker.setMaxValue(9);
        firstDigitPicker.setWrapSelectorWheel(false);
        secondDigitPicker.setMinValue(0);
        secondDigitPicker.setMaxValue(9);
        secondDigitPicker.setWrapSelectorWheel(false);
        thirdDigitPicker.setMinValue(0);
        thirdDigitPicker.setMaxValue(9);
        thirdDigitPicker.setWrapSelectorWheel(false);

        // The hovered state is the on/off indicator for speech and starts on, matching
        // isSpeechOn's default of true.
        ibSpeech.setHovered(true);

        updateTimeInterval();
        updateNoOfReading();
        updatePickerValue();
        updateBatteryLevel();
    }

    private void catchEvent() {
        tableRow_dataset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), DatasetSelectionActivity.class);
                // Launches the dataset selection with an int extra "fromFragment" of 1.
                intent.putExtra("fromFragment", 1);
                startActivity(intent);
            }
        });

        tableRow_device.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), BleDeviceSelectionActivity.class);
                startActivity(intent);
            }
        });

        tableRow_measurementtype.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), MeasurementTypeSelectionActivity.class);
                startActivity(intent);
            }
        });

        tableRowCuveTip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only shows or hides the plastic/metal radio row. The chosen tip is stored in
                // MeasurementSetting only when doMeasurement runs.
                if(tableRowCuveTipSelection.getVisibility() == View.GONE) {
                    tableRowCuveTipSelection.setVisibility(View.VISIBLE);
                } else {
                    tableRowCuveTipSelection.setVisibility(View.GONE);
                }
            }
        });

        // Changes only the label. The stored tip value is taken from rdbPlastic's checked state in
        // doMeasurement.
        rdbPlastic.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                tvCuveTip.setText(getString(R.string.plastic));
            }
        });

        rdbMetal.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                tvCuveTip.setText(getString(R.string.metal));
            }
        });

        // The child picker panel and its separator are always shown or hidden together, based on
        // the child's current visibility.
        tableRow_noOfReading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tableRow_noOfReadingChild.getVisibility() == View.GONE) {
                    tableRow_noOfReadingChild.setVisibility(View.VISIBLE);
                    tableRow_noOfReadingChildLine.setVisibility(View.VISIBLE);
                } else {
                    tableRow_noOfReadingChild.setVisibility(View.GONE);
                    tableRow_noOfReadingChildLine.setVisibility(View.GONE);
                }
            }
        });

        tableRow_timeInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tableRow_timeIntervalChild.getVisibility() == View.GONE) {
                    tableRow_timeIntervalChild.setVisibility(View.VISIBLE);
                    tableRow_timeIntervalChildLine.setVisibility(View.VISIBLE);
                } else {
                    tableRow_timeIntervalChild.setVisibility(View.GONE);
                    tableRow_timeIntervalChildLine.setVisibility(View.GONE);
                }
            }
        });

        // Switching off also hides the child picker panels, and switching on hides the separators,
        // so a re-enabled auto-measurement section starts with both panels collapsed.
        switch_autoMeasurement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tableRow_noOfReading.setVisibility(View.VISIBLE);
                    tableRow_timeInterval.setVisibility(View.VISIBLE);
                    tableRow_alertMe.setVisibility(View.VISIBLE);
                    tableRow_noOfReadingChildLine.setVisibility(View.GONE);
                    tableRow_timeIntervalChildLine.setVisibility(View.GONE);
                } else {
                    tableRow_noOfReading.setVisibility(View.GONE);
                    tableRow_timeInterval.setVisibility(View.GONE);
                    tableRow_alertMe.setVisibility(View.GONE);
                    tableRow_noOfReadingChild.setVisibility(View.GONE);
                    tableRow_timeIntervalChild.setVisibility(View.GONE);
                }
            }
        });

        // Only turning the switch on is handled. Without a camera that has autofocus, an error is
        // shown and the switch is set back off. That re-enters this listener with isChecked false,
        // which does nothing. On Android 6.0 and later, permissions are requested; if they are
        // denied, onRequestPermissionsResult turns the switch off.
        switch_autoPhoto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!checkCameraAutoFocus()) {
                        Utils.okAlertDialogShow(getContext(), getContext().getString(R.string.error), getContext().getString(R.string.autoFocusNotAvailable));
                        switch_autoPhoto.setChecked(false);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            checkCameraPermission();
                        }
                    }
                }
            }

        });

        // Each time listener stores the new value, then redraws tvTimeInterval. Validation later
        // reads hour, min and sec directly from these fields.
        hrPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                hour = newVal;
                updateTimeInterval();
            }
        });

        minPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                min = newVal;
                updateTimeInterval();
            }
        });

        secPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                sec = newVal;
                updateTimeInterval();
            }
        });

        // firstDigit is the ones place, secondDigit the tens and thirdDigit the hundreds, as
        // combined in updateNoOfReading.
        firstDigitPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                firstDigit = newVal;
                updateNoOfReading();
            }
        });

        secondDigitPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                secondDigit = newVal;
                updateNoOfReading();
            }
        });

        thirdDigitPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                thirdDigit = newVal;
                updateNoOfReading();
            }
        });

        ibSpeech.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                isSpeechOn = !isSpeechOn;
                ibSpeech.setHovered(isSpeechOn);
            }
        });

        // Neither start control starts a measurement directly. They only sound the buzzer, and the
        // measurement begins when the ACTION_BUZZER broadcast is handled. When the device is not
        // connected, isBluetoothConnected shows the no-connection dialog instead.
        tableRowStartMeasurement.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isBluetoothConnected()) {
                    buzzerTime = 70;
                    BluetoothLeService.setBuzzer(buzzerTime);
                }
            }
        });

        // Also clicked from code, through performClick, when an ACTION_TRIGGER broadcast arrives
        // while the pager is on position 0.
        llStartMeasurement.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isBluetoothConnected()) {
                    buzzerTime = 70;
                    BluetoothLeService.setBuzzer(buzzerTime);
                }
            }
        });

        // Makes the cursor visible once the field is tapped.
        edFactor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                edFactor.setCursorVisible(true);
            }
        });

        llStartCalibration.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                goToCalibration();
            }
        });
    }

    private void goToCalibration() {
        Intent intent = new Intent(getActivity(), CalibrationMethodActivity.class);
        startActivity(intent);
    }

    /**
     * Called only from updateReceiver when an ACTION_BUZZER broadcast arrives.
     */
    private void actionAfterBuzzer() {
        doMeasurement();
    }

    /**
     * Runs every check in validateForStartMeasurement first. That method also writes the
     * auto-measurement and timing settings. The factor, background correction and tip are stored
     * only after all checks pass, and then one of two activities is opened.
     */
    private void doMeasurement() {
        if (validateForStartMeasurement()) {
            // isFactorEntered has refused text without a digit, so edFactor holds text that
            // Double.parseDouble accepts.
            MeasurementSetting.getInstance().dillutionFactor = Double.parseDouble(edFactor.getText().toString());
            MeasurementSetting.getInstance().isBgCorrectionOn = switch_bg_correction.isChecked();
            // Metal is stored as 1 and plastic as 0. updateUI reads the same mapping back when it
            // sets tvCuveTip.
            MeasurementSetting.getInstance().tip = !rdbPlastic.isChecked() ? 1 : 0;
            // With debug mode on, each started measurement adds one to the static
            // AutoZeroHelper.counter. With it off, the counter is set back to -1.
            if(switch_debugMode.isChecked()) {
                AutoZeroHelper.counter += 1;
            }else {
                AutoZeroHelper.counter = -1;
            }

            // Enhanced mode opens AirCalibrationActivity and passes the speech flag; normal mode
            // opens AutoZeroActivity with no extras.
            if (switch_enhancedAccuracy.isChecked()) {
                goToEnhancedMode();
            } else {
                goToNormalMode();
            }
        }
    }

    private void goToEnhancedMode() {
        Intent intent = new Intent(getActivity(), AirCalibrationActivity.class);
        intent.putExtra("isSpeechOn", isSpeechOn);
        startActivity(intent);
    }

    private void goToNormalMode() {
        Intent intent = new Intent(getActivity(), AutoZeroActivity.class);
        startActivity(intent);
    }

    /**
     * Builds the label from the nonzero parts only. For hour=1, min=0, sec=30 it gives "1" + hr +
     * " 30" + sec. For all zeros it falls back to "0" + sec. For only hour=2 it gives "2" + hr
     * followed by a trailing space.
     */
    private void updateTimeInterval() {
        String timeIntervalString = "";

        if (hour != 0) {
            timeIntervalString = hour + getString(R.string.hr) + " ";
        }

        if (min != 0) {
            timeIntervalString = timeIntervalString + min + getString(R.string.min) + " ";
        }

        if (sec != 0) {
            timeIntervalString = timeIntervalString + sec + getString(R.string.sec);
        } else {
            if (timeIntervalString.equals("")) {
                timeIntervalString = "0" + getString(R.string.sec);
            }
        }
        tvTimeInterval.setText(timeIntervalString);
    }

    private void updateNoOfReading() {
        // For example, thirdDigit=1, secondDigit=2 and firstDigit=5 give 125. The largest possible
        // value is 999.
        Integer noOfReadings = thirdDigit * 100 + secondDigit * 10 + firstDigit;
        // validateForStartMeasurement reads this text back with Integer.parseInt to get the
        // reading count.
        tvNoOfReading.setText(String.format(Utils.getCurrentLocale(getContext()),"%d", noOfReadings));
    }

    /**
     * NumberPicker.setValue keeps a value inside the picker's range, so this runs only after
     * designLayout has set the ranges.
     */
    private void updatePickerValue() {
        firstDigitPicker.setValue(firstDigit);
        secondDigitPicker.setValue(secondDigit);
        thirdDigitPicker.setValue(thirdDigit);
        hrPicker.setValue(hour);
        minPicker.setValue(min);
        secPicker.setValue(sec);
    }

    /**
     * Shows the battery row only while BluetoothSession reports a connection.
     */
    private void updateBatteryLevel() {
        if (BluetoothSession.getInstance().mConnected) {
            llBatteryLevel.setVisibility(View.VISIBLE);
            // a reported level of 357 is shown as 50%
            tvBatteryLevel.setText(getContext().getString(R.string.percentageSignWithData, BluetoothSession.getInstance().batteryLevel == 357 ? "50" : Integer.toString(BluetoothSession.getInstance().batteryLevel)));
        } else {
            llBatteryLevel.setVisibility(View.GONE);
        }
    }

    /**
     * Called from onResume and from the disconnect and battery-level broadcasts. It refreshes the
     * labels from the singletons, then lays out the rows by currentDeviceID. IDs 3001 and 4001 get
     * the calibration layout. Any other ID gets the start-measurement row, and the
     * background-correction rows appear only for 1002.
     */
    private void updateUI() {
        updateBatteryLevel();
        tvDevice.setText(MeasurementSetting.getInstance().connectedDeviceName);
        tvMeasurementType.setText(MeasurementSetting.getInstance().selectedMeasurementType);
        tvDataset.setText(MeasurementSetting.getInstance().selectedDataset);
        // A tip of 0 shows plastic and any other value shows metal. Only the label is set here,
        // not the radio buttons.
        tvCuveTip.setText(getString(MeasurementSetting.getInstance().tip == 0? R.string.plastic : R.string.metal));
        if (BluetoothSession.getInstance().currentDeviceID == 3001 || BluetoothSession.getInstance().currentDeviceID == 4001) {
            updateUIForCalibration();
        } else {
            tableRowTurbidity.setVisibility(View.GONE);
            tableRowStartMeasurement.setVisibility(View.VISIBLE);
            if(BluetoothSession.getInstance().currentDeviceID == 1002) {
                tableRowBackgroundCorrection.setVisibility(View.VISIBLE);
                tableRowBackgroundCorrectionLine.setVisibility(View.VISIBLE);
            } else {
                tableRowBackgroundCorrection.setVisibility(View.GONE);
                tableRowBackgroundCorrectionLine.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Replaces the start-measurement row with the turbidity row and hides background correction.
     * The status text then shows either "not calibrated" or the number of days since the last
     * calibration.
     */
    private void updateUIForCalibration() {
        tableRowTurbidity.setVisibility(View.VISIBLE);
        tableRowStartMeasurement.setVisibility(View.GONE);
        tableRowBackgroundCorrection.setVisibility(View.GONE);
        tableRowBackgroundCorrectionLine.setVisibility(View.GONE);

        if (!BluetoothSession.getInstance().isCalibrated) {
            tvCalibrationStatus.setText(getString(R.string.noCalibrated));
        } else {
            String noOfDays = Long.toString(getNoOfDays());
            tvCalibrationStatus.setText(getString(R.string.lastCalibratedTime, noOfDays));
        }
    }

    /**
     * Returns whole days since BluetoothSession.calibratedDateTime. The current time is formatted
     * and parsed again with the same pattern, so both dates have the same seconds precision.
     * calibratedDateTime has to follow this pattern in the default locale; if parsing fails, the
     * result stays 0. Conversion cuts off the fraction, so 47 hours gives 1 day.
     */
    private long getNoOfDays() {
        SimpleDateFormat myFormat = new SimpleDateFormat("dd MMM yy, hh:mm:ss aa");
        String nowString;
        String calibratedString;
        Date nowDate;
        Date calibratedDate;
        long noOfDays = 0;

        try {
            nowString = myFormat.format(Calendar.getInstance().getTime());
            calibratedString = BluetoothSession.getInstance().calibratedDateTime;

            nowDate = myFormat.parse(nowString);
            calibratedDate = myFormat.parse(calibratedString);
            long diff = nowDate.getTime() - calibratedDate.getTime();

            noOfDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return noOfDays;
    }

    /**
     * The checks use &&, so they run in order and stop at the first failure; only that failure's
     * dialog appears. Only when all pass is the minimum interval computed. For example, with a
     * minimum of 5 and auto mode at 0h 0m 4s, the interval is rejected and the message shows 4. In
     * manual mode, a minimum of 5 is stored as 5000.
     */
    private boolean validateForStartMeasurement() {
        if (isBluetoothConnected() && isBatteryCharging() && isMeasurementTypeSelected() && isTipCompactible() && isFactorEntered()) {
            // Number of reading is only needed when autoMeasurement is on
            int minTimeIntervalInSecond = calculateMinTimeInterval();
            if (switch_autoMeasurement.isChecked()) {
                // Reads the count from the label that updateNoOfReading wrote. A count of 0 is
                // rejected before any setting is stored.
                int noOfReadings = Integer.parseInt(tvNoOfReading.getText().toString());
                if (noOfReadings == 0) {
                    Utils.okAlertDialogShow(getContext(), getString(R.string.error), getString(R.string.noOfReadingsErrorAlertMessage));
                    return false;
                }

                // The minimum applies only when hours and minutes are both zero. Any interval of
                // one minute or more passes, whatever the seconds.
                if (hour == 0 && min == 0 && sec < minTimeIntervalInSecond) {
                    Utils.okAlertDialogShow(getContext(), getString(R.string.error), getString(R.string.errorTimeInterval1) + " " + (minTimeIntervalInSecond - 1) + " " + getString(R.string.errorTimeInterval2));
                    return false;
                }

                MeasurementSetting.getInstance().alertmeWhenDoneFlag = switch_alertme.isChecked();
                MeasurementSetting.getInstance().autoMeasurementFlag = true;
                MeasurementSetting.getInstance().numberOfReadings = noOfReadings;
                MeasurementSetting.getInstance().timeInterval = Utils.convertToMilisec(hour, min, sec);

            } else {
                MeasurementSetting.getInstance().autoMeasurementFlag = false;
                MeasurementSetting.getInstance().timeInterval = minTimeIntervalInSecond * 1000;
            }

            return true;
        }
        return false;
    }

    /**
     * Only a chargingState of 0 lets a measurement start. The ACTION_BATTERY_CHARGING_STATE
     * broadcast updates it, and a missing extra also leaves it at 0.
     */
    private boolean isBatteryCharging() {
        if (BluetoothSession.getInstance().chargingState == 0) {
            return true;
        } else {
            Utils.okAlertDialogShow(getContext(), getContext().getString(R.string.error), getContext().getString(R.string.photopetteIsChargingAlertMessage));
            return false;
        }
    }

    /**
     * Also called by both start controls. When not connected, it shows the no-connection dialog
     * with an empty title.
     */
    private boolean isBluetoothConnected() {
        if (BluetoothSession.getInstance().mConnected) {
            return true;
        } else {
            Utils.okAlertDialogShow(getContext(), "", getString(R.string.noConnectionMessage));
            return false;
        }
    }

    /**
     * "..." is the label text that counts as no type chosen. The label is filled from
     * selectedMeasurementType in updateUI.
     */
    private boolean isMeasurementTypeSelected() {
        if (tvMeasurementType.getText().toString().equals("...")) {
            Utils.okAlertDialogShow(getContext(), "", getString(R.string.selectMeasurementType));
            return false;
        } else {
            return true;
        }
    }

    /**
     * A plastic tip always passes. A metal tip passes only when hwVersion equals "4". equals is
     * called on hwVersion, so it has to be non-null here.
     */
    private boolean isTipCompactible() {
        Logs.showInfoLog("QQ hwVersion", BluetoothSession.getInstance().hwVersion);
        Logs.showInfoLog(" QQ tip", "" + rdbMetal.isChecked());
        if(!BluetoothSession.getInstance().hwVersion.equals("4") && rdbMetal.isChecked()) {
            Utils.okAlertDialogShow(getContext(), "", getString(R.string.tipNotCompactible));
            return false;
        }
        return true;
    }

    private boolean isFactorEntered() {
        // An empty field, or one holding only the decimal point, has no dilution factor to parse.
        if (!edFactor.getText().toString().matches(".*\\d+.*")) {
            Utils.okAlertDialogShow(getContext(), getString(R.string.error), getString(R.string.enterDilutionFactorErrorMessage));
            return false;
        }
        return true;
    }

    /**
     * The auto-photo flag is written to MeasurementSetting first, so it is already stored when
     * CommonHelper.calculateMinTimeInterval runs.
     */
    private int calculateMinTimeInterval() {
        MeasurementSetting.getInstance().autoPhotoFlag = switch_autoPhoto.isChecked();
        return CommonHelper.calculateMinTimeInterval(getContext(), switch_autoMeasurement.isChecked());
    }

    /**
     * Runtime permissions exist only from Android 6.0 on; on older versions this method does
     * nothing. If any one of the four permissions is missing, the dialog appears.
     */
    private void callBasicPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                callUserNeedtoAllowPermissionDialog();
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the user has to press OK. OK requests all four
     * permissions at once, and the answer comes back to onRequestPermissionsResult under
     * MAIN_ACTIVITY_PERMISSION_REQUEST_ALL.
     */
    private void callUserNeedtoAllowPermissionDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(
                getContext()).create();
        alertDialog.setMessage(getString(R.string.permissionAllow));
        alertDialog.setCancelable(false);
        // Setting OK Button
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, MAIN_ACTIVITY_PERMISSION_REQUEST_ALL);
            }
        });

        alertDialog.show();
        // Runs after show() because AlertDialog.getButton returns null until the dialog has been
        // created.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
    }

    /**
     * If any of the three permissions is missing, all three are requested, in the order read
     * storage, camera, write storage, which is the order the result branch reads.
     */
    private void checkCameraPermission() {
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            String[] PERMISSIONS = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

            // The fragment's own requestPermissions, so the result comes back to
            // onRequestPermissionsResult below under CAMERA_REQUEST.
            requestPermissions(PERMISSIONS, CAMERA_REQUEST);
        }
    }

    /**
     * Each grantResults index matches the position of the permission in the array that was
     * requested.
     */
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        switch (permsRequestCode) {
            case MAIN_ACTIVITY_PERMISSION_REQUEST_ALL:
                // All four permissions have to be granted. If any is denied, a "functionality
                // limited" dialog appears, but nothing else in the screen is blocked.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[2] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[3] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    Log.d("Yes", "Coarse location permission granted");
                } else {
                    // Permission Denied
                    Utils.okAlertDialogShow(getContext(), getString(R.string.functionalityLimitedHeader), getString(R.string.functionalityLimitedMessage));
                }
                break;

            case CAMERA_REQUEST:
                // If any of the three is denied, auto-photo is switched back off.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    Logs.showInfoLog("Camera", "Permission Allowed");
                } else {
                    // Permission Denied
                    switch_autoPhoto.setChecked(false);
                }
                break;

            default:
                break;
        }
    }

    // BroadcastReceiver for received Intents of Activities
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        // Handles the actions in Filters.getSettingFragmentIntentFilter, matched by their action
        // strings; other actions are ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            switch (action) {
                case "com.elrotia.noellay.photopette.ACTION_BUZZER":
                    // Starts validation and the measurement that the start controls asked for by
                    // sounding the buzzer.
                    actionAfterBuzzer();
                    break;
                case "com.elrotia.noellay.photopette.ACTION_GATT_DISCONNECTED":
                    CommonHelper.doACTION_GATT_DISCONNECTED();
                    // Runs after CommonHelper's disconnect handling, so the battery row and labels
                    // show the session state left behind.
                    updateUI();
                    break;
                case "com.elrotia.noellay.photopette.ACTION_BATTERY_CHARGING_STATE":
                    // Stores the charging state that isBatteryCharging checks; a missing extra
                    // defaults to 0.
                    BluetoothSession.getInstance().chargingState = intent.getIntExtra("com.elrotia.noellay.photopette.EXTRA_DATA", 0);
                    break;
                case "com.elrotia.noellay.photopette.ACTION_BATTERYLEVEL":
                    // a reported level of 357 is shown as 50%
                    tvBatteryLevel.setText(getContext().getString(R.string.percentageSignWithData, BluetoothSession.getInstance().batteryLevel == 357 ? "50" : Integer.toString(BluetoothSession.getInstance().batteryLevel)));
                    // updateUI then refreshes the rest of the screen, including the battery row's
                    // visibility.
                    updateUI();
                    break;
                case "com.elrotia.noellay.photopette.ACTION_TRIGGER":
                    // Acts only when CustomViewPager.currentPosition is 0; the click then goes
                    // through llStartMeasurement's listener, which sounds the buzzer.
                    if (CustomViewPager.currentPosition == 0) {
                        llStartMeasurement.performClick();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns true only when the device reports both a camera and camera autofocus.
     */
    private boolean checkCameraAutoFocus() {
        PackageManager pm = getActivity().getPackageManager();
        Logs.showInfoLog("Testing", pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) + "");
        Logs.showInfoLog("Testing", pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS) + "");
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }

    @Override
    public void onResume() {
        updateUI();
        super.onResume();
        // Registered with RECEIVER_NOT_EXPORTED so broadcasts from other apps are not delivered.
        // It is paired with unregisterReceiver in onPause, so the receiver is live only while the
        // fragment is resumed.
        getActivity().registerReceiver(updateReceiver, Filters.getSettingFragmentIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        // Unregisters the receiver registered in onResume. Broadcasts sent while the fragment is
        // paused, including ACTION_BUZZER, are not handled here.
        getActivity().unregisterReceiver(updateReceiver);
        super.onPause();
    }
}
