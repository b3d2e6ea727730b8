/*
 * Builds a unit from a JSON object: id, agency and dispatch group as strings, a status looked up
 * through UnitStatus.getUnitStatus, a supervisor flag, a location and an optional AgencyEvent.
 * Only the JSON constructor sets fields, and no setters exist.
 */
package br.com.brilaria.smobileresponder.dataContracts.entities;

import android.location.Location;

import org.json.JSONObject;

public class Unit {

    private String          unitId;
    private String          agency;
    private String          dispatchGroup;
    private UnitStatus      status;
    private boolean         isSupervisor;
    private Location        location;

    private AgencyEvent     agencyEvent;

    /**
     * Leaves every reference null and the supervisor flag false.
     */
    public Unit() {

    }

    public Unit(JSONObject json) {
        this();

        // A null object returns right after this() with all fields unset, so getStatus and
        // getLocation then return null.
        if (json == null) {
            return;
        }

        this.unitId = json.optString("UnitId");
        this.agency = json.optString("Agency");
        this.dispatchGroup = json.optString("DispatchGroup");
        // A missing Status reads as 0 through optInt and therefore maps to Available, not Unknown.
        // Only a present but unmatched code gives Unknown.
        this.status = UnitStatus.getUnitStatus(json.optInt("Status"));
        // The flag is read as text, so a JSON true and the string "true" in any letter case both
        // give true. Anything else, including a missing key, gives false.
        this.isSupervisor = Boolean.parseBoolean(json.optString("isSupervisor"));

        // With a non-null json a location is always created, and any absent coordinate becomes
        // 0.0.
        JSONObject jsonLocation = json.optJSONObject("Location");
        if (jsonLocation != null) {
            Location loc = new Location("");
            loc.setLatitude(jsonLocation.optDouble("Latitude", 0.0));
            loc.setLongitude(jsonLocation.optDouble("Longitude", 0.0));
            this.location = loc;
        }
        else {
            // No location object: fall back to the last known coordinates
            Location loc = new Location("");
            // In this fallback Y is taken as latitude and X as longitude.
            loc.setLatitude(json.optDouble("dblLastYOR", 0.0));
            loc.setLongitude(json.optDouble("dblLastXOR", 0.0));
            this.location = loc;
        }

        // agencyEvent stays null unless the key holds a JSON object, which is passed to
        // AgencyEvent's own constructor.
        JSONObject jsonAgencyEvent = json.optJSONObject("AgencyEvent");
        if (jsonAgencyEvent != null) {
            this.agencyEvent = new AgencyEvent(jsonAgencyEvent);
        }

    }

    //region Getters
    public String getUnitId() {
        return unitId;
    }

    public boolean getUnitSupervisor() {
        return isSupervisor;
    }

    public String getAgency() {
        return agency;
    }

    public String getDispatchGroup() {
        return dispatchGroup;
    }

    public UnitStatus getStatus() {
        return status;
    }

    public Location getLocation() {
        return location;
    }

    public AgencyEvent getAgencyEvent() {
        return agencyEvent;
    }

    //endregion

}
