/*
 * Parses the "Results" array of a JSON object into a list of InquiryResultItem, and each item then
 * parses its own entries.
 */
package br.com.brilaria.smobileresponder.dataContracts.inquiry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InquiryResult {

	private List<InquiryResultItem> results = null;

	public InquiryResult(JSONObject result) {
		super();
		// A null input leaves results null rather than empty.
		if (result == null) {
			return;
		}
		results = new ArrayList<InquiryResultItem>();
		JSONArray jsonArray = result.optJSONArray("Results");
		if (jsonArray != null) {
			int size = jsonArray.length();
			for (int i = 0; i < size; i++) {
				try {
					results.add(new InquiryResultItem(jsonArray.getJSONObject(i)));
				} catch (JSONException e) {
					// An entry that is not an object is logged and skipped, so the list can be
					// shorter than the array.
					e.printStackTrace();
				}
			}
		}
	}

	public List<InquiryResultItem> getResults() {
		return results;
	}
}
