/*
 * Robolectric tests of device calibration through the UI on simulated photometers. They fit two
 * turbidity curves on a 3001 and use one to measure, redo a nickel calibration's zero and a
 * rejected standard on a 4001, and check the reminder a month after the last calibration.
 * calibratedDaysAgo writes the nickel row straight to the database before connect launches the
 * app, so the app finds it on connecting. calibrate and measure divide the displayed absorbances
 * by 1.655, so the app shows the values the test names.
 */
package com.elrotia.noellay.photopette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elrotia.noellay.photopette.controller.activity.CalibrationMethodActivity;
import com.elrotia.noellay.photopette.controller.activity.MainActivity;
import com.elrotia.noellay.photopette.helpers.DatabaseHelper;
import com.elrotia.noellay.photopette.model.MeasurementType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Phone;
import host.Photometer;

@RunWith(RobolectricTestRunner.class)
public class DeviceCalibrationTest {
    /**
     * The tests write stored calibration times with this pattern and parse them back with it.
     */
    private static final SimpleDateFormat DATE = new SimpleDateFormat("dd MMM yy, hh:mm:ss aa");
    private MainActivity main;

    @Before
    public void start() {
        Phone.setUp();
    }

    @Test
    public void calibratesTurbidityThenMeasuresNtu() {
        Photometer photometer = connect(Photometer.model3001());
        // A 3001 that was never calibrated reports no calibration.
        assertEquals(main.getString(R.string.noCalibrated), text(main, R.id.tvCalibrationStatus));

        // Displayed absorbances (1.655 x the sample's) on C = 300 A² + 700 A at 570 nm, C = 400 A² + 900 A at 850 nm
        Activity calibration = calibrate(photometer, new double[][]{
                {0.13504, 0.10611}, {0.5734, 0.46107}, {1.0, 0.81553}, {1.9469, 1.61646}});
        // Each standard lies on both curves at one concentration, for example 300 × 0.13504² + 700
        // × 0.13504 ≈ 100 and 400 × 0.10611² + 900 × 0.10611 ≈ 100; the four standards are 100,
        // 500, 1000 and 2500.
        assertEquals(main.getString(R.string.calibrationCompleted), text(calibration, R.id.tvMessage));
        DatabaseHelper db = new DatabaseHelper(main);
        double[][] expected = {{300, 700, 0}, {400, 900, 0}};
        int[] rSquareViews = {R.id.tvRSquareValue1, R.id.tvRSquareValue2};
        for (int i = 0; i < 2; i++) {
            // Types 45 and 46 are read as the 570 nm and 850 nm fits, in that order.
            MeasurementType type = db.getMeasurementTypeByMeasurementTypeID(45 + i);
            // The groups are the A² coefficient, the A coefficient and the constant, each parsed
            // with its sign.
            Matcher fit = Pattern.compile("(.+)\\*\\(A1\\*A1\\)(.+)\\*A1(.+)").matcher(type.getEquation());
            assertTrue(type.getEquation(), fit.matches());
            for (int k = 0; k < 3; k++) {
                // The tolerance is 1 % plus 0.5, so the zero constant may be off by up to 0.5.
                assertEquals(expected[i][k], Double.parseDouble(fit.group(k + 1)), 0.01 * expected[i][k] + 0.5);
            }
            assertEquals(Double.parseDouble(text(calibration, rSquareViews[i])), type.getrSquare(), 0);
            assertTrue(type.getrSquare() > 0.999);
            assertEquals(photometer.address, type.getDeviceAddress());
            // The stored time, parsed with DATE, is less than one whole day old.
            assertEquals(0, daysSince(type.getDataTime()));
        }

        // After completion, a press on the same button closes the screen, and the status then
        // shows 0 days.
        calibration.findViewById(R.id.btnCalibrate).performClick();
        assertTrue(calibration.isFinishing());
        Steps.idle(0);
        assertEquals(main.getString(R.string.lastCalibratedTime, "0"), text(main, R.id.tvCalibrationStatus));
        Steps.pick(main, "Turbidity (570 nm)");
        Activity autoZero = Steps.startMeasurement(main);
        photometer.sample();
        autoZero.findViewById(R.id.btnAutozero).performClick();
        Steps.idle(3000);
        Activity measurement = Steps.next(autoZero);
        assertTrue(autoZero.isFinishing());
        Steps.idle(0);
        // The displayed absorbances are 0.8 and 0.6; the 570 nm fit uses 0.8, giving 300 × 0.64 +
        // 700 × 0.8 = 752 NTU.
        photometer.sample(0.8 / 1.655, 0.6 / 1.655);
        measurement.findViewById(R.id.btnMeasurement).performClick();
        Steps.idle(3000);
        ListView results = measurement.findViewById(R.id.lvDatasetResult);
        View row = results.getAdapter().getView(0, null, results);
        LinearLayout column3 = row.findViewById(R.id.llColumn3);
        double ntu = Double.parseDouble(((TextView) column3.getChildAt(0)).getText().toString());
        assertEquals(300 * 0.64 + 700 * 0.8, ntu, 2);
    }

