/*
 * Turns a server-described moment into a full-screen dialog that the user cannot cancel.
 * showMoment reads the ElementsOrder list, builds text, button, overlay and image views for each
 * screen index, and puts them all in one frame drawn over a ViewPager that has one empty page per
 * screen. Scroll callbacks show the two screens in play, hide the rest, and move each animated
 * view's margins, size and alpha between rects given in design units on a 360 by 592 grid. The
 * dialog opens only once a counter of screen 0 images reaches zero. Button actions move pages,
 * dismiss the dialog, run analytics blocks, or publish LorrinoResponse notifications through
 * Observable.
 */
package com.lorrino.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorrino.model.LorrinoAction;
import com.lorrino.network.RestClient;
import com.lorrino.network.model.response.Action;
import com.lorrino.network.model.response.Animation;
import com.lorrino.network.model.response.Moment;
import com.lorrino.network.model.response.MomentOptions;
import com.lorrino.network.model.response.ServerKnownUserImages;
import com.lorrino.network.model.response.SubObject;
import com.lorrino.provider.Lorrino;
import com.lorrino.provider.LorrinoBlock;
import com.lorrino.provider.callback.LorrinoResponse;
import com.lorrino.provider.callback.LorrinoResponseType;
import com.lorrino.utils.Utils;
import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a multi-screen moment dialog and reports clicks, goals, events and moment launches to
 * observers as LorrinoResponse objects. All element views sit in one overlay frame above the
 * ViewPager. Each element is shown or hidden by its screen index as the pager scrolls.
 */
public class MomentUtils extends Observable {
    private static final String TAG = MomentUtils.class.getSimpleName();

    /**
     * Keys of the temporary map in parseAnimation. Each position key is stored together with its
     * size key, so the size entry is present whenever the position entry is.
     */
    private static final String INBOUND_POS_KEY = "inboundPos";
    private static final String OUTBOUND_POS_KEY = "outboundPos";
    private static final String INBOUND_SIZE_KEY = "inboundSize";
    private static final String OUTBOUND_SIZE_KEY = "outboundSize";

    /**
     * Font name, compared ignoring case, for which no asset typeface is loaded, so the view keeps
     * its default typeface.
     */
    private static final String DEFAULT_FONT_NAME = "roboto";

    /**
     * Loads images into views. Main-thread calls made with a callback report screen 0 results back
     * to firstScreenImageDone.
     */
    private RestClient restClient;
    /**
     * Filled once in the constructor from the default display. Every design-unit conversion, text
     * size and density-based width below reads these figures as they were at construction.
     */
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Created in showMomentDlg on the UI thread and null until then. The showing checks in
     * showMoment, dismissMoment and isMomentShowing allow for that.
     */
    private MomentDlg momentDlg;
    private ViewPager viewPager;
    private Activity activity;
    private Moment moment;

    /**
     * Chooses where image sources come from: bundled assets picked by density, or server URLs.
     */
    private boolean isOfflineMode;

    /**
     * Maps a screen index to the views placed on that screen. All of these views live in the one
     * overlay frame. The map is what lets the scroll listener show and hide them screen by screen.
     */
    private Map<Integer, List<View>> screens;

    /**
     * When not null, passed back to observers on every built-in button click and handed to
     * user-defined action listeners.
     */
    private Map<String, Object> momentContext;
    private ServerKnownUserImages serverKnownUserImages;
    /**
     * Custom actions, matched by name against button actions that are not a built-in ActionType.
     */
    private List<LorrinoAction> userDefinedActions;
    /**
     * Both listeners are attached to each MomentDlg this instance creates.
     */
    private DialogInterface.OnDismissListener onDismissListener;
    private DialogInterface.OnShowListener onShowListener;

    /**
     * Screen 0 images still waiting for a load result. The dialog opens when this reaches 0 after
     * ready has been set.
     */
    private Integer imagesOnFirstScreenCounter = 0;
    private boolean ready = false;
    /**
     * Root views handed to MomentDlg with their layout params. showMoment puts only the root frame
     * here.
     */
    final Map<View, FrameLayout.LayoutParams> views = new HashMap<View, FrameLayout.LayoutParams>();
    /**
     * Analytics blocks keyed by name. performThirdPartyAnalytics looks keys up here and skips any
     * name that has no entry.
     */
    private Map<String, LorrinoBlock> thirdPartyAnalytics;

    /**
     * Stores collaborators only; no view is built until showMoment runs. The activity must already
     * have a window, because its display metrics are read here.
     */
    public MomentUtils(Activity activity, Moment moment,
                       RestClient restClient,
                       ServerKnownUserImages serverKnownUserImages,
                       List<LorrinoAction> userDefinedActions,
                       Map<String, Object> momentContext,
                       DialogInterface.OnDismissListener onDismissListener,
                       Map<String, LorrinoBlock> thirdPartyAnalytics,
                       boolean isOfflineMode,
                       DialogInterface.OnShowListener onShowListener) {
        this.activity = activity;
        this.moment = moment;
        this.restClient = restClient;
        this.serverKnownUserImages = serverKnownUserImages;
        this.userDefinedActions = userDefinedActions;
        this.momentContext = momentContext;
        this.onDismissListener = onDismissListener;
        this.thirdPartyAnalytics = thirdPartyAnalytics;
        this.isOfflineMode = isOfflineMode;
        this.onShowListener = onShowListener;

        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    /**
     * Builds the whole view tree and opens the dialog. While an earlier dialog from this instance
     * is still showing, it logs and refuses. The order matters: views are built, screens other
     * than 0 are hidden, and ready is set before the image counter is checked, so the dialog never
     * opens on a half-built tree.
     */
    public void showMoment(String triggerPoint){
        if ((momentDlg != null) && (momentDlg.isShowing())) {
            Log.e(TAG, "Show moment: " + triggerPoint + " failed because another moment is showing");

            return;
        } else {
            // Shared by the root frame, the pager and the overlay frame, so all three fill the
            // dialog.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
            layoutParams.gravity = Gravity.TOP;

            // A fresh pager is made on each call. Its page count comes from the number of screens
            // found in ElementsOrder.
            viewPager = new ViewPager(activity);
            viewPager.setHorizontalFadingEdgeEnabled(false);
            viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);

            FrameLayout dialogView = new FrameLayout(activity);
            dialogView.setLayoutParams(layoutParams);
            dialogView.addView(viewPager);

            // Checking MomentOptions obj. if we need to set ViewPager background
            SubObject subObject = getSubObjectByName("MomentOptions", moment.subObjects);
            // Sets the white default background first, then applies any gradient and analytics
            // from MomentOptions. A missing MomentOptions keeps the white background.
            processMomentOptions(viewPager, subObject);

            // framesList holds one empty page per screen. frame is the single overlay that
            // receives every element view; it is drawn above the pager, so elements stay in place
            // while pages slide.
            List<FrameLayout> framesList = new ArrayList<FrameLayout>();
            FrameLayout frame = new FrameLayout(activity);
            screens = new HashMap<Integer, List<View>>();

            // With no ElementsOrder sub-object, screens stays an empty map and the pager gets no
            // pages.
            for (SubObject o : moment.subObjects){
                if (o.name.equals("ElementsOrder")){
                    // Example: entries 0.1, 0.2 and 1.3 give screens 0 and 1, so two empty pages
                    // are added.
                    screens = fillScreen(moment.subObjects, frame, (ArrayList<String>)o.additionalInfo);
                    for(int i = 0; i < screens.keySet().size(); i++) {
                        framesList.add(new FrameLayout(activity));
                    }
                }
            }

            // The pages are also added here as children of the pager. The child count checked
            // below is therefore the number of screens.
            Iterator<FrameLayout> iterator = framesList.iterator();

            while (iterator.hasNext()) {
                FrameLayout layout = iterator.next();
                viewPager.addView(layout);
            }

            CustomPagerAdapter pagerAdapter = new CustomPagerAdapter(activity, framesList);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setLayoutParams(layoutParams);
            // The listener reads screens, so screens must be filled before any scroll callback
            // fires.
            viewPager.addOnPageChangeListener(pageChangeListener);


            // An indicator is considered only when the screen count is not exactly 1.
            CirclePageIndicator indicator = null;

            if (viewPager.getChildCount() != 1){
                indicator = addIndicator(moment.subObjects);
                if (indicator != null) {
                    indicator.setViewPager(viewPager);
                    indicator.setCurrentItem(0);
                }
            }

            // Added after the pager, so the overlay frame, and then the indicator, draw above the
            // pages.
            frame.setLayoutParams(layoutParams);
            dialogView.addView(frame);

            if (indicator != null){
                dialogView.addView(indicator);
            }

            // Only this root frame goes to MomentDlg; the pager, overlay and indicator are its
            // children.
            views.put(dialogView, layoutParams);

            // Only screen 0 is visible at the start. The scroll listener reveals other screens as
            // they come into view.
            for (Integer position : screens.keySet()){
                if (position !=0) {
                    hideViews(screens.get(position));
                }
            }

            ready = true;

            // The dialog opens only once every image on screen 0 has loaded or failed. With no
            // such images the counter is already 0, so the dialog opens here. Otherwise the image
            // load callbacks open it when the counter reaches 0.
            if (imagesOnFirstScreenCounter == 0) {
                showMomentDlg();
            }

            viewPager.setCurrentItem(0);
        }
    }

