/*
 * Volley image request that decodes the bitmap within the given size bounds and retries a failed
 * load, waiting longer each time.
 */
package com.pelrorel.social_core_lib.api;

import android.graphics.Bitmap;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

public class ImageRetryRequest extends ImageRequest {

    public ImageRetryRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight, Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, decodeConfig, errorListener);
        // Volley grows the timeout by itself times 2.0 per retry, giving 5000 ms, then 15000, then
        // 45000 over three tries.
        this.setRetryPolicy(
                new DefaultRetryPolicy(
                        5000, 2, 2.0f));
    }
}
