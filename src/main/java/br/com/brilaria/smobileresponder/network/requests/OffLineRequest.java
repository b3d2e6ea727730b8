/*
 * Rebuilds a request that was queued in the database from its row id, service, action, body text
 * and timestamp. The request's identity comes from matching the stored service and action against
 * RequestInfo.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.manager.NetworkManager;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;
import br.com.brilaria.smobileresponder.network.RequestType;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A queued request read back from the database. It is replayed in the background with the stored
 * service, action and body, and its row is removed once the server has taken it.
 */
public class OffLineRequest extends JsonRequestBase {

    private int id;
    private String service;
    private String action;
    private String body;
    private Date dateTime;

    public OffLineRequest(int id, String service, String action, String body, Date dateTime) {
        this.id = id;
        this.service = service;
        this.action = action;
        this.body = body;
        this.dateTime = dateTime;
    }

    public int getId() {
        return id;
    }

    @Override
    public RequestInfo getRequestInfo() {
        // Both the service and the action must match. When no RequestInfo has that pair, the
        // result is null.
        for (RequestInfo info : RequestInfo.values()) {
            if (info.getService().equals(service) && info.getAction().equals(action)) {
                return info;
            }
        }
        return null;
    }

    @Override
    public String getService() {
        return service;
    }

    @Override
    public String getAction() {
        return action;
    }

    @Override
    public RequestType getRequestType() {
        // Every replayed request runs as a background request, whatever type it had when queued.
        return RequestType.Backgroud;
    }

    @Override
    public boolean getRequireAuthentication() {
        // Replays always ask for authentication.
        return true;
    }

    @Override
    public Date getRequestTimestamp() {
        // The stored queue time, not the time of the replay.
        return dateTime;
    }

    @Override
    public JSONObject getBody() {
        // A null body gives null. A body that is not valid JSON is printed and also gives null, so
        // the request then goes out without a body.
        if (body == null) {
            return null;
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void processResult(JSONObject data) {
        // Only a successful result removes the row by this request's id. processError does
        // nothing, so a failed replay stays in the database.
        NetworkManager.removeOffLineRequest(this);
    }

    @Override
    public void processError(ResultCode errorCode) {

    }
}
