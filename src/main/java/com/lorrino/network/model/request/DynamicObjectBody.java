/*
 * Request body for one dynamic object: session id, name, type as an int and an untyped default
 * value; only the name has a getter.
 */
package com.lorrino.network.model.request;

public class DynamicObjectBody {

    private String sessionID;
    private String dObjName;
    private int dObjType;
    private Object defaultValue;

    public DynamicObjectBody(String sessionID, String dObjName, int dObjType, Object defaultValue) {
        this.sessionID = sessionID;
        this.dObjName = dObjName;
        this.dObjType = dObjType;
        this.defaultValue = defaultValue;
    }

    public String getdObjName() {
        return dObjName;
    }
}
