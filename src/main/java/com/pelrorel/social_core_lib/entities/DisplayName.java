/*
 * Reads the "display" and "name" keys of a JSON object into two strings; a missing key stops the
 * read, leaving that field and later ones null.
 */
package com.pelrorel.social_core_lib.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayName {
    private String display;
    private String name;

    public DisplayName(JSONObject json) {
        loadFromJson(json);
    }

    private void loadFromJson(JSONObject json) {
        try {
            display = json.getString("display");
            name = json.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
