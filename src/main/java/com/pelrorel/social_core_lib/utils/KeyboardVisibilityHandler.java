/*
 * Tracks whether the soft keyboard is showing by measuring, on each layout pass of the attached
 * root layout, how much of the window the visible frame leaves out. attach registers the layout
 * listener, and detach removes it and drops the KeyboardListener. While the keyboard is open, the
 * KeyboardListener hears true on every pass. On the first closed pass after an open one it hears
 * false, and focus moves to the requestFocus view. hideKeyboardOnTouch reads the same flag to
 * swallow touches while the keyboard is up.
 */
package com.pelrorel.social_core_lib.utils;


import com.pelrorel.resources.R;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
public class KeyboardVisibilityHandler {

    RelativeLayout rootLayout;
    KeyboardListener listener;
    protected boolean keyboardVisible = false;
    private boolean wasVisible = false;

    public interface KeyboardListener {
        void onVisibilityChanged(boolean visible);
    }

    public void attach(RelativeLayout rootLayout, KeyboardListener listener) {
        this.rootLayout = rootLayout;
        this.listener = listener;
        this.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void hideKeyboardOnTouch(final EditText editText) {
        // The EditText's context is cast to Activity, so it must belong to one; when there is no
        // touchInterceptor view, nothing is installed.
        final LinearLayout touchInterceptor = (LinearLayout) ((Activity) editText.getContext()).findViewById(R.id.touchInterceptor);

        if(touchInterceptor != null) {
            touchInterceptor.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(keyboardVisible) {
                        AppUtils.hideKeyboard(editText);
                        // Returning true consumes the touch so that it only dismisses the
                        // keyboard; while the keyboard is hidden, touches pass on.
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    public void detach() {
        if(rootLayout != null) {
            // The newer removal method exists only from Jelly Bean on; older versions need the
            // older name.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            } else {
                this.rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }

        }
        listener = null;
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout(){
            final LinearLayout requestFocus = (LinearLayout) rootLayout.findViewById(R.id.requestFocus);
            Rect r = new Rect();
            ((View)rootLayout.getParent()).getWindowVisibleDisplayFrame(r);
            int screenHeight = ((View)rootLayout.getParent()).getRootView().getHeight();
            // Screen height minus the visible frame's height; above a third counts as an open
            // keyboard, e.g. 1920 with a 1000 px frame gives 920 > 640.
            int keypadHeight = screenHeight - (r.bottom - r.top);
            boolean isOpened = keypadHeight > screenHeight / 3;
            if(isOpened) {
                wasVisible = true;
                keyboardVisible = true;
                if(listener != null) {
                    listener.onVisibilityChanged(keyboardVisible);
                }
            } else {
                // wasVisible makes the closed branch fire once per close, not on every layout pass
                // while the keyboard stays hidden.
                if(wasVisible) {
                    keyboardVisible = false;
                    if(requestFocus != null) {
                        requestFocus.requestFocus();
                    }
                    if(listener != null) {
                        listener.onVisibilityChanged(keyboardVisible);
                    }
                }
                wasVisible = false;
            }
        }
    };

    public boolean isKeyboardVisible() {
        return keyboardVisible;
    }
}
