/*
 * Puts the unit out of service with a status code and free-text comments. The body carries both
 * values. Neither processResult nor processError does anything with the server's response.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class OutOfServiceRequest extends JsonRequestBase {

    private String statusCode;
    private String comments;

    public OutOfServiceRequest(String statusCode, String comments){
        this.statusCode = statusCode;
        this.comments = comments;
    }

    @Override
    public RequestInfo getRequestInfo() {
        return RequestInfo.OutOfService;
    }

    @Override
    public JSONObject getBody() {
        JSONObject json = new JSONObject();
        try {
            // The status code is sent under the key "code", not "statusCode".
            json.put("code", statusCode);
            json.put("comments", comments);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Success leaves all local state unchanged.
     */
    @Override
    public void processResult(JSONObject result){}

    @Override
    public void processError(ResultCode error) {}
}
