/*
 * Holds one event received from the server as JSON and carries it between Android components as a
 * Parcelable. loadFromJson fills the fields from a JSONObject, resolving numeric status and type
 * codes through the nested enums' lookup maps and parsing date strings into Calendars. The private
 * Parcel constructor and writeToParcel move the same fields in one fixed order, so the two must
 * change together. isOngoing, isFinished and the local-date methods work from the stored Calendars
 * and utcOffset, while addUser and removeUser change the two joined-user lists together.
 */
package com.pelrorel.social_core_lib.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event implements Parcelable{
    private Calendar startDate;
    private String text;
    private int joinCounter;
    private EventStatus status;
    private String link;
    private boolean blocking;
    private Calendar endDate;
    private EventType type;
    private String city;
    private String country;
    private String picture;
    private String eventId;
    private int priority;
    private Calendar createdDate;
    /**
     * Joined user ids and their pictures are kept as two lists filled in the same order, so the
     * picture for usersJoined.get(i) is expected at usersJoinedPics.get(i). Both start empty, so
     * loadFromJson and addUser can append without a null check.
     */
    private ArrayList<String> usersJoined = new ArrayList<String>();
    private ArrayList<String> usersJoinedPics = new ArrayList<String>();
    private String eventDescription;
    private boolean worldwide;
    private boolean sponsored;
    private String imageUrl;
    private String chatId;
    /**
     * Boxed Double set from optDouble, which yields NaN rather than null when the key is missing.
     */
    private Double distance;
    private Competition competition;
    /**
     * Offset of the event from UTC in hours, 0.0 when absent from the JSON, converted to
     * milliseconds in getLocalStartDate and getLocalEndDate.
     */
    private double utcOffset;
    private String copyrightUrl;
    private boolean eventTimeVisible;
    private String publicGroupId;
    private String disclaimer;

    /**
     * Codes map to constants through a static HashMap built once when the enum class loads; get
     * returns null for a code with no constant, for example get(10) gives REMOVED but get(4) gives
     * null.
     */
    public enum EventStatus {
        ALL(0), ACTIVE(1), PAUSED(2), CLOSED(3), REMOVED(10);
        private int code;
        private static final Map<Integer,EventStatus> lookup = new HashMap<Integer,EventStatus>();

        EventStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        static {
            for(EventStatus st : EnumSet.allOf(EventStatus.class))
                lookup.put(st.getCode(), st);
        }

        public static EventStatus get(int code) {
            return lookup.get(code);
        }
    }

    /**
     * Uses the same code-to-constant lookup as EventStatus, but no constant has code 0, so a JSON
     * object without a type resolves to null here while a missing status resolves to ALL.
     */
    public enum EventType {
        ANONYMOUS_RETENTION(1), RATING(2), EDITPROFILE(3), GENERAL_OFFLINE_EVENT(4), OLD_VERSION(5),
        OLD_VERSION_RECOMMENDATION(6), MESSAGE_EVENT(7), CHANGED_VERSION(8), CHAT_DUMP_EVENT(9);
        private int code;
        private static final Map<Integer,EventType> lookup = new HashMap<Integer,EventType>();

        EventType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        static {
            for(EventType st : EnumSet.allOf(EventType.class))
                lookup.put(st.getCode(), st);
        }

        public static EventType get(int code) {
            return lookup.get(code);
        }
    }

    public Event(JSONObject jObj) {
        loadFromJson(jObj);
    }

    /**
     * Reads keys with opt accessors, so a missing key falls back to an empty string, 0, false or
     * the given default instead of throwing. Calling it again on a loaded event overwrites the
     * scalar fields but appends to the two joined-user lists.
     */
    public void loadFromJson(JSONObject jObj) {
        // Date strings are parsed only when present; otherwise the Calendar stays null, and
        // isOngoing, isFinished and the local-date methods then fail on it.
        String startDateString = jObj.optString("startDate", null);
        if (startDateString != null) {
            this.startDate = AppUtils.parseCalendar(startDateString);
        }

        this.text = jObj.optString("text");
        this.joinCounter = jObj.optInt("joinCounter");
        // optInt gives 0 for a missing status, which resolves to ALL.
        this.status = EventStatus.get(jObj.optInt("status"));
        this.link = jObj.optString("link");
        this.blocking = jObj.optBoolean("isBlocking");
        String endDateString = jObj.optString("endDate", null);
        if (endDateString != null) {
            this.endDate = AppUtils.parseCalendar(endDateString);
        }

        this.type = EventType.get(jObj.optInt("type"));
        this.city = jObj.optString("city");
        this.country = jObj.optString("country");
        this.picture = jObj.optString("picture");
        this.eventId = jObj.optString("id");
        this.priority = jObj.optInt("priority");

        // Unlike the other dates, createdDate is parsed with a SimpleDateFormat built from
        // AppTypes.dateFormat.
        String createdDateString = jObj.optString("createdDate", null);
        if (createdDateString != null) {
            try {
                // The Calendar is created before parsing, so when parse throws, createdDate keeps
                // the time of loading instead of staying null.
                this.createdDate = Calendar.getInstance();
                this.createdDate.setTime(new SimpleDateFormat(AppTypes.dateFormat).parse(createdDateString));
            } catch(ParseException pE) {
                pE.printStackTrace();
            }
        }

        // A missing array leaves the list as it was; each element that is present is appended in
        // array order.
        JSONArray usersJoinedJSONArray = jObj.optJSONArray("usersJoined");
        if (usersJoinedJSONArray != null) {
            for (int i = 0; i < usersJoinedJSONArray.length(); i++) {
                this.usersJoined.add(usersJoinedJSONArray.optString(i));
            }
        }

        JSONArray usersJoinedPicsJSONArray = jObj.optJSONArray("usersJoinedPics");
        if (usersJoinedPicsJSONArray != null) {
            for (int i = 0; i < usersJoinedPicsJSONArray.length(); i++) {
                this.usersJoinedPics.add(usersJoinedPicsJSONArray.optString(i));
            }
        }

        this.eventDescription = jObj.optString("eventDescription", "");
        this.worldwide = jObj.optBoolean("isWorldwide");
        this.sponsored = jObj.optBoolean("isSponsored");
        // The raw eventImageUrl is passed through AppUtils.prefixWithMediaUrl, so imageUrl holds
        // the prefixed result.
        this.imageUrl = AppUtils.prefixWithMediaUrl(jObj.optString("eventImageUrl"));
        this.chatId = jObj.optString("chatId");
        this.distance = jObj.optDouble("distance");

        // has() is also true for a JSON null or a non-object value; getJSONObject then throws, and
        // the catch leaves competition null.
        if (jObj.has("competition")) {
            try {
                this.competition = new Competition(jObj.getJSONObject("competition"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        this.utcOffset = jObj.optDouble("utcOffset", 0.0);
        this.copyrightUrl = jObj.optString("copyrightUrl", "");
        this.eventTimeVisible = jObj.optBoolean("isEventTimeVisible");
        // isNull is true both for a missing key and for JSON null, so publicGroupId and disclaimer
        // are set only when a real value is present.
        if (!jObj.isNull("publicGroupId")) {
            this.publicGroupId = jObj.optString("publicGroupId", null);
        }
        if (!jObj.isNull("disclaimer")) {
            this.disclaimer = jObj.optString("disclaimer", null);
        }
    }

    /**
     * Appends to both lists so index i stays paired; joinCounter is not touched here and changes
     * only through setJoinCounter.
     */
    public void addUser(String userId, String userPic) {
        this.usersJoined.add(userId);
        this.usersJoinedPics.add(userPic);
    }

    /**
     * Each list removes its own first element equal to the argument, independently of the other; a
     * value that is not present leaves that list unchanged.
     */
    public void removeUser(String userId, String userPic) {
        this.usersJoined.remove(userId);
        this.usersJoinedPics.remove(userPic);
    }

    /**
     * True once endDate lies before the current time; endDate must already be set from JSON or
     * from a parcel.
     */
    public boolean isFinished() {
        return endDate.before(Calendar.getInstance());
    }

    /**
     * Joins the non-empty parts with a comma: city Paris and country France give "Paris, France",
     * country France alone gives "France", and neither gives an empty string.
     */
    public String getLocation() {
        String sLocation = "";

        if (city != null && !city.isEmpty())
            sLocation = sLocation + city;

        if (country != null && !country.isEmpty()) {
            if (!sLocation.isEmpty()) sLocation = sLocation + ", ";
            sLocation = sLocation + country;
        }

        return sLocation;
    }

    /**
     * Moves the stored end instant by the event's utcOffset minus the hours from
     * AppUtils.getTimezoneOffsetHours, both converted to milliseconds. With a device offset of 2
     * and a utcOffset of 5 the shift is -7,200,000 + 18,000,000 = +10,800,000 ms, three hours
     * later. The device term is computed in float before the cast to long.
     */
    public Calendar getLocalEndDate() {
        long endDateMillis = this.endDate.getTimeInMillis() - (long)(AppUtils.getTimezoneOffsetHours() * 60.0F * 60.0F * 1000.0F) + (long)(this.utcOffset * 60.0 * 60.0 * 1000);
        Calendar localEndDate = Calendar.getInstance();
        localEndDate.setTimeInMillis(endDateMillis);
        return localEndDate;
    }

    /**
     * Applies the same shift as getLocalEndDate to startDate, so both ends of the event move by
     * the same amount.
     */
    public Calendar getLocalStartDate() {
        long startDateMillis = this.startDate.getTimeInMillis() - (long)(AppUtils.getTimezoneOffsetHours() * 60.0F * 60.0F * 1000.0F) + (long)(this.utcOffset * 60.0 * 60.0 * 1000);
        Calendar localStartDate = Calendar.getInstance();
        localStartDate.setTimeInMillis(startDateMillis);
        return localStartDate;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public String getText() {
        return text;
    }

    public int getJoinCounter() {
        return joinCounter;
    }

    public void setJoinCounter(int joinCounter) {
        this.joinCounter = joinCounter;
    }

    public String getLink() {
        return link;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public Calendar getEndDate() {
        return endDate;
    }

    public EventType getType() {
        return type;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getEventId() {
        return eventId;
    }

    /**
     * Returns the lists held by this event, so a caller that changes them also changes the event.
     */
    public ArrayList<String> getUsersJoined() {
        return usersJoined;
    }

    public ArrayList<String> getUsersJoinedPics() {
        return usersJoinedPics;
    }

    public boolean isWorldwide() {
        return worldwide;
    }

    public boolean isSponsored() {
        return sponsored;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getEventDescription() {
        return eventDescription;
    }

    public String getChatId() {
        return chatId;
    }

    public Double getDistance() {return distance;}

    public Competition getCompetition() {return competition;}

    public double getUtcOffset() {
        return utcOffset;
    }

    public boolean isEventTimeVisible() {
        return eventTimeVisible;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    /**
     * True only when now is strictly after startDate and strictly before endDate; each comparison
     * takes its own Calendar.getInstance(), and both dates must be non-null.
     */
    public boolean isOngoing() {
        return startDate.before(Calendar.getInstance()) && endDate.after(Calendar.getInstance());
    }

    /**
     * Scans the ids in order with equals and stops at the first match; an empty list gives false.
     */
    public boolean hasUser(String userId) {
        if (usersJoined != null)
        {
            for (String user : usersJoined)
            {
                if (user.equals(userId))
                {
                    return true;
                }
            }
        }
        return false;
    }

    //=============================================================================================
    //  PARCELABLE
    //=============================================================================================

    public static final Parcelable.Creator<Event> CREATOR
            = new Parcelable.Creator<Event>() {
        // Rebuilds an event through the private Parcel constructor.
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    /**
     * Reads every field in exactly the order writeToParcel writes them; adding, removing or
     * reordering a field on one side only shifts every later read. A date of 0 and an enum code of
     * -1 are the null markers written by writeToParcel, so they leave the field null.
     */
    private Event(Parcel in) {
        // start
        long dateMillis = in.readLong();
        // A stored 0 restores a null date, so an instant exactly at the epoch would also come back
        // null.
        if (dateMillis != 0)
        {
            startDate = Calendar.getInstance();
            startDate.setTimeInMillis(dateMillis);
        }
        text = in.readString();
        joinCounter = in.readInt();
        int statusType = in.readInt();
        if (statusType != -1)
        {
            status = EventStatus.get(statusType);
        }
        link = in.readString();
        blocking = in.readByte() != 0;
        // end
        dateMillis = in.readLong();
        if (dateMillis != 0)
        {
            endDate = Calendar.getInstance();
            endDate.setTimeInMillis(dateMillis);
        }
        int eventType = in.readInt();
        if (eventType != -1)
        {
            type = EventType.get(eventType);
        }
        city = in.readString();
        country = in.readString();
        picture = in.readString();
        eventId = in.readString();
        priority = in.readInt();
        // created
        dateMillis = in.readLong();
        if (dateMillis != 0) {
            createdDate = Calendar.getInstance();
            createdDate.setTimeInMillis(dateMillis);
        }
        // The joined lists come back through readSerializable, matching writeSerializable, as new
        // ArrayList instances.
        usersJoined =(ArrayList<String>) in.readSerializable();
        usersJoinedPics =(ArrayList<String>) in.readSerializable();
        eventDescription = in.readString();
        worldwide = in.readByte() != 0;
        sponsored = in.readByte() != 0;
        imageUrl = in.readString();
        chatId = in.readString();
        // readValue needs Competition's class loader to rebuild the object that writeValue stored,
        // and returns null if null was written.
        competition = (Competition) in.readValue(Competition.class.getClassLoader());
        utcOffset = in.readDouble();
        copyrightUrl = in.readString();
        eventTimeVisible = in.readByte() != 0;
        publicGroupId = in.readString();
        disclaimer = in.readString();

    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes the parcel layout that the private Parcel constructor reads; any change here must be
     * mirrored there field by field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null dates are written as 0 and null enums as code -1, so the reader can tell them from
        // real values.
        dest.writeLong(this.startDate != null ? this.startDate.getTimeInMillis() : 0);
        dest.writeString(text);
        dest.writeInt(joinCounter);
        dest.writeInt(status != null ? this.status.getCode() : -1);
        dest.writeString(link);
        dest.writeByte((byte) (blocking ? 1 : 0));
        dest.writeLong(this.endDate != null ? this.endDate.getTimeInMillis() : 0);
        dest.writeInt(this.type != null ? this.type.getCode() : -1);
        dest.writeString(this.city);
        dest.writeString(this.country);
        dest.writeString(this.picture);
        dest.writeString(this.eventId);
        dest.writeInt(this.priority);
        dest.writeLong(createdDate != null ? this.createdDate.getTimeInMillis() : 0);
        dest.writeSerializable(usersJoined);
        dest.writeSerializable(usersJoinedPics);
        dest.writeString(eventDescription);
        dest.writeByte((byte) (worldwide ? 1 : 0));
        dest.writeByte((byte) (sponsored ? 1 : 0));
        dest.writeString(this.imageUrl);
        dest.writeString(this.chatId);
        // writeValue records the kind of value ahead of its data, which lets readValue rebuild it
        // and also lets a null competition pass through.
        dest.writeValue(competition);
        dest.writeDouble(this.utcOffset);
        dest.writeString(this.copyrightUrl);
        dest.writeByte((byte) (this.eventTimeVisible ? 1 : 0));
        dest.writeString(this.publicGroupId);
        dest.writeString(this.disclaimer);
    }
}
