/*
 * Shows a base paint colour as a header swatch above a pager of palette pages built around it,
 * with menu actions to save, share or explain the palette on screen. The host must call
 * setPaletteData before the fragment starts. onViewCreated paints the header from the base
 * colour's Lab reference, and onStart fills the pager adapter once, with one PalettePageFragment
 * for each palette index 0 to 7 that has colours. The save, share and help actions read the page
 * currently shown from the adapter, and save and share turn it into a list through collectColors.
 */
package com.dalsatra.nixpaintPpg.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvetra.dalsatra_lib.ColorMath;
import com.zenvetra.dalsatra_lib.Illuminants;
import com.dalsatra.nixpaintPpg.R;
import com.dalsatra.nixpaintPpg.adapter.SwatchPagerAdapter;
import com.dalsatra.nixpaintPpg.provider.InteriorDatabase;
import com.dalsatra.nixpaintPpg.util.AnalyticsLogger;
import com.dalsatra.nixpaintPpg.util.ColorMatch;
import com.dalsatra.nixpaintPpg.util.NixUiUtils;
import com.dalsatra.nixpaintPpg.util.AppPreferences;

import java.util.ArrayList;

public class PaletteBrowserFragment extends Fragment {
    Context context;
    private FragmentActivity activity;

    /**
     * The colour the palettes are built around; it heads the saved and shared lists for every
     * palette except index 0, and it is the only state this fragment writes to the saved-instance
     * bundle.
     */
    private ColorMatch baseColor;
    /**
     * List handed in through setPaletteData and passed on to each page's configure call in
     * onStart.
     */
    private ArrayList<ColorMatch> colors;

    /**
     * Created once in initViews; because rootView is reused, the adapter and its pages outlive
     * later view recreations, and onStart only fills it while it is empty.
     */
    SwatchPagerAdapter pagerAdapter;
    View rootView;
    View baseSwatch;
    ViewPager palettePager;
    TextView colorNameLabel;
    TextView colorIdLabel;
    TextView colorBrandLabel;
    TextView colorCollectionLabel;
    ImageView logoView;
    ShowcaseView showcaseView;

    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Controls whether the save and share items are visible; it starts true and nothing in this
     * class changes it.
     */
    Boolean showMenuItems = true;

    /**
     * Pager page saved in onPause and restored in onResume after the adapter is attached again.
     */
    int pagerPosition = 0;

    /* Callbacks */
    SaveSwatchDialogFragment.SaveListener saveListener = new SaveSwatchDialogFragment.SaveListener() {
        @Override
        public void onSaved(DialogFragment dialog) {
            // The page is looked up by pager position, so its paletteIndex can differ from the
            // position: if palette 1 had no colours and was skipped in onStart, position 1 holds
            // the page with paletteIndex 2.
            PalettePageFragment fragment = (PalettePageFragment) pagerAdapter.getItem(palettePager.getCurrentItem());
            ArrayList<ColorMatch> saveColors = collectColors(fragment);

            // Every colour gets the same customer, room and note text from the dialog and is
            // inserted as its own swatch, with one analytics event each; a page of four colours
            // plus the base colour gives five inserts.
            for (ColorMatch color : saveColors) {
                SaveSwatchDialogFragment d = (SaveSwatchDialogFragment) dialog;
                color.customerName = d.customerField.getText().toString();
                color.roomName = d.roomField.getText().toString();
                color.userNote = d.noteField.getText().toString();
                InteriorDatabase.getInstance(context).insertSwatch(color);
                AnalyticsLogger.logSaveSwatch(context, firebaseAnalytics, color);
            }

            // One confirmation is shown after all inserts, not one per colour.
            Snackbar.make(rootView, context.getString(R.string.save_completed), Snackbar.LENGTH_LONG).show();
        }

        @Override
        public void onSaveCancelled(DialogFragment dialog) {
            // no-op
        }
    };

