/*
 * Lists every event dispatched that EventsManager currently holds, or an empty message when there
 * are none. onCreateView creates the backing list and an adapter that shares it. onActivityCreated
 * attaches the adapter, sends a GetDispatchedEventsRequest and fills the list right away from what
 * EventsManager already has. updateEvents copies the manager's list into the shared one, and
 * buildView turns each event into a row.
 */
package br.com.brilaria.smobileresponder.view.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.dataContracts.entities.AgencyEvent;
import br.com.brilaria.smobileresponder.manager.EventsManager;
import br.com.brilaria.smobileresponder.manager.NetworkManager;
import br.com.brilaria.smobileresponder.network.requests.GetDispatchedEventsRequest;
import br.com.brilaria.smobileresponder.resources.DateTimeHelper;
import br.com.brilaria.smobileresponder.resources.TemplatedListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DispatchedEventsFragment
        extends Fragment
        implements TemplatedListAdapter.ITemplateFactory<AgencyEvent> {

    /**
     * The adapter wraps the same list object as events, so updateEvents changes it in place and
     * only has to notify the adapter.
     */
    private BaseAdapter         adapter;
    private TextView            emptyListTextView;
    private ListView            listView;
    private List<AgencyEvent>   events;

    /**
     * Does nothing before onCreateView, because events is still null until then.
     */
    public void updateEvents() {
        if (events == null) return;

        // Clearing before copying makes events that the manager no longer holds disappear from the
        // list.
        events.clear();
        List<AgencyEvent> toAdd = EventsManager.getDispatchedEvents();
        if (toAdd != null) {
            int i = 0;
            for (; i < toAdd.size(); i++) {
                events.add(toAdd.get(i));
            }
        }

        // With no events the list is hidden behind the empty message and the adapter is not
        // notified.
        if (events.size() == 0) {
            emptyListTextView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyListTextView.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View eventsFragment =
                inflater.inflate(R.layout.fragment_dispatched_events, container, false);
        events = new ArrayList<>();

        adapter = new TemplatedListAdapter<>(getActivity(), events, this);
        emptyListTextView =
                (TextView)eventsFragment.findViewById(R.id.fragment_dispatched_events_empty);
        listView = (ListView)eventsFragment.findViewById(R.id.fragment_dispatched_events_list);

        return eventsFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);
        // The request is sent and the list is filled at once from cached data; this method does
        // not wait for the request's result.
        NetworkManager.sendRequest(new GetDispatchedEventsRequest());
        updateEvents();
    }

    @Override
    public View buildView(LayoutInflater inflater, AgencyEvent event, View view, ViewGroup parent) {
        View item = inflater.inflate(R.layout.view_dispatchedevent_item, parent, false);

        SimpleDateFormat dateFormat = DateTimeHelper.getDateFormat();
        ((TextView)item.findViewById(R.id.view_dispatchedevent_item_id)).setText(event.getEventId());
        ((TextView)item.findViewById(R.id.view_dispatchedevent_item_type)).setText(event.getType());
        ((TextView)item.findViewById(R.id.view_dispatchedevent_item_subtype)).setText(event.getSubType());
        ((TextView)item.findViewById(R.id.view_dispatchedevent_item_address)).setText(event.getAddress());
        ((TextView)item.findViewById(R.id.view_dispatchedevent_item_date)).setText(
                dateFormat.format(event.getCreatedTime()));
        ((TextView)item.findViewById(R.id.view_dispatchedevent_item_status)).setText("STATUS: " + event.getStatusName());

        // Units are joined with ", ": ["U1", "U2", "U3"] gives "U1, U2, U3"; a null or empty list
        // leaves the string empty.
        String units = "";
        List<String> list = event.getAssignedUnits();
        if (list != null) {
            int i = 0, count = list.size();
            for (; i < count; ++i) {
                if (i == 0)
                    units = list.get(i);
                else
                    units += ", " + list.get(i);
            }
        }

        TextView txtUnits = (TextView)item.findViewById(R.id.view_dispatchedevent_item_assignedUnits);
        if (units != "") {
            txtUnits.setText("UNIDADES DESPACHADAS: " + units);
        } else {
            // INVISIBLE keeps the label's space in the row layout, unlike GONE.
            txtUnits.setVisibility(View.INVISIBLE);
        }

        LinearLayout lytComments =
                (LinearLayout)item.findViewById(R.id.view_dispatchedevent_item_comments);
        lytComments.removeAllViews();
        List<String> comments = event.getComments();
        if (comments != null) {
            int i = 0, count = comments.size();
            TextView txtView;
            for (; i < count; ++i) {
                // Comments here are plain TextViews created in code, one per comment.
                txtView = new TextView(getActivity());
                txtView.setText(comments.get(i));
                lytComments.addView(txtView);
            }
        }
        return item;
    }
}
