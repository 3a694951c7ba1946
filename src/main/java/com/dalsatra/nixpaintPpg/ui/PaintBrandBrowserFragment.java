/*
 * Lists paint brand names from the shared database instance and reports a tapped brand, together
 * with browseMode, to the host activity. If the database is still importing when the fragment
 * resumes, a progress dialog that cannot be cancelled is shown instead. The import listener set in
 * onResume dismisses that dialog and fills the list when the import ends. onDestroy replaces the
 * listener with null.
 */
package com.dalsatra.nixpaintPpg.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalsatra.nixpaintPpg.R;
import com.dalsatra.nixpaintPpg.adapter.BrandAdapter;
import com.dalsatra.nixpaintPpg.provider.InteriorDatabase;
import com.dalsatra.nixpaintPpg.util.NixUiUtils;

import java.util.ArrayList;

public class PaintBrandBrowserFragment extends Fragment {
    private static String screenName = null;

    Context context;
    private FragmentActivity activity;
    View rootView;
    BrandAdapter adapter;
    InteriorDatabase database;
    ListView brandList;
    ProgressDialog progressDialog;

    private FirebaseAnalytics analytics;

    private void bindViews() {
        brandList = rootView.findViewById(R.id.brand_list);
    }

    public interface PaintBrandBrowserListener {
        void onBrandSelected(String brand, NixUiUtils.ScanMode browseMode);
    }

    /**
     * Set by the host before showing the fragment and passed back unchanged with the chosen brand.
     */
    public NixUiUtils.ScanMode browseMode = NixUiUtils.ScanMode.browsingLibrary;

    PaintBrandBrowserListener listener;

    /**
     * Brand names are read fresh on each call. The call can happen on every resume and again after
     * an import.
     */
    private void showBrands() {
        final ArrayList<String> brands = database.getBrandNames();
        // The disclaimer footer is added only once, so repeated calls do not stack footers.
        if (brandList.getFooterViewsCount() == 0) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            TextView disclaimerView = (TextView) layoutInflater.inflate(R.layout.short_disclaimer_textview, null);
            brandList.addFooterView(disclaimerView, null, false);
        }

        adapter = new BrandAdapter(context.getApplicationContext(), R.layout.paint_brand_cell, brands);
        if (adapter != null) {
            brandList.setAdapter(adapter);
        }

        // The click listener captures the brands list from this call, so positions match the rows
        // of this adapter.
        brandList.setOnItemClickListener((parent, view, position, id) -> {
            // Positions at or past the brand count belong to the footer. Example: with 3 brands
            // the footer sits at position 3 and is ignored.
            if (position >= brands.size()) {
                return;
            }

            // Pass the brand name back to the activity
            listener.onBrandSelected(brands.get(position), browseMode);
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(getString(R.string.title_brand_select));

        // Show a waiting popup if the database is currently importing.
        if (database.importing) {
            progressDialog.show();
        } else {
            showBrands();
        }

        // The listener is registered on every resume, after the importing check, so an import that
        // finishes later still dismisses the dialog and refreshes the list.
        database.setImportListener(() -> {
            progressDialog.dismiss();
            showBrands();
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        database.setImportListener(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        analytics.setCurrentScreen(activity, "Paint Brand Browser", screenName);
    }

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
            listener = (PaintBrandBrowserListener) activity;
        } catch (ClassCastException e) {
            // The host must implement PaintBrandBrowserListener; otherwise attaching fails.
            throw new ClassCastException(activity + " must implement PaintBrandBrowserListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenName = context.getClass().getSimpleName();
        analytics = FirebaseAnalytics.getInstance(activity);

        // Created once in onCreate and reused by every resume. Making it not cancelable keeps the
        // user on the waiting dialog until the import listener dismisses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.status_database_updating));
        progressDialog.setCancelable(false);

        // Fetched with the application context, so the database instance does not hold this
        // activity.
        database = InteriorDatabase.getInstance(context.getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused on later calls.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_paint_brand_browser, container, false);
            bindViews();
        }

        return rootView;
    }
}
