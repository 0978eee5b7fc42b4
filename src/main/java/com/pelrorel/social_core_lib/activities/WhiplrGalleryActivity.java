/*
 * Shows the user's chat media from the server in a grid, lets the user pick items to return to the
 * caller or delete on the server, and opens a full-screen pager on long press for pinch-zooming
 * images or playing videos. The grid adapter's constructor requests the list, fills the static
 * galleryItems list, then creates the pager adapter, so the grid, the pager and the static page
 * fragment all index into that one list. Videos are downloaded to local files and later found
 * through PersistentCache by their media URL. Grid cells and pages coordinate through the static
 * currentPosition and pendingVideoPlay flags and the fragmentsByPosition map.
 */
package com.pelrorel.social_core_lib.activities;


import com.pelrorel.resources.R;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almeros.android.multitouch.gesturedetectors.MoveGestureDetector;
import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.customviews.AspectRatioVideoView;
import com.pelrorel.social_core_lib.customviews.NonSwipeableViewPage;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.PersistentCache;
import com.pelrorel.social_core_lib.utils.ScaledBitmap;
import com.pelrorel.social_core_lib.utils.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhiplrGalleryActivity extends BaseActivity {
    TextView headerText;
    TextView backText;
    TextView deleteText;
    TextView sendText;
    TextView longTapText;
    TextView emptyCaseText;
    RelativeLayout rootLayout;
    GridView gridView;
    RelativeLayout darkOverlay;
    /**
     * Static so that the static ImagePageFragment can switch pager swiping on and off from its
     * touch handling.
     */
    private static NonSwipeableViewPage pageViewPager;
    /**
     * Holds the chosen items in the order they were tapped; the send button returns their URLs in
     * this same order.
     */
    ArrayList<GalleryItem> selectedItems = new ArrayList<>();
    GalleryPagerAdapter pagerAdapter;
    /**
     * Static because ImagePageFragment is a static class and reads items by its "position"
     * argument; the grid adapter constructor replaces it with a fresh empty list on each creation.
     */
    private static List<GalleryItem> galleryItems;
    /**
     * True while the full-screen pager is shown; onBackPressed uses it to close the pager instead
     * of leaving the activity.
     */
    boolean inFullscreen = false;
    /**
     * Lets the body of onCreate run only once for this instance.
     */
    private boolean initialized = false;
    int counter2 = 0;
    /**
     * Set from the "addingProfilePhoto" extra; when true, videos are left out of the list and at
     * most one item can be selected.
     */
    private boolean addingProfilePhoto = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!initialized) {
            // The flag stays false unless the launching intent carries the extra.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("addingProfilePhoto")) {
                addingProfilePhoto = getIntent().getExtras().getBoolean("addingProfilePhoto");
            }

            initialized = true;

            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_whiplr_gallery);

            // These statics outlive the activity instance, so they are reset here to keep a
            // previous gallery's page or pending playback from leaking into this one.
            currentPosition = 1;
            pendingVideoPlay = false;
            rootLayout = (RelativeLayout) findViewById(R.id.root);

            pageViewPager = (NonSwipeableViewPage) findViewById(R.id.imagesViewPager);
            darkOverlay = (RelativeLayout) findViewById(R.id.dark_overlay);
            // Fades from 1 to 0 with duration 0 and fillAfter, so the overlay and pager start
            // fully transparent but stay laid out; the later setDuration(0) replaces the 500 set
            // just above.
            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
            alphaAnimation.setDuration(500);
            alphaAnimation.setFillAfter(true);
            alphaAnimation.setDuration(0);
            darkOverlay.startAnimation(alphaAnimation);
            pageViewPager.startAnimation(alphaAnimation);

            gridView = (GridView) findViewById(R.id.galleryGridview);
            bindViews();
            setClickListeners();
            setTexts();

            // The delete label is drawn at half opacity, while send keeps full opacity; both get
            // the touch fade.
            AppUtils.setAlphaCompat(deleteText, 0.5f);
            AppUtils.enableTouchFade(deleteText);

            AppUtils.enableTouchFade(sendText);

            initOverlayViews();

            // Building the adapter starts the network load of the media list; the grid stays empty
            // until that response arrives.
            gridView.setAdapter(new GalleryGridAdapter(this));
            // Screen tracking is sent only on a fresh start, not when the activity is recreated
            // from saved state.
            if (savedInstanceState == null) {
                AppUtils.trackScreen(this, "Chat media whiplr gallery");
            }
        }
    }

    private void bindViews() {

        headerText = (TextView) findViewById(R.id.headerText);
        backText = (TextView) findViewById(R.id.backText);
        deleteText = (TextView) findViewById(R.id.delete);
        sendText = (TextView) findViewById(R.id.send);
        longTapText = (TextView) findViewById(R.id.longTap);
        emptyCaseText = (TextView) findViewById(R.id.emptyCase);
    }

    private void setTexts() {
        headerText.setText(AppUtils.translate(this, "whiplr_gellery"));

        backText.setText(AppUtils.translate(this, "back"));
        deleteText.setText(AppUtils.translate(this, "delete3"));
        sendText.setText(AppUtils.translate(this, "send4"));
        longTapText.setText(AppUtils.translate(this, "long_tap_hint"));

    }

    private void setClickListeners() {
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        sendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected this returns an empty array with RESULT_OK, not a
                // cancelled result.
                String selectedUrls[] = new String[selectedItems.size()];
                for (int i = 0; i < selectedItems.size(); i++) {
                    selectedUrls[i] = selectedItems.get(i).url;
                }
                Intent intent = new Intent();
                intent.putExtra("selectedImages", selectedUrls);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when no item is selected, so no request is sent for an empty id
                // list.
                if (!selectedItems.isEmpty()) {
                    ArrayList<String> ids = new ArrayList<String>();
                    for (int i = 0; i < selectedItems.size(); i++) {
                        ids.add(selectedItems.get(i).id);
                    }

                    // The server delete gets the ids of all selected items at once; local state
                    // changes only in onComplete, so a failed request leaves list and selection as
                    // they were.
                    ApiClient.getInstance().deleteItems(WhiplrGalleryActivity.this, ids, new ApiClient.AlertDoneCallback() {
                        @Override
                        public void onError(int statusCode) {
                            showNetworkErrorPopup();
                        }

                        @Override
                        public void onComplete() {
                            // Removal matches by reference, since GalleryItem does not override
                            // equals; the selected objects are the same instances held in
                            // galleryItems.
                            for (int i = 0; i < selectedItems.size(); i++) {
                                galleryItems.remove(selectedItems.get(i));
                            }
                            selectedItems.clear();
                            ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
                            pagerAdapter.notifyDataSetChanged();
                            // Once the last item is gone, the action labels are hidden and the
                            // empty-state text shown, the same view state the loader sets for an
                            // empty response.
                            if(galleryItems.size()== 0){
                                sendText.setVisibility(View.GONE);
                                deleteText.setVisibility(View.GONE);
                                longTapText.setVisibility(View.GONE);
                                emptyCaseText.setVisibility(View.VISIBLE);
                            }
                        }
                    }, new ApiClient.AlertCallback() {
                        @Override
                        public void onError(int statusCode) {
                            showNetworkErrorPopup();
                        }
                    });
                }
            }
        });
    }


    /**
     * Called from the list response before items are added; the pager adapter reads galleryItems
     * for its count, so the later notifyDataSetChanged brings the pages in.
     */
    private void setupPager() {
        pagerAdapter = new GalleryPagerAdapter(getSupportFragmentManager());
        pageViewPager.setAdapter(pagerAdapter);

        pageViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // the pager has settled on a page
                if (positionOffset == 0 && positionOffsetPixels == 0) {
                    // currentPosition is only updated once scrolling stops exactly on a page; the
                    // fragment's edge checks and hideFullscreen read it.
                    currentPosition = position;
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Walks only the grid cells that currently exist and releases each one's picture through
     * ImageUtils, run from onDestroy.
     */
    private void clearGridImages() {
        if (gridView != null) {
            for (int i = 0; i < gridView.getChildCount(); i++) {
                ImageView iv = (ImageView) gridView.getChildAt(i).findViewById(R.id.picture);
                if (iv != null) {
                    ImageUtils.clearImageView(iv, gridView.getContext());
                }
            }
        }
    }

    /**
     * url may hold several comma-separated entries; only the first, trimmed, is used as the media
     * path. For "a.mp4, a.jpg" the first entry is "a.mp4", so isVideo is true. downloading is true
     * while the video file is being fetched and blocks selection and full-screen opening.
     */
    private class GalleryItem {
        final String url;
        final String id;
        boolean downloading = false;
        final boolean isVideo;

        GalleryItem(String url, String id, boolean isVideo) {
            super();
            this.url = url;
            this.id = id;
            this.isVideo = isVideo;
        }
    }

    private class GalleryGridAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        /**
         * The constructor does the loading: it clears the shared list, brings the main spinner
         * above the grid, and asks ApiClient for the chat media list.
         */
        public GalleryGridAdapter(Context context) {
            super();
            galleryItems = new ArrayList<>();
            inflater = LayoutInflater.from(context);
            findViewById(R.id.mainProgressBar).bringToFront();
            ApiClient.getInstance().loadChatImages(context, new ApiClient.JsonCallback() {
                @Override
                public void onResponse(JSONObject json) {
                    try {
                        // The response is expected to carry its items in a "value" array, each
                        // with "url" and "id" strings; a missing key ends parsing by
                        // JSONException, keeping the items added so far without a refresh.
                        JSONArray items = json.getJSONArray("value");
                        setupPager();

                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            // In profile-photo mode an item whose first url entry ends with "mp4"
                            // is skipped, so for "x.mp4,y.jpg" nothing is added.
                            if ((addingProfilePhoto) && item.getString("url").split(",")[0].trim().endsWith("mp4")) {
                                //do not show video
                            } else {
                                galleryItems.add(new GalleryItem(item.getString("url"), item.getString("id"), item.getString("url").split(",")[0].trim().endsWith("mp4")));
                            }
                        }
                        // The adapters are only notified when at least one item survived;
                        // otherwise the empty state is shown instead.
                        if(galleryItems.size()>0) {
                            GalleryGridAdapter.this.notifyDataSetChanged();
                            pagerAdapter.notifyDataSetChanged();
                        }else{
                            sendText.setVisibility(View.GONE);
                            deleteText.setVisibility(View.GONE);
                            longTapText.setVisibility(View.GONE);
                            emptyCaseText.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The spinner is hidden even when parsing fails; the network error callbacks
                    // hide it too and show the error popup.
                    findViewById(R.id.mainProgressBar).setVisibility(View.GONE);
                }

                @Override
                public void onError(int statusCode) {
                    findViewById(R.id.mainProgressBar).setVisibility(View.GONE);
                    showNetworkErrorPopup();
                }
            }, new ApiClient.JsonErrorCallback() {
                @Override
                public void onError(int statusCode) {
                    findViewById(R.id.mainProgressBar).setVisibility(View.GONE);
                    showNetworkErrorPopup();
                }
            });
        }

        /**
         * Loads a grid thumbnail for a video from its still-image URL. It first looks up the
         * scaled thumbnail URL in Volley's cache and decodes the cached bytes on the calling
         * thread; only on a miss, and only when performNetworkRequest is set, does it queue an
         * ImageRequest limited to a third of the screen width in both directions. The progress bar
         * tag holds the position the recycled cell shows now, so a result for an older position is
         * dropped. Failed requests leave the cell blank.
         */
        private void loadImageUrl(final String url, final GridItemHolder holder, final boolean performNetworkRequest, final int linkedPosition) {
            if (url != null) {
                String imageUrl = AppUtils.prefixWithMediaUrl(url);
                // The thumbnail width is a third of the screen width, e.g. 360 px on a 1080 px
                // wide screen, with no height limit passed.
                String scaledImageUrl = ImageUtils.buildThumbnailUrl(imageUrl, AppUtils.getScreenSize(WhiplrGalleryActivity.this).x / 3, 0, AppTypes.MaskType.NO_MASK, 0, 30);
                RequestQueue queue = VolleySingleton.getInstance(WhiplrGalleryActivity.this).getRequestQueue();
                Cache cache = queue.getCache();

                Cache.Entry cacheEntry = cache.get(scaledImageUrl);
                if (cacheEntry != null) {
                    if ((Integer) holder.progressBar.getTag() == linkedPosition) {
                        final byte cacheData[] = cacheEntry.data;
                        Bitmap bm = BitmapFactory.decodeByteArray(cacheData, 0, cacheData.length);
                        if ((Integer) holder.progressBar.getTag() == linkedPosition) {
                            holder.picture.setImageBitmap(bm);
                        }
                    }
                } else {
                    if (performNetworkRequest) {
                        ImageRequest imageReq = new ImageRequest(scaledImageUrl, new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {
                                showBitmap(response);
                            }

                            public void showBitmap(final Bitmap bm) {
                                // Volley delivers the response and the bitmap is applied on the UI
                                // thread; the tag check there drops it if the cell was reused
                                // meanwhile.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if ((Integer) holder.progressBar.getTag() == linkedPosition) {
                                            holder.picture.setImageBitmap(bm);
                                        }
                                    }
                                });
                            }
                        }, AppUtils.getScreenSize(WhiplrGalleryActivity.this).x / 3, AppUtils.getScreenSize(WhiplrGalleryActivity.this).x / 3, null, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        });
                        queue.add(imageReq);
                    }
                }
            }
        }

        /**
         * Extracts the frame at 1 microsecond from the local video file at uri on a new thread,
         * scales it to a third of the screen width and shows it in the cell if the cell still
         * shows linkedPosition. On any failure, including a null frame, the PersistentCache entry
         * is removed and bindItem runs again, which then finds no path and downloads the video
         * again.
         */
        private void loadVideoThumb(final View view, final GridItemHolder holder, final String uri, final GalleryItem galleryItem, final int linkedPosition) {

            // This key is built the same way as in bindItem, the long-press check and the
            // fragment; all four must match for the cached file to be found.
            final String url = AppUtils.prefixWithMediaUrl(AppUtils.prefixWithMediaUrl(galleryItem.url.split(",")[0].trim()));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap sourceBitmap;

                    try {
                        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(uri);
                            sourceBitmap = retriever.getFrameAtTime(1L);
                        } finally {
                            retriever.release();
                        }
                        // A null frame is turned into an exception so it takes the same
                        // drop-and-rebind path as a failed read.
                        if (sourceBitmap == null) throw new java.io.IOException(uri);
                    } catch (Exception e) {
                        // the cached file is unusable: drop it and bind the item again
                        PersistentCache.getInstance().remove(WhiplrGalleryActivity.this, url);
                        // The rebind is posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bindItem(view, holder, galleryItem, linkedPosition);
                            }
                        });
                        e.printStackTrace();
                        return;
                    }

                    ScaledBitmap scaledBitmap1 = new ScaledBitmap(sourceBitmap, AppUtils.getScreenSize(WhiplrGalleryActivity.this).x / 3);
                    final Bitmap bm = scaledBitmap1.getBitmap();
                    // The full-size frame is recycled once the scaled copy exists, so only the
                    // scaled bitmap reaches the view.
                    sourceBitmap.recycle();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if ((Integer) holder.progressBar.getTag() == linkedPosition) {
                                holder.picture.setImageBitmap(bm);
                            }
                        }
                    });
                }
            }).start();


        }


        /**
         * Binds a still-image cell through Volley's ImageLoader. The previous container stored in
         * the picture's tag is cancelled first so a recycled cell does not get the old image. The
         * indeterminate progress is shown until a bitmap arrives for the matching position; only
         * then are click handlers attached, so an image cell cannot be selected or opened before
         * its thumbnail loads.
         */
        private void bindImage(final View view, final GalleryItem galleryItem, final GridItemHolder holder, final int linkedPosition) {
            if (holder.picture.getTag() != null) {
                ImageLoader.ImageContainer prevImageContainer = (ImageLoader.ImageContainer) holder.picture.getTag();
                prevImageContainer.cancelRequest();
            }
            holder.progressWrapper.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
            holder.whiplrProgress.setVisibility(View.VISIBLE);
            String imageUrl = AppUtils.prefixWithMediaUrl(galleryItem.url);
            String scaledImageUrl = ImageUtils.buildThumbnailUrl(imageUrl, AppUtils.getScreenSize(WhiplrGalleryActivity.this).x / 3, 0, AppTypes.MaskType.NO_MASK, 0, 30);
            ImageLoader.ImageContainer imageContainer = VolleySingleton.getInstance(WhiplrGalleryActivity.this).getImageLoader().get(scaledImageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // ImageLoader may first call back immediately with a null bitmap while the
                    // request runs; that call is ignored.
                    if (response.getBitmap() != null && (Integer) holder.progressBar.getTag() == linkedPosition) {
                        holder.picture.setImageBitmap(response.getBitmap());
                        bindClickHandlers(view, holder, galleryItem, linkedPosition);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError err) {
                }
            }, AppUtils.getScreenSize(WhiplrGalleryActivity.this).x / 3, AppUtils.getScreenSize(WhiplrGalleryActivity.this).x / 3, ImageView.ScaleType.CENTER_CROP);

            holder.picture.setTag(imageContainer);
        }

        /**
         * Binds a video cell in one of three ways. While a download is running, only the cached
         * still thumbnail is shown, with no network request. When PersistentCache has a local
         * path, a frame from that file is used and clicks are enabled. Otherwise the item is
         * marked downloading, the still thumbnail is fetched, and the video is downloaded to a new
         * random file name, with progress shown in the cell.
         */
        private void bindItem(final View view, final GridItemHolder holder, final GalleryItem galleryItem, final int linkedPosition) {
            String[] strings = galleryItem.url.split(",");
            // The double prefix builds the cache key for the video; it must match the key built in
            // loadVideoThumb, the long-press check and the fragment.
            final String url = AppUtils.prefixWithMediaUrl(AppUtils.prefixWithMediaUrl(strings[0].trim()));

            // The still thumbnail URL swaps every "mp4" in the first entry for "jpg", e.g.
            // "/chat/v/x.mp4" becomes "/chat/v/x.jpg".
            String imageUrl = strings[0].trim().replace("mp4", "jpg");
            if (galleryItem.downloading) {
                loadImageUrl(imageUrl, holder, false, linkedPosition);
            } else {
                String path = PersistentCache.getInstance().get(url);
                if (path != null && !galleryItem.downloading) {
                    loadVideoThumb(view, holder, path, galleryItem, linkedPosition);
                    bindClickHandlers(view, holder, galleryItem, linkedPosition);
                } else {
                    // Setting the flag before the download starts keeps a later rebind of this
                    // item from starting a second download.
                    galleryItem.downloading = true;
                    loadImageUrl(imageUrl, holder, true, linkedPosition);

                    String file = inflater.getContext().getExternalFilesDir(null).getAbsolutePath() + "/video/" + UUID.randomUUID().toString() + ".mp4";

                    ApiClient.getInstance().downloadChatCache(WhiplrGalleryActivity.this, url, file, new ApiClient.CacheListener() {
                        @Override
                        public void onProgress(int progress) {
                            // Progress is checked against the position on both threads: once
                            // before posting and again on the UI thread, since the cell may be
                            // reused in between.
                            if ((Integer) holder.progressBar.getTag() == linkedPosition) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if ((Integer) holder.progressBar.getTag() == linkedPosition) {
                                            if (galleryItem.url.equals("/chat/whiplr/6ec0/5KjlkcFB.mp4")) {
                                                Log.d(getClass().getName(), galleryItem.url + " " + progress);
                                            }
                                            // The first progress update switches the cell from the
                                            // indeterminate spinner to the determinate bar.
                                            if (holder.progressWrapper.getVisibility() != View.VISIBLE)
                                                holder.progressWrapper.setVisibility(View.VISIBLE);

                                            if (holder.progressBar.getVisibility() != View.VISIBLE)
                                                holder.progressBar.setVisibility(View.VISIBLE);

                                            if (holder.whiplrProgress.getVisibility() == View.VISIBLE)
                                                holder.whiplrProgress.setVisibility(View.GONE);
                                            holder.progressBar.setProgress(progress);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onComplete() {
                            // Clearing the flag lets clicks select the item; refreshing the pager
                            // recreates its pages so this video's page can now show the player.
                            galleryItem.downloading = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    bindClickHandlers(view, holder, galleryItem, linkedPosition);
                                    pagerAdapter.notifyDataSetChanged();
                                }
                            });


                        }

                        @Override
                        public void onFailure() {
                        }
                    });
                }
            }

        }

        /**
         * Sets the cell's overlays from the item state and attaches the tap and long-press
         * handlers. A downloaded video shows the play icon; a downloading video keeps its progress
         * visible. Taps toggle selection and long presses open full screen, both ignored while
         * downloading.
         */
        private void bindClickHandlers(final View view, final GridItemHolder holder, final GalleryItem galleryItem, final int linkedPosition) {
            holder.progressWrapper.setVisibility(View.GONE);
            if (galleryItem.isVideo) {
                if (!galleryItem.downloading) {
                    holder.playIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.progressWrapper.setVisibility(View.VISIBLE);
                }
            } else {
                holder.playIcon.setVisibility(View.GONE);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!galleryItem.downloading) {
                        if (selectedItems.contains(galleryItem)) {
                            holder.selectedMark.setVisibility(View.GONE);
                            selectedItems.remove(galleryItem);
                        } else {
                            // In profile-photo mode a new pick replaces the previous one, and the
                            // grid is refreshed so the old cell's mark is cleared.
                            if (addingProfilePhoto) {
                                selectedItems.clear();
                            }
                            holder.selectedMark.setVisibility(View.VISIBLE);
                            selectedItems.add(galleryItem);

                            if (addingProfilePhoto) {
                                GalleryGridAdapter.this.notifyDataSetChanged();
                            }
                        }

                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // Full screen opens for any image, or for a video whose downloaded file is
                    // recorded in PersistentCache.
                    if (!galleryItem.downloading && (!galleryItem.isVideo || PersistentCache.getInstance().get(AppUtils.prefixWithMediaUrl(AppUtils.prefixWithMediaUrl(galleryItem.url.split(",")[0].trim()))) != null)
                            ) {

                        inFullscreen = true;
                        // The pager jumps without animation to the pressed item. If that page's
                        // fragment already exists, its video is started after a delay or its zoom
                        // is reset; otherwise the fragment created later sees pendingVideoPlay and
                        // starts playback itself.
                        currentPosition = linkedPosition;
                        pendingVideoPlay = true;

                        pageViewPager.setCurrentItem(linkedPosition, false);
                        if (fragmentsByPosition.get(linkedPosition) != null) {
                            if (galleryItems.get(linkedPosition).isVideo) {
                                fragmentsByPosition.get(linkedPosition).startVideoDelayed();
                            } else {
                                fragmentsByPosition.get(linkedPosition).setupZoom();
                            }
                        }


                        // The overlay fades to 90% opacity while the pager fades in; rotation is
                        // allowed only once the overlay is fully shown, and hideFullscreen locks
                        // portrait again.
                        AlphaAnimation animation = new AlphaAnimation(0f, 0.9f);
                        animation.setDuration(500);
                        animation.setFillAfter(true);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                darkOverlay.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        darkOverlay.startAnimation(animation);


                        AlphaAnimation pagerAnimation = new AlphaAnimation(0f, 1f);
                        pagerAnimation.setDuration(500);
                        pagerAnimation.setFillAfter(true);
                        pagerAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                pageViewPager.setVisibility(View.VISIBLE);

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        pageViewPager.startAnimation(pagerAnimation);

                    }
                    // Returning true consumes the long press so no tap follows it.
                    return true;
                }
            });

            // Re-applies the selection mark, since a recycled cell may still show the mark of
            // another item.
            if (selectedItems.contains(galleryItem)) {
                holder.selectedMark.setVisibility(View.VISIBLE);
            } else {
                holder.selectedMark.setVisibility(View.GONE);
            }
        }

        @Override
        public int getCount() {
            return galleryItems.size();
        }

        @Override
        public Object getItem(int i) {
            return galleryItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id, so ids shift after a delete.
            return i;
        }

        /**
         * Uses a holder stored in the view tag to reuse cells. Every overlay and the picture are
         * reset before binding, because a recycled cell keeps what the previous position showed.
         * Still images go through bindImage, videos through bindItem.
         */
        @SuppressWarnings("deprecation")
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {

            final GridItemHolder holder;
            if (view == null) {
                holder = new GridItemHolder();
                view = inflater.inflate(R.layout.image_gridview_item, viewGroup, false);
                holder.picture = (ImageView) view.findViewById(R.id.picture);
                holder.selectedMark = (ImageView) view.findViewById(R.id.selected);
                holder.playIcon = (ImageView) view.findViewById(R.id.videoPlay);
                holder.progressWrapper = (LinearLayout) view.findViewById(R.id.imageProgressBarWrapper);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.imageProgressBar);
                holder.whiplrProgress = (WhiplrProgressBar) view.findViewById(R.id.whiplrProgressBar);
                view.setTag(holder);
            } else {
                holder = (GridItemHolder) view.getTag();
            }
            // the tag tells async loads which position this recycled view shows now
            holder.progressBar.setTag(position);

            final GalleryItem galleryItem = (GalleryItem) getItem(position);
            holder.progressWrapper.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.whiplrProgress.setVisibility(View.GONE);
            holder.picture.setImageBitmap(null);

            holder.playIcon.setVisibility(View.GONE);
            holder.selectedMark.setVisibility(View.GONE);
            if (!galleryItem.isVideo) {
                bindImage(view, galleryItem, holder, position);
            } else {
                bindItem(view, holder, galleryItem, position);
            }
            return view;
        }

        private class GridItemHolder {
            ImageView picture;
            ImageView selectedMark;
            ImageView playIcon;
            LinearLayout progressWrapper;
            ProgressBar progressBar;
            WhiplrProgressBar whiplrProgress;
        }
    }

    /**
     * Builds one ImagePageFragment per item and records each in fragmentsByPosition so long press
     * and hideFullscreen can reach the live page.
     */
    private class GalleryPagerAdapter extends FragmentStatePagerAdapter {

        public GalleryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            ImagePageFragment f = new ImagePageFragment();
            Bundle bundle = new Bundle();
            fragmentsByPosition.put(position, f);
            bundle.putInt("position", position);
            f.setArguments(bundle);

            return f;
        }

        @Override
        public int getCount() {
            return galleryItems.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager drop and rebuild every page on
            // notifyDataSetChanged, which lets a page switch to its video player after the
            // download finishes, and after deletes and rotation.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            try {
                super.destroyItem(container, position, object);
                // The map entry is removed only if the base class destroyed the page without
                // throwing; an exception is printed and the entry stays.
                fragmentsByPosition.remove(position);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


    }

    /**
     * Shows one item full screen: an image with pinch zoom and drag, or a downloaded video with
     * media controls. translateX and translateY hold the image centre in view coordinates; the
     * matrix is built by scaling and then moving the top-left corner to the centre minus half the
     * scaled size. scale is kept between minScale, the fit scale, and 20.
     */
    public static class ImagePageFragment extends Fragment {
        private ImageView imageView;
        private AspectRatioVideoView videoView;
        MediaController mediaController;


        private ScaleGestureDetector scaleDetector;
        private MoveGestureDetector moveDetector;
        private Matrix imageMatrix = new Matrix();
        private float scale = 1;
        private float minScale;
        private float translateX = 0;
        private float translateY = 0;
        private int imageHeight = 0;
        private int imageWidth = 0;

        boolean animating = false;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.fragment_chat_images_single_page, null);
            // The "position" argument indexes the static galleryItems list, so the list must still
            // hold that index when the page is created.
            int position = getArguments().getInt("position");

            GalleryItem item = galleryItems.get(position);

            imageView = (ImageView) view.findViewById(R.id.chatImage);
            videoView = (AspectRatioVideoView) view.findViewById(R.id.videoView);

            if (!item.isVideo) {
                view.setClipChildren(false);
                imageView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                loadImage(imageView, item.url);

            } else {
                view.setClipChildren(true);
                // A video without a local file keeps both views as the layout sets them; the page
                // is rebuilt by the pager refresh once the download completes.
                if (PersistentCache.getInstance().get(AppUtils.prefixWithMediaUrl(AppUtils.prefixWithMediaUrl(item.url.split(",")[0].trim()))) != null) {
                    videoView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);
                    mediaController = new MediaController(inflater.getContext());
                    mediaController.setMediaPlayer(videoView);
                    videoView.setMediaController(mediaController);
                    String url = PersistentCache.getInstance().get(AppUtils.prefixWithMediaUrl(AppUtils.prefixWithMediaUrl(item.url.split(",")[0].trim())));
                    videoView.setVideoPath(url);
                    // Seeking to 50 ms gives the video view a frame to show before playback
                    // starts.
                    videoView.seekTo(50);

                    // Playback starts at once only for the long-pressed page while the pending
                    // flag is still set.
                    if (position == currentPosition && pendingVideoPlay) {
                        videoView.start();
                    }
                }
            }
            // The flag is cleared after any page is created, so it is consumed by at most one page
            // creation.
            pendingVideoPlay = false;

            return view;
        }

        /**
         * Requests the same one-third-width thumbnail URL the grid uses, so it can come from the
         * image loader's cache. Once a bitmap arrives, zoom is set up and a touch listener is
         * attached that consumes every event.
         */
        private void loadImage(final ImageView imageView, String url) {
            String imageUrl = AppUtils.prefixWithMediaUrl(url);
            String scaledImageUrl = ImageUtils.buildThumbnailUrl(imageUrl, AppUtils.getScreenSize(ImagePageFragment.this.getContext()).x / 3, 0, AppTypes.MaskType.NO_MASK, 0, 30);

            VolleySingleton.getInstance(ImagePageFragment.this.getContext()).getImageLoader().get(scaledImageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response.getBitmap() != null) {
                        imageView.setImageBitmap(response.getBitmap());
                        setupZoom();
                        ImagePageFragment.this.imageView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                onTouchImage(event);
                                return true;
                            }
                        });
                    }
                }

                @Override
                public void onErrorResponse(VolleyError err) {
                }
            }, AppUtils.getScreenSize(getContext()).x / 3, AppUtils.getScreenSize(getContext()).x / 3, ImageView.ScaleType.CENTER_CROP);

        }


        /**
         * Needs the image view to already hold a drawable, as it reads its intrinsic size. The fit
         * scale makes the image span 90% of the screen width: for a 1080x1920 portrait screen and
         * a 360x270 image, scale is 2.7. The centre is set to (540, 960), half the scaled size is
         * (486, 364.5), so the matrix moves the image to (54, 595.5). It also re-enables pager
         * swiping.
         */
        public void setupZoom() {

            scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureListener());
            moveDetector = new MoveGestureDetector(getContext(), new MoveGestureListener());

            Drawable imageDrawable = imageView.getDrawable();
            imageHeight = imageDrawable.getIntrinsicHeight();
            imageWidth = imageDrawable.getIntrinsicWidth();

            int screenWidth = AppUtils.getScreenSize(getContext()).x;
            int screenHeight = AppUtils.getScreenSize(getContext()).y;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                scale = (float) screenWidth * 0.90f / imageWidth;
            } else {
                // In landscape the fit uses the image height against the screen width instead of
                // the image width.
                scale = (float) screenWidth * 0.90f / imageHeight;
            }


            minScale = scale;

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                translateX = screenWidth / 2;
                translateY = screenHeight / 2;
            } else {
                // In landscape the x and y centre values swap roles, and y is moved up by 5% of
                // the screen width.
                translateY = screenWidth / 2 - (((float) screenWidth * 0.1f) / 2);
                translateX = screenHeight / 2;
            }
            float leftX = (imageWidth * minScale) / 2f;
            float upY = (imageHeight * minScale) / 2f;

            imageMatrix = new Matrix();
            imageMatrix.postScale(minScale, minScale);
            imageMatrix.postTranslate(translateX - leftX, translateY - upY);
            imageView.setImageMatrix(imageMatrix);
            pageViewPager.setShouldSwipe(true);
        }

        /**
         * The detectors run first and update scale and the centre through their listeners. leftX
         * and upY are half the scaled image size, and movableX and movableY are the gap on each
         * side when the image is smaller than the view. On release the image snaps back inside the
         * view; on move the pager may swipe only when an image edge is visible.
         */
        private void onTouchImage(MotionEvent event) {
            scaleDetector.onTouchEvent(event);
            moveDetector.onTouchEvent(event);

            float leftX = (imageWidth * scale) / 2f;
            float upY = (imageHeight * scale) / 2f;


            int movableX = 0;
            int movableY = 0;


            int maxX = AppUtils.getViewWidth(imageView);
            int maxY = AppUtils.getViewHeight(imageView);

            if (leftX * 2 < AppUtils.getViewWidth(imageView)) {
                // Example: in a 1080 px wide view an image scaled to 900 px gives leftX 450 and
                // movableX 90, the margin that keeps it centred.
                movableX = (int) ((AppUtils.getViewWidth(imageView) - leftX * 2) / 2);
            }
            if (upY * 2 < AppUtils.getViewHeight(imageView)) {
                movableY = (int) ((AppUtils.getViewHeight(imageView) - upY * 2) / 2);
            }

            int minX = 0;
            int minY = 0;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // snap the image back inside the view bounds
                AnimationSet animGroup = new AnimationSet(true);
                // With the values above and translateX 600, the left edge sits at 150, beyond 0:
                // the animation shifts by -60 and translateX becomes 90 + 450 = 540, centred
                // again.
                if (translateX - leftX > minX) {
                    TranslateAnimation transAnim = new TranslateAnimation(0, -(translateX - leftX - minX - movableX), 0, 0);
                    translateX = minX + movableX + leftX;
                    animGroup.addAnimation(transAnim);
                } else if (translateX + leftX < maxX) {
                    TranslateAnimation transAnim = new TranslateAnimation(0, -(translateX + leftX - maxX + movableX), 0, 0);
                    translateX = maxX - movableX - leftX;
                    animGroup.addAnimation(transAnim);
                }
                if (translateY - upY > minY) {
                    TranslateAnimation transAnim = new TranslateAnimation(0, 0, 0, -(translateY - upY - minY - movableY));
                    translateY = minY + movableY + upY;
                    animGroup.addAnimation(transAnim);
                } else if (translateY + upY < maxY) {
                    TranslateAnimation transAnim = new TranslateAnimation(0, 0, 0, -(translateY + upY - maxY + movableY));
                    translateY = maxY - movableY - upY;
                    animGroup.addAnimation(transAnim);
                }
                animGroup.setFillAfter(true);
                animGroup.setDuration(300);
                animGroup.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                imageView.startAnimation(animGroup);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // let the pager swipe only when the image edge is reached
                if (translateX - leftX > minX && currentPosition != 0) {
                    if (pageViewPager != null && !pageViewPager.isShouldSwipe()) {
                        pageViewPager.setShouldSwipe(true);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            pageViewPager.onInterceptHoverEvent(event);
                        }
                    }
                } else if (translateX + leftX < maxX && currentPosition != galleryItems.size() - 1) {
                    if (pageViewPager != null && !pageViewPager.isShouldSwipe()) {
                        pageViewPager.setShouldSwipe(true);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            pageViewPager.onInterceptHoverEvent(event);
                        }
                    }
                } else {
                    if (pageViewPager != null && pageViewPager.isShouldSwipe()) {
                        pageViewPager.setShouldSwipe(false);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            pageViewPager.onInterceptHoverEvent(event);
                        }
                    }
                }

                // The matrix is rebuilt from scratch on each move: scale first, then the top-left
                // corner placed at the centre minus half the scaled size.
                imageMatrix.reset();
                imageMatrix.postScale(scale, scale);
                imageMatrix.postTranslate(translateX - leftX, translateY - upY);
                imageView.setImageMatrix(imageMatrix);
            }
        }

        public void pauseVideo() {
            if (videoView.getVisibility() == View.VISIBLE) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                }

            }
        }

        /**
         * Waits one second, then posts the start to the view's queue; nothing happens if the page
         * is not showing a video.
         */
        public void startVideoDelayed() {
            if (videoView.getVisibility() == View.VISIBLE) {
                videoView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        videoView.post(new Runnable() {
                            @Override
                            public void run() {
                                videoView.start();
                            }
                        });
                    }
                }, 1000);
            }
        }


        @Override
        public void onDestroy() {
            super.onDestroy();

        }

        /**
         * The pager calls this when the page is switched; isVisible guards against a page whose
         * views are not shown. Leaving the page pauses its video and hides the controls, and
         * arriving shows the controls for two seconds.
         */
        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            if (isVisible()) {
                if (!isVisibleToUser) {
                    if (videoView.getVisibility() == View.VISIBLE) {
                        if (videoView.isPlaying()) {
                            videoView.pause();
                        }
                        mediaController.hide();
                    }

                } else {
                    if (videoView.getVisibility() == View.VISIBLE) {
                        mediaController.show(2000);
                    }
                }
            }
        }

        private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale *= detector.getScaleFactor();

                // Example: scale 2.7 pinched by a factor 0.5 gives 1.35 and is clamped back to the
                // fit scale 2.7; zoom stops at 20.
                scale = Math.max(minScale, Math.min(scale, 20.0f));

                return true;
            }
        }

        private class MoveGestureListener extends MoveGestureDetector.SimpleOnMoveGestureListener {

            @Override
            public boolean onMove(MoveGestureDetector detector) {
                PointF d = detector.getFocusDelta();
                // Drags move the image centre by the focus delta; the bounds are applied only on
                // release in onTouchImage.
                translateX += d.x;
                translateY += d.y;

                return true;
            }
        }

    }

    /**
     * Filled by the pager adapter's getItem and cleared in its destroyItem; the long-press handler
     * and hideFullscreen use it to reach the live page for a position.
     */
    private HashMap<Integer, ImagePageFragment> fragmentsByPosition = new HashMap<>();
    /**
     * Static so the static fragment can read it; set on long press and when the pager settles, and
     * reset in onCreate.
     */
    private static int currentPosition = 1;
    /**
     * Set on long press and cleared by the next fragment creation, so only a page built right
     * after the press starts playing by itself.
     */
    private static boolean pendingVideoPlay = false;


    /**
     * Pauses the current page's video, then fades the overlay from 0.9 and the pager from 1 to 0.
     * Both become GONE only when their fades end, and portrait is locked again at that point.
     * inFullscreen is cleared at once, so a second back press during the fade leaves the activity.
     */
    private void hideFullscreen() {
        if (fragmentsByPosition != null && fragmentsByPosition.get(currentPosition) != null && galleryItems.get(currentPosition).isVideo) {
            fragmentsByPosition.get(currentPosition).pauseVideo();
        }

        AlphaAnimation animation = new AlphaAnimation(0.9f, 0f);
        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                darkOverlay.clearAnimation();
                darkOverlay.setVisibility(View.GONE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        darkOverlay.startAnimation(animation);


        AlphaAnimation pagerAnimation = new AlphaAnimation(1f, 0f);
        pagerAnimation.setDuration(500);
        pagerAnimation.setFillAfter(true);
        pagerAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                pageViewPager.clearAnimation();
                pageViewPager.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        pageViewPager.startAnimation(pagerAnimation);

        inFullscreen = false;
    }

    @Override
    public void onBackPressed() {
        // When dismissTopOverlay reports it handled the press, nothing else happens.
        if (dismissTopOverlay(true)) return;
        if (inFullscreen) {
            hideFullscreen();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Grid images are released before the base class tears the activity down.
        clearGridImages();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Because getItemPosition returns POSITION_NONE, this rebuilds every page, so setupZoom
        // recomputes the fit for the new orientation.
        pagerAdapter.notifyDataSetChanged();

    }

}
