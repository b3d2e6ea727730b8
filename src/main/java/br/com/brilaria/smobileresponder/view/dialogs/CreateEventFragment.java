/*
 * Collects the data for a new event (type, origin, patient name, age in years and months, sex and
 * a required comment) and sends a CreateEventRequest built with the current location and the
 * logged unit and phone. The type spinner is filled in onStart from the event types cached in
 * EventsManager. When none are cached, loadEventTypes fetches them; its success handler fills the
 * spinner again, and a failed fetch dismisses the dialog. The type spinner is built from that list
 * in order, so a spinner position is also an index into EventsManager.getEventTypes(), which
 * createEvent relies on. The dialog dismisses itself only after the create request reports
 * success.
 */
package br.com.brilaria.smobileresponder.view.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.dataContracts.entities.EventType;
import br.com.brilaria.smobileresponder.manager.CredentialsManager;
import br.com.brilaria.smobileresponder.manager.EventsManager;
import br.com.brilaria.smobileresponder.manager.NetworkManager;
import br.com.brilaria.smobileresponder.manager.TrackerManager;
import br.com.brilaria.smobileresponder.network.IRequestHandler;
import br.com.brilaria.smobileresponder.network.requests.CreateEventRequest;
import br.com.brilaria.smobileresponder.network.requests.GetEventTypesRequest;

import java.util.ArrayList;
import java.util.List;

public class CreateEventFragment extends DialogFragment {

