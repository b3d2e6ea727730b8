/*
 * Fetches the destinations of one type and shows them on the destinations screen. getBody sends
 * the requested type. processResult turns each element of the reply's "Data" array into a
 * Destination and hands the list, together with the same type, to DestinationsFragment. If that
 * fragment is not currently registered under FragmentTag.Destinations, the results are discarded.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.dataContracts.entities.Destination;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;
import br.com.brilaria.smobileresponder.view.FragmentTag;
import br.com.brilaria.smobileresponder.view.fragments.DestinationsFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DestinationRequest extends JsonRequestBase
{
    /**
     * This type is sent to the server and also returned to the fragment with the results, so the
     * fragment can tell which type the list belongs to.
     */
    private String destinationType;

    public DestinationRequest(String destinationType)
    {
        this.destinationType = destinationType;
    }

    @Override
    public RequestInfo getRequestInfo()
    {
        return RequestInfo.GetDestinations;
    }

    @Override
    public JSONObject getBody()
    {
        JSONObject jsonObject;

        jsonObject = new JSONObject();

        try
        {
            jsonObject.put("destinationType", destinationType);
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
        JSONArray dataArray;

        dataArray = resultJson.optJSONArray("Data");

        // A missing "Data" key, or one that is not an array, ends processing without touching the
        // screen. An empty array still reaches the fragment as an empty list.
        if (dataArray == null) return;

        List<Destination>   destinations;
        int                 destinationsCount;
        DestinationsFragment destinationsFragment;

        destinations      = new ArrayList<>();
        destinationsCount = dataArray.length();

        for (int index = 0; index < destinationsCount; index++)
        {
            JSONObject destinationJson;

            // optJSONObject returns null for an element that is not an object. That null is passed
            // straight into the Destination constructor.
            destinationJson = dataArray.optJSONObject(index);

            // The list keeps the server's order, one entry per array element.
            destinations.add(new Destination(destinationJson));
        }

        // The fragment is looked up at the moment the reply arrives, not when the request was
        // made. The cast assumes the tag maps to a DestinationsFragment.
        destinationsFragment = (DestinationsFragment)NavigationHelper.getFragment(FragmentTag.Destinations);

        // If the fragment is null, the screen has been left, and the list is simply dropped.
        if (destinationsFragment != null) destinationsFragment.showResults(destinations, destinationType);
    }

    @Override
    public void processError(ResultCode resultCode)
    {

    }
}
