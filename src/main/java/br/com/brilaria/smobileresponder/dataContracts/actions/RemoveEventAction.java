/*
 * Keeps the EventId string from the action JSON and asks EventsManager to remove that active event
 * when processed.
 */
package br.com.brilaria.smobileresponder.dataContracts.actions;

import br.com.brilaria.smobileresponder.manager.EventsManager;

import org.json.JSONObject;

public class RemoveEventAction extends ActionBase
{
	public RemoveEventAction(JSONObject actionJSON)
	{
		m_EventId = actionJSON.optString("EventId");
	}

	private String m_EventId;

	@Override
	public void process()
	{
		EventsManager.removeActiveEvent(m_EventId);
	}
}
