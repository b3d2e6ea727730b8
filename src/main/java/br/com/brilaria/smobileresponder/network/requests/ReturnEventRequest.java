/*
 * Returns the current event with an explanatory comment. The body holds only the comments. Neither
 * the result nor the error is acted upon.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ReturnEventRequest extends JsonRequestBase {

    private String comments;

    public ReturnEventRequest(String comments) {
        this.comments = comments;
    }

    @Override
    public RequestInfo getRequestInfo() {
        return RequestInfo.ReturnEvent;
    }

    @Override
    public JSONObject getBody() {
        JSONObject json = new JSONObject();
        try {
            // A null comment removes the key, so the body is sent as an empty object.
            json.put("comments", comments);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Nothing local changes after a successful return.
     */
    @Override
    public void processResult(JSONObject result) {
    }

    @Override
    public void processError(ResultCode error) {}
}
