/*
 * Asks the Google Maps time zone web service for the UTC offset at a location and reports it in
 * hours through a TimeZoneCallback. The request goes on the shared Volley queue. A status other
 * than OK, a malformed reply, a network error or an exception while building the request each end
 * in onError, and the callback may be null.
 */
package com.pelrorel.social_core_lib.utils;


import com.pelrorel.resources.R;
import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeZoneFetcher {

    public interface TimeZoneCallback {
        void onOffsetReceived(float offset);
        void onError();
    }

    public static void fetchTimeZoneOffset(final Context context, GPS location, final TimeZoneCallback callback) {
        try {
            // The timestamp is the current moment in seconds since the epoch, so the reply's
            // daylight-saving part applies to now; the key comes from the app's string resources.
            String url = "https://maps.googleapis.com/maps/api/timezone/json?location="+ location.getLatitude() + "," + location.getLongitude() + "&timestamp="+ (Calendar.getInstance().getTimeInMillis()/1000) + "&key=" + context.getString(R.string.googleMapsAPIKey);
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    handleResponse(response);
                }

                public void handleResponse(JSONObject response) {
                    try {
                        if(response.isNull("status") || !response.getString("status").equals("OK")) {
                            if(callback != null) { callback.onError(); }
                        } else {
                            // Both offsets are summed before converting; for example, rawOffset
                            // -18000 plus dstOffset 3600 gives -4.0 hours.
                            if(callback != null) {
                                // offsets are in seconds; the callback gets hours
                                callback.onOffsetReceived((response.getInt("rawOffset") + response.getInt("dstOffset")) / 60F / 60F);
                            }
                        }
                    } catch (JSONException e) {
                        if(callback != null) { callback.onError(); }
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if(AppPreferences.getInstance().isDebug(context)) {
                        Log.d(getClass().getName(), error.toString());
                    }
                    if(callback != null) { callback.onError(); }
                }
            });
            VolleySingleton.getInstance(context).getRequestQueue().add(jsObjRequest);
        } catch (Exception e) {
            // Failures before the request is queued, such as a null location, reach onError at
            // once on the calling thread rather than later.
            if(callback != null) { callback.onError(); }
        }
    }
}
