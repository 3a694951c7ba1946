/*
 * Walks the paint library screens of MainActivity as a user would, each test starting the app
 * through Launch.start(). Small static helpers act on the live views and idle the main looper so
 * fragment changes settle. action fires toolbar items, while tap and tapRow click. page returns
 * the visible fragment, and shows searches a visible view tree for a text. numbers is shared with
 * InteriorDatabaseTest to compare colour lists by number. The sample library fixes the counts: 25
 * colours, 5 Glidden, 20 PPG, 8 of them in PPG Voice of Color.
 */
package com.dalsatra.nixpaintPpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalsatra.nixpaintPpg.adapter.SwatchPagerAdapter;
import com.dalsatra.nixpaintPpg.provider.InteriorDatabase;
import com.dalsatra.nixpaintPpg.ui.ColorDetailFragment;
import com.dalsatra.nixpaintPpg.ui.PaintCollectionBrowserFragment;
import com.dalsatra.nixpaintPpg.ui.PaletteBrowserFragment;
import com.dalsatra.nixpaintPpg.ui.ScanFragment;
import com.dalsatra.nixpaintPpg.util.AppPreferences;
import com.dalsatra.nixpaintPpg.util.ColorMatch;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The paint library jobs, each from the app's start on the sample library in assets/colorLibrary. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    /** Also holds the database's background import until the test runs it, as on a slow first start. */
    public static class HeldImportApp extends Launch.FreshDatabaseApp {
        /**
         * Static so the test method can reach the queued tasks; the test clears it after running
         * them.
         */
        static final List<Runnable> held = new ArrayList<>();

        @Override
        protected void attachBaseContext(Context base) {
            super.attachBaseContext(base);
            // Runs after super.attachBaseContext so the parent's setup comes first, then makes
            // AsyncTask's executor only queue tasks into held.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
        }
    }

    @Before
    public void waitForImport() throws InterruptedException {
        // Called before each test, as in InteriorDatabaseTest's setUp; its result is not needed
        // here.
        Launch.database();
    }

    /**
     * Returns the first visible fragment of the activity's own manager, or null if none is
     * visible; child fragments are not searched.
     */
    static Fragment page(MainActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f.isVisible()) return f;
        return null;
    }

    /**
     * Fires the toolbar item by id as if the user chose it, then idles so any fragment change it
     * queues has happened.
     */
    static void action(MainActivity a, int id) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    static void tap(View v) {
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The list's shadow calls its item-click listener for that position.
     */
    static void tapRow(ListView list, int position) {
        Shadows.shadowOf(list).performItemClick(position);
        ShadowLooper.idleMainLooper();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first, visible views only, exact whole-text match; a text under an INVISIBLE or GONE
     * parent is not found.
     */
    static boolean shows(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    static MainActivity openLibraryTab() {
        MainActivity a = Launch.start().get();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_paint_library, 0);
        // Idles after choosing the Paint Library drawer item so its fragment is showing before the
        // activity is returned.
        ShadowLooper.idleMainLooper();
        return a;
    }

    static ColorDetailFragment openBlueLagoon(MainActivity a) {
        // Row 3 of the full 25-row list is Blue Lagoon, PPG1001-4.
        tapRow(a.findViewById(R.id.library_list), 3);
        return (ColorDetailFragment) page(a);
    }

    static AlertDialog fillSaveDialog(String customer, String room, String note) {
        // Expects the save dialog to be the latest dialog; it fills customer, room and note, then
        // taps the positive button.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.customer_field)).setText(customer);
        ((TextView) d.findViewById(R.id.room_field)).setText(room);
        ((TextView) d.findViewById(R.id.note_field)).setText(note);
        tap(d.getButton(Dialog.BUTTON_POSITIVE));
        return d;
    }

    /**
     * Keeps the input order, so list equality checks both membership and order.
     */
    static List<String> numbers(List<ColorMatch> colors) {
        List<String> n = new ArrayList<>();
        for (ColorMatch c : colors) n.add(c.colorNumber);
        return n;
    }

    @Test
    @Config(application = HeldImportApp.class)
    public void firstStartImportsTheLibraryWhileTheScanPageWaits() {
        // Glidden with no collections selects the whole brand, which gives 5 scan samples once the
        // import runs.
        AppPreferences.saveBrandSelection(RuntimeEnvironment.getApplication(), "Glidden", Collections.emptySet());
        MainActivity a = Launch.start().get();
        Dialog progress = ShadowDialog.getLatestDialog();
        // With the import held, the scan page shows a ProgressDialog with the updating text and
        // has no samples yet.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertTrue(shows(progress.getWindow().getDecorView(), a.getString(R.string.status_database_updating)));
        assertEquals(0, a.scanSamples.size());

        // Running the held tasks by hand finishes the import; idling then delivers their results
        // on the main thread.
        for (Runnable r : HeldImportApp.held) r.run();
        HeldImportApp.held.clear();
        ShadowLooper.idleMainLooper();
        assertFalse(progress.isShowing());
        assertEquals(5, a.scanSamples.size());
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_paint_library, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(25, ((ListView) a.findViewById(R.id.library_list)).getCount());
    }

    @Test
    public void chooseTheMatchingLibraryFromTheScanPage() {
        ActivityController<MainActivity> controller = Launch.start();
        MainActivity a = controller.get();
        assertNotNull(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.scan_action_library_select));
        action(a, R.id.scan_action_library_select);
        ListView brands = a.findViewById(R.id.brand_list);
        // Three rows: Glidden, PPG, and the disclaimer text as the last row.
        assertEquals(3, brands.getCount());
        View glidden = brands.getChildAt(0), ppg = brands.getChildAt(1);
        assertEquals("Glidden", text(glidden, R.id.brand_label));
        assertEquals(View.VISIBLE, glidden.findViewById(R.id.brand_label).getVisibility());
        // PPG shows its logo and hides its label with INVISIBLE, while Glidden shows its label.
        assertEquals(View.VISIBLE, ppg.findViewById(R.id.brand_logo).getVisibility());
        assertEquals(View.INVISIBLE, ppg.findViewById(R.id.brand_label).getVisibility());
        assertEquals(a.getString(R.string.short_disclaimer), ((TextView) brands.getChildAt(2)).getText().toString());

        // Glidden leads straight back to the scan page; PPG opens the collection browser instead.
        tapRow(brands, 0);
        assertTrue(page(a) instanceof ScanFragment);
        assertEquals("Glidden", AppPreferences.getLibraryUid(a));
        assertEquals(5, a.scanSamples.size());

        action(a, R.id.scan_action_library_select);
        tapRow(a.findViewById(R.id.brand_list), 1);
        assertTrue(page(a) instanceof PaintCollectionBrowserFragment);
        ListView collections = a.findViewById(R.id.collection_list);
        View confirm = a.findViewById(R.id.confirm_button);
        assertEquals("PPG Timeless", text(collections.getChildAt(0), R.id.collection_name));
        // Confirm stays disabled until at least one collection is checked.
        assertFalse(confirm.isEnabled());
        tapRow(collections, 1);
        assertTrue(confirm.isEnabled());
        assertTrue(((CheckBox) collections.getChildAt(1).findViewById(R.id.checkBox)).isChecked());
        // Select all toggles: the first press checks every row, and the second unchecks them all
        // and disables confirm again.
        action(a, R.id.action_select_all);
        assertTrue(((CheckBox) collections.getChildAt(0).findViewById(R.id.checkBox)).isChecked());
        action(a, R.id.action_select_all);
        assertFalse(((CheckBox) collections.getChildAt(1).findViewById(R.id.checkBox)).isChecked());
        assertFalse(confirm.isEnabled());
        tapRow(collections, 1);
        tap(confirm);
        assertTrue(page(a) instanceof ScanFragment);
        // 8 is the number of PPG Voice of Color colours.
        assertEquals(8, a.scanSamples.size());

        // Destroying the activity and starting a new one shows that the selection was stored, not
        // only held by the old activity.
        controller.pause().stop().destroy();
        MainActivity restarted = Launch.start().get();
        assertEquals(8, restarted.scanSamples.size());
        assertEquals("PPG Voice of Color", restarted.scanSamples.get(0).collectionName);
    }

    @Test
    public void paintLibraryTabListsSearchesAndOpensAColour() {
        MainActivity a = openLibraryTab();
        ListView list = a.findViewById(R.id.library_list);
        assertEquals(25, list.getCount());
        MenuItem search = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        // "plum" leaves only Royal Plum; clearing the query brings back all 25 rows, with Royal
        // Plum first among the visible ones.
        searchView.setQuery("plum", false);
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getCount());
        searchView.setQuery("", false);
        ShadowLooper.idleMainLooper();
        assertEquals(25, list.getCount());
        assertEquals("Royal Plum", ((ColorMatch) list.getItemAtPosition(list.getFirstVisiblePosition())).colorName);

        // Row 18 of the full list is Royal Plum.
        tapRow(list, 18);
        assertTrue(page(a) instanceof ColorDetailFragment);
        assertEquals("Royal Plum", text(a.findViewById(R.id.library_swatch), R.id.color_name_label));
    }

    @Test
    public void colourDetailShowsTheColourAndItsActions() {
        MainActivity a = openLibraryTab();
        openBlueLagoon(a);
        View swatch = a.findViewById(R.id.library_swatch);
        assertEquals(0xFF94A8B5, ((GradientDrawable) swatch.getBackground()).getColor().getDefaultColor());
        assertEquals("Blue Lagoon", text(swatch, R.id.color_name_label));
        assertEquals("PPG1001-4", text(swatch, R.id.color_id_label));
        assertEquals("PPG", text(swatch, R.id.color_brand_label));
        assertEquals("PPG Timeless", text(swatch, R.id.color_collection_label));
        assertEquals("LRV: 37", text(swatch, R.id.color_lrv_label));
        ViewGroup notes = a.findViewById(R.id.notes_layout);
        // Blue Lagoon has a single note view, reading Interior.
        assertEquals(1, notes.getChildCount());
        assertEquals("Interior", ((TextView) notes.getChildAt(0)).getText().toString());

        tap(a.findViewById(R.id.button_visualize));
        Intent view = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("PPG1001-4", view.getData().getQueryParameter("colors"));
        // With checkActivities(true) Robolectric throws when no activity resolves the intent, so
        // the second tap takes the browser error path.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(a.findViewById(R.id.button_visualize));
        assertTrue(shows(a.getWindow().getDecorView(), a.getString(R.string.web_browser_error)));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        action(a, R.id.action_share);
        // The ACTION_SEND intent arrives wrapped in a chooser, which carries it as EXTRA_INTENT.
        Intent send = Shadows.shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("PPG1001-4 Blue Lagoon (PPG, PPG Timeless)"));

        action(a, R.id.action_save);
        // The save dialog must be closed after Save, and the colour stored under Smith and Kitchen
        // with its note.
        assertFalse(fillSaveDialog("Smith", "Kitchen", "North wall").isShowing());
        List<ColorMatch> saved = InteriorDatabase.getInstance(a).getSwatchesForRoom("Smith", "Kitchen");
        assertEquals(List.of("PPG1001-4"), numbers(saved));
        assertEquals("North wall", saved.get(0).userNote);
        assertTrue(shows(a.getWindow().getDecorView(), a.getString(R.string.save_completed)));

        // This button opens the sample-quantity dialog; 2 small and 0 large samples of the colour
        // end up in cartSamples.
        tap(a.findViewById(R.id.button_change_brand));
        AlertDialog quantity = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) quantity.findViewById(R.id.small_sample_field)).setText("2");
        tap(quantity.getButton(Dialog.BUTTON_POSITIVE));
        assertFalse(quantity.isShowing());
        assertEquals(List.of("PPG1001-4"), numbers(a.cartSamples));
        assertEquals(2, a.cartSamples.get(0).smallSampleCount);
        assertEquals(0, a.cartSamples.get(0).largeSampleCount);
        assertTrue(shows(a.getWindow().getDecorView(), a.getString(R.string.save_sample)));
    }

    @Test
    public void colourSchemesPageThroughThePalettesOfAColour() {
        MainActivity a = openLibraryTab();
        openBlueLagoon(a);
        tap(a.findViewById(R.id.button_scheme));
        assertTrue(page(a) instanceof PaletteBrowserFragment);
        ViewPager pager = a.findViewById(R.id.palette_pager);
        PagerAdapter pages = pager.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pages.getCount(); i++) titles.add(pages.getPageTitle(i).toString());
        // Eight pages in the same order as the palette types 0 to 7 of getPaletteColors.
        assertEquals(List.of("Monochromatic", "Dramatic", "Harmony", "Neutral Complement", "Neutral Split",
                "Triadic", "Complementary", "Split Complementary"), titles);

        // Help shows the text for the current page: monochromatic on page 0, dramatic after moving
        // to page 1.
        action(a, R.id.action_help);
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.palette_ppg_monochromatic_help)));
        ShadowDialog.getLatestDialog().dismiss();
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        action(a, R.id.action_help);
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.palette_ppg_dramatic_help)));
        ShadowDialog.getLatestDialog().dismiss();

        action(a, R.id.action_share);
        Intent send = Shadows.shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The dramatic page shares three lines, one per colour, like the three numbers saved
        // below.
        assertEquals(3, send.getStringExtra(Intent.EXTRA_TEXT).split("\n").length);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("PPG1010-6 Brick Red"));

        action(a, R.id.action_save);
        fillSaveDialog("Jones", "Den", "");
        // The saved set is the base colour followed by its two dramatic palette colours.
        assertEquals(List.of("PPG1001-4", "PPG1010-6", "PPG1011-5"),
                numbers(InteriorDatabase.getInstance(a).getSwatchesForRoom("Jones", "Den")));

        // Taps the first row of the dramatic page, Brick Red, which opens its colour detail.
        ListView dramatic = ((SwatchPagerAdapter) pages).getItem(1).getView().findViewById(R.id.palette_match_list);
        tapRow(dramatic, 0);
        assertTrue(page(a) instanceof ColorDetailFragment);
        assertEquals("Brick Red", text(a.findViewById(R.id.library_swatch), R.id.color_name_label));
    }

    @Test
    public void colourSchemesPageRecreatedFromItsSavedStateShowsItsColour() {
        MainActivity a = openLibraryTab();
        openBlueLagoon(a);
        tap(a.findViewById(R.id.button_scheme));
        // Saves the palette page's state through the fragment manager so a new fragment can be
        // built from it alone.
        Fragment.SavedState state = a.getSupportFragmentManager().saveFragmentInstanceState(page(a));

        PaletteBrowserFragment recreated = new PaletteBrowserFragment();
        recreated.setInitialSavedState(state);
        // commitNow runs the replacement synchronously, before the view is read.
        a.getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, recreated).commitNow();
        ShadowLooper.idleMainLooper();
        assertEquals("Blue Lagoon", text(recreated.getView(), R.id.color_name_label));
        assertEquals("PPG1001-4", text(recreated.getView(), R.id.color_id_label));
        assertEquals(8, ((ViewPager) recreated.getView().findViewById(R.id.palette_pager)).getAdapter().getCount());
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>"; page 0 is
        // monochromatic, whose list holds the 7 strip colours.
        Fragment monochromatic = recreated.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.palette_pager + ":0");
        assertEquals(7, ((ListView) monochromatic.getView().findViewById(R.id.palette_match_list)).getCount());
    }
}
