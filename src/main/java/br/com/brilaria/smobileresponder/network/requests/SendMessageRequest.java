/*
 * Builds the JSON body for sending a message. The wrapped MessageInfo supplies the subject, the
 * content and an optional list of destinations, and each destination is copied field by field into
 * its own object. getBody rebuilds the body from the current message on every call, and
 * getRequestInfo tags it as RequestInfo.SendMessage.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.dataContracts.MessageInfo;
import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.dataContracts.entities.Destination;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageRequest extends JsonRequestBase {

    private MessageInfo message;

    public SendMessageRequest(MessageInfo message) {
        this.message = message;
    }

    @Override
    public RequestInfo getRequestInfo() {
        return RequestInfo.SendMessage;
    }

    @Override
    public JSONObject getBody() {
        JSONObject obj = new JSONObject();
        try {
            // A null subject or content is not stored, since org.json's put with a null value
            // removes the key instead.
            obj.put("subject", message.getSubject());
            obj.put("messageContent", message.getContent());

            // An absent or empty list leaves "destination" out rather than sending an empty array;
            // with two destinations the array holds two objects, in list order.
            List<Destination> destinations = message.getDestination();
            if(destinations != null && !destinations.isEmpty()) {
                JSONArray destArray = new JSONArray();
                for(Destination dest : message.getDestination()) {
                    JSONObject destObj = new JSONObject();
                    destObj.put("Id", dest.getId());
                    destObj.put("ApplicationType", dest.getApplicationType());
                    destObj.put("Description", dest.getDescription());
                    destObj.put("DestinationType", dest.getDestinationType());
                    destArray.put(destObj);
                }
                obj.put("destination", destArray);
            }
        } catch (JSONException e) {
            // A JSONException stops the filling partway, but the object built up to that point is
            // still returned below.
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public void processResult(JSONObject data) {
    }

    @Override
    public void processError(ResultCode errorCode) {
    }
}
