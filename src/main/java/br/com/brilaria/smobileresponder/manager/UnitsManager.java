/*
 * Holds the unit's id, status, supervisor flag and push-notification flag in static fields, and
 * turns each status action into a network request followed by a local status change. Each action
 * method builds its request with the position text from CommentLocation, sends it through
 * NetworkManager and then calls setUnitStatus without waiting for a reply, so the status changes
 * at once. setUnitStatus refreshes MainActivity only when it is the current activity. The
 * transport and redirect actions also set or clear TrackerManager's redirect start location, and
 * TrackerManager in turn reads getUnitStatus and calls the transport actions.
 */
package br.com.brilaria.smobileresponder.manager;

import android.app.Activity;
import android.location.Location;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.dataContracts.entities.Unit;
import br.com.brilaria.smobileresponder.dataContracts.entities.UnitStatus;
import br.com.brilaria.smobileresponder.network.requests.GetUnitRequest;
import br.com.brilaria.smobileresponder.network.requests.OutOfServiceRequest;
import br.com.brilaria.smobileresponder.network.requests.UnitAcknowledgeRequest;
import br.com.brilaria.smobileresponder.network.requests.UnitArriveRequest;
import br.com.brilaria.smobileresponder.network.requests.UnitAvailableRequest;
import br.com.brilaria.smobileresponder.network.requests.UnitEnrouteRequest;
import br.com.brilaria.smobileresponder.network.requests.UnitIntoServiceRequest;
import br.com.brilaria.smobileresponder.network.requests.UnitRedirectRequest;
import br.com.brilaria.smobileresponder.network.requests.UnitTransportArrive2Request;
import br.com.brilaria.smobileresponder.network.requests.UnitTransportArriveRequest;
import br.com.brilaria.smobileresponder.network.requests.UnitTransportRequest;
import br.com.brilaria.smobileresponder.view.FragmentTag;
import br.com.brilaria.smobileresponder.view.activities.MainActivity;

public class UnitsManager{

	private static Boolean isInitialized = false;
	/**
	 * Unknown until initialize or updateUnit sets it; initialize and stop both reset it to
	 * Available.
	 */
	private static UnitStatus currentStatus = UnitStatus.Unknown;

	private static String unitId = "";

	private static Boolean isSupervisor = false;
	private static Boolean isPushNotification = false;


	public static String getUnitId() {
		return unitId;
	}

	public static void setUnitId(String s) { unitId = s; }

	public static boolean getSupervisor() { return isSupervisor; }

	public static void  setUnitSupervisor(boolean value){ isSupervisor = value; }

	public static Boolean getIsPushNotification() { return isPushNotification;}

	public static void setIsPushNotification(Boolean value) {isPushNotification = value;}

	public static void initialize()
	{
		if(isInitialized)
			return;

		currentStatus = UnitStatus.Available;

		isInitialized = true;
	}

	public static void stop()
	{
		if(!isInitialized)
			return;

		currentStatus = UnitStatus.Available;

		isInitialized = false;
	}

	/**
	 * A null unit is ignored and leaves every field unchanged; otherwise the status set here also
	 * refreshes MainActivity through setUnitStatus.
	 */
	public static void updateUnit(Unit unit)
	{
		if(unit == null)
			return;

		UnitsManager.setUnitId(unit.getUnitId());
		UnitsManager.setUnitStatus(unit.getStatus());
		UnitsManager.setUnitSupervisor(unit.getUnitSupervisor());

		EventsManager.setDispatchedEvent(unit.getAgencyEvent(), true);
	}

	public static void acknowledge()
	{
		NetworkManager.sendRequest(new UnitAcknowledgeRequest(CommentLocation()));
		setUnitStatus(UnitStatus.Acknowledged);
	}

	public static void enroute()
	{
		NetworkManager.sendRequest(new UnitEnrouteRequest(CommentLocation()));
		setUnitStatus(UnitStatus.EnRoute);
	}

