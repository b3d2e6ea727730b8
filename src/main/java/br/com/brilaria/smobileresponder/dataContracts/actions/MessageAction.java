/*
 * Wraps the action's Message object as a MessageInfo marked Received and passes it to
 * MessagesManager.receiveMessage when processed.
 */
package br.com.brilaria.smobileresponder.dataContracts.actions;

import br.com.brilaria.smobileresponder.dataContracts.MessageInfo;
import br.com.brilaria.smobileresponder.manager.MessagesManager;

import org.json.JSONObject;

public class MessageAction extends ActionBase
{
	public MessageAction(JSONObject actionJSON)
	{
		JSONObject messageJSON = actionJSON.optJSONObject("Message");
		// If the Message key is absent, m_Message stays null and process() forwards that null
		// unchanged.
		if (messageJSON == null) return;
		m_Message = new MessageInfo(messageJSON, MessageInfo.Direction.Received);
	}

	private MessageInfo m_Message;

	@Override
	public void process()
	{
		MessagesManager.receiveMessage(m_Message);
	}
}
