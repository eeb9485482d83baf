package com.elrotia.noellay.photopette.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.elrotia.noellay.photopette.constants.UUIDs;
import com.elrotia.noellay.photopette.singletons.BluetoothSession;
import com.elrotia.noellay.photopette.util.Converter;
import com.elrotia.noellay.photopette.util.Logs;
import com.elrotia.noellay.photopette.util.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service {
    /**
     * Descriptor that setCharacteristicNotification looks up on each characteristic and writes the
     * enable-notification value into; a characteristic without it gets no notifications.
     */
    private static final UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Version threshold: firmware that compares below it gets per-colour LED writes and a UINT8
     * buzzer, while firmware at or above it gets the single RGB characteristic and a UINT16
     * buzzer; broadcastUpdate decodes the buzzer value with the same split.
     */
    private final static String newFirmwareVersion = "1.0.15";

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set to CONNECTING by connect, to CONNECTED by the callback and to DISCONNECTED by
     * sendACTION_GATT_DISCONNECTED; the callback's disconnect branch checks it so that a teardown
     * already done by disconnect() is not repeated.
     */
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Filled by getSupportedGattCharacteristics from the discovered UUIDs. Any the device lacks
     * stay null or keep the value from an earlier link, and a null field never matches in
     * broadcastUpdate because equals(null) is false.
     */
    public BluetoothGattCharacteristic batteryChargingStateCharacteristic,batteryLevelCharacteristic, batteryCycleCountCharacteristic, ledSignedParameterCharacteristic,imageBlockCharacteristic;
    public BluetoothGattCharacteristic temperatureCharacteristic, fwVersionCharacteristic, calibrationModeCharacteristic, serialNoCharacteristic, assemblyDateCharacteristic,ledCorrectionFactorCharacteristic,imageNotifyCharacteristic;
    private BluetoothGattCharacteristic buzzerCharacteristic, realTimeCurrentLevelCharacteristic, adcCharacteristic, adcOffCharacteristic, yValueCharacteristic, applicationIDCharacteristic;
    private BluetoothGattCharacteristic xValueCharacteristic, zValueCharacteristic, triggerButtonCharacteristic, availableLEDsCharacteristic;
    public BluetoothGattCharacteristic ledWavelengthCharacteristic, redLedCharacteristic, greenLedCharacteristic, blueLedCharacteristic, rgbLedCharacteristic, ledIndexCharacteristic,hwVersionCharacteristic;
    public BluetoothGattCharacteristic ledCurrentlevelCharacteristic,fwUpgradeCharacteristic,passCodeCharacteristic, deviceIDCharacteristic;

    /**
     * Service list from the latest discovery; getSupportedGattCharacteristics iterates it, so it
     * must be assigned first, as onServicesDiscovered does.
     */
    private List<BluetoothGattService> services;

    /**
     * Last colour index switched on under older firmware (1, 2 or 4); setRGBLEDOn(0) switches off
     * this colour, so an off request before any colour was set turns blue off.
     */
    public static int currentRGB = 4;
    /**
     * Characteristics whose uppercased UUID appears in UUIDs.LEDS_CHARACTERISTIC_UUID;
     * broadcastUpdate answers any of them with ACTION_LED_SETTING.
     */
    public final List<BluetoothGattCharacteristic> ledCharacteristic = new ArrayList<>();

    /**
     * Latest decoded ADC on and off values. They are not broadcast when they arrive but are
     * attached to the next real-time current level broadcast, and they stay empty until the first
     * ADC event.
     */
    private ArrayList<Integer> adcOnArrayList = new ArrayList<Integer>();
    private ArrayList<Integer> adcOffArrayList = new ArrayList<Integer>();

    /**
     * Returned by onBind so that clients in the same process can reach this instance through
     * LocalBinder.getService.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Receives the GATT events for the connection opened in connect; every characteristic read,
     * change and write ends in broadcastUpdate(characteristic).
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // When the session already reports mConnected, a connected event changes
                    // nothing here, so no second discovery chain starts.
                    if (!BluetoothSession.getInstance().mConnected) {
                        Log.i("gattCallback", "STATE_CONNECTED ");
                        mConnectionState = BluetoothProfile.STATE_CONNECTED;
                        broadcastUpdate("com.elrotia.noellay.photopette.ACTION_GATT_CONNECTED");
                        // Discovery runs on the handle created by connect, and its result arrives
                        // in onServicesDiscovered.
                        mBluetoothGatt.discoverServices();
                    }
                    return;
                case BluetoothProfile.STATE_DISCONNECTING:
                    // There is no break here, so a disconnecting event is logged and then handled
                    // exactly like a disconnected one.
                    Logs.showInfoLog("gattCallback", "STATE_DISCONNECTING");
                case BluetoothProfile.STATE_DISCONNECTED:
                    // Work already done is skipped: disconnect() runs didDisconnect itself and
                    // sets the state to DISCONNECTED, so a later event for the same link does
                    // nothing.
                    if (mConnectionState != BluetoothProfile.STATE_DISCONNECTED) {
                        Log.e("gattCallback", "STATE_DISCONNECTED "+BluetoothSession.getInstance().OTAisInProcess);
                        // didDisconnect refreshes the cache and closes the old handle before any
                        // reconnect, so the connect call below opens a new BluetoothGatt rather
                        // than reusing the closed one.
                        didDisconnect();
                        // reconnect to the same device while a firmware upgrade is running
                        if(BluetoothSession.getInstance().OTAisInProcess) {
                            // Takes the address from the session's device list at
                            // currentConnectedPosition; while an upgrade runs, each drop triggers
                            // a new attempt from this callback.
                            connect(BluetoothSession.getInstance().deviceList.get(BluetoothSession.getInstance().currentConnectedPosition).getDeviceAddress());
                        }
                    }

                    return;
                // Any other state value is only logged.
                default:
                    Log.e("gattCallback", "STATE_OTHER ");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Order matters: the services must be fetched before the mapping iterates them, and
            // the mapping must set applicationIDCharacteristic and possibly the OTA flag before
            // setApplicationID picks the next step.
            services = getSupportedGattServices();
            getSupportedGattCharacteristics();
            setApplicationID();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are dropped, so a read that fails, such as the available LEDs read at
            // the end of setNotification, broadcasts nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(characteristic);
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications enabled by setNotification land here and are decoded by the same
            // dispatcher as reads.
            broadcastUpdate(characteristic);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // Write confirmations are dispatched whatever their status; the confirmation of the
            // application ID write is what moves the setup chain on to getHwVersion.
            broadcastUpdate(characteristic);
        }
    };

   /**
    * First step after discovery: writes the fixed UINT16 application ID, and the write's
    * confirmation continues with getHwVersion. When the characteristic is missing or an upgrade is
    * running, it goes straight to getHwVersion.
    */
   private void setApplicationID() {
       if (applicationIDCharacteristic != null && !BluetoothSession.getInstance().OTAisInProcess)
        writeCharacteristic(applicationIDCharacteristic, 65261, BluetoothGattCharacteristic.FORMAT_UINT16);
       else getHwVersion();
    }
    /**
     * During a firmware upgrade only the hardware version is read, and the chain ends with that
     * read's broadcast; otherwise notifications are set up. The read goes through the session's
     * service instance, which is expected to be this one.
     */
    private void getHwVersion() {
        if (hwVersionCharacteristic != null && BluetoothSession.getInstance().OTAisInProcess)
            readCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.hwVersionCharacteristic);
        else openNotificationForCharacteristicsAndSettingLEDs();
    }

    /**
     * Starts an asynchronous read whose value comes back through onCharacteristicRead. Before
     * initialize and connect, or after close, it only logs. The GATT client runs one operation at
     * a time, so the platform refuses a read issued while another is pending.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w("***", "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Sets the raw bytes on the characteristic and queues the write; the confirmation returns
     * through onCharacteristicWrite and is dispatched like a read.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] bytesValue) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w("***", "BluetoothAdapter not initialized");
            return;
        }
        characteristic.setValue(bytesValue);
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Encodes intValue in intFormat at offset 0, low byte first, before queuing the write; for
     * example, 300 with FORMAT_UINT16 becomes the bytes 44 and 1.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, int intValue, int intFormat) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w("***", "BluetoothAdapter not initialized");
            return;
        }
        characteristic.setValue(intValue, intFormat, 0);
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Order matters: the cache refresh uses mBluetoothGatt, which close then sets to null, and the
     * broadcast comes last so receivers see a link that is already torn down.
     */
    private void didDisconnect() {
        callRefreshDeviceCache();
        close();
        sendACTION_GATT_DISCONNECTED();
    }

    /**
     * Resets the state before broadcasting, so the callback's disconnect guard ignores any later
     * event for this link.
     */
    private void sendACTION_GATT_DISCONNECTED() {
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        broadcastUpdate("com.elrotia.noellay.photopette.ACTION_GATT_DISCONNECTED");
    }

    /**
     * Central dispatcher: compares the characteristic with each mapped field in turn, and the
     * first match decides the action and decoding. Some branches do more than broadcast: the
     * application ID advances the setup chain, ADC values are only stored, the battery level
     * triggers prepareForOTA, the passcode starts the upgrade handshake and the upgrade
     * characteristic sets the OTA flag. A characteristic that matches nothing is ignored.
     */
    private void broadcastUpdate(final BluetoothGattCharacteristic characteristic) {

        if (characteristic.equals(applicationIDCharacteristic)){
            getHwVersion();
        }
        else  if (characteristic.equals(serialNoCharacteristic)) {
            broadcastUpdateByteArrayToString(characteristic, "com.elrotia.noellay.photopette.ACTION_SERIAL_NO");
        } else if (characteristic.equals(assemblyDateCharacteristic)) {
            broadcastUpdateByteArrayToString(characteristic, "com.elrotia.noellay.photopette.ACTION_ASSEMBLY_DATE");
        } else if (characteristic.equals(buzzerCharacteristic)) {
            // Older firmware was written a UINT8 on/off value (see setBuzzer).
            broadcastUpdateZeroAllowedIntValue(characteristic, "com.elrotia.noellay.photopette.ACTION_BUZZER", Utils.compareVersion(BluetoothSession.getInstance().fwVersion, newFirmwareVersion) < 0 ? BluetoothGattCharacteristic.FORMAT_UINT8 : BluetoothGattCharacteristic.FORMAT_UINT16);
        } else if (characteristic.equals(fwVersionCharacteristic)) {
            broadcastUpdateByteArrayToString(characteristic, "com.elrotia.noellay.photopette.ACTION_FIRMWARE_VERSION");
        } else if (characteristic.equals(hwVersionCharacteristic)) {
            broadcastUpdateByteArrayToString(characteristic, "com.elrotia.noellay.photopette.ACTION_HARDWARE_VERSION");
        } else if (characteristic.equals(adcCharacteristic)) {
            // ADC values are kept, not broadcast; broadcastUpdateByteArrayToDoubleArray sends them
            // along with the next real-time current level.
            adcOnArrayList = convertByteArrayToIntArray(characteristic);
        } else if (characteristic.equals(adcOffCharacteristic)) {
            adcOffArrayList = convertByteArrayToIntArray(characteristic);
        } else if (characteristic.equals(realTimeCurrentLevelCharacteristic)) {
            // Decoded with a divisor of 100 and sent together with the stored ADC lists.
            broadcastUpdateByteArrayToDoubleArray(characteristic, "com.elrotia.noellay.photopette.ACTION_SETLED", 100);
        } else if (characteristic.equals(availableLEDsCharacteristic)) {
            broadcastUpdateByteArrayToIntArray(characteristic, "com.elrotia.noellay.ACTION_AVAILABLE_LEDS");
        } else if (characteristic.equals(calibrationModeCharacteristic)) {
            // Only the action is sent here and the characteristic value is not attached; the LED
            // index and image branches below behave the same way.
            broadcastUpdate("com.elrotia.noellay.photopette.ACTION_CALIBRATION_MODE");
        } else if (characteristic.equals(ledIndexCharacteristic)) {
            broadcastUpdate("com.elrotia.noellay.photopette.ACTION_LED_INDEX");
        } else if (characteristic.equals(triggerButtonCharacteristic)) {
            broadcastUpdateIntValue(characteristic, "com.elrotia.noellay.photopette.ACTION_TRIGGER", BluetoothGattCharacteristic.FORMAT_UINT8);
        }  else if (characteristic.equals(imageNotifyCharacteristic)) {
            broadcastUpdate("com.elrotia.noellay.photopette.ACTION_IMAGE_NOTIFY_UPDATE");
        }  else if (characteristic.equals(imageBlockCharacteristic)) {
            broadcastUpdate("com.elrotia.noellay.photopette.ACTION_IMAGE_BLOCK");
        } else if (ledCharacteristic.contains(characteristic)) {
            broadcastUpdate("com.elrotia.noellay.photopette.ACTION_LED_SETTING");
        } else if (characteristic.equals(ledWavelengthCharacteristic)) {
            broadcastUpdateIntValue(characteristic, "com.elrotia.noellay.photopette.ACTION_LED_WAVELENGTH", BluetoothGattCharacteristic.FORMAT_UINT16);
        } else if (characteristic.equals(ledCurrentlevelCharacteristic)) {
            broadcastUpdateIntValue(characteristic, "com.elrotia.noellay.photopette.ACTION_LED_CURRENTLEVELS", BluetoothGattCharacteristic.FORMAT_UINT32);
        } else if (characteristic.equals(redLedCharacteristic)) {
            broadcastUpdateIntValue(characteristic, "com.elrotia.noellay.photopette.ACTION_RED_LED", BluetoothGattCharacteristic.FORMAT_UINT8);
        } else if (characteristic.equals(greenLedCharacteristic)) {
            broadcastUpdateIntValue(characteristic, "com.elrotia.noellay.photopette.ACTION_GREEN_LED", BluetoothGattCharacteristic.FORMAT_UINT8);
        } else if (characteristic.equals(blueLedCharacteristic)) {
            broadcastUpdateIntValue(characteristic, "com.elrotia.noellay.photopette.ACTION_BLUE_LED", BluetoothGattCharacteristic.FORMAT_UINT8);
        } else if (characteristic.equals(rgbLedCharacteristic)) {
            broadcastUpdateIntValue(characteristic, "com.elrotia.noellay.photopette.ACTION_RGB_LED", BluetoothGattCharacteristic.FORMAT_UINT8);
        } else if (characteristic.equals(batteryCycleCountCharacteristic)) {
            broadcastUpdateIntValue(characteristic, "com.elrotia.noellay.photopette.ACTION_BATTERY_CYCLE_COUNT", BluetoothGattCharacteristic.FORMAT_UINT16);
        } else if (characteristic.equals(ledCorrectionFactorCharacteristic)) {
            // Fixed-point value scaled by 1000, so 1250 gives 1.25; as in broadcastUpdateIntValue,
            // a zero value is left out of the Intent.
            broadcastUpdateIntValueWithDivision(characteristic, "com.elrotia.noellay.photopette.ACTION_LED_CORRECTION_FACTOR", BluetoothGattCharacteristic.FORMAT_UINT16, 1000);
        } else if (characteristic.equals(ledSignedParameterCharacteristic)) {
            broadcastUpdateIntValueWithDivision(characteristic, "com.elrotia.noellay.photopette.ACTION_LED_SIGNED_PARAMETER", BluetoothGattCharacteristic.FORMAT_UINT16, 1000);
        } else if (characteristic.equals(deviceIDCharacteristic)) {
            broadcastUpdateIntValue(characteristic, "com.elrotia.noellay.photopette.ACTION_DEVICE_ID", BluetoothGattCharacteristic.FORMAT_UINT32);
        } else if (characteristic.equals(temperatureCharacteristic)) {
            final Intent intent = new Intent("com.elrotia.noellay.photopette.ACTION_TEMPERATURE");
            int intValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            // Raw value in tenths, so 253 gives 25.3, and zero stays 0.0; the value is also cached
            // in the session for later readers.
            double temperature = intValue != 0 ? intValue / 10.0 : 0.0;
            intent.putExtra("com.elrotia.noellay.photopette.EXTRA_DATA", temperature);
            BluetoothSession.getInstance().temperature=temperature;
            sendBroadcast(intent);
        } else if (characteristic.equals(batteryLevelCharacteristic)) {
            final Intent intent = new Intent("com.elrotia.noellay.photopette.ACTION_BATTERYLEVEL");
            int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            // Maps the raw byte linearly: raw 100 gives (100 - 40) * 1.66 = 99.6, which rounds to
            // 100, and raw 40 gives 0.
            int batteryLevel = Math.round((float) ((value - 40) * 1.66));

            // Only the lower end is clamped: raw 30 gives -16.6, which rounds to -17 and is stored
            // as 0.
            batteryLevel = batteryLevel >= 0 ? batteryLevel : 0;
            // Every battery-level event also issues a version read when the device shows upgrade
            // characteristics; prepareForOTA decides which read.
            prepareForOTA();
            intent.putExtra("com.elrotia.noellay.photopette.EXTRA_DATA", batteryLevel);
            BluetoothSession.getInstance().batteryLevel = batteryLevel;
            sendBroadcast(intent);
        } else if (characteristic.equals(batteryChargingStateCharacteristic)) {
            final Intent intent = new Intent("com.elrotia.noellay.photopette.ACTION_BATTERY_CHARGING_STATE");
            int intValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            intent.putExtra("com.elrotia.noellay.photopette.EXTRA_DATA", intValue);
            BluetoothSession.getInstance().chargingState = intValue;
            sendBroadcast(intent);
        }
        else if (characteristic.equals(passCodeCharacteristic)){
            // A passcode event is answered by writing these bytes, in the platform default
            // charset, to the firmware-upgrade characteristic; that write's confirmation then
            // lands in the next branch.
            byte[] passCode = "%Photopette%".getBytes();
            writeCharacteristic(fwUpgradeCharacteristic,passCode);

        }
        else if (characteristic.equals(fwUpgradeCharacteristic)){
            // Confirmation of the passcode write: marks the upgrade as running, which turns the
            // setup chain to the hardware version read and makes a disconnect reconnect to the
            // same device. It also clears the service cache so the next discovery reads the device
            // afresh.
            BluetoothSession.getInstance().OTAisInProcess=true;
            callRefreshDeviceCache();
        }

    }

    /**
     * Sends an action with no extras, so receivers only learn which event happened.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendBroadcast(intent);
    }

    /**
     * The raw bytes go in first under EXTRA_DATA; when the value is non-empty and Converter
     * returns a string, the string replaces them under the same key, so receivers may get either
     * type.
     */
    private void broadcastUpdateByteArrayToString(BluetoothGattCharacteristic characteristic, String action){
        final Intent intent = new Intent(action);
        byte[] data = characteristic.getValue();
        String stringValue = Converter.ByteArrayToString(data);
        intent.putExtra("com.elrotia.noellay.photopette.EXTRA_DATA", data);
        if (data != null && data.length > 0 && stringValue != null)
            intent.putExtra("com.elrotia.noellay.photopette.EXTRA_DATA", stringValue);
        sendBroadcast(intent);
    }

    /**
     * Reads the value as consecutive UINT16 pairs, passing byte i and byte i+1 to
     * Converter.buildUint16fromByte. It assumes an even byte count, so 6 bytes give 3 values.
     */
    private ArrayList<Integer> convertByteArrayToIntArray(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        ArrayList<Integer> convertedArray = new ArrayList<Integer>();
        for (int i = 0; i < data.length; i += 2) {
            convertedArray.add(Converter.buildUint16fromByte(data[i], data[i + 1]));
        }
        return convertedArray;
    }

    /**
     * A null or empty value leaves EXTRA_DATA out; otherwise the int array from Converter is
     * attached.
     */
    private void broadcastUpdateByteArrayToIntArray(BluetoothGattCharacteristic characteristic, String action) {
        final Intent intent = new Intent(action);
        byte[] data = characteristic.getValue();
        if (data != null && data.length > 0)
            intent.putExtra("com.elrotia.noellay.photopette.EXTRA_DATA", Converter.byteArraytoIntArray(data));
        sendBroadcast(intent);
    }

    /**
     * Each byte pair becomes one UINT16 divided by divisor, e.g. 350 with a divisor of 100 gives
     * 3.5. The array has five slots, so the value can be at most 10 bytes; unused slots stay 0.0.
     */
    private void broadcastUpdateByteArrayToDoubleArray(BluetoothGattCharacteristic characteristic, String action, double divisor) {
        final Intent intent = new Intent(action);
        byte[] data = characteristic.getValue();
        int convertedValue = 0;
        double[] convertedArray = new double[5];
        // j counts byte pairs, so bytes 2j and 2j+1 fill slot j.
        for (int i = 0, j = 0; i < data.length; i += 2, ++j) {
            convertedValue = Converter.buildUint16fromByte(data[i], data[i + 1]);
            convertedArray[j] = convertedValue / divisor;
        }
        // The ADC lists sent here are whatever the latest ADC events stored, so they can be older
        // than the current levels.
        intent.putExtra("com.elrotia.noellay.photopette.ACTION_ADC_ON", adcOnArrayList);
        intent.putExtra("com.elrotia.noellay.photopette.ACTION_ADC_OFF", adcOffArrayList);
        intent.putExtra("com.elrotia.noellay.photopette.ACTION_REALTIME_CURRENTLEVEL", convertedArray);
        sendBroadcast(intent);
    }

    /**
     * Zero is treated as no value and the extra is left out, so a receiver reading EXTRA_DATA with
     * a default gets that default instead of 0; use broadcastUpdateZeroAllowedIntValue where 0 is
     * meaningful, as the buzzer does.
     */
    private void broadcastUpdateIntValue(BluetoothGattCharacteristic characteristic, String action, int intFormat) {
        final Intent intent = new Intent(action);
        int intValue = characteristic.getIntValue(intFormat, 0);
        if (intValue != 0)
            intent.putExtra("com.elrotia.noellay.photopette.EXTRA_DATA", intValue);
        sendBroadcast(intent);
    }

    /**
     * Like broadcastUpdateIntValue but it always attaches the value, so an off state of 0 still
     * reaches receivers.
     */
    private void broadcastUpdateZeroAllowedIntValue(BluetoothGattCharacteristic characteristic, String action, int intFormat) {
        final Intent intent = new Intent(action);
        int intValue = characteristic.getIntValue(intFormat, 0);
        intent.putExtra("com.elrotia.noellay.photopette.EXTRA_DATA", intValue);
        sendBroadcast(intent);
    }

    /**
     * Zero is left out as in broadcastUpdateIntValue, and other values become doubles; for
     * example, 875 divided by 1000 gives 0.875.
     */
    private void broadcastUpdateIntValueWithDivision(BluetoothGattCharacteristic characteristic, String action, int intFormat, double divisor) {
        final Intent intent = new Intent(action);
        int intValue = characteristic.getIntValue(intFormat, 0);
        if (intValue != 0)
            intent.putExtra("com.elrotia.noellay.photopette.EXTRA_DATA", intValue / divisor);
        sendBroadcast(intent);
    }

    /**
     * Must succeed before connect, readCharacteristic or the write helpers do anything. The
     * manager is fetched once and kept, while the adapter is fetched on each call, and false is
     * returned when either is unavailable.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e("BluetoothLeService", "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e("BluetoothLeService", "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Asks the system manager for the live GATT state of the current device instead of trusting
     * mConnectionState. It is false when no handle is open, including after close, and it needs
     * initialize to have set mBluetoothManager.
     */
    public boolean isConnected() {
        return mBluetoothGatt != null && mBluetoothManager.getConnectionState(mBluetoothGatt.getDevice(), BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
    }


    /**
     * Opens a new GATT client with autoConnect false, so the system tries this device directly
     * rather than waiting for it to appear, and results arrive through mGattCallback. A true
     * return only means the attempt started; getRemoteDevice throws IllegalArgumentException for a
     * malformed address.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w("BluetoothLeService", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w("BluetoothLeService", "Device not found.  Unable to connect.");
            return false;
        }
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    /**
     * Calls the non-public refresh method through reflection. getMethod throws rather than
     * returning null when the method is absent, so that case and a null gatt both end in the catch
     * and return false.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // hidden BluetoothGatt.refresh() clears the cached service list
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                return (Boolean) refreshMethod.invoke(gatt);
            }
        } catch (Exception e) {
            Log.e("BluetoothLeService", "An exception occured while refreshing device " + e);
            return false;
        }
        return false;
    }

    /**
     * Refreshes the current handle and discards the result; with no open handle it only logs the
     * exception.
     */
    public void callRefreshDeviceCache() {
        refreshDeviceCache( mBluetoothGatt);
    }

    /**
     * Tears the link down at once instead of waiting for the callback: it requests the disconnect,
     * then didDisconnect closes the handle and broadcasts. Closing unregisters the callback, so
     * the system's own disconnected event may never arrive, and if it does the state guard ignores
     * it.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w("BluetoothLeService", "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
        didDisconnect();
    }

    /**
     * Releases the client and clears the field, which makes the null checks in the read, write and
     * notification helpers stop early until connect runs again.
     */
    private void close() {
        if (mBluetoothGatt == null)
            return;
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * Both steps are needed: setCharacteristicNotification only enables local delivery, and the
     * descriptor write tells the peripheral to start sending. A characteristic the device lacks,
     * or one without the 0x2902 descriptor, is skipped.
     */
    private boolean setCharacteristicNotification(final BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w("BluetoothLeService", "BluetoothAdapter not initialized");
            return false;
        }
        if (characteristic == null) return false;
        mBluetoothGatt.setCharacteristicNotification(characteristic,true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CONFIG_DESCRIPTOR);
        if (descriptor == null) return false;
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Null when no handle is open; otherwise the services from the last discovery.
     */
    private List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getServices();
    }

    private void getSupportedGattCharacteristics() {
        // The LED characteristics of an earlier link go, or a reconnected device is written
        // through them.
        ledCharacteristic.clear();
        // Matches on the uppercased UUID string. A UUID found in the LED list never reaches the
        // switch, and a later characteristic with the same UUID replaces the earlier field value.
        for (BluetoothGattService gattService : services) {
            Logs.showInfoLog("Fw 1.1","Services "+gattService.getUuid());
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (final BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                Log.i("CHARACTERISTIC", gattService.getUuid().toString() + "--" + characteristic.getUuid().toString());
                if (Arrays.asList(UUIDs.LEDS_CHARACTERISTIC_UUID).contains(characteristic.getUuid().toString().toUpperCase())) {
                    ledCharacteristic.add(characteristic);
                } else {
                    switch (characteristic.getUuid().toString().toUpperCase()) {
                        case "00002A26-0000-1000-8000-00805F9B34FB":
                            fwVersionCharacteristic = characteristic;
                            break;
                        case "00002A27-0000-1000-8000-00805F9B34FB":
                            hwVersionCharacteristic = characteristic;
                            break;
                        case "00002A25-0000-1000-8000-00805F9B34FB":
                            serialNoCharacteristic = characteristic;
                            break;
                        case "00002A19-0000-1000-8000-00805F9B34FB":
                            batteryLevelCharacteristic = characteristic;
                            break;
                        case "0000FFE1-0000-1000-8000-00805F9B34FB":
                            temperatureCharacteristic = characteristic;
                            break;
                        case "00002AEE-0000-1000-8000-00805F9B34FB":
                            realTimeCurrentLevelCharacteristic = characteristic;
                            break;
                        case "00002C01-0000-1000-8000-00805F9B34FB":
                            calibrationModeCharacteristic = characteristic;
                            break;
                        case "00002C09-0000-1000-8000-00805F9B34FB":
                            assemblyDateCharacteristic = characteristic;
                            break;
                        case "00002C15-0000-1000-8000-00805F9B34FB":
                            ledCurrentlevelCharacteristic = characteristic;
                            break;
                        case "00001902-0000-1000-8000-00805F9B34FB":
                            buzzerCharacteristic = characteristic;
                            break;
                        case "00002AEA-0000-1000-8000-00805F9B34FB":
                            adcCharacteristic = characteristic;
                            break;
                        case "00002AEB-0000-1000-8000-00805F9B34FB":
                            adcOffCharacteristic = characteristic;
                            break;
                        case "00002C16-0000-1000-8000-00805F9B34FB":
                            availableLEDsCharacteristic = characteristic;
                            break;
                        case "00002AED-0000-1000-8000-00805F9B34FB":
                            triggerButtonCharacteristic = characteristic;
                            break;
                        case "00002C17-0000-1000-8000-00805F9B34FB":
                            Logs.showInfoLog("App Id","App Id");
                            applicationIDCharacteristic = characteristic;
                            break;
                        case "00002C08-0000-1000-8000-00805F9B34FB":
                            deviceIDCharacteristic = characteristic;
                            break;
                        case "00002D01-0000-1000-8000-00805F9B34FB":
                            batteryCycleCountCharacteristic = characteristic;
                            break;
                        case "00002D03-0000-1000-8000-00805F9B34FB":
                            batteryChargingStateCharacteristic = characteristic;
                            break;
                        case "0000FFA3-0000-1000-8000-00805F9B34FB":
                            xValueCharacteristic = characteristic;
                            break;
                        case "0000FFA4-0000-1000-8000-00805F9B34FB":
                            yValueCharacteristic = characteristic;
                            break;
                        case "0000FFA5-0000-1000-8000-00805F9B34FB":
                            zValueCharacteristic = characteristic;
                            break;
                        case "00002C14-0000-1000-8000-00805F9B34FB":
                            ledWavelengthCharacteristic = characteristic;
                            break;
                        case "0000FFD1-0000-1000-8000-00805F9B34FB":
                            redLedCharacteristic = characteristic;
                            break;
                        case "0000FFD2-0000-1000-8000-00805F9B34FB":
                            greenLedCharacteristic = characteristic;
                            break;
                        case "0000FFD3-0000-1000-8000-00805F9B34FB":
                            blueLedCharacteristic = characteristic;
                            break;
                        case "0000FF00-0000-1000-8000-00805F9B34FB":
                            rgbLedCharacteristic = characteristic;
                            break;
                        case "00002C13-0000-1000-8000-00805F9B34FB":
                            ledIndexCharacteristic = characteristic;
                            break;
                        case "00002C19-0000-1000-8000-00805F9B34FB":
                            ledCorrectionFactorCharacteristic = characteristic;
                            break;
                        case "00002C20-0000-1000-8000-00805F9B34FB":
                            ledSignedParameterCharacteristic = characteristic;
                            break;
                        case "000018F1-0000-1000-8000-00805F9B34FB":
                            fwUpgradeCharacteristic = characteristic;
                            break;
                        case "000018F2-0000-1000-8000-00805F9B34FB":
                            passCodeCharacteristic = characteristic;
                            break;
                        case "F000FFC2-0451-4000-B000-000000000000":
                            // Either image-transfer UUID marks a device in upgrade mode; finding
                            // one sets OTAisInProcess during discovery, before setApplicationID
                            // runs, so the application ID write and the notification setup are
                            // skipped.
                            BluetoothSession.getInstance().OTAisInProcess=true;
                            imageBlockCharacteristic = characteristic;
                            break;
                        case "F000FFC1-0451-4000-B000-000000000000":
                            imageNotifyCharacteristic = characteristic;
                            BluetoothSession.getInstance().OTAisInProcess=true;
                            // Tells the app as soon as the image-notify characteristic is found,
                            // before the rest of discovery is mapped.
                            final Intent intent = new Intent("com.elrotia.noellay.photopette.ACTION_IMAGE_NOTIFY");
                            sendBroadcast(intent);
                            break;
                        default:
                }
                }
            }
        }
    }

    /**
     * Runs only when the device has a battery level characteristic and no upgrade is running. The
     * charging-state characteristic is included only when the correction-factor characteristic
     * exists, and entries the device lacks stay null and are skipped by
     * setCharacteristicNotification.
     */
    private void openNotificationForCharacteristicsAndSettingLEDs() {

        if ( batteryLevelCharacteristic!=null && !BluetoothSession.getInstance().OTAisInProcess) {
            if (ledCorrectionFactorCharacteristic == null) {
                BluetoothGattCharacteristic characteristicsArray[] = {batteryLevelCharacteristic,adcCharacteristic, adcOffCharacteristic, yValueCharacteristic, xValueCharacteristic, zValueCharacteristic, triggerButtonCharacteristic, realTimeCurrentLevelCharacteristic, temperatureCharacteristic};
                setNotification(characteristicsArray);
            }else {
                BluetoothGattCharacteristic characteristicsArray[] = {batteryLevelCharacteristic,adcCharacteristic, adcOffCharacteristic, yValueCharacteristic, xValueCharacteristic, zValueCharacteristic, triggerButtonCharacteristic, realTimeCurrentLevelCharacteristic,batteryChargingStateCharacteristic, temperatureCharacteristic};
                setNotification(characteristicsArray);
            }
        }
    }

    // enables notifications one by one, 250 ms apart, then reads the available LEDs
    private void setNotification(final BluetoothGattCharacteristic[] characteristicsArray) {
        // The tasks run on the main thread, one after another, in the order they are posted.
        Handler handler = new Handler(Looper.getMainLooper());
        // The loop runs one step past the array, and that extra index schedules the available LEDs
        // read after the last notification. Each step waits 250 ms longer than the previous one,
        // so with 10 characteristics the notifications start at 250 to 2500 ms and the read at
        // 2750 ms. The spacing gives each descriptor write time to finish, because the GATT client
        // runs one operation at a time.
        for (int i = 0; i <= characteristicsArray.length; i++) {
            // Copied into a final local so each Runnable keeps its own index.
            final int delayIndex = i;
            Runnable delayedTask = new Runnable() {
                @Override
                public void run() {
                    if (delayIndex == characteristicsArray.length) {
                        Logs.showInfoLog("CHARACTERISTIC", "startAvailableLedCharacteristic" + availableLEDsCharacteristic);
                        readCharacteristic(availableLEDsCharacteristic);
                    } else {
                        setCharacteristicNotification(characteristicsArray[delayIndex]);
                    }
                }
            };
            handler.postDelayed(delayedTask, (i + 1) * 250);
        }
    }

    /**
     * Last state recorded by this service, which can differ from the system's view; isConnected
     * asks the system instead.
     */
    public int getConnectionState() {
        return mConnectionState;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Lets a client bound in the same process get this instance directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Reads the firmware version if the upgrade characteristic was found, else the hardware
     * version if the image-block characteristic was found, else nothing. It runs on every
     * battery-level event, so these reads repeat with each one, and both go through the session's
     * service instance.
     */
    private void prepareForOTA(){
        Logs.showInfoLog("prepareForOTA",fwUpgradeCharacteristic+"-"+imageBlockCharacteristic);
        if (fwUpgradeCharacteristic!=null)
            readCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.fwVersionCharacteristic);
        else if (imageBlockCharacteristic!=null)
            readCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.hwVersionCharacteristic);
    }

    /**
     * Static helpers like this reach the service through BluetoothSession, which must already hold
     * the bound instance; the command is the bytes of the literal in the platform default charset.
     */
    public static final void startCalibrationMode() {
        byte[] commandBytes = "&%>>START<<%&".getBytes();
        BluetoothSession.getInstance().mBluetoothLeService.writeCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.calibrationModeCharacteristic, commandBytes);
    }

    /**
     * Counterpart of startCalibrationMode that sends the stop command bytes.
     */
    public static final void stopCalibrationMode() {
        byte[] commandBytes = "&%>>STOP<<%&".getBytes();
        BluetoothSession.getInstance().mBluetoothLeService.writeCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.calibrationModeCharacteristic, commandBytes);
    }

    /**
     * Converts the string with Converter and writes it to the serial number characteristic; the
     * write's confirmation is broadcast as ACTION_SERIAL_NO.
     */
    public static final void setSerialNumber(String serialString) {
        byte[] serialBytes = Converter.stringToByteArray(serialString);
        BluetoothSession.getInstance().mBluetoothLeService.writeCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.serialNoCharacteristic, serialBytes);
    }

    /**
     * Works like setSerialNumber for the hardware version; the write's confirmation is broadcast
     * as ACTION_HARDWARE_VERSION.
     */
    public static final void setHwVersion(String hwVersionString) {
        byte[] hwVersiontBytes = Converter.stringToByteArray(hwVersionString);
        BluetoothSession.getInstance().mBluetoothLeService.writeCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.hwVersionCharacteristic, hwVersiontBytes);
    }

    /**
     * RGB led control
     */
    public static final void setRGBLEDOn(int rgbIndex) {
        // On older firmware, the nonzero indices 1, 2 and 4 each switch one colour on and are
        // remembered, and 0 switches off the remembered colour; for example, setRGBLEDOn(2) writes
        // 1 to green and a later setRGBLEDOn(0) writes 0 to green. Other nonzero indices are
        // remembered but write nothing. Newer firmware takes the index itself as one byte on the
        // RGB characteristic.
        if (Utils.compareVersion(BluetoothSession.getInstance().fwVersion,newFirmwareVersion)<0) {

            if (rgbIndex != 0) {

                currentRGB = rgbIndex;

                switch (rgbIndex) {
                    case 1:
                        setRedLedOn();
                        break;
                    case 2:
                        setGreenLedOn();
                        break;
                    case 4:
                        setBlueLedOn();
                        break;
                    default:
                }
            } else {
                switch (currentRGB) {
                    case 1:
                        setRedLedOff();
                        break;
                    case 2:
                        setGreenLedOff();
                        break;
                    case 4:
                        setBlueLedOff();
                        break;
                    default:
                }
            }
        }
        else BluetoothSession.getInstance().mBluetoothLeService.writeCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.rgbLedCharacteristic, rgbIndex, BluetoothGattCharacteristic.FORMAT_UINT8);
    }

    /**
     * Each colour helper writes 1 or 0 as UINT8 to its own characteristic; setRGBLEDOn uses these
     * helpers on older firmware.
     */
    public static final void setRedLedOn() {
        BluetoothSession.getInstance().mBluetoothLeService.writeCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.redLedCharacteristic, 1, BluetoothGattCharacteristic.FORMAT_UINT8);
    }

    public static final void setRedLedOff() {
        BluetoothSession.getInstance().mBluetoothLeService.writeCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.redLedCharacteristic, 0, BluetoothGattCharacteristic.FORMAT_UINT8);
    }

    public static final void setGreenLedOn() {
        BluetoothSession.getInstance().mBluetoothLeService.writeCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.greenLedCharacteristic, 1, BluetoothGattCharacteristic.FORMAT_UINT8);
    }

    public static final void setGreenLedOff() {
        BluetoothSession.getInstance().mBluetoothLeService.writeCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.greenLedCharacteristic, 0, BluetoothGattCharacteristic.FORMAT_UINT8);
    }

    public static final void setBlueLedOn() {
        BluetoothSession.getInstance().mBluetoothLeService.writeCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.blueLedCharacteristic, 1, BluetoothGattCharacteristic.FORMAT_UINT8);
    }

    public static final void setBlueLedOff() {
        BluetoothSession.getInstance().mBluetoothLeService.writeCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.blueLedCharacteristic, 0, BluetoothGattCharacteristic.FORMAT_UINT8);
    }

    /**
     * Older firmware gets 1 for any nonzero state, so 3 becomes 1, and gets 0 for zero; newer
     * firmware gets the state unchanged as UINT16, so 3 stays 3.
     */
    public static final void setBuzzer(int state) {
        if (Utils.compareVersion(BluetoothSession.getInstance().fwVersion, newFirmwareVersion) < 0) {
            if (state != 0)
                setBuzzerOn();
            else setBuzzerOff();
        }
        else BluetoothSession.getInstance().mBluetoothLeService.writeCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.buzzerCharacteristic, state, BluetoothGattCharacteristic.FORMAT_UINT16);
    }

    /**
     * Writes 1 or 0 as a single byte, the format older firmware uses; broadcastUpdate reads the
     * buzzer back as UINT8 for those versions.
     */
    public static final void setBuzzerOn() {
        BluetoothSession.getInstance().mBluetoothLeService.writeCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.buzzerCharacteristic, 1, BluetoothGattCharacteristic.FORMAT_UINT8);
    }

    public static final void setBuzzerOff() {
        BluetoothSession.getInstance().mBluetoothLeService.writeCharacteristic(BluetoothSession.getInstance().mBluetoothLeService.buzzerCharacteristic, 0, BluetoothGattCharacteristic.FORMAT_UINT8);
    }
}