    @Test
    public void nickelZeroAfterAWarningAndAStandardOutOfRangeAreMeasuredAgain() {
        Photometer photometer = connect(calibratedDaysAgo(Photometer.model4001(), 0));
        // The nickel row was dated today, so connecting raises no reminder.
        assertNull("no reminder for a calibration of today", ShadowAlertDialog.getLatestAlertDialog());
        photometer.ambient = 700;                 // light leaks in: the zero warns (Q4), the user moves and zeroes again
        // This is the blank sample with the leak; the calibration's first press measures it and
        // warns.
        photometer.sample(1.05, 1.05);
        Activity calibration = calibrate(photometer, new double[0][]);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(warning).getTitle().toString().contains("(Q4)"));
        // After the negative button, the zero is measured again with ambient 100 and the default
        // sample.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        photometer.ambient = 100;
        photometer.sample();
        calibration.findViewById(R.id.btnCalibrate).performClick();
        Steps.idle(3000);
        measure(photometer, calibration, 0.7);
        // A standard of 0.7 is rejected with the error text and tvError shown; the same step is
        // then repeated with 0.4.
        assertEquals(main.getString(R.string.calibrationError), text(calibration, R.id.tvMessage));
        assertEquals(View.VISIBLE, calibration.findViewById(R.id.tvError).getVisibility());
        measure(photometer, calibration, 0.4);
        // Once 0.4 is accepted, the app asks for the 10.0 standard.
        assertEquals(main.getString(R.string.calibrateSolutionC, "10.0 " + main.getString(R.string.unit8)),
                text(calibration, R.id.tvMessage));
        measure(photometer, calibration, 0.8);

        // A1 - A2 of 0, 0.4 and 0.8 for 0, 5 and 10: C = 12.5 (A1 - A2)
        MeasurementType type = new DatabaseHelper(main).getMeasurementTypeByMeasurementTypeID(47);
        Matcher fit = Pattern.compile("(.+)\\*\\(A1-A2\\)(.+)").matcher(type.getEquation());
        assertTrue(type.getEquation(), fit.matches());
        // The slope is 10 / 0.8 = 12.5 with an intercept near zero; three points on one line give
        // an R² of 1.
        assertEquals(12.5, Double.parseDouble(fit.group(1)), 0.05);
        assertEquals(0, Double.parseDouble(fit.group(2)), 0.02);
        assertEquals(1, type.getrSquare(), 0.0001);
    }

    @Test
    public void remindsToCalibrateAMonthAfterTheLastCalibration() {
        // A calibration dated 31 days back triggers the reminder on connect; confirming it opens
        // the calibration method screen.
        Photometer photometer = calibratedDaysAgo(Photometer.model4001(), 31);
        connect(photometer);

        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.calibrationWarning), shadowOf(reminder).getMessage().toString());
        reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Steps.idle(0);
        assertEquals(CalibrationMethodActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Starts the app, connects the device and returns it. */
    private Photometer connect(Photometer photometer) {
        photometer.putInRange();
        main = Steps.launch();
        Steps.connect(main, photometer);
        return photometer;
    }

    /** The nickel row as a calibration of the device the given days ago left it. */
    private static Photometer calibratedDaysAgo(Photometer photometer, int days) {
        // Row 47 gets a fixed equation, the device's address and a time the given number of days
        // ago, formatted with DATE, all before the app starts.
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        MeasurementType type = db.getMeasurementTypeByMeasurementTypeID(47);
        type.setEquation("12.5*(A1-A2)");
        type.setDeviceAddress(photometer.address);
        type.setDataTime(DATE.format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days))));
        db.updateMeasurementType(type);
        return photometer;
    }

    /** Measurement tab, Start calibration: the blank, then one sample (displayed absorbances) per standard. */
    private Activity calibrate(Photometer photometer, double[][] standards) {
        main.findViewById(R.id.llStartCalibration).performClick();
        Activity calibration = Steps.next(main);
        // The first press measures the blank with whatever the device samples at that moment; each
        // later press measures one standard.
        calibration.findViewById(R.id.btnCalibrate).performClick();
        Steps.idle(3000);
        for (double[] absorbances : standards) {
            photometer.sample(absorbances[0] / 1.655, absorbances[1] / 1.655);
            calibration.findViewById(R.id.btnCalibrate).performClick();
            Steps.idle(3000);
        }
        return calibration;
    }

    /** A 4001 standard whose A1 - A2 shows as the given difference. */
    private static void measure(Photometer photometer, Activity calibration, double difference) {
        // 0.05 is added to both, so the displayed A1 - A2 is 1.655 × (0.05 + d/1.655) - 1.655 ×
        // 0.05 = d.
        photometer.sample(0.05 + difference / 1.655, 0.05);
        calibration.findViewById(R.id.btnCalibrate).performClick();
        Steps.idle(3000);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static long daysSince(String date) {
        try {
            // toDays drops the remainder, so any age under 24 hours gives 0.
            return TimeUnit.MILLISECONDS.toDays(new Date().getTime() - DATE.parse(date).getTime());
        } catch (java.text.ParseException e) {
            throw new AssertionError(e);
        }
    }
}
