/*
 * Runs a non-cancelable dialog that scans for nearby Bluetooth LE devices, picks the single one
 * with a strong signal, and walks through connection steps: search, data received, blink and
 * battery. The scan callback collects devices into a list sorted by signal strength. A countdown
 * timer checks that list every 2.5 seconds for up to 30 seconds. The hosting code must call
 * setListener before the dialog resumes or is dismissed. It receives the chosen device through
 * ConnectListener and later reports progress back through the public methods.
 */
package com.dalsatra.nixpaintPpg.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvetra.dalsatra_lib.DeviceScanner;
import com.dalsatra.nixpaintPpg.R;
import com.dalsatra.nixpaintPpg.util.NixUiUtils;
import com.dalsatra.nixpaintPpg.util.RssiComparator;
import com.dalsatra.nixpaintPpg.util.ScanEntry;

import java.util.ArrayList;
import java.util.Collections;

public class DeviceConnectDialog extends DialogFragment {
        private static final String TAG = DeviceConnectDialog.class.getSimpleName();

        /**
         * The dialog calls onStart from onResume, onStop from onDismiss, and connectDevice once,
         * when exactly one device is close enough.
         */
        public interface ConnectListener {
            void onStop();
            void onStart();
            void connectDevice(BluetoothDevice device, String deviceName);
        }

        //UI
        private Dialog dialog;
        private View dialogView;
        ImageView searchingCheck, dataCheck, blinkCheck, batteryCheck, progressIcon;
        TextView searchingLabel, deviceDataLabel, blinkLabel, batteryLabel, connectionErrorLabel, progressLabel;
        ProgressBar progressBar;

        private FragmentActivity activity;
        private Context context;
        ConnectListener listener;

        /**
         * deviceType is set in onResume and inserted into the "multiple devices" message. A
         * non-empty deviceAddress makes onResume skip scanning and show the reconnecting state
         * instead.
         */
        private String deviceType, deviceAddress;
        private CountDownTimer searchTimer;

        //BLE scanning
        private final ArrayList<ScanEntry<BluetoothDevice,Integer,String>> foundDevices = new ArrayList<>();
        /**
         * Once set, neither onTick nor onFinish does anything more, so a chosen device or a
         * reported conflict is handled only once.
         */
        private boolean deviceFound = false;
        /**
         * Set when the auto-dismiss delay expires while the fragment is not added, so that
         * onResume dismisses the dialog instead of scanning again.
         */
        Boolean finishPending = false;

        /**
         * Each advertisement is merged by MAC address: a known device only has its RSSI refreshed
         * and keeps the name parsed from its first scan record, while a new device is appended
         * with its parsed name.
         */
        private final BluetoothAdapter.LeScanCallback scanCallback = (device, rssi, scanRecord) -> {
            boolean found = false;
            for (ScanEntry<BluetoothDevice,Integer,String> entry: foundDevices) {
                if (entry.device.getAddress().compareTo(device.getAddress()) == 0) {
                    entry.rssi = rssi;
                    found = true;
                }
            }
            if (!found){
                foundDevices.add(new ScanEntry<>(device, rssi, DeviceScanner.parseDeviceName(scanRecord)));
            }
            // The list is re-sorted on every callback, and the timer always reads entries 0 and 1
            // as the two candidates to compare.
            Collections.sort(foundDevices, new RssiComparator());
        };

        private void initViews(){
            searchingCheck = dialogView.findViewById(R.id.checkbox_searching);
            dataCheck = dialogView.findViewById(R.id.checkbox_device_data);
            blinkCheck = dialogView.findViewById(R.id.checkbox_blink);
            batteryCheck = dialogView.findViewById(R.id.checkbox_battery);
            progressIcon = dialogView.findViewById(R.id.progress_icon);
            progressBar = dialogView.findViewById(R.id.progressBar);
            progressLabel = dialogView.findViewById(R.id.progress_label);
            searchingLabel = dialogView.findViewById(R.id.searching_label);
            deviceDataLabel = dialogView.findViewById(R.id.device_data_label);
            blinkLabel = dialogView.findViewById(R.id.device_blink_label);
            batteryLabel = dialogView.findViewById(R.id.device_battery_label);
            connectionErrorLabel = dialogView.findViewById(R.id.connection_error);
            searchingLabel.setText(getString(R.string.device_searching));
            deviceDataLabel.setText(getString(R.string.device_data_waiting));
            batteryLabel.setText(getString(R.string.device_battery_check));
            // The scanner is created here, and onResume and onDismiss use it. So onCreateDialog,
            // which calls initViews, must run before either of them.
            bleScanner = new DeviceScanner(context);
            setCancelable(false);
        }

