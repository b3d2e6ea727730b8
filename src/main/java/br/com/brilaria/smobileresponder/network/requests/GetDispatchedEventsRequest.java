/*
 * Downloads the events dispatched to this responder and stores them in EventsManager. The request
 * carries no body. processResult turns each element of the reply's "Data" array into an
 * AgencyEvent and passes the list to setDispatchedEvents. This uses the same entity type as
 * GetActiveEventsRequest but fills the separate dispatched list.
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

public class GetDispatchedEventsRequest extends JsonRequestBase
{
    @Override
    public RequestInfo getRequestInfo()
    {
        return RequestInfo.GetDispatchedEvents;
    }

    @Override
    public JSONObject getBody()
    {
        // A null body means the call is sent without JSON parameters.
        return null;
    }

    @Override
    public void processResult(JSONObject resultJson)
    {
        JSONArray dataArray;

        dataArray = resultJson.optJSONArray("Data");

        // If there is no "Data" array, the dispatched list in EventsManager is left as it was.
        if (dataArray == null) return;

        ArrayList<AgencyEvent> dispatchedEvents;
        int         dispatchedEventsCount;

        dispatchedEvents      = new ArrayList<>();
        // An empty array yields an empty list, which still replaces what the manager is given.
        dispatchedEventsCount = dataArray.length();

        for (int index = 0; index < dispatchedEventsCount; index++)
        {
            JSONObject eventJson;
            AgencyEvent agencyEvent;

            // A non-object element becomes null and is passed to AgencyEvent unchanged.
            eventJson   = dataArray.optJSONObject(index);
            agencyEvent = new AgencyEvent(eventJson);

            dispatchedEvents.add(agencyEvent);
        }

        // This setter is for the dispatched list only; the active list is filled by
        // GetActiveEventsRequest through setActiveEvents.
        EventsManager.setDispatchedEvents(dispatchedEvents);
    }

    @Override
    public void processError(ResultCode resultCode)
    {

    }
}
