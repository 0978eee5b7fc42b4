/*
 * Lets the user pick up to three preferred gifts from a staggered grid and saves the pick to their
 * profile. onCreateView loads a working list of selected product ids, then waits for the first
 * global layout so layoutGifts can size tiles from the container's measured width. Each tile's
 * click handler, built in bindGiftView, edits that shared list and keeps the dimmed tiles, the
 * remaining-count subtitle and the Done button in step with it. Done writes the list to the
 * profile and sends it with editProfile, and closes the screen only after the server answers.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.products.Gift;
import com.pelrorel.social_core_lib.products.GiftsManager;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ScaledBitmap;
import com.nineoldandroids.view.ViewHelper;

import java.io.IOException;
import java.util.ArrayList;

public class GiftsChooseFragment extends PopupFragment {
	private RelativeLayout rootView;
	private BaseActivity hostActivity;
	private RelativeLayout backWrap;
	private TextView doneButton;
	String iconsPath;
	/**
	 * Product ids currently picked; it is shared by every tile's click handler, the dim and
	 * restore passes and the Done handler, and the click handler never lets it grow past
	 * maxSelectedGifts.
	 */
	ArrayList<Integer> selectedGiftIds;
	private TextView subTitle;

	private final int columnsPerRow = 2;
	private final int maxSelectedGifts = 3;
	private RelativeLayout contentContainer;
	/**
	 * Pixel metrics filled by computeGiftSizes before any tile is placed; they stay 0 until the
	 * first layout pass.
	 */
	private int giftSize = 0;
	private int giftHeight = 0;
	private int horizontalGap = 0;
	private double giftAspectRatio = 0.0;
	private double giftAspectRatio2 = 0.0;
	private int unusedCount = 0;
	private final int rowsPerGroup = 3;

	@Override
	public void showPopup() {

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_gifts_choose, null);
		hostActivity = (BaseActivity) getActivity();
		findViews();
		setupBackButton();
		setupButtonStyles();

		iconsPath = AppUtils.prefixWithMediaUrl(ConfigManager.getInstance().getConfig().getEndpoint("GIFTSICONS"));
		// Works on a clone of the profile's preferred list, so taps change only this fragment's
		// list until Done stores it; with no stored list the pick starts empty.
		if (GlobalData.getGlobal().getMySelf().getPreferredGifts() != null)
			selectedGiftIds = (ArrayList<Integer>)GlobalData.getGlobal().getMySelf().getPreferredGifts().clone();
		else
			selectedGiftIds = new ArrayList<>();

		// Tile sizes depend on contentContainer's measured width, which is known only after
		// layout; the listener runs layoutGifts once and then removes itself so tiles are not
		// added again on later layouts.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				layoutGifts();

				AppUtils.removeGlobalLayoutListener(rootView, this);
			}
		});

		if(hostActivity instanceof MainActivity)
			( (MainActivity) hostActivity ).getResideMenu().addIgnoredView(rootView);

		setupDoneButton();

		// Returning true consumes every touch on the background, so touches do not reach views
		// beneath this screen.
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
		// Because || stops at the first true operand, at most one child fragment is removed per
		// call, tried in the listed order; false comes back only when no overlay is visible and
		// none of the three children was removed.
		return com.pelrorel.social_core_lib.customviews.BaseOverlayLayout.isVisible ||
				removeChildFragmentByClass(GiftsFragment.class, R.anim.slide_out_to_bottom) ||
				removeChildFragmentByClass(SpecificUsersFragment.class, R.anim.slide_out_to_right) ||
				removeChildFragmentByClass(GiftCarouselFragment.class, R.anim.slide_out_to_bottom);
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

	private void setupDoneButton() {
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The profile object is updated before the request is sent, so it holds the new
				// list even if the request fails.
				GlobalData.getGlobal().getMySelf().setPreferredGifts(selectedGiftIds);

				// Success closes the screen through the host's back handling; a profile error and
				// a transport error both show the same network popup and leave the screen open.
				ApiClient.ProfileCallback profileCallback = new ApiClient.ProfileCallback() {
					@Override
					public void onResult(MySelf mySelf) {
						hostActivity.onBackPressed();
					}

					@Override
					public void onError(int error) {
						hostActivity.showNetworkErrorPopup();
					}
				};

				ApiClient.ErrorCallback errorCallback = new ApiClient.ErrorCallback() {
					@Override
					public void onError(int error) {
						hostActivity.showNetworkErrorPopup();
					}
				};

				ApiClient.buildUserIdentity().editProfile(hostActivity, GlobalData.getGlobal().getMySelf(), false, profileCallback, errorCallback);
			}
		});
	}

	private void findViews() {
		backWrap = (RelativeLayout) rootView.findViewById(R.id.backClickWrap);
		contentContainer = (RelativeLayout) rootView.findViewById(R.id.contentContainer);
		doneButton = (TextView) rootView.findViewById(R.id.done);
		subTitle = (TextView) rootView.findViewById(R.id.subTitle);
	}

	private void setupButtonStyles() {
		AppUtils.enableTouchFade(backWrap);
		AppUtils.enableTouchFade(doneButton);
	}

	// Rows alternate between three and two gifts; the two-gift rows are shifted by half a gift.
	private void layoutGifts() {
		computeGiftSizes();

		int column = 0;
		int row = 0;
		for(int i = 0; i < GiftsManager.getInstance().getActiveGifts().size(); i++) {
			final Gift gift = GiftsManager.getInstance().getActiveGifts().get(i);
			// If the last gift would sit alone at column 0 of a three-slot row, it moves to the
			// middle slot so it is centered.
			if(i == GiftsManager.getInstance().getActiveGifts().size() - 1 && column == 0 && row % 2 == 0) {
				column = 1;
			}

			// The chat-opener gift is bound to the fixed specialGiftElement view instead of the
			// grid and does not advance column or row.
			if(gift.isChatOpener()) {
				RelativeLayout v = (RelativeLayout) rootView.findViewById(R.id.specialGiftElement);
				bindGiftView(v, gift, i);
			} else {
				int columnsOnThisRow = 2;
				int leftRowOffset = 0;

				if(row % 2 == 0) {
					columnsOnThisRow = 3;
				}

				if(columnsOnThisRow == 2) {
					// Example with a 900 px container: giftSize 294 and horizontalGap 6, so
					// three-slot rows place tiles at 3, 303 and 603, while two-slot rows place
					// them at 153 and 453, between the tiles above.
					leftRowOffset = giftSize / 2 + horizontalGap;
				} else {
					leftRowOffset = horizontalGap / 2;
				}

				int leftMargin = leftRowOffset + column * (giftSize + horizontalGap);
				// Rows are stacked at 80% of giftHeight, so consecutive rows overlap; with
				// giftHeight 300, row 2 starts at 480.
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
		
		updateRemainingText();

		// When the stored list already holds three ids, every other tile starts dimmed.
		if(selectedGiftIds.size() == maxSelectedGifts)
			dimUnselectedGifts();
	}

	private void bindGiftView(RelativeLayout v, final Gift gift, final int position) {
		ImageView giftImage = (ImageView) v.findViewById(R.id.giftImage);
		TextView numPoints = (TextView) v.findViewById(R.id.numPoints);
		final RelativeLayout fadeWrapper = (RelativeLayout) v.findViewById(R.id.fadeWrapper);
		final ImageView selectedView = (ImageView) v.findViewById(R.id.giftSelected);

		numPoints.setText(((int) gift.getPrice()) + " " + AppUtils.translate(hostActivity, "gift_pts"));

		ImageLoader.getInstance().displayImage(iconsPath + "/gift_" + gift.getProductId() + "_bg_new.png", giftImage,
				new com.nostra13.universalimageloader.core.assist.ImageSize(giftSize, giftSize));

		AppUtils.enableTouchFade(v);

		if(selectedGiftIds.contains(gift.getProductId())) {
			ViewHelper.setAlpha(fadeWrapper, 0.7f);
			selectedView.setVisibility(View.VISIBLE);
		}

		// The tag holds the product id so dimGiftView and restoreGiftView can tell whether a tile
		// is selected.
		v.setTag(gift.getProductId());
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deselecting removes the id and clears the selected look; if the count drops from
				// three to two, the tiles dimmed at the limit are re-enabled.
				if(selectedGiftIds.contains(gift.getProductId())) {
					for(int i = 0; i < selectedGiftIds.size(); i++) {
						if(selectedGiftIds.get(i) == gift.getProductId()) {
							selectedGiftIds.remove(i);

							ViewHelper.setAlpha(fadeWrapper, 1.0f);
							selectedView.setVisibility(View.GONE);

							if(selectedGiftIds.size() == maxSelectedGifts - 1) {
								restoreAllGifts();
							}
							updateRemainingText();
							doneButton.setEnabled(true);
							ViewHelper.setAlpha(doneButton, 1.0f);
							hostActivity.setResult(Activity.RESULT_OK);
							break;
						}
					}
				} else {
					// Selecting is ignored once three ids are held; reaching three dims every
					// unselected tile.
					if(selectedGiftIds.size() < maxSelectedGifts) {
						selectedGiftIds.add(gift.getProductId());

						ViewHelper.setAlpha(fadeWrapper, 0.6f);
						selectedView.setVisibility(View.VISIBLE);

						if(selectedGiftIds.size() == maxSelectedGifts) {
							dimUnselectedGifts();
						}
						updateRemainingText();

						doneButton.setEnabled(true);
						ViewHelper.setAlpha(doneButton, 1.0f);
						hostActivity.setResult(Activity.RESULT_OK);
					}
				}
			}
		});
	}

	private void updateRemainingText() {
		// Example: with one gift picked the subtitle shows 2 followed by the translated
		// "pref_gifts_left" text.
		subTitle.setText((maxSelectedGifts - selectedGiftIds.size()) + " " + AppUtils.translate(hostActivity, "pref_gifts_left"));
	}

	private void dimUnselectedGifts() {
		View specialGiftElement = rootView.findViewById(R.id.specialGiftElement);
		dimGiftView(specialGiftElement);
		for(int i = 0; i < contentContainer.getChildCount(); i++) {
			View v = contentContainer.getChildAt(i);
			dimGiftView(v);
		}
	}

	private void dimGiftView(View v) {
		int giftModelNumber = (int) v.getTag();

		if(!selectedGiftIds.contains(giftModelNumber)) {
			ViewHelper.setAlpha(v, 0.3f);
			// Unselected tiles fade to 0.3 and lose their touch listener; restoreGiftView sets
			// alpha back to 1 and re-applies enableTouchFade once the count falls below three.
			v.setOnTouchListener(null);
		}
	}

	private void restoreAllGifts() {
		View specialGiftElement = rootView.findViewById(R.id.specialGiftElement);
		restoreGiftView(specialGiftElement);
		for(int i = 0; i < contentContainer.getChildCount(); i++) {
			View v = contentContainer.getChildAt(i);
			restoreGiftView(v);
		}
	}

	private void restoreGiftView(View v) {
		int giftModelNumber = (int) v.getTag();

		if(!selectedGiftIds.contains(giftModelNumber)) {
			ViewHelper.setAlpha(v, 1f);
			AppUtils.enableTouchFade(v);
		}
	}

	private void computeGiftSizes() {
		try {
			// The aspect ratio comes from decoding the gift_1 drawable; if decoding throws, the
			// ratio keeps its previous value, 0.0 on the first run.
			Bitmap b = new ScaledBitmap(getResources(), R.drawable.gift_1, 100).getBitmap();
			giftAspectRatio = (double)b.getWidth() / b.getHeight();
			Bitmap b2 = new ScaledBitmap(getResources(), R.drawable.gift_1, 100).getBitmap();
			giftAspectRatio2 = (double)b2.getWidth() / b2.getHeight();
		} catch (IOException e) {
			e.printStackTrace();
		}
		giftSize = AppUtils.getViewWidth(contentContainer) / 3;
		// Shrinks a third of the width by about 2% to leave room for gaps: 900 px gives 300, then
		// 300 - 6 = 294.
		giftSize -= (giftSize / 50);
		giftHeight = (int)((double)giftSize / giftAspectRatio);
		// The width left after three tiles is split into three equal gaps, e.g. (900 - 882) / 3 =
		// 6.
		horizontalGap = (AppUtils.getViewWidth(contentContainer) - (giftSize * 3)) / 3;
	}

	private void setupBackButton() {
		backWrap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hostActivity.onBackPressed();
			}
		});
	}
}
