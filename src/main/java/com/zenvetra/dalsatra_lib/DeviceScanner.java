/*
 * Runs a timed Bluetooth LE scan through the adapter's startLeScan API and passes on only devices
 * whose advertised local name, parsed by parseDeviceName, equals one of a fixed set of lower-case
 * names. Matches are posted to the main looper and handed to the caller's callback, which is held
 * only through a weak reference, as is the context. startScan starts a CountDownTimer whose finish
 * calls stopScan, and the scanning flag tracks the window between them.
 */
package com.zenvetra.dalsatra_lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class DeviceScanner {
    private final static String logTag = "NixDeviceScanner";
    private final BluetoothAdapter bluetoothAdapter;
    private final Reference<Context> contextRef;
    /**
     * Set just before startLeScan and cleared by stopScan; only these two methods change it.
     */
    private boolean scanning;

    /**
     * Held weakly, so the caller must keep its own strong reference to the callback, or results
     * are silently dropped.
     */
    private Reference<LeScanCallback> userCallback;

    private CountDownTimer scanTimer;

    private final LeScanCallback scanCallback = new LeScanCallback() {

        private void deliver(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Results that arrive after the callback has been collected are discarded.
            if (userCallback.get() != null) {
                userCallback.get().onLeScan(device, rssi, scanRecord);
            }
        }

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Advertisements without a local name are ignored.
            String devName = parseDeviceName(scanRecord);
            if (devName == null) {
                return;
            }
            String[] supportedNames = new String[]{
                    "nix mini",
                    "nix mini 2",
                    "nix pro",
                    "nix pro 2",
                    "nix qc",
                    "nix spectro 2"
            };
            boolean showDevice = false;
            // Ensure that only the correct devices are shown
            for (String s : supportedNames) {
                try {
                    // The comparison is exact after lower-casing with a fixed locale, so a name
                    // that differs only in case matches, but one with extra characters or spaces
                    // does not.
                    if (devName.toLowerCase(Locale.US).equals(s)) {
                        // Match found, end the loop
                        showDevice = true;
                        break;
                    }
                } catch (NullPointerException e) {
                    // Device name is inaccessible, exit
                    e.printStackTrace();
                    return;
                }
            }
            if (!showDevice) {
                return;
            }

            if (contextRef.get() != null) {
                // The scan callback may run off the main thread, so delivery is posted to the main
                // looper, and it is skipped once the context has been collected.
                new Handler(contextRef.get().getMainLooper()).post(() -> deliver(device, rssi, scanRecord));
            }
        }
    };

    public DeviceScanner(Context context) {
        contextRef = new WeakReference<>(context);
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Walks the advertisement as length-prefixed records of the form length, type, then length-1
     * data bytes, and returns the first short or full local name. Example: bytes 02 01 06 05 09 41
     * 42 43 44 skip the type 0x01 record, then read four name bytes as "ABCD". A zero length or
     * fewer than three remaining bytes ends the walk with null.
     */
    public static String parseDeviceName(byte[] data) {
        int idx = 0;
        while (idx < (data.length - 2)) {
            int length = data[idx++] & 0xFF;
            if (length == 0) {
                break;
            }

            int type = data[idx++] & 0xFF;
            switch (type) {
                case 0x08: // DEVICE NAME (ShortLocalName)
                case 0x09: // DEVICE NAME (FullLocalName)
                    // A name record that runs past the end of the buffer yields null rather than a
                    // partial name.
                    if (length - 1 > data.length - idx) {
                        return null;
                    }
                    byte[] nameBytes = new byte[length - 1];
                    for (int i = 0; i < nameBytes.length; i++) {
                        nameBytes[i] = data[idx++];
                    }
                    // The name is decoded with the platform default charset.
                    return new String(nameBytes);
                default:
                    // Skipping can move idx past the end, which ends the loop.
                    idx += length - 1;
                    break;
            }
        }
        return null;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void startScan(LeScanCallback callback, long duration) {
        try {
            // With no adapter or Bluetooth turned off, the system enable prompt starts instead and
            // no scan begins, so the caller must call startScan again. FLAG_ACTIVITY_NEW_TASK is
            // needed because the context may not be an activity.
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (contextRef.get() != null) {
                    contextRef.get().startActivity(enableIntent);
                }
                return;
            }

            // Keep a weak reference to the caller's callback
            this.userCallback = new WeakReference<>(callback);

            // Stop scanning once the duration has elapsed
            if (scanTimer != null) {
                // Cancelling the old timer lets repeated calls restart the window instead of an
                // earlier timer ending the new scan.
                scanTimer.cancel();
            }
            // The tick interval equals the whole duration, so only onFinish matters, and it calls
            // stopScan after duration milliseconds.
            scanTimer = new CountDownTimer(duration, duration) {
                @Override
                public void onTick(long l) {
                    // Do nothing
                }

                @Override
                public void onFinish() {
                    stopScan();
                }
            }.start();
            scanning = true;
            bluetoothAdapter.startLeScan(scanCallback);
        } catch (SecurityException ex) {
            Log.e(logTag, "Missing Bluetooth permissions encountered in startDevicesScan()");
            // A missing permission leaves the scanner stopped with the flag false.
            stopScan();
        }
    }

    public void stopScan() {
        if (scanTimer != null) {
            scanTimer.cancel();
        }

        // The timer is cancelled and the flag cleared even when the adapter is off and stopLeScan
        // cannot be called.
        scanning = false;
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return;
        }

        try {
            bluetoothAdapter.stopLeScan(scanCallback);
        } catch (SecurityException ex) {
            Log.e(logTag, "Missing Bluetooth permissions encountered in stopDevicesScan()");
        }
    }
}
