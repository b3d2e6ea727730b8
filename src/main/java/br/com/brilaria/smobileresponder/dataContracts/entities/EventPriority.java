/*
 * Maps numeric priority codes to priority levels. Each level's description is looked up through
 * SMobileApplication from its string resource.
 */
package br.com.brilaria.smobileresponder.dataContracts.entities;

import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.SMobileApplication;

public enum EventPriority
{
	Unknown	(0, R.string.eventpriority_unknown),
	High	(1, R.string.eventpriority_high),
	Medium	(2, R.string.eventpriority_medium),
	Low		(3, R.string.eventpriority_low);

	private EventPriority(int code, int descriptionResourceId)
	{
		m_DescriptionResourceId = descriptionResourceId;
		m_Code = code;
	}
	
	private int m_DescriptionResourceId;

	private int m_Code;
	public int getCode() { return m_Code; }

	/**
	 * Scans values() in order. An unmatched code such as 4 or -1 returns Unknown, the same as code
	 * 0.
	 */
	public static EventPriority getEventPriority(int code)
	{
		for (EventPriority ep: EventPriority.values())
		{
			if (ep.getCode() == code)
				return ep;
		}
		return EventPriority.Unknown;
	}

	/**
	 * Resolves the resource on every call rather than caching the text.
	 */
	public String getDescription()
	{
		return SMobileApplication.getStringResource(m_DescriptionResourceId);
	}
}
