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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalsatra.nixpaintPpg.R;
import com.dalsatra.nixpaintPpg.adapter.LibraryCellAdapter;
import com.dalsatra.nixpaintPpg.adapter.SavedEntryAdapter;
import com.dalsatra.nixpaintPpg.provider.InteriorDatabase;
import com.dalsatra.nixpaintPpg.util.AnalyticsLogger;
import com.dalsatra.nixpaintPpg.util.ColorMatch;
import com.dalsatra.nixpaintPpg.util.NixUiUtils;

import java.util.ArrayList;

/**
 * Three-level browser of saved swatches: customers while customer is empty, that customer's rooms
 * while room is empty, otherwise the swatches of one room. The level depends only on which string
 * is empty, so both start as "" rather than null.
 */
public class SavedSwatchBrowserFragment extends Fragment {

    InteriorDatabase swatchStore;
    ArrayList<String> names;
    ArrayList<ColorMatch> swatches;
    String customer = "";
    String room = "";

    ListView listView;
    RelativeLayout emptyContainer;
    TextView hintView;
    Button visualizerButton;

    /**
     * Static, so it holds the host class name of whichever instance ran onCreate last. It is set
     * in onCreate and read in onViewCreated.
     */
    private static String activityName;  // for analytics screen naming
    private FirebaseAnalytics analytics;

    SwatchBrowserListener listener;
    private FragmentActivity activity;

    View rootView;
    Context context;

    public SavedSwatchBrowserFragment() {
    }

    /**
     * Interface for communicating events back to the parent activity.
     */
    public interface SwatchBrowserListener {
        void onCustomerSelected(String customer);
        void onRoomSelected(String customer, String room);
        void onSwatchSelected(ColorMatch swatch);
        void onVisualize(String s);
        void onListEmpty();
    }

    /**
     * Needs context and rootView, so it runs from onCreateView after onAttach has stored the
     * context. The hint is the no-saved string filled in with the scan-colour title.
     */
    private void initViews() {
        listView = rootView.findViewById(R.id.swatch_browser_list);
        emptyContainer = rootView.findViewById(R.id.info_container);
        hintView = rootView.findViewById(R.id.info_hint);

        visualizerButton = rootView.findViewById(R.id.button_visualizer);

        hintView.setText(context.getString(R.string.hint_no_saved, context.getString(R.string.title_scan_color)));

        swatchStore = InteriorDatabase.getInstance(context);
    }

    /**
     * Create a new instance of SavedSwatchBrowserFragment, passing the instance number as an argument.
     */
    public static SavedSwatchBrowserFragment newInstance(int instance) {

        // This class never reads the value back.
        Bundle args = new Bundle();
        args.putInt("argsInstance", instance);

        SavedSwatchBrowserFragment f = new SavedSwatchBrowserFragment();
        f.setArguments(args);

        return f;
    }

