/*
 * LinearLayout stacking an EditText above a right-aligned counter. The counter stays hidden until
 * setMaxChars caps the input length, and a text watcher then keeps it showing the typed count
 * against the maximum.
 */
package com.pelrorel.social_core_lib.customviews;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * EditText with a "typed/max" character counter under it once setMaxChars is called.
 */
public class CounterEditText extends LinearLayout {

    private final EditText editText;
    private final TextView counter;
    private int maxChars;

    public CounterEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        editText = new EditText(context);
        counter = new TextView(context);
        counter.setGravity(Gravity.END);
        // Hidden until setMaxChars is called, although the watcher updates its text even while it
        // is hidden.
        counter.setVisibility(GONE);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(counter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the current maxChars, so before setMaxChars the counter would read "n/0".
                counter.setText(s.length() + "/" + maxChars);
            }
        });
    }

    public EditText getEditText() {
        return editText;
    }

    public void setMaxChars(int maxChars) {
        this.maxChars = maxChars;
        // Replaces any existing input filters; the length filter refuses input beyond the limit.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxChars)});
        // Set here because the watcher runs only when the text changes: with a limit of 140 and 12
        // characters already typed, the counter reads "12/140" at once.
        counter.setText(editText.length() + "/" + maxChars);
        counter.setVisibility(VISIBLE);
    }
}
