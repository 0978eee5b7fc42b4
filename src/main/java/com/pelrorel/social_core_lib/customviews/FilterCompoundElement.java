/*
 * Builds one horizontal filter row in code from four children: an icon, a header, a value that
 * fills the remaining width, and a star mark hidden by default. Each setter fills one child.
 * setEnabled also dims the whole row.
 */
package com.pelrorel.social_core_lib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.utils.AppUtils;

/**
 * One row of the search filter: an icon, a translated header, the chosen value and a premium
 * mark. It dims when disabled.
 */
public class FilterCompoundElement extends LinearLayout {

    private final ImageView image;
    private final TextView header;
    private final TextView value;
    private final ImageView dekadomLogo;

    public FilterCompoundElement(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        image = new ImageView(context);
        header = new TextView(context);
        value = new TextView(context);
        // Right-aligns the text inside the space the weight gives the value.
        value.setGravity(Gravity.END);
        dekadomLogo = new ImageView(context);
        // The platform's star drawable serves as the mark, hidden until setDekadomLogoVisibility
        // shows it.
        dekadomLogo.setImageResource(android.R.drawable.star_on);
        dekadomLogo.setVisibility(GONE);
        addView(image, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(header, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Width 0 with weight 1 makes the value take all the width the other views leave, which
        // pushes the mark to the far end.
        addView(value, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(dekadomLogo, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setHeaderText(String key) {
        // The key passes through AppUtils.translate, so the row shows the translated text, not the
        // key itself.
        header.setText(AppUtils.translate(getContext(), key));
    }

    public void setElementDisplayValue(String text) {
        value.setText(text);
    }

    public void clearValue() {
        value.setText("");
    }

    /**
     * Returns the TextView itself, so callers can read or restyle it directly.
     */
    public TextView getValue() {
        return value;
    }

    public void setImage(int resId) {
        image.setImageResource(resId);
    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE.
     */
    public void setDekadomLogoVisibility(int visibility) {
        dekadomLogo.setVisibility(visibility);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled row is drawn at half opacity; enabling it restores full opacity.
        setAlpha(enabled ? 1f : 0.5f);
    }
}
