/*
 * Displays a medical form loaded by the id given to newInstance, with many of its inputs disabled
 * or hidden. onCreate fetches the form through MedicalFormManager. onCreateView then calls
 * setMedicalFormContent to find the widgets, build the spinner adapters and attach listeners. Only
 * when the form has a num1 does it call setMedicalFormValues, which fills those widgets and the
 * exam, removal and action tables and relies on the adapters built just before. Listeners get the
 * shared MedicalForm and the views they need from view tags, and the exam and action buttons
 * append to both the form's lists and the on-screen tables.
 */
package br.com.brilaria.smobileresponder.view.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.dataContracts.entities.ActionTaken;
import br.com.brilaria.smobileresponder.dataContracts.entities.Disposition;
import br.com.brilaria.smobileresponder.dataContracts.entities.Hospital;
import br.com.brilaria.smobileresponder.dataContracts.entities.HospitalRegion;
import br.com.brilaria.smobileresponder.dataContracts.entities.MedicalForm;
import br.com.brilaria.smobileresponder.dataContracts.entities.MedicalFormAction;
import br.com.brilaria.smobileresponder.dataContracts.entities.MedicalFormExam;
import br.com.brilaria.smobileresponder.dataContracts.entities.MedicalFormRemoval;
import br.com.brilaria.smobileresponder.dataContracts.entities.RefuseReason;
import br.com.brilaria.smobileresponder.manager.CredentialsManager;
import br.com.brilaria.smobileresponder.manager.MedicalFormManager;
import br.com.brilaria.smobileresponder.resources.DateTimeHelper;
import br.com.brilaria.smobileresponder.view.FragmentTag;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MedicalFormFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the form id and onCreate reads it back.
     */
    private static final String ARG_ID_FICHA = "idFicha";

    /**
     * Id of the form to load; it stays null when the fragment has no arguments.
     */
    private String idFicha;

    /**
     * Form shown and edited by this screen. The same instance is also stored in view tags so
     * listeners can reach it, so replacing this field after onCreateView would leave those
     * listeners editing the old object.
     */
    private MedicalForm medicalForm;
    /**
     * Assigned in setMedicalFormContent; setMedicalFormValues reads its adapter, so the content
     * setup must run before the value fill.
     */
    private Spinner spinnerSex;

    /**
     * Gets region labels in the form 'id - description'; it is disabled and hidden on this screen.
     */
    private Spinner spinnerHospitalRegion;

    /**
     * Its adapter is rebuilt by updateHospitals each time a region is selected; it is disabled and
     * hidden on this screen.
     */
    private Spinner spinnerHospital;

    /**
     * Stays enabled and visible; the include-action handler reads its selection from the action
     * view.
     */
    private Spinner spinnerActionTaken;

    /**
     * Filled with refuse reasons but disabled and hidden, together with its header.
     */
    private Spinner spinnerRefuseReason;

    /**
     * Disabled from the start, so its selection is only ever set in code by setMedicalFormValues.
     */
    private Spinner spinnerDisposition;

    /**
     * Tag payloads for the include buttons. These are positional lists that the click handlers
     * cast back by index, so the add order in setMedicalFormContent must match the get order in
     * each handler.
     */
    private ArrayList<Object> examView;
    private ArrayList<Object> removalView;
    private ArrayList<Object> actionsView;

    /**
     * Empty public constructor, which the framework needs to re-create the fragment; the id comes
     * from the arguments set by newInstance.
     */
    public MedicalFormFragment() {

    }

    /**
     * The id goes into the arguments Bundle rather than a field, so it is still available when the
     * framework re-creates the fragment.
     */
    public static MedicalFormFragment newInstance(String idFicha) {
        MedicalFormFragment fragment = new MedicalFormFragment();
        Bundle boFicha = new Bundle();
        boFicha.putString(ARG_ID_FICHA, idFicha);
        fragment.setArguments(boFicha);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments a new empty form is used, and onCreateView then shows only the blank
        // widgets.
        if (getArguments() != null) {
            idFicha = getArguments().getString(ARG_ID_FICHA);

            // The form is fetched once here; every later edit on this screen goes to this
            // in-memory object.
            this.medicalForm = MedicalFormManager.getMedicalFormById(idFicha);
        } else {
            this.medicalForm = new MedicalForm();
        }
    }

    /**
     * Rebuilds the hospital spinner from every hospital whose region id equals the given one, each
     * labelled 'id - description'. For region '2', only hospitals of region '2' are listed. Each
     * call replaces the previous adapter, and a region with no hospitals leaves the spinner empty.
     * spinnerHospital must already be assigned by setMedicalFormContent.
     */
    public void updateHospitals(String hospitalRegionId) {
        List<Hospital> allHospitals = MedicalFormManager.getHospitals();
        List<Hospital> filteredHospitals = new ArrayList<>();

        for (Hospital hospital : allHospitals) {
            // String equality, so region ids must match exactly, including spacing and case.
            if (hospital.getHospitalRegionId().equals(hospitalRegionId)) {
                filteredHospitals.add(hospital);
            }
        }

        List<CharSequence> list = new ArrayList<CharSequence>();
        for (int i = 0; i < filteredHospitals.size(); i++) {
            Hospital hospital = filteredHospitals.get(i);
            list.add(hospital.getHospitalId() + " - " + hospital.getHospitalDescription());
        }
        ArrayAdapter<CharSequence> dataAdapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_dropdown_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerHospital.setAdapter(dataAdapter);;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_medical_form, container, false);

        // Must run first: it assigns the spinner fields and adapters that setMedicalFormValues
        // reads.
        setMedicalFormContent(view);

        // A form with a null or empty num1, such as the new form from onCreate, skips the fill so
        // the widgets stay blank.
        if (medicalForm.getNum1() != null && !medicalForm.getNum1().isEmpty()) {
            setMedicalFormValues(view);
        }

        return view;
    }

    /**
     * Copies the loaded form into the widgets built by setMedicalFormContent and appends one table
     * row for each stored exam, removal and action. Rows are only ever appended, so running it
     * twice on the same view would show each row twice.
     */
    public void setMedicalFormValues(View view) {
        // dados gerais
        ((TextView) view.findViewById(R.id.text_field_num1_exam)).setText(medicalForm.getNum1());
        ((TextView) view.findViewById(R.id.text_field_name_exam)).setText(medicalForm.getGeneralInfo().getVictimName());
        ((TextView) view.findViewById(R.id.text_field_age_exam)).setText(medicalForm.getGeneralInfo().getVictimAge());
        ((TextView) view.findViewById(R.id.text_field_months_exam)).setText(medicalForm.getGeneralInfo().getVictimAgeMonth());
        ((TextView) view.findViewById(R.id.text_cdts_form)).setText(medicalForm.getGeneralInfo().getCdts());

        // Sexo
        ArrayAdapter<String> spinnerAdapter = (ArrayAdapter<String>) spinnerSex.getAdapter();

        // The sex entry is selected by exact match of the formatted sex against the 'key - value'
        // labels; ArrayAdapter.getPosition returns -1 when no label matches.
        if (medicalForm.getGeneralInfo().getVictimSex() != null) {
            int spinnerPosition = spinnerAdapter.getPosition(medicalForm.getGeneralInfo().getFormattedVictimSex());
            spinnerSex.setSelection(spinnerPosition);
        }

        // Exame fisico
        List<MedicalFormExam> exams = medicalForm.getExams();
        // The 'no exam' placeholder is hidden once there is at least one exam and stays visible
        // for an empty list.
        TextView TVempty = (TextView) view.findViewById(R.id.fragment_medical_no_exam);
        if (exams.size() > 0) {
            TVempty.setVisibility(View.GONE);
        }

        for (int i = 0; i < exams.size(); i++) {
            MedicalFormExam exam = exams.get(i);
            // Each row is inflated with no root and taken out of its own layout file by id.
            TableLayout tableLayout = (TableLayout) view.findViewById(R.id.table_fisical_exam);
            TableRow row = (TableRow)
                    LayoutInflater.from(getActivity()).inflate(R.layout.fragment_medical_form_exam, null)
                            .findViewById(R.id.exam_row);

            ((TextView) row.findViewById(R.id.exam_datetime)).setText(DateTimeHelper.localDTStoDateString(exam.getCdts()));
            ((TextView) row.findViewById(R.id.exam_user)).setText(exam.getCreationUser());
            ((TextView) row.findViewById(R.id.exam_pa)).setText(exam.getPA());
            ((TextView) row.findViewById(R.id.exam_fc)).setText(exam.getFC());
            ((TextView) row.findViewById(R.id.exam_temp)).setText(exam.getTemp());
            ((TextView) row.findViewById(R.id.exam_fr)).setText(exam.getFR());
            ((TextView) row.findViewById(R.id.exam_hgt)).setText(exam.getHGT());
            ((TextView) row.findViewById(R.id.exam_spo2)).setText(exam.getSpo2());
            ((TextView) row.findViewById(R.id.exam_glasgow)).setText(exam.getGlasgow());
            ((TextView) row.findViewById(R.id.exam_situation)).setText(exam.getObservation());

            ((ViewGroup) row.getParent()).removeView(row);
            // The row still belonged to the layout it was inflated from, so it is detached just
            // above; adding a view that already has a parent throws IllegalStateException.
            tableLayout.addView(row);
            tableLayout.requestLayout();
        }

        // Removal
        List<MedicalFormRemoval> removal = medicalForm.getRemovals();
        // Same pattern as exams: the placeholder is hidden for a non-empty list, and each removal
        // gets one inflated row that is detached before being added.
        TextView TVemptyRemoval = (TextView) view.findViewById(R.id.fragment_medical_no_removal);
        if (removal.size() > 0) {
            TVemptyRemoval.setVisibility(View.GONE);
        }

        for (int i = 0; i < removal.size(); i++) {
            MedicalFormRemoval rem = removal.get(i);
            // Region, hospital and reason cells show the removal's formatted text, not raw ids.
            TableLayout tableLayout = (TableLayout) view.findViewById(R.id.table_removal);
            TableRow row = (TableRow)
                    LayoutInflater.from(getActivity()).inflate(R.layout.fragment_medical_form_removal, null)
                            .findViewById(R.id.removal_row);

            ((TextView) row.findViewById(R.id.removal_datetime)).setText(DateTimeHelper.localDTStoDateString(rem.getCdts()));
            ((TextView) row.findViewById(R.id.removal_user)).setText(rem.getCreationUser());
            ((TextView) row.findViewById(R.id.removal_region)).setText(rem.getFormattedRegion());
            ((TextView) row.findViewById(R.id.removal_hospital)).setText(rem.getFormattedHospital());
            ((TextView) row.findViewById(R.id.removal_reason)).setText(rem.getFormattedReason());

            ((ViewGroup) row.getParent()).removeView(row);
            tableLayout.addView(row);
            tableLayout.requestLayout();
        }

        // Ações
        List<MedicalFormAction> actions = medicalForm.getActions();
        // Same pattern again for actions, with the 'no action' placeholder.
        TextView TVEmptyAction = (TextView) view.findViewById(R.id.fragment_medical_no_action);
        if (actions.size() > 0) {
            TVEmptyAction.setVisibility(View.GONE);
        }

        for (int i = 0; i < actions.size(); i++) {
            MedicalFormAction action = actions.get(i);
            TableLayout tableLayout = (TableLayout) view.findViewById(R.id.table_action);
            TableRow row = (TableRow)
                    LayoutInflater.from(getActivity()).inflate(R.layout.fragment_medical_form_action, null)
                            .findViewById(R.id.action_row);

            ((TextView) row.findViewById(R.id.action_datetime)).setText(DateTimeHelper.localDTStoDateString(action.getCdts()));
            ((TextView) row.findViewById(R.id.action_user)).setText(action.getCreationUser());
            ((TextView) row.findViewById(R.id.action_action)).setText(action.getFormattedAction());
            ((TextView) row.findViewById(R.id.action_description)).setText(action.getMedical());

            ((ViewGroup) row.getParent()).removeView(row);
            tableLayout.addView(row);
            tableLayout.requestLayout();
        }

        // disposição do usuário
        ArrayAdapter<String> spinnerDispositionAdapter = (ArrayAdapter<String>) spinnerDisposition.getAdapter();

        // Disposition is matched by its formatted outcome text against the 'id - description'
        // labels; the spinner is disabled again right after, so the user cannot change it.
        if (medicalForm.getGeneralInfo().getFormattedOutcome() != null) {
            int spinnerPosition = spinnerDispositionAdapter.getPosition(medicalForm.getGeneralInfo().getFormattedOutcome());
            spinnerDisposition.setSelection(spinnerPosition);
        }
        spinnerDisposition.setEnabled(false);


        // Complete is compared through toString with "1", so only a value whose text is exactly
        // "1" checks the switch. The switch listener from setMedicalFormContent is already
        // attached, so a setChecked that changes the state calls it and writes "1" or "0" back to
        // the form.
        if (medicalForm.getComplete() != null && medicalForm.getComplete().toString().equals("1")) {
            ((Switch) view.findViewById(R.id.switch_form_complete)).setChecked(true);
        } else {
            ((Switch) view.findViewById(R.id.switch_form_complete)).setChecked(false);
        }
    }

    /**
     * Finds and configures the widgets. It builds each spinner adapter from MedicalFormManager
     * lists, hides or disables the region, hospital, refuse-reason and removal inputs, and wires
     * the listeners. The listeners read the form and their views from tags set here, not from the
     * fields.
     */
    public void setMedicalFormContent(View view) {
        // input dados gerais
        TextView etNum1 = (TextView) view.findViewById(R.id.text_field_num1_exam);
        // num1 identifies the form, so it is shown but not focusable and cannot be typed into.
        etNum1.setFocusable(false);

        // spinner sexo
        spinnerSex = (Spinner) view.findViewById(R.id.spinner_field_sex_exam);
        // The selection listener reads the form back from this tag.
        spinnerSex.setTag(medicalForm);
        // Labels are built by iterating a HashMap, whose order is not fixed, so the blank, '1 - F'
        // and '2 - M' entries can appear in any order.
        HashMap<String, String> mapSex = new HashMap<String, String>();
        mapSex.put(" ", " ");
        mapSex.put("1", "F");
        mapSex.put("2", "M");

        List<CharSequence> listSex = new ArrayList<CharSequence>();
        for (String key : mapSex.keySet()) {
            listSex.add(key + " - " + mapSex.get(key));
        }
        ArrayAdapter<CharSequence> dataAdapterSex = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, listSex);
        dataAdapterSex.setDropDownViewResource(android.R.layout.simple_spinner_item);
        spinnerSex.setEnabled(false);
        spinnerSex.setAdapter(dataAdapterSex);
        spinnerSex.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        MedicalForm mFicha = (MedicalForm) parent.getTag();

                        // Splits on '-' and keeps the trimmed part after it, so '1 - F' stores
                        // 'F', not '1', and the blank entry stores an empty string.
                        String[] sex = parent.getItemAtPosition(pos).toString().split("-");
                        String idSex = sex[1].trim();

                        mFicha.getGeneralInfo().setVictimSex(idSex);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        // spinner regiao
        spinnerHospitalRegion = (Spinner) view.findViewById(R.id.spinner_field_region_exam);

        // Region labels use 'id - description' so the listener can get the id back by splitting on
        // ' - '.
        List<HospitalRegion> hospitalRegion = MedicalFormManager.getHospitalRegions();
        List<CharSequence> list = new ArrayList<CharSequence>();
        for (int i = 0; i < hospitalRegion.size(); i++) {
            HospitalRegion region = hospitalRegion.get(i);
            list.add(region.getHospitalRegionId() + " - " + region.getHospitalRegionDescription());
        }
        ArrayAdapter<CharSequence> dataAdapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_dropdown_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerHospitalRegion.setAdapter(dataAdapter);
        spinnerHospitalRegion.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // For example, '3 - North' gives regionId '3', which then filters the
                        // hospital spinner.
                        String hospitalRegion = parent.getItemAtPosition(pos).toString();
                        String[] hospitalregionId = hospitalRegion.split(" - ");
                        String regionId = hospitalregionId[0];
                        updateHospitals(regionId);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        // Region and hospital inputs, with their headers, are disabled and hidden on this screen;
        // the region listener is still attached.
        spinnerHospitalRegion.setEnabled(false);
        view.findViewById(R.id.text_header_region_exam).setVisibility(View.GONE);
        spinnerHospitalRegion.setVisibility(View.GONE);

        // spinner hospital
        spinnerHospital = (Spinner) view.findViewById(R.id.spinner_field_hospital_exam);
        spinnerHospital.setEnabled(false);
        view.findViewById(R.id.text_header_hospital_exam).setVisibility(View.GONE);
        spinnerHospital.setVisibility(View.GONE);

        // spinner acao tomada
        spinnerActionTaken = (Spinner) view.findViewById(R.id.spinner_field_action_exam);

        // Action labels use 'id - description'; the include-action handler splits them back into
        // id and description.
        List<ActionTaken> actionTaken = MedicalFormManager.getActionsTaken();
        List<CharSequence> listActionTaken = new ArrayList<CharSequence>();
        for (int i = 0; i < actionTaken.size(); i++) {
            ActionTaken action = actionTaken.get(i);
            listActionTaken.add(action.getActionTakenId() + " - " + action.getActionTakenDescription());
        }
        ArrayAdapter<CharSequence> dataAdapterActionTaken = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_dropdown_item, listActionTaken);
        dataAdapterActionTaken.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerActionTaken.setAdapter(dataAdapterActionTaken);

        // spinner motivo da recusa
        spinnerRefuseReason = (Spinner) view.findViewById(R.id.spinner_field_reason_exam);

        // Reasons are loaded as 'id - description' labels even though the spinner is hidden below.
        List<RefuseReason> refuseReason = MedicalFormManager.getRefuseReasons();
        List<CharSequence> listRefuseReason = new ArrayList<CharSequence>();
        for (int i = 0; i < refuseReason.size(); i++) {
            RefuseReason reason = refuseReason.get(i);
            listRefuseReason.add(reason.getRefuseReasonId() + " - " + reason.getRefuseReasonDescription());
        }
        ArrayAdapter<CharSequence> dataAdapterRefuseReason = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_dropdown_item, listRefuseReason);
        dataAdapterRefuseReason.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRefuseReason.setAdapter(dataAdapterRefuseReason);

        spinnerRefuseReason.setEnabled(false);
        view.findViewById(R.id.text_header_reason_exam).setVisibility(View.GONE);
        spinnerRefuseReason.setVisibility(View.GONE);
        // The removal include button and its spacer are hidden as well.
        view.findViewById(R.id.space_removal_exam).setVisibility(View.GONE);
        view.findViewById(R.id.btn_include_removal_exam).setVisibility(View.GONE);

        // spinner disposição do usuário
        spinnerDisposition = (Spinner) view.findViewById(R.id.spinner_field_disposition_exam);
        // Disabled before its adapter is set; its value comes only from setMedicalFormValues.
        spinnerDisposition.setEnabled(false);
        // The selection listener reads the form from this tag.
        spinnerDisposition.setTag(medicalForm);

        List<Disposition> disposition = MedicalFormManager.getDispositions();
        List<CharSequence> listDisposition = new ArrayList<CharSequence>();
        for (int i = 0; i < disposition.size(); i++) {
            Disposition disp = disposition.get(i);
            listDisposition.add(disp.getDispositionId() + " - " + disp.getDispositionDescription());
        }
        ArrayAdapter<CharSequence> dataAdapterDisposition = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_dropdown_item, listDisposition);
        dataAdapterDisposition.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDisposition.setAdapter(dataAdapterDisposition);
        spinnerDisposition.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        MedicalForm mFicha = (MedicalForm) parent.getTag();

                        // Splits on '-' into id and description: '4 - Released' sets id '4' and
                        // description 'Released'. Only the text up to a second hyphen is kept, so
                        // a description containing '-' is cut at it.
                        String dispositionDescription = parent.getItemAtPosition(pos).toString();
                        String[] splitDispositionDescription = dispositionDescription.split("-");
                        String idDispositionTmp = splitDispositionDescription[0].trim();
                        String dispositionDsTmp = splitDispositionDescription[1].trim();

                        mFicha.getGeneralInfo().setIdOutcome(idDispositionTmp);
                        mFicha.getGeneralInfo().setDsOutcome(dispositionDsTmp);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        // Exame fisico inserir
        examView = new ArrayList<>();
        // Index order: 0 measures view, 1 situation view, 2 'no exam' placeholder, 3 the form.
        examView.add(view.findViewById(R.id.view_measures_exam));
        examView.add(view.findViewById(R.id.view_situation_exam));
        examView.add(view.findViewById(R.id.fragment_medical_no_exam));
        examView.add(medicalForm);

        view.findViewById(R.id.btn_include_fisical_exam).setTag(examView);
        view.findViewById(R.id.btn_include_fisical_exam).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the views and form by the positions fixed when examView was built.
                List<Object> viewList = (List<Object>) v.getTag();
                View measuresView = (View) viewList.get(0);
                View situationView = (View) viewList.get(1);
                View TVExamEmpty = (View) viewList.get(2);
                MedicalForm medicalForm = (MedicalForm) viewList.get(3);

                Date date = new Date();
                // The time is formatted once and used both as the row text and, parsed back by
                // localDateStringToDTS, as the stored cdts, so both show the same time.
                String date_time = DateTimeHelper.getDateFormat().format(date);
                String username = CredentialsManager.getLoggedUsername();
                String pa = ((TextView) measuresView.findViewById(R.id.text_field_pa_exam)).getText().toString();
                String fc = ((TextView) measuresView.findViewById(R.id.text_field_fc_exam)).getText().toString();
                String temp = ((TextView) measuresView.findViewById(R.id.text_field_temp_exam)).getText().toString();
                String freqResp = ((TextView) measuresView.findViewById(R.id.text_field_fr_exam)).getText().toString();
                String hgt = ((TextView) measuresView.findViewById(R.id.text_field_hgt_exam)).getText().toString();
                String spo2 = ((TextView) measuresView.findViewById(R.id.text_field_spo2_exam)).getText().toString();
                String glasgow = ((TextView) measuresView.findViewById(R.id.text_field_glasgow_exam)).getText().toString();
                String situation = ((TextView) situationView.findViewById(R.id.text_field_situation_exam)).getText().toString();

                MedicalFormExam newExam = new MedicalFormExam();
                newExam.setNum1(medicalForm.getNum1());
                // Row number is the list size plus one, taken before the add; two existing exams
                // give '3'.
                newExam.setRowNum(String.valueOf(medicalForm.getExams().size() + 1));
                newExam.setPA(pa);
                newExam.setFC(fc);
                newExam.setTemp(temp);
                newExam.setFR(freqResp);
                newExam.setHGT(hgt);
                newExam.setSpo2(spo2);
                newExam.setGlasgow(glasgow);
                newExam.setObservation(situation);
                newExam.setCreationUser(username);
                newExam.setCdts(DateTimeHelper.localDateStringToDTS(date_time));

                // The exam is added to the form in memory only; nothing in this handler persists
                // it.
                medicalForm.getExams().add(newExam);

                // The table is looked up through the activity, not the fragment view, so the
                // fragment view must be attached when the button is clicked.
                TableLayout tableLayout = (TableLayout) getActivity().findViewById(R.id.table_fisical_exam);
                TableRow row = (TableRow)
                        LayoutInflater.from(getActivity()).inflate(R.layout.fragment_medical_form_exam, null)
                                .findViewById(R.id.exam_row);
                ((TextView) row.findViewById(R.id.exam_datetime)).setText(date_time);
                ((TextView) row.findViewById(R.id.exam_user)).setText(username);
                ((TextView) row.findViewById(R.id.exam_pa)).setText(pa);
                ((TextView) row.findViewById(R.id.exam_fc)).setText(fc);
                ((TextView) row.findViewById(R.id.exam_temp)).setText(temp);
                ((TextView) row.findViewById(R.id.exam_fr)).setText(freqResp);
                ((TextView) row.findViewById(R.id.exam_hgt)).setText(hgt);
                ((TextView) row.findViewById(R.id.exam_spo2)).setText(spo2);
                ((TextView) row.findViewById(R.id.exam_glasgow)).setText(glasgow);
                ((TextView) row.findViewById(R.id.exam_situation)).setText(situation);

                ((ViewGroup) row.getParent()).removeView(row);
                tableLayout.addView(row);
                tableLayout.requestLayout();

                // Hides the placeholder after the first added exam.
                TVExamEmpty.setVisibility(View.GONE);
            }
        });

        // Remocao inserir
        removalView = new ArrayList<>();
        // Index order: 0 removal input view, 1 'no removal' placeholder; unlike the other lists,
        // no form is included.
        removalView.add(view.findViewById(R.id.view_removal));
        removalView.add(view.findViewById(R.id.fragment_medical_no_removal));

        view.findViewById(R.id.btn_include_removal_exam).setTag(removalView);
        view.findViewById(R.id.btn_include_removal_exam).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the selected labels of the region, hospital and reason spinners inside the
                // removal view, so each must have a selection. The labels are shown as they are in
                // a new row. Unlike the exam and action handlers, it adds nothing to the form's
                // removals and sets no user cell.
                List<Object> viewList = (List<Object>) v.getTag();
                View removalView = (View) viewList.get(0);
                View TVEmpty = (View) viewList.get(1);

                Date date = new Date();
                String date_time = DateTimeHelper.getDateFormat().format(date);
                Spinner spinnerRegion = (Spinner) removalView.findViewById(R.id.spinner_field_region_exam);
                String regionSel = spinnerRegion.getSelectedItem().toString();
                Spinner spinnerHospital = (Spinner) removalView.findViewById(R.id.spinner_field_hospital_exam);
                String hospitalSel = spinnerHospital.getSelectedItem().toString();
                Spinner spinnerReason = (Spinner) removalView.findViewById(R.id.spinner_field_reason_exam);
                String reasonSel = spinnerReason.getSelectedItem().toString();

                TableLayout tableLayout = (TableLayout) getActivity().findViewById(R.id.table_removal);
                TableRow row = (TableRow)
                        LayoutInflater.from(getActivity()).inflate(R.layout.fragment_medical_form_removal, null)
                                .findViewById(R.id.removal_row);
                ((TextView) row.findViewById(R.id.removal_datetime)).setText(date_time);
                ((TextView) row.findViewById(R.id.removal_region)).setText(regionSel);
                ((TextView) row.findViewById(R.id.removal_hospital)).setText(hospitalSel);
                ((TextView) row.findViewById(R.id.removal_reason)).setText(reasonSel);

                ((ViewGroup) row.getParent()).removeView(row);
                tableLayout.addView(row);
                tableLayout.requestLayout();

                TVEmpty.setVisibility(View.GONE);
            }
        });

        // Besides being hidden, the removal button is disabled, so this handler does not run from
        // the screen as built.
        view.findViewById(R.id.btn_include_removal_exam).setEnabled(false);

        // Acao realizada inserir
        actionsView = new ArrayList<>();
        // Index order: 0 action input view, 1 'no action' placeholder, 2 the form.
        actionsView.add(view.findViewById(R.id.view_action));
        actionsView.add(view.findViewById(R.id.fragment_medical_no_action));
        actionsView.add(medicalForm);

        view.findViewById(R.id.btn_include_action_exam).setTag(actionsView);
        view.findViewById(R.id.btn_include_action_exam).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the views and form by the positions fixed when actionsView was built.
                List<Object> viewList = (List<Object>) v.getTag();
                View actionView = (View) viewList.get(0);
                View TVEmpty = (View) viewList.get(1);
                MedicalForm medicalForm = (MedicalForm) viewList.get(2);

                Date date = new Date();
                String date_time = DateTimeHelper.getDateFormat().format(date);
                String username = CredentialsManager.getLoggedUsername();
                Spinner spinnerAction = (Spinner) actionView.findViewById(R.id.spinner_field_action_exam);
                // Requires the action spinner to have a selection, or getSelectedItem returns
                // null.
                String actionSel = spinnerAction.getSelectedItem().toString();
                String descriptionAction = ((TextView) actionView.findViewById(R.id.text_field_action_description_exam)).getText().toString();

                MedicalFormAction newAction = new MedicalFormAction();
                newAction.setNum1(medicalForm.getNum1());
                newAction.setCreationUser(username);

                // '5 - Splint' gives id '5' and description 'Splint'; text after a second hyphen
                // is dropped, while the row below shows the full label.
                String actionId = actionSel.split("-")[0].trim();
                String actionDs = actionSel.split("-")[1].trim();

                newAction.setIdAction(actionId);
                newAction.setDsAction(actionDs);
                newAction.setMedical(descriptionAction);
                newAction.setCdts(DateTimeHelper.localDateStringToDTS(date_time));

                // Added to the form in memory only, like new exams.
                medicalForm.getActions().add(newAction);

                TableLayout tableLayout = (TableLayout) getActivity().findViewById(R.id.table_action);
                TableRow row = (TableRow)
                        LayoutInflater.from(getActivity()).inflate(R.layout.fragment_medical_form_action, null)
                                .findViewById(R.id.action_row);
                ((TextView) row.findViewById(R.id.action_datetime)).setText(date_time);
                ((TextView) row.findViewById(R.id.action_user)).setText(username);
                ((TextView) row.findViewById(R.id.action_action)).setText(actionSel);
                ((TextView) row.findViewById(R.id.action_description)).setText(descriptionAction);

                ((ViewGroup) row.getParent()).removeView(row);
                tableLayout.addView(row);
                tableLayout.requestLayout();

                TVEmpty.setVisibility(View.GONE);
            }
        });

        // Ficha concluida
        Switch switchComplete = ((Switch) view.findViewById(R.id.switch_form_complete));
        // The listener reads the form back from this tag.
        switchComplete.setTag(medicalForm);
        switchComplete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MedicalForm mForm = (MedicalForm) buttonView.getTag();

                // Writes "1" when checked and "0" otherwise, which is the same text that
                // setMedicalFormValues tests.
                if (isChecked) {
                    mForm.setComplete("1");
                } else {
                    mForm.setComplete("0");
                }
            }
        });

        // The switch is disabled, so its state changes only through setChecked in
        // setMedicalFormValues.
        view.findViewById(R.id.switch_form_complete).setEnabled(false);

        // The save button is relabelled with the back string and only navigates to the
        // dispatched-event fragment in container_details; nothing in it saves the form.
        view.findViewById(R.id.btn_save_medical_form).setTag(medicalForm);
        ((Button) view.findViewById(R.id.btn_save_medical_form)).setText(getString(R.string.fragment_medical_form_back));
        view.findViewById(R.id.btn_save_medical_form).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationHelper.showFragment(FragmentTag.DispatchedEvent, R.id.container_details);
            }
        });
    }
}
