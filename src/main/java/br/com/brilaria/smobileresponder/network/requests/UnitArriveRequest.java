/*
 * Carries a comment for the unit-arrive call. The constructor's string becomes the body
 * {"comments": text} on each getBody call, and getRequestInfo returns RequestInfo.UnitArrive to
 * mark the request kind.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitArriveRequest extends JsonRequestBase {

    private String comments;

    public UnitArriveRequest(String comments) {
        this.comments = comments;
    }

    @Override
    public RequestInfo getRequestInfo() {
        return RequestInfo.UnitArrive;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public JSONObject getBody() {
        JSONObject result = new JSONObject();
        try {
            // When comments is null, put removes the key rather than storing null, so the body is
            // sent as {} with no comment field.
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
