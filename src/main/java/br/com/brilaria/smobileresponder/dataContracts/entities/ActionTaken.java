/*
 * Holds an action id and description read from JSON. Both can be replaced later through the
 * setters.
 */
package br.com.brilaria.smobileresponder.dataContracts.entities;

import org.json.JSONObject;

public class ActionTaken
{
	/**
	 * Reads ActionId and ActionDescription. A null argument throws a NullPointerException, and
	 * missing keys get optString's default.
	 */
	public ActionTaken(JSONObject actionTakenJSON)
	{
		m_actionTakenId = actionTakenJSON.optString("ActionId");
		m_actionTakenDescription = actionTakenJSON.optString("ActionDescription");
	}

	private String m_actionTakenId;
	public String getActionTakenId() { return m_actionTakenId; }
	public void setActionTakenId(String eventActionTakenId) { m_actionTakenId = eventActionTakenId; }

	private String m_actionTakenDescription;
	public String getActionTakenDescription() { return m_actionTakenDescription; }
	public void setActionTakenDescription(String eventActionTakenDescription) { m_actionTakenDescription = eventActionTakenDescription; }
}
