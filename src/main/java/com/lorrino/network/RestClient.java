/*
 * Builds one OkHttpClient with a disk cache and timeouts, and shares it between Retrofit for the
 * API calls and Picasso for image loading. Both therefore use the same connections and cache. The
 * constructor does all the setup; after it, getLorrinoApiService hands out the API proxy and the
 * load methods fetch images through Picasso.
 */
package com.lorrino.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Client to the REST API which contains Retrofit implementation of REST APIs.
 */
public class RestClient {

    /**
     * The host name template takes the API key as its subdomain through String.format.
     */
    private static final String BASE_URL_HTTPS = "https://%s.api-host.example";
    private static final String BASE_URL_HTTP = "http://%s.api-host.example";

    private static final String TAG = RestClient.class.getSimpleName();



    private OkHttpClient okHttpClient;
    private LorrinoApiService lorrinoApiService;
    private Picasso picasso;

    private String apiKey;
    private int connectionTimeout = 15;
    private int imageDownloadTimeout = 15;

    public RestClient(String apiKey, int connectionTimeoutMilliseconds,
                      int imageDownloadTimeoutMilliseconds,
                      boolean skipApiService, Context context, boolean useHttps) {
        this.apiKey = apiKey;
        this.connectionTimeout = connectionTimeoutMilliseconds;
        this.imageDownloadTimeout = imageDownloadTimeoutMilliseconds;
        // 20 * 1024 * 1024 gives a 20 MiB HTTP response cache in the app cache directory, used by
        // both API and image requests.
        Cache cache = new Cache(context.getCacheDir(), 20 * 1024 * 1024);
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(connectionTimeoutMilliseconds, TimeUnit.MILLISECONDS)
                .readTimeout(connectionTimeoutMilliseconds, TimeUnit.MILLISECONDS)
                .cache(cache).build();

        // A single-thread executor makes Picasso download and decode one image at a time.
        picasso = new Picasso.Builder(context).downloader(
                new OkHttp3Downloader(okHttpClient))
                .executor(Executors.newSingleThreadExecutor()).build();

        Retrofit retrofit = new Retrofit.Builder().baseUrl(
                String.format(
                        System.getProperty("lorrino.baseUrl", useHttps ? BASE_URL_HTTPS : BASE_URL_HTTP),
                        apiKey))
                .addConverterFactory(GsonConverterFactory.create()).client(okHttpClient).build();

        // When skipApiService is true, no proxy is created and getLorrinoApiService returns null,
        // so callers must check for null before issuing calls.
        if (!skipApiService) {
            lorrinoApiService = retrofit.create(LorrinoApiService.class);
        }
        else{
            lorrinoApiService = null;
        }
    }

    public LorrinoApiService getLorrinoApiService(){
        return lorrinoApiService;
    }

    public void loadImageFromMainThread(String imageUrl, ImageView imageView, int width, int height, Picasso.Priority pr) {
        picasso.load(imageUrl).config(Bitmap.Config.RGB_565)
                .resize(width, height).noFade().priority(pr).noPlaceholder().into(imageView);
    }

    public void loadImageFromMainThreadWithCallback(String imageUrl, ImageView imageView,
                                                    int width, int height, Picasso.Priority pr, Callback callback, int noCache) {
        // A noCache value of 0 makes Picasso skip reading and writing its memory cache for this
        // image; any other value uses the memory cache as usual. The HTTP disk cache is unaffected
        // either way.
        if(noCache==0) {
            picasso.load(imageUrl).config(Bitmap.Config.RGB_565)
                    .resize(width, height).noFade().priority(pr).noPlaceholder().memoryPolicy(MemoryPolicy.NO_CACHE).into(imageView, callback);
        }else{
            picasso.load(imageUrl).config(Bitmap.Config.RGB_565)
                    .resize(width, height).noFade().priority(pr).noPlaceholder().into(imageView, callback);
        }
    }



    /**
     * Picasso's get() blocks until the image is decoded, so this must run off the main thread. On
     * an IOException the error is logged and the view keeps its current image.
     */
    public void loadImageFromBgThread(String imageUrl, ImageView imageView, int width, int height, Picasso.Priority pr) {
        try {
            imageView.setImageBitmap(picasso.load(imageUrl).config(Bitmap.Config.RGB_565)
                    .resize(width, height).noFade().priority(pr).get());
        } catch (IOException e) {
            Log.e(TAG, "Cannot load image: " + imageUrl);
        }
    }

    /**
     * Returns the full-size bitmap with Picasso's default config and blocks the calling thread;
     * download failures reach the caller as IOException.
     */
    public Bitmap fetchImageFromNetwork(String imageUrl) throws IOException {
        return picasso.load(imageUrl).get();
    }
}
