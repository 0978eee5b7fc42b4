package com.lorrino.provider;

/**
 * A third-party analytics hook that moments call with each value listed for it.
 */
public interface LorrinoBlock {
    void perform(String value);
}
