/*
 * Shared static helpers for the measurement screens. They read and write the MeasurementSetting
 * and BluetoothSession singletons, derive timing from the supported wavelengths of the selected
 * measurement type, format concentration text, open photo and note dialog fragments, share image
 * files through a chooser, and map calibration type codes to counts. The timing methods form a
 * chain: calculateMinTimeInterval gives a base value in seconds, and checkForTriple and
 * updateForTripleMeasurement scale it to milliseconds and write it into
 * MeasurementSetting.timeInterval. doACTION_GATT_DISCONNECTED resets the shared singleton state
 * and empties the static lists of MeasurementTypeHelper, so readers afterwards see only the
 * placeholders.
 */
package com.elrotia.noellay.photopette.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.controller.dialog_fragment.EditNoteDialogFragment;
import com.elrotia.noellay.photopette.controller.dialog_fragment.PhotoDialogFragment;
import com.elrotia.noellay.photopette.singletons.BluetoothSession;
import com.elrotia.noellay.photopette.singletons.MeasurementSetting;
import com.elrotia.noellay.photopette.util.Utils;

import java.util.ArrayList;

public class CommonHelper {


    //return false only for versions 1.0.0 to 1.0.12
    public static final boolean isOTAQualify(String version){
        // Splits on literal dots; for example "1.0.12" gives 1, 0 and 12 and returns false, while
        // "1.0.13" or "2.0.1" return true. When the first two parts are 1 and 0, a third, numeric
        // part must exist, or the index or parseInt throws.
        String[] temp = version.split("\\.");

        if(temp[0].equals("1") && temp[1].equals("0") && Integer.parseInt(temp[2]) < 13){
            return false;
        }

        return true;
    }
    public static final void doACTION_GATT_DISCONNECTED(){
        BluetoothSession.getInstance().mConnected = false;
        BluetoothSession.getInstance().chargingState = 0;
        BluetoothSession.getInstance().currentDeviceID = 0;
        BluetoothSession.getInstance().isCalibrated = false;
        // The stored position may lie past the end of deviceList, so the device entry is only
        // flagged when the index is in range.
        if(BluetoothSession.getInstance().currentConnectedPosition < BluetoothSession.getInstance().deviceList.size()) {
            BluetoothSession.getInstance().deviceList.get(BluetoothSession.getInstance().currentConnectedPosition).setConnected(false);
        }
        // The connected name and the selections fall back to the placeholder text, the dataset ID
        // to -1 and the dilution factor to 1.0.
        MeasurementSetting.getInstance().connectedDeviceName = "...";


        MeasurementSetting.getInstance().selectedMeasurementType = "...";
        MeasurementSetting.getInstance().selectedDataset = "...";
        MeasurementSetting.getInstance().selectedDatasetID = -1L;
        MeasurementSetting.getInstance().selectedMeasurementID = 0;
        MeasurementSetting.getInstance().dillutionFactor=1.0;
        // The static lists in MeasurementTypeHelper are emptied, so nothing from the last device
        // stays in them.
        MeasurementTypeHelper.wavelengths.clear();
        MeasurementTypeHelper.measurementTypes.clear();
        MeasurementTypeHelper.methodTypes.clear();
    }


    //check if it is New device or not by looking at the serial number
    public static final int isNewDevice(String serialNo){

        // Returns 1 only when the serial is three capitals, a dash and four digits, starts with P,
        // has C, B or V second, and its digits are neither 1 nor 13. For example "PCA-0042" gives
        // 1, while "PCA-0013" and "PXA-0042" give 0. The regex is tested first, so the charAt and
        // parseInt calls only see a well-formed string.
        return serialNo.matches("\\p{Upper}{3}-\\d{4}") && serialNo.charAt(0) == 'P' && (serialNo.charAt(1) == 'C' || serialNo.charAt(1) == 'B' || serialNo.charAt(1) == 'V') && Integer.parseInt(serialNo.substring(serialNo.length()-4))!=1 && Integer.parseInt(serialNo.substring(serialNo.length()-4))!=13?1:0;
    }

