/*
 * Holds one refusal reason read from a JSON object as an id and a description, each defaulted by
 * optString when its key is missing.
 */
package br.com.brilaria.smobileresponder.dataContracts.entities;

import org.json.JSONObject;

public class RefuseReason {

    private String refuseReasonId;
    private String refuseReasonDescription;

    public RefuseReason(JSONObject json) {
        // json must be non-null, because nothing guards the first call on it.
        this.refuseReasonId = json.optString("RefuseReasonId");
        this.refuseReasonDescription = json.optString("RefuseReasonDescription");
    }

    public String getRefuseReasonId() {
        return refuseReasonId;
    }

    public String getRefuseReasonDescription() {
        return refuseReasonDescription;
    }
}
