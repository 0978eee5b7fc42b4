/*
 * EditText that recomputes its text size with AutoResizeTextView.fittingSize whenever its text,
 * its size or the requested text size changes, keeping the last requested size as the upper limit.
 */
package com.pelrorel.social_core_lib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * EditText that shrinks its text size, down to 8sp, until the typed text fits on one line.
 */
public class AutoResizeEditText extends EditText {

    private float maxTextSize;

    public AutoResizeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // An explicit size request becomes the new upper limit before fitting.
        maxTextSize = getTextSize();
        fit();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private void fit() {
        // Calls super.setTextSize so the limit is not replaced by the shrunken size; the check
        // skips calls made before the constructor has set the limit.
        if (maxTextSize > 0) super.setTextSize(TypedValue.COMPLEX_UNIT_PX, AutoResizeTextView.fittingSize(this, maxTextSize));
    }
}
