/*
 * Holds the app's coded enumerations, in which each constant carries a fixed code used to convert
 * between the enum and its raw value. Most enums build a static HashMap from code to constant
 * once, when the enum class is initialized, and a static get(code) reads from it. For a code that
 * no constant has, get returns null, except in GroupCategory, which falls back to NONE. MediaType2
 * and ImageUsage only map constant to code and have no reverse lookup. A shared date pattern
 * string sits beside the enums.
 */
package com.pelrorel.social_core_lib.utils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Holder class with no instance state; each member is a static nested enum or a static field.
 */
public class AppTypes {
    /**
     * Codes run from 1 to 12 with no gaps and no zero, so get(0) or get(13) returns null.
     */
    public enum PropType{
        FEATHER(1),
        RULLER(2),
        BELT(3),
        BALOON(4),
        CIGARETTE(5),
        HIGH_HEEL(6),
        GINGER(7),
        CLOTHESPIN(8),
        CANDLE(9),
        THORNS(10),
        CREAM(11),
        BLINDFOLD(12);

        private int code;
        /**
         * An enum's static fields are initialized only after all its constants are constructed, so
         * this map is filled in the static block below; from the constructor it would still be
         * null.
         */
        private static final Map<Integer, PropType> lookup = new HashMap<>();

        static {
            // EnumSet.allOf visits constants in declaration order, and every code here is
            // distinct, so each constant gets its own entry; a repeated code would leave only the
            // later constant in the map.
            for(PropType s : EnumSet.allOf(PropType.class))
                lookup.put(s.getCode(), s);
        }

        PropType(int code) {
            this.code = code;
        }

        /**
         * The value returned here is the key the lookup map was built on, so get(x.getCode())
         * gives back x.
         */
        public int getCode()
        {
            return this.code;
        }

        /**
         * Returns the constant for a code, e.g. get(5) gives CIGARETTE; an unknown code yields
         * null, so callers need a null check.
         */
        public static PropType get(int code) {
            return lookup.get(code);
        }
    }

    /**
     * Code 0 is a real constant here (NONE), so get(0) returns NONE while get(3) returns null.
     */
    public enum Region{
        NONE(0),
        US(1),
        UK(2);

        private int code;
        private static final Map<Integer, Region> lookup = new HashMap<>();

        static {
            for(Region s : EnumSet.allOf(Region.class))
                lookup.put(s.getCode(), s);
        }

        Region(int code) {
            this.code = code;
        }

        public int getCode()
        {
            return this.code;
        }

        public static Region get(int code) {
            return lookup.get(code);
        }
    }

    /**
     * Codes are contiguous from 1 to 38, then sparse: 43, 47, 48, 50, 71 and 72. A code in a gap,
     * such as 40, has no constant, and get returns null for it.
     */
    public enum PushNotificationType {
        RETENTION_ANONYMOUS(1),
        WELCOME(2),
        BUY_PREMIUM(3),
        SUBSCRIPTION_CANCELED(4),
        STOPPED_MID_SIGNUP(5),
        NO_ACTIVITY_3DAYS(6),
        NOT_RECEIVED_3DAYS(7),
        CS_IMAGE_REPORTED(8),
        CS_IMAGE_APPROVED(9),
        CS_IMAGE_DECLINED(10),
        CS_BLOCK_USER(11),
        CS_BLOCK_EMAIL(12),
        CS_EMAIL_ACTIVATED_AFTER_BLOCKED(13),
        CHAT_MESSAGE(14),
        SPARK(15),
        MISSED_VIDEOCALL(16),
        CS_UNBLOCK_USER(17),
        IMAGE_DECLINED_BLURRY(18),
        IMAGE_DECLINED_SEXUALLY_EXPLICIT(19),
        IMAGE_DECLINED_COPYRIGHTED(20),
        IMAGE_DECLINED_NUDITY(21),
        BAD_WORDS_FIRST_TIME(22),
        BAD_WORDS_SECOND_TIME(23),
        BAD_WORDS_BLOCK_USER(24),
        CS_CONTACT_US_REPLY(25),
        MISSED_VOICE_CALL(26),
        VIDEO_CALL(27),
        VOICE_CALL(28),
        NOT_EDIT_PROFILE(29),
        UPLOAD_IMAGE_RETENTION(30),
        PICTURE_SENT(31),
        LOCATION_SENT(32),
        NO_USERNAME_MESSAGE_SENT(33),
        NO_USERNAME_PIC_SENT(34),
        NO_USERNAME_LOCATION_SENT(35),
        IMAGE_DECLINED_IRRELEVANT(36),
        ADMIN_CHANGED_FIELDS(37),
        RESTORE_IMAGE(38),
        GROUP_INVITATION(43),
        CONFERENCE_TEXT(47),
        FREE_DEKADOM(48),
        FAVOURITE_ADDED_FAVOURITE(50),
        PRIVATE_PICTURE_REQUEST_PERMISSION(71),
        PRIVATE_PICTURE_GRANT_PERMISSION(72);

