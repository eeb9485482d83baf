/*
 * Holds process-wide Bluetooth connection state in one shared instance whose public fields any
 * component may read or write directly, with no locking around field access.
 */
package com.elrotia.noellay.photopette.singletons;

import android.bluetooth.BluetoothDevice;

import com.elrotia.noellay.photopette.model.Device;
import com.elrotia.noellay.photopette.service.BluetoothLeService;

import java.util.ArrayList;

public class BluetoothSession {
    public final ArrayList<BluetoothDevice> availableDeviceList = new ArrayList<>();
    public ArrayList<Device> deviceList;
    public BluetoothLeService mBluetoothLeService;
    public String deviceAddress = "";
    public String serialNumber="";
    public int batteryLevel = 0;
    public int chargingState = 0;
    public String hwVersion = "";
    public String fwVersion = "";
    public boolean mConnected = false;
    public boolean OTAisInProcess = false;
    public int currentConnectedPosition;

    public int currentDeviceID = 0;

    public boolean isCalibrated = false;
    public String calibratedDateTime;
    public double temperature;

    private static BluetoothSession sharedInstance = new BluetoothSession();

    /**
     * The field is set when the class loads, so getInstance returns that same object on each call;
     * the synchronized block only runs on the path where the field is null.
     */
    public static BluetoothSession getInstance() {
        if (sharedInstance == null) {
            synchronized (BluetoothSession.class) {
                sharedInstance = new BluetoothSession();
            }
        }

        return sharedInstance;
    }
}
