/*
 * Runs the entry screen offering login, sign-up and a tour. When the config model is missing, it
 * finishes and restarts through the splash page before any view exists. Otherwise it wires the
 * buttons, reacts to intent extras (exit popup, blocked email, blocked user, straight to tour) and
 * starts a slideshow. The slideshow loads four screen-width images and uses a Timer that advances
 * an index every four seconds and posts the image change to the UI thread. The tour runs in
 * WhiplrPlusYouActivity under request code 1; when it answers with a sign-up request,
 * onActivityResult opens sign-up after 800 ms. onDestroy cancels the timer.
 */
package com.pelrorel.social_core_lib.activities;


import com.pelrorel.resources.R;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.ScaledBitmap;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Assigned in onCreate only after the config check passes and the layout is set, so it stays
	 * unset when the screen restarts through the splash page.
	 */
	public static WelcomeActivity instance = null;
	TextView loginButton;
	LinearLayout signupWrapper;
	TextView optionalText;
	TextView takeTheTourButton;
	TextView backText;
	ImageView backArrow;
	ImageSwitcher welcomeSwitcher;
	ImageView logo;
	/**
	 * Index of the slide on screen; the timer thread advances it and the posted runnable reads it
	 * on the UI thread.
	 */
	int currentImage = 0;
	/**
	 * Starts with four empty slots that startSlideshow replaces; if decoding throws IOException,
	 * the empty slots stay and the switcher is given null drawables.
	 */
	Drawable[] slideImages = new Drawable[4];
	private final int defaultTourType = 1;
	private boolean exitPopupEnabled = false;
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the config is missing, the splash page is opened and the setup below is skipped.
		if(ConfigManager.getInstance().getConfig().getModel() == null) {
			// The return skips every view lookup below, since no layout has been set at this
			// point.
			finish();
			startActivity(new Intent(this, SplashPageActivity.class));
			return;
		}

		setContentView(R.layout.activity_welcome);

		instance = this;

		loginButton = (TextView) findViewById(R.id.login);
		signupWrapper = (LinearLayout) findViewById(R.id.signupWrapper);
		optionalText = (TextView) findViewById(R.id.optionalText);
		takeTheTourButton = (TextView) findViewById(R.id.takeTheTour);
		backText = (TextView) findViewById(R.id.backText);
		backArrow = (ImageView) findViewById(R.id.backArrow);
		welcomeSwitcher = (ImageSwitcher) findViewById(R.id.welcome_switcher);
		logo = (ImageView) findViewById(R.id.logo);

		loginButton.setOnClickListener(this);
		signupWrapper.setOnClickListener(this);
		takeTheTourButton.setOnClickListener(this);
		backText.setOnClickListener(this);
		backArrow.setOnClickListener(this);

		alignOverlayButtons();
		enableTouchFeedback();

		if(getIntent().getExtras() != null) {

			// In exit-popup mode the back controls are hidden and onBackPressed shows the exit
			// popup instead of closing.
			if(getIntent().getExtras().containsKey("showExitPopup")){
				exitPopupEnabled = true;
				backText.setVisibility(View.GONE);
				backArrow.setVisibility(View.GONE);
			}

			// These cases are exclusive and checked in order: a blocked email wins over a blocked
			// user, which wins over straight-to-tour.
			if(getIntent().getExtras().containsKey("emailBlocked")) {
				showBlockedEmailScreen(true);
			} else if(getIntent().getExtras().containsKey("blockedUser")) {
				showUserBlockedPopup();
			} else if(savedInstanceState == null && getIntent().getExtras().containsKey("straightToTour")) {
				Intent intent = new Intent(this, WhiplrPlusYouActivity.class);
				// tourType 3 makes WhiplrPlusYouActivity show TourFragment; request code 1 is the
				// one onActivityResult checks for.
				intent.putExtra("tourType", 3);
				startActivityForResult(intent, 1);
			}
		}

		welcomeSwitcher.setVisibility(View.VISIBLE);
		((RelativeLayout) findViewById(R.id.logo_layout)).getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;

		startSlideshow();

		// The GUYZ flavor gets a fixed logo size of 150 by 225 dp, converted to pixels for this
		// screen.
		if(ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.GUYZ) {
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) logo.getLayoutParams();
			param.width = AppUtils.dpToPx(150, this);
			param.height = AppUtils.dpToPx(225, this);
		}

		signupWrapper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Removing the listener on the first callback makes the margins apply once instead
				// of on every layout pass.
				AppUtils.removeGlobalLayoutListener(signupWrapper, this);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) signupWrapper
						.getLayoutParams();

				// let the signup button overlap the bottom edge by half its height and move login down to match
				params.bottomMargin = -(AppUtils.getViewHeight(signupWrapper) / 2);

				RelativeLayout.LayoutParams loginParams = (RelativeLayout.LayoutParams) loginButton
						.getLayoutParams();
				// Subtracting the negative margin moves login down by the same amount. Example: a
				// signup height of 100 px gives bottomMargin -50; a login topMargin of 20 becomes
				// 20 - (-50) = 70.
				loginParams.topMargin = ((RelativeLayout.LayoutParams) loginButton.getLayoutParams()).topMargin
						- params.bottomMargin;

				AppUtils.removeGlobalLayoutListener(signupWrapper, this);
			}
		});

		initOverlayViews();
		if (AppUtils.isAnonymousUser()) {
			AppUtils.trackScreen(this, "Welcome page anonymous");
		} else {
			AppUtils.trackScreen(this, "Welcome page");
		}

		SpannableString content = new SpannableString(AppUtils.translate(this,"take_tour_big"));
		content.setSpan(new UnderlineSpan(), 0, content.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		takeTheTourButton.setText(content);
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();
		// The back controls close the screen directly, without setting a result.
		if (id == R.id.backText || id == R.id.backArrow) {
			finish();
		} else if (id == R.id.login) {
			if (AppUtils.isAnonymousUser()) {
				AppUtils.trackEvent(this, "anonymous welcome page login button", "anonymous signup", null);
			} else {
				AppUtils.trackEvent(this, "welcome page login button", "regular signup", null);
			}
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else if (id == R.id.signupWrapper) {
			if (AppUtils.isAnonymousUser()) {
				AppUtils.trackEvent(this, "anonymous welcome page signup button", "anonymous signup", null);
			} else {
				AppUtils.trackEvent(this, "welcome page signup button", "regular signup", null);
			}
			Intent intent = new Intent(this, SignUpActivity.class);
			startActivity(intent);
		} else if (id == R.id.takeTheTour) {
			if (AppUtils.isAnonymousUser()) {
				AppUtils.trackEvent(this, "anonymous welcome page take the tour button", "anonymous signup", null);
			} else {
				AppUtils.trackEvent(this, "welcome page take the tour button", "regular signup", null);
			}
			Intent intent = new Intent(this, WhiplrPlusYouActivity.class);
			intent.putExtra("tourType", 3);
			// WhiplrPlusYouActivity passes this flag to its fragment as the "showCloseButton"
			// argument.
			intent.putExtra("showCloseButton", true);
			startActivityForResult(intent, 1);
		}
	}

	private void alignOverlayButtons() { }

	private void enableTouchFeedback() {

		AppUtils.enableTouchFade(signupWrapper);
		AppUtils.enableTouchFade(loginButton);
		AppUtils.enableTouchFade(takeTheTourButton);
	}

	public void startSlideshow() {

		try {
			// Each image is scaled against the screen width in pixels, taken as the x of
			// getScreenSize.
			Bitmap b1 = new ScaledBitmap(getResources(), R.drawable.welcome_1, AppUtils.getScreenSize(this).x).getBitmap();
			Bitmap b2 = new ScaledBitmap(getResources(), R.drawable.welcome_2, AppUtils.getScreenSize(this).x).getBitmap();
			Bitmap b3 = new ScaledBitmap(getResources(), R.drawable.welcome_3, AppUtils.getScreenSize(this).x).getBitmap();
			Bitmap b4 = new ScaledBitmap(getResources(), R.drawable.welcome_4, AppUtils.getScreenSize(this).x).getBitmap();

			slideImages = new Drawable[]{
					new BitmapDrawable(getResources(), b1),
					new BitmapDrawable(getResources(), b2),
					new BitmapDrawable(getResources(), b3),
					new BitmapDrawable(getResources(), b4)
			};
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The switcher calls the factory for the views it swaps between while animating.
		welcomeSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				return new ImageView(getApplicationContext());
			}
		});

		Animation inAnim = AnimationUtils.loadAnimation(this, R.anim.slow_anim_in);
		Animation outAnim = AnimationUtils.loadAnimation(this, R.anim.slow_anim_out);
		welcomeSwitcher.setInAnimation(inAnim);
		welcomeSwitcher.setOutAnimation(outAnim);
		welcomeSwitcher.setImageDrawable(slideImages[currentImage]);

		timer = new Timer();
		// The first change comes 4000 ms after start and then one every 4000 ms; after the last
		// index the counter wraps to 0. TimerTask runs on a background thread, so the drawable
		// change is posted to the switcher, and it reads currentImage only when the post runs.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				currentImage++;
				if (currentImage == slideImages.length) {
					currentImage = 0;
				}
				welcomeSwitcher.post(new Runnable() {
					public void run() {
						welcomeSwitcher.setImageDrawable(slideImages[currentImage]);
					}
				});
			}
		}, 4000, 4000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// All three must hold: request code 1, RESULT_OK and a "signupWrapper" extra, which
		// WhiplrPlusYouActivity.finishWithSignUpRequest sets.
		if(requestCode == 1 && resultCode == RESULT_OK && data.getStringExtra("signupWrapper") != null) {
			// The Handler is created on the main thread here, so the sign-up screen starts on that
			// thread after the 800 ms delay.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(WelcomeActivity.this, SignUpActivity.class);
					startActivity(intent);
				}
			}, 800);
		}
	}

	@Override
	public void onBackPressed() {
		if(exitPopupEnabled){
			showExitPopup();
		}else{
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// timer is null when onCreate returned early for a missing config; cancelling stops
		// further slide ticks after the screen is gone.
		if (timer != null) {
			timer.cancel();
		}
	}
}
