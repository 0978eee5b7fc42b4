/*
 * Pager adapter that builds one carousel fragment per active gift. As a page change listener, it
 * also fades and scales pages while they scroll. Live fragments are kept in a position-keyed map
 * that getItem fills and destroyItem empties, and the scroll callbacks look pages up there. Page
 * selections go to the optional listener.
 */
package com.pelrorel.social_core_lib.customviews;


import com.pelrorel.resources.R;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.pelrorel.social_core_lib.fragments.GiftCarouselItemFragment;
import com.pelrorel.social_core_lib.products.GiftsManager;
import com.nineoldandroids.view.ViewHelper;

import java.util.HashMap;

public class GiftsCarouselAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

	/**
	 * Holds only the fragments the pager currently keeps; for any other position the lookup
	 * returns null and the view lookups below throw.
	 */
	private HashMap<Integer, GiftCarouselItemFragment> fragmentsByPosition = new HashMap<Integer, GiftCarouselItemFragment>();

	float maxAlpha = 1.0f, minAlpha = 0.3f;
	ViewPager viewPager;
	/**
	 * Read once in the constructor, so gifts added or removed later do not change the page count.
	 */
	int giftCount = 0;
	boolean firstItem = true;
	Context context;
	int rootIndex = 0;
	private float itemScale;
	private OnPageIndexChosenListener pageListener;

	public GiftsCarouselAdapter(Context context, FragmentManager fm, ViewPager viewPager, int rootIndex, OnPageIndexChosenListener pageListener) {
		super(fm);
		giftCount = GiftsManager.getInstance().getActiveGifts().size();

		this.viewPager = viewPager;
		this.context = context;
		this.rootIndex = rootIndex;
		this.pageListener = pageListener;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);

		if (fragmentsByPosition != null) {
			fragmentsByPosition.remove(Integer.valueOf(position));
		}

	}

	@Override
	public Fragment getItem(int position) {
		try {
			// Only the first fragment ever created starts at full scale. Every later one starts at
			// 0.7, the size a page reaches when scrolled fully off centre.
			if (firstItem) {
				this.itemScale = 1.0f;
			} else {
				this.itemScale = 0.7f;
			}

			// Positions from the pager are below giftCount, so this normally leaves them
			// unchanged. With zero gifts it throws; the exception is caught and the position
			// passes on unchanged.
			position %= giftCount;
		} catch (Exception e) {
			e.printStackTrace();
		}

		GiftCarouselItemFragment frag = GiftCarouselItemFragment.newInstance(context, position, itemScale, !firstItem);
		fragmentsByPosition.put(position, frag);
		firstItem = false;
		return frag;
	}

	@Override
	public int getCount() {

		try {

			return giftCount;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return giftCount;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		if (positionOffset >= 0f && positionOffset <= 1f) {

			try {
				GiftsCarouselLinearLayout root = getCarouselLayout(position);
				if (root != null) {
					// As the offset goes from 0 to 1, the current page goes from alpha 1 and scale
					// 1 to alpha 0.3 and scale 0.7, and the next page does the reverse. At offset
					// 0.5, both pages are at alpha 0.65 and scale 0.85.
					float alphaValue = maxAlpha - positionOffset * (maxAlpha - minAlpha);
					ViewHelper.setAlpha(root, alphaValue);

					float max = 1.0f;
					float min = 0.7f;
					float scale = max - (max - min) * positionOffset;
					root.setScaleBoth(scale);
				}

				// next page
				if (position + 1 < giftCount) {
					root = getCarouselLayout(position + 1);
					if (root != null) {
						float alphaValue = minAlpha + (maxAlpha - minAlpha) * positionOffset;
						ViewHelper.setAlpha(root, alphaValue);

						float max = 1;
						float min = 0.7f;
						float scale = min + (max - min) * positionOffset;
						root.setScaleBoth(scale);
					}
				}

			} catch (Exception e) {
				// A missing fragment or view throws inside getCarouselLayout. The exception is
				// printed, and the rest of that scroll step is skipped.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		if (pageListener != null) {
			pageListener.onPageIndexChosen(position);
		}

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	private GiftsCarouselLinearLayout getCarouselLayout(int position) {
		// Needs a fragment stored for the position with its view already created; otherwise it
		// throws a NullPointerException.
		return (GiftsCarouselLinearLayout) fragmentsByPosition.get(Integer.valueOf(position)).getView().findViewById(R.id.root);
	}

	public static interface OnPageIndexChosenListener {
		public void onPageIndexChosen(int newIndex);
	}

	public GiftsCarouselLinearLayout getCurrentCarouselLayout() {
		return (GiftsCarouselLinearLayout) fragmentsByPosition.get(Integer.valueOf(viewPager.getCurrentItem())).getView()
				.findViewById(R.id.root);
	}

}
