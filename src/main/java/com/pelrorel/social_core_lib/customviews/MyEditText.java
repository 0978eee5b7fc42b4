/*
 * An EditText that reads custom XML attributes when inflated. A fontType value selects one of
 * three raw font resources, and optional text and hint keys are passed through AppUtils.translate
 * before being shown. Its input connection is wrapped, so soft-keyboard key events pass through
 * KeyEventConnection before reaching the default connection. The one-argument constructor skips
 * attribute handling, so instances built in code keep the default typeface.
 */
package com.pelrorel.social_core_lib.customviews;


import com.pelrorel.resources.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import com.pelrorel.social_core_lib.utils.AppUtils;

public class MyEditText extends EditText
{
    /**
     * Values the fontType attribute is compared with; anything other than 2 or 3, including a
     * missing attribute, gets the regular font.
     */
    public static int FONT_REGULAR = 1;
    public static int FONT_BOLD = 2;
    public static int FONT_ITALIC = 3;

    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        // Skipped in the layout editor preview, so the preview never loads fonts or calls
        // translate.
        if (!isInEditMode()) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MyEditText, 0, 0);
            // try/finally guarantees the TypedArray is recycled even if loading the font or
            // translating throws.
            try {
                int fontInt = a.getInteger(R.styleable.MyEditText_fontType, FONT_REGULAR);
                if (fontInt == FONT_BOLD) {
                    AppUtils.applyTypeface(context, this, R.raw.lato_bold);
                }
                else if (fontInt == FONT_ITALIC) {
                    AppUtils.applyTypeface(context, this, R.raw.lato_italic);
                }
                else {
                    AppUtils.applyTypeface(context, this, R.raw.lato_regular);
                }

                // Both keys are optional; when one is absent getString returns null and the text
                // or hint from XML is left as it is.
                String textKey = a.getString(R.styleable.MyEditText_textKey);
                if (textKey != null) {
                    this.setText(AppUtils.translate(context, textKey));
                }

                String hintKey = a.getString(R.styleable.MyEditText_hintKey);
                if (hintKey != null) {
                    this.setHint(AppUtils.translate(context, hintKey));
                }
            } finally {
                a.recycle();
            }
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Every connection the keyboard opens is wrapped; the mutable flag is passed straight
        // through to InputConnectionWrapper.
        return new KeyEventConnection(super.onCreateInputConnection(outAttrs), true);
    }

    private class KeyEventConnection extends InputConnectionWrapper
    {
        public KeyEventConnection(InputConnection targetInputConnection, boolean mutable) {
            super(targetInputConnection, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {

                }
            }

            // Every key event, delete presses included, is forwarded unchanged to the wrapped
            // connection.
            return super.sendKeyEvent(event);
        }
    }
}
