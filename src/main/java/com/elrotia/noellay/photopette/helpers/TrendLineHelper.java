/*
 * Fits least-squares lines and quadratics to x/y lists given at construction and scores each fit
 * by the squared correlation between observed y and fitted y. The constructor keeps the caller's
 * lists themselves, and every loop reads y at x's indexes, so both must have the same length. A
 * straight fit runs calculateFinalM, then calculateConstantC, then calculateRSquare. A quadratic
 * fit runs calculateABandC, then the matching calculateRSquare, and calculateQuadraticTrendLine
 * adds interpolated points. highestValuePointIndex is shared state, valid only after one of the
 * scans that sets it.
 */
package com.elrotia.noellay.photopette.helpers;

import java.util.ArrayList;
import java.util.List;

import static com.elrotia.noellay.photopette.util.Logs.showInfoLog;
import static java.lang.Math.sqrt;

public class TrendLineHelper {

    private List<Double> y = new ArrayList<>();
    private List<Double> x = new ArrayList<>();
    /**
     * calculateHighestPoint, calculateConstantC and calculateABandC each set this anew from 0, so
     * it always indexes the current lists.
     */
    private int highestValuePointIndex = 0;


    public TrendLineHelper(List<Double> y, List<Double> x) {
        this.y = y;
        this.x = x;
    }

    public double[] calculateLinearTrendLine() {
        double[] results = {0, 0, 0, 0, 0, 0, 0}; // x1, x2, y1, y2, m, c, r squared
        // calculateConstantC sets highestValuePointIndex, which is read just below, so c must be
        // computed before results[1].
        double m = calculateFinalM();
        double c = calculateConstantC(m);
        double rSq = calculateRSquare(m, c);
        // With x1 fixed at 0, y1 equals the intercept c. For example, with a largest x of 50, x2 =
        // 60 and y2 = 60m + c.
        results[0] = 0;
        results[1] = x.get(highestValuePointIndex) + x.get(highestValuePointIndex) / 5;// highest x plus a fifth
        results[2] = results[0] * m + c;
        results[3] = results[1] * m + c;
        results[4] = m;
        results[5] = c;
        results[6] = rSq;
        showInfoLog("XValue", x);
        showInfoLog("Trend Line", m + "-" + c + "-" +
                results[0] + "," + results[2]);
        showInfoLog("Trend Line", results[1] + "," + results[3]);

        return results;
    }

    public double[] calculateMandC() {
        double m = calculateFinalM();
        double c = calculateConstantC(m);
        return new double[]{m, c};
    }


    /**
     * One point gives a slope through the origin: x = 2 and y = 5 give 2.5. If that x is 0, the
     * result is infinite or NaN.
     */
    private double calculateFinalM() {
        double finalM = 0;
        if (y.size() == 1) {
            finalM = y.get(0) / x.get(0);
        } else {
            {
                double sumXY = 0.0;
                double sumX = 0.0;
                double sumY = 0.0;
                double sumXSquare = 0.0;

                int n = y.size();
                for (int i = 0; i < n; i++) {
                    showInfoLog("XY", String.valueOf(x.get(i)) + ":" + String.valueOf(y.get(i)));

                    sumXY += x.get(i) * y.get(i);
                    sumX += x.get(i);
                    sumY += y.get(i);
                    sumXSquare += x.get(i) * x.get(i);
                }

                // The least-squares slope is (nΣxy − ΣxΣy) / (nΣx² − (Σx)²). For x = [1, 2, 3] and
                // y = [2, 4, 6], this is (84 − 72) / (42 − 36) = 2. When all x are equal or the
                // lists are empty, the divisor is 0 and the result is infinite or NaN.
                double b = (n * sumXY) - (sumX * sumY);
                double d = (n * sumXSquare) - (sumX * sumX);
                finalM = b / d;
            }

        }
        showInfoLog("FinalM", finalM);
        return finalM;
    }

    public void calculateHighestPoint() {
        highestValuePointIndex = 0;
        for (int i = 0; i < x.size(); i++) {
            if (x.get(i) > x.get(highestValuePointIndex)) {
                highestValuePointIndex = i;
            }
        }
    }


    private double calculateConstantC(double m) {
        double sumMX = 0.0;
        double sumY = 0.0;
        int n = y.size();
        highestValuePointIndex = 0;
        for (int i = 0; i < n; i++) {
            if (x.get(i) > x.get(highestValuePointIndex)) {
                highestValuePointIndex = i;
            }
            sumY += y.get(i);
            sumMX += x.get(i) * m;
        }
        // This is the mean of y minus m times the mean of x: for the example above, (12 − 2·6) / 3
        // = 0. Empty lists give NaN.
        return (sumY - sumMX) / n;
    }


    private double calculateRSquare(double m, double c) {
        int n = x.size();
        double sxy = 0.0;
        double sy = 0.0;
        double sfx = 0.0;
        double syy = 0.0;
        double sfxfx = 0.0;
        for (int i = 0; i < n; i++) {
            double yG = y.get(i);
            // This local shadows the field y and holds the fitted value at x[i].
            double y = x.get(i) * m + c;

            sxy += yG * y;
            sy += yG;
            sfx += y;
            syy += yG * yG;
            sfxfx += y * y;
        }
        // This is Pearson's r between observed and fitted y, so an exact fit gives 1. If every
        // fitted value is equal, as when m is 0, the denominator is 0 and the result is NaN.
        double r = (n * sxy - sy * sfx) / sqrt((n * syy - sy * sy) * (n * sfxfx - sfx * sfx));
        return r * r;
    }

