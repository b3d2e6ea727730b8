/*
 * Shows the action part of the medical form; the fragment only inflates its layout and keeps no
 * state or handlers.
 */
package br.com.brilaria.smobileresponder.view.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.brilaria.smobileresponder.R;

public class MedicalFormActionFragment extends Fragment {

    public MedicalFormActionFragment() {
        // empty, required
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Passing false leaves attaching the view to the container to the fragment manager.
        View rootView = inflater.inflate(R.layout.fragment_medical_form_action, container, false);

        return rootView;
    }
}
