/*
 * Base for one Bluetooth LE sensor connection: initialize binds BluetoothLeService and registers a
 * local broadcast receiver, and once the service is bound it connects to the stored address on the
 * main-looper handler. The receiver turns each service broadcast into calls on overridable hooks
 * and drives the setup sequence. Queued characteristic reads are drained one per read completion,
 * then notifications are enabled one descriptor write at a time, after which the state becomes
 * ready. Most GATT calls are posted to the handler so they run in order on the main looper. A
 * static weak reference tracks the current connection, and disconnect tears down the receiver, the
 * GATT link, the binding and that reference.
 */
package com.zenvetra.dalsatra_lib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.UUID;

public class DalsaTraConnection {
    private final static String logTag = "NixDeviceCommon";
    /**
     * Static, so the latest initialize call turns analytics on or off for every connection in the
     * process.
     */
    static boolean analyticsEnabled;
    static Tracker tracker;
    /**
     * The latest connection passed to initialize; a new initialize first disconnects the one still
     * referenced here.
     */
    static WeakReference<DalsaTraConnection> instance;
    Context context;
    String deviceAddress;
    SensorCallback listener;
    Handler handler;
    BluetoothLeService service;
    /**
     * Both queues are stacks and are popped, so characteristics are handled in the reverse of the
     * order they were added.
     */
    Stack<BluetoothGattCharacteristic> notifyQueue = new Stack<>();
    Stack<BluetoothGattCharacteristic> readQueue = new Stack<>();
    String deviceId = "";
    String deviceName;
    /**
     * Starts at GATT_SUCCESS, which is 0, until a subclass stores a reading.
     */
    protected int batteryLevel = BluetoothGatt.GATT_SUCCESS;
    /**
     * Stays unknown until setDeviceModel runs, and getSensorModelKey hides it until the state
     * leaves connecting.
     */
    SensorModel sensorModel = SensorModel.unknown;
    ConnectionState connectionState = ConnectionState.disconnected;
    String model, serial, firmwareRevision, manufacturer, softwareRevision;
    /**
     * The connection is made only after the binder arrives; onServiceDisconnected leaves service
     * as it was.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        private void connectToDevice() {
            service.connect(deviceAddress);
            listener.onStart();
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            service = ((BluetoothLeService.LocalBinder) iBinder).getService();
            // The connect call and listener.onStart are posted, so they run on the main looper
            // after the binding callback returns.
            handler.post(() -> connectToDevice());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };
    /**
     * This intent receiver processes all incoming data and errors produced by the Bluetooth LE service that is connected to the device.
     */
    final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        /**
         * Close the GATT connection after a connection failure.
         */
        private void closeBeforeReconnect() {
            // Code 0 reaches the listener only when close succeeded; a failure is logged instead.
            try {
                service.close();
                reportError(0, "Connection failed, retrying...");
            } catch (Exception e) {
                Log.e(DalsaTraConnection.getLogTag(), "Error closing GATT before attempting to reconnect");
            }
        }

        /**
         * Attempt to reconnect to a device address that was disconnected.
         */
        private void reconnect() {
            try {
                service.connect(deviceAddress);
            } catch (Exception e) {
                Log.e(DalsaTraConnection.getLogTag(), "Error while attempting to reconnect");
            }
        }

