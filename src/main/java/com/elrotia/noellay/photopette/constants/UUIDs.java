package com.elrotia.noellay.photopette.constants;

import java.util.UUID;

/**
 * Characteristic UUID strings are upper case because BluetoothLeService compares them with
 * toUpperCase().
 */
public class UUIDs {
    /**
     * A device in normal mode advertises every one of these.
     */
    public static final UUID[] photopetteServiceUUIDs = {UUID.fromString("00002C00-0000-1000-8000-00805F9B34FB")};
    /**
     * Entry 0 is the service of a device that has rebooted into firmware-update mode.
     */
    public static final UUID[] otaServiceUUIDs = {UUID.fromString("F000FFC0-0451-4000-B000-000000000000")};
    /**
     * One scan filter each, so devices are found in normal and in update mode.
     */
    public static final UUID[] commonServiceUUIDs = {photopetteServiceUUIDs[0], otaServiceUUIDs[0]};
    /**
     * By LED index as the device reports it in 2C16. The device exposes one per index, in index
     * order, because BluetoothLeService.ledCharacteristic is read by that index too.
     */
    public static final String[] LEDS_CHARACTERISTIC_UUID = {
            "00002C10-0000-1000-8000-00805F9B34FB",
            "00002C11-0000-1000-8000-00805F9B34FB",
            "00002C12-0000-1000-8000-00805F9B34FB"
    };
}
