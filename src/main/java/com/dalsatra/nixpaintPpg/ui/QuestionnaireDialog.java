/*
 * A dialog fragment with three read-only answers, usage, age and gender, each filled by choosing a
 * title from a popup menu built from a string array, which also records the chosen index. The
 * positive button stays disabled until all three fields hold text. Its click handler, replaced in
 * onStart, passes the answers to the listener's onSubmit and then dismisses. The negative button
 * calls onSkip. The answers are looked up again by index in the Canada-locale arrays, and the
 * indexes survive recreation through the saved state. onAttach must supply the context before
 * onCreateDialog, and setListener must be called before either button is pressed.
 */
package com.dalsatra.nixpaintPpg.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dalsatra.nixpaintPpg.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/*
Dialog collecting usage, age and gender answers
 */
public class QuestionnaireDialog extends DialogFragment {

    private static final String TAG = QuestionnaireDialog.class.getSimpleName();

    /**
     * Inflated in onCreateDialog; initViews finds every view inside it, so it must run after
     * inflation.
     */
    View dialogView;

    TextView usageHeading;
    TextView ageHeading;
    TextView genderHeading;

    /**
     * These fields are made non-focusable, so the user cannot type into them and only menu choices
     * fill them.
     */
    EditText usageField;
    EditText ageField;
    EditText genderField;

    ImageButton usageButton;
    ImageButton ageButton;
    ImageButton genderButton;

    private FragmentActivity activity;
    private Context context;

    /**
     * Indexes into the usages, ages and genders arrays; -1 means no choice has been made yet.
     */
    private int usageIndex;
    private int ageIndex;
    private int genderIndex;

    /**
     * Called by both buttons with no fallback, so it must be set through setListener first.
     */
    QuestionnaireDialog.QuestionnaireListener listener;

    public interface QuestionnaireListener {
        public void onSubmit(DialogFragment dialog, String usage, String age, String gender);
        public void onSkip(DialogFragment dialog);
    }

    public QuestionnaireDialog() {
        this.usageIndex = -1;
        this.ageIndex = -1;
        this.genderIndex = -1;
    }

