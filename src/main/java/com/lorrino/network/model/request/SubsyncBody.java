/*
 * Request body that carries only the session id.
 */
package com.lorrino.network.model.request;

public class SubsyncBody {

    private String sessionID;

    public SubsyncBody(String sessionID) {
        this.sessionID = sessionID;
    }
}
