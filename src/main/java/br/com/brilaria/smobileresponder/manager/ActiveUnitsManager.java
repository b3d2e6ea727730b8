/*
 * Keeps one process-wide list of active units in static state. initialize starts an empty list and
 * asks the server for the current units, and setActiveUnits later replaces the list with a
 * non-null result. stop drops the list, so getActiveUnits returns null before the first initialize
 * and after each stop.
 */
package br.com.brilaria.smobileresponder.manager;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.dataContracts.entities.Unit;
import br.com.brilaria.smobileresponder.network.requests.GetActiveUnitsRequest;
import br.com.brilaria.smobileresponder.view.FragmentTag;
import br.com.brilaria.smobileresponder.view.fragments.OfflineCustomLayerFragment;

import java.util.ArrayList;
import java.util.List;

public class ActiveUnitsManager {
	
	/**
	 * Guards initialize and stop so repeated calls do nothing until the other one has run.
	 */
	private static Boolean isInitialized = false;
	private static List<Unit> units;	
	
	// Properties
	
	public static List<Unit> getActiveUnits() {
		return units;
	}
	
	// Methods
	
	public static void initialize() {
		if(isInitialized) return;
		
		// The list is created before the request goes out, so readers see an empty list rather
		// than null while the reply is pending.
		units = new ArrayList<Unit>();
		NetworkManager.sendRequest(new GetActiveUnitsRequest());
		isInitialized = true;
	}
	
	public static void stop() {
		if(!isInitialized) return;
		
		units = null;
		isInitialized = false;
	}
	
	public static void updateActiveUnits() {
		NetworkManager.sendRequest(new GetActiveUnitsRequest());
	}
	
	public static void setActiveUnits(List<Unit> value) {
		// A null value is ignored and the previous list stays in place.
		if(value == null) return;
		
		units = value;
	}
	
	// Helpers
	
	private static void refreshActiveUnitsViews() {
		// The lookup returns null when no map fragment is registered under that tag, and then
		// nothing is redrawn.
		OfflineCustomLayerFragment mapView = (OfflineCustomLayerFragment) NavigationHelper.getFragment(FragmentTag.MapsForge);
		if(mapView != null)
			mapView.updateActiveUnits();
	}

}
