/*
 * Robolectric tests that drive MainActivity the way a user would, through drawer items, toolbar
 * actions, list clicks, popup menus and dialogs. After each step they check the visible fragment,
 * the action bar, snackbar text, preferences and the intents that were started. The static helpers
 * here are shared, and AppRulesTest imports them. Each helper that triggers UI ends by idling the
 * main looper, so posted fragment transactions, dialogs and snackbars have settled before the next
 * assertion. The three tests cover drawer navigation and settings, the saved-swatch browser, and
 * the path from the samples cart to an e-mail app.
 */
package com.dalsatra.nixpaintPpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dalsatra.nixpaintPpg.provider.InteriorDatabase;
import com.dalsatra.nixpaintPpg.ui.ColorDetailFragment;
import com.dalsatra.nixpaintPpg.ui.ContactFormFragment;
import com.dalsatra.nixpaintPpg.ui.DisclaimersFragment;
import com.dalsatra.nixpaintPpg.ui.LibraryBrowserFragment;
import com.dalsatra.nixpaintPpg.ui.RegulatoryInformationFragment;
import com.dalsatra.nixpaintPpg.ui.ScanFragment;
import com.dalsatra.nixpaintPpg.ui.SwatchBrowserFragment;
import com.dalsatra.nixpaintPpg.ui.SavedSwatchBrowserFragment;
import com.dalsatra.nixpaintPpg.util.AppPreferences;
import com.dalsatra.nixpaintPpg.util.ColorMatch;
import com.dalsatra.nixpaintPpg.util.NixUiUtils;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * Runs every task queued on the main looper, so that effects posted from click handlers take
     * place before the test goes on.
     */
    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Fires the drawer menu item as if it had been tapped, then lets the resulting navigation
     * finish.
     */
    static void drawer(MainActivity main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static boolean checked(MainActivity main, int id) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id).isChecked();
    }

    static int icon(MainActivity main, int id) {
        // Reports which drawable resource the drawer item's icon was inflated from, which is how
        // the checkbox state of the settings items is read.
        return Shadows.shadowOf(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id).getIcon()).getCreatedFromResId();
    }

    /**
     * Fires a toolbar menu item, such as share or done, on whichever fragment owns the toolbar
     * menu at that moment.
     */
    static void action(MainActivity main, int id) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static void back(MainActivity main) {
        main.onBackPressed();
        idle();
    }

    static boolean backArrow(MainActivity main) {
        // The up arrow is on only while the DISPLAY_HOME_AS_UP bit is set, which the tests use to
        // tell nested pages from tab roots.
        return (main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    static Fragment shown(MainActivity main) {
        // Returns the first visible fragment in the manager's list, or null when none is visible.
        // The tests rely on exactly one screen being visible at a time.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f.isVisible()) return f;
        return null;
    }

    static void press(MainActivity main, int id) {
        // The view is looked up inside the visible fragment only, so the same id on a hidden
        // fragment is never clicked.
        shown(main).getView().findViewById(id).performClick();
        idle();
    }

    static ListView list(MainActivity main, int id) {
        return shown(main).getView().findViewById(id);
    }

    static String rows(ListView l) {
        StringBuilder b = new StringBuilder();
        // ColorMatch items are listed by colour number and any other item by its string form,
        // joined with spaces. After the trim, an empty adapter gives "", which is what an emptied
        // cart is compared against.
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            Object o = l.getAdapter().getItem(i);
            b.append(o instanceof ColorMatch ? ((ColorMatch) o).colorNumber : o).append(" ");
        }
        return b.toString().trim();
    }

    static void click(ListView l, int pos) {
        Shadows.shadowOf(l).performItemClick(pos);
        idle();
    }

    static void longClick(ListView l, int pos) {
        // The long-click listener is called directly, with the child view at pos and an item id of
        // 0.
        l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(pos), pos, 0);
        idle();
    }

    // picks the entry with this title in the popup menu on screen
    static void pick(MainActivity main, int title) {
        // Reads the entries of the most recent popup window as a ListView and compares each
        // entry's text with the resolved string. If no entry matches, the step fails with an
        // AssertionError that names the missing title.
        ListView menu = (ListView) Shadows.shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(main.getString(title))) {
                menu.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + main.getString(title));
    }

    static void pickPlatform(int index) {
        // Used for screens whose long-click menu is a PopupMenu rather than a list popup window.
        // It picks the item by position and calls its click listener directly.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(index));
        idle();
    }

    // the text of the latest Snackbar
    static String snack(View v) {
        // Searches the view tree depth first. A later match overwrites an earlier one, so with
        // several snackbars attached, the text of the last one in child order is returned. It
        // returns null when there is none.
        String found = null;
        if (v.getId() == com.google.android.material.R.id.snackbar_text) found = ((TextView) v).getText().toString();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String child = snack(((ViewGroup) v).getChildAt(i));
                if (child != null) found = child;
            }
        return found;
    }

    static String snack(Activity a) {
        return snack(a.getWindow().getDecorView());
    }

    static String dialogMessage() {
        // Reads the message text view of the most recently shown dialog. This only works for
        // dialogs that use the platform message id.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void save(String number, String customer, String room) throws InterruptedException {
        // Takes a library colour by its number, tags it with a customer and a room, and stores it
        // as a saved swatch. This gives the browser tests data without going through a scan.
        InteriorDatabase db = Launch.database();
        ColorMatch c = db.getColorByNumber(number);
        c.customerName = customer;
        c.roomName = room;
        db.insertSwatch(c);
    }

    static void quantity(String small, String large) {
        // Fills both fields of the latest dialog, which must be the sample-quantity dialog, and
        // confirms it.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.small_sample_field)).setText(small);
        ((EditText) d.findViewById(R.id.large_sample_field)).setText(large);
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void answer(ComponentName app, String action, String scheme) {
        ShadowPackageManager pm = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
        // Registers a fake activity so that the package manager can resolve intents for it. Before
        // this, the same intents find no handler.
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // ACTION_MAIN gets the LAUNCHER category, which lets a launch intent be found for the
        // package. Other actions get DEFAULT, which implicit intents need to match.
        filter.addCategory(action.equals(Intent.ACTION_MAIN) ? Intent.CATEGORY_LAUNCHER : Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        try {
            // The registration's checked exception is rethrown unchecked, so callers need no
            // throws clause.
            pm.addIntentFilterForActivity(app, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static boolean vibratesOnScan(MainActivity main) {
        ScanFragment scan = (ScanFragment) shown(main);
        Vibrator vibrator = (Vibrator) main.getSystemService(Activity.VIBRATOR_SERVICE);
        // Cancels any earlier vibration first, so that only the vibration from this press is
        // reported.
        vibrator.cancel();
        scan.connectionState = ScanFragment.ConnectionState.connected; // as after a sensor connects
        // With the state set to connected, pressing the bottom button takes the scan path. The
        // result then shows whether the haptic setting let it vibrate.
        press(main, R.id.bottom_button);
        return Shadows.shadowOf(vibrator).isVibrating();
    }

    @Test
    public void drawerSwitchesTabsOpensPagesAndTogglesSettings() {
        MainActivity main = Launch.start().get();
        ShadowActivity activity = Shadows.shadowOf(main);

        // Each tab item shows its own browser fragment and checks its drawer item. Tab roots never
        // show the up arrow.
        drawer(main, R.id.nav_swatches);
        assertTrue(shown(main) instanceof SavedSwatchBrowserFragment);
        assertTrue(checked(main, R.id.nav_swatches));
        drawer(main, R.id.nav_paint_library);
        assertTrue(shown(main) instanceof LibraryBrowserFragment);
        assertTrue(checked(main, R.id.nav_paint_library));
        drawer(main, R.id.nav_samples_cart);
        assertTrue(shown(main) instanceof SwatchBrowserFragment);
        assertTrue(checked(main, R.id.nav_samples_cart));
        assertFalse(backArrow(main));

        drawer(main, R.id.nav_disclaimers);
        assertTrue(shown(main) instanceof DisclaimersFragment);
        assertEquals(main.getString(R.string.title_disclaimers), main.getSupportActionBar().getTitle());
        // Info pages stack on top of each other, so back goes through regulatory and then
        // disclaimers to the cart tab, and then to the scan tab, without finishing.
        drawer(main, R.id.nav_regulatory_information);
        assertTrue(shown(main) instanceof RegulatoryInformationFragment);
        assertTrue(backArrow(main));
        back(main);
        assertTrue(shown(main) instanceof DisclaimersFragment);
        back(main);
        assertTrue(shown(main) instanceof SwatchBrowserFragment);
        assertFalse(backArrow(main));
        back(main);
        assertTrue(shown(main) instanceof ScanFragment);
        assertTrue(checked(main, R.id.nav_scan_color));
        assertFalse(main.isFinishing());

        assertTrue(vibratesOnScan(main));
        // Each tap toggles the haptic setting, announces the new state in a snackbar and swaps the
        // drawer checkbox icon. The scan press then shows whether the device vibrates.
        drawer(main, R.id.nav_haptic);
        assertEquals(main.getString(R.string.haptic_disabled), snack(main));
        assertEquals(R.drawable.ic_check_box_outline_blank_white_24dp, icon(main, R.id.nav_haptic));
        assertFalse(vibratesOnScan(main));
        drawer(main, R.id.nav_haptic);
        assertEquals(main.getString(R.string.haptic_enabled), snack(main));
        assertEquals(R.drawable.ic_check_box_white_24dp, icon(main, R.id.nav_haptic));
        assertTrue(vibratesOnScan(main));

        // Debug mode turns on at the tenth tap on the version item and not before. After that, the
        // debug item toggles it back and forth.
        for (int i = 0; i < 9; i++) drawer(main, R.id.nav_app_version);
        assertFalse(AppPreferences.isDebugMode(main));
        drawer(main, R.id.nav_app_version);
        assertTrue(AppPreferences.isDebugMode(main));
        assertEquals(R.drawable.ic_check_box_white_24dp, icon(main, R.id.nav_debug));
        drawer(main, R.id.nav_debug);
        assertFalse(AppPreferences.isDebugMode(main));
        assertEquals(R.drawable.ic_check_box_outline_blank_white_24dp, icon(main, R.id.nav_debug));
        drawer(main, R.id.nav_debug);
        assertTrue(AppPreferences.isDebugMode(main));
        assertEquals(R.drawable.ic_check_box_white_24dp, icon(main, R.id.nav_debug));

        // The tutorials item leaves all three tutorial flags false.
        drawer(main, R.id.nav_tutorials);
        assertFalse(AppPreferences.shouldShowHomeTutorial(main));
        assertFalse(AppPreferences.isShareTutorialPending(main));
        assertFalse(AppPreferences.isPaletteTutorialPending(main));

        drawer(main, R.id.nav_help);
        assertEquals("https://www.maker.example/faq/", activity.getNextStartedActivity().getDataString());
        drawer(main, R.id.nav_about_us);
        assertEquals("https://www.maker.example/about/", activity.getNextStartedActivity().getDataString());
        drawer(main, R.id.nav_about_ppg);
        assertEquals(main.getString(R.string.url_about_ppg), activity.getNextStartedActivity().getDataString());
        // With activity checking on, starting an intent that no activity handles throws. The app
        // then shows the browser error snackbar and starts nothing.
        Shadows.shadowOf(main.getApplication()).checkActivities(true);
        activity.clearNextStartedActivities();
        drawer(main, R.id.nav_help);
        assertNull(activity.getNextStartedActivity());
        assertEquals(main.getString(R.string.web_browser_error), snack(main));
        Shadows.shadowOf(main.getApplication()).checkActivities(false);

        // While the companion app is not installed, the item opens its store page. Once a launcher
        // activity is registered for the package, the item starts that activity directly.
        drawer(main, R.id.nav_digital_values);
        assertEquals("market://details?id=com.dalsatra.nixdigital", activity.getNextStartedActivity().getDataString());
        ComponentName digital = new ComponentName("com.dalsatra.nixdigital", "com.dalsatra.nixdigital.Main");
        answer(digital, Intent.ACTION_MAIN, null);
        drawer(main, R.id.nav_digital_values);
        assertEquals(digital, activity.getNextStartedActivity().getComponent());

        // Back from the scan tab, which is the bottom of the stack, finishes the activity.
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void savedSwatchesBrowseRenameDeleteVisualizeAndShare() throws Exception {
        ActivityController<MainActivity> app = Launch.start();
        MainActivity main = app.get();
        // Four swatches for two customers, with two of them in the same room of the first
        // customer.
        save("PPG1001-2", "Alice", "Kitchen");
        save("PPG1001-3", "Alice", "Kitchen");
        save("PPG1001-4", "Alice", "Hall");
        save("PPG1001-5", "Bob", "Office");

        drawer(main, R.id.nav_swatches);
        ListView customers = list(main, R.id.swatch_browser_list);
        // Customers and rooms are listed by name rather than in the order they were saved.
        assertEquals("Alice Bob", rows(customers));
        longClick(customers, 1);
        pick(main, R.string.action_delete);
        assertEquals("Alice", rows(customers));

        click(customers, 0);
        assertTrue(backArrow(main));
        ListView rooms = list(main, R.id.swatch_browser_list);
        assertEquals("Hall Kitchen", rows(rooms));
        longClick(rooms, 0);
        pick(main, R.string.action_rename);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.name_field);
        assertEquals("Hall", name.getText().toString());
        name.setText("Den");
        // Pausing, stopping and resuming the activity must leave the open rename dialog, and the
        // text typed into it, in place.
        app.pause().stop().start().resume(); // away from the app and back, the dialog still open
        assertEquals("Den", name.getText().toString());
        name.setText("");
        // An empty name keeps the dialog open and shows the error as a snackbar inside the
        // dialog's own window.
        rename.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(rename.isShowing());
        assertEquals(main.getString(R.string.save_empty_name), snack(rename.getWindow().getDecorView()));
        name.setText("Den");
        rename.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(rename.isShowing());
        assertEquals("Den Kitchen", rows(rooms));

        click(rooms, 1);
        assertEquals("Kitchen", main.getSupportActionBar().getTitle());
        ListView swatches = list(main, R.id.swatch_browser_list);
        assertEquals("PPG1001-2 PPG1001-3", rows(swatches));
        // The visualizer opens the link built from the room's colour numbers, in list order.
        press(main, R.id.button_visualizer);
        assertEquals(NixUiUtils.buildVisualizerUrl(main, new ArrayList<>(Arrays.asList("PPG1001-2", "PPG1001-3"))),
                Shadows.shadowOf(main).getNextStartedActivity().getDataString());
        action(main, R.id.action_share);
        // The started activity is the chooser, so the send intent is read from its EXTRA_INTENT.
        Intent share = Shadows.shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("PPG1001-2 Wishful Blue") && text.contains("PPG1001-3 Misty Bay"));

        click(swatches, 0);
        assertTrue(shown(main) instanceof ColorDetailFragment);
        // A swatch opened from the saved list is already saved, so its detail page hides the save
        // action.
        assertFalse(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_save).isVisible());
        back(main);

        longClick(swatches, 0);
        pick(main, R.string.action_delete);
        // Deleting the room's last swatch removes the room. The browser then goes back to the
        // customer level, where the customer still appears because of the renamed room.
        assertEquals("PPG1001-3", rows(swatches));
        longClick(swatches, 0);
        pick(main, R.string.action_delete);
        assertEquals("Alice", rows(list(main, R.id.swatch_browser_list)));
        assertFalse(backArrow(main));

        longClick(customers, 0);
        pick(main, R.string.action_delete);
        // Once the last customer is deleted, the list gives way to the hint telling the user to
        // scan first.
        assertEquals(View.VISIBLE, shown(main).getView().findViewById(R.id.info_container).getVisibility());
        assertEquals(main.getString(R.string.hint_no_saved, main.getString(R.string.title_scan_color)),
                ((TextView) shown(main).getView().findViewById(R.id.info_hint)).getText().toString());
    }

    @Test
    public void samplesCartTakesTheOrderToAnEmailApp() throws Exception {
        MainActivity main = Launch.start().get();
        Launch.database();
        drawer(main, R.id.nav_paint_library);
        // The second and fourth library colours are opened, and each is added with one sample size
        // filled in.
        click(list(main, R.id.library_list), 1);
        press(main, R.id.button_change_brand);
        quantity("2", "");
        assertEquals(main.getString(R.string.save_sample), snack(main));
        back(main);
        click(list(main, R.id.library_list), 3);
        press(main, R.id.button_change_brand);
        quantity("", "1");

        drawer(main, R.id.nav_samples_cart);
        ListView cart = list(main, R.id.swatch_browser_list);
        assertEquals("PPG1001-2 PPG1001-4", rows(cart));
        click(cart, 1);
        // Clicking a cart row reopens the quantity dialog, and confirming it updates that row's
        // counts in place.
        quantity("3", "4");
        ColorMatch edited = (ColorMatch) cart.getAdapter().getItem(1);
        assertEquals(3, edited.smallSampleCount);
        assertEquals(4, edited.largeSampleCount);
        longClick(cart, 0);
        // The first popup entry removes the long-clicked row from the cart.
        pickPlatform(0);
        assertEquals("PPG1001-4", rows(cart));

        press(main, R.id.button_visualizer);
        assertTrue(shown(main) instanceof ContactFormFragment);
        View form = shown(main).getView();
        action(main, R.id.action_done);
        // Done with an empty form stops at the first missing field and names it in a dialog.
        assertEquals(main.getString(R.string.save_empty_name), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        int[] fields = {R.id.first_name_field, R.id.company_field, R.id.phone_field, R.id.address_first_field,
                R.id.city_field, R.id.province_field, R.id.postal_field, R.id.country_field};
        // Every required field gets a distinct non-empty value, and the e-mail field gets a
        // well-formed address, because the form checks that field separately.
        for (int id : fields) ((EditText) form.findViewById(id)).setText("F" + id);
        ((EditText) form.findViewById(R.id.email_field)).setText("me@example.com");
        ComponentName mail = new ComponentName("com.mail", "com.mail.Compose");
        // Registers an app that answers mailto SENDTO intents. The order intent is then sent as
        // ACTION_SEND, aimed at that app's component, with a mailto data string.
        answer(mail, Intent.ACTION_SENDTO, "mailto");
        action(main, R.id.action_done);

        ShadowActivity.IntentForResult sent = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, sent.intent.getAction());
        assertEquals(mail, sent.intent.getComponent());
        assertEquals("mailto:" + main.getString(R.string.ppg_sample_email), sent.intent.getDataString());
        assertEquals("Paint Swatch Order", sent.intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("me@example.com", sent.intent.getStringArrayExtra(Intent.EXTRA_CC)[0]);
        assertTrue(sent.intent.getStringExtra(Intent.EXTRA_TEXT).contains("PPG1001-4 Blue Lagoon (PPG, PPG Timeless) - small: 3, large: 4"));

        // A RESULT_OK answer from the e-mail app sends the user back to the scan tab and empties
        // the cart.
        Shadows.shadowOf(main).receiveResult(sent.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(shown(main) instanceof ScanFragment);
        assertTrue(checked(main, R.id.nav_scan_color));
        drawer(main, R.id.nav_samples_cart);
        assertEquals("", rows(list(main, R.id.swatch_browser_list)));
    }
}
