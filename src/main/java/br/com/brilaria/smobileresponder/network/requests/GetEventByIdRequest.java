/*
 * Fetches one agency event by its identifier and hands it to EventManager. getBody sends the
 * stored id under "agencyEventId", and processResult builds an AgencyEvent from the response's
 * "Data" object before passing it to EventManager.setEvent. A response without a "Data" object
 * leaves EventManager untouched, and processError takes no action.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.dataContracts.entities.AgencyEvent;
import br.com.brilaria.smobileresponder.manager.EventManager;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class GetEventByIdRequest extends JsonRequestBase {

    /**
     * Public and mutable, and read only when getBody runs, so a change made before the body is
     * built is the value that gets sent.
     */
    public String agencyEventId;

    public GetEventByIdRequest(String agencyEventId) {

        this.agencyEventId = agencyEventId;
    }

    @Override
    public RequestInfo getRequestInfo() {
        return RequestInfo.GetEventById;
    }

    @Override
    public JSONObject getBody() {
        JSONObject json = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so a null id sends an empty
            // object.
            json.put("agencyEventId", agencyEventId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void processResult(JSONObject result) {
        // optJSONObject returns null both when "Data" is missing and when it is not an object, and
        // both cases end here.
        JSONObject jsonData = result.optJSONObject("Data");
        if (jsonData == null)
            return;

        AgencyEvent event = new AgencyEvent(jsonData);
        EventManager.setEvent(event);
    }

    @Override
    public void processError(ResultCode error) {}
}
