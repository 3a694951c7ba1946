/*
 * Holds at most one BluetoothGatt connection and turns its callbacks into LocalBroadcastManager
 * intents. Clients bind through LocalBinder, call connect with a device address, then listen for
 * the ACTION_ constants instead of receiving callbacks. After connecting, the callback broadcasts
 * ACTION_GATT_CONNECTED and starts service discovery. Once services are discovered, clients use
 * getGattService and the read, write and notification wrappers, whose results arrive as data
 * broadcasts carrying the characteristic UUID and value. The fields bluetoothGatt and connected
 * are shared between these methods and the GATT callback, and unbinding or destroying the service
 * closes the connection.
 */
package com.zenvetra.dalsatra_lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Bound service that manages the GATT connection to one Bluetooth LE device and reports its events
 * as local broadcasts.
 */
public class BluetoothLeService extends Service {
    private final static String logTag = "NixBluetoothLeService";

    public final static String ACTION_GATT_CONNECTED = "com.zenvetra.sensorlib.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.zenvetra.sensorlib.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_RECONNECT = "com.zenvetra.sensorlib.ACTION_GATT_RECONNECT";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.zenvetra.sensorlib.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_READ = "com.zenvetra.sensorlib.ACTION_DATA_READ";
    public final static String ACTION_DATA_CHANGED = "com.zenvetra.sensorlib.ACTION_DATA_CHANGED";
    public final static String ACTION_DATA_DESCRIPTOR_WRITE = "com.zenvetra.sensorlib.ACTION_DATA_DESCRIPTOR_WRITE";
    public final static String ACTION_DATA_CHARACTERISTIC_WRITE = "com.zenvetra.sensorlib.ACTION_DATA_CHARACTERISTIC_WRITE";
    public final static String ACTION_ADAPTER_OFF = "com.zenvetra.sensorlib.ACTION_ADAPTER_OFF";

    /**
     * Extras set by the data form of broadcastUpdate: the UUID as a string, and the value as text,
     * as hex and as raw bytes.
     */
    public final static String EXTRA_UUID = "com.zenvetra.sensorlib.EXTRA_UUID";
    public final static String EXTRA_DATA = "com.zenvetra.sensorlib.EXTRA_DATA";
    public final static String EXTRA_DATA_HEX = "com.zenvetra.sensorlib.EXTRA_DATA_HEX";
    public final static String EXTRA_DATA_BYTE_ARRAY = "com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY";

