/*
 * Plays a full-screen prop animation over the current Activity. The constructor maps the PropType
 * to its asset, raw and spark resources. show() then gets a background picture for the user from
 * the Volley cache, a network ImageRequest, or a gender-based default avatar when the URL is empty
 * or the download fails. Whichever path finishes calls showImage, which stacks a black backdrop,
 * the dimmed picture and then the animation view onto the Activity's content frame. show() does
 * nothing while GlobalData reports initialized, and it sets that flag itself; a touch or stop()
 * ends the animation.
 */
package com.pelrorel.social_core_lib.entities;


import com.pelrorel.resources.R;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.pelrorel.social_core_lib.utils.AppTypes.MaskType;
import com.pelrorel.social_core_lib.utils.AppTypes.PropType;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.VolleySingleton;

public class AnimationOverlay {
	
	/**
	 * Passed unchanged to the animation view; the shown code never calls onFinished itself.
	 */
	public interface OverlayListener {
		public void onFinished();
	}
	
	String animationPath = null;
	String animationAssetPath = null;
	private PropType animationType;
	private int animationResId;
	private int sparkResId;
	
	Context context;
	/**
	 * Passed through unchanged to AnimationView.
	 */
	int displayMode;
	/**
	 * Supplies the display picture URL and the gender code used to pick the fallback avatar.
	 */
	private WPRFetisher fetisher;
	/**
	 * Null until addAnimationView runs; stop() checks for this.
	 */
	overlay.animation.gif.web.view.AnimationView animationView;
	
	public AnimationOverlay(Context context, PropType type, int displayMode, WPRFetisher fetisher) {
		animationType = type;
		this.context = context;
		this.displayMode = displayMode;
		this.fetisher = fetisher;
		
		// Must run after animationType is assigned, because configure() switches on it.
		configure();
	}
	
	/**
	 * Each listed PropType selects a GIF asset path, a raw resource id for the animation view and
	 * a spark drawable id. The default branch leaves both paths null and both ids at 0.
	 */
	private void configure() {
		switch (animationType) {
		case BALOON:
			animationAssetPath = "animations/thermometer_animation1.gif";
			animationPath = "animations/thermometer_animation1.gif";
			animationResId = R.raw.thermometer;
			sparkResId = R.drawable.spark_04;
			break;
		case BELT:
			animationAssetPath = "animations/belt_animation1.gif";
			animationPath = "animations/belt_animation1.gif";
			animationResId = R.raw.belt;
			sparkResId = R.drawable.spark_03;
			break;
		case BLINDFOLD:
			animationAssetPath = "animations/mask_animation1.gif";
			animationPath = "animations/mask_animation1.gif";
			animationResId = R.raw.mask;
			sparkResId = R.drawable.spark_12;
			break;
		case CANDLE:
			animationAssetPath = "animations/candle_animation1.gif";
			animationPath = "animations/candle_animation1.gif";
			animationResId = R.raw.candle;
			sparkResId = R.drawable.spark_09;
			break;
		case CIGARETTE:
			animationAssetPath = "animations/cigarette_animation1.gif";
			animationPath = "animations/cigarette_animation1.gif";
			animationResId = R.raw.cigarette;
			sparkResId = R.drawable.spark_05;
			break;
		case CLOTHESPIN:
			animationAssetPath = "animations/clips_animation1.gif";
			animationPath = "animations/clips_animation1.gif";
			animationResId = R.raw.clips;
			sparkResId = R.drawable.spark_08;
			break;
		case CREAM:
			animationAssetPath = "animations/cream_animation1.gif";
			animationPath = "animations/cream_animation1.gif";
			animationResId = R.raw.cream;
			sparkResId = R.drawable.spark_11;
			break;
		case FEATHER:
			animationAssetPath = "animations/feather_animation1.gif";
			animationPath = "animations/feather_animation1.gif";
			animationResId = R.raw.feather;
			sparkResId = R.drawable.spark_01;
			break;
		case GINGER:
			animationAssetPath = "animations/corset_animation1.gif";
			animationPath = "animations/corset_animation1.gif";
			animationResId = R.raw.corset;
			sparkResId = R.drawable.spark_07;
			break;
		case HIGH_HEEL:
			animationAssetPath = "animations/shoe_animation1.gif";
			animationPath = "animations/shoe_animation1.gif";
			animationResId = R.raw.shoe;
			sparkResId = R.drawable.spark_06;
			break;
		case RULLER:
			animationAssetPath = "animations/ruller_animation1.gif";
			animationPath = "animations/ruller_animation1.gif";
			animationResId = R.raw.ruller;
			sparkResId = R.drawable.spark_02;
			break;
		case THORNS:
			animationAssetPath = "animations/thorns_animation1.gif";
			animationPath = "animations/thorns_animation1.gif";
			animationResId = R.raw.thorns;
			sparkResId = R.drawable.spark_10;
			break;

		default:
			break;
		}
	}
	
