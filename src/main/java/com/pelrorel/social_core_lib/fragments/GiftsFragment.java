/*
 * Shows the user's credit balance with a counting animation and, when gift packages are allowed, a
 * list of in-app products whose prices come from the billing inventory. onCreateView binds the
 * views, wires the back or menu button, starts animatePoints and, if packages are allowed, calls
 * queryInventory. queryInventory fills each ProductOffer with store price and description,
 * consumes any owned purchases, then calls showPackages to install the GiftsAdapter. Picking a
 * gift queries and consumes that product's purchase, then re-runs animatePoints. shownPoints,
 * pointsStep and the main-looper handler are shared across repeated animation runs.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.adapters.GiftsAdapter;
import com.pelrorel.social_core_lib.entities.ProductOffer;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.LorrinoAnalytics;

import java.util.ArrayList;
import java.util.List;

public class GiftsFragment extends PopupFragment {

    private RelativeLayout rootView;
    private ListView contentListView;
    private RelativeLayout backClickWrap, menuClickWrap;
    private TextView numPointsView, pointsLeftView, ourPackagesView, pointsExplainView, usePointsView;

    private BaseActivity activity;

    /**
     * Value currently shown in numPointsView. It is kept between animatePoints calls, so a later
     * animation starts from the last shown value rather than zero.
     */
    private int shownPoints = 0;

    /**
     * Assigned only in queryInventory, from the global data holder. The gift-selection listener
     * built in showPackages also uses it.
     */
    IabHelper iabHelper;

    /**
     * Bound to the main looper, so the animation runnable can update numPointsView directly.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Signed amount added to shownPoints on each animation tick. It is negative when the display
     * must count down.
     */
    int pointsStep = 0;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_gifts_main, null);

        activity = (BaseActivity) getActivity();

        // Set only when the arguments hold an "isMenu" key; the key's value is never read. In that
        // mode the menu button replaces the back button, and a different screen name is tracked.
        boolean menuMode = false;

        bindViews();
        setBackClickListener();
        enableTouchFades();
        initFragment();
        hideMenuLogo(rootView);
        animatePoints();

        if (getArguments() != null && getArguments().containsKey("isMenu")) {
            menuMode = true;
            menuClickWrap.setVisibility(View.VISIBLE);
            this.backClickWrap.setVisibility(View.GONE);
            AppUtils.enableTouchFade(this.menuClickWrap);
            menuClickWrap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click only opens the side menu when hosted by a MainActivity; otherwise
                    // it does nothing.
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).getResideMenu().openMenu(0);
                    }
                }
            });
            AppUtils.trackScreen(activity, "Gift my points - Menu");
        }
        if (!menuMode) {
            AppUtils.trackScreen(activity, "Gift my points");
        }

        // Without packages, the point count is enlarged and moved down, and an explanation
        // replaces the package headings. No list adapter is ever set in this case.
        if (LorrinoAnalytics.getInstance().areGiftPackagesAllowed()) {
            queryInventory(inflater);
        } else {
            ((RelativeLayout.LayoutParams)numPointsView.getLayoutParams()).topMargin = AppUtils.dpToPx(30, activity);
            numPointsView.setTextSize(50f);
            pointsLeftView.setTextSize(25f);
            ourPackagesView.setVisibility(View.GONE);
            pointsExplainView.setVisibility(View.VISIBLE);
            usePointsView.setVisibility(View.GONE);
        }

        if (activity instanceof MainActivity) {
            ((MainActivity) activity).getResideMenu().addIgnoredView(rootView);
        }

        // Returning true consumes every touch that reaches the root, so touches never fall through
        // to views beneath this fragment.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                return true;
            }
        });

        AdManager.getInstance().hideBanner();

        return rootView;
    }

    @Override
    public void onResult(Intent data) {

    }

    @Override
    public void showPopup() {

    }

    @Override
    public boolean canOpen(Class className) {
        // Refuses every class passed in.
        return false;
    }

    private void bindViews() {

        contentListView = (ListView) rootView.findViewById(R.id.contentLview);
        backClickWrap = (RelativeLayout) rootView.findViewById(R.id.backClickWrap);
        numPointsView = (TextView) rootView.findViewById(R.id.numPoints);
        pointsLeftView = (TextView) rootView.findViewById(R.id.pointsLeft);
        ourPackagesView = (TextView) rootView.findViewById(R.id.our_packages);
        pointsExplainView = (TextView) rootView.findViewById(R.id.points_explain);
        usePointsView = (TextView) rootView.findViewById(R.id.use_points);
        menuClickWrap = (RelativeLayout) rootView.findViewById(R.id.menuClickWrap);
    }

    private void initFragment() {

    }

    private void queryInventory(final LayoutInflater inflater) {

        // Stays visible until showPackages hides it, whichever path reaches showPackages.
        rootView.findViewById(R.id.progressBarContainer).setVisibility(View.VISIBLE);

        ourPackagesView.setVisibility(View.GONE);

        iabHelper = GlobalData.getGlobal().getIabHelper();
        if (iabHelper != null) {
            final ArrayList<String> skuIds = new ArrayList<>();

            // The SKU list mirrors the profile's products, so the inventory query asks only for
            // those IDs.
            for (ProductOffer product : GlobalData.getGlobal().getProfile().getProducts()) {
                skuIds.add(product.getProductId());
            }

            // Runs after the asynchronous query. It reads SKU details and purchases only for the
            // profile's products.
            IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult iabResult, Inventory inventory) {
                    List<Purchase> purchases = new ArrayList<>();
                    for (ProductOffer product : GlobalData.getGlobal().getProfile().getProducts()) {
                        SkuDetails skuDetails = inventory.getSkuDetails(product.getProductId());
                        if (skuDetails != null) {
                            // The store's localized price becomes the promo text and its
                            // description becomes the title. Products the store did not return
                            // keep their existing text.
                            product.setPromoText(skuDetails.getPrice().trim());
                            product.setTitle(skuDetails.getDescription().trim());
                        }
                        if (inventory.hasPurchase(product.getProductId())) {
                            if (AppPreferences.getInstance().isDebug(activity)) {
                                Log.i(this.getClass().getName(), "User has purchace: " + product.getProductId());
                            }
                            purchases.add(inventory.getPurchase(product.getProductId()));
                        }
                    }
                    // Owned purchases are consumed before the packages are shown
                    if (purchases.isEmpty()) {
                        showPackages(inflater);
                    } else {
                        // All owned purchases are consumed in one batch. The packages are shown
                        // whatever the per-purchase results are.
                        iabHelper.consumeAsync(purchases, new IabHelper.OnConsumeMultiFinishedListener() {
                            @Override
                            public void onConsumeMultiFinished(List<Purchase> consumedPurchases, List<IabResult> results) {
                                showPackages(inflater);
                            }
                        });
                    }
                }
            };

            // The true flag asks the helper to fetch SKU details for skuIds, not just the
            // ownership state.
            iabHelper.queryInventoryAsync(true, skuIds, queryInventoryFinishedListener);
        } else {
            // With no billing helper, the packages are listed with whatever text the profile
            // already holds.
            showPackages(inflater);
        }
    }

    private void showPackages(LayoutInflater inflater) {
        contentListView.setAdapter(new GiftsAdapter(GlobalData.getGlobal().getProfile().getProducts(), inflater, new GiftsAdapter.GiftListener() {
            @Override
            public void onGiftSelected(final ProductOffer gift) {
                // The overlay blocks the list while the selected product is queried and consumed.
                // It is hidden only in the consume callback.
                rootView.findViewById(R.id.progressBarOverlay).setVisibility(View.VISIBLE);
                final ArrayList<String> skuIds = new ArrayList<>();
                skuIds.add(gift.getProductId());
                // Only the selected SKU is queried. Its purchase is then consumed, after which the
                // counter animates toward the credit value.
                iabHelper.queryInventoryAsync(true, skuIds, new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult iabResult, final Inventory inventory) {
                        Purchase purchase = inventory.getPurchase(gift.getProductId());
                        iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                            @Override
                            public void onConsumeFinished(Purchase purchase, IabResult iabResult) {
                                rootView.findViewById(R.id.progressBarOverlay).setVisibility(View.GONE);
                                animatePoints();
                            }
                        });
                    }
                });
            }
        }));

        // Runs only after the adapter is set, so the spinner covers the wait for inventory and
        // consumption.
        rootView.findViewById(R.id.progressBarContainer).setVisibility(View.GONE);

        ourPackagesView.setVisibility(View.VISIBLE);
    }

    // Moves the displayed count toward the current points in about 20 steps
    private void animatePoints() {
        // Integer division truncates toward zero. For example, credit 500 and shownPoints 0 give a
        // step of 25, which is 20 ticks of 30 ms. Credit 10 gives 0, which is forced to 1, so the
        // count takes 10 ticks. A small drop such as -10 also gives 0, which becomes +1. Neither
        // direction flag then holds, so the first run writes the exact credit at once.
        pointsStep = (GlobalData.getGlobal().getMySelf().getCredit() - shownPoints) / 20;
        if (pointsStep == 0) {
            pointsStep = 1;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                numPointsView.setText(shownPoints + "");
                // The step may not divide the gap evenly. With credit 510 and a step of 25,
                // shownPoints reaches 525 and overshoots. The else branch then writes the exact
                // credit, so the overshoot is never left on screen.
                boolean shouldGoUp = pointsStep > 0 && shownPoints < GlobalData.getGlobal().getMySelf().getCredit();
                boolean shouldGoDown = pointsStep < 0 && shownPoints > GlobalData.getGlobal().getMySelf().getCredit();
                if (shouldGoUp || shouldGoDown) {
                    shownPoints += pointsStep;
                    // The runnable re-posts itself every 30 ms until the target is reached or
                    // passed.
                    handler.postDelayed(this, 30);
                } else {
                    numPointsView.setText(GlobalData.getGlobal().getMySelf().getCredit() + "");
                }
            }
        });
    }

    private void enableTouchFades() {
        AppUtils.enableTouchFade(backClickWrap);
    }

    @Override
    public void dismissPopup() {

    }

    @Override
    public void notifyChildFragments() {

    }

    private void setBackClickListener() {
        backClickWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back navigation is delegated to the hosting activity.
                activity.onBackPressed();
            }
        });
    }
}
