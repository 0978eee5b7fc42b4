/*
 * Callback with no arguments and no result, run through perform.
 */
package com.lorrino.provider.callback;

public interface DismissBlock {
    void perform();
}
