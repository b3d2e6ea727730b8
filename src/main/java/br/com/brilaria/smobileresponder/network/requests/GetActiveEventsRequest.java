/*
 * Downloads the active events and hands them to EventsManager. The request carries no body.
 * processResult converts each element of the reply's "Data" array into an AgencyEvent and passes
 * the full list to EventsManager.setActiveEvents. GetDispatchedEventsRequest follows the same path
 * with setDispatchedEvents, so the two lists are filled independently.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.dataContracts.entities.AgencyEvent;
import br.com.brilaria.smobileresponder.manager.EventsManager;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetActiveEventsRequest extends JsonRequestBase
{
    @Override
    public RequestInfo getRequestInfo()
    {
        return RequestInfo.GetActiveEvents;
    }

    @Override
    public JSONObject getBody()
    {
        // A null body means no JSON parameters are sent for this call.
        return null;
    }

    @Override
    public void processResult(JSONObject resultJson)
    {
        JSONArray dataArray;

        dataArray = resultJson.optJSONArray("Data");

        // A reply without a "Data" array leaves EventsManager untouched, so its earlier active
        // list remains.
        if (dataArray == null) return;

        ArrayList<AgencyEvent> activeEvents;
        int         activeEventsCount;

        activeEvents      = new ArrayList<>();
        // A zero-length array produces an empty list, and that empty list is still stored.
        activeEventsCount = dataArray.length();

        for (int index = 0; index < activeEventsCount; index++)
        {
            JSONObject eventJson;
            AgencyEvent agencyEvent;

            // optJSONObject gives null for any element that is not an object. That value is passed
            // to AgencyEvent as is.
            eventJson   = dataArray.optJSONObject(index);
            agencyEvent = new AgencyEvent(eventJson);

            activeEvents.add(agencyEvent);
        }

        // The manager receives the list only after every element has been converted, in the
        // server's order.
        EventsManager.setActiveEvents(activeEvents);
    }

    @Override
    public void processError(ResultCode resultCode)
    {

    }
}
