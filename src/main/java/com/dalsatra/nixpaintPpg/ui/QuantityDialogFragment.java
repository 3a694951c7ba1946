/*
 * Asks for a small and a large sample count in an AlertDialog. onCreateDialog gives the positive
 * button an empty handler, and onStart then replaces its click listener so the dialog can stay
 * open. On a click the listener parses both fields, rejects an all-zero entry with a snackbar, and
 * otherwise stores the counts, notifies the listener and dismisses. Counts above zero that are set
 * before showing are written into the fields on each start.
 */
package com.dalsatra.nixpaintPpg.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.dalsatra.nixpaintPpg.R;

import org.apache.commons.lang3.math.NumberUtils;

import java.util.Locale;

public class QuantityDialogFragment extends DialogFragment {
    View dialogView;
    EditText smallSampleField;
    EditText largeSampleField;

    /**
     * Callers may set these before showing to prefill the fields, and read them in
     * onQuantityConfirmed.
     */
    public int smallSampleCount;
    public int largeSampleCount;

    Context context;
    Activity activity;

    QuantityDialogListener listener;

    public interface QuantityDialogListener {
        void onQuantityConfirmed(DialogFragment dialog);
        void onQuantityCancelled(DialogFragment dialog);
    }

    private void bindViews() {
        smallSampleField = dialogView.findViewById(R.id.small_sample_field);
        largeSampleField = dialogView.findViewById(R.id.large_sample_field);
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();

        if (smallSampleCount > 0) {
            // The field is cleared and the count written as plain digits, so a count of 3 shows as
            // "3"; a count of zero leaves the field as it was.
            smallSampleField.setText("");
            smallSampleField.append(String.format(Locale.CANADA, "%d", smallSampleCount));
        }

        if (largeSampleCount > 0) {
            largeSampleField.setText("");
            largeSampleField.append(String.format(Locale.CANADA, "%d", largeSampleCount));
        }

        if (dialog != null) {
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // A listener set directly on the button replaces AlertDialog's built-in click
            // handling, which would dismiss the dialog, so a rejected entry keeps it open.
            positiveButton.setOnClickListener(v -> {
                    // Revert to 0 if field string is invalid
                    smallSampleCount = NumberUtils.toInt(smallSampleField.getText().toString(), 0);
                    largeSampleCount = NumberUtils.toInt(largeSampleField.getText().toString(), 0);

                    // At least one quantity needs to be non-zero
                    if (smallSampleCount + largeSampleCount == 0) {
                        Snackbar.make(dialogView, context.getString(R.string.save_empty_quantity), Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    // Notify listener
                    if (listener != null)
                        listener.onQuantityConfirmed(QuantityDialogFragment.this);

                    dismiss();
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflate dialog view
        LayoutInflater inflater = activity.getLayoutInflater();

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Inflated with no parent because the AlertDialog supplies the container through setView.
        dialogView = inflater.inflate(R.layout.dialog_quantity, null);
        builder.setView(dialogView)

                // Allow default button click action
                .setPositiveButton(R.string.ok, (dialog, id) -> { })
                .setNegativeButton(R.string.cancel, (dialog, id) -> {
                    // Send the negative button event back to the host activity
                    if (listener != null) {
                        listener.onQuantityCancelled(QuantityDialogFragment.this);
                    }
                });

        // Must run after dialogView is inflated, because it looks up the fields inside it.
        bindViews();

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setListener(QuantityDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        // The stored context supplies the snackbar message string.
        context = c;

        // Cache parent activity reference
        try {
            activity = getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must extend FragmentActivity");
        }
    }
}
