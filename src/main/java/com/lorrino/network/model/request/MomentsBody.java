/*
 * Request body sending the session id together with a list of LorrinoMoment definitions; it
 * exposes no getters.
 */
package com.lorrino.network.model.request;

import com.lorrino.model.LorrinoMoment;

import java.util.List;

public class MomentsBody {

    private String sessionID;
    private List<LorrinoMoment> moments;

    public MomentsBody(String sessionID, List<LorrinoMoment> moments) {
        this.sessionID = sessionID;
        this.moments = moments;
    }
}
