/*
 * Searches for one event by the number typed into the field and fills a details panel with what
 * comes back. A button click runs buscarEvento, which clears the event held in EventManager, hides
 * the panel and sends a GetEventByIdRequest through NetworkManager. On success, exibeDados reads
 * the event back from EventManager rather than from the request, then fills every field. Each
 * comment becomes a row built by buildView, with the fragment itself acting as the list adapter's
 * template factory.
 */
package br.com.brilaria.smobileresponder.view.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.dataContracts.entities.AgencyEvent;
import br.com.brilaria.smobileresponder.manager.EventManager;
import br.com.brilaria.smobileresponder.manager.NetworkManager;
import br.com.brilaria.smobileresponder.network.IRequestHandler;
import br.com.brilaria.smobileresponder.network.requests.GetEventByIdRequest;
import br.com.brilaria.smobileresponder.resources.DateTimeHelper;
import br.com.brilaria.smobileresponder.resources.TemplatedListAdapter;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * The fragment implements ITemplateFactory<String> so that it can supply the row layout for event
 * comments, with each String being one comment's text.
 */
@SuppressWarnings({"unused", "ConstantConditions"})
public class FindEventFragment extends Fragment implements TemplatedListAdapter.ITemplateFactory<String> {
    // Kept as plain View and cast where used: txtFindEvent is cast to EditText to read the typed
    // number.
    private View txtFindEvent, btnFindEvent;
    // The panel holding all event details; it stays GONE until a stored event is found.
    private View eventView;

    // Android re-creates fragments through a public no-argument constructor, so this one must
    // stay.
    public FindEventFragment(){

    }

    // Inflates the layout without attaching it, since the framework adds the returned view to the
    // container itself. The details panel starts hidden so nothing shows before a search.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_find_event, container, false);

