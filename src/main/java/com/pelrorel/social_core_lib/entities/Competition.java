/*
 * Builds a competition from a server JSON object, carries it between Android components as a
 * Parcel, and places it in a phase by comparing its dates to the current time. parseJson fills the
 * fields. writeToParcel and the Parcel constructor must walk the same field order, with a presence
 * byte before each winner list and before the user image map. getStatus turns the dates into a
 * numeric phase, and createFragment uses that phase to pick one of two fragments. The offset
 * getters shift the start and end times by a number of hours.
 */
package com.pelrorel.social_core_lib.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pelrorel.social_core_lib.fragments.CompetitionFragment;
import com.pelrorel.social_core_lib.fragments.CompetitionFragment2;
import com.pelrorel.social_core_lib.utils.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Competition implements Parcelable {

    @Expose
    private String id;

    @Expose
    private Calendar createdDate;

    @Expose
    private Calendar fromDate;

    @Expose
    private Calendar toDate;

    /**
     * Gson maps this field to the JSON name adverticeDate; parseJson reads the same key by hand.
     */
    @Expose
    @SerializedName("adverticeDate")
    private Calendar advertiseDate;

    @Expose
    @SerializedName("winnersAnnouncmentDate")
    private Calendar winnersAnnouncementDate;

    /**
     * Stays 0 when the JSON lacks the key or holds null there.
     */
    @Expose
    private int category;

    @Expose
    private String eventId;
    @Expose
    private String imageUrl;
    @Expose
    private String copyrightUrl;
    @Expose
    private String termsUrl;
    @Expose
    private String name;
    @Expose
    private String description;
    @Expose
    private String firstPlacePrice;
    @Expose
    private String secondPlacePrice;
    @Expose
    private String thirdPlacePrice;

    @Expose
    private ArrayList<String> firstPlaceWinners;
    @Expose
    private ArrayList<String> secondPlaceWinners;
    @Expose
    private ArrayList<String> thirdPlaceWinners;

    /**
     * userImages is written to the parcel with the other fields, so a restored copy keeps its
     * user image count.
     */
    @Expose
    HashMap<String, ArrayList<String>> userImages;

    public Competition(JSONObject json){
        parseJson(json);
    }

    /**
     * Dates, category and eventId are assigned only when their key is present and not null.
     * Calling this again on an existing object therefore keeps their earlier values. The string
     * fields use optString and become the empty string when their key is missing. Date strings go
     * through AppUtils.parseCalendar.
     */
    public void parseJson(JSONObject json){
        id = json.optString("id");
        if(!json.isNull("created"))
            createdDate = AppUtils.parseCalendar(json.optString("created"));
        if(!json.isNull("from"))
            fromDate = AppUtils.parseCalendar(json.optString("from"));
        if(!json.isNull("to"))
            toDate = AppUtils.parseCalendar(json.optString("to"));
        if(!json.isNull("adverticeDate"))
            advertiseDate = AppUtils.parseCalendar(json.optString("adverticeDate"));
        if(!json.isNull("category"))
            category = json.optInt("category");
        if(!json.isNull("eventId"))
            eventId = json.optString("eventId");

        imageUrl = json.optString("competitionImageUrl");
        copyrightUrl = json.optString("copyrightUrl");
        termsUrl = json.optString("termsFileUrl");
        name = json.optString("name");
        description = json.optString("description");
        firstPlacePrice = json.optString("firstPlasePrice");
        secondPlacePrice = json.optString("secondPlasePrice");
        thirdPlacePrice = json.optString("thirdPlasePrice");

        if (!json.isNull("winnersAnnouncmentDate")) {
            winnersAnnouncementDate = AppUtils.parseCalendar(json.optString("winnersAnnouncmentDate"));
        }

        // All winner lists and the image map share one try block; a missing winner list is left
        // empty rather than ending the block.
        try {
            firstPlaceWinners = new ArrayList<>();
            JSONArray jArray = json.optJSONArray("firstPlaceWinners");
            if (jArray != null) {
                for (int i=0;i<jArray.length();i++){
                    firstPlaceWinners.add(jArray.optString(i));
                }
            }
            secondPlaceWinners = new ArrayList<>();
            jArray = json.optJSONArray("secondPlaceWinners");
            if (jArray != null) {
                for (int i=0;i<jArray.length();i++){
                    secondPlaceWinners.add(jArray.optString(i));
                }
            }
            thirdPlaceWinners = new ArrayList<>();
            jArray = json.optJSONArray("thirdPlaceWinners");
            if (jArray != null) {
                for (int i=0;i<jArray.length();i++){
                    thirdPlaceWinners.add(jArray.optString(i));
                }
            }
            userImages = new HashMap<>();
            // getJSONObject throws when usersImages is absent or is not an object, and the catch
            // then leaves userImages as an empty map. A user entry that is not an array also
            // throws, which keeps only the users read before it.
            JSONObject jObj = json.getJSONObject("usersImages");
            Iterator<String> keys = jObj.keys();
            while( keys.hasNext() ){
                String key = keys.next();
                ArrayList<String> ids = new ArrayList<>();
                jArray = jObj.getJSONArray(key);
                if (jArray != null) {
                    for (int i=0;i<jArray.length();i++){
                        ids.add(jArray.optString(i));
                    }
                    // Maps each user key to the ids in its array, so {"u1":["a","b"]} gives u1 ->
                    // [a, b].
                    userImages.put(key, ids);
                }

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public String getId(){
        return id;
    }

    public Calendar getFromDate() {
        return fromDate;
    }

    public Calendar getToDate() {
        return toDate;
    }

    public String getEventId() {
        return eventId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTermsUrl() {
        return termsUrl;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getFirstPlacePrice() {
        return firstPlacePrice;
    }

    public String getSecondPlacePrice() {
        return secondPlacePrice;
    }

    public String getThirdPlacePrice() {
        return thirdPlacePrice;
    }

    public ArrayList<String> getFirstPlaceWinners() {
        return firstPlaceWinners;
    }

    public ArrayList<String> getSecondPlaceWinners() {
        return secondPlaceWinners;
    }

    public ArrayList<String> getThirdPlaceWinners() {
        return thirdPlaceWinners;
    }

    public int getCategory() {
        return category;
    }

    /**
     * Reads values back in the order writeToParcel wrote them: id, five dates, nine strings, three
     * flagged lists, the flagged map, then category. Dates come back through readValue as
     * serialized Calendar objects.
     */
    protected Competition(Parcel in) {
        id = in.readString();
        createdDate = (Calendar) in.readValue(Calendar.class.getClassLoader());
        fromDate = (Calendar) in.readValue(Calendar.class.getClassLoader());
        toDate = (Calendar) in.readValue(Calendar.class.getClassLoader());
        advertiseDate = (Calendar) in.readValue(Calendar.class.getClassLoader());
        winnersAnnouncementDate = (Calendar) in.readValue(Calendar.class.getClassLoader());
        eventId = in.readString();
        imageUrl = in.readString();
        copyrightUrl = in.readString();
        termsUrl = in.readString();
        name = in.readString();
        description = in.readString();
        firstPlacePrice = in.readString();
        secondPlacePrice = in.readString();
        thirdPlacePrice = in.readString();
        // A 0x01 byte means a list follows. A 0x00 byte restores null, which stays distinct from
        // an empty list.
        if (in.readByte() == 0x01) {
            firstPlaceWinners = new ArrayList<>();
            in.readList(firstPlaceWinners, String.class.getClassLoader());
        } else
            firstPlaceWinners = null;

        if (in.readByte() == 0x01) {
            secondPlaceWinners = new ArrayList<>();
            in.readList(secondPlaceWinners, String.class.getClassLoader());
        } else
            secondPlaceWinners = null;

        if (in.readByte() == 0x01) {
            thirdPlaceWinners = new ArrayList<>();
            in.readList(thirdPlaceWinners, String.class.getClassLoader());
        } else
            thirdPlaceWinners = null;
        // The map arrives as a count followed by that many key and string-list pairs.
        if (in.readByte() == 0x01) {
            userImages = new HashMap<>();
            int size = in.readInt();
            for (int i=0;i<size;i++){
                String key = in.readString();
                userImages.put(key, in.createStringArrayList());
            }
        } else
            userImages = null;
        category = in.readInt();


    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Sums the list sizes across all users, so {u1:[a,b], u2:[c]} gives 3. A null map gives 0.
     */
    public int countUserImages(){
        int res=0;
        if (userImages != null){
            for (Map.Entry<String, ArrayList<String>> entry : userImages.entrySet()) {
                res = res + entry.getValue().size();
            }
        }
        return res;
    }

    /**
     * Subtracts the hours AppUtils.getTimezoneOffsetHours returns from fromDate and adds offset
     * hours. With a returned value of 2 and offset 3, the result is one hour later than fromDate.
     * Fractional hours also work: 5.5 adds 19,800,000 ms. fromDate must be set.
     */
    public Calendar getFromDateWithOffset(float offset) {
        long stamp = fromDate.getTimeInMillis() - (long) (AppUtils.getTimezoneOffsetHours() * 60.0F * 60.0F * 1000.0F) + (long) (offset * 60 * 60 * 1000);
        Calendar result = Calendar.getInstance();
        result.setTimeInMillis(stamp);

        return result;
    }

    /**
     * Applies the same arithmetic as getFromDateWithOffset to toDate, which must be set.
     */
    public Calendar getToDateWithOffset(float offset) {
        long stamp = toDate.getTimeInMillis() - (long) (AppUtils.getTimezoneOffsetHours() * 60.0F * 60.0F * 1000.0F) + (long) (offset * 60 * 60 * 1000);
        Calendar result = Calendar.getInstance();
        result.setTimeInMillis(stamp);

        return result;
    }

    /**
     * Returns 0 before the competition is advertised or starts, 1 between advertising and start,
     * and 2 while it runs. It returns 4 for the first day after winners are announced and 5 after
     * that. Otherwise it returns 3, for example after the end when the announcement date is
     * missing or still ahead. The checks run in that order and the first match wins. An
     * advertiseDate after fromDate is set to null on the field itself, which later calls and
     * parceling also see. fromDate and toDate must be set.
     */
    public int getStatus() {
        Calendar now = Calendar.getInstance();
        int red = 0;
        int yellow = 1;
        int green = 2;
        int grey = 3;

        //an advertise date after the start is ignored
        if(advertiseDate != null && advertiseDate.after(fromDate))
            advertiseDate = null;

        //not yet advertised or started
        if((advertiseDate != null && advertiseDate.after(now)) || (advertiseDate == null && fromDate.after(now)))
            return red;

        //adverticed
        if(advertiseDate != null && advertiseDate.before(now) && fromDate.after(now))
            return yellow;

        //currently
        if(fromDate.before(now) && toDate.after(now))
            return green;

        //finished
        if(winnersAnnouncementDate != null && !winnersAnnouncementDate.after(now)) {
            // An announcement 10 hours ago gives 36,000,000 ms, which is within 86,400,000, so the
            // result is 4. One 30 hours ago gives 108,000,000, so the result is 5. An announcement
            // exactly now gives 0 and counts as 4.
            long diff = now.getTimeInMillis() - winnersAnnouncementDate.getTimeInMillis();
            if(diff <= 86400000) //milliseconds per day
                return 4;
            return 5;
        }

        return grey;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them. category goes last even though
     * it is declared earlier, so both methods must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeValue(createdDate);
        dest.writeValue(fromDate);
        dest.writeValue(toDate);
        dest.writeValue(advertiseDate);
        dest.writeValue(winnersAnnouncementDate);
        dest.writeString(eventId);
        dest.writeString(imageUrl);
        dest.writeString(copyrightUrl);
        dest.writeString(termsUrl);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(firstPlacePrice);
        dest.writeString(secondPlacePrice);
        dest.writeString(thirdPlacePrice);
        // Each list and the map get a presence byte, so a null value comes back as null.
        if (firstPlaceWinners == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeList(firstPlaceWinners);
        }
        if (secondPlaceWinners == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeList(secondPlaceWinners);
        }
        if (thirdPlaceWinners == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeList(thirdPlaceWinners);
        }
        if (userImages == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            // The entry count tells the reader how many key and list pairs follow.
            dest.writeInt(userImages.size());
            for (Map.Entry<String, ArrayList<String>> entry : userImages.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeStringList(entry.getValue());
            }
        }
        dest.writeInt(category);
    }

    public static final Parcelable.Creator<Competition> CREATOR = new Parcelable.Creator<Competition>() {
        @Override
        public Competition createFromParcel(Parcel in) {
            return new Competition(in);
        }

        @Override
        public Competition[] newArray(int size) {
            return new Competition[size];
        }
    };

    /**
     * Statuses 4 and 5, the days after the winner announcement, get CompetitionFragment. Every
     * other status gets CompetitionFragment2.
     */
    public Fragment createFragment() {
        if(getStatus() == 4 || getStatus() == 5)
            return new CompetitionFragment();
        return new CompetitionFragment2();
    }
}
