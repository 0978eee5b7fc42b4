/*
 * Request body naming a session, a case and the state reached in it, with the state number as a
 * string.
 */
package com.lorrino.network.model.request;

public class VisitBody {

    private String sessionID;
    private String caseName;
    private String stateNumber;

    public VisitBody(String sessionID, String caseName, String stateNumber) {
        this.sessionID = sessionID;
        this.caseName = caseName;
        this.stateNumber = stateNumber;
    }
}