        /**
         * Hand the discovered services over to the derived class.
         */
        private void readDiscoveredServices() {
            try {
                // Exceptions from the hook or the service become listener error 13, so setup
                // failures still reach the app.
                onServicesDiscovered(service.getSupportedGattServices());
            } catch (Exception e) {
                Log.e(DalsaTraConnection.getLogTag(), "Error while reading discovered services");
                reportError(13, "Error while reading discovered services");
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // May be null for actions that carry no UUID extra; the hooks receive it unchanged.
            String uuid = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_UUID");

            // An intent without an action cannot be routed, so it is dropped after logging.
            if (action == null) {
                Log.e(DalsaTraConnection.getLogTag(), "Error getting action in mGattUpdateReceiver");
                return;
            }

            // Depending on the action, call the appropriate methods in derived classes
            switch (action) {
                /*
                 * A GATT service has been discovered on the Bluetooth LE device.
                 * This event occurs after the connection process has been initiated and the
                 * available services have been discovered.
                 */
                case "com.zenvetra.sensorlib.ACTION_GATT_SERVICES_DISCOVERED":
                    // Posted so the subclass reads the services on the handler's looper after the
                    // broadcast returns.
                    handler.post(() -> readDiscoveredServices());
                    break;

                // A GATT service on the Bluetooth LE device is disconnecting
                case "com.zenvetra.sensorlib.ACTION_GATT_DISCONNECTED":
                    try {
                        requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                    } catch (Exception ex) {
                        Log.e(DalsaTraConnection.getLogTag(), "Error resetting connection priority");
                    }
                    // A dropped GATT link ends the whole session; nothing in this class reconnects
                    // afterwards.
                    disconnect();
                    break;

                // A GATT service on the Bluetooth LE device is reconnecting
                case "com.zenvetra.sensorlib.ACTION_GATT_RECONNECT":
                    // Signal the beginning of a re-connect attempt
                    Log.d(DalsaTraConnection.getLogTag(), "Reconnecting...");
                    // Both steps go through the same handler, and the 100 ms delay makes the close
                    // run before the new connect attempt.
                    handler.post(() -> closeBeforeReconnect());
                    handler.postDelayed(() -> reconnect(), 100L);
                    break;

                // A GATT service has been connected to on the Bluetooth LE device
                case "com.zenvetra.sensorlib.ACTION_GATT_CONNECTED":
                    try {
                        // Raise the connection priority while connected
                        requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    } catch (Exception ex) {
                        Log.e(DalsaTraConnection.getLogTag(), "Error setting high connection priority");
                    }
                    break;

                // Data has been written to the connected Bluetooth LE device
                case "com.zenvetra.sensorlib.ACTION_DATA_CHARACTERISTIC_WRITE":
                    onCharacteristicWritten(uuid, intent);
                    break;

                // A descriptor has been written to the connected Bluetooth LE device
                case "com.zenvetra.sensorlib.ACTION_DATA_DESCRIPTOR_WRITE":
                    // Continue registering for remaining notifications (if any)
                    enableNextNotification();
                    break;

                /*
                 * Data has been read from the connected Bluetooth LE device.
                 */
                case "com.zenvetra.sensorlib.ACTION_DATA_READ":
                    // Each read completion pulls the next queued read only while connecting or
                    // transferring data; in other states the queue is left alone.
                    onDataReceived(uuid, intent);
                    if (connectionState == ConnectionState.connecting || connectionState == ConnectionState.dataTransfer) {
                        continueReading();
                    }
                    break;

                /*
                 * Notification data has been received from the connected Bluetooth LE device.
                 */
                case "com.zenvetra.sensorlib.ACTION_DATA_CHANGED":
                    // Notifications go to the same hook as reads but never advance the read queue.
                    onDataReceived(uuid, intent);
                    break;
                case "com.zenvetra.sensorlib.ACTION_ADAPTER_OFF":
                    Log.i(DalsaTraConnection.getLogTag(), "Bluetooth adapter was turned OFF");
                    // Turning the adapter off is handled like a lost connection.
                    disconnect();
                    break;
            }
        }
    };

    /**
     * Tears the connection down, then posts the device name to the listener; the name is read when
     * the handler runs.
     */
    private void restart() {
        disconnect();
        handler.post(this::notifyListenerConnected);
    }

    /**
     * Runs restart on a new thread, while the listener callback still arrives on the main looper
     * through the handler.
     */
    void restartInBackground() {
        // Restart the connection
        new Thread(this::restart).start();
    }

    void continueReading() {
        // With an empty queue during connecting, setup moves on to notifications; in dataTransfer
        // an empty queue simply ends the reads.
        if (readQueue.isEmpty()) {
            // If this device has just been discovered, proceed to notifications (if any)
            if (connectionState == ConnectionState.connecting) {
                enableNextNotification();
            }
        } else {
            handler.post(this::readNextCharacteristic);
        }
    }

    void registerReceiver() {
        LocalBroadcastManager.getInstance(context).registerReceiver(gattUpdateReceiver, createIntentFilter());
    }

