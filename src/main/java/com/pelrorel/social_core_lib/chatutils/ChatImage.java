/*
 * Holds one image entry of a chat as an id, an image string and a status code, read from and
 * written to JSON under the keys "id", "img" and "status". ChatConversation.mergeJson reads the
 * status to decide whether the entry is added, replaced or removed.
 */
package com.pelrorel.social_core_lib.chatutils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatImage {

    private String itemId;
    private String image;
    private int status;

    public ChatImage(JSONObject json) {
        readJson(json);
    }

    /**
     * All three keys are required and read in order; at the first missing key the error is
     * printed, and that field and the ones after it keep their defaults, null or 0.
     */
    public void readJson(JSONObject json) {
        try {
            image = json.getString("img");
            itemId = json.getString("id");
            status = json.getInt("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("img", image);
            json.put("id", itemId);
            json.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public String getItemId() {
        return itemId;
    }

    public int getStatus() {
        return status;
    }
}
