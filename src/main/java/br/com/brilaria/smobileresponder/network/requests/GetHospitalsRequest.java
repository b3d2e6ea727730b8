/*
 * Retrieves the hospital list for the medical form and passes it to MedicalFormManager. The
 * request has no body. processResult converts every entry of the "Data" array into a Hospital and
 * delivers the list once the loop finishes. A missing array means nothing is delivered.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.dataContracts.entities.Hospital;
import br.com.brilaria.smobileresponder.manager.MedicalFormManager;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetHospitalsRequest extends JsonRequestBase {

    @Override
    public RequestInfo getRequestInfo() {
        return RequestInfo.GetHospitals;
    }

    @Override
    public void processResult(JSONObject result) {
        JSONArray jsonArray = result.optJSONArray("Data");
        // Returning here means MedicalFormManager.setHospitals is not called at all, rather than
        // being called with an empty list.
        if (jsonArray == null)
            return;

        ArrayList<Hospital> list = new ArrayList<Hospital>();
        for (int i = 0, length = jsonArray.length(); i < length; ++i) {
            JSONObject json = jsonArray.optJSONObject(i);
            // An entry that is not an object is passed to Hospital as null.
            list.add(new Hospital(json));
        }

        MedicalFormManager.setHospitals(list);
    }

    @Override
    public JSONObject getBody() {
        return null;
    }

    @Override
    public void processError(ResultCode error) {

    }
}
