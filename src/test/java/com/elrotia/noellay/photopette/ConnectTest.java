/*
 * Robolectric tests that connect the app to a simulated model 1001 photometer. They check the
 * connected screen, disconnecting from the device list, renaming devices, a device lacking a
 * characteristic, and a connection setup that fails partway and is retried. Each test begins with
 * a set-up phone, the 1001 in range and MainActivity launched, in that order.
 */
package com.elrotia.noellay.photopette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.elrotia.noellay.photopette.controller.activity.MainActivity;
import com.elrotia.noellay.photopette.helpers.MeasurementTypeHelper;
import com.elrotia.noellay.photopette.model.Wavelength;
import com.elrotia.noellay.photopette.singletons.BluetoothSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Phone;
import host.Photometer;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private Photometer photometer;
    private MainActivity main;

    @Before
    public void start() {
        Phone.setUp();
        photometer = Photometer.model1001().putInRange();
        main = Steps.launch();
    }

    @Test
    public void connectsShowsTheDeviceWithItsBatteryThenDisconnects() {
        Steps.connect(main, photometer);

        // The session takes 1001 as the device ID, and three wavelengths are loaded for it.
        assertEquals(1001, BluetoothSession.getInstance().currentDeviceID);
        assertEquals(3, MeasurementTypeHelper.wavelengths.size());
        assertEquals("PM 1001", ((TextView) main.findViewById(R.id.tvDevice)).getText().toString());
        assertEquals("90%", ((TextView) main.findViewById(R.id.tvBatteryLevel)).getText().toString());

        Activity devices = Steps.deviceList(main);
        // Tapping the row of the device already connected disconnects it; a disconnect the user
        // asked for must not raise the failure alert.
        Steps.row(devices, "PM 1001").findViewById(R.id.rlDeviceItem).performClick();
        Steps.idle(100);
        assertFalse(BluetoothSession.getInstance().mConnected);
        assertNull("a disconnect is no failure", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void renameRefusesAnEmptyNameAndKeepsANewOne() {
        Activity devices = Steps.deviceList(main);
        Steps.row(devices, "PM 1001").findViewById(R.id.tvEdit).performClick();
        Steps.idle(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.edTextInput);
        // A name that is blank after trimming counts as empty: the field gets the error and the
        // dialog stays open.
        name.setText("  ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.renameDeviceEmptyErrorMessage), name.getError().toString());
        assertTrue(dialog.isShowing());

        name.setText("Bench photometer");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        devices.finish();

        // A fresh device list still finds the row under its new name.
        Steps.row(Steps.deviceList(main), "Bench photometer");
    }

    @Test
    public void connectsToADeviceLackingANotifiedCharacteristic() {
        // The simulated device no longer offers characteristic 0xFFA4; setup must still finish
        // with three wavelengths.
        photometer.lacks.add(0xFFA4);
        Steps.connect(main, photometer);
        assertEquals(3, MeasurementTypeHelper.wavelengths.size());
    }

    @Test
    public void aSetupCutShortThenRetriedKeepsEachLedsOwnValues() {
        Activity devices = Steps.deviceList(main);
        // Starts connecting, then the main looper runs one task at a time until two writes to
        // 0x2C13 have reached the device, so the switch-off lands in the middle of setup.
        Steps.row(devices, "PM 1001").findViewById(R.id.rlDeviceItem).performClick();
        while (photometer.written(0x2C13).size() < 2) shadowOf(Looper.getMainLooper()).runOneTask();
        photometer.switchOff();
        Steps.idle(100);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.connectionUnsuccessfulAlertMessage), shadowOf(failed).getMessage().toString());
        // Confirming the failure alert leaves the device list open for the retry.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Steps.row(devices, "PM 1001").findViewById(R.id.rlDeviceItem).performClick();
        // The retry completes: the list closes and the wavelengths come out as 260, 280 and 600,
        // with nothing left over from the cut-short attempt.
        Steps.idle(5000);
        assertTrue(devices.isFinishing());
        List<Integer> wavelengths = new ArrayList<>();
        for (Wavelength wavelength : MeasurementTypeHelper.wavelengths) wavelengths.add(wavelength.getWavelength());
        assertEquals(Arrays.asList(260, 280, 600), wavelengths);
    }

    @Test
    public void renamingAnotherDeviceKeepsTheConnectedOnesName() {
        // A 3001 is also in range; renaming it while the 1001 is connected must not change the
        // name on the main screen.
        Photometer.model3001().putInRange();
        Steps.connect(main, photometer);
        Activity devices = Steps.deviceList(main);
        Steps.row(devices, "PM 3001").findViewById(R.id.tvEdit).performClick();
        Steps.idle(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edTextInput)).setText("Spare");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        devices.finish();
        Steps.idle(0);
        assertEquals("PM 1001", ((TextView) main.findViewById(R.id.tvDevice)).getText().toString());
    }
}
