/*
 * Holds a message destination read from JSON: its id, application type, description and
 * destination type. A separate checked flag is held in memory only.
 */
package br.com.brilaria.smobileresponder.dataContracts.entities;

import org.json.JSONObject;

public class Destination
{
	public Destination(JSONObject destinationJSON)
	{
		m_ID = destinationJSON.optString("Id");
		m_ApplicationType = destinationJSON.optString("ApplicationType");
		m_DESCRIPTION = destinationJSON.optString("Description");
		m_DestinationType = destinationJSON.optString("DestinationType");
	}

	/**
	 * The checked flag is not read from JSON. It starts false and changes only through setChecked.
	 */
	private boolean m_CHECKED = false;
	public Boolean getChecked() { return m_CHECKED; }
	/**
	 * Passing null throws a NullPointerException when it is unboxed into the primitive field.
	 */
	public void setChecked(Boolean checked) { m_CHECKED = checked; }

	private String m_ID;
	private String m_ApplicationType;
    private String m_DESCRIPTION;
	private String m_DestinationType;
	
	public String getId() { return m_ID; }
	public String getApplicationType() { return m_ApplicationType; }
	public String getDescription() { return m_DESCRIPTION; }
	public String getDestinationType() { return m_DestinationType; }
}
