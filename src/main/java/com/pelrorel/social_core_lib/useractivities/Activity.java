/*
 * Models one user activity and moves it between several forms. loadJson reads it from an org.json
 * object and toJson writes it back. writeToParcel and the Parcel constructor carry it across an
 * Android Parcel, and they must use the same field order. The copy constructor makes a deep copy,
 * and the field annotations drive Gson mapping. Dates arrive as strings through parseDate and
 * leave through AppUtils.formatCalendar. hasEnded and isOpen compare the end date, or the start
 * date when there is no end, with the current time.
 */
package com.pelrorel.social_core_lib.useractivities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GPS;
import com.pelrorel.social_core_lib.utils.GlobalData;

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

public class Activity implements Parcelable {

	@Expose
	@SerializedName("appid")
	private String appId;
	/**
	 * Gson reads this field but does not write it. Neither toJson nor the parcel carries it, so it
	 * is 0.0 after unparcelling and NaN after a toJson then loadJson round trip.
	 */
	@Expose(deserialize = true, serialize = false)
	@SerializedName("_dist_")
	private double distance;

	@Expose
	private String location;
	@SerializedName("followme")
	@Expose
	private boolean followMe;
	@SerializedName("showlocation")
	@Expose
	private boolean showLocation;

	@SerializedName("showdate")
	@Expose
	private String showDate;

	@SerializedName("showsubdate")
	@Expose
	private String showSubdate;

	/**
	 * Same Gson rule as distance: read but not written. Unlike distance, toJson and the parcel
	 * both carry it.
	 */
	@Expose(deserialize = true, serialize = false)
	@SerializedName("hidemembers")
	private ArrayList<String> hideMembers;
	@Expose
	@SerializedName("chatid")
	private String chatId;
	@SerializedName("ownerid")
	@Expose
	private String ownerId;
	/**
	 * Becomes NaN when loadJson finds no utcoffset key, and toJson then leaves the key out.
	 */
	@Expose
	@SerializedName("utcoffset")
	private float utcOffset;

	@Expose
	private boolean deleted;
	@Expose
	private boolean ongoing;
	@Expose
	private ArrayList<Integer> days;
	@Expose
	private boolean hidden;

	/**
	 * Links each type to the integer code used in JSON and to the string value that Gson reads and
	 * writes.
	 */
	public enum ActivityType {
		@SerializedName("1")
		ONE_ON_ONE(1), @SerializedName("2")
		GROUP(2);

		private int code;

		private ActivityType(int c) {
			code = c;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Looks the code up in the table below and falls back to ONE_ON_ONE for any unknown code,
		 * so it never returns null. For example, get(2) gives GROUP, while get(0) or get(7) gives
		 * ONE_ON_ONE.
		 */
		public static ActivityType get(int code) {
			ActivityType res = lookup.get(code);
			return (res == null) ? ActivityType.ONE_ON_ONE : res;
		}

		/**
		 * The static block fills this table once, when the enum class initialises and after all
		 * the constants exist, so get already works on its first call.
		 */
		private static final Map<Integer, ActivityType> lookup = new HashMap<Integer, ActivityType>();
		static {
			for (ActivityType s : EnumSet.allOf(ActivityType.class))
				lookup.put(s.getCode(), s);
		}
	}

	@Expose
	@SerializedName("updateamigos")
	private boolean updateAmigos;
	@Expose
	GPS gps;
	@Expose
	boolean recurring;
	@Expose
	private int catId;
	@Expose
	private int subCatId;
	@Expose
	private String text;
	@Expose
	private Calendar startDate;
	@Expose
	private Calendar endDate;
	@Expose
	private Calendar dueDate;
	@Expose
	private String activityId;
	@Expose
	private ActivityType type = ActivityType.ONE_ON_ONE;
	ArrayList<String> members = new ArrayList<>();
	@SerializedName("acceptedmembers")
	ArrayList<String> acceptedMembers = new ArrayList<>();
	@Expose
	@SerializedName("othertext")
	private String otherText;
	@Expose
	@SerializedName("isallday")
	private boolean allDay;

