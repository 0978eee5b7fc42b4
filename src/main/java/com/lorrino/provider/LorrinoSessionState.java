/*
 * Four session states, named for the stages around a sync.
 */
package com.lorrino.provider;

public enum LorrinoSessionState {
    PRESYNC,
    SYNC_IN_PROGRESS,
    LIVE,
    FAILED
}
