/*
 * Builds an incident record from event JSON. Scalar fields are copied with opt* defaults, and the
 * priority and creation time are converted through EventPriority and DateTimeHelper. Coordinates
 * are parsed from strings by getDoubleLatLong, which accepts either decimal separator. The
 * Comments, AssignedUnits and DispatchedRadio arrays become lists, and a display status name is
 * derived from the Status code and IsOpen. showMapPriority is never set from JSON and changes only
 * through its setter.
 */
package br.com.brilaria.smobileresponder.dataContracts.entities;

import android.location.Location;
import android.util.Log;

import br.com.brilaria.smobileresponder.resources.DateTimeHelper;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgencyEvent
{
	private EventPriority showMapPriority;
	
	public EventPriority getShowMapPriority() {
		return showMapPriority;
	}

	public void setShowMapPriority(EventPriority showMapPriority) {
		this.showMapPriority = showMapPriority;
	}

	/**
	 * Leaves every field null or zero. This includes m_Comments, so addComment needs a list to
	 * exist first.
	 */
	public AgencyEvent() { }
	public AgencyEvent(JSONObject eventJSON)
	{
		m_EventId = eventJSON.optString("EventId");
		m_Type = eventJSON.optString("Type");
		m_SubType = eventJSON.optString("SubType");
		m_Address = eventJSON.optString("Address");
		// CreatedTime is read as a tick count. A missing value passes 0 to DateTimeHelper.
		m_CreatedTime = DateTimeHelper.getDateFromTicks(eventJSON.optLong("CreatedTime"));
		// A missing Priority reads as 0, which getEventPriority maps to Unknown.
		m_Priority = EventPriority.getEventPriority(eventJSON.optInt("Priority"));
		
		// Without a Location object m_Location stays null. Coordinates are read as strings so that
		// either "-8.5" or "-8,5" can be parsed, and a missing coordinate is parsed from "0".
		JSONObject positionJSON = eventJSON.optJSONObject("Location");
		if (positionJSON != null)
		{
			Location location = new Location("");
			location.setLatitude(getDoubleLatLong(positionJSON.optString("Latitude", "0")));
			location.setLongitude(getDoubleLatLong(positionJSON.optString("Longitude", "0")));
			m_Location = location;
		}
		// m_Comments exists only when the JSON has a Comments array, and addComment depends on
		// that.
		JSONArray commentsJSONArray = eventJSON.optJSONArray("Comments");
		if (commentsJSONArray != null)
		{
			int commentsJSONArrayLength = commentsJSONArray.length();
			m_Comments = new ArrayList<String>();
			for (int i = 0; i < commentsJSONArrayLength; i++)
				m_Comments.add(commentsJSONArray.optString(i));
		}
		m_Agency = eventJSON.optString("Agency");
		m_DispatchGroup = eventJSON.optString("DispatchGroup");
		m_CallerName = eventJSON.optString("CallerName");
		m_CallerPhone = eventJSON.optString("CallerPhone");
		m_CallerStreetAddress = eventJSON.optString("CallerStreetAddress");		
		m_CallSource = eventJSON.optString("CallSource");
		m_VictimName = eventJSON.optString("VictimName");
		m_VictimSex = eventJSON.optString("VictimSex");
		m_VictimAge = eventJSON.optString("VictimAge");
		m_VictimAgeMonth = eventJSON.optString("VictimAgeMonth");
		m_VictimComplaint = eventJSON.optString("VictimComplaint");
		m_VictimConduct = eventJSON.optString("VictimConduct");
		m_RegulationMedic = eventJSON.optString("RegulationMedic");
		m_HospitalToken = eventJSON.optString("HospitalToken");
		m_HospitalId = eventJSON.optString("HospitalId");
		m_Hospital = eventJSON.optString("Hospital");
		m_Bairro = eventJSON.optString("Bairro");
		m_Municipio = eventJSON.optString("Municipio");
		m_Referencia = eventJSON.optString("Referencia");
		m_IsOpen = eventJSON.optBoolean("IsOpen");
		m_IsPending = eventJSON.optBoolean("IsPending");
		m_STATUS = eventJSON.optInt("Status");
		m_LatLon = eventJSON.optString("LatLon");
		
		JSONArray dispatchedRadioJSONArray = eventJSON.optJSONArray("DispatchedRadio");
		// This list is always created, so after JSON construction it is empty rather than null
		// when DispatchedRadio is missing or empty. Each element is cast to JSONObject before its
		// UnitId and OperatorRadio are read.
		m_dispatchedRadioList = new ArrayList<DispatchedRadio>(); 
		if(dispatchedRadioJSONArray != null && dispatchedRadioJSONArray.length() > 0){
			for(int x = 0; x< dispatchedRadioJSONArray.length(); x++){
				m_dispatchedRadioList.add(new DispatchedRadio(((JSONObject)dispatchedRadioJSONArray.opt(x)).optString("UnitId"), ((JSONObject)dispatchedRadioJSONArray.opt(x)).optString("OperatorRadio")));
			}
		}
		
		// Status codes: 7 pending, 8 dispatched, 12 canceled, 16 closed
		if(m_STATUS == 7 && m_IsOpen){
			// This branch is reached only for an open event. Status 7 or 8 with IsOpen false falls
			// to the final else and is named FECHADA, as is any code not listed, such as 3 or a
			// missing Status (0).
			m_STATUS_NAME = "PENDENTE";
		}
		else if(m_STATUS == 8 && m_IsOpen){
			m_STATUS_NAME = "DESPACHADA";
		}
		else if(m_STATUS == 12){
			m_STATUS_NAME = "CANCELADA";
		}
		else if(m_STATUS == 16){
			m_STATUS_NAME = "FECHADA";
		}
		else{
			m_STATUS_NAME = "FECHADA";
		}
		
		// AssignedUnits stays null when the array is absent, unlike the dispatched radio list.
		JSONArray assignedUnitsJSONArray = eventJSON.optJSONArray("AssignedUnits");
		if (assignedUnitsJSONArray != null)
		{
			int assignedUnitsJSONArrayLength = assignedUnitsJSONArray.length();
			m_AssignedUnits = new ArrayList<String>();
			for (int i = 0; i < assignedUnitsJSONArrayLength; i++)
				m_AssignedUnits.add(assignedUnitsJSONArray.optString(i));
		}		
	}

	private String m_EventId;
	public String getEventId() { return m_EventId; }

	private String m_Type;
	public String getType() { return m_Type; }

	private String m_SubType;
	public String getSubType() { return m_SubType; }

	private String m_Address;
	public String getAddress() { return m_Address; }

	private Date m_CreatedTime;
	public Date getCreatedTime() { return m_CreatedTime; }

	private EventPriority m_Priority;
	public EventPriority getPriority() { return m_Priority; }
	
	private Location m_Location;
	public Location getLocation() { return m_Location; }
	
	private List<String> m_Comments;
	public List<String> getComments() { return m_Comments; }

	private String m_Agency;
	public String getAgency() { return m_Agency; }
	
	private String m_DispatchGroup;
	public String getDispatchGroup() { return m_DispatchGroup; }
	
	private String m_CallerName;
	public String getCallerName() { return m_CallerName; }

	private String m_CallerPhone;
	public String getCallerPhone() { return m_CallerPhone; }	
	
	private String m_CallerStreetAddress;
	public String getCallerStreetAddress() { return m_CallerStreetAddress; }

	private String m_VictimName;
	public String getVictimName() { return m_VictimName; }
	
	private String m_VictimSex;
	public String getVictimSex() { return m_VictimSex; }
	
	private String m_VictimAge;
	public String getVictimAge() { return m_VictimAge; }
	
	private String m_VictimAgeMonth;
	public String getVictimAgeMonth() { return m_VictimAgeMonth; }
	
	private String m_VictimComplaint;
	public String getVictimComplaint() { return m_VictimComplaint; }

	private String m_VictimConduct;
	public String getVictimConduct() { return m_VictimConduct; }
	
	private String m_RegulationMedic;
	public String getRegulationMedic() { return m_RegulationMedic; }
	
	private String m_HospitalToken;
	public String getHospitalToken() { return m_HospitalToken; }
	
	private String m_HospitalId;
	public String getHospitalId() { return m_HospitalId; }
	
	private String m_Hospital;
	public String getHospital() { return m_Hospital; }
	
	private String m_Bairro;
	public String getDistrict() { return m_Bairro; }
	
	private String m_Municipio;
	public String getMunicipality() { return m_Municipio; }
	
	private String m_Referencia;
	public String getReference() { return m_Referencia; }
	
	// Parses with a dot decimal separator first, then a comma one; out-of-range values become 0
	private double getDoubleLatLong(String value)
	{
		// result starts at 0, so input that cannot be parsed at all, such as "abc", is logged and
		// returns 0.
		double result = 0;
		
		// The US format reads '.' as the decimal separator. The French one reads ','. parse uses
		// the leading characters it understands and ignores the rest.
		NumberFormat formatUS = NumberFormat.getInstance(Locale.US);
		NumberFormat formatFR = NumberFormat.getInstance(Locale.FRANCE);
		try
		{
			Number number = null;
			// The US format treats a comma as a grouping separator, so a value with a comma
			// ("-8,5", "-46,633308") is re-read with the French format as -8.5 or -46.633308.
			number = formatUS.parse(value);
			
			// "-46.633308" parses directly, has no comma and is in range, so it is kept.
			// "-46,633308" also triggers the French re-read. So does "1234", which is out of range
			// under both formats.
			if (value.indexOf(',') >= 0 || number.intValue() < -180 || number.intValue() > 180)
			{
				number = formatFR.parse(value);
			}
			
			// intValue truncates, so 180.7 passes this check while 181.2 or 1234 becomes 0.
			if (number.intValue() < -180 || number.intValue() > 180)
			{
				// The autoboxed Integer 0 yields 0.0 from doubleValue.
				number = 0;
			}
			result = number.doubleValue();
 
		}
		catch (ParseException e)
		{
			Log.e("AgencyEvent", e.getMessage());
		}
 
		return result;
	}
	
	private boolean m_IsOpen;
	public boolean getIsOpen() { return this.m_IsOpen; }
	
	private boolean m_IsPending;
	public boolean getIsPending() { return this.m_IsPending; }
	
	private List<String> m_AssignedUnits;
	public List<String> getAssignedUnits() { return m_AssignedUnits; }
	
	/**
	 * This is the raw Status code. A missing key reads as 0, and getStatusName then gives FECHADA.
	 */
	private int m_STATUS;
	public int getStatus() { return m_STATUS; }
	
	private String m_STATUS_NAME;
	public String getStatusName() { return m_STATUS_NAME; }
	
	/**
	 * Requires m_Comments to exist. That holds only after JSON construction with a Comments array.
	 */
	public void addComment(String comment){
		this.m_Comments.add(comment);
	}
	
	private String m_CallSource;
	public String getCallSource() { return m_CallSource; }

	private String m_LatLon;
	public String getLatLon() { return m_LatLon; }
	
	
	/**
	 * This is non-null after JSON construction and null after the no-arg constructor.
	 */
	private List<DispatchedRadio> m_dispatchedRadioList;
	public List<DispatchedRadio> getDispatchedRadioList() { return m_dispatchedRadioList; }
}
