/*
 * Shows one paint color in detail: a library swatch with name, number, brand, collection, LRV and
 * notes, plus an optional second swatch for a scanned surface or matched scan color. The host
 * activity must implement ColorDetailListener, which receives the visualize, scheme and
 * quantity-update requests fired by the buttons. Callers set up the fragment through setColor and
 * the setShow flags before its view is created and before it resumes, because initViews reads the
 * flags once and onResume redraws from color and notes each time. The action bar save item opens a
 * dialog whose result is written to the database, and the share item hands the color to a share
 * helper. On resume a menu tutorial may appear, and hiding it leads on to a visualize-button
 * tutorial.
 */
package com.dalsatra.nixpaintPpg.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvetra.dalsatra_lib.ColorMath;
import com.zenvetra.dalsatra_lib.Illuminants;
import com.dalsatra.nixpaintPpg.R;
import com.dalsatra.nixpaintPpg.provider.InteriorDatabase;
import com.dalsatra.nixpaintPpg.util.AnalyticsLogger;
import com.dalsatra.nixpaintPpg.util.AppPreferences;
import com.dalsatra.nixpaintPpg.util.ColorMatch;
import com.dalsatra.nixpaintPpg.util.NixUiUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Fragment containing a paint color detail and related buttons.
 */
public class ColorDetailFragment extends Fragment {


    /**
     * Callbacks the host activity must implement; onAttach casts the activity to this type and
     * throws if it does not.
     */
    public interface ColorDetailListener {
        void onVisualize(String visualizerUrl);
        void onSchemeRequested(ColorMatch color, NixUiUtils.ScanMode scanSource);
        void onColorUpdated(ColorMatch color);
    }

    /**
     * Inflated layout, kept for the life of the fragment instance so views are looked up and
     * buttons wired only once.
     */
    View rootView;

    ColorDetailListener listener;

    Context context;
    private FragmentActivity activity;

    /**
     * Simple class name of the attaching context, set in onCreate and passed to analytics as the
     * screen class in onViewCreated; being static, it is shared by every instance.
     */
    private static String screenName;

    // Library color
    View librarySwatch;
    TextView libNameLabel;
    TextView libIdLabel;
    TextView libBrandLabel;
    TextView libCollectionLabel;
    TextView lrvLabel;
    ImageView logoView;
    /**
     * Library color on display; the save and quantity dialogs write their results into this same
     * object before it is stored or handed back to the listener.
     */
    ColorMatch color;
    LinearLayout notesLayout;
    LinearLayout notesValues;
    /**
     * Note strings taken from color in setColor, turned into TextViews again on every resume.
     */
    ArrayList<String> notes;

    // Scan color
    View scanSwatch;
    TextView scanNameLabel;
    TextView scanIdLabel;
    TextView scanBrandLabel;
    TextView scanCollectionLabel;
    /**
     * Matched scan color from setScanColor; when non-null, onResume draws it in the scan swatch.
     */
    ColorMatch scanColor;

    /**
     * Lab of the scanned surface, copied from color.scanLab in setColor when present; while null,
     * the raw-scan swatch is skipped and saved swatches get no scan Lab from here.
     */
    private double[] scanLab;

    // Buttons
    Button visualizeButton;
    Button schemeButton;
    Button changeBrandButton;

    private FirebaseAnalytics analytics;

    /**
     * showScheme and showChangeBrand are read once in initViews, showSave in onCreateOptionsMenu
     * and showScanned in onResume, so each must be set before that point; being boxed, a null
     * value would throw when unboxed in those tests.
     */
    Boolean showScheme = true;
    Boolean showSave = true;
    Boolean showChangeBrand = true;
    Boolean showScanned = false;
    /**
     * Passed unchanged to onSchemeRequested so the listener knows how the color was obtained;
     * defaults to scanning.
     */
    public NixUiUtils.ScanMode scanSource = NixUiUtils.ScanMode.scanning;
    /**
     * Held so that a tutorial call made while the same overlay is still showing returns early
     * instead of stacking a second one.
     */
    ShowcaseView menuShowcase;
    ShowcaseView visualizeShowcase;


