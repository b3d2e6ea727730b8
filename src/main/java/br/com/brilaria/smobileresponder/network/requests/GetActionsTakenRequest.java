/*
 * Downloads the list of actions taken that the medical form offers. The request carries no
 * parameters. processResult converts each element of the reply's "Data" array into an ActionTaken
 * and stores the list through MedicalFormManager.setActionsTaken. Errors are left unhandled.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.dataContracts.entities.ActionTaken;
import br.com.brilaria.smobileresponder.manager.MedicalFormManager;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetActionsTakenRequest extends JsonRequestBase
{
    @Override
    public RequestInfo getRequestInfo()
    {
        return RequestInfo.GetActionsTaken;
    }

    @Override
    public JSONObject getBody()
    {
        // Returning null tells the base class there is no JSON body to send, because this list
        // needs no parameters.
        return null;
    }

    @Override
    public void processResult(JSONObject resultJson)
    {
        JSONArray dataArray;

        dataArray = resultJson.optJSONArray("Data");

        // Without a "Data" array the manager is not called, so whatever list it held before stays
        // in place.
        if (dataArray == null) return;

        ArrayList<ActionTaken> actionsTaken;
        int         actionsTakenCount;

        actionsTaken      = new ArrayList<>();
        // An empty array still produces an empty list, which is passed on to the manager.
        actionsTakenCount = dataArray.length();

        for (int index = 0; index < actionsTakenCount; index++)
        {
            JSONObject actionTakenJson;
            ActionTaken actionTaken;

            // A non-object element yields null here, and that null goes straight into the
            // ActionTaken constructor.
            actionTakenJson   = dataArray.optJSONObject(index);
            actionTaken       = new ActionTaken(actionTakenJson);

            actionsTaken.add(actionTaken);
        }

        // The list is built in full before it is handed over, in the same order as the server's
        // array.
        MedicalFormManager.setActionsTaken(actionsTaken);
    }

    @Override
    public void processError(ResultCode resultCode)
    {

    }
}
