/*
 * Shows the active gifts in the same staggered grid as the gift picker, so the user can choose one
 * to give to the user passed in the "fetisher" argument. onCreateView puts that user's name into
 * the heading and defers layoutGifts until the container has a measured width. About 100 ms later
 * it starts a counter that runs the shown points up to the user's credit. Tapping a tile opens
 * GiftsCarouselActivity at that gift's index with request code 13, and an OK result from it is
 * passed to the host activity, which then goes back. The buy-more button shows either the Dekadom
 * popup or GiftsMainActivity.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.GiftsCarouselActivity;
import com.pelrorel.social_core_lib.activities.GiftsMainActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.products.Gift;
import com.pelrorel.social_core_lib.products.GiftsManager;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ScaledBitmap;

import java.io.IOException;

public class GiftsGiveFragment extends PopupFragment {
	private RelativeLayout rootView;
	private BaseActivity hostActivity;
	private RelativeLayout backWrap;
	private TextView chooseGiftText;
	private ScrollView contentScroll;
	private TextView buyMoreButton;
	private TextView pointsText;
	/**
	 * User receiving the gift, read from the arguments and passed to the carousel with every tile
	 * click.
	 */
	private WPRFetisher fetisher;

	private final int fullWidthPx = 1200;
	private final int maxGiftHeight = 180;
	String iconsPath;
	private RelativeLayout contentContainer;
	private final int columnsPerRow = 2;
	private final int rowsPerGroup = 3;
	private int giftSize = 0;
	private int giftHeight = 0;
	private int horizontalGap = 0;
	private double giftAspectRatio = 0.0;
	private double giftAspectRatio2 = 0.0;
	/**
	 * Value the points counter currently shows; it is kept between animatePoints calls, so a later
	 * call counts on from where the last one stopped.
	 */
	private int displayedPoints = 0;
	/**
	 * Posts counter ticks on the main thread, where pointsText may be changed.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	int pointsStep = 0;

	@Override
	public void showPopup() {

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_gifts_give, null);
		hostActivity = (BaseActivity) getActivity();
		findViews();
		setupBackButton();
		setupButtonStyles();

		iconsPath = AppUtils.prefixWithMediaUrl(ConfigManager.getInstance().getConfig().getEndpoint("GIFTSICONS"));

		if(getArguments() != null) {
			if (getArguments().containsKey("fetisher")) {
				fetisher = (WPRFetisher) getArguments().getParcelable("fetisher");
				// Replaces the "<$username$>" placeholder in the layout's heading text with the
				// receiver's name.
				chooseGiftText.setText(chooseGiftText.getText().toString().replace("<$username$>", fetisher.getUsername()));
			}
		}

		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				layoutGifts();

				AppUtils.removeGlobalLayoutListener(rootView, this);
			}
		});

		if(hostActivity instanceof MainActivity)
			( (MainActivity) hostActivity ).getResideMenu().addIgnoredView(rootView);

		pointsText.postDelayed(new Runnable() {
			@Override
			public void run() {
				animatePoints();
			}
		}, 100);

		buyMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored while an overlay is shown; users with FREE status get popup 121 instead
				// of the gift shop, which is opened with request code 9.
				if(!com.pelrorel.social_core_lib.customviews.BaseOverlayLayout.isVisible) {
					if(GlobalData.getInstance().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.FREE)
						hostActivity.showDekadomPopup(121);
					else {
						Intent intent = new Intent(getContext(), GiftsMainActivity.class);
						startActivityForResult(intent, 9);
					}
				}
			}
		});

		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		AdManager.getInstance().hideBanner();
		return rootView;
	}

	@Override
	public boolean canOpen(Class type) {
		// At most one SpecificUsersFragment is removed per call, and none once the overlay check
		// is already true.
		return com.pelrorel.social_core_lib.customviews.BaseOverlayLayout.isVisible ||
				removeChildFragmentByClass(SpecificUsersFragment.class, R.anim.slide_out_to_right);
	}

	@Override
	public void onResult(Intent intent) {

	}

	@Override
	public void dismissPopup() {

	}

	@Override
	public void notifyChildFragments() {

	}

	private void findViews() {
		backWrap = (RelativeLayout) rootView.findViewById(R.id.backClickWrap);
		contentContainer = (RelativeLayout) rootView.findViewById(R.id.contentContainer);
		chooseGiftText = (TextView) rootView.findViewById(R.id.choose_gift);
		contentScroll = (ScrollView) rootView.findViewById(R.id.contentScrollView);
		buyMoreButton = (TextView) rootView.findViewById(R.id.buyMore);
		pointsText = (TextView) rootView.findViewById(R.id.pointsNum);
	}

	private void setupButtonStyles() {
		AppUtils.enableTouchFade(backWrap);
		AppUtils.enableTouchFade(buyMoreButton);
	}

	// Rows alternate between three and two gifts; the two-gift rows are shifted by half a gift.
	private void layoutGifts() {
		computeGiftSizes();

		int column = 0;
		int row = 0;
		for(int i = 0; i < GiftsManager.getInstance().getActiveGifts().size(); i++) {
			final Gift gift = GiftsManager.getInstance().getActiveGifts().get(i);

			if(gift.isChatOpener()) {
				RelativeLayout v = (RelativeLayout) rootView.findViewById(R.id.specialGiftElement);
				bindGiftView(v, gift, i);
			} else {
				// Unlike the picker, the centering of a lone last gift is checked only for grid
				// gifts, so a chat-opener gift in last place does not shift the final row.
				if(i == GiftsManager.getInstance().getActiveGifts().size() - 1 && column == 0 && row % 2 == 0) {
					column = 1;
				}

				int columnsOnThisRow = 2;
				int leftRowOffset;

				if(row % 2 == 0) {
					columnsOnThisRow = 3;
				}

				if(columnsOnThisRow == 2) {
					leftRowOffset = giftSize / 2 + horizontalGap;
				} else {
					leftRowOffset = horizontalGap / 2;
				}

				int leftMargin = leftRowOffset + column * (giftSize + horizontalGap);
				// Tiles are square at giftSize, and rows are spaced by 80% of giftHeight, so they
				// overlap.
				int topMargin = (int) (row * (giftHeight * 0.8));

				RelativeLayout v = (RelativeLayout) hostActivity.getLayoutInflater().inflate(R.layout.wish_list_element, null);
				bindGiftView(v, gift, i);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(giftSize, giftSize);
				params.leftMargin = leftMargin;
				params.topMargin  = topMargin;
				contentContainer.addView(v, params);

				column++;
				if(column == columnsOnThisRow) {
					row++;

					column = 0;
				}
			}
		}
	}

	private void bindGiftView(RelativeLayout v, final Gift gift, final int position) {
		ImageView giftImage = (ImageView) v.findViewById(R.id.giftImage);
		TextView numPoints = (TextView) v.findViewById(R.id.numPoints);

		numPoints.setText(((int) gift.getPrice()) + " " + AppUtils.translate(hostActivity, "gift_pts"));

		ImageLoader.getInstance().displayImage(iconsPath + "/gift_" + gift.getProductId() + "_bg_new.png", giftImage,
				new com.nostra13.universalimageloader.core.assist.ImageSize(giftSize, giftSize));

		AppUtils.enableTouchFade(v);

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), GiftsCarouselActivity.class);
				// position is the index in the full active gift list, chat opener included, so the
				// carousel can open at the same gift.
				intent.putExtra("position", position);
				intent.putExtra("fetisher", fetisher);
				intent.putExtra("fromGiftsGive", true);
				startActivityForResult(intent, 13);
			}
		});
	}

	private void computeGiftSizes() {
		try {
			Bitmap b = new ScaledBitmap(getResources(), R.drawable.gift_1, 100).getBitmap();
			giftAspectRatio = (double)b.getWidth() / b.getHeight();
			Bitmap b2 = new ScaledBitmap(getResources(), R.drawable.gift_1, 100).getBitmap();
			giftAspectRatio2 = (double)b2.getWidth() / b2.getHeight();
		} catch (IOException e) {
			e.printStackTrace();
		}
		giftSize = AppUtils.getViewWidth(contentContainer) / 3;
		giftSize -= (giftSize / 50);
		// Height comes from the gift_1 drawable's width-to-height ratio; if decoding fails on the
		// first run, the ratio is still 0.0.
		giftHeight = (int)((double)giftSize / giftAspectRatio);
		horizontalGap = (AppUtils.getViewWidth(contentContainer) - (giftSize * 3)) / 3;
	}

	// Counts the shown points towards the user's credit in about 20 steps.
	private void animatePoints() {
		// Integer step towards the credit: a credit of 1000 counted from 0 gives 50, so about 20
		// ticks of 30 ms. Gaps under 20 in either direction give 0, which becomes 1; when the
		// credit is below the shown value, this ends the count at once.
		pointsStep = (GlobalData.getGlobal().getMySelf().getCredit() - displayedPoints) / 20;
		if(pointsStep == 0) pointsStep = 1;

		handler.post(new Runnable() {
			@Override
			public void run() {
				pointsText.setText(displayedPoints + " " + AppUtils.translate(hostActivity, "points_k2"));
				// Credit is re-read on each tick, so changes during the animation are followed;
				// counting goes on only while the step still points towards the credit.
				if( ( pointsStep > 0 && displayedPoints < GlobalData.getGlobal().getMySelf().getCredit() ) || ( pointsStep < 0 && displayedPoints > GlobalData.getGlobal().getMySelf().getCredit() ) ) {
					displayedPoints += pointsStep;
					handler.postDelayed(this, 30);
				} else {
					// A step that overshoots, e.g. 1000 + 50 past a credit of 1010, is overwritten
					// with the exact credit in the same run, before it is drawn.
					pointsText.setText(GlobalData.getGlobal().getMySelf().getCredit() + " " + AppUtils.translate(hostActivity, "points_k2"));
				}
			}
		});
	}

	private void setupBackButton() {
		backWrap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hostActivity.onBackPressed();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the carousel's request 13 is handled; an OK result is forwarded with its data to
		// the host activity, which then goes back.
		if(requestCode == 13) {
			if(resultCode == Activity.RESULT_OK) {
				hostActivity.setResult(resultCode, data);
				hostActivity.onBackPressed();
			}
		}
	}
}