    /**
     * Builds the list used by both save and share: the base colour first, then the page's colours.
     * For palette index 0 the base colour is left out, so a page with four colours gives four
     * entries at index 0 and five at any other index.
     */
    private ArrayList<ColorMatch> collectColors(PalettePageFragment fragment) {
        ArrayList<ColorMatch> saveColors = new ArrayList<>();

        if (fragment.paletteIndex != 0) {
            saveColors.add(baseColor);
        }

        saveColors.addAll(fragment.colors);
        return saveColors;
    }

    private void initViews() {
        baseSwatch = rootView.findViewById(R.id.base_swatch);
        colorNameLabel = rootView.findViewById(R.id.color_name_label);
        colorIdLabel = rootView.findViewById(R.id.color_id_label);
        colorBrandLabel = rootView.findViewById(R.id.color_brand_label);
        colorCollectionLabel = rootView.findViewById(R.id.color_collection_label);
        logoView = rootView.findViewById(R.id.nix_logo_view);
        palettePager = rootView.findViewById(R.id.palette_pager);

        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        pagerAdapter = new SwatchPagerAdapter(getChildFragmentManager());

        // The tab strip sits inside the pager in the layout, so it is looked up through
        // palettePager rather than rootView.
        PagerTabStrip titleStrip = palettePager.findViewById(R.id.palette_pager_title);
        titleStrip.setDrawFullUnderline(false);

        titleStrip.setTextColor(Color.BLACK);
        titleStrip.setTabIndicatorColor(ContextCompat.getColor(context, R.color.colorAccent));

        // Bolden the visible tab text headers
        for (int i = 0; i < titleStrip.getChildCount(); i++) {
            // Only TextView children are restyled; passing the current typeface with BOLD keeps
            // its family and adds weight.
            View v = titleStrip.getChildAt(i);
            if (v instanceof TextView) {
                TextView textViewToBold = (TextView) v;
                textViewToBold.setTypeface(textViewToBold.getTypeface(), Typeface.BOLD);
            }
        }
    }

    /**
     * Maps palette index 0 to 7 to a title, help text and diagram, in the same order as
     * PalettePageFragment.selectPalette. Indexes 3 and 6 share the complementary image, and 4 and
     * 7 share the split-complementary one. Any other index leaves the layout's default content.
     */
    private void showHelpDialog(int paletteIndex) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final View alertView = View.inflate(context, R.layout.dialog_palette_help, null);
        builder.setView(alertView);

        TextView titleView = alertView.findViewById(R.id.palette_help_title);
        TextView helpView = alertView.findViewById(R.id.palette_help_text);
        ImageView imageView = alertView.findViewById(R.id.palette_help_image);

