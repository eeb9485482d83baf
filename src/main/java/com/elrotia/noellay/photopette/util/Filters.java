/*
 * Builds the Android intent filters that each screen uses to register its broadcast receiver for
 * messages from the Bluetooth layer. Each method returns a new IntentFilter holding a fixed set of
 * action strings, so a receiver hears only the actions listed for it. Matching is by exact string,
 * so each entry must equal, character for character, the action the sender broadcasts; renaming an
 * action means changing both sides. Several filters share actions such as the disconnect action,
 * so one broadcast can reach more than one registered receiver.
 */
package com.elrotia.noellay.photopette.util;

import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;

public class Filters {

    /**
     * Covers connection lifecycle actions plus LED, battery, firmware, serial number and device id
     * data.
     */
    public static final IntentFilter getConnectDeviceIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_GATT_CLOSED");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_DATA_AVAILABLE");
        // This entry lacks the photopette segment that the others carry, so it matches only a
        // sender that uses this exact shorter string.
        intentFilter.addAction("com.elrotia.noellay.ACTION_AVAILABLE_LEDS");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_LED_INDEX");

        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_LED_WAVELENGTH");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_LED_CURRENTLEVELS");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_DISMISS_DIALOG");

        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_BATTERYLEVEL");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_FIRMWARE_VERSION");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_LED_CORRECTION_FACTOR");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_LED_SIGNED_PARAMETER");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_BATTERY_CHARGING_STATE");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_SERIAL_NO");

        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_DEVICE_ID");
        return intentFilter;
    }

    /**
     * Adds the disconnect action alongside the LED, buzzer and trigger actions, so a receiver
     * using this filter also hears when the link drops.
     */
    public static final IntentFilter getADCIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_LED_SETTING");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_BUZZER");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_TRIGGER");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_GATT_DISCONNECTED");

        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_SETLED");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_RGB_LED");
        return intentFilter;
    }

    /**
     * Mixes the GPS on and off actions with device actions, so one receiver handles both location
     * state and trigger, battery and buzzer events.
     */
    public static final IntentFilter getSettingFragmentIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_TRIGGER");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_BATTERYLEVEL");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_GPS_ON");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_GPS_OFF");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_BUZZER");
        return intentFilter;
    }

    /**
     * The only filter with a platform action: BluetoothAdapter.ACTION_STATE_CHANGED comes from the
     * system when the adapter turns on or off, while the rest are app actions.
     */
    public static final IntentFilter getMainActivityIntentFilter() {
        final IntentFilter bluetoothIntentFilter = new IntentFilter();
        bluetoothIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        bluetoothIntentFilter.addAction("com.elrotia.noellay.photopette.ACTION_GATT_DISCONNECTED");
        bluetoothIntentFilter.addAction("com.elrotia.noellay.photopette.ACTION_FIRMWARE_VERSION");
        bluetoothIntentFilter.addAction("com.elrotia.noellay.photopette.ACTION_HARDWARE_VERSION");
        // The three image actions and the finish action appear only in this filter, so only a
        // receiver registered with it gets them.
        bluetoothIntentFilter.addAction("com.elrotia.noellay.photopette.ACTION_IMAGE_NOTIFY");
        bluetoothIntentFilter.addAction("com.elrotia.noellay.photopette.ACTION_IMAGE_NOTIFY_UPDATE");
        bluetoothIntentFilter.addAction("com.elrotia.noellay.photopette.ACTION_IMAGE_BLOCK");
        bluetoothIntentFilter.addAction("com.elrotia.noellay.photopette.ACTION_FINISH");
        bluetoothIntentFilter.addAction("com.elrotia.noellay.photopette.ACTION_CALIBRATION_MODE");
        bluetoothIntentFilter.addAction("com.elrotia.noellay.photopette.ACTION_TEMPERATURE");

        return bluetoothIntentFilter;
    }

    /**
     * Unlike the other filters it omits the disconnect action, so a receiver on this filter alone
     * is not told when the connection drops.
     */
    public static final IntentFilter getSelfTestIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_LED_SETTING");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_SETLED");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_BUZZER");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_TRIGGER");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_RGB_LED");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_SERIAL_NO");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_CALIBRATION_MODE");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_BATTERY_CYCLE_COUNT");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_FIRMWARE_VERSION");
        intentFilter.addAction("com.elrotia.noellay.photopette.ACTION_HARDWARE_VERSION");

        return intentFilter;
    }
}