    private void readNextCharacteristic() {
        // continueReading posts this only when the queue is non-empty, since pop throws on an
        // empty stack; a refused read reports error 19 and ends the connection.
        BluetoothGattCharacteristic nextCharacteristic = readQueue.pop();
        if (!service.readCharacteristic(nextCharacteristic)) {
            reportError(19, "Generic GATT read error in BluetoothLeService.readCharacteristic()");
            disconnect();
        }
    }

    int combineBytes(byte lsb, byte msb) {
        // toUnsigned stops sign extension: lsb 0x34 and msb 0x12 give 0x34 + 0x1200 = 4660, and a
        // byte 0xFF counts as 255, not -1.
        return toUnsigned(lsb) + (toUnsigned(msb) << 8);
    }

    /**
     * Reads the first two bytes as the low byte and then the high byte; an array shorter than two
     * bytes makes get throw BufferUnderflowException.
     */
    int readLittleEndianShort(byte[] array) {
        ByteBuffer bb = ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN);
        byte b0 = bb.get();
        byte b1 = bb.get();
        return combineBytes(b0, b1);
    }

    void reportError(int id, String errorMessage) {
        // Error ids and texts are passed to the listener's onMessage unchanged.
        listener.onMessage(id, errorMessage);
    }

    void enqueueNotification(BluetoothGattCharacteristic notifyCharacteristic) {
        // The characteristic is queued for the later descriptor write in enableNextNotification,
        // while the local notification enable is posted right away.
        notifyQueue.add(notifyCharacteristic);
        handler.post(() -> setNotification(notifyCharacteristic));
    }

    /**
     * Write a descriptor to the remote device.
     *
     * @param descriptor the descriptor to write
     */
    private void writeDescriptor(BluetoothGattDescriptor descriptor) {
        // A refused write reports error 20 and disconnects, because the descriptor-write broadcast
        // is what moves the chain to the next characteristic.
        if (!service.writeDescriptor(descriptor)) {
            reportError(20, "Generic GATT write error in BluetoothLeService.writeDescriptor()");
            disconnect();
        }
    }

    private void enableNextNotification() {
        // An empty queue means setup is finished, so the state becomes ready before the hook runs
        // and the priority drops back.
        if (notifyQueue.isEmpty()) {
            connectionState = ConnectionState.ready;
            onDescriptorsWritten();

            // All notifications are enabled, drop back to balanced priority
            requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
            return;
        }

        BluetoothGattCharacteristic nextCharacteristic = notifyQueue.pop();
        // UUID 0x2902 is the standard Client Characteristic Configuration descriptor; every queued
        // characteristic must have it, since getDescriptor returns null when it is absent.
        BluetoothGattDescriptor descriptor = nextCharacteristic.getDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The write is posted, and its completion broadcast calls this method again for the next
        // characteristic.
        handler.post(() -> writeDescriptor(descriptor));
    }

    void setDeviceModel(String model) {
        // The match ignores case using the default locale, and any unmatched name gives unknown.
        switch (model.toLowerCase()) {
            case "nix spectro 2":
                Log.d(logTag, "Nix Spectro 2 connected!");
                sensorModel = SensorModel.spectro2;
                break;
            case "nix pro":
                Log.d(logTag, "Nix Pro connected!");
                sensorModel = SensorModel.pro;
                break;
            case "nix pro 2":
                Log.d(logTag, "Nix Pro 2 connected!");
                sensorModel = SensorModel.pro2;
                break;
            case "nix qc":
                Log.d(logTag, "Nix QC connected!");
                sensorModel = SensorModel.qc;
                break;
            case "nix mini":
                // For this name the model field, not the parameter, decides: a model containing
                // "H1" picks mini and anything else picks mini2, so the field must be non-null
                // here.
                if (this.model.contains("H1")) {
                    Log.d(logTag, "Nix Mini connected!");
                    sensorModel = SensorModel.mini;
                } else {
                    Log.d(logTag, "Nix Mini 2 connected!");
                    sensorModel = SensorModel.mini2;
                }
                break;
            case "nix mini 2":
                Log.d(logTag, "Nix Mini 2 connected!");
                sensorModel = SensorModel.mini2;
                break;
            default:
                Log.d(logTag, "UNKNOWN device connected!");
                sensorModel = SensorModel.unknown;
                break;
        }
    }

    private void notifyDeviceId(OperationCallback listener) {
        if (listener != null) {
            // The result is computed and delivered on the new thread from fetchDeviceIdAsync, not
            // on the main looper, and a null callback does nothing.
            listener.onResult(AnalyticsEvents.isSendAllowed(context, deviceId));
        }
    }

    void fetchDeviceIdAsync(OperationCallback callback) {
        new Thread(() -> notifyDeviceId(callback)).start();
    }

    private static IntentFilter createIntentFilter() {
        // Only these nine actions reach gattUpdateReceiver; a new broadcast action must be added
        // both here and to its switch.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_GATT_RECONNECT");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_DATA_READ");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_DATA_CHANGED");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_DATA_DESCRIPTOR_WRITE");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_DATA_CHARACTERISTIC_WRITE");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_ADAPTER_OFF");
        return intentFilter;
    }

    private void applyConnectionPriority(int priority) {
        service.requestConnectionPriority(priority);
    }

    /**
     * Post a connection priority change to the service, if it is bound.
     * @param priority priority to apply
     */
    private void requestConnectionPriority(int priority) {
        // Before the service is bound there is nothing to ask, so the request is dropped.
        if (service == null) {
            return;
        }
        handler.post(() -> applyConnectionPriority(priority));
    }

    /**
     * Set the requested notification on the selected characteristic.
     *
     * @param notifyCharacteristic the characteristic to enable notification on
     */
    private void setNotification(BluetoothGattCharacteristic notifyCharacteristic) {
        // When the local enable is refused, error 255 is reported and the connection is closed.
        if (!service.setCharacteristicNotification(notifyCharacteristic, true)) {
            reportError(255, "Generic GATT error in BluetoothLeService.setCharacteristicNotification()");
            disconnect();
        }
    }

    /**
     * Check the appropriate preference in AnalyticsEvents and pass the result to the listener.
     * @param listener listener to notify about the result
     */
    private void notifyDeviceName(OperationCallback listener) {
        if (listener != null) {
            // Like notifyDeviceId, this runs on the thread started by fetchDeviceNameAsync.
            listener.onResult(AnalyticsEvents.isTrackingAllowed(context, deviceName));
        }
    }

    void fetchDeviceNameAsync(OperationCallback callback) {
        new Thread(() -> notifyDeviceName(callback)).start();
    }

    void bindService(Context context) {
        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        // A false return means the service could not be bound, and it is turned into an unchecked
        // exception.
        if (!context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            throw new RuntimeException("Can't start " + BluetoothLeService.class.getSimpleName() +
                    ". Did you forget to declare it in manifest?");
        }
    }

    /**
     * The handler is created before binding because onServiceConnected posts to it. Any earlier
     * connection is disconnected before instance is replaced, because disconnect clears the static
     * reference.
     */
    void initialize(Context context, String deviceAddress, SensorCallback listener, boolean analyticsEnabled) {
        DalsaTraConnection.analyticsEnabled = analyticsEnabled;
        if (analyticsEnabled) {
            try {
                tracker = GoogleAnalytics.getInstance(context).newTracker(SdkResourceIds.nix_sdk_tracker);
                tracker.setAppVersion("3.2.6");
            } catch (NoClassDefFoundError ne) {
                // A missing analytics library shows up as NoClassDefFoundError, which is rethrown
                // as a RuntimeException with setup advice.
                throw new RuntimeException("Unable to resolve Google Analytics dependency. Make sure to declare dependency in app level build.gradle");
            }
        }

        connectionState = ConnectionState.connecting;
        this.context = context;
        this.deviceAddress = deviceAddress;
        this.listener = listener;
        this.handler = new Handler(this.context.getMainLooper());
        if (instance != null && instance.get() != null) {
            instance.get().disconnect();
        }
        instance = new WeakReference<>(this);
        bindService(context);
        registerReceiver();
    }

    /**
     * These default hooks do nothing; subclasses override the ones they need.
     */
    void onCharacteristicWritten(String uuid, Intent intent) {
        // Override in child classes
    }

    void onServicesDiscovered(List<BluetoothGattService> gattServices) {
        // Override in child classes
    }

    void onDataReceived(String uuid, Intent intent) {
        // Override in child classes
    }

    void onDescriptorsWritten() {
        // Override in child classes
    }

    int toUnsigned(byte uint) {
        // Masks to 0..255, so (byte) 0xF0, which is -16, becomes 240.
        return 0xFF & uint;
    }

    static String getLogTag() {
        return logTag;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public String getSensorModelKey() {
        // The state is read once into a local so both comparisons see the same value; the result
        // is null while disconnected or still connecting.
        ConnectionState currentConnectionState = connectionState;
        if (currentConnectionState == ConnectionState.disconnected || currentConnectionState == ConnectionState.connecting) {
            return null;
        }

        return sensorModel.key;
    }

    public String getSerial() {
        return serial;
    }

    public String getModel() {
        return model;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getSoftwareRevision() {
        return softwareRevision;
    }

    public String getDeviceId() {
        // Never returns null, so callers can compare the result without checks.
        return deviceId == null ? "" : deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    /**
     * Notify the listener that the connection has been disconnected.
     */
    private void notifyListenerDisconnected() {
        listener.onDisconnected();
    }

    /**
     * Pass the device name to the listener.
     */
    private void notifyListenerConnected() {
        listener.onDeviceName(deviceName);
    }

    public void disconnect() {
        // Each teardown step has its own try, so a failure such as an unregistered receiver or an
        // unbound service does not stop the later steps.
        try {
            // Unregister from updates from this particular device
            LocalBroadcastManager.getInstance(context).unregisterReceiver(gattUpdateReceiver);
        } catch (Exception ex) {
            // Ignored
        }
        try {
            // Disconnect from this particular device
            service.close();
        } catch (Exception ex) {
            // Ignored
        }
        try {
            // Release the connection to the service
            context.unbindService(serviceConnection);
        } catch (Exception ex) {
            // Ignored
        }

        /*
         * Reset the local state of the connection
         */
        try {
            connectionState = ConnectionState.disconnected;
        } catch (Exception ex) {
            // Ignored
        }
        try {
            // Clears the static reference even when this object is not the one it points to.
            instance = null;
        } catch (Exception ex) {
            // Ignored
        }
        // This step is not guarded: handler must have been created by initialize, and the listener
        // hears onDisconnected on the main looper.
        this.handler.post(this::notifyListenerDisconnected);
    }

    /**
     * connecting and dataTransfer let read completions continue the read queue, and ready is set
     * once notifications are enabled.
     */
    enum ConnectionState {disconnected, connecting, ready, scanningAmbient, scanningColor, dataTransfer}

    /**
     * ColorMeasurement compares against key for its qc check; the numeric id is accepted but not
     * stored.
     */
    public enum SensorModel {
        mini(0x0000, "Nix Mini", "mini"),
        mini2(0x0001, "Nix Mini 2", "mini2"),
        pro(0x0002, "Nix Pro", "pro"),
        pro2(0x0003, "Nix Pro 2", "pro2"),
        qc(0x0004, "Nix QC", "qc"),
        spectro2(0x0005, "Nix Spectro 2", "spectro2"),
        unknown(0xFFFF, "N/A", "other");

        public final String displayName, key;

        SensorModel(int id, String displayName, String key) {
            this.displayName = displayName;
            this.key = key;
        }

        /**
         * Matches displayName, not key, ignoring case with a fixed locale, so the upper-case form
         * of pro2's display name returns pro2; null or no match returns unknown.
         */
        public static SensorModel fromName(String name) {
            if (name == null) {
                return unknown;
            }

            for (SensorModel type : SensorModel.values()) {
                if (type.displayName.toLowerCase(Locale.CANADA).contentEquals(name.toLowerCase(Locale.CANADA))) {
                    return type;
                }
            }
            return unknown;
        }
    }

    /**
     * A callback for gating different operations in the library.
     */
    interface OperationCallback {
        /**
         * @param success whether this operation can proceed
         */
        void onResult(boolean success);
    }
}
