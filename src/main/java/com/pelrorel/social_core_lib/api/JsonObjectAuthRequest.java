/*
 * Volley JSON object request for any HTTP method that sends the ConfigManager token as
 * Authorization and parses the reply body into a JSONObject. parseNetworkResponse decodes the
 * bytes and pairs the result with a cache entry from toCacheEntry. That entry copies the ETag,
 * Date and headers but is expired as soon as it is made, so a cached copy is not served as fresh.
 * Decoding and JSON errors reach the error listener as a ParseError.
 */
package com.pelrorel.social_core_lib.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelrorel.social_core_lib.config.ConfigManager;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectAuthRequest extends JsonObjectRequest {

    public JsonObjectAuthRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        // 30000 ms timeout and one retry; with multiplier 1.0 the retry waits 60000 ms.
        this.setRetryPolicy(
                new DefaultRetryPolicy(
                        30000,
                        1,
                        1.0f));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Rebuilt on each call; a null token means the request goes out without Authorization.
        HashMap<String, String> headers = new HashMap<String, String>();
        if (ConfigManager.getInstance().getToken() != null) {
            headers.put("Authorization", ConfigManager.getInstance().getToken());
        }
        return headers;
    }


    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            Cache.Entry cacheEntry = JsonObjectAuthRequest.toCacheEntry(response);
            if (cacheEntry == null) {
                cacheEntry = new Cache.Entry();
            }
            // Body is decoded with the charset from Content-Type, or UTF-8 when that is
            // absent.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // A body that is not a JSON object, such as an array or empty text, throws
            // JSONException and ends as a ParseError.
            return Response.success(new JSONObject(jsonString), cacheEntry);
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }


    /**
     * Builds an entry that is stale from the start: ttl is 0, already in the past, and softTtl
     * equals the current time, so Volley treats it as expired. The ETag and server date kept here
     * can still be used to revalidate the response.
     */
    public static Cache.Entry toCacheEntry(NetworkResponse response) {
        long now = System.currentTimeMillis();

        Map<String, String> headers = response.headers;
        long serverDate = 0;
        String serverEtag = null;
        String headerValue;

        // serverDate stays 0 when the response carries no Date header.
        headerValue = headers.get("Date");
        if (headerValue != null) {
            serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
        }

        // Null when the server sends no ETag.
        serverEtag = headers.get("ETag");

        // Both offsets are 0, so with now = 1000 softTtl becomes 1000 and ttl becomes 0.
        long cacheHitButRefreshed = 0;
        long cacheExpired = 0;
        long softExpire = now + cacheHitButRefreshed;
        long ttl = cacheExpired;

        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.etag = serverEtag;
        entry.softTtl = softExpire;
        entry.ttl = ttl;
        entry.serverDate = serverDate;
        entry.responseHeaders = headers;

        return entry;
    }
}