	public Activity() {
	}

	/**
	 * Every read must match writeToParcel in order and type. A parcel has no field names, so one
	 * step out of place shifts every later value. distance is not in the parcel and stays 0.0.
	 */
	protected Activity(Parcel in) {
		appId = in.readString();
		location = in.readString();
		followMe = in.readByte() != 0;
		showLocation = in.readByte() != 0;
		showDate = in.readString();
		showSubdate = in.readString();
		// A 0x01 marker means a list follows, and 0x00 restores null, so a null list and an empty
		// list stay distinct.
		if (in.readByte() == 0x01) {
			hideMembers = new ArrayList<String>();
			in.readList(hideMembers, String.class.getClassLoader());
		} else {
			hideMembers = null;
		}
		chatId = in.readString();
		ownerId = in.readString();
		utcOffset = in.readFloat();
		deleted = in.readByte() != 0;
		ongoing = in.readByte() != 0;
		if (in.readByte() == 0x01) {
			days = new ArrayList<Integer>();
			in.readList(days, Integer.class.getClassLoader());
		} else {
			days = null;
		}
		hidden = in.readByte() != 0;
		updateAmigos = in.readByte() != 0;
		gps = (GPS) in.readValue(GPS.class.getClassLoader());
		recurring = in.readByte() != 0;
		catId = in.readInt();
		subCatId = in.readInt();
		text = in.readString();
		startDate = (Calendar) in.readValue(Calendar.class.getClassLoader());
		endDate = (Calendar) in.readValue(Calendar.class.getClassLoader());
		dueDate = (Calendar) in.readValue(Calendar.class.getClassLoader());
		activityId = in.readString();
		type = (ActivityType) in.readValue(ActivityType.class.getClassLoader());
		if (in.readByte() == 0x01) {
			members = new ArrayList<String>();
			in.readList(members, String.class.getClassLoader());
		} else {
			members = null;
		}
		if (in.readByte() == 0x01) {
			acceptedMembers = new ArrayList<String>();
			in.readList(acceptedMembers, String.class.getClassLoader());
		} else {
			acceptedMembers = null;
		}
		otherText = in.readString();
		allDay =  in.readByte() != 0;

	}

	/**
	 * Lists and Calendars are cloned and GPS is rebuilt from its coordinates, so changing the
	 * copy's dates or adding to its lists leaves the source unchanged. other.type, other.members
	 * and other.acceptedMembers must be non-null, or this throws NullPointerException.
	 */
	public Activity(Activity other) {
		this.appId = other.appId;
		this.distance = other.distance;
		this.location = other.location;
		this.followMe = other.followMe;
		this.showLocation = other.showLocation;
		this.showDate = other.showDate;
		this.showSubdate = other.showSubdate;
		this.hideMembers = (other.hideMembers == null) ? null
				: (ArrayList<String>) other.hideMembers.clone();
		this.chatId = other.chatId;
		this.ownerId = other.ownerId;
		this.utcOffset = other.utcOffset;
		this.deleted = other.deleted;
		this.ongoing = other.ongoing;
		this.days = (other.days == null) ? null : (ArrayList<Integer>) other.days
				.clone();
		this.hidden = other.hidden;
		this.updateAmigos = other.updateAmigos;
		// When the source has no gps, the copy's gps stays null.
		if (other.gps != null)
			this.gps = new GPS(other.gps.getLatitude(), other.gps.getLongitude());
		this.recurring = other.recurring;
		this.endDate = (other.endDate == null) ? null : (Calendar) other.endDate
				.clone();
		this.dueDate = (other.dueDate == null) ? null : (Calendar) other.dueDate
				.clone();
		this.catId = other.catId;
		this.subCatId = other.subCatId;
		if (other.text != null)
			this.text = new String(other.text);
		this.startDate = (other.startDate == null) ? null
				: (Calendar) other.startDate.clone();
		if (other.activityId != null)
			this.activityId = new String(other.activityId);
		// Resolves to the same constant as other.type.
		this.type = ActivityType.get(other.type.getCode());
		this.members = (ArrayList<String>) other.members.clone();
		this.acceptedMembers = (ArrayList<String>) other.acceptedMembers.clone();
		this.otherText = other.getOtherText() == null ? null : new String(
				other.otherText);
		this.allDay = other.allDay;

	}

