/*
 * Robolectric tests walk the enhanced-accuracy measurement on a model 3001 photometer: air
 * calibration, then reference solution, then the enhanced measurement screen. start() writes the
 * same equation, 1000*A1, the photometer's address and the current time into measurement types 45
 * and 46. It then launches the app, connects the unit, picks Turbidity (570 nm) and turns enhanced
 * accuracy on. The tests feed samples, ambient light and trigger presses into the photometer. They
 * then check the screens shown, the spoken prompts, the last RGB LED code and the stored results.
 */
package com.elrotia.noellay.photopette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elrotia.noellay.photopette.controller.activity.MainActivity;
import com.elrotia.noellay.photopette.controller.activity.enhanced_measurement.AirCalibrationActivity;
import com.elrotia.noellay.photopette.controller.activity.enhanced_measurement.EnhancedMeasurementActivity;
import com.elrotia.noellay.photopette.controller.activity.enhanced_measurement.ReferenceSolutionActivity;
import com.elrotia.noellay.photopette.helpers.DatabaseHelper;
import com.elrotia.noellay.photopette.model.DatasetResult;
import com.elrotia.noellay.photopette.model.MeasurementType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import host.Phone;
import host.Photometer;

@RunWith(RobolectricTestRunner.class)
public class EnhancedMeasureTest {
    private MainActivity main;
    private Photometer photometer;

    /** A turbidity device calibrated today to NTU = 1000 A, connected; Turbidity (570 nm), enhanced accuracy on. */
    @Before
    public void start() {
        Phone.setUp();
        photometer = Photometer.model3001().putInRange();
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Types 45 and 46 get the same calibration. The result check reads type 45's NTU column as
        // 1000 times the absorbance, e.g. 0.4965 gives about 496.5.
        for (int id = 45; id <= 46; id++) {
            MeasurementType type = db.getMeasurementTypeByMeasurementTypeID(id);
            type.setEquation("1000*A1");
            type.setFactorAvailable(1);
            type.setDeviceAddress(photometer.address);
            // The calibration time is the current time, written in the dd MMM yy, hh:mm:ss aa
            // pattern.
            type.setDataTime(new SimpleDateFormat("dd MMM yy, hh:mm:ss aa").format(new Date()));
            db.updateMeasurementType(type);
        }
        main = Steps.launch();
        Steps.connect(main, photometer);
        Steps.pick(main, "Turbidity (570 nm)");
        main.findViewById(R.id.switchEnhancedAccuracy).performClick();
        // Marks the default locale as available, so the screens' text-to-speech can speak once
        // spoken() fires its init callback.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
    }

