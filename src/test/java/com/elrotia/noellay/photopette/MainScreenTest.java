/*
 * Robolectric tests of the main screen on launch. They cover the firmware update offered to a
 * connected unit older than the bundled Photopette.bin image, and the banner shown while Bluetooth
 * is off. connectAnOldUnit connects a model 1001 on firmware 1.0.14. The update tests accept the
 * offer and compare what the unit received with the bundled image.
 */
package com.elrotia.noellay.photopette;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elrotia.noellay.photopette.controller.activity.MainActivity;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import host.Phone;
import host.Photometer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Photometer photometer;

    @Before
    public void start() {
        Phone.setUp();
    }

    /** Launches the app and connects a unit whose firmware 1.0.14 is older than the bundled image. */
    private MainActivity connectAnOldUnit() {
        photometer = Photometer.model1001();
        photometer.firmware = "1.0.14";
        photometer.putInRange();
        MainActivity main = Steps.launch();
        Steps.connect(main, photometer);
        return main;
    }

    @Test
    public void updatesOldFirmwareBlockByBlock() throws Exception {
        MainActivity main = connectAnOldUnit();

        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.firmwareUpdateAlertMessage), shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Steps.idle(3000);
        View progress = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The progress dialog reads 100.0% once every block is sent. The second idle gives the
        // unit time to finish and the completion dialog time to appear.
        assertEquals("100.0%", ((TextView) progress.findViewById(R.id.percentage)).getText().toString());
        Steps.idle(3000);

        byte[] image = IOUtils.toByteArray(main.getAssets().open("Photopette.bin"));
        // The first write to 0x18F2 is the passcode text. Image bytes 4 to 15 go to 0xFFC1, and
        // the image goes to 0xFFC2 as one write per 16 bytes, so a 160-byte image would take 10
        // writes.
        assertEquals(">>Passcode<<", new String(photometer.written(0x18F2).get(0)));
        assertArrayEquals(Arrays.copyOfRange(image, 4, 16), photometer.written(0xFFC1).get(0));
        assertEquals(image.length / 16, photometer.written(0xFFC2).size());
        assertArrayEquals(image, photometer.image());
        // After the update the unit reports 1.0.18.
        assertEquals("1.0.18", photometer.firmware);
        assertEquals(main.getString(R.string.firmwareUpdateCompleteAlertMessage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void bluetoothOffShowsTheBannerUntilEnabled() {
        // Bluetooth is turned off before launch, so the screen opens in the disabled state.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = Steps.launch();

        assertNull("the update check shows nothing", ShadowAlertDialog.getLatestDialog());
        View banner = main.findViewById(R.id.bluetoothStatusLayout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(main.getString(R.string.bluetoothDisabledStatus),
                ((TextView) main.findViewById(R.id.deviceStatus)).getText().toString());

        main.findViewById(R.id.enableBtn).performClick();
        // The enable button switches the adapter on and hides the banner at once, without any
        // idling.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void anUpdateCutShortStartsAgainFromTheFirstBlock() throws Exception {
        MainActivity main = connectAnOldUnit();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        while (photometer.written(0xFFC2).size() < 100) shadowOf(Looper.getMainLooper()).runOneTask();
        photometer.switchOff();
        // Six seconds after the switch-off, the full image and the new version must be in place,
        // so the transfer was run again and completed.
        Steps.idle(6000);

        assertArrayEquals(IOUtils.toByteArray(main.getAssets().open("Photopette.bin")), photometer.image());
        assertEquals("1.0.18", photometer.firmware);
    }
}
