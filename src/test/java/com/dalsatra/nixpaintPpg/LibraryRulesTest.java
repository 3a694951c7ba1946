/*
 * Robolectric tests that drive the library tab of MainActivity through helpers in LibraryJobsTest.
 * They check what the save and quantity dialogs refuse, what the save dialog's pickers list, and
 * how many rows the toolbar search leaves. A picker opens as a window of its own. So windows()
 * reads the framework's window list by reflection, list() searches the topmost window for its
 * ListView, and pickerItems() combines the two after tapping a picker button.
 */
package com.dalsatra.nixpaintPpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.dalsatra.nixpaintPpg.util.ColorMatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The rules of the library pages: the save and quantity dialogs' refusals and pickers, and the search filter. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    /**
     * Runs before each test, so every test begins only after Launch.database() has returned.
     */
    @Before
    public void waitForImport() throws InterruptedException {
        Launch.database();
    }

    // the windows on screen, the last one on top (a picker's popup is a window of its own)
    private static List<View> windows() throws ReflectiveOperationException {
        // WindowManagerGlobal and its mViews field are not public SDK members, so both are reached
        // by name. getInstance is static, which is why invoke gets null. Copying the list turns
        // the result into a snapshot that windows opened later do not change.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        return new ArrayList<>((List<View>) views.get(global.getMethod("getInstance").invoke(null)));
    }

    /**
     * Searches depth-first: returns v itself if it is a ListView, otherwise the first ListView
     * among its children in child order, or null when the tree holds none.
     */
    private static ListView list(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = list(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Takes the last window after the tap, which is the popup when one opened. If that window
     * holds no ListView the loop never runs and the result is empty. Each row is reported through
     * toString().
     */
    private static List<String> pickerItems(AlertDialog dialog, int button) throws ReflectiveOperationException {
        LibraryJobsTest.tap(dialog.findViewById(button));
        List<View> windows = windows();
        ListView picker = list(windows.get(windows.size() - 1));
        List<String> items = new ArrayList<>();
        for (int i = 0; picker != null && i < picker.getCount(); i++) items.add(picker.getItemAtPosition(i).toString());
        return items;
    }

    @Test
    public void saveDialogRefusesAnEmptyCustomerOrRoomAndItsPickersOfferCustomersAndRooms() throws ReflectiveOperationException {
        MainActivity a = LibraryJobsTest.openLibraryTab();
        LibraryJobsTest.openBlueLagoon(a);
        LibraryJobsTest.action(a, R.id.action_save);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // No job has been saved yet in this test, so the customer button must open no window at
        // all.
        int windowsBefore = windows().size();
        LibraryJobsTest.tap(dialog.findViewById(R.id.customer_button));
        assertEquals(windowsBefore, windows().size());

        // Each refused fill leaves the dialog open with the message for the empty field; only a
        // customer and a room together close it.
        LibraryJobsTest.fillSaveDialog("", "Den", "");
        assertTrue(dialog.isShowing());
        assertTrue(LibraryJobsTest.shows(dialog.getWindow().getDecorView(), a.getString(R.string.save_empty_customer)));
        LibraryJobsTest.fillSaveDialog("Smith", "", "");
        assertTrue(dialog.isShowing());
        assertTrue(LibraryJobsTest.shows(dialog.getWindow().getDecorView(), a.getString(R.string.save_empty_room)));
        LibraryJobsTest.fillSaveDialog("Smith", "Den", "");
        assertFalse(dialog.isShowing());

        // Reopening the dialog prefills the customer and room just saved, and the customer picker
        // now lists that one customer.
        LibraryJobsTest.action(a, R.id.action_save);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Smith", LibraryJobsTest.text(dialog.getWindow().getDecorView(), R.id.customer_field));
        assertEquals("Den", LibraryJobsTest.text(dialog.getWindow().getDecorView(), R.id.room_field));
        assertEquals(List.of("Smith"), pickerItems(dialog, R.id.customer_button));
        assertEquals(List.of("Bathroom", "Bedroom", "Den", "Dining Room", "Exterior", "Hallway", "Kitchen", "Living Room", "Office"),
                pickerItems(dialog, R.id.room_button));
        // The room popup is still the top window. Rows are sorted by name, so row 6 counting from
        // 0 (Bathroom, Bedroom, Den, Dining Room, Exterior, Hallway, Kitchen) is Kitchen.
        List<View> windows = windows();
        LibraryJobsTest.tapRow(list(windows.get(windows.size() - 1)), 6);
        assertEquals("Kitchen", LibraryJobsTest.text(dialog.getWindow().getDecorView(), R.id.room_field));
    }

    @Test
    public void quantityDialogRefusesNoSamples() {
        MainActivity a = LibraryJobsTest.openLibraryTab();
        LibraryJobsTest.openBlueLagoon(a);
        LibraryJobsTest.tap(a.findViewById(R.id.button_change_brand));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.small_sample_field)).setText("0");
        ((TextView) dialog.findViewById(R.id.large_sample_field)).setText("none");
        // A 0 in one field and text that is no number in the other both count as no samples: the
        // dialog stays open with its message and cartSamples stays null.
        LibraryJobsTest.tap(dialog.getButton(Dialog.BUTTON_POSITIVE));
        assertTrue(dialog.isShowing());
        assertTrue(LibraryJobsTest.shows(dialog.getWindow().getDecorView(), a.getString(R.string.save_empty_quantity)));
        assertNull(a.cartSamples);
    }

    @Test
    public void searchFiltersByNumberOrNameIgnoringCase() {
        MainActivity a = LibraryJobsTest.openLibraryTab();
        ListView list = a.findViewById(R.id.library_list);
        MenuItem search = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        // Each query is paired with the row count it must leave. "BLUE" in capitals checks that
        // case is ignored, and "purple" checks that a query matching nothing empties the list.
        String[] queries = {"ppg1001-", "BLUE", "gln", "purple"};
        int[] counts = {7, 3, 2, 0};
        for (int i = 0; i < queries.length; i++) {
            searchView.setQuery(queries[i], false);
            // Runs the work the query change posted to the main looper, so the count reflects this
            // query and not the previous one; the query is the assertion message.
            ShadowLooper.idleMainLooper();
            assertEquals(queries[i], counts[i], list.getCount());
        }
        searchView.setQuery("blue", false);
        ShadowLooper.idleMainLooper();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(((ColorMatch) list.getItemAtPosition(i)).colorName);
        // The expected names are not alphabetical, so the test also pins the order in which the
        // filtered list presents its rows.
        assertEquals(List.of("Wishful Blue", "Blue Lagoon", "Harbor Blue"), names);
    }
}