    @Test
    public void airThenReferenceThenTwoSamplesShowTheEnhancedAbsorbanceAndUndoRestoresTheZero() {
        Activity air = startMeasurement();
        assertTrue(air instanceof AirCalibrationActivity);
        // The air screen speaks its calibration prompt once its engine is ready.
        assertEquals(air.getString(R.string.airCalibrationSpeech), spoken(air));
        photometer.pressTrigger(2);
        photometer.pressTrigger(2);               // pressed again before the beep: still one run
        Steps.idle(1000);
        Activity reference = Steps.next(air);
        assertTrue(reference instanceof ReferenceSolutionActivity);
        assertEquals(reference.getString(R.string.refSolutionSpeech), spoken(reference));
        // After the reference screen opens, the LED code is 5; the air screen showed 3.
        assertEquals(5, rgb());
        photometer.sample(0.2);
        photometer.pressTrigger(1);
        photometer.pressTrigger(1);
        Steps.idle(1000);
        EnhancedMeasurementActivity enhanced = Steps.next(reference);

        TextView zero = enhanced.findViewById(R.id.btnAirCalibration);
        photometer.sample(0.1);                   // the new zero sees a film of 0.1
        zero.performClick();
        Steps.idle(5000);
        // A finished zero turns the button into its undo label, and the note button stays disabled
        // until a result exists.
        assertEquals(enhanced.getString(R.string.airCalibrationUndo), zero.getText().toString());
        assertFalse("no note before a result", enhanced.findViewById(R.id.ibNote).isEnabled());
        photometer.sample(0.5);
        enhanced.findViewById(R.id.btnMeasurement).performClick();
        Steps.idle(5000);
        photometer.sample();                      // a clean zero, at once undone
        zero.performClick();
        Steps.idle(5000);
        // This second click undoes the clean zero. That brings back the earlier 0.1 film zero and
        // the button's two-line label.
        zero.performClick();
        Steps.idle(5000);
        assertEquals(enhanced.getString(R.string.airCalibration2lines), zero.getText().toString());
        photometer.sample(0.6);
        photometer.pressTrigger(1);
        Steps.idle(5000);

        // A = 1.655 mean(-log10(sample * air / (zero * reference))), air / zero = 10^0.1
        double[] expected = {1.655 * (0.6 - 0.2 - 0.1), 1.655 * (0.5 - 0.2 - 0.1)};
        // Row 0 is the newest reading, 1.655 * (0.6 - 0.2 - 0.1) = 0.4965. Row 1 is the earlier
        // one, 1.655 * 0.2 = 0.331. Both use the 0.1 zero, because the clean zero was undone.
        ListView list = enhanced.findViewById(R.id.lvDatasetResult);
        List<DatasetResult> stored = new DatabaseHelper(main).getDatasetsResult(new DatabaseHelper(main).getDatasets().get(0).getDatasetId());
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            double shown = number(row, R.id.llColumn2);
            assertEquals(expected[i], shown, 0.002);
            assertEquals(1000 * shown, number(row, R.id.llColumn3), 1);   // NTU of type 45
            assertEquals(View.VISIBLE, row.findViewById(R.id.viewEnhanced).getVisibility());
            // The stored absorbance must equal the shown value exactly, with delta 0, and each
            // stored reading has status 1.
            assertEquals(shown, stored.get(i).getWavelengthResults()[0].getAbsorbance(), 0);
            assertEquals(1, stored.get(i).getStatus());
        }
    }

    @Test
    public void backIsRefusedDuringAnAutomaticRun() {
        // Turns auto measurement on, opens the reading count and interval rows, then types 3 into
        // each picker.
        main.findViewById(R.id.switchAutoMeasurement).performClick();
        main.findViewById(R.id.tableRowNoOfReading).performClick();
        main.findViewById(R.id.tableRowTimeInterval).performClick();
        Steps.idle(100);
        Steps.type(main.findViewById(R.id.firstDigit_picker), 3);
        Steps.type(main.findViewById(R.id.sec_number_picker), 3);
        Activity air = startMeasurement();
        // Here calibration and the reference run are started with the on-screen buttons instead of
        // the trigger.
        air.findViewById(R.id.btnAirCalibration).performClick();
        Steps.idle(1000);
        Activity reference = Steps.next(air);
        reference.findViewById(R.id.btnRefMeasurement).performClick();
        Steps.idle(1000);
        EnhancedMeasurementActivity enhanced = Steps.next(reference);
        enhanced.findViewById(R.id.btnMeasurement).performClick();
        Steps.idle(100);
        // The Cancel label shows that the automatic run is in progress.
        assertEquals("Cancel", ((TextView) enhanced.findViewById(R.id.btnMeasurement)).getText().toString());

        // Back during the run keeps the screen open and shows the cannot-back message in an alert
        // dialog.
        enhanced.onBackPressed();
        assertFalse(enhanced.isFinishing());
        assertEquals(enhanced.getString(R.string.cannotBackErrorMessage),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void airCalibrationInAmbientLightIsRefusedWithO1() {
        Activity air = startMeasurement();
        // Ambient light of 6000 makes the air calibration fail with O1. Afterwards the button is
        // enabled again for a retry and the LED is back at 3.
        photometer.ambient = 6000;
        photometer.pressTrigger(2);
        Steps.idle(1000);
        Steps.ambientLightError(air, "Error (O1) ");
        Steps.idle(0);
        assertTrue(air.findViewById(R.id.btnAirCalibration).isEnabled());
        assertEquals(3, rgb());
    }

    /** Measurement tab, Start measurement: after the beep, the air calibration screen, its RGB LED at 3. */
    private Activity startMeasurement() {
        Activity air = Steps.startMeasurement(main);
        assertEquals(3, rgb());
        return air;
    }

    /** The code last written to the RGB LED. */
    private int rgb() {
        // Writes recorded for 0xFF00, oldest first. The first byte of the last one is the current
        // LED code, and an empty list would throw here.
        List<byte[]> codes = photometer.written(0xFF00);
        return codes.get(codes.size() - 1)[0];
    }

    /** What the screen's text-to-speech says once its engine is ready. */
    private static String spoken(Activity screen) {
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Firing onInit(SUCCESS) by hand lets the screen run its speak step, whose text the shadow
        // then reports.
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(speech).getLastSpokenText();
    }

    /**
     * Parses the first text child in a result row's column container, so a non-numeric text throws
     * NumberFormatException.
     */
    private static double number(View row, int column) {
        return Double.parseDouble(((TextView) ((ViewGroup) row.findViewById(column)).getChildAt(0)).getText().toString());
    }
}
