/*
 * Turns the mobile configuration JSON into lookup maps and settings. Three code lists become
 * Code-to-Description maps, and interval, start location, bounds, zoom, tile and date-format
 * values are read with fallbacks. The interval getters and getStartMapLocation apply their own
 * defaults when a value is absent. The other getters return what was parsed, which may be null.
 */
package br.com.brilaria.smobileresponder.dataContracts.configuration;

import android.location.Location;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileConfiguration
{
	/**
	 * A null argument returns at once, so every map, the location and the bounds stay null. The
	 * int zooms stay 0, the strings stay null and UseStoredTiles stays false.
	 */
	public MobileConfiguration(JSONObject mobileConfigurationJSON)
	{
		if (mobileConfigurationJSON == null) return;

		// Each array entry adds its Code as the key and its Description as the value. A repeated
		// Code overwrites the earlier description, and an absent array leaves the map empty but
		// non-null.
		m_CloseEventDispositionCodes = new Hashtable<String, String>();
		JSONArray closeEventDispositionCodesJSONArray = mobileConfigurationJSON.optJSONArray("CloseEventDispositionCodes");
		if (closeEventDispositionCodesJSONArray != null)
		{
			int closeEventDispositionCodesArrayLength = closeEventDispositionCodesJSONArray.length();
			for (int i = 0; i < closeEventDispositionCodesArrayLength; i++)
			{
				JSONObject eventDispositionCodeJSON = closeEventDispositionCodesJSONArray.optJSONObject(i);
				m_CloseEventDispositionCodes.put(eventDispositionCodeJSON.optString("Code"), eventDispositionCodeJSON.optString("Description"));
			}
		}

		m_ReturnEventReasons = new Hashtable<String, String>();
		JSONArray returnEventReasonsJSONArray = mobileConfigurationJSON.optJSONArray("ReturnEventReasons");
		if (returnEventReasonsJSONArray != null)
		{
			int returnEventReasonsArrayLength = returnEventReasonsJSONArray.length();
			for (int i = 0; i < returnEventReasonsArrayLength; i++)
			{
				JSONObject returnEventReasonJSON = returnEventReasonsJSONArray.optJSONObject(i);
				m_ReturnEventReasons.put(returnEventReasonJSON.optString("Code"), returnEventReasonJSON.optString("Description"));
			}
		}

		m_OutOfServiceCodes = new Hashtable<String, String>();
		JSONArray outOfServiceCodesJSONArray = mobileConfigurationJSON.optJSONArray("OutOfServiceCodes");
		if (outOfServiceCodesJSONArray != null)
		{
			int outOfServiceCodesArrayLength = outOfServiceCodesJSONArray.length();
			for (int i = 0; i < outOfServiceCodesArrayLength; i++)
			{
				JSONObject outOfServiceCodeJSON = outOfServiceCodesJSONArray.optJSONObject(i);
				m_OutOfServiceCodes.put(outOfServiceCodeJSON.optString("Code"), outOfServiceCodeJSON.optString("Description"));
			}
		}

		// -1 marks a missing interval, which the getters below replace with 30000.
		m_TrackerInterval = mobileConfigurationJSON.optInt("TrackerInterval", -1);
		m_RequestUpdatesInterval = mobileConfigurationJSON.optInt("RequestUpdatesInterval", -1);
		JSONObject startLocationJSON = mobileConfigurationJSON.optJSONObject("StartLocation");
		if (startLocationJSON != null)
		{
			// The Location gets an empty provider. A missing Latitude or Longitude becomes 0.
			Location startLocation = new Location("");
			startLocation.setLatitude(startLocationJSON.optDouble("Latitude", 0));
			startLocation.setLongitude(startLocationJSON.optDouble("Longitude", 0));
			m_StartLocation = startLocation;
		}
		// Without BoundsConstraint the field stays null, so callers of getBoundsConstraint must
		// check for null.
		JSONObject boundsConstraintJSON = mobileConfigurationJSON.optJSONObject("BoundsConstraint");
		if (boundsConstraintJSON != null)
		{
			m_BoundsConstraint = new MapBounds(boundsConstraintJSON);
		}
		// Missing zoom limits stay -1, and unlike the intervals their getters return that -1
		// unchanged.
		m_MinZoom = mobileConfigurationJSON.optInt("MinZoom", -1);
		m_MaxZoom = mobileConfigurationJSON.optInt("MaxZoom", -1);
		m_NutitekAPIKey = mobileConfigurationJSON.optString("NutitekAPIKey");
		m_TilesUrl = mobileConfigurationJSON.optString("TilesUrl");
		m_UseStoredTiles = mobileConfigurationJSON.optBoolean("UseStoredTiles");
		// This is stored as given and not checked as a valid date pattern here.
		m_DateTimeFormatMask = mobileConfigurationJSON.optString("DateTimeFormat");
	}

	private Map<String, String> m_CloseEventDispositionCodes;
	public Map<String, String> getCloseEventDispositionCodes() { return m_CloseEventDispositionCodes; }

	private Map<String, String> m_OutOfServiceCodes;
	public Map<String, String> getOutOfServiceCodes() { return m_OutOfServiceCodes; }

	private Map<String, String> m_ReturnEventReasons;
	public Map<String, String> getReturnEventReasons() { return m_ReturnEventReasons; }

	// Falls back to a default interval when none was configured
	private Integer m_TrackerInterval;
	/**
	 * Returns 30000 when the field is null (null JSON) or when it is not positive (a missing key
	 * gives -1, or 0 was sent). A configured 5000 is returned as is.
	 */
	public Integer getTrackerInterval()
	{
		if (m_TrackerInterval == null || m_TrackerInterval <= 0)
			return 30000;
		return m_TrackerInterval;
	}

	private Integer m_RequestUpdatesInterval;
	/**
	 * Applies the same rule as getTrackerInterval: null, -1 or 0 returns 30000, and any positive
	 * value passes through unchanged.
	 */
	public Integer getRequestUpdatesInterval()
	{
		if (m_RequestUpdatesInterval == null || m_RequestUpdatesInterval <= 0)
			return 30000;
		return m_RequestUpdatesInterval;
	}
	
	private Location m_StartLocation;
	/**
	 * When no StartLocation was configured, each call returns a fresh Location with an empty
	 * provider rather than null.
	 */
	public Location getStartMapLocation()
	{
		if(m_StartLocation == null){
			return new Location("");
		}else{
			return m_StartLocation;
		}
	}

	private MapBounds m_BoundsConstraint;
	public MapBounds getBoundsConstraint() { return m_BoundsConstraint; }

	private int m_MinZoom;
	public int getMinZoom() { return m_MinZoom; }

	private int m_MaxZoom;
	public int getMaxZoom() { return m_MaxZoom; }

	private String m_NutitekAPIKey;
	public String getNutitekAPIKey() { return m_NutitekAPIKey; }
	
	private String m_TilesUrl;
	public String getMapTilesUrl() { return m_TilesUrl; }
	
	private boolean m_UseStoredTiles;
	/**
	 * The primitive field is autoboxed, so this never returns null, even after a null-JSON
	 * construction.
	 */
	public Boolean getUseStoredTiles() { return m_UseStoredTiles; }

	private String m_DateTimeFormatMask;
	public String getDateTimeFormatMask() { return m_DateTimeFormatMask; }
}
