/*
 * Sends a text comment to attach to an event. getBody places the constructor's string under the
 * key "comments", and both processResult and processError leave the reply and any error code
 * unhandled.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AddEventCommentRequest extends JsonRequestBase
{
    private String comments;

    public AddEventCommentRequest(String comment)
    {
        this.comments = comment;
    }

    @Override
    public RequestInfo getRequestInfo()
    {
        return RequestInfo.AddEventComments;
    }

    @Override
    public JSONObject getBody()
    {
        JSONObject jsonObject;

        jsonObject = new JSONObject();

        try
        {
            // A JSONException is only printed, and the same object is still returned. A null
            // comment leaves the key out, because Android's org.json put removes the mapping when
            // the value is null.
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