        private int code;
        private static final Map<Integer, PushNotificationType> lookup = new HashMap<>();

        static {
            for(PushNotificationType s : EnumSet.allOf(PushNotificationType.class))
                lookup.put(s.getCode(), s);
        }

        PushNotificationType(int code) {
            this.code = code;
        }

        public int getCode()
        {
            return this.code;
        }

        /**
         * Example: get(14) returns CHAT_MESSAGE, and get(49) returns null.
         */
        public static PushNotificationType get(int code) {
            return lookup.get(code);
        }
    }

    /**
     * Codes run from 0 to 6 with NONE at 0; get(7) or any negative code returns null.
     */
    public enum ModerationStatus {
        NONE(0),
        PENDING(1),
        APPROVED(2),
        DECLINED(3),
        BLOCKED(4),
        DELETED(5),
        REPORTED(6);

        private int code;
        private static final Map<Integer, ModerationStatus> lookup = new HashMap<>();

        static {
            // The blank line does not end the loop: the put statement that follows is still its
            // body.
            for (ModerationStatus ms : EnumSet.allOf(ModerationStatus.class))

                lookup.put(ms.getCode(), ms);
        }

        private ModerationStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        public static ModerationStatus get(int code)
        {
            return lookup.get(code);
        }
    }

    /**
     * Maps only from constant to code; there is no lookup map or get, so converting a raw code
     * back means searching values(). Here ordinal() equals the code for every constant, since
     * codes start at 0 and follow declaration order.
     */
    public enum MediaType2 {
        Image(0),
        Video(1),
        Audio(2);

        private int code;

        MediaType2(int code) {
            this.code = code;
        }
        public int getCode() {
            return this.code;
        }
    }

    /**
     * Has the same one-way shape as MediaType2; codes 0 to 3 also match each constant's ordinal.
     */
    public enum ImageUsage {
        None(0), ProfileImage(1), FullImage(2), Chat(3);

        private int code;

        ImageUsage(int code) {
            this.code = code;
        }
        public int getCode() {
            return this.code;
        }
    }

    /**
     * get(2) returns HEXAGON_GRADIENT; any code outside 0 to 2 returns null.
     */
    public enum MaskType {
        NO_MASK(0),
        HEXAGON(1),
        HEXAGON_GRADIENT(2);

        private int code;
        private static final Map<Integer, MaskType> lookup = new HashMap<>();

        static {
            for (MaskType mt : EnumSet.allOf(MaskType.class))
                lookup.put(mt.getCode(), mt);
        }

        MaskType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        public static MaskType get(int code) {
            return lookup.get(code);
        }
    }

    /**
     * Codes are negative (-1 to -3), so they never collide with ErrorCode's codes, which are all
     * zero or above; get(-2) returns NETWORK_ERROR and get(0) returns null.
     */
    public enum ServiceError {
        JSON_PARSE_ERROR(-1),
        NETWORK_ERROR(-2),
        LOGIN_AUTHENTICATION_ERROR(-3);

        private int code;
        private static final Map<Integer, ServiceError> lookup = new HashMap<>();

        static {
            for (ServiceError s : EnumSet.allOf(ServiceError.class))
                lookup.put(s.getCode(), s);
        }

