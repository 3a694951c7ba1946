/*
 * Lists every library color, lets the user narrow the list with a search box in the action bar,
 * and hands a tapped color to the host activity. The host supplies the full list through setItems.
 * filteredItems is what is shown, and it is the same list as allItems until a query runs. Each
 * query rebuilds filteredItems by a case-insensitive substring match on color number or name,
 * sorts it with DeltaEComparator and installs a fresh adapter. While scrolling, scrollPosition
 * tracks where the top row sits in allItems, and clearing the query jumps back there.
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
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import androidx.core.view.MenuItemCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalsatra.nixpaintPpg.R;
import com.dalsatra.nixpaintPpg.adapter.LibraryCellAdapter;
import com.dalsatra.nixpaintPpg.util.ColorMatch;

import java.util.ArrayList;
import java.util.Collections;

public class LibraryBrowserFragment extends Fragment {
    private static String screenName = null;

    Context context;
    private FragmentActivity activity;
    View rootView;
    ArrayList<ColorMatch> filteredItems;
    ArrayList<ColorMatch> allItems;
    LibraryCellAdapter adapter;
    ListView libraryList;
    /**
     * This is an index into allItems, not into filteredItems, so it stays meaningful when the
     * filter changes.
     */
    private int scrollPosition = 0;

    private FirebaseAnalytics analytics;

    public interface LibraryBrowserListener {
        void onLibraryItemSelected(ColorMatch item);

    }

    LibraryBrowserListener listener;

    /**
     * Both sides are lowercased. An empty query matches every color, since every string contains
     * the empty string. Example: the query "12" keeps a color numbered "1204" whatever its name.
     */
    private void filter(String filterWord) {
        filteredItems = new ArrayList<>();
        for (ColorMatch libraryColor : allItems) {
            if (libraryColor.colorNumber.toLowerCase().contains(filterWord.toLowerCase()) || libraryColor.colorName.toLowerCase().contains(filterWord.toLowerCase())) {
                filteredItems.add(libraryColor);
            }
        }

        showItems();
    }

    private void bindViews() {
        libraryList = rootView.findViewById(R.id.library_list);
        libraryList.setDividerHeight(0);
        libraryList.setDivider(null);
    }

    private void showItems() {
        // After setItems, filteredItems and allItems are the same list, so this sort also reorders
        // allItems in place.
        Collections.sort(filteredItems, new ColorMatch.DeltaEComparator());
        adapter = new LibraryCellAdapter(context, R.layout.library_browser_cell, filteredItems, false);
        if (adapter != null) {
            libraryList.setAdapter(adapter);
        }
        if (filteredItems.size() > 0) {
            ColorMatch e = filteredItems.get(libraryList.getFirstVisiblePosition());
            allItems.indexOf(e);
        } else {
            // When nothing matches, the remembered position is reset to the first color.
            scrollPosition = 0;
        }
    }

    /**
     * Both fields point at the caller's list. The list is shown at once only if the fragment is
     * attached; otherwise onResume shows it.
     */
    public void setItems(ArrayList<ColorMatch> items) {
        allItems = items;
        filteredItems = items;

        if (isAdded()) {
            showItems();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(getString(R.string.title_color_select));

        // Skips showing anything until setItems has supplied a list.
        if (allItems != null) {
            showItems();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //item click listener
        libraryList.setOnItemClickListener((parent, view1, position, id) -> {
            // The list has no header rows, so the click position indexes filteredItems directly.
            ColorMatch item = filteredItems.get(position);
            item.source = "manual_search";
            listener.onLibraryItemSelected(item);
        });

        libraryList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Track the absolute index of the top visible item so it can be restored when the search is cleared.

                if (filteredItems.size() == 0) {
                    scrollPosition = 0;
                } else {
                    // Finds the top row in allItems with indexOf, which compares with equals and
                    // scans linearly on every scroll callback.
                    if (scrollPosition != allItems.indexOf(filteredItems.get(firstVisibleItem))) {
                        scrollPosition = allItems.indexOf(filteredItems.get(firstVisibleItem));
                    }
                }
            }
        });

        analytics.setCurrentScreen(activity, "Library Browser", screenName);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        try {
            activity = getActivity();
        } catch (ClassCastException e) {
            // The host must implement LibraryBrowserListener; otherwise attaching fails.
            throw new ClassCastException("Activity must extent FragmentActivity");
        }

        try {
            listener = (LibraryBrowserListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement LibraryBrowserListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Depends on onAttach having set context and activity.
        screenName = context.getClass().getSimpleName();
        analytics = FirebaseAnalytics.getInstance(activity);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_search, menu);
        final MenuItem searchItem = menu.findItem(R.id.search);
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        // The SearchView is built on the action bar's themed context, so it takes the bar's
        // styling. It collapses back into the search icon.
        Context themedContext = actionBar.getThemedContext();
        SearchView searchView = new SearchView(themedContext);
        searchView.setQueryHint(getString(R.string.ui_search_color));
        MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(searchItem, searchView);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Filters on every keystroke. Once the query is emptied, the full list is shown
                // again and scrolled to the last remembered row. Returning false leaves default
                // handling in place.
                filter(query);
                if (query.isEmpty()) {
                    libraryList.setSelection(scrollPosition);
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused on later calls.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_library_browser, container, false);
            bindViews();
        }

        return rootView;
    }
}
