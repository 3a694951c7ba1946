/*
 * Connects the app to one BLE color sensor, gathers its identity, calibration and status
 * characteristics, and runs color scans as a callback-driven state machine. After service
 * discovery it queues characteristic reads and notification subscriptions. The replies arrive in
 * onDataReceived, which stores calibration bytes, temperatures, integration times and battery
 * readings in fields. A scan picks calibration slots and can sample ambient light first. Then, for
 * each slot, it writes an LED level, polls the ready characteristic until it reports FF, writes a
 * start command and collects one notified color sample. connectionState, the index-aligned sample
 * lists and lightingSuspended link these steps, and listener callbacks are mostly posted through
 * handler.
 */
package com.zenvetra.dalsatra_lib;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class DalsaTraDevice extends DalsaTraConnection {
    private static final String TAG = "NixDevice";
    /**
     * Neutral gains handed to every non-qc measurement as its illuminant, and the starting gains
     * of all four slots.
     */
    public static final double[] DEFAULT_GAINS = {1, 1, 1};

    /**
     * Integration time per slot, indexed by slot number minus one. Slots 1 and 2 keep the fixed
     * values 4 and 9. Slots 3 and 4 start at 65535 and are replaced by the values read from
     * characteristics 4020 and 4021.
     */
    private final int[] integrationTimes = {4, 9, 65535, 65535};
    /**
     * The ambient check fails when any channel of the ambient sample is strictly above this value.
     */
    private int ambientThreshold = 50;
    private boolean colorCorrectionEnabled = false;
    /**
     * True while the connect-time LED flash runs, so the LED write callback does not start a
     * ready-state poll for that write.
     */
    private boolean lightingSuspended = false;

    // scanning
    private ArrayList<int[]> rawSamples; // raw samples per slot
    /**
     * Sensor temperature captured with each color sample, kept index-aligned with rawSamples.
     */
    private ArrayList<Integer> temperatures;
    /**
     * Holds at most the last ten battery levels; the circular queue evicts the oldest when full,
     * so the reported level is a moving average.
     */
    private CircularFifoQueue<Integer> batteryReadings;
    /**
     * Index i names the slot that produced rawSamples entry i; scanColorSlot uses
     * rawSamples.size() as the index of the next slot to light.
     */
    private ArrayList<Integer> channelTypes; // types enabled for the current scan

    /**
     * Three coefficient byte arrays per slot, filled as the read replies arrive and passed to
     * ColorMeasurement as stored; for mini2, a non-null primary array is what makes slots 2 to 4
     * available.
     */
    private byte[] slot1Primary;
    private byte[] slot1Secondary;
    private byte[] slot1Tertiary;

    private byte[] slot2Primary;
    private byte[] slot2Secondary;
    private byte[] slot2Tertiary;

    private byte[] slot3Primary;
    private byte[] slot3Secondary;
    private byte[] slot3Tertiary;

    private byte[] slot4Primary;
    private byte[] slot4Secondary;
    private byte[] slot4Tertiary;

    /**
     * Gains per slot, index slot minus one; set to four DEFAULT_GAINS entries in setDeviceModel
     * and read only for qc measurements.
     */
    private ArrayList<double[]> channelGains;
    /**
     * Read once from characteristic 4019; a value of zero or below makes buildMeasurement skip the
     * temperature check and turn correction off.
     */
    private int deviceTemperature;
    /**
     * Updated by each 4018 notification; its latest value is copied into temperatures when a color
     * sample arrives.
     */
    private int sensorTemperature;
    /**
     * Set from the ready characteristic: true when it reported FF, meaning the next step is to
     * write the start command rather than poll again.
     */
    private boolean initPending;

    // flashes the LEDs on success, otherwise reads the device name again
    private final OperationCallback calibrationListener = new OperationCallback() {
        @Override
        public void onResult(boolean success) {
            // Receives the result of fetchDeviceIdAsync started in onDescriptorsWritten; on
            // failure the name fetch is tried once, and its result goes through
            // onConnectionChanged.
            if (success)
                startCalibration();
            else
                fetchDeviceNameAsync(connectionListener);
        }
    };

    // flashes the LEDs on success, otherwise restarts the connection
    private final OperationCallback connectionListener = success -> onConnectionChanged((boolean) success);

    /**
     * Create a DalsaTraDevice instance attached to a BLE device
     * @param context   your application <code>Context</code>
     * @param bleDevice the BLE device found from a scan
     * @param listener  implementation of <code>SensorCallback</code> to receive event callbacks
     */
    public DalsaTraDevice(Context context, BluetoothDevice bleDevice, SensorCallback listener) {
        // Only the address is kept from the device object; both constructors turn analytics on.
        initialize(context, bleDevice.getAddress(), listener, true);
    }

    /**
     * Create a DalsaTraDevice instance attached to a BLE device if you know its actual MAC address
     * @param context    your application <code>Context</code>
     * @param macAddress MAC address of a BLE device
     * @param listener   implementation of <code>SensorCallback</code> to receive event callbacks
     */
    public DalsaTraDevice(Context context, String macAddress, SensorCallback listener) {
        initialize(context, macAddress, listener, true);
    }

    /**
     * Attaches callbacks and sets up the window of battery readings
     */
    @Override
    void initialize(Context context, String macAddress, SensorCallback listener, boolean analyticsEnabled) {
        super.initialize(context, macAddress, listener, analyticsEnabled);
        // Each initialize call starts battery averaging from an empty window of ten.
        batteryReadings = new CircularFifoQueue<>(10);
    }

    /**
     * Enables color correction if supported and resets the channel gains
     */
    @Override
    void setDeviceModel(String name) {
        // Runs when the GAP device name arrives. setColorCorrection comes after the superclass
        // call, so isColorCapable sees whatever sensorModel holds at that point.
        super.setDeviceModel(name);
        setColorCorrection(true);
        // Replacing the list discards earlier gains; getRawChannelGain can return slots 1 to 4
        // only after this has run.
        channelGains = new ArrayList<>();
        channelGains.add(DEFAULT_GAINS);
        channelGains.add(DEFAULT_GAINS);
        channelGains.add(DEFAULT_GAINS);
        channelGains.add(DEFAULT_GAINS);
    }

    /**
     * Handler to register services for BLE Updates
     */
    @Override
    void onServicesDiscovered(List<BluetoothGattService> gattServices) {
        // For each known service, required characteristics are subscribed or queued for reading. A
        // missing required one reports a numbered error, disconnects and returns before
        // continueReading. Optional groups are added only when their first characteristic exists,
        // and only that first one is tested.
        super.onServicesDiscovered(gattServices);

        BluetoothGattService thisService;

        // A null list still reached the superclass handler, but nothing is queued and
        // continueReading is not called.
        if (gattServices == null) {
            return;
        }

        for (BluetoothGattService gattService : gattServices) {
            BluetoothGattCharacteristic characteristic;

            String uuid = gattService.getUuid().toString();

            switch(uuid) {
                // The CUSTOM service
                case "bebc4000-c4ba-e4a6-4422-dbb176d3a537":
                    thisService = gattService;

                    // Register for Notifications on the USB Characteristic
                    characteristic = thisService.getCharacteristic(UUID.fromString("bebc4004-c4ba-e4a6-4422-dbb176d3a537"));
                    // Subscribed for notifications and also queued for an initial read.
                    if (characteristic != null) {
                        enqueueNotification(characteristic);
                        readQueue.add(characteristic);
                    } else {
                        reportError(7, "Error registering USB notification");
                        disconnect();
                        return;
                    }

                    // raw color data
                    characteristic = thisService.getCharacteristic(UUID.fromString("bebc4002-c4ba-e4a6-4422-dbb176d3a537"));
                    // Subscribed only, not read; its notifications carry the ambient and color
                    // samples that drive advanceScan.
                    if (characteristic != null) {
                        enqueueNotification(characteristic);
                    } else {
                        reportError(8, "Error registering color data notification");
                        disconnect();
                        return;
                    }

                    // slot 1 colorimetry
                    characteristic = thisService.getCharacteristic(UUID.fromString("bebc400b-c4ba-e4a6-4422-dbb176d3a537"));
                    // Slot 1 coefficients are required (codes 9, 10 and 11), unlike slots 2 to 4.
                    if (characteristic != null) {
                        readQueue.add(characteristic);
                    }
                    else {
                        reportError(9, "X coefficients characteristic not found");
                        disconnect();
                        return;
                    }

                    characteristic = thisService.getCharacteristic(UUID.fromString("bebc400c-c4ba-e4a6-4422-dbb176d3a537"));
                    if (characteristic != null) {
                        readQueue.add(characteristic);
                    }
                    else {
                        reportError(10, "Y coefficients characteristic not found");
                        disconnect();
                        return;
                    }

                    characteristic = thisService.getCharacteristic(UUID.fromString("bebc400d-c4ba-e4a6-4422-dbb176d3a537"));
                    if (characteristic != null) {
                        readQueue.add(characteristic);
                    }
                    else {
                        reportError(11, "Z coefficients characteristic not found");
                        disconnect();
                        return;
                    }

                    characteristic = thisService.getCharacteristic(UUID.fromString("bebc400e-c4ba-e4a6-4422-dbb176d3a537"));
                    // Required with code 12; onDataReceived stores its reply into deviceName as a
                    // hex string.
                    if (characteristic != null) {
                        readQueue.add(characteristic);
                    }
                    else {
                        reportError(12, "Serial characteristic not found");
                        disconnect();
                        return;
                    }

                    // slot 2 colorimetry
                    characteristic = thisService.getCharacteristic(UUID.fromString("bebc400f-c4ba-e4a6-4422-dbb176d3a537"));
                    // Slots 2 to 4 are optional; when absent, their primary arrays stay null,
                    // which isSlotAvailable reports as unavailable on mini2.
                    if (characteristic != null) {
                        readQueue.add(characteristic);
                        characteristic = thisService.getCharacteristic(UUID.fromString("bebc4010-c4ba-e4a6-4422-dbb176d3a537"));
                        readQueue.add(characteristic);
                        characteristic = thisService.getCharacteristic(UUID.fromString("bebc4011-c4ba-e4a6-4422-dbb176d3a537"));
                        readQueue.add(characteristic);
                    }

                    // slot 3 colorimetry
                    characteristic = thisService.getCharacteristic(UUID.fromString("bebc4012-c4ba-e4a6-4422-dbb176d3a537"));
                    if (characteristic != null) {
                        readQueue.add(characteristic);
                        characteristic = thisService.getCharacteristic(UUID.fromString("bebc4013-c4ba-e4a6-4422-dbb176d3a537"));
                        readQueue.add(characteristic);
                        characteristic = thisService.getCharacteristic(UUID.fromString("bebc4014-c4ba-e4a6-4422-dbb176d3a537"));
                        readQueue.add(characteristic);
                    }

                    // slot 4 colorimetry
                    characteristic = thisService.getCharacteristic(UUID.fromString("bebc4015-c4ba-e4a6-4422-dbb176d3a537"));
                    if (characteristic != null) {
                        readQueue.add(characteristic);
                        characteristic = thisService.getCharacteristic(UUID.fromString("bebc4016-c4ba-e4a6-4422-dbb176d3a537"));
                        readQueue.add(characteristic);
                        characteristic = thisService.getCharacteristic(UUID.fromString("bebc4017-c4ba-e4a6-4422-dbb176d3a537"));
                        readQueue.add(characteristic);
                    }

                    // integration times
                    characteristic = thisService.getCharacteristic(UUID.fromString("bebc4020-c4ba-e4a6-4422-dbb176d3a537"));
                    // Replies fill integrationTimes[2] and [3]; without them slots 3 and 4 keep
                    // 65535.
                    if (characteristic != null) {
                        readQueue.add(characteristic);
                        characteristic = thisService.getCharacteristic(UUID.fromString("bebc4021-c4ba-e4a6-4422-dbb176d3a537"));
                        readQueue.add(characteristic);
                    }

                    // temperature readings
                    characteristic = thisService.getCharacteristic(UUID.fromString("bebc4019-c4ba-e4a6-4422-dbb176d3a537"));
                    // 4019 is read once into deviceTemperature, while 4018 is subscribed so
                    // sensorTemperature follows the device during scans.
                    if (characteristic != null) {
                        readQueue.add(characteristic);
                        characteristic = thisService.getCharacteristic(UUID.fromString("bebc4018-c4ba-e4a6-4422-dbb176d3a537"));
                        enqueueNotification(characteristic);
                    }

                    characteristic = thisService.getCharacteristic(UUID.fromString("bebc401c-c4ba-e4a6-4422-dbb176d3a537"));
                    if (characteristic != null) {
                        readQueue.add(characteristic);
                        characteristic = thisService.getCharacteristic(UUID.fromString("bebc401d-c4ba-e4a6-4422-dbb176d3a537"));
                        readQueue.add(characteristic);
                    }

                    // device serial number
                    characteristic = thisService.getCharacteristic(UUID.fromString("bebc401a-c4ba-e4a6-4422-dbb176d3a537"));
                    // Optional serial number; NUL characters are stripped when the reply arrives.
                    if (characteristic != null) {
                        readQueue.add(characteristic);
                    }
                    break;

                // The BATTERY Service
                case "0000180f-0000-1000-8000-00805f9b34fb":
                    thisService = gattService;
                    characteristic = thisService.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
                    if (characteristic != null) {
                        // Register notification
                        enqueueNotification(characteristic);
                        // Battery level is both subscribed and read once, so a first value arrives
                        // without waiting for a notification.
                        readQueue.add(characteristic);
                    }
                    else {
                        reportError(2, "Battery characteristic not found");
                        disconnect();
                        return;
                    }
                    break;

                // The DEVICE INFORMATION Service
                case "0000180a-0000-1000-8000-00805f9b34fb":
                    // All four device information strings are required, with error codes 3 to 6.
                    thisService = gattService;

                    characteristic = thisService.getCharacteristic(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"));
                    if (characteristic != null) {
                        readQueue.add(characteristic);
                    }
                    else {
                        reportError(3, "H/W revision characteristic not found");
                        disconnect();
                        return;
                    }

                    characteristic = thisService.getCharacteristic(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"));
                    if (characteristic != null) {
                        readQueue.add(characteristic);
                    }
                    else {
                        reportError(4, "F/W revision characteristic not found");
                        disconnect();
                        return;
                    }

                    characteristic = thisService.getCharacteristic(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"));
                    if (characteristic != null) {
                        readQueue.add(characteristic);
                    }
                    else {
                        reportError(5, "S/W revision characteristic not found");
                        disconnect();
                        return;
                    }

                    characteristic = thisService.getCharacteristic(UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb"));
                    if (characteristic != null) {
                        readQueue.add(characteristic);
                    }
                    else {
                        reportError(6, "Manufacturer info characteristic not found");
                        disconnect();
                        return;
                    }
                    break;

                // The GAP Service
                case "00001800-0000-1000-8000-00805f9b34fb":
                    thisService = gattService;

                    characteristic = thisService.getCharacteristic(UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"));
                    if (characteristic != null) {
                        // The name reply triggers setDeviceModel, so a missing name (code 1) stops
                        // setup.
                        readQueue.add(characteristic);
                    }
                    else {
                        reportError(1, "Name characteristic not found");
                        disconnect();
                        return;
                    }
                    break;
                default:
                    // Unknown services are only logged and the loop continues.
                    Log.e(TAG, "Unknown service " + gattService.getUuid().toString());
            }
        }
        // Reached only when every required characteristic in every known service was found.
        continueReading();
    }

    /**
     * Stores data read from or notified by the device
     */
    @Override
    void onDataReceived(String uuid, Intent intent) {
        // Each reply is routed by its characteristic UUID string; UUIDs not listed are ignored
        // after the superclass handler.
        super.onDataReceived(uuid, intent);
        switch (uuid) {
            // ready state
            case "bebc4005-c4ba-e4a6-4422-dbb176d3a537":
                // Any reply other than exactly "FF" leaves initPending false, so initScanning
                // polls again; this is the loop that waits before each sample.
                initPending = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX").compareTo("FF") == 0;
                initScanning();
                break;

            case "bebc4020-c4ba-e4a6-4422-dbb176d3a537":
                // Slot 3 integration time, read at connect.
                integrationTimes[2] = readLittleEndianShort(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;

            case "bebc4021-c4ba-e4a6-4422-dbb176d3a537":
                integrationTimes[3] = readLittleEndianShort(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;

            // int value, capped at 100
            case "00002a19-0000-1000-8000-00805f9b34fb":
                // The hex string is parsed base 16; for example "5A" gives 90, while "6E" gives
                // 110 and is capped to 100.
                int value = Integer.parseInt(intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX"), 16);
                if (value > 100)
                    value = 100;

                batteryReadings.add(value);
                updateBatteryPercent();
                // The average is recomputed first, then the listener is told through onStop on the
                // handler.
                handler.post(this::notifyReadingUpdate);
                break;

            // USB notification; the compared value is not used
            case "bebc4004-c4ba-e4a6-4422-dbb176d3a537":
                intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX").compareTo("FF");

                // While still connecting this notification produces no callback; otherwise the
                // listener gets onComplete.
                if (connectionState != ConnectionState.connecting)
                    handler.post(this::notifyNotReady);

                break;
            case "bebc400b-c4ba-e4a6-4422-dbb176d3a537":
                // Coefficient arrays are stored as received, with no length check here.
                slot1Primary = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc400c-c4ba-e4a6-4422-dbb176d3a537":
                slot1Secondary = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc400d-c4ba-e4a6-4422-dbb176d3a537":
                slot1Tertiary = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;

            case "bebc400f-c4ba-e4a6-4422-dbb176d3a537":
                slot2Primary = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4010-c4ba-e4a6-4422-dbb176d3a537":
                slot2Secondary = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4011-c4ba-e4a6-4422-dbb176d3a537":
                slot2Tertiary = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;

            case "bebc4012-c4ba-e4a6-4422-dbb176d3a537":
                slot3Primary = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4013-c4ba-e4a6-4422-dbb176d3a537":
                slot3Secondary = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4014-c4ba-e4a6-4422-dbb176d3a537":
                slot3Tertiary = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;

            case "bebc4015-c4ba-e4a6-4422-dbb176d3a537":
                slot4Primary = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4016-c4ba-e4a6-4422-dbb176d3a537":
                slot4Secondary = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4017-c4ba-e4a6-4422-dbb176d3a537":
                slot4Tertiary = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            // device temperature
            case "bebc4019-c4ba-e4a6-4422-dbb176d3a537":
                // Reference value that each sample's sensor temperature is compared with in
                // buildMeasurement.
                deviceTemperature = readLittleEndianShort(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;

            // sensor temperature
            case "bebc4018-c4ba-e4a6-4422-dbb176d3a537":
                sensorTemperature = readLittleEndianShort(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;

            // parsed, result not stored
            case "bebc401c-c4ba-e4a6-4422-dbb176d3a537":
                parseChannelValues(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;

            case "bebc401d-c4ba-e4a6-4422-dbb176d3a537":
                parseChannelValues(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;

            // color averages
            case "bebc4002-c4ba-e4a6-4422-dbb176d3a537":
                // store the samples on scan complete
                if (rawSamples == null)
                    rawSamples = new ArrayList<>();

                // One notification is one sample. The parsed three-value array is paired in
                // temperatures with the latest sensor temperature, and both lists are created here
                // when null.
                rawSamples.add(parseChannelValues(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY")));

                // store the sensor temperature on scan complete
                if (temperatures == null)
                    temperatures = new ArrayList<>();

                temperatures.add(sensorTemperature);
                // advanceScan reads connectionState to decide whether this sample was the ambient
                // check or a slot scan.
                advanceScan();

                break;

            case "bebc400e-c4ba-e4a6-4422-dbb176d3a537":
                // Overwrites deviceName with the hex form; the GAP name case also writes
                // deviceName, so whichever reply arrives last wins.
                deviceName = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX");
                break;

            case "bebc401a-c4ba-e4a6-4422-dbb176d3a537":
                // Removing NUL characters keeps zero padding in the value out of serial.
                serial = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA").replace("\0","");
                break;

            // The firmware version of the device.
            case "00002a26-0000-1000-8000-00805f9b34fb":
                firmwareRevision = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                break;
            case "00002a27-0000-1000-8000-00805f9b34fb":
                model = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                break;
            // The software version of the device.
            case "00002a28-0000-1000-8000-00805f9b34fb":
                softwareRevision = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                break;
            // The manufacturer name string of the device.
            case "00002a29-0000-1000-8000-00805f9b34fb":
                manufacturer = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                break;

            // The BLE device name
            case "00002a00-0000-1000-8000-00805f9b34fb":
                // Stores the name and applies the model in one step; setDeviceModel then resets
                // gains and color correction.
                setDeviceModel(deviceName = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA"));
                break;
        }
    }

    /**
     * Handles the result of a characteristic write; after an LED write the ready state is read
     */
    @Override
    void onCharacteristicWritten(String uuid, Intent intent) {
        // Only LED writes to 4003 are acted on here.
        super.onCharacteristicWritten(uuid, intent);

        switch (uuid) {
            case "bebc4003-c4ba-e4a6-4422-dbb176d3a537":
                if (!lightingSuspended) {
                    // %02X on 0xFF and 0xFE gives "FF" and "FE", matched as substrings of the
                    // written value's hex.
                    String buf255 = String.format(Locale.CANADA, "%02X", (short) 0xFF);
                    String buf254 = String.format(Locale.CANADA, "%02X", (short) 0xFE);

                    // Only the scan brightness levels trigger the ready poll. Turning the LED off
                    // writes "00", which matches neither, so the chain stops after the last slot.
                    if ((intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX").contains(buf255)) || intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX").contains(buf254)) {
                        // The 10 ms delay runs on a new Handler bound to the current thread's
                        // looper, not on the shared handler.
                        new Handler().postDelayed(this::readReadyState, 10);
                    }
                }
                break;
        }
    }

    /**
     * Sets a custom ambient light threshold used by the ambient check before a scan
     * @param value light threshold (default = 50)
     */
    public void setAmbientThreshold(int value) {
        // No range check. A negative value fails every ambient sample, since the maximum found
        // starts at 0.
        this.ambientThreshold = value;
    }

    /**
     * Enables or disables the device's native color correction option
     * @param value true or false
     */
    public void setColorCorrection(boolean value) {
        // only enabled on color capable models
        this.colorCorrectionEnabled = value && this.isColorCapable();
    }

    /**
     * Slot 1 is always available. Slots 2 to 4 are always available on pro2 and qc, on mini2 only
     * when that slot's primary coefficients were read, and on other models never; any slot outside
     * 1 to 4 is unavailable.
     */
    public Boolean isSlotAvailable(int slot) {
        switch (slot) {
            case 1:
                return true;
            case 2:
                switch (this.sensorModel) {
                    case pro2:
                    case qc:
                        return true;
                    case mini2:
                        return slot2Primary != null;
                    default:
                        return false;
                }
            case 3:
                switch (this.sensorModel) {
                    case pro2:
                    case qc:
                        return true;
                    case mini2:
                        return slot3Primary != null;
                    default:
                        return false;
                }
            case 4:
                switch (this.sensorModel) {
                    case pro2:
                    case qc:
                        return true;
                    case mini2:
                        return slot4Primary != null;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    /**
     * Returns the raw channel gains for a calibration slot
     * @param channelType slot to get gains for
     * @return array containing the channel gains, or null for an invalid slot
     */
    public double[] getRawChannelGain(int channelType) {
        // Before setDeviceModel has run, an empty list is created here, so every slot returns
        // null.
        if (channelGains == null)
            channelGains = new ArrayList<>();

        // Valid slots run from 1 to the list size, which is 4 after setDeviceModel; for example 0
        // or 5 logs and returns null.
        if (channelType < 1 || channelType > channelGains.size()) {
            Log.e(TAG, "getRawChannelGain(): invalid slot!");
            return null;
        }
        else {
            // Returns the stored array itself; after setDeviceModel that is DEFAULT_GAINS.
            return channelGains.get(channelType - 1);
        }
    }

    /**
     * @return returns true for any color capable device
     */
    public boolean isColorCapable() {
        // Gates setColorCorrection, so correction stays off on any other model even when true is
        // requested.
        switch (this.sensorModel) {
            case mini2:
            case pro2:
            case qc:
                return true;
            default:
                return false;
        }
    }

    /**
     * Posted after each battery update; the listener learns of it through onStop.
     */
    private void notifyReadingUpdate() { this.listener.onStop(); }
    /**
     * Posted from the 4004 notification when not connecting.
     */
    private void notifyNotReady() { this.listener.onComplete(); }
    private void notifyAmbientError() {
        // Scan status uses onError codes: 0 next slot, 1 ambient passed, 2 ambient too bright, 3
        // slot unavailable, 4 invalid slot, 5 temperature warning.
        listener.onError(2, context.getString(ResourceIds.scan_status_error_ambient_light));
    }
    private void notifyAmbientOk() {
        listener.onError(1, context.getString(ResourceIds.scan_status_ambient_ok));
    }
    private void notifyNextScan() {
        listener.onError(0, context.getString(ResourceIds.scan_status_next_scan));
    }

    /**
     * The flag is set before the full-brightness write, so that write's callback skips the ready
     * poll.
     */
    private void beginLightFlash() {
        lightingSuspended = true;
        setLedBrightness((short) 0xFF);
    }
    /**
     * Ends the flash; the device is reported connected through onConnected only after the LED-off
     * write is requested.
     */
    private void endLightFlash() {
        setLedBrightness((short) 0);
        lightingSuspended = false;
        listener.onConnected();
    }
    private void notifyInvalidSlot() { listener.onError(4, "Invalid calibration slot"); }

    /**
     * Both steps are posted, so the flash starts after the current callback returns and ends 750
     * ms later; analytics go out immediately.
     */
    private void startCalibration() {
        handler.post(() -> beginLightFlash());
        handler.postDelayed(() -> endLightFlash(), 750L);
        if (analyticsEnabled)
            AnalyticsEvents.sendDeviceConnected(context, tracker, this);
    }

    /**
     * A scan with the ambient check starts without any LED write, just a ready poll. Its first
     * sample arrives while connectionState is scanningAmbient.
     */
    private void beginScanning() {
        connectionState = ConnectionState.scanningAmbient;
        readReadyState();
    }

    /**
     * One step of the ready loop: poll again until FF is seen, then post the start-command write.
     */
    private void initScanning() {
        if (!initPending)
            readReadyState();
        else {
            UUID serviceUUID = UUID.fromString("bebc4000-c4ba-e4a6-4422-dbb176d3a537");
            UUID characteristicUUID = UUID.fromString("bebc4001-c4ba-e4a6-4422-dbb176d3a537");
            handler.post(() -> startColorScan(serviceUUID, characteristicUUID));
        }
    }

    /**
     * The next slot is channelTypes at index rawSamples.size(), the count of samples already
     * stored; that index must exist when this runs.
     */
    private void scanColorSlot() {
        connectionState = ConnectionState.scanningColor;
        int brightness = 0xFF;
        // Slot 2 on pro2 and qc is lit at 0xFE, every other case at 0xFF; both values make the
        // write callback start the ready poll.
        if (channelTypes.get(rawSamples.size()) == 2) {
            if (this.sensorModel == SensorModel.pro2 || this.sensorModel == SensorModel.qc)
                brightness = 0xFE;
        }
        setLedBrightness((short) brightness);
    }

    /**
     * Called after each stored sample. In scanningAmbient it judges the ambient sample; in
     * scanningColor it lights the next slot or finishes. Other states leave the sample in the
     * lists and do nothing.
     */
    private void advanceScan() {
        switch (this.connectionState) {
            case scanningAmbient:

                // process scanning for ambient
                int[] rgb = rawSamples.get(rawSamples.size() - 1);
                // With threshold 50, the sample {12, 60, 30} has maximum 60 > 50, so the scan
                // stops with state ready and code 2; {12, 40, 30} passes.
                int maxValue = 0;
                for (int value : rgb) {
                    if (value > maxValue)
                        maxValue = value;
                }

                if (maxValue > ambientThreshold) {
                    connectionState = ConnectionState.ready;
                    handler.post(this::notifyAmbientError);
                } else {
                    // reset sampling arrays
                    rawSamples.clear();
                    // Dropping the ambient sample lines rawSamples index 0 up with channelTypes
                    // index 0 for the first slot.
                    temperatures.clear();
                    scanColorSlot();
                    handler.post(this::notifyAmbientOk);
                }
                break;

            case scanningColor:
                // process scanning for color results
                if (rawSamples.size() != channelTypes.size()) {
                    // Example with slots [1, 3]: after the first sample the sizes are 1 and 2, so
                    // slot 3 is lit next; after the second they match and results are built.
                    scanColorSlot();
                    handler.post(this::notifyNextScan);
                } else {
                    // LED off; its write callback does not restart the poll.
                    setLedBrightness((short) 0);
                    // done sampling all channel types
                    connectionState = ConnectionState.ready;

                    // One measurement per sample, in the order the slots were requested; analytics
                    // go out for each non-null measurement before results are posted.
                    ArrayList<ColorMeasurement> colorScans = new ArrayList<>();
                    for(int i = 0; i < rawSamples.size(); i++) {
                        ColorMeasurement scan = buildMeasurement(i);
                        colorScans.add(scan);

                        if (analyticsEnabled && scan != null)
                            AnalyticsEvents.sendColorScanned(context, tracker, scan, this);
                    }
                    handler.post(() -> notifyScanResults(colorScans));
                }
                break;
        }
    }

    /**
     * Averages the window, then maps it linearly: 40 or below gives 0 and 100 gives 100. Example:
     * readings averaging 73 give (73 - 40) / 0.6 = 55, 55 / 10 rounds to 6, so batteryLevel is 60.
     */
    private void updateBatteryPercent() {
        // Called from the battery case right after a value was added, so the queue is non-empty
        // there.
        if (batteryReadings.size() == 0) {
            batteryLevel = 0;
            return;
        }

        int sum = 0;
        for (int i : batteryReadings) {
            sum += i;
        }

        double average = (double) sum / batteryReadings.size();
        double percent = (average - 40) / 0.6;
        if (percent < 0)
            percent = 0;
        else if (percent > 100)
            percent = 100;

        batteryLevel = ((int) Math.round(percent / 10) * 10); // round to the nearest ten
    }

    /**
     * Results go out through onDataReceived with an empty second list.
     */
    private void notifyScanResults(ArrayList<ColorMeasurement> scans) {
        listener.onDataReceived(scans, new ArrayList<>());
    }

    /**
     * Reads four two-byte pairs through combineBytes, so the array needs at least 8 bytes or
     * ByteBuffer.get throws BufferUnderflowException. The first pair only advances the position;
     * the next three land in indices 0, 2 and 1.
     */
    private int[] parseChannelValues(byte[] rawValues) {
        ByteBuffer buf = ByteBuffer.wrap(rawValues);
        int[] colorValues = new int[3];

        // the first pair is skipped
        combineBytes(buf.get(), buf.get());

        colorValues[0] = combineBytes(buf.get(), buf.get());
        colorValues[2] = combineBytes(buf.get(), buf.get());
        colorValues[1] = combineBytes(buf.get(), buf.get());
        return colorValues;
    }

    /**
     * Combines one sample with its slot's coefficient arrays and integration time; for example
     * slot 3 uses the slot 3 arrays and integrationTimes[2].
     */
    private ColorMeasurement buildMeasurement(int index) {
        int[] rgb = rawSamples.get(index);
        int channelType = channelTypes.get(index);
        int integrationTime = integrationTimes[channelType - 1];
        ColorMeasurement measurement;
        switch (channelType) {
            case 1:
                measurement = new ColorMeasurement(rgb, slot1Primary, slot1Secondary, slot1Tertiary, integrationTime, getSensorModelKey(), getSerial(), getModel());
                break;
            case 2:
                measurement = new ColorMeasurement(rgb, slot2Primary, slot2Secondary, slot2Tertiary, integrationTime, getSensorModelKey(), getSerial(), getModel());
                break;
            case 3:
                measurement = new ColorMeasurement(rgb, slot3Primary, slot3Secondary, slot3Tertiary, integrationTime, getSensorModelKey(), getSerial(), getModel());
                break;
            case 4:
                measurement = new ColorMeasurement(rgb, slot4Primary, slot4Secondary, slot4Tertiary, integrationTime, getSensorModelKey(), getSerial(), getModel());
                break;
            default:
                return null;
        }

        // A device temperature of zero or below turns correction off regardless of
        // colorCorrectionEnabled.
        if (deviceTemperature > 0) {
            int sampleTemperature = temperatures.get(index);
            measurement.checkTemperatures(sampleTemperature, deviceTemperature);
            measurement.setUseCorrection(colorCorrectionEnabled);
            // Warns when sample and device temperatures differ by more than 100 raw units; for
            // example 2500 against 2380 differs by 120. The measurement is still returned.
            if (Math.abs(sampleTemperature - deviceTemperature) > 100) {
                listener.onError(5, "Device dT warning: temperature out of calibration range");
            }
        } else {
            measurement.setUseCorrection(false);
        }

        // Only qc measurements use the per-slot gains; the others get DEFAULT_GAINS.
        if (sensorModel.equals(SensorModel.qc))
            measurement.setIlluminant(getRawChannelGain(channelType));
        else
            measurement.setIlluminant(DEFAULT_GAINS);
        return measurement;
    }

    /**
     * Any exception, including a null service from getGattService, reports code 15 and
     * disconnects. A read that fails to start reports 255. The value itself arrives later in
     * onDataReceived under 4005.
     */
    private void checkReadyCharacteristic(UUID serviceUUID, UUID charUUID) {
        // Get the service
        try {
            BluetoothGattCharacteristic characteristic = service.getGattService(serviceUUID).getCharacteristic(charUUID);
            boolean success = service.readCharacteristic(characteristic);
            if (!success)  {
                reportError(255, "Generic GATT error in BluetoothLeService.readCharacteristic() for ready state");
                // Generic GATT error!
                disconnect();
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Error in checkReadyCharacteristic()");
            reportError(15, "Error checking ready state");
            disconnect();
        }
    }

    // Writes a single byte LED state to the given characteristic
    private void writeLedState(UUID serviceUUID, UUID charUUID, short byteToSet) {
        try {
            BluetoothGattCharacteristic characteristic = service.getGattService(serviceUUID).getCharacteristic(charUUID);

            // Stores the level as one unsigned byte at offset 0, so 0xFF, 0xFE and 0 each fit.
            characteristic.setValue(byteToSet, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            boolean success = service.writeCharacteristic(characteristic);
            if (!success) {
                // Throwing sends a failed write into the same catch as a missing service or
                // characteristic: code 14 and disconnect.
                throw new Exception();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error setting device LEDs");
            reportError(14, "Error setting device LEDs");
            disconnect();
        }
    }
    /**
     * Every LED change goes through the handler, so the write happens after the caller returns;
     * its outcome comes back in onCharacteristicWritten.
     */
    private void setLedBrightness(short intensity) {
        UUID serviceUUID = UUID.fromString("bebc4000-c4ba-e4a6-4422-dbb176d3a537");
        UUID characteristicUUID = UUID.fromString("bebc4003-c4ba-e4a6-4422-dbb176d3a537");
        handler.post(() -> writeLedState(serviceUUID, characteristicUUID, intensity));
    }

    /**
     * Reached from connectionListener; on success it takes the same startCalibration path that
     * calibrationListener takes.
     */
    private void onConnectionChanged(boolean success) {
        if (success)
            startCalibration();

        else
            restartInBackground();
    }

    /**
     * Must only be called while connectionState is ready, otherwise it throws. It resets the three
     * index-aligned lists, validates every requested slot and starts the chain.
     */
    private void selectSlots(ArrayList<Integer> types, Boolean shouldBegin) {

        if (this.connectionState != ConnectionState.ready) {
            throw new RuntimeException("Device not ready. Wait for IDeviceListener.onDeviceReady() callback");
        }

        // The lists are replaced before validation, so a rejected request still discards the
        // previous scan's samples.
        rawSamples = new ArrayList<>();
        channelTypes = new ArrayList<>();
        temperatures = new ArrayList<>();

        for (Integer channelType : types) {
            // The first slot outside 1 to 4, or the first unavailable slot, aborts the whole
            // request with one posted error; the state stays ready, so a new request can follow.
            if (channelType >= 1 && channelType <= 4) {
                if (!isSlotAvailable(channelType)) {
                    handler.post(() -> notifySlotUnavailable(channelType));
                    return;
                }
                channelTypes.add(channelType);
            }
            else {
                handler.post(this::notifyInvalidSlot);
                return;
            }
        }

        // True adds the ambient check first. False lights the first slot at once, and that LED
        // write's callback starts the ready poll.
        if (shouldBegin)
            beginScanning();

        else
            scanColorSlot();
    }

    private void applySlotSelection(ArrayList types, Boolean shouldBegin) { selectSlots(types, shouldBegin); }
    /**
     * Starts a scan of a single calibration slot
     * @param channelType 1-4
     * @param shouldBegin checks the ambient light before the color scan
     */
    public void readSlot(int channelType, Boolean shouldBegin) {
        // A one-slot request. shouldBegin is a Boolean, so passing null fails when selectSlots
        // unboxes it.
        ArrayList<Integer> singleSlot = new ArrayList<>();
        singleSlot.add(channelType);
        applySlotSelection(singleSlot, shouldBegin);
    }

    private void notifySlotUnavailable(int channelType) {
        listener.onError(3, String.format(Locale.CANADA, "Calibration slot %d unavailable", channelType));
    }

    /**
     * Writes the scan init value to the given characteristic
     */
    private void startColorScan(UUID serviceUUID, UUID charUUID) {
        // Writes 0xFF to 4001 as one unsigned byte; the color sample then arrives as a 4002
        // notification. A missing service reports 255 and disconnects.
        BluetoothGattService gattService = this.service.getGattService(serviceUUID);
        if (gattService == null) {
            // Get service failed
            reportError(255, "Error getting colorInfo BluetoothGattService");
            disconnect();
            return;
        }

        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(charUUID);
        characteristic.setValue(0xFF, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        boolean result = this.service.writeCharacteristic(characteristic);
        if (!result) {
            // Generic GATT error!
            reportError(255, "Generic GATT error in BluetoothLeService.writeCharacteristic for init scan");
            disconnect();
        }
    }

    private void readReadyState() {
        // Cleared before the read is posted, so only a fresh FF reply can set it again.
        initPending = false;
        UUID serviceUUID = UUID.fromString("bebc4000-c4ba-e4a6-4422-dbb176d3a537");
        UUID charUUID = UUID.fromString("bebc4005-c4ba-e4a6-4422-dbb176d3a537");
        handler.post(() -> checkReadyCharacteristic(serviceUUID, charUUID));
    }

    /**
     * Processing after initialization callback runs
     */
    @Override
    void onDescriptorsWritten() {
        super.onDescriptorsWritten();
        // The result goes to calibrationListener, which leads either to the LED flash or to the
        // name-fetch fallback.
        fetchDeviceIdAsync(calibrationListener);
    }
}
