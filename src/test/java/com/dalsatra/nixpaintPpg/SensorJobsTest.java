/*
 * Robolectric tests of the sensor flow in MainActivity. Each test places NixSensorStandIn sensors
 * on a simulated radio, starts the app through Launch, and presses the bottom button, which
 * connects first and scans once connected. The library answers from background threads and on
 * timers, so idleFor() advances the main looper in 100 ms steps with short real sleeps. The
 * seconds passed to it mark when a dialog, hint or timeout must have appeared. overMistyBay() and
 * connected() prepare a chosen library, a sensor over a known surface and a live connection, while
 * the last two tests call the library's device classes directly.
 */
package com.dalsatra.nixpaintPpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.graphics.drawable.GradientDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalsatra.nixpaintPpg.util.AppPreferences;
import com.dalsatra.nixpaintPpg.util.ColorMatch;
import com.dalsatra.nixpaintPpg.util.NixUiUtils;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.material.navigation.NavigationView;
import com.zenvetra.dalsatra_lib.DalsaTraDevice;
import com.zenvetra.dalsatra_lib.DeviceScanner;
import com.zenvetra.dalsatra_lib.SensorCallback;
import com.zenvetra.dalsatra_lib.SpectroDevice;
import com.zenvetra.sensorstub.NixSensorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SensorJobsTest {
    @Test
    public void connectFindsTheSensorShowsItsBatteryAndTheDrawerShowsTheDevice() throws Exception {
        // The radio is switched on and the sensor placed before the app starts, so the search the
        // button begins can find it.
        NixSensorStandIn.radioOn();
        new NixSensorStandIn(NixSensorStandIn.PRO2, "C0:4E:30:00:01:17");
        MainActivity main = Launch.start().get();

        TextView button = main.findViewById(R.id.bottom_button);
        assertEquals(main.getString(R.string.action_connect), button.getText().toString());
        button.performClick();
        // Five seconds suffice for the dialog to find the sensor, read its data and battery and
        // report the connection.
        idleFor(5);
        DialogFragment connect = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("connect_dialog");
        Dialog dialog = connect.getDialog();
        assertEquals(main.getString(R.string.device_found), text(dialog, R.id.searching_label));
        assertEquals(main.getString(R.string.device_data_received), text(dialog, R.id.device_data_label));
        assertEquals(main.getString(R.string.device_battery_level, 50), text(dialog, R.id.device_battery_label)); // the library reads 70 as 50 %
        assertEquals(main.getString(R.string.device_connected), text(dialog, R.id.progress_label));

        // Ten seconds later the dialog has closed itself, and the same button now offers a scan.
        idleFor(10);
        assertFalse(connect.isAdded());
        assertEquals(main.getString(R.string.action_scan), button.getText().toString());
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertTrue(drawer.findItem(R.id.device_info_section).isVisible());
        assertEquals(main.getString(R.string.device_battery_level, 50), drawer.findItem(R.id.nav_battery).getTitle().toString());
        // A drawer item's action is posted, so the looper is idled before the latest dialog is
        // read.
        drawer.performIdentifierAction(R.id.nav_device_id, 0);
        ShadowLooper.idleMainLooper();
        Dialog id = ShadowDialog.getLatestDialog();
        assertEquals("Nix Pro 2", text(id, R.id.device_name_label));
        assertEquals("H2.2.0", text(id, R.id.device_hardware_label));
        assertEquals("2.1.4", text(id, R.id.device_firmware_label));
        assertEquals("NX2-00417", text(id, R.id.device_serial_label));

        // Disconnecting hides the drawer's device section again and restores the connect label.
        drawer.performIdentifierAction(R.id.nav_disconnect, 0);
        idleFor(1);
        assertFalse(drawer.findItem(R.id.device_info_section).isVisible());
        assertEquals(main.getString(R.string.action_connect), button.getText().toString());
    }

    @Test
    public void scanOfALibraryColourListsItFirstAndOpensItsDetailBesideTheScan() throws Exception {
        // The library choice and the sensor must exist before connected() starts the app.
        overMistyBay();
        MainActivity main = connected();

        main.findViewById(R.id.bottom_button).performClick();
        idleFor(1);
        ListView list = main.findViewById(R.id.scan_match_list);
        // A ListView's adapter counts header rows first, so the best match sits at position
        // getHeaderViewsCount(); at most 25 matches follow.
        ColorMatch first = (ColorMatch) list.getAdapter().getItem(list.getHeaderViewsCount());
        assertEquals("PPG1001-3", first.colorNumber);
        assertTrue(first.deltaE < 1);
        assertTrue(list.getAdapter().getCount() - list.getHeaderViewsCount() <= 25);
        assertEquals(main.getString(R.string.title_great_matches), ((TextView) main.findViewById(R.id.match_title)).getText().toString());
        // With the list unscrolled, the child index equals the adapter position, so the same index
        // reaches the first match's cell.
        View firstCell = list.getChildAt(list.getHeaderViewsCount());
        int scanned = swatchColour(main.findViewById(R.id.swatch));
        assertEquals(swatchColour(firstCell.findViewById(R.id.swatch)), scanned);

        // Opening the match shows the scanned colour in a swatch of its own beside the match.
        list.performItemClick(firstCell, list.getHeaderViewsCount(), 0);
        ShadowLooper.idleMainLooper();
        View scanSwatch = main.findViewById(R.id.scan_swatch);
        assertEquals(View.VISIBLE, scanSwatch.getVisibility());
        assertEquals(scanned, swatchColour(scanSwatch));

        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        // The list is looked up again after going back, and a null view is passed, so the click is
        // given by its position only.
        list = main.findViewById(R.id.scan_match_list);
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0); // the poorest match, much darker than the scan
        ShadowLooper.idleMainLooper();
        TextView scanLabel = main.findViewById(R.id.scan_swatch).findViewById(R.id.color_brand_label);
        assertEquals(main.getString(R.string.scanned_surface), scanLabel.getText().toString());
        // The label over the scanned swatch must take the colour that contrastTextColor gives for
        // the scanned colour.
        assertEquals(NixUiUtils.contrastTextColor(scanned), scanLabel.getCurrentTextColor());
    }

    @Test
    public void matchListTitleDividersAndSwatchTutorialHoldForEveryScanAndScroll() throws Exception {
        NixSensorStandIn sensor = overMistyBay();
        MainActivity main = connected();
        main.findViewById(R.id.bottom_button).performClick();
        idleFor(1);
        ListView list = main.findViewById(R.id.scan_match_list);
        TextView title = main.findViewById(R.id.match_title);
        assertEquals(main.getString(R.string.title_great_matches), title.getText().toString());

        // a row that showed a divider, reused for the last row, shows none
        Adapter cells = list.getAdapter();
        View divided = null;
        // The search stops before the last row so the row found can be reused for it; a null
        // convertView makes getView build a fresh row each time.
        for (int i = 0; divided == null && i < cells.getCount() - 1; i++) {
            View row = cells.getView(i, null, list);
            if (row.findViewById(R.id.divider_title).getVisibility() == View.VISIBLE) divided = row;
        }
        assertNotNull(divided);
        // Handing the divided row to the last position as convertView checks that a reused row
        // clears its divider.
        assertEquals(View.GONE, cells.getView(cells.getCount() - 1, divided, list).findViewById(R.id.divider_title).getVisibility());

        sensor.surfaceXyz = new double[]{0.9, 0.1, 0.05}; // a red no paint of the library comes near
        main.findViewById(R.id.bottom_button).performClick();
        idleFor(1);
        assertEquals(main.getString(R.string.title_poor_matches), title.getText().toString());

        // the swatch tutorial follows the home tutorial with the list scrolled down
        list.setSelection(10);
        idleFor(1);
        // The tutorials are ShowcaseView overlays in the content view; the last one found is taken
        // as the home tutorial.
        ViewGroup decor = main.findViewById(android.R.id.content);
        ShowcaseView home = null;
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof ShowcaseView) home = (ShowcaseView) decor.getChildAt(i);
        home.hide();
        idleFor(1);
        // Any other overlay that is showing counts as the swatch tutorial.
        boolean swatchTutorial = false;
        for (int i = 0; i < decor.getChildCount(); i++)
            swatchTutorial |= decor.getChildAt(i) != home && decor.getChildAt(i) instanceof ShowcaseView && ((ShowcaseView) decor.getChildAt(i)).isShowing();
        assertTrue(swatchTutorial);
    }

    @Test
    public void scanErrorsTooMuchLightNoLibraryChosenAndNoAnswer() throws Exception {
        NixSensorStandIn.radioOn();
        NixSensorStandIn sensor = new NixSensorStandIn(NixSensorStandIn.PRO2, "C0:4E:30:00:01:17");
        MainActivity main = connected();
        TextView hint = main.findViewById(R.id.info_hint);
        String scanHint = main.getString(R.string.scan_hint, main.getString(R.string.action_scan));

        // An ambient value of 200 gives the light hint and then the scan hint, joined by one
        // space, and shows the swatch status.
        sensor.ambient = 200;
        main.findViewById(R.id.bottom_button).performClick();
        idleFor(1);
        assertEquals(main.getString(R.string.light_hint) + " " + scanHint, hint.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.swatch_status).getVisibility());

        // With the light back to 0 the scan goes through, but this test chose no library, so the
        // hint asks for one.
        sensor.ambient = 0;
        main.findViewById(R.id.bottom_button).performClick();
        idleFor(1);
        assertEquals(main.getString(R.string.library_hint, main.getString(R.string.action_select_library)), hint.getText().toString());

        // With the sensor silent, the info container is hidden at nine seconds and the timeout
        // message shows by ten, so the scan times out between the two.
        sensor.silent = true;
        main.findViewById(R.id.bottom_button).performClick();
        idleFor(9);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.info_container).getVisibility());
        idleFor(1);
        assertEquals(main.getString(R.string.error_scan_timeout, scanHint), hint.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_button).getVisibility());
    }

    @Test
    public void searchErrorsNothingFoundTwoSensorsNearAndBluetoothOff() throws Exception {
        NixSensorStandIn.radioOn();
        ActivityController<MainActivity> app = Launch.start();
        MainActivity main = app.get();
        View button = main.findViewById(R.id.bottom_button);
        BluetoothAdapter adapter = main.getSystemService(BluetoothManager.class).getAdapter();

        // The timer must restart on resume. The search pauses after 20 s, and 29 s after the
        // resume it still runs with no error. The timeout appears within the next 2 s, 51 s after
        // the first click.
        button.performClick();
        idleFor(20);
        app.pause().resume(); // back from another app: the search starts over
        idleFor(29);
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(main.getString(R.string.device_searching), text(connectDialog(main), R.id.searching_label));
        assertEquals(View.GONE, connectDialog(main).findViewById(R.id.connection_error).getVisibility());
        idleFor(2);
        assertEquals(main.getString(R.string.device_search_timeout), text(connectDialog(main), R.id.connection_error));
        ((AlertDialog) connectDialog(main)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        new NixSensorStandIn(NixSensorStandIn.PRO2, "C0:4E:30:00:01:17");
        new NixSensorStandIn(NixSensorStandIn.PRO2, "C0:4E:30:00:01:18");
        button.performClick();
        idleFor(3);
        assertEquals(main.getString(R.string.device_search_multiple, main.getString(R.string.device_phone)),
                text(connectDialog(main), R.id.connection_error));
        ((AlertDialog) connectDialog(main)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        // With Bluetooth off, the button shows a toast and starts a request to enable Bluetooth
        // instead of opening the connect dialog.
        shadowOf(adapter).setEnabled(false);
        button.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.bluetooth_state_error), ShadowToast.getTextOfLatestToast());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("connect_dialog"));

        // Bluetooth switched off during a search: stopping it still ends it
        DeviceScanner scanner = new DeviceScanner(main);
        shadowOf(adapter).setEnabled(true);
        // A 30000 ms search starts while the adapter is on, and the adapter is switched off before
        // stopScan.
        scanner.startScan((device, rssi, record) -> { }, 30000L);
        shadowOf(adapter).setEnabled(false);
        scanner.stopScan();
        assertFalse(scanner.isScanning());
    }

    @Test
    public void spectro2RefusesTheUnlockAndTheAppShowsTheApiCheckFailure() throws Exception {
        NixSensorStandIn.radioOn();
        new NixSensorStandIn(NixSensorStandIn.SPECTRO2, "C0:4E:30:00:02:05");
        MainActivity main = Launch.start().get();
        main.findViewById(R.id.bottom_button).performClick();
        idleFor(5);

        // Five seconds after the press, a refusal dialog names the device at the end of its
        // message; no connect dialog remains.
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.api_check_fail_title), shadowOf(refused).getTitle().toString());
        assertTrue(shadowOf(refused).getMessage().toString().endsWith(": Nix Spectro 2"));
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("connect_dialog"));
        assertEquals(main.getString(R.string.action_connect), ((TextView) main.findViewById(R.id.bottom_button)).getText().toString());
    }

    @Test
    public void theLibraryKeepsEachDeviceInformationStringInItsOwnFieldAndAGainForEverySlot() throws Exception {
        NixSensorStandIn.radioOn();
        new NixSensorStandIn(NixSensorStandIn.SPECTRO2, "C0:4E:30:00:02:05");
        new NixSensorStandIn(NixSensorStandIn.PRO2, "C0:4E:30:00:01:17");
        // Every callback method answers null. That fits methods that return void or an object, but
        // one with a primitive return type would fail when the null is unboxed.
        SensorCallback quiet = (SensorCallback) Proxy.newProxyInstance(SensorCallback.class.getClassLoader(),
                new Class<?>[]{SensorCallback.class}, (proxy, method, args) -> null);

        SpectroDevice spectro = new SpectroDevice(RuntimeEnvironment.getApplication(), "C0:4E:30:00:02:05", quiet);
        // The device information arrives in the background, so it is read only after five seconds.
        idleFor(5);
        assertEquals("Nix Spectro 2", spectro.getDeviceName());
        assertEquals("NX2-00417", spectro.getSerial());
        assertEquals("2.1.4", spectro.getFirmwareRevision());
        assertEquals("1.0.3", spectro.getSoftwareRevision());

        DalsaTraDevice pro2 = new DalsaTraDevice(RuntimeEnvironment.getApplication(), "C0:4E:30:00:01:17", quiet);
        assertThrows(RuntimeException.class, () -> pro2.readSlot(1, true)); // not ready yet: the caller hears of it
        idleFor(5);
        // Slots 1 to 4 must each be available, with gains equal to DEFAULT_GAINS exactly, as the
        // delta of 0 demands.
        for (int slot = 1; slot <= 4; slot++) {
            assertTrue(pro2.isSlotAvailable(slot));
            assertArrayEquals(DalsaTraDevice.DEFAULT_GAINS, pro2.getRawChannelGain(slot), 0);
        }
    }

    /**
     * Throws NullPointerException when no fragment carries the connect_dialog tag, so it is called
     * only while that dialog is up.
     */
    private static Dialog connectDialog(MainActivity main) {
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("connect_dialog")).getDialog();
    }

    /**
     * The background must be a GradientDrawable with a solid colour; the default colour of its
     * ColorStateList is the value compared.
     */
    private static int swatchColour(View view) {
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    /** The PPG library chosen and a Nix Pro 2 switched on over PPG1001-3 Misty Bay. */
    private static NixSensorStandIn overMistyBay() {
        // Saving the PPG brand with an empty set before the app starts gives the scan a library to
        // match against.
        AppPreferences.saveBrandSelection(RuntimeEnvironment.getApplication(), "PPG", new HashSet<>());
        NixSensorStandIn.radioOn();
        NixSensorStandIn sensor = new NixSensorStandIn(NixSensorStandIn.PRO2, "C0:4E:30:00:01:17");
        sensor.surfaceXyz = new double[]{0.517322, 0.550191, 0.502388};
        return sensor;
    }

    /** Starts the app and connects to the sensor placed near it, through the scan page's Connect button. */
    private static MainActivity connected() throws InterruptedException {
        MainActivity main = Launch.start().get();
        // One second lets the app settle before the press. Fifteen more cover the connection and
        // the closing of its dialog, which took 5 plus 10 seconds in the connect test.
        idleFor(1);
        main.findViewById(R.id.bottom_button).performClick();
        idleFor(15);
        return main;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Lets the given seconds pass on the main looper, in small steps, giving the library's background threads time to post back. */
    private static void idleFor(int seconds) throws InterruptedException {
        // Each second is ten steps of 100 ms of looper time, so idleFor(5) runs 50 steps. The 5 ms
        // sleep per step gives background threads real time, about a quarter second for
        // idleFor(5).
        for (int i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }
}
