/*
 * Two moment kinds, each fixed to an int that getValue returns.
 */
package com.lorrino.model;

public enum LorrinoMomentType {
    ON_LAUNCH(1),
    IN_SESSION(2);

    private int value;

    LorrinoMomentType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