    /**
     * Save flow: copies the customer, room and note text from the dialog into color, attaches the
     * scan Lab if one was recorded, inserts the swatch, logs the save and confirms with a
     * snackbar. Cancelling leaves color untouched.
     */
    SaveSwatchDialogFragment.SaveListener saveListener = new SaveSwatchDialogFragment.SaveListener() {
        @Override
        public void onSaved(DialogFragment dialogFragment) {
            SaveSwatchDialogFragment dialog = (SaveSwatchDialogFragment)dialogFragment;
            color.customerName = dialog.customerField.getText().toString();
            color.roomName = dialog.roomField.getText().toString();
            color.userNote = dialog.noteField.getText().toString();
            // Only set when a scan Lab exists; otherwise color.scanLab is left as it already was.
            if (scanLab != null) {
                color.scanLab = scanLab;
            }

            // Insert into database
            InteriorDatabase db = InteriorDatabase.getInstance(context);
            db.insertSwatch(color);
            AnalyticsLogger.logSaveSwatch(context, analytics, color);
            Snackbar.make(rootView, context.getString(R.string.save_completed), Snackbar.LENGTH_LONG).show();
        }

        @Override
        public void onSaveCancelled(DialogFragment dialogFragment) {
            // Do nothing
        }
    };


    /**
     * Runs only when rootView is first inflated, so the visibility flags take effect once;
     * changing showScheme or showChangeBrand afterwards does not alter an existing view.
     */
    private void initViews() {
        // Get button references
        visualizeButton = rootView.findViewById(R.id.button_visualize);
        schemeButton = rootView.findViewById(R.id.button_scheme);
        changeBrandButton = rootView.findViewById(R.id.button_change_brand);

        // Color references
        librarySwatch = rootView.findViewById(R.id.library_swatch);
        scanSwatch = rootView.findViewById(R.id.scan_swatch);

        libNameLabel = librarySwatch.findViewById(R.id.color_name_label);
        libIdLabel = librarySwatch.findViewById(R.id.color_id_label);
        libBrandLabel = librarySwatch.findViewById(R.id.color_brand_label);
        libCollectionLabel = librarySwatch.findViewById(R.id.color_collection_label);

        scanNameLabel = scanSwatch.findViewById(R.id.color_name_label);
        scanIdLabel = scanSwatch.findViewById(R.id.color_id_label);
        scanBrandLabel = scanSwatch.findViewById(R.id.color_brand_label);
        scanCollectionLabel = scanSwatch.findViewById(R.id.color_collection_label);

        lrvLabel = librarySwatch.findViewById(R.id.color_lrv_label);

        notesLayout = rootView.findViewById(R.id.notes_layout);
        notesValues = rootView.findViewById(R.id.notes_values);
        logoView = librarySwatch.findViewById(R.id.nix_logo_view);

        // Handle visualization event
        visualizeButton.setOnClickListener(view -> {
            // The visualizer URL is built from a list of color numbers; here the list holds just
            // this color's number, and analytics is logged after the listener call.
            ArrayList<String> visColors = new ArrayList<>();
            visColors.add(color.colorNumber);
            String url = NixUiUtils.buildVisualizerUrl(context, visColors);
            listener.onVisualize(url);
            AnalyticsLogger.logVisualize(context, analytics, visColors);
        });

        // The listener gets the library color together with scanSource, the mode the fragment was
        // configured with.
        schemeButton.setOnClickListener(view -> {
            listener.onSchemeRequested(color, scanSource);
            AnalyticsLogger.logScheme(context, analytics, color);
        });

        changeBrandButton.setOnClickListener(view -> showQuantityDialog());

        if (showScheme) {
            schemeButton.setVisibility(View.VISIBLE);
        } else {
            schemeButton.setVisibility(View.GONE);
        }

        if (showChangeBrand) {
            changeBrandButton.setVisibility(View.VISIBLE);
        } else {
            // Change the layout params so the remaining buttons align to the parent bottom
            changeBrandButton.setVisibility(View.GONE);
            // Both casts assume the buttons sit directly in a RelativeLayout; other parent types
            // would make them throw ClassCastException.
            RelativeLayout.LayoutParams schemeParams = (RelativeLayout.LayoutParams) schemeButton.getLayoutParams();
            schemeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            schemeButton.setLayoutParams(schemeParams);

            RelativeLayout.LayoutParams visParams = (RelativeLayout.LayoutParams) visualizeButton.getLayoutParams();
            visParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            visualizeButton.setLayoutParams(visParams);
        }


    }

