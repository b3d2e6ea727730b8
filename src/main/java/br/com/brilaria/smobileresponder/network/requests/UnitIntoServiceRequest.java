/*
 * Builds the comment body for the unit-into-service call. The string passed to the constructor is
 * put under "comments" each time getBody runs, and getRequestInfo returns
 * RequestInfo.UnitIntoService.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitIntoServiceRequest extends JsonRequestBase {

    private String comments;

    public UnitIntoServiceRequest(String comments) {
        this.comments = comments;
    }
    @Override
    public RequestInfo getRequestInfo() {
        return RequestInfo.UnitIntoService;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public JSONObject getBody() {
        JSONObject result = new JSONObject();
        try {
            // Passing null as the comment produces an empty object, because org.json's put treats
            // a null value as removal of the key.
            result.put("comments", comments);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void processResult(JSONObject data) {

    }

    @Override
    public void processError(ResultCode errorCode) {

    }
}
