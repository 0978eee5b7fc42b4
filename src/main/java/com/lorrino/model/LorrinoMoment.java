/*
 * Moment definition with a name, version, show flag, int type, action names and a maxScreens
 * string; only the name has a getter.
 */
package com.lorrino.model;

import java.util.List;

public class LorrinoMoment {

    private String name;
    private String version;
    private boolean show;
    /**
     * LorrinoMomentType values map to 1 and 2 through getValue.
     */
    private int type;
    private List<String> actions;
    private String maxScreens;

    public LorrinoMoment(String name, String version, boolean show, int type, List<String> actions, String maxScreens) {
        this.name = name;
        this.version = version;
        this.show = show;
        this.type = type;
        this.actions = actions;
        this.maxScreens = maxScreens;
    }

    public String getName() {
        return name;
    }
}
