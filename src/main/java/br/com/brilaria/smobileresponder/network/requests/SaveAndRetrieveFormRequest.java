/*
 * Submits a medical form and stores the copy the server sends back. getBody wraps the form's JSON
 * text under "form". processResult acts only when "Data" is present. With ResultCode "0", it
 * replaces the local form, keyed by a non-empty num1, and refreshes the dispatched-event screen if
 * that screen exists. Any other code shows an error dialog.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.ConfigurationHelper;
import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.dataContracts.entities.MedicalForm;
import br.com.brilaria.smobileresponder.manager.MedicalFormManager;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;
import br.com.brilaria.smobileresponder.view.FragmentTag;
import br.com.brilaria.smobileresponder.view.fragments.DispatchedEventFragment;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveAndRetrieveFormRequest extends JsonRequestBase {

    /**
     * Expected to hold the text of a JSON object, since getBody parses it with new JSONObject.
     */
    public String jsonStringMedicalForm;

    public SaveAndRetrieveFormRequest() {

    }

    public SaveAndRetrieveFormRequest(String jsonStringMedicalForm) {

        this.setJsonStringMedicalForm(jsonStringMedicalForm);
    }

    public String getJsonStringMedicalForm() {
        return jsonStringMedicalForm;
    }

    public void setJsonStringMedicalForm(String jsonStringMedicalForm) {
        this.jsonStringMedicalForm = jsonStringMedicalForm;
    }

    @Override
    public RequestInfo getRequestInfo() {
        return RequestInfo.SaveAndRetrieveForm;
    }

    @Override
    public JSONObject getBody() {

        JSONObject json = null;
        try {

            json = new JSONObject();
            // Text that is not a valid JSON object throws JSONException and leaves the request
            // with a null body. putOpt skips the put only if the value is null, and the parsed
            // object never is.
            json.putOpt("form", new JSONObject(this.getJsonStringMedicalForm()));

        } catch (JSONException e) {
            // Setting null here discards the partly built object, so the request goes out with no
            // body instead of an empty one.
            json = null;
        }

        return json;
    }

    @Override
    public void processResult(JSONObject result) {

        // optString turns a numeric 0 into "0", so both 0 and "0" in the response count as
        // success. A missing key becomes "", which takes the error branch.
        String resultCode = result.optString("ResultCode", "");
        JSONObject jsonData = result.optJSONObject("Data");

        // Without "Data", the method returns before checking the result code, so neither the
        // success steps nor the error dialog run.
        if (jsonData == null)
            return;

        if (resultCode.equals("0")) {

            Gson gson = new Gson();
            MedicalForm medicalForm = gson.fromJson(jsonData.toString(), MedicalForm.class);

            // A non-empty num1 removes the stored copy before the new one is added. A null or
            // empty num1 only adds.
            if (medicalForm.getNum1() != null && medicalForm.getNum1().length() > 0) {

                MedicalFormManager.deleteMedicalForm(medicalForm);
            }

            MedicalFormManager.addMedicalForm(medicalForm);

            // getFragment can return null when that screen is not present. In that case the form
            // is still saved, but no alert or refresh happens.
            DispatchedEventFragment f = (DispatchedEventFragment) NavigationHelper.getFragment(FragmentTag.DispatchedEvent);
            if (f != null){
                NavigationHelper.showAlert(ConfigurationHelper.TypeMessage.FormSent);
                // The screen is refreshed after the FormSent alert is shown, so it reflects the
                // form added above.
                f.updateEvent();
            }

        } else {

            // With a null listener, the dialog has no custom click handling.
            NavigationHelper.showAlertDialog(R.string.medical_text_save_retrieve_form_error_title,
                                             R.string.medical_text_save_retrieve_form_error_message,
                            null);
        }
    }

    @Override
    public void processError(ResultCode error) {

        error.toString();
    }
}
