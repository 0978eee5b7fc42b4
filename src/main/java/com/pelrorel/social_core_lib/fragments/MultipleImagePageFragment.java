/*
 * Shows one zoomable image page, downloaded through the shared Volley ImageLoader at screen width.
 * When "isBlurred" is set, the image is requested at half width and blurred on a background
 * thread. Until the bitmap arrives a progress bar is centred in the page, and on error a
 * gender-based avatar is shown instead. showBitmap picks a fitZoom from the bitmap's shape, and
 * each tap toggles between that scale and scale 1 with scrolling, telling an optional
 * OnPageTapListener. resetZoom lets a caller return the page to fitZoom.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.enumerators.Gender;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.VolleySingleton;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class MultipleImagePageFragment extends Fragment {
    BaseActivity mainActivity;
    RelativeLayout rootLayout;
    ImageViewTouch imageView;
    WhiplrProgressBar progressBar;
    /**
     * The page's resting scale. showBitmap recomputes it for each image, and both taps and
     * resetZoom return to it.
     */
    private float fitZoom = 1.5f;
    /**
     * True while the image is at scale 1 with scrolling enabled, and false while it rests at
     * fitZoom.
     */
    boolean zoomed = false;

    OnPageTapListener tapListener;
    private boolean isBlurred = false;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (BaseActivity)getActivity();
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_multiple_image_page, null);
        bindViews();
        if(getArguments() != null && getArguments().containsKey("imageUrl")) {
            // The Gender code defaults to 1 unless a "gender" argument overrides it, and it is
            // only used to pick the fallback avatar on error.
            Gender gender = new Gender(1);
            if (getArguments().containsKey("gender")){
                gender.setCode(getArguments().getInt("gender"));
            }
            if(getArguments().containsKey("isBlurred")){
                isBlurred = getArguments().getBoolean("isBlurred");
            }
            loadImage(getArguments().getString("imageUrl"), gender);
        }
        // Scrolling stays off until a tap zooms in, so a page at rest does not pan.
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        imageView.setScrollEnabled(false);
        imageView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed() {
                if (tapListener != null)
                    tapListener.onPageTap();

                if (!zoomed) {
                    zoomed = true;
                    // fitZoom is above 1 after any showBitmap, so this tap moves to scale 1 over
                    // 300 ms and lets the user scroll the image.
                    imageView.zoomTo(1f, 300);
                    imageView.setScrollEnabled(true);
                } else {
                    zoomed = false;
                    imageView.zoomTo(fitZoom, 300);
                    imageView.setScrollEnabled(false);
                }
            }
        });

        return rootLayout;
    }

    @Override
    public void onDestroyView() {
        Log.d(this.getClass().getName(), "page onDestroyView");
        // Frees the bitmap while mainActivity is still set, since mainActivity is nulled just
        // below.
        ImageUtils.releaseImage(imageView, mainActivity);
        imageView.dispose();
        if(progressBar != null) {
            progressBar = null;
        }
        mainActivity = null;
        super.onDestroyView();
    }

    private void bindViews(){
        imageView = (ImageViewTouch) rootLayout.findViewById(R.id.image);
    }

    private void loadImage(String imgUrl, final Gender gender){
        // Example: on a 1080-pixel-wide screen the request asks for width 1080 and passes 70 as
        // the URL's last argument. When blurred it asks for 540 and passes 10.
        int maxSize = AppUtils.getScreenSize(mainActivity).x;
        if(isBlurred)
            maxSize = AppUtils.getScreenSize(mainActivity).x/2;
        imgUrl = ImageUtils.buildImageUrl(imgUrl, maxSize, 0, AppTypes.MaskType.NO_MASK, 0, isBlurred?10:70);
        VolleySingleton.getInstance(mainActivity).getImageLoader().get(imgUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(final ImageLoader.ImageContainer container, boolean isImmediate) {
                try{
                    // Volley's ImageLoader first answers with a null bitmap when the image is not
                    // cached, then answers again with the loaded one. The null answer adds the
                    // progress bar, and the later answer hides it.
                    if(container.getBitmap() != null) {
                        if(progressBar != null){
                            progressBar.setVisibility(View.GONE);
                        }
                        if(!isBlurred)
                            showBitmap(container.getBitmap());
                        else {
                            // Blur off the main thread, then show the result on the view's thread
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final Bitmap bitmap = ImageUtils.blurBitmap(getContext(), container.getBitmap(), 10);

                                    imageView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showBitmap(bitmap);
                                        }
                                    });
                                }
                            }).start();

                        }
                    } else {
                        progressBar = new WhiplrProgressBar(mainActivity);

                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(50, mainActivity), AppUtils.dpToPx(50, mainActivity));
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        rootLayout.addView(progressBar, layoutParams);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                try{
                    // On a failed load the page shows an avatar chosen by gender code at screen
                    // width. Any exception here is swallowed and leaves the page as it was.
                    Bitmap bitmap = AppUtils.getSmallAvatar(mainActivity, AppUtils.getScreenSize(mainActivity).x, gender.getCode());
                    if(progressBar != null){
                        progressBar.setVisibility(View.GONE);
                    }
                    showBitmap(bitmap);
                }catch(Exception e){}
            }
        }, maxSize, 0, ImageView.ScaleType.FIT_XY);
    }

    private void showBitmap(Bitmap bitmap){
        try{
            imageView.setImageBitmap(bitmap);
            int bitmapHeight = bitmap.getHeight();
            int bitmapWidth = bitmap.getWidth();

            // Example: a portrait bitmap gets 1.5, and a 600-wide landscape bitmap in a 1200-high
            // page gets 1200/600 = 2.0. A bitmap at least as wide as the page is high gets 2, as
            // does any landscape bitmap shown while the page height is still 0 before layout.
            if(bitmapHeight > bitmapWidth)
                fitZoom = 1.5f;
            else {
                if(bitmapWidth < rootLayout.getHeight())
                    fitZoom = (float) rootLayout.getHeight()/bitmapWidth;
                else
                    fitZoom = 2f;
            }
            // The zoom is posted to the view's queue so it runs after the new bitmap has been set.
            // The view only becomes visible once it sits at fitZoom.
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    if(imageView != null) {
                        imageView.zoomTo(fitZoom, 0L);
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setTapListener(OnPageTapListener tapListener) {
        this.tapListener = tapListener;
    }

    /**
     * Returns true only if the page was zoomed, after restoring fitZoom with scrolling off and
     * telling the listener as a tap would. Otherwise it returns false and changes nothing.
     */
    public boolean resetZoom()
    {
        boolean wasZoomed = false;

        if (zoomed)
        {
            if (tapListener != null)
                tapListener.onPageTap();

            zoomed = false;
            imageView.zoomTo(fitZoom, 300);
            imageView.setScrollEnabled(false);
            wasZoomed = true;
        }
        return wasZoomed;

    }

    public interface OnPageTapListener
    {
        void onPageTap();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ImageUtils.releaseImage(imageView, mainActivity);
    }
}
