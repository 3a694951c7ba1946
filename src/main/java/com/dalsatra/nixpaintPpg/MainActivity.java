/*
 * MainActivity hosts the app's one screen: a toolbar and navigation drawer over a
 * FragmentNavigator with four root tabs (scan, saved swatches, paint library, samples cart), and
 * it acts as the listener for the child fragments, so they report choices here and this activity
 * decides what to push. Brand, collection and library callbacks query InteriorDatabase and store
 * the resulting ColorMatch list in scanSamples, browsingSamples or crossReferenceSamples depending
 * on the ScanMode, then push the next page or clear the stack. The ScanFragment is found again by
 * the tag it reports through onTagReady, which the battery display, device dialog and disconnect
 * paths rely on. cartSamples is filled by onColorUpdated, shared with the cart tab, sent by email,
 * and emptied when the mail app returns with request code 2. onBackStackChanged and
 * onFragmentChanged keep the drawer icon and the checked drawer item in step with the navigator.
 */
package com.dalsatra.nixpaintPpg;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalsatra.nixpaintPpg.provider.InteriorDatabase;
import com.dalsatra.nixpaintPpg.ui.ColorDetailFragment;
import com.dalsatra.nixpaintPpg.ui.ContactFormFragment;
import com.dalsatra.nixpaintPpg.ui.CrossReferenceBrandFragment;
import com.dalsatra.nixpaintPpg.ui.DisclaimersFragment;
import com.dalsatra.nixpaintPpg.ui.LibraryBrowserFragment;
import com.dalsatra.nixpaintPpg.ui.PaintBrandBrowserFragment;
import com.dalsatra.nixpaintPpg.ui.PaintCollectionBrowserFragment;
import com.dalsatra.nixpaintPpg.ui.PaletteBrowserFragment;
import com.dalsatra.nixpaintPpg.ui.PalettePageFragment;
import com.dalsatra.nixpaintPpg.ui.RegulatoryInformationFragment;
import com.dalsatra.nixpaintPpg.ui.ScanFragment;
import com.dalsatra.nixpaintPpg.ui.SwatchBrowserFragment;
import com.dalsatra.nixpaintPpg.ui.SavedSwatchBrowserFragment;
import com.dalsatra.nixpaintPpg.util.AnalyticsLogger;
import com.dalsatra.nixpaintPpg.util.AppPreferences;
import com.dalsatra.nixpaintPpg.util.ColorMatch;
import com.dalsatra.nixpaintPpg.util.NamedFlag;
import com.dalsatra.nixpaintPpg.util.NixUiUtils;

import nav.fragment.core.FragmentNavigator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Each implemented listener is a callback a fragment or the navigator calls into; the navigator
 * builds tab roots through RootFragmentListener.createFragment and reports pushes and pops through
 * TransactionListener.
 */
