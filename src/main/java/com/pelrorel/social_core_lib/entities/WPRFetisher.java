/*
 * Holds one user profile and moves it between server JSON, Android parcels and the screens that
 * read it. readFromJson and applyBasicJson fill the object from JSON. toJson, toJsonWithUserId and
 * toJsonFull write it back out. writeToParcel and the private Parcel constructor copy it field by
 * field in one fixed order. Many steps read the GlobalData singleton (the logged-in MySelf, elite
 * types, competitions, the entity map), so results depend on what that singleton holds at call
 * time. The nested OtherFields carries search extras and the permission bitmask that the access
 * checks read and change, and the helpers at the end search, count and reorder the activity and
 * file lists.
 */
package com.pelrorel.social_core_lib.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.pelrorel.social_core_lib.chatutils.PublicGroup;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.enumerators.BodyHair;
import com.pelrorel.social_core_lib.enumerators.BodyType;
import com.pelrorel.social_core_lib.enumerators.Etnicity;
import com.pelrorel.social_core_lib.enumerators.Experience;
import com.pelrorel.social_core_lib.enumerators.Fetish;
import com.pelrorel.social_core_lib.enumerators.Gender;
import com.pelrorel.social_core_lib.enumerators.GeneralEnumerator;
import com.pelrorel.social_core_lib.enumerators.Hair;
import com.pelrorel.social_core_lib.enumerators.HereFor;
import com.pelrorel.social_core_lib.enumerators.Hiv;
import com.pelrorel.social_core_lib.enumerators.ImIntoGender;
import com.pelrorel.social_core_lib.enumerators.Partner;
import com.pelrorel.social_core_lib.enumerators.Role;
import com.pelrorel.social_core_lib.useractivities.Activity;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GPS;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcelable is implemented by hand, so writeToParcel and the private Parcel constructor must read
 * and write the same fields in the same order; adding a field means adding it at the same position
 * on both sides.
 */
public class WPRFetisher implements Parcelable {
    protected String deviceId;
    protected String userId;
    protected String profilePicture;
    protected String fullPicture;
    protected String username;
    protected String appId;
    /**
     * Weight and height default to 0, and readFromJson also falls back to 0 when the keys are
     * absent, so 0 is the only "no value" marker for these doubles.
     */
    protected double weight = 0;
    protected String state;
    protected String city;
    protected double height = 0;
    protected boolean isOnline;
    /**
     * A null birthdate means no date is known; the parcel path writes null as 0 milliseconds and
     * turns 0 back into null when reading.
     */
    protected Calendar birthdate;
    /**
     * These lists start empty, and readFromJson appends to them rather than replacing them, so
     * parsing into a fresh object gives exactly the JSON contents.
     */
    protected ArrayList<GeneralEnumerator> roles = new ArrayList<GeneralEnumerator>();
    protected ArrayList<GeneralEnumerator> imIntoGender = new ArrayList<GeneralEnumerator>();
    protected ArrayList<GeneralEnumerator> hereFor = new ArrayList<GeneralEnumerator>();
    protected ArrayList<GeneralEnumerator> tribs = new ArrayList<GeneralEnumerator>();
    /**
     * Each single-code enumerator field may be null; the parcel path writes null as -1 and skips
     * construction when it reads -1 back.
     */
    protected Hiv hiv;
    protected GPS gps;
    protected Gender gender;
    /**
     * Null status is parcelled as -3, not -1, because -1 and -2 are real codes (REMOVED and
     * ANONYMOUS).
     */
    protected ProfileStatus status;
    protected boolean isAgeVisible;
    protected boolean showLastOnline;
    protected boolean isTest;
    protected boolean isVerified;
    protected String instagramLink;
    protected String country;
    protected int imInto;
    protected ArrayList<String> myFavorites = new ArrayList<String>();
    protected ArrayList<String> blockedBy = new ArrayList<String>();
    protected boolean isVideoAvailable;
    protected String motto;
    protected String email;
    protected String password;
    protected ArrayList<GeneralEnumerator> interests = new ArrayList<GeneralEnumerator>();
    protected String address;
    protected AppTypes.Platform deviceOS;
    /**
     * The access checks and addPermission dereference otherFields without a null test, so it must
     * stay non-null; it is package-private, unlike most fields here.
     */
    OtherFields otherFields = new OtherFields();
    protected Experience experience;
    protected Partner partner;
    protected ArrayList<GeneralEnumerator> relationships = new ArrayList<GeneralEnumerator>();
    protected boolean isEdited;
    protected ArrayList<String> offlineEvents = new ArrayList<String>();
    protected String safeWord;
    protected BodyType bodyType;
    protected Hair hair;
    protected BodyHair bodyHair;
    protected Etnicity etnicity;
    protected boolean isElite;
    /**
     * Set only by readFromJson when the key is present. It is neither parcelled nor copied by the
     * copy constructor.
     */
    Activity searchedActivity;
    protected boolean isFavourite;
    protected boolean isAmigo;
    
    protected ArrayList<Survey> surveyVotes = new ArrayList<Survey>();
    protected ArrayList<String> eliteCategories = new ArrayList<String>();
    protected boolean hasChildren;
    protected int credit = 0;
    protected ArrayList<String> myLikes = new ArrayList<String>();
    /**
     * Replaced, not appended, by readFromJson when the key is present. The copy constructor clones
     * the list but shares the WonCompetition objects.
     */
    protected ArrayList<WonCompetition> wonCompetitions = new ArrayList<WPRFetisher.WonCompetition>();
    protected String occupation;
    protected ArrayList<String> myBlocks = new ArrayList<String>();
    protected Calendar lastOnline;
    protected boolean hidden;
    protected double distance = 0;
    /**
     * Defaults to FREE, but DekadomStatus.get returns null for an unknown code, so after parsing
     * or unparcelling this field can be null.
     */
    protected DekadomStatus dekadomStatus = DekadomStatus.FREE;
    /**
     * readFromJson clears this list before refilling it, so unlike most lists it does not
     * accumulate across repeated parses.
     */
    ArrayList<Integer> preferredGifts = new ArrayList<>();
    ArrayList<Integer> giftIds = new ArrayList<>();
    protected boolean isTravel;
    protected ArrayList<String> myAmigos = new ArrayList<String>();
    protected ArrayList<String> amigoOf = new ArrayList<String>();
    /**
     * Kept in the bucket order that sortFiles produces; readFromJson limits the entries it adds
     * (see the cap of 60 there).
     */
    protected ArrayList<FileModel> files = new ArrayList<FileModel>();
    /**
     * Holds a UI view for this profile. It is not parcelled, copied or serialized to JSON.
     */
    protected View view = null;
    protected boolean pinned = false;
    protected FileModel searchedPicture;
    /**
     * readFromJson turns an unknown or missing code into REGULAR, so userType stays non-null
     * there; writeToParcel calls getCode on it without a null check.
     */
    protected UserType userType = UserType.REGULAR;
    protected boolean available = true;
    /**
     * In this class, tier is set only by the parcel constructor and is otherwise written to the
     * parcel as is.
     */
    protected int tier;
    protected ArrayList<Activity> activities = new ArrayList<Activity>();
    protected ArrayList<String> favoriteOf = new ArrayList<String>();
    protected ArrayList<RelationWith> relationWith = new ArrayList<RelationWith>();

    /**
     * Maps server status codes to constants; the codes run from -2 to 1, so callers must not use
     * -1 as a null marker for this enum.
     */
    public static enum ProfileStatus {
        ANONYMOUS(-2), REMOVED(-1), IN_PROCESS(0), ACTIVE(1);

        private int code;

        private static final Map<Integer, ProfileStatus> lookup = new HashMap<Integer, ProfileStatus>();

        static {
            // Fills the lookup map once, when the class is initialized, so get is a constant-time
            // map read.
            for (ProfileStatus s : EnumSet.allOf(ProfileStatus.class))
                lookup.put(s.getCode(), s);
        }

        private ProfileStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns null for any code not listed; for example get(5) is null, and code 0 from an
         * absent JSON key gives IN_PROCESS.
         */
        public static ProfileStatus get(int code) {
            return lookup.get(code);
        }
    }

    /**
     * Codes are distinct powers of two, except NONE which is 0, so several can be ORed into
     * OtherFields.permissions. get only resolves single flags: get(5), which is REQUESTED|GRANTED,
     * returns null.
     */
    public static enum PermissionType {
        NONE(0), REQUESTED(1), REQUESTED_FROM_ME(2), GRANTED(4), GRANTED_TO_ME(8);

        private int code;

        private static final Map<Integer, PermissionType> lookup = new HashMap<Integer, PermissionType>();

        static {
            for (PermissionType s : EnumSet.allOf(PermissionType.class))
                lookup.put(s.getCode(), s);
        }

        PermissionType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static PermissionType get(int code) {
            return lookup.get(code);
        }
    }

    public boolean isHasChildren() {
        return hasChildren;
    }

    public void setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Leaves every field at its declared initializer: empty lists, userType REGULAR, dekadomStatus
     * FREE, available true and the numeric fields 0.
     */
    public WPRFetisher() {
    }

    