	/**
	 * Delegates to loadJson, so a malformed array element stops the load partway instead of
	 * throwing from the constructor.
	 */
	public Activity(JSONObject activity) {
		loadJson(activity);
	}

	/**
	 * Loads the Activity data from json.
	 * 
	 * @param json
	 *            Json Object containing the Activity data.
	 */
	public void loadJson(JSONObject json) {
		// Fields behind an isNull check are left untouched when the key is missing or JSON null.
		// This keeps the text "null" out of them and, on a reused object, keeps their old values.
		// Unguarded strings such as appid, ownerid and id become "" when the key is missing.
		try {
			appId = json.optString("appid");
			distance = json.optDouble("_dist_");
			if (!json.isNull("location"))
				location = json.optString("location");
			followMe = json.optBoolean("followme");
			showLocation = json.optBoolean("showlocation");
			if (!json.isNull("showdate"))
				showDate = json.optString("showdate");
			if (!json.isNull("showsubdate"))
				showSubdate = json.optString("showsubdate");
			// Each list is replaced with a fresh one, so entries from an earlier load never
			// survive. A missing array leaves an empty list, not null.
			hideMembers = new ArrayList<String>();
			JSONArray tmp = json.optJSONArray("hidemembers");
			if (tmp != null) {
				for (int i = 0; i < tmp.length(); i++) {
					hideMembers.add(tmp.getString(i));
				}
			}
			if (!json.isNull("chatid"))
				chatId = json.optString("chatid");
			ownerId = json.optString("ownerid");
			// optDouble returns NaN when the key is missing, and toJson checks for that value.
			utcOffset = (float) json.optDouble("utcoffset");
			deleted = json.optBoolean("deleted");
			ongoing = json.optBoolean("ongoing");
			days = new ArrayList<Integer>();
			tmp = json.optJSONArray("days");
			if (tmp != null) {
				for (int i = 0; i < tmp.length(); i++) {
					days.add(tmp.getInt(i));
				}
			}
			hidden = json.optBoolean("hidden");
			allDay = json.optBoolean("isallday");
			updateAmigos = json.optBoolean("updateamigos");
			// gps is replaced only when a gps object is present; otherwise the previous value
			// stays.
			JSONObject gpsJson = json.optJSONObject("gps");
			if (gpsJson != null)
				gps = new GPS(gpsJson);
			recurring = json.optBoolean("recurring");
			catId = json.optInt("catid");
			subCatId = json.optInt("subcatid");
			if (!json.isNull("text"))
				text = json.optString("text");
			if (!json.isNull("startdate"))
				startDate = parseDate(json.optString("startdate"));
			if (!json.isNull("enddate"))
				endDate = parseDate(json.optString("enddate"));
			if (!json.isNull("duedate"))
				dueDate = parseDate(json.optString("duedate"));
			activityId = json.optString("id");
			// A missing type falls back to code 1, and ActivityType.get maps any other unknown
			// code to ONE_ON_ONE.
			type = ActivityType.get(json
					.optInt("type", ActivityType.ONE_ON_ONE.getCode()));
			members = new ArrayList<String>();
			tmp = json.optJSONArray("members");
			if (tmp != null) {
				for (int i = 0; i < tmp.length(); i++) {
					members.add(tmp.getString(i));
				}
			}
			acceptedMembers = new ArrayList<String>();
			tmp = json.optJSONArray("acceptedmembers");
			if (tmp != null) {
				for (int i = 0; i < tmp.length(); i++) {
					acceptedMembers.add(tmp.getString(i));
				}
			}
			if (!json.isNull("othertext"))
				otherText = json.optString("othertext");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Writes the fields back under the keys loadJson reads, except _dist_, showdate and
	 * showsubdate, which it leaves out. With the platform org.json, putting a null value removes
	 * the key, so a null string or gps comes out as a missing key.
	 */
	public JSONObject toJson(){
		JSONObject json = new JSONObject();
		try {
			json.put("appid", appId);
			json.put("location", location);
			json.put("followme", followMe);
			json.put("showlocation", showLocation);
			json.put("hidemembers", new JSONArray(hideMembers));
			json.put("chatid", chatId);
			json.put("ownerid", ownerId);
			// put throws for NaN, which would abandon every key after this one, so a NaN utcOffset
			// such as loadJson leaves is skipped instead.
			if (!Float.isNaN(utcOffset))
				json.put("utcoffset", utcOffset);
			json.put("deleted", deleted);
			json.put("ongoing", ongoing);
			json.put("days", new JSONArray(days));
			json.put("hidden", hidden);
			json.put("isallday", allDay);
			json.put("updateamigos",updateAmigos);
			json.put("gps", gps!=null? gps.toJson() :null);
			json.put("recurring", recurring);
			json.put("catid", catId);
			json.put("subcatid", subCatId);
			json.put("text", text);
			json.put("startdate", AppUtils.formatCalendar(startDate));
			json.put("enddate", AppUtils.formatCalendar(endDate));
			json.put("duedate", AppUtils.formatCalendar(dueDate));
			json.put("id", activityId);
			json.put("type", type.getCode() );
			json.put("members", new JSONArray(members));
			json.put("acceptedmembers", new JSONArray(acceptedMembers));
			json.put("othertext", otherText);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	/**
	 * True once the effective end lies strictly before now, so an end equal to now does not count
	 * as ended. For example, with no endDate and a startDate of yesterday at 10:00, the start is
	 * used and the result is true.
	 */
	public  boolean hasEnded(){
		return getEffectiveEnd().before (Calendar.getInstance());
	}
	/**
	 * Open means not hidden and not yet ended; deleted and ongoing are not consulted.
	 */
	public boolean isOpen(){
		return !isHidden() && !hasEnded();
	}
	/**
	 * Returns a clone of endDate, or of startDate when endDate is null, so callers can shift it
	 * without changing the activity. Throws NullPointerException if both dates are null.
	 */
	public Calendar getEffectiveEnd(){
		
		return endDate != null ? (Calendar) endDate.clone(): (Calendar) startDate.clone();
	}
	public int getCatId() {
		return catId;
	}

	public void setCatId(int catId) {
		this.catId = catId;
	}

	public int getSubCatId() {
		return subCatId;
	}

	public void setSubCatId(int subCatId) {
		this.subCatId = subCatId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Calendar getStartDate() {
		return startDate;
	}

	public void setStartDate(Calendar startDate) {
		this.startDate = startDate;
	}

	public String getActivityId() {
		return activityId;
	}

	public ActivityType getType() {
		return type;
	}

	public void setType(ActivityType type) {
		this.type = type;
	}

	public ArrayList<String> getAcceptedMembers() {
		return acceptedMembers;
	}

	public String getOtherText() {
		return otherText;
	}

	public void setOtherText(String otherText) {
		this.otherText = otherText;
	}

	public boolean isAllDay() {
		return allDay;
	}

	public ArrayList<String> getMembers() {
		return members;
	}

	/**
	 * Deep-copies each element with the copy constructor. A null input gives null, and an empty
	 * list gives a new empty list.
	 */
	public static ArrayList<Activity> copyAll(ArrayList<Activity> orig) {
		if (orig == null)
			return null;
		ArrayList<Activity> copies = new ArrayList<Activity>();

		for (Activity activity : orig) {
			copies.add(new Activity(activity));
		}
		return copies;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public boolean isFollowMe() {
		return followMe;
	}

	public void setFollowMe(boolean followMe) {
		this.followMe = followMe;
	}

	public boolean isShowLocation() {
		return showLocation;
	}

	public void setShowLocation(boolean showLocation) {
		this.showLocation = showLocation;
	}

	public String getShowDate() {
		return showDate;
	}

	public void setShowDate(String showDate) {
		this.showDate = showDate;
	}

	public String getShowSubdate() {
		return showSubdate;
	}

	public void setShowSubdate(String showSubdate) {
		this.showSubdate = showSubdate;
	}

	public String getChatId() {
		return chatId;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public boolean isOngoing() {
		return ongoing;
	}

	public ArrayList<Integer> getDays() {
		return days;
	}

	public void setDays(ArrayList<Integer> days) {
		this.days = days;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isUpdateAmigos() {
		return updateAmigos;
	}

	public void setUpdateAmigos(boolean updateAmigos) {
		this.updateAmigos = updateAmigos;
	}

	public GPS getGps() {
		return gps;
	}

	public void setGps(GPS gps) {
		this.gps = gps;
	}

	public boolean isRecurring() {
		return recurring;
	}

	public void setRecurring(boolean recurring) {
		this.recurring = recurring;
	}

	public Calendar getEndDate() {
		return endDate;
	}

	public void setEndDate(Calendar endDate) {
		this.endDate = endDate;
	}

	public Calendar getDueDate() {
		return dueDate;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public float getUtcOffset() {
		return utcOffset;
	}

	public void setUtcOffset(float utcOffset) {
		this.utcOffset = utcOffset;
	}

	public static final Parcelable.Creator<Activity> CREATOR = new Parcelable.Creator<Activity>() {
		@Override
		public Activity createFromParcel(Parcel in) {
			return new Activity(in);
		}

		@Override
		public Activity[] newArray(int size) {
			return new Activity[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here is the contract with the Parcel constructor, so a new field must go at
	 * the same position in both. Each boolean is written as one byte, 0x01 or 0x00.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(appId);
		dest.writeString(location);
		dest.writeByte((byte) (followMe ? 0x01 : 0x00));
		dest.writeByte((byte) (showLocation ? 0x01 : 0x00));
		dest.writeString(showDate);
		dest.writeString(showSubdate);
		if (hideMembers == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeList(hideMembers);
		}
		dest.writeString(chatId);
		dest.writeString(ownerId);
		dest.writeFloat(utcOffset);
		dest.writeByte((byte) (deleted ? 0x01 : 0x00));
		dest.writeByte((byte) (ongoing ? 0x01 : 0x00));
		if (days == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeList(days);
		}
		dest.writeByte((byte) (hidden ? 0x01 : 0x00));
		dest.writeByte((byte) (updateAmigos ? 0x01 : 0x00));
		dest.writeValue(gps);
		dest.writeByte((byte) (recurring ? 0x01 : 0x00));
		dest.writeInt(catId);
		dest.writeInt(subCatId);
		dest.writeString(text);
		// writeValue records a type tag before each value, so a null date is carried and read back
		// as null.
		dest.writeValue(startDate);
		dest.writeValue(endDate);
		dest.writeValue(dueDate);
		dest.writeString(activityId);
		dest.writeValue(type);
		if (members == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeList(members);
		}
		if (acceptedMembers == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeList(acceptedMembers);
		}
		dest.writeString(otherText);
		dest.writeByte((byte) (allDay ? 0x01 : 0x00));
	}

	/**
	 * Returns null for a null string, an empty string or the literal "null". Any other string is
	 * parsed into a new Calendar.
	 */
	private Calendar parseDate(String s) {
		if (s == null || s.isEmpty() || s.equals("null"))
			return null;
		Calendar res = Calendar.getInstance();
		try {
			// A string containing 23:59 is parsed with a new SimpleDateFormat built from
			// AppTypes.dateFormat; every other string goes through the shared format from
			// GlobalData.
			if (s.contains("23:59")) {
				res.setTime(new SimpleDateFormat(AppTypes.dateFormat).parse(s));
			} else {
				res.setTime(GlobalData.getInstance().getDateFormat()
						.parse(s));
			}
		} catch (ParseException e) {
			// An unparseable string yields null. loadJson assigns the result directly, so this
			// clears any earlier date.
			res = null;
		}
		return res;
	}
}
