/*
 * Judges one round of readings per selected wavelength and turns them into a pass/fail verdict
 * plus the usable reading indexes. getCalculatedMeasurement runs chooseQualifiedMeasurement for
 * each wavelength in order. That method asks getQualifiedMeasurementADCIndexes for an error code
 * and an index list, then records them in errorIds and qualifiedIndexes. checkErrorOrWarning later
 * reads both fields to build the verdict. These fields and tipCheck are never reset, so each
 * instance serves one call to getCalculatedMeasurement; a second call would append another round
 * of codes and break the position match between errorIds and the wavelength list.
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

public class MeasurementHelper {

    private final Context context;
    private final int activityID;

    /**
     * Keyed by wavelength. The constructor replaces these with the caller's own maps, so any
     * change made to the lists here is seen by the caller.
     */
    private HashMap<Integer, List<Integer>> measurementADCOn = new HashMap<>();
    private HashMap<Integer, List<Integer>> measurementADCOff = new HashMap<>();
    private HashMap<Integer, double[]> measurementCurrentLevel = new HashMap<>();

    /**
     * Filled by chooseQualifiedMeasurement with the final index list for a wavelength that passed.
     * A wavelength that failed gets null, and one with empty readings gets no entry at all.
     */
    private final HashMap<Integer, List<Integer>> qualifiedIndexes = new HashMap<>();
    private HashMap<Integer, List<Integer>> qualifiedAutoZeroIndex = new HashMap<>();
    /**
     * Holds one code per selected wavelength, in the same order as selectedWavelengthArrayList: -1
     * for pass, 1 to 3 for failure. checkTipOnOffAndWarningText relies on this position match.
     */
    private final ArrayList<Integer> errorIds = new ArrayList<>();

    private ArrayList<Integer> selectedWavelengthArrayList = new ArrayList<>();

    /**
     * Has one slot per failure code 1 to 3, at index code minus one. Each slot collects the
     * wavelengths that failed with that code as readable text.
     */
    private final String[] errorWavelength = {"", "", ""};
    /**
     * Indexed like errorWavelength. The message loop is bounded by errorWavelength's three slots,
     * so the fourth entry is not reached there.
     */
    private final int[] errorWarningNormalMeasurement = {R.string.m1Error, R.string.m2Error, R.string.m3Error, R.string.m4Warning};
    private final int[] errorWarningAccurateMeasurement = {R.string.r1Error, R.string.r2Error, R.string.r3Error, R.string.r4Warning};

    /**
     * Selects the table row in chooseQualifiedMeasurement when the auto-zero counter is not -1, so
     * it must then be between 0 and 11.
     */
    private int count;
    /**
     * Becomes true once any wavelength either failed or gave a slope above the tip minimum. It
     * stays false only if every wavelength passed with a slope at or below that minimum.
     */
    private boolean tipCheck = false;

    public MeasurementHelper(Context context, int activityID, HashMap<Integer, List<Integer>> measurementADCOn, HashMap<Integer, List<Integer>> measurementADCOff,
                             HashMap<Integer, double[]> measurementCurrentLevel, ArrayList<Integer> selectedWavelengthArrayList,
                             HashMap<Integer, List<Integer>> qualifiedAutoZeroIndex, int count) {
        this.context = context;
        this.activityID = activityID;
        this.measurementADCOn = measurementADCOn;
        this.measurementADCOff = measurementADCOff;
        this.measurementCurrentLevel = measurementCurrentLevel;
        this.selectedWavelengthArrayList = selectedWavelengthArrayList;
        this.qualifiedAutoZeroIndex = qualifiedAutoZeroIndex;
        this.count = count;
    }

    /**
     * Returns a two-item list: first the Object[] verdict from checkErrorOrWarning, then the
     * qualifiedIndexes field itself.
     */
    public ArrayList<Object> getCalculatedMeasurement() {

        ArrayList<Object> standardIndexingCalculation = new ArrayList<>();

        for (int selectedWavelength : selectedWavelengthArrayList) {
            // Assumes every selected wavelength has an entry in all three maps. A missing entry
            // arrives as null and fails on the size or length check below.
            chooseQualifiedMeasurement(measurementADCOn.get(selectedWavelength), measurementADCOff.get(selectedWavelength), measurementCurrentLevel.get(selectedWavelength), selectedWavelength);
        }

        // The verdict is built only after the loop because it reads the codes for all wavelengths.
        Object[] check = checkErrorOrWarning();
        standardIndexingCalculation.add(check);
        standardIndexingCalculation.add(qualifiedIndexes);

        return standardIndexingCalculation;
    }

    private void chooseQualifiedMeasurement(List<Integer> onADC, List<Integer> offADC, double[] closedCurrent, int selectedWavelength) {

        // When the shared AutoZeroHelper counter is not -1, the caller's on and off lists are
        // emptied and refilled from row count of the tables below, five values each. closedCurrent
        // is left as passed.
        if (AutoZeroHelper.counter != -1) {
            final int[][] arrADC_ON = {
                    {1000, 2000, 3000, 4000, 5000},       //0 - Ideal
                    {40, 57, 100, 120, 150},       //1 - Spec out 1
                    {10, 15, 21, 51, 60},       //2 - Spec out 2
                    {1, 10, 20, 30, 40},       //3 - Spec out 3
                    {6000, 7000, 8000, 8000, 8000},        //4 - Out of range 1
                    {7000, 8000, 8000, 8000, 8000},        //5 - Out of range 2
                    {10, 20, 30, 8000, 8000},           //6 - Bad curve
                    {2000, 5000, 7000, 15000, 25000},    //7 - Ideal + 3rd grey blob
                    {1000, 3500, 55000, 7000, 13000},    //8 - 3 peaks
                    {1000, 3500, 55000, 7000, 13000},    //9 - 3 peaks
                    {100, 100, 100, 100, 100},    //10 - Tip On
                    {0, 0, 0, 0, 0}         //11 - Tip off #2
            };

            final int[][] arrADC_OFF = {
                    {0, 0, 0, 0, 0},       //0 - Ideal
                    {100, 90, 80, 85, 90},       //1 - Spec out 1
                    {0, 0, 0, 0, 0},       //2 - Spec out 2
                    {0, 0, 0, 0, 0},       //3 - Spec out 3
                    {5500, 5500, 5500, 5500, 5500},        //4 - Out of range 1
                    {5500, 5500, 5500, 5500, 5500},        //5 - Out of range 2
                    {0, 0, 0, 0, 0},           //6 - Bad curve
                    {100, 100, 100, 100, 100},    //7 - Ideal + 3rd grey blob
                    {100, 100, 100, 100, 100},    //8 - 3 peaks
                    {100, 100, 100, 100, 100},    //9 - 3 peaks
                    {100, 100, 100, 100, 100},    //10 - Tip On
                    {100, 100, 100, 100, 100}         //11 - Tip off #2
            };

            onADC.clear();
            offADC.clear();

            for (int i = 0; i < 5; i++) {
                onADC.add(arrADC_ON[count][i]);
                offADC.add(arrADC_OFF[count][i]);

            }
        }

        Logs.showInfoLog("Nyo M On", onADC);
        Logs.showInfoLog("Nyo M Off", offADC);
        Logs.showInfoLog("Nyo M Cl", closedCurrent);

        // check the ADC points
        if (onADC.size() == 0 || offADC.size() == 0 || closedCurrent.length == 0) {
            Logs.showInfoLog("Error", "Data not included.");
            // No readings: recorded as no usable signal, so errorIds keeps one code a wavelength.
            errorIds.add(3);
        } else {
            // The auto-zero index list for this wavelength is passed on unchecked, so it may be
            // null if the map lacks that wavelength.
            Object[] getQualifiedMeasurementADCIndexesResult = getQualifiedMeasurementADCIndexes(onADC, offADC, closedCurrent, qualifiedAutoZeroIndex.get(selectedWavelength));
            int errorId = (int) getQualifiedMeasurementADCIndexesResult[0];
            errorIds.add(errorId);
            // On failure the second array item is 0, not a list, so it is cast only on -1. The
            // null stored for a failed wavelength later makes the tip check set tipCheck.
            if (errorId != -1) {
                qualifiedIndexes.put(selectedWavelength, null);
            } else {
                qualifiedIndexes.put(selectedWavelength, (List<Integer>) getQualifiedMeasurementADCIndexesResult[1]);
            }
        }
    }

    private Object[] checkErrorOrWarning() {
        // A single passing wavelength is enough to take the tip-check path. Otherwise the lowest
        // failure code present wins; for example, codes [3, 2, 3] give 2. The verdict layout is
        // {any passed, code, message}.
        if (errorIds.contains(-1)) {
            return checkTipOnOffAndWarningText();
        } else {
            if (errorIds.contains(1)) {
                return new Object[]{false, 1, ""};
            } else if (errorIds.contains(2)) {
                return new Object[]{false, 2, ""};
            } else {
                return new Object[]{false, 3, ""};
            }
        }
    }

    private Object[] checkTipOnOffAndWarningText() {

        // Index i walks selectedWavelengthArrayList and errorIds together. This works because
        // chooseQualifiedMeasurement added exactly one code per wavelength.
        for (int i = 0; i < selectedWavelengthArrayList.size(); i++) {
            ArrayList<Integer> calculateOnOffDiff = new ArrayList<>();
            ArrayList<Double> closedCurrent = new ArrayList<>();

            if (qualifiedIndexes.get(selectedWavelengthArrayList.get(i)) != null) {
                List<Integer> selectedQualifiedIndexes = qualifiedIndexes.get(selectedWavelengthArrayList.get(i));

                for (int j = 0; j < selectedQualifiedIndexes.size(); j++) {
                    // Pairs the on-minus-off count with the closed current at the same qualified
                    // index, giving the two series the slope is computed from.
                    int tempOnOffDiff = measurementADCOn.get(selectedWavelengthArrayList.get(i)).get(selectedQualifiedIndexes.get(j)) -
                            measurementADCOff.get(selectedWavelengthArrayList.get(i)).get(selectedQualifiedIndexes.get(j));
                    calculateOnOffDiff.add(tempOnOffDiff);
                    closedCurrent.add(measurementCurrentLevel.get(selectedWavelengthArrayList.get(i))[selectedQualifiedIndexes.get(j)]);
                }

                double finalM = AlgorithmHelper.calculateFinalM(calculateOnOffDiff, closedCurrent);
                if (finalM > Constants.SLOPE_MIN[MeasurementSetting.getInstance().tip]) {      //check slope for initial tip check
                    tipCheck = true;
                }
            } else {
                tipCheck = true;
            }

            if (errorIds.get(i) != -1) {
                // Example: if 405 and 450 both fail with code 2, errorWavelength[1] becomes "405
                // nm", then "405 nm, 450 nm".
                if (errorWavelength[errorIds.get(i) - 1].equals(""))
                    errorWavelength[errorIds.get(i) - 1] = errorWavelength[errorIds.get(i) - 1] + String.valueOf(selectedWavelengthArrayList.get(i)) + " nm";
                else
                    errorWavelength[errorIds.get(i) - 1] = errorWavelength[errorIds.get(i) - 1] + ", " + String.valueOf(selectedWavelengthArrayList.get(i)) + " nm";
            }
        }

        String errorString = "";
        for (int i = 0; i < errorWavelength.length; i++) {
            if (!errorWavelength[i].equals("")) {
                // The message set is chosen by activityID: 0 uses the normal texts and 1 the
                // accurate ones. Any other value leaves the string empty.
                if (activityID == 0) {
                    errorString = errorString + errorWavelength[i] + ": " + context.getString(errorWarningNormalMeasurement[i]) + "\n";
                } else if (activityID == 1) {
                    errorString = errorString + errorWavelength[i] + ": " + context.getString(errorWarningAccurateMeasurement[i]) + "\n";
                }
            }
        }

        // Code 4 is returned only when no wavelength set tipCheck, and -1 otherwise; either way,
        // failed wavelengths are still listed in the text.
        if (!tipCheck) {
            return new Object[]{true, 4, errorString};
        } else {
            return new Object[]{true, -1, errorString};
        }
    }

    // return: -1 for pass; 1 for autozero out of spec; 2 for all points close to high light blocked ADC; 3 for all points close to tip on;
    private Object[] getQualifiedMeasurementADCIndexes(List<Integer> onADC, List<Integer> offADC, double[] closedCurrent, List<Integer> autoZeroQualifiedIndexes) {
        // Returns failure codes early, checked in the order 1, 2, 3. Only closedCurrent[0] is
        // read, so the array must be non-empty, which the caller checks before calling.
        List<Integer> onADCMaxCountList = AlgorithmHelper.getOnMaxCount(onADC);

        if (onADCMaxCountList.size() == 0) {
            return new Object[]{1, 0};
        }

        List<Integer> onADCMinCountList = AlgorithmHelper.getOnMinCount(onADC, onADCMaxCountList);
        List<Integer> diffADCCountList_m;

        // get the diff min counts
        if (onADCMinCountList.size() == 0) {
            // check whether all points close to high light blocked ADC level
            if (closedCurrent[0] < 2.0) {
                return new Object[]{2, 0};
            }

            diffADCCountList_m = AlgorithmHelper.getDiffCountWithZero(onADC, offADC, AlgorithmHelper.getOnMaxCount(onADC));

            // check whether all points close to tip on
            if (diffADCCountList_m.size() == 0) {
                return new Object[]{3, 0};
            } else {
                // The fallback list is cut down to its last index before the final selection.
                int tempDiffADCCount = diffADCCountList_m.get(diffADCCountList_m.size() - 1);
                diffADCCountList_m.clear();
                diffADCCountList_m.add(tempDiffADCCount);
            }
        } else {
            diffADCCountList_m = AlgorithmHelper.getDiffMinCount(onADC, offADC, onADCMinCountList);

            // get the diff max and min counts, there is need to get the qualified data
            if (diffADCCountList_m.size() == 0) {
                // check whether all points close to high light blocked ADC level
                if (closedCurrent[0] < 2.0) {
                    return new Object[]{2, 0};
                }

                // Applies the same fallback as the branch above when the minimum-count step finds
                // nothing.
                diffADCCountList_m = AlgorithmHelper.getDiffCountWithZero(onADC, offADC, AlgorithmHelper.getOnMaxCount(onADC));

                // check whether all points close to tip on
                if (diffADCCountList_m.size() == 0) {
                    return new Object[]{3, 0};
                } else {
                    int tempDiffADCCount = diffADCCountList_m.get(diffADCCountList_m.size() - 1);
                    diffADCCountList_m.clear();
                    diffADCCountList_m.add(tempDiffADCCount);
                }
            } else {
                Logs.showInfoLog("getQualifiedMeasurementADCIndexes", "Not Zero");
            }
        }

        Logs.showInfoLog("Timo A-QI",autoZeroQualifiedIndexes);
        Logs.showInfoLog("Timo M-QI",diffADCCountList_m);
        Logs.showInfoLog("QualifiedIndexes-M",diffADCCountList_m);
        // The -1 pass code is returned with whatever getFinalQualifiedIndexes gives back, with no
        // check that the list is non-empty.
        ArrayList<Integer> finalIndexes = AlgorithmHelper.getFinalQualifiedIndexes(diffADCCountList_m, autoZeroQualifiedIndexes);
        Logs.showInfoLog("Timo Final M-QI",finalIndexes);

        return new Object[]{-1, finalIndexes};
    }
}
