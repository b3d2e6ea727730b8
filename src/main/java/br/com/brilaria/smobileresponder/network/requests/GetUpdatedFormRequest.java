/*
 * Fetches the latest medical form for one agency event and stores it locally. getBody sends the
 * event id. processResult parses the "Data" object with Gson into a MedicalForm and adds it to
 * MedicalFormManager. Before adding, it deletes the earlier copy whenever the form has a non-empty
 * num1, so each refresh replaces the stored form instead of duplicating it.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.dataContracts.entities.MedicalForm;
import br.com.brilaria.smobileresponder.manager.MedicalFormManager;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUpdatedFormRequest extends JsonRequestBase {

    private String agencyEventId;

    /**
     * With this constructor the id stays null until setAgencyEventId is called, and a null id is
     * left out of the body.
     */
    public GetUpdatedFormRequest() {

    }

    public GetUpdatedFormRequest(String agencyEventId) {

        this.agencyEventId = agencyEventId;
    }

    public String getAgencyEventId() {
        return agencyEventId;
    }

    public void setAgencyEventId(String agencyEventId) {
        this.agencyEventId = agencyEventId;
    }

    @Override
    public RequestInfo getRequestInfo() {
        return RequestInfo.GetUpdatedForm;
    }

    @Override
    public JSONObject getBody() {

        JSONObject json = new JSONObject();
        try {
            // The getter is read at build time, so setting the id after construction but before
            // sending still takes effect.
            json.put("agencyEventId", getAgencyEventId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public void processResult(JSONObject result) {

        JSONObject jsonData = result.optJSONObject("Data");

        if (jsonData != null) {

            Gson gson = new Gson();
            // The object is converted back to text because Gson parses JSON strings, not org.json
            // objects. Fields are filled by matching names on MedicalForm.
            MedicalForm medicalForm = gson.fromJson(jsonData.toString(), MedicalForm.class);

            // With num1 "123" the stored form is deleted and then added again. With num1 null or
            // "" the delete is skipped and only the add runs.
            if (medicalForm.getNum1() != null && medicalForm.getNum1().length() > 0) {

                MedicalFormManager.deleteMedicalForm(medicalForm);
            }

            MedicalFormManager.addMedicalForm(medicalForm);
        }
    }

    @Override
    public void processError(ResultCode error) {

    }
}
