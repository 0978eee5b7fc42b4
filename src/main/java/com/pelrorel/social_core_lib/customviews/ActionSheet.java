/*
 * Bottom sheet of text buttons laid over the activity's root_view, with a blurred snapshot of that
 * root as its backdrop. show() inflates the layout, stacks one button per item from the bottom up,
 * and slides the menu in. A tap on a button or on the backdrop goes through dismiss(), which acts
 * only once the slide-in has ended; the slide-out then removes the sheet and frees its bitmap. A
 * static flag shared by every instance lets only one sheet be shown at a time, and listener calls
 * carry the untranslated item strings kept as view tags.
 */
package com.pelrorel.social_core_lib.customviews;


import com.pelrorel.resources.R;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.ImageUtils;

import java.util.ArrayList;

public class ActionSheet extends RelativeLayout implements View.OnClickListener {

    public interface ActionSheetListener {
        public void onItemSelected(String id);
    }

    /**
     * Set by show(); receives the tag of the tapped button and, after the slide-out, the cancel
     * button's tag.
     */
    ActionSheetListener callback;
    /**
     * Items are matched against this list by equals. It stays set on the instance after
     * showWithDisabled, so a later show() on the same sheet still disables them.
     */
    public ArrayList<String> disabledItems;
    /**
     * Static, so it is shared by every ActionSheet: while any sheet is open, show() on another
     * instance returns without doing anything.
     */
    private static boolean isOpen = false;

    public ActionSheet(Context context) {
        super(context);
    }

    /**
     * Stays false until the slide-in animation ends, so taps during the first 500 ms do not start
     * the slide-out; it is never set back to false.
     */
    private boolean canDismiss = false;

    public void show(ArrayList<String> items, String cancelButton, ActionSheetListener itemSelect) {
        // A call made while any sheet is open is ignored entirely, including the listener passed
        // in.
        if (!isOpen) {
            isOpen = true;
            this.setTag(this.getClass().getName());
            AdManager.getInstance().setReady(false);
            this.callback = itemSelect;
            ((Activity) getContext()).getLayoutInflater().inflate(R.layout.general_popup_menu, this);
            ((ViewGroup) ((Activity) getContext()).findViewById(R.id.root_view)).addView(this);
            // The lines above need an Activity context whose layout has a root_view ViewGroup: the
            // sheet inflates its layout into itself and then joins root_view.
            RelativeLayout buttonLayout = (RelativeLayout) findViewById(R.id.general_menu);
            TextView cancel = (TextView) findViewById(R.id.close_general_menu);
            cancel.setText(AppUtils.translate(getContext(), cancelButton).toUpperCase());
            AppUtils.enableTouchFade(cancel);
            cancel.setOnClickListener(this);
            cancel.setTag(cancelButton);
            // Buttons stack upward: item 0 sits just above the cancel button and every later item
            // sits above the one before it, so the list reads from bottom to top.
            for (int i = 0; i < items.size(); i++) {
                String item = items.get(i);
                TextView button = (TextView) ((Activity) getContext()).getLayoutInflater().inflate(
                        R.layout.popup_menu_button, null);
                button.setText(AppUtils.translate(getContext(), item).toUpperCase());
                button.setOnClickListener(this);
                // Ids start at 1 because RelativeLayout treats an anchor id of 0 as no anchor.
                // With three items, item 2 gets id 3 and is placed above id 2, which is item 1.
                button.setId(i + 1);
                AppUtils.enableTouchFade(button);
                button.setTag(item);
                RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);

                if (i == 0) {
                    buttonParams.addRule(RelativeLayout.ABOVE, R.id.close_general_menu);
                    buttonParams.bottomMargin = AppUtils.dpToPx(10, getContext());
                } else {
                    buttonParams.addRule(RelativeLayout.ABOVE, i);
                    // The -1 dp margin makes each later button overlap the one below it slightly.
                    buttonParams.bottomMargin = AppUtils.dpToPx(-1, getContext());
                }

                // A zero-sized view aligned to all four edges of the button takes on the button's
                // bounds. Because it is added before the button, it draws popup_button_bg behind
                // it.
                View layout = new View(getContext());
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(0, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_LEFT, i + 1);
                layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, i + 1);
                layoutParams.addRule(RelativeLayout.ALIGN_TOP, i + 1);
                layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, i + 1);
                layout.setBackgroundResource(R.drawable.popup_button_bg);
                buttonLayout.addView(layout, layoutParams);
                buttonLayout.addView(button, buttonParams);

