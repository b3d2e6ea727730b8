/*
 * Downloads the list of event types and passes them to EventsManager in one call. The request
 * sends no body. processResult converts each element of the response's "Data" array into an
 * EventType. A response with no "Data" array leaves EventsManager untouched.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.dataContracts.entities.EventType;
import br.com.brilaria.smobileresponder.manager.EventsManager;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetEventTypesRequest extends JsonRequestBase {

    public GetEventTypesRequest(){}

    @Override
    public RequestInfo getRequestInfo() {
        return RequestInfo.GetEventTypes;
    }

    @Override
    public JSONObject getBody() {
        // A null body means this request carries no payload.
        return null;
    }

    @Override
    public void processResult(JSONObject result) {
        JSONArray jsonArray = result.optJSONArray("Data");
        if (jsonArray == null)
            return;

        List<EventType> eventTypes = new ArrayList<EventType>();
        for (int i = 0, length = jsonArray.length(); i < length; ++i) {
            // An element that is not an object comes back as null and is passed to the EventType
            // constructor unchanged.
            JSONObject json = jsonArray.optJSONObject(i);
            eventTypes.add(new EventType(json));
        }

        // Called only after every element is converted, so an empty "Data" array hands over an
        // empty list.
        EventsManager.setEventTypes(eventTypes);
    }

    @Override
    public void processError(ResultCode error) {}
}
