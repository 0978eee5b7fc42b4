/*
 * Holds the signed-in user's own profile on top of the shared WPRFetisher profile fields, adding
 * private pictures, a subscription, affiliate data, moderation status, status flags and per-day
 * usage counters. Data arrives through readFromJson, which lets the superclass parse the shared
 * fields first and then derives the local ones, including daily limit counters stored as JSON text
 * inside the status flag keyed "freeDekadomParamsKey". The limit checks read and bump those
 * counters, reset them once a day against an estimated server time, and send the updated JSON back
 * to the server under the same key. Instances also travel between Android components as
 * Parcelables, where writeToParcel and the private Parcel constructor must handle the same fields
 * in the same order.
 */
package com.pelrorel.social_core_lib.entities;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.config.AppConfig;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.enumerators.BodyHair;
import com.pelrorel.social_core_lib.enumerators.BodyType;
import com.pelrorel.social_core_lib.enumerators.Etnicity;
import com.pelrorel.social_core_lib.enumerators.Experience;
import com.pelrorel.social_core_lib.enumerators.Gender;
import com.pelrorel.social_core_lib.enumerators.GeneralEnumerator;
import com.pelrorel.social_core_lib.enumerators.Hair;
import com.pelrorel.social_core_lib.enumerators.Hiv;
import com.pelrorel.social_core_lib.enumerators.Partner;
import com.pelrorel.social_core_lib.useractivities.Activity;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.LorrinoAnalytics;
import com.pelrorel.social_core_lib.utils.GPS;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MySelf extends WPRFetisher implements Parcelable {
    private boolean verified;
	/**
	 * Keyed flag map from the server. After readFromJson it is never null, and its
	 * "freeDekadomParamsKey" entry carries the daily limit counters as JSON text, which
	 * readFromJson turns into settingsLimits.
	 */
	protected StatusFlags statusFlags;

	ImageCropObject cropObject = null;
	/**
	 * Daily usage counters for the limit checks. It starts at zero with no count date, so the
	 * first limit check resets it and stamps the counting day.
	 */
	SettingsLimitsParams settingsLimits = new SettingsLimitsParams();
    /**
     * Created eagerly so that readFromJson can load into it in place and setSubscriptionFree can
     * write to it, until a setter or the Parcel constructor replaces it.
     */
    private Subscription subscription = new Subscription();
	private AffiliateInfo affiliateInfo;
	private String privateProfilePicture;
	private String privateFullPicture;
	/**
	 * Moderation state of the current picture, read from "currentImageStatus", using code 0 when
	 * that key is absent.
	 */
	private AppTypes.ModerationStatus imageStatus;
	private FileModel pendingFile;
	private Bitmap smallBitmap;
	private Bitmap bigBitmap;
	private String currentBanner;
	/**
	 * Written only through its setter here, so it stays false until a caller sets it.
	 */
	private boolean hardLimitExceeded;

    public MySelf() {
		super();
    }

	/**
	 * Copy constructor. Enumerated values, most lists and the birthdate are rebuilt or cloned, so
	 * the copy can be edited without touching the source. Fields assigned directly, such as
	 * subscription, statusFlags, affiliateInfo and pendingFile, point at the same objects as the
	 * source.
	 */
	public MySelf(MySelf myself) {
		super();

        // A recycled bitmap has no pixel data to duplicate, so it is skipped and the copy keeps a
        // null bitmap instead.
        if(myself.smallBitmap != null && !myself.smallBitmap.isRecycled()) {
            smallBitmap = Bitmap.createBitmap(myself.smallBitmap);
        }

        if(myself.bigBitmap != null && !myself.bigBitmap.isRecycled()) {
            bigBitmap = Bitmap.createBitmap(myself.bigBitmap);
        }
        currentBanner = myself.currentBanner;
        verified = myself.verified;
        privateProfilePicture = myself.privateProfilePicture;
        privateFullPicture = myself.privateFullPicture;
	    deviceId = myself.deviceId;
        subscription = myself.subscription;

		userId = myself.userId;

		profilePicture = myself.profilePicture;
		fullPicture = myself.fullPicture;
		username = myself.username;
		appId = myself.appId;
		deviceId = myself.deviceId;

		weight =myself.weight;




		state = myself.state;
		city = myself.city;
		height = myself.height;
		isElite = myself.isElite;
		// Calendar is mutable, so it is cloned rather than shared with the source.
		if (myself.birthdate != null) birthdate = (Calendar) myself.birthdate.clone();
		if (myself.roles != null) roles = GeneralEnumerator.cloneList(myself.roles);
		if (myself.tribs != null) tribs = GeneralEnumerator.cloneList(myself.tribs);
		if (myself.hiv != null) hiv = new Hiv(myself.hiv.getCode());
		if (myself.gps != null) gps = new GPS(myself.gps.getLatitude(), myself.gps.getLongitude());


        if (myself.gender != null) gender = new Gender(myself.gender.getCode());
        if (myself.imIntoGender != null) imIntoGender = GeneralEnumerator.cloneList(myself.imIntoGender);
        if (myself.hereFor != null) hereFor = GeneralEnumerator.cloneList(myself.hereFor);
        if (myself.relationships != null) relationships = GeneralEnumerator.cloneList(myself.relationships);

        if (myself.getExperience() != null) experience = new Experience(myself.getExperience().getCode());
        if (myself.getPartner() != null) partner = new Partner(myself.getPartner().getCode());
        if (myself.getBodyType() != null) bodyType = new BodyType(myself.getBodyType().getCode());
        if (myself.getHair() != null) hair = new Hair(myself.getHair().getCode());
        if (myself.getBodyHair() != null) bodyHair = new BodyHair(myself.getBodyHair().getCode());
        if (myself.getEtnicity() != null) etnicity = new Etnicity(myself.getEtnicity().getCode());

		isAgeVisible = myself.isAgeVisible;
		isTest = myself.isTest;
		isVerified = myself.isVerified;
		instagramLink = myself.instagramLink;
		country = myself.country;

		imInto = myself.imInto;
		// ArrayList.clone is shallow. The copy gets its own list, so adding or removing entries
		// does not affect the source, but the String elements are shared.
		if (myself.myFavorites != null) myFavorites = (ArrayList<String>) myself.myFavorites.clone();
		if (myself.blockedBy != null) blockedBy = (ArrayList<String>) myself.blockedBy.clone();
		isVideoAvailable = myself.isVideoAvailable;
		motto = myself.motto;
		if (myself.interests != null) interests = GeneralEnumerator.cloneList(myself.interests);
		email = myself.email;
		password = myself.password;

		deviceOS = myself.deviceOS;
		// OtherFields is given its own instance here, unlike statusFlags just below, which is
		// shared with the source.
		otherFields = new OtherFields(myself.otherFields);
	    imageStatus = myself.imageStatus;
        isEdited = myself.isEdited;

		statusFlags = myself.statusFlags;
		view = myself.view;

		if (myself.offlineEvents != null) offlineEvents = (ArrayList<String>) myself.offlineEvents.clone();
        safeWord = myself.safeWord;
		if (myself.activities != null) activities = Activity.copyAll(myself.activities);
		affiliateInfo = myself.affiliateInfo;

        if (myself.surveyVotes != null) surveyVotes = Survey.copyList(myself.getSurveyVotes());
        hidden = myself.hidden;
		if (myself.myBlocks != null) myBlocks = (ArrayList<String>) myself.myBlocks.clone();
		userType = myself.userType;


		files = FileModel.copyList(myself.files);
		credit = myself.credit;
		pendingFile = myself.pendingFile;
		myAmigos = myself.getMyAmigos();
		amigoOf = myself.getAmigoOf();
		favoriteOf = myself.favoriteOf;
		myLikes = myself.getMyLikes();
		// This is also a shallow clone, so the copy and the source hold the same WonCompetition
		// elements in separate lists.
		if (myself.wonCompetitions != null) wonCompetitions = (ArrayList<WonCompetition>) myself.wonCompetitions.clone();
		occupation = myself.occupation;
		hasChildren = myself.hasChildren;
		address = myself.address;
		if (myself.relationWith != null) relationWith = RelationWith.copyList(myself.relationWith);
		isFavourite = myself.isFavourite;
		isAmigo = myself.isAmigo;
		distance = myself.distance;
		dekadomStatus = myself.dekadomStatus;
		tier = myself.tier;
		if (myself.preferredGifts != null) preferredGifts = (ArrayList<Integer>) myself.preferredGifts.clone();
		isTravel = myself.isTravel;
	}

	/**
	 * JSON errors in the local fields are caught inside readFromJson, so this constructor still
	 * completes on malformed input and keeps whatever was set before the failure.
	 */
	public MySelf(JSONObject json) throws JSONException {
		readFromJson(json);
	}

	@Override
	public void readFromJson(JSONObject json) {
        // The shared profile fields are parsed first. Everything after this call reads only keys
        // handled by this class.
        super.readFromJson(json);
        try {
            // With no fallback given, optString returns an empty string for a missing key, so
            // currentBanner, email and password are never null after this call.
            currentBanner = json.optString("currentBanner");
            verified = json.optBoolean("isVerified");
            // isNull is true both for a missing key and for an explicit JSON null. In either case
            // the picture keeps its previous value, and only a real string is passed through
            // AppUtils.prefixWithMediaUrl.
            if(!json.isNull("privateProfilePicture")) {
                privateProfilePicture = AppUtils.prefixWithMediaUrl(json.getString("privateProfilePicture"));
            }

            if(!json.isNull("privateFullPicture")) {
                privateFullPicture = AppUtils.prefixWithMediaUrl(json.getString("privateFullPicture"));
            }

            JSONObject subscriptionObject = json.optJSONObject("subscription");
            // The JSON is loaded into the existing Subscription object. Its date fields keep their
            // earlier values when the new JSON omits them, while the other fields are overwritten.
            if(subscriptionObject != null) subscription.loadFromJson(subscriptionObject);

		    email = json.optString("email");
	    	password = json.optString("password");
		    imageStatus = AppTypes.ModerationStatus.get(json.optInt("currentImageStatus", 0));
		    JSONObject jsonObject = json.optJSONObject("affiliateInfo");
			if (jsonObject != null) {
				affiliateInfo = new AffiliateInfo(jsonObject);
				// Only an affiliate with an affId is reported to LorrinoAnalytics. The other
				// affiliate fields are kept on the object only.
				if (affiliateInfo.affId != null) {
					LorrinoAnalytics.getInstance().trackAffiliateId(affiliateInfo.affId);
				}
			}
            // A missing or null "statusFlags" still produces an empty StatusFlags, so later code
            // such as isNoBannerUser can call getFlags without checking for null.
            if(!json.isNull("statusFlags")) {
                statusFlags = new StatusFlags(json.optJSONObject("statusFlags"));
            } else {
                statusFlags = new StatusFlags();
            }
            // The flag's text is itself JSON. If it does not parse, the JSONException is caught
            // below and settingsLimits keeps its previous value. The cast assumes that this map
            // entry holds a StatusFlagsItem.
            if(statusFlags != null && statusFlags.getFlags().containsKey("freeDekadomParamsKey")) {
                StatusFlagsItem settingsItem = (StatusFlagsItem) statusFlags.getFlags().get("freeDekadomParamsKey");
                settingsLimits = new SettingsLimitsParams(new JSONObject(settingsItem.getText()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Affiliate attribution read from "affiliateInfo". Each string field goes through
     * AppUtils.optNullableString, and affiliateType falls back to 0 when the key is absent.
     */
    private class AffiliateInfo {
		String promocode;
		String toolId;
		int affiliateType;
		String appsFlyerId;
		String affId;
		String program;
		public AffiliateInfo(JSONObject jsonObject) {
			loadFromJson(jsonObject);
		}

		private void loadFromJson(JSONObject jsonObject) {
			promocode = AppUtils.optNullableString(jsonObject, "promocode");
			toolId = AppUtils.optNullableString(jsonObject, "toolId");
			affiliateType = jsonObject.optInt("affiliateType");
			appsFlyerId = AppUtils.optNullableString(jsonObject, "appsFlyerId");
			affId = AppUtils.optNullableString(jsonObject, "affId");
			program = AppUtils.optNullableString(jsonObject, "program");
		}

	}


	/**
	 * Adds no checks of its own, so the result is exactly the superclass comparison.
	 */
	public boolean matches(MySelf mySelf) {
		return super.matches(mySelf);

	}


	public Bitmap getSmallBitmap() {
        return smallBitmap;
    }

    public void setSmallBitmap(Bitmap smallBitmap) {
        this.smallBitmap = smallBitmap;
    }

    public Bitmap getBigBitmap() {
        return bigBitmap;
    }

    public void setBigBitmap(Bitmap bigBitmap) {
        this.bigBitmap = bigBitmap;
    }

	public String getPrivateProfilePicture() {
		return privateProfilePicture;
	}

	public void setPrivateProfilePicture(String privateProfilePicture) {
		this.privateProfilePicture = privateProfilePicture;
	}

	public String getPrivateFullPicture() {
		return privateFullPicture;
	}

	public void setPrivateFullPicture(String privateFullPicture) {
		this.privateFullPicture = privateFullPicture;
	}

    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

	/**
	 * status comes from the superclass. An unset status compares unequal here, so it counts as not
	 * anonymous.
	 */
	public boolean isAnonymous() {
		return status == ProfileStatus.ANONYMOUS;
	}

	public AppTypes.ModerationStatus getImageStatus() {
		return imageStatus;
	}

	public void setImageStatus(AppTypes.ModerationStatus imageStatus) {
		this.imageStatus = imageStatus;
	}

	public boolean isSubscriptionActive() {
        if(subscription != null && !subscription.isFree) return false;
        if(subscription != null && subscription.endDate != null) {
            return subscription.endDate.before(Calendar.getInstance());
        } else {
            return true;
        }
    }

    /**
     * Writes straight into the current Subscription, which must be non-null at this point.
     */
    public void setSubscriptionFree(boolean free) {
        subscription.isFree = free;
    }

	public ImageCropObject getCropObject() {
		return cropObject;
	}

	public void setCropObject(ImageCropObject cropObject) {
		this.cropObject = cropObject;
	}

	public StatusFlags getStatusFlags() {
		return statusFlags;
	}

	public void setStatusFlags(StatusFlags statusFlags) {
		this.statusFlags = statusFlags;
	}

	/**
	 * Replaces the whole flag map, dropping every other entry, including any
	 * "freeDekadomParamsKey" text, and starts an "editProfile" counter at zero. settingsLimits
	 * itself is left unchanged.
	 */
	public void initStatusFlags() {
		statusFlags = new StatusFlags();
		StatusFlagsItem editProfile = new StatusFlagsItem();
		editProfile.setCounter(0);
		statusFlags.getFlags().put("editProfile", editProfile);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Every value written here is read back in the same order by MySelf(Parcel). Adding, removing
	 * or reordering a field on one side only shifts every later read. A null Calendar is written
	 * as 0 and a missing coded value as -1, so a date exactly at the epoch comes back as null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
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
		dest.writeLong(birthdate != null ? birthdate.getTimeInMillis() : 0);
		dest.writeInt(imInto);

		// deviceOS is written without a null check, so it must be set before the object is
		// parcelled.
		dest.writeInt(deviceOS.getCode());
		dest.writeByte((byte) (isAgeVisible ? 1 : 0));
		dest.writeByte((byte) (isTest ? 1 : 0));
		dest.writeByte((byte) (isVerified ? 1 : 0));
		dest.writeByte((byte) (isVideoAvailable ? 1 : 0));
		dest.writeByte((byte) (isEdited ? 1 : 0));
		dest.writeByte((byte) (isElite ? 1 : 0));

		// The six GeneralEnumerator lists are written in a fixed order, which the reader repeats
		// exactly.
		dest.writeTypedList(roles);
		dest.writeTypedList(imIntoGender);
		dest.writeTypedList(hereFor);
		dest.writeTypedList(interests);
		dest.writeTypedList(relationships);
		dest.writeTypedList(tribs);
		// Each enumerated attribute is stored as its code, with -1 standing for null. The reader
		// rebuilds it through the matching constructor.
		dest.writeInt(gender != null ? gender.getCode() : -1);
		dest.writeInt(experience != null ? experience.getCode() : -1);
		dest.writeInt(partner != null ? partner.getCode() : -1);
		dest.writeInt(bodyType != null ? bodyType.getCode() : -1);
		dest.writeInt(hair != null ? hair.getCode() : -1);
		dest.writeInt(bodyHair != null ? bodyHair.getCode() : -1);
		dest.writeInt(etnicity != null ? etnicity.getCode() : -1);
		dest.writeInt(hiv != null ? hiv.getCode() : -1);
		dest.writeParcelable(gps, flags);
		// The String lists go through Java serialization. readSerializable hands back a new
		// ArrayList on the receiving side, or null if null was written.
		dest.writeSerializable(myFavorites);
		dest.writeSerializable(blockedBy);
		dest.writeParcelable(otherFields, flags);
		dest.writeParcelable(statusFlags, flags);
        // The daily counters travel as their own Parcelable, so an instance rebuilt from a parcel
        // keeps its limit state without re-reading the status flag.
        dest.writeParcelable(settingsLimits, flags);
		dest.writeSerializable(offlineEvents);
		dest.writeString(safeWord);
		dest.writeTypedList(activities);
        dest.writeTypedList(surveyVotes);
		dest.writeParcelable(cropObject, flags);
        dest.writeParcelable(subscription, flags);
        // status, imageStatus and dekadomStatus use -1 for null, and the reader checks for the
        // same -1 before looking the code up.
        dest.writeInt(status != null ? status.getCode() : -1);
        dest.writeString(privateProfilePicture);
        dest.writeString(privateFullPicture);
	    dest.writeInt(imageStatus != null ? imageStatus.getCode() : -1);
	    dest.writeList(files);
	    dest.writeInt(credit);
	    dest.writeParcelable(pendingFile, flags);
		dest.writeSerializable(myAmigos);
		dest.writeSerializable(myLikes);
		dest.writeTypedList(wonCompetitions);
		dest.writeSerializable(amigoOf);
		dest.writeSerializable(favoriteOf);
		dest.writeString(occupation);
		dest.writeTypedList(relationWith);
		// lastOnline follows the same 0-for-null convention as birthdate.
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
	 * Android locates a Parcelable's factory through this public static field named CREATOR. It
	 * routes each parcel to the private constructor below.
	 */
	public static final Parcelable.Creator<MySelf> CREATOR = new Parcelable.Creator<MySelf>() {
		@Override
		public MySelf createFromParcel(Parcel source) {
			return new MySelf(source);
		}

		@Override
		public MySelf[] newArray(int size) {
			return new MySelf[size];
		}
	};

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them. The fields it leaves out,
	 * such as the bitmaps, keep their default values.
	 */
	private MySelf(Parcel in) {
		super();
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
		// A written 0 means the birthdate was null, so it stays null here. Any other value is
		// restored in the default time zone.
		long tmpBirthdate = in.readLong();
		if (tmpBirthdate != 0) {
			birthdate = Calendar.getInstance();
			birthdate.setTimeInMillis(tmpBirthdate);
		}
		imInto = in.readInt();

		deviceOS = AppTypes.Platform.get(in.readInt());
		isAgeVisible = in.readByte() != 0;
		isTest = in.readByte() != 0;
		isVerified = in.readByte() != 0;
		isVideoAvailable = in.readByte() != 0;
		isEdited = in.readByte() != 0;
		isElite = in.readByte() != 0;

		// readTypedList fills the list passed to it, so these superclass lists must already be
		// non-null when super() returns.
		in.readTypedList(roles, GeneralEnumerator.CREATOR);
		in.readTypedList(imIntoGender, GeneralEnumerator.CREATOR);
		in.readTypedList(hereFor, GeneralEnumerator.CREATOR);
		in.readTypedList(interests, GeneralEnumerator.CREATOR);
		in.readTypedList(relationships, GeneralEnumerator.CREATOR);
		in.readTypedList(tribs, GeneralEnumerator.CREATOR);


        // The -1 sentinel from writeToParcel leaves the field null. Any other code is wrapped in
        // its type again.
        int tempGender = in.readInt();
        if(tempGender != -1) {
            gender = new Gender(tempGender);
        }

        int tempExperience = in.readInt();
        if(tempExperience != -1) {
            experience = new Experience(tempExperience);
        }

        int tempPartner = in.readInt();
        if(tempPartner != -1) {
            partner = new Partner(tempPartner);
        }


        int tempBodyType = in.readInt();
        if(tempBodyType != -1) {
            bodyType = new BodyType(tempBodyType);
        }

        int tempHair = in.readInt();
        if(tempHair != -1) {
            hair = new Hair(tempHair);
        }
        int tempBodyHair = in.readInt();
        if(tempBodyHair != -1) {
            bodyHair = new BodyHair(tempBodyHair);
        }

        int tempEthnic = in.readInt();
        if(tempEthnic != -1) {
            etnicity = new Etnicity(tempEthnic);
        }

        int tempHiv = in.readInt();
        if(tempHiv != -1) {
            hiv = new Hiv(tempHiv);
        }

		// The class loader lets Parcel find the concrete Parcelable class when it rebuilds the
		// object.
		gps = in.readParcelable(GPS.class.getClassLoader());
		myFavorites = (ArrayList<String>) in.readSerializable();
		blockedBy = (ArrayList<String>) in.readSerializable();

		otherFields = in.readParcelable(OtherFields.class.getClassLoader());
		statusFlags = in.readParcelable(StatusFlags.class.getClassLoader());
        settingsLimits = in.readParcelable(SettingsLimitsParams.class.getClassLoader());
		offlineEvents = (ArrayList<String>) in.readSerializable();
		safeWord = in.readString();
		in.readTypedList(activities, Activity.CREATOR);
        in.readTypedList(surveyVotes, Survey.CREATOR);

		cropObject = in.readParcelable(ImageCropObject.class.getClassLoader());
        subscription = in.readParcelable(Subscription.class.getClassLoader());

        int tmpStatus = in.readInt();
        if(tmpStatus != -1) {
            status = ProfileStatus.get(tmpStatus);
        }

        privateProfilePicture = in.readString();
        privateFullPicture = in.readString();
	    int imgStatus = in.readInt();
	    if(imgStatus != -1) {
		    imageStatus = AppTypes.ModerationStatus.get(imgStatus);
	    }
		// readList fills the existing files list in place, so files must also be non-null at this
		// point.
		in.readList(files, FileModel.class.getClassLoader());
	    credit = in.readInt();
		pendingFile = in.readParcelable(FileModel.class.getClassLoader());
		myAmigos = (ArrayList<String>) in.readSerializable();
		myLikes = (ArrayList<String>) in.readSerializable();
		in.readTypedList(wonCompetitions, WonCompetition.CREATOR);
		amigoOf = (ArrayList<String>) in.readSerializable();
		favoriteOf = (ArrayList<String>) in.readSerializable();
		occupation = in.readString();
		in.readTypedList(relationWith, RelationWith.CREATOR);
		long tmpLastOnline = in.readLong();
		if (tmpLastOnline != 0) {
			lastOnline = Calendar.getInstance();
			lastOnline.setTimeInMillis(tmpLastOnline);
		}
		available = in.readByte() != 0;
		isFavourite = in.readByte() != 0;
		isAmigo = in.readByte() != 0;
		distance = in.readDouble();

		// A stored -1 leaves dekadomStatus null, which makes every FREE check below false.
		int tmpDStatus = in.readInt();
		if(tmpDStatus != -1) {
			dekadomStatus = DekadomStatus.get(tmpDStatus);
		}
		tier = in.readInt();
		preferredGifts = (ArrayList<Integer>) in.readSerializable();

		isTravel = in.readByte() != 0;
	}

	/**
	 * Set by the filter when the search point lies too far away for the account.
	 */
	public boolean isHardLimitExceeded() {
		return hardLimitExceeded;
	}

	public void setHardLimitExceeded(boolean hardLimitExceeded) {
		this.hardLimitExceeded = hardLimitExceeded;
	}

	/**
	 * Returns true only for a FREE member whose flags lack a "nobannerguyz" entry. Because &&
	 * short-circuits, statusFlags is dereferenced only for FREE members, but it must be non-null
	 * for them.
	 */
	public boolean isNoBannerUser() {
		return dekadomStatus == DekadomStatus.FREE && statusFlags.getFlags().get("nobannerguyz") == null;
	}

	/**
	 * Compares the number of this user's files tagged with the event against the configured
	 * maxEventPictures limit. For example, with a limit of 3, two files give true and three give
	 * false.
	 */
	public boolean canAddEventPicture(String eventId) {
		int limit = (int) ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxEventPictures);
		int count = countFilesInEvent(eventId);
		return count < limit;
	}

	/**
	 * Counts the files whose event id equals eventId. Files without an event id are skipped, and a
	 * null eventId matches nothing, so it returns 0. files must be non-null.
	 */
	public int countFilesInEvent(String eventId) {
		int count = 0;
		for (FileModel file : this.files) {
			if (file.getEventId() != null && file.getEventId().equals(eventId)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Checks the limit and counts the attempt in one call. For a FREE member it first resets the
	 * counters if a day has passed. At the limit it returns true without counting; otherwise it
	 * increments chatStarts, submits the new counter JSON under "freeDekadomParamsKey" and returns
	 * false. For example, with a limit of 3, the first three calls return false and the fourth
	 * returns true. Non-free members always get false, and nothing is counted for them.
	 */
	public boolean isChatStartLimitReached(Context context) {
		if (dekadomStatus == DekadomStatus.FREE) {
			resetDailyCountersIfNeeded();
			int limit = (int) ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxChatsStarts);
			if(settingsLimits.chatStarts >= limit) {
				return true;
			} else {
				settingsLimits.chatStarts++;
				HashMap<String, String> params = new HashMap<>();
				params.put("freeDekadomParamsKey", settingsLimits.toJson().toString());
				ApiClient.buildUserIdentity().submitWithParams(context, params, null);
			}
		}
		return false;
	}



	/**
	 * Counter without timer
	 */
	public boolean isHostChatLimitReached(Context context) {
		// Applies only to EXTERNAL_HOST users and uses a fixed limit of 5 instead of a config
		// value. resetDailyCountersIfNeeded never zeroes hostChatOpeners, so once it reaches 5 it
		// stays there until the stored JSON changes.
		if (userType == UserType.EXTERNAL_HOST) {
			resetDailyCountersIfNeeded();
			int limit = 5;

			if(settingsLimits.hostChatOpeners >= limit) {
				return true;
			} else {
				settingsLimits.hostChatOpeners++;
				HashMap<String, String> params = new HashMap<>();
				params.put("freeDekadomParamsKey", settingsLimits.toJson().toString());
				ApiClient.buildUserIdentity().submitWithParams(context, params, null);
			}
		}
		return false;
	}

	/**
	 * Works the same way as isChatStartLimitReached, but for FREE members' profile blocks, using
	 * the freeMaxUserDeletions config limit and the profileBlocks counter.
	 */
	public boolean isProfileBlockLimitReached(Context context) {
		if (dekadomStatus == DekadomStatus.FREE) {
			resetDailyCountersIfNeeded();
			int limit = (int) ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.freeMaxUserDeletions);
			if(settingsLimits.profileBlocks >= limit) {
				return true;
			} else {
				settingsLimits.profileBlocks++;
				HashMap<String, String> params = new HashMap<>();
				params.put("freeDekadomParamsKey", settingsLimits.toJson().toString());
				ApiClient.buildUserIdentity().submitWithParams(context, params, null);
			}
		}
		return false;
	}

	/**
	 * Estimates the current server time as the last server date (otherFields.currentDate) plus the
	 * local time elapsed since the moment recorded in GlobalData's calendar. otherFields and its
	 * currentDate must be non-null.
	 */
	private void resetDailyCountersIfNeeded() {
		long timePassedFromServerTime = (Calendar.getInstance().getTimeInMillis() - GlobalData.getInstance().getCalendar().getTimeInMillis()) + otherFields.currentDate.getTimeInMillis();
		// 24 * 3600000 is 86,400,000 ms, one day. For example, with countDate at midnight of day D
		// and an estimated server time of 01:00 on day D+1, 25 hours have passed, so the counters
		// reset. A null countDate always resets.
		if(settingsLimits.countDate == null || timePassedFromServerTime - settingsLimits.countDate.getTimeInMillis() >= (24 * 3600000))  {
			// The new count date is midnight, in the local time zone, of the last received server
			// date, not of the estimated current time.
			settingsLimits.countDate = new GregorianCalendar(otherFields.currentDate.get(Calendar.YEAR),
					otherFields.currentDate.get(Calendar.MONTH), otherFields.currentDate.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			// Only chatStarts and profileBlocks are zeroed. hostChatOpeners is left as it is.
			settingsLimits.chatStarts = 0;
            settingsLimits.profileBlocks = 0;
		}
	}

	/**
	 * True only when both the configured app flavor matches the constant checked here and the
	 * member's dekadomStatus is FREE.
	 */
	public boolean isFreeUserInFlagshipApp() {
		return ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR
				&& dekadomStatus == DekadomStatus.FREE;
	}

	/**
	 * Per-day usage counters plus countDate, the start of the current counting day. It is
	 * exchanged as JSON with the server through the "freeDekadomParamsKey" status flag and
	 * parcelled alongside MySelf.
	 */
	public static class SettingsLimitsParams implements Parcelable {
		int chatStarts = 0;
        int profileBlocks = 0;
		int hostChatOpeners = 0;
		Calendar countDate = null;

		public SettingsLimitsParams() {

		}

		public SettingsLimitsParams(JSONObject json) {
			loadFromJson(json);
		}

		/**
		 * Missing counter keys read as 0. countDate is set to the current time first, so that
		 * value survives when "CountDate" is missing or cannot be parsed.
		 */
		public void loadFromJson(JSONObject json) {
			chatStarts = json.optInt("ChatStarts");
            profileBlocks = json.optInt("ProfileBlocks");
			hostChatOpeners = json.optInt("hostChatOpeners");
			countDate = Calendar.getInstance();
			try {
				// A missing key gives an empty string, which parse rejects with a ParseException.
				// The exception is swallowed, so the counting day then starts at load time.
				countDate.setTime(new SimpleDateFormat(AppTypes.dateFormat).parse(json.optString("CountDate")));
			} catch (ParseException e) {
			}
		}

		/**
		 * Writes the same keys that loadFromJson reads, including their mixed casing. Any rename
		 * has to be made on both sides.
		 */
		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				json.put("ChatStarts", chatStarts);
                json.put("ProfileBlocks", profileBlocks);
				json.put("hostChatOpeners", hostChatOpeners);
				// On Android, putting a null value removes the key, so a null countDate leaves
				// "CountDate" out of the JSON entirely.
				json.put("CountDate", countDate != null ? new SimpleDateFormat(AppTypes.dateFormat).format(countDate.getTime()) : null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(chatStarts);
            dest.writeInt(profileBlocks);
			dest.writeInt(hostChatOpeners);
			dest.writeLong(countDate != null ? countDate.getTimeInMillis() : 0);
		}

		public SettingsLimitsParams(Parcel in) {
			chatStarts = in.readInt();
            profileBlocks = in.readInt();
			hostChatOpeners = in.readInt();
			long tmpCountDate = in.readLong();
			if (tmpCountDate != 0) {
				countDate = Calendar.getInstance();
				countDate.setTimeInMillis(tmpCountDate);
			}
		}

		public static final Parcelable.Creator<SettingsLimitsParams> CREATOR = new Parcelable.Creator<SettingsLimitsParams>() {
			@Override
			public SettingsLimitsParams createFromParcel(Parcel source) {
				return new SettingsLimitsParams(source);
			}

			@Override
			public SettingsLimitsParams[] newArray(int size) {
				return new SettingsLimitsParams[size];
			}
		};
	}

    /**
     * Subscription state from the server's "subscription" object. token and typeName are not read
     * from JSON and only change through their setters.
     */
    public static class Subscription implements Parcelable {
        // Attributes
        private Calendar suspendedDate;
        private Calendar startDate;
        private double price;
        private String productId;
        private boolean isFree;
        private int monthPeriod;
        private Calendar purchaseDate;
        private int daysPeriod;
        private Calendar endDate;
        private AppTypes.Platform deviceOS;
        private String signature;

		private String token;
		private String typeName;
        /**
         * Each date is parsed only when its key is present, so a date absent from the JSON keeps
         * its previous value when an existing instance is reloaded.
         */
        public void loadFromJson(JSONObject json) throws JSONException {

            // optString with a null fallback returns null only when the key is missing.
            String tempSuspendedDate = json.optString("suspendedDateStr", null);
            if(tempSuspendedDate!= null) {
                this.suspendedDate = AppUtils.parseCalendar(tempSuspendedDate);
            }


            String tempStartDate = json.optString("startDate", null);
            if(tempStartDate!= null) {
                this.startDate = AppUtils.parseCalendar(tempStartDate);
            }

            // On Android, optDouble gives NaN when the key is missing.
            this.price = json.optDouble("price");
            this.productId = json.optString("productId");
            // A subscription with no "isFree" key counts as free.
            this.isFree = json.optBoolean("isFree", true);
            this.monthPeriod = json.optInt("monthPeriod");

            String tempPurchaseDate = json.optString("purchaseDate", null);
            if(tempPurchaseDate!= null) {
                this.purchaseDate = AppUtils.parseCalendar(tempPurchaseDate);
            }

            this.daysPeriod = json.optInt("daysPeriod");

            String tempEndDate = json.optString("endDate", null);
            if(tempEndDate!= null) {
                this.endDate = AppUtils.parseCalendar(tempEndDate);
            }

            // A missing "deviceOS" key reads as platform code 0.
            this.deviceOS = AppTypes.Platform.get(json.optInt("deviceOS"));
            this.signature = json.optString("signature");

        }

        public Calendar getStartDate() {
            return startDate;
        }

        public boolean isFree() {
            return isFree;
        }

        public void setFree(boolean isFree) {
            this.isFree = isFree;
        }

		public Calendar getPurchaseDate() {
			return purchaseDate;
		}

		public Calendar getEndDate() {
			return endDate;
		}

		public String getProductId() {
			return productId;
		}

		public String getToken() {
			return token;
		}

		/**
		 * A subscription the user suspended on the server.
		 */
		public boolean isCancelled() {
			return suspendedDate != null;
		}

		public String getTypeName() {
			return typeName;
		}

		public void setTypeName(String typeName) {
			this.typeName = typeName;
		}
		
		public void setEndDate(Calendar endDate) {
			this.endDate = endDate;
		}

		public void setToken(String token) {
			this.token = token;
		}

		@Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(suspendedDate != null ? suspendedDate.getTimeInMillis() : 0);
            dest.writeLong(startDate != null ? startDate.getTimeInMillis() : 0);
            dest.writeDouble(price);
            dest.writeByte((byte) (isFree ? 1 : 0));
            dest.writeInt(monthPeriod);
            dest.writeLong(purchaseDate != null ? purchaseDate.getTimeInMillis() : 0);
            dest.writeInt(daysPeriod);
            dest.writeLong(endDate != null ? endDate.getTimeInMillis() : 0);
            dest.writeInt(deviceOS != null ? deviceOS.getCode() : -1);
            dest.writeString(signature);
            dest.writeString(productId);
            dest.writeString(token);
        }

        public static final Parcelable.Creator<Subscription> CREATOR = new Parcelable.Creator<Subscription>() {
            @Override
            public Subscription createFromParcel(Parcel source) {
                return new Subscription(source);
            }

            @Override
            public Subscription[] newArray(int size) {
                return new Subscription[size];
            }
        };

        /**
         * Reads back the values in writeToParcel's order. A 0 leaves a date null, and -1 leaves
         * deviceOS null.
         */
        private Subscription(Parcel in) {
			long tmpSuspendedDate = in.readLong();
            if (tmpSuspendedDate != 0) {
                suspendedDate = Calendar.getInstance();
                suspendedDate.setTimeInMillis(tmpSuspendedDate);
            }
			long tmpStartDate = in.readLong();
            if (tmpStartDate != 0) {
                startDate = Calendar.getInstance();
                startDate.setTimeInMillis(tmpStartDate);
            }
            price = in.readDouble();
            isFree = in.readByte() != 0;
            monthPeriod = in.readInt();
            long tmpPurchaseDate = in.readLong();
            if (tmpPurchaseDate != 0) {
				purchaseDate = Calendar.getInstance();
				purchaseDate.setTimeInMillis(tmpPurchaseDate);
			}

            daysPeriod = in.readInt();
            long tmpEndDate = in.readLong();
            if (tmpEndDate != 0) {
                endDate = Calendar.getInstance();
                endDate.setTimeInMillis(tmpEndDate);
            }

            int tmpPlatfrorm = in.readInt();
            if(tmpPlatfrorm != -1) {
                deviceOS = AppTypes.Platform.get(tmpPlatfrorm);
            }
            signature = in.readString();
            productId = in.readString();
			token = in.readString();

        }
        /**
         * Empty instance used by MySelf's field initializer, which is then filled through
         * loadFromJson.
         */
        public Subscription() {}
    }
}
