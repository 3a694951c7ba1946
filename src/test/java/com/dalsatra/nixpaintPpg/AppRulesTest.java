/*
 * Robolectric tests of rules that the user flows depend on. The splash survey's participate button
 * waits for all three answers. Drawer tabs reopen at their root, and info pages are not kept
 * behind them. Rename and delete in InteriorDatabase stay within their customer, room or swatch.
 * The contact form checks its fields one at a time. The order e-mail body has an exact layout. The
 * UI tests reuse the driving helpers imported from AppJobsTest, so they also idle the main looper
 * after each step.
 */
package com.dalsatra.nixpaintPpg;

import static com.dalsatra.nixpaintPpg.AppJobsTest.action;
import static com.dalsatra.nixpaintPpg.AppJobsTest.back;
import static com.dalsatra.nixpaintPpg.AppJobsTest.backArrow;
import static com.dalsatra.nixpaintPpg.AppJobsTest.click;
import static com.dalsatra.nixpaintPpg.AppJobsTest.dialogMessage;
import static com.dalsatra.nixpaintPpg.AppJobsTest.drawer;
import static com.dalsatra.nixpaintPpg.AppJobsTest.list;
import static com.dalsatra.nixpaintPpg.AppJobsTest.press;
import static com.dalsatra.nixpaintPpg.AppJobsTest.quantity;
import static com.dalsatra.nixpaintPpg.AppJobsTest.rows;
import static com.dalsatra.nixpaintPpg.AppJobsTest.save;
import static com.dalsatra.nixpaintPpg.AppJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalsatra.nixpaintPpg.provider.InteriorDatabase;
import com.dalsatra.nixpaintPpg.ui.ContactFormFragment;
import com.dalsatra.nixpaintPpg.ui.ScanFragment;
import com.dalsatra.nixpaintPpg.ui.SwatchBrowserFragment;
import com.dalsatra.nixpaintPpg.ui.SavedSwatchBrowserFragment;
import com.dalsatra.nixpaintPpg.util.ColorMatch;
import com.dalsatra.nixpaintPpg.util.NixUiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    @Test
    public void participateIsEnabledOnlyOnceAllThreeAnswersAreChosenInAnyOrder() {
        // Two different answer orders, so that the button cannot depend on the order of the
        // answers, only on all three being chosen.
        int[][] orders = {{R.id.note_button, R.id.room_button, R.id.customer_button},
                {R.id.customer_button, R.id.note_button, R.id.room_button}};
        for (int[] order : orders) {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            Button participate = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Before each of the three answers the button must still be disabled, and after the
            // third it must be enabled.
            for (int i = 0; i < 3; i++) {
                assertFalse(participate.isEnabled());
                AppStartTest.choose(dialog, order[i], 0);
            }
            assertTrue(participate.isEnabled());
        }
    }

    @Test
    public void drawerTabsOpenAtTheirRootAndInfoPagesAreNotKeptBehindATab() throws Exception {
        MainActivity main = Launch.start().get();
        save("PPG1001-2", "Alice", "Kitchen");
        drawer(main, R.id.nav_swatches);
        // Opening a customer nests the rooms page, which shows the up arrow.
        click(list(main, R.id.swatch_browser_list), 0);
        assertTrue(backArrow(main));
        drawer(main, R.id.nav_samples_cart);
        // Coming back to the saved tab shows its root list again, not the rooms page that was open
        // when the user left it.
        drawer(main, R.id.nav_swatches);
        assertTrue(shown(main) instanceof SavedSwatchBrowserFragment);
        assertFalse(backArrow(main));
        assertEquals("Alice", rows(list(main, R.id.swatch_browser_list)));

        drawer(main, R.id.nav_scan_color);
        drawer(main, R.id.nav_disclaimers);
        // The disclaimers page opened from the scan tab is dropped when another tab is chosen.
        // Back from that tab goes straight to scan, and the next back finishes the activity.
        drawer(main, R.id.nav_swatches);
        back(main);
        assertTrue(shown(main) instanceof ScanFragment);
        assertFalse(backArrow(main));
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void renameAndDeleteTouchOnlyTheirCustomerRoomOrSwatch() throws Exception {
        InteriorDatabase db = Launch.database();
        String[][] saved = {{"PPG1001-2", "Alice", "Kitchen"}, {"PPG1001-3", "Alice", "Kitchen"},
                {"PPG1001-4", "Alice", "Hall"}, {"PPG1001-5", "Bob", "Kitchen"}};
        for (String[] s : saved) save(s[0], s[1], s[2]);
        // The rename is scoped to one customer, so the other customer's room with the same name
        // keeps its name. Room names come back sorted.
        db.renameRoom("Alice", "Kitchen", "Den");
        assertEquals(Arrays.asList("Den", "Hall"), db.getRoomNames("Alice"));
        assertEquals(Arrays.asList("Kitchen"), db.getRoomNames("Bob"));
        assertEquals(2, db.getSwatchesForRoom("Alice", "Den").size());

        db.renameCustomer("Bob", "Carol");
        assertEquals(Arrays.asList("Alice", "Carol"), db.getCustomerNames());
        assertEquals(Arrays.asList("Kitchen"), db.getRoomNames("Carol"));

        // Deleting by id removes exactly one swatch from the room.
        db.deleteSwatchById(db.getSwatchesForRoom("Alice", "Den").get(0).id);
        assertEquals(1, db.getSwatchesForRoom("Alice", "Den").size());
        // A customer and room pair that does not exist deletes nothing.
        db.deleteRoomSwatches("Carol", "Den");
        assertEquals(1, db.getSwatchesForRoom("Alice", "Den").size());
        // Once a room's swatches are gone the room is no longer listed, and once all of a
        // customer's swatches are gone the customer is no longer listed either.
        db.deleteRoomSwatches("Alice", "Den");
        assertEquals(Arrays.asList("Hall"), db.getRoomNames("Alice"));
        db.deleteCustomerSwatches("Alice");
        assertEquals(Arrays.asList("Carol"), db.getCustomerNames());
    }

    @Test
    public void contactFormChecksEachRequiredFieldInTurnThenSaysWhenNoEmailAppAnswers() throws Exception {
        MainActivity main = Launch.start().get();
        Launch.database();
        drawer(main, R.id.nav_paint_library);
        // One sample of the first library colour goes into the cart, so that the cart can open the
        // contact form.
        click(list(main, R.id.library_list), 0);
        press(main, R.id.button_change_brand);
        quantity("1", "");
        drawer(main, R.id.nav_samples_cart);
        press(main, R.id.button_visualizer);
        View form = shown(main).getView();
        int[][] checks = {{R.id.last_name_field, R.string.save_empty_name}, {R.id.email_field, R.string.save_empty_email},
                {R.id.company_field, R.string.save_empty_company}, {R.id.phone_field, R.string.save_empty_phone},
                {R.id.address_second_field, R.string.save_empty_address}, {R.id.city_field, R.string.save_empty_city},
                {R.id.province_field, R.string.save_empty_state}, {R.id.postal_field, R.string.save_empty_postal},
                {R.id.country_field, R.string.save_empty_country}};
        // Each round presses done, expects the message for the next missing field, then fills one
        // field. This proves that the fields are checked one at a time in this order.
        for (int[] check : checks) {
            action(main, R.id.action_done);
            assertEquals(main.getString(check[1]), dialogMessage());
            ShadowDialog.getLatestDialog().dismiss();
            ((EditText) form.findViewById(check[0])).setText("x");
        }
        Shadows.shadowOf(main).clearNextStartedActivities();
        // With every field filled but no app registered for the order e-mail, an error dialog is
        // shown instead, nothing is started, and the form stays open.
        action(main, R.id.action_done);
        assertEquals(main.getString(R.string.error_no_email_app), dialogMessage());
        assertNull(Shadows.shadowOf(main).getNextStartedActivityForResult());
        assertTrue(shown(main) instanceof ContactFormFragment);
        back(main);
        assertTrue(shown(main) instanceof SwatchBrowserFragment);
        // Leaving the form by back returns to the cart, with the sample still in it.
        assertEquals("PPG1001-1", rows(list(main, R.id.swatch_browser_list)));
    }

    @Test
    public void orderDetailsNameTheContactAndEachSampleWithItsCounts() throws Exception {
        InteriorDatabase db = Launch.database();
        ColorMatch one = db.getColorByNumber("PPG1001-2");
        // One colour orders only small samples and the other only large ones, so each count has to
        // appear on its own line.
        one.smallSampleCount = 2;
        ColorMatch two = db.getColorByNumber("PPG1001-4");
        two.largeSampleCount = 1;
        ContactFormFragment.ContactInfo contact = new ContactFormFragment.ContactInfo();
        contact.firstName = "Ann";
        contact.lastName = "Lee";
        contact.email = "ann@example.com";
        contact.company = "Lee Co";
        contact.phone = "555";
        contact.addressLine1 = "1 Main St";
        contact.city = "Pittsburgh";
        contact.state = "PA";
        contact.postalCode = "15222";
        contact.country = "US";
        contact.comment = "Soon";
        String body = NixUiUtils.buildOrderDetails(new ArrayList<>(Arrays.asList(one, two)), contact);
        // The first call has no second address line, so the city line follows the street directly.
        assertEquals("Name: Ann Lee\nCompany: Lee Co\nE-mail: ann@example.com\nPhone: 555\nAddress: 1 Main St\n"
                + "         Pittsburgh, PA 15222\n         US\nComment: Soon\n\nSamples:\n"
                + "PPG1001-2 Wishful Blue (PPG, PPG Timeless) - small: 2, large: 0\n"
                + "PPG1001-4 Blue Lagoon (PPG, PPG Timeless) - small: 0, large: 1\n", body);
        contact.addressLine2 = "Suite 5";
        // With a second address line set, it appears on its own indented line between the street
        // and the city. An empty cart still produces the contact part of the body.
        assertTrue(NixUiUtils.buildOrderDetails(new ArrayList<>(), contact).contains("Address: 1 Main St\n         Suite 5\n         Pittsburgh"));
    }
}
