/*
 * Holds one current AgencyEvent in static state and pushes each change to the screens showing it.
 * setEvent stores a non-null event and then asks the nearby-events list and the map fragment to
 * redraw. initialize and stop both clear the event, and a flag keeps either call from running
 * twice in a row.
 */
package br.com.brilaria.smobileresponder.manager;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.dataContracts.entities.AgencyEvent;
import br.com.brilaria.smobileresponder.view.FragmentTag;
import br.com.brilaria.smobileresponder.view.fragments.NearbyEventsFragment;
import br.com.brilaria.smobileresponder.view.fragments.OfflineCustomLayerFragment;

public class EventManager {

	/**
	 * Repeated calls to initialize or stop do nothing until the other one has run.
	 */
	private static Boolean isInitialized = false;
	private static AgencyEvent event;
	
	// Properties
	
	public static AgencyEvent getEvent() {
		return event;
	}
	
	// Methods
	
	public static void initialize() {
		if(isInitialized) return;
		
		event = null;
		
		isInitialized = true;
	}
	
	public static void stop() {
		if(!isInitialized) return;
	
		event = null;
		
		isInitialized = false;
	}
	
	public static void setEvent(AgencyEvent value) {
		// A null value is ignored, so only initialize or stop can clear the event.
		if(value == null) return;
		
		event = value;
		refreshActiveEventsViews();
	}

    // Helpers

    private static void refreshActiveEventsViews() {
        // Each fragment is looked up separately and skipped when absent, so one visible view is
        // still refreshed when the other is not registered.
        NearbyEventsFragment listView = (NearbyEventsFragment) NavigationHelper.getFragment(FragmentTag.NearbyEvents);
        if(listView != null)
            listView.updateEvents();

        OfflineCustomLayerFragment mapView = (OfflineCustomLayerFragment) NavigationHelper.getFragment(FragmentTag.MapsForge);
        if(mapView != null)
            mapView.updateEvents();
    }
}
