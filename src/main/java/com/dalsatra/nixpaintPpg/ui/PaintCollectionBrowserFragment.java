/*
 * Shows a checklist of named collections, lets the user toggle each one or all at once, and passes
 * the list with browseMode to the host when confirmed. The host must call setItems before the view
 * is created, because onViewCreated builds the adapter at once. Each toggle rebuilds the adapter.
 * The confirm button is enabled only while at least one item is on. The NamedFlag objects are
 * changed in place, and items is the caller's own list.
 */
package com.dalsatra.nixpaintPpg.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalsatra.nixpaintPpg.R;
import com.dalsatra.nixpaintPpg.adapter.CollectionAdapter;
import com.dalsatra.nixpaintPpg.util.NamedFlag;
import com.dalsatra.nixpaintPpg.util.NixUiUtils;

import java.util.ArrayList;

public class PaintCollectionBrowserFragment extends Fragment {
    private static String screenName = null;

    Context context;
    private FragmentActivity activity;
    View rootView;
    ArrayList<NamedFlag> items;
    CollectionAdapter adapter;
    ListView collectionList;
    Button confirmButton;

    private FirebaseAnalytics analytics;

    public interface PaintCollectionBrowserListener {
        void onCollectionConfirmed(ArrayList<NamedFlag> collections, NixUiUtils.ScanMode browseMode);
    }

    /**
     * Set by the host before showing the fragment and returned unchanged on confirm.
     */
    public NixUiUtils.ScanMode browseMode = NixUiUtils.ScanMode.browsingLibrary;

    PaintCollectionBrowserListener listener;

    private void bindViews() {
        collectionList = rootView.findViewById(R.id.collection_list);
        collectionList.setDividerHeight(0);
        collectionList.setDivider(null);

        confirmButton = rootView.findViewById(R.id.confirm_button);
        // Starts disabled; refreshAdapter enables it once any item is on.
        confirmButton.setEnabled(false);
    }

    /**
     * Builds a new adapter on every change. The scan below stops at the first enabled item, and an
     * empty list leaves the button disabled.
     */
    private void refreshAdapter() {
        adapter = new CollectionAdapter(context, R.layout.paint_collection_cell, items);
        if (adapter != null) {
            collectionList.setAdapter(adapter);
        }
        boolean anySelected = false;
        for (NamedFlag item : items) {
            if (item.enabled) {
                anySelected = true;
                break;
            }
        }
        confirmButton.setEnabled(anySelected);
    }

    /**
     * Stores the caller's list itself and does not refresh, so it must be called before the view
     * is created.
     */
    public void setItems(ArrayList<NamedFlag> items) {
        this.items = items;
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(getString(R.string.title_collection_select));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshAdapter();

        collectionList.setOnItemClickListener((parent, view1, position, id) -> {
            NamedFlag flag = items.get(position);
            // Flips the tapped item, writes it back to the same position, then refreshes both the
            // list and the button state.
            flag.setEnabled(!flag.enabled); // toggle
            items.set(position, flag);
            refreshAdapter();
        });

        // Confirm hands over the live list, including each item's current enabled state.
        confirmButton.setOnClickListener((View v) -> listener.onCollectionConfirmed(items, browseMode));

        analytics.setCurrentScreen(activity, "Paint Collection Browser", screenName);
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
            listener = (PaintCollectionBrowserListener) activity;
        } catch (ClassCastException e) {
            // The host must implement PaintCollectionBrowserListener; otherwise attaching fails.
            throw new ClassCastException(activity + " must implement PaintCollectionBrowserListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenName = context.getClass().getSimpleName();
        analytics = FirebaseAnalytics.getInstance(activity);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_collection_browser_action_items, menu);

        MenuItem selectAllItem = menu.findItem(R.id.action_select_all);
        selectAllItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        selectAllItem.setOnMenuItemClickListener(menuItem -> {
            // Counts the enabled items to choose whether to select all or clear all.
            int numSelected = 0;
            for (NamedFlag flag : items) {
                if (flag.enabled) {
                    numSelected++;
                }
            }

            // If every item is already on, all are turned off; otherwise all are turned on.
            // Example: 3 of 5 enabled turns all 5 on, and 5 of 5 turns all off. An empty list
            // gives false, and the loop below then has nothing to do.
            boolean newState = (numSelected != items.size());
            for (NamedFlag flag : items) {
                int position = items.indexOf(flag);
                flag.setEnabled(newState);
                items.set(position, flag);
            }

            refreshAdapter();

            // Returning true marks the menu click as handled here.
            return true;
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused on later calls.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_paint_collection_browser, container, false);
            bindViews();
        }

        return rootView;
    }
}
