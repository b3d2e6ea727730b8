/*
 * Parses the "Data" array of one result object into a list of InquiryItemData name/value pairs.
 */
package br.com.brilaria.smobileresponder.dataContracts.inquiry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InquiryResultItem {

	private List<InquiryItemData> data = null;

	public InquiryResultItem(JSONObject item) {
		super();
		// A null input leaves data null, while a missing "Data" key gives an empty list.
		if (item == null) {
			return;
		}
		data = new ArrayList<InquiryItemData>();
		JSONArray jsonArray = item.optJSONArray("Data");
		if (jsonArray != null) {
			int size = jsonArray.length();
			for (int i = 0; i < size; i++) {
				try {
					data.add(new InquiryItemData(jsonArray.getJSONObject(i)));
				} catch (JSONException e) {
					// An entry that is not an object is logged and skipped, so the list can be
					// shorter than the array.
					e.printStackTrace();
				}
			}
		}
	}

	public List<InquiryItemData> getData() {
		return data;
	}
}