    /**
     * Returns true only if every listed field agrees: birthdate by calendar day, single
     * enumerators through sameCode, enumerator lists through sameCodes, strings through
     * equalsNullable, and numbers and flags with == or !=. Fields outside the list, such as
     * userId, email, files or activities, never affect the result.
     */
    public boolean matches(WPRFetisher otherFetisher) {
        boolean matches = true;

        // Two null birthdates match, and one null against one set does not. Two set dates compare
        // only year, month and day, so 3 May 1990 08:00 and 3 May 1990 23:59 match.
        if (birthdate == null && otherFetisher.birthdate != null || birthdate != null && otherFetisher.birthdate == null
            || birthdate != null && otherFetisher.birthdate != null
            && !(birthdate.get(Calendar.YEAR) == otherFetisher.birthdate.get(Calendar.YEAR)
            && birthdate.get(Calendar.MONTH) == otherFetisher.birthdate.get(Calendar.MONTH)
            && birthdate.get(Calendar.DAY_OF_MONTH) == otherFetisher.birthdate.get(Calendar.DAY_OF_MONTH))) {
            matches = false;
        } else if (!GeneralEnumerator.sameCode(gender, otherFetisher.gender)
            || !GeneralEnumerator.sameCode(partner, otherFetisher.partner)
            || !GeneralEnumerator.sameCode(hiv, otherFetisher.hiv)
            || !GeneralEnumerator.sameCode(bodyType, otherFetisher.bodyType)
            || !GeneralEnumerator.sameCode(experience, otherFetisher.experience)
            || !GeneralEnumerator.sameCodes(relationships, otherFetisher.relationships)
            || !GeneralEnumerator.sameCodes(tribs, otherFetisher.tribs)
            || !GeneralEnumerator.sameCodes(interests, otherFetisher.interests)
            || !GeneralEnumerator.sameCodes(hereFor, otherFetisher.hereFor)
            || !GeneralEnumerator.sameCodes(roles, otherFetisher.roles)
            || !GeneralEnumerator.sameCodes(imIntoGender, otherFetisher.imIntoGender)
            || !GeneralEnumerator.sameCode(hair, otherFetisher.hair)
            || !GeneralEnumerator.sameCode(bodyHair, otherFetisher.bodyHair)
            || !GeneralEnumerator.sameCode(etnicity, otherFetisher.etnicity)
            || !AppUtils.equalsNullable(username, otherFetisher.username)
            || !AppUtils.equalsNullable(safeWord, otherFetisher.safeWord)
            || !AppUtils.equalsNullable(motto, otherFetisher.motto)
            || !AppUtils.equalsNullable(instagramLink, otherFetisher.instagramLink)
            || weight != otherFetisher.weight || height != otherFetisher.height
            || isAgeVisible != otherFetisher.isAgeVisible || imInto != otherFetisher.imInto
            || hasChildren != otherFetisher.hasChildren
            || !AppUtils.equalsNullable(address, otherFetisher.address)
            || !AppUtils.equalsNullable(occupation, otherFetisher.occupation)) {
            matches = false;
        }

        return matches;
    }

    /**
     * Mirrors writeToParcel step for step; a field read out of order shifts every later read onto
     * the wrong bytes.
     */
    @SuppressWarnings({"unchecked"})
    private WPRFetisher(Parcel in) {
        deviceId = in.readString();
        userId = in.readString();
        profilePicture = in.readString();
        fullPicture = in.readString();
        username = in.readString();
        appId = in.readString();
        weight = in.readDouble();
        height = in.readDouble();
        state = in.readString();
        city = in.readString();
        country = in.readString();
        instagramLink = in.readString();
        motto = in.readString();
        email = in.readString();
        password = in.readString();
        // 0 is the null marker written for a missing birthdate, so a stored 0 leaves birthdate
        // null.
        long birthdateVal = in.readLong();
        if (birthdateVal != 0) {
            birthdate = Calendar.getInstance();
            birthdate.setTimeInMillis(birthdateVal);
        }
        imInto = in.readInt();
        // -1 marks a null deviceOS. Any other value goes through Platform.get.
        int deviceOSVal = in.readInt();
        if (deviceOSVal != -1) {
            deviceOS = AppTypes.Platform.get(deviceOSVal);
        }
        isAgeVisible = in.readByte() != 0;
        isTest = in.readByte() != 0;
        isVerified = in.readByte() != 0;
        isVideoAvailable = in.readByte() != 0;
        isEdited = in.readByte() != 0;
        isOnline = in.readByte() != 0;
        hasChildren = in.readByte() != 0;
        isElite = in.readByte() != 0;

        // readTypedList fills the lists the field initializers already created, so these six lists
        // are never null after unparcelling.
        in.readTypedList(roles, GeneralEnumerator.CREATOR);
        in.readTypedList(imIntoGender, GeneralEnumerator.CREATOR);
        in.readTypedList(hereFor, GeneralEnumerator.CREATOR);
        in.readTypedList(interests, GeneralEnumerator.CREATOR);
        in.readTypedList(relationships, GeneralEnumerator.CREATOR);
        in.readTypedList(tribs, GeneralEnumerator.CREATOR);

        // Each enumerator is rebuilt from its code only when the value is not -1, the null marker
        // writeToParcel uses.
        int genderVal = in.readInt();
        if (genderVal != -1) {
            gender = new Gender(genderVal);
        }

        int experienceVal = in.readInt();
        if (experienceVal != -1) {
            experience = new Experience(experienceVal);
        }

        int partnerVal = in.readInt();
        if (partnerVal != -1) {
            partner = new Partner(partnerVal);
        }

        int bodyTypeVal = in.readInt();
        if (bodyTypeVal != -1) {
            bodyType = new BodyType(bodyTypeVal);
        }

        int hairVal = in.readInt();
        if (hairVal != -1) {
            hair = new Hair(hairVal);
        }

        int bodyHairVal = in.readInt();
        if (bodyHairVal != -1) {
            bodyHair = new BodyHair(bodyHairVal);
        }

        int etnicityVal = in.readInt();
        if (etnicityVal != -1) {
            etnicity = new Etnicity(etnicityVal);
        }

        int hivVal = in.readInt();
        if (hivVal != -1) {
            hiv = new Hiv(hivVal);
        }

        // GPS, the serializable string lists and otherFields are read as objects in the order
        // writeToParcel wrote them.
        gps = in.readParcelable(GPS.class.getClassLoader());

        myFavorites = (ArrayList<String>) in.readSerializable();
        blockedBy = (ArrayList<String>) in.readSerializable();
        otherFields = in.readParcelable(OtherFields.class.getClassLoader());
        offlineEvents = (ArrayList<String>) in.readSerializable();
        safeWord = in.readString();

        // Activities and survey votes are appended into the lists created by the field
        // initializers.
        in.readTypedList(activities, Activity.CREATOR);
        in.readTypedList(surveyVotes, Survey.CREATOR);
        // -3 is the null marker for status; see the field comment for why it is not -1.
        int statusVal = in.readInt();
        if (statusVal != -3) {
            status = ProfileStatus.get(statusVal);
        }
        address = in.readString();
        // UserType.get returns null for an unknown code, and nothing here falls back to REGULAR.
        userType = UserType.get(in.readInt());
        // readList needs FileModel's class loader to rebuild each element that writeList wrote.
        in.readList(files, FileModel.class.getClassLoader());
        credit = in.readInt();
        searchedPicture = in.readParcelable(FileModel.class.getClassLoader());
        in.readTypedList(wonCompetitions, WonCompetition.CREATOR);

        myBlocks = (ArrayList<String>) in.readSerializable();
        myAmigos = (ArrayList<String>) in.readSerializable();
        amigoOf = (ArrayList<String>) in.readSerializable();
        favoriteOf = (ArrayList<String>) in.readSerializable();
        occupation = in.readString();
        in.readTypedList(relationWith, RelationWith.CREATOR);
        long lastOnlineVal = in.readLong();
        if (lastOnlineVal != 0) {
            lastOnline = Calendar.getInstance();
            lastOnline.setTimeInMillis(lastOnlineVal);
        }
        available = in.readByte() != 0;
        isFavourite = in.readByte() != 0;
        isAmigo = in.readByte() != 0;
        distance = in.readDouble();
        // On -1, dekadomStatus keeps its FREE initializer instead of becoming null.
        int dekadomStatusVal = in.readInt();
        if (dekadomStatusVal != -1) {
            dekadomStatus = DekadomStatus.get(dekadomStatusVal);
        }
        tier = in.readInt();
        preferredGifts = (ArrayList<Integer>) in.readSerializable();
        // The last read matches the last write in writeToParcel; new fields must be appended on
        // both sides together.
        isTravel = (in.readByte() != 0);
    }

    /**
     * Assigns many fields by reference: roles, tribs, imIntoGender, hereFor, interests,
     * relationships, myFavorites, blockedBy, myBlocks, birthdate, gps and otherFields are shared
     * with the source, so changing a shared list through one object shows through the other. The
     * lists handled below are rebuilt as new lists.
     */
    public WPRFetisher(WPRFetisher copyFrom) {
        userId = copyFrom.userId;
        profilePicture = copyFrom.profilePicture;
        fullPicture = copyFrom.fullPicture;
        username = copyFrom.username;
        appId = copyFrom.appId;
        deviceId = copyFrom.deviceId;
        weight = copyFrom.weight;
        state = copyFrom.state;
        city = copyFrom.city;
        height = copyFrom.height;
        birthdate = copyFrom.birthdate;
        roles = copyFrom.roles;
        tribs = copyFrom.tribs;
        hiv = copyFrom.hiv;
        gps = copyFrom.gps;
        gender = copyFrom.gender;
        imIntoGender = copyFrom.imIntoGender;
        hereFor = copyFrom.hereFor;
        status = copyFrom.status;
        isAgeVisible = copyFrom.isAgeVisible;
        isTest = copyFrom.isTest;
        isVerified = copyFrom.isVerified;
        instagramLink = copyFrom.instagramLink;
        country = copyFrom.country;
        imInto = copyFrom.imInto;
        myFavorites = copyFrom.myFavorites;
        blockedBy = copyFrom.blockedBy;
        isVideoAvailable = copyFrom.isVideoAvailable;
        motto = copyFrom.motto;
        email = copyFrom.email;
        password = copyFrom.password;
        interests = copyFrom.interests;
        deviceOS = copyFrom.deviceOS;
        otherFields = copyFrom.otherFields;
        experience = copyFrom.experience;
        partner = copyFrom.partner;
        relationships = copyFrom.relationships;
        bodyType = copyFrom.bodyType;
        isEdited = copyFrom.isEdited;
        isOnline = copyFrom.isOnline;
        safeWord = copyFrom.safeWord;
        bodyHair = copyFrom.bodyHair;
        hair = copyFrom.hair;
        etnicity = copyFrom.etnicity;
        isElite = copyFrom.isElite;
        myBlocks = copyFrom.myBlocks;

        // ArrayList.clone is shallow: the new list holds the same element references. That is
        // enough for lists of strings or integers, which cannot be changed in place.
        if (copyFrom.offlineEvents != null) {
            offlineEvents = (ArrayList<String>) copyFrom.offlineEvents.clone();
        }
        if (copyFrom.activities != null) {
            // Activities and survey votes go through their own copy helpers rather than clone. The
            // null checks keep the initializer's empty list when the source list is null.
            activities = Activity.copyAll(copyFrom.activities);
        }
        if (copyFrom.surveyVotes != null) {
            surveyVotes = Survey.copyList(copyFrom.getSurveyVotes());
        }
        hasChildren = copyFrom.hasChildren;
        address = copyFrom.address;
        userType = copyFrom.userType;
        searchedPicture = copyFrom.searchedPicture;

        files = FileModel.copyList(copyFrom.files);
        credit = copyFrom.credit;

        if (copyFrom.myAmigos != null) {
            myAmigos = (ArrayList<String>) copyFrom.myAmigos.clone();
        }
        if (copyFrom.amigoOf != null) {
            amigoOf = (ArrayList<String>) copyFrom.amigoOf.clone();
        }
        if (copyFrom.favoriteOf != null) {
            favoriteOf = (ArrayList<String>) copyFrom.favoriteOf.clone();
        }
        if (copyFrom.myLikes != null) {
            myLikes = (ArrayList<String>) copyFrom.myLikes.clone();
        }
        if (copyFrom.wonCompetitions != null) {
            // The cloned list still points at the same WonCompetition objects as the source.
            wonCompetitions = (ArrayList<WonCompetition>) copyFrom.wonCompetitions.clone();
        }
        occupation = copyFrom.occupation;
        isFavourite = copyFrom.isFavourite;
        isAmigo = copyFrom.isAmigo;
        distance = copyFrom.distance;
        dekadomStatus = copyFrom.dekadomStatus;
        tier = copyFrom.tier;

        if (copyFrom.preferredGifts != null) {
            preferredGifts = (ArrayList<Integer>) copyFrom.preferredGifts.clone();
        }
        // Reads isTravel through the getter, so a subclass override of isTravel decides the copied
        // value.
        isTravel = copyFrom.isTravel();
    }

