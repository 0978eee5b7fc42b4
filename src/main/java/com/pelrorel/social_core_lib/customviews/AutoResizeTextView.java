/*
 * TextView that, whenever its text, its size or the requested text size changes, shrinks the text
 * one pixel at a time from the last requested size until a single line fits its width. fittingSize
 * holds the measuring loop and is shared with AutoResizeEditText.
 */
package com.pelrorel.social_core_lib.customviews;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text size, down to 8sp, until the text fits on one line.
 */
public class AutoResizeTextView extends TextView {

    private float maxTextSize;

    public AutoResizeTextView(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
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
        if (maxTextSize > 0) super.setTextSize(TypedValue.COMPLEX_UNIT_PX, fittingSize(this, maxTextSize));
    }

    /**
     * The largest size up to maxSize (and not below 8sp) at which the view's text fits its width.
     */
    static float fittingSize(TextView view, float maxSize) {
        // The width left for text after compound padding and drawables; before layout it is 0 or
        // less, and then no shrinking happens.
        int available = view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, view.getResources().getDisplayMetrics());
        // Measures with a copy, so trying sizes does not change the view's own paint.
        TextPaint paint = new TextPaint(view.getPaint());
        String text = view.getText().toString();
        float size = maxSize;
        paint.setTextSize(size);
        while (available > 0 && size > minSize && paint.measureText(text) > available) paint.setTextSize(--size);
        return size;
    }
}
