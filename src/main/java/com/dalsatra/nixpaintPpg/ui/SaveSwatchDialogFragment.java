/*
 * Asks for a customer, room and note before saving a swatch, and reports the outcome through a
 * SaveListener. onAttach keeps the context and activity, then onCreateDialog inflates the layout
 * and calls bindViews. bindViews prefills the customer and room from saved preferences and wires
 * popup pickers fed from the database and a room resource array. onStart replaces the positive
 * button's click handling so that an empty customer or room shows a Snackbar and leaves the dialog
 * open; only a complete entry calls onSaved and dismisses. setListener must be called before
 * either button is pressed, since both paths call the listener directly.
 */
package com.dalsatra.nixpaintPpg.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.dalsatra.nixpaintPpg.R;
import com.dalsatra.nixpaintPpg.provider.InteriorDatabase;
import com.dalsatra.nixpaintPpg.util.AppPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

public class SaveSwatchDialogFragment extends DialogFragment
{
    private FragmentActivity        activity;
    private Context                 context;
    EditText                        customerField;
    EditText                        roomField;
    EditText                        noteField;
    ImageButton                     customerButton;
    ImageButton                     roomButton;
    View                            dialogView;
    /**
     * Receives the save and cancel callbacks; stays null until setListener is called.
     */
    SaveListener                    listener;

    /**
     * Needs dialogView already inflated, so it runs from onCreateDialog after inflation.
     */
    private void bindViews()
    {
        this.customerField      = this.dialogView.findViewById( R.id.customer_field );
        this.roomField          = this.dialogView.findViewById( R.id.room_field );
        this.noteField          = this.dialogView.findViewById( R.id.note_field );
        this.customerButton     = this.dialogView.findViewById( R.id.customer_button );
        this.roomButton         = this.dialogView.findViewById( R.id.room_button );

        // Clearing and then appending leaves the cursor after the prefilled text instead of at the
        // start.
        this.customerField.setText( "" );
        this.customerField.append( AppPreferences.getLastCustomer( this.context ) );
        this.roomField.setText( "" );
        this.roomField.append( AppPreferences.getLastRoom( this.context ) );

        this.customerButton.setOnClickListener( v -> {
            ArrayList<String>   customers = InteriorDatabase.getInstance( SaveSwatchDialogFragment.this.context ).getCustomerNames();

            // Neatly do nothing when there are no customers
            if ( customers.isEmpty() )
                return;

            PopupMenu popup = new PopupMenu( context, customerButton );
            Menu                menu = popup.getMenu();
            for ( String customer : customers )
                menu.add( customer );

            // Choosing an entry replaces the whole field, again with the cursor at the end.
            popup.setOnMenuItemClickListener( item -> {
                SaveSwatchDialogFragment.this.customerField.setText( "" );
                SaveSwatchDialogFragment.this.customerField.append( item.getTitle() );
                return true;
            } );

            popup.show();
        } );

        this.roomButton.setOnClickListener( v -> {
            ArrayList<String>   rooms = new ArrayList<>( Arrays.asList( SaveSwatchDialogFragment.this.context.getResources().getStringArray( R.array.rooms ) ) );
            Collections.sort( rooms );

            // Rooms already used for the typed customer are added to the standard list; when no
            // customer is typed, only the resource list is offered.
            if ( !SaveSwatchDialogFragment.this.customerField.getText().toString().isEmpty() )
            {
                ArrayList<String>   usedRooms = InteriorDatabase.getInstance( SaveSwatchDialogFragment.this.context ).getRoomNames( SaveSwatchDialogFragment.this.customerField.getText().toString() );
                rooms.addAll( usedRooms );
            }
            Collections.sort( rooms );

            // Scan collection and remove duplicates
            LinkedHashSet<String>   tempSet = new LinkedHashSet<>( rooms );
            // A LinkedHashSet keeps the first occurrence and the sorted order. For example, Bath
            // and Kitchen plus the used rooms Den and Kitchen sort to Bath, Den, Kitchen, Kitchen,
            // which dedupes to Bath, Den, Kitchen.
            ArrayList<String>       dedupedList = new ArrayList<>( tempSet );

            PopupMenu popup = new PopupMenu( context, roomButton );
            Menu                menu = popup.getMenu();
            for ( String room : dedupedList )
                menu.add( room );

            popup.setOnMenuItemClickListener( item -> {
                SaveSwatchDialogFragment.this.roomField.setText( "" );
                SaveSwatchDialogFragment.this.roomField.append( item.getTitle() );
                return true;
            } );

            popup.show();
        } );
    }

    @Override
    public void onStart()
    {
        super.onStart();

        AlertDialog dialog = ( AlertDialog ) getDialog();
        if ( dialog != null )
        {
            // super.onStart shows the dialog, so its buttons exist only after that call.
            Button  saveButton = dialog.getButton( Dialog.BUTTON_POSITIVE );

            // Replacing the button's listener skips AlertDialog's automatic dismiss, so a failed
            // check keeps the dialog open; the customer is checked before the room, so at most one
            // message shows per tap.
            saveButton.setOnClickListener( v -> {

                // Check if customer is empty
                if ( SaveSwatchDialogFragment.this.customerField.getText().toString().isEmpty() )
                {
                    Snackbar.make( dialogView, context.getString( R.string.save_empty_customer ), Snackbar.LENGTH_LONG ).show();
                    return;
                }

                if ( SaveSwatchDialogFragment.this.roomField.getText().toString().isEmpty( ) )
                {
                    Snackbar.make( dialogView, context.getString( R.string.save_empty_room ), Snackbar.LENGTH_LONG ).show();
                    return;
                }

                // Reached only when both fields are non-empty; the note may be blank.
                listener.onSaved( SaveSwatchDialogFragment.this );
                SaveSwatchDialogFragment.this.dismiss();
            } );
        }
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( activity );
        LayoutInflater      inflater = activity.getLayoutInflater();
        this.dialogView = inflater.inflate( R.layout.dialog_save, null );

        // The cancel button reports onSaveCancelled and then closes through AlertDialog's default
        // dismiss; the empty positive handler only makes the button appear.
        builder.setView( this.dialogView )
                .setPositiveButton( R.string.ok, ( dialog, id ) -> { /* Handled in onStart() so the dialog can stay open */ } )
                .setNegativeButton( R.string.cancel, ( dialog, id ) -> { SaveSwatchDialogFragment.this.listener.onSaveCancelled( SaveSwatchDialogFragment.this ); } );

        this.bindViews();

        return builder.create();
    }

    public void setListener( SaveListener listener )
    {
        this.listener = listener;
    }

    @Override
    public void onAttach( Context context )
    {
        super.onAttach( context );
        // Kept for resources, preferences and database access, while onCreateDialog uses the
        // activity for its builder and inflater.
        this.context = context;

        try
        {
            this.activity = getActivity();
        }
        catch ( ClassCastException e )
        {
            throw new ClassCastException( "Activity must extend FragmentActivity" );
        }
    }

    /**
     * Implemented by the caller to learn whether the dialog ended in a save or a cancel; both
     * methods receive this dialog.
     */
    public interface SaveListener
    {
        void onSaved( DialogFragment dialog );
        void onSaveCancelled( DialogFragment dialog );
    }
}