    /**
     * Starts from the field initializers, so readFromJson's appends produce exactly the JSON
     * contents.
     */
    public WPRFetisher(JSONObject json) throws JSONException {
        readFromJson(json);
    }

    /**
     * Updates only the fields needed for a short listing and leaves the rest untouched. org.json's
     * optString gives "" for a missing key and optInt gives 0, so a missing status becomes
     * IN_PROCESS, a missing dekadomStatus becomes FREE, and a missing gender becomes code 1
     * through the explicit default.
     */
    public void applyBasicJson(JSONObject json) {
        userId = json.optString("id");
        profilePicture = AppUtils.prefixWithMediaUrl(json.optString("profilePicture"));
        username = json.optString("username");
        status = ProfileStatus.get(json.optInt("status"));
        isFavourite = json.optBoolean("isFavourite");
        isAmigo = json.optBoolean("isAmigo");
        // Skips isOnline for the logged-in user's own profile so the server value does not
        // overwrite the local online flag.
        if (!isCurrentUser()) {
            isOnline = json.optBoolean("isOnline");
        }
        // optDouble returns NaN when the key is absent or not a number, and that NaN is copied
        // into otherFields as well.
        distance = json.optDouble("distance");
        // Keeps otherFields.distance equal to the top-level distance, so both getDistance methods
        // agree after this call.
        otherFields.distance = distance;
        isElite = json.optBoolean("isElite");
        // An unknown code returns null here and replaces the FREE default.
        dekadomStatus = DekadomStatus.get(json.optInt("dekadomStatus"));
        gender = new Gender(json.optInt("gender", 1));
        isTravel = json.optBoolean("isTravel");
    }