	/**
	 * stopping is not read here; it is handed down to fetchBackground and on to the animation
	 * view.
	 */
	public void show(OverlayListener listener, int stopping) {
		if (!GlobalData.getGlobal().isInitialized()) {
			// The flag is set before the fetch starts, so a second show() issued while the picture
			// is still loading does nothing.
			GlobalData.getGlobal().setInitialized(true);
			
			fetchBackground(listener, stopping);
		}
	}
	
	private void fetchBackground(final OverlayListener listener, final int stopping) {
		// An empty picture URL shows the gender-based default avatar, so the animation still plays.
		String urlImage = fetisher.getDisplayPicture(true);
		if (urlImage.isEmpty()) {
			Bitmap bitmap = AppUtils.getBigAvatar(AppUtils.getAppContext(), AppUtils.getScreenSize(AppUtils.getAppContext()).x, fetisher.getGender().getCode());
			showImage(bitmap, listener, stopping);
			return;
		}

		// Start volley
        RequestQueue requestQueue = VolleySingleton.getInstance(context).getRequestQueue();
        
        // Asks for a picture as wide as the screen. The cache lookup below uses this same URL as
        // its key, so a picture stored by an earlier request with setShouldCache(true) is found
        // there.
        String downloadUrl = ImageUtils.getImageUrl(urlImage, AppUtils.getScreenSize(context).x, 0, MaskType.NO_MASK, 0, 30);
        
        Cache.Entry entry = requestQueue.getCache().get(downloadUrl);
        if(entry != null){
            // A cache hit decodes the stored bytes on the calling thread and calls showImage
            // before show() returns, with no network request.
            Bitmap cachedBitmap = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
            showImage(cachedBitmap, listener, stopping);
            
            return;
        }
		
		// Volley delivers both the response and error callbacks on the main thread, so showImage
		// can add views from either one.
		ImageRequest imageRequest = new ImageRequest(downloadUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
            	showBitmap(bitmap);
            }
            
            public void showBitmap(Bitmap bitmap) {
				showImage(bitmap, listener, stopping);
            }
        }, AppUtils.getScreenSize(context).x, AppUtils.getScreenSize(context).y, null,
        new Response.ErrorListener() {
           @Override
           public void onErrorResponse(VolleyError error) {
        	   // A failed download uses the same gender-based default avatar as an empty picture
        	   // URL, so the animation still plays.
        	   Bitmap bitmap = AppUtils.getBigAvatar(AppUtils.getAppContext(), AppUtils.getScreenSize(AppUtils.getAppContext()).x, fetisher.getGender().getCode());

				showImage(bitmap, listener, stopping);
            }
        }) ;
        
        // Stores the response so a later show() finds it through the cache lookup above.
        imageRequest.setShouldCache(true);
        requestQueue.add(imageRequest);
	}
	
	/**
	 * Views are layered on the Activity's content frame in insertion order: an opaque black View,
	 * then the picture at 25% opacity and centre-cropped, so the picture appears dark. context
	 * must be an Activity, or the casts throw ClassCastException.
	 */
	private void showImage(final Bitmap bitmap, final OverlayListener listener, final int stopping) {
		View mainView = new View(context);
		mainView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
		        ActionBar.LayoutParams.MATCH_PARENT));
		mainView.setBackgroundColor(context.getResources().getColor(R.color.black));
		((ViewGroup)((Activity)context).findViewById(android.R.id.content)).addView(mainView);
		
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
		        ActionBar.LayoutParams.MATCH_PARENT));
		imageView.setImageBitmap(bitmap);
		AppUtils.setAlphaCompat(imageView, 0.25f);
		((ViewGroup)((Activity)context).findViewById(android.R.id.content)).addView(imageView);
		// Keeps the picture above any existing children of the content frame.
		imageView.bringToFront();
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		// start the animation now
		addAnimationView(listener, stopping, imageView, mainView);
	}
	
	/**
	 * Both earlier views go to AnimationView together with the listener, the stopping value and
	 * the raw resource id.
	 */
	private void addAnimationView(final OverlayListener listener, final int stopping, final ImageView imageView, final View mainView) {
		String url = "file:///android_asset/";
		if (stopping == 1)
			url += animationAssetPath;
		else
			url += animationAssetPath;

		animationView = new overlay.animation.gif.web.view.AnimationView(context, url, displayMode, listener, stopping, imageView, mainView, animationResId);
		animationView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT));
		((ViewGroup)((Activity)context).findViewById(android.R.id.content)).addView(animationView);
		
		// Returning true consumes every touch, so taps do not reach the views underneath. Only
		// ACTION_DOWN stops the animation.
		animationView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	if (event.getAction() == MotionEvent.ACTION_DOWN)
            		animationView.stopAnimation();
                return true;
            }
         });
		
		// Puts the animation above the picture and backdrop added in showImage.
		animationView.bringToFront();
	}
	
	/**
	 * Does nothing if show() has not yet added the animation view.
	 */
	public void stop() {
		if (animationView != null)
			animationView.stopAnimation();
	}

	/**
	 * Returns 0 for a PropType that configure() does not map.
	 */
	public int getSparkResId() {
		return sparkResId;
	}
	
	public PropType getAnimationType() {
		return animationType;
	}
}
