/*
 * A TextView that reads custom XML attributes when inflated. fontType picks one of five raw font
 * resources, and an optional text key is translated through AppUtils.translate and shown,
 * upper-cased when the allCaps attribute is true. Font loading casts the context to BaseActivity,
 * so with any other context these constructors throw ClassCastException. The one-argument
 * constructor does no attribute work.
 */
package com.pelrorel.social_core_lib.customviews;


import com.pelrorel.resources.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.utils.AppUtils;

public class MyTextView extends TextView
{
    /**
     * Possible fontType values; 1, a missing attribute and any unknown value all fall through to
     * the regular font.
     */
    public static int FONT_REGULAR = 1;
    public static int FONT_BOLD = 2;
    public static int FONT_ITALIC = 3;
    public static int FONT_MINION_REGULAR = 4;
    public static int FONT_MINION_BOLD = 5;

    public MyTextView(Context context) {
        super(context);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        // Skipped in the layout editor preview, so the preview never loads fonts or translates
        // keys.
        if (!isInEditMode()) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MyTextView, 0, 0);
            try {
                int fontInt = a.getInteger(R.styleable.MyTextView_fontType, FONT_REGULAR);
                if (fontInt == FONT_BOLD) {
                    AppUtils.applyTypeface((BaseActivity) context, this, R.raw.lato_bold);
                }
                else if (fontInt == FONT_ITALIC) {
                    AppUtils.applyTypeface((BaseActivity) context, this, R.raw.lato_italic);
                }
                else if (fontInt == FONT_MINION_REGULAR) {
                    AppUtils.applyTypeface((BaseActivity) context, this, R.raw.minionpro_regular);
                }
                else if (fontInt == FONT_MINION_BOLD) {
                    AppUtils.applyTypeface((BaseActivity) context, this, R.raw.minionpro_bold);
                }
                else {
                    AppUtils.applyTypeface((BaseActivity) context, this, R.raw.lato_regular);
                }

                String textKey = a.getString(R.styleable.MyTextView_textKey);
                if (textKey != null) {
                    String newText = AppUtils.translate(context, textKey);
                    // Upper-casing happens after translation, so the translated string, not the
                    // key, is capitalised; toUpperCase() uses the default locale.
                    if (a.getBoolean(R.styleable.MyEditText_allCaps, false)) {
                        this.setText(newText.toUpperCase());
                    }
                    else {
                        this.setText(newText);
                    }
                }
            } finally {
                // Recycled in finally so the TypedArray is returned even if a font or translation
                // call throws.
                a.recycle();
            }
        }
    }
}
