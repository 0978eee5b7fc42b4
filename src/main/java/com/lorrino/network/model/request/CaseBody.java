/*
 * Request body with the session id, a case name and its number of states, the count held as a
 * string; only caseName is readable.
 */
package com.lorrino.network.model.request;

public class CaseBody {

    private String sessionID;
    private String caseName;
    private String numberOfStates;

    public CaseBody(String sessionID, String caseName, String numberOfStates) {
        this.sessionID = sessionID;
        this.caseName = caseName;
        this.numberOfStates = numberOfStates;
    }

    public String getCaseName() {
        return caseName;
    }
}
