/*
 * RelativeLayout subclass holding one static visibility flag shared by all subclasses.
 */
package com.pelrorel.social_core_lib.customviews;

import android.widget.RelativeLayout;

public class BaseOverlayLayout extends RelativeLayout {

    protected BaseOverlayLayout() {
        super(null);
    }

    public static boolean isVisible = false;
}
