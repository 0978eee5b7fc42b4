/*
 * Runs the final sign-up step: the user drags a ZipSeekBar to the end, or taps the start label, to
 * submit the completed profile, and success finishes sign-up and opens MainActivity. Slider
 * progress also shrinks the zip image and shades the start label. sliderEnded blocks a second
 * submission from the moment one is triggered and is cleared only when the request fails. On
 * success, the temporary image files are deleted, analytics are reported, defaults are applied to
 * the shared user and the login is saved before the main screen starts.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.activities.SignUpActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.api.ApiClient.ErrorCallback;
import com.pelrorel.social_core_lib.api.ApiClient.ProfileCallback;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.ZipSeekBar;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.enumerators.BodyHair;
import com.pelrorel.social_core_lib.enumerators.BodyType;
import com.pelrorel.social_core_lib.enumerators.Etnicity;
import com.pelrorel.social_core_lib.enumerators.Experience;
import com.pelrorel.social_core_lib.enumerators.GeneralEnumerator;
import com.pelrorel.social_core_lib.enumerators.Hair;
import com.pelrorel.social_core_lib.enumerators.Partner;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppTypes.Orientation;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.LorrinoAnalytics;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class SignUpSwipeFragment extends Fragment {

	SignUpActivity activity;
	RelativeLayout.LayoutParams zipImageParams;
	ImageView zipImage;
	ZipSeekBar zipSeekBar;
	MySelf user;

	int zipImageHeight = 0;
	TextView letsDoThisText, swipeRightText;
	View rootView;
	private String fullImagePath;
	private String cropImagePath;
	private TextView startText;
	private RelativeLayout backButton;
	private TextView headerNext;
	/**
	 * Both the slider listener and the start label check this flag before submitting; both error
	 * callbacks reset it to false.
	 */
	private boolean sliderEnded = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (ConfigManager.getInstance().getConfig().getModel() == null) {
			return new View(getActivity());
		}
		if (activity == null) {
			activity = (SignUpActivity) getActivity();
		}
		// Temporary image files in the app's external files directory; they are deleted only after
		// a successful submission.
		fullImagePath = activity.getExternalFilesDir(null).getAbsolutePath() + "//fullImage.bmp";
		cropImagePath = activity.getExternalFilesDir(null).getAbsolutePath() + "//cropImage.bmp";
		// The header next button is hidden because this step submits through the slider or the
		// start label instead.
		headerNext = (TextView) activity.findViewById(R.id.headerNext);
		headerNext.clearAnimation();
		headerNext.setVisibility(View.GONE);

		rootView = inflater.inflate(R.layout.fragment_signup4, null);

		user = GlobalData.getInstance().getMySelf();
		bindViews(rootView);
		setupListeners(rootView);
		setTexts();
		zipSeekBar.startPulse();

		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				activity.onBackPressed();
			}
		});

		if (LorrinoAnalytics.getInstance().isAnonymousModeAllowed()) {
			AppUtils.trackScreen(activity, "Signup swipe Anonymous");
		} else {
			AppUtils.trackScreen(activity, "Signup swipe");
		}
		return rootView;
	}

	private void bindViews(View v) {
		zipSeekBar = (ZipSeekBar) v.findViewById(R.id.zipSeekBar);
		zipImage = (ImageView) v.findViewById(R.id.zipImage);
		zipImageParams = (RelativeLayout.LayoutParams) zipImage.getLayoutParams();
		startText = (TextView) v.findViewById(R.id.start);
		letsDoThisText = (TextView) v.findViewById(R.id.letsDoThis);
		swipeRightText = (TextView) v.findViewById(R.id.swipeRight);
		backButton = (RelativeLayout) activity.findViewById(R.id.backClickWrap);
	}

	private void setTexts() {
		letsDoThisText.setText(AppUtils.translate(activity, "lets_do_this"));
		startText.setText(AppUtils.translate(activity, "start_big1"));
		swipeRightText.setText(AppUtils.translate(activity, "swipe_right"));
	}

	private void setupListeners(View v) {

		zipSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				try {
					// The height is recomputed on every progress change, including setProgress(0)
					// after a failure, which restores the image to full height.
					zipImageParams.height = computeImageHeight(zipSeekBar.getProgress());
					zipImage.setLayoutParams(zipImageParams);
					// Reaching the maximum submits once; further changes at the maximum return
					// early, before the label colour is updated.
					if (zipSeekBar.getProgress() == zipSeekBar.getMax()) {
						if (sliderEnded) {
							return;
						}
						sliderEnded = true;
						AppUtils.playSound(activity, R.raw.slider_ends, 0);
						
						submitSignUp();
					}
					// Grey level of the start label follows the slider progress
					int greyLevel = (255 * (progress + 0)) / -100;
					greyLevel += 255;
					if (!ConfigManager.getInstance().getConfig().getAppId().equals(Orientation.WHIPLR.getCode())) {
						greyLevel = 255 - greyLevel;
					}
					if (!ConfigManager.getInstance().getConfig().getAppId().equals(Orientation.LESBEE.getCode())) {
						int color = Color.rgb(greyLevel, greyLevel, greyLevel);
						startText.setTextColor(color);
					} else {
						startText.setTextColor(getResources().getColor(R.color.white));
					}

				} catch (Exception e) {

				}
			}
		});

		AppUtils.enableTouchFade(startText);
		startText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (sliderEnded) {
					return;
				}
				sliderEnded = true;
				AppUtils.playSound(activity, R.raw.slider_ends, 0);
				submitSignUp();

			}
		});

	}

	// Shrinks the zip image linearly from its full height to a tenth of it as progress grows
	private int computeImageHeight(int progress) {
		// The image height is read on the first call and cached. With zipImageHeight 400 and max
		// 100, minHeight is 40 and progress 50 gives 50*(40-400)/100+400 = 220.
		if (zipImageHeight == 0) {
			zipImage.measure(0, 0);
			zipImageHeight = zipImage.getHeight();
		}
		int max = zipSeekBar.getMax();
		int min = 0;
		// Integer division happens before the float conversion, so a height of 405 still gives 40.
		float minHeight = zipImageHeight / 10;
		float maxHeight = zipImageHeight;
		float result = (progress - min) * (minHeight - maxHeight) / (max - min) + maxHeight;
		return (int) result;
	}

	/**
	 * Sends the full user through editProfile with true. Both error callbacks reset the slider to
	 * 0, show the network error popup and clear sliderEnded so the user can try again.
	 */
	private void submitSignUp() {
		sliderEnded = true;
		ApiClient.buildUserIdentity().editProfile(activity, user, true, new ProfileCallback() {
			@Override
			public void onError(int error) {
				zipSeekBar.setProgress(0);
				activity.showNetworkErrorPopup();
				sliderEnded = false;
			}

			@Override
			public void onResult(MySelf instance) {

				new File(fullImagePath).delete();
				new File(cropImagePath).delete();
				// Gender is read only for the WHIPLR app id and is otherwise 0. shareUserInfo
				// receives codes 1 and 2 as 0 and 1, and any other code as -1; for example, 0
				// gives -1.
				int gender = 0;
				if (ConfigManager.getInstance().getConfig().getAppId().equals(Orientation.WHIPLR.getCode())) {
					gender = user.getGender().getCode();
				}

				LorrinoAnalytics.getInstance().trackSignup();
				LorrinoAnalytics.getInstance().trackSetGender(gender);
				LorrinoAnalytics.getInstance().shareUserInfo(AppUtils.getYearsSince(user.getBirthdate().getTime()), (gender == 1 || gender == 2) ? (gender - 1) : -1, GlobalData.getGlobal().getLocation());
				applyDefaultProfile();
				ApiClient.buildUserIdentity().loadSurveys(activity);
				ApiClient.buildUserIdentity().loadGifts(activity, null);
				openMainActivity();

			}

		}, new ErrorCallback() {

			@Override
			public void onError(int error) {
				zipSeekBar.setProgress(0);
				activity.showNetworkErrorPopup();
				sliderEnded = false;

			}
		});

	}

	/**
	 * Runs only after the server accepted the profile. It changes the shared user locally, saves
	 * email and password as the login, resets body type, partner and experience to code 0, and
	 * empties the gender, role and here-for lists. For flavors other than WHIPLR it also sets the
	 * subscription end ten years ahead and resets hair, body hair and ethnicity.
	 */
	private void applyDefaultProfile() {
		user.setOnline(true);
		AppPreferences.getInstance().saveLogin(activity, true, user.getEmail(), user.getPassword());
		user.setVideoAvailable(true);
		user.setShowLastOnline(true);

		user.setBodyType(new BodyType(0));
		user.setPartner(new Partner(0));
		user.setExperience(new Experience(0));
		user.setImIntoGender(new ArrayList<GeneralEnumerator>());
		user.setRoles(new ArrayList<GeneralEnumerator>());
		user.setHereFor(new ArrayList<GeneralEnumerator>());
		if (ConfigManager.getInstance().getAppFlavor() != Orientation.WHIPLR) {
			Calendar c=Calendar.getInstance();
			c.add(Calendar.YEAR, 10);
			user.getSubscription().setEndDate(c);
			user.setHair(new Hair(0));
			user.setBodyHair(new BodyHair(0));
			user.setEtnicity(new Etnicity(0));
		}
	}

	private void openMainActivity() {
		// The cast requires the shared user to be a WPRFetisher.
		GlobalData.getInstance().addFetisher((WPRFetisher) user);
		Intent mainIntent = new Intent(activity, MainActivity.class);
		mainIntent.putExtra("tremble", true);
		MainPageFragment.startTab = 1;
		// Any running MainActivity is finished after the global busy flag is cleared, so the new
		// instance started below replaces it.
		if (MainActivity.instance != null) {
			GlobalData.getGlobal().setBusy(false);
			MainActivity.instance.finish();
		}
		startActivity(mainIntent);
		// The flag is cleared before finishing the sign-up activity.
		activity.stopServiceOnDestroy = false;
		activity.finish();
	}

}
