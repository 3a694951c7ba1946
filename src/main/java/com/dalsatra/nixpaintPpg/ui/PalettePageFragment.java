/*
 * Lists the colours of one palette for a base colour and reports taps to the host activity. The
 * parent calls configure and then loadColors, which reads the colours from InteriorDatabase by
 * collection name and palette index and sets the display name and key through selectPalette. After
 * recreation by the framework, onCreate reloads the list from the saved name and index. onResume
 * binds the list to a LibraryCellAdapter, and a tap passes the chosen colour to
 * PalettePageListener with its source tagged by the palette key.
 */
package com.dalsatra.nixpaintPpg.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalsatra.nixpaintPpg.R;
import com.dalsatra.nixpaintPpg.adapter.LibraryCellAdapter;
import com.dalsatra.nixpaintPpg.provider.InteriorDatabase;
import com.dalsatra.nixpaintPpg.util.ColorMatch;

import java.util.ArrayList;

public class PalettePageFragment extends Fragment {
    /**
     * Static, so every page shares it; onCreate sets it to the activity's class name, and it is
     * used as the analytics screen class.
     */
    private static String screenName;

    Context context;
    private FragmentActivity activity;
    ListView listView;
    LibraryCellAdapter colorAdapter;
    PalettePageListener listener;

    private String collectionName;
    private String paletteKey;

    private FirebaseAnalytics analytics;

    /**
     * Palette number 0 to 7; the parent uses it to choose help text and to decide whether the base
     * colour is prepended.
     */
    public int paletteIndex;
    public String paletteName = "";
    public ArrayList<ColorMatch> colors = new ArrayList<>();

    public interface PalettePageListener {
        void onColorSelected(ColorMatch color);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is rebuilt on each resume over the current colors list, so a reload by
        // loadColors is shown on the next resume.
        colorAdapter = new LibraryCellAdapter(context, R.layout.library_browser_cell, colors, false);
        listView.setAdapter(colorAdapter);
        listView.setOnItemClickListener((parent, view, position, id) ->  {
            // Return the tapped color
            ColorMatch color = colors.get(position);
            // The source is set on the listed ColorMatch itself, for example "palette_ppg_triadic"
            // for index 5.
            color.source = "palette_" + paletteKey;
            listener.onColorSelected(color);
        });
    }

    /**
     * Replaces colors with the database result; context and collectionName must already be set,
     * either by configure or by the restore in onCreate.
     */
    public void loadColors() {
        InteriorDatabase db = InteriorDatabase.getInstance(context);
        colors = db.getPaletteColors(collectionName, paletteIndex);
        selectPalette(context, paletteIndex);
    }

    /**
     * Maps a palette index to its display name and analytics key; any index outside 0 to 7 sets
     * both to empty strings.
     */
    public void selectPalette(Context context, int paletteIndex) {
        switch(paletteIndex) {
            case 0:
                paletteName = context.getString(R.string.palette_ppg_monochromatic);
                paletteKey = "ppg_monochromatic";
                break;
            case 1:
                paletteName = context.getString(R.string.palette_ppg_dramatic);
                paletteKey = "ppg_dramatic";
                break;
            case 2:
                paletteName = context.getString(R.string.palette_ppg_harmony);
                paletteKey = "ppg_harmony";
                break;
            case 3:
                paletteName = context.getString(R.string.palette_ppg_neutral_complement);
                paletteKey = "ppg_neutral_complement";
                break;
            case 4:
                paletteName = context.getString(R.string.palette_ppg_neutral_split);
                paletteKey = "ppg_neutral_split";
                break;
            case 5:
                paletteName = context.getString(R.string.palette_ppg_triadic);
                paletteKey = "ppg_triadic";
                break;
            case 6:
                paletteName = context.getString(R.string.palette_ppg_complementary);
                paletteKey = "ppg_complementary";
                break;
            case 7:
                paletteName = context.getString(R.string.palette_ppg_split_complementary);
                paletteKey = "ppg_split_complementary";
                break;
            default:
                paletteName = "";
                paletteKey = "";
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // For index 2 the screen is logged as "Palette Page ppg_harmony"; analytics is set in
        // onCreate, which runs before this.
        analytics.setCurrentScreen(activity, "Palette Page " + paletteKey, screenName);
    }

    /**
     * Stores the context, collection name and palette index; it must be called before loadColors.
     */
    public void configure(Context context, ArrayList<ColorMatch> colors, String collectionName,
                          int paletteIndex) {
        this.context = context;
        this.collectionName = collectionName;
        this.paletteIndex = paletteIndex;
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

        // Cache custom interface
        try {
            // The host activity must implement PalettePageListener, and attaching throws
            // otherwise.
            listener = (PalettePageListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement PalettePageListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recreated by the framework: load the palette configure gave
        if (savedInstanceState != null) {
            collectionName = savedInstanceState.getString("collectionName");
            paletteIndex = savedInstanceState.getInt("paletteIndex");
            loadColors();
        }

        // Build analytics string
        screenName = activity.getClass().getSimpleName();

        // Get Firebase Analytics interface
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The collection name and index are enough to rebuild the list through loadColors in
        // onCreate.
        outState.putString("collectionName", collectionName);
        outState.putInt("paletteIndex", paletteIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_palette_page, container, false);

        listView = v.findViewById(R.id.palette_match_list);
        // A zero height and a null divider remove the dividers between cells.
        listView.setDividerHeight(0);
        listView.setDivider(null);

        return v;
    }
}