    /**
     * Show a quantity dialog for the library color
     */
    private void showQuantityDialog() {
        // Confirmed counts are written into color and the same object is then passed to
        // onColorUpdated; cancelling changes nothing. The dialog uses the activity's fragment
        // manager under the tag "quantity_dialog".
        QuantityDialogFragment dialog = new QuantityDialogFragment();
        dialog.setListener(new QuantityDialogFragment.QuantityDialogListener() {
            @Override
            public void onQuantityConfirmed(DialogFragment dialogFragment) {
                QuantityDialogFragment quantityFragment = (QuantityDialogFragment) dialogFragment;
                int smallQty = quantityFragment.smallSampleCount;
                int largeQty = quantityFragment.largeSampleCount;

                color.smallSampleCount = smallQty;
                color.largeSampleCount = largeQty;

                listener.onColorUpdated(color);
            }

            @Override
            public void onQuantityCancelled(DialogFragment dialogFragment) {
                // Do nothing
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "quantity_dialog");
    }

    /**
     * Show the scanned color
     */
    private void showScanColor() {
        // UI update for scanner swatch
        short[] rgb = ColorMath.xyzToSrgbBytes(ColorMath.labToXyz(scanColor.referenceLab, Illuminants.getWhitePoint(4)), Illuminants.getWhitePoint(4));
        // The Lab value goes to XYZ and then to sRGB bytes, using the same white point in both
        // steps; the three shorts are packed into one opaque color int.
        int scannerBgColor = Color.rgb(rgb[0], rgb[1], rgb[2]);
        // Label color is derived from the background so the text stays readable on any swatch.
        int scannerText = NixUiUtils.contrastTextColor(scannerBgColor);
        GradientDrawable scannerSwatchFill = new GradientDrawable();
        scannerSwatchFill.setColor(scannerBgColor);
        scanSwatch.setBackground(scannerSwatchFill);

        // Fill out fields
        scanNameLabel.setText(scanColor.colorName);
        scanIdLabel.setText(scanColor.colorNumber);
        scanBrandLabel.setText(scanColor.brandName);
        scanCollectionLabel.setText(scanColor.collectionName);

        // Set visibility and change text color
        scanNameLabel.setTextColor(scannerText);
        scanIdLabel.setTextColor(scannerText);
        scanBrandLabel.setTextColor(scannerText);
        scanCollectionLabel.setTextColor(scannerText);


        // Labels and the swatch are forced visible here regardless of their layout defaults.
        scanNameLabel.setVisibility(View.VISIBLE);
        scanIdLabel.setVisibility(View.VISIBLE);
        scanBrandLabel.setVisibility(View.VISIBLE);
        scanCollectionLabel.setVisibility(View.VISIBLE);

        scanSwatch.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the whole display on every resume from color, notes, scanLab and scanColor, so
     * anything changed through the setters while paused shows up here; color must be set before
     * the first resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Set action bar text
        ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.title_color_detail));
        }

        // UI update for library swatch
        short[] rgb = ColorMath.xyzToSrgbBytes(ColorMath.labToXyz(color.referenceLab, Illuminants.getWhitePoint(4)), Illuminants.getWhitePoint(4));
        int swatchBgColor = Color.rgb(rgb[0], rgb[1], rgb[2]);
        int swatchText = NixUiUtils.contrastTextColor(swatchBgColor);
        GradientDrawable swatch = new GradientDrawable();
        swatch.setColor(swatchBgColor);
        librarySwatch.setBackground(swatch);

        // Set label contents
        libNameLabel.setText(color.colorName);
        libIdLabel.setText(color.colorNumber);
        libBrandLabel.setText(color.brandName);
        libCollectionLabel.setText(color.collectionName);
        // Rounded to a whole number with %.0f, e.g. 62.4 gives "LRV: 62" and 62.5 gives "LRV: 63";
        // the fixed Locale keeps the output independent of the device locale.
        lrvLabel.setText(String.format(Locale.CANADA,"LRV: %.0f", color.getLrv()));

        // Change the colors
        libNameLabel.setTextColor(swatchText);
        libIdLabel.setTextColor(swatchText);
        libBrandLabel.setTextColor(swatchText);
        libCollectionLabel.setTextColor(swatchText);
        lrvLabel.setTextColor(swatchText);

        // The logo is tinted with the same contrast color as the text so it matches the labels.
        logoView.setColorFilter(swatchText);


        libNameLabel.setVisibility(View.VISIBLE);
        libIdLabel.setVisibility(View.VISIBLE);
        logoView.setVisibility(View.VISIBLE);

        // Show LRV
        lrvLabel.setVisibility(View.VISIBLE);
        // Height is set to WRAP_CONTENT so the label takes its text height; the cast assumes a
        // RelativeLayout parent.
        RelativeLayout.LayoutParams lrvParams = (RelativeLayout.LayoutParams) lrvLabel.getLayoutParams();
        lrvParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        lrvLabel.setLayoutParams(lrvParams);

