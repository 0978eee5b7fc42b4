/*
 * Volley GET request that delivers the body as a String, sends the ConfigManager token as the
 * Authorization header and retries once after a 30-second timeout.
 */
package com.pelrorel.social_core_lib.api;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.pelrorel.social_core_lib.config.ConfigManager;

import java.util.HashMap;
import java.util.Map;

public class StringAuthRequest extends StringRequest {
    public StringAuthRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        this.setRetryPolicy(
                new DefaultRetryPolicy(
                        30000,
                        1,
                        1.0f));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A new map on each call; the header is left out while the token is null, and otherwise
        // the token is sent exactly as stored.
        HashMap<String, String> headers = new HashMap<String, String>();
        if (ConfigManager.getInstance().getToken() != null) {
            headers.put("Authorization", ConfigManager.getInstance().getToken());
        }
        return headers;
    }
}
