// Stand-in for the photometer itself (a handheld Bluetooth LE device that can't be had here). It advertises through
// Robolectric's ShadowBluetoothLeScanner, accepts the GATT connection of ShadowBluetoothDevice/ShadowBluetoothGatt,
// holds the services and characteristics of the device protocol, answers reads from its state, acknowledges every
// write through the app's GATT callback and notifies as the protocol says. A reading is computed from the sample
// its caller sets: per LED, ADC-off is the ambient level and ADC-on = off + I0 * 10^(-A), I0 growing with the current.
// Firmware update: ">>Passcode<<" on 18F2 then "%Photopette%" on 18F1 reboot it into update mode (service F000FFC0,
// FFC1 image header, FFC2 blocks, 2A27 hardware); it keeps the header and the blocks, and a while after the last block
// it drops the link and comes back in normal mode, with firmware "1.0.<header version>" if the blocks came numbered in
// order and the image they make holds the header at bytes 4..15, else with its old firmware.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Photometer {
    /** The app's UUID constants: the stand-in advertises and serves what the app looks for. */
    private static final UUID SERVICE = com.elrotia.noellay.photopette.constants.UUIDs.photopetteServiceUUIDs[0];
    private static final String[] LED_UUIDS = com.elrotia.noellay.photopette.constants.UUIDs.LEDS_CHARACTERISTIC_UUID;
    private static final UUID CONFIG = uuid(0x2902);
    private static final UUID UPDATE_SERVICE = com.elrotia.noellay.photopette.constants.UUIDs.otaServiceUUIDs[0];
    private static final int PRIMARY = BluetoothGattService.SERVICE_TYPE_PRIMARY;
    /** ADC counts per unit of LED current (the current in hundredths as the device reports it, divided by 100). */
    private static final double GAIN = 200;
    private static final int STEPS = 5;

    public final String address;
    public final String name;
    public int deviceId;
    public String serial;
    public String firmware = "1.0.18";
    public String hardware = "4";
    /** Raw battery byte (2A19); the app shows (raw - 40) * 1.66 %. */
    public int battery = 94;
    public double temperature = 24.5;
    public int cycleCount = 12;
    public int ambient = 100;
    /** Characteristics this unit lacks, by 16-bit number (e.g. 0xFFA4 on one without that sensor value). */
    public final java.util.Set<Integer> lacks = new java.util.HashSet<>();

    private final int[] wavelengths;
    private final int[] currentLevels;
    private Double[] sample;
    /** Values the app wrote, by 16-bit characteristic number (e.g. 0x1902 buzzer, 0xFF00 RGB LED). */
    public final Map<Integer, List<byte[]>> writes = new HashMap<>();

    private final Map<Integer, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private int ledIndex;
    private boolean updateMode;
    private byte[] imageHeader;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private boolean imageInOrder;

    public Photometer(String address, String name, int deviceId, int... wavelengths) {
        this.address = address;
        this.name = name;
        this.deviceId = deviceId;
        this.serial = "SN" + deviceId + address.substring(address.length() - 2);
        this.wavelengths = wavelengths;
        this.currentLevels = new int[wavelengths.length];
        java.util.Arrays.fill(currentLevels, 2500);
        this.sample = new Double[wavelengths.length];
    }

    public static Photometer model1001() {
        return new Photometer("00:11:22:33:10:01", "PM 1001", 1001, 260, 280, 600);
    }

    public static Photometer model3001() {
        return new Photometer("00:11:22:33:30:01", "PM 3001", 3001, 570, 850);
    }

    public static Photometer model4001() {
        return new Photometer("00:11:22:33:40:01", "PM 4001", 4001, 393, 515);
    }

    /** Puts the device in range: scans (the adapter must be on) find it, and connectGatt reaches it. */
    public Photometer putInRange() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        ByteArrayOutputStream advert = new ByteArrayOutputStream();
        advert.write(17);
        advert.write(0x07);                       // complete list of 128-bit service UUIDs
        advert.write(uuidBytes(SERVICE), 0, 16);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        advert.write(nameBytes.length + 1);
        advert.write(0x09);                       // complete local name
        advert.write(nameBytes, 0, nameBytes.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advert.toByteArray()), -50, 0));
        return this;
    }

    /** The sample in the tip: an absorbance per LED, in LED order; none (or null) is a blank. */
    public void sample(Double... absorbances) {
        sample = new Double[wavelengths.length];
        System.arraycopy(absorbances, 0, sample, 0, absorbances.length);
    }

    public void pressTrigger(int code) {
        notify(0x2AED, new byte[]{(byte) code});
    }

    public void setTemperature(double celsius) {
        temperature = celsius;
        notify(0xFFE1, uint(Math.round(celsius * 10), 2));
    }

    /** The device drops the link, as when it is switched off; answers still on their way are lost. */
    public void switchOff() {
        BluetoothGatt link = gatt;
        gatt = null;
        ((ShadowBluetoothGatt) Shadow.extract(link)).notifyDisconnection(address);
    }

    /** The image received in update mode, block after block. */
    public byte[] image() {
        return image.toByteArray();
    }

    public List<byte[]> written(int characteristic) {
        return writes.containsKey(characteristic) ? writes.get(characteristic) : new ArrayList<>();
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        app = shadow.getGattCallback();
        characteristics.clear();
        if (updateMode) {
            BluetoothGattService update = new BluetoothGattService(UPDATE_SERVICE, PRIMARY);
            add(update, UUID.fromString("F000FFC1-0451-4000-B000-000000000000"), 0xFFC1);
            add(update, UUID.fromString("F000FFC2-0451-4000-B000-000000000000"), 0xFFC2);
            BluetoothGattService info = new BluetoothGattService(uuid(0x180A), PRIMARY);
            add(info, uuid(0x2A27), 0x2A27);
            set(0x2A27, hardware.getBytes(StandardCharsets.UTF_8));
            shadow.addDiscoverableService(update);
            shadow.addDiscoverableService(info);
        } else {
            serveNormalMode(shadow);
        }
        shadow.setGattCallback(new Link());
        handler.post(() -> shadow.notifyConnection(address));
    }

    private void serveNormalMode(ShadowBluetoothGatt shadow) {
        BluetoothGattService main = new BluetoothGattService(SERVICE, PRIMARY);
        for (int number : new int[]{0x2C16, 0x2C13, 0x2C14, 0x2C15, 0x2C19, 0x2C20, 0x2C17, 0x2C08, 0x2C09, 0x2C01,
                0x2AEA, 0x2AEB, 0x2AEE, 0x2AED, 0xFFA3, 0xFFA4, 0xFFA5, 0xFFE1, 0x1902, 0xFF00, 0x2D01, 0x2D03,
                0x18F1, 0x18F2, 0x2A19, 0x2A25, 0x2A26, 0x2A27}) {
            if (!lacks.contains(number)) add(main, uuid(number), number);
        }
        for (int i = 0; i < LED_UUIDS.length; i++) {
            add(main, UUID.fromString(LED_UUIDS[i]), 0x2C10 + i);
        }
        byte[] leds = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        for (int i = 0; i < wavelengths.length; i++) leds[i] = (byte) i;
        set(0x2C16, leds);
        set(0x2C08, uint(deviceId, 4));
        set(0x2C09, "2024-01-15".getBytes(StandardCharsets.UTF_8));
        set(0x2D01, uint(cycleCount, 2));
        set(0x2D03, new byte[]{0});
        set(0x2A19, new byte[]{(byte) battery});
        set(0x2A25, serial.getBytes(StandardCharsets.UTF_8));
        set(0x2A26, firmware.getBytes(StandardCharsets.UTF_8));
        set(0x2A27, hardware.getBytes(StandardCharsets.UTF_8));
        set(0xFFE1, uint(Math.round(temperature * 10), 2));
        selectLed(0);
        shadow.addDiscoverableService(main);
    }

    private void add(BluetoothGattService service, UUID uuid, int number) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).allowCharacteristicNotification(characteristic);
        characteristics.put(number, characteristic);
    }

    private void selectLed(int index) {
        ledIndex = index;
        boolean used = index < wavelengths.length;
        set(0x2C14, uint(used ? wavelengths[index] : 0, 2));
        set(0x2C15, uint(used ? currentLevels[index] : 0, 4));
        set(0x2C19, uint(1000, 2));               // correction factor 1.000
        set(0x2C20, uint(0, 2));                  // signed parameter 0
    }

    /** What the device does with a value the app wrote, before it acknowledges the write. */
    private void onWrite(int number, byte[] value) {
        writes.computeIfAbsent(number, k -> new ArrayList<>()).add(value.clone());
        if (number == 0x2C13) {
            selectLed(value[0] & 0xFF);
        } else if (number >= 0x2C10 && number < 0x2C10 + LED_UUIDS.length) {
            sweep(number - 0x2C10, (int) (le(value) & 0xFFFFFFFFL));
        } else if (number == 0x2A27) {
            hardware = new String(value, StandardCharsets.UTF_8);
        } else if (number == 0x2C08) {
            deviceId = (int) le(value);
        } else if (number == 0x18F1 && "%Photopette%".equals(new String(value, StandardCharsets.UTF_8))
                && ">>Passcode<<".equals(new String(last(0x18F2), StandardCharsets.UTF_8))) {
            updateMode = true;
            handler.postDelayed(this::switchOff, 100);          // reboots into update mode
        } else if (number == 0xFFC1) {
            imageHeader = value.clone();
            image.reset();
            imageInOrder = true;
        } else if (number == 0xFFC2) {
            imageInOrder &= le(new byte[]{value[0], value[1]}) == image.size() / 16;
            image.write(value, 2, value.length - 2);
            if (image.size() == 4 * le(new byte[]{imageHeader[2], imageHeader[3]})) {
                handler.postDelayed(this::finishUpdate, 3000);  // checks the image, reboots into normal mode
            }
        }
    }

    private void finishUpdate() {
        byte[] received = image();
        if (imageInOrder && java.util.Arrays.equals(imageHeader, java.util.Arrays.copyOfRange(received, 4, 16))) {
            firmware = "1.0." + le(new byte[]{imageHeader[0], imageHeader[1]});
        }
        updateMode = false;
        switchOff();
    }

    private byte[] last(int characteristic) {
        List<byte[]> values = written(characteristic);
        return values.isEmpty() ? new byte[0] : values.get(values.size() - 1);
    }

    /** One reading of an LED driven at the given level: five steps of current, ADC on and off at each. */
    private void sweep(int led, int level) {
        double absorbance = led < sample.length && sample[led] != null ? sample[led] : 0;
        byte[] on = new byte[2 * STEPS], off = new byte[2 * STEPS], current = new byte[2 * STEPS];
        for (int k = 0; k < STEPS; k++) {
            int step = level * (k + 1) / STEPS;
            long light = led < wavelengths.length ? Math.round(GAIN * step / 100.0 * Math.pow(10, -absorbance)) : 0;
            putBigEndian(on, k, (int) Math.min(65535, ambient + light));
            putBigEndian(off, k, ambient);
            putBigEndian(current, k, step);
        }
        notify(0x2AEA, on);
        notify(0x2AEB, off);
        notify(0x2AEE, current);
    }

    private void notify(int number, byte[] value) {
        handler.postDelayed(() -> {
            BluetoothGattCharacteristic characteristic = characteristics.get(number);
            characteristic.setValue(value);
            app.onCharacteristicChanged(gatt, characteristic);
        }, 10);
    }

    private void set(int number, byte[] value) {
        characteristics.get(number).setValue(value);
    }

    /** Sits between Robolectric's GATT and the app's callback: the device acts on each write, and answers later. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            handler.post(() -> app.onConnectionStateChange(g, status, state));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            handler.post(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            for (Map.Entry<Integer, BluetoothGattCharacteristic> e : characteristics.entrySet()) {
                if (e.getValue() == c) onWrite(e.getKey(), c.getValue());
            }
            handler.post(() -> {
                if (g == gatt) app.onCharacteristicWrite(g, c, status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            handler.post(() -> app.onDescriptorWrite(g, d, status));
            if (d.getCharacteristic() == characteristics.get(0xFFE1)) setTemperature(temperature);   // reports its sensor once notified
        }
    }

    private static UUID uuid(int number) {
        return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805F9B34FB", number));
    }

    private static byte[] uuidBytes(UUID uuid) {
        byte[] bytes = new byte[16];
        long lsb = uuid.getLeastSignificantBits(), msb = uuid.getMostSignificantBits();
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (lsb >>> (8 * i));
            bytes[8 + i] = (byte) (msb >>> (8 * i));
        }
        return bytes;
    }

    private static byte[] uint(long value, int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = (byte) (value >>> (8 * i));
        return bytes;
    }

    private static long le(byte[] value) {
        long result = 0;
        for (int i = value.length - 1; i >= 0; i--) result = (result << 8) | (value[i] & 0xFF);
        return result;
    }

    private static void putBigEndian(byte[] bytes, int index, int value) {
        bytes[2 * index] = (byte) (value >> 8);
        bytes[2 * index + 1] = (byte) value;
    }
}
