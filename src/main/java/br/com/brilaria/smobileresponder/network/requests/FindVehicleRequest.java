/*
 * Looks up a vehicle by its plate and shows the result on the inquiry screen. getBody sends the
 * plate. processResult turns the reply's "Data" object into an InquiryResult and gives it to
 * InquiryFragment if that screen is still registered. Error codes are left unhandled.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.dataContracts.inquiry.InquiryResult;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;
import br.com.brilaria.smobileresponder.view.FragmentTag;
import br.com.brilaria.smobileresponder.view.fragments.InquiryFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class FindVehicleRequest extends JsonRequestBase
{
    /**
     * Sent as given, with no normalisation of case or separators. A null plate removes the "plate"
     * key from the body.
     */
    private String plate;

    public FindVehicleRequest(String plate)
    {
        this.plate = plate;
    }

    @Override
    public RequestInfo getRequestInfo()
    {
        return RequestInfo.FindVehicle;
    }

    @Override
    public JSONObject getBody()
    {
        JSONObject jsonObject;

        jsonObject = new JSONObject();

        try
        {
            jsonObject.put("plate", plate);
        }
        catch (JSONException e)
        {
            // A JSONException is only printed, and the possibly empty object is still returned.
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public void processResult(JSONObject resultJson)
    {
        JSONObject jsonObject;

        jsonObject = resultJson.optJSONObject("Data");

        // A missing or non-object "Data" ends processing, so the screen is left as it was.
        if (jsonObject == null) return;

        InquiryResult inquiryResult;
        InquiryFragment inquiryFragment;

        // InquiryResult receives the whole "Data" object and does the field parsing.
        inquiryResult = new InquiryResult(jsonObject);
        inquiryFragment = (InquiryFragment)NavigationHelper.getFragment(FragmentTag.Inquiry);

        // If the inquiry screen has been left, the lookup yields null and the result is dropped.
        if (inquiryFragment != null) inquiryFragment.showResults(inquiryResult);
    }

    @Override
    public void processError(ResultCode resultCode)
    {

    }
}