    private void initViews() {
        // The layout's customer, room and note rows serve here as the usage, age and gender rows.
        usageHeading = dialogView.findViewById(R.id.customer_heading);
        ageHeading = dialogView.findViewById(R.id.room_heading);
        genderHeading = dialogView.findViewById(R.id.note_heading);

        usageField = dialogView.findViewById(R.id.customer_field);
        ageField = dialogView.findViewById(R.id.room_field);
        genderField = dialogView.findViewById(R.id.note_field);

        usageButton = dialogView.findViewById(R.id.customer_button);
        ageButton = dialogView.findViewById(R.id.room_button);
        genderButton = dialogView.findViewById(R.id.note_button);
        genderButton.setVisibility(View.VISIBLE);

        usageHeading.setText(context.getString(R.string.questionnaire_usage));
        ageHeading.setText(context.getString(R.string.questionnaire_age));
        genderHeading.setText(context.getString(R.string.questionnaire_gender));

        usageField.setFocusable(false);
        ageField.setFocusable(false);
        genderField.setFocusable(false);

        usageButton.setOnClickListener(view -> {
            // The list is rebuilt from the current context's resources on each click, so the menu
            // shows titles in the display language, and indexOf maps the picked title back to its
            // position.
            ArrayList<String> usageList = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.usages)));
            PopupMenu popupMenu = new PopupMenu(context,usageButton);
            Menu menu = popupMenu.getMenu();
            for(String e :usageList) {
                menu.add(e);
            }
            popupMenu.setOnMenuItemClickListener(item -> {
                // Clearing and then appending replaces any earlier choice instead of adding to it.
                usageField.setText("");
                usageField.append(item.getTitle());
                // indexOf returns the first match, so two identical titles would both map to the
                // earlier index.
                usageIndex = usageList.indexOf(item.getTitle().toString());
                // This field has just been filled, so the button is enabled only if the other two
                // are filled as well; for example, picking usage while age is empty keeps it
                // disabled.
                updateConfirmButton(!ageField.getText().toString().isEmpty() && !genderField.getText().toString().isEmpty());
                return true;
            });
            popupMenu.show();
        });
        ageButton.setOnClickListener(view -> {
            ArrayList<String> ageList = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.ages)));
            PopupMenu popupMenu = new PopupMenu(context,ageButton);
            Menu menu = popupMenu.getMenu();
            for(String e :ageList) {
                menu.add(e);
            }
            popupMenu.setOnMenuItemClickListener(item -> {
                ageField.setText("");
                ageField.append(item.getTitle());
                ageIndex = ageList.indexOf(item.getTitle().toString());
                updateConfirmButton(!usageField.getText().toString().isEmpty() && !genderField.getText().toString().isEmpty());
                return true;
            });
            popupMenu.show();
        });
        genderButton.setOnClickListener(view -> {
            ArrayList<String> genderList = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.genders)));
            PopupMenu popupMenu = new PopupMenu(context,genderButton);
            Menu menu = popupMenu.getMenu();
            for(String e :genderList) {
                menu.add(e);
            }
            popupMenu.setOnMenuItemClickListener(item -> {
                genderField.setText("");
                genderField.append(item.getTitle());
                genderIndex = genderList.indexOf(item.getTitle().toString());
                updateConfirmButton(!ageField.getText().toString().isEmpty() && !usageField.getText().toString().isEmpty());
                return true;
            });
            popupMenu.show();
        });
    }

    /**
     * getDialog is null if no dialog exists, and then nothing changes.
     */
    private void updateConfirmButton(Boolean enabled) {
        AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog != null) {
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setEnabled(enabled);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // DialogFragment shows its dialog in super.onStart, so the AlertDialog buttons already
        // exist here.
        AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog != null) {
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // The button starts disabled on every onStart; only the menu handlers enable it.
            positiveButton.setEnabled(false);
            // Setting the button's own listener replaces AlertDialog's default handling, which
            // would dismiss the dialog, so dismiss is called explicitly after submitting.
            positiveButton.setOnClickListener(view -> {
                listener.onSubmit(QuestionnaireDialog.this, getUsageString(context),getAgeString(context),getGenderString(context));
                dismiss();
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The order usage, age, gender must match the reads in onCreateDialog.
        outState.putIntArray("answers", new int[]{usageIndex, ageIndex, genderIndex});
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // the fields keep their text when the dialog is recreated: keep the answers they show
        if (savedInstanceState != null) {
            // The key is always written by onSaveInstanceState, so a non-null state is expected to
            // contain it.
            int[] answers = savedInstanceState.getIntArray("answers");
            usageIndex = answers[0];
            ageIndex = answers[1];
            genderIndex = answers[2];
        }
        // activity and context come from onAttach, which runs before onCreateDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        dialogView = inflater.inflate(R.layout.dialog_questionnaire, null);
        // The positive handler given here is a placeholder; onStart replaces the button's click
        // listener.
        builder.setView(dialogView)
                .setTitle(context.getString(R.string.questionnaire_title))
                .setPositiveButton(R.string.questionnaire_participate, (dialog, id) -> {
                    //listener is replaced in onStart
                })
                .setNegativeButton(R.string.action_skip, (dialog, id) -> {
                    listener.onSkip(QuestionnaireDialog.this);
                });
        // Must run after dialogView is inflated and before the dialog is created, so the fields
        // and menu handlers are ready when it shows.
        this.initViews();
        return builder.create();
    }

    public String getAgeString(Context ctx) {
        // Without a context, for example before onAttach, the answer is empty.
        if (ctx == null ) {
            return "";
        }
        // The index is looked up in the Canada-locale array; for example, ageIndex 2 gives the
        // third entry of that array, whatever language the menu showed.
        ArrayList<String> ageList = new ArrayList<>(Arrays.asList(localizedResources(ctx, Locale.CANADA).getStringArray(R.array.ages)));
        String ageString = "";
        try {
            ageString = ageList.get(ageIndex);
        } catch (ArrayIndexOutOfBoundsException e) {
            // The error is logged and the empty string set above is returned.
            Log.e(TAG,"Invalid selection for ageString");
        }
        return ageString;
    }

    public String getGenderString(Context ctx) {
        if (ctx == null ) {
            return "";
        }
        // Same lookup as for age: genderIndex selects an entry from the Canada-locale genders
        // array.
        ArrayList<String> genderList = new ArrayList<>(Arrays.asList(localizedResources(ctx, Locale.CANADA).getStringArray(R.array.genders)));
        String genderString = "";
        try {
            genderString = genderList.get(genderIndex);
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e(TAG,"Invalid selection for genderString");
        }
        return genderString;
    }

    /**
     * Copies the configuration so the given context's own configuration is left unchanged, then
     * builds a context that resolves resources for the requested locale.
     */
    Resources localizedResources(Context context, Locale desiredLocale) {
        Configuration conf = context.getResources().getConfiguration();
        conf = new Configuration(conf);
        conf.setLocale(desiredLocale);
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources();
    }

    public String getUsageString(Context ctx) {
        if (ctx == null ) {
            return "";
        }
        // Same lookup as for age: usageIndex selects an entry from the Canada-locale usages array.
        ArrayList<String> usageTypes = new ArrayList<>(Arrays.asList(localizedResources(ctx, Locale.CANADA).getStringArray(R.array.usages)));
        String usageString = "";
        try {
            usageString = usageTypes.get(usageIndex);
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e(TAG,"Invalid selection for usageString");
        }
        return usageString;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for string lookups, building the popup menus and resolving the answers.
        this.context = context;
        try {
            this.activity = getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must extend FragmentActivity");
        }
    }

    /**
     * Must be called before the user can press either dialog button.
     */
    public void setListener(QuestionnaireDialog.QuestionnaireListener listener) {
        this.listener = listener;
    }
}
