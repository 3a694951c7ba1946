/*
 * Shows one selected paint color next to the closest colors from a second set, graded by color
 * difference, and reports a tapped match to the host activity. The host must call setMatchData
 * before the view is created, because onViewCreated reads selectedColor to paint the swatch and
 * fill the labels. Each onResume recomputes delta E for every candidate against the selected
 * color's reference Lab value, sorts the candidates and shows at most 25 of them. The title above
 * the list grades matches by delta E: under 2, under 5, or worse. This grading is applied on each
 * refresh and again as the list scrolls. The view tree is inflated once and kept in rootView.
 */
package com.dalsatra.nixpaintPpg.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvetra.dalsatra_lib.ColorMath;
import com.zenvetra.dalsatra_lib.Illuminants;
import com.dalsatra.nixpaintPpg.R;
import com.dalsatra.nixpaintPpg.adapter.LibraryCellAdapter;
import com.dalsatra.nixpaintPpg.util.AnalyticsLogger;
import com.dalsatra.nixpaintPpg.util.AppPreferences;
import com.dalsatra.nixpaintPpg.util.ColorMatch;
import com.dalsatra.nixpaintPpg.util.NixUiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;

public class CrossReferenceBrandFragment extends Fragment {
    /**
     * Static, so it is shared by every instance; onCreate sets it to the simple class name of the
     * host context and it is sent to analytics as the screen class.
     */
    private static String screenName = null;

    Context context;
    private FirebaseAnalytics analytics;
    private FragmentActivity activity;
    View rootView;
    ListView matchList;
    LibraryCellAdapter adapter;
    ArrayList<ColorMatch> matches;
    ColorMatch selectedColor;
    TextView colorNameLabel;
    TextView colorIdLabel;
    TextView brandLabel;
    TextView collectionLabel;
    TextView matchTitle;

    RelativeLayout matchListContainer;
    RelativeLayout infoContainer;
    View headerView;
    View baseSwatch;
    ImageView nixLogoView;

    /**
     * The host activity, cast in onAttach; it receives the base color and the tapped match.
     */
    CrossReferenceBrandListener listener;

    public interface CrossReferenceBrandListener {
        void onCrossReferenceSelected(ColorMatch base, ColorMatch match);
    }