	public static void arrive()
	{
		NetworkManager.sendRequest(new UnitArriveRequest(CommentLocation()));
		setUnitStatus(UnitStatus.Arrived);
	}

	public static void transport()
	{
		NetworkManager.sendRequest(new UnitTransportRequest(CommentLocation()));
		setUnitStatus(UnitStatus.Transport);
		// Clearing the redirect start here and in both arrive actions disarms the tracker's
		// Redirecting check until redirect runs again.
		TrackerManager.resetRedirectStartLocation();
	}

	public static void transportArrive()
	{
		NetworkManager.sendRequest(new UnitTransportArriveRequest(CommentLocation()));
		setUnitStatus(UnitStatus.TransportArrive);
		TrackerManager.resetRedirectStartLocation();
	}

	public static void transportArrive2()
	{
		NetworkManager.sendRequest(new UnitTransportArrive2Request(CommentLocation()));
		setUnitStatus(UnitStatus.TransportArrive2);
		TrackerManager.resetRedirectStartLocation();
	}

	public static void redirect()
	{
		NetworkManager.sendRequest(new UnitRedirectRequest(CommentLocation()));
		setUnitStatus(UnitStatus.Redirecting);
		// Arms the tracker's Redirecting check; this needs a current fix, otherwise
		// redirectStartLocation keeps its earlier value.
		TrackerManager.setRedirectStartLocation();
	}

	public static void intoService()
	{
		NetworkManager.sendRequest(new UnitIntoServiceRequest(CommentLocation()));
		// intoService and available both end in Available; only the request type differs.
		setUnitStatus(UnitStatus.Available);
	}

	public static void available()
	{
		NetworkManager.sendRequest(new UnitAvailableRequest(CommentLocation()));
		setUnitStatus(UnitStatus.Available);
	}

	public static void outOfService(String outOfServiceCode,String outOfServiceDescription)
	{
			// For example, the description "Maintenance" is sent as "Maintenance Latitude: -23.5
			// Longitude: -46.6", or unchanged before the first fix.
			NetworkManager.sendRequest(new OutOfServiceRequest(outOfServiceCode, outOfServiceDescription + CommentLocation()));
			setUnitStatus(UnitStatus.OutOfService);
	}

	public static void setUnitStatus(UnitStatus unitStatus)
	{
		UnitsManager.currentStatus = unitStatus;

		Activity currentActivity = NavigationHelper.getCurrentActivity();
		// With any other activity current, or none, there is no refresh, but the new status is
		// stored either way.
		if (!(currentActivity instanceof MainActivity)) {
			return;
		}

		((MainActivity) currentActivity).updateUnitStatus();
	}

	/**
	 * Refreshes the screen without changing the stored status.
	 */
	public static void updateUnitStatus() {
		Activity currentActivity = NavigationHelper.getCurrentActivity();
		if (!(currentActivity instanceof MainActivity)) {
			return;
		}

		((MainActivity) currentActivity).updateUnitStatus();
	}

	public static UnitStatus getUnitStatus()
	{
		return currentStatus;
	}

	/**
	 * Uses the current fix from TrackerManager. The result starts with a space, e.g. " Latitude:
	 * -23.5 Longitude: -46.6", and is empty before the first fix.
	 */
	public static String CommentLocation()
	{
		//device should be GPS enabled phone or tablet
		Location currLoc =  TrackerManager.getCurrentLocation();
		if (currLoc == null) return "";
		return " Latitude: "+currLoc.getLatitude()+" Longitude: "+currLoc.getLongitude();
	}

	public static void showChangeUnitStatusDialog() {
		NavigationHelper.showFragment(FragmentTag.ChangeStatus, null);
	}

	/**
	 * Sent through NetworkManager, which wraps it in an AuthenticateRequest when it requires
	 * authentication and the app is not signed in.
	 */
	public static void forceGetUnitData() {

		GetUnitRequest request = new GetUnitRequest();
		NetworkManager.sendRequest(request);
	}
}