    /**
     * Counts one screen 0 image as done, loaded or failed. The `ready` check stops a callback that
     * fires while showMoment is still building views from opening a half-built dialog.
     */
    private void firstScreenImageDone() {
        synchronized (imagesOnFirstScreenCounter){
            imagesOnFirstScreenCounter--;
        }

        if (ready && imagesOnFirstScreenCounter == 0) {
            showMomentDlg();
        }
    }

    /**
     * Posts to the UI thread, because the dialog must be created and shown there.
     * firstScreenImageDone may run from an image callback, and showMoment may run off the main
     * thread. Outside touch and cancel are both turned off, so the dialog closes through
     * dismissMoment.
     */
    private void showMomentDlg() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Wraps the root frame held in views; each call creates a new dialog.
                momentDlg = new MomentDlg(activity, views);
                momentDlg.setOnShowListener(onShowListener);
                momentDlg.setOnDismissListener(onDismissListener);
                momentDlg.setCanceledOnTouchOutside(false);
                momentDlg.setCancelable(false);
                momentDlg.show();
            }
        });
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden views take no layout space in the overlay frame.
     */
    private void hideViews(List<View> libViews) {
        for (View v : libViews){
            v.setVisibility(View.GONE);
        }
    }

    private void showViews(List<View> libViews) {
        for (View v : libViews){
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Animates one page's views for the current scroll offset. The incoming page (isActive) runs
     * its inbound transition from the animation start rect to its resting rect. The outgoing page
     * runs its outbound transition from the resting rect to the end rect. Views that are not
     * LorrinoAnimatedView are left alone.
     */
    private void updateProgress(List<View> page, float offset, boolean isActive) {
        for (int i = 0; i < page.size(); i++) {
            View v = page.get(i);
            // Only views implementing LorrinoAnimatedView carry transitions and original geometry.
            // Plain views pass through unchanged.
            if (v instanceof LorrinoAnimatedView) {

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();

                // The incoming page uses its inbound transition. When isActive is false, or there
                // is no inbound transition, the outbound transition is used if one exists.
                if ((isActive)&&(((LorrinoAnimatedView) v).getInboundTransition() != null)) {
                    float defaultInX = ((LorrinoAnimatedView) v).getAnimationLeftInboundMargin();
                    float layoutParamsInX = ((LorrinoAnimatedView) v).getOriginalLeftMargin();
                    // Position and size progress follow the transition's frame window, separately
                    // from the alpha window below.
                    float newOffset = normalizeProgress(offset, ((LorrinoAnimatedView) v).getInboundTransition().frame.start, ((LorrinoAnimatedView) v).getInboundTransition().frame.end);

                    float defaultInY = ((LorrinoAnimatedView) v).getAnimationTopInboundMargin();
                    float layoutParamsInY = ((LorrinoAnimatedView) v).getOriginalTopMargin();

                    float defaultInWidth = ((LorrinoAnimatedView) v).getInboundWidth();
                    float layoutParamsInWidth = ((LorrinoAnimatedView) v).getOriginalWidth();

                    float defaultInHeight = ((LorrinoAnimatedView) v).getInboundHeight();
                    float layoutParamsInHeight = ((LorrinoAnimatedView) v).getOriginalHeight();

                    // The view's own opacity, clamped to 0..1, caps the alpha reached at the end
                    // of the fade-in.
                    float maxAlpha = Math.min(1, Math.max(0, ((LorrinoAnimatedView) v).getOriginalAlpha()));
                    float start = ((LorrinoAnimatedView) v).getInboundTransition().alpha.start;
                    float end = ((LorrinoAnimatedView) v).getInboundTransition().alpha.end;

                    // A value of -1 means unset, and the fade-in then runs over offsets 0.6 to 1.
                    // Example: offset 0.8 gives a normalized 0.5, so alpha is half of maxAlpha.
                    start = start == -1 ? 0.6F : start;
                    end = end == -1 ? 1 : end;

                    float newAlpha = normalizeProgress(offset, start, end);
                    v.setAlpha(featureScalingProgress(newAlpha, 0F, maxAlpha));

                    // Interpolates from the inbound start rect to the resting rect. For example, a
                    // left margin going from 0 to 300 is 150 at progress 0.5.
                    v.setLayoutParams(featureScalingProgress(params, newOffset, defaultInX, defaultInY, defaultInWidth, defaultInHeight, layoutParamsInX, layoutParamsInY, layoutParamsInWidth, layoutParamsInHeight));

                } else if (((LorrinoAnimatedView) v).getOutboundTransition() != null) {

                    float defaultOutX = ((LorrinoAnimatedView) v).getAnimationLeftOutboundMargin();
                    float layoutParamsOutX = ((LorrinoAnimatedView) v).getOriginalLeftMargin();
                    float newOffset = normalizeProgress(offset, ((LorrinoAnimatedView) v).getOutboundTransition().frame.start, ((LorrinoAnimatedView) v).getOutboundTransition().frame.end);

                    float defaultOutY = ((LorrinoAnimatedView) v).getAnimationTopOutboundMargin();
                    float layoutParamsOutY = ((LorrinoAnimatedView) v).getOriginalTopMargin();

                    float defaultOutWidth = ((LorrinoAnimatedView) v).getOutboundWidth();
                    float layoutParamsOutWidth = ((LorrinoAnimatedView) v).getOriginalWidth();

                    float defaultOutHeight = ((LorrinoAnimatedView) v).getOutboundHeight();
                    float layoutParamsOutHeight = ((LorrinoAnimatedView) v).getOriginalHeight();

                    float maxAlpha = Math.min(1, Math.max(0, ((LorrinoAnimatedView) v).getOriginalAlpha()));
                    float start = ((LorrinoAnimatedView) v).getOutboundTransition().alpha.start;
                    float end = ((LorrinoAnimatedView) v).getOutboundTransition().alpha.end;

                    // An unset outbound alpha fades over offsets 0 to 0.4. Progress runs from
                    // maxAlpha down to 0, so at offset 0.2 alpha is half of maxAlpha.
                    start = start == -1 ? 0 : start;
                    end = end == -1 ? 0.4F : end;

                    float newAlpha = normalizeProgress(offset, start, end);
                    v.setAlpha(featureScalingProgress(newAlpha, maxAlpha, 0F));

                    // The arguments are swapped compared with the inbound call: progress 0 is the
                    // resting rect and progress 1 is the outbound end rect.
                    v.setLayoutParams(featureScalingProgress(params, newOffset, layoutParamsOutX, layoutParamsOutY, layoutParamsOutWidth, layoutParamsOutHeight, defaultOutX, defaultOutY, defaultOutWidth, defaultOutHeight));
                    v.requestLayout();
                }
            }
        }
    }

    /**
     * Maps the pager offset to a 0..1 progress within the window start..end. Below or at start it
     * gives 0, at or above end it gives 1, and inside the window it scales linearly, so offset
     * 0.25 in window 0..0.5 gives 0.5. A zero-width window acts as a step: at 1, progress stays 0
     * until the offset reaches 1; at 0, progress is 1 for any positive offset; anywhere else,
     * progress is 1 once the offset reaches start.
     */
    private float normalizeProgress(float offset, float start, float end){
        float result = 1;

        if (start == end){
            if (start == 1){
                if (offset < 1){
                    result = 0;
                }
            } else if (start == 0){
                if (!(offset > 0)){
                    result = 0;
                }
            } else {
                if ((offset == start) || (offset >= start)){
                    result = 1;
                } else {
                    result = 0;
                }
            }
        } else {
            if (offset <= start ){
                result = 0;
            } else if ((offset >= end)){
                result = 1;
            } else {
                result = featureScalingProgress(offset, 0, 1, start, end);
            }
        }

        return result;
    }

    /**
     * Linear map of value from minValue..maxValue onto min..max. Value 0.5, mapped from 0..1 onto
     * 100..300, gives 200. normalizeProgress calls this only when start and end differ, so the
     * divisor is not zero there.
     */
    private float featureScalingProgress(float value, float min, float max, float minValue, float maxValue){
        return (((value - minValue) * (max - min)) / (maxValue - minValue)) + min;
    }

    /**
     * Shorthand for a progress in 0..1: 0 gives min and 1 gives max.
     */
    private float featureScalingProgress(float value, float min, float max){
        return featureScalingProgress(value, min, max, 0, 1);
    }

    /**
     * Writes the interpolated margins and size into params in place and returns the same object.
     * Each value is truncated to int, so 150.9 becomes 150.
     */
    private FrameLayout.LayoutParams featureScalingProgress(FrameLayout.LayoutParams params, float offset, float minX, float minY, float minWidth, float minHeight, float maxX, float maxY, float maxWidth, float maxHeight){

        float newXOffset = featureScalingProgress(offset, minX, maxX);
        float newYOffset = featureScalingProgress(offset, minY, maxY);
        float newWidth = featureScalingProgress(offset, minWidth, maxWidth);
        float newHeight = featureScalingProgress(offset, minHeight, maxHeight);

        params.leftMargin = (int) newXOffset;
        params.topMargin = (int) newYOffset;
        params.width = (int) newWidth;
        params.height = (int) newHeight;

        return params;
    }

    /**
     * Drives all per-screen visibility and animation. ViewPager reports position as the page on
     * the left of the drag, and positionOffset runs from 0 to 1 as the next page slides in.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        private int currentPage = 0;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            currentPage = position;

            // Example: dragging from screen 1 to 2 at offset 0.3 makes current 1 and next 2.
            // Screen 1 runs outbound at 0.3, screen 2 runs inbound at 0.3, and every other screen
            // is hidden.
            int nextPage = currentPage + 1;

            // Lookups past the last screen return null, so on the final page only that page's own
            // views are updated.
            List<View> current = screens.get(currentPage);
            List<View> next = screens.get(nextPage);

            if (current != null) {
                showViews(current);
                updateProgress(current, positionOffset, false);
            }

            if (next != null) {
                showViews(next);
                updateProgress(next, positionOffset, true);
            }

            for (Integer key : screens.keySet()){
                if ((key != currentPage)&&(key != nextPage)){
                    hideViews(screens.get(key));
                }
            }
        }


        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {

            switch (state){
                case ViewPager.SCROLL_STATE_IDLE:
                    // onPageScrolled overwrites currentPage on its next callback, so this value
                    // only matters until then.
                    currentPage = viewPager.getCurrentItem();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reads each ElementsOrder entry as a screen index and a type value separated by a dot. For
     * each entry it builds the element for that type from the sub-object named after it, and adds
     * the element both to newFrame and to that screen's list. Each builder indexes the
     * sub-object's per-screen lists by screen index, so those lists need an entry for every screen
     * that uses them. The screen 0 image count is reset here, before any image load can report
     * back.
     */
    private Map<Integer, List<View>> fillScreen(List<SubObject> subObjects, FrameLayout newFrame, ArrayList<String> screens) {

        Map<Integer, List<View>> mapOfScreens = new HashMap<Integer, List<View>>();
        imagesOnFirstScreenCounter = getImagesCountOnFirstScreen(screens);

        for (String pair : screens) {
            // Example: "1.3" splits into "1" and "3", meaning screen 1 with type value 3. The dot
            // is escaped because split takes a regex. A non-numeric part throws
            // NumberFormatException.
            String[] parts = pair.split("\\.");
            Integer position = Integer.valueOf(parts[0]);
            View view = null;

            List<View> listOfViews;

            // Several entries may share a screen. The list is reused, so views accumulate in entry
            // order, which is also their drawing order in the frame.
            if (!mapOfScreens.containsKey(position)) {
                listOfViews = new ArrayList<View>();
            } else {
                listOfViews = mapOfScreens.get(position);
            }

            ViewGroup.LayoutParams frameParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            // Reapplied on each entry; the same fill-parent params are used every time.
            newFrame.setLayoutParams(frameParams);

            if ((parts.length > 1) && (parts[1] != null)) {
                // A type value unknown to LorrinoViewType yields no view, but its screen index
                // still gets an entry, and so still a page.
                LorrinoViewType type = LorrinoViewType.getByValue(Integer.valueOf(parts[1]));

                if (type != null) {
                    switch (type) {
                        case TEXT:
                            view = addText(newFrame, getSubObjectByName("Text", subObjects), position);
                            break;
                        case TEXT2:
                            view = addText(newFrame, getSubObjectByName("Text2", subObjects), position);
                            break;
                        case TEXT3:
                            view = addText(newFrame, getSubObjectByName("Text3", subObjects), position);
                            break;
                        case TEXT4:
                            view = addText(newFrame, getSubObjectByName("Text4", subObjects), position);
                            break;
                        case CTA:
                            view = addButton(newFrame, getSubObjectByName("CTA", subObjects), position);
                            break;
                        case CTA2:
                            view = addButton(newFrame, getSubObjectByName("CTA2", subObjects), position);
                            break;
                        case CTA3:
                            view = addButton(newFrame, getSubObjectByName("CTA3", subObjects), position);
                            break;
                        case CTA4:
                            view = addButton(newFrame, getSubObjectByName("CTA4", subObjects), position);
                            break;
                        case OVERLAY:
                            view = addOverlay(newFrame, getSubObjectByName("Overlay", subObjects), position);
                            break;
                        case OVERLAY2:
                            view = addOverlay(newFrame, getSubObjectByName("Overlay2", subObjects), position);
                            break;
                        case OVERLAY3:
                            view = addOverlay(newFrame, getSubObjectByName("Overlay3", subObjects), position);
                            break;
                        case BG:
                            view = addOverlay(newFrame, getSubObjectByName("BG", subObjects), position);
                            break;
                        case IMAGE:
                            view = addImage(newFrame, getSubObjectByName("Image", subObjects), position);
                            break;
                        case IMAGE2:
                            view = addImage(newFrame, getSubObjectByName("Image2", subObjects), position);
                            break;
                        case IMAGE3:
                            view = addImage(newFrame, getSubObjectByName("Image3", subObjects), position);
                            break;
                        case IMAGE4:
                            view = addImage(newFrame, getSubObjectByName("Image4", subObjects), position);
                            break;
                        case IMAGE5:
                            view = addImage(newFrame, getSubObjectByName("Image5", subObjects), position);
                            break;
                    }
                }
            }

            // The builders always return a view, even when its show flag is false, so a view is
            // null only for an unknown type or an entry with no type part.
            if (view != null){
                newFrame.addView(view);
                listOfViews.add(view);
            }

            mapOfScreens.put(position, listOfViews);
        }

        return mapOfScreens;
    }

    /**
     * A linear scan that keeps the last match, so with duplicate names the later sub-object wins.
     * Returns null when no name matches.
     */
    private SubObject getSubObjectByName(String name, List<SubObject> subObjects){
        SubObject result = null;

        for (SubObject subObject : subObjects){
            if (subObject.name.equals(name)){
                result = subObject;
            }
        }

        return result;
    }

    /**
     * Counts ElementsOrder entries on screen 0 whose type is one of the five image types. Every
     * entry must have a type part here, because parts[1] is read without a length check. The count
     * includes images whose show flag is false; addImage subtracts those.
     */
    private int getImagesCountOnFirstScreen(List<String> strings){

        int count = 0;

        for (String pair : strings) {
            String[] parts = pair.split("\\.");
            Integer position = Integer.valueOf(parts[0]);
            Integer value = Integer.valueOf(parts[1]);

            // Only screen 0 matters, because only its images hold back the dialog.
            if (position == 0) {
                if (value != null) {
                    LorrinoViewType type = LorrinoViewType.getByValue(value);

                    if (type != null) {
                        switch (type) {
                            case IMAGE:
                            case IMAGE2:
                            case IMAGE3:
                            case IMAGE4:
                            case IMAGE5:
                                count++;
                                break;
                        }
                    }
                }
            }

        }

        return count;
    }

    /**
     * MomentOptions arrives as a JSON string in additionalInfo. Any other type, or null, leaves
     * the white background.
     */
    private void processMomentOptions(ViewPager viewPager, SubObject o){
        viewPager.setBackgroundColor(Color.WHITE);


        if ((o != null) && (o.additionalInfo != null) && (o.additionalInfo instanceof String)){

            Gson gson = new Gson();
            String momentOptionsJson = (String)o.additionalInfo;
            MomentOptions momentOptions = null;

            momentOptions = gson.fromJson(momentOptionsJson, MomentOptions.class);

            setScreenBackground(viewPager, momentOptions);

            // Options-level analytics run once per showMoment, as soon as the options are read and
            // before any view exists.
            if (momentOptions.e3pa != null){
                performThirdPartyAnalytics(momentOptions.e3pa);
            }
        }
    }

    /**
     * bgg is a color list in the RRGGBBAA form that parseGradientColors reads; backslashes are
     * stripped first. One color gives a solid fill and more give a top-to-bottom gradient. A
     * string with no usable color sets a null drawable, which clears the white set earlier.
     */
    private void setScreenBackground(ViewPager viewPager, MomentOptions momentOptions) {

        if ((momentOptions == null) || (momentOptions.bgg == null)){
            return;
        }

        int[] gradientColors = parseGradientColors(momentOptions.bgg.replaceAll("\\\\", ""));
        GradientDrawable gradientDrawable = null;

        if (gradientColors != null) {
            if (gradientColors.length == 1){
                gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(gradientColors[0]);
            } else {
                gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
            }
        }

        viewPager.setBackgroundDrawable(gradientDrawable);
    }

    /**
     * Builds a text element for the given screen from per-screen lists in subObject. The
     * sub-object must exist, and its show, frame, color, fontSize and alignment lists must have an
     * entry at this position. With show false, an empty transparent view is returned. The resting
     * rect is stored on the view so updateProgress can bring it back there.
     */
    private View addText(FrameLayout frameLayout, SubObject subObject, int position){

        LorrinoTextView textView = new LorrinoTextView(activity);
        textView.setBackgroundColor(Color.TRANSPARENT);

        // The show flag for this screen decides whether anything more than an empty view is built.
        if (subObject.show.get(position)){

            int[] rect = parsePositionAndSize(subObject.frame.get(position));
            int[] size = getCalculatedSize(rect[2], rect[3]);
            int[] coordinates = getCalculatedCoordinates(rect[0], rect[1]);

            // A width at or beyond the display width becomes MATCH_PARENT, so that box fills the
            // parent. The stored original width stays the computed pixel value.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size[0] >= displayMetrics.widthPixels ? ViewGroup.LayoutParams.MATCH_PARENT : size[0], size[1]);
            layoutParams.leftMargin = coordinates[0];
            layoutParams.topMargin = coordinates[1];
            layoutParams.gravity = Gravity.TOP;

            // Text is read from a per-screen list and rendered as HTML. With no list, the view
            // stays empty.
            if ((subObject.additionalInfo != null) && (subObject.additionalInfo instanceof List)){
                String additionalInfo = ((ArrayList<String>) subObject.additionalInfo).get(position);
                textView.setText(Html.fromHtml(additionalInfo));
            }

            textView.setTextColor(getColor(((ArrayList<String>) subObject.color).get(position)));
            // The font size is in design units scaled by display height, then set in raw pixels.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getYOffsetRatio(subObject.fontSize.get(position)));
            textView.setGravity(getGravityFromAlignment(subObject.alignment.get(position)));

            // An empty font list is skipped. A non-empty one must have an entry at this position.
            if ((subObject.fontName != null) && (subObject.fontName.size() > 0)){
                String fontName = subObject.fontName.get(position);

                // Any name other than roboto is loaded from assets as the name plus .ttf. A
                // missing asset throws a RuntimeException, which is caught, so the default
                // typeface remains.
                if (!DEFAULT_FONT_NAME.equalsIgnoreCase(fontName)){

                    try {
                        Typeface typeFace = Typeface.createFromAsset(activity.getAssets(), fontName + ".ttf");
                        textView.setTypeface(typeFace);
                    } catch (RuntimeException ex){
                        Log.e(TAG, "Default font will be used instead of: " + fontName + ". You can add your custom font to your app's assets folder");
                    }
                } else if (Lorrino.DEBUG_LOG) {
                    Log.d(TAG, "Default font will be used. You can add your custom font from the dashboard");
                }
            }

            // Opacity is set both on the view and as the animation cap, which updateProgress
            // clamps to 0..1.
            if (subObject.opacity != null) {
                float opacity = subObject.opacity.get(position);
                textView.setAlpha(opacity);
                textView.setOriginalAlpha(opacity);
            }

            textView.setLayoutParams(layoutParams);

            textView.setOriginalLeftMargin(coordinates[0]);
            textView.setOriginalTopMargin(coordinates[1]);
            textView.setOriginalWidth(size[0]);
            textView.setOriginalHeight(size[1]);

            // Must run after the resting rect is stored, because animations without a from or to
            // rect fall back to it.
            parseAnimation(subObject, position, textView, coordinates, size);
        }
        return textView;
    }

    /**
     * Follows the same layout steps as addText, using the button lists. Appearance comes from a
     * GradientDrawable: a fill color, a corner radius given as a percentage of half the shorter
     * side, and a border width in dp converted with the display density. The parsed action decides
     * the click handling.
     */
    private View addButton(FrameLayout frameLayout, SubObject subObject, int position){

        LorrinoButton button = new LorrinoButton(activity);
        
        // Buttons use their own buttonShow flags rather than show.
        if (subObject.buttonShow.get(position)){
        
            int[] rect = parsePositionAndSize(subObject.frame.get(position));
            int[] size = getCalculatedSize(rect[2], rect[3]);
            int[] coordinates = getCalculatedCoordinates(rect[0], rect[1]);
            
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size[0], size[1]);
            layoutParams.leftMargin = coordinates[0] + 0;
            layoutParams.topMargin = coordinates[1];
            layoutParams.gravity = Gravity.TOP;

            button.setText(subObject.buttonText.get(position));
            // Removes Button's default transformation, so the text shows with its case as given.
            button.setTransformationMethod(null);
            button.setTextColor(getColor(subObject.buttonTextColor.get(position)));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getYOffsetRatio(subObject.buttonFontSize.get(position)));
            // Horizontal alignment comes from the data; vertical centering is always added.
            button.setGravity(getGravityFromAlignment(subObject.buttonTextAlignment.get(position)) | Gravity.CENTER_VERTICAL);

            if ((subObject.buttonFontName != null) && (subObject.buttonFontName.size() > 0)){
                String fontName = subObject.buttonFontName.get(position);
                if (!DEFAULT_FONT_NAME.equalsIgnoreCase(fontName)) {
                    try {
                        Typeface typeFace = Typeface.createFromAsset(activity.getAssets(), fontName + ".ttf");
                        button.setTypeface(typeFace);
                    } catch (RuntimeException ex) {
                        Log.e(TAG, "Default font will be used instead of: " + fontName + ". You can add your custom font to your app's assets folder");
                    }
                } else {
                    Log.e(TAG, "Default font will be used. You can add your custom font into your app's assets folder");
                }                  
            }
            
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(getColor(subObject.buttonBackgroundColor.get(position)));
            gradientDrawable.setCornerRadius(calculateCornerRadius(subObject.buttonCornerRadius.get(position), size[0], size[1]));
            // Example: border width 2 at density 3.0 gives a 6 px stroke; the float product is
            // truncated.
            gradientDrawable.setStroke((int) (subObject.buttonBorderWidth.get(position) * displayMetrics.density), getColor(subObject.buttonBorderColor.get(position)));

            button.setBackgroundDrawable(gradientDrawable);
            
            if (subObject.opacity != null) {
                float opacity = subObject.opacity.get(position);
                button.setAlpha(opacity);
                button.setOriginalAlpha(opacity);
            }

            // Only the action at this screen index is used. A JSON null parses to null and leaves
            // the button without a listener.
            if ((subObject.action != null) && (subObject.action.size() > 0)){
                Action action = parseAction(subObject.action.get(position));

                if (action != null) {
                    setActionForButton(action, button);
                }
            }
            
            button.setLayoutParams(layoutParams);

            button.setOriginalLeftMargin(coordinates[0] + 0);
            button.setOriginalTopMargin(coordinates[1]);
            button.setOriginalWidth(size[0]);
            button.setOriginalHeight(size[1]);

            parseAnimation(subObject, position, button, coordinates, size);
            
        }
        
        return  button;
    }
    
    /**
     * Builds a plain shaped rectangle, used for both overlay and background elements. The fill
     * comes from the gradient string for this screen. When that string yields no color, the
     * overlay gets no background at all, and the corner radius and border are skipped with it.
     */
    private View addOverlay(FrameLayout frameLayout, SubObject subObject, int position){

        LorrinoOverlay overlay = new LorrinoOverlay(activity);
        
        if (subObject.show.get(position)){
        
            int[] rect = parsePositionAndSize(subObject.frame.get(position));
            int[] size = getCalculatedSize(rect[2], rect[3]);
            int[] coordinates = getCalculatedCoordinates(rect[0], rect[1]);
            
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size[0], size[1]);
            layoutParams.leftMargin = coordinates[0] + 0;
            layoutParams.topMargin = coordinates[1];
            layoutParams.gravity = Gravity.TOP;

            GradientDrawable gradientDrawable = null;

            // The gradient string follows the RRGGBBAA rules of parseGradientColors.
            int[] gradientColors = parseGradientColors(subObject.gradient.get(position));

            if (gradientColors != null) {
                if (gradientColors.length == 1){
                    gradientDrawable = new GradientDrawable();
                    gradientDrawable.setColor(gradientColors[0]);
                } else {
                    gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                }
            }

            if (gradientDrawable != null){
                gradientDrawable.setCornerRadius(calculateCornerRadius(subObject.cornerRadius.get(position), size[0], size[1]));
                gradientDrawable.setStroke((int) (subObject.borderWidth.get(position) * displayMetrics.density), getColor(subObject.borderColor.get(position)));

                overlay.setBackgroundDrawable(gradientDrawable);
            }

            overlay.setLayoutParams(layoutParams);

            if (subObject.opacity != null) {
                float opacity = subObject.opacity.get(position);
                overlay.setAlpha(opacity);
                overlay.setOriginalAlpha(opacity);
            }

            overlay.setOriginalLeftMargin(coordinates[0] + 0);
            overlay.setOriginalTopMargin(coordinates[1]);
            overlay.setOriginalWidth(size[0]);
            overlay.setOriginalHeight(size[1]);

            parseAnimation(subObject, position, overlay, coordinates, size);


        }
        return overlay;
    }

    /**
     * Builds an image element and starts its load. For screen 0 it must keep
     * imagesOnFirstScreenCounter in step with getImagesCountOnFirstScreen. Each screen 0 image
     * either loads with a callback that calls firstScreenImageDone, or is subtracted here when it
     * is hidden, has no source, or has no usable URL, so it does not hold back the dialog.
     */
    private View addImage(FrameLayout frameLayout, SubObject subObject, int position){

        LorrinoImageView imageView = new LorrinoImageView(activity);
        
        if (subObject.show.get(position)){
        
            int[] rect = parsePositionAndSize(subObject.frame.get(position));
            int[] size = getCalculatedSize(rect[2], rect[3]);
            int[] coordinates = getCalculatedCoordinates(rect[0], rect[1]);
            
            // The MATCH_PARENT values are replaced right after by the computed pixel size.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.leftMargin = coordinates[0] + 0;
            layoutParams.topMargin = coordinates[1];
            layoutParams.width = size[0];
            layoutParams.height = size[1];
            layoutParams.gravity = Gravity.TOP;
                        
            imageView.setLayoutParams(layoutParams);
            // FIT_XY stretches the bitmap to fill the box, ignoring its aspect ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            if (subObject.opacity != null) {
                float opacity = subObject.opacity.get(position);
                imageView.setAlpha(opacity);
                imageView.setOriginalAlpha(opacity);
            }

            if ((subObject.additionalInfo != null) && (subObject.additionalInfo instanceof List)){
                // Offline entries are per-density path maps chosen by getImagePathForOfflineMode.
                // Online entries are strings of image names chosen by parseUrlsString.
                if (isOfflineMode){
                    Map<String, String> imageMap = ((ArrayList<Map<String, String>>)subObject.additionalInfo).get(position);
                    String imagePath = getImagePathForOfflineMode(imageMap);
                    if (imagePath != null) {
                        // Only main-thread loads on screen 0 get a callback. Images on other
                        // screens load at low priority and are not counted.
                        if (Utils.isMainThread()){
                            if (position != 0) {
                                restClient.loadImageFromMainThread(imagePath, imageView, size[0], size[1], Picasso.Priority.LOW);
                            } else {
                            restClient.loadImageFromMainThreadWithCallback(imagePath, imageView, size[0], size[1], Picasso.Priority.HIGH, new Callback() {
                                @Override
                                public synchronized void onSuccess() {
                                    firstScreenImageDone();
                                }
                                @Override
                                public void onError() {
                                    firstScreenImageDone();
                                }
                            }, position);
                            }
                        } else {
                            // The background-thread load has no callback, so the counter is
                            // cleared and the dialog is shown without waiting for screen 0 images.
                            restClient.loadImageFromBgThread(imagePath, imageView, size[0], size[1], position == 0 ? Picasso.Priority.HIGH: Picasso.Priority.LOW);
                            imagesOnFirstScreenCounter = 0;
                        }
                    } else if (position == 0) {
                        imagesOnFirstScreenCounter--;
                    }
                } else {
                    String[] urls = parseUrlsString(((ArrayList<String>) subObject.additionalInfo).get(position));
                    if (urls.length > 0) {
                        // The URL joins the server base, a path segment from the known-images
                        // config, and the name chosen for the display density.
                        String imageUrl = serverKnownUserImages.baseURL + "/" + serverKnownUserImages.knownImages.cn.url + urls[0];
                        if (Utils.isMainThread()){
                            if (position != 0) {
                                restClient.loadImageFromMainThread(imageUrl, imageView, size[0], size[1], Picasso.Priority.LOW);
                            }
                            else {
                                restClient.loadImageFromMainThreadWithCallback(imageUrl, imageView, size[0], size[1], Picasso.Priority.HIGH, new Callback() {
                                    @Override
                                    public synchronized void onSuccess() {
                                        firstScreenImageDone();
                                    }
                                    @Override
                                    public void onError() {
                                        firstScreenImageDone();
                                    }
                                }, position);
                            }
                        } else {
                            restClient.loadImageFromBgThread(imageUrl, imageView, size[0], size[1], position == 0 ? Picasso.Priority.HIGH: Picasso.Priority.LOW);
                            imagesOnFirstScreenCounter = 0;
                        }
                    } else if (position == 0) {
                        imagesOnFirstScreenCounter--;
                    }
                }
            } else if (position == 0) {
                imagesOnFirstScreenCounter--;
            }



            imageView.setOriginalLeftMargin(coordinates[0] + 0);
            imageView.setOriginalTopMargin(coordinates[1]);
            imageView.setOriginalWidth(size[0]);
            imageView.setOriginalHeight(size[1]);

            parseAnimation(subObject, position, imageView, coordinates, size);
        } else if (position == 0) {
            imagesOnFirstScreenCounter--;
        }
        
        return imageView;
    }
    
    /**
     * Returns a percentage of half the shorter side, using integer steps. Width 200, height 81 and
     * 50 percent give 81 / 2 = 40, then 40 times 50 is 2000, and 2000 divided by 100 is 20.
     */
    private int calculateCornerRadius(int percentage, int width, int height){
        int dimen = Math.min(height, width);
        return (dimen / 2 * percentage) / 100;
    }
    
    /**
     * Colors go to Color.parseColor as given, after a leading #, so six or eight hex digits are
     * expected. The marker xxxxxx yields 0, a fully transparent color. Any other unparsable value
     * throws IllegalArgumentException.
     */
    private int getColor(String alphaRgb){
        return "xxxxxx".equals(alphaRgb) ? 0 : Color.parseColor("#" + alphaRgb);
    }
    
    /**
     * Returns null for input containing "null" or "{}", or with no 8-character word. Each color
     * arrives as RRGGBBAA and is rotated to AARRGGBB, the form Color.parseColor expects. Example:
     * "FF000080" becomes "#80FF0000", red at half alpha. Pattern.MULTILINE does not
     * affect this pattern because the pattern has no anchors.
     */
    private int[] parseGradientColors(String rawColorString){
        int[] gradArray = null;
        String noNull = "null";
        String noEmpty = "{}";

        // Callers treat the null result as no color: the background is cleared, or the overlay is
        // left without one.
        if (rawColorString.contains(noNull) || rawColorString.contains(noEmpty)){
            return gradArray;
        }

        List<String> colors = null;
        // \w matches letters, digits and underscore, so a run of 16 such characters yields two
        // colors.
        String regExp = "(\\w{8})";

        Pattern pattern = Pattern.compile(regExp, Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(rawColorString);

        while (matcher.find()){
            if (colors == null){
                colors = new ArrayList<String>();
            }

            colors.add(matcher.group(1));
        }

        if (colors != null){
            gradArray = new int[colors.size()];
            for (int i = 0; i < colors.size(); i++){
                String argb = colors.get(i).substring(6, 8) + colors.get(i).substring(0, 6);
                gradArray[i] = Color.parseColor("#" + argb);
            }
        }

        return gradArray;
    }
    
    /**
     * An unrecognized alignment gives TOP. CENTER centers horizontally only; vertical placement is
     * left to the caller.
     */
    private int getGravityFromAlignment(String alignment) {
        int gravity = Gravity.TOP;
        
        Alignment enumAlignment = Alignment.getAlignmentByString(alignment);
        
        if (enumAlignment != null){
            switch (enumAlignment) {
                case CENTER:
                    gravity = Gravity.CENTER_HORIZONTAL;
                    break;
                case LEFT:
                    gravity = Gravity.LEFT;
                    break;
                case RIGHT:
                    gravity = Gravity.RIGHT;
                    break;
            }            
        }
        return gravity;
    }
    
    /**
     * Turns a rect string such as {{10, 20}, {100, 50}} into x, y, width and height. Braces and
     * spaces are removed, leaving 10,20,100,50. At least four comma-separated integers are
     * required; any extra values are ignored.
     */
    private int[] parsePositionAndSize(String data){
        int parsedData [];
        String cleanedParam1 = data.replaceAll("\\{", "");
        String cleanedParam2 = cleanedParam1.replaceAll("\\}", "");
        String cleanedParam3 = cleanedParam2.replaceAll(" ", "");
        
        String [] parsedString = cleanedParam3.split("\\,");
        
        parsedData = new int [4];
        for (int i = 0; i < 4; i++){
            parsedData[i] = getPixelsForScreen(Integer.valueOf(parsedString[i]));
        }        
        
        return parsedData;
    }

    private int getPixelsForScreen(int value) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        return value;
    }

    private int getStatusBarHeight(){
        return (int)(24 * displayMetrics.density);
    }
    
    /**
     * Maps design coordinates on a 360 by 592 grid to pixels. On a 1080 by 1776 display both
     * factors are 3, so x 10 becomes 30 and y 20 becomes 60. Results are truncated to int.
     */
    private int[] getCalculatedCoordinates(int x, int y){
        int coordinates [] = new int [2];
        if (x != 0){
            coordinates[0] = (int)((displayMetrics.widthPixels/360f) * x);
        }

        if (y != 0){
            coordinates[1] = (int)((displayMetrics.heightPixels/592f) * y);
        }
        
        return  coordinates;
    }

    /**
     * Uses the same scaling as getCalculatedCoordinates for width and height; a 100 by 50 box
     * becomes 300 by 150 on that display.
     */
    private int[] getCalculatedSize(int width, int height){
        int size [] = new int [2];
        if (width != 0){
            size[0] = (int)((displayMetrics.widthPixels/360f) * width);
        }

        if (height != 0){
            size[1] = (int)((displayMetrics.heightPixels/592f) * height);
        }
        
        return  size;
    }
    
    /**
     * Scales a font size against a height of 640 units. On a display 1920 pixels tall, size 14
     * becomes 42 px.
     */
    private int getYOffsetRatio(float textSize){
        return (int)((displayMetrics.heightPixels/640f) * textSize);
    }
    
    /**
     * Strips braces, brackets, spaces and quotes, splits on commas, and chooses an image name by
     * density bucket. Example: ["a","b","c","d"] yields one slot, filled with d on xx-high and
     * above, c on x-high, b on high, and a on medium or low. Densities not listed get the same
     * choice as xx-high. Fewer than four names leave an empty array, so the caller skips the load.
     */
    private String[] parseUrlsString(String rawDataString){
        String[] parsedData = null;
        
        String cleanedParam1 = rawDataString.replaceAll("\\{", "");
        String cleanedParam2 = cleanedParam1.replaceAll("\\}", "");
        String cleanedParam3 = cleanedParam2.replaceAll(" ", "");
        String cleanedParam4 = cleanedParam3.replaceAll("\\[", "");
        String cleanedParam5 = cleanedParam4.replaceAll("\\]", "");
        String cleanedParam6 = cleanedParam5.replaceAll("\"", "");

        String [] parsedString = cleanedParam6.split("\\,");
        
        if (parsedString.length > 0){
            parsedData = new String[parsedString.length/4];
        }
        
        for (int i = 0; i < parsedData.length; i++){
            switch (displayMetrics.densityDpi) {
                case DisplayMetrics.DENSITY_XXXHIGH:
                case DisplayMetrics.DENSITY_560:
                case DisplayMetrics.DENSITY_XXHIGH:
                case DisplayMetrics.DENSITY_420:
                case DisplayMetrics.DENSITY_400:
                    parsedData[i] = parsedString[i + 3];
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                case DisplayMetrics.DENSITY_360:
                    parsedData[i] = parsedString[i + 2];
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                case DisplayMetrics.DENSITY_280:
                    parsedData[i] = parsedString[i + 1];
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                case DisplayMetrics.DENSITY_LOW:
                    parsedData[i] = parsedString[i];
                    break;
                default:
                    parsedData[i] = parsedString[i + 3];
            }
        }
        
        return parsedData;
    }

    /**
     * Builds an asset URL from the density key: mdpi for medium and low, hdpi for high and 280,
     * xhdpi for x-high and 360, and xxhdpi for all other densities. A missing key is joined as the
     * text null, so the map needs the key for the device's bucket. A null or empty map returns
     * null, and the caller then skips the load.
     */
    private String getImagePathForOfflineMode(Map<String, String> pathMap){

        if ((pathMap == null) || (pathMap.isEmpty())){
            return null;
        }

        String result = null;

        switch (displayMetrics.densityDpi){
            case DisplayMetrics.DENSITY_MEDIUM:
            case DisplayMetrics.DENSITY_LOW:
                result = "file:///android_asset/Images/" + pathMap.get("mdpi");
                break;

            case DisplayMetrics.DENSITY_HIGH:
            case DisplayMetrics.DENSITY_280:
                result = "file:///android_asset/Images/" + pathMap.get("hdpi");
                break;

            case DisplayMetrics.DENSITY_XHIGH:
            case DisplayMetrics.DENSITY_360:
                result = "file:///android_asset/Images/" + pathMap.get("xhdpi");
                break;

            case DisplayMetrics.DENSITY_XXHIGH:
            case DisplayMetrics.DENSITY_XXXHIGH:
            case DisplayMetrics.DENSITY_560:
            case DisplayMetrics.DENSITY_420:
            case DisplayMetrics.DENSITY_400:
                result = "file:///android_asset/Images/" + pathMap.get("xxhdpi");
                break;

            default:
                result = "file:///android_asset/Images/" + pathMap.get("xxhdpi");
        }

        return result;
    }

    /**
     * Parses the action JSON from the button's per-screen list. Gson throws JsonSyntaxException on
     * malformed input.
     */
    private Action parseAction(String rawAction){
        return new Gson().fromJson(rawAction, Action.class);
    }

    /**
     * Built-in action types get a fixed listener. A name that is not a built-in type is matched
     * against userDefinedActions. In the built-in listeners the order is context, goal, dismiss,
     * event, then analytics, so event observers and analytics blocks run after the dialog has been
     * asked to close.
     */
    private void setActionForButton(final Action action, Button button){
        ActionType actionType = ActionType.getActionTypeByValue(action.n);

        if (actionType != null) {

            switch (actionType) {
                case NEXT_SCREEN:
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (viewPager != null) {
                                // ViewPager clamps an index past the last page, so on the final
                                // screen the page stays the same while the notifications still
                                // fire.
                                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);

                                if (momentContext != null) {
                                    notifyObserversAboutButtonClick(momentContext);
                                }
                                if (action.c) {
                                    notifyObserversAndCallGoalReached();
                                }
                                if (action.em) {
                                    dismissMoment();
                                }
                                if (action.e != null) {
                                    notifyObserversAboutEvent(action.e);
                                }
                                if (action.e3pa != null) {
                                    performThirdPartyAnalytics(action.e3pa);
                                }
                            }
                        }
                    });
                    break;

                case PREVIOUS_SCREEN:
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // On screen 0 the whole click, notifications included, does nothing.
                            if ((viewPager != null) && (viewPager.getCurrentItem() > 0)) {
                                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                                if (momentContext != null) {
                                    notifyObserversAboutButtonClick(momentContext);
                                }

                                if (action.c) {
                                    notifyObserversAndCallGoalReached();
                                }
                                if (action.em) {
                                    dismissMoment();
                                }
                                if (action.e != null) {
                                    notifyObserversAboutEvent(action.e);
                                }
                                if (action.e3pa != null) {
                                    performThirdPartyAnalytics(action.e3pa);
                                }
                            }
                        }
                    });
                    break;

                case CLOSE_ONBOARDING:
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Acts only while the dialog is showing. em is not checked, because
                            // this action always dismisses, last of all.
                            if ((momentDlg != null) && (momentDlg.isShowing())) {
                                if (momentContext != null) {
                                    notifyObserversAboutButtonClick(momentContext);
                                }

                                if (action.c) {
                                    notifyObserversAndCallGoalReached();
                                }
                                if (action.e != null) {
                                    notifyObserversAboutEvent(action.e);
                                }
                                if (action.e3pa != null) {
                                    performThirdPartyAnalytics(action.e3pa);
                                }
                                dismissMoment();
                            }
                        }
                    });
                    break;

                case REDIRECT_TO_APPSTORE:
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Lorrino.DEBUG_LOG) {
                                Log.d(TAG, "redirect to: " + action.u);
                            }
                            // Notifications and dismissal run only after startActivity returns.
                            // When no app can open the URI, ActivityNotFoundException is logged
                            // and nothing else happens.
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action.u)));
                                if (momentContext != null) {
                                    notifyObserversAboutButtonClick(momentContext);
                                }

                                if (action.c) {
                                    notifyObserversAndCallGoalReached();
                                }

                                if (action.em) {
                                    dismissMoment();
                                }

                                if (action.e != null) {
                                    notifyObserversAboutEvent(action.e);
                                }

                                if (action.e3pa != null) {
                                    performThirdPartyAnalytics(action.e3pa);
                                }

                            } catch (ActivityNotFoundException anfe) {
                                Log.e(TAG, "Cannot find Google Play app on device");
                            }
                        }
                    });
                    break;

                case LAUNCH_MOMENT:
                    // Does not touch the pager. The launch request is published last, after any
                    // dismissal, so observers see the current moment close first.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (momentContext != null) {
                                notifyObserversAboutButtonClick(momentContext);
                            }

                            if (action.c) {
                                notifyObserversAndCallGoalReached();
                            }

                            if (action.em) {
                                dismissMoment();
                            }

                            if (action.e != null) {
                                notifyObserversAboutEvent(action.e);
                            }

                            if (action.e3pa != null) {
                                performThirdPartyAnalytics(action.e3pa);
                            }

                            if (action.mn != null){
                                notifyObserversAboutLaunchMoment(action.mn);
                            }
                        }
                    });
                    break;
            }
        } else if ((userDefinedActions != null) && (!userDefinedActions.isEmpty())) {
            // Each user action with a matching name has its click listener set up with the
            // context, this instance and the action. When several names match, the last listener
            // set stays on the button.
            for (LorrinoAction userAction : userDefinedActions) {
                if (userAction.getName().equals(action.n)) {
                    if (momentContext != null) {
                        userAction.getClickListener().setContext(momentContext);
                    }

                    userAction.getClickListener().setMomentUtils(this);
                    userAction.getClickListener().setAction(action);

                    button.setOnClickListener(userAction.getClickListener());
                }
            }
        }        
    }

    /**
     * Reads the animation JSON for this screen and stores on the view the transitions, an inbound
     * start rect from frame.from, and an outbound end rect from frame.to. Each rect is converted
     * the same way as the element's own rect. A transition with a frame but no from or to rect
     * uses the resting coordinates and size, so it animates only alpha.
     */
    private void parseAnimation(SubObject subObject, int position, View view, int [] coordinates, int[] size) {
        if ((subObject != null) &&
                (subObject.animation != null) &&
                (!subObject.animation.isEmpty())) {

            // The animation list must have an entry at this screen index; a null entry means there
            // is no animation on that screen.
            String rawAnimation = subObject.animation.get(position);

            if (rawAnimation != null) {
                Animation animation = new Gson().fromJson(rawAnimation, Animation.class);
                Map<String, int[]> posAndSizeMap = new HashMap<String, int[]>();

                // Transitions are stored even without a frame. The rect setters below then run
                // only for directions that had a frame.
                if (animation.inboundTransition != null) {
                    if (animation.inboundTransition.frame != null){
                        if (animation.inboundTransition.frame.from != null){
                            int [] ints = parsePositionAndSize(animation.inboundTransition.frame.from);
                            int[] inCoordinates = getCalculatedCoordinates(ints[0], ints[1]);
                            int[] inSize = getCalculatedSize(ints[2], ints[3]);

                            posAndSizeMap.put(INBOUND_POS_KEY, inCoordinates);
                            posAndSizeMap.put(INBOUND_SIZE_KEY, inSize);
                        } else {
                            posAndSizeMap.put(INBOUND_POS_KEY, coordinates);
                            posAndSizeMap.put(INBOUND_SIZE_KEY, size);
                        }
                    }

                    ((LorrinoAnimatedView)view).setInboundTransition(animation.inboundTransition);
                }

                if (animation.outboundTransition != null) {
                    if (animation.outboundTransition.frame != null) {
                        if (animation.outboundTransition.frame.to != null) {
                            int [] outInts = parsePositionAndSize(animation.outboundTransition.frame.to);
                            int[] outCoordinates = getCalculatedCoordinates(outInts[0], outInts[1]);
                            int[] outSize = getCalculatedSize(outInts[2], outInts[3]);

                            posAndSizeMap.put(OUTBOUND_POS_KEY, outCoordinates);
                            posAndSizeMap.put(OUTBOUND_SIZE_KEY, outSize);
                        } else {
                            posAndSizeMap.put(OUTBOUND_POS_KEY, coordinates);
                            posAndSizeMap.put(OUTBOUND_SIZE_KEY, size);
                        }
                    }

                    ((LorrinoAnimatedView)view).setOutboundTransition(animation.outboundTransition);
                }

                // The view must be an LorrinoAnimatedView, or the casts throw.
                if (!posAndSizeMap.isEmpty()) {
                    if (posAndSizeMap.containsKey(INBOUND_POS_KEY)) {
                        ((LorrinoAnimatedView)view).setAnimationLeftInboundMargin(posAndSizeMap.get(INBOUND_POS_KEY)[0] + 0);
                        ((LorrinoAnimatedView)view).setAnimationTopInboundMargin(posAndSizeMap.get(INBOUND_POS_KEY)[1]);
                        ((LorrinoAnimatedView)view).setInboundWidth(posAndSizeMap.get(INBOUND_SIZE_KEY)[0]);
                        ((LorrinoAnimatedView)view).setInboundHeight(posAndSizeMap.get(INBOUND_SIZE_KEY)[1]);
                    }

                    if (posAndSizeMap.containsKey(OUTBOUND_POS_KEY)) {
                        ((LorrinoAnimatedView)view).setAnimationLeftOutboundMargin(posAndSizeMap.get(OUTBOUND_POS_KEY)[0] + 0);
                        ((LorrinoAnimatedView)view).setAnimationTopOutboundMargin(posAndSizeMap.get(OUTBOUND_POS_KEY)[1]);
                        ((LorrinoAnimatedView)view).setOutboundWidth(posAndSizeMap.get(OUTBOUND_SIZE_KEY)[0]);
                        ((LorrinoAnimatedView)view).setOutboundHeight(posAndSizeMap.get(OUTBOUND_SIZE_KEY)[1]);
                    }
                }
            }
        }
    }

    /**
     * Returns an indicator for the first sub-object named Indicator whose first show flag is true,
     * or null. Its top margin scales offsetY plus 600 on the 592-unit grid, so offsetY -40 gives
     * 560, which is 1680 px on a display 1776 pixels tall. The dot radius is 5 dp, and the colors
     * are hex strings parsed as given with a leading #.
     */
    private CirclePageIndicator addIndicator(List<SubObject> subs){

        CirclePageIndicator indicator = null;

        for (SubObject subObject : subs){

            if ((subObject.name.equals("Indicator") && subObject.show.get(0)) ) {

                indicator = new CirclePageIndicator(activity);

                FrameLayout.LayoutParams layoutParamsIndicator = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int[] coordinates = getCalculatedCoordinates(0, getPixelsForScreen(subObject.offsetY + 600));
                layoutParamsIndicator.topMargin = coordinates[1];
                layoutParamsIndicator.gravity = Gravity.CENTER_HORIZONTAL;

                indicator.setRadius(5 * displayMetrics.density);
                indicator.setPageColor(Color.parseColor("#" + subObject.color));
                indicator.setFillColor(Color.parseColor("#" + subObject.selectedColor));
                indicator.setStrokeColor(Color.TRANSPARENT);
                indicator.setLayoutParams(layoutParamsIndicator);

                return indicator;
            }
        }

        return indicator;
    }

    /**
     * setChanged is needed before each notifyObservers, because Observable delivers only when the
     * changed flag is set and clears the flag after delivery. Sends the context along with a
     * message that names the moment.
     */
    public void notifyObserversAboutButtonClick(Map<String, Object> momentContext){
        setChanged();
        notifyObservers(new LorrinoResponse(LorrinoResponseType.RETURN_CONTEXT, new StringBuilder().append("Return context from moment: ").append(moment.name).toString(), null, momentContext));
    }

    /**
     * Reports the goal with the moment name as the payload.
     */
    public void notifyObserversAndCallGoalReached() {
        setChanged();
        notifyObservers(new LorrinoResponse(LorrinoResponseType.CALL_GOAL_REACHED, null, null, moment.name));

    }

    /**
     * Reports a named event from a button action.
     */
    public void notifyObserversAboutEvent(String event) {
        setChanged();
        notifyObservers(new LorrinoResponse(LorrinoResponseType.EVENT, null, null, event));
    }

    /**
     * For each key, runs every listed value through the block registered under that key, in array
     * order: {k: [a, b]} performs a, then b, on block k. Keys with no block are skipped. e3pa
     * itself must not be null, because isEmpty is called on it.
     */
    public void performThirdPartyAnalytics(Map<String, String[]> e3pa){
        if ((!e3pa.isEmpty()) && (thirdPartyAnalytics != null) && (!thirdPartyAnalytics.isEmpty())){
            for (String key : e3pa.keySet()){
                for (String value : e3pa.get(key)){
                    LorrinoBlock lorrinoBlock = thirdPartyAnalytics.get(key);
                    if (lorrinoBlock != null) {
                        lorrinoBlock.perform(value);
                    }
                }
            }
        }
    }

    /**
     * Asks observers to launch another moment by name; this class does not open it itself.
     */
    public void notifyObserversAboutLaunchMoment(String momentName){
        setChanged();
        notifyObservers(new LorrinoResponse(LorrinoResponseType.LAUNCH_MOMENT, null, null, momentName));
    }

    /**
     * Marks the dialog through setCloseAction, then dismisses it. While the dialog is not showing
     * this does nothing, so repeated calls have no further effect.
     */
    public void dismissMoment(){
        if ((momentDlg != null) && momentDlg.isShowing()){
            momentDlg.setCloseAction(true);
            momentDlg.dismiss();
        }
    }

    /**
     * Reports false before the first dialog is created and after it is dismissed.
     */
    public boolean isMomentShowing(){
        return (momentDlg != null && momentDlg.isShowing());
    }
}
