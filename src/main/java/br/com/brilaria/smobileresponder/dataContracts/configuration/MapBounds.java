/*
 * Holds the Left, Top, Right and Bottom edges of a map rectangle read from JSON.
 */
package br.com.brilaria.smobileresponder.dataContracts.configuration;

import org.json.JSONObject;

public class MapBounds
{
	public MapBounds(JSONObject mapBoundsJSON)
	{
		// A null object leaves all four edges null. Otherwise optDouble yields NaN for any edge
		// that is missing.
		if (mapBoundsJSON == null) return;

		m_Left = mapBoundsJSON.optDouble("Left");
		m_Top = mapBoundsJSON.optDouble("Top");
		m_Right = mapBoundsJSON.optDouble("Right");
		m_Bottom = mapBoundsJSON.optDouble("Bottom");
	}

	private Double m_Left;
	public Double getLeft() { return m_Left; }

	private Double m_Top;
	public Double getTop() { return m_Top; }

	private Double m_Right;
	public Double getRight() { return m_Right; }

	private Double m_Bottom;
	public Double getBottom() { return m_Bottom; }
}
