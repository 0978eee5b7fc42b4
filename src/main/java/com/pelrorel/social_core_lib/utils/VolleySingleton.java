/*
 * Holds one process-wide Volley request queue backed by a disk cache, plus an ImageLoader whose
 * bitmaps live in an in-memory cache. getInstance builds the instance lazily with double-checked
 * locking. The constructor starts the queue before creating the loader, which needs it.
 * releaseBitmap recycles a bitmap only when the memory cache does not hold it and it is not one of
 * the current user's own bitmaps.
 */
package com.pelrorel.social_core_lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.util.Calendar;

public class VolleySingleton {

	private RequestQueue requestQueue;
	private ImageLoader imageLoader;
	/**
	 * volatile makes the double-checked lock in getInstance publish a fully constructed instance
	 * to other threads.
	 */
	private static volatile VolleySingleton instance;
	private boolean networkEnabled = true;
	private ImageMemoryCache bitmapCache;
	private boolean imageCacheEnabled = true;

	
	private VolleySingleton(Context context) {
		initQueue(context);
		// When this flag is false, no memory cache or loader is built, and getImageLoader returns
		// null.
		if(imageCacheEnabled){
			bitmapCache = new ImageMemoryCache();
			imageLoader = new ImageLoader(requestQueue, bitmapCache);
		}
	}

	public static VolleySingleton getInstance(Context context) {
		if (instance == null) {
			synchronized (VolleySingleton.class) {
				if (instance == null) {
                    long timestamp = Calendar.getInstance().getTimeInMillis();
					
					if (AppPreferences.getInstance().isDebug(context))
						Log.d("VolleySingleton", "VolleySingleton started initialization");
					
					instance = new VolleySingleton(context);
					
					if (AppPreferences.getInstance().isDebug(context))
						Log.d("VolleySingleton", "VolleySingleton finished initialization. time to initialize: " + (Calendar.getInstance().getTimeInMillis() - timestamp));
				}
			}
		}
		return instance;
	}

	public RequestQueue getRequestQueue() {
		return requestQueue;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}
	
	/**
	 * This guard makes a repeated initQueue call reuse the first queue instead of building
	 * another.
	 */
	boolean queueStarted = false; 
	public void initQueue(Context context){
		if(!queueStarted){
			queueStarted = true;
			File cacheDir = context.getCacheDir();
			
			if (cacheDir==null) {
				Log.w("Volley", "Can't find External Cache Dir, "
						+ "switching to application specific cache directory");
				cacheDir = context.getCacheDir();
			}

			cacheDir = new File(cacheDir, "whipler_cache");
			cacheDir.mkdirs();
			final HurlStack stack = new HurlStack();
			final BasicNetwork network = new BasicNetwork(stack);
			// The disk cache is capped at 1024 × 1024 × 25 = 26,214,400 bytes.
			DiskBasedCache cache = new DiskBasedCache(cacheDir, 1024 * 1024 * 25);
			
			requestQueue = new RequestQueue(cache, network);
			// The queue is started here, so callers of getRequestQueue can add requests right
			// away.
			requestQueue.start();
		}
	}
	
	public void releaseBitmap(Bitmap bitmap){
        if(bitmap == null || bitmap.isRecycled()) return;
		
		if(bitmapCache != null){
			// A bitmap still held in the memory cache may be handed out again by the ImageLoader,
			// so it is left alone.
			if(!bitmapCache.snapshot().containsValue(bitmap)){
				recycleIfUnused(bitmap);
			}
		} else {
			recycleIfUnused(bitmap);
		}
	}

	private void recycleIfUnused(Bitmap bitmap) {
        // the current user's own bitmaps are kept
        try{
            // The bitmap is recycled when there is no current user, or when it is neither of that
            // user's big or small bitmaps.
            if(GlobalData.getGlobal().getMySelf() == null || (GlobalData.getGlobal().getMySelf().getBigBitmap() != bitmap && GlobalData.getGlobal().getMySelf().getSmallBitmap() != bitmap))
                bitmap.recycle();
        } catch (NullPointerException  e) {
            // If reading the user's bitmaps throws, the bitmap is recycled anyway.
            if(bitmap != null) bitmap.recycle();
        }
	}
}
