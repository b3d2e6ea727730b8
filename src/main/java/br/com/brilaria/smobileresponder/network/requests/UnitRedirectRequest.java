/*
 * Sends a comment with the unit-redirect call. getBody places the stored text under the single key
 * "comments", and getRequestInfo identifies the request as RequestInfo.UnitRedirect.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitRedirectRequest extends JsonRequestBase {

    private String comments;

    public UnitRedirectRequest(String comments) {
        this.comments = comments;
    }
    @Override
    public RequestInfo getRequestInfo() {
        return RequestInfo.UnitRedirect;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public JSONObject getBody() {
        JSONObject result = new JSONObject();
        try {
            // A null comment means no "comments" key at all, since put with null removes it; "new
            // route" gives {"comments":"new route"}.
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
