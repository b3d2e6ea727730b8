/*
 * Signs the app in with the server. getBody sends the app name, the version, a time-based nonce
 * and a hash built from those values and a key read from string resources. processResult stores
 * the returned token and configuration through ApplicationManager.signIn. If a callback request
 * was given, it is sent only after that sign-in, so it goes out once the token is in place.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.SMobileApplication;
import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.dataContracts.configuration.MobileConfiguration;
import br.com.brilaria.smobileresponder.manager.ApplicationManager;
import br.com.brilaria.smobileresponder.manager.NetworkManager;
import br.com.brilaria.smobileresponder.network.IRequest;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;
import br.com.brilaria.smobileresponder.resources.Cryptography;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateRequest extends JsonRequestBase
{
    /**
     * Follow-up request to send after a successful sign-in. It is null when the no-argument
     * constructor is used, and then nothing further is sent.
     */
    private IRequest callbackRequest;

    public AuthenticateRequest() {}

    public AuthenticateRequest(IRequest callbackRequest)
    {
        this.callbackRequest = callbackRequest;
    }

    @Override
    public RequestInfo getRequestInfo()
    {
        return RequestInfo.Authenticate;
    }

    @Override
    public JSONObject getBody()
    {
        JSONObject jsonObject;

        jsonObject = new JSONObject();

        try
        {
            String appIdentifier;
            String version;
            String nonce;
            String rawString;
            String hashString;

            appIdentifier = SMobileApplication.getAppName();
            version       = SMobileApplication.getVersionName();
            // The nonce is the current time in milliseconds as a decimal string. Calls made in
            // different milliseconds therefore produce different nonces and different hashes.
            nonce         = String.valueOf((new Date()).getTime());
            // Fixed separators frame the values. For key K, version "1.0", app "App" and nonce
            // "123" the raw string is "=>K|1.0<>App|123<=". The body must carry the same nonce and
            // version that went into this string.
            rawString     = "=>" + SMobileApplication.getStringResource(R.string.SYMMETRIC_KEY) + "|" + version + "<>" + appIdentifier + "|" + nonce + "<=";
            // The digest from Cryptography.calculateMD5 is passed through
            // Cryptography.encodeBase64 so that it can travel as a JSON string.
            hashString    = Cryptography.encodeBase64(Cryptography.calculateMD5(rawString));

            jsonObject.put("application", appIdentifier);
            jsonObject.put("versionId", version);
            jsonObject.put("nonce", nonce);
            jsonObject.put("hash", hashString);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public void processResult(JSONObject resultJson)
    {
        JSONObject data;

        data = resultJson.optJSONObject("Data");

        // A reply without a "Data" object is dropped. No sign-in happens and the callback request
        // is not sent.
        if (data == null) return;

        // A missing "Token" becomes an empty string through optString. A missing "Configuration"
        // is passed to MobileConfiguration as null.
        ApplicationManager.signIn(data.optString("Token"), new MobileConfiguration(data.optJSONObject("Configuration")));

        if (this.callbackRequest != null)
        {
            // This runs after signIn, so the follow-up request is dispatched with the new token
            // already stored.
            NetworkManager.sendRequest(this.callbackRequest);
        }
    }

    @Override
    public void processError(ResultCode resultCode)
    {
        // UnsupportedVersion is matched by numeric code and gets no dialog here. Every other code
        // shows its own description under the shared result-code title.
        if ((resultCode.getCode() != ResultCode.UnsupportedVersion.getCode()))
        {
            NavigationHelper.showAlertDialog(R.string.alert_resultcode_title, resultCode.getDescriptionId(), null);
        }
    }
}
