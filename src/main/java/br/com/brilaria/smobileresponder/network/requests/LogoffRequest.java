/*
 * Logs the user off, reporting the vehicle mileage at logoff. The body holds only the mileage. Any
 * successful result triggers CredentialsManager.confirmLogoff, and the response content is not
 * read.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.manager.CredentialsManager;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoffRequest extends JsonRequestBase {

    /**
     * Sent as a JSON number, not as a string.
     */
    private int mileage;

    public LogoffRequest(int mileage){
        this.mileage = mileage;
    }

    @Override
    public RequestInfo getRequestInfo() {
        return RequestInfo.Logoff;
    }

    @Override
    public JSONObject getBody() {
        JSONObject json = new JSONObject();
        try {
            json.put("mileage", mileage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void processResult(JSONObject result) {
        // The confirmation does not depend on anything in the result.
        CredentialsManager.confirmLogoff();
    }

    @Override
    public void processError(ResultCode error) {}
}
