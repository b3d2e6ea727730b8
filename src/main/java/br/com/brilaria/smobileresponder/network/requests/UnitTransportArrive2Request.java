/*
 * Carries the comment for the second transport-arrive call, kept as its own request type. getBody
 * wraps the text as {"comments": text}, and getRequestInfo returns
 * RequestInfo.UnitTransportArrive2 to set it apart from UnitTransportArrive.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitTransportArrive2Request extends JsonRequestBase {

    private String comments;

    public UnitTransportArrive2Request(String comments) {
        this.comments = comments;
    }
    @Override
    public RequestInfo getRequestInfo() {
        return RequestInfo.UnitTransportArrive2;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public JSONObject getBody() {
        JSONObject result = new JSONObject();
        try {
            // A null comment drops the key, because org.json's put removes the mapping for null,
            // so the body is sent as an empty object.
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
