/*
 * Wraps a comment for the transport-arrive call. The constructor keeps the text, getBody emits
 * {"comments": text}, and getRequestInfo marks the request as RequestInfo.UnitTransportArrive.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitTransportArriveRequest extends JsonRequestBase {

    private String comments;

    public UnitTransportArriveRequest(String comments) {
        this.comments = comments;
    }

    @Override
    public RequestInfo getRequestInfo() {
        return RequestInfo.UnitTransportArrive;
    }

    @Override
    public JSONObject getBody() {
        JSONObject result = new JSONObject();
        try {
            // Null comments are not stored as a value: put removes the key, leaving {}, while "x"
            // would give {"comments":"x"}.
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
