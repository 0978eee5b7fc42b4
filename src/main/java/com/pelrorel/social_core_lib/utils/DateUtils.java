/*
 * Provides static helpers that compare Calendar values by calendar day, plus a sentinel Date later
 * than any other.
 */
package com.pelrorel.social_core_lib.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    /**
     * Long.MAX_VALUE milliseconds after the epoch is the latest instant a Date can hold, so this
     * compares after every other Date.
     */
    public static Date farFuture = new Date(Long.MAX_VALUE);

    /*Checks whether two Dates occur on the same day*/
    public static boolean isSameDay(Calendar date1, Calendar date2) {
        boolean isSame = true;

        // A null for either argument throws instead of returning false.
        if (date1 == null || date2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }

        // Era, then year, then day of year are compared, each read in that calendar's own time
        // zone, so two calendars set to one instant in different zones can count as different
        // days.
        if(date1.get(Calendar.ERA) != date2.get(Calendar.ERA))
            isSame = false;
        else if(date1.get(Calendar.YEAR) != date2.get(Calendar.YEAR))
            isSame = false;
        else if(date1.get(Calendar.DAY_OF_YEAR) != date2.get(Calendar.DAY_OF_YEAR))
            isSame = false;

        return isSame;
    }

    public static boolean isToday(Calendar calendar){
        // Compares against a fresh Calendar in the default time zone and locale; a null argument
        // reaches the exception in isSameDay.
        return isSameDay(calendar, Calendar.getInstance());
    }
}
