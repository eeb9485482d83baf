/*
 * Robolectric tests of the self-test screen, run against a simulated photometer: the device
 * details, two LED sweeps, the trigger check, the buzzer and LED questions, and the result. The
 * passing test also decodes the values the app writes to the device, and the failing test checks
 * the mailed report and its zipped log. open must run before sweepTwice, since it connects the
 * device and opens the screen; each yes answer taps the left button.
 */
package com.elrotia.noellay.photopette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.elrotia.noellay.photopette.controller.activity.MainActivity;
import com.elrotia.noellay.photopette.singletons.BluetoothSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import host.Phone;
import host.Photometer;

@RunWith(RobolectricTestRunner.class)
public class SelfTestTest {
    /**
     * The simulated device; a test changes its settings before the sweeps so the self test sees
     * them.
     */
    private Photometer photometer;
    private MainActivity main;

    @Before
    public void start() {
        Phone.setUp();
        photometer = Photometer.model1001().putInRange();
        main = Steps.launch();
    }

    @Test
    public void passesAsTheUserAnswersEachQuestion() {
        Activity test = open();
        // Name, serial and battery level come from the connected simulated device.
        assertEquals("PM 1001", text(test, R.id.tvDeviceName));
        assertEquals(photometer.serial, text(test, R.id.tvSerialNo));
        assertEquals("90%", text(test, R.id.tvBatteryLevel));

        sweepTwice(test);
        assertEquals(test.getString(R.string.pressTriggerButtonMessage), text(test, R.id.tvMessage));
        // The trigger is pressed in time, so after about two seconds the buzzer question follows.
        photometer.pressTrigger(1);
        Steps.idle(2100);
        assertEquals(test.getString(R.string.selfTestBuzzerQuery), text(test, R.id.tvMessage));
        // Each yes is followed, about 2.1 s later, by the next question: red, green, then blue
        // LED.
        for (int query : new int[]{R.string.selfTestRedLEDQuery, R.string.selfTestGreenLEDQuery,
                R.string.selfTestBlueLEDQuery}) {
            yes(test);
            Steps.idle(2100);
            assertEquals(test.getString(query), text(test, R.id.tvMessage));
        }
        yes(test);

        assertEquals(test.getString(R.string.selfTestResultMessage_1), text(test, R.id.tvMessage));
        assertEquals(View.GONE, test.findViewById(R.id.btnReportTo).getVisibility());
        // Writes are decoded low byte first; for example bytes 0xA4 and 0x06 give 164 + 6 × 256 =
        // 1700.
        assertEquals(List.of(60, 1700), values(photometer.written(0x1902)));
        assertEquals(List.of(1, 2, 4), values(photometer.written(0xFF00)));

        // Redo finishes the screen and restarts it with the same intent.
        shadowOf(test).clickMenuItem(R.id.action_redo);
        assertTrue(test.isFinishing());
        assertEquals(test.getIntent(), shadowOf(test).getNextStartedActivity());
    }

    @Test
    public void failedPerformanceTestIsReportedByMailWithTheLogZip() throws Exception {
        Activity test = open();
        // The test expects this ambient setting to end in a failed performance test, as the log
        // check below shows.
        photometer.ambient = 700;
        sweepTwice(test);
        Steps.idle(7000);
        // The trigger was never pressed, so the trigger test fails even though the answer is yes.
        yes(test);                                   // asked whether the trigger was pressed: not in time
        Steps.idle(10000);
        // Four yes answers cover the buzzer and the three LED questions.
        for (int i = 0; i < 4; i++) {
            yes(test);
            Steps.idle(2100);
        }
        assertEquals(test.getString(R.string.selfTestResultMessage_5), text(test, R.id.tvMessage));

        test.findViewById(R.id.btnReportTo).performClick();
        Intent mail = shadowOf(test).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("LogReport_" + photometer.serial + ".zip", uri.getLastPathSegment());
        // Only one file, the report zip named after the serial, is left in the documents
        // directory.
        File[] files = test.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).listFiles();
        assertEquals("LogReport_" + photometer.serial + ".zip", files[0].getName());
        assertEquals(1, files.length);
        try (ZipFile zip = new ZipFile(files[0])) {
            // The log is read from the zip's first entry.
            String log = new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes());
            assertTrue(log, log.contains("Performance Test - Failed") && log.contains("Trigger Test - Failed")
                    && log.contains("Battery Cycle Count = " + photometer.cycleCount));
        }
    }

    @Test
    public void isRefusedWithoutADevice() {
        // No device is connected, so the alert appears and no activity starts.
        Steps.tab(main, 3);
        main.findViewById(R.id.llTestmode).performClick();
        Steps.idle(0);
        assertEquals(main.getString(R.string.connectPeripheralAlertMessage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Connects, then Settings, Self test; the info dialog is closed. */
    private Activity open() {
        Steps.connect(main, photometer);
        Steps.tab(main, 3);
        main.findViewById(R.id.llTestmode).performClick();
        Activity test = Steps.next(main);
        Steps.idle(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return test;
    }

    /** Start test, yes to the cuvette-tip question, then the two LED sweeps. */
    private void sweepTwice(Activity test) {
        test.findViewById(R.id.btnStartTest).performClick();
        Steps.idle(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Steps.idle(1000);
    }

    private static void yes(Activity test) {
        test.findViewById(R.id.tvLeft).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<Integer> values(List<byte[]> writes) {
        List<Integer> values = new ArrayList<>();
        // A write of one byte gives its unsigned value; a longer write combines the first two
        // bytes, low byte first, and ignores any bytes after them.
        for (byte[] w : writes) values.add((w[0] & 0xFF) | (w.length > 1 ? (w[1] & 0xFF) << 8 : 0));
        return values;
    }
}
