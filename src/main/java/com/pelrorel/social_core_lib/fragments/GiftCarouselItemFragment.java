/*
 * Builds one page of the gift carousel. The page's position selects a gift from GiftsManager's
 * active gifts, and the gift's background image is loaded from the configured media endpoint.
 * newInstance stores the position, scale and blur flag in the arguments that onCreateView reads
 * back.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.GiftsCarouselLinearLayout;
import com.pelrorel.social_core_lib.products.Gift;
import com.pelrorel.social_core_lib.products.GiftsManager;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.nineoldandroids.view.ViewHelper;

public class GiftCarouselItemFragment extends PopupFragment
{
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.gift_carousel_element, null);
        // Arguments must come from newInstance; the keys, including the case of "IsBlured", must
        // match it.
        int index = getArguments().getInt("pos");

        GiftsCarouselLinearLayout rootLayout = (GiftsCarouselLinearLayout) rootView.findViewById(R.id.root);
        float scaleBoth = getArguments().getFloat("scale");

        rootLayout.setScaleBoth(scaleBoth);
        boolean isBlured = getArguments().getBoolean("IsBlured");
        // A blurred page is drawn at 30 % opacity.
        if(isBlured) ViewHelper.setAlpha(rootLayout, 0.3F);

        // pos must be a valid index into the active gifts list.
        Gift gift = GiftsManager.getInstance().getActiveGifts().get(index);
        ImageView background = (ImageView) rootView.findViewById(R.id.giftImage);

        ImageLoader imageLoader = ImageLoader.getInstance();
        // Example: product id 12 gives the GIFTSICONS endpoint with "/gift_12_bg_new.png"
        // appended, after AppUtils adds the media prefix.
        imageLoader.displayImage(AppUtils.prefixWithMediaUrl(ConfigManager.getInstance().getConfig().getEndpoint("GIFTSICONS")) + "/gift_" + gift.getProductId() + "_bg_new.png", background);
        return rootView;
    }

    public static GiftCarouselItemFragment newInstance(Context context, int pos, float scale, boolean isBlured)
    {
        Bundle b = new Bundle();
        b.putInt("pos", pos);
        b.putFloat("scale", scale);
        b.putBoolean("IsBlured", isBlured);
        return (GiftCarouselItemFragment) Fragment.instantiate(context, GiftCarouselItemFragment.class.getName(), b);
    }

    @Override public void showPopup() {}
    @Override public void dismissPopup() {}
    /**
     * The page never allows another popup to open over it.
     */
    @Override public boolean canOpen(Class classType) { return false; }
    @Override public void onResult(Intent intent) {}
}
