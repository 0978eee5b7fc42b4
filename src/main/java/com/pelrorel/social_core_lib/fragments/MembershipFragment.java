/*
 * Builds the membership screen from the user's status held in GlobalData. Users with the FREE
 * status get purchase options priced from the billing inventory, a paged strip of translated
 * privilege texts and a privileges web page; the other statuses get a paid, complimentary or
 * by-gender panel instead. onCreateView binds every view before labels, listeners and pager setup
 * touch them, then picks the branch. startPurchase and startPurchaseFromInventory share the
 * purchaseInProgress flag so only one billing flow runs at a time. The inventory stored by the
 * store query is what a failed new purchase falls back on.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.pelrorel.social_core_lib.ResideMenu.ResideMenu;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.customviews.NonSwipeableViewPage;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.entities.LocalizedLabels;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.entities.ProductOffer;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.PurchaseHelper;
import com.pelrorel.social_core_lib.utils.ScaledBitmap;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

/**
 * A popup screen that is also the click listener for its fixed buttons. onClick tells them apart
 * by view id, so any button registered with this listener must have a branch there.
 */
public class MembershipFragment extends PopupFragment implements View.OnClickListener {
    RelativeLayout allWrapper;

    private LinearLayout allPrivilegesListContainer;



    private RelativeLayout allPrivilegesWrapper;
    private LinearLayout optionsContainer;
    private RelativeLayout menuClickWrap;

    private ImageView allPrivilegesClose;
    private TextView startDateLabel;
    private RelativeLayout freeUserWrapper;
    private RelativeLayout paidUserWrapper;
    private RelativeLayout byGenderWrapper;
    private RelativeLayout complimentaryWrapper;
    private RelativeLayout backClickWrap;

    private TextView subsHeaderText;
    private TextView startDateValue;
    private TextView lastBilledOnLabel;
    private TextView lastBilledOnValue;
    private TextView nextBillingDateLabel;
    private TextView nextBillingDateValue;
    private WhiplrProgressBar infoProgressBar;
    private WhiplrProgressBar generalProgressBar;
    private WhiplrProgressBar redeemProgressBar;

    private TextView benefitsButton;
    private TextView subscriptionRestart;
    private TextView vsSymbol;
    private TextView titleText;
    private TextView asteriskComment;
    private TextView redeemButton;
    private NonSwipeableViewPage membershipViewPager;
    private ImageView backgroundImage;
    private LinearLayout footerHexContainer;

    private RelativeLayout privilegesWebViewWrapper;
    private WebView privilegesWebView;
    private ImageView closeButton;

    /**
     * Set only when the host is a MainActivity and null otherwise; every use in this class checks
     * for null first.
     */
    private ResideMenu resideMenu;
    private BaseActivity activity;
    View rootView;
    private String freeVersionPrefix = "";
    private String dekadomVersionPrefix = "";
    /**
     * Page indicators, one per privilege text whose bitmap loaded. Index i is meant to match pager
     * page i, and onDestroy releases them.
     */
    private ArrayList<ImageView> stageImages = new ArrayList<>();
    /**
     * Translated privilege texts filled by loadDekaPrivileges. Its size sets both the pager's page
     * count and how many indicators are built.
     */
    private ArrayList<String> dekaPrivileges = new ArrayList<>();

    /**
     * Billing helper shared through GlobalData rather than created here, so its setup state
     * depends on the activity.
     */
    IabHelper billingHelper;
    /**
     * Set only when loadSubscriptionOptions' store query finishes. startPurchase's failure path
     * reads it to look for an existing purchase.
     */
    Inventory inventory;

    /**
     * Cleared in every success and failure callback of both purchase methods. While it is true,
     * new purchase taps and menu opening are ignored.
     */
    private boolean purchaseInProgress = false;
    /**
     * Becomes true once addPrivileges has built its rows, so later calls only show them again.
     * Pages created afterwards receive it too.
     */
    private boolean privilegesLoaded = false;