    /**
     * Runs only when onCreateView first inflates rootView, so the scroll listener is installed
     * once per kept view tree.
     */
    private void bindViews() {
        baseSwatch = rootView.findViewById(R.id.base_swatch);
        matchTitle = rootView.findViewById(R.id.match_title);
        colorNameLabel = rootView.findViewById(R.id.color_name_label);
        colorIdLabel = rootView.findViewById(R.id.color_id_label);
        brandLabel = rootView.findViewById(R.id.color_brand_label);
        collectionLabel = rootView.findViewById(R.id.color_collection_label);
        matchListContainer = rootView.findViewById(R.id.scan_match_list_container);
        infoContainer = rootView.findViewById(R.id.info_container);
        matchList = rootView.findViewById(R.id.scan_match_list);
        nixLogoView = rootView.findViewById(R.id.nix_logo_view);
        matchList.setDivider(null);
        matchList.setDividerHeight(0);
        matchList.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Starts at 0, so the title is not rewritten until the top row first changes; until
            // then the title set by refreshMatches stands.
            private int previousFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Update the title to reflect the quality of the topmost visible match.
                final int headerCount = matchList.getHeaderViewsCount();
                if (firstVisibleItem != previousFirstVisibleItem) {
                    // firstVisibleItem counts header rows, so the header count is subtracted to
                    // index matches, and the result is clamped to 0 while the header is on top.
                    // Example: with one header and firstVisibleItem 3 this reads matches[2]. The
                    // shown rows are the first 25 of matches, so the indexes line up.
                    final int index = Math.max(firstVisibleItem - headerCount, 0);
                    final double deltaE = matches.get(index).deltaE;
                    // A header only exists when the best match is between 2 and 5, so while it is
                    // visible the title stays on great matches. Otherwise the top row grades the
                    // list: a delta E of 1.4 gives great, 3.7 gives good and 6.0 gives poor.
                    if (headerCount > 0 && firstVisibleItem == 0) {
                        matchTitle.setText(context.getString(R.string.title_great_matches));
                    } else if (deltaE < 2.0) {
                        matchTitle.setText(context.getString(R.string.title_great_matches));
                    } else if (deltaE < 5.0) {
                        matchTitle.setText(context.getString(R.string.title_good_matches));
                    } else {
                        matchTitle.setText(context.getString(R.string.title_poor_matches));
                    }
                }
                // Recorded on every call, so the title is touched only when the top row actually
                // changes.
                previousFirstVisibleItem = firstVisibleItem;
            }
        });
    }

    /**
     * Must run before the view is created and before onResume. The list is replaced by
     * dedupeMatches with a new one, so later sorting does not reorder the caller's list. The
     * ColorMatch objects are shared, however, and get their deltaE overwritten.
     */
    public void setMatchData(ColorMatch selected, ArrayList<ColorMatch> matchData) {
        selectedColor = selected;
        matches = matchData;
        dedupeMatches();
    }

    private void dedupeMatches() {
        // Drops entries that ColorMatch's equals and hashCode treat as equal, keeping the first
        // occurrence and the original order.
        LinkedHashSet<ColorMatch> uniqueMatches = new LinkedHashSet<>(matches);
        matches = new ArrayList<>(uniqueMatches);
    }

    /**
     * The header is added as not selectable, so tapping it fires no item click. It is kept in
     * headerView so refreshMatches can remove it later. Its hint text embeds the great-matches
     * title.
     */
    private void addWarningHeader() {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        headerView = layoutInflater.inflate(R.layout.match_list_header, null);
        TextView hintTextView = headerView.findViewById(R.id.info_hint);
        hintTextView.setText(context.getString(R.string.good_match_warning, context.getString(R.string.title_great_matches)));
        matchList.addHeaderView(headerView, null, false);
    }

    /**
     * Recomputes, sorts and shows the matches for the selected color.
     */
    private void refreshMatches() {
        // Removes the header left by an earlier resume, so repeated refreshes never stack
        // warnings.
        if (matchList.getHeaderViewsCount() > 0) {
            matchList.removeHeaderView(headerView);
        }

        for (ColorMatch match : matches) {
            // Distances are recomputed on every refresh before sorting, so the order always
            // reflects the current selectedColor.
            match.computeDeltaE(selectedColor.referenceLab);
        }
        Collections.sort(matches);

        int numFilteredMatches = Math.min(matches.size(), 25);// only show the top 25 matches
        // The sublist is copied into its own list for the adapter. matches keeps its full sorted
        // length, so click and scroll indexes into it stay valid.
        ArrayList<ColorMatch> submatches = new ArrayList<>(matches.subList(0, numFilteredMatches));
        if (!submatches.isEmpty()) {
            adapter = new LibraryCellAdapter(context, R.layout.library_browser_cell, submatches, true);
            if (matchList != null) {
                matchList.setAdapter(adapter);
                matchListContainer.setVisibility(View.VISIBLE);
                infoContainer.setVisibility(View.GONE);
                // Grades by the first entry after sorting. Below 2 gives the great title with no
                // header. From 2 up to 5 also gives the great title, but adds the warning header
                // above the rows. From 5 up gives the poor title. Example: a best delta E of 3.1
                // adds the header.
                double delta = matches.get(0).deltaE;
                if (delta < 2.0) {
                    matchTitle.setText(context.getString(R.string.title_great_matches));
                } else if (delta < 5.0) {
                    matchTitle.setText(context.getString(R.string.title_great_matches));
                    addWarningHeader();
                } else {
                    matchTitle.setText(context.getString(R.string.title_poor_matches));
                }
            }
        } else {
            // With no candidates, the list area is hidden and the info panel is shown instead.
            matchListContainer.setVisibility(View.GONE);
            infoContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(context.getString(R.string.title_color_select));
        }

        refreshMatches();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Converts the reference Lab value to XYZ and then to sRGB channel values, using the same
        // white point for both steps, so the swatch shows the selected color on screen.
        short[] rgb = ColorMath.xyzToSrgbBytes(ColorMath.labToXyz(selectedColor.referenceLab, Illuminants.getWhitePoint(4)), Illuminants.getWhitePoint(4));

        GradientDrawable swatch = new GradientDrawable();
        swatch.setColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
        baseSwatch.setBackground(swatch);
        // One text color, chosen for contrast with the swatch, is applied to all four labels and
        // to the logo tint so they stay readable on any swatch.
        int tintColor = NixUiUtils.contrastTextColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
        colorNameLabel.setText(selectedColor.colorName);
        colorIdLabel.setText(selectedColor.colorNumber);
        brandLabel.setText(selectedColor.brandName);
        collectionLabel.setText(selectedColor.collectionName);
        colorNameLabel.setTextColor(tintColor);
        colorIdLabel.setTextColor(tintColor);
        brandLabel.setTextColor(tintColor);
        collectionLabel.setTextColor(tintColor);
        nixLogoView.setColorFilter(tintColor);

        colorNameLabel.setVisibility(View.VISIBLE);
        colorIdLabel.setVisibility(View.VISIBLE);
        nixLogoView.setVisibility(View.VISIBLE);

        matchList.setOnItemClickListener((parent, view1, position, id) -> {
            // The click position includes header rows, so the header count is subtracted. The
            // header is not selectable, so the index never goes below 0.
            ColorMatch item = matches.get(position - matchList.getHeaderViewsCount());
            // The source is tagged before the match goes to the listener and to the analytics log,
            // so both see it.
            item.source = "cross_reference";
            listener.onCrossReferenceSelected(selectedColor, item);
            AnalyticsLogger.logSelection(context, analytics, selectedColor, item);
        });

        matchList.setOnItemLongClickListener((parent, view1, position, id) -> {
            // Only in debug mode does a long press show the match's delta E to one decimal and
            // consume the event. Otherwise it returns false, so the long click is not handled
            // here.
            if (AppPreferences.isDebugMode(context)) {
                ColorMatch item = matches.get(position - matchList.getHeaderViewsCount());
                String message = String.format(Locale.CANADA, "Delta E: %.1f", item.deltaE);
                Snackbar sb = Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT);
                sb.show();
                return true;
            } else {
                return false;
            }
        });

        analytics.setCurrentScreen(activity, "Cross Reference Brand", screenName);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Runs before onCreate, which depends on context and activity being set here.
        this.context = context;
        try {
            activity = getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must extend FragmentActivity");
        }

        try {
            // The host must implement CrossReferenceBrandListener; otherwise attaching fails with
            // a message naming the activity.
            listener = (CrossReferenceBrandListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement CrossReferenceBrandFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenName = context.getClass().getSimpleName();
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only the first time. Later calls return the same rootView, which
        // keeps bound views and listeners across view recreation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_cross_reference_brand, container, false);
            bindViews();
        }

        return rootView;
    }
}
