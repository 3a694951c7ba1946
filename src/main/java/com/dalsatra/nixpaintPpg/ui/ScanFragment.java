/*
 * Drives a color-scanning screen. It pairs with a Bluetooth color sensor through a
 * DeviceConnectDialog, triggers a measurement, turns the returned reading into an sRGB swatch and
 * a Lab value, and ranks the library colors by delta E against that value. One ConnectionState
 * field is written by the sensor callbacks, the scan timeout and the bottom button. It decides
 * whether that button connects or scans, and which hint and animation appear. activeDevice()
 * returns a device only when exactly one of colorDevice and spectroDevice is set. A reading flows
 * from onDataReceived to showResult to showMatches, and the hosting activity, which must implement
 * ScanFragmentListener, is told of matches, selections and status changes.
 */
package com.dalsatra.nixpaintPpg.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvetra.dalsatra_lib.ColorMath;
import com.zenvetra.dalsatra_lib.SensorCallback;
import com.zenvetra.dalsatra_lib.DalsaTraDevice;
import com.zenvetra.dalsatra_lib.DalsaTraConnection;
import com.zenvetra.dalsatra_lib.ColorMeasurement;
import com.zenvetra.dalsatra_lib.SpectrumData;
import com.zenvetra.dalsatra_lib.SpectroDevice;
import com.zenvetra.dalsatra_lib.Illuminants;
import com.dalsatra.nixpaintPpg.R;
import com.dalsatra.nixpaintPpg.adapter.LibraryCellAdapter;
import com.dalsatra.nixpaintPpg.provider.InteriorDatabase;
import com.dalsatra.nixpaintPpg.util.PassiveVideoView;
import com.dalsatra.nixpaintPpg.util.AnalyticsLogger;
import com.dalsatra.nixpaintPpg.util.ColorMatch;
import com.dalsatra.nixpaintPpg.util.NixUiUtils;
import com.dalsatra.nixpaintPpg.util.AppPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Color scan screen fragment.
 *
 * Connects to a Nix sensor through the DeviceConnectDialog, reacts to the SensorCallback events
 * (disconnected, connecting, etc...) and reports them to the hosting activity through
 * ScanFragmentListener.
 *
 * Used to initiate scans from the Nix Sensor device and display the closest library colors for
 * the scanned color.
 */
public class ScanFragment extends Fragment {
    private static final String TAG = ScanFragment.class.getSimpleName();

    /**
     * Set in onCreate to the simple class name of the host context and passed to analytics as the
     * screen class; being static, it holds the value from the most recent onCreate.
     */
    private static String screenName;
    
    private DalsaTraDevice colorDevice; // Support for Nix Mini, Pro and QC
    private SpectroDevice spectroDevice; // Support for Nix Spectro 2
    public ConnectionState connectionState; // Sensor connection state

    public int batteryLevel; // Last battery percentage reported by the sensor
    /**
     * Clamped to 100 before formatting, so a reported level of 104 shows as "100%".
     */
    public String batteryLevelText; // batteryLevel formatted for display
    public String serial; // Sensor serial number
    public String model; // Sensor model
    public String sensorName; // Sensor BLE device name
    public String softwareRevision; // Sensor software revision
    public String firmwareRevision; // Sensor firmware revision
    Vibrator vibrator; // Used for touch feedback

    private FirebaseAnalytics analytics;
    DeviceConnectDialog connectDialog; // Custom popup to prompt connections
    /**
     * Created non-cancelable in bindViews; it becomes cancelable only when the sensor disconnects
     * during a scan or after a gatt error.
     */
    ProgressDialog scanProgress; // Popup to let user know color scan is in progress
    /**
     * Created only when the database is still importing; the import listener set in onViewCreated
     * dismisses it.
     */
    ProgressDialog databaseProgress; // Popup to let user know the matching database is updating
    /**
     * The "good match" header added by addGoodMatchHeader; showMatches removes it before each new
     * render so headers don't pile up.
     */
    View headerView;
    /**
     * Rebuilt on every showMatches call, holding at most 25 sorted matches.
     */
    LibraryCellAdapter libraryAdapter;

    /**
     * Kept so a second toolbar tutorial is not built while one is still showing.
     */
    ShowcaseView toolbarShowcase;
    ShowcaseView swatchShowcase;

    private FragmentActivity activity; // For managing any toolbar elements created here
    View rootView;

    /**
     * Cast from the host activity in onAttach; each callback here calls it without a null check,
     * so the fragment must be attached.
     */
    ScanFragmentListener listener; // Event callbacks to the hosting activity

    ImageView swatchStatus;
    TextView infoHeader;
    RelativeLayout infoContainer;
    TextView infoHint;
    public PassiveVideoView videoContainer;
    Button bottomButton;
    RelativeLayout scannedSwatch;
    ImageView swatchImage;
    View swatchView;
    TextView colorBrandLabel;
    RelativeLayout matchListContainer;
    TextView matchTitle;
    ListView matchList;
    private String deviceNameText;
    /**
     * Lab value of the last scan. Null means there is no result: it is cleared when a scan starts
     * and on disconnect, and onResume uses it to pick the hint and to decide whether to re-render
     * matches.
     */
    double[] scanResult; // Measured color
    /**
     * Full candidate list, with duplicates removed. showMatches scores it and sorts it in place,
     * so after a scan index 0 is the best match; the click and scroll handlers index into it by
     * list position.
     */
    private ArrayList<ColorMatch> matches;
    /**
     * Stored in onAttach; every string lookup, dialog and preference call in this class uses it.
     */
    Context context;

