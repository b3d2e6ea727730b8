/*
 * Logs a user and unit on to the server. The body carries the IMEI, username, password, unit and
 * phone. On success, processResult confirms the logon locally with the sent values and refreshes
 * the unit from "Data". It then moves the unit forward automatically: PendingMobile becomes
 * available, and Dispatched is acknowledged.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.SMobileApplication;
import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.dataContracts.entities.Unit;
import br.com.brilaria.smobileresponder.dataContracts.entities.UnitStatus;
import br.com.brilaria.smobileresponder.manager.CredentialsManager;
import br.com.brilaria.smobileresponder.manager.UnitsManager;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class LogonRequest extends JsonRequestBase {

    private String username;
    private String password;
    private String unit;
    private String phone;
    private Boolean rememberMe;

    /**
     * The argument order puts phone before unit, while the fields are set by name, so callers must
     * follow this order.
     */
    public LogonRequest(String username, String password, String phone, String unit, Boolean rememberMe) {
        this.username = username;
        this.password = password;
        this.unit = unit;
        this.phone = phone;
        this.rememberMe = rememberMe;
    }

    @Override
    public RequestInfo getRequestInfo() {
        return RequestInfo.Logon;
    }

    @Override
    public JSONObject getBody() {
        JSONObject json = new JSONObject();
        try {
            // The device IMEI is sent alongside the user-entered credentials.
            json.put("imei", SMobileApplication.getDeviceImei());
            json.put("username", username);
            json.put("password", password);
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

        JSONObject jsonData = result.optJSONObject("Data");
        if (jsonData != null){
            UnitsManager.updateUnit(new Unit(jsonData));
            // The status is read after updateUnit. Because of the else-if, at most one transition
            // runs, and any status other than these two is left unchanged.
            if (UnitsManager.getUnitStatus() == UnitStatus.PendingMobile)
                UnitsManager.available();
            else if (UnitsManager.getUnitStatus() == UnitStatus.Dispatched)
                UnitsManager.acknowledge();
        }
    }

    @Override
    public void processError(ResultCode error) {}
}
