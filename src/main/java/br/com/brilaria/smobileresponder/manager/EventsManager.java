/*
 * Holds the app-wide static state for a responder's events: the active events, the events
 * dispatched to this unit, the event types, and the single event currently dispatched.
 * initialize() creates empty lists and requests both event lists from the server. The setters and
 * the add, update and remove calls replace or edit those lists, then refresh whichever event
 * fragments NavigationHelper currently returns. setDispatchedEvent moves the current event between
 * none, one and another, raising notifications and the details fragment unless silent; closeEvent
 * and returnEvent send the outcome and clear it. The navigation methods hand coordinates or an
 * address to an external app through an ACTION_VIEW intent.
 */
package br.com.brilaria.smobileresponder.manager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import br.com.brilaria.smobileresponder.ConfigurationHelper;
import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.dataContracts.entities.AgencyEvent;
import br.com.brilaria.smobileresponder.dataContracts.entities.EventType;
import br.com.brilaria.smobileresponder.dataContracts.entities.UnitStatus;
import br.com.brilaria.smobileresponder.network.IRequestHandler;
import br.com.brilaria.smobileresponder.network.requests.AddEventCommentRequest;
import br.com.brilaria.smobileresponder.network.requests.AttachMediaRequest;
import br.com.brilaria.smobileresponder.network.requests.CloseEventRequest;
import br.com.brilaria.smobileresponder.network.requests.GetActiveEventsRequest;
import br.com.brilaria.smobileresponder.network.requests.GetDispatchedEventsRequest;
import br.com.brilaria.smobileresponder.network.requests.ReturnEventRequest;
import br.com.brilaria.smobileresponder.view.FragmentTag;
import br.com.brilaria.smobileresponder.view.fragments.DispatchedEventFragment;
import br.com.brilaria.smobileresponder.view.fragments.DispatchedEventsFragment;
import br.com.brilaria.smobileresponder.view.fragments.NearbyEventsFragment;
import br.com.brilaria.smobileresponder.view.fragments.OfflineCustomLayerFragment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class EventsManager {
	/**
	 * Active events shown by the nearby and map fragments; null before initialize() and after
	 * stop(), so the add, update and remove methods need initialize() to have run.
	 */
	private static List<AgencyEvent> events;
	/**
	 * Events dispatched to this unit; null over the same span as events.
	 */
	private static List<AgencyEvent> dispatchedEvents;
	/**
	 * The one event this unit is working on, or null when there is none; most actions below do
	 * nothing, or clear state, depending on it.
	 */
	private static AgencyEvent dispatchedEvent;
	/**
	 * Not set by initialize(); stays null until setEventTypes receives a non-null list.
	 */
	private static List<EventType> eventTypes;
	private static Boolean isInitialized = false;
	
	public static List<AgencyEvent> getActiveEvents() {
		return events;
	}
	
	public static List<AgencyEvent> getDispatchedEvents() {
		return dispatchedEvents;
	}
	
	public static List<EventType> getEventTypes() {
		return eventTypes;
	}
	
	/**
	 * Repeat calls before stop() return without sending the requests again. The lists start empty
	 * so the getters and mutators work before any reply, and they stay empty until setActiveEvents
	 * or setDispatchedEvents replaces them.
	 */
	public static void initialize() {
		if (isInitialized)
			return;
		
		dispatchedEvent = null;
		
		events = new ArrayList<AgencyEvent>();
		GetActiveEventsRequest getActiveEvents = new GetActiveEventsRequest();
		NetworkManager.sendRequest(getActiveEvents);
		
		dispatchedEvents = new ArrayList<AgencyEvent>();
		GetDispatchedEventsRequest getDispatchedEvents = new GetDispatchedEventsRequest();
		NetworkManager.sendRequest(getDispatchedEvents);
		
		isInitialized = true;
	}
	
	/**
	 * Drops the event state; until initialize() runs again, calls that walk events or
	 * dispatchedEvents would fail on null. eventTypes is kept.
	 */
	public static void stop() {
		if (!isInitialized)
			return;
		
		dispatchedEvent = null;
		
		events = null;
		
		dispatchedEvents = null;
		
		isInitialized = false;
	}
	
	/**
	 * A null list is ignored and the current one kept; a non-null list replaces it by reference,
	 * then the views are refreshed.
	 */
	public static void setActiveEvents(List<AgencyEvent> activeEvents) {
		if (activeEvents == null)
			return;
		
		events = activeEvents;
		refreshActiveEventsViews();
	}
	
	public static void setDispatchedEvents(List<AgencyEvent> dispatchedEvents) {
		if (dispatchedEvents == null)
			return;
		
		EventsManager.dispatchedEvents = dispatchedEvents;
		refreshDispatchedEventsViews();
	}
	
	public static void setEventTypes(List<EventType> eventTypes) {
		if (eventTypes == null)
			return;
		
		EventsManager.eventTypes = eventTypes;
	}
	
	/**
	 * Works as an upsert: an event whose id is already listed goes through updateActiveEvent,
	 * which refreshes the views itself; otherwise the event is appended.
	 */
	public static void addActiveEvent(AgencyEvent event) {
		for (int i = 0; i < events.size(); i++) {
			AgencyEvent e = events.get(i); 
			if ((e.getEventId().equals(event.getEventId()))) {
				updateActiveEvent(event);
				return;
			}
		}
		
		events.add(event);
		
		refreshActiveEventsViews();
	}
	
	/**
	 * Matches by event id. An open event replaces its match at the same index, so updating B in
	 * [A, B, C] gives [A, B', C]. A closed event removes its match. An unmatched open event is
	 * appended, and an unmatched closed one is dropped.
	 */
	public static void updateActiveEvent(AgencyEvent event) {
		AgencyEvent e;
		boolean isUpdated = false;
		
		for (int i = 0; i < events.size(); i++) {
			e = events.get(i);
			if ((e.getEventId().equals(event.getEventId()))) {
				if (event.getIsOpen()) {
					
					String oldHospital = e.getHospital();
					String newHospital = event.getHospital();
					// Alerts when the hospital goes from null to a non-empty name, or from a name
					// to any other value including null; "X" to "Y" alerts, null to "" does not.
					if (((oldHospital == null && newHospital != null && !newHospital.isEmpty()) || (oldHospital != null && !oldHospital.equals(newHospital)))) {
		            	
						NavigationHelper.showAlertDialog(R.string.update_event_hospital_title, R.string.update_event_hospital_message, null);
		            }
					
					 
					// Removing the old object and inserting the new one at i keeps the list order
					// stable for the views.
					events.remove(e);
					events.add(i, event);
				} else {
					events.remove(e);
					
				}
				isUpdated = true;
			
				// Only the first match is handled; later entries with the same id are left as they
				// are.
				break;
			}
		}
		
		if (isUpdated == false && event.getIsOpen()) {
			events.add(event);
		}
		
		// When the updated event is the one dispatched to this unit, it goes through
		// setDispatchedEvent non-silently, so the Updated notification and the details fragment
		// follow, even when the update closes the event.
		if (dispatchedEvent != null && new String(dispatchedEvent.getEventId()).equals(event.getEventId())) {
			setDispatchedEvent(event, false);
			
		}
		
		refreshActiveEventsViews();	
	}
	/**
	 * Removes only the first event with that id; the views refresh even when nothing matched.
	 */
	public static void removeActiveEvent(String eventId) {
		for (int i = 0; i < events.size(); i++) {
			AgencyEvent e = events.get(i);
			if ((e.getEventId().equals(eventId))) {
				events.remove(e);
				break;
			}
		}
		
		refreshActiveEventsViews();
	}
	
	/**
	 * Each fragment is refreshed only if NavigationHelper currently returns it; absent ones are
	 * skipped.
	 */
	private static void refreshActiveEventsViews() {
		NearbyEventsFragment nearbyEventsFragment = ((NearbyEventsFragment)NavigationHelper.getFragment(FragmentTag.NearbyEvents));
		if (nearbyEventsFragment != null) {
			nearbyEventsFragment.updateEvents();
		}
			
		OfflineCustomLayerFragment mapsForgeFragment = (OfflineCustomLayerFragment)NavigationHelper.getFragment(FragmentTag.MapsForge);
		if (mapsForgeFragment != null) {
			mapsForgeFragment.updateEvents();
		}
	}
	
	private static void refreshDispatchedEventsViews() {
		DispatchedEventsFragment dispatchedEventsFragment = ((DispatchedEventsFragment)NavigationHelper.getFragment(FragmentTag.DispatchedEvents));
		if (dispatchedEventsFragment != null)
			dispatchedEventsFragment.updateEvents();
	}
	
	/**
	 * Non-silent shortcut, so notifications and the switch to the details fragment both happen.
	 */
	public static void setDispatchedEvent(AgencyEvent event) {
		setDispatchedEvent(event, false);
	}
	
	
	
	/**
	 * Compares the current and incoming event to pick the notification: same id gives Updated, a
	 * different id gives Changed, none to some gives New, and some to none gives Removed. silent
	 * suppresses notifications and the fragment switch, but the state still changes.
	 */
	public static void setDispatchedEvent(AgencyEvent event, Boolean silent) {
		if (dispatchedEvent == null && event == null)
			return;
		
		
		
		FragmentTag fragmentTag = FragmentTag.DispatchedEvent;
		if (dispatchedEvent != null && event != null) {
			if (dispatchedEvent.getEventId().equals(event.getEventId())) {
				if (!silent)
					NavigationHelper.showPushNotification(ConfigurationHelper.TypeMessage.Updated, R.string.alert_dispatchedevent_title, R.string.alert_dispatchedevent_message_updated, 2);
			} else {
				if (!silent)
					NavigationHelper.showPushNotification(ConfigurationHelper.TypeMessage.Changed, R.string.alert_dispatchedevent_title, R.string.alert_dispatchedevent_message_changed, 2);
			}
		} else if (dispatchedEvent == null) {
			if (!silent) {
				UnitsManager.setIsPushNotification(true);
				NavigationHelper.showPushNotification(ConfigurationHelper.TypeMessage.New, R.string.alert_dispatchedevent_title, R.string.alert_dispatchedevent_message_new, 1);
			}
			
			// When an event arrives and none is current, it is appended to dispatchedEvents unless
			// an event with that id is already listed.
			boolean wasClosed = true;
			
			for (int i = 0; i < dispatchedEvents.size(); i++) {
				AgencyEvent e = dispatchedEvents.get(i);
				if ((e.getEventId().equals(event.getEventId()))) {
					wasClosed = false;
					break;
				}
			}
			
			if (wasClosed == true) {
				dispatchedEvents.add(event);
				
				refreshDispatchedEventsViews();
			}
		} else if (event == null) {
			if (!silent)
				NavigationHelper.showPushNotification(ConfigurationHelper.TypeMessage.Removed, R.string.alert_dispatchedevent_removed_title, R.string.alert_dispatchedevent_message_removed, 2);
			
	
			// Losing the dispatched event frees the unit, so its status returns to Available.
			UnitsManager.setUnitStatus(UnitStatus.Available);
		}
		
		// Assigned only after the comparisons above, which need the previous value.
		dispatchedEvent = event;
		
		DispatchedEventFragment dispatchedEventFragment = (DispatchedEventFragment)NavigationHelper.getFragment(FragmentTag.DispatchedEvent);
		if (dispatchedEventFragment != null)
			dispatchedEventFragment.updateEvent();
		
		
		// fragmentTag stays DispatchedEvent in this method, so a non-silent change always shows
		// the details fragment.
		if (!silent)
			NavigationHelper.showFragment(fragmentTag, R.id.container_details);
	}

	/**
	 * Dialog-based variant of setDispatchedEvent. For New and Changed, the dialog button calls
	 * UnitsManager.acknowledge(). It also calls the map fragment's updateCurrentEvent(false) on
	 * every change.
	 */
	public static void setDispatchedEventOld(AgencyEvent event, Boolean silent) {
		if (dispatchedEvent == null && event == null)
			return;
		
		
		DialogInterface.OnClickListener showEvent = new DialogInterface.OnClickListener() { 
			
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UnitsManager.acknowledge();
			}
		};
		
		
		FragmentTag fragmentTag = FragmentTag.DispatchedEvent;
		if (dispatchedEvent != null && event != null) {
			if (dispatchedEvent.getEventId().equals(event.getEventId())) {
				if (!silent)
					NavigationHelper.showAlertDialog(R.string.alert_dispatchedevent_title, R.string.alert_dispatchedevent_message_updated, null);
			} else {
				if (!silent)
					NavigationHelper.showAlertDialog(R.string.alert_dispatchedevent_title, R.string.alert_dispatchedevent_message_changed, showEvent);
			}
		} else if (dispatchedEvent == null) {
			if (!silent) {
				NavigationHelper.showPushNotificationOld(1, "Nova Ocorrência!", "Você recebeu uma nova ocorrência.", 1);
				NavigationHelper.showAlertDialog(R.string.alert_dispatchedevent_title, R.string.alert_dispatchedevent_message_new, showEvent);
			}
		} else if (event == null) {
			if (!silent) {
				NavigationHelper.showPushNotificationOld(2, "Ocorrência Removida!", "Atenção! A ocorrência foi removida.", 3);
				NavigationHelper.showAlertDialog(R.string.alert_dispatchedevent_title, R.string.alert_dispatchedevent_message_removed, null);
			}
			
			// On removal, shows the map fragment instead of the details of an event that no longer
			// exists.
			fragmentTag = FragmentTag.MapsForge;
			
			UnitsManager.setUnitStatus(UnitStatus.Available);
		}
		
		dispatchedEvent = event;
		
		DispatchedEventFragment dispatchedEventFragment = (DispatchedEventFragment)NavigationHelper.getFragment(FragmentTag.DispatchedEvent);
		if (dispatchedEventFragment != null)
			dispatchedEventFragment.updateEvent();
		
		OfflineCustomLayerFragment mapsForgeFragment = (OfflineCustomLayerFragment)NavigationHelper.getFragment(FragmentTag.MapsForge);
		if (mapsForgeFragment != null)
			mapsForgeFragment.updateCurrentEvent(false);
		
		if (!silent)
			NavigationHelper.showFragment(fragmentTag, R.id.container_details);
	}
	
	public static AgencyEvent getDispatchedEvent() {
		return dispatchedEvent;
	}
	
	
	
	/**
	 * Sends the close with only the disposition, frees the unit and clears the current event;
	 * unlike the two-argument form, it leaves the stored medical form in place and does not check
	 * dispatchedEvent.
	 */
	public static void closeEvent(String disposition) {
		NetworkManager.sendRequest(new CloseEventRequest(disposition));
		
		UnitsManager.setUnitStatus(UnitStatus.Available);
		dispatchedEvent = null;
		
		DispatchedEventFragment dispatchedEventFragment = (DispatchedEventFragment)NavigationHelper.getFragment(FragmentTag.DispatchedEvent);
		if (dispatchedEventFragment != null)
			dispatchedEventFragment.updateEvent();
	}
	
	public static void closeEvent(String disposition, String comment) {
	
		// The text from UnitsManager.CommentLocation() is appended to the comment before sending.
		NetworkManager.sendRequest(new CloseEventRequest(disposition, comment + UnitsManager.CommentLocation()));
		
		UnitsManager.setUnitStatus(UnitStatus.Available);
		dispatchedEvent = null;
		
		// The stored medical form is cleared once the event is closed.
		MedicalFormManager.cleanMedicalForm();
		
		DispatchedEventFragment dispatchedEventFragment = (DispatchedEventFragment)NavigationHelper.getFragment(FragmentTag.DispatchedEvent);
		if (dispatchedEventFragment != null)
			dispatchedEventFragment.updateEvent();
	}
	/**
	 * Does nothing when no event is dispatched; otherwise it does the same local clean-up as
	 * closeEvent but reports the event back with a ReturnEventRequest.
	 */
	public static void returnEvent(String comment) {
		if (dispatchedEvent == null)
			return;
		
		NetworkManager.sendRequest(new ReturnEventRequest(comment + UnitsManager.CommentLocation()));
		
		UnitsManager.setUnitStatus(UnitStatus.Available);
		dispatchedEvent = null;
		
		MedicalFormManager.cleanMedicalForm();
		
		DispatchedEventFragment dispatchedEventFragment = (DispatchedEventFragment)NavigationHelper.getFragment(FragmentTag.DispatchedEvent);
		if (dispatchedEventFragment != null)
			dispatchedEventFragment.updateEvent();
	}
	
	/**
	 * Does nothing when no event is dispatched or the event has no location.
	 */
	public static void navigateToEvent() {
		if (dispatchedEvent != null) {
			if (dispatchedEvent.getLocation() != null){
				Location eventLocation = dispatchedEvent.getLocation();
				// (0, 0) counts as missing coordinates, so the event's address is used instead
				// through navigateToEventNonVerified.
				if (eventLocation.getLatitude() == 0 && eventLocation.getLongitude() == 0 ){
					navigateToEventNonVerified();
					return;
				}
				// With latitude 10.5 and longitude -20.25 this builds
				// google.navigation:q=10.5,-20.25&mode=d, where mode=d asks for driving
				// directions.
				String uri = "google.navigation:q="+ eventLocation.getLatitude() + "," + eventLocation.getLongitude()  +"&mode=d";
				Activity currentActivity = NavigationHelper.getCurrentActivity();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				// resolveActivity checks that an installed app handles the URI; without this
				// check, startActivity would throw ActivityNotFoundException.
				if (intent.resolveActivity(currentActivity.getPackageManager()) != null) {
					currentActivity.startActivity(intent);
				} else {
					NavigationHelper.showAlertDialog(R.string.alert_navigation_title, R.string.alert_navigation_noApplicationInstalled, null);
				}
			}
		}
	}
	
	/**
	 * Same intent as navigateToEvent but for any coordinates, with no (0, 0) check;
	 * NavigationHelper must have a current activity.
	 */
	public static void navigateToLatLon(double latitude, double longitue) {
		String uri = "google.navigation:q="+ latitude + "," + longitue + "&mode=d";
		Activity currentActivity = NavigationHelper.getCurrentActivity();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		if (intent.resolveActivity(currentActivity.getPackageManager()) != null) {
			currentActivity.startActivity(intent);
		} else {
			NavigationHelper.showAlertDialog(R.string.alert_navigation_title, R.string.alert_navigation_noApplicationInstalled, null);
		}
	}
	
	/**
	 * Requires dispatchedEvent to be non-null. The address text goes into the URI encoded.
	 */
	public static void navigateToEventNonVerified() {
		String uri = "google.navigation:q="+ Uri.encode(dispatchedEvent.getAddress()) + "&mode=d";
		Activity currentActivity = NavigationHelper.getCurrentActivity();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		if (intent.resolveActivity(currentActivity.getPackageManager()) != null) {
			currentActivity.startActivity(intent);
		} else {
			NavigationHelper.showAlertDialog(R.string.alert_navigation_title, R.string.alert_navigation_noApplicationInstalled, null);
		}
	}
	
	/**
	 * Ignored when nothing is dispatched. Success shows a dialog, and the error handler shows
	 * nothing.
	 */
	public static void attatchMedia(InputStream inputStream, String mimeType, String comment) {
		if(dispatchedEvent == null)
			return;
		
		AttachMediaRequest attachMediaRequest = new AttachMediaRequest(inputStream, mimeType, comment);
		attachMediaRequest.setHandler(new IRequestHandler() {
			@Override
			public void onSuccess() {
				NavigationHelper.showAlertDialog(R.string.attachMedia_title, R.string.attachMedia_success, null);
			}
			
			@Override
			public void onError() {}
		});
		NetworkManager.sendRequest(attachMediaRequest);
	}
	
	/**
	 * Sends the comment and appends it to the local event at once, without waiting for a reply.
	 */
	public static void addComment(String comment) {
		if (dispatchedEvent == null)
			return;
		
		NetworkManager.sendRequest(new AddEventCommentRequest(comment));
		
		dispatchedEvent.addComment(comment);
	}
}