    /**
     * Initialize a new fragment with arguments.
     */
    public static ScanFragment newInstance(int number) {
        Bundle args = new Bundle();
        args.putInt("argsInstance", number);
        ScanFragment fragment = new ScanFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // Sensor service callbacks
    private final SensorCallback sensorCallback = new SensorCallback() {
        @Override
        public void onMessage(int type, String message) {
            // Every message type is logged. Any nonzero type marks a gatt error, which
            // onDisconnected then treats like a disconnect mid-scan and connectListener.onStop
            // treats as an attempt still to be cancelled.
            AnalyticsLogger.logMessage(analytics, type);
            if (type != 0) {
                connectionState = ConnectionState.gattError;
            }
        }

        @Override
        public void onStart() {
            // Connection attempt starting
            connectionState = ConnectionState.connecting;

            // Prepare fragment views
            bottomButton.setVisibility(View.INVISIBLE);
            bottomButton.setText(context.getString(R.string.action_scan));
        }

        @Override
        public void onComplete() {}

        @Override
        public void onError(int type, String message) {
            // Type 2 is routed to the ambient-light error and type 3 to the low-battery error; any
            // other type is only logged.
            Log.d(TAG, message);
            if (type == 2) {
                showAmbientLightError();
            } else if (type == 3) {
                showLowBatteryError();
            }
        }

        @Override
        public void onStop() {
            // Update device status
            if (activeDevice() != null) {
                batteryLevel = activeDevice().getBatteryLevel();
                batteryLevelText = String.format(Locale.US, "%d%%", Math.min(batteryLevel, 100));
                listener.refreshView();
            }
        }

        @Override
        public void onConnected() {
            // The state guard makes a repeated connect event, or one arriving after a cancel or
            // disconnect, a no-op.
            if (connectionState == ConnectionState.connecting) {
                connectionState = ConnectionState.connected;
                // onDeviceConnected fills serial, model and revision fields here, before the
                // analytics log at the end of this block reads softwareRevision.
                onDeviceConnected();

                // Remember the connected device
                if (activeDevice() != null) {
                    AppPreferences.saveDevice(context, activeDevice());
                }

                // Cache that they have sensor (Has NIX)
                if (AppPreferences.getHasNixState(context) != 2) {
                    AppPreferences.setHasNixState(context, 2);
                }

                // The ambient threshold applies only to the colorDevice path; spectro readings
                // carry their own ambient-light flag, which onDataReceived checks.
                if (isColorDeviceActive()) {
                    colorDevice.setAmbientThreshold(50);
                }

                listener.refreshView();

                // Show the scan button unless a scan is running
                if (connectionState != ConnectionState.scanning) {
                    bottomButton.setVisibility(View.VISIBLE);
                }
                playScanAnimation();
                infoHeader.setText(context.getString(R.string.title_get_started));
                infoHint.setText(context.getString(R.string.scan_hint, context.getString(R.string.action_scan)));
                scannedSwatch.setVisibility(View.VISIBLE);

                // Log the connection with the sensor's software revision
                AnalyticsLogger.logConnection(context, analytics, softwareRevision);
            }
        }

        @Override
        public void onDeviceName(String name) {
            connectDialog.dismiss();
            connectionState = ConnectionState.disconnected;
            onDisconnected();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.api_check_fail_title));
            builder.setMessage(context.getString(R.string.api_check_fail_message) +
                    "\n\n" +
                    context.getString(R.string.title_note) +
                    ": " +
                    name);

            builder.setCancelable(true);
            // The positive button copies the reported name to the clipboard under the label
            // "lockString" so the user can share it.
            builder.setPositiveButton(
                    context.getString(R.string.copy),
                    (dialog, id) -> {
                        dialog.cancel();
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("lockString", name);
                        clipboard.setPrimaryClip(clip);
                    });
            builder.setNegativeButton(
                    context.getString(R.string.cancel),
                    (dialog, id) -> dialog.cancel());

            AlertDialog alert = builder.create();
            alert.show();
        }

