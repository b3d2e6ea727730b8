/*
 * Closes an event on the server, sending a disposition code and closing comments in the JSON body.
 * The one-argument constructor supplies a fixed code, and the two-argument one takes the code from
 * the caller. The reply and any error code are left unhandled.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class CloseEventRequest extends JsonRequestBase
{
    private String comments;
    private String dispositionCode;

    public CloseEventRequest(String comment)
    {
        this.comments = comment;
        // Without an explicit code, every close made through this constructor sends "05".
        this.dispositionCode = "05";
    }

    /**
     * The argument order here is code first, then comment, which is the reverse of the field
     * order. Swapping the arguments would send the comment as the code.
     */
    public CloseEventRequest(String dispositionCode, String comment)
    {
        this.comments = comment;
        this.dispositionCode = dispositionCode;
    }

    @Override
    public RequestInfo getRequestInfo()
    {
        return RequestInfo.CloseEvent;
    }

    @Override
    public JSONObject getBody()
    {
        JSONObject jsonObject;

        jsonObject = new JSONObject();

        try
        {
            // A null code or comment drops its key, because Android's org.json removes mappings
            // set to null.
            jsonObject.put("dispositionCode", dispositionCode);
            jsonObject.put("comments", comments);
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
