/*
 * Asks the server which unit is linked to this device and saves the answer as the remembered-unit
 * preference. getBody sends the device IMEI from SMobileApplication. processResult stores the
 * response's "Data" string through ConfigurationHelper, and processError takes no action.
 */
package br.com.brilaria.smobileresponder.network.requests;

import android.app.Activity;

import br.com.brilaria.smobileresponder.ConfigurationHelper;
import br.com.brilaria.smobileresponder.SMobileApplication;
import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUnitByIMEIRequest extends JsonRequestBase {

    public GetUnitByIMEIRequest(Activity activity) {}

    @Override
    protected RequestInfo getRequestInfo() {
        return RequestInfo.GetUnitByIMEI;
    }

    @Override
    public JSONObject getBody() {

        JSONObject json = new JSONObject();
        try {
            // The IMEI is read when the body is built, not when the request object is created.
            json.put("imei", SMobileApplication.getDeviceImei());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public void processResult(JSONObject result) {
        // This null check is the only one on the result here, so a null response leaves the
        // preference untouched.
        if (result != null){
            // optString gives an empty string when "Data" is missing, and that empty value is
            // still saved.
            String unit = result.optString("Data");
            ConfigurationHelper.savePreference(ConfigurationHelper.ConfigurationEntry.RememberMeUnit, unit);
        }
    }

    @Override
    public void processError(ResultCode error) {}
}
