/*
 * Shows a short-lived message overlay inside a given parent view group. It inflates its layout
 * into itself, swallows touches so the views beneath can't be used, and either covers the parent
 * with a blurred snapshot or hides the image. It then fades in over 1000 ms, holds for displayTime
 * ms, and fades out over 700 ms. Finally it removes itself and calls the dismiss callback;
 * showWithDelay only sets the hold time before delegating to show.
 */
package com.pelrorel.social_core_lib.customviews;


import com.pelrorel.resources.R;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.pelrorel.social_core_lib.utils.ImageUtils;
public class PopUpView extends RelativeLayout {
	
	/**
	 * Called once the overlay has been removed from its parent at the end of the fade-out.
	 */
	public static interface DismissCallback {
		public abstract void onDismiss();
	}
	
	ViewGroup parent;
	private DismissCallback callback;
	ImageView blurredView;
	/**
	 * Hold time in milliseconds between the end of the fade-in and the start of the fade-out.
	 */
	private int displayTime = 1000;
	
	public PopUpView(Context context) {
		super(context);
	}
	
	public void showWithDelay(ViewGroup parent, String message,
			boolean shouldBlur, DismissCallback callback, int delay)
	{
		// The fade-out reads this field only when the fade-in ends, so it must be set before show
		// starts the animation.
		displayTime = delay;
		show(parent, message, shouldBlur, callback);
	}
	
	public void show(final ViewGroup parent, String message,
			boolean shouldBlur, DismissCallback callback)
	{
		// save for dismissal
		this.parent = parent;
		this.callback = callback;
		
		// Init pop up layout as view
		((Activity) getContext()).getLayoutInflater().inflate(R.layout.pop_up_message_layout, this);
		
		// Block touch events on other UI elements.
		setOnTouchListener(new OnTouchListener() 
			{	
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning true consumes every touch on the overlay, including those over the
					// message itself.
					return true;
				}
			});
		
		// Add blurred background through a ImageView
		parent.addView(this);
		blurredView = (ImageView) findViewById(R.id.popup_blurred);
		TextView messageView = (TextView) findViewById(R.id.popUp_text);
		// This generates the blurred background
		if (shouldBlur) {
			Bitmap img = ImageUtils.captureView(parent);
			Bitmap blurredImg = ImageUtils.blurBitmap(getContext(), img, 3);
			// The snapshot is recycled once the blurred copy exists, so only the blurred bitmap
			// stays in memory.
			img.recycle();
			blurredView.setImageBitmap(blurredImg);
		} else {
			blurredView.setVisibility(View.GONE);
		}
		// Set text message
		messageView.setText(message);
		
		// Fade in the pop up over a second
		AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
		fadeInAnimation.setDuration(1000);
		fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				{
					// fade out
					AlphaAnimation fadeOutAnimation = new AlphaAnimation(1, 0);
					fadeOutAnimation.setDuration(700);
					// keep the message visible
					fadeOutAnimation.setStartOffset(displayTime);
					fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationEnd(Animation arg0) {
							// remove pop up view
							parent.removeView(PopUpView.this);
							if (callback != null)
								callback.onDismiss();
							// delete blurred bitmap
							ImageUtils.releaseImage(blurredView, getContext());
							ImageUtils.clearImage(blurredView, getContext());
						}
						public void onAnimationRepeat(Animation arg0) {}
						public void onAnimationStart(Animation arg0) {}
					});
					// start fading out
					startAnimation(fadeOutAnimation);
				}
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
		});
		// Start fading in
		startAnimation(fadeInAnimation);
	}
}
