/*
 * Gson adapters that turn calendars into date strings and back using the shared date format from
 * GlobalData, so both directions agree on one pattern.
 */
package com.pelrorel.social_core_lib.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class GsonHelper {


    private static class GregorianCalendarSerializer implements JsonSerializer<GregorianCalendar> {
        public JsonElement serialize(GregorianCalendar calendar, Type type,
                                     JsonSerializationContext context) {
            // Only the instant from getTime() is formatted, so the calendar's own time zone is
            // kept only as far as the shared format encodes it.
            return new JsonPrimitive(GlobalData.getInstance().getDateFormat().format(calendar.getTime()));
        }
    }

    private static class CalendarDeserializer implements JsonDeserializer<Calendar> {
        public Calendar deserialize(JsonElement json, Type typeOfT,
                                    JsonDeserializationContext context) throws JsonParseException {
            String str = json.getAsString();
            // Empty text and the literal string "null" both deserialize to a null Calendar instead
            // of raising an error.
            if (str == null || str.isEmpty() || str.equals("null"))
                return null;
            // The result starts from the default time zone and locale calendar and then has its
            // instant replaced by the parsed date.
            Calendar myCal = Calendar.getInstance();
            try {
                myCal.setTime(GlobalData.getInstance().getDateFormat().parse(str));
                return myCal;
            } catch (ParseException e) {
                // A string that does not match the format is logged and mapped to null, so bad
                // dates reach callers as missing values.
                e.printStackTrace();
                return null;
            }
        }
    }

}
