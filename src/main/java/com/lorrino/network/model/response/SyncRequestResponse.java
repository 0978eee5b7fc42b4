/*
 * Sync result: error string, session id, moments, selected state per case, selected values per
 * DObj, and known user images.
 */
package com.lorrino.network.model.response;

import java.util.List;
import java.util.Map;

public class SyncRequestResponse {
    public String error;
    public String sessionID;
    public List<Moment> moments;
    public Map<String, String> selectedStatePerCase;
    public Map<String, List<Object>> selectedValuePerDObj;
    public ServerKnownUserImages serverKnownUserImages;
}
