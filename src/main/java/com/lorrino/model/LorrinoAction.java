package com.lorrino.model;

import com.lorrino.view.LorrinoOnClickListener;

/**
 * A named action that moment buttons can run; only the name is sent to the server.
 */
public class LorrinoAction {

    private String name;
    private transient LorrinoOnClickListener clickListener;

    public LorrinoAction(String name, LorrinoOnClickListener clickListener) {
        this.name = name;
        this.clickListener = clickListener;
    }

    public String getName() {
        return name;
    }

    public LorrinoOnClickListener getClickListener() {
        return clickListener;
    }
}
