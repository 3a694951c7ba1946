/*
 * Collects a shipping contact form inside a fragment and hands the entered values to a listener.
 * onCreateView inflates the layout once and binds the fields, while the Done action item added in
 * onCreateOptionsMenu calls submitForm. submitForm checks required fields in a fixed order, shows
 * a dialog for the first missing one, and otherwise copies every field into a ContactInfo for the
 * registered listener. onAttach stores the context and activity that the dialogs, keyboard hiding
 * and action bar title rely on, so those steps only work after attachment.
 */
package com.dalsatra.nixpaintPpg.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.dalsatra.nixpaintPpg.R;
import com.dalsatra.nixpaintPpg.util.NixUiUtils;

public class ContactFormFragment extends Fragment{

    /**
     * Plain value holder whose fields all start as empty strings rather than null, so a fresh
     * instance can be read without null checks.
     */
    public static class ContactInfo {
        public String firstName = "", lastName = "", email = "", company = "", phone = "";
        public String addressLine1="", addressLine2="", city="", state="", postalCode="", country="";
        public String comment = "";
    }

    //UI
    View rootView;
    ScrollView scrollView;
    TextView headingView;
    EditText firstNameField, lastNameField, emailField, companyField, phoneField;
    /**
     * provinceField feeds ContactInfo.state and postalField feeds postalCode; the names differ
     * between the view and the data.
     */
    EditText addressFirstField, addressSecondField, cityField, provinceField, postalField, countryField;
    EditText commentField;

    Context context;
    Activity activity;

    public interface ContactFormListener {
        void onSubmit(ContactInfo info);
    }

    /**
     * Optional; when it is null, submitForm still validates and shows dialogs but the filled
     * ContactInfo is discarded.
     */
    ContactFormListener listener;


    private void bindViews(){
        // Enables onCreateOptionsMenu, which adds the only route to submitForm; it runs only on
        // the first view creation because bindViews is guarded by the rootView check.
        setHasOptionsMenu(true);
        scrollView = rootView.findViewById(R.id.contact_scoll_view);
        firstNameField = rootView.findViewById(R.id.first_name_field);
        lastNameField = rootView.findViewById(R.id.last_name_field);
        emailField = rootView.findViewById(R.id.email_field);
        companyField = rootView.findViewById(R.id.company_field);
        phoneField = rootView.findViewById(R.id.phone_field);
        addressFirstField = rootView.findViewById(R.id.address_first_field);
        addressSecondField = rootView.findViewById(R.id.address_second_field);
        cityField = rootView.findViewById(R.id.city_field);
        provinceField = rootView.findViewById(R.id.province_field);
        postalField = rootView.findViewById(R.id.postal_field);
        countryField = rootView.findViewById(R.id.country_field);
        commentField = rootView.findViewById(R.id.comment_field);
        headingView = rootView.findViewById(R.id.heading);
    }

    private void submitForm(){
        // Only the first failing check shows a dialog, so with both email and city empty the user
        // sees only the email message. The name passes when either part is filled, for example an
        // empty first name with last name "Lee". isEmpty means a field holding only spaces passes.
        // The comment field is never checked.
        if (firstNameField.getText().toString().isEmpty() && lastNameField.getText().toString().isEmpty()){
            NixUiUtils.showDialogFromResources(context, R.string.title_attention, R.string.save_empty_name);
        } else if (emailField.getText().toString().isEmpty()){
            NixUiUtils.showDialogFromResources(context, R.string.title_attention, R.string.save_empty_email);
        } else if (companyField.getText().toString().isEmpty()){
            NixUiUtils.showDialogFromResources(context, R.string.title_attention, R.string.save_empty_company);
        } else if (phoneField.getText().toString().isEmpty()){
            NixUiUtils.showDialogFromResources(context, R.string.title_attention, R.string.save_empty_phone);
        } else if (addressFirstField.getText().toString().isEmpty() && addressSecondField.getText().toString().isEmpty()){
            NixUiUtils.showDialogFromResources(context, R.string.title_attention, R.string.save_empty_address);
        } else if (cityField.getText().toString().isEmpty()){
            NixUiUtils.showDialogFromResources(context, R.string.title_attention, R.string.save_empty_city);
        } else if (provinceField.getText().toString().isEmpty()){
            NixUiUtils.showDialogFromResources(context, R.string.title_attention, R.string.save_empty_state);
        } else if (postalField.getText().toString().isEmpty()){
            NixUiUtils.showDialogFromResources(context, R.string.title_attention, R.string.save_empty_postal);
        } else if (countryField.getText().toString().isEmpty()){
            NixUiUtils.showDialogFromResources(context, R.string.title_attention, R.string.save_empty_country);
        } else {
            ContactInfo info = new ContactInfo();
            info.firstName = firstNameField.getText().toString();
            info.lastName = lastNameField.getText().toString();
            info.email = emailField.getText().toString();
            info.company = companyField.getText().toString();
            info.phone = phoneField.getText().toString();
            info.addressLine1 = addressFirstField.getText().toString();
            info.addressLine2 = addressSecondField.getText().toString();
            info.city = cityField.getText().toString();
            info.state = provinceField.getText().toString();
            info.postalCode = postalField.getText().toString();
            info.country = countryField.getText().toString();
            info.comment = commentField.getText().toString();

            // Delivery happens only after every required check has passed.
            if (listener != null){
                listener.onSubmit(info);
            }
        }

    }

    @Override
    public void onPause() {
        // Hides the soft keyboard before the fragment goes to the background so it does not stay
        // open over the next screen.
        NixUiUtils.hideKeyboard(activity);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host activity to be an AppCompatActivity; the title is set only
        // when that activity has a support action bar.
        ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
        if(ab != null) {
            ab.setTitle(context.getString(R.string.title_order_swatches));
        }
        // Reapplied on every resume so the visibility and heading are restored whenever the
        // fragment returns to the foreground.
        scrollView.setVisibility(View.VISIBLE);
        headingView.setText(R.string.title_shipping_information);
    }

    public void setListener(ContactFormListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            activity = getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must extent FragmentActivity");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_work_form_action_items, menu);
        MenuItem doneButton = menu.findItem(R.id.action_done);
        // Forces Done into the action bar instead of the overflow menu, since it is how the form
        // is submitted.
        doneButton.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        doneButton.setOnMenuItemClickListener(menuItem -> {
            submitForm();
            // Returning true marks the click as handled so it is not passed on to other menu
            // handlers.
            return true;
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so recreating the view returns the same tree with its typed
        // text intact and skips bindViews.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_contact_form, container, false);
            bindViews();
        }
        return rootView;
    }


}
