/*
 * Shows banner and interstitial ads from AdMob, Millennial Media and Smaato through one shared
 * instance that is bound to the current BaseActivity. init stores the activity and, when the
 * user's isNoBannerUser flag is true and the layout has the ad wrapper, creates the AdMob and
 * Smaato banners and interstitials and starts loading them. Their listeners set per-network loaded
 * flags and may move the wrapper into an inner-fragment or main-activity container. showBanner and
 * showInterstitial start from the requested network and cycle AdMob, Millennial, Smaato to the
 * first one that is ready. Delayed runnables read the shared flags bannerVisible and ready, so
 * hideBanner can cancel a pending slide-in.
 */
package com.pelrorel.social_core_lib.utils;


import com.pelrorel.resources.R;
import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.millennialmedia.InlineAd;
import com.millennialmedia.MMException;
import com.smaato.soma.AdDimension;
import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.BannerView;
import com.smaato.soma.ReceivedBannerInterface;
import com.smaato.soma.bannerutilities.constant.BannerStatus;
import com.smaato.soma.exception.AdReceiveFailed;
import com.smaato.soma.internal.requests.settings.UserSettings;
import com.smaato.soma.interstitial.Interstitial;
import com.smaato.soma.interstitial.InterstitialAdListener;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class AdManager {

    /**
     * Set to 5000 in the constructor and used only as the delay of the runnable that
     * showAdmobInterstitial posts, so that runnable fires 5 seconds after the interstitial is
     * shown.
     */
    private final int delayMillis;
    /**
     * Layout found by R.id.adViewWrapper in the current activity; it holds the per-network
     * containers (adMobWrapper, smaatoAdwWrapper, millenialAdWrapper), and the code keeps
     * detaching it and re-adding it under different parents.
     */
    public RelativeLayout adWrapper;
    private InterstitialAd admobInterstitial;
    private Interstitial smaatoInterstitial;
    private com.millennialmedia.InterstitialAd millennialInterstitial;
    /**
     * Set by init and attachActivity; while it is null, setupAds and showBanner return without
     * doing anything.
     */
    private BaseActivity activity;
    private AdView admobBanner;
    private BannerView smaatoBanner;
    private InlineAd millennialBanner;
	private static volatile AdManager instance = null;
    /**
     * Set true when the AdMob interstitial is shown and set false in its onAdClosed callback.
     */
    private boolean interstitialShowing;
    /**
     * admobLoaded and smaatoLoaded become true after the first successful banner load in
     * setupAdmob and setupSmaato; showBanner reads all three flags to choose a network.
     */
    private boolean admobLoaded, smaatoLoaded, millennialLoaded;
    /**
     * Set false by showBanner when the banner goes into a custom container, and set true again
     * when slideIn's animation ends or when setReady is called.
     */
    private boolean ready = true;
    /**
     * Set true by setupAdmob and showBanner and false by hideBanner; every delayed show animation
     * checks it first, so hiding before the delay expires cancels the slide-in.
     */
    public boolean bannerVisible = false;
    /**
     * One-shot target container set by showBannerIn; showBanner's UI runnable uses it and then
     * clears it.
     */
    private ViewGroup customContainer = null;

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Each network has a fixed integer code (NONE 0, ADMOB 1, MILLENNIAL 2, SMAATO 3), so a stored
     * code can be turned back into a type.
     */
    public enum AdType{
        NONE(0),
        ADMOB(1),
        MILLENNIAL(2),
        SMAATO(3);

        private int code;

        private AdType(int c) {
            code = c;
        }

        public int getCode() {
            return code;
        }

        /**
         * Reverse map from code to constant, filled once by the static block below when the enum
         * class loads.
         */
        private static final Map<Integer, AdType> lookup = new HashMap<Integer, AdType>();

        static {
            for (AdType s : EnumSet.allOf(AdType.class))
                lookup.put(s.getCode(), s);
        }

        /**
         * Returns null for a code with no constant, for example get(4).
         */
        public static AdType get(int code) {
            return lookup.get(code);
        }
    }
	
	/**
	 * The constructor is private, so getInstance is the only way to create the shared object.
	 */
	private AdManager() {
        this.delayMillis = 5000;
        interstitialShowing = false;
    }

    /**
     * The cast throws ClassCastException if the activity is not a BaseActivity, because later code
     * calls BaseActivity methods such as isDebugLogging.
     */
    public void init(Activity context, AdType adType){
        activity = (BaseActivity)context;

        setupAds(adType);
    }

	/**
	 * Double-checked lazy creation; the lock guards creation, and the field is volatile.
	 */
	public static AdManager getInstance() {
		if (instance == null) {
			synchronized (AdManager.class) {
				if (instance == null) {
					instance = new AdManager();
				}
			}
		}
		
		return instance;
	}

    /**
     * Returns early when there is no activity or when the user's isNoBannerUser flag is false.
     * Otherwise it sets up both AdMob and Smaato whatever type was asked for; adType only decides
     * which banner moves the wrapper on its first load.
     */
    private void setupAds(AdType adType){
        if(activity == null)
            return;

        if (!GlobalData.getGlobal().getMySelf().isNoBannerUser()) {
            return;
        }

        // As in attachActivity: while another screen (a deep-linked profile opened first) holds the ad wrapper, no ads
        // are set up here.
        if (activity.findViewById(R.id.adViewWrapper) == null)
            return;
        //adMob
        adWrapper = (RelativeLayout)activity.findViewById(R.id.adViewWrapper);
        // attachToWrapper is true for ADMOB, and also for MILLENNIAL below API 16 (Jelly Bean).
        // For example, MILLENNIAL on API 15 gives true and on API 21 gives false; Smaato attaches
        // only for SMAATO.
        setupAdmob(adType == AdType.ADMOB || (adType == AdType.MILLENNIAL && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) );

        //smaato
        setupSmaato(adType == AdType.SMAATO);
    }



    /**
     * Rebinds the manager to a new activity. If that layout has the wrapper, it refreshes
     * adWrapper and moves the existing AdMob banner view into the new activity's adMobWrapper.
     */
    public void attachActivity(BaseActivity activity) {
        this.activity = activity;

        if(activity.findViewById(R.id.adViewWrapper) != null){
            adWrapper = (RelativeLayout)activity.findViewById(R.id.adViewWrapper);

            RelativeLayout adMobContainer = (RelativeLayout)activity.findViewById(R.id.adMobWrapper);
            // The banner is moved only when it already sits under some parent other than this
            // container; a banner with no parent, or one already in place, is left alone.
            if(adMobContainer != null && admobBanner != null  && admobBanner.getParent() != null && admobBanner.getParent() != adMobContainer) {
                ((ViewGroup)admobBanner.getParent()).removeView(admobBanner);
                adMobContainer.addView(admobBanner);
                // Asks the container to lay out again so it is re-measured with the banner added.
                adMobContainer.requestLayout();
            }
        }
    }

    //ad request with the registered test devices
    public AdRequest buildAdRequest(){
        // Builds a fresh request on every call; setupAdmob and showBanner's AdMob case both use
        // it.
        return
                new AdRequest.Builder()
                        .addTestDevice("0513DBBACEEC81C483DC92046EDEE675")
                        .addTestDevice("4176C3A4E0D13D31B7957FD3EF95169D")
                        .addTestDevice("603433BE07323F8B190AA08A866F4AE9")
                        .addTestDevice("42F1A16EA3E5209B573DE9969F6E205C")
                        .addTestDevice("381453A74AD209656C125A9F179DE823")
                        .addTestDevice("627282BEF0363E3024F9D0A38AE56C76")
                        .addTestDevice("9F3AD5BAD2142F2F41EEFCD883ADD154")
                        .build();
    }

	/**
	 * Creates the AdMob banner with the configured key and SMART_BANNER size, puts it in
	 * adMobWrapper and loads it, then creates and loads the AdMob interstitial.
	 */
	private void setupAdmob(final boolean attachToWrapper){
        // Set before the load starts so the delayed slide-in in onAdLoaded runs, unless hideBanner
        // clears the flag before then.
        bannerVisible = true;
        // Create an ad.
		admobBanner = new AdView(activity);
        admobBanner.setAdUnitId(ConfigManager.getInstance().getConfig().getAndroidBannerKey());//banner
	    admobBanner.setAdSize(AdSize.SMART_BANNER);

		// Add the AdView to the view hierarchy. The view will have no size
		// until the ad is loaded.

        RelativeLayout adMobContainer = (RelativeLayout)activity.findViewById(R.id.adMobWrapper);
		adMobContainer.addView(admobBanner);
		
		// Create an ad request. Check logcat output for the hashed device ID to
		// get test ads on a physical device.
		AdRequest adRequest = buildAdRequest();

        admobBanner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                // Records success so showBanner can choose AdMob later even if this listener does
                // not attach the wrapper.
                admobLoaded = true;

               // The wrapper is detached from its current parent and added to
               // adViewInnerFragmentWrapper when that exists, otherwise to
               // adViewMainActivityWrapper.
               if(attachToWrapper){
                   try {

                       ((ViewGroup) adWrapper.getParent()).removeView(adWrapper);

                       RelativeLayout container = (RelativeLayout) activity.findViewById(R.id.adViewInnerFragmentWrapper);
                       if (container != null) {
                           container.addView(adWrapper);
                           container.setVisibility(View.VISIBLE);
                       }

                       else {
                           container = (RelativeLayout)activity.findViewById(R.id.adViewMainActivityWrapper);
                           container.addView(adWrapper);
                           container.setVisibility(View.VISIBLE);
                       }

                       // Waits 500 ms, then shows the wrapper only if bannerVisible is still true.
                       adWrapper.postDelayed(new Runnable() {
                           @Override
                           public void run() {

                               if (bannerVisible) {

                                   adWrapper.setVisibility(View.VISIBLE);
                                   adMobContainer.setVisibility(View.VISIBLE);

                                   // The Y offset runs from 1.0 to 0.0 of the view's own height,
                                   // so the wrapper slides up from one full height below its place
                                   // over 500 ms.
                                   TranslateAnimation animation = new TranslateAnimation(
                                           Animation.RELATIVE_TO_SELF, 0.0f,
                                           Animation.RELATIVE_TO_SELF, 0.0f,
                                           Animation.RELATIVE_TO_SELF, 1.0f,
                                           Animation.RELATIVE_TO_SELF, 0.0f);
                                   animation.setDuration(500);
                                   adWrapper.startAnimation(animation);
                               }
                           }
                       }, 500);
                   }
                   catch(Exception ex){
                       // Any exception while moving the wrapper, such as a null parent from
                       // getParent, is printed, and the rest of the move and the animation are
                       // skipped.
                       ex.printStackTrace();
                   }
               }

                //stop listening to this event
                admobBanner.setAdListener(null);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

                // When AdMob fails and this banner was meant to attach, showBannerIn asks for
                // Millennial in the inner-fragment wrapper; showBanner then cycles on to whichever
                // network has loaded.
                if(attachToWrapper) {
                    showBannerIn(AdType.MILLENNIAL, (ViewGroup) activity.findViewById(R.id.adViewInnerFragmentWrapper));
                }
            }
        });
		
		// Start loading the ad in the background.
        admobBanner.loadAd(adRequest);
		
		// Uses the application context rather than the activity.
		admobInterstitial = new InterstitialAd(activity.getApplicationContext());
        admobInterstitial.setAdUnitId(ConfigManager.getInstance().getConfig().getAndroidInterstitialKey());
		
		admobInterstitial.setAdListener(new AdListener() {
		    @Override
		    public void onAdClosed() {
			    super.onAdClosed();
                // Clears the showing flag and starts loading the next interstitial, so one can be
                // ready for the next showInterstitial call.
                interstitialShowing = false;
			    loadAdmobInterstitial();
		    }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.d(this.getClass().getName(), "Failed to load Admob interstitial");
            }
	    });

	    loadAdmobInterstitial();
	}

    /**
     * Creates the Smaato banner and interstitial. With debug logging on, the publisher and adspace
     * ids are set to zero instead of the configured ones.
     */
    private void setupSmaato(final boolean attach) {

        // Create an ad.
        smaatoBanner = new BannerView(activity);

        if(activity.isDebugLogging()) {
            smaatoBanner.getAdSettings().setPublisherId(0);
            smaatoBanner.getAdSettings().setAdspaceId(0);
        }
        else{
            smaatoBanner.getAdSettings().setPublisherId(ConfigManager.getInstance().getConfig().getSmaatoPublisherId());
            smaatoBanner.getAdSettings().setAdspaceId(ConfigManager.getInstance().getConfig().getSmaatoBannerId());
        }

        final RelativeLayout smaatoWrapper = (RelativeLayout) activity.findViewById(R.id.smaatoAdwWrapper);
        // The banner is added wrap-content wide and 50 dp high, centred horizontally in
        // smaatoWrapper.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(50, activity));
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        smaatoWrapper.addView(smaatoBanner, lp);
        // Auto reload lets the SDK refresh the banner on its own after this first load.
        smaatoBanner.setAutoReloadEnabled(true);


        smaatoBanner.getAdSettings().setAdDimension(AdDimension.DEFAULT);

        //targeting
        if (GlobalData.getGlobal().getMySelf() != null && GlobalData.getGlobal().getMySelf().getBirthdate() != null) {
            // Age targeting is set only when the current user and their birthdate are both known.
            smaatoBanner.getUserSettings().setAge(AppUtils.getYearsSince(GlobalData.getGlobal().getMySelf().getBirthdate().getTime()));
        }
        smaatoBanner.getUserSettings().setUserGender(UserSettings.Gender.MALE);


        smaatoBanner.addAdListener(new AdListenerInterface(){
            // This listener handles only the first response, error or success, and then removes
            // itself.
            public void onReceiveAd(AdDownloaderInterface adDownloader, ReceivedBannerInterface receivedBanner){
                // On an error status it logs the SDK's error code and message, and, if this banner
                // was meant to attach, falls back to AdMob in the inner-fragment wrapper.
                if(receivedBanner.getStatus() == BannerStatus.ERROR ){
                    Log.w("" + receivedBanner.getErrorCode(), "" + receivedBanner.getErrorMessage());
                    if(attach) showBannerIn(AdType.ADMOB, (RelativeLayout)activity.findViewById(R.id.adViewInnerFragmentWrapper));
                }
                else{
                    // Any status other than ERROR counts as loaded.
                    smaatoLoaded = true;
                   if(attach){

                       try{
                           ((ViewGroup)adWrapper.getParent()).removeView(adWrapper);

                           RelativeLayout container = (RelativeLayout)activity.findViewById(R.id.adViewInnerFragmentWrapper);
                           if (container != null)
                               container.addView(adWrapper);
                           else
                           {
                               container = (RelativeLayout)activity.findViewById(R.id.adViewMainActivityWrapper);
                               container.addView(adWrapper);
                               container.setVisibility(View.VISIBLE);
                           }

                           adWrapper.setVisibility(View.VISIBLE);
                           smaatoWrapper.setVisibility(View.VISIBLE);
                           container.setVisibility(View.VISIBLE);

                           TranslateAnimation animation = new TranslateAnimation(
                                   Animation.RELATIVE_TO_SELF, 0.0f,
                                   Animation.RELATIVE_TO_SELF, 0.0f,
                                   Animation.RELATIVE_TO_SELF, 1.0f,
                                   Animation.RELATIVE_TO_SELF, 0.0f);

                           animation.setDuration(500);
                           adWrapper.startAnimation(animation);}
                       catch(Exception ex){
                           ex.printStackTrace();
                       }

                   }
                }

                //stop listening to this event
                smaatoBanner.removeAdListener(this);
            }
        });

        // Starts the first asynchronous banner load; the listener above receives its result.
        smaatoBanner.asyncLoadNewBanner();

        smaatoInterstitial = new Interstitial(activity);

        if(activity.isDebugLogging()) {
            smaatoInterstitial.getAdSettings().setPublisherId(0);
            smaatoInterstitial.getAdSettings().setAdspaceId(0);
        }
        else{
            smaatoInterstitial.getAdSettings().setPublisherId(ConfigManager.getInstance().getConfig().getSmaatoPublisherId());
            smaatoInterstitial.getAdSettings().setAdspaceId(ConfigManager.getInstance().getConfig().getSmaatoInterstitialId());
        }

        smaatoInterstitial.setInterstitialAdListener(new InterstitialAdListener() {
            @Override
            public void onWillOpenLandingPage() {
            }

            @Override
            public void onWillClose() {

                // Loads the next interstitial as this one closes, so showInterstitial can find
                // Smaato ready again.
                smaatoInterstitial.asyncLoadNewBanner();
            }

            @Override
            public void onWillShow() {
            }

            @Override
            public void onReadyToShow() {

            }

            @Override
            public void onFailedToLoadAd() {
                // A load failure is only logged, and only with debug logging; nothing retries
                // until the next close.
                if(activity.isDebugLogging())
                    Log.d(this.getClass().getName(), "Failed to load Smaato interstitial");
            }
        });

        smaatoInterstitial.asyncLoadNewBanner();
    }

    /**
     * Hides the banner once the current user no longer gets ads (e.g. after buying ad-free).
     */
    public void refresh(){
        if (GlobalData.getGlobal().getMySelf() == null || !GlobalData.getGlobal().getMySelf().isNoBannerUser())
            hideBanner();
    }

    /**
     * Routes one showBanner call into viewGroup; if there is no activity, showBanner clears it
     * without using it.
     */
    public void showBannerIn(AdType adType, ViewGroup viewGroup){
        customContainer = viewGroup;
        showBanner(adType);
    }

    /**
     * Picks the first loaded network, starting from adType, then on the UI thread places the
     * wrapper, reveals that network's container and requests a fresh ad that slides in when it
     * arrives.
     */
    public void showBanner(final AdType adType){
        if(activity == null) {
            customContainer = null;
            return;
        }

        if (!GlobalData.getGlobal().getMySelf().isNoBannerUser()) {
            return;
        }
        bannerVisible = true;

        //loop through ads if not loaded
        //falls through to the next network in the order: adMob, millennial, smaato
        int loadAttempts = 0;
        AdType loadingAdType = adType;

        // Tries at most three networks. For example, SMAATO requested with only admobLoaded true:
        // SMAATO fails and becomes ADMOB with loadAttempts 1, then ADMOB breaks, so finalAdType is
        // ADMOB.
        while(loadAttempts < 3){
            if(loadingAdType == AdType.ADMOB){
                if(admobLoaded) {
                    break;
                }
                else
                    loadingAdType = AdType.MILLENNIAL;//the next one to try
            }
            else if(loadingAdType == AdType.MILLENNIAL){
                if(millennialLoaded) {
                    break;
                }
                else
                    loadingAdType = AdType.SMAATO;//the next one to try
            }
            else if(loadingAdType == AdType.SMAATO){
                if(smaatoLoaded){
                    break;
                }
                else
                    loadingAdType = AdType.ADMOB;//the next one to try
            }
            loadAttempts++;
        }

        // Reaching three attempts means no network has loaded, and NONE is chosen. A NONE request
        // also ends here, because no branch matches and the counter just runs up to 3.
        final AdType finalAdType = loadAttempts == 3 ? AdType.NONE : loadingAdType;

        // All view moves and ad requests run on the UI thread, since callers include SDK listener
        // callbacks.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without a wrapper nothing can be shown, so the one-shot container and the
                // visible flag are reset.
                if (adWrapper == null) {
                    customContainer = null;
                    bannerVisible = false;
                    return;
                }

                // hideBanner only posts its hiding work, so it runs after this runnable has set
                // the views visible and leaves them gone; the switch below has no NONE case, so no
                // ad is requested.
                if(finalAdType == AdType.NONE){
                    hideBanner();
                }
                ViewGroup parent = (ViewGroup) adWrapper.getParent();
                if (adWrapper != null)
                    adWrapper.setVisibility(View.VISIBLE);
                if (parent != null)
                    parent.setVisibility(View.VISIBLE);

                // Placement order: a custom container if one was given (wrapper re-added 50 dp
                // high and centred), otherwise the main-activity wrapper when the banner is
                // detached or attached somewhere else.
                if (customContainer != null) { //custom container specified
                    if (parent != null)
                        parent.removeView(adWrapper);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(50, activity));
                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    customContainer.addView(adWrapper, lp);
                    customContainer.setVisibility(View.VISIBLE);
                } else if (parent != null && parent.getId() != R.id.adViewMainActivityWrapper) {//attached elsewhere: move to the main activity wrapper
                    if (parent != null)
                        parent.removeView(adWrapper);
                    parent = (RelativeLayout) activity.findViewById(R.id.adViewMainActivityWrapper);
                    parent.addView(adWrapper);
                    parent.setVisibility(View.VISIBLE);
                } else if (parent == null) {
                    parent = (RelativeLayout) activity.findViewById(R.id.adViewMainActivityWrapper);
                    parent.addView(adWrapper);
                    parent.setVisibility(View.VISIBLE);
                }
                // ready stays false while the banner sits in a custom container, until slideIn's
                // animation ends.
                ready = customContainer == null;


                // Each case reveals its network's container, registers a listener that slides it
                // in on the next response and removes itself, and starts a new request.
                switch (finalAdType) {
                    case ADMOB:

                        adWrapper.findViewById(R.id.adMobWrapper).setVisibility(View.VISIBLE);

                        admobBanner.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                //stop listening to this event
                                admobBanner.setAdListener(null);
                                slideIn(adWrapper.findViewById(R.id.adMobWrapper));
                            }
                        });

                        admobBanner.loadAd(buildAdRequest());
                        break;

                    case SMAATO:

                        // Smaato slides in on any response, including one with error status.
                        smaatoBanner.addAdListener(new AdListenerInterface() {
                            public void onReceiveAd(AdDownloaderInterface adDownloader, ReceivedBannerInterface receivedBanner) throws AdReceiveFailed {
                                //stop listening to this event
                                smaatoBanner.removeAdListener(this);
                                slideIn(adWrapper.findViewById(R.id.smaatoAdwWrapper));
                            }});

                        smaatoBanner.asyncLoadNewBanner();

                        break;
                    case MILLENNIAL:

                        // Millennial slides in only on success; a failed request leaves the banner
                        // unshown.
                        InlineAd.InlineAdMetadata metadata = new InlineAd.InlineAdMetadata()
                                .setAdSize(InlineAd.AdSize.BANNER);
                        millennialBanner.setListener(new InlineAd.InlineListener() {
                            @Override
                            public void onRequestSucceeded(InlineAd inlineAd) {
                                inlineAd.setListener(null);
                                slideIn(adWrapper.findViewById(R.id.millenialAdWrapper));
                            }

                            @Override
                            public void onRequestFailed(InlineAd inlineAd, InlineAd.InlineErrorStatus inlineErrorStatus) {

                            }

                            @Override
                            public void onClicked(InlineAd inlineAd) {

                            }

                            @Override
                            public void onResize(InlineAd inlineAd, int i, int i2) {

                            }

                            @Override
                            public void onResized(InlineAd inlineAd, int i, int i2, boolean b) {

                            }

                            @Override
                            public void onExpanded(InlineAd inlineAd) {

                            }

                            @Override
                            public void onCollapsed(InlineAd inlineAd) {

                            }

                            @Override
                            public void onAdLeftApplication(InlineAd inlineAd) {

                            }
                        });
                        millennialBanner.request(metadata);

                        break;
                }
                // Clearing the container here means the next plain showBanner uses the default
                // placement.
                customContainer = null;
            }
        });

    }

    /**
     * Slides in the wrapper's parent and sets the parent, the wrapper and view visible as the
     * animation starts; ready becomes true when it ends.
     */
    private void slideIn(final View view) {

        // The parent is captured now, so a later move of the wrapper does not change which view
        // animates.
        final View parentView = (View)adWrapper.getParent();

        // A zero delay still defers the work until after the current UI message, for example after
        // the views added by showBanner.
        parentView.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (bannerVisible) {

                    TranslateAnimation animation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 1.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f);
                    animation.setDuration(500);
                    animation
                            .setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(
                                        Animation animation) {
                                    adWrapper.setVisibility(View.VISIBLE);
                                    parentView.setVisibility(View.VISIBLE);
                                    view.setVisibility(View.VISIBLE);

                                }

                                @Override
                                public void onAnimationRepeat(
                                        Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                    ready = true;
                                }
                            });
                    parentView.startAnimation(animation);
                }
            }
        }, 0);
    }


    /**
     * Finds the first ready interstitial with the same three-step cycle as showBanner; a null
     * interstitial counts as not ready. Nothing is shown for users whose isNoBannerUser flag is
     * false.
     */
    public void showInterstitial(final AdType adType){

        if(!GlobalData.getGlobal().getMySelf().isNoBannerUser())
            return;

        //loop through ads if not loaded
        //falls through to the next network in the order: adMob, millennial, smaato
        int loadAttemps = 0;
        AdType loadingAdType = adType;

        while(loadAttemps < 3){
            if(loadingAdType == AdType.ADMOB){
                if(admobInterstitial != null && admobInterstitial.isLoaded())
                    break;
                else
                    loadingAdType = AdType.MILLENNIAL;//the next one to try
            }
            else if(loadingAdType == AdType.MILLENNIAL){
                if(millennialInterstitial != null && millennialInterstitial.isReady())
                    break;
                else
                    loadingAdType = AdType.SMAATO;//the next one to try
            }
            else if(loadingAdType == AdType.SMAATO){
                if(smaatoInterstitial != null && smaatoInterstitial.isInterstitialReady())
                    break;
                else
                    loadingAdType = AdType.ADMOB;//the next one to try
            }
            loadAttemps++;
        }


        if(loadAttemps == 3)
            loadingAdType = AdType.NONE;


        // NONE has no case, so when no interstitial is ready nothing is shown.
        switch (loadingAdType){
            case ADMOB:
                showAdmobInterstitial();
                break;
            // Below API 16 the Millennial case shows the AdMob interstitial instead, and that
            // shows only if AdMob has one loaded.
            case MILLENNIAL:
                //below Jelly Bean the Admob interstitial is shown instead
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                    showMillennialInterstitial();
                else
                    showAdmobInterstitial();
                break;
            case SMAATO:
                smaatoInterstitial.show();
                break;
        }
    }
	
	/**
	 * Shows only an interstitial that has loaded; otherwise it does nothing. After showing, it
	 * posts a runnable that runs delayMillis later.
	 */
	private void showAdmobInterstitial(){

        if(admobInterstitial != null && admobInterstitial.isLoaded()){

            admobInterstitial.show();
            interstitialShowing = true;

            // A Handler created with no arguments binds to the calling thread's Looper, so this
            // must run on a thread that has one.
            new Handler().postDelayed(new Runnable() {
                public void run() {

                    if(activity.isDebugLogging())
                        Log.d(this.getClass().getName(), " Handler().postDelayed");

                    if(interstitialShowing){

                    }
                }
            }, delayMillis);
        }
	}

    /**
     * Shows the Millennial interstitial with slide-in and slide-out transitions; a show failure
     * and a not-ready ad are logged only with debug logging.
     */
    private void showMillennialInterstitial(){

        if(millennialInterstitial.isReady()) {
                try {
                    com.millennialmedia.InterstitialAd.DisplayOptions options = new com.millennialmedia.InterstitialAd.DisplayOptions();
                    options.setTransitionAnimation(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
                    millennialInterstitial.show(activity, options);
                }
                catch (MMException ex) {
                    if(activity.isDebugLogging()) {
                        Log.i(this.getClass().getName(), "Unable to show interstitial ad content, exception occurred");
                        ex.printStackTrace();
                    }
                }
        }
        else if(activity.isDebugLogging())
            Log.w(this.getClass().getName(), "Unable to show interstitial. Ad not loaded.");
    }
	
	/**
	 * Builds a request with the same test devices as buildAdRequest. loadAd is run through
	 * runOnUiThread so the load works the same whether it is called from setup or from onAdClosed.
	 */
	private void loadAdmobInterstitial() {
		final AdRequest adISRequest = 
                new AdRequest.Builder()
                .addTestDevice("0513DBBACEEC81C483DC92046EDEE675")
                .addTestDevice("4176C3A4E0D13D31B7957FD3EF95169D")
                .addTestDevice("603433BE07323F8B190AA08A866F4AE9")
                .addTestDevice("42F1A16EA3E5209B573DE9969F6E205C")
                .addTestDevice("381453A74AD209656C125A9F179DE823")
                .addTestDevice("627282BEF0363E3024F9D0A38AE56C76")
                .addTestDevice("9F3AD5BAD2142F2F41EEFCD883ADD154")
				.build();
		
		activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                admobInterstitial.loadAd(adISRequest);
            }
        });

	}
	
	/**
	 * Acts only while bannerVisible is true; clearing the flag at once stops pending slide-ins.
	 * The posted work clears running animations so a slide-in cannot keep the views moving, then
	 * hides the wrapper and its parent.
	 */
	public void hideBanner() {
        if (bannerVisible) {
            bannerVisible = false;

            adWrapper.post(new Runnable() {
                @Override
                public void run() {

                    adWrapper.clearAnimation();
                    adWrapper.setVisibility(View.GONE);

                    View parent = (View)adWrapper.getParent();
                    if(parent != null) {
                        parent.clearAnimation();
                        parent.setVisibility(View.GONE);
                    }
                }
            });

        }

    }

    /**
     * Passes the activity's resume to the AdMob banner; the null check covers managers where
     * setupAdmob never ran.
     */
    public void onResume(){
        if (admobBanner != null) {
            admobBanner.resume();
        }
    }

    /**
     * Pauses the AdMob banner together with the activity.
     */
    public void onPause(){
        if (admobBanner != null) {
            admobBanner.pause();
        }
    }

    /**
     * Destroys the AdMob banner view; the field keeps its reference afterwards.
     */
    public void onDestroy(){
        if (admobBanner != null) {
            admobBanner.destroy();
        }
    }
}
