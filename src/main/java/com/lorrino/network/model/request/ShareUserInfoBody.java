/*
 * Request body pairing the session id with a raw Map of user details, without getters.
 */
package com.lorrino.network.model.request;

import java.util.Map;

public class ShareUserInfoBody {

    private String sessionID;
    private Map userInfo;

    public ShareUserInfoBody(String sessionID, Map userInfo) {
        this.sessionID = sessionID;
        this.userInfo = userInfo;
    }
}