        // Show notes
        notesLayout.removeAllViews();
        // Needs notes to be non-null, which only setColor ensures. notesValues is made visible
        // inside the loop, so with an empty list its visibility stays as the layout sets it.
        for (String note : notes) {
            // Inflated without a parent and then added with explicit params, full width and text
            // height.
            TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.note_textview_layout, null,false);
            textView.setText(note);
            LinearLayout.LayoutParams paramsLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            notesLayout.addView(textView,paramsLayout);

            // Show notes label
            notesValues.setVisibility(View.VISIBLE);
        }

        // The share-menu tutorial comes first; its hide listener clears the flag and starts the
        // visualize tutorial.
        if (AppPreferences.isShareTutorialPending(context)) {
            // Show share tutorial
            showMenuTutorial();
        }

        // The raw-scan swatch appears only when both requested and backed by a Lab value; only the
        // brand label is filled, with the scanned-surface text.
        if (showScanned && scanLab != null) {
            // Show scan information
            short[] scanRgb = ColorMath.xyzToSrgbBytes(ColorMath.labToXyz(scanLab, Illuminants.getWhitePoint(4)), Illuminants.getWhitePoint(4));
            int scanBgColor = Color.rgb(scanRgb[0], scanRgb[1], scanRgb[2]);
            GradientDrawable scanFillColor = new GradientDrawable();
            scanFillColor.setColor(scanBgColor);
            scanSwatch.setBackground(scanFillColor);

            scanBrandLabel.setText(context.getString(R.string.scanned_surface));
            scanBrandLabel.setTextColor(NixUiUtils.contrastTextColor(scanBgColor));

            scanBrandLabel.setVisibility(View.VISIBLE);
            scanSwatch.setVisibility(View.VISIBLE);
        }


        // Show scanned color
        if (scanColor != null) {
            showScanColor();
        }
    }

    /**
     * Show the tutorial for the visualize button
     */
    private void showVisualizeTutorial() {
        // Returns early while the same overlay is already showing.
        if (visualizeShowcase != null && visualizeShowcase.isShowing()) {
            return;
        }

        // Only when attached and resumed, since the builder needs the activity and the target
        // reads live view positions.
        if (activity != null && isResumed()) {
            com.github.amlcurran.showcaseview.targets.Target target = new com.github.amlcurran.showcaseview.targets.Target() {
                @Override
                public Point getPoint() {
                    View buttonView = visualizeButton;

                    // Get visualize button location
                    int[] loc = new int[2];
                    buttonView.getLocationInWindow(loc);

                    // Horizontal center of the root view, vertical center of the button
                    int buttonX = rootView.getWidth()/2;
                    int buttonY = loc[1] + (buttonView.getHeight()/2);
                    return new Point(buttonX, buttonY);
                }
            };

            try {
                ShowcaseView.Builder showcaseBuilder = new ShowcaseView.Builder(activity);
                showcaseBuilder.setTarget(target);
                showcaseBuilder.setContentTitle(getString(R.string.tutorial_scheme_and_visualize_title));
                showcaseBuilder.setContentText(getString(R.string.tutorial_scheme_and_visualize_message));
                showcaseBuilder.setStyle(R.style.CustomShowcaseTheme);
                visualizeShowcase = showcaseBuilder.build();
            } catch (Exception ex) {
                Log.e("ColorDetailFragment", "Error initializing ShowcaseViewForPurchase()");
            }
            // Runs after the try block whether or not building succeeded.
            AppPreferences.setPurchaseTutorial(context, false);
        }

    }


    /**
     * Shows the share menu tutorial
     */
    private void showMenuTutorial() {
        // Returns early while the same overlay is already showing.
        if (menuShowcase != null && menuShowcase.isShowing()) {
            return;
        }

        if (activity != null && isResumed()) {
            com.github.amlcurran.showcaseview.targets.Target target = new com.github.amlcurran.showcaseview.targets.Target() {
                @Override
                public Point getPoint() {
                    View toolbar = activity.findViewById(R.id.toolbar);

                    // Get toolbar location
                    int[] loc = new int[2];
                    toolbar.getLocationInWindow(loc);

                    // Compute position near the right end of the toolbar
                    int buttonX = toolbar.getWidth() - (toolbar.getHeight()/2);
                    int buttonY = loc[1] + (toolbar.getHeight()/2);
                    return new Point(buttonX, buttonY);
                }
            };

            try {
                ShowcaseView.Builder showcaseBuilder = new ShowcaseView.Builder(activity);
                showcaseBuilder.setTarget(target);
                showcaseBuilder.setContentTitle(getString(R.string.tutorial_detail_menu_title));
                showcaseBuilder.setContentText(getString(R.string.tutorial_detail_menu_message));
                showcaseBuilder.setStyle(R.style.CustomShowcaseTheme);
                menuShowcase = showcaseBuilder.build();
                // Hiding this overlay triggers menuTutorialListener; if building throws, the share
                // flag stays pending and the tutorial is tried again on the next resume.
                menuShowcase.setOnShowcaseEventListener(menuTutorialListener);

            } catch (Exception ex) {
                Log.e("ColorDetailFragment", "Error initializing ShowcaseViewForShare()");
            }

        }
    }

    /**
     * Relies on analytics having been created in onCreate, which runs before the view exists;
     * records the screen as "Color Details" with screenName as its class.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Analytics
        analytics.setCurrentScreen(activity, "Color Details", screenName);
    }

    /**
     * Read when the options menu is created, not when this is called.
     */
    public void setShowSave(Boolean showSave) {
        this.showSave = showSave;
    }

    /**
     * Read in initViews, so it only counts before the first onCreateView.
     */
    public void setShowScheme(Boolean showScheme) {
        this.showScheme = showScheme;
    }

    /**
     * Notes are fetched once here. When the new color has no scan Lab, scanLab keeps any value
     * from an earlier call.
     */
    public void setColor(ColorMatch c) {
        color = c;
        notes  = c.getNotes(true);

        // Spectrum present
        if (c.scanLab != null) {
            scanLab = c.scanLab;
        }
    }

    /**
     * Read on every resume; the raw-scan swatch also needs a scan Lab to appear.
     */
    public void setShowScanned(Boolean showScanned) {
        this.showScanned = showScanned;
    }

    // Intentionally does nothing
    public void setDisplayOption(Boolean enabled) {
    }

    /**
     * A non-null scan is drawn on the next resume; passing null does not hide a swatch that is
     * already visible.
     */
    public void setScanColor(ColorMatch scan) {
        scanColor = scan;
    }

    /**
     * Stores the context and casts the activity to ColorDetailListener, throwing
     * ClassCastException with the activity in the message if it does not implement it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        try {
            activity = getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must extend FragmentActivity");
        }

        try {
            listener = (ColorDetailListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement ColorDetailListener");
        }

    }

    /**
     * Uses context and activity stored by onAttach, which runs first; setHasOptionsMenu makes the
     * fragment receive onCreateOptionsMenu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenName =  context.getClass().getSimpleName();

        // Analytics
        analytics = FirebaseAnalytics.getInstance(activity);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.fragment_color_detail_action_items, menu);

        // The save item is shown or hidden by showSave as it stands when the menu is built;
        // tapping it opens the save dialog wired to saveListener.
        MenuItem item = menu.findItem(R.id.action_save);
        item.setVisible(showSave);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setOnMenuItemClickListener(menuItem -> {
            // Show dialog
            SaveSwatchDialogFragment dialog = new SaveSwatchDialogFragment();
            dialog.setListener(saveListener);
            dialog.show(activity.getSupportFragmentManager(), "save_dialog");
            return true;
        });

        MenuItem shareItem = menu.findItem(R.id.action_share);
        shareItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Sharing passes the current color to the share helper and then logs the share.
        shareItem.setOnMenuItemClickListener(menuItem -> {
            NixUiUtils.shareSwatch(context, color);
            // Analytics
            AnalyticsLogger.logShare(context, analytics, color);
            return true;
        });

    }

    /**
     * Returns the cached root on later calls, so initViews and its button wiring run only once per
     * instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Use cached view if possible
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_color_detail, container, false);

            initViews();
        }
        return rootView;
    }

    /**
     * On hide, marks the share tutorial done and starts the visualize tutorial; the other events
     * are ignored.
     */
    private com.github.amlcurran.showcaseview.OnShowcaseEventListener menuTutorialListener = new com.github.amlcurran.showcaseview.OnShowcaseEventListener() {

        @Override
        public void onShowcaseViewHide(ShowcaseView showcaseView) {
            AppPreferences.setShareTutorial(context, false);

            // Show visualizer tutorial
            showVisualizeTutorial();
        }

        @Override
        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {}

        @Override
        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {}

        @Override
        public void onShowcaseViewShow(ShowcaseView showcaseView) {}
    };

}