                // Matching uses the untranslated item string. A disabled item stays visible at
                // half opacity with no click listener.
                if (disabledItems != null && disabledItems.contains(items.get(i))) {
                    button.setOnClickListener(null);
                    AppUtils.setAlphaCompat(button, 0.5f);
                    button.setEnabled(false);
                }
            }

            final ImageView blurredView = (ImageView) findViewById(R.id.general_menu_blurred);
            Bitmap sourceBitmap = ImageUtils.captureViewBitmap(((Activity) getContext())
                    .findViewById(R.id.root_view));
            Bitmap blurredBitmap = ImageUtils.blurBitmap(getContext(), sourceBitmap, 3);
            // The capture is recycled as soon as blurBitmap returns, so blurBitmap must not hand
            // back that same bitmap.
            sourceBitmap.recycle();

            blurredView.setImageBitmap(blurredBitmap);

            // The backdrop consumes every touch so nothing behind the sheet reacts. Only
            // ACTION_DOWN asks to dismiss, and it does not call the listener directly.
            blurredView.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        dismiss();
                    }

                    return true;
                }
            });

            slideIn();
        }
    }

    /**
     * Stores the disabled list before show() reads it in its button loop.
     */
    public void showWithDisabled(ArrayList<String> items, ArrayList<String> disabledItems, String cancelButton,
                                 ActionSheetListener itemSelect) {
        this.disabledItems = disabledItems;
        show(items, cancelButton, itemSelect);
    }

    /**
     * Keeps a second slide-out from starting when a button and the backdrop are both tapped.
     */
    boolean dismissing = false;

    /**
     * Does nothing until the slide-in has ended. After that, every call clears the shared open
     * flag, but the slide-out starts only on the first.
     */
    public void dismiss() {
        if (canDismiss) {
            isOpen = false;
            if (!dismissing) {
                dismissing = true;
                slideOut();
            }
        }
    }

    private void slideIn() {
        View blurredView = findViewById(R.id.general_menu_background);
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(500);
        blurredView.startAnimation(animation);

        RelativeLayout menuWrapper = (RelativeLayout) findViewById(R.id.general_menu);
        // Over 500 ms the menu moves up from one full menu height below its place to its final
        // position, while the background fades in alongside it.
        TranslateAnimation animation1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        animation1.setDuration(500);
        animation1.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // From here on, dismiss() can run.
                canDismiss = true;
            }
        });
        menuWrapper.startAnimation(animation1);
    }

    private void slideOut() {
        View blurredView = findViewById(R.id.general_menu_background);
        if (blurredView.getAnimation() == null) {
            // You need to check the animation else you might call two at once
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(500);
            blurredView.startAnimation(animation);

            RelativeLayout menuWrapper = (RelativeLayout) findViewById(R.id.general_menu);
            // The reverse of the slide-in: the menu moves from its place down by its own height.
            TranslateAnimation animation1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
            animation1.setDuration(500);

            animation1.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    ((ViewGroup) getParent()).removeView(ActionSheet.this);
                    // The sheet keeps its children after leaving its parent, so these lookups
                    // still find their views. Every close ends with this call carrying the cancel
                    // button's tag; after a button tap, it follows the call onClick already made
                    // with that button's tag.
                    callback.onItemSelected((String) findViewById(R.id.close_general_menu).getTag());
                    final ImageView blurredView = (ImageView) findViewById(R.id.general_menu_blurred);
                    // The blurred backdrop is released only after removal, so it is not drawn once
                    // freed.
                    ImageUtils.recycleImage(blurredView, getContext());
                    ImageUtils.releaseImageBitmap(blurredView, getContext());
                }
            });
            menuWrapper.startAnimation(animation1);

        }
    }

    @Override
    public void onClick(View v) {
        // The listener gets the tapped button's tag even when dismiss() did nothing because the
        // slide-in had not yet ended.
        dismiss();
        callback.onItemSelected((String) v.getTag());
    }

    /**
     * Reports the static flag, so it is true when any sheet is open, not only this one.
     */
    public boolean isOpen() {
        return isOpen;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A sheet that leaves with its screen, without dismiss(), frees the shared flag.
        if (!dismissing) {
            isOpen = false;
        }
    }
}