    //calculate the minimum time interval in seconds
    public static final int calculateMinTimeInterval(Context context, Boolean isAutoMeasurement) {
        MeasurementTypeHelper measurementTypeHelper = new MeasurementTypeHelper(context);
        Integer measurementTypeID = MeasurementSetting.getInstance().selectedMeasurementID;
        ArrayList<Integer> supportedWavelength = measurementTypeHelper.getSupportedWavelength(measurementTypeID,2);

        int interval = 0;
            // Auto mode needs one more than the wavelength count, except that one and two
            // wavelengths both give 2; manual mode uses the count itself. For example, three
            // wavelengths give 4 in auto mode and 3 in manual mode.
            interval = isAutoMeasurement ? (supportedWavelength.size() != 2 ? supportedWavelength.size() + 1 : 2) : (supportedWavelength.size() != 1 ? supportedWavelength.size() : 1);


        // An automatic photo adds one more, so auto mode with three wavelengths and autoPhotoFlag
        // set returns 5.
        interval = MeasurementSetting.getInstance().autoPhotoFlag ? interval + 1 : interval;

        return interval;
    }

    /**
     * Passes unless auto measurement is on and timeInterval is under three times the minimum in
     * milliseconds. With a minimum of 2 the interval must be at least 6000; a shorter one shows
     * the alert and returns false.
     */
    public static final boolean checkForTriple(Context context){
        if(MeasurementSetting.getInstance().autoMeasurementFlag) {
            if ((MeasurementSetting.getInstance().timeInterval <  calculateMinTimeInterval(context,true)*3000)) {
                //show alert
                Utils.okAlertDialogShow(context, "", context.getString(R.string.notEnoughTimeForTriple));
                return false;
            }
        }
        return true;
    }

    /**
     * Sets MeasurementSetting.timeInterval for the chosen mode, and returns false only when an
     * automatic triple measurement gets too short an interval.
     */
    public static final boolean updateForTripleMeasurement(Context context, Boolean isTriple, int customTimeInterval, Boolean isAir){
        // The non-short-circuit & unboxes both operands, so neither Boolean may be null.
        if(isTriple & !isAir){
            // The custom value is stored before the check, so on a false return it stays in
            // MeasurementSetting.
            MeasurementSetting.getInstance().timeInterval = customTimeInterval;
            //checking min interval
            if(MeasurementSetting.getInstance().autoMeasurementFlag) {
                if (MeasurementSetting.getInstance().timeInterval <  calculateMinTimeInterval(context,true)*3000) {
                    //show alert
                    Utils.okAlertDialogShow(context, "", context.getString(R.string.notEnoughTimeForTriple));
                    return false;
                }
            }

            // A manual triple measurement ignores the custom value and ends up at three times the
            // manual minimum, for example 9000 for three wavelengths without auto photo.
            if(!MeasurementSetting.getInstance().autoMeasurementFlag && MeasurementSetting.getInstance().timeInterval != calculateMinTimeInterval(context,false)*3000){
                MeasurementSetting.getInstance().timeInterval = calculateMinTimeInterval(context,false)*3000;
            }
        }
        else if(MeasurementSetting.getInstance().autoMeasurementFlag && !isAir){
            MeasurementSetting.getInstance().timeInterval = customTimeInterval;
        }
        else{
            // Air measurements and manual single measurements use the plain minimum in
            // milliseconds. For example, a manual measurement with one wavelength gives 1000.
            MeasurementSetting.getInstance().timeInterval = calculateMinTimeInterval(context,MeasurementSetting.getInstance().autoMeasurementFlag)*1000;
        }
        return true;
    }


