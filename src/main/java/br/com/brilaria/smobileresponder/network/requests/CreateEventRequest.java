/*
 * Creates a new event on the server from values entered on the device. All event, patient and
 * caller fields are stored as strings at construction, and the device location, when present, is
 * added as coordinates. getBody writes everything into one JSON object. The reply and any error
 * code are left unhandled.
 */
package br.com.brilaria.smobileresponder.network.requests;

import android.location.Location;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateEventRequest extends JsonRequestBase
{
    private String unitId;
    private String eventType;
    private String eventSubType;
    private String comment;
    private String patientName;
    /**
     * Age and months travel as strings exactly as given, with no parsing or range check. For
     * example, age "2" and months "6" are sent as "2" and "6".
     */
    private String age;
    private String months;
    private String sex;
    private String originEvent;
    private String callerPhone;

    /**
     * May be null when no position fix is available. getBody then sends no coordinates.
     */
    private Location location;

    public CreateEventRequest(String unitId, String eventType, String eventSubType, String comment, String patientName, String age, String months, String sex, String originEvent, String callerPhone, Location location)
    {
        this.unitId = unitId;
        this.eventType = eventType;
        this.eventSubType = eventSubType;
        this.comment = comment;
        this.location = location;
        this.patientName = patientName;
        this.age = age;
        this.months = months;
        this.sex = sex;
        this.originEvent = originEvent;
        this.callerPhone = callerPhone;
    }

    @Override
    public RequestInfo getRequestInfo()
    {
        return RequestInfo.CreateEvent;
    }

    @Override
    public JSONObject getBody()
    {
        JSONObject jsonObject;

        jsonObject = new JSONObject();

        try
        {
                // Each value goes under a fixed key. A null string removes that key instead of
                // sending a JSON null, so the server sees the field as absent.
                jsonObject.put("unitId", unitId);
                jsonObject.put("eventType", eventType);
                jsonObject.put("eventSubType", eventSubType);
                jsonObject.put("comment", comment);
                jsonObject.put("patientName", patientName);
                jsonObject.put("age", age);
                jsonObject.put("months", months);
                jsonObject.put("sex", sex);
                jsonObject.put("originEvent", originEvent);
                jsonObject.put("callerPhone", callerPhone);
            // Coordinates are sent only when a Location exists, and both latitude and longitude
            // are always sent together.
            if (location != null)
            {
                // Coordinates are converted with String.valueOf, so a latitude of -23.5 is sent as
                // the string "-23.5", not as a JSON number.
                jsonObject.put("latitude", String.valueOf(location.getLatitude()));
                jsonObject.put("longitude", String.valueOf(location.getLongitude()));
            }
        }
        catch (JSONException e)
        {
            // A JSONException is only printed. The returned object may then lack the keys after
            // the failing put.
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public void processResult(JSONObject jsonObject)
    {

    }

    @Override
    public void processError(ResultCode resultCode)
    {

    }
}
