/*
 * Holds one hospital read from a JSON object: its id, its description and a region id read under
 * the same HospitalRegionId key that HospitalRegion uses.
 */
package br.com.brilaria.smobileresponder.dataContracts.entities;

import org.json.JSONObject;

public class Hospital {

    private String hospitalId;
    private String hospitalDescription;
    private String hospitalRegionId;

    public Hospital(JSONObject json) {
        // json must be non-null; a missing key does not throw, since optString supplies a default.
        this.hospitalId = json.optString("HospitalId");
        this.hospitalDescription = json.optString("HospitalDescription");
        this.hospitalRegionId = json.optString("HospitalRegionId");
    }

    public String getHospitalId() {
        return hospitalId;
    }

    public String getHospitalDescription() {
        return hospitalDescription;
    }

    public String getHospitalRegionId() {
        return hospitalRegionId;
    }
}
