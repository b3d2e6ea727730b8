/*
 * Reads a disposition id and description from JSON. They are set only in the constructor and
 * exposed read-only.
 */
package br.com.brilaria.smobileresponder.dataContracts.entities;

import org.json.JSONObject;

public class Disposition{

	private String m_DispositionId;
	public String getDispositionId() { return m_DispositionId; }

	private String m_DispositionDescription;
	public String getDispositionDescription() { return m_DispositionDescription; }
	
	/**
	 * A null argument throws a NullPointerException. Missing keys fall back to optString's
	 * default.
	 */
	public Disposition(JSONObject eventDispositionJSON){
		m_DispositionId = eventDispositionJSON.optString("DispositionId");
		m_DispositionDescription =  eventDispositionJSON.optString("DispositionDescription");
	}	
}