        ServiceError(int code) {
            this.code = code;
        }

        public int getCode()
        {
            return this.code;
        }

        public static ServiceError get(int code) {
            return lookup.get(code);
        }
    }

    /**
     * Codes start at 0 for SUCCESS and skip several values (7, 8, 17, 31 to 35, and 37), so get on
     * a skipped value such as 17 returns null rather than a constant.
     */
    public enum ErrorCode {
        SUCCESS(0),
        GENERALERROR(1),
        NODATAFOUND(2),
        INVALIDPARAMS(3),
        USERNOTEXISTS(4),
        OLDVERSION(5),
        INVALIDSYSTEM(6),
        EMPTYEMAIL(9),
        EMAILDUPLICATE(10),
        INVALIDEMAIL(11),
        EMPTYPASSWORD(12),
        LESSTHAN6CHARACTERS(13),
        EMPTYLOCATION(14),
        EMAILBLOCKED(15),
        OLDPASSWORDNEWPASSWORDERROR(16),
        USERORPASSWORDERROR(18),
        INVALIDPAYMENT(19),
        EMPTYRECIEPT(20),
        LIMITEXCEEDED(21),
        INVALIDRECEIPT(22),
        BLOCKEDUSER(23),
        INVALIDCHARACTERS(24),
        DAYFILTERLIMIT(25),
        CONCURRENTFILTERLIMIT(26),
        SEARCHRESULTLIMIT(27),
        INVALIDOPERATION(28),
        WRITINGTODB(29),
        EXISTINGITEM(30),
        DIFFCHATTIMEOUT(36),
        ZEROCREDIT(38),
        NOTENOUGHCREDIT(39);

        private int code;
        private static final Map<Integer, ErrorCode> lookup = new HashMap<>();

        static {
            for (ErrorCode ec : EnumSet.allOf(ErrorCode.class))
                lookup.put(ec.getCode(), ec);
        }

        ErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        public static ErrorCode get(int code) {
            return lookup.get(code);
        }
    }

    /**
     * Codes run from 1 to 10 with no zero constant, so get(0) returns null.
     */
    public enum MenuItem {
        USER_BLOCKED(1),
        EMAIL_BLOCKED(2),
        MENU(3),
        WEBSITE(4),
        DELETE_ACCOUNT(5),
        DUPLICATE_EMAIL(6),
        EMAIL_CHANGE(7),
        RATE(8),
        OFFLINE_EVENT(9),
        JOB_OPPORTUNITIES(10);

        private int code;
        private static final Map<Integer, MenuItem> lookup = new HashMap<>();

        static {
            for (MenuItem mi : EnumSet.allOf(MenuItem.class))
                lookup.put(mi.getCode(), mi);
        }

        MenuItem(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        public static MenuItem get(int code) {
            return lookup.get(code);
        }
    }

    /**
     * Codes 0 to 25 are contiguous; EVENT and PRIVATE then sit at 1001 and 1002, well apart from
     * the numbered categories.
     */
    public enum GroupCategory {
        NONE(0),
        CATEGORY_1(1),
        CATEGORY_2(2),
        CATEGORY_3(3),
        CATEGORY_4(4),
        CATEGORY_5(5),
        CATEGORY_6(6),
        CATEGORY_7(7),
        CATEGORY_8(8),
        CATEGORY_9(9),
        CATEGORY_10(10),
        CATEGORY_11(11),
        CATEGORY_12(12),
        CATEGORY_13(13),
        CATEGORY_14(14),
        CATEGORY_15(15),
        CATEGORY_16(16),
        CATEGORY_17(17),
        CATEGORY_18(18),
        CATEGORY_19(19),
        CATEGORY_20(20),
        CATEGORY_21(21),
        CATEGORY_22(22),
        CATEGORY_23(23),
        CATEGORY_24(24),
        CATEGORY_25(25),
        EVENT(1001),
        PRIVATE(1002);

        private int code;
        private static final Map<Integer, GroupCategory> lookup = new HashMap<>();