    public ArrayList<ArrayList<Double>> calculateQuadraticTrendLine() {
        ArrayList<ArrayList<Double>> finalResult = new ArrayList<>(2);
        ArrayList<Double> percentValues = new ArrayList<>();
        ArrayList<Double> absorbanceValues = new ArrayList<>();
        ArrayList<Double> calCoefficients;
        calCoefficients = calculateABCAndRSquare();
        for (int i = 0; i < x.size(); i++) {
            percentValues.add(x.get(i));
            double diff = 0;
            if (i != x.size() - 1) {
                // Between each x and the next, a tenth of the gap is stepped in either direction,
                // adding about nine points. For x from 0 to 10, that adds 1 through 9. Equal
                // neighbours give a zero step, and the loop test fails at once, so no points are
                // added.
                if (x.get(i) < x.get(i + 1)) {
                    diff = (x.get(i + 1) - x.get(i)) / 10;
                    for (double k = x.get(i) + diff; k < x.get(i + 1); k += diff) {
                        percentValues.add(k);
                    }
                } else {
                    diff = (x.get(i) - x.get(i + 1)) / 10;
                    for (double k = x.get(i) - diff; k > x.get(i + 1); k -= diff) {
                        percentValues.add(k);
                    }

                }
            }
        }

        for (int i = 0; i < percentValues.size(); i++) {
            // Each point, original or interpolated, is evaluated as a·x² + b·x + c.
            absorbanceValues.add(calCoefficients.get(0) * (percentValues.get(i)
                    * percentValues.get(i)) + calCoefficients.get(1) * percentValues.get(i) + calCoefficients.get(2));
            showInfoLog("XY", percentValues.get(i) + "-" + absorbanceValues.get(i));
        }

        // There are three lists: x points, fitted y values, and [a, b, c, r²].
        finalResult.add(percentValues);
        finalResult.add(absorbanceValues);
        finalResult.add(calCoefficients);
        return finalResult;
    }

    private ArrayList<Double> calculateABCAndRSquare() {
        ArrayList<Double> finalResult = new ArrayList<>();
        double[] abcResults = calculateABandC();
        double rSquare = calculateRSquare(abcResults[0], abcResults[1], abcResults[2]);
        finalResult.add(abcResults[0]);
        finalResult.add(abcResults[1]);
        finalResult.add(abcResults[2]);
        finalResult.add(rSquare);
        return finalResult;
    }

    public double[] calculateABandC() {
        int n = x.size();
        double sfxfx = 0.0;
        double sx = 0.0;
        double sfxfxfx = 0.0;
        double sxfx = 0.0;
        double sfxfxfxfx = 0.0;
        double sxy = 0.0;
        double sy = 0.0;
        double sfxfxy = 0.0;
        highestValuePointIndex = 0;
        for (int i = 0; i < n; i++) {

            if (x.get(i) > x.get(highestValuePointIndex)) {
                highestValuePointIndex = i;
            }

            sfxfxfx += x.get(i) * (x.get(i) * x.get(i));
            sfxfx += x.get(i) * x.get(i);
            sfxfxfxfx += x.get(i) * x.get(i) * (x.get(i) * x.get(i));
            sx += x.get(i);
            sxfx += x.get(i) * x.get(i);

            sy += y.get(i);
            sxy += y.get(i) * x.get(i);
            sfxfxy += y.get(i) * (x.get(i) * x.get(i));

        }

        // The centered sums used below all take the form Σpq − ΣpΣq / n.
        double sxx = sfxfx - (sx * sx / n);
        double sxfx1 = sfxfxfx - (sx * sxfx / n);
        double sfxfx1 = sfxfxfxfx - (sxfx * sxfx / n);
        double sxy1 = sxy - (sy * sx / n);
        double sfxfxy1 = sfxfxy - (sy * sxfx / n);
        // Cramer's rule is used on the centered normal equations for y = ax² + bx + c. For x = [0,
        // 1, 2] and y = [0, 1, 4], this gives a = 1, b = 0 and c = 0. Fewer than three distinct x
        // make the denominator 0.
        double b = ((sfxfx1 * sxy1) - (sxfx1 * sfxfxy1)) / ((sfxfx1 * sxx) - (sxfx1 * sxfx1));
        double a = ((sxx * sfxfxy1) - (sxfx1 * sxy1)) / ((sfxfx1 * sxx) - (sxfx1 * sxfx1));
        // The intercept makes the curve pass through the means of x, x² and y.
        double c = (sy / n) - (sx / n * b) - (sxfx / n * a);
        showInfoLog("Test ABC", a + ", " + b + ", " + c);
        return new double[]{a, b, c};
    }

    private double calculateRSquare(double a, double b, double c) {

        int n = x.size();
        double sxy = 0.0;
        double sy = 0.0;
        double sfx = 0.0;
        double syy = 0.0;
        double sfxfx = 0.0;
        for (int i = 0; i < n; i++) {
            double yG = y.get(i);
            // The fitted quadratic value at x[i] is scored the same way as the straight-line fit.
            double y = x.get(i) * a * x.get(i) + x.get(i) * b + c;

            sxy += yG * y;
            sy += yG;
            sfx += y;
            syy += yG * yG;
            sfxfx += y * y;
        }
        double r = (n * sxy - sy * sfx) / sqrt((n * syy - sy * sy) * (n * sfxfx - sfx * sfx));
        return r * r;
    }

}
