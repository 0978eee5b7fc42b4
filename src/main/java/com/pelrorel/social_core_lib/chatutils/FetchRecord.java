/*
 * Holds a key, a time stamp and a WPRFetisher, all set once in the constructor and never changed;
 * only the fetcher and the time stamp have getters.
 */
package com.pelrorel.social_core_lib.chatutils;

import com.pelrorel.social_core_lib.entities.WPRFetisher;

import java.util.Calendar;

public class FetchRecord {
    private String key;
    private Calendar timestamp;
    private WPRFetisher fetcher;

    public FetchRecord(String key, Calendar timestamp, WPRFetisher fetcher) {
        this.key = key;
        this.timestamp = timestamp;
        this.fetcher = fetcher;
    }

    public WPRFetisher getFetcher() {
        return fetcher;
    }

    public Calendar getTimestamp() {
        return timestamp;
    }
}