        @Override
        public void onDisconnected() {
            // Update fragment layout
            swatchImage.setVisibility(View.VISIBLE);
            scannedSwatch.setVisibility(View.GONE);
            matchListContainer.setVisibility(View.GONE);
            infoHeader.setText(context.getString(R.string.title_get_started));
            infoHint.setText(context.getString(R.string.connect_hint,
                    deviceNameText,
                    context.getString(R.string.action_connect)));
            playConnectAnimation();
            infoContainer.setVisibility(View.VISIBLE);
            bottomButton.setText(context.getString(R.string.action_connect));
            bottomButton.setVisibility(View.VISIBLE);
            scanResult = null;

            // Update persistence/service state based on current state
            if (connectionState == ConnectionState.connecting) {
                connectDialog.showConnectTimeout();
                AppPreferences.clearSavedDevice(context);
            } else if (connectionState == ConnectionState.scanning || connectionState == ConnectionState.gattError) {
                // Lets the user dismiss the progress dialog if dismiss below is skipped because it
                // is not showing.
                scanProgress.setCancelable(true);
                if (scanProgress.isShowing()) {
                    scanProgress.dismiss();
                }
                scanTimer.cancel();

                // Dialogs and preference writes in this branch happen only while the fragment is
                // attached to its activity.
                if (isAdded()) {
                    if (connectDialog.isAdded()) {
                        connectDialog.dismiss();
                    }
                    showDisconnectDialog();
                    AppPreferences.clearSavedDevice(context);
                }
            }
            // Whatever branch ran, the fragment ends in the disconnected state, so the bottom
            // button connects again.
            if (connectionState != ConnectionState.disconnected) {
                connectionState = ConnectionState.disconnected;
            }
            listener.refreshView();
        }

