/*
 * Holds one hospital region read from a JSON object as an id and a description.
 */
package br.com.brilaria.smobileresponder.dataContracts.entities;

import org.json.JSONObject;

public class HospitalRegion {

    private String hospitalRegionId;
    private String hospitalRegionDescription;

    public HospitalRegion(JSONObject json) {
        // json must be non-null, because nothing guards the first call on it.
        this.hospitalRegionId = json.optString("HospitalRegionId");
        this.hospitalRegionDescription = json.optString("HospitalRegionDescription");
    }

    public String getHospitalRegionId() {
        return hospitalRegionId;
    }

    public String getHospitalRegionDescription() {
        return hospitalRegionDescription;
    }
}