        switch (paletteIndex) {
            case 0:
                titleView.setText(context.getString(R.string.palette_ppg_monochromatic));
                helpView.setText(context.getString(R.string.palette_ppg_monochromatic_help));
                imageView.setImageDrawable(ContextCompat
                        .getDrawable(context, R.drawable.palette_monochromatic));
                break;
            case 1:
                titleView.setText(context.getString(R.string.palette_ppg_dramatic));
                helpView.setText(context.getString(R.string.palette_ppg_dramatic_help));
                imageView.setImageDrawable(ContextCompat
                        .getDrawable(context, R.drawable.palette_dramatic));
                break;
            case 2:
                titleView.setText(context.getString(R.string.palette_ppg_harmony));
                helpView.setText(context.getString(R.string.palette_ppg_harmony_help));
                imageView.setImageDrawable(ContextCompat
                        .getDrawable(context, R.drawable.palette_analogous));
                break;
            case 3:
                titleView.setText(context.getString(R.string.palette_ppg_neutral_complement));
                helpView.setText(context.getString(R.string.palette_ppg_neutral_complement_help));
                imageView.setImageDrawable(ContextCompat
                        .getDrawable(context, R.drawable.palette_complementary));
                break;
            case 4:
                titleView.setText(context.getString(R.string.palette_ppg_neutral_split));
                helpView.setText(context.getString(R.string.palette_ppg_neutral_split_help));
                imageView.setImageDrawable(ContextCompat
                        .getDrawable(context, R.drawable.palette_split_complementary));
                break;
            case 5:
                titleView.setText(context.getString(R.string.palette_ppg_triadic));
                helpView.setText(context.getString(R.string.palette_ppg_triadic_help));
                imageView.setImageDrawable(ContextCompat
                        .getDrawable(context, R.drawable.palette_triadic));
                break;
            case 6:
                titleView.setText(context.getString(R.string.palette_ppg_complementary));
                helpView.setText(context.getString(R.string.palette_ppg_complementary_help));
                imageView.setImageDrawable(ContextCompat
                        .getDrawable(context, R.drawable.palette_complementary));
                break;
            case 7:
                titleView.setText(context.getString(R.string.palette_ppg_split_complementary));
                helpView.setText(context.getString(R.string.palette_ppg_split_complementary_help));
                imageView.setImageDrawable(ContextCompat
                        .getDrawable(context, R.drawable.palette_split_complementary));
                break;
        }

