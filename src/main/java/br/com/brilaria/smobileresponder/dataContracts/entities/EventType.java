/*
 * Builds a tree of event types from JSON: each node reads its code and description, then makes one
 * child per SubTypes entry by calling this same constructor recursively, so the tree is as deep as
 * the JSON nesting.
 */
package br.com.brilaria.smobileresponder.dataContracts.entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventType {

    private String code;
    private String description;
    private List<EventType> subTypes;

    public EventType(JSONObject json) {

        // A null object yields a node whose fields all stay null. A SubTypes entry that is not a
        // JSON object arrives here as null.
        if (json == null) {
            return;
        }

        this.code = json.optString("Code");
        this.description = json.optString("Description");

        JSONArray jsonSubtypes = json.optJSONArray("SubTypes");
        if (jsonSubtypes != null) {
            // subTypes stays null when the key is absent, but is an empty list when the array is
            // present and empty.
            this.subTypes = new ArrayList<>();

            int size = jsonSubtypes.length();
            for (int i = 0; i < size; i++) {
                this.subTypes.add(new EventType(jsonSubtypes.optJSONObject(i)));
            }
        }
    }

    //region Getters
    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public List<EventType> getSubTypes() {
        return subTypes;
    }
    //endregion
}
