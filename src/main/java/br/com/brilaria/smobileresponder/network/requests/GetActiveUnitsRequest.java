/*
 * Downloads the currently active units and stores them in ActiveUnitsManager. The request carries
 * no body. processResult converts each element of the reply's "Data" array into a Unit and passes
 * the finished list to setActiveUnits. Errors are left unhandled.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.dataContracts.entities.Unit;
import br.com.brilaria.smobileresponder.manager.ActiveUnitsManager;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetActiveUnitsRequest extends JsonRequestBase
{
    @Override
    public RequestInfo getRequestInfo()
    {
        return RequestInfo.GetActiveUnits;
    }

    @Override
    public JSONObject getBody()
    {
        // No parameters are needed, so no JSON body is supplied.
        return null;
    }

    @Override
    public void processResult(JSONObject resultJson)
    {
        JSONArray dataArray;

        dataArray = resultJson.optJSONArray("Data");

        // If "Data" is missing or not an array, the manager is not called and keeps its previous
        // list.
        if (dataArray == null) return;

        ArrayList<Unit>  activeUnits;
        int         activeUnitsCount;

        activeUnits      = new ArrayList<>();
        // With an empty array, the loop does not run and an empty list is stored.
        activeUnitsCount = dataArray.length();

        for (int index = 0; index < activeUnitsCount; index++)
        {
            JSONObject unitJson;
            Unit unit;

            // Non-object elements become null here and are handed to the Unit constructor
            // unchanged.
            unitJson   = dataArray.optJSONObject(index);
            unit       = new Unit(unitJson);

            activeUnits.add(unit);
        }

        // The finished list goes to the manager in one call, in the order the server sent it.
        ActiveUnitsManager.setActiveUnits(activeUnits);
    }

    @Override
    public void processError(ResultCode resultCode)
    {

    }
}
