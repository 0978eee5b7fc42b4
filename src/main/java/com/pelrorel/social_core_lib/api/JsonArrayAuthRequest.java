/*
 * Volley GET request for a JSON array that sends the token held by ConfigManager as the
 * Authorization header and allows one retry after a 30-second timeout.
 */
package com.pelrorel.social_core_lib.api;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.pelrorel.social_core_lib.config.ConfigManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class JsonArrayAuthRequest extends  JsonArrayRequest {

    public JsonArrayAuthRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        // Multiplier 1.0 doubles the timeout once, so the first try waits 30000 ms and the single
        // retry waits 60000 ms.
        this.setRetryPolicy(
                new DefaultRetryPolicy(
                        30000,
                        1,
                        1.0f));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A new map is built on each call; while the token is null no Authorization header is
        // sent, otherwise the token goes out unchanged with no scheme prefix.
        HashMap<String, String> headers = new HashMap<String, String>();
        if (ConfigManager.getInstance().getToken() != null) {
            headers.put("Authorization", ConfigManager.getInstance().getToken());
        }
        return headers;
    }
}