    /**
     * When the config has no model, the bare inflated layout is returned with no views bound, no
     * listeners and no data. The later steps run in a fixed order: findViews fills the fields that
     * applyLabels, setClickListeners, applyTouchFeedback and setupPager all dereference.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the layout's root attributes are not resolved against the
        // container.
        rootView = getLayoutInflater(savedInstanceState).inflate(R.layout.fragment_membership, null);

        try {
            if (com.pelrorel.social_core_lib.config.ConfigManager.getInstance().getConfig().getModel() == null){
                return rootView;
            }

            //hold reference to activity
            activity = (BaseActivity) getActivity();
            if (activity instanceof MainActivity) resideMenu = ((MainActivity) activity).getResideMenu();


            com.pelrorel.social_core_lib.utils.AdManager.getInstance().hideBanner();


            //get all views to work with them
            findViews();

            //called after views are bound
            onViewsReady();

            applyLabels();

            //set click listeners for views
            setClickListeners();

            //apply touch feedback effects
            applyTouchFeedback();

            // Only the presence of the "showBack" key matters, not its value. It swaps the menu
            // button for a back button.
            if (getArguments() != null && getArguments().containsKey("showBack")){
                menuClickWrap.setVisibility(View.GONE);
                backClickWrap.setVisibility(View.VISIBLE);
            }


            try {
                // The background is decoded to the screen's width. An IOException is only printed,
                // leaving the image empty.
                Bitmap bitmap = new ScaledBitmap(activity.getResources(), R.drawable.subscription_bg, com.pelrorel.social_core_lib.utils.AppUtils.getScreenSize(activity).x).getBitmap();
                backgroundImage.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }


            hideMenuLogo(rootView);

            //setup paging view
            setupPager();

            // Free users need the offer list from the profile. When no profile is loaded, the app
            // config is fetched first and the options are built in its success callback. Both
            // error callbacks show the network popup instead.
            if (GlobalData.getGlobal().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.FREE) {
                if (com.pelrorel.social_core_lib.utils.GlobalData.getGlobal().getProfile() != null) {
                    loadSubscriptionOptions();
                } else {
                    ApiClient.buildUserIdentity().fetchAppConfig(activity, new ApiClient.ActionListener2() {
                        @Override
                        public void onSuccess() {
                            loadSubscriptionOptions();
                        }

                        @Override
                        public void onError(final int errorCode) {
                            if (com.pelrorel.social_core_lib.utils.AppPreferences.getInstance().isDebug(activity))
                                Log.d(getClass().getName(), "Failed to get billing matrix, errorCode = " + errorCode);
                            activity.showNetworkErrorPopup();
                        }
                    }, new ApiClient.ConfigErrorCallback() {
                        @Override
                        public void onError(final int errorCode) {
                            if (com.pelrorel.social_core_lib.utils.AppPreferences.getInstance().isDebug(activity))
                                Log.d(getClass().getName(), "Failed to get billing matrix, errorCode = " + errorCode);
                            activity.showNetworkErrorPopup();
                        }
                    });
                }

                //load webview
                loadPrivilegesWebView();


            } else {
                // Every non-free status hides the free layout in its helper. Any exception here is
                // swallowed without logging, leaving whatever visibility was already set.
                try {
                    if (GlobalData.getInstance().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.DEKADOM) {

                        // Without a stored type name, the name is read from the store listing
                        // first; otherwise the stored one is shown at once.
                        if (GlobalData.getGlobal().getMySelf().getSubscription().getTypeName() == null) {
                            loadPaidUserStatus();
                        } else {
                            showPaidUserInfo();
                        }

                    } else if (GlobalData.getInstance().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.BONUS_DEKADOM_OLD_USERS) {
                        showComplimentary();
                    } else if (GlobalData.getInstance().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.DEKADOM_BY_GENDER) {
                        showByGender();
                    }
                } catch (Exception e){}

            }
        } catch (Exception e){
            // Any failure in the setup above only prints a trace in debug mode; the screen is
            // still tracked and returned.
            if (com.pelrorel.social_core_lib.utils.AppPreferences.getInstance().isDebug(activity)) e.printStackTrace();
        }

        //track screen
        com.pelrorel.social_core_lib.utils.AppUtils.trackScreen(activity, "Dekadom purchase");

        // Consuming every touch on the root keeps taps from reaching whatever lies beneath this
        // popup.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                return true;
            }
        });

        return rootView;
    }

    /**
     * Turns off scripts, wide viewport and every zoom control, then loads the privileges page from
     * the config endpoint.
     */
    private void loadPrivilegesWebView() {
        privilegesWebView.getSettings().setJavaScriptEnabled(false);
        privilegesWebView.getSettings().setLoadWithOverviewMode(false);
        privilegesWebView.getSettings().setUseWideViewPort(false);
        privilegesWebView.getSettings().setSupportZoom(false);
        privilegesWebView.getSettings().setBuiltInZoomControls(false);
        // setDisplayZoomControls exists only from Honeycomb on, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            privilegesWebView.getSettings().setDisplayZoomControls(false);
        }
        // Loads each link inside this same WebView and returns true, so navigation never leaves
        // the screen.
        privilegesWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // A transparent page background lets the screen's background image show through.
        privilegesWebView.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
        String url = com.pelrorel.social_core_lib.config.ConfigManager.getInstance().getConfig().getEndpoint("DEKADOMPRIVELEGIES");
        privilegesWebView.loadUrl(url);
    }

    /**
     * Swaps the free layout for the complimentary panel, with text from the "temp_deka" key.
     */
    private void showComplimentary() {
        freeUserWrapper.setVisibility(View.GONE);
        complimentaryWrapper.setVisibility(View.VISIBLE);
        TextView complimentary = (TextView) rootView.findViewById(R.id.complimentary);
        complimentary.setText(com.pelrorel.social_core_lib.utils.AppUtils.translate(activity, "temp_deka"));
    }

    /**
     * Swaps the free layout for the by-gender panel, with "totally_free" styled in red.
     */
    private void showByGender() {
        freeUserWrapper.setVisibility(View.GONE);
        byGenderWrapper.setVisibility(View.VISIBLE);
        TextView byGender = (TextView) rootView.findViewById(R.id.byGenderTextView);
        byGender.setText(com.pelrorel.social_core_lib.utils.AppUtils.styleClubNameWithColor(getContext(), R.color.red, "totally_free"));
    }

    /**
     * Without a billing helper, the paid panel is shown straight away with the default type name.
     * Unlike loadSubscriptionOptions, this does not check isSetupDone before querying.
     */
    private void loadPaidUserStatus() {
        billingHelper = com.pelrorel.social_core_lib.utils.GlobalData.getGlobal().getIabHelper();
        if (billingHelper != null) {
            //get list of inapp purchases from google play
            ArrayList<String> productIds = new ArrayList<>();
            for (ProductOffer offer : com.pelrorel.social_core_lib.utils.GlobalData.getGlobal().getProfile().getItems()) productIds.add(offer.getProductId());



            // The type name is the store title cut at its first "(" and trimmed. For example,
            // "Gold (Yearly)" becomes "Gold". showPaidUserInfo then runs whether or not a title
            // was found.
            IabHelper.QueryInventoryFinishedListener queryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(final IabResult result, final Inventory inv) {

                    //give user appropriate correct text
                    MySelf.Subscription subscription = com.pelrorel.social_core_lib.utils.GlobalData.getGlobal().getMySelf().getSubscription();
                    if (inv.getSkuDetails(subscription.getProductId()) != null) {
                        SkuDetails skuDetails = inv.getSkuDetails(subscription.getProductId());
                        if (skuDetails != null) {
                            subscription.setTypeName(skuDetails.getTitle().substring(0, skuDetails.getTitle().indexOf("(")).trim());
                        }
                    }
                    showPaidUserInfo();
                }
            };
            // true asks the helper for SKU details as well as owned purchases; getSkuDetails in
            // the listener needs those details.
            billingHelper.queryInventoryAsync(true, productIds, queryFinishedListener);
        } else {
            showPaidUserInfo();
        }
    }

    /**
     * Prices come from the store only when the helper exists and setup is done. Otherwise the
     * options are built from the values the offers already carry, and onFailure has no inventory
     * to fall back on.
     */
    private void loadSubscriptionOptions() {
        //get actual prices for products from google play
        billingHelper = com.pelrorel.social_core_lib.utils.GlobalData.getGlobal().getIabHelper();
        if (billingHelper != null && billingHelper.isSetupDone()) {
            //get list of inapp purchases from google play
            ArrayList<String> productIds = new ArrayList<>();
            for (ProductOffer offer : com.pelrorel.social_core_lib.utils.GlobalData.getGlobal().getProfile().getItems()) productIds.add(offer.getProductId());

            IabHelper.QueryInventoryFinishedListener queryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(final IabResult result, final Inventory inv) {
                    // Kept for startPurchase's failure path. It is assigned before the loop, so it
                    // is available even if building an option fails later.
                    inventory = inv;
                    for (final ProductOffer offer : com.pelrorel.social_core_lib.utils.GlobalData.getGlobal().getProfile().getItems()) {
                        // Offers the store does not list keep their server promo text and title.
                        // addPriceOption and addOfferOption parse whatever promo text is there.
                        SkuDetails skuDetails = inv.getSkuDetails(offer.getProductId());
                        if (skuDetails != null) {
                            offer.setPromoText(skuDetails.getPrice().trim()); //store price is kept in the promo text
                            offer.setTitle(skuDetails.getDescription().trim()); //store description is kept in the title
                        }

                        //show redeem button for already bought offers
                        if (inv.hasPurchase(offer.getProductId())) {
                            if (com.pelrorel.social_core_lib.utils.AppPreferences.getInstance().isDebug(activity))
                                Log.i(getClass().getName(), "User has purchace: " + offer.getProductId());
                            redeemButton.setVisibility(View.VISIBLE);
                            com.pelrorel.social_core_lib.utils.AppUtils.enableTouchFade(redeemButton);
                            redeemButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    startPurchaseFromInventory(inv.getPurchase(offer.getProductId()), offer, false);
                                }
                            });
                        }
                    }

                    //add subscription options
                    addSubscriptionOptions(com.pelrorel.social_core_lib.utils.GlobalData.getGlobal().getProfile().getItems());
                }
            };
            billingHelper.queryInventoryAsync(true, productIds, queryFinishedListener);
        } else {
            addSubscriptionOptions(com.pelrorel.social_core_lib.utils.GlobalData.getGlobal().getProfile().getItems());
        }
    }

    /**
     * Every id must exist in fragment_membership. A missing one leaves its field null, and the
     * later setup then fails inside onCreateView's catch.
     */
    private void findViews() {
        freeUserWrapper = (RelativeLayout) rootView.findViewById(R.id.freeUserWrapper);
        allWrapper = (RelativeLayout) rootView.findViewById(R.id.allWrapper);
        subscriptionRestart = (TextView) rootView.findViewById(R.id.subscriptionRestart);
        redeemButton = (TextView) rootView.findViewById(R.id.redeem);
        allPrivilegesListContainer = (LinearLayout) rootView.findViewById(R.id.allPrivilegesListContainer);
        allPrivilegesWrapper = (RelativeLayout) rootView.findViewById(R.id.allPrivilegesWrapper);
        allPrivilegesClose = (ImageView) rootView.findViewById(R.id.allPrivilegesxClose);
        optionsContainer = (LinearLayout) rootView.findViewById(R.id.optionsContainer);
        menuClickWrap = (RelativeLayout) rootView.findViewById(R.id.menuClickWrap);
        paidUserWrapper = (RelativeLayout) rootView.findViewById(R.id.paidUserWrapper);
        subsHeaderText = (TextView) rootView.findViewById(R.id.subsHeaderText);
        startDateLabel = (TextView) rootView.findViewById(R.id.startDate);
        startDateValue = (TextView) rootView.findViewById(R.id.startDateVal);
        lastBilledOnLabel = (TextView) rootView.findViewById(R.id.lastBilledOn);
        lastBilledOnValue = (TextView) rootView.findViewById(R.id.lastBilledOnVal);
        nextBillingDateLabel = (TextView) rootView.findViewById(R.id.nextBillingDate);
        nextBillingDateValue = (TextView) rootView.findViewById(R.id.nextBillingDateVal);
        membershipViewPager = (NonSwipeableViewPage) rootView.findViewById(R.id.membershipViewPager);
        footerHexContainer = (LinearLayout) rootView.findViewById(R.id.footerHexContainer);
        titleText = (TextView) rootView.findViewById(R.id.title);
        vsSymbol = (TextView) rootView.findViewById(R.id.vs_simbol);
        redeemProgressBar = (WhiplrProgressBar) rootView.findViewById(R.id.redeemProgressBar);
        backgroundImage = (ImageView)rootView.findViewById(R.id.bg);
        asteriskComment = (TextView)rootView.findViewById(R.id.asteriskComment);
        generalProgressBar = (WhiplrProgressBar)rootView.findViewById(R.id.generalProgressBar);
        infoProgressBar = (WhiplrProgressBar)rootView.findViewById(R.id.infoProgressBar);
        backClickWrap = (RelativeLayout) rootView.findViewById(R.id.backClickWrap);
        benefitsButton = (TextView) rootView.findViewById(R.id.benefits);
        byGenderWrapper = (RelativeLayout) rootView.findViewById(R.id.byGenderWrapper);
        complimentaryWrapper = (RelativeLayout) rootView.findViewById(R.id.complimentaryWrapper);
        privilegesWebViewWrapper = (RelativeLayout) rootView.findViewById(R.id.privilegesWebViewWrapper);
        privilegesWebView = (WebView) rootView.findViewById(R.id.privilegesWebView);
        closeButton= (ImageView) rootView.findViewById(R.id.x_close);
    }

    private void onViewsReady() {

    }

    /**
     * Colons are appended in code, so the translated strings hold only the label words.
     */
    private void applyLabels() {
        subscriptionRestart.setText(com.pelrorel.social_core_lib.utils.AppUtils.translate(activity, "subscr_auto"));
        startDateLabel.setText(com.pelrorel.social_core_lib.utils.AppUtils.translate(activity, "start_date") + ":");
        lastBilledOnLabel.setText(com.pelrorel.social_core_lib.utils.AppUtils.translate(activity, "last_billed") + ":");
        nextBillingDateLabel.setText(com.pelrorel.social_core_lib.utils.AppUtils.translate(activity, "next_bill") + ":");
        redeemButton.setText(com.pelrorel.social_core_lib.utils.AppUtils.translate(activity, "redeem_big"));
        vsSymbol.setText(com.pelrorel.social_core_lib.utils.AppUtils.translate(activity, "vs_big"));
        asteriskComment.setText(com.pelrorel.social_core_lib.utils.AppUtils.translate(activity, "of_price"));
        titleText.setText(com.pelrorel.social_core_lib.utils.AppUtils.styleClubNameWithColor(activity, R.color.logo_color, "whiplr_dekadom"));
    }

    /**
     * The privilege texts must load before the indicators and the adapter, because both are sized
     * from dekaPrivileges.
     */
    private void setupPager() {
        loadDekaPrivileges();
        addStageImages();
        // The adapter is attached in a posted runnable so getItem reads footerHexContainer's top
        // after the view has been laid out, not the zero it has before layout.
        footerHexContainer.post(new Runnable() {
            @Override
            public void run() {
                membershipViewPager.setAdapter(new MembershipPagerAdapter(getChildFragmentManager()));
            }
        });
        membershipViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
            }

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                // Scrolling has settled on a page only when both the fraction and the pixel offset
                // are zero. Both sides of & are evaluated, which gives the same result as &&.
                if (positionOffset == 0 & positionOffsetPixels == 0) {
                    try {
                        // Indicators are 1/25 of the screen width with integer division; for
                        // example, 1080 px gives 43 px. Both bitmaps are decoded again on every
                        // settled scroll.
                        Bitmap stageOffImage = new ScaledBitmap(activity.getResources(), R.drawable.stage_off, com.pelrorel.social_core_lib.utils.AppUtils.getScreenSize(activity).x / 25).getBitmap();
                        Bitmap stageOnImage = new ScaledBitmap(activity.getResources(), R.drawable.stage_on, com.pelrorel.social_core_lib.utils.AppUtils.getScreenSize(activity).x / 25).getBitmap();

                        // Every indicator is reset to off, then only the one at the current page's
                        // index is turned on.
                        for (int i = 0; i < dekaPrivileges.size(); i++) {
                            stageImages.get(i).setImageBitmap(stageOffImage);
                        }
                        stageImages.get(position).setImageBitmap(stageOnImage);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });
    }

    /**
     * Fills the "<$subscription_type$>" placeholder in the header with the stored type name, or
     * the "subscription_type_default" translation when it is null. It is called from both purchase
     * success paths and the paid-status paths, so it must tolerate null dates.
     */
    private void showPaidUserInfo() {
        freeUserWrapper.setVisibility(View.GONE);
        paidUserWrapper.setVisibility(View.VISIBLE);
        String subscriptionHeader = AppUtils.translate(activity, "your_subscr");
        String temp = AppUtils.translate(activity, "subscription_type_default");

        subscriptionHeader = subscriptionHeader.replace("<$subscription_type$>", (com.pelrorel.social_core_lib.utils.GlobalData.getGlobal().getMySelf().getSubscription().getTypeName() != null ? com.pelrorel.social_core_lib.utils.GlobalData.getGlobal().getMySelf().getSubscription().getTypeName() : temp));
        subsHeaderText.setText(subscriptionHeader);

        // Each date is written only when present, as the full month name, the unpadded day and a
        // four-digit year. A missing date leaves the layout's default text.
        if (com.pelrorel.social_core_lib.utils.GlobalData.getGlobal().getMySelf().getSubscription().getStartDate() != null)
            startDateValue.setText(DateFormat.format("MMMM d, yyyy", com.pelrorel.social_core_lib.utils.GlobalData.getGlobal().getMySelf().getSubscription().getStartDate()));
        if (com.pelrorel.social_core_lib.utils.GlobalData.getGlobal().getMySelf().getSubscription().getPurchaseDate() != null)
            lastBilledOnValue.setText(DateFormat.format("MMMM d, yyyy", com.pelrorel.social_core_lib.utils.GlobalData.getGlobal().getMySelf().getSubscription().getPurchaseDate()));
        if (com.pelrorel.social_core_lib.utils.GlobalData.getGlobal().getMySelf().getSubscription().getEndDate() != null)
            nextBillingDateValue.setText(DateFormat.format("MMMM d, yyyy", com.pelrorel.social_core_lib.utils.GlobalData.getGlobal().getMySelf().getSubscription().getEndDate()));

        // Hiding the info spinner here and in addSubscriptionOptions ends loading in whichever
        // branch ran.
        infoProgressBar.setVisibility(View.GONE);
    }

    /**
     * All of these go to onClick, which must have a matching id branch for each.
     */
    private void setClickListeners() {
        menuClickWrap.setOnClickListener(this);
        allPrivilegesClose.setOnClickListener(this);
        backClickWrap.setOnClickListener(this);
        benefitsButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

    }

    private void applyTouchFeedback() {
        AppUtils.enableTouchFade(menuClickWrap);
        AppUtils.enableTouchFade(backClickWrap);
        AppUtils.enableTouchFade(benefitsButton);
        AppUtils.enableTouchFade(closeButton);

    }

    /**
     * Each offer becomes a promotional card only when the analytics flag says the page was shown
     * and the app id equals the WHIPLR code; otherwise it becomes a price row. The spinner is
     * hidden once every offer has been added.
     */
    private void addSubscriptionOptions(ArrayList<ProductOffer> offers) {
        for (final ProductOffer offer : offers) {
            if (com.pelrorel.social_core_lib.utils.LorrinoAnalytics.getInstance().isDekadomPageShown() && com.pelrorel.social_core_lib.config.ConfigManager.getInstance().getConfig().getAppId().equals(AppTypes.Orientation.WHIPLR.getCode())) {
                addOfferOption(offer);
            } else {
                addPriceOption(offer);
            }
        }

        infoProgressBar.setVisibility(View.GONE);
    }

    /**
     * Builds one price row. The title is the label, " - ", the month count and "month" or
     * "months"; the per-month price is derived from the store price string.
     */
    private void addPriceOption(final ProductOffer offer) {
        RelativeLayout optionB = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.template_subscription_option_b, null);
        RelativeLayout rl_button = (RelativeLayout) optionB.findViewById(R.id.button);
        TextView title = (TextView) optionB.findViewById(R.id.text1);
        TextView regularPrice = (TextView) optionB.findViewById(R.id.text2);
        TextView discountPrice = (TextView) optionB.findViewById(R.id.text3);
        TextView extraText = (TextView) optionB.findViewById(R.id.text4);

        //apply fonts
        AppUtils.applyTypeface(activity, title, R.raw.lato_bold);
        AppUtils.applyTypeface(activity, discountPrice, R.raw.lato_bold);
        AppUtils.applyTypeface(activity, regularPrice, R.raw.lato_regular);
        AppUtils.applyTypeface(activity, extraText, R.raw.lato_regular);

        //apply alpha
        AppUtils.setAlphaCompat(regularPrice, 0.7f);

        //applty touch feedback
        AppUtils.enableTouchFade(rl_button);

        title.setText(AppUtils.translate(activity, "whiplr_dekadom") + " - " + offer.getDurationMonths() + " " + (offer.getDurationMonths() == 1 ? AppUtils.translate(activity, "month") : AppUtils.translate(activity, "months")));
        //display diffrent discount for single months
        if (offer.getDurationMonths() != 1) {
            // Longer plans show the save text with the percent followed by "%*". The asterisk
            // refers to the note made visible below.
            regularPrice.setText(AppUtils.translate(activity, "save_discount") + " " + offer.getDiscountPercent() + "%*");
        } else {
            regularPrice.setText(String.format(AppUtils.translate(activity, "elastic_discount_format_full_1"), offer.getDiscountPercent()));
        }

        //calculate deka per month price;
        String currencySimbol;
        BigDecimal priceForDeka;
        // The promo text holds the store price here. A leading non-digit is taken as a
        // one-character symbol before the amount; otherwise the last character is the symbol. For
        // example, "$29.99" over 3 months gives 29.99 / 3 = 9.9966…, rounded HALF_UP to two
        // places, which shows "$10.00".
        if (offer.getPromoText() != null) {
            //currency symbol before the amount
            int length = offer.getPromoText().length();
            if (!Character.isDigit(offer.getPromoText().charAt(0))) {
                currencySimbol = offer.getPromoText().substring(0, 1);
                priceForDeka = new BigDecimal(offer.getPromoText().substring(1));
            } else {
                //currency symbol after the amount
                currencySimbol = offer.getPromoText().substring(length - 1, length);
                priceForDeka = new BigDecimal(offer.getPromoText().substring(0, length - 1).trim().replaceAll("\u00a0", ""));
            }
            priceForDeka = priceForDeka.divide(new BigDecimal(offer.getDurationMonths()), 2, RoundingMode.HALF_UP);

            discountPrice.setText(currencySimbol + priceForDeka.toString());
        } else {
            // Without store text, the row shows the server's per-month price followed by "$".
            discountPrice.setText(offer.getPricePerMonth() + "$");
        }

        extraText.setText(AppUtils.translate(activity, "per_month_elastic"));

        if (resideMenu != null) resideMenu.addIgnoredView(rl_button);

        rl_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startPurchase(offer);
            }
        });

        optionsContainer.addView(optionB);
        // Shown once any price row exists, to explain the asterisk on the discount text.
        asteriskComment.setVisibility(View.VISIBLE);

        //reposition redeem button
        RelativeLayout.LayoutParams redeemBtnParam = (RelativeLayout.LayoutParams) redeemButton.getLayoutParams();
        redeemBtnParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        redeemBtnParam.rightMargin = AppUtils.dpToPx(3, activity);
    }

    /**
     * Builds a promotional card that shows the per-month price split into a symbol, whole units
     * and two fraction digits. The button text key comes from the analytics settings.
     */
    private void addOfferOption(final ProductOffer offer) {
        RelativeLayout optionC = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.template_subscription_option_c, null);
        ImageView background = (ImageView) optionC.findViewById(R.id.deka_offer_bg);
        TextView smallPart1 = (TextView) optionC.findViewById(R.id.price1);
        TextView bigPartBeforeDescimal = (TextView) optionC.findViewById(R.id.price2);
        TextView bigPartAfterDecimal = (TextView) optionC.findViewById(R.id.price3);
        TextView btnStart = (TextView) optionC.findViewById(R.id.start);

        btnStart.setText(AppUtils.translate(activity, com.pelrorel.social_core_lib.utils.LorrinoAnalytics.getInstance().getDekadomButtonText()));

        //set scaled background
        try {
            // The card background is decoded to 90% of the screen width; for example, 1080 px
            // gives 972 px.
            background.setImageBitmap(new ScaledBitmap(activity.getResources(), R.drawable.deka_offer_bg, (int) (com.pelrorel.social_core_lib.utils.AppUtils.getScreenSize(activity).x * 0.9)).getBitmap());
        } catch (IOException e) {
            e.printStackTrace();
        }

        //calculate deka per month price;
        BigDecimal priceForDeka;
        // The same symbol-first or symbol-last parsing as addPriceOption. For example, "$29.99"
        // over 3 months gives "$", "10" and "00". The fallback converts the server's per-month
        // price and sets no symbol.
        if (offer.getPromoText() != null) {
            //currency symbol before the amount
            int length = offer.getPromoText().length();
            if (!Character.isDigit(offer.getPromoText().charAt(0))) {
                smallPart1.setText(offer.getPromoText().substring(0, 1));
                priceForDeka = new BigDecimal(offer.getPromoText().substring(1));
            } else {
                //currency symbol after the amount
                smallPart1.setText(offer.getPromoText().substring(length - 1, length));
                priceForDeka = new BigDecimal(offer.getPromoText().substring(0, length - 1).trim().replaceAll("\u00a0", ""));
            }
            priceForDeka = priceForDeka.divide(new BigDecimal(offer.getDurationMonths()), 2, RoundingMode.HALF_UP);
        } else {
            priceForDeka = BigDecimal.valueOf(offer.getPricePerMonth());
        }

        //get bige value before decimal part
        bigPartBeforeDescimal.setText(priceForDeka.intValue() + "");
        BigDecimal bigPartAfterDecimalBigDecimal = priceForDeka.subtract(new BigDecimal(priceForDeka.intValue()));
        // Worked example: a price of 4.17 has an int part of 4 and a fraction of 0.17, giving 17
        // here. A fraction of 0.05 gives 5, which is padded below to "05". The value goes through
        // float before the cast truncates toward zero.
        int bigPartAfterDecimalInt = (int) (bigPartAfterDecimalBigDecimal.floatValue() * 100);
        String bigPartAfterDecimalString = String.valueOf(bigPartAfterDecimalInt);
        bigPartAfterDecimal.setText(bigPartAfterDecimalInt < 10 ? "0" + bigPartAfterDecimalString : bigPartAfterDecimalString);

        //apply touch feedback and click listener
        AppUtils.enableTouchFade(btnStart);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                com.pelrorel.social_core_lib.utils.AppUtils.trackEvent(getContext(), "Buy Button", "Purchase page", "Buying Dekadom from Purchase page");
                startPurchase(offer);
            }
        });

        optionsContainer.addView(optionC);
    }

    /**
     * Progress is shown on the general bar only when the redeem button is hidden. Success records
     * the offer's title, which the store query set from the store description, as the type name,
     * refreshes the paid panel and the activity, and then opens the follow-up screen.
     */
    private void startPurchase(final ProductOffer offer) {
        if (!purchaseInProgress) {

            purchaseInProgress = true; //prohibit multiple launches
            //show progress bar
            if (redeemButton.getVisibility() != View.VISIBLE) {
                generalProgressBar.setVisibility(View.VISIBLE);
            }

            // The purchase itself and its verification happen inside PurchaseHelper; this class
            // only reacts to the two callbacks.
            PurchaseHelper.launchPurchase(1, offer, activity, new PurchaseHelper.PurchaseCallback() {
                @Override
                public void onSuccess() {
                    generalProgressBar.setVisibility(View.GONE);
                    redeemProgressBar.setVisibility(View.GONE);
                    com.pelrorel.social_core_lib.utils.GlobalData.getGlobal().getMySelf().getSubscription().setTypeName(offer.getTitle());
                    showPaidUserInfo();
                    if (activity instanceof MainActivity) ((MainActivity) activity).applySubscriptionState();
                    showPurchaseFragment();

                    purchaseInProgress = false;
                }

                @Override
                public void onFailure() {
                    //check if there is inventory and try to use it

                    purchaseInProgress = false;

                    // A failed launch falls back on a purchase already in the stored inventory. If
                    // there is none, the network error is shown and both spinners are hidden.
                    if (inventory.hasPurchase(offer.getProductId())) {
                        startPurchaseFromInventory(inventory.getPurchase(offer.getProductId()), offer, false);
                    } else {
                        activity.showNetworkErrorPopup();
                        redeemProgressBar.setVisibility(View.GONE);
                        generalProgressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Opens RateUsFragment with a "purchase" argument, sliding in from the bottom, after a new
     * purchase succeeds.
     */
    private void showPurchaseFragment() {
        Bundle args = new Bundle();
        args.putString("purchase", "purchase");
        RateUsFragment fragment = new RateUsFragment();
        fragment.setArguments(args);
        activity.addFragment(fragment, R.anim.slide_in_from_bottom);
    }


    /**
     * Adds the privileges wrapper and the whole root to the reside menu's ignored views when a
     * menu exists.
     */
    @Override
    public void showPopup() {
        if (resideMenu != null){
            resideMenu.addIgnoredView(allPrivilegesWrapper);
            resideMenu.addIgnoredView(rootView);
        }
    }

    /**
     * Returns true only while the privileges overlay is visible, and starts hiding it in that
     * case; with the overlay hidden, it returns false.
     */
    @Override
    public boolean canOpen(final Class newScreen) {
        boolean canOpen = true;
        if (privilegesWebViewWrapper.getVisibility() == View.VISIBLE) {
            hidePrivileges(true);
        } else {
            canOpen = false;
        }
        return canOpen;
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        // The wrapper and both close icons all hide the privileges overlay with the fade.
        if (id == R.id.allPrivilegesWrapper || id == R.id.allPrivilegesxClose || id == R.id.x_close) {
            hidePrivileges(true);
        } else if (id == R.id.menuClickWrap) {
            // The side menu stays closed while a purchase is running or when the host has no menu.
            if (!purchaseInProgress && resideMenu != null) resideMenu.openMenu(0);
        } else if (id == R.id.backClickWrap) {
            activity.onBackPressed();
        } else if (id == R.id.benefits) {

            //if we have it in globals, use the data there else get the info from server
            if (com.pelrorel.social_core_lib.utils.GlobalData.getGlobal().getEntries() != null) {
                addPrivileges(com.pelrorel.social_core_lib.utils.GlobalData.getGlobal().getEntries());
            } else {
                ApiClient.buildUserIdentity().fetchPrivileges(getContext(), new ApiClient.ListDataCallback() {
                    @Override
                    public void onResult(final ArrayList<LocalizedLabels> entries) {
                        com.pelrorel.social_core_lib.utils.GlobalData.getGlobal().setEntries(entries);
                        addPrivileges(com.pelrorel.social_core_lib.utils.GlobalData.getGlobal().getEntries());
                    }
                }, new ApiClient.ChangeIntCallback() {
                    @Override
                    public void onError(final int errorCode) {
                        activity.showNetworkErrorPopup();
                    }
                });
            }
        }
    }

    /**
     * The rows are added on the first call only; later calls show the rows already there.
     */
    public void addPrivileges(ArrayList<LocalizedLabels> privileges) {
        // Repeat calls only fade the overlay in again, which keeps rows from being added twice.
        if (privilegesLoaded) {
            fadeInPrivileges();
            return;
        }

        //add labels;

        for (LocalizedLabels privilegeData : privileges) {
            View privilegeEntry = activity.getLayoutInflater().inflate(R.layout.template_privilege, null);
            TextView privilegeHeader = (TextView) privilegeEntry.findViewById(R.id.privilegeHeader);
            TextView freeVersionValue = (TextView) privilegeEntry.findViewById(R.id.freeVersionValue);
            TextView dekadomVersionValue = (TextView) privilegeEntry.findViewById(R.id.dekadomVersionValue);

            //apply faces
            AppUtils.applyTypeface(activity, privilegeHeader, R.raw.lato_bold);
            AppUtils.applyTypeface(activity, freeVersionValue, R.raw.lato_regular);
            AppUtils.applyTypeface(activity, dekadomVersionValue, R.raw.lato_regular);


            //set text
            if (privilegeData.getText1() != null)
                privilegeHeader.setText(privilegeData.getText1());
            // replace removes the literal label from anywhere in the server text, then the field's
            // prefix is put in front.
            if (privilegeData.getText2() != null)
                freeVersionValue.setText(freeVersionPrefix + privilegeData.getText2().replace("Free Version:", ""));
            if (privilegeData.getText3() != null)
                dekadomVersionValue.setText(dekadomVersionPrefix + privilegeData.getText3().replace("Whiplr Dekadom:", ""));

            //add to container
            allPrivilegesListContainer.addView(privilegeEntry);
        }

        privilegesLoaded = true;

        fadeInPrivileges();
    }

    /**
     * Makes privilegesWebViewWrapper visible before fading it from transparent to opaque over 500
     * ms. fillAfter keeps the final alpha, and the listener detaches itself when the fade ends.
     */
    public void fadeInPrivileges() {

        com.pelrorel.social_core_lib.utils.AppUtils.trackScreen(activity, "Dekadom privileges");

        final AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(500L);
        fadeIn.setFillAfter(true);
        privilegesWebViewWrapper.setVisibility(View.VISIBLE);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {

            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                fadeIn.setAnimationListener(null);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {

            }
        });

        privilegesWebViewWrapper.startAnimation(fadeIn);
    }

    /**
     * With animation, the wrapper fades out over 500 ms and becomes GONE only when the fade ends.
     * Clearing the animation first drops the held transparent fill, so a later fade-in is not
     * stuck invisible. Without animation, it is hidden at once.
     */
    private void hidePrivileges(boolean animated) {

        com.pelrorel.social_core_lib.utils.AppUtils.trackScreen(activity, "Dekadom privileges");
        if (animated) {
            final AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(500L);
            fadeOut.setFillAfter(true);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation) {

                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    privilegesWebViewWrapper.clearAnimation();
                    privilegesWebViewWrapper.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {

                }
            });
            privilegesWebViewWrapper.startAnimation(fadeOut);
        } else {
            privilegesWebViewWrapper.setVisibility(View.GONE);
        }
    }

    @Override
    public void notifyChildFragments() {
    }

    /**
     * Creates a fresh page fragment for each position. The page receives its index, the indicator
     * strip's top, the full list of texts and whether the rows are loaded.
     */
    private class MembershipPagerAdapter extends FragmentStatePagerAdapter {

        public MembershipPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            DekaPrivilegePageFragment page = new DekaPrivilegePageFragment();
            Bundle pageData = new Bundle();
            pageData.putInt("position", position);
            // Read when the page is created, so a page built before layout would receive 0;
            // setupPager's post avoids that.
            pageData.putInt("textviewHeight", footerHexContainer.getTop());
            pageData.putStringArrayList("deka_privileges", dekaPrivileges);
            pageData.putBoolean("priviligesLoaded",privilegesLoaded);
            page.setArguments(pageData);
            return page;
        }

        @Override
        public int getCount() {
            return dekaPrivileges.size();
        }
    }


    /**
     * Reads keys deka_privelege_1_new, deka_privelege_2_new and so on. It stops at the first key
     * that is null or translates to itself, which is treated as missing. For example, with keys 1
     * to 4 defined, it collects four texts and stops at 5; a gap ends the list early.
     */
    private void loadDekaPrivileges() {
        int i = 1;
        while (true) {
            String privilegeText = com.pelrorel.social_core_lib.utils.AppUtils.translate(activity, "deka_privelege_" + i + "_new");
            if (privilegeText == null || privilegeText.equals("deka_privelege_" + i + "_new")) break;
            dekaPrivileges.add(privilegeText);
            i++;
        }
    }

    /**
     * One off-state indicator per privilege text, 1/25 of the screen wide with 5 dp side margins.
     * An image whose bitmap fails to load is skipped, so the list can be shorter than
     * dekaPrivileges.
     */
    private void addStageImages() {
        for (int i = 0; i < dekaPrivileges.size(); i++) {
            ImageView stageImage = new ImageView(activity);
            try {
                stageImage.setImageBitmap(new ScaledBitmap(activity.getResources(), R.drawable.stage_off, com.pelrorel.social_core_lib.utils.AppUtils.getScreenSize(activity).x / 25).getBitmap());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(com.pelrorel.social_core_lib.utils.AppUtils.dpToPx(5, activity), 0, com.pelrorel.social_core_lib.utils.AppUtils.dpToPx(5, activity), 0);
                stageImage.setLayoutParams(params);
                footerHexContainer.addView(stageImage);
                stageImages.add(stageImage);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onResult(Intent data) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 makes the activity set billing up again before the result goes on to the
        // base class.
        if (requestCode == 2){
            activity.setupBilling();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Verifies a purchase the store already holds instead of starting a new one; every call in
     * this class passes false for isSuspended. Success refreshes the paid panel and the activity
     * but, unlike startPurchase, opens no follow-up screen.
     */
    private void startPurchaseFromInventory(final Purchase offerPurchase, final ProductOffer offer, final boolean isSuspended) {
        if (!purchaseInProgress) {

            purchaseInProgress = true; //prohibit multiple launches
            //show progress bar
            if (redeemButton.getVisibility() != View.VISIBLE) {
                generalProgressBar.setVisibility(View.VISIBLE);
            } else {
                redeemProgressBar.setVisibility(View.VISIBLE);
            }
            PurchaseHelper.verifySubscription(offerPurchase, offer, isSuspended, activity, new PurchaseHelper.PurchaseCallback() {
                @Override
                public void onSuccess() {
                    //hide progress bars and show the subscription
                    redeemProgressBar.setVisibility(View.GONE);
                    generalProgressBar.setVisibility(View.GONE);
                    com.pelrorel.social_core_lib.utils.GlobalData.getGlobal().getMySelf().getSubscription().setTypeName(offer.getTitle());
                    showPaidUserInfo();
                    if (activity instanceof MainActivity) ((MainActivity) activity).applySubscriptionState();

                    //allow further purchases
                    purchaseInProgress = false;
                }

                @Override
                public void onFailure() {
                    activity.showNetworkErrorPopup();
                    redeemProgressBar.setVisibility(View.GONE);
                    generalProgressBar.setVisibility(View.GONE);

                    purchaseInProgress = false;
                }
            });
        }
    }

    /**
     * Releases each indicator bitmap and empties the root layout after the base teardown. Any
     * failure, including a root that is not a RelativeLayout, is only printed in debug mode.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            for (ImageView imageView : stageImages){
                ImageUtils.releaseImage(imageView, activity);
            }

            ((RelativeLayout)rootView).removeAllViews();
        } catch (Exception e){
            if (AppPreferences.getInstance().isDebug(activity)) e.printStackTrace();
        }
    }

    @Override
    public void dismissPopup() {

    }



}
