/*
 * Builds short, human-readable strings for past instants relative to now, using translated words
 * from AppUtils. formatRelativeDay compares calendar days to produce today, yesterday, a weekday
 * name, or a numeric date ordered by LocaleUnits' region. lastOnlineText and timeAgoText step
 * through minutes, then hours, then days, and return the first unit that fits.
 */
package com.pelrorel.social_core_lib.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeFormatter {

	/**
	 * Replaced on every formatRelativeDay call to match the current region's day/month order.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

	private static String formatRelativeDay(Context context, Calendar d, Calendar today) {
        if (LocaleUnits.getRegion(context) == AppTypes.Region.US) {
            dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        } else {
            dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        }
        String dateString = dateFormat.format(d.getTime());
		// Rebuilding both calendars from year, month and day drops the time of day, so 23:50
		// yesterday against 00:10 today counts as 1 day.
		Calendar date = new GregorianCalendar(d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DAY_OF_MONTH));
		Calendar todayTem = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));

		// Rounding absorbs daylight-saving shifts: a 23-hour day gives 0.958, which rounds to 1.
		long diff = Math.round((Math.abs(todayTem.getTimeInMillis()) - date.getTimeInMillis()) / (double) TimeUnit.DAYS.toMillis(1));

		// Two to six days give the weekday name in the default locale; a date in the future gives
		// a negative diff and also lands on the weekday branch.
		if (diff > 6) {
			return dateString;
		} else if (diff == 0) {
			return AppUtils.translate(context, "today");
		} else if (diff == 1) {
			return AppUtils.translate(context, "yesterday");
		} else {
			return d.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
		}
	}

    public static String lastOnlineText(Context context, Calendar lastOnline) {
        Calendar today = Calendar.getInstance();
        String tempTime = "";

        // An elapsed time under one minute matches none of the minute, hour or day branches, so
        // the result is empty.
        long minutesSinceLastOnline = TimeUnit.MILLISECONDS.toMinutes(Math.abs(today.getTimeInMillis()) - lastOnline.getTimeInMillis());
        if (1 == minutesSinceLastOnline) {
            tempTime = AppUtils.translate(context, "last_online") + ": " + minutesSinceLastOnline + " " + AppUtils.translate(context, "minute_ago");
            return tempTime;
        } else if (1 < minutesSinceLastOnline && minutesSinceLastOnline <= 59) {
            tempTime = AppUtils.translate(context, "last_online") + ": " + minutesSinceLastOnline + " " + AppUtils.translate(context, "minutes_ago");
            return tempTime;
        }

        long hoursSinceLastOnline = TimeUnit.MILLISECONDS.toHours(Math.abs(today.getTimeInMillis()) - lastOnline.getTimeInMillis());
        if (1 == hoursSinceLastOnline) {
            tempTime = AppUtils.translate(context, "last_online") + ": " + hoursSinceLastOnline + " " + AppUtils.translate(context, "hour_ago");
            return tempTime;
        } else if (1 < hoursSinceLastOnline && hoursSinceLastOnline <= 23) {
            tempTime = AppUtils.translate(context, "last_online") + ": " + hoursSinceLastOnline + " " + AppUtils.translate(context, "hours_ago");
            return tempTime;
        }

        // One day gives "yesterday" and two to seven days give a count; eight or more fall through
        // to the empty string.
        long daysSinceLastOnline = TimeUnit.MILLISECONDS.toDays(Math.abs(today.getTimeInMillis()) - lastOnline.getTimeInMillis());

        if (daysSinceLastOnline == 1) {
            tempTime = AppUtils.translate(context, "last_online") + ": " + AppUtils.translate(context, "yesterday");
            return tempTime;
        } else if (1 < daysSinceLastOnline && daysSinceLastOnline <= 7) {
            tempTime = AppUtils.translate(context, "last_online") + ": " + daysSinceLastOnline + " " + AppUtils.translate(context,
                    "days_ago");
            return tempTime;
        }

        return "";
    }

    public static String timeAgoText(Context context, Calendar lastOnline) {
        Calendar today = Calendar.getInstance();
        String tempTime = "";

        // Unlike lastOnlineText, zero minutes matches the plural branch here, giving "0" followed
        // by minutes_ago.
        long minutesSinceLastOnline = TimeUnit.MILLISECONDS.toMinutes(Math.abs(today.getTimeInMillis() - lastOnline.getTimeInMillis()));
        if (1 == minutesSinceLastOnline) {
            tempTime = minutesSinceLastOnline + " " + AppUtils.translate(context, "minute_ago");
            return tempTime;
        } else if (minutesSinceLastOnline <= 59) {
            tempTime = minutesSinceLastOnline + " " + AppUtils.translate(context, "minutes_ago");
            return tempTime;
        }

        long hoursSinceLastOnline = TimeUnit.MILLISECONDS.toHours(Math.abs(today.getTimeInMillis()) - lastOnline.getTimeInMillis());
        if (1 == hoursSinceLastOnline) {
            tempTime = hoursSinceLastOnline + " " + AppUtils.translate(context, "hour_ago");
            return tempTime;
        } else if (1 < hoursSinceLastOnline && hoursSinceLastOnline <= 23) {
            tempTime = hoursSinceLastOnline + " " + AppUtils.translate(context, "hours_ago");
            return tempTime;
        }

        long daysSinceLastOnline = TimeUnit.MILLISECONDS.toDays(Math.abs(today.getTimeInMillis()) - lastOnline.getTimeInMillis());
        // Only one and two days get relative wording; three or more days fall through to an
        // absolute date.
        if (daysSinceLastOnline == 1) {
            tempTime = AppUtils.translate(context, "yesterday");
            return tempTime;
        } else if (daysSinceLastOnline == 2) {
            tempTime = daysSinceLastOnline + " " + AppUtils.translate(context, "days_ago");
            return tempTime;
        }

        // hh is a 12-hour clock with no AM/PM marker, and month names follow the default locale.
        SimpleDateFormat noYearFormat = new SimpleDateFormat("MMM dd, hh:mm");
        SimpleDateFormat withYearFormat = new SimpleDateFormat("yyyy, MMM dd, hh:mm");

        // the year is only shown for dates a year or more ago
        if (daysSinceLastOnline < 365)
            tempTime = noYearFormat.format(lastOnline.getTime());
        else
            tempTime = withYearFormat.format(lastOnline.getTime());

        return tempTime;
    }


	/**
	 * Compares against the current moment, so the result changes as the day goes on.
	 */
	public static String formatRelativeDayToNow(Context context, Calendar d) {
		return formatRelativeDay(context, d, Calendar.getInstance());
	}
}