    /**
     * Text of the checked radio button in the sex group, set by the group's listener. It stays
     * null until a button is checked and is sent as is.
     */
    private String sex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_createevent, container, false);

        Button btnCancel = view.findViewById(R.id.createEvent_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button btnCreate = view.findViewById(R.id.createEvent_create);
        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createEvent();
            }
        });

        RadioGroup radioGroup = view.findViewById(R.id.createEvent_group_sex);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                sex = radioButton.getText().toString();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Filling here rather than in onCreateView means getView() is already set, which
        // fillEventTypes(null) needs in order to find the spinners. With no cached types this
        // starts a fetch instead.
        fillEventTypes(null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.createEvent_title);
        return dialog;
    }

    /**
     * Checks run in order, and the first failure shows an alert and stops: missing location, no
     * event type selected, age over 120, months over 11, then an empty comment. The request is
     * sent only when all of them pass, and the dialog stays open for every alert.
     */
    private void createEvent() {

        Location location =  TrackerManager.getCurrentLocation();
        // Location is checked before any field is read, so without a location none of the other
        // inputs are validated.
        if (location == null) {
            NavigationHelper.showAlertDialog(R.string.createEvent_alert_title, R.string.createEvent_alert_locationRequired, null);
        }
        else {
            Spinner spnEventTypes = getView().findViewById(R.id.createEvent_type);
            Spinner spnOrigin = getView().findViewById(R.id.createEvent_origin);

            int typeIndex = spnEventTypes.getSelectedItemPosition();
            int originIndex = spnOrigin.getSelectedItemPosition();
            EditText editpatientName = getView().findViewById(R.id.createEvent_patient_name);
            String patientName = editpatientName.getText().toString();
            EditText editpatientAge = getView().findViewById(R.id.createEvent_age);
            String patientAge = editpatientAge.getText().toString();
            EditText editpatientMonth = getView().findViewById(R.id.createEvent_months);
            String patientMonths = editpatientMonth.getText().toString();
            String origin = "";

            // getSelectedItemPosition returns -1 when the type spinner has no items, such as
            // before the types are loaded.
            if (typeIndex < 0) {
                NavigationHelper.showAlertDialog(R.string.createEvent_alert_title, R.string.createEvent_alert_typeRequired, null);
            }
            else {
                // position 0 is the "select origin" placeholder
                if (originIndex > 0) {
                    origin = spnOrigin.getSelectedItem().toString();
                }
                // An empty age or months value skips the range check. For example, age "121" is
                // rejected while "120" passes, and months "12" is rejected while "11" passes.
                if(!TextUtils.isEmpty(patientAge) && Integer.parseInt(patientAge) > 120){
                    NavigationHelper.showAlertDialog(R.string.createEvent_age_title, R.string.createEvent_age_exceed, null);
                }else if(!TextUtils.isEmpty(patientMonths) && Integer.parseInt(patientMonths) > 11){
                    NavigationHelper.showAlertDialog(R.string.createEvent_months_title, R.string.createEvent_months_exceed, null);
                }else{
                    // typeIndex is valid here because the spinner items were built from this same
                    // list in the same order.
                    EventType eventType = EventsManager.getEventTypes().get(typeIndex);
                    EditText editComments = getView().findViewById(R.id.createEvent_comments);
                    String comments = editComments.getText().toString();

                    if (TextUtils.isEmpty(comments)) {
                        NavigationHelper.showAlertDialog(R.string.createEvent_alert_title, R.string.createEvent_alert_commentRequired, null);
                    }
                    else {
                        String phoneNumberCaller = CredentialsManager.getLoggedPhone();
                        String nomination = comments;
                        // The third argument is passed as an empty string and the comment text
                        // goes in as the nomination. Origin is empty when the placeholder is
                        // selected.
                        CreateEventRequest request = new CreateEventRequest(CredentialsManager.getLoggedUnit(), eventType.getCode(), "",
                                nomination, patientName, patientAge, patientMonths, sex, origin, phoneNumberCaller, location);
                        // On success an alert confirms and the dialog dismisses; the error
                        // callback does nothing, so the dialog stays open with its inputs.
                        request.setHandler(new IRequestHandler() {
                            @Override
                            public void onSuccess() {
                                NavigationHelper.showAlertDialog(R.string.createEvent_alert_title, R.string.createEvent_alert_success, null);
                                dismiss();
                            }

                            @Override
                            public void onError() {
                            }
                        });
                        NetworkManager.sendRequest(request);
                    }
                }
            }
        }
    }

    /**
     * Requests the event types from the network. This method returns before the types arrive, so
     * the handler decides what happens once the request completes.
     */
    private void loadEventTypes() {
        GetEventTypesRequest request = new GetEventTypesRequest();
        request.setHandler(new IRequestHandler() {
            @Override
            public void onSuccess() {
                // A dialog closed meanwhile has no view; the next start fills the cached types.
                if (getView() != null) fillEventTypes(null);
            }
            @Override
            public void onError() {
                // A failed load closes the dialog, since the type spinner would otherwise stay
                // empty.
                dismiss();
            }
        });
        NetworkManager.sendRequest(request);
    }

    /**
     * Builds both spinners from the given root view, or from getView() when parentView is null, as
     * in both calls in this class. If EventsManager has no cached list, it starts loadEventTypes
     * and returns without touching the spinners, so they stay empty until the load succeeds.
     */
    private void fillEventTypes(View parentView) {
        List<EventType> list =  EventsManager.getEventTypes();
        if (list == null) {
            loadEventTypes();
            return;
        }

        View view;
        if (parentView == null) {
            view = getView();
        }
        else {
            view = parentView;
        }

        List spinnerList = new ArrayList<String>();
        int total = list.size();
        for(int i=0; i<total; i++) {
            // Descriptions are shown upper-cased, one per event type and in list order, which
            // keeps spinner positions aligned with the list.
            spinnerList.add(list.get(i).getDescription().toUpperCase());
        }

        ArrayAdapter<String> adapterEventTypes = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, spinnerList);
        adapterEventTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spnEventTypes = view.findViewById(R.id.createEvent_type);
        spnEventTypes.setAdapter(adapterEventTypes);

        // Index 0 is the placeholder that createEvent treats as no origin; for any other
        // selection, its text is sent as the origin.
        String [] Origin = {"SELECIONE ORIGEM","RESIDENCIA","VIA PUBLICA","UNIDADE DE SAUDE" };
        ArrayAdapter<String> OriginArrayAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, Origin);
        OriginArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spnOrigin = view.findViewById(R.id.createEvent_origin);
        spnOrigin.setAdapter(OriginArrayAdapter);
    }
}
