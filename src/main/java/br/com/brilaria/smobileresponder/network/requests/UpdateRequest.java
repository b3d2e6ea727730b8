/*
 * Requests pending updates without a body and hands the "Data" array of the reply to
 * UpdatesManager.processUpdates.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.manager.UpdatesManager;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateRequest extends JsonRequestBase {

    public UpdateRequest() {
    }

    @Override
    public RequestInfo getRequestInfo() {
        return RequestInfo.Update;
    }

    @Override
    public void processResult(JSONObject result) {
        // optJSONArray yields null when "Data" is missing or holds something other than an array,
        // and in that case the method returns without calling UpdatesManager.
        JSONArray data = result.optJSONArray("Data");
        if(data == null) {
            return;
        }

        UpdatesManager.processUpdates(data);
    }

    @Override
    public JSONObject getBody() {
        // Other requests here return an empty object; this one returns null, meaning there is no
        // payload at all.
        return null;
    }

    @Override
    public void processError(ResultCode errorCode) {

    }
}
