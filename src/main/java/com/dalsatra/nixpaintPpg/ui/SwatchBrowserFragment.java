/*
 * Shows a cart of color samples as a list, with a hint panel when the cart is empty and an order
 * button when it is not. The host supplies the list through setSwatches and hears about changes
 * through SwatchBrowserListener. Tapping a row opens a quantity dialog whose ItemQuantityListener
 * edits that entry in place, long-pressing offers a delete, and the button reports onCreateOrder.
 * Call order matters: onAttach stores the context, onCreateView inflates and binds the views, and
 * only after that can setSwatches run, since refreshList touches those views. onResume installs
 * the row handlers and then calls onBrowserReady.
 */
package com.dalsatra.nixpaintPpg.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalsatra.nixpaintPpg.R;
import com.dalsatra.nixpaintPpg.adapter.LibraryCellAdapter;
import com.dalsatra.nixpaintPpg.util.ColorMatch;

import java.util.ArrayList;

public class SwatchBrowserFragment extends Fragment
{
    private FragmentActivity        activity;
    /**
     * ItemQuantityListener reads and writes listener and swatches directly.
     */
    SwatchBrowserListener           listener;
    Context                         context;
    View                            rootView;
    ArrayList<ColorMatch>           swatches;
    ListView                        listView;
    RelativeLayout                  infoContainer;
    TextView                        infoHint;
    Button                          visualizerButton;

    private void bindViews()
    {
        //noinspection ConstantConditions
        this.listView = this.rootView.findViewById( R.id.swatch_browser_list );
        this.infoContainer = this.rootView.findViewById( R.id.info_container );
        this.infoHint = this.rootView.findViewById( R.id.info_hint );
        this.visualizerButton = this.rootView.findViewById( R.id.button_visualizer );

        this.infoHint.setText( this.context.getString(
                R.string.hint_no_samples,
                this.context.getString( R.string.title_scan_color )
        ) );
        this.visualizerButton.setText( this.context.getString( R.string.action_create_order ) );

        this.visualizerButton.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_shopping_cart_white_24dp,
                0,
                0,
                0
        );

        this.visualizerButton.setOnClickListener( v -> {
            if ( SwatchBrowserFragment.this.listener != null )
                SwatchBrowserFragment.this.listener.onCreateOrder();
        } );