public class MainActivity extends AppCompatActivity
        implements FragmentNavigator.RootFragmentListener, FragmentNavigator.TransactionListener, ColorDetailFragment.ColorDetailListener,
        CrossReferenceBrandFragment.CrossReferenceBrandListener, LibraryBrowserFragment.LibraryBrowserListener,
        NavigationView.OnNavigationItemSelectedListener, PaintBrandBrowserFragment.PaintBrandBrowserListener, PaintCollectionBrowserFragment.PaintCollectionBrowserListener,
        PalettePageFragment.PalettePageListener, ScanFragment.ScanFragmentListener, SavedSwatchBrowserFragment.SwatchBrowserListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Created in onCreate before any navigator callback runs; setBackArrowEnabled switches it
     * between the drawer icon and a back arrow.
     */
    ActionBarDrawerToggle drawerToggle;
    NavigationView navigationView;

    /**
     * True while the toolbar click listener that calls onBackPressed is installed, so repeated
     * enables don't replace it; cleared when the drawer icon returns.
     */
    private boolean backArrowShown = false;
    /**
     * Counts consecutive taps on the version item; the tenth tap turns debug mode on, and any
     * other drawer item resets it to zero.
     */
    private int versionTapCount = 0;

    private FragmentNavigator fragmentNavigator;
    private FirebaseAnalytics analytics;
    PaletteBrowserFragment paletteBrowser;
    /**
     * Null until the ScanFragment reports its tag; every lookup of the scan fragment in this class
     * goes through this value.
     */
    private String scanFragmentTag;

    /**
     * Colors the scanner matches against, replaced by updateMatches or by a brand or collection
     * choice made in scanning mode.
     */
    ArrayList<ColorMatch> scanSamples;
    /**
     * The list the library browser shows; set by the library tab's creation and by brand or
     * collection choices made in browsing mode.
     */
    ArrayList<ColorMatch> browsingSamples;
    ArrayList<ColorMatch> crossReferenceSamples;
    private ColorMatch referenceSample;
    /**
     * Null until the first sample is added; the cart tab can replace it through onSwatchesChanged,
     * and onActivityResult swaps in an empty list after an email.
     */
    ArrayList<ColorMatch> cartSamples;


    /**
     * Builds a mailto SENDTO intent so that queryIntentActivities lists only apps that take mailto
     * links, then turns it into an explicit ACTION_SEND aimed at the first such app, carrying a
     * subject, the customer's address as CC and the order text built from the cart and contact
     * details.
     */
    private void sendSamplesByEmail (ContactFormFragment.ContactInfo contact) {
        String toEmail = String.format(Locale.CANADA, "mailto:%s", getString(R.string.ppg_sample_email));
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(toEmail));
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Paint Swatch Order");
        mailIntent.putExtra(Intent.EXTRA_CC, new String[] { contact.email });
        mailIntent.putExtra(Intent.EXTRA_TEXT, NixUiUtils.buildOrderDetails(cartSamples, contact));
        List<ResolveInfo> activities = getPackageManager().queryIntentActivities(mailIntent, 0);
        // With no email app installed, a dialog explains the problem and nothing is started.
        if (activities.size() == 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(getString(R.string.error_no_email_app))
                    .setPositiveButton(getString(R.string.ok), null).show();
        }
        else {
            // send straight to the first email app found; onActivityResult resets the cart
            // when the user comes back
            String packageName = activities.get(0).activityInfo.packageName;
            String className = activities.get(0).activityInfo.name;
            mailIntent.setAction(Intent.ACTION_SEND);
            // Setting an explicit component sends the intent straight to that app, so no chooser
            // appears even when several email apps exist.
            mailIntent.setComponent(new ComponentName(packageName, className));
            // Request code 2 is the value onActivityResult checks before it resets navigation and
            // the cart.
            startActivityForResult(mailIntent, 2);
        }
    }

    /**
     * Kept as a field so each ContactFormFragment created from the cart tab gets the same
     * listener, which routes a submitted form to sendSamplesByEmail.
     */
    private final ContactFormFragment.ContactFormListener emailListener = this::sendSamplesByEmail;

    /**
     * Deletes a directory tree depth first, since File.delete removes only empty directories; the
     * returned value tells only whether the top file itself was removed.
     */
    private boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            // listFiles returns null on an I/O error, hence the check before looping.
            File[] files = file.listFiles();
            if (files != null) {
                for (File anotherFile : files) {
                    if (anotherFile.isDirectory())
                        deleteRecursively(anotherFile);
                    else
                        anotherFile.delete();
                }
            }
        }
        return file.delete();
    }

    /**
     * Returns the window's content view, used as the anchor for every Snackbar here; if the
     * activity lookup finds nothing it asks the decor view instead.
     */
    private View getContentView() {
        if (findViewById(android.R.id.content) != null) {
            return findViewById(android.R.id.content);
        }
        else {
            return getWindow().getDecorView().findViewById(android.R.id.content);
        }
    }

    /**
     * Builds the drawer's version label; if the package lookup fails, the stack trace is printed
     * and the version name is an empty string.
     */
    private String getAppVersionTitle() {
        PackageInfo info = null;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }
        return getString(R.string.title_app_version, info != null ? info.versionName : "");
    }


    /**
     * Opens the url with ACTION_VIEW; when no app can handle it, ActivityNotFoundException is
     * caught and a snackbar reports the error instead of the activity crashing.
     */
    private void openUrl(String url) {
        Intent browseIntent = new Intent(Intent.ACTION_VIEW);
        browseIntent.setData(Uri.parse(url));
        try {
            startActivity(browseIntent);
        }
        catch (ActivityNotFoundException anfe) {
            Snackbar.make(getContentView(), getString(R.string.web_browser_error), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a filled or empty check box on the debug item to mirror the value just stored.
     */
    private void updateDebugMenuIcon(Boolean isDebugMode) {
        MenuItem debugItem = navigationView.getMenu().findItem(R.id.nav_debug);
        debugItem.setIcon(isDebugMode ? R.drawable.ic_check_box_white_24dp : R.drawable.ic_check_box_outline_blank_white_24dp);
    }

    /**
     * Same check-box mirroring for the haptic item; onCreate calls both with the stored values so
     * the drawer starts in step.
     */
    private void updateHapticMenuIcon(Boolean isHapticEnabled) {
        MenuItem hapticItem = navigationView.getMenu().findItem(R.id.nav_haptic);
        hapticItem.setIcon(isHapticEnabled ? R.drawable.ic_check_box_white_24dp : R.drawable.ic_check_box_outline_blank_white_24dp);
    }

    /**
     * Switches the toolbar between drawer icon and up arrow; it is called with whether the
     * navigator is off its root page after each back-stack change and fragment change.
     */
    private void setBackArrowEnabled(boolean isEnabled) {
        if (isEnabled) {
            // if the back arrow is enabled, then we disable the drawer
            drawerToggle.setDrawerIndicatorEnabled(false);
            // and we enable the up arrow
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // and we show the back arrow in the drawer-menu button, if that hasn't happened already
            if (!backArrowShown) {
                // Once the drawer indicator is off, the toggle passes toolbar navigation clicks to
                // this listener, so the arrow acts like the system back key and goes through the
                // same drawer and stack logic.
                drawerToggle.setToolbarNavigationClickListener(view -> onBackPressed());
                backArrowShown = true;
            }
        }
        else {
            // if the back arrow is disabled, then we show the drawer again
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            drawerToggle.setDrawerIndicatorEnabled(true);
            // and we remove the on-navigation click so it just opens the drawer
            drawerToggle.setToolbarNavigationClickListener(null);
            // Cleared so the next switch into back-arrow mode installs the listener again.
            backArrowShown = false;
        }
    }

    /**
     * Pushes a new library list built from browsingSamples onto the current stack; callers assign
     * browsingSamples first.
     */
    private void showBrowsingLibrary() {
        LibraryBrowserFragment ldf = new LibraryBrowserFragment();
        ldf.setItems(browsingSamples);
        fragmentNavigator.pushFragment(ldf);
    }

    // tell the current ScanFragment to cancel its request, which drops the device connection
    private void disconnectDevice() {
        ScanFragment sf = (ScanFragment)getSupportFragmentManager().findFragmentByTag(scanFragmentTag);
        // When no fragment is found under the saved tag there is nothing to cancel.
        if (sf != null)
            sf.cancelScan();
    }

    // remember the tag of the current scan fragment
    @Override
    public void onTagReady(String tag) {
        this.scanFragmentTag = tag;
    }

    @Override
    public void onListEmpty() {
        // clear the stack back to the root page
        fragmentNavigator.clearStack();
    }

    // show or hide the device info section and the battery level
    @Override
    public void refreshView() {
        // The device section is made visible only in the connected state and hidden in the
        // disconnected state; any other state leaves the menu as it was.
        ScanFragment sf = (ScanFragment)getSupportFragmentManager().findFragmentByTag(scanFragmentTag);
        String message;

        try {
            if (sf.connectionState == ScanFragment.ConnectionState.connected) {
                Menu m = navigationView.getMenu();
                m.findItem(R.id.device_info_section).setVisible(true);
                message = getString(R.string.device_battery_level, sf.batteryLevel);
                MenuItem batteryItem = m.findItem(R.id.nav_battery);
                batteryItem.setTitle(message);
                // Below 20 percent the alert icon is used; for example 15 shows the alert, while
                // 20 draws the full battery icon with a 20 percent overlay.
                if (sf.batteryLevel < 20) {
                    Drawable icon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_battery_alert_black_24dp);
                    batteryItem.setIcon(icon);
                } else {
                    Resources res = getApplicationContext().getResources();
                    // The overlay is drawn onto a bitmap decoded from the full-battery resource,
                    // then wrapped as a drawable the menu item can show.
                    Drawable icon = new BitmapDrawable(
                            getResources(),
                            NixUiUtils.createPercentOverlay(sf.batteryLevel, BitmapFactory.decodeResource(res, R.drawable.ic_battery_full_black_24dp)
                            ));
                    batteryItem.setIcon(icon);
                }
            }
            else if (sf.connectionState == ScanFragment.ConnectionState.disconnected) {
                Menu m = navigationView.getMenu();
                m.findItem(R.id.device_info_section).setVisible(false);
            }
        }
        catch (NullPointerException npe) {
            // no ScanFragment, so that's not connected either
            npe.printStackTrace();
        }
    }

    @Override
    public void updateMatches(ArrayList<ColorMatch> scanList) {
        // Keeps the scanner's current match list, so a later scheme request builds its palette
        // from the same colors.
        scanSamples = scanList;
    }

    @Override
    public void onSchemeRequested(ColorMatch scanColor, NixUiUtils.ScanMode browseMode) {
        // With an empty scan list, the whole paint library is used for the palette instead.
        if (scanSamples.size() == 0)
            scanSamples = InteriorDatabase.getInstance(getApplicationContext()).getAllLibraryColors();
        // Kept in a field as well as pushed onto the stack.
        paletteBrowser = new PaletteBrowserFragment();
        paletteBrowser.setPaletteData(scanSamples, scanColor);
        fragmentNavigator.pushFragment(paletteBrowser);
    }

    @Override
    public void onBrandSelected(String brandName, NixUiUtils.ScanMode browseMode) {
        // A brand with exactly one collection skips the collection picker: its colors are loaded
        // and routed by browseMode; any other count, zero included, lists the collections in a
        // PaintCollectionBrowserFragment.
        InteriorDatabase db = InteriorDatabase.getInstance(getApplicationContext());
        ArrayList<String> collections = db.getCollectionNames(brandName);

        if (collections.size() == 1) {
            // only has 1 collection, so we don't need to ask the user which to look at
            ArrayList<ColorMatch> allPaints = db.getColorsByBrand(brandName);
            Log.d("MainActivity", String.format(Locale.CANADA, "Fetched %d samples", allPaints.size()));
            String eventName = "";
            if (browseMode == NixUiUtils.ScanMode.browsingLibrary) {
                browsingSamples = allPaints;
                showBrowsingLibrary();
                eventName = "browsing_library";
            }
            else if (browseMode == NixUiUtils.ScanMode.scanning) {
                scanSamples = allPaints;
                ScanFragment sf = (ScanFragment) getSupportFragmentManager().findFragmentByTag(scanFragmentTag);
                if (sf != null) {
                    sf.setMatches(scanSamples);
                }
                // An empty selection set is saved with the brand name, whereas
                // onCollectionConfirmed saves the codes of the enabled collections.
                Set<String> sel = new HashSet<>();
                AppPreferences.saveBrandSelection(this, brandName, sel);
                // Clearing the stack takes the user from the picker pages back to the current
                // tab's root.
                fragmentNavigator.clearStack();
                eventName = "scanning_collections";
            }
            else if (browseMode == NixUiUtils.ScanMode.crossReference) {
                crossReferenceSamples = allPaints;
                CrossReferenceBrandFragment cf = new CrossReferenceBrandFragment();
                cf.setMatchData(referenceSample, crossReferenceSamples);
                fragmentNavigator.pushFragment(cf);
                eventName = "library_cross_reference";
            }
            // The collection name logged is taken from the first fetched color.
            AnalyticsLogger.logBrandCollectionSelected(this, analytics, brandName, allPaints.get(0).collectionName, eventName);
        }
        else {
            // more than 1 collection, so we will present them all to the user for them to decide
            ArrayList<NamedFlag> flags = new ArrayList<>();
            for (String collection : collections)
                flags.add(new NamedFlag(brandName, collection));
            PaintCollectionBrowserFragment pcf = new PaintCollectionBrowserFragment();
            pcf.setItems(flags);
            // The mode is handed on so onCollectionConfirmed routes the chosen collections the
            // same way this method routes a single one.
            pcf.browseMode = browseMode;
            fragmentNavigator.pushFragment(pcf);
        }
    }

    @Override
    public void openLibrarySelector() {
        // Opens the brand picker in scanning mode, so the choice returns through the scanning
        // branch of onBrandSelected or onCollectionConfirmed.
        PaintBrandBrowserFragment pbs = new PaintBrandBrowserFragment();
        pbs.browseMode = NixUiUtils.ScanMode.scanning;
        fragmentNavigator.pushFragment(pbs);
    }

    @Override
    public void onCollectionConfirmed(ArrayList<NamedFlag> selectedCollections, NixUiUtils.ScanMode browseMode) {
        // Loads the colors for the given selections and routes them by browseMode in the same
        // three ways onBrandSelected does for a single collection.
        InteriorDatabase db = InteriorDatabase.getInstance(getApplicationContext());
        ArrayList<ColorMatch> allPaints = db.getColorsForSelections(selectedCollections);
        Log.d("MainActivity", String.format(Locale.CANADA, "Fetched %d samples", allPaints.size()));
        String eventName = "";
        if (browseMode == NixUiUtils.ScanMode.browsingLibrary) {
            browsingSamples = allPaints;
            showBrowsingLibrary();
            eventName = "browsing_library";
        }
        else if (browseMode == NixUiUtils.ScanMode.scanning) {
            scanSamples = allPaints;
            ScanFragment sf = (ScanFragment) getSupportFragmentManager().findFragmentByTag(scanFragmentTag);
            if (sf != null) {
                sf.setMatches(scanSamples);
            }
            Set<String> sel = new HashSet<>();
            // Only enabled flags contribute their code; for example three flags with two enabled
            // store a set of two codes.
            for (NamedFlag selection : selectedCollections) {
                if (selection.enabled)
                    sel.add(selection.code);
            }
            // The first selection's label is the key under which the whole set is stored.
            AppPreferences.saveBrandSelection(this, selectedCollections.get(0).label, sel);
            fragmentNavigator.clearStack();
            eventName = "scanning_collections";
        }
        else if (browseMode == NixUiUtils.ScanMode.crossReference) {
            crossReferenceSamples = allPaints;
            CrossReferenceBrandFragment cf = new CrossReferenceBrandFragment();
            cf.setMatchData(referenceSample, crossReferenceSamples);
            fragmentNavigator.pushFragment(cf);
            eventName = "library_cross_reference";
        }
        AnalyticsLogger.logCollectionsConfirmed(this, analytics, selectedCollections, eventName);
    }

    // add the color to the samples cart
    @Override
    public void onColorUpdated(ColorMatch selected) {
        // The cart is created on the first added sample.
        if (cartSamples == null)
            cartSamples = new ArrayList<>();
        // The list doesn't check for repeats, so adding the same color twice keeps two entries.
        cartSamples.add(selected);
        Snackbar.make(getContentView(), getString(R.string.save_sample), Snackbar.LENGTH_LONG).show();
    }

    // show the detail page for a color
    @Override
    public void onColorSelected(ColorMatch selected) {
        // The scan source keeps the fragment's default here, unlike the library, cross-reference
        // and scan variants, which each set one.
        ColorDetailFragment detailFragment = new ColorDetailFragment();
        detailFragment.setColor(selected);
        fragmentNavigator.pushFragment(detailFragment);
    }

    // a single library item is selected by the user
    @Override
    public void onLibraryItemSelected(ColorMatch selected) {
        ColorDetailFragment detailFragment = new ColorDetailFragment();
        detailFragment.scanSource = NixUiUtils.ScanMode.browsingLibrary;
        detailFragment.setColor(selected);

        fragmentNavigator.pushFragment(detailFragment);
    }

    @Override
    public void onCrossReferenceSelected(ColorMatch listPaint, ColorMatch scannedPaint) {
        ColorDetailFragment detailFragment = new ColorDetailFragment();
        detailFragment.scanSource = NixUiUtils.ScanMode.crossReference;
        // The scanned paint becomes the main color and the list paint is passed as the scan color,
        // with the scanned swatch hidden and the color scheme shown.
        detailFragment.setColor(scannedPaint);
        detailFragment.setShowScanned(false);
        detailFragment.setShowScheme(true);
        detailFragment.setScanColor(listPaint);
        fragmentNavigator.pushFragment(detailFragment);
    }

    // show the swatches for the chosen room
    @Override
    public void onRoomSelected(String designKey, String selectedRoom) {
        // The same factory is called with 0 for the tab root, 1 after a customer is chosen and 2
        // after a room is chosen.
        SavedSwatchBrowserFragment sf = SavedSwatchBrowserFragment.newInstance(2);
        sf.setCustomerAndRoom(designKey, selectedRoom);
        fragmentNavigator.pushFragment(sf);
    }

    @Override
    public void onCustomerSelected(String designKey) {
        SavedSwatchBrowserFragment sf = SavedSwatchBrowserFragment.newInstance(1);
        sf.setCustomer(designKey);
        fragmentNavigator.pushFragment(sf);
    }

    // when looking at a saved color, we should push on the detail page
    @Override
    public void onSwatchSelected(ColorMatch swatch) {
        ColorDetailFragment detailFragment = new ColorDetailFragment();
        // The source is set on the swatch before display, and saving is turned off for colors that
        // come from the saved list.
        swatch.source = "saved_color";
        detailFragment.setColor(swatch);
        detailFragment.setShowSave(false);
        fragmentNavigator.pushFragment(detailFragment);
    }

    @Override
    public void onBackStackChanged(Fragment fragment, FragmentNavigator.TransactionType action) {
        // Runs after each push or pop, so the back arrow shows whenever the current tab is off its
        // root page.
        setBackArrowEnabled(!fragmentNavigator.isRootFragment());
    }

    @Override
    public void onMatchSelected(ColorMatch selected) {
        ColorDetailFragment detailFragment = new ColorDetailFragment();
        // A scan match opens with the scanned color shown alongside it.
        detailFragment.scanSource = NixUiUtils.ScanMode.scanning;
        detailFragment.setColor(selected);
        detailFragment.setShowScanned(true);
        fragmentNavigator.pushFragment(detailFragment);
    }

    // user has selected a menu item in the navigation drawer
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        // The four tab items switch tabs in the order createFragment builds them and clear the
        // stack; toggles and info items act in place; every item except the version label then
        // closes the drawer and resets the tap count.
        int id = menuItem.getItemId();

        if (id == R.id.nav_scan_color) {
            fragmentNavigator.switchTab(0);
            fragmentNavigator.clearStack();
        }
        else if (id == R.id.nav_swatches) {
            fragmentNavigator.switchTab(1);
            fragmentNavigator.clearStack();
        }
        else if (id == R.id.nav_paint_library) {
            fragmentNavigator.switchTab(2);
            fragmentNavigator.clearStack();
        }
        else if (id == R.id.nav_samples_cart) {
            fragmentNavigator.switchTab(3);
            fragmentNavigator.clearStack();
        }
        else if (id == R.id.nav_haptic) {
            // Flips the stored haptic setting, then updates the snackbar text and check box to
            // match the new value.
            if (AppPreferences.isHapticEnabled(this)) {
                AppPreferences.setHapticEnabled(this, false);
                Snackbar.make(getContentView(), getResources().getText(R.string.haptic_disabled), Snackbar.LENGTH_SHORT).show();
                updateHapticMenuIcon(false);
            }
            else {
                AppPreferences.setHapticEnabled(this, true);
                Snackbar.make(getContentView(), getResources().getText(R.string.haptic_enabled), Snackbar.LENGTH_SHORT).show();
                updateHapticMenuIcon(true);
            }
        }
        else if (id == R.id.nav_device_id) {
            ScanFragment sf = (ScanFragment)getSupportFragmentManager().findFragmentByTag(scanFragmentTag);
            // The device dialog opens only while a scan fragment exists and reports a connection;
            // otherwise the tap just closes the drawer.
            if (sf != null && sf.connectionState == ScanFragment.ConnectionState.connected) {
                AlertDialog.Builder deviceDetail = new AlertDialog.Builder(this);
                View deviceIdView = View.inflate(this, R.layout.dialog_device_id, null);
                deviceDetail.setView(deviceIdView);
                TextView deviceName = deviceIdView.findViewById(R.id.device_name_label);
                TextView hardwareVersion = deviceIdView.findViewById(R.id.device_hardware_label);
                TextView firmwareVersion = deviceIdView.findViewById(R.id.device_firmware_label);
                TextView serialNumber = deviceIdView.findViewById(R.id.device_serial_label);
                deviceName.setText(sf.sensorName);
                hardwareVersion.setText(sf.model);
                firmwareVersion.setText(sf.firmwareRevision);
                serialNumber.setText(sf.serial);
                AlertDialog alertDialog = deviceDetail.create();
                alertDialog.show();
            }
        }
        else if (id == R.id.nav_disconnect) {
            ScanFragment sf = (ScanFragment)getSupportFragmentManager().findFragmentByTag(scanFragmentTag);
            if (sf != null) {
                sf.cancelScan();
            }

            // The saved device is forgotten even when no scan fragment was found.
            AppPreferences.clearSavedDevice(this);
        }
        else if (id == R.id.nav_tutorials) {
            AppPreferences.markAllTutorialsSeen(this);
            Snackbar.make(getContentView(), getResources().getText(R.string.action_tutorials), Snackbar.LENGTH_SHORT).show();
        }
        else if (id == R.id.nav_help) {
            // Help and both about items go through openUrl, which reports a missing browser with a
            // snackbar.
            openUrl("https://www.maker.example/faq/");
        }
        else if (id == R.id.nav_about_ppg) {
            openUrl(getResources().getString(R.string.url_about_ppg));
        }
        else if (id == R.id.nav_about_us) {
            openUrl("https://www.maker.example/about/");
        }
        else if (id == R.id.nav_regulatory_information) {
            fragmentNavigator.pushFragment(new RegulatoryInformationFragment());
        }
        else if (id == R.id.nav_disclaimers) {
            fragmentNavigator.pushFragment(new DisclaimersFragment());
        }
        else if (id == R.id.nav_app_version) {
            // In debug mode taps are not counted; otherwise the tenth consecutive tap (count 10,
            // above 9) turns debug mode on and restarts the count.
            if (AppPreferences.isDebugMode(this)) {
                versionTapCount = 0;
            }
            else if (++versionTapCount > 9) {
                AppPreferences.setDebugMode(this, true);
                updateDebugMenuIcon(true);
                Snackbar.make(getContentView(), "Debug mode enabled", Snackbar.LENGTH_SHORT).show();
                versionTapCount = 0;
            }

            // bail out now, we don't want the drawer to close
            return true;
        }
        else if (id == R.id.nav_digital_values) {
            PackageManager pm = getPackageManager();
            try {
                final String digitalPackage = "com.dalsatra.nixdigital";
                Intent digitalIntent = pm.getLaunchIntentForPackage(digitalPackage);
                // A null launch intent means the package isn't installed; throwing
                // NameNotFoundException sends that case into the same catch block that opens the
                // store page.
                if (digitalIntent != null) {
                    // before we leave, make sure we disconnect any connected device
                    disconnectDevice();
                    startActivity(digitalIntent);
                }
                else
                    throw new PackageManager.NameNotFoundException();
            }
            catch (PackageManager.NameNotFoundException e) {
                // the companion app isn't installed, so show the store page so they can
                // download it
                final String digitalPackage = "com.dalsatra.nixdigital";
                Log.e(TAG, "Companion app not found");
                try {
                    // first, we try going to the google play store ... that shows the page
                    // in the play store app
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + digitalPackage)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    // the play store app isn't installed, so we open the google.com web page instead
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + digitalPackage)));
                }
            }
        }
        else if (id == R.id.nav_debug) {
            // This item flips debug mode both on and off, whereas the version taps can only turn
            // it on.
            boolean isDebugMode = !AppPreferences.isDebugMode(this);
            AppPreferences.setDebugMode(this, isDebugMode);
            updateDebugMenuIcon(isDebugMode);
        }

        // Reached by every item except the version label.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        versionTapCount = 0;
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        boolean hasPermissions = true;
        // Any denied result makes hasPermissions false; an empty array from a cancelled request
        // leaves it true.
        for (int grantResult : grantResults)
            hasPermissions &= (grantResult == PackageManager.PERMISSION_GRANTED);

        switch (requestCode) {
            // Only the app's own request code is examined; results for other codes go straight to
            // the superclass.
            case NixUiUtils.PERMISSION_REQUEST_CODE: {
                if (hasPermissions) {
                    Log.d(TAG, "Bluetooth permissions granted");
                } else {
                    Log.e(TAG, "Can't access location permission, scan will be impossible");
                    Snackbar.make(getContentView(), getResources().getString(R.string.permission_error), Snackbar.LENGTH_LONG).show();
                }
                break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public Fragment createFragment(int position) {
        // Builds the root fragment for each of the four tab positions registered in onCreate; any
        // other position throws.
        switch (position) {
            case 0:
                return ScanFragment.newInstance(0);
            case 1:
                return SavedSwatchBrowserFragment.newInstance(0);
            case 2:
                // Each time the library tab is built it reloads every library color and keeps the
                // list in browsingSamples for later browsing.
                browsingSamples = InteriorDatabase.getInstance(this).getAllLibraryColors();
                LibraryBrowserFragment ldf = new LibraryBrowserFragment();
                ldf.setItems(browsingSamples);
                return ldf;

            case 3:
                SwatchBrowserFragment swatchFragment = SwatchBrowserFragment.newInstance(0);
                // The cart tab gets its data through this listener: it pulls cartSamples once
                // ready, hands edits back, and asks for the order form.
                swatchFragment.setListener(new SwatchBrowserFragment.SwatchBrowserListener() {
                    @Override
                    public void onBrowserReady() {
                        swatchFragment.setSwatches(cartSamples);
                    }

                    @Override
                    public void onSwatchesChanged(ArrayList<ColorMatch> swatches) {
                        // keep our copy of the cart in sync
                        cartSamples = swatches;
                    }

                    @Override
                    public void onCreateOrder() {
                        // Each order opens a new contact form whose submit calls
                        // sendSamplesByEmail.
                        ContactFormFragment f = new ContactFormFragment();
                        f.setListener(emailListener);
                        fragmentNavigator.pushFragment(f);
                    }
                });

                return swatchFragment;
            default:
                throw new IllegalStateException("Need to send an index that we know");
        }
    }

    // open the given url in a browser
    @Override
    public void onVisualize(String url) {
        openUrl(url);
    }

    // keep our navigation view selection in sync with the fragment navigation
    @Override
    public void onFragmentChanged(Fragment f, int position) {
        // Positions follow the tab order in createFragment; any other position leaves the checked
        // item unchanged.
        Menu drawerMenu = navigationView.getMenu();
        switch (position) {
            case 0:
                drawerMenu.findItem(R.id.nav_scan_color).setChecked(true);
                break;
            case 1:
                drawerMenu.findItem(R.id.nav_swatches).setChecked(true);
                break;
            case 2:
                drawerMenu.findItem(R.id.nav_paint_library).setChecked(true);
                break;
            case 3:
                drawerMenu.findItem(R.id.nav_samples_cart).setChecked(true);
                break;
        }
        // don't keep the disclaimers or regulatory information pages on the stack
        if (f instanceof DisclaimersFragment || f instanceof RegulatoryInformationFragment)
            fragmentNavigator.popFragment();
        //... and if we are on a page other than the root, show the back arrow
        if (fragmentNavigator != null) // if we are responding to the initial CreateView, this may still be null
            setBackArrowEnabled(!fragmentNavigator.isRootFragment());
    }


    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then pops a pushed page, then from another tab's root
        // returns to the scan tab, and only on the scan tab's root lets the activity finish.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // if we are on the fragment navigator's root page, let the activity be finished
            if (fragmentNavigator.isRootFragment()) {
                // if we are on a fragment other than the main one, go to the main one
                if (fragmentNavigator.getCurrentTab() != 0) {
                    int SCAN_LAYER = 0;
                    fragmentNavigator.switchTab(SCAN_LAYER);
                } else {
                    super.onBackPressed();
                }
            } else {
                // it's a normal page, so let our fragment navigator do it's thing
                fragmentNavigator.popFragment();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is checked, so the reset happens whatever result the mail app
        // returns.
        if (requestCode == 2) {
            // reset to the first page and clear the cart
            fragmentNavigator.switchTab(0);
            fragmentNavigator.clearStack();
            cartSamples = new ArrayList<>();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ask for the runtime permissions if we don't have them yet
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Permissions are requested before the layout is set up; the answer arrives in
            // onRequestPermissionsResult, which only logs and warns.
            if (!NixUiUtils.hasRequiredPermissions(this)) {
                NixUiUtils.requestPermissions(this);
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // set up the drawer menu
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // Registering the toggle lets it follow the drawer's open and close events; syncState then
        // draws the icon for the drawer's current state.
        drawer.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // NavigationView events will be handled by this activity
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        InteriorDatabase.getInstance(getApplicationContext()).getBrandNames();

        // Obtain the Firebase Analytics instance.
        analytics = FirebaseAnalytics.getInstance(this);

        FragmentNavigator.Builder navigatorBuilder = FragmentNavigator.newBuilder(savedInstanceState, getSupportFragmentManager(), R.id.contentContainer);
        navigatorBuilder.setTransactionListener(this);
        // The 4 matches the positions 0 to 3 that createFragment builds.
        navigatorBuilder.setRootFragmentListener(this, 4);
        fragmentNavigator = navigatorBuilder.build();

        // set the selected drawer menu item
        Menu drawerMenu = navigationView.getMenu();
        drawerMenu.findItem(R.id.nav_scan_color).setChecked(true);
        // Version title and both check boxes are filled from stored state each time the activity
        // is created.
        drawerMenu.findItem(R.id.nav_app_version).setTitle(getAppVersionTitle());
        updateHapticMenuIcon(AppPreferences.isHapticEnabled(this));
        updateDebugMenuIcon(AppPreferences.isDebugMode(this));
}

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // eliminate any temporary files we've been storing while running, but not if we
        // are in the process of a config change
        if (!isChangingConfigurations())
            deleteRecursively(getCacheDir());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