    public static final PhotoDialogFragment setUpPhoto(AppCompatActivity activity, String photoFilePath){
        Bundle args = new Bundle();
        args.putString("photo", photoFilePath);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        PhotoDialogFragment newPhotoDialogFragment = new PhotoDialogFragment();
        newPhotoDialogFragment.setArguments(args);
        // The dialog fragment is added as an ordinary fragment over the activity's root content
        // view and put on the back stack, so Back removes it. commit is asynchronous, so the
        // fragment is not yet attached when it is returned.
        fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).add(android.R.id.content, newPhotoDialogFragment).addToBackStack(null).commit();
        return newPhotoDialogFragment;
    }


    public static final EditNoteDialogFragment setUpNote(AppCompatActivity activity, String note){
        Bundle args = new Bundle();
        args.putString("note", note);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        EditNoteDialogFragment newEditNoteDialogFragment = new EditNoteDialogFragment();
        newEditNoteDialogFragment.setArguments(args);
        // Works like setUpPhoto, with the note text passed under the "note" key instead of the
        // photo path.
        fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).add(android.R.id.content, newEditNoteDialogFragment).addToBackStack(null).commit();
        return newEditNoteDialogFragment;
    }



    public static final SpannableStringBuilder getConcentration(Double C, String unit){
        // A null value and a NaN value both come out as the text NaN, without a unit.
        if(C==null){
            return new SpannableStringBuilder("NaN");
        }

        if(!C.isNaN()){
            if(C >= 10000) {
                int power = Utils.getTenPower(C);
                SpannableStringBuilder sb1 = new SpannableStringBuilder("10" + power);

                // Both spans cover only the exponent digits, which start at index 2 after the
                // "10"; for an exponent of 4 that is the range 2 to 3.
                sb1.setSpan(new SuperscriptSpan(), 2, Integer.toString(power).length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb1.setSpan(new RelativeSizeSpan(0.75f), 2, Integer.toString(power).length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The mantissa is the value divided by ten to the exponent. If getTenPower gives 4
                // for 25000, the text is the mantissa 2.5 formatted by showNDecimalPlace, then " x
                // 10" with a raised 4, then the unit.
                double powerValue = C / Math.pow(10, power);
                SpannableStringBuilder sb2 = new SpannableStringBuilder(Utils.showNDecimalPlace(powerValue));
                SpannableStringBuilder sb3 = new SpannableStringBuilder(" x ");
                SpannableStringBuilder unit1 = new SpannableStringBuilder(" " + unit);

                return sb2.append(sb3).append(sb1).append(unit1);
            }else{
                // Values below 10000, negatives included, are printed in plain form followed by
                // the unit.
                return new SpannableStringBuilder(Utils.showNDecimalPlace(C) + " " + unit);
            }
        }else{
            return new SpannableStringBuilder(""+C);
        }
    }

    public static final void sendData(Activity activity, ArrayList<Uri> uris){
        // Builds the share intent through Utils.getIntent with a subject, an HTML body, the file
        // URIs and an image MIME type.
        Intent send = Utils.getIntent("Graph from Photopette mobile app", "Hi,<br>Attached file contains a graph of measurement results.", uris, "image/*");

        try {
            // The chooser lets the user pick the target app; when no activity can take it, a short
            // toast is shown instead.
            activity.startActivity(Intent.createChooser(send, "Send Graph to"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "Fail to send", Toast.LENGTH_SHORT).show();
            return;
        }
    }

    /**
     * Calibration type 0 needs 2 data points and type 1 needs 3; every other value, unknown ones
     * included, needs 1.
     */
    public static final int getNumberofDataPointForCalibrationType(int calibrationType){
        switch (calibrationType){
            case 0:
                return 2;
            case 1:
                return 3;
            default:
                return 1;
        }
    }


    /**
     * Types 2 to 5 use two wavelengths and type 6 uses three; any other value uses one.
     */
    public static final int getNumberofWavelengthForCalibrationType(int calibrationType){
        switch (calibrationType){
            case 2:
            case 3:
            case 4:
            case 5:
                return 2;
            case 6:
                return 3;
            default:
                return 1;
        }
    }
}