    /**
     * Parses the full profile. Any JSONException thrown partway, for example by getJSONArray or
     * getJSONObject on a mistyped key, is caught at the end, so every field after that point keeps
     * its previous value. Most lists are appended to, so a second call on the same object adds
     * duplicates. imIntoGender, activities and wonCompetitions are replaced when present, and
     * preferredGifts is cleared first.
     */
    public void readFromJson(JSONObject json) {
        try {
            deviceId = json.optString("deviceId");
            appId = json.optString("appId");
            weight = json.optDouble("weight", 0.0);
            // otherFields is parsed before the top-level distance at the end, so a non-null
            // top-level distance key overwrites the _dist_ value set here.
            JSONObject otherFieldsJSON = json.optJSONObject("otherFields");
            if (otherFieldsJSON != null) {
                otherFields.readFromJson(otherFieldsJSON);
            }
            state = json.optString("state");
            city = json.optString("city");
            userId = json.optString("id");
            username = json.optString("username");
            email = json.optString("email");
            height = json.optDouble("height", 0);

            // Missing codes become enumerators with code 0 rather than null, so after this call
            // these six fields are always non-null.
            experience = new Experience(json.optInt("experience", 0));
            partner = new Partner(json.optInt("partner", 0));
            bodyType = new BodyType(json.optInt("bodyType", 0));
            bodyHair = new BodyHair(json.optInt("bodyHair", 0));
            hair = new Hair(json.optInt("hair", 0));
            etnicity = new Etnicity(json.optInt("etnicity", 0));
            isElite = json.optBoolean("isElite", false);
            // Turns category ids into names by comparing each id with every known EliteType. Ids
            // with no matching type are dropped, and the whole step is skipped while GlobalData
            // has no elite types. For example, ids [3, 7] with known types 3 and 5 add only the
            // name of type 3.
            JSONArray eliteCategoryArr = json.optJSONArray("eliteCategories");
            if (eliteCategoryArr != null && GlobalData.getInstance().getEliteTypes() != null) {
                for (int i = 0; i < eliteCategoryArr.length(); i++) {
                    for (EliteType type : GlobalData.getInstance().getEliteTypes()) {
                        if (type.getTypeId() == eliteCategoryArr.getInt(i)) {
                            eliteCategories.add(type.getName());
                        }
                    }
                }
            }

            hasChildren = json.optBoolean("hasChildren", false);
            address = json.optString("address");

            fullPicture = AppUtils.prefixWithMediaUrl(json.optString("fullPicture"));
            // Interests are appended and then sorted ascending by code, so the order in the JSON
            // does not matter.
            JSONArray fetishes = json.optJSONArray("interests");
            if (fetishes != null) {
                for (int i = 0; i < fetishes.length(); i++) {
                    interests.add(new Fetish(fetishes.optInt(i)));
                }
                GeneralEnumerator.sortByCode(interests);
            }
            // The same local variable is reused for the relationships array, and its entries are
            // built as Partner.
            fetishes = json.optJSONArray("relationships");
            if (fetishes != null) {
                for (int i = 0; i < fetishes.length(); i++) {
                    relationships.add(new Partner(fetishes.optInt(i)));
                }
                GeneralEnumerator.sortByCode(relationships);
            }

            // isNull is true both for an absent key and for an explicit JSON null, so either case
            // leaves birthdate unchanged.
            if (!json.isNull("birthdate")) {
                birthdate = AppUtils.parseCalendar(json.optString("birthdate"));
            }

            if (!json.isNull("lastOnline")) {
                lastOnline = AppUtils.parseCalendar(json.optString("lastOnline"));
            }
            // Defaults to true when the key is absent, unlike most boolean flags here, which
            // default to false.
            showLastOnline = json.optBoolean("showLastOnline", true);

            JSONArray rolesJSON = json.optJSONArray("roles");
            if (rolesJSON != null) {
                for (int i = 0; i < rolesJSON.length(); i++) {
                    // Zero codes are skipped, so [0, 2, 1] gives roles with codes 1 and 2 after
                    // sorting.
                    if (rolesJSON.optInt(i) != 0) {
                        roles.add(new Role(rolesJSON.optInt(i)));
                    }
                }
                GeneralEnumerator.sortByCode(roles);
            }

            JSONArray tribJSON = json.optJSONArray("trib");
            if (tribJSON != null) {
                for (int i = 0; i < tribJSON.length(); i++) {
                    if (tribJSON.optInt(i) != 0) {
                        // Tribs are plain GeneralEnumerators named "trib"; zero codes are skipped
                        // as for roles.
                        tribs.add(new GeneralEnumerator("trib", tribJSON.optInt(i)));
                    }
                }
                GeneralEnumerator.sortByCode(tribs);
            }

            JSONObject gpsJSON = json.optJSONObject("gps");
            if (gpsJSON != null) {
                gps = new GPS(gpsJSON);
            }

            // Gender defaults to code 1 when absent. hiv uses optInt's default of 0.
            gender = new Gender(json.optInt("gender", 1));
            hiv = new Hiv(json.optInt("hiv"));

            JSONArray imIntoGenderJSON = json.optJSONArray("imIntoGender");

            if (imIntoGenderJSON != null) {
                // Replaced rather than appended, and not sorted, unlike the other code lists.
                imIntoGender = new ArrayList<GeneralEnumerator>();
                for (int i = 0; i < imIntoGenderJSON.length(); i++) {
                    imIntoGender.add(new ImIntoGender(imIntoGenderJSON.optInt(i)));
                }
            }
            // Keeps the local online flag for the logged-in user's own profile, as applyBasicJson
            // does.
            if (!isCurrentUser()) {
                isOnline = json.optBoolean("isOnline");
            }
            JSONArray hereForJSON = json.optJSONArray("hereFor");
            if (hereForJSON != null) {
                for (int i = 0; i < hereForJSON.length(); i++) {
                    hereFor.add(new HereFor(hereForJSON.optInt(i)));
                }
                GeneralEnumerator.sortByCode(hereFor);
            }

            status = ProfileStatus.get(json.optInt("status"));
            // profilePicture must be set before the files block below, because the placeholder
            // photo built there copies it.
            profilePicture = AppUtils.prefixWithMediaUrl(json.optString("profilePicture"));

            // isAgeVisible defaults to true when absent.
            isAgeVisible = json.optBoolean("isAgeVisible", true);
            isTest = json.optBoolean("isTest");
            // The explicit null default makes a missing link null instead of the "" that optString
            // would return.
            instagramLink = json.optString("instagramLink", null);
            country = json.optString("country");
            imInto = json.optInt("imInto");

            JSONArray myFavoritesJSON = json.optJSONArray("myFavorites");
            if (myFavoritesJSON != null) {
                for (int i = 0; i < myFavoritesJSON.length(); i++) {
                    myFavorites.add(myFavoritesJSON.optString(i));
                }
            }

            JSONArray blockedByJSON = json.optJSONArray("blockedBy");
            safeWord = json.optString("safeWord");
            if (blockedByJSON != null) {
                for (int i = 0; i < blockedByJSON.length(); i++) {
                    blockedBy.add(blockedByJSON.optString(i));
                }
            }

            isVideoAvailable = json.optBoolean("isVideoAvailable");

            // motto is set only when the key is present and its text is not the literal "null";
            // otherwise the previous value stays (null on a fresh object).
            if (!json.isNull("motto") && !(json.optString("motto", "null").equals("null"))) {
                motto = json.optString("motto", null);
            }
            // An absent key gives Platform.get(0).
            deviceOS = AppTypes.Platform.get(json.optInt("deviceOS"));
            isEdited = json.optBoolean("isEdited");

            JSONArray offlineEventsJSON = json.optJSONArray("offlineEvents");
            if (offlineEventsJSON != null) {
                for (int i = 0; i < offlineEventsJSON.length(); i++) {
                    offlineEvents.add(offlineEventsJSON.optString(i));
                }
            }

            // getJSONArray throws if "activity" is present but not an array, and that skips
            // everything after this point in the method.
            if (!json.isNull("activity")) {
                JSONArray activitiesJson = json.getJSONArray("activity");
                activities = new ArrayList<Activity>();
                JSONObject actJson;
                Activity activity;
                for (int i = 0; i < activitiesJson.length(); ++i) {
                    actJson = activitiesJson.getJSONObject(i);
                    activity = new Activity(actJson);
                    // An activity is kept if no user is logged in, or if this profile is the
                    // logged-in user's, or if it is not hidden, not deleted and not ended. Other
                    // users therefore never see hidden or past activities.
                    if (GlobalData.getInstance().getMySelf() == null
                        || (GlobalData.getInstance().getMySelf() != null && GlobalData.getInstance().getMySelf().getUserId().equals(userId))
                        || !(activity.isHidden() || activity.isDeleted() || activity.hasEnded())) {
                        activities.add(activity);
                    }
                }
            }

            if (!json.isNull("searchedActivity")) {
                searchedActivity = new Activity(json.getJSONObject("searchedActivity"));
            }
            // Shift due dates from the local timezone to each activity's own UTC offset
            if (GlobalData.getInstance().getEntityMap() != null
                && (GlobalData.getInstance().getEntityMap().containsKey("mapPoint")
                || GlobalData.getInstance().getEntityMap().containsKey("city"))) {
                if (searchedActivity != null
                    && !searchedActivity.isAllDay()
                    && !searchedActivity.isOngoing()
                    && searchedActivity.getDueDate() != null) {
                    // For timed, non-ongoing activities the due time moves by the activity's UTC
                    // offset minus the local offset. With local +2 and activity -5, 14:00 becomes
                    // 12:00 and then 07:00. The int casts drop fractional hours, so an offset of
                    // 5.5 shifts by 5.
                    searchedActivity.getDueDate().add(Calendar.HOUR_OF_DAY, -(int) AppUtils.getTimezoneOffsetHours());
                    searchedActivity.getDueDate()
                        .add(Calendar.HOUR_OF_DAY, (int) searchedActivity.getUtcOffset());
                }
                if (activities != null) {
                    for (Activity act : activities) {
                        if (!act.isAllDay()
                            && !act.isOngoing()
                            && act.getDueDate() != null) {
                            act.getDueDate().add(Calendar.HOUR_OF_DAY, -(int) AppUtils.getTimezoneOffsetHours());
                            act.getDueDate().add(Calendar.HOUR_OF_DAY, (int) act.getUtcOffset());
                        }
                    }
                }
            }

            // Keys are survey ids written as decimal integers and values are the stored votes.
            // Each entry is appended as a new Survey.
            JSONObject surveyVotesJson = json.optJSONObject("surveyVotes");
            if (surveyVotesJson != null) {
                for (Iterator<String> it = surveyVotesJson.keys(); it.hasNext();) {
                    String key = it.next();
                    int surveyId = Integer.valueOf(key);
                    Survey survey = new Survey();
                    survey.setSurveyId(surveyId);
                    survey.setMyVote(surveyVotesJson.getInt(key));
                    surveyVotes.add(survey);
                }
            }

            // Unknown or missing user type codes fall back to REGULAR.
            userType = UserType.get(json.optInt("userType", 0));
            if (userType == null) {
                userType = UserType.REGULAR;
            }

            boolean hasDefaultPhoto = false;
            JSONArray filesJSON = json.optJSONArray("files");
            if (filesJSON != null) {
                FileModel fileModel;
                for (int i = 0; i < filesJSON.length(); i++) {
                    fileModel = new FileModel(filesJSON.getJSONObject(i));
                    // A NONE-category file with order 0 is inserted at the front and marks that a
                    // default photo exists. The cap below does not apply to it.
                    if (fileModel.getFileCategory() == AppTypes.GroupCategory.NONE
                        && fileModel.getOrder() == 0) {
                        files.add(0, fileModel);
                        hasDefaultPhoto = true;
                    } else if (files.size() < 60) {
                        files.add(fileModel);
                    }
                    // Files on other users' profiles are marked APPROVED. The logged-in user's own
                    // files keep the status the server sent.
                    if (GlobalData.getGlobal().getMySelf() != null
                        && !userId.equals(GlobalData.getGlobal().getMySelf().getUserId())) {
                        fileModel.setStatus(AppTypes.ModerationStatus.APPROVED);
                    }
                    // Stops reading once a default photo exists and the list is full, since no
                    // further file could be added.
                    if (hasDefaultPhoto && files.size() >= 60) {
                        break;
                    }
                }
            }

            // Without a server default photo, builds one from profilePicture and fullPicture at
            // order 0, so findFileByIndex(0) and the first profile slot always have an entry.
            if (!hasDefaultPhoto) {
                FileModel model = new FileModel();
                model.setProfileImage(profilePicture);
                model.setFullImage(fullPicture);
                model.setOrder(0);
                model.setFileCategory(AppTypes.GroupCategory.NONE);
                model.setStatus(AppTypes.ModerationStatus.NONE);
                files.add(model);
            }

            // Reorders the file list into buckets; see sortFiles.
            sortFiles();

            credit = json.optInt("credit");

            JSONObject img = json.optJSONObject("searchedPicture");
            if (img != null) {
                searchedPicture = new FileModel(img);
            }

            JSONArray amigos = json.optJSONArray("myAmigos");
            if (amigos != null) {
                for (int i = 0; i < amigos.length(); i++) {
                    myAmigos.add(amigos.getString(i));
                }
            }

            JSONArray amigoOfArray = json.optJSONArray("amigoOf");
            if (amigoOfArray != null) {
                for (int i = 0; i < amigoOfArray.length(); i++) {
                    amigoOf.add(amigoOfArray.getString(i));
                }
            }

            JSONArray favoriteOfArray = json.optJSONArray("favoriteOf");
            if (favoriteOfArray != null) {
                for (int i = 0; i < favoriteOfArray.length(); i++) {
                    favoriteOf.add(favoriteOfArray.getString(i));
                }
            }

            JSONArray myLikesArray = json.optJSONArray("myLikes");
            if (myLikesArray != null) {
                for (int i = 0; i < myLikesArray.length(); i++) {
                    myLikes.add(myLikesArray.getString(i));
                }
            }
            JSONArray wonCompetitionsArray = json.optJSONArray("wonCompetitions");
            if (wonCompetitionsArray != null) {
                wonCompetitions = new ArrayList<WonCompetition>();
                for (int i = 0; i < wonCompetitionsArray.length(); i++) {
                    wonCompetitions.add(new WonCompetition(wonCompetitionsArray.getJSONObject(i)));
                }
            }

            JSONArray myBlocksArray = json.optJSONArray("myBlocks");
            if (myBlocksArray != null) {
                for (int i = 0; i < myBlocksArray.length(); i++) {
                    myBlocks.add(myBlocksArray.optString(i));
                }
            }

            occupation = json.optString("occupation");

            JSONArray myRelationWith = json.optJSONArray("relationWith");
            if (myRelationWith != null) {
                for (int i = 0; i < myRelationWith.length(); i++) {
                    relationWith.add(new RelationWith(myRelationWith.getJSONObject(i)));
                }
            }

            // Only otherFields.distance is set here. getDistance on this class returns the field
            // set by applyBasicJson or the parcel path. getDouble throws for a non-numeric value,
            // which aborts the rest of the parse.
            if (!json.isNull("distance")) {
                double distVal = json.getDouble("distance");
                if (otherFields == null) {
                    otherFields = new OtherFields();
                }
                otherFields.setDistance(distVal);
            }

            // An absent key gives FREE, and an unknown code gives null.
            dekadomStatus = DekadomStatus.get(json.optInt("dekadomStatus"));

            JSONArray giftsArray = json.optJSONArray("preferredGifts");
            if (giftsArray != null) {
                if (preferredGifts == null) {
                    preferredGifts = new ArrayList<Integer>();
                }

                // Cleared first, so repeated parses do not accumulate gift ids.
                preferredGifts.clear();
                for (int i = 0; i < giftsArray.length(); ++i) {
                    preferredGifts.add(giftsArray.getInt(i));
                }
            }

            isTravel = json.optBoolean("isTravel");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same body as toJson, but the id is sent under "userId" and the "id" key is removed.
     */
    public JSONObject toJsonWithUserId() throws JSONException {
        JSONObject json = toJson();
        json.put("userId", userId);
        json.remove("id");

        return json;
    }

    /**
     * Builds the outgoing JSON. org.json's put removes a key whose value is null, so null strings
     * such as motto are simply left out. Single enumerators are written only when non-null, and
     * each list becomes an array of codes.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", userId);
        json.put("appId", appId);
        json.put("deviceId", deviceId);
        if (gender != null) {
            json.put("gender", gender.getCode());
        }
        if (birthdate != null) {
            // The birthdate is formatted with the date format that GlobalData holds, so the
            // receiver must parse that same format.
            json.put("birthdate", GlobalData.getInstance().getDateFormat().format(birthdate.getTime()));
        }
        if (gps != null) {
            json.put("gps", gps.toJson());
        }
        json.put("username", username);
        json.put("email", email);
        json.put("password", password);
        json.put("isVerfied", isVerified);
        json.put("isAgeVisible", isAgeVisible);
        json.put("motto", motto);
        json.put("instagramLink", instagramLink);
        // interests is always sent, as an empty array when the list is null or empty. The other
        // code lists below are left out entirely when null.
        JSONArray fetishesJSON = new JSONArray();
        if (interests != null) {
            for (int i = 0; i < interests.size(); i++) {
                fetishesJSON.put(interests.get(i).getCode());
            }
        }

        json.put("interests", fetishesJSON);

        JSONArray imIntoGenderJSON = new JSONArray();
        if (imIntoGender != null) {
            for (int i = 0; i < imIntoGender.size(); i++) {
                imIntoGenderJSON.put(imIntoGender.get(i).getCode());
            }
            json.put("imIntoGender", imIntoGenderJSON);
        }

        JSONArray hereForJSON = new JSONArray();
        if (hereFor != null) {
            for (int i = 0; i < hereFor.size(); i++) {
                hereForJSON.put(hereFor.get(i).getCode());
            }
            json.put("hereFor", hereForJSON);
        }

        if (deviceOS != null) {
            json.put("deviceOS", deviceOS.getCode());
        }

        json.put("height", height);
        json.put("weight", weight);
        json.put("imInto", imInto);

        JSONArray rolesJSON = new JSONArray();
        if (roles != null) {
            for (int i = 0; i < roles.size(); i++) {
                rolesJSON.put(roles.get(i).getCode());
            }
            json.put("roles", rolesJSON);
        }

        JSONArray tribsJSON = new JSONArray();
        if (tribs != null) {
            for (int i = 0; i < tribs.size(); i++) {
                tribsJSON.put(tribs.get(i).getCode());
            }
            json.put("trib", tribsJSON);
        }

        JSONArray relationshipsJSON = new JSONArray();
        if (relationships != null) {
            for (int i = 0; i < relationships.size(); i++) {
                relationshipsJSON.put(relationships.get(i).getCode());
            }
            json.put("relationships", relationshipsJSON);
        }
        if (experience != null) {
            json.put("experience", experience.getCode());
        }
        if (hiv != null) {
            json.put("hiv", hiv.getCode());
        }
        if (partner != null) {
            json.put("partner", partner.getCode());
        }

        if (bodyType != null) {
            json.put("bodyType", bodyType.getCode());
        }
        if (hair != null) {
            json.put("hair", hair.getCode());
        }
        if (bodyHair != null) {
            json.put("bodyHair", bodyHair.getCode());
        }
        if (etnicity != null) {
            json.put("etnicity", etnicity.getCode());
        }
        json.put("isVideoAvailable", isVideoAvailable);
        if (status != null) {
            json.put("status", status.getCode());
        }
        // otherFields contributes only its fetish codes and online flag; see OtherFields.toJson.
        json.put("otherFields", otherFields.toJson());
        json.put("safeWord", safeWord);
        json.put("isEdited", isEdited);
        json.put("address", address);
        json.put("hasChildren", hasChildren);
        json.put("credit", credit);

        JSONArray friends = new JSONArray();
        for (String f : myAmigos) {
            friends.put(f);
        }
        JSONArray amigoOfArray = new JSONArray();
        for (String f : amigoOf) {
            amigoOfArray.put(f);
        }
        JSONArray favoriteOfArray = new JSONArray();
        for (String f : favoriteOf) {
            favoriteOfArray.put(f);
        }
        JSONArray myLikesArray = new JSONArray();
        for (String f : myLikes) {
            myLikesArray.put(f);
        }
        json.put("occupation", occupation);
        // preferredGifts is sent as a plain array of gift ids.
        json.put("preferredGifts", new JSONArray(preferredGifts));
        return json;
    }

    /**
     * Builds the same body as toJson with two changes: it leaves out trib and hiv, and it adds
     * profilePicture and fullPicture.
     */
    public JSONObject toJsonFull() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", userId);
        json.put("appId", appId);
        json.put("deviceId", deviceId);
        if (gender != null) {
            json.put("gender", gender.getCode());
        }
        if (birthdate != null) {
            json.put("birthdate", GlobalData.getInstance().getDateFormat().format(birthdate.getTime()));
        }
        if (gps != null) {
            json.put("gps", gps.toJson());
        }
        json.put("username", username);
        json.put("email", email);
        json.put("password", password);
        json.put("isVerfied", isVerified);
        json.put("isAgeVisible", isAgeVisible);
        json.put("motto", motto);
        json.put("instagramLink", instagramLink);
        JSONArray fetishesJSON = new JSONArray();
        if (interests != null) {
            for (int i = 0; i < interests.size(); i++) {
                fetishesJSON.put(interests.get(i).getCode());
            }
        }

        json.put("interests", fetishesJSON);

        JSONArray imIntoGenderJSON = new JSONArray();
        if (imIntoGender != null) {
            for (int i = 0; i < imIntoGender.size(); i++) {
                imIntoGenderJSON.put(imIntoGender.get(i).getCode());
            }
            json.put("imIntoGender", imIntoGenderJSON);
        }

        JSONArray hereForJSON = new JSONArray();
        if (hereFor != null) {
            for (int i = 0; i < hereFor.size(); i++) {
                hereForJSON.put(hereFor.get(i).getCode());
            }
            json.put("hereFor", hereForJSON);
        }

        if (deviceOS != null) {
            json.put("deviceOS", deviceOS.getCode());
        }

        json.put("height", height);
        json.put("weight", weight);
        json.put("imInto", imInto);

        JSONArray rolesJSON = new JSONArray();
        if (roles != null) {
            for (int i = 0; i < roles.size(); i++) {
                rolesJSON.put(roles.get(i).getCode());
            }
            json.put("roles", rolesJSON);
        }

        JSONArray relationshipsJSON = new JSONArray();
        if (relationships != null) {
            for (int i = 0; i < relationships.size(); i++) {
                relationshipsJSON.put(relationships.get(i).getCode());
            }
            json.put("relationships", relationshipsJSON);
        }
        if (experience != null) {
            json.put("experience", experience.getCode());
        }
        if (partner != null) {
            json.put("partner", partner.getCode());
        }

        if (bodyType != null) {
            json.put("bodyType", bodyType.getCode());
        }
        if (hair != null) {
            json.put("hair", hair.getCode());
        }
        if (bodyHair != null) {
            json.put("bodyHair", bodyHair.getCode());
        }
        if (etnicity != null) {
            json.put("etnicity", etnicity.getCode());
        }
        json.put("isVideoAvailable", isVideoAvailable);
        if (status != null) {
            json.put("status", status.getCode());
        }
        json.put("otherFields", otherFields.toJson());
        json.put("safeWord", safeWord);
        json.put("isEdited", isEdited);
        json.put("address", address);
        json.put("hasChildren", hasChildren);
        json.put("credit", credit);

        JSONArray friends = new JSONArray();
        for (String f : myAmigos) {
            friends.put(f);
        }
        JSONArray amigoOfArray = new JSONArray();
        for (String f : amigoOf) {
            amigoOfArray.put(f);
        }
        JSONArray favoriteOfArray = new JSONArray();
        for (String f : favoriteOf) {
            favoriteOfArray.put(f);
        }
        JSONArray myLikesArray = new JSONArray();
        for (String f : myLikes) {
            myLikesArray.put(f);
        }
        json.put("occupation", occupation);
        // The picture values are sent as stored, already prefixed with the media URL when they
        // came from readFromJson.
        json.put("profilePicture", profilePicture);
        json.put("fullPicture", fullPicture);
        json.put("preferredGifts", new JSONArray(preferredGifts));
        return json;
    }

    // Getters-Setters
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public String getFullPicture() {
        return fullPicture;
    }

    public void setFullPicture(String fullPicture) {
        this.fullPicture = fullPicture;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public Calendar getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(Calendar birthdate) {
        this.birthdate = birthdate;
    }

    public ArrayList<GeneralEnumerator> getRoles() {
        // Returns the live list, so changes by a caller alter this profile directly.
        return roles;
    }

    public void setRoles(ArrayList<GeneralEnumerator> roles) {
        this.roles = roles;
    }

    public ArrayList<GeneralEnumerator> getTribs() {
        return tribs;
    }

    public Hiv getHiv() {
        return hiv;
    }

    public ProfileStatus getStatus() {
        return status;
    }

    public boolean isAgeVisible() {
        return isAgeVisible;
    }

    public void setAgeVisible(boolean isAgeVisible) {
        this.isAgeVisible = isAgeVisible;
    }

    public String getInstagramLink() {
        return instagramLink;
    }

    public void setInstagramLink(String instagramLink) {
        this.instagramLink = instagramLink;
    }

    public int getImInto() {
        return imInto;
    }

    public void setImInto(int imInto) {
        this.imInto = imInto;
    }

    public ArrayList<String> getMyFavorites() {
        return myFavorites;
    }

    public boolean isVideoAvailable() {
        return isVideoAvailable;
    }

    public void setVideoAvailable(boolean isVideoAvailable) {
        this.isVideoAvailable = isVideoAvailable;
    }

    public UserType getUserType() {
        return userType;
    }

    public ArrayList<GeneralEnumerator> getInterests() {
        return interests;
    }


    /**
     * Falls back to otherFields' fetishes only when interests is empty and those fetishes are not.
     * For example, no interests and fetishes [4, 9] returns the otherFields list itself, not a
     * copy.
     */
    public ArrayList<GeneralEnumerator> getAllInterests() {
        return interests.isEmpty() && otherFields.getFetishes() != null && !otherFields.getFetishes().isEmpty()
            ?
            otherFields.fetishes
            : interests;
    }

    public void addInterest(Fetish interest) {
        interests.add(interest);
    }

    public void removeInterest(Fetish interest) {
        interests.remove(interest);
    }

    public GPS getGps() {
        return gps;
    }

    public void setGps(GPS gps) {
        this.gps = gps;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public ArrayList<GeneralEnumerator> getImIntoGender() {
        return imIntoGender;
    }

    public void setImIntoGender(ArrayList<GeneralEnumerator> imIntoGender) {
        this.imIntoGender = imIntoGender;
    }

    public ArrayList<GeneralEnumerator> getHereFor() {
        return hereFor;
    }

    public void setHereFor(ArrayList<GeneralEnumerator> hereFor) {
        this.hereFor = hereFor;
    }

    public void setDeviceOS(AppTypes.Platform deviceOS) {
        this.deviceOS = deviceOS;
    }

    public OtherFields getOtherFields() {
        return otherFields;
    }

    public String getMotto() {
        return motto;
    }

    public void setMotto(String motto) {
        this.motto = motto;
    }

    public String getOccupation() {
        return occupation;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public ArrayList<String> getBlockedBy() {
        return blockedBy;
    }

    public ArrayList<String> getMyBlocks() {
        return myBlocks;
    }

    public ArrayList<String> getOfflineEvents() {
        return offlineEvents;
    }

    public boolean isShowLastOnline() {
        return showLastOnline;
    }

    public void setShowLastOnline(boolean isShowLastOnline) {
        this.showLastOnline = isShowLastOnline;
    }

    public String getSafeWord() {
        return safeWord;
    }

    public void setSafeWord(String safeWord) {
        this.safeWord = safeWord;
    }

    /**
     * For the logged-in user, unless jump is set, prefers MySelf's own picture.
     */
    public String getDisplayProfilePicture(boolean jump) {
        String name = null;
        // A MySelf instance uses its private picture unless jump is true.
        if (this instanceof MySelf && !jump) {
            name = ((MySelf) this).getPrivateProfilePicture();
        }
        // A null private picture also falls back to the public profilePicture.
        return name == null ? getProfilePicture() : name;
    }

    public ArrayList<WonCompetition> getWonCompetitions() {
        return wonCompetitions;
    }
    
	public ArrayList<FileModel> getFiles() {
		return files;
	}

	public void setFiles(ArrayList<FileModel> files) {
		this.files = files;
	}


    /**
     * Same fallback rule as getDisplayProfilePicture, using the full-size picture.
     */
    public String getDisplayPicture(boolean jump) {
        String picture = null;
        if (this instanceof MySelf && !jump) {
            picture = ((MySelf) this).getPrivateFullPicture();
        }
        // As with the profile picture, a null private full picture falls back to fullPicture.
        return picture == null ? getFullPicture() : picture;
    }


    public Experience getExperience() {
        return experience;
    }

    public void setExperience(Experience experience) {
        this.experience = experience;
    }

    public Partner getPartner() {
        return partner;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public ArrayList<GeneralEnumerator> getRelationships() {
        return relationships;
    }

    public boolean hasOfflineEvent(String eventId) {
        // Throws if offlineEvents is null; only addOfflineEvent recreates the list.
        return offlineEvents.contains(eventId);
    }

    public void addOfflineEvent(String eventId) {
        if (offlineEvents == null) {
            offlineEvents = new ArrayList<String>();
        }
        // Appends without checking, so the same event id can appear twice.
        offlineEvents.add(eventId);
    }

    public void removeOfflineEvent(String eventId) {
        // ArrayList.remove(Object) removes only the first matching id.
        offlineEvents.remove(eventId);
    }

    public BodyType getBodyType() {
        return bodyType;
    }

    public void setBodyType(BodyType bodyType) {
        this.bodyType = bodyType;
    }

    public BodyHair getBodyHair() {
        return bodyHair;
    }

    public void setBodyHair(BodyHair bodyHair) {
        this.bodyHair = bodyHair;
    }

    public Etnicity getEtnicity() {
        return etnicity;
    }

    public void setEtnicity(Etnicity etnicity) {
        this.etnicity = etnicity;
    }

    public Hair getHair() {
        return hair;
    }

    public void setHair(Hair hair) {
        this.hair = hair;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public double getDistance() {
        // Top-level distance, set by applyBasicJson and the parcel path; readFromJson fills only
        // otherFields.distance.
        return distance;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setEdited(boolean val) {
        isEdited = val;
    }

    public Calendar getLastOnline() {
        return lastOnline;
    }

    public DekadomStatus getDekadomStatus() {
        return dekadomStatus;
    }

    public void setDekadomStatus(DekadomStatus dekadomStatus) {
        this.dekadomStatus = dekadomStatus;
    }

    public ArrayList<Activity> getActivities() {
        return activities;
    }

    public void setActivities(ArrayList<Activity> activities) {
        this.activities = activities;
    }

    public Activity getSearchedActivity() {
        return searchedActivity;
    }

    public ArrayList<Survey> getSurveyVotes() {
        return surveyVotes;
    }

    public boolean isElite() {
        return isElite;
    }

    public int getCredit() {
        return credit;
    }

    public void setCredit(int credit) {
        this.credit = credit;
    }

    public ArrayList<Integer> getPreferredGifts() {
        return preferredGifts;
    }

    public void setPreferredGifts(ArrayList<Integer> preferredGifts) {
        this.preferredGifts = preferredGifts;
    }

    public ArrayList<RelationWith> getRelationWith() {
        return relationWith;
    }

    public void setRelationWith(ArrayList<RelationWith> relationWith) {
        this.relationWith = relationWith;
    }

    public boolean isTravel() {
        return isTravel;
    }

    public void setTravel(boolean isTravel) {
        this.isTravel = isTravel;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the parcel format, read back by the private constructor. view, pinned,
        // hidden, showLastOnline, myLikes, eliteCategories, searchedActivity and giftIds are not
        // written, so an unparcelled copy has their initializer defaults.
        dest.writeString(deviceId);
        dest.writeString(userId);
        dest.writeString(profilePicture);
        dest.writeString(fullPicture);
        dest.writeString(username);
        dest.writeString(appId);
        dest.writeDouble(weight);
        dest.writeDouble(height);
        dest.writeString(state);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeString(instagramLink);
        dest.writeString(motto);
        dest.writeString(email);
        dest.writeString(password);
        // Null calendars are written as 0 milliseconds, and the reader turns 0 back into null.
        dest.writeLong(birthdate != null ? birthdate.getTimeInMillis() : 0);
        dest.writeInt(imInto);
        dest.writeInt(deviceOS != null ? deviceOS.getCode() : -1);
        dest.writeByte((byte) (isAgeVisible ? 1 : 0));
        dest.writeByte((byte) (isTest ? 1 : 0));
        dest.writeByte((byte) (isVerified ? 1 : 0));
        dest.writeByte((byte) (isVideoAvailable ? 1 : 0));
        dest.writeByte((byte) (isEdited ? 1 : 0));
        dest.writeByte((byte) (isOnline ? 1 : 0));
        dest.writeByte((byte) (hasChildren ? 1 : 0));
        dest.writeByte((byte) (isElite ? 1 : 0));
        dest.writeTypedList(roles);
        dest.writeTypedList(imIntoGender);
        dest.writeTypedList(hereFor);
        dest.writeTypedList(interests);
        dest.writeTypedList(relationships);
        dest.writeTypedList(tribs);
        // -1 marks each null enumerator; real codes are assumed never to be -1.
        dest.writeInt(gender != null ? gender.getCode() : -1);
        dest.writeInt(experience != null ? experience.getCode() : -1);
        dest.writeInt(partner != null ? partner.getCode() : -1);
        dest.writeInt(bodyType != null ? bodyType.getCode() : -1);
        dest.writeInt(hair != null ? hair.getCode() : -1);
        dest.writeInt(bodyHair != null ? bodyHair.getCode() : -1);
        dest.writeInt(etnicity != null ? etnicity.getCode() : -1);
        dest.writeInt(hiv != null ? hiv.getCode() : -1);
        dest.writeParcelable(gps, flags);
        dest.writeSerializable(myFavorites);
        dest.writeSerializable(blockedBy);
        dest.writeParcelable(otherFields, flags);
        dest.writeSerializable(offlineEvents);
        dest.writeString(safeWord);
        dest.writeTypedList(activities);
        dest.writeTypedList(surveyVotes);
        // -3 marks a null status, because -1 and -2 are real ProfileStatus codes.
        dest.writeInt(status != null ? status.getCode() : -3);
        dest.writeString(address);
        // userType is dereferenced without a null check, so it must be set before parcelling.
        dest.writeInt(userType.getCode());
        // writeList writes each FileModel with its class; the reader needs FileModel's class
        // loader.
        dest.writeList(files);
        dest.writeInt(credit);
        dest.writeParcelable(searchedPicture, flags);
        dest.writeTypedList(wonCompetitions);
        dest.writeSerializable(myBlocks);
        dest.writeSerializable(myAmigos);
        dest.writeSerializable(amigoOf);
        dest.writeSerializable(favoriteOf);
        dest.writeString(occupation);
        dest.writeTypedList(relationWith);
        dest.writeLong(lastOnline != null ? lastOnline.getTimeInMillis() : 0);
        dest.writeByte((byte) (available ? 1 : 0));
        dest.writeByte((byte) (isFavourite ? 1 : 0));
        dest.writeByte((byte) (isAmigo ? 1 : 0));
        dest.writeDouble(distance);
        dest.writeInt(dekadomStatus != null ? dekadomStatus.getCode() : -1);
        dest.writeInt(tier);
        dest.writeSerializable(preferredGifts);
        dest.writeByte((byte) (isTravel ? 1 : 0));
    }

    /**
     * Android's required factory, used when a WPRFetisher is read out of a Parcel or Bundle.
     */
    public static final Creator<WPRFetisher> CREATOR = new Creator<WPRFetisher>() {
        @Override
        public WPRFetisher createFromParcel(Parcel in) {
            return new WPRFetisher(in);
        }

        @Override
        public WPRFetisher[] newArray(int size) {
            return new WPRFetisher[size];
        }
    };

    /**
     * Maps user-type codes 0 to 8 to constants; get returns null for any other code.
     */
    public static enum UserType {
        REGULAR(0), CS(1), ELITE(2), PRESENTER(3), SYSTEM(4), EVENT_CHAT_GROUP_OWNER(5), CITY_REP(6), CHAT_BOT(7), EXTERNAL_HOST(8);
        private int code;

        private static final Map<Integer, UserType> lookup = new HashMap<Integer, WPRFetisher.UserType>();

        static {
            for (UserType s : EnumSet.allOf(UserType.class))
                lookup.put(s.getCode(), s);
        }

        private UserType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static UserType get(int code) {
            return lookup.get(code);
        }
    }

    /**
     * Maps codes 0 to 3 to constants; get returns null for other codes, and a null value is
     * parcelled as -1.
     */
    public static enum DekadomStatus {
        FREE(0), BONUS_DEKADOM_OLD_USERS(1), DEKADOM_BY_GENDER(2), DEKADOM(3);
        private int code;
        private static final Map<Integer, DekadomStatus> lookup = new HashMap<Integer, DekadomStatus>();

        static {
            for (DekadomStatus s : EnumSet.allOf(DekadomStatus.class))
                lookup.put(s.getCode(), s);
        }

        DekadomStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static DekadomStatus get(int code) {
            return lookup.get(code);
        }
    }

    /**
     * Holds one competition result. It is filled from JSON or a parcel, and the getters expose it.
     */
    public static class WonCompetition implements Parcelable {
        private String wonPictureId;
        private String competitionId;
        private String competitionName;
        private int place;
        private int numberOfLikes;

        public WonCompetition(JSONObject json) {
            readFromJson(json);
        }

        /**
         * Uses the throwing getters, so a missing key stops parsing at that point. For example, a
         * missing competitionName leaves place and numberOfLikes at 0.
         */
        public void readFromJson(JSONObject json) {
            try {
                wonPictureId = json.getString("wonPictureId");
                competitionId = json.getString("competitionId");
                competitionName = json.getString("competitionName");
                place = json.getInt("place");
                numberOfLikes = json.getInt("numberOfLikes");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getWonPictureId() {
            return wonPictureId;
        }

        public String getCompetitionId() {
            return competitionId;
        }

        public String getCompetitionName() {
            return competitionName;
        }

        public int getPlace() {
            return place;
        }

        /**
         * Reads the five fields in the same order writeToParcel writes them.
         */
        protected WonCompetition(Parcel in) {
            wonPictureId = in.readString();
            competitionId = in.readString();
            competitionName = in.readString();
            place = in.readInt();
            numberOfLikes = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(wonPictureId);
            dest.writeString(competitionId);
            dest.writeString(competitionName);
            dest.writeInt(place);
            dest.writeInt(numberOfLikes);
        }

        @SuppressWarnings("unused")
        public static final Creator<WonCompetition> CREATOR = new Creator<WonCompetition>() {
            @Override
            public WonCompetition createFromParcel(Parcel in) {
                return new WonCompetition(in);
            }

            @Override
            public WonCompetition[] newArray(int size) {
                return new WonCompetition[size];
            }
        };
    }

    /**
     * Holds extra per-profile values that come in a nested "otherFields" object with suffixed keys
     * such as _dist_ and fetish_is, together with the permission bitmask that the access checks
     * use.
     */
    public static class OtherFields implements Parcelable {
        protected int score;
        protected double distance;
        protected ArrayList<GeneralEnumerator> fetishes = new ArrayList<GeneralEnumerator>();
        protected double age;
        protected boolean hasPicture;
        protected boolean isFavourite;
        protected boolean isOnline;
        protected Experience experience;
        protected Partner partner;
        protected boolean isSendSparkAvailable;
        protected Calendar lastOnline;
        protected String lastOnlineForDisplay;
        protected ArrayList<PublicGroup> publicGroups = new ArrayList<PublicGroup>();
        /**
         * Bitmask of PermissionType codes, changed by addPermission and togglePermission and read
         * by the isAccess checks.
         */
        protected int permissions = 0;
        protected Calendar currentDate;
        protected Calendar bonusDekadomEnd;

        public OtherFields() {

        }

        /**
         * Mirrors OtherFields.writeToParcel; null calendars come back from 0 and null enumerators
         * from -1.
         */
        private OtherFields(Parcel in) {
            score = in.readInt();
            distance = in.readDouble();
            in.readTypedList(fetishes, GeneralEnumerator.CREATOR);
            age = in.readDouble();
            hasPicture = in.readByte() != 0;
            isFavourite = in.readByte() != 0;
            isOnline = in.readByte() != 0;
            long lastOnlineValue = in.readLong();
            if (lastOnlineValue != 0) {
                lastOnline = Calendar.getInstance();
                lastOnline.setTimeInMillis(lastOnlineValue);
            }
            lastOnlineForDisplay = in.readString();
            int experienceVal = in.readInt();
            if (experienceVal != -1) {
                experience = new Experience(experienceVal);
            }

            int partnerVal = in.readInt();
            if (partnerVal != -1) {
                partner = new Partner(partnerVal);
            }

            isSendSparkAvailable = in.readByte() != 0;

            // The flag byte tells a null group list (0) from a present one (1), so null and empty
            // survive the round trip as different values.
            if (in.readByte() == 1) {
                publicGroups = new ArrayList<PublicGroup>();
                in.readList(publicGroups, PublicGroup.class.getClassLoader());
            } else {
                publicGroups = null;
            }
            permissions = in.readInt();

            long dateVal = in.readLong();
            if (dateVal != 0) {
                currentDate = Calendar.getInstance();
                currentDate.setTimeInMillis(dateVal);
            }

            long bonusVal = in.readLong();
            if (bonusVal != 0) {
                bonusDekadomEnd = Calendar.getInstance();
                bonusDekadomEnd.setTimeInMillis(bonusVal);
            }
        }

        /**
         * fetishes is rebuilt through cloneList and lastOnline is cloned. publicGroups,
         * currentDate and bonusDekadomEnd are shared with the source. experience and partner are
         * not assigned and stay null in the copy.
         */
        public OtherFields(OtherFields copyFrom) {
            score = copyFrom.score;
            distance = copyFrom.distance;

            if (copyFrom.fetishes != null) {
                fetishes = GeneralEnumerator.cloneList(copyFrom.fetishes);
            }
            age = copyFrom.age;
            hasPicture = copyFrom.hasPicture;
            isFavourite = copyFrom.isFavourite;
            isOnline = copyFrom.isOnline;
            isSendSparkAvailable = copyFrom.isSendSparkAvailable;
            publicGroups = copyFrom.publicGroups;
            if (copyFrom.lastOnline != null) {
                lastOnline = (Calendar) copyFrom.lastOnline.clone();
            }
            lastOnlineForDisplay = copyFrom.lastOnlineForDisplay;
            permissions = copyFrom.permissions;
            currentDate = copyFrom.currentDate;
            bonusDekadomEnd = copyFrom.bonusDekadomEnd;
        }

        /**
         * Appends to fetishes and publicGroups rather than replacing them, so parsing twice into
         * one object duplicates entries.
         */
        public void readFromJson(JSONObject json) {
            score = json.optInt("score");
            distance = json.optDouble("_dist_");
            // Any non-zero _online_ counts as online, so 2 gives true.
            isOnline = json.optInt("_online_") != 0;
            JSONArray fetishesJSON = json.optJSONArray("fetish_is");
            if (fetishesJSON != null) {
                for (int i = 0; i < fetishesJSON.length(); i++) {
                    fetishes.add(new Fetish(fetishesJSON.optInt(i)));
                }
            }

            age = json.optDouble("_age_");
            hasPicture = json.optBoolean("haspic_b", false);
            isFavourite = json.optBoolean("_isfavourite_", false);
            lastOnline = AppUtils.parseCalendar(json.optString("lastOnline_dt"));
            lastOnlineForDisplay = json.optString("lastOnlineForDisplay", null);
            experience = new Experience(json.optInt("experience_i", 0));
            partner = new Partner(json.optInt("partner_i", 0));
            // Defaults to true when the key is absent.
            isSendSparkAvailable = json.optBoolean("isSendSparkAvailable", true);
            JSONArray groupsArray = json.optJSONArray("publicGroups");
            if (groupsArray != null) {
                if (publicGroups == null) {
                    publicGroups = new ArrayList<PublicGroup>();
                }

                for (int i = 0; i < groupsArray.length(); ++i) {
                    // The per-entry try means one malformed group is skipped without losing the
                    // others.
                    try {
                        publicGroups.add(new PublicGroup(groupsArray.getJSONObject(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            permissions = json.optInt("permissionsBitMask", 0);
            if (!json.isNull("currentDate")) {
                try {
                    // currentDate is set to now before parsing, so if parsing fails it stays at
                    // the current time. On success it moves by the GlobalData offset in minutes:
                    // an offset of 1.5 adds 90 minutes, and -0.5 subtracts 30. The shared calendar
                    // is then reset to now.
                    currentDate = Calendar.getInstance();
                    currentDate.setTime(new SimpleDateFormat(AppTypes.dateFormat).parse(json.optString("currentDate")));
                    currentDate.add(Calendar.MINUTE, (int) (GlobalData.getGlobal().getNyOffset() * 60f));
                    GlobalData.getInstance().setCalendar(Calendar.getInstance());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            if (!json.isNull("bonusDekadomEnd")) {
                bonusDekadomEnd = AppUtils.parseCalendar(json.optString("bonusDekadomEnd"));
            }
        }

        /**
         * Writes only two keys: fetish_is, which is left out when the list is empty, and _online_
         * as 1 or 0. Every other field stays local.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();

            JSONArray fetishesJSON = new JSONArray();
            if (!fetishes.isEmpty()) {
                for (int i = 0; i < fetishes.size(); i++) {
                    fetishesJSON.put(fetishes.get(i).getCode());
                }
                json.put("fetish_is", fetishesJSON);
            }

            json.put("_online_", isOnline ? 1 : 0);
            return json;
        }

        public double getDistance() {
            return distance;
        }

        public void setDistance(double distance) {
            this.distance = distance;
        }

        public ArrayList<GeneralEnumerator> getFetishes() {
            return fetishes;
        }

        public boolean isFavourite() {
            return isFavourite;
        }

        public void setFavourite(boolean isFavourite) {
            this.isFavourite = isFavourite;
        }

        public ArrayList<PublicGroup> getPublicGroups() {
            return publicGroups;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public int getPermissions() {
            return permissions;
        }

        public void setPermissions(int permissions) {
            this.permissions = permissions;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order must match the private Parcel constructor above.
            dest.writeInt(score);
            dest.writeDouble(distance);
            dest.writeTypedList(fetishes);
            dest.writeDouble(age);
            dest.writeByte((byte) (hasPicture ? 1 : 0));
            dest.writeByte((byte) (isFavourite ? 1 : 0));
            dest.writeByte((byte) (isOnline ? 1 : 0));
            dest.writeLong(lastOnline != null ? lastOnline.getTimeInMillis() : 0);
            dest.writeString(lastOnlineForDisplay);
            dest.writeInt(experience != null ? experience.getCode() : -1);
            dest.writeInt(partner != null ? partner.getCode() : -1);
            dest.writeByte((byte) (isSendSparkAvailable ? 1 : 0));

            if (publicGroups == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeList(publicGroups);
            }

            dest.writeInt(permissions);
            dest.writeLong(currentDate != null ? currentDate.getTimeInMillis() : 0);
            dest.writeLong(bonusDekadomEnd != null ? bonusDekadomEnd.getTimeInMillis() : 0);
        }

        @SuppressWarnings("unused")
        public static final Creator<OtherFields> CREATOR = new Creator<OtherFields>() {
            @Override
            public OtherFields createFromParcel(Parcel in) {
                return new OtherFields(in);
            }

            @Override
            public OtherFields[] newArray(int size) {
                return new OtherFields[size];
            }
        };
    }

    public boolean hasMyFavorite(String id) {
        // Returns false when the list is null.
        return myFavorites == null ? false : myFavorites.contains(id);
    }

    public boolean hasMyAmigo(String id) {
        return myAmigos == null ? false : myAmigos.contains(id);
    }

    public Activity findActivityById(String id) {
        // Throws if activities is null or if an activity before the match has a null id.
        // findActivityByIdNullSafe handles both cases.
        for (Activity act : activities) {
            if (act.getActivityId().equals(id)) {
                return act;
            }
        }

        return null;
    }

    public FileModel findFileByIndex(int index) {
        for (FileModel fm : files) {
            // Returns the first NONE-category file whose order equals index, or null. After
            // readFromJson, index 0 always has an entry.
            if (fm.getFileCategory() == AppTypes.GroupCategory.NONE && fm.getOrder() == index) {
                return fm;
            }
        }
        return null;
    }

    public HashMap<String, Integer> getFileNameMap() {
        // Returns null for a null list and otherwise an id-to-order map of NONE-category files
        // with a non-empty id. If two files share an id, the later one wins.
        if (files == null) {
            return null;
        } else {
            HashMap<String, Integer> map = new HashMap<String, Integer>();
            for (FileModel fm : files) {
                if (fm.getFileCategory() == AppTypes.GroupCategory.NONE && fm.getId() != null
                    && !fm.getId().isEmpty()) {
                    map.put(fm.getId(), fm.getOrder());
                }
            }
            return map;
        }
    }

    public FileModel findFileById(String fileId) {
        if (files != null) {
            for (FileModel fm : files) {
                // Files without an id are skipped, so a null fileId never matches.
                if (fm.getId() != null && fm.getId().equals(fileId)) {
                    return fm;
                }
            }
        }
        return null;
    }

    public ArrayList<String> getEliteCategories() {
        // Filled only by readFromJson's elite category lookup.
        return eliteCategories;
    }

    public int countActivitiesOfKind(int kind) {
        int counter = 0;
        if (activities != null) {
            for (Activity ac : activities) {
                // Counts only open activities whose category id equals kind. For example, two open
                // and one closed activity of that kind gives 2.
                if (ac.getCatId() == kind && ac.isOpen()) {
                    ++counter;
                }
            }
        }
        return counter;
    }

    public int countActivitiesOfCategory(int subCategory) {
        int counter = 0;
        if (activities != null) {
            for (Activity ac : activities) {
                // Same as countActivitiesOfKind, but matches the sub-category id.
                if (ac.getSubCatId() == subCategory && ac.isOpen()) {
                    ++counter;
                }
            }
        }
        return counter;
    }

    public Activity findActivityOfCategory(int subCategory) {
        if (activities != null) {
            for (Activity ac : activities) {
                // Returns the first open activity in list order with that sub-category, or null.
                if (ac.getSubCatId() == subCategory && ac.isOpen()) {
                    return ac;
                }
            }
        }
        return null;
    }

    public Activity findActivityByIdNullSafe(String id) {
        if (activities != null) {
            for (Activity act : activities) {
                if (act.getActivityId() != null && act.getActivityId().equals(id)) {
                    return act;
                }
            }
        }
        return null;
    }

    public ArrayList<String> getMyAmigos() {
        return myAmigos;
    }

    public ArrayList<String> getAmigoOf() {
        return amigoOf;
    }

    public ArrayList<String> getMyLikes() {
        return myLikes;
    }

    public int countPrivateFiles() {
        int counter = 0;
        if (files != null) {
            for (FileModel f : files) {
                // The ternary writes back the incremented value, so this counts PRIVATE files.
                counter = f.getFileCategory() == AppTypes.GroupCategory.PRIVATE ? ++counter : counter;
            }
        }
        return counter;
    }

    public int countVisibleFiles() {
        int counter = 0;
        if (files != null) {
            for (FileModel f : files) {
                // Counts NONE-category files whose status is anything but DECLINED.
                if (f.getFileCategory() == AppTypes.GroupCategory.NONE &&
                    f.getStatus() != AppTypes.ModerationStatus.DECLINED) {
                    ++counter;
                }
            }
        }
        return counter;
    }

    // Orders files: profile photos, competition entries (active first), others, event files, private files
    public void sortFiles() {
        // Files are sorted into buckets in this order of tests: NONE, PRIVATE, has a competition
        // id, not EVENT, EVENT. A PRIVATE file with a competition id therefore goes to the private
        // bucket. Order-0 profile files are inserted at the front, so several of them end up in
        // reverse order, while the other profile files keep their input order and are not sorted
        // by their order value.
        if (files != null) {
            ArrayList<FileModel> profFiles = new ArrayList<FileModel>();
            ArrayList<FileModel> compFiles = new ArrayList<FileModel>();
            ArrayList<FileModel> otherFiles = new ArrayList<FileModel>();
            ArrayList<FileModel> eventFiles = new ArrayList<>();
            ArrayList<FileModel> privateFiles = new ArrayList<FileModel>();
            boolean activeInList = false;
            for (FileModel fm : files) {
                if (fm.getFileCategory() == AppTypes.GroupCategory.NONE) {
                    if (fm.getOrder() == 0) {
                        profFiles.add(0, fm);
                    } else {
                        profFiles.add(fm);
                    }
                } else if (fm.getFileCategory() == AppTypes.GroupCategory.PRIVATE) {
                    privateFiles.add(fm);
                } else if (fm.getCompetitionId() != null) {
                    // Reset for each file. A file whose competition GlobalData lists with status 2
                    // goes to the front of the competition bucket, and an unknown or other-status
                    // competition is appended.
                    activeInList = false;
                    if (GlobalData.getInstance().getCompetitionsById() != null
                        && GlobalData.getInstance().getCompetitionsById().containsKey(fm.getCompetitionId())
                        && GlobalData.getInstance().getCompetitionsById().get(fm.getCompetitionId()).getStatus()
                        == 2) {
                        compFiles.add(0, fm);
                        activeInList = true;
                    }
                    if (!activeInList) {
                        compFiles.add(fm);
                    }
                } else if (fm.getFileCategory() != AppTypes.GroupCategory.EVENT) {
                    otherFiles.add(fm);
                } else if (fm.getFileCategory() == AppTypes.GroupCategory.EVENT) {
                    eventFiles.add(fm);
                }
            }
            // Rebuilds the same list object in place, so references that callers hold to files see
            // the new order.
            files.clear();
            files.addAll(profFiles);
            files.addAll(compFiles);
            files.addAll(otherFiles);
            files.addAll(eventFiles);
            files.addAll(privateFiles);
        }
    }

    public int countEventFiles(String eventId) {
        int counter = 0;
        if (files != null) {
            for (FileModel f : files) {
                // Each EVENT file needs a non-null event id, since equals is called on it.
                if (f.getFileCategory() == AppTypes.GroupCategory.EVENT && f.getEventId().equals(eventId)) {
                    ++counter;
                }
            }
        }
        return counter;
    }

    public boolean isCurrentUser() {
        MySelf self = GlobalData.getGlobal().getMySelf();
        // False when nobody is logged in. When a MySelf exists, this profile's userId must be
        // non-null.
        return self != null
            ?
            userId.equals(self.getUserId())
            :
            false;
    }

    public boolean hasActivities() {
        return activities != null && activities.size() > 0;
    }

    public boolean isBlockedEitherWay(String userId) {
        // The parameter hides the userId field, and both lists come from the logged-in MySelf
        // rather than this object. A logged-in user must exist.
        return GlobalData.getInstance().getMySelf().getMyBlocks().contains(userId)
            || GlobalData.getInstance().getMySelf().getBlockedBy().contains(userId);
    }

    /**
     * Checks the logged-in user's myBlocks list.
     */
    public boolean isBlockedByMe(String userId) {
        // Requires a logged-in MySelf; this profile's own myBlocks list is not consulted.
        return GlobalData.getInstance().getMySelf().getMyBlocks().contains(userId);
    }

    public boolean hasRelationWith(int relationship) {
        if (relationWith != null) {
            for (RelationWith rel : relationWith) {
                // True if any RelationWith entry has the given type code; false for a null or
                // empty list.
                if (rel.getType() == relationship) {
                    return true;
                }
            }
        }
        return false;
    }

    // Permission checks against the bitmask held in otherFields
    public boolean isAccessRequested() {
        // Each check tests one bit. With permissions 5 (REQUESTED|GRANTED), isAccessRequested and
        // isAccessGranted are true and isAccessGrantedToMe is false.
        return (otherFields.permissions & PermissionType.REQUESTED.getCode()) == PermissionType.REQUESTED.getCode();
    }

    public boolean isAccessGrantedToMe() {
        return (otherFields.permissions & PermissionType.GRANTED_TO_ME.getCode())
            ==
            PermissionType.GRANTED_TO_ME.getCode();
    }

    public boolean isAccessGranted() {
        return (otherFields.permissions & PermissionType.GRANTED.getCode()) == PermissionType.GRANTED.getCode();
    }

    public void addPermission(int type) {
        // OR sets the bit and leaves it set if it already was, so repeated calls change nothing.
        otherFields.permissions |= type;
    }

    public void togglePermission(int type) {
        // XOR flips the bit each call: toggling 4 on 5 gives 1, and toggling again gives 5.
        otherFields.permissions ^= type;
    }

    public boolean hasPrivateFiles() {
        if (files != null) {
            for (FileModel f : files) {
                if (f.getFileCategory() == AppTypes.GroupCategory.PRIVATE) {
                    return true;
                }
            }
        }

        return false;
    }

	/**
	 * A raw Comparator: compare casts both arguments to WPRFetisher, so any other type throws
	 * ClassCastException.
	 */
	public static class UsernameComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return compareUsernames((WPRFetisher) o1, (WPRFetisher) o2);
		}

		public int compareUsernames(WPRFetisher o1, WPRFetisher o2) {
			// Ignores case, so "anna" and "Anna" compare equal. The first profile's username must
			// be non-null.
			return o1.username.compareToIgnoreCase(o2.username);
		}
	}

}
