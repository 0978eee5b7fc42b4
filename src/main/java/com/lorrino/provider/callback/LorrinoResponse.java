/*
 * Bundles a response type, title, message and untyped extra data, all set in the constructor; only
 * the type and the extra data have getters.
 */
package com.lorrino.provider.callback;

/**
 * What observers of Lorrino and MomentUtils receive.
 */
public class LorrinoResponse {

    private LorrinoResponseType type;
    private String title;
    private String message;
    private Object additionalData;

    public LorrinoResponse(LorrinoResponseType type, String title, String message, Object additionalData) {
        this.type = type;
        this.title = title;
        this.message = message;
        this.additionalData = additionalData;
    }

    public LorrinoResponseType getType() {
        return type;
    }

    public Object getAdditionalData() {
        return additionalData;
    }
}
