/*
 * Lists the active events held by EventsManager and lets the user jump to one on the offline map.
 * onCreateView creates a list owned by this fragment and an adapter over it, and updateEvents
 * refills that same list from EventsManager, switching between the list and the empty text.
 * onActivityCreated attaches the adapter, sends a request for active events through
 * NetworkManager, and shows what EventsManager holds at that moment. buildView draws each row, and
 * its map button raises the tapped event's map priority to High before focusing the map fragment
 * on it.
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

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.dataContracts.entities.AgencyEvent;
import br.com.brilaria.smobileresponder.dataContracts.entities.EventPriority;
import br.com.brilaria.smobileresponder.manager.ApplicationManager;
import br.com.brilaria.smobileresponder.manager.EventsManager;
import br.com.brilaria.smobileresponder.manager.NetworkManager;
import br.com.brilaria.smobileresponder.network.requests.GetActiveEventsRequest;
import br.com.brilaria.smobileresponder.resources.DateTimeHelper;
import br.com.brilaria.smobileresponder.resources.TemplatedListAdapter;
import br.com.brilaria.smobileresponder.view.FragmentTag;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class NearbyEventsFragment extends Fragment implements TemplatedListAdapter.ITemplateFactory<AgencyEvent> {
	private BaseAdapter adapter;
	private TextView emptyListTextView;
	private ListView listView;
	/**
	 * Owned here and wrapped by the adapter. updateEvents copies into it instead of replacing it,
	 * so the adapter keeps seeing the same instance.
	 */
	private List<AgencyEvent> events;

	public NearbyEventsFragment() {
	}

	public void updateEvents() {
		// Null before onCreateView has run, when there are no views to update either.
		if (events == null) {
			return;
		}

		// Cleared first, so events no longer in EventsManager disappear. A null source leaves the
		// list empty and brings up the empty text.
		this.events.clear();
		List<AgencyEvent> actives = EventsManager.getActiveEvents();
		if (actives != null) {
			for (int i = 0; i < actives.size(); i++) {
				events.add(actives.get(i));
			}
		}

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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_nearbyevents, container, false);

		this.events = new ArrayList<AgencyEvent>();
		adapter = new TemplatedListAdapter<AgencyEvent>(getActivity(), events, this);
		this.emptyListTextView = (TextView) fragmentView.findViewById(R.id.fragment_events_empty);
		this.listView = (ListView) fragmentView.findViewById(R.id.fragment_events_list);
		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(true);

		// The request is only sent here. The updateEvents call right after shows what
		// EventsManager holds when it runs.
		NetworkManager.sendRequest(new GetActiveEventsRequest());
		updateEvents();
	}

	@Override
	public View buildView(LayoutInflater layoutInflater, AgencyEvent eventItem, View convertView, ViewGroup parent) {
		View view = layoutInflater.inflate(R.layout.view_nearbeyevent_item, parent, false);

		SimpleDateFormat dateFormat = DateTimeHelper.getDateFormat();

		TextView id = (TextView) view.findViewById(R.id.view_event_item_id);
		id.setText(eventItem.getEventId());

		TextView type = (TextView) view.findViewById(R.id.view_event_item_type);
		type.setText(eventItem.getType());

		TextView subType = (TextView) view.findViewById(R.id.view_event_item_subtype);
		subType.setText(eventItem.getSubType());

		TextView address = (TextView) view.findViewById(R.id.view_event_item_address);
		address.setText(eventItem.getAddress());

		TextView date = (TextView) view.findViewById(R.id.view_event_item_date);
		date.setText(dateFormat.format(eventItem.getCreatedTime()));

		TextView status = (TextView) view.findViewById(R.id.view_event_item_status);
		status.setText("STATUS: " + eventItem.getStatusName());

		// Joins unit names with a comma and a space; for example, A, B and C give "A, B, C". A
		// null or empty list leaves the string empty.
		List<String> assignedUnits = eventItem.getAssignedUnits();
		String unitsString = "";
		if (assignedUnits != null) {
			for (int i = 0, count = assignedUnits.size(); i < count; i++) {
				if (i == 0) {
					unitsString = assignedUnits.get(i);
				} else {
					unitsString = unitsString + ", " + assignedUnits.get(i);
				}
			}
		}

		TextView assignedUnitsView = (TextView) view.findViewById(R.id.view_event_item_assignedUnits);
		// With no units the view is made INVISIBLE, so it still takes up its space in the row.
		if (!unitsString.equals("")) {
			assignedUnitsView.setText("UNIDADES DESPACHADAS: " + unitsString);
		} else {
			assignedUnitsView.setVisibility(View.INVISIBLE);
		}

		LinearLayout commentsView = (LinearLayout) view.findViewById(R.id.view_event_item_comments);
		// The container is cleared, then one TextView is added per comment.
		commentsView.removeAllViews();
		List<String> comments = eventItem.getComments();
		if (comments != null) {
			for (int i = 0, count = comments.size(); i < count; i++) {
				TextView tv = new TextView(getActivity());
				tv.setText(comments.get(i));
				commentsView.addView(tv);
			}
		}

		// The event is stored on the button so the click code can tell which row was tapped.
		view.findViewById(R.id.view_event_item_find_on_map).setTag(eventItem);
		view.findViewById(R.id.view_event_item_find_on_map).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resets each active event's map priority to its own priority before raising the
				// tapped one, so an earlier High from this button is cleared.
				List<AgencyEvent> eventList = EventsManager.getActiveEvents();
				for (int i = 0; i < eventList.size(); i++) {
					AgencyEvent e = eventList.get(i);
					e.setShowMapPriority(e.getPriority());
				}

				AgencyEvent event = (AgencyEvent) v.getTag();
				event.setShowMapPriority(EventPriority.High);

				// Without a location, an alert is shown and the map is not opened. The priority
				// change above has already been applied by then.
				if (event.getLocation() == null) {
					NavigationHelper.showAlertDialog(R.string.alert_nearbyevents_findonmap_title,
						R.string.alert_nearbyevents_findonmap_message, null);
					return;
				}

				// Reuses the map fragment if one is already found under the MapsForge tag, and
				// otherwise shows it in the details container. The focus uses the configured
				// maximum zoom.
				OfflineCustomLayerFragment fragment =
					(OfflineCustomLayerFragment) NavigationHelper.getFragment(FragmentTag.MapsForge);
				if (fragment == null) {
					fragment =
						(OfflineCustomLayerFragment) NavigationHelper.showFragment(FragmentTag.MapsForge,
							R.id.container_details);
				}

				if (fragment != null) {
					fragment.setFocusPoint(event.getLocation(), ApplicationManager.getMobileConfiguration()
						.getMaxZoom());
				}
			}

		});

		return view;
	}
}
