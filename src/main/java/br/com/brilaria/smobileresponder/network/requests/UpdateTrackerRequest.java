/*
 * Reports the device position. getBody copies the latitude, longitude and accuracy of the Android
 * Location given at construction into a flat JSON object, and getRequestInfo tags it as
 * RequestInfo.UpdateTracker.
 */
package br.com.brilaria.smobileresponder.network.requests;

import android.location.Location;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTrackerRequest extends JsonRequestBase {

    private Location location;
    public UpdateTrackerRequest(Location location) {
        this.location = location;
    }

    @Override
    public RequestInfo getRequestInfo() {
        return RequestInfo.UpdateTracker;
    }

    @Override
    public JSONObject getBody() {
        JSONObject obj = new JSONObject();
        try {
            // With a null location the body is an empty object. org.json rejects a NaN or infinite
            // double with a JSONException, which stops the filling and keeps only the keys already
            // put.
            if(location != null) {
                obj.put("latitude", location.getLatitude());
                obj.put("longitude", location.getLongitude());
                obj.put("accuracy", location.getAccuracy());
            }
        } catch (JSONException e) {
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