        static {
            for (GroupCategory gc : EnumSet.allOf(GroupCategory.class))
                lookup.put(gc.getCode(), gc);
        }

        GroupCategory(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * Unlike the other lookups, this one never returns null: an unknown code such as 26 or
         * 1003 maps to NONE, so NONE stands both for code 0 and for any code without a constant. A
         * hit reads the map twice.
         */
        public static GroupCategory get(int code) {
            return lookup.get(code) != null ? lookup.get(code) : NONE;
        }
    }

    /**
     * get(1) returns IPHONE; an unlisted code returns null rather than NONE, because only
     * GroupCategory falls back to a default.
     */
    public enum Platform {
        NONE(0),
        IPHONE(1),
        ANDROID(2);

        private int code;
        private static final Map<Integer, Platform> lookup = new HashMap<>();

        static {
            for (Platform p : EnumSet.allOf(Platform.class))
                lookup.put(p.getCode(), p);
        }

        Platform(int code) {
            this.code = code;
        }

        public int getCode()
        {
            return this.code;
        }

        public static Platform get(int code) {
            return lookup.get(code);
        }
    }

    /**
     * Only codes 1 and 2 are defined, so get(0) returns null.
     */
    public enum PhotoSide {
        FRONT(1),
        BACK(2);

        private int code;
        private static final Map<Integer, PhotoSide> lookup = new HashMap<>();

        static {
            for(PhotoSide s : EnumSet.allOf(PhotoSide.class))
                lookup.put(s.getCode(), s);
        }

        PhotoSide(int code) {
            this.code = code;
        }

        public int getCode()
        {
            return this.code;
        }

        public static PhotoSide get(int code) {
            return lookup.get(code);
        }
    }

    /**
     * get(0) returns ALL; codes above 2 return null.
     */
    public enum FilterType {
        ALL(0),
        TAG(1),
        GROUP(2);

        private int code;
        private static final Map<Integer, FilterType> lookup = new HashMap<>();

        static {
            for(FilterType ft : EnumSet.allOf(FilterType.class))
                lookup.put(ft.getCode(), ft);
        }

        FilterType(int code) {
            this.code = code;
        }

        public int getCode()
        {
            return this.code;
        }

        public static FilterType get(int code) {
            return lookup.get(code);
        }
    }

    /**
     * Codes run from 1 to 4; get(0) or get(5) returns null.
     */
    public enum ActivityKind {
        PROFILE(1),
        ACTIVITY(2),
        PICTURE(3),
        INVITE(4);

        private int code;
        private static final Map<Integer, ActivityKind> lookup = new HashMap<>();

        static {
            for(ActivityKind ak : EnumSet.allOf(ActivityKind.class))
                lookup.put(ak.getCode(), ak);
        }

        ActivityKind(int code) {
            this.code = code;
        }

        public int getCode()
        {
            return this.code;
        }

        public static ActivityKind get(int code) {
            return lookup.get(code);
        }
    }

    /**
     * Keyed by String rather than int, and each code equals its constant's name, so get("GUYZ")
     * returns GUYZ just as valueOf would, except that get returns null instead of throwing for an
     * unknown string.
     */
    public enum Orientation {
        NONE("NONE"),
        WHIPLR("WHIPLR"),
        GUYZ("GUYZ"),
        LESBEE("LESBEE");

        private String code;
        private static final Map<String, Orientation> lookup = new HashMap<>();

        static {
            for(Orientation o : EnumSet.allOf(Orientation.class))
                lookup.put(o.getCode(), o);
        }

        Orientation(String code) {
            this.code = code;
        }

        public String getCode()
        {
            return this.code;
        }

        /**
         * The lookup is exact and case-sensitive, so get("guyz") returns null. HashMap accepts a
         * null key, so get(null) also returns null rather than throwing.
         */
        public static Orientation get(String code) {
            return lookup.get(code);
        }
    }

    /**
     * Read as a SimpleDateFormat pattern, the quoted 'T' and 'Z' are literal letters, not pattern
     * fields, so no zone offset is parsed or printed; the time zone comes from the formatter's own
     * setting. The field is not final, so any code can reassign it.
     */
    public static String dateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
}