    // Update the visualize button action
    // If true, then create or update the visualize button with action.
    // If false, remove the visualize button and alter list layout.
    private void updateVisualizerButton(Boolean show) {

        // Showing only installs the click listener. The visibility and the layout rule that the
        // hide branch sets are left as they are.
        if (show) {
            // Built from the swatches loaded by the room-level refresh. The click handler captures
            // this list, so the URL lists colour numbers in list order as of this call.
            ArrayList vizSwatches = new ArrayList<>();

            for (ColorMatch c : swatches) {
                vizSwatches.add(c.colorNumber);
            }

            visualizerButton.setOnClickListener(v -> {
                listener.onVisualize(NixUiUtils.buildVisualizerUrl(context, vizSwatches));
                AnalyticsLogger.logVisualize(context, analytics, vizSwatches);
            });

        } else {
            // detach the visualize button completely
            visualizerButton.setVisibility(View.GONE);
            // align the list to the bottom of the parent
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)listView.getLayoutParams();
            // Pins the list's bottom edge to the parent's bottom so the list takes the space the
            // hidden button leaves.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            listView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Fill the list based on the current customer/room content.
     */
    private void refreshList() {

        String navTitle = "";
        InteriorDatabase db = InteriorDatabase.getInstance(context);

        // The level is chosen by customer first and then room. All three branches use the same
        // rule: an empty result hides the list and shows the hint container.
        if (customer.isEmpty()) {
            // No customer (must be root). Show customers.

            updateVisualizerButton(false);

            // fill names with customer names
            names = db.getCustomerNames();

            SavedEntryAdapter adapter = new SavedEntryAdapter(context, R.layout.swatch_browser_row, names);
            listView.setAdapter(adapter);

            navTitle = context.getString(R.string.title_select_customer);

            // Show or hide the empty view based on whether there were results above
            if (names.isEmpty()) {
                // INVISIBLE keeps the list laid out, with its adapter set, while the empty hint is
                // shown.
                listView.setVisibility(View.INVISIBLE);
                emptyContainer.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                emptyContainer.setVisibility(View.GONE);
            }

        } else if (room.isEmpty()) {
            // Customer but no room. Show rooms
            updateVisualizerButton(false);

            names = db.getRoomNames(customer);

            SavedEntryAdapter adapter = new SavedEntryAdapter(context,R.layout.swatch_browser_row, names);
            listView.setAdapter(adapter);

            navTitle = context.getString(R.string.title_select_room);

            // Show or hide the empty view based on whether there were results above
            if (names.isEmpty()) {
                listView.setVisibility(View.INVISIBLE);
                emptyContainer.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                emptyContainer.setVisibility(View.GONE);
            }

        } else {

            // At the swatch level the title is the room name itself, not a string resource.
            navTitle = room;
            swatches = db.getSwatchesForRoom(customer, room);

            LibraryCellAdapter adapter = new LibraryCellAdapter(context, R.layout.library_browser_cell, swatches, false);
            listView.setAdapter(adapter);
            // Swatch cells are drawn without dividers. The setting stays on this ListView.
            listView.setDividerHeight(0);
            listView.setDivider(null);

            // Show or hide the empty view based on whether there were results above
            if (swatches.isEmpty()) {
                listView.setVisibility(View.INVISIBLE);
                emptyContainer.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                emptyContainer.setVisibility(View.GONE);
                // Only a non-empty room wires the visualize button. An empty room leaves the
                // button as it was.
                updateVisualizerButton(true);
            }
        }

        // Refresh navigation title
        ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
        if (actionBar != null) {

            actionBar.setTitle(navTitle);
        }
        // Checked through the adapter just set, so it covers all three levels. The host is told
        // only after the title has been updated.
        if (listView.getAdapter().isEmpty()) {
            listener.onListEmpty();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so changes made while another screen was on top show up on
        // return.
        refreshList();

        // If swatches are present, then enable share option via action bar item
        if (swatches != null) {
            setHasOptionsMenu(!swatches.isEmpty());
        }

        // Set a listener to listen for short taps on the list items, if they are enabled.
        // Clicks call back to the parent activity for processing.
        listView.setOnItemClickListener((parent, v, position, id) -> {
            if (customer.isEmpty()) {
                // Running through a bunch of nesting here. :\
                listener.onCustomerSelected(names.get(position));

            } else if (room.isEmpty()) {
                listener.onRoomSelected(customer, names.get(position));

            } else {
                listener.onSwatchSelected(swatches.get(position));
            }
        });

        // This listener adds a pop that provides edit/delete options.
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            if (customer.isEmpty()) {
                // Captured before the popup opens, so the action applies to the row that was
                // pressed even after the list reloads.
                final String name = names.get(position);
                PopupMenu popupMenu = new PopupMenu(context, view);

                MenuInflater menuInflater = popupMenu.getMenuInflater();
                menuInflater.inflate(R.menu.menu_swatch_edit, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(item -> {

                    switch (item.getItemId()) {
                        case R.id.rename: // Rename the ITEM
                            RenameDialogFragment renameDialog = new RenameDialogFragment();
                            // The dialog reports back through renameListener. setCustomer decides
                            // whether that renames a customer or a room.
                            renameDialog.setListener(renameListener);
                            renameDialog.setName(name);
                            renameDialog.setCustomer(true);
                            renameDialog.show(activity.getSupportFragmentManager(), "rename_dialog");
                            break;

                        case R.id.delete: // Delete the ITEM
                            // Removes every swatch saved under this customer. The refresh then
                            // reloads the names from the store.
                            swatchStore.deleteCustomerSwatches(name);
                            refreshList();
                            break;
                    }
                    return true;
                });
                popupMenu.show();

            } else if (room.isEmpty()) {
                final String name = names.get(position);

                PopupMenu popupMenu = new PopupMenu(context, view);
                MenuInflater menuInflater = popupMenu.getMenuInflater();
                menuInflater.inflate(R.menu.menu_swatch_edit, popupMenu.getMenu());

                popupMenu.setOnMenuItemClickListener(menuItem -> {

                    switch (menuItem.getItemId()) {

                        case R.id.rename: // Request rename the ITEM
                            RenameDialogFragment renameDialog = new RenameDialogFragment();
                            renameDialog.setListener(renameListener);
                            renameDialog.setName(name);
                            renameDialog.setCustomer(false);
                            renameDialog.show(activity.getSupportFragmentManager(), "rename_dialog");
                            break;

                        case R.id.delete: // Delete the ITEM
                            // Removes that room's swatches for the current customer only.
                            swatchStore.deleteRoomSwatches(customer, name);
                            refreshList();
                            break;
                    }
                    return true;
                });
                popupMenu.show();

            } else {
                // This is a swatch. These can only be deleted, not renamed.
                final int swatchId = swatches.get(position).id;

                PopupMenu popupMenu = new PopupMenu(context, view);
                // A single added item, so the click handler does not check which item was chosen.
                popupMenu.getMenu().add(context.getString(R.string.action_delete));
                popupMenu.setOnMenuItemClickListener(menuItem -> {

                    swatchStore.deleteSwatchById(swatchId);
                    refreshList();
                    return true;
                });
                popupMenu.show();
            }
            return true;
        });
    }

    // Rename action callback
    public RenameDialogFragment.RenameListener renameListener = new RenameDialogFragment.RenameListener() {

        @Override
        public void onRenamed(DialogFragment dialog, Boolean isCustomer) {
            // Access the rename dialog object and call the database class.
            RenameDialogFragment theDialog = (RenameDialogFragment) dialog;

            String oldName = theDialog.name;
            String newName = theDialog.nameField.getText().toString();

            if (isCustomer) {
                swatchStore.renameCustomer(oldName, newName);
            } else {
                // Rename the room
                swatchStore.renameRoom(customer, oldName, newName);
            }
            refreshList();
        }

        @Override
        public void onRenameCancelled(DialogFragment dialog) {
            // not need here
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // register fragment screen with Analytics
        analytics.setCurrentScreen(activity, "Swatches Browser", activityName);
    }

    /**
     * Pass "" rather than null for the root level, because refreshList calls isEmpty on it. Call
     * this before the fragment resumes.
     */
    public void setCustomer(String customer) {
        this.customer = customer;
    }

    /**
     * Pass "" for room to stay at room level. Both values are read on the next refreshList.
     */
    public void setCustomerAndRoom(String customer, String room) {
        this.customer = customer;
        this.room = room;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the fragment's lifetime; every other method uses this field.
        this.context = context;

        // Assign the activity context to the local var
        try {
            activity = getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must extent FragmentActivity");
        }

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The host must implement SwatchBrowserListener. Otherwise attaching fails at once
            // with a message naming the host, not on the first tap.
            listener = (SwatchBrowserListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement SwatchBrowserListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Analytics initialization
        activityName = context.getClass().getSimpleName();
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_swatch_browser_action_items, menu);

        // set active actionbar item to share
        MenuItem addMenuItem = menu.findItem(R.id.action_share);
        addMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        addMenuItem.setOnMenuItemClickListener(item -> {
            if (swatches.isEmpty()) {
                // shouldn't happen since we removed it if there were no swatches
            } else {
                // The share text is built from swatches at tap time, so later deletions are
                // reflected.
                NixUiUtils.shareSwatches(context, swatches);
                AnalyticsLogger.logShare(context, analytics, swatches);
            }
            // handled
            return true;

        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and returned again when the view is recreated, so initViews
        // runs once per instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_swatches_browser, container, false);

            initViews();
        }
        return rootView;
    }
}
