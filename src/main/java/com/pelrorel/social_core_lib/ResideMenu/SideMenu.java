/*
 * The menu view sits first in the content frame with a 0x0 size and stays GONE; opening and
 * closing work by transforming the content view. open changes as soon as openMenu or close runs,
 * while the 250 ms animation plays on; onMenuOpened fires at once, onMenuClosed only when the
 * closing animation ends. attachToActivity must run first: until then content is null and nothing
 * opens or intercepts.
 */
package com.pelrorel.social_core_lib.ResideMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelrorel.resources.R;

import java.util.ArrayList;

/**
 * Side menu: slides and shrinks the activity's root_view aside to show the menu laid out behind
 * it. Swiping right outside the ignored views opens it; a tap on the shrunk content closes it.
 */
public class SideMenu extends FrameLayout {

    public interface MenuListener {
        void onMenuOpened();

        void onMenuClosed();

        default void onMenuStateChanged() {
        }

        default void onMenuTour() {
        }
    }

    private static final float SCALE = 0.75f;
    private View content;
    private View scrollView;
    private MenuListener listener;
    private final ArrayList<View> ignoredViews = new ArrayList<View>();
    private final boolean[] disabledDirections = new boolean[2];
    private boolean open;
    private boolean tracking;
    private float downX, downY;

    public SideMenu(Context context) {
        super(context);
        setVisibility(GONE);
    }

    /**
     * Hooks the menu into the activity; its root_view (else the last child of the content frame)
     * is the view that slides.
     */
    public void attachToActivity(Activity activity) {
        ViewGroup frame = (ViewGroup) activity.findViewById(android.R.id.content);
        frame.addView(this, 0, new LayoutParams(0, 0));
        content = activity.findViewById(R.id.root_view);
        // If the frame had no child before this menu was added, the last child is the menu itself.
        if (content == null) content = frame.getChildAt(frame.getChildCount() - 1);
    }

    public void setScrollView(View scrollView) {
        this.scrollView = scrollView;
    }

    public void setDirectionDisable(int direction) {
        disabledDirections[direction] = true;
    }

    public void setMenuListener(MenuListener listener) {
        this.listener = listener;
    }

    public void addIgnoredView(View v) {
        if (v != null && !ignoredViews.contains(v)) ignoredViews.add(v);
    }

    public void removeIgnoredView(View v) {
        ignoredViews.remove(v);
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * direction 0 shows the left menu (the content moves right), 1 the right one.
     */
    public void openMenu(int direction) {
        if (open || content == null || disabledDirections[direction]) return;
        // Set before the animation, so isOpen is true while the content still moves and repeated
        // calls do nothing.
        open = true;
        if (listener != null) {
            listener.onMenuOpened();
            listener.onMenuStateChanged();
        }
        int w = content.getWidth();
        // The pivot sits on the edge nearest the menu, so that edge holds still as the view
        // shrinks.
        content.setPivotX(direction == 0 ? 0 : w);
        content.setPivotY(content.getHeight() / 2f);
        // Shift is 60% of the unscaled width: a 1000 px view shrinks to 750 px and moves 600 px
        // right, leaving 0 to 600 for the menu.
        content.animate().scaleX(SCALE).scaleY(SCALE).translationX(direction == 0 ? w * 0.6f : -w * 0.6f)
                .setDuration(250).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (open && listener != null) listener.onMenuTour();
                    }
                }).start();
    }

    public void close() {
        // open clears at once, so openMenu can start again before this animation ends.
        if (!open) return;
        open = false;
        content.animate().scaleX(1f).scaleY(1f).translationX(0).setDuration(250).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (!open && listener != null) {
                    listener.onMenuClosed();
                    listener.onMenuStateChanged();
                }
            }
        }).start();
    }

    /**
     * Puts the content back in place at once and scrolls the menu to its top.
     */
    public void reset() {
        // Snaps back only when closed, cancelling a closing animation mid-way; the scroll reset
        // below runs either way.
        if (content != null && !open) {
            content.animate().cancel();
            content.setScaleX(1f);
            content.setScaleY(1f);
            content.setTranslationX(0);
        }
        if (scrollView != null) scrollView.scrollTo(0, 0);
    }

    /**
     * Fed every touch of the activity before it is dispatched; true means the menu used it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (content == null) return false;
        float dx = ev.getRawX() - downX;
        // E.g. a system slop of 24 px means the finger must move more than 72 px sideways.
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop() * 3;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                // Open: only a down on the shrunk content may close it. Closed: any down outside
                // the ignored views may open it.
                tracking = open ? isOnContent(ev) : !isOnIgnoredView(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Fires once per gesture when horizontal travel beats both the threshold and
                // vertical travel: dx 100, dy 40 toggles; dx 100, dy 120 does not.
                if (tracking && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(ev.getRawY() - downY)) {
                    tracking = false;
                    if (open) close();
                    else openMenu(dx > 0 ? 0 : 1);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // An open menu closes on lifting after a down on its content with no qualifying
                // swipe.
                if (open && tracking) {
                    close();
                    return true;
                }
                break;
        }
        // While open, every event on the shrunk content is claimed, so the content's own views get
        // no taps.
        return open && isOnContent(ev);
    }

    private boolean isOnContent(MotionEvent ev) {
        int[] location = new int[2];
        content.getLocationOnScreen(location);
        // Compares x only: right-shifted content counts from its on-screen left edge, left-shifted
        // content up to its scaled right edge; a left edge at 600 px accepts x from 600.
        return content.getTranslationX() >= 0 ? ev.getRawX() >= location[0]
                : ev.getRawX() <= location[0] + content.getWidth() * content.getScaleX();
    }

    private boolean isOnIgnoredView(MotionEvent ev) {
        Rect rect = new Rect();
        for (View v : ignoredViews) {
            if (v.isShown() && v.getGlobalVisibleRect(rect) && rect.contains((int) ev.getRawX(), (int) ev.getRawY()))
                return true;
        }
        return false;
    }
}
