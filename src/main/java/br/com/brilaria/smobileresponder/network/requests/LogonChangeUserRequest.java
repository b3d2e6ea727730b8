/*
 * Changes the logged-in user on the device. getBody sends the IMEI, username, password, unit and
 * phone. On success, processResult first confirms the logon locally with the values this object
 * was built with, not with values from the response. Then, if the response has a "Data" object, it
 * updates the unit from it and shows a success dialog. rememberMe is kept only for that local
 * confirmation and is never sent.
 */
package br.com.brilaria.smobileresponder.network.requests;

import android.content.DialogInterface;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.SMobileApplication;
import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.dataContracts.entities.Unit;
import br.com.brilaria.smobileresponder.manager.CredentialsManager;
import br.com.brilaria.smobileresponder.manager.UnitsManager;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class LogonChangeUserRequest extends JsonRequestBase {

    private String username;
    private String password;
    private String unit;
    private String phone;
    /**
     * A boxed Boolean, passed through to CredentialsManager.confirmLogon exactly as given, null
     * included.
     */
    private Boolean rememberMe;

    /**
     * Phone comes before unit in the parameter list but fields are assigned by name, so callers
     * must pass phone third and unit fourth; swapping them sends each value under the wrong key.
     */
    public LogonChangeUserRequest(String username, String password, String phone, String unit, Boolean rememberMe) {
        this.username = username;
        this.password = password;
        this.unit = unit;
        this.phone = phone;
        this.rememberMe = rememberMe;
    }

    @Override
    public RequestInfo getRequestInfo() {
        return RequestInfo.ChangeUser;
    }

    @Override
    public JSONObject getBody() {
        JSONObject json = new JSONObject();
        try {
            json.put("imei", SMobileApplication.getDeviceImei());
            json.put("username", username);
            json.put("password", password);
            // The unit identifier travels under the key "unitId".
            json.put("unitId", unit);
            json.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void processResult(JSONObject result) {

        // Confirm the logon with the credentials that were sent
        CredentialsManager.confirmLogon(username, unit, phone, rememberMe);

        // Logon is confirmed even when "Data" is absent; only the unit update and the dialog
        // depend on it.
        JSONObject jsonData = result.optJSONObject("Data");
        if (jsonData != null) {
            UnitsManager.updateUnit(new Unit(jsonData));
            NavigationHelper.showAlertDialog(R.string.change_user_authentication,
                    R.string.change_user_authentication_sucess,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
    }

    @Override
    public void processError(ResultCode error) {}
}
