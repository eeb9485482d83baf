/*
 * Static math for the photometer readings. It provides a chain of index filters that keeps ADC
 * samples whose on value, on/off difference and off value meet per-tip limits from Constants, and
 * a least-squares slope of on/off difference against current level. It also converts ADC readings
 * to absorbance and transmittance, and to concentration through a BeanShell equation. Each limit
 * lookup reads the tip index from the MeasurementSetting singleton at call time. The filters take
 * and return index lists into the same reading lists, so each can narrow the output of the one
 * before.
 */
package com.elrotia.noellay.photopette.helpers;

import android.content.Context;

import bsh.EvalError;
import bsh.Interpreter;

import com.elrotia.noellay.photopette.constants.Constants;
import com.elrotia.noellay.photopette.model.MeasurementType;
import com.elrotia.noellay.photopette.model.Wavelength;
import com.elrotia.noellay.photopette.singletons.MeasurementSetting;
import com.elrotia.noellay.photopette.util.Logs;
import com.elrotia.noellay.photopette.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AlgorithmHelper {
    /**
     * Starts the filter chain over every sample index, keeping those whose on value is strictly
     * below the tip's ON_MAX; the result is in ascending index order and may be empty.
     */
    public static final List<Integer> getOnMaxCount(List<Integer> adcOn) {
        List<Integer> selectedIndexes = new ArrayList<>();
        for (int i = 0; i < adcOn.size(); i++) {
            if (adcOn.get(i) < Constants.ON_MAX[MeasurementSetting.getInstance().tip])
                selectedIndexes.add(i);
        }
        return selectedIndexes;
    }

    /**
     * Keeps the given indexes whose on minus off is strictly positive, in the order given; e.g. on
     * [300, 120] and off [100, 150] over indexes [0, 1] give diffs 200 and -30 and keep [0].
     */
    public static final List<Integer> getDiffCountWithZero(List<Integer> adcOn, List<Integer> adcOff, List<Integer> indexes) {
        List<Integer> selectedIndexes = new ArrayList<>();
        for (int i = 0; i < indexes.size(); i++) {
            if (adcOn.get(indexes.get(i)) - adcOff.get(indexes.get(i)) > 0)
                selectedIndexes.add(indexes.get(i));
        }
        return selectedIndexes;
    }

    /*
     * Check for the ADC On Min
     */
    public static final List<Integer> getOnMinCount(List<Integer> adcOn, List<Integer> indexes) {
        List<Integer> selectedIndexes = new ArrayList<>();
        for (int i = 0; i < indexes.size(); i++) {
            // Strictly greater: an on value equal to ON_MIN is dropped.
            if (adcOn.get(indexes.get(i)) > Constants.ON_MIN[MeasurementSetting.getInstance().tip]) {
                selectedIndexes.add(indexes.get(i));
            }
        }
        return selectedIndexes;
    }

    /*
     * Check for ADC On and Off Difference
     */
    public static final List<Integer> getDiffMinCount(List<Integer> adcOn, List<Integer> adcOff, List<Integer> indexes) {
        List<Integer> selectedIndexes = new ArrayList<>();
        for (int i = 0; i < indexes.size(); i++) {
            // Strict as well: a difference equal to DIFFERENCE_MIN is rejected.
            if (adcOn.get(indexes.get(i)) - adcOff.get(indexes.get(i)) > Constants.DIFFERENCE_MIN[MeasurementSetting.getInstance().tip]) {
                selectedIndexes.add(indexes.get(i));
            }
        }
        return selectedIndexes;
    }

    /*
     * Check that no ADC Off value exceeds the maximum
     */
    public static final boolean isOffMaxQualify(List<Integer> adcOff, List<Integer> indexes) {
        Logs.showInfoLog("Nyo Off", adcOff);
        // An empty index list passes because the loop never runs; the first off value above
        // OFF_MAX ends the check with false.
        for (int i = 0; i < indexes.size(); i++) {
            if (adcOff.get(indexes.get(i)) > Constants.OFF_MAX[MeasurementSetting.getInstance().tip])
                return false;
        }
        return true;
    }

    /**
     * Intersects the two index lists in absorbanceIndexes order; when nothing is shared, the
     * absorbanceIndexes list object itself is returned instead of the empty result.
     */
    public static final ArrayList<Integer> getFinalQualifiedIndexes(List<Integer> absorbanceIndexes, List<Integer> autoZeroIndexes) {
        ArrayList<Integer> finalQualifiedIndexes = new ArrayList<>();
        for (Integer absIndex : absorbanceIndexes) {
            if (autoZeroIndexes.contains(absIndex))
                finalQualifiedIndexes.add(absIndex);
        }
        if (finalQualifiedIndexes.size() == 0) {
            return (ArrayList<Integer>) absorbanceIndexes;
        } else {
            return finalQualifiedIndexes;
        }
    }

    public static final double calculateFinalM(List<Integer> diff, List<Double> currentLevel) {
        double finalM;
        // One point gives a line through the origin, diff / currentLevel, e.g. 1500 / 3.0 = 500.0;
        // the Integer is unboxed and divided as a double.
        if (diff.size() == 1) {
            finalM = diff.get(0) / currentLevel.get(0);
        } else {
            // least-squares slope of diff over currentLevel
            double sumXY = 0;
            double sumX = 0;
            double sumY = 0;
            double sumYY = 0;
            for (int i = 0, size = diff.size(); i < size; i++) {
                sumXY += currentLevel.get(i) * diff.get(i);
                sumX += currentLevel.get(i);
                sumY += diff.get(i);
                sumYY += currentLevel.get(i) * currentLevel.get(i);
            }
            // Example: diff [1000, 2000] and currentLevel [1, 2] give sumXY 5000, sumX 3, sumY
            // 3000 and sumYY 5, so (2*5000 - 3000*3) / (2*5 - 9) = 1000. If every current level is
            // equal the denominator is zero and the result is infinite or NaN.
            finalM = (diff.size() * sumXY - sumY * sumX) / (diff.size() * sumYY - sumX * sumX);
        }
        Logs.showInfoLog("FinalM", finalM);
        return finalM;
    }

    public static final double calculateAbsorbance(Context context, List<Integer> adcOn, List<Double> autoZeros, Wavelength wavelength) {
        Logs.showInfoLog("#### W", wavelength.getWavelength().intValue());
        Logs.showInfoLog("#### AZ", autoZeros);
        Logs.showInfoLog("#### M", adcOn);
        Double absorbance = 0.0;
        // Averages -log10(on / autoZero) over paired readings, so autoZeros must be at least as
        // long as adcOn; e.g. on 500 with auto-zero 1000 gives 0.30103.
        for (int i = 0; i < adcOn.size(); i++) {
            absorbance += (-1 * Math.log10((adcOn.get(i) / autoZeros.get(i))));
        }
        absorbance = absorbance / adcOn.size();
        // The 1.655 scale, the dilution factor, then the wavelength offset and correction factor
        // are applied in that order; e.g. 0.30103 * 1.655 = 0.49820, and with factor 1, offset 0
        // and correction 1 this truncates to 0.498.
        absorbance = 1.655 * absorbance;
        Logs.showInfoLog("#### Abs Before Factor " + MeasurementSetting.getInstance().dillutionFactor, absorbance.doubleValue());
        absorbance = absorbance * MeasurementSetting.getInstance().dillutionFactor;

        Logs.showInfoLog("m-cf & c-cf", wavelength.getCorrectionFactor() + "&" + wavelength.getSignedParameter());
        absorbance = (absorbance - wavelength.getSignedParameter()) * wavelength.getCorrectionFactor();
        if (!absorbance.isNaN())
            absorbance = truncateTo3Decimals(context, absorbance);
        // Results at or above 3.5 are clamped to 3.5; NaN fails the comparison and is returned
        // unchanged.
        if (absorbance >= 3.500) {
            return 3.500;
        } else {
            Logs.showInfoLog("####Abs " + wavelength.getWavelength(), absorbance.doubleValue());
            return absorbance;
        }
    }

    public static final double calculateEnhancedAbsorbance(Context context, List<Integer> aSample, List<Double> aRef1, List<Double> aRef2, List<Double> aRef_prime, Wavelength wavelength) {
        Double absorbance = 0.0;
        for (int i = 0; i < aSample.size(); i++) {
            // Same pipeline as calculateAbsorbance, except the ratio is sample times first
            // reference over second reference times the primed reference, and no dilution factor
            // is applied.
            absorbance += (-1 * Math.log10(((aSample.get(i) * aRef1.get(i)) / (aRef2.get(i) * aRef_prime.get(i)))));
        }
        absorbance = absorbance / aSample.size();
        absorbance = 1.655 * absorbance;
        Logs.showInfoLog("m-cf & c-cf", wavelength.getCorrectionFactor() + "&" + wavelength.getSignedParameter());
        absorbance = (absorbance - wavelength.getSignedParameter()) * wavelength.getCorrectionFactor();
        if (!absorbance.isNaN())
            absorbance = truncateTo3Decimals(context, absorbance);
        if (absorbance >= 3.500) {
            return 3.500;
        } else {
            return absorbance;
        }
    }

    public static final double calculateTransmittance(Context context, double absorbance) {
        // Percent transmittance is 100 * 10^-A; e.g. A = 0.498 gives 31.7688, which is returned as
        // 31.768.
        Double transmittance = Math.pow(10, (-1 * absorbance)) * 100;
        if (transmittance != null && !transmittance.isNaN())
            return truncateTo3Decimals(context, transmittance);
        return transmittance;
    }

    public static final Double calculateConcentration(HashMap<Integer, Double> absorbance, MeasurementType mType) {
        try {
            // Returns 222.22 when there is no type, its factor flag is not 1, or its equation is
            // empty.
            if (mType == null || mType.getFactorAvailable() != 1 || mType.getEquation().length() <= 0) {
                return 222.22;
            }
            // Only the first wavelength's absorbance is checked for NaN before the equation is
            // evaluated.
            ArrayList<Integer> wavelength = Utils.getArrayFromString(Integer.toString(mType.getWavelengthToCalculate()));
            if (absorbance.get(wavelength.get(0)).isNaN()) {
                return Double.NaN;
            } else {
                Interpreter interpreter = new Interpreter();
                for (int i = 0; i < wavelength.size(); i++) {
                    // Binds absorbances as A1, A2 and so on in wavelength list order, so the
                    // equation must use those names.
                    interpreter.set("A" + (i + 1), absorbance.get(wavelength.get(i)));
                }
                interpreter.eval("result =  " + mType.getEquation());
                Double concentration = (Double) interpreter.get("result");
                // A finite result is returned as is. A non-finite one becomes NaN, except for
                // measurement type 39, which returns 8.01 instead.
                if (!concentration.isInfinite() && !concentration.isNaN() || mType.getMeasurementTypeID() != 39) {
                    if (!concentration.isInfinite() && !concentration.isNaN()) {
                        return concentration;
                    } else {
                        return Double.NaN;
                    }
                } else {
                    return 8.01;
                }
            }
        } catch (EvalError e) {
            e.printStackTrace();
            // An equation that fails to evaluate gives null, so callers must handle a null Double.
            return null;
        }
    }

    private static double truncateTo3Decimals(Context context, Double num) {
        if (!num.isNaN())
            return ((int) (num * 1000)) / 1000.0;
        return num;
    }

}
