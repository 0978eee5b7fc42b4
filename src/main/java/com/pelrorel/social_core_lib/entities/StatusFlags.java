/*
 * Collects named status flags from a JSON object into a map from flag name to StatusFlagsItem.
 * Only a fixed set of keys is read. The map is parceled as a whole, and each StatusFlagsItem
 * handles its own values. The getter returns the live map, so callers can change the flags in
 * place.
 */
package com.pelrorel.social_core_lib.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusFlags implements Parcelable {

    /**
     * Keyed by flag name; it holds only the flags that were present in the JSON or put in later.
     */
    private HashMap<String, StatusFlagsItem> flags;

    public StatusFlags() {
        flags = new HashMap<>();
    }

    public StatusFlags(JSONObject json){
        flags = new HashMap<>();
        loadFromJson(json);
    }

    /**
     * Each key is copied only if it is present and not JSON null. If a value is not an object,
     * getJSONObject throws, and the flags after it in this sequence are skipped while earlier ones
     * are kept.
     */
    private void loadFromJson(JSONObject json) {
        try{
            if(!json.isNull("editProfile"))
                flags.put("editProfile", new StatusFlagsItem(json.getJSONObject("editProfile")));
            if(!json.isNull("nobannerguyz"))
                flags.put("nobannerguyz", new StatusFlagsItem(json.getJSONObject("nobannerguyz")));
            if(!json.isNull("joined_event"))
                flags.put("joined_event", new StatusFlagsItem(json.getJSONObject("joined_event")));
            if(!json.isNull("keeper_add_activity"))
                flags.put("keeper_add_activity", new StatusFlagsItem(json.getJSONObject("keeper_add_activity")));
            if(!json.isNull("allow_presenter_notifications"))
                flags.put("allow_presenter_notifications", new StatusFlagsItem(json.getJSONObject("allow_presenter_notifications")));
            if(!json.isNull("activities_joined"))
                flags.put("activities_joined", new StatusFlagsItem(json.getJSONObject("activities_joined")));
            if(!json.isNull("acceptLikePushNotifications"))
                flags.put("AcceptLikePushNotifications", new StatusFlagsItem(json.getJSONObject("acceptLikePushNotifications")));
            if(!json.isNull("activityReminderPushNotifications"))
                flags.put("activityReminderPushNotifications", new StatusFlagsItem(json.getJSONObject("activityReminderPushNotifications")));
            if(!json.isNull("blockMediaSendTemp"))
                flags.put("blockMediaSendTemp", new StatusFlagsItem(json.getJSONObject("blockMediaSendTemp")));
            if(!json.isNull("blockMediaSend"))
                flags.put("blockMediaSend", new StatusFlagsItem(json.getJSONObject("blockMediaSend")));
            if(!json.isNull("all_pub_groups_msgs_key"))
                flags.put("all_pub_groups_msgs_key", new StatusFlagsItem(json.getJSONObject("all_pub_groups_msgs_key")));
            if(!json.isNull("freeDekadomParamsKey"))
                flags.put("freeDekadomParamsKey", new StatusFlagsItem(json.getJSONObject("freeDekadomParamsKey")));
            if(!json.isNull("firstTimeSparksPressedKey"))
                flags.put("firstTimeSparksPressedKey", new StatusFlagsItem(json.getJSONObject("firstTimeSparksPressedKey")));
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The map's values are written as Parcelables, so each item uses its own writeToParcel.
        dest.writeMap(this.flags);
    }

    private StatusFlags(Parcel in) {
        this.flags = new HashMap<>();
        // StatusFlagsItem's class loader is needed to rebuild the item values from the parcel.
        in.readMap(this.flags,StatusFlagsItem.class.getClassLoader());
    }

    public HashMap<String, StatusFlagsItem> getFlags() {
        return flags;
    }

    public void setFlags(HashMap<String, StatusFlagsItem> flags) {
        this.flags = flags;
    }

    public static final Parcelable.Creator<StatusFlags> CREATOR = new Parcelable.Creator<StatusFlags>() {
        public StatusFlags createFromParcel(Parcel in) {
            return new StatusFlags(in);
        }

        public StatusFlags[] newArray(int size) {
            return new StatusFlags[size];
        }
    };
}
