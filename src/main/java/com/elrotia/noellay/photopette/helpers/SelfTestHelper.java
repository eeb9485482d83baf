/*
 * Checks auto-zero self-test readings for each wavelength and collects a pass flag, a readable
 * result log and a list of failures. handlePerformanceTest123 is called once per run with a run
 * marker and applies checks 1 to 3, plus the count check that feeds the test-5 lists. It also
 * appends one result block per wavelength. handlePerformanceTest4 then compares the calculated
 * lists of two runs, builds the failure summary and returns all three outputs. All state lives on
 * the instance and only accumulates, so a fresh helper is needed for each self-test.
 */
package com.elrotia.noellay.photopette.helpers;

import com.elrotia.noellay.photopette.model.Wavelength;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelfTestHelper {

    /**
     * Each of these maps goes from wavelength to the indexes that failed a check. The ForFirst
     * maps fill when firstORSecondTime is 1, and the ForSecond maps fill for any other value.
     */
    private final HashMap<Integer, List<Integer>> performanceTest1HashMapForFirst = new HashMap<>();
    private final HashMap<Integer, List<Integer>> performanceTest2HashMapForFirst = new HashMap<>();
    private final HashMap<Integer, List<Integer>> performanceTest3HashMapForFirst = new HashMap<>();
    private final HashMap<Integer, List<Integer>> performanceTest1HashMapForSecond = new HashMap<>();
    private final HashMap<Integer, List<Integer>> performanceTest2HashMapForSecond = new HashMap<>();
    private final HashMap<Integer, List<Integer>> performanceTest3HashMapForSecond = new HashMap<>();
    private final HashMap<Integer, List<Integer>> performanceTest4HashMap = new HashMap<>();
    /**
     * Wavelengths whose calculated list had fewer than two in-range values, kept apart by run.
     */
    private final List<Integer> performanceTest5List = new ArrayList<>();
    private final List<Integer> performanceTest5ListForSecond = new ArrayList<>();
    private int firstORSecondTime = 0;
    /**
     * Starts true and is only ever set to false, so one failing index anywhere fails the whole
     * self-test.
     */
    private boolean performanceTest = true;
    private String measurementResult = "";
    private String measurementError = "";

    /**
     * Inclusive bounds for the first calculated value only.
     */
    int[] firstOnRange = new int[]{500, 3500};
    /**
     * Inclusive bounds that every off reading must fall within.
     */
    int[] offMin = new int[]{0, 600};
    /**
     * Inclusive bounds for calculated values after the first, used only for counting.
     */
    int[] TwoOnRange = new int[]{500, 7800};


    public void handlePerformanceTest123
    (HashMap<Integer, List<Double>> calculatedAutoZeroADC,
     HashMap<Integer, List<Integer>> autoZeroADCOn,
     HashMap<Integer, List<Integer>> autoZeroADCOff,
     HashMap<Integer, double[]> autoZeroCurrentLevel,
     HashMap<Integer, Double> finalM, int firstORSecondTime) {

        // Stored so the log helpers and the stage 1 count check know which run's maps and lists to
        // fill.
        this.firstORSecondTime = firstORSecondTime;

        for (Wavelength w : MeasurementTypeHelper.wavelengths) {
            // Every map must hold an entry for each wavelength, because a missing one yields null
            // and the stage method throws on it.
            checkPerformanceTestStage1(w.getWavelength(), calculatedAutoZeroADC.get(w.getWavelength()));
            checkPerformanceTestStage2(w.getWavelength(), autoZeroADCOff.get(w.getWavelength()));
            checkPerformanceTestStage3(w.getWavelength(), autoZeroCurrentLevel.get(w.getWavelength()));
            addMeasurementResult(w, calculatedAutoZeroADC, autoZeroADCOn, autoZeroADCOff, autoZeroCurrentLevel,
                    finalM);
        }
    }

    public Object[] handlePerformanceTest4(HashMap<Integer, List<Double>> calculatedAutoZeroADC1,
                                           HashMap<Integer, List<Double>> calculatedAutoZeroADC2) {

        for (Wavelength w : MeasurementTypeHelper.wavelengths) {
            checkPerformanceTestStage4(w.getWavelength(),
                    calculatedAutoZeroADC1.get(w.getWavelength()), calculatedAutoZeroADC2.get(w.getWavelength()));
        }

        // The summary covers every run recorded so far, so both calls to handlePerformanceTest123
        // must come before this.
        measurementError = addMeasurementError();

        // The order is pass flag, result log, failure summary, and callers unpack it by position.
        return new Object[]{performanceTest, measurementResult, measurementError};
    }

    private void checkPerformanceTestStage1(int wavelength, List<Double> ADCDiff) {

        int count = 0;

        // If the first value is out of range, index 0 is logged and count stays 0, so the count
        // check below also records the wavelength. An empty list throws here.
        if (ADCDiff.get(0) < firstOnRange[0] || ADCDiff.get(0) > firstOnRange[1]) {
            count = 0;
            performanceTest = false;
            addPerformanceTest1DataForLogFile(wavelength, 0);
        } else {
            count = 1;
            // Each later value in TwoOnRange adds one to count, and each strict drop from the
            // previous value logs index d. For example, [1000, 900, 8000] logs index 1 for the
            // drop to 900 and ends with count 2, so it passes the count check. [1000, 9000] ends
            // with count 1 and fails it.
            for (int d = 1; d < ADCDiff.size(); d++) {
                if (ADCDiff.get(d) >= TwoOnRange[0] && ADCDiff.get(d) <= TwoOnRange[1]) {
                    count = count + 1;
                }

                if (ADCDiff.get(d - 1) > ADCDiff.get(d)) {
                    performanceTest = false;
                    addPerformanceTest1DataForLogFile(wavelength, d);
                }

            }
        }

        if (count < 2) {
            performanceTest = false;
            if (firstORSecondTime == 1)
                performanceTest5List.add(wavelength);
            else
                performanceTest5ListForSecond.add(wavelength);
        }

    }

    private void checkPerformanceTestStage2(int wavelength, List<Integer> ADCoff) {
        // Each out-of-range index is logged separately, so one wavelength can record several
        // failures.
        for (int d = 0; d < ADCoff.size(); d++) {
            if (ADCoff.get(d) < offMin[0] || ADCoff.get(d) > offMin[1]) {
                performanceTest = false;
                addPerformanceTest2DataForLogFile(wavelength, d);
            }
        }
    }

    private void checkPerformanceTestStage3(int wavelength, double[] CurrentLevels) {
        // Levels must never fall. For a drop between positions d and d+1, the lower index d is
        // logged. Arrays of length 0 or 1 pass without any comparison.
        for (int d = 0; d < CurrentLevels.length - 1; d++) {
            if (CurrentLevels[d] > CurrentLevels[d + 1]) {
                performanceTest = false;
                addPerformanceTest3DataForLogFile(wavelength, d);
            }
        }
    }

    /**
     * Only a drop from run 1 to run 2 can fail, since a negative diff is never above the limits.
     * The loop runs over run 2's length, so run 1 must be at least as long and have an index 1.
     */
    private void checkPerformanceTestStage4(int wavelength, List<Double> ADCon1, List<Double> ADCon2) {
        for (int d = 0; d < ADCon2.size(); d++) {

            // The difference is scaled by run 1's value at index 1 for every position. For
            // example, with run1[1] = 2000, run1[0] = 1000 and run2[0] = 850, diff is (1000 − 850)
            // / 2000 = 0.075. That is above 0.06, so index 0 fails.
            double diff = (ADCon1.get(d) - ADCon2.get(d)) / ADCon1.get(1);
            // Indexes 0 to 2 get the tighter 0.06 limit, and later ones get 0.1.
            if (d < 3) {
                if (diff > 0.06) {
                    performanceTest = false;
                    addPerformanceTest4DataForLogFile(wavelength, d);
                }
            } else {
                if (diff > 0.1) {
                    performanceTest = false;
                    addPerformanceTest4DataForLogFile(wavelength, d);
                }
            }
        }
    }

    private void addMeasurementResult(Wavelength w,
                                      HashMap<Integer, List<Double>> calculatedAutoZeroADC,
                                      HashMap<Integer, List<Integer>> autoZeroADCOn,
                                      HashMap<Integer, List<Integer>> autoZeroADCOff,
                                      HashMap<Integer, double[]> autoZeroCurrentLevel,
                                      HashMap<Integer, Double> finalM) {
        // The data value is written in base 16, so 255 appears as "ff". The current-level array
        // needs at least five entries, or this throws.
        measurementResult = measurementResult + "\nWavelength - " + w.getWavelength() + "\n" +
                Integer.toString(w.getData().intValue(), 16) + "\n" +
                autoZeroADCOn.get(w.getWavelength()) + "\n" +
                autoZeroADCOff.get(w.getWavelength()) + "\n" +
                autoZeroCurrentLevel.get(w.getWavelength())[0] + ", " +
                autoZeroCurrentLevel.get(w.getWavelength())[1] + ", " +
                autoZeroCurrentLevel.get(w.getWavelength())[2] + ", " +
                autoZeroCurrentLevel.get(w.getWavelength())[3] + ", " +
                autoZeroCurrentLevel.get(w.getWavelength())[4] + ", \n" +
                calculatedAutoZeroADC.get(w.getWavelength()) + "\n" +
                finalM.get(w.getWavelength()) + "\n";
    }

    /**
     * The section headers are always written, even with no failures. Wavelengths come out in
     * HashMap iteration order, which need not match measurement order.
     */
    private String addMeasurementError() {
        String error = "\n\nPerformance test 1 failed cases:- \n";
        for (int i : performanceTest1HashMapForFirst.keySet()) {
            error = error + i + "nm, 1st : " + performanceTest1HashMapForFirst.get(i) + "\n";
        }
        for (int i : performanceTest1HashMapForSecond.keySet()) {
            error = error + i + "nm, 2nd : " + performanceTest1HashMapForSecond.get(i) + "\n";
        }
        error = error + "\nPerformance test 2 failed cases:- \n";
        for (int i : performanceTest2HashMapForFirst.keySet()) {
            error = error + i + "nm, 1st : " + performanceTest2HashMapForFirst.get(i) + "\n";
        }
        for (int i : performanceTest2HashMapForSecond.keySet()) {
            error = error + i + "nm, 2nd : " + performanceTest2HashMapForSecond.get(i) + "\n";
        }
        error = error + "\nPerformance test 3 failed cases:- \n";
        for (int i : performanceTest3HashMapForFirst.keySet()) {
            error = error + i + "nm, 1st : " + performanceTest3HashMapForFirst.get(i) + "\n";
        }
        for (int i : performanceTest3HashMapForSecond.keySet()) {
            error = error + i + "nm, 2nd : " + performanceTest3HashMapForSecond.get(i) + "\n";
        }
        error = error + "\nPerformance test 4 failed cases:- \n";
        for (int i : performanceTest4HashMap.keySet()) {
            error = error + i + "nm : " + performanceTest4HashMap.get(i) + "\n";
        }

        error = error + "\nPerformance test 5 failed cases:- \n";
        // Both test-5 lists are printed as they stand, first run then second.
        error = error + performanceTest5List + " " + performanceTest5ListForSecond + "\n";

        return error;
    }

    /**
     * The first failure for a wavelength creates its list, and later failures append to it.
     * Indexes are kept in the order the checks hit them.
     */
    private void addPerformanceTest1DataForLogFile(int wavelength, int i) {
        if (firstORSecondTime == 1) {
            if (performanceTest1HashMapForFirst.containsKey(wavelength)) {
                performanceTest1HashMapForFirst.get(wavelength).add(i);
            } else {
                ArrayList<Integer> indexes = new ArrayList<>();
                indexes.add(i);
                performanceTest1HashMapForFirst.put(wavelength, indexes);
            }
        } else {
            if (performanceTest1HashMapForSecond.containsKey(wavelength)) {
                performanceTest1HashMapForSecond.get(wavelength).add(i);
            } else {
                ArrayList<Integer> indexes = new ArrayList<>();
                indexes.add(i);
                performanceTest1HashMapForSecond.put(wavelength, indexes);
            }
        }
    }

    private void addPerformanceTest2DataForLogFile(int wavelength, int i) {
        if (firstORSecondTime == 1) {
            if (performanceTest2HashMapForFirst.containsKey(wavelength)) {
                performanceTest2HashMapForFirst.get(wavelength).add(i);
            } else {
                ArrayList<Integer> indexes = new ArrayList<>();
                indexes.add(i);
                performanceTest2HashMapForFirst.put(wavelength, indexes);
            }
        } else {
            if (performanceTest2HashMapForSecond.containsKey(wavelength)) {
                performanceTest2HashMapForSecond.get(wavelength).add(i);
            } else {
                ArrayList<Integer> indexes = new ArrayList<>();
                indexes.add(i);
                performanceTest2HashMapForSecond.put(wavelength, indexes);
            }
        }
    }

    private void addPerformanceTest3DataForLogFile(int wavelength, int i) {
        if (firstORSecondTime == 1) {
            if (performanceTest3HashMapForFirst.containsKey(wavelength)) {
                performanceTest3HashMapForFirst.get(wavelength).add(i);
            } else {
                ArrayList<Integer> indexes = new ArrayList<>();
                indexes.add(i);
                performanceTest3HashMapForFirst.put(wavelength, indexes);
            }
        } else {
            if (performanceTest3HashMapForSecond.containsKey(wavelength)) {
                performanceTest3HashMapForSecond.get(wavelength).add(i);
            } else {
                ArrayList<Integer> indexes = new ArrayList<>();
                indexes.add(i);
                performanceTest3HashMapForSecond.put(wavelength, indexes);
            }
        }
    }

    /**
     * Test 4 compares two runs at once, so it has a single map with no first/second split.
     */
    private void addPerformanceTest4DataForLogFile(int wavelength, int i) {
        if (performanceTest4HashMap.containsKey(wavelength)) {
            performanceTest4HashMap.get(wavelength).add(i);
        } else {
            ArrayList<Integer> indexes = new ArrayList<>();
            indexes.add(i);
            performanceTest4HashMap.put(wavelength, indexes);
        }
    }
}
