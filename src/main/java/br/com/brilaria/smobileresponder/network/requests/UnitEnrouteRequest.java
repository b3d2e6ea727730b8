/*
 * Packs a comment for the unit-enroute call. The constructor stores the text, getBody emits it as
 * {"comments": text}, and getRequestInfo tags the request as RequestInfo.UnitEnroute.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitEnrouteRequest extends JsonRequestBase {

    private String comments;

    public UnitEnrouteRequest(String comments) {
        this.comments = comments;
    }

    @Override
    public RequestInfo getRequestInfo() {
        return RequestInfo.UnitEnroute;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public JSONObject getBody() {
        JSONObject result = new JSONObject();
        try {
            // With a null comment the key is removed rather than set, so the body becomes {}; an
            // empty string is kept as {"comments":""}.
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