        eventView = contentView.findViewById(R.id.fragment_find_event_eventview);
        eventView.setVisibility(View.GONE);
        btnFindEvent = contentView.findViewById(R.id.fragment_find_event_button);
        txtFindEvent = contentView.findViewById(R.id.fragment_find_event_id);
        btnFindEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buscarEvento();
            }
        });

        return contentView;
    }

    // Runs on each button click.
    public void buscarEvento(){
        // Clearing the stored event and hiding the panel first means an earlier search's event is
        // not shown again when this request fails or finds nothing.
        EventManager.setEvent(null);
        eventView.setVisibility(View.GONE);
        String eventId = ((EditText) txtFindEvent).getText().toString();

        // An empty field sends no request and shows the warning dialog instead.
        if (!eventId.equals("")) {

            GetEventByIdRequest request = new GetEventByIdRequest(eventId);
            request.setHandler(new IRequestHandler() {
                @Override
                public void onError() {
                    eventView.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess() {
                    // The result is read back from EventManager, not from the request; if nothing
                    // is stored there, or the screen was left meanwhile, the panel stays hidden.
                    if (getView() != null) exibeDados();
                }
            });

            NetworkManager.sendRequest(request);

        } else {
            // The dialog cannot be cancelled, so the user has to press Ok, whose handler does
            // nothing beyond closing it.
            new AlertDialog.Builder(NavigationHelper.getCurrentActivity())
                .setTitle("Atenção")
                    .setMessage("Favor informar um número de ocorrência válido.")
                    .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
                    }
                }).show();
        }
    }

    // Fills every field from EventManager's current event, or hides the panel when none is stored.
    private void exibeDados(){
        AgencyEvent ce = EventManager.getEvent();

        if (ce != null){
            eventView.setVisibility(View.VISIBLE);

            // The date format comes from DateTimeHelper, so created times look the same here as
            // anywhere else that helper is used.
            SimpleDateFormat df = DateTimeHelper.getDateFormat();

            // Every field lookup below goes through the fragment's root view, so this only works
            // while that view exists, which the getView check in onSuccess ensures.
            View contentView = getView();

            // ID
            TextView textView = (TextView) contentView.findViewById(R.id.fragment_find_event_id);
            textView.setText(ce.getEventId());

            // Tipo
            textView = (TextView) contentView.findViewById(R.id.fragment_find_event_type);
            textView.setText(ce.getType() + " - " + ce.getSubType());

            // Endereço
            textView = (TextView) contentView.findViewById(R.id.fragment_find_event_address);
            textView.setText(ce.getAddress());

            // Data
            textView = (TextView) contentView.findViewById(R.id.fragment_find_event_date);
            textView.setText(df.format(ce.getCreatedTime()));

            // Prioridade
            textView = (TextView) contentView.findViewById(R.id.fragment_find_event_priority);
            textView.setText("Prioridade: " + ce.getPriority().getDescription());

            // Status
            textView = (TextView) contentView.findViewById(R.id.fragment_find_event_status);
            textView.setText("Status: " + ce.getStatusName());

            //Unidades Despachadas
            List<String> units = ce.getAssignedUnits();
            // Joins the unit names with ", ". For example, ["A", "B", "C"] becomes "A, B, C". A
            // null or empty list leaves the string empty.
            String joinedUnits = "";
            if (units != null){
                int total = units.size();
                for (int i = 0; i < total; i++){
                    if (i == 0){
                        joinedUnits = units.get(i);
                    }
                    else {
                        joinedUnits += ", " + units.get(i);
                    }
                }
            }

            textView = (TextView) contentView.findViewById(R.id.fragment_find_event_assignedUnits);

            if (joinedUnits != ""){
                textView.setText("Unidades Despachadas: " + joinedUnits);
                textView.setVisibility(View.VISIBLE);
            }
            else{
                // With no units the label is INVISIBLE rather than GONE, so it keeps its space in
                // the layout.
                textView.setVisibility(View.INVISIBLE);
            }

            // Comentários
            LinearLayout commentsLayout = (LinearLayout) contentView.findViewById(R.id.fragment_find_event_comments);
            // Removing old rows first keeps a new search from stacking its comments under the
            // previous event's.
            commentsLayout.removeAllViews();
            List<String> comments = ce.getComments();
            if (comments != null){
                // The adapter is used only to create row views, which go straight into the
                // LinearLayout. The fragment passes itself as the template factory.
                BaseAdapter adapter = new TemplatedListAdapter<>(getActivity(), ce.getComments(), this);
                int size = comments.size();
                for (int i = 0; i < size; i++){
                    commentsLayout.addView(adapter.getView(i, null, null));
                }
            }

            // Agência
            textView = (TextView) contentView.findViewById(R.id.fragment_find_event_agency);
            textView.setText("Agência: " + ce.getAgency());

            // Área
            textView = (TextView) contentView.findViewById(R.id.fragment_find_event_area);
            textView.setText("Grupo de Despacho: " + ce.getDispatchGroup());

            // Nome do Solicitante
            textView = (TextView) contentView.findViewById(R.id.fragment_find_event_callername);
            textView.setText("Nome do Solicitante: " + ce.getCallerName());

            // Telefone do Solicitante
            textView = (TextView) contentView.findViewById(R.id.fragment_find_event_callerphone);
            textView.setText("Telefone do Solicitante: " + ce.getCallerPhone());

            // Endereço do Solicitante
            textView = (TextView) contentView.findViewById(R.id.fragment_find_event_callerstreetaddress);
            textView.setText("Endereço do Solicitante: " + ce.getCallerStreetAddress());
        }
        else {
            eventView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    // Template for one comment row: it inflates a new item view on every call, ignoring the view
    // argument, and sets its text to the comment string.
    @Override
    public View buildView(LayoutInflater inflater, String entity, View view, ViewGroup container) {
        View itemView = inflater.inflate(R.layout.view_eventcomment_item, container, false);

        TextView txt = (TextView) itemView.findViewById(R.id.view_eventcomment_content);
        txt.setText(entity);
        return itemView;
    }
}
