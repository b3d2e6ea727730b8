/*
 * Downloads the disposition entries used by the medical form and stores them in
 * MedicalFormManager. The request carries no body. processResult converts each element of the
 * reply's "Data" array into a Disposition and passes the list to setDispositions. Errors are left
 * unhandled.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.dataContracts.entities.Disposition;
import br.com.brilaria.smobileresponder.manager.MedicalFormManager;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDispositionRequest extends JsonRequestBase
{
    @Override
    public RequestInfo getRequestInfo()
    {
        return RequestInfo.GetDispositions;
    }

    @Override
    public JSONObject getBody()
    {
        // No parameters are sent, so the body is null.
        return null;
    }

    @Override
    public void processResult(JSONObject resultJson)
    {
        JSONArray dataArray;

        dataArray = resultJson.optJSONArray("Data");

        // A reply without a "Data" array leaves the manager's earlier dispositions in place.
        if (dataArray == null) return;

        ArrayList<Disposition> dispositions;
        int         dispositionsCount;

        dispositions      = new ArrayList<>();
        // A zero-length array still produces an empty list, which is stored.
        dispositionsCount = dataArray.length();

        for (int index = 0; index < dispositionsCount; index++)
        {
            JSONObject dispositionJson;
            Disposition disposition;

            // optJSONObject returns null for an element that is not an object, and that null
            // reaches the Disposition constructor.
            dispositionJson   = dataArray.optJSONObject(index);
            disposition       = new Disposition(dispositionJson);

            dispositions.add(disposition);
        }

        // The list is passed only after all elements are converted, and it keeps the server's
        // order.
        MedicalFormManager.setDispositions(dispositions);
    }

    @Override
    public void processError(ResultCode resultCode)
    {

    }
}
