/*
 * Shows a popup offering removal of ads and lets the user buy it. onCreateView inflates the
 * layout, binds the views and fills them with localized texts. For users flagged by isNoBannerUser
 * it shows a price on the footer, either from a store inventory query in loadPrices or from the
 * configured monthly price. Other users get the footer hidden and a no-ads notice shown instead.
 * Tapping the footer buys the first offered product, and tapping the menu area opens the side
 * menu.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.SkuDetails;
import com.pelrorel.social_core_lib.ResideMenu.ResideMenu;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.ProductOffer;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.PurchaseHelper;

import java.util.ArrayList;

public class AdFreeFragment extends PopupFragment implements View.OnClickListener {
    private ResideMenu resideMenu;
    private View rootView;
    private BaseActivity activity;
    private View menuClickWrap;
    private View footer;
    private TextView headerText;
    private TextView betaHeadText;
    private TextView betaText;
    private TextView footerBottomText;
    private TextView footerTopText;
    /**
     * Taken from GlobalData in loadPrices; null or not set up means the store is never queried.
     */
    IabHelper billingHelper;
    private TextView redeemText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ad_free, null);
        activity = (BaseActivity) getActivity();
        AdManager.getInstance().refresh();
        if (activity instanceof MainActivity) {
            // Hosts other than MainActivity leave resideMenu null, which showPopup and onClick
            // check before use.
            resideMenu = ((MainActivity) activity).getResideMenu();
        }
        // Without a config model the bare layout is returned, so no view fields are bound and no
        // texts, fonts or click handlers are applied.
        if(ConfigManager.getInstance().getConfig().getModel()==null){
            return rootView;
        }

        bindViews();
        setTexts();
        applyFonts();
        bindMenuClick();
        hideMenuLogo(rootView);
        AppUtils.applyFont(redeemText);
        // Only this branch ever sets a price or makes the footer clickable.
        if (GlobalData.getGlobal().getMySelf().isNoBannerUser()) {

            if (GlobalData.getGlobal().getProfile() != null && GlobalData.getGlobal().getProfile().getItems() != null) {
                loadPrices();
            }else {
                // The success handler is empty, so after the config fetch the footer keeps the
                // plain label from setTexts and gets no price.
                ApiClient.buildUserIdentity()
                        .fetchAppConfig(activity, new ApiClient.ActionListener2() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(int errorCode) {
                                // Both failure callbacks behave the same: they log in debug mode
                                // and then show the host's network error popup.
                                if (AppPreferences.getInstance().isDebug(activity)) {
                                    Log.d(getClass().getName(), "Failed to get billing matrix, errorCode = " + errorCode);
                                }
                                activity.showNetworkErrorPopup();
                            }
                        }, new ApiClient.ConfigErrorCallback() {
                            @Override
                            public void onError(int errorCode) {
                                if (AppPreferences.getInstance().isDebug(activity)) {
                                    Log.d(getClass().getName(), "Failed to get billing matrix, errorCode = " + errorCode);
                                }
                                activity.showNetworkErrorPopup();
                            }
                        });
            }
        }else{
            footer.setVisibility(View.GONE);
            rootView.findViewById(R.id.no_adds_text).setVisibility(View.VISIBLE);
        }
        return rootView;
    }
    private void loadPrices(){
        billingHelper= GlobalData.getGlobal().getIabHelper();
        // Without a ready helper the first item's configured price is shown. For example,
        // pricePerMonth 4.99 gives "<label> 4.99$". The footer gets no click listener on this
        // path.
        if(billingHelper ==null || !billingHelper.isSetupDone()){
            footerBottomText.setText( AppUtils.getText(activity, "ad_rem_btn_txt") + " " + String.valueOf(GlobalData.getGlobal().getProfile().getItems().get(0).getPricePerMonth()) + "$" );

            return;
        }
        IabHelper.QueryInventoryFinishedListener queryHandler;
        ArrayList<String> skuList = new ArrayList<String>();

        // SKUs are queried in the same order as the profile items.
        for (ProductOffer item : GlobalData.getGlobal().getProfile().getItems()) {
            skuList.add(item.getProductId());
        }

        queryHandler = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(com.android.vending.billing.util.IabResult iabResult, com.android.vending.billing.util.Inventory inv) {
                // A failed query delivers no inventory; fall back to the configured price
                if (inv == null) {
                    footerBottomText.setText( AppUtils.getText(activity, "ad_rem_btn_txt") + " " + String.valueOf(GlobalData.getGlobal().getProfile().getItems().get(0).getPricePerMonth()) + "$" );
                    return;
                }
                // Each item's promo text and title are copied from its store details, but the
                // footer text always describes item 0. It is rewritten on every pass, so the last
                // item decides the format. For example, if item 0 is found but item 1 is not, the
                // footer ends up showing the configured pricePerMonth with "$".
                for (ProductOffer item : GlobalData.getGlobal().getProfile().getItems()) {
                    SkuDetails skuDetails = inv.getSkuDetails(item.getProductId());
                    if (skuDetails != null) {
                        item.setPromoText(skuDetails.getPrice().trim());
                        item.setTitle(skuDetails.getDescription().trim());
                        footerBottomText.setText( AppUtils.getText(activity, "ad_rem_btn_txt") + " " + GlobalData.getGlobal().getProfile().getItems().get(0).getPromoText());
                    }else{
                        footerBottomText.setText( AppUtils.getText(activity, "ad_rem_btn_txt") + " " + String.valueOf(GlobalData.getGlobal().getProfile().getItems().get(0).getPricePerMonth()) + "$" );
                    }

                    // An existing purchase is only logged, and only in debug mode.
                    if (inv.hasPurchase(item.getProductId())) {
                        if (AppPreferences.getInstance().isDebug(activity))
                            Log.i(this.getClass().getName(), "User has purchace: " + item.getProductId());
                    }
                }
                // The footer becomes clickable only after the inventory query returns a non-null
                // inventory.
                footer.setOnClickListener(AdFreeFragment.this);
            }
        };

        // Passing true asks the query to fetch SKU details as well, which the listener needs for
        // prices and descriptions.
        billingHelper.queryInventoryAsync(true, skuList, queryHandler);
    }

    private void purchase(final ProductOffer product) {
        // Both callbacks are empty, so this fragment takes no action on either outcome.
        PurchaseHelper.launchPurchase(1, product, activity, new PurchaseHelper.PurchaseCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure() {
            }
        });
    }
    /**
     * Must run before setTexts, applyFonts and bindMenuClick, because all three use these fields.
     */
    private void bindViews() {
        menuClickWrap=rootView.findViewById(R.id.menuClickWrap);
        headerText=(TextView)rootView.findViewById(R.id.headerText);
        betaHeadText=(TextView)rootView.findViewById(R.id.guyz_beta_head);
        betaText=(TextView)rootView.findViewById(R.id.beta_text);
        footerBottomText=(TextView)rootView.findViewById(R.id.footerBottom);
        footerTopText=(TextView)rootView.findViewById(R.id.footerTop);
        footer=rootView.findViewById(R.id.footer);
        redeemText=(TextView) rootView.findViewById(R.id.redeem);
    }

    /**
     * Texts are looked up by key. The footer's bottom text starts as the bare label until
     * loadPrices appends a price.
     */
    private void setTexts() {
        headerText.setText(
                AppUtils.getText(activity, "adfree_title"));
        betaHeadText.setText(
                AppUtils.getText(activity, "guyz_beta_head"));
        betaText.setText(
                AppUtils.getColoredText(activity, R.color.red,"beta_text"));
        footerTopText.setText(
                AppUtils.getText(activity, "ad_rem_btn_txt_bold"));
        footerBottomText.setText(
                AppUtils.getText(activity, "ad_rem_btn_txt"));
    }

    private void applyFonts(){
        AppUtils.applyFont(footer);
        AppUtils.applyFont(menuClickWrap);
    }

    private void bindMenuClick() {
        menuClickWrap.setOnClickListener(this);
    }

    @Override
    public void onResult(Intent result) {

    }

    @Override
    public boolean canOpen(Class clazz) {
        // Returns false for every class.
        return false;
    }

    @Override
    public void showPopup() {
        // Has an effect only when the fragment is hosted by MainActivity, because resideMenu is
        // null otherwise.
        if (resideMenu != null) {
            resideMenu.addIgnoredView(rootView);
        }
    }

    @Override
    public void dismissPopup() {

    }

    @Override
    public void onClick(View v) {

        // Buys item 0 only. The footer listener is attached only after loadPrices gets an
        // inventory, so this branch cannot run before that.
        if (v.getId() == R.id.footer && GlobalData.getGlobal().getProfile()!=null) {
            purchase(GlobalData.getGlobal().getProfile().getItems().get(0));
        }
        if (v.getId() == R.id.menuClickWrap) {
            if (resideMenu != null) {
                // Opens the menu in direction 0, and only when a menu was obtained from
                // MainActivity.
                resideMenu.openMenu(0);
            }
        }
    }

    @Override
    public void notifyChildFragments() {

    }
}
