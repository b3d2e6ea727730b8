/*
 * Shows the one event dispatched to the logged-in unit and lets the responder open or reload its
 * medical form. onCreateView inflates the layout, keeps the panels and refresh buttons in fields
 * and wires the fixed buttons. onActivityCreated then calls updateEvent, which reads
 * EventsManager.getDispatchedEvent() and fills every field, so updateEvent depends on onCreateView
 * having run. The refresh buttons send a GetUnitRequest and redraw on success. The form buttons
 * send a GetUpdatedFormRequest through NetworkManager, and its handlers open MedicalFormFragment
 * in the details container, using the local MedicalFormManager copy to choose between alerts.
 */
package br.com.brilaria.smobileresponder.view.fragments;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.dataContracts.entities.AgencyEvent;
import br.com.brilaria.smobileresponder.dataContracts.entities.DispatchedRadio;
import br.com.brilaria.smobileresponder.dataContracts.entities.MedicalForm;
import br.com.brilaria.smobileresponder.manager.CredentialsManager;
import br.com.brilaria.smobileresponder.manager.EventsManager;
import br.com.brilaria.smobileresponder.manager.MedicalFormManager;
import br.com.brilaria.smobileresponder.manager.NetworkManager;
import br.com.brilaria.smobileresponder.network.IRequestHandler;
import br.com.brilaria.smobileresponder.network.requests.GetUnitRequest;
import br.com.brilaria.smobileresponder.network.requests.GetUpdatedFormRequest;
import br.com.brilaria.smobileresponder.resources.DateTimeHelper;
import br.com.brilaria.smobileresponder.resources.TemplatedListAdapter;
import br.com.brilaria.smobileresponder.view.FragmentTag;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Acts as its own row factory: each comment string of the event becomes a row built by buildView.
 */
