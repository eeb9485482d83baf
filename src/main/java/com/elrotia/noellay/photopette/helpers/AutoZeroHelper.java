/*
 * Derives auto-zero baselines for each selected wavelength from on/off ADC readings taken at
 * several current levels. getCalculatedAutoZeros drives the work, visiting wavelengths in
 * selectedWavelength order. For each one, chooseQualifiedAutoZeros runs the AlgorithmHelper filter
 * chain and appends one status code to errorIds. For usable data it also stores the qualified
 * differences, their current levels and the slope in finalM. checkErrorOrWarning then reads
 * errorIds in step with selectedWavelength to decide whether to stop or to build warning text.
 * Only if it allows does calculateNewAutoZeros extrapolate a value for every reading index.
 */
package com.elrotia.noellay.photopette.helpers;

import android.content.Context;

import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.constants.Constants;
import com.elrotia.noellay.photopette.singletons.MeasurementSetting;
import com.elrotia.noellay.photopette.util.Logs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AutoZeroHelper {

    // On and Off values from ADC and current levels per wavelength
    private HashMap<Integer, List<Integer>> autoZeroADCOn = new HashMap<>();
    private HashMap<Integer, List<Integer>> autoZeroADCOff = new HashMap<>();
    /**
     * Current level per reading, indexed like the on and off lists of the same wavelength.
     */
    private HashMap<Integer, double[]> autoZeroCurrentLevel = new HashMap<>();
    /**
     * Slope of on/off difference against current level, keyed by wavelength; filled only for
     * wavelengths whose code is -1, 4 or 5.
     */
    private final HashMap<Integer, Double> finalM = new HashMap<>();
    private final HashMap<Integer, List<Integer>> qualifiedAutoZeroDifference = new HashMap<>();
    private final HashMap<Integer, List<Double>> qualifiedAutoZeroCurrentLevel = new HashMap<>();
    private final HashMap<Integer, List<Double>> calculatedAutoZeroDifference = new HashMap<>();
    /**
     * Qualified reading indexes per wavelength in ascending order, matching position by position
     * the lists in qualifiedAutoZeroDifference and qualifiedAutoZeroCurrentLevel.
     */
    private HashMap<Integer, List<Integer>> qualifiedAutoZeroIndex = new HashMap<>();
    private ArrayList<Integer> selectedWavelength = new ArrayList<>();
    private final Context context;
    private final int activityID;

    public static int counter = -1;
    /**
     * One status code per processed wavelength, appended in selectedWavelength order: -1 usable, 0
     * no on/off difference, 1 all on values too high, 2 no light, 4 or 5 a single qualifying
     * reading. Nothing clears this list, errorWavelength or tipCheck.
     */
    private final ArrayList<Integer> errorIds = new ArrayList<>();
    /**
     * Wavelength text for codes 4 and 5, stored at slot code - 4; the warning arrays below use the
     * same slots.
     */
    private final String[] errorWavelength = {"", ""};
    // Warning messages in different type for different parts
        private final int[] errorWarningNormal = {R.string.a4Warning, R.string.a5Warning};
    private final int[] errorWarningAir1 = {R.string.o4Warning, R.string.o5Warning};
    private final int[] errorWarningRef = {R.string.p4Warning, R.string.p5Warning};
    private final int[] errorWarningAir2 = {R.string.q4Warning, R.string.q5Warning};
    /**
     * Set once any wavelength's slope exceeds the tip's SLOPE_MIN.
     */
    private boolean tipCheck = false;

    /**
     * Stores the caller's maps and list as given, without copying; each selected wavelength must
     * have an entry in all three reading maps.
     */
    public AutoZeroHelper(Context context, int activityID, HashMap<Integer, List<Integer>> autoZeroADCOn, HashMap<Integer, List<Integer>> autoZeroADCOff, HashMap<Integer, double[]> autoZeroCurrentLevel, ArrayList<Integer> selectedWavelength) {
        this.context = context;
        this.activityID = activityID;
        this.autoZeroADCOn = autoZeroADCOn;
        this.autoZeroADCOff = autoZeroADCOff;
        this.autoZeroCurrentLevel = autoZeroCurrentLevel;
        this.selectedWavelength = selectedWavelength;
    }

    
    public ArrayList<Object> getCalculatedAutoZeros() {
        ArrayList<Object> processResults = new ArrayList<>();
        Logs.showInfoLog("selectedWavelength", selectedWavelength);
        for (Integer wavelength : selectedWavelength) {
            Logs.showInfoLog("Nyo AZ On", autoZeroADCOn.get(wavelength));
            Logs.showInfoLog("Nyo AZ Off", autoZeroADCOff.get(wavelength));
            Logs.showInfoLog("Nyo AZ CL", autoZeroCurrentLevel.get(wavelength));
            chooseQualifiedAutoZeros(autoZeroADCOn.get(wavelength), autoZeroADCOff.get(wavelength), autoZeroCurrentLevel.get(wavelength), wavelength);
        }
        Object[] errorWarningValue = checkErrorOrWarning();
        processResults.add(errorWarningValue);
        // Element 0 of the status array is the go-ahead flag. On false the result holds only the
        // status; otherwise it also holds the calculated auto-zeros, slopes and qualified indexes,
        // in that order.
        if ((Boolean) errorWarningValue[0]) {
            calculateNewAutoZeros();
            processResults.add(calculatedAutoZeroDifference);
            processResults.add(finalM);
            processResults.add(qualifiedAutoZeroIndex);
        }
        return processResults;
    }

    private Boolean isInTargetRange() {
        int[] minimums = {900, 2400, 4400, 6400, 11000};
        int[] maximums = {2600, 4600, 6600, 7900, 12000000};
        for (Integer wavelength : selectedWavelength) {
            for (int i = 0; i < calculatedAutoZeroDifference.get(wavelength).size(); i++) {
                if ((calculatedAutoZeroDifference.get(wavelength).get(i) < minimums[i]) || (calculatedAutoZeroDifference.get(wavelength).get(i) > maximums[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    private void chooseQualifiedAutoZeros(List<Integer> adcOn, List<Integer> adcOff, double[] currentLevel, int wavelength) {
        Logs.showInfoLog("Timo AutoZero On", adcOn);
        Logs.showInfoLog("Timo AutoZero Off", adcOff);
        Logs.showInfoLog("Timo AutoZero Cl", currentLevel);
        // An empty on list, off list or current-level array skips qualification and records code
        // 2.
        if (!((adcOn.size() == 0) || (adcOff.size() == 0) || (currentLevel.length == 0))) {


            Object[] values = getQualifiedAutoZeroADCIndexes(adcOn, adcOff, currentLevel);
            int code = ((Integer) values[0]);
            errorIds.add(code);

            // Codes -1, 4 and 5 all store the qualified indexes, their data and the slope; 4 and 5
            // are told apart later only to pick the warning text.
            switch (code) {
                case -1:
                    qualifiedAutoZeroIndex.put(wavelength, (List<Integer>) values[1]);
                    addQualifiedData(adcOn, adcOff, currentLevel, wavelength, qualifiedAutoZeroIndex.get(wavelength));
                    continueProcess(wavelength);
                    break;
                case 0:
                    // No difference between the on and off values.
                case 1:
                    // All on values are too high.
                case 2:
                    // No light detected.
                    // do nothing
                    break;
                case 4:
                    qualifiedAutoZeroIndex.put(wavelength, (List<Integer>) values[1]);
                    addQualifiedData(adcOn, adcOff, currentLevel, wavelength, qualifiedAutoZeroIndex.get(wavelength));
                    continueProcess(wavelength);
                    break;
                case 5:
                    qualifiedAutoZeroIndex.put(wavelength, (List<Integer>) values[1]);
                    addQualifiedData(adcOn, adcOff, currentLevel, wavelength, qualifiedAutoZeroIndex.get(wavelength));
                    continueProcess(wavelength);
                    break;
            }
        } else {
            Logs.showInfoLog("Error", "Data not included.");
            // No readings: recorded as no light detected, so errorIds keeps one code a wavelength.
            errorIds.add(2);
        }
    }

    /**
     * Returns {code, payload}, where the payload is the qualified index list for codes -1, 4 and 5
     * and 0 otherwise. Filters run in order: below ON_MAX, positive on/off difference, above
     * ON_MIN, then difference above DIFFERENCE_MIN.
     */
    private Object[] getQualifiedAutoZeroADCIndexes(List<Integer> adcOn, List<Integer> adcOff, double[] currentLevel) {
        List<Integer> ok_OnMax_Indexes = AlgorithmHelper.getOnMaxCount(adcOn);
        if (ok_OnMax_Indexes.size() == 0) {
            // All on values are too high.
            return new Object[]{1, 0};
        }
        List<Integer> ok_DiffZero_Indexes = AlgorithmHelper.getDiffCountWithZero(adcOn, adcOff, ok_OnMax_Indexes);
        if (ok_DiffZero_Indexes.size() == 0) {
            // There is no difference between the on and off values.
            return new Object[]{0, 0};
        }
        List<Integer> ok_OnMin_Indexes = AlgorithmHelper.getOnMinCount(adcOn, ok_DiffZero_Indexes);
        if (ok_OnMin_Indexes.size() == 0) {
            // Only the first current level decides between rejection and fallback; a value below 2
            // rejects the wavelength with code 2.
            if (currentLevel[0] < 2) {
                // No light detected.
                return new Object[]{2, 0};
            } else {
                // All on values are too low: use the last index below the on maximum.
                ok_OnMin_Indexes = AlgorithmHelper.getOnMaxCount(adcOn);
                // getOnMaxCount is rerun on every reading, so the fallback index need not have
                // passed the positive-difference filter; the earlier non-empty check guarantees at
                // least one index. E.g. indexes [0, 1, 3] below ON_MAX leave [3].
                int lastIndex = ok_OnMin_Indexes.get(ok_OnMin_Indexes.size() - 1);
                ok_OnMin_Indexes.clear();
                ok_OnMin_Indexes.add(lastIndex);
                return new Object[]{-1, ok_OnMin_Indexes};
            }
        }
        List<Integer> ok_DiffMin_Indexes = AlgorithmHelper.getDiffMinCount(adcOn, adcOff, ok_OnMin_Indexes);
        if (ok_DiffMin_Indexes.size() == 0) {
            // Same rule as above: a first current level under 2 means no light.
            if (currentLevel[0] < 2) {
                // No light detected.
                return new Object[]{2, 0};
            } else {
                // On/off differences are too small: use the last index below the on maximum.
                ok_DiffMin_Indexes = AlgorithmHelper.getOnMaxCount(adcOn);
                // Unlike the ON_MIN fallback, this one falls through to return code -1 with the
                // single last index.
                int lastIndex = ok_DiffMin_Indexes.get(ok_DiffMin_Indexes.size() - 1);
                ok_DiffMin_Indexes.clear();
                ok_DiffMin_Indexes.add(lastIndex);
            }
        } else if (ok_DiffMin_Indexes.size() == 1) {
            if (AlgorithmHelper.isOffMaxQualify(adcOff, ok_DiffMin_Indexes)) {
                return new Object[]{5, ok_DiffMin_Indexes};
            } else {
                return new Object[]{4, ok_DiffMin_Indexes};
            }
        }
        return new Object[]{-1, ok_DiffMin_Indexes};

    }

    private void addQualifiedData(List<Integer> adcOn, List<Integer> adcOff, double[] currentLevel, int wavelength, List<Integer> indexes) {
        List<Integer> diffArray = new ArrayList<>();
        List<Double> currentLevelArray = new ArrayList<>();
        for (int i = 0; i < indexes.size(); i++) {
            // Differences are built in the order of indexes, which keeps the stored lists aligned
            // with qualifiedAutoZeroIndex.
            diffArray.add(adcOn.get(indexes.get(i)) - adcOff.get(indexes.get(i)));
            currentLevelArray.add(currentLevel[indexes.get(i)]);
        }
        qualifiedAutoZeroDifference.put(wavelength, diffArray);
        qualifiedAutoZeroCurrentLevel.put(wavelength, currentLevelArray);
    }

    private void continueProcess(int wavelength) {
        // Both lists must already be stored by addQualifiedData for this wavelength.
        double calculatedFinalM = AlgorithmHelper.calculateFinalM(qualifiedAutoZeroDifference.get(wavelength), qualifiedAutoZeroCurrentLevel.get(wavelength));
        finalM.put(wavelength, calculatedFinalM);
    }

    private Object[] checkErrorOrWarning() {
        Object[] errorCodes;
        Boolean updateStatus = false;
        int errorCode = -1;
        // errorIds is read by position, relying on one code appended per selected wavelength in
        // the same order.
        for (int i = 0; i < selectedWavelength.size(); i++) {
            if (errorIds.get(i) != -1)
                switch (errorIds.get(i)) {
                    // Codes 0, 1 and 2 end the check at once with a false flag, which also stops
                    // before finalM is read for a wavelength that has no slope.
                    case 0:
                        return new Object[]{updateStatus, 0, ""};
                    case 1:
                        return new Object[]{updateStatus, 1, ""};
                    case 2:
                        return new Object[]{updateStatus, 2, ""};
                    default:
                        // Codes 4 and 5 keep going. The latest such code becomes the returned
                        // code, and the wavelength joins its slot; e.g. two code-4 wavelengths 405
                        // and 450 give "405 nm, 450 nm".
                        errorCode = errorIds.get(i);
                        if (errorWavelength[errorIds.get(i) - 4].equals("")) {
                            errorWavelength[errorIds.get(i) - 4] = errorWavelength[errorIds.get(i) - 4] + String.valueOf(selectedWavelength.get(i)) + " nm";

                        } else {
                            errorWavelength[errorIds.get(i) - 4] = errorWavelength[errorIds.get(i) - 4] + ", " + String.valueOf(selectedWavelength.get(i)) + " nm";
                        }
                        break;
                }
            // Checked for every wavelength reached, including those with code -1.
            if (finalM.get(selectedWavelength.get(i)) > Constants.SLOPE_MIN[MeasurementSetting.getInstance().tip])
                tipCheck = true;
        }
        String errorWarning = "";
        for (int i = 0; i < errorWavelength.length; i++) {
            if (!errorWavelength[i].equals("")) {
                // activityID 0 to 3 picks the warning set, and any other value leaves the text
                // empty; each entry reads like "405 nm: " plus the warning, then a newline.
                switch (activityID) {
                    case 0:
                        errorWarning = errorWarning + errorWavelength[i] + ": " + context.getString(errorWarningNormal[i]) + "\n";
                        break;
                    case 1:
                        errorWarning = errorWarning + errorWavelength[i] + ": " + context.getString(errorWarningAir1[i]) + "\n";
                        break;
                    case 2:
                        errorWarning = errorWarning + errorWavelength[i] + ": " + context.getString(errorWarningRef[i]) + "\n";
                        break;
                    case 3:
                        errorWarning = errorWarning + errorWavelength[i] + ": " + context.getString(errorWarningAir2[i]) + "\n";
                        break;
                }
            }
        }
        // If no slope exceeded SLOPE_MIN, the result is code 6 with a false flag. Otherwise the
        // flag is true and the code is -1 unless a 4 or 5 was seen.
        if (!tipCheck) {
            errorCodes = new Object[]{updateStatus, 6, ""};
        } else {
            updateStatus = true;
            errorCodes = new Object[]{updateStatus, errorCode, errorWarning};
        }
        return errorCodes;
    }

    private void calculateNewAutoZeros() {
        for (Integer wavelength : selectedWavelength) {
            List<Double> calculatedSingleAutoZero = new ArrayList<>();
            // Each reading index i gets the mean over qualified points j of diff_j + m * (cl_i -
            // cl_j), the mean qualified difference moved along the slope to cl_i. E.g. diffs
            // [1000, 2000] at levels [1, 2] with m 1000 give 4000 at level 4.
            for (int i = 0; i < autoZeroADCOn.get(wavelength).size(); i++) {
                double sum = 0;
                for (int j = 0; j < qualifiedAutoZeroDifference.get(wavelength).size(); j++) {
                    sum += qualifiedAutoZeroDifference.get(wavelength).get(j) + finalM.get(wavelength) * (autoZeroCurrentLevel.get(wavelength)[i] - qualifiedAutoZeroCurrentLevel.get(wavelength).get(j));
                }
                sum /= qualifiedAutoZeroDifference.get(wavelength).size();
                calculatedSingleAutoZero.add(sum);
            }
            Logs.showInfoLog("AutoZero CalADC1", calculatedSingleAutoZero);

            //replace valid adc with difference
            for (int i = 0; i < qualifiedAutoZeroIndex.get(wavelength).size(); i++) {
                // Position i of qualifiedAutoZeroIndex pairs with position i of
                // qualifiedAutoZeroDifference, so measured values overwrite the extrapolated ones
                // at exactly the qualified indexes.
                calculatedSingleAutoZero.set(qualifiedAutoZeroIndex.get(wavelength).get(i), Double.valueOf(qualifiedAutoZeroDifference.get(wavelength).get(i)));
            }
            Logs.showInfoLog("Timo AutoZero CalADC2", calculatedSingleAutoZero);
            calculatedAutoZeroDifference.put(wavelength, calculatedSingleAutoZero);
        }
    }

}
