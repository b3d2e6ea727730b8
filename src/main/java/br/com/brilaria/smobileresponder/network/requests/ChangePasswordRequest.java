/*
 * Sends the current and the new password to the server for a password change. Both values are
 * stored at construction and placed into the JSON body by getBody. The reply and any error code
 * are left unhandled.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordRequest extends JsonRequestBase
{
    /**
     * Holds the current password, which is sent under the key "password" next to "newPassword".
     */
    private String password;
    private String newPassword;

    public ChangePasswordRequest(String currentPassword, String newPassword)
    {
        this.password = currentPassword;
        this.newPassword = newPassword;
    }

    @Override
    public RequestInfo getRequestInfo()
    {
        return RequestInfo.ChangePassword;
    }

    @Override
    public JSONObject getBody()
    {
        JSONObject jsonObject;

        jsonObject = new JSONObject();

        try
        {
            // If either value is null, that key is left out, because Android's org.json removes a
            // mapping on a null value. A JSONException is only printed and the partly filled
            // object is still returned.
            jsonObject.put("password", password);
            jsonObject.put("newPassword", newPassword);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public void processResult(JSONObject jsonObject)
    {

    }

    @Override
    public void processError(ResultCode resultCode)
    {

    }
}
