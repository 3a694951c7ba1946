package com.zenvetra.sensorstub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;

import com.zenvetra.dalsatra_lib.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The Nix sensor is a device: this is a plain stand-in for one, on Robolectric's Bluetooth radio.
 * It advertises its name to the running LE scans, serves the GATT services the sensor library reads,
 * and answers like the sensor: a "Nix Pro 2" measures the surface colour it is given (XYZ, 0..1, D50)
 * into raw counts that its own calibration polynomials turn back into that XYZ; a "Nix Spectro 2"
 * refuses the unlock command. Also the part of the phone Robolectric doesn't do by itself: {@link #radioOn()}.
 */
public class NixSensorStandIn {
    public static final String PRO2 = "Nix Pro 2", SPECTRO2 = "Nix Spectro 2";
    private static final double COUNT = 0.002; // per-count gain of the calibration polynomials (XYZ x 100)
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ, WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE,
            NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    public double[] surfaceXyz = {0.2, 0.2, 0.2}; // the colour under the sensor
    public int ambient;       // counts seen with the LED off
    public boolean silent;    // never answers a scan
    private final String name;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Bluetooth on, its permissions granted, and the real BluetoothLeService bindable, as on a phone. */
    public static void radioOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(adapter()).setEnabled(true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
    }

    /** Switches a sensor on near the phone: it advertises every second. */
    public NixSensorStandIn(String name, String address) {
        this.name = name;
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::serve);
        advertise();
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    private void advertise() {
        byte[] record = new byte[62];
        byte[] flags = {2, 0x01, 0x06}, text = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(flags, 0, record, 0, 3);
        record[3] = (byte) (text.length + 1);
        record[4] = 0x09; // complete local name
        System.arraycopy(text, 0, record, 5, text.length);
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, -45, record);
        }
        main.postDelayed(this::advertise, 1000);
    }

    private void serve(BluetoothGatt gatt) {
        ShadowBluetoothGatt radio = shadowOf(gatt);
        BluetoothGattCallback app = radio.getGattCallback();
        for (BluetoothGattService s : new BluetoothGattService[]{service(0, "1800", "2a00", READ, name),
                service(1, "180a", "2a27", READ, "H2.2.0", "2a26", READ, "2.1.4", "2a28", READ, "1.0.3",
                        "2a29", READ, "Nix Sensor Ltd.", "2a25", READ, "NX2-00417"),
                service(2, "180f", "2a19", READ | NOTIFY, new byte[]{70}),
                PRO2.equals(name)
                        ? service(3, "bebc4000", "bebc4001", WRITE, null, "bebc4002", NOTIFY, null, "bebc4003", WRITE, null,
                        "bebc4004", READ | NOTIFY, new byte[]{0}, "bebc4005", READ, new byte[]{(byte) 0xFF},
                        "bebc400b", READ, polynomial(3), "bebc400c", READ, polynomial(6), "bebc400d", READ, polynomial(8),
                        "bebc400e", READ, new byte[]{0x11, 0x04}, "bebc401a", READ, "NX2-00417\0")
                        : service(3, "72d51000", "72d51001", READ | NOTIFY, new byte[]{0}, "72d511fe", NOTIFY, null,
                        "72d512ff", NOTIFY, null, "72d513ff", NOTIFY, null, "72d51f01", WRITE, null)}) {
            radio.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                if ((c.getProperties() & NOTIFY) != 0) radio.allowCharacteristicNotification(c);
            }
        }
        radio.setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
            @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) { app.onCharacteristicRead(g, c, v, status); }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                main.post(() -> answer(app, g, c));
            }
        });
        main.post(() -> radio.notifyConnection(device.getAddress()));
    }

    private void answer(BluetoothGattCallback app, BluetoothGatt gatt, BluetoothGattCharacteristic written) {
        BluetoothGattService s = written.getService();
        if (written.getUuid().equals(uuid("bebc4001")) && !silent) {
            boolean lit = s.getCharacteristic(uuid("bebc4003")).getValue()[0] != 0;
            ByteBuffer counts = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0);
            for (int channel : new int[]{0, 2, 1}) {
                counts.putShort((short) (ambient + (lit ? Math.round(surfaceXyz[channel] * 100 / COUNT) : 0)));
            }
            notify(app, gatt, s.getCharacteristic(uuid("bebc4002")), counts.array());
        } else if (written.getUuid().equals(uuid("72d51f01"))) {
            notify(app, gatt, s.getCharacteristic(uuid("72d513ff")), new byte[]{0x00}); // unlock refused
        }
    }

    private static void notify(BluetoothGattCallback app, BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c, value);
    }

    /** The ten little-endian doubles of a second-order polynomial in the three counts: only the linear term of one count. */
    private static byte[] polynomial(int term) {
        ByteBuffer b = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 10; i++) b.putDouble(i == term ? COUNT : 0);
        return b.array();
    }

    private static BluetoothGattService service(int handle, String uuid, Object... characteristics) {
        // the radio keeps services in a hash set: hashing by handle lists them in the device's handle order
        BluetoothGattService s = new BluetoothGattService(uuid(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY) {
            @Override public int hashCode() { return handle; }
        };
        for (int i = 0; i < characteristics.length; i += 3) {
            int properties = (Integer) characteristics[i + 1];
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid((String) characteristics[i]), properties, 0);
            Object value = characteristics[i + 2];
            c.setValue(value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value);
            if ((properties & NOTIFY) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            s.addCharacteristic(c);
        }
        return s;
    }

    private static UUID uuid(String id) {
        return UUID.fromString(id.length() == 4 ? "0000" + id + "-0000-1000-8000-00805f9b34fb"
                : id + (id.startsWith("bebc") ? "-c4ba-e4a6-4422-dbb176d3a537" : "-b0da-4368-952f-dd2a64db5b61"));
    }
}
