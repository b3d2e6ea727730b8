/*
 * Wraps a free-text comment for the unit-acknowledge call. getBody turns the comment given to the
 * constructor into {"comments": text}, and getRequestInfo names the request as
 * RequestInfo.UnitAcknowledge.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitAcknowledgeRequest extends JsonRequestBase {

    private String comments;

    public UnitAcknowledgeRequest(String comments) {
        this.comments = comments;
    }

    @Override
    public RequestInfo getRequestInfo() {
        return RequestInfo.UnitAcknowledge;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public JSONObject getBody() {
        JSONObject result = new JSONObject();
        try {
            // A null comment yields an empty object, because put with a null value drops the key;
            // "ok" gives {"comments":"ok"}.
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
