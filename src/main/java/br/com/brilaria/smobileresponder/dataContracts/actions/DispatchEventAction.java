/*
 * Parses the action's Event object into an AgencyEvent and, when processed, hands it to
 * EventsManager.setDispatchedEvent.
 */
package br.com.brilaria.smobileresponder.dataContracts.actions;

import br.com.brilaria.smobileresponder.dataContracts.entities.AgencyEvent;
import br.com.brilaria.smobileresponder.manager.EventsManager;

import org.json.JSONObject;

public class DispatchEventAction extends ActionBase
{
	public DispatchEventAction(JSONObject actionJSON)
	{
		JSONObject eventJSON = actionJSON.optJSONObject("Event");
		// Without an Event object m_Event stays null, and process() passes that null on.
		if (eventJSON == null) return;
		m_Event = new AgencyEvent(eventJSON);
	}

	private AgencyEvent m_Event;

	@Override
	public void process()
	{
		EventsManager.setDispatchedEvent(m_Event);
	}
}