        // Starts with an empty list. This runs only on first inflation, because onCreateView
        // reuses rootView, so a list set later through setSwatches survives view recreation.
        this.swatches = new ArrayList<>();
    }

    /**
     * Stores the instance number under "argsInstance" in the arguments; nothing in this class
     * reads it back.
     */
    public static SwatchBrowserFragment newInstance( int instance )
    {
        SwatchBrowserFragment fragment = new SwatchBrowserFragment();
        Bundle              bundle = new Bundle();
        bundle.putInt( "argsInstance", instance );
        fragment.setArguments( bundle );
        return fragment;
    }

    /**
     * Showing the button removes ALIGN_PARENT_BOTTOM from the list's layout params, and any
     * failure there is ignored. Hiding the button adds the rule back so the list reaches the
     * parent's bottom edge.
     */
    private void setVisualizerVisible( Boolean visible )
    {
        if ( visible )
        {
            this.visualizerButton.setVisibility( View.VISIBLE );
            try
            {
                RelativeLayout.LayoutParams params = ( RelativeLayout.LayoutParams ) this.listView.getLayoutParams();
                params.removeRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
                this.listView.setLayoutParams( params );
            }
            catch ( Exception ignored ) {}
        } else {
            this.visualizerButton.setVisibility( View.GONE );
            RelativeLayout.LayoutParams params = ( RelativeLayout.LayoutParams ) this.listView.getLayoutParams();
            params.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
            this.listView.setLayoutParams( params );
        }
    }

    private void refreshList()
    {
        if ( this.swatches == null )
            this.swatches = new ArrayList<>();

        String              title = this.context.getString( R.string.title_samples_cart );
        // Each refresh builds a new adapter over the same list object with dividers off, and a
        // zero height plus a null divider remove ListView's own separators.
        LibraryCellAdapter  arrayAdapter = new LibraryCellAdapter( this.context, R.layout.library_browser_cell, this.swatches, false );
        this.listView.setAdapter( arrayAdapter );
        this.listView.setDividerHeight( 0 );
        this.listView.setDivider( null );

        if ( this.swatches.isEmpty() )
        {
            // INVISIBLE keeps the list's layout space while the info panel shows; GONE takes the
            // panel out of layout.
            this.listView.setVisibility( View.INVISIBLE );
            this.infoContainer.setVisibility( View.VISIBLE );
            this.setVisualizerVisible( Boolean.FALSE );
        } else {
            this.listView.setVisibility( View.VISIBLE );
            this.infoContainer.setVisibility( View.GONE );
            this.setVisualizerVisible( Boolean.TRUE );
        }

        // The cast requires the host activity to be an AppCompatActivity.
        ActionBar   actionBar = ( (AppCompatActivity ) this.activity ).getSupportActionBar();
        if ( actionBar != null )
            actionBar.setTitle( title );
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if ( this.listener != null )
            this.listener.onBrowserReady();

        // Opens a quantity dialog pre-filled with the row's counts. indexOf returns the first
        // entry equal to the tapped one, which is the tapped position unless an earlier entry
        // compares equal.
        this.listView.setOnItemClickListener( ( parent, view, position, id ) -> {
            final ColorMatch        item = SwatchBrowserFragment.this.swatches.get( position );
            final int               index = SwatchBrowserFragment.this.swatches.indexOf( item );
            final QuantityDialogFragment    dialog = new QuantityDialogFragment();

            dialog.smallSampleCount = item.smallSampleCount;
            dialog.largeSampleCount = item.largeSampleCount;

            dialog.setListener( new ItemQuantityListener( SwatchBrowserFragment.this, item, index ) );
            dialog.show( activity.getSupportFragmentManager(), "quantity_dialog" );
        } );

        // Deleting removes the first element equal to the tapped entry, notifies the listener and
        // rebuilds the list, so removing the last entry brings back the empty hint. Returning true
        // consumes the long press, so the item click does not also fire.
        this.listView.setOnItemLongClickListener( ( parent, view, position, id ) -> {
            final ColorMatch    item = SwatchBrowserFragment.this.swatches.get( position );
            PopupMenu           popup = new PopupMenu( SwatchBrowserFragment.this.context, view );

            popup.getMenu().add( SwatchBrowserFragment.this.context.getString( R.string.action_delete ) );
            popup.setOnMenuItemClickListener( menuItem -> {
                SwatchBrowserFragment.this.swatches.remove( item );

                if ( SwatchBrowserFragment.this.listener != null )
                    SwatchBrowserFragment.this.listener.onSwatchesChanged( SwatchBrowserFragment.this.swatches );

                refreshList();

                return true;
            } );

            popup.show();
            return true;
        } );
    }

    public void setListener( SwatchBrowserListener listener )
    {
        this.listener = listener;
    }

    public void setSwatches( ArrayList<ColorMatch> swatches )
    {
        this.swatches = swatches;
        refreshList();
    }

    @Override
    public void onAttach( Context context )
    {
        super.onAttach( context );
        this.context = context;

        try
        {
            this.activity = getActivity();
        }
        catch ( ClassCastException e )
        {
            throw new ClassCastException( "Activity must extent FragmentActivity" );
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // rootView is inflated once and kept, so later calls return the same bound views.
        if ( this.rootView == null )
        {
            this.rootView = inflater.inflate( R.layout.fragment_swatches_browser, container, false );
            this.bindViews();
        }

        return this.rootView;
    }

    /**
     * Host callbacks: onBrowserReady fires at each onResume, onSwatchesChanged after any edit or
     * delete, and onCreateOrder when the order button is tapped.
     */
    public interface SwatchBrowserListener
    {
        void onBrowserReady();
        void onSwatchesChanged( ArrayList<ColorMatch> swatches );
        void onCreateOrder();
    }
}
