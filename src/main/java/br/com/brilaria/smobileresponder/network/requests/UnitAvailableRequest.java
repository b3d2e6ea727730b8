/*
 * Holds the comment sent with the unit-available call. getBody wraps the stored string as
 * {"comments": text}, and getRequestInfo reports RequestInfo.UnitAvailable to identify the
 * request.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitAvailableRequest extends JsonRequestBase {

    private String comments;

    public UnitAvailableRequest(String comments) {
        this.comments = comments;
    }
    @Override
    public RequestInfo getRequestInfo() {
        return RequestInfo.UnitAvailable;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public JSONObject getBody() {
        JSONObject result = new JSONObject();
        try {
            // A null comment leaves the object empty, since org.json's put with null removes the
            // mapping; "back at base" gives {"comments":"back at base"}.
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
