/*
 * A fragment that inflates a fixed regulatory-information layout and sets the action bar title
 * each time it resumes. It keeps the host activity from onAttach and casts it to AppCompatActivity
 * to reach the support action bar.
 */
package com.dalsatra.nixpaintPpg.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalsatra.nixpaintPpg.R;

public class RegulatoryInformationFragment extends Fragment {
    /**
     * Assigned in onAttach; onResume casts it to AppCompatActivity, so the host must be one.
     */
    private FragmentActivity activity;
    /**
     * Sets the title on every resume, so it comes back when this fragment returns after another
     * screen changed it.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Update the title when an action bar is present
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        // Hosts without an action bar skip the title.
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.title_regulatory_information));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.activity = getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must extend FragmentActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false so the fragment manager adds the view to the container itself.
        return inflater.inflate(R.layout.fragment_regulatory, container, false);
    }
}
