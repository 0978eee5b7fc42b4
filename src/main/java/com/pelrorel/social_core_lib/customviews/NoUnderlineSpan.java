/*
 * Clickable text span that turns the underline off in the paint while keeping the rest; its click
 * handler does nothing.
 */
package com.pelrorel.social_core_lib.customviews;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class NoUnderlineSpan extends ClickableSpan {

    String url;

    public NoUnderlineSpan(String url) {
        this.url = url;
    }

    @Override
    public void onClick(View widget) {
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
    }
}