        builder.create().show();
    }

    /**
     * Builds a ShowcaseView that points at the pager's tab strip, unless one is already showing.
     * It returns early, leaving the pending flag set, when the fragment has no activity or is not
     * added. Otherwise it clears the flag after the attempt, including when building throws and is
     * only logged.
     */
    private void showTutorial() {
        if (showcaseView == null || !showcaseView.isShowing()) {
            if (activity == null || !isAdded()) {
                return;
            }

            // Configure and show tutorial for the palette pager.
            try {
                ShowcaseView.Builder builder = new ShowcaseView.Builder(activity);
                builder.setTarget(new ViewTarget(R.id.palette_pager_title, activity));
                builder.setContentTitle(getString(R.string.tutorial_palette_title));
                builder.setContentText(getString(R.string.tutorial_palette_message));
                builder.setStyle(R.style.CustomShowcaseTheme);
                showcaseView = builder.build();
            } catch (Exception e) {
                Log.e("PaletteBrowserFragment", "Error initializing ShowcaseViewForPalettes()");
            }
        }
        AppPreferences.setPaletteTutorial(context, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is kept here because onResume attaches the adapter again, and
        // ViewPager.setAdapter resets the pager to its first page.
        pagerPosition = palettePager.getCurrentItem();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host activity to be an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(context.getString(R.string.title_color_schemes));
        }

        setHasOptionsMenu(true);
        palettePager.setAdapter(pagerAdapter);
        // The position is restored only after setAdapter, since setting it earlier would be lost
        // when the adapter is attached.
        palettePager.setCurrentItem(pagerPosition);

        if (AppPreferences.isPaletteTutorialPending(context)) {
            showTutorial();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs only while the adapter is empty, so returning to the screen does not add duplicate
        // pages. Each index 0 to 7 gets a page keyed by the base colour's colorNumber, which reads
        // its colours from the database. A page is added only if it has colours, so the pager
        // holds at most eight pages.
        if (pagerAdapter.getCount() == 0) {
            for (int i = 0; i < 8; i++) {
                PalettePageFragment fragment = new PalettePageFragment();

                // Seed the fragment with data
                fragment.configure(context, colors, baseColor.colorNumber, i);
                fragment.loadColors();
                fragment.selectPalette(context, i);

                if (!fragment.colors.isEmpty()) {
                    pagerAdapter.addFragment(fragment);
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Converts the base colour's Lab reference to sRGB bytes by way of XYZ, passing white
        // point 4 to both steps so the two conversions use the same reference.
        short[] rgb = ColorMath.xyzToSrgbBytes(ColorMath.labToXyz(baseColor.referenceLab,
                Illuminants.getWhitePoint(4)),
                Illuminants.getWhitePoint(4));

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
        baseSwatch.setBackground(drawable);

        // Get contrast text color for base swatch color
        int rgbColor = Color.rgb(rgb[0], rgb[1], rgb[2]);
        // Text colour is picked against the swatch colour so the labels and logo tint stay
        // readable on it.
        int textColor = NixUiUtils.contrastTextColor(rgbColor);

        // Set labels
        colorNameLabel.setText(baseColor.colorName);
        colorIdLabel.setText(baseColor.colorNumber);
        colorBrandLabel.setText(baseColor.brandName);
        colorCollectionLabel.setText(baseColor.collectionName);

        // Set label text color and visibility
        colorNameLabel.setTextColor(textColor);
        colorIdLabel.setTextColor(textColor);
        colorBrandLabel.setTextColor(textColor);
        colorCollectionLabel.setTextColor(textColor);

        logoView.setColorFilter(textColor);
        // Only the name, the id and the logo are made visible here; the brand and collection
        // labels keep the visibility set in the layout.
        colorNameLabel.setVisibility(View.VISIBLE);
        colorIdLabel.setVisibility(View.VISIBLE);
        logoView.setVisibility(View.VISIBLE);
    }

    /**
     * Must be called before onStart and onViewCreated, which both dereference baseColor.
     */
    public void setPaletteData(ArrayList<ColorMatch> colors, ColorMatch baseColor) {
        this.colors = colors;
        this.baseColor = baseColor;
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);

        context = c;

        // Cache parent activity reference
        try {
            activity = getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must extent FragmentActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recreated by the framework: take back the colour setPaletteData gave
        if (savedInstanceState != null) {
            // Uses the same key as onSaveInstanceState.
            baseColor = (ColorMatch) savedInstanceState.getSerializable("baseColor");
        }

        // Menu item overrides
        setMenuVisibility(true);

        // Get Firebase Analytics interface
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key that onCreate reads back; ColorMatch has to be Serializable for this
        // put and the cast there.
        outState.putSerializable("baseColor", baseColor);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.fragment_palette_browser_action_items, menu);

        // Set save item show-as-action and click listener
        MenuItem saveItem = menu.findItem(R.id.action_save);
        saveItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        saveItem.setVisible(showMenuItems);

        // Save opens SaveSwatchDialogFragment on the activity's fragment manager with saveListener
        // attached; the database writes happen in onSaved, not here.
        saveItem.setOnMenuItemClickListener(item -> {
            SaveSwatchDialogFragment dialog = new SaveSwatchDialogFragment();
            dialog.setListener(saveListener);
            dialog.show(activity.getSupportFragmentManager(), "save_dialog");
            return true;
        });

        // Set share item show-as-action and click listener
        MenuItem shareItem = menu.findItem(R.id.action_share);
        shareItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        shareItem.setVisible(showMenuItems);

        // Share sends the same list that save would write.
        shareItem.setOnMenuItemClickListener(item -> {
            PalettePageFragment fragment = (PalettePageFragment) pagerAdapter.getItem(palettePager.getCurrentItem());
            ArrayList<ColorMatch> shareColors = collectColors(fragment);
            NixUiUtils.shareSwatches(context, shareColors);
            return true;
        });

        // Set help item show-as-action and click listener
        MenuItem helpItem = menu.findItem(R.id.action_help);
        // Help is always shown in the bar, and it explains the current page's paletteIndex, not
        // the pager position.
        helpItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        helpItem.setOnMenuItemClickListener(item -> {
                PalettePageFragment fragment = (PalettePageFragment) pagerAdapter.getItem(palettePager.getCurrentItem());
                showHelpDialog(fragment.paletteIndex);
                return true;
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and initViews runs only on the first call; later calls return the
        // same rootView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_palette_browser, container, false);
            initViews();
        }

        return rootView;
    }
}
