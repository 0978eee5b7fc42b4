/*
 * Request body pairing a session id with LorrinoAction entries; it has no getters, so its fields
 * are only set.
 */
package com.lorrino.network.model.request;

import com.lorrino.model.LorrinoAction;

import java.util.List;

public class ActionsBody {

    private String sessionID;
    private List<LorrinoAction> actions;

    public ActionsBody(String sessionID, List<LorrinoAction> actions) {
        this.sessionID = sessionID;
        this.actions = actions;
    }
}