        /**
         * Hides every step row and the spinner, then shows the error icon and label. It also turns
         * the negative button into an enabled OK and makes the dialog cancelable again.
         */
        private void showError(){
            searchingCheck.setVisibility(View.GONE);
            dataCheck.setVisibility(View.GONE);
            blinkCheck.setVisibility(View.GONE);
            batteryCheck.setVisibility(View.GONE);
            searchingLabel.setVisibility(View.GONE);
            deviceDataLabel.setVisibility(View.GONE);
            blinkLabel.setVisibility(View.GONE);
            batteryLabel.setVisibility(View.GONE);
            progressLabel.setVisibility(View.GONE);
            progressBar.setVisibility(View.INVISIBLE);
            progressIcon.setVisibility(View.VISIBLE);
            connectionErrorLabel.setVisibility(View.VISIBLE);
            setCancelButton(context.getString(R.string.ok), true);
        }

        private DeviceScanner bleScanner;
        /**
         * Clears results from any earlier scan first, so stale RSSI values cannot trigger a
         * connection.
         */
        private void startScan(){
            //check pre-requisites and scan
            foundDevices.clear();
            bleScanner.startScan(scanCallback, 30000L);
            // If the scanner did not start, the dialog closes at once and only a toast explains
            // why. No timer is created in that case.
            if (!bleScanner.isScanning()){
                dismiss();
                Toast.makeText(context, R.string.bluetooth_state_error, Toast.LENGTH_LONG).show();
            } else {
                // Cancels any earlier timer so that only one countdown drives the decision.
                if (searchTimer != null) searchTimer.cancel();
                // 30000 ms in 2500 ms steps gives about twelve checks before onFinish reports a
                // timeout.
                searchTimer = new CountDownTimer(30000L, 2500L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (deviceFound) return;
                        if(foundDevices.size() > 0){
                            ScanEntry<BluetoothDevice,Integer,String> device0 = foundDevices.get(0);
                            long rssi0 = device0.rssi;
                            // The default of -100 lets a lone device pass the "second device also
                            // close" test below.
                            long rssi1 = -100;
                            if(foundDevices.size() > 1){
                                ScanEntry<BluetoothDevice,Integer,String> device1 = foundDevices.get(1);
                                rssi1 = device1.rssi;
                            }
                            String address = device0.device.getAddress();

                            Log.d(TAG, "Found device " + address + " with RSSI " + String.format("%d", rssi0));
                            // connect only when exactly one device is close enough
                            if (rssi0 > -60){
                                searchTimer.cancel();
                                deviceFound = true;
                                if (rssi1 > -60){
                                    bleScanner.stopScan();
                                    connectionErrorLabel.setText(getString(R.string.device_search_multiple, deviceType));
                                    showError();
                                } else {
                                    // While the connection runs, Cancel is disabled and the dialog
                                    // cannot be cancelled. It becomes OK and enabled again on an
                                    // error or on a battery report.
                                    setCancelButton(context.getString(R.string.cancel), false);
                                    bleScanner.stopScan();
                                    listener.connectDevice(device0.device, device0.name);
                                    searchingCheck.setVisibility(View.VISIBLE);
                                    searchingCheck.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_bluetooth_connected_black_24dp));
                                    searchingCheck.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));
                                    searchingLabel.setText(getString(R.string.device_found));
                                }
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Fires only if no tick has chosen a device or reported a conflict within
                        // the 30 seconds.
                        if (deviceFound) return;
                        connectionErrorLabel.setText(R.string.device_search_timeout);
                        showError();

                    }
                }.start();
            }
        }

        /**
         * Casts the cached dialog to AlertDialog, so onCreateDialog must have run. The cancelable
         * flag follows the button, so back presses and the button are enabled or disabled
         * together.
         */
        public void setCancelButton(String text, boolean enable){
            Button button = ((AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE);
            button.setText(text);
            button.setEnabled(enable);
            setCancelable(enable);
        }

        @Override
        public void onResume() {
            super.onResume();

            // This path is taken when the auto-dismiss in showBatteryLevel expired while the
            // fragment was not added.
            if(finishPending) {
                dismiss();
                return;
            }
            // A null or empty address means no earlier device is known, so a fresh scan starts.
            // Otherwise only the search row is switched to the connected look.
            if(deviceAddress == null || deviceAddress.isEmpty()){
                startScan();
            } else {
                searchingLabel.setText(getString(R.string.device_reconnecting));
                searchingCheck.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_bluetooth_connected_black_24dp));
                searchingCheck.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));
            }

            if(getResources().getBoolean(R.bool.isTab)){
                deviceType = getString(R.string.device_tablet);
            } else {
                deviceType = getString(R.string.device_phone);
            }
            listener.onStart();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The built dialog is cached and returned again on later calls, so views are inflated
            // and bound only once.
            if (dialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_connect, null);
                builder.setView(dialogView);
                // Pressing Cancel dismisses the dialog, which runs onDismiss and stops the scan,
                // the timer and the listener.
                builder.setNegativeButton(R.string.cancel,
                        (dialog, id) -> dismiss()
                );
                initViews();
                dialog = builder.create();
            }
            return dialog;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Stops whatever is still running, whether the dialog closes through a button, an
            // error, or the auto-dismiss.
            if (bleScanner.isScanning()) bleScanner.stopScan();
            if (searchTimer != null) searchTimer.cancel();
            listener.onStop();
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Both stored references are used later. onCreateDialog inflates the view through the
            // activity, and the other methods read resources through the context.
            this.context = context;
            try {
                activity = getActivity();
            } catch (ClassCastException e) {
                throw new ClassCastException("Activity must extend FragmentActivity");
            }
        }

        /**
         * Called by the host when connecting to the chosen device takes too long. It shows the
         * same error layout as a failed scan.
         */
        public void showConnectTimeout(){
            connectionErrorLabel.setText(R.string.device_connect_timeout);
            showError();
        }

        public void showBatteryLevel(int level){
            // Example: a level of 15 shows the battery-alert icon. A level of 80 draws a
            // percentage overlay onto the full-battery bitmap through
            // NixUiUtils.createPercentOverlay.
            if (level < 20){
                batteryCheck.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_battery_alert_black_24dp));
            } else {
                Bitmap battery = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_battery_full_black_24dp);
                BitmapDrawable generatedIcon = new BitmapDrawable(getResources(), NixUiUtils.createPercentOverlay(level, battery));
                batteryCheck.setImageDrawable(generatedIcon);
            }
            batteryCheck.setColorFilter(ContextCompat.getColor(context,R.color.colorAccent));
            batteryLabel.setText(getString(R.string.device_battery_level, level));
            progressLabel.setText(getString(R.string.device_connected));
            progressBar.setVisibility(View.INVISIBLE);
            progressIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check_black_48dp));
            progressIcon.setVisibility(View.VISIBLE);
            setCancelButton(context.getString(R.string.ok), true);
            // The Handler is bound to the calling thread's looper. After 10 seconds it dismisses
            // the dialog if the fragment is still added. Otherwise it sets finishPending, so the
            // dismiss happens on the next onResume.
            new Handler().postDelayed(() -> {
                if(isAdded()) {
                    dismiss();
                } else {
                    finishPending = true;
                }
            }, 10000L);
        }

        /**
         * True marks both the data and blink steps as done. False only resets the data row to
         * waiting and grey, and leaves the blink row as it is.
         */
        public void setDataReceived(Boolean dataReceived) {
            if (dataReceived){
                dataCheck.setColorFilter(ContextCompat.getColor(context,R.color.colorAccent));
                blinkCheck.setColorFilter(ContextCompat.getColor(context,R.color.colorAccent));
                dataCheck.setVisibility(View.VISIBLE);
                blinkCheck.setVisibility(View.VISIBLE);
                deviceDataLabel.setText(getString(R.string.device_data_received));
                blinkLabel.setText(getString(R.string.device_blinked));
            } else {
                deviceDataLabel.setText(getString(R.string.device_data_waiting));
                dataCheck.setColorFilter(ContextCompat.getColor(context,R.color.darkGray));
            }
        }

        public void setListener(ConnectListener listener){
            this.listener = listener;
        }
        /**
         * Set this before the dialog resumes to choose reconnect mode over scanning.
         */
        public void setDeviceAddress(String address){
            this.deviceAddress = address;
        }

    }
