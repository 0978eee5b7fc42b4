/*
 * Lists the profile's product offers as a gift shop and shows the user's credit as a counting
 * label. loadGifts asks the billing helper for details of every product id and copies each price
 * and description into its ProductOffer. It then consumes any purchases the inventory still holds,
 * and only after that hands the list to showGiftList, which swaps the spinner for the rows. A
 * tapped row runs buyGift, which launches the purchase, re-queries that one product, consumes it
 * and re-runs animatePoints. The count animation keeps its state in displayedPoints and pointsStep
 * and runs on a main-thread Handler.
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
import android.widget.AdapterView;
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
import com.pelrorel.social_core_lib.adapters.GiftListAdapter;
import com.pelrorel.social_core_lib.entities.ProductOffer;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.PurchaseHelper;

import java.util.ArrayList;
import java.util.List;

public class GiftShopFragment extends PopupFragment {

    private BaseActivity activity;
    private RelativeLayout rootView;

    private ListView giftsList;
    private RelativeLayout backWrap;
    private TextView ourGiftsText;
    private IabHelper billingHelper;
    private TextView pointsLeftText;
    /**
     * The number the label currently shows; it persists between animations, so a later
     * animatePoints counts on from here rather than from zero.
     */
    private int displayedPoints = 0;
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Per-tick change of displayedPoints, set by animatePoints and read by its runnable on every
     * tick.
     */
    int pointsStep = 0;

    private RelativeLayout menuClickWrap;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_gifts_guyz_main, null);

        activity = (BaseActivity) getActivity();

        bindViews();

        setBackClickListener();

        enableTouchFades();

        setupNothing();

        hideMenuLogo(rootView);

        updatePointsLabel();

        // Only the presence of the "isMenu" key matters; its value is never read. In that mode the
        // menu button takes the place of the back button.
        if(getArguments() != null && getArguments().containsKey("isMenu"))
        {
            menuClickWrap.setVisibility(View.VISIBLE);
            backWrap.setVisibility(View.GONE);

            AppUtils.enableTouchFade(menuClickWrap);

            menuClickWrap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(activity instanceof MainActivity)
                    {
                        ((MainActivity)activity).getResideMenu().openMenu(0);
                    }
                }
            });
        }

        loadGifts(inflater);

        // Registers the root as an ignored view of the reside menu, so gestures over the shop are
        // left out of the menu's swipe handling.
        if(activity instanceof MainActivity)
        {
            ((MainActivity)activity).getResideMenu().addIgnoredView(rootView);
        }

        // Returning true consumes every touch that reaches the root, so none passes through to
        // views beneath this popup.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // no touches for the fragment

        return rootView;
    }

    private void bindViews()
    {
        giftsList = (ListView) rootView.findViewById(R.id.contentLview);
        backWrap = (RelativeLayout)rootView.findViewById(R.id.backClickWrap);
        ourGiftsText = (TextView)rootView.findViewById(R.id.our_gifts);
        pointsLeftText = (TextView)rootView.findViewById(R.id.pointsLeft);
        menuClickWrap = (RelativeLayout)rootView.findViewById(R.id.menuClickWrap);
    }

    private void updatePointsLabel()
    {
        // With no credit the label is hidden; animatePoints is what makes it visible again.
        if(GlobalData.getGlobal().getMySelf().getCredit() == 0)
        {
            pointsLeftText.setVisibility(View.GONE);
        }
        else
        {
            animatePoints();
        }
    }

    private void loadGifts(final LayoutInflater inflater)
    {
        rootView.findViewById(R.id.progressBarContainer).setVisibility(View.VISIBLE);
        ourGiftsText.setVisibility(View.GONE);

        billingHelper = GlobalData.getGlobal().getIabHelper();

        // Without a billing helper that has finished setup, the list is shown at once with
        // whatever texts the offers already carry.
        if(billingHelper != null && billingHelper.isSetupDone())
        {
            // Every offer's product id goes into one query, so a single inventory call covers the
            // whole list.
            final ArrayList<String> skus = new ArrayList<>();

            for(ProductOffer offer : GlobalData.getGlobal().getProfile().getProducts())
            {
                skus.add(offer.getProductId());
            }

            IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, final Inventory inv) {

                    final List<Purchase> purchases = new ArrayList<>();

                    for(ProductOffer offer : GlobalData.getGlobal().getProfile().getProducts())
                    {
                        SkuDetails details = inv.getSkuDetails(offer.getProductId());

                        // Offers the store returns no details for keep their current texts.
                        // Otherwise the trimmed price becomes the promo text and the description
                        // becomes the title.
                        if(details != null)
                        {
                            offer.setPromoText(details.getPrice().trim());
                            offer.setTitle(details.getDescription().trim());

                        }

                        // owned purchases are consumed before the list is shown
                        if(inv.hasPurchase(offer.getProductId()))
                        {
                            if(AppPreferences.getInstance().isDebug(activity))
                            {
                                Log.i(getClass().getName(), "User has purchace: " + offer.getProductId());
                            }

                            purchases.add(inv.getPurchase(offer.getProductId()));
                        }
                    }

                    if(purchases.isEmpty())
                    {
                        showGiftList(inflater);
                    }
                    else
                    {
                        // The consume results are not inspected; the list appears once the consume
                        // call reports back, whatever its outcome.
                        billingHelper.consumeAsync(purchases, new IabHelper.OnConsumeMultiFinishedListener() {
                            @Override
                            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {

                                showGiftList(inflater);
                            }
                        });
                    }
                }
            };

            // The true flag asks the helper to fetch product details as well, which the listener
            // above needs for prices and titles.
            billingHelper.queryInventoryAsync(true, skus, queryInventoryListener);
        }
        else
        {
            showGiftList(inflater);
        }
    }

    private void buyGift(final ProductOffer offer, final BaseActivity activity)
    {
        PurchaseHelper.launchPurchase(2, offer, activity, new PurchaseHelper.PurchaseCallback(){

            @Override
            public void onSuccess() {

                ArrayList<String> skus = new ArrayList<>();

                skus.add(offer.getProductId());

                // Re-querying just this product yields the Purchase object that consumeAsync
                // needs; consuming it lets the same product be bought again.
                billingHelper.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, final Inventory inv) {

                        Purchase purchase = inv.getPurchase(offer.getProductId());

                        billingHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                            @Override
                            public void onConsumeFinished(Purchase purchase, IabResult result) {

                                // animatePoints reads the credit afresh from GlobalData, so the
                                // label moves from its shown value to whatever credit is stored at
                                // that moment.
                                animatePoints();
                            }
                        });
                    }
                });


            }

            @Override
            public void onFailure() {

                activity.showNetworkErrorPopup();
            }
        });
    }

    private void showGiftList(LayoutInflater inflater)
    {
        // The adapter and the click listener read the same products list, so a row position
        // indexes straight into it.
        giftsList.setAdapter(new GiftListAdapter(GlobalData.getGlobal().getProfile().getProducts(), inflater));

        giftsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                buyGift(GlobalData.getGlobal().getProfile().getProducts().get(position), activity);
            }
        });

        // Reverses the loading state that loadGifts set at its start.
        rootView.findViewById(R.id.progressBarContainer).setVisibility(View.GONE);
        ourGiftsText.setVisibility(View.VISIBLE);
    }

    private void animatePoints()
    {
        pointsLeftText.setVisibility(View.VISIBLE);

        // Example: credit 250 with 0 shown gives a step of 12. The label shows 0, 12, …, 240, and
        // the next run moves past 250 and writes the exact value, about 22 runs 30 ms apart.
        // Integer division makes any gap under 20 give 0.
        pointsStep = ((GlobalData.getGlobal().getMySelf().getCredit()) - displayedPoints) / 20 ;

        // A zero step would never reach the target. Forcing 1 also covers a credit slightly below
        // the shown value: with 250 shown and a credit of 240, the step becomes 1, neither side of
        // the loop test holds, and the label jumps straight to 240.
        if(pointsStep == 0) pointsStep = 1;

        handler.post(new Runnable() {
            @Override
            public void run() {

                pointsLeftText.setText(displayedPoints + " " + AppUtils.translate(activity, "points_left1"));

                // The loop continues while displayedPoints still falls short of the credit in the
                // step's direction. The credit is read again on each tick, so a change
                // mid-animation moves the target.
                if((pointsStep > 0 && displayedPoints < GlobalData.getGlobal().getMySelf().getCredit())
                        ||
                        (pointsStep < 0 && displayedPoints > GlobalData.getGlobal().getMySelf().getCredit()))
                {
                    displayedPoints += pointsStep;

                    handler.postDelayed(this, 30);
                }
                else
                {
                    // The final run writes the exact credit over any overshoot of the last step.
                    pointsLeftText.setText(GlobalData.getGlobal().getMySelf().getCredit() + " " + AppUtils.translate(activity, "points_left1"));
                }
            }
        });
    }

    private void enableTouchFades()
    {
        AppUtils.enableTouchFade(backWrap);
    }


    private void setBackClickListener() {

        backWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    /**
     * Empty, so the call from onCreateView has no effect.
     */
    private void setupNothing() {

    }

    /**
     * These PopupFragment callbacks are left empty in this fragment.
     */
    @Override
    public void showPopup() {

    }

    /**
     * Answers false in every case; this fragment adds no child fragments of its own.
     */
    @Override
    public boolean canOpen(Class fragment) {

        return false;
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
}