public class DispatchedEventFragment extends Fragment
        implements TemplatedListAdapter.ITemplateFactory<String> {

    /**
     * emptyTextView and eventView are switched as a pair by updateEvent, so exactly one of them is
     * visible after each redraw.
     */
    private View emptyTextView;
    private View eventView;
    /**
     * receivedOnView and receivedOffView are also switched as a pair, by whether
     * MedicalFormManager holds a form for the shown event.
     */
    private View receivedOnView;
    private View receivedOffView;
    /**
     * btnAtualizar is visible only while there is no dispatched event; btnAtualizarInfo is not
     * toggled here and triggers the same reload.
     */
    private View btnAtualizar;
    private View btnAtualizarInfo;

    /**
     * Redraws the whole panel from the event EventsManager currently holds and can be called again
     * at any time, as the refresh handlers do. Empty text fields get the placeholder " - " instead
     * of blank space, for example an empty victim name shows "Nome da Vítima:  - ".
     */
    public void updateEvent() {
        AgencyEvent event = EventsManager.getDispatchedEvent();
        // With no event only the empty message and refresh button are shown; the event view is
        // hidden but its old text is left in place.
        if (event == null) {
            btnAtualizar.setVisibility(View.VISIBLE);
            emptyTextView.setVisibility(View.VISIBLE);
            eventView.setVisibility(View.GONE);
            return;
        }

        btnAtualizar.setVisibility(View.GONE);
        emptyTextView.setVisibility(View.GONE);
        eventView.setVisibility(View.VISIBLE);

        SimpleDateFormat dateFormat = DateTimeHelper.getDateFormat();
        // All lookups below go through the fragment's root view, which only exists between
        // onCreateView and view destruction.
        View v = getView();
        ((TextView)v.findViewById(R.id.fragment_dispatched_event_id)).setText(event.getEventId());
        ((TextView)v.findViewById(R.id.fragment_dispatched_event_type)).setText(
                event.getType().toUpperCase() + " - " + event.getSubType().toUpperCase());
        ((TextView)v.findViewById(R.id.fragment_dispatched_event_address)).setText(event.getAddress());
        // A location of exactly (0, 0) gets the warning icon and any other pair gets the sent
        // icon; when there is no location object the icon keeps whatever it showed before.
        if (event.getLocation() != null) {
            if (event.getLocation().getLatitude() == 0 && event.getLocation().getLongitude() == 0) {
                ((ImageView) v.findViewById(R.id.imageCheckLatLon)).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.warning));
            } else {
                ((ImageView) v.findViewById(R.id.imageCheckLatLon)).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sent));
            }
        }
        ((TextView)v.findViewById(R.id.fragment_dispatched_event_reference)).setText("Referência: " + (event.getReference().equals("") ? " - " : event.getReference()));
        ((TextView)v.findViewById(R.id.fragment_dispatched_event_date)).setText(dateFormat.format(event.getCreatedTime()));
        ((TextView)v.findViewById(R.id.fragment_dispatched_event_priority)).setText("Prioridade: " + event.getPriority().getDescription());


        ((TextView)v.findViewById(R.id.fragment_dispatched_event_victimname)).setText("Nome da Vítima: " + (event.getVictimName().equals("") ? " - " : event.getVictimName()));
        ((TextView)v.findViewById(R.id.fragment_dispatched_event_victimsex)).setText("Sexo: " + (event.getVictimSex().equals("") ? " - " : event.getVictimSex()));
        ((TextView)v.findViewById(R.id.fragment_dispatched_event_victimage)).setText("Idade: " + (event.getVictimAge().equals("") ? " - " : event.getVictimAge()));
        ((TextView)v.findViewById(R.id.fragment_dispatched_event_victimagemonth)).setText("Meses: " + (event.getVictimAgeMonth().equals("") ? " - " : event.getVictimAgeMonth()));
        ((TextView)v.findViewById(R.id.fragment_dispatched_event_complaint)).setText("Queixa: " + (event.getVictimComplaint().equals("") ? " - " : event.getVictimComplaint().toUpperCase()));
        ((TextView)v.findViewById(R.id.fragment_dispatched_event_conduct)).setText("Conduta: " + (event.getVictimConduct().equals("") ? " - " : event.getVictimConduct()));
        ((TextView)v.findViewById(R.id.fragment_dispatched_call_source)).setText("Origem chamado: " + (event.getCallSource().equals("") ? " - " : event.getCallSource()));

        LinearLayout lytComments =
                (LinearLayout)v.findViewById(R.id.fragment_dispatched_event_comments);
        // Old comment rows are removed first because updateEvent runs on every refresh; without
        // this each reload would append the same comments again.
        lytComments.removeAllViews();
        List<String> comments = event.getComments();
        if (comments != null) {
            // The adapter is used only to build rows through buildView; rows are added straight to
            // the LinearLayout with no convertView and no parent, so each one is a new inflation.
            TemplatedListAdapter<String> adapter = new TemplatedListAdapter<>(
                    getActivity(), event.getComments(), this);
            int i = 0, count = comments.size();
            View item;
            for (; i < count; ++i) {
                item = adapter.getView(i, null, null);
                lytComments.addView(item);
            }
        }

        ((TextView)v.findViewById(R.id.fragment_dispatched_event_agency)).setText("Agência: " + event.getAgency());
        ((TextView)v.findViewById(R.id.fragment_dispatched_event_area)).setText("Grupo de Despacho: " + event.getDispatchGroup());

        // Takes the operator radio of the first DispatchedRadio whose unit id equals the logged
        // unit; if none matches or the list is null the field shows " - ".
        String radio = "";
        if (event.getDispatchedRadioList() != null) {
            for (DispatchedRadio r : event.getDispatchedRadioList()) {
                if (r.getUnitId().equals(CredentialsManager.getLoggedUnit())) {
                    radio = r.getOperatorRadio();
                    break;
                }
            }
        }
        // When the value contains " - ", only the second segment is kept: "R1 - Operator" becomes
        // "Operator", and "A - B - C" becomes "B".
        if (radio.split(" - ").length > 1)
        {
            radio = radio.split(" - ")[1];
        }

        ((TextView)v.findViewById(R.id.fragment_dispatched_event_operatorradio)).setText("Operador de Rádio: " + (radio.equals("")? " - " : radio));

        ((TextView)v.findViewById(R.id.fragment_dispatched_event_callername)).setText("Nome do Solicitante: " + (event.getCallerName().equals("")? " - " : event.getCallerName()));
        ((TextView)v.findViewById(R.id.fragment_dispatched_event_regulationmedic)).setText("Médico Regulador: " + (event.getRegulationMedic().equals("")? " - " : event.getRegulationMedic()));
        ((TextView)v.findViewById(R.id.fragment_dispatched_event_hospitaltoken)).setText("Senha: " + (event.getHospitalToken().equals("")? " - " : event.getHospitalToken()));

        ((TextView)v.findViewById(R.id.fragment_dispatched_event_hospital)).setText("Hospital: " + (event.getHospital().equals("")? " - " : event.getHospital()));
        ((TextView)v.findViewById(R.id.fragment_dispatched_event_district)).setText("Bairro: " + (event.getDistrict().equals("")? " - " : event.getDistrict()));
        ((TextView)v.findViewById(R.id.fragment_dispatched_event_municipality)).setText("Município: " + (event.getMunicipality().equals("")? " - " : event.getMunicipality()));

        // The event id is stored in the button tag at draw time, so the click builds its request
        // for the event that was shown when the panel was drawn.
        v.findViewById(R.id.fragment_dispatched_event_form_enter).setTag(event.getEventId());
        v.findViewById(R.id.fragment_dispatched_event_form_enter).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The request is built before the local check but is sent only in the else
                        // branch below.
                        GetUpdatedFormRequest request = new GetUpdatedFormRequest();
                        request.setAgencyEventId((String)v.getTag());

                        request.setHandler(
                                new IRequestHandler() {
                                    @Override
                                    public void onSuccess() {
                                        // On success the form is opened only when no
                                        // MedicalFormFragment is already present; an open one is
                                        // left as it is.
                                        MedicalFormFragment frag = (MedicalFormFragment) NavigationHelper.getFragment(FragmentTag.MedicalForm);
                                        if (frag == null) {
                                            NavigationHelper.showMedicalFormFragment(
                                                    FragmentTag.MedicalForm, R.id.container_details,
                                                    EventsManager.getDispatchedEvent().getEventId());
                                        }
                                    }

                                    @Override
                                    public void onError() {
                                        // On failure, a local copy of the form means the user is
                                        // told and can open it offline; with no local copy only an
                                        // error alert appears.
                                        MedicalForm form = MedicalFormManager.getMedicalFormById(
                                                EventsManager.getDispatchedEvent().getEventId());
                                        if (form == null) {
                                            NavigationHelper.showAlertDialog(
                                                    R.string.dialog_confirm_retrieve_title,
                                                    R.string.alert_medical_form_query_error, null);
                                        } else {
                                            NavigationHelper.showAlertDialog(
                                                    R.string.alert_dispatchedevent_formsent_title,
                                                    R.string.alert_medical_form_query_offline,
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    NavigationHelper.showMedicalFormFragment(FragmentTag.MedicalForm,
                                                                            R.id.container_details,
                                                                            EventsManager.getDispatchedEvent().getEventId());
                                                                }
                                                            });
                                        }
                                    }
                        });

                        // A local form whose sent flag equals "F" skips the network: an alert is
                        // shown and confirming it opens the local form. A missing form, a null
                        // flag or any other flag value sends the request instead.
                        MedicalForm content = MedicalFormManager.getMedicalFormById(
                                EventsManager.getDispatchedEvent().getEventId());
                        if (content != null
                                && content.getSent() != null
                                && content.getSent().equals("F")) {
                            NavigationHelper.showAlertDialog(R.string.alert_dispatchedevent_formsent_title,
                                    R.string.alert_medical_form_sent_state_error,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            NavigationHelper.showMedicalFormFragment(FragmentTag.MedicalForm,
                                                    R.id.container_details,
                                                    EventsManager.getDispatchedEvent().getEventId());
                                        }
                                    });
                        } else {
                            NetworkManager.sendRequest(request);
                        }
                    }
                }
        );
        // Reload asks for confirmation first; only the confirm button builds and sends the
        // request, using the event id current at that moment rather than the tag.
        v.findViewById(R.id.fragment_dispatched_event_form_retrieve).setTag(event.getEventId());
        v.findViewById(R.id.fragment_dispatched_event_form_retrieve).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavigationHelper.showAskDialog(R.string.dialog_confirm_retrieve_title,
                                R.string.dialog_confirm_retrieve_message,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        GetUpdatedFormRequest request = new GetUpdatedFormRequest();
                                        request.setAgencyEventId(EventsManager.getDispatchedEvent().getEventId());

                                        request.setHandler(
                                                new IRequestHandler() {
                                                    @Override
                                                    public void onSuccess() {
                                                        MedicalFormFragment frag = (MedicalFormFragment) NavigationHelper.getFragment(FragmentTag.MedicalForm);
                                                        if (frag == null) {
                                                            NavigationHelper.showMedicalFormFragment(
                                                                    FragmentTag.MedicalForm, R.id.container_details,
                                                                    EventsManager.getDispatchedEvent().getEventId());
                                                        }
                                                    }

                                                    // A failed reload shows nothing and leaves the
                                                    // current screen unchanged.
                                                    @Override
                                                    public void onError() {
                                                    }
                                                }
                                        );
                                        NetworkManager.sendRequest(request);
                                    }
                                }, null);
                    }
                }
        );
        // The hospital location icon is shown, and clickable, only when the event has a non-empty
        // LatLon string.
        if (event.getLatLon().equals("")) {
            v.findViewById(R.id.imageLocationHospital).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.imageLocationHospital).setVisibility(View.VISIBLE);
            v.findViewById(R.id.imageLocationHospital).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Strip the prefix and the closing parenthesis, leaving "lat,lon"
                            String[] parts;
                            // The listener reads LatLon from the event captured at draw time, not
                            // from EventsManager. With "LL2(" present four leading characters are
                            // dropped, otherwise three; the last character is always dropped.
                            // Example: "LL2(-23.5,-46.6)" gives "-23.5,-46.6", so lat is -23.5 and
                            // lon is -46.6.
                            if (event.getLatLon().contains("LL2(")) parts = event.getLatLon().substring(4, event.getLatLon().length() - 1).split(",");
                            else parts = event.getLatLon().substring(3, event.getLatLon().length() - 1).split(",");
                            double lat = Double.parseDouble(parts[0]);
                            double lon = Double.parseDouble(parts[1]);
                            EventsManager.navigateToLatLon(lat, lon);
                        }
                    }
            );
        }

        // The received indicator reflects only whether a local form exists for this event id, not
        // whether it has been sent.
        MedicalForm form = MedicalFormManager.getMedicalFormById(event.getEventId());
        if (form == null) {
            receivedOnView.setVisibility(View.GONE);
            receivedOffView.setVisibility(View.VISIBLE);
        } else {
            receivedOnView.setVisibility(View.VISIBLE);
            receivedOffView.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates without attaching to the container and stores the views that updateEvent toggles,
     * so these fields are set before updateEvent first runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View eventFragment =
                inflater.inflate(R.layout.fragment_dispatched_event, container, false);
        emptyTextView = eventFragment.findViewById(R.id.fragment_dispatchedevent_empty);
        eventView = eventFragment.findViewById(R.id.fragment_dispatchedevent_eventview);
        btnAtualizar = eventFragment.findViewById(R.id.fragment_dispatchedevent_refresh);
        btnAtualizarInfo = eventFragment.findViewById(R.id.btn_refresh_event_info);
        receivedOnView = eventFragment.findViewById(R.id.fragment_dispatched_form_received_on);
        receivedOffView = eventFragment.findViewById(R.id.fragment_dispatched_form_received_off);

        // Both attach-media and add-comments buttons only show an alert built from string
        // resources.
        eventFragment.findViewById(R.id.dispatchedEvent_attachMedia).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavigationHelper.showAlertDialog(R.string.dispatchedEvent_attachMedia,
                                R.string.dispatchedEvent_function_unavailable, null);
                    }
                }
        );
        eventFragment.findViewById(R.id.dispatchedEvent_addComments).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavigationHelper.showAlertDialog(R.string.dispatchedEvent_addComments,
                                R.string.dispatchedEvent_function_unavailable, null);
                    }
                }
        );
        // The navigate button delegates to navigateToEvent, which routes to the dispatched event
        // held by EventsManager.
        eventFragment.findViewById(R.id.dispatchedEvent_navigateTo).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        navigateToEvent();
                    }
                }
        );
        // Both refresh buttons ask for the unit again and redraw only on success, while the view
        // still exists. A failure leaves the current content as it is.
        btnAtualizar.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GetUnitRequest request = new GetUnitRequest();
                        request.setHandler(
                                new IRequestHandler() {
                                    @Override
                                    public void onSuccess() {
                                        if (getView() != null) updateEvent();
                                    }

                                    @Override
                                    public void onError() {

                                    }
                                });
                        NetworkManager.sendRequest(request);
                    }
                }
        );
        btnAtualizarInfo.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GetUnitRequest request = new GetUnitRequest();
                        request.setHandler(
                                new IRequestHandler() {
                                    @Override
                                    public void onSuccess() {
                                        if (getView() != null) updateEvent();
                                    }

                                    @Override
                                    public void onError() {

                                    }
                                });
                        NetworkManager.sendRequest(request);
                    }
                }
        );
        return eventFragment;
    }

    /**
     * The first fill happens here, after the view hierarchy from onCreateView exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateEvent();
    }

    /**
     * Ignores the recycled view and always inflates a new row; parent may be null, as updateEvent
     * passes it.
     */
    @Override
    public View buildView(LayoutInflater inflater, String comments, View view, ViewGroup parent) {
        View item = inflater.inflate(R.layout.view_eventcomment_item, parent, false);

        TextView txtContent = (TextView)item.findViewById(R.id.view_eventcomment_content);
        txtContent.setText(comments);

        return item;
    }

    public void navigateToEvent() {
        EventsManager.navigateToEvent();
    }

    /**
     * Opens the add-comment screen by tag with no argument.
     */
    public void addComments() {
        NavigationHelper.showFragment(FragmentTag.AddComment, null);
    }

    /**
     * Opens the media selection screen by tag with no argument.
     */
    public void attachMedia() {
        NavigationHelper.showFragment(FragmentTag.SelectMedia, null);
    }
}
