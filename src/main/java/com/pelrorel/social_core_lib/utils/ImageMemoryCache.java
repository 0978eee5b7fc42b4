package com.pelrorel.social_core_lib.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class ImageMemoryCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
	
	@Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // The cache size will be measured in kilobytes rather than
        // number of items.
        return sizeOfBitmap(key, bitmap);
    }
	
	/**
	 * Construct a new ImageMemoryCache
	 */
	public ImageMemoryCache() {
        this(defaultCacheSize());
    }

    /**
     * Construct a new ImageMemoryCache
     *
     * @param sizeInKiloBytes The max size in kilobytes.
     */
    public ImageMemoryCache(int sizeInKiloBytes) {
        super(sizeInKiloBytes);
    }

    /**
     * Measure item size in kilobytes rather than units which is more practical
     * for a bitmap cache
     *
     * @return size in kilobytes
     */
    protected int sizeOfBitmap(String key, Bitmap bitmap) {
        // Row bytes times height counts row padding; a bitmap under 1 KB weighs 0 here, so it does
        // not count toward the limit.
        return (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
    }

    /**
     * Get a Bitmap from the cache.
     *
     * @param url the key to lookup the bitmap
     * @return the bitmap associated with the key or null
     */
    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    /**
     * Put a Bitmap into the cache
     *
     * @param url the key to associate the bitmap
     * @param bitmap the bitmap to cache on memory
     */
    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

    /**
     * Get a suggestion for the maximum size of a cache based on the amount of
     * available memory.
     */
    public static int defaultCacheSize() {
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an int
        // in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use a sixteenth of the available memory for this memory cache.
        return maxMemory / 16;
    }

}
