/*
 * Declares one callback, onRefresh, that takes no arguments and returns nothing.
 */
package com.pelrorel.social_core_lib.interfaces;

public interface RefreshListener {
        void onRefresh();
    }
