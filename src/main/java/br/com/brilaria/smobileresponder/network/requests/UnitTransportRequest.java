/*
 * Holds the comment for the unit-transport call. getBody builds {"comments": text} from the
 * constructor's string, and getRequestInfo returns RequestInfo.UnitTransport as the request kind.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitTransportRequest extends JsonRequestBase {

    private String comments;

    public UnitTransportRequest(String comments) {
        this.comments = comments;
    }

    @Override
    public RequestInfo getRequestInfo() {
        return RequestInfo.UnitTransport;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public JSONObject getBody() {
        JSONObject result = new JSONObject();
        try {
            // If comments is null, put removes the key instead of writing null, so the body
            // reaches the caller as an empty object.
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
