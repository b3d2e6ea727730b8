/*
 * Holds one name/value pair read from JSON and rewrites boolean and null text in the value for
 * display.
 */
package br.com.brilaria.smobileresponder.dataContracts.inquiry;

import org.json.JSONObject;

public class InquiryItemData {

	private String name;
	private String value = null;

	public InquiryItemData(JSONObject data) {
		super();
		if (data == null) {
			return;
		}
		name = data.optString("Name");
		value = data.optString("Value");
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		// Replaces substrings anywhere in the text, so "false" gives "Não" and "null" gives "-".
		return value.replaceAll("null", "-").replaceAll("true", "Sim").replaceAll("False", "Não")
				.replaceAll("True", "Sim").replaceAll("false", "Não");
	}
}
