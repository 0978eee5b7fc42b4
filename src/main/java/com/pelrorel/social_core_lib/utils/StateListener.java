/*
 * Callback pair run when something enters and leaves a state.
 */
package com.pelrorel.social_core_lib.utils;

public interface StateListener {
    public void onEnter();
    public void onExit();
}
