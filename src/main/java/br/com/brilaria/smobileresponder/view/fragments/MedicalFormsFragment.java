/*
 * Lists the stored medical forms and lets the user open one, or start a new one, in the details
 * container. onCreateView builds an empty list, its templated adapter and the add button handler.
 * onActivityCreated, which the framework calls after it, binds the adapter to the list view and
 * fills the list from MedicalFormManager. The adapter calls back into buildView for each row,
 * which draws the form's fields and status flags. Both the add button and each row's enter button
 * open the form fragment only when no form fragment is found open.
 */
package br.com.brilaria.smobileresponder.view.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.dataContracts.entities.MedicalForm;
import br.com.brilaria.smobileresponder.manager.MedicalFormManager;
import br.com.brilaria.smobileresponder.resources.TemplatedListAdapter;
import br.com.brilaria.smobileresponder.view.FragmentTag;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own row factory: the adapter is given this object, so it asks buildView for each
 * item's view.
 */
public class MedicalFormsFragment extends Fragment implements TemplatedListAdapter.ITemplateFactory<MedicalForm> {

    private TextView emptyListTextView;
    private ListView listView;
    private List<MedicalForm> medicalForms;
    private BaseAdapter adapter;
    private Button addMedicalFormButton;

    public MedicalFormsFragment() {
        // empty, required
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A new list is created on every view creation, so a rebuilt view starts empty and
        // onActivityCreated does not add the forms twice.
        View rootView = inflater.inflate(R.layout.fragment_medical_forms, container, false);

        // Prepara a lista de formulários médicos.
        this.medicalForms = new ArrayList<MedicalForm>();

        // Prepara o adaptador para a lista de formulários médicos.
        this.adapter = new TemplatedListAdapter<MedicalForm>(getActivity(), medicalForms, this);

        // Referência para campos da lista de formulários médicos.
        this.emptyListTextView = (TextView) rootView.findViewById(R.id.fragment_medical_forms_empty);
        this.listView = (ListView) rootView.findViewById(R.id.fragment_medical_forms_list);

        this.addMedicalFormButton = (Button)rootView.findViewById(R.id.add_medical_form_btn);
        this.addMedicalFormButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Abre um novo formulário apenas se nenhum estiver aberto
                MedicalFormFragment fragment = (MedicalFormFragment) NavigationHelper.getFragment(FragmentTag.MedicalForm);

                // A null result means no form fragment is open, so a second one is never stacked
                // over an open form.
                if (fragment == null) {
                    NavigationHelper.showFragment(FragmentTag.MedicalForm, R.id.container_details);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Associa lista.
        this.listView.setAdapter(this.adapter);

        this.listView.setTextFilterEnabled(true);

        // The loop below expects this call to return a list rather than null, and appends its
        // forms in the order given.
        List<MedicalForm> forms = MedicalFormManager.getAllMedicalForms();

        // Adiciona formulários médicos para apresentação.
        for (int i = 0; i < forms.size(); i++) {

            this.medicalForms.add(forms.get(i));
        }
    }

    @Override
    public View buildView(LayoutInflater inflater, MedicalForm item, View view, ViewGroup parent) {

        // The recycled view passed in is not reused; a fresh row is inflated on every call.
        view = inflater.inflate(R.layout.view_medical_form_item, parent, false);

        ((TextView) view.findViewById(R.id.view_medical_form_item_id)).setText(item.getNum1());

        ((TextView) view.findViewById(R.id.view_medical_form_item_datetime)).setText(item.getGeneralInfo().getCdts());
        ((TextView) view.findViewById(R.id.view_medical_form_item_udatetime)).setText(item.getGeneralInfo().getUdts());
        ((TextView) view.findViewById(R.id.view_medical_form_item_victim)).setText(item.getGeneralInfo().getVictimName());
        ((TextView) view.findViewById(R.id.view_medical_form_item_age)).setText(item.getGeneralInfo().getVictimAge());
        ((TextView) view.findViewById(R.id.view_medical_form_item_sex)).setText(item.getGeneralInfo().getVictimSex());

        // The flags are strings: only "1" counts as yes, and any other value shows the no
        // indicator. Each row hides one of its two indicators for each flag.
        if (item.getComplete().equals("1")) {

            view.findViewById(R.id.view_mf_item_complete_no).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.view_mf_item_complete_yes).setVisibility(View.GONE);
        }

        if (item.getSent().equals("1")) {

            view.findViewById(R.id.view_mf_item_sent_no).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.view_mf_item_sent_yes).setVisibility(View.GONE);
        }

        // Enter button
        view.findViewById(R.id.view_medical_form_enter).setTag(item);
        // The row's form is kept as the button's tag, so the listener reads it back from the
        // clicked view and opens that form by its getNum1 value.
        view.findViewById(R.id.view_medical_form_enter).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Abre o formulário apenas se nenhum estiver aberto
                MedicalFormFragment fragment = (MedicalFormFragment) NavigationHelper.getFragment(FragmentTag.MedicalForm);

                if (fragment == null) {

                    MedicalForm form = (MedicalForm) view.getTag();
                    NavigationHelper.showMedicalFormFragment(FragmentTag.MedicalForm, R.id.container_details, form.getNum1());
                }
            }
        });
        return view;
    }
}
