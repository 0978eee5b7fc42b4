/*
 * Request body for a named event with a raw Map of attributes and the session id; only eventName
 * has a getter.
 */
package com.lorrino.network.model.request;

import java.util.Map;

public class EventBody {

    private String sessionID;
    private String eventName;
    private Map attributes;

    public EventBody(String sessionID, String eventName, Map attributes) {
        this.sessionID = sessionID;
        this.eventName = eventName;
        this.attributes = attributes;
    }

    public String getEventName() {
        return eventName;
    }
}