    private final IBinder binder = new LocalBinder();
    /**
     * Null whenever no connection is open; every wrapper below checks it first and returns null or
     * false.
     */
    BluetoothGatt bluetoothGatt;
    /**
     * True only between a STATE_CONNECTED callback and the next disconnect; the disconnect handler
     * reads it to tell a failed attempt from a lost link.
     */
    boolean connected;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Reports the Bluetooth adapter being turned off.
     */
    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as ERROR, and only the change to STATE_OFF is reported; every
            // other adapter transition is ignored.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF) {
                broadcastUpdate(ACTION_ADAPTER_OFF);
            }
        }
    };

    /**
     * Turns the GATT events into broadcasts.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // The services can't be used until the result arrives in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A failed connection attempt is retried, a lost connection is reported
                if (!connected && status != BluetoothGatt.GATT_SUCCESS) {
                    broadcastUpdate(ACTION_GATT_RECONNECT);
                } else {
                    broadcastUpdate(ACTION_GATT_DISCONNECTED);
                }
                // Reset after the choice above, so if a later attempt fails before connecting it
                // is again reported as a retry.
                connected = false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is only logged, so clients waiting for
            // ACTION_GATT_SERVICES_DISCOVERED get no broadcast at all.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(logTag, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are only logged and broadcast nothing, and the write callbacks below do
            // the same.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_READ, characteristic.getUuid(), characteristic.getValue());
            } else {
                Log.w(logTag, "onCharacteristicRead received: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications carry no status, so every change is broadcast.
            broadcastUpdate(ACTION_DATA_CHANGED, characteristic.getUuid(), characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_CHARACTERISTIC_WRITE, characteristic.getUuid(), characteristic.getValue());
            } else {
                Log.w(logTag, "onCharacteristicWrite received: " + status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The broadcast carries the UUID of the descriptor's characteristic, not the
                // descriptor's own UUID, together with the descriptor's value.
                broadcastUpdate(ACTION_DATA_DESCRIPTOR_WRITE, descriptor.getCharacteristic().getUuid(), descriptor.getValue());
            } else {
                Log.w(logTag, "onDescriptorWrite received: " + status);
            }
        }
    };

    private void broadcastUpdate(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Broadcast the value of a characteristic as a string, as hex digits (e.g. "FF") and as bytes.
     */
    private void broadcastUpdate(String action, UUID uuid, byte[] data) {
        // A null value becomes an empty array, so the extras hold an empty string and a
        // zero-length array instead of being absent.
        if (data == null) {
            data = new byte[0];
        }
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // A fixed locale keeps the digits ASCII. Negative bytes print as their unsigned form,
            // e.g. bytes 0x0A and -1 give "0AFF".
            hex.append(String.format(Locale.CANADA, "%02X", b));
        }

        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_UUID, uuid.toString());
        // Bytes that are not valid UTF-8 are replaced by the Unicode replacement character, so use
        // the hex or byte extras for binary values.
        intent.putExtra(EXTRA_DATA, new String(data, StandardCharsets.UTF_8));
        intent.putExtra(EXTRA_DATA_HEX, hex.toString());
        intent.putExtra(EXTRA_DATA_BYTE_ARRAY, data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The adapter state change is a system broadcast, so this uses a regular receiver
        // registration, which onDestroy undoes.
        registerReceiver(adapterStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(adapterStateReceiver);
        close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // onUnbind runs once every client has unbound, so the connection is closed whenever the
        // last client leaves.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Connect to the GATT server of the device with this address.
     *
     * @param address MAC address of the device
     * @return true if the connection was initiated
     */
    public boolean connect(String address) {
        // A missing Bluetooth service or adapter, or a null address, makes the call return false
        // before anything is closed.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (adapter == null || address == null) {
            Log.w(logTag, "Bluetooth adapter not available or unspecified address");
            return false;
        }

        // Closing first keeps at most one GATT object open at a time.
        close();
        // Cleared so that if this new attempt fails before connecting, the callback broadcasts
        // ACTION_GATT_RECONNECT.
        connected = false;
        // With autoConnect false Android makes a direct attempt, and the outcome arrives later
        // through gattCallback. getRemoteDevice throws IllegalArgumentException for a malformed
        // address.
        bluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        return bluetoothGatt != null;
    }

    /**
     * Close the GATT connection and release its resources.
     */
    public void close() {
        // Returns at once when nothing is open, so repeated calls do nothing.
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Null before connect; after connecting, the list stays empty until discovery finishes.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (bluetoothGatt == null) {
            return null;
        }
        return bluetoothGatt.getServices();
    }

    public BluetoothGattService getGattService(UUID uuid) {
        if (bluetoothGatt == null) {
            return null;
        }
        return bluetoothGatt.getService(uuid);
    }

    /**
     * True only means the request was started, and the value arrives as ACTION_DATA_READ. Android
     * runs one GATT operation at a time, so wait for the matching broadcast before the next
     * request.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return bluetoothGatt != null && bluetoothGatt.readCharacteristic(characteristic);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return bluetoothGatt != null && bluetoothGatt.writeCharacteristic(characteristic);
    }

    public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return bluetoothGatt != null && bluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * This only turns on local delivery; the device sends notifications only after its client
     * configuration descriptor is written through writeDescriptor.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        return bluetoothGatt != null && bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }

    /**
     * Takes one of BluetoothGatt's CONNECTION_PRIORITY_ constants.
     */
    public boolean requestConnectionPriority(int priority) {
        return bluetoothGatt != null && bluetoothGatt.requestConnectionPriority(priority);
    }
}
