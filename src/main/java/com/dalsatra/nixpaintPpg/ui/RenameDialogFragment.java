/*
 * Asks for a name in an alert dialog whose heading reads as customer name or room depending on
 * isCustomer. Callers set the name, the mode and a listener before showing it. onAttach keeps the
 * context, onCreateDialog builds the dialog and pre-fills the field, onResume sets the heading,
 * and onStart takes over the OK button. An empty field keeps the dialog open with a Snackbar
 * message; otherwise onRenamed receives this fragment and the mode, and the dialog closes, while
 * Cancel reports onRenameCancelled.
 */
package com.dalsatra.nixpaintPpg.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.dalsatra.nixpaintPpg.R;

public class RenameDialogFragment extends DialogFragment
{
    private FragmentActivity            activity;
    private Context                     context;
    EditText                            nameField;
    TextView                            headingView;
    View                                dialogView;
    /**
     * Holds the text used to pre-fill the field; nothing in this class copies the typed text back
     * into it.
     */
    public  String                      name = "";
    Boolean                             isCustomer = true;
    RenameListener                      listener;

    private void bindViews()
    {
        this.nameField = this.dialogView.findViewById( R.id.name_field );
        this.headingView = this.dialogView.findViewById( R.id.name_heading );
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if ( this.isCustomer )
            this.headingView.setText( this.context.getString( R.string.title_customer_name ) );
        else
            this.headingView.setText( this.context.getString( R.string.title_room ) );
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // super.onStart() has already shown the dialog, so its positive button exists now.
        // Replacing its click listener here bypasses AlertDialog's automatic dismiss, which is
        // what lets an empty name keep the dialog open.
        AlertDialog dialog = ( AlertDialog ) getDialog();
        if ( dialog != null )
        {
            Button  saveButton = dialog.getButton( Dialog.BUTTON_POSITIVE );
            saveButton.setOnClickListener( v -> {
                // Check if name is empty
                if ( nameField.getText().toString().isEmpty() )
                {
                    Snackbar.make( dialogView, context.getString( R.string.save_empty_name ), Snackbar.LENGTH_LONG ).show();
                    return;
                }

                // The listener must be set before the user presses OK or Cancel, since both
                // handlers call it without a null check.
                listener.onRenamed( RenameDialogFragment.this, isCustomer );
                RenameDialogFragment.this.dismiss();
            } );
        }
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( activity );
        LayoutInflater  inflater = activity.getLayoutInflater();
        this.dialogView = inflater.inflate( R.layout.dialog_rename, null );

        builder.setView( this.dialogView )
               .setPositiveButton( R.string.ok, ( dialog, id ) -> { /* Handled in onStart() so the dialog can stay open */ } )
               .setNegativeButton( R.string.cancel, ( dialog, id ) -> listener.onRenameCancelled( RenameDialogFragment.this ) );

        bindViews();
        this.nameField.setText( "" );
        this.nameField.append( this.name );

        return builder.create();
    }

    public void setCustomer( Boolean customer )
    {
        this.isCustomer = customer;
    }

    public void setListener( RenameListener listener )
    {
        this.listener = listener;
    }

    public void setName( String name )
    {
        this.name = name;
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
            throw new ClassCastException( "Activity must extend FragmentActivity" );
        }
    }

    public interface RenameListener
    {
        void onRenamed( DialogFragment dialog, Boolean customer );
        void onRenameCancelled( DialogFragment dialog );
    }
}