        @Override
        public void onDataReceived(ArrayList<ColorMeasurement> colorMeasurements, ArrayList<SpectrumData> spectraList) {
            // If not yet scanning, this is spontaneous data: ignore
            scanTimer.cancel();
            if (isColorDeviceActive() && colorMeasurements.isEmpty() || isSpectroDeviceActive() && spectraList.isEmpty()) { return; }
            // Only a reading that answers startScan (state scanning) is shown. The state drops
            // back to connected first, so a button tap during display starts a new scan.
            if (connectionState == ConnectionState.scanning) {
                // Populate fragment with results
                connectionState = ConnectionState.connected;
                if (isSpectroDeviceActive()) {
                    if (spectraList.get(0).hasAmbientLightError()) {
                        showAmbientLightError();
                    } else {
                        // For spectro readings the same value 4 is used both to read the XYZ and
                        // as the calibration key for the white point in showResult.
                        showResult(spectraList.get(0).getXyz(4), 4);
                    }
                } else if (isColorDeviceActive()) {
                    // Color-device readings pass their own exposureCode as the calibration key for
                    // the white-point lookup.
                    showResult(colorMeasurements.get(0).getReflectance(), colorMeasurements.get(0).exposureCode);
                }
            }
        }
    };
    /**
     * Ten-second scan timeout. The two-second ticks do nothing. startScan starts it; data, errors,
     * results and disconnects cancel it.
     */
    private final CountDownTimer scanTimer = new CountDownTimer(10000, 2000) {
        @Override
        public void onTick(long millisUntilFinished) {}

        @Override
        public void onFinish() {
            Log.e(TAG, "Color scan timed out");
            // Returning to connected lets the next button tap start another scan.
            connectionState = ConnectionState.connected;

            if (AppPreferences.isHapticEnabled(context)) {
                // In Android's vibration pattern the values alternate wait and buzz in
                // milliseconds, and repeat -1 plays it once: no delay, then three 100 ms pulses
                // separated by 50 ms gaps.
                long[] errorPattern = new long[]{0, 100, 50, 100, 50, 100};
                vibrator.vibrate(errorPattern, -1);
            }

            bottomButton.setVisibility(View.VISIBLE);
            infoHeader.setText(context.getString(R.string.title_attention));
            infoHint.setText(context.getString(R.string.error_scan_timeout,
                    context.getString(R.string.scan_hint,
                            context.getString(R.string.action_scan))));
            playScanAnimation();
            infoContainer.setVisibility(View.VISIBLE);
            // Closes the scanning dialog that startScan opened.
            scanProgress.cancel();
        }
    };
    /**
     * Links the connect dialog to device setup. The dialog hands over the chosen Bluetooth device,
     * and closing the dialog cancels a pending attempt.
     */
    private final DeviceConnectDialog.ConnectListener connectListener = new DeviceConnectDialog.ConnectListener() {
        @Override
        public void onStart() { }

        @Override
        public void onStop() {
            // Make sure the service knows it's been cancelled
            if (connectionState == ConnectionState.connecting || connectionState == ConnectionState.gattError) {
                Log.i(TAG, "Cancelling connection attempt");
                if (activeDevice() != null) {
                    activeDevice().disconnect();
                }
            }
        }

        @Override
        public void connectDevice(BluetoothDevice device, String deviceName) {
            // Builds the device object that matches the model implied by the device name.
            createDevice(device, deviceName);
        }
    };
    /**
     * Attached only to the toolbar tutorial. Hiding it switches off the home tutorial preference
     * and chains to the swatch tutorial.
     */
    com.github.amlcurran.showcaseview.OnShowcaseEventListener showcaseListener = new com.github.amlcurran.showcaseview.OnShowcaseEventListener() {
        @Override
        public void onShowcaseViewHide(ShowcaseView showcaseView) {
            AppPreferences.setShowHomeTutorial(context, false);
            showSwatchShowcase();
        }
        @Override public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {}
        @Override public void onShowcaseViewDidHide(ShowcaseView showcaseView) {}
        @Override public void onShowcaseViewShow(ShowcaseView showcaseView) {}
    };

    public ScanFragment() {}

    /**
     * The bottom button acts only in disconnected (connect) and connected (scan); taps in any
     * other state are ignored.
     */
    public enum ConnectionState {
        disconnected,
        searching,
        connecting,
        connected,
        scanning,
        gattError,
    }

    /**
     * Overridden methods.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        // Keep a reference to the hosting activity
        try {
            activity = getActivity();
        } catch (ClassCastException exception) {
            throw new ClassCastException("Activity must extend FragmentActivity");
        }

        // Expose events to the hosting activity
        try {
            // If the host does not implement ScanFragmentListener, a ClassCastException naming the
            // activity is thrown.
            listener = (ScanFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement ScanFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenName = context.getClass().getSimpleName();
        analytics = FirebaseAnalytics.getInstance(activity);

        setHasOptionsMenu(true);
        listener.onTagReady(getTag()); // Let the host know our tag
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_scan_action_items, menu);

        MenuItem libraryItem = menu.findItem(R.id.scan_action_library_select);
        libraryItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        libraryItem.setOnMenuItemClickListener(
                menuItem -> {
                    listener.openLibrarySelector();
                    return true;
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_scan, container, false);
            bindViews();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // List positions include header rows, so the header count is subtracted. With the
        // good-match header present, position 1 maps to matches[0]. Because matches is sorted the
        // same way as the 25 displayed rows, the index lines up with the tapped row.
        matchList.setOnItemClickListener(
                (parent, itemView, position, id) -> {
                    try {
                        // Get the item
                        ColorMatch match = matches.get(position - matchList.getHeaderViewsCount());
                        match.source = "scan_match";

                        // Pass the selected item to the host
                        listener.onMatchSelected(match);
                        AnalyticsLogger.logMatchSelected(context, analytics, match);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                });
        matchList.setOnItemLongClickListener(
                (parent, itemView, position, id) -> {
                    // The long press is consumed only in debug mode. Otherwise it returns false so
                    // normal long-press handling continues.
                    if (AppPreferences.isDebugMode(context)) { // Show delta E if enabled
                        try {
                            // Get the item
                            ColorMatch match = matches.get(position - matchList.getHeaderViewsCount());

                            // Show pop up with delta E
                            String message = String.format(Locale.CANADA, "Delta E: %.1f", match.deltaE);
                            Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show();
                        } catch (ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                        return true;
                    } else { // Don't consume click
                        return false;
                    }
                });

        // Firebase
        analytics.setCurrentScreen(activity, "Scan Color", screenName);

        // Get selections from user
        String hasNix;
        // Maps the stored has-sensor state to a user property: 1 gives "false", 2 gives "true",
        // and anything else gives an empty string.
        switch (AppPreferences.getHasNixState(context)) {
            case 1:
                hasNix = "false";
                break;
            case 2:
                hasNix = "true";
                break;
            default:
                hasNix = "";
                break;
        }

        analytics.setUserProperty("usage_case", AppPreferences.getUsageCase(context));
        analytics.setUserProperty("age_group", AppPreferences.getAgeGroup(context));
        analytics.setUserProperty("gender", AppPreferences.getGender(context));
        analytics.setUserProperty("user_has_nix_state", hasNix);

        // Prepare database access
        InteriorDatabase database = InteriorDatabase.getInstance(context);
        database.setImportListener(() -> {
            // On completion
            databaseProgress.dismiss();
            matches = database.getColors();
            listener.updateMatches(matches);
            removeDuplicateMatches();
        });

        if (database.importing) {
            // Initialize and show progress dialog
            databaseProgress = new ProgressDialog(context);
            databaseProgress.setMessage(context.getString(R.string.status_database_updating));
            databaseProgress.setCancelable(false);
            databaseProgress.show();
        } else {
            matches = database.getColors();
            listener.updateMatches(matches);
            removeDuplicateMatches();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Update toolbar
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(context.getString(R.string.title_scan_color));
        }

        switch (connectionState) {
            case disconnected:
                infoHeader.setText(context.getString(R.string.title_get_started));
                infoHint.setText(context.getString(R.string.connect_hint,
                        deviceNameText,
                        context.getString(R.string.action_connect)));
                playConnectAnimation();
                break;
            case searching:
            case connecting:
            case connected:
            case scanning:
            case gattError:
            default:
                infoHeader.setText(context.getString(R.string.title_get_started));
                if (scanResult == null) {
                    infoHint.setText(context.getString(R.string.scan_hint,
                            context.getString(R.string.action_scan)));
                    playScanAnimation();
                } else {
                    infoHint.setText(context.getString(R.string.library_hint,
                            context.getString(R.string.action_select_library)));
                }
                break;
        }

        // Show matches again for an earlier scan result
        if (scanResult != null) {
            showMatches();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clean up animations
        try {
            videoContainer.release();
        } catch (Exception e) { }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hide animations
        videoContainer.setVisibility(View.INVISIBLE);
    }


    /**
     * Public interfaces.
     */
    public interface ScanFragmentListener {
        void onTagReady(String tag);
        void onMatchSelected(ColorMatch item);
        void updateMatches(ArrayList<ColorMatch> matches);
        void openLibrarySelector();
        void refreshView();
    }


    /**
     * Public API called from activity.
     */
    public void setMatches(ArrayList<ColorMatch> matches) {
        this.matches = matches;
        removeDuplicateMatches();
    }

    /**
     * Only disconnects the active device; it changes no state or UI itself.
     */
    public void cancelScan() {
        if (activeDevice() != null) {
            activeDevice().disconnect();
        }
    }

    /**
     * Copies battery, identity and revision details from the active device into public fields.
     * When the connect dialog is resumed, it also reports that data arrived along with the battery
     * level, capped at 100.
     */
    public void onDeviceConnected() {
        // Update fragments that might be using these values
        if (activeDevice() != null) {
            batteryLevel = activeDevice().getBatteryLevel();
            batteryLevelText = String.format(Locale.US, "%d%%", Math.min(batteryLevel, 100));
            serial = activeDevice().getSerial();
            model = activeDevice().getModel();
            sensorName = activeDevice().getDeviceName();
            firmwareRevision = activeDevice().getFirmwareRevision();
            softwareRevision = activeDevice().getSoftwareRevision();
        }

        // Properly handle connect progress dialog
        if (connectDialog != null && connectDialog.isResumed()) {
            connectDialog.setDataReceived(true);
            connectDialog.showBatteryLevel(Math.min(batteryLevel, 100));
        }
    }


    /**
     * Private utility methods.
     */
    private void startScan() {
        // Haptic feedback
        if (AppPreferences.isHapticEnabled(context)) {
            vibrator.vibrate(100);
        }

        // Update UI
        swatchImage.setVisibility(View.VISIBLE);
        swatchStatus.setVisibility(View.INVISIBLE);
        scanProgress.show();
        matchListContainer.setVisibility(View.INVISIBLE);
        bottomButton.setVisibility(View.INVISIBLE);
        videoContainer.setVisibility(View.INVISIBLE);
        infoContainer.setVisibility(View.INVISIBLE);
        scanResult = null;

        // Trigger color measurement
        connectionState = ConnectionState.scanning;
        if (isColorDeviceActive()) {
            colorDevice.readSlot(1, true);
        } else if (isSpectroDeviceActive()) {
            // Spectro scans use mode M2 when the device supports it and fall back to M0 otherwise.
            SpectroDevice.ScanMode scanMode = SpectroDevice.ScanMode.M0;
            if (spectroDevice.supportsMode(SpectroDevice.ScanMode.M2)) {
                scanMode = SpectroDevice.ScanMode.M2;
            }
            spectroDevice.scanModes(scanMode);
        }

        scanTimer.start();
    }

    /**
     * LinkedHashSet keeps the first occurrence of each match, as decided by ColorMatch equality,
     * in its original order: [A, B, A, C] becomes [A, B, C]. An empty list stays empty.
     */
    private void removeDuplicateMatches() {
        // Filter out any duplicates that may exist
        LinkedHashSet<ColorMatch> set = new LinkedHashSet<>(matches);
        matches = new ArrayList<>(set);
    }

    /**
     * spectro2 names create a spectro device and clear the color device. Any other known model
     * does the reverse. An unknown name leaves both fields as they were.
     */
    private void createDevice(BluetoothDevice device, String deviceName) {
        // Initialize devices
        switch (DalsaTraConnection.SensorModel.fromName(deviceName)) {
            case spectro2:
                spectroDevice = new SpectroDevice(context, device, sensorCallback);
                colorDevice = null;
                break;
            case unknown:
                break;
            default:
                colorDevice = new DalsaTraDevice(context, device, sensorCallback);
                spectroDevice = null;
                break;
        }
    }

    /**
     * Always shows the connect dialog, seeded with the saved address. When an address is saved, a
     * device is also built directly from it and the saved model; otherwise a device is created
     * only when the dialog calls connectDevice on the listener.
     */
    private void connectDevice() {
        // Get saved device in order to check
        String savedDevice = AppPreferences.getSavedDevice(context);
        DalsaTraConnection.SensorModel model = AppPreferences.getSavedModel(context);

        // Create and display connect dialog
        connectDialog = new DeviceConnectDialog();
        connectDialog.setListener(connectListener);
        connectDialog.setDeviceAddress(savedDevice);
        connectDialog.show(activity.getSupportFragmentManager(), "connect_dialog");

        if (!savedDevice.isEmpty()) {
            switch (model) {
                case spectro2:
                    colorDevice = null;
                    spectroDevice = new SpectroDevice(this.context, savedDevice, sensorCallback);
                    break;
                case unknown:
                    break;
                default:
                    colorDevice = new DalsaTraDevice(this.context, savedDevice, sensorCallback);
                    spectroDevice = null;
                    break;
            }
        }
    }

    /**
     * Inflated without a parent and added as a non-selectable header, so it shifts every list
     * position by one; the click and scroll handlers subtract that offset.
     */
    private void addGoodMatchHeader() {
        LayoutInflater inflater = LayoutInflater.from(context);
        headerView = inflater.inflate(R.layout.match_list_header, null);
        TextView infoHint = headerView.findViewById(R.id.info_hint);
        infoHint.setText(context.getString(
                R.string.good_match_warning,
                context.getString(R.string.title_great_matches)));
        matchList.addHeaderView(headerView, null, false);
    }

    /**
     * Builds the tutorial only if none is showing, the activity exists and the fragment is
     * resumed. The target point is computed lazily from the toolbar's window position. y is the
     * toolbar's top plus half its height, so a 56 px toolbar at 72 px gives y = 100. x is half the
     * toolbar height, which sits near its left end. Build failures are only logged.
     */
    private void showToolbarShowcase() {
        if ((toolbarShowcase == null || !toolbarShowcase.isShowing()) && activity != null && isResumed()) {
            com.github.amlcurran.showcaseview.targets.Target target = () -> {
                View view = activity.findViewById(R.id.toolbar);

                int[] location = new int[2];
                view.getLocationInWindow(location);

                int x = view.getHeight() / 2;
                int y = location[1] + view.getHeight() / 2;

                return new Point(x, y);
            };

            try {
                ShowcaseView.Builder b = new ShowcaseView.Builder(activity);
                b.setTarget(target);
                b.setContentTitle(getString(R.string.tutorial_home_title));
                b.setContentText(getString(R.string.tutorial_home_message));
                b.setStyle(R.style.CustomShowcaseTheme);
                toolbarShowcase = b.build();
                toolbarShowcase.setOnShowcaseEventListener(showcaseListener);
            } catch (Exception e) {
                Log.e(TAG, "Error initializing ShowcaseViewForDrawer()");
            }
        }
    }

    /**
     * Points at the centre of the first visible list row, child 0, since the position minus first
     * visible is 0. This tutorial gets no event listener, so the chain ends here. The swatch
     * tutorial flag is cleared even if building failed.
     */
    private void showSwatchShowcase() {
        if ((swatchShowcase == null || !swatchShowcase.isShowing()) && activity != null && isResumed()) {
            com.github.amlcurran.showcaseview.targets.Target target = () -> {
                int targetPosition = matchList.getFirstVisiblePosition();
                View view = matchList.getChildAt(targetPosition - matchList.getFirstVisiblePosition());

                int[] location = new int[2];
                view.getLocationInWindow(location);

                int x = view.getWidth() / 2;
                int y = location[1] + view.getHeight() / 2;

                return new Point(x, y);
            };

            try {
                ShowcaseView.Builder b = new ShowcaseView.Builder(activity);
                b.setTarget(target);
                b.setContentTitle(getString(R.string.tutorial_swatch_title));
                b.setContentText(getString(R.string.tutorial_swatch_message));
                b.setStyle(R.style.CustomShowcaseTheme);
                swatchShowcase = b.build();
            } catch (Exception e) {
                Log.e(TAG, "Error initializing ShowcaseViewForSwatch()");
            }

            AppPreferences.setShowSwatchTutorial(context, false);
        }
    }

    /**
     * Cancelable notice used when the sensor drops during a scan or after a gatt error.
     */
    private void showDisconnectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.error_disconnect_during_scan));
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * With no candidates, the user is prompted to pick a library. Otherwise every candidate's
     * delta E is computed against scanResult, the list is sorted best first, and the top 25 are
     * shown. The title follows the best delta E: below 2 it reads great matches, from 2 to below 5
     * it reads the same and adds the warning header, and from 5 up it reads poor matches. A best
     * value of 3.1 adds the header.
     */
    private void showMatches() {
        if (matches.isEmpty()) {
            infoHeader.setText(context.getString(R.string.title_get_started));
            infoHint.setText(context.getString(R.string.library_hint,
                    context.getString(R.string.action_select_library)));
            infoContainer.setVisibility(View.VISIBLE);
        } else {
            // Add delta E values to matches
            if (matchList.getHeaderViewsCount() > 0) {
                matchList.removeHeaderView(headerView);
            }
            for (int i = 0; i < matches.size(); i++) {
                ColorMatch item = matches.get(i);
                item.computeDeltaE(scanResult);
                matches.set(i, item);
            }

            // Sort list best to worst match
            Collections.sort(matches);

            // Cap the maximum results presented
            int end = Math.min(matches.size(), 25);
            ArrayList<ColorMatch> displayedItems = new ArrayList<>(matches.subList(0, end));

            if (!displayedItems.isEmpty()) {
                libraryAdapter = new LibraryCellAdapter(context, R.layout.library_browser_cell, displayedItems, true);

                if (matchList != null) {
                    matchList.setAdapter(libraryAdapter);
                    matchListContainer.setVisibility(View.VISIBLE);
                    infoContainer.setVisibility(View.GONE);
                    double deltaE = matches.get(0).deltaE;
                    if (deltaE < 2) {
                        matchTitle.setText(context.getString(R.string.title_great_matches));
                    } else {
                        if (deltaE < 5) {
                            matchTitle.setText(context.getString(R.string.title_great_matches));
                            addGoodMatchHeader();
                        } else {
                            matchTitle.setText(context.getString(R.string.title_poor_matches));
                        }
                    }
                }
                // The home tutorial is offered once there are results on screen, while its
                // preference flag is still set.
                if (AppPreferences.shouldShowHomeTutorial(context)) {
                    showToolbarShowcase();
                }
            } else {
                infoHeader.setText(context.getString(R.string.title_attention));
                infoHint.setText(context.getString(R.string.deltaE_hint));
                videoContainer.setVisibility(View.INVISIBLE);
                matchListContainer.setVisibility(View.GONE);
                infoContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the one device that is set. When both or neither are set it returns null, and
     * callers then skip device calls.
     */
    private DalsaTraConnection activeDevice() {
        if (isColorDeviceActive()) {
            return colorDevice;
        } else if (isSpectroDeviceActive()) {
            return spectroDevice;
        }
        return null;
    }

    /**
     * Stops the progress dialog and timeout and returns to connected so the next tap rescans. It
     * then shows the status icon, the error vibration, and a hint built as the light hint, a
     * space, then the scan hint, with the error animation.
     */
    private void showAmbientLightError() {
        scanProgress.cancel();
        scanTimer.cancel();
        Log.e(TAG, "Too much ambient light");
        connectionState = ConnectionState.connected;
        swatchStatus.setVisibility(View.VISIBLE);

        if (AppPreferences.isHapticEnabled(context)) {
            long[] errorPattern = new long[] {0, 100, 50, 100, 50, 100};
            vibrator.vibrate(errorPattern, -1);
        }

        bottomButton.setVisibility(View.VISIBLE);
        infoHeader.setText(context.getString(R.string.title_attention));
        infoHint.setText(String.format(Locale.CANADA, "%s %s",
                context.getString(R.string.light_hint),
                context.getString(R.string.scan_hint,
                        context.getString(R.string.action_scan))));
        showScanErrorAnimation();
        infoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Follows the same recovery steps as the ambient-light error, but shows battery text and the
     * regular scan animation.
     */
    private void showLowBatteryError() {
        scanProgress.cancel();
        scanTimer.cancel();
        Log.e(TAG, "Low battery error");
        connectionState = ConnectionState.connected;
        swatchStatus.setVisibility(View.VISIBLE);

        if (AppPreferences.isHapticEnabled(context)) {
            long[] errorPattern = new long[] {0, 100, 50, 100, 50, 100};
            vibrator.vibrate(errorPattern, -1);
        }

        bottomButton.setVisibility(View.VISIBLE);
        infoHeader.setText(context.getString(R.string.battery_low_title));
        infoHint.setText(context.getString(R.string.battery_low_subtitle));
        playScanAnimation();
        infoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The reading is converted twice with the white point for the given calibration key: to sRGB
     * bytes for the swatch, and to Lab for matching. scanResult must be set before showMatches,
     * which scores every candidate against it.
     */
    private void showResult(double[] result, int calibration) {
        scanProgress.cancel();
        scanTimer.cancel();

        // Haptic feedback
        if (AppPreferences.isHapticEnabled(context)) {
            // Two 100 ms pulses 50 ms apart, played once, as a success cue.
            long[] pattern = new long[] {0, 100, 50, 100};
            vibrator.vibrate(pattern, -1);
        }

        // Convert the scanned result to a color
        short[] rgbValues = ColorMath.xyzToSrgbBytes(result, Illuminants.getWhitePoint(calibration));
        GradientDrawable colorDrawable = new GradientDrawable();
        colorDrawable.setColor(Color.rgb(rgbValues[0], rgbValues[1], rgbValues[2]));

        // Update colorSwatchContainer
        swatchView.setBackground(colorDrawable);
        // The label colour is derived from the swatch colour so the text stays readable on it.
        colorBrandLabel.setTextColor(NixUiUtils.contrastTextColor(Color.rgb(rgbValues[0], rgbValues[1], rgbValues[2])));

        // Get Lab version of the scanned color
        scanResult = ColorMath.xyzToLab(result, Illuminants.getWhitePoint(calibration));

        showMatches();

        // Update the action button and info area
        bottomButton.setText(context.getString(R.string.action_scan));
        bottomButton.setVisibility(View.VISIBLE);
        swatchImage.setVisibility(View.INVISIBLE);
        bottomButton.setVisibility(View.VISIBLE);
        scanProgress.cancel();

        // Log color
        AnalyticsLogger.logScan(context, analytics, scanResult);

        // Scans are counted only until the review prompt has been shown. The prompt appears when
        // the count exceeds 30: a stored count of 30 becomes 31, which triggers it and sets the
        // flag, and after that the count stops changing.
        if (!AppPreferences.isReviewPromptShown(context)) {
            int newCount = AppPreferences.getScanCount(context) + 1;
            if (newCount > 30) {
                NixUiUtils.showReviewPrompt(context);
                AppPreferences.setReviewPromptShown(context, true);
            }
            AppPreferences.setScanCount(context, newCount);
        }
    }

    /**
     * Runs once, from onCreateView. It binds the views, creates the progress dialog and vibrator,
     * and starts in the disconnected state with the connect label.
     */
    private void bindViews() {
        // Initialize representative string for device name
        if (getResources().getBoolean(R.bool.isTab)) {
            deviceNameText = context.getString(R.string.device_tablet);
        } else {
            deviceNameText = context.getString(R.string.device_phone);
        }

        // Bindings
        infoContainer = rootView.findViewById(R.id.info_container);
        infoHeader = rootView.findViewById(R.id.info_header);
        infoHint = rootView.findViewById(R.id.info_hint);
        videoContainer = rootView.findViewById(R.id.video_container);
        bottomButton = rootView.findViewById(R.id.bottom_button);
        scannedSwatch = rootView.findViewById(R.id.scanned_swatch);
        swatchImage = rootView.findViewById(R.id.swatch_image);
        swatchStatus = rootView.findViewById(R.id.swatch_status);
        swatchView = rootView.findViewById(R.id.swatch);
        colorBrandLabel = rootView.findViewById(R.id.color_brand_label);
        matchTitle = rootView.findViewById(R.id.match_title);
        matchListContainer = rootView.findViewById(R.id.scan_match_list_container);
        matchList = rootView.findViewById(R.id.scan_match_list);

        matchList.setDividerHeight(0);
        matchList.setDivider(null);

        // Initializations
        videoContainer.setActivity(activity);
        scanProgress = new ProgressDialog(context);
        scanProgress.setCancelable(false);
        scanProgress.setMessage(context.getString(R.string.scanning));
        bottomButton.setText(context.getString(R.string.action_connect));
        connectionState = ConnectionState.disconnected;
        colorBrandLabel.setText(context.getString(R.string.scanned_surface));
        colorBrandLabel.setVisibility(View.VISIBLE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // Get database for presenting color matches
        matches = new ArrayList<>();
        String libraryUid = AppPreferences.getLibraryUid(context);
        Set<String> bookUids = AppPreferences.getBookUids(context);

        // With no saved library UID, matches stays empty and showMatches prompts for a library.
        // With no saved book UIDs, the whole brand is loaded; otherwise only those collections are
        // loaded.
        if (!libraryUid.isEmpty()) {
            InteriorDatabase database = InteriorDatabase.getInstance(context);
            if (bookUids.isEmpty()) {
                matches = database.getColorsByBrand(libraryUid);
            } else {
                matches = database.getColorsByBrandAndCollections(libraryUid, bookUids);
            }
            listener.updateMatches(matches);
            removeDuplicateMatches();
        }

        // Taps while connecting or scanning fall through to the default case and do nothing, which
        // guards against double taps.
        bottomButton.setOnClickListener(view -> {
            switch (connectionState) {
                case disconnected:
                    connectDevice();
                    break;
                case connected:
                    startScan();
                    break;
                case scanning:
                case connecting:
                default:
                    break;
            }
        });

        // Updates the title as rows scroll past, based on the delta E of the top visible row.
        matchList.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int previousFirstVisibleItem;

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                int offset = matchList.getHeaderViewsCount();

                // previousFirstVisibleItem starts at 0, so the title is left alone until the first
                // visible row actually changes.
                if (firstVisibleItem != previousFirstVisibleItem) {
                    // Removes the header offset and clamps at 0. With one header, row 3 maps to
                    // matches[2], and row 0 is the header itself, which the next check keeps as
                    // great matches.
                    int targetIndex = Math.max(firstVisibleItem - offset, 0);
                    double deltaE = matches.get(targetIndex).deltaE;

                    if (offset > 0 && firstVisibleItem == 0) {
                        matchTitle.setText(context.getString(R.string.title_great_matches));
                    } else if (deltaE < 2) {
                        matchTitle.setText(context.getString(R.string.title_great_matches));
                    } else if (deltaE < 5) {
                        matchTitle.setText(context.getString(R.string.title_good_matches));
                    } else {
                        matchTitle.setText(context.getString(R.string.title_poor_matches));
                    }
                }

                previousFirstVisibleItem = firstVisibleItem;
            }
        });
    }


    /**
     * Animation setup.
     */
    private void playConnectAnimation() {
        videoContainer.setVideo(R.raw.an01_connect, R.drawable.an01_connect_fallback, R.drawable.an01_connect_first_frame);
        videoContainer.play();
        videoContainer.setVisibility(View.VISIBLE);
    }

    private void playScanAnimation() {
        videoContainer.setVideo(R.raw.an02_scan, R.drawable.an02_scan_fallback, R.drawable.an02_scan_first_frame);
        videoContainer.play();
        videoContainer.setVisibility(View.VISIBLE);
    }

    private void showScanErrorAnimation() {
        videoContainer.setVideo(R.raw.an03_scan_error, R.drawable.an03_scan_error_fallback, R.drawable.an03_scan_error_first_frame);
        videoContainer.play();
        videoContainer.setVisibility(View.VISIBLE);
    }


    /**
     * Convenience accessors.
     */
    private boolean isColorDeviceActive() {
        return colorDevice != null && spectroDevice == null;
    }

    /**
     * Mirror of isColorDeviceActive for the spectro device.
     */
    private boolean isSpectroDeviceActive() {
        return spectroDevice != null && colorDevice == null;
    }
}
