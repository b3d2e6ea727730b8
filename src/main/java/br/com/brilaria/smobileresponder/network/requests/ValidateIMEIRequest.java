/*
 * Sends the device IMEI for checking. getBody reads the value from
 * SMobileApplication.getDeviceImei each time it runs and wraps it as {"imei": value} under
 * RequestInfo.ValidateIMEI.
 */
package br.com.brilaria.smobileresponder.network.requests;

import android.app.Activity;

import br.com.brilaria.smobileresponder.SMobileApplication;
import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidateIMEIRequest extends JsonRequestBase {

    public ValidateIMEIRequest(Activity activity) {
    }

    @Override
    protected RequestInfo getRequestInfo() {
        return RequestInfo.ValidateIMEI;
    }

    @Override
    public JSONObject getBody() {
        JSONObject obj = new JSONObject();
        try {
            // If getDeviceImei returns null, put removes the key and the body goes out as {}.
            // Because the value is read here and not at construction, it reflects the moment the
            // body is built.
            obj.put("imei", SMobileApplication.getDeviceImei());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public void processResult(JSONObject data) {
    }

    @Override
    public void processError(ResultCode errorCode) {

    }
}
