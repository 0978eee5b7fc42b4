/*
 * Declares two no-argument callbacks, one for scrolling up and one for scrolling down.
 */
package com.pelrorel.social_core_lib.interfaces;

public interface ScrollListener {
    void onScrollUp();
    void onScrollDown();
}
