/*
 * Keeps the one in-memory list of loaded notifications, with the page counter and the unread
 * count. Older pages are appended and newer items prepended, and both skip ids already held.
 * markReceived and markWasAccepted change held items in place, and clear resets all three pieces
 * of state.
 */
package com.pelrorel.social_core_lib.notifications;

import android.content.Context;

import com.pelrorel.social_core_lib.api.ApiClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds the loaded notification pages and the unread counter.
 */
public class NotificationManager2 {
    /**
     * Created on the first getInstance call and kept for the process.
     */
    private static NotificationManager2 instance;

    private ArrayList<Notification> notifications = new ArrayList<Notification>();
    private int currentPage = 0;
    private int unreadCount = 0;

    public static NotificationManager2 getInstance() {
        if (instance == null)
            instance = new NotificationManager2();
        return instance;
    }

    public ArrayList<Notification> getNotifications() {
        return notifications;
    }

    public void setNotifications(ArrayList<Notification> notifications) {
        this.notifications = notifications != null ? notifications : new ArrayList<Notification>();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void incrementPage() {
        currentPage++;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        // Clamped at zero: decrementing from 0 gives -1, which is stored as 0.
        this.unreadCount = Math.max(0, unreadCount);
    }

    public void decrementUnreadCount() {
        setUnreadCount(unreadCount - 1);
    }

    public void clear() {
        notifications.clear();
        currentPage = 0;
        unreadCount = 0;
    }

    /**
     * Linear scan by id.
     */
    private boolean contains(String id) {
        for (Notification n : notifications) {
            if (n.getId() != null && n.getId().equals(id))
                return true;
        }
        return false;
    }

    /**
     * Adds each item at the end unless its id is already held. A parse error in one object stops
     * the loop, and the items added before it stay.
     */
    public void appendNotifications(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            Notification n = new Notification(array.getJSONObject(i));
            if (!contains(n.getId()))
                notifications.add(n);
        }
    }

    /**
     * Puts the notifications not held yet at the top, keeping the server's order.
     */
    public void prependNewNotifications(JSONArray array, Context context) throws JSONException {
        // position grows only on inserts, so new items keep the server's order ahead of the old
        // list: [A, B] onto [C] gives [A, B, C], and if B is already held, [A, C].
        int position = 0;
        for (int i = 0; i < array.length(); i++) {
            Notification n = new Notification(array.getJSONObject(i));
            if (!contains(n.getId()))
                notifications.add(position++, n);
        }
        // A first batch loaded this way counts as page 1.
        if (currentPage == 0 && !notifications.isEmpty())
            currentPage = 1;
    }

    /**
     * Marks every new notification as received, here and on the server.
     */
    public void markReceived(Context context) {
        ArrayList<String> ids = new ArrayList<String>();
        for (Notification n : notifications) {
            if (n.getStatus() == Notification.NotificationStatus.NEW) {
                n.setStatus(Notification.NotificationStatus.RECEIVED);
                ids.add(n.getId());
            }
        }
        // The counter is reset even when nothing was new; the server is called only with a
        // non-empty id list, and with no callback.
        unreadCount = 0;
        if (!ids.isEmpty())
            ApiClient.getInstance().markNotificationsReceived(context, ids, null);
    }

    /**
     * Flags the join notifications of an activity as accepted.
     */
    public void markWasAccepted(String activityId) {
        // A null activityId matches nothing; the flag is stored as the string "1", like the other
        // additional values.
        for (Notification n : notifications) {
            if (n.getType() == Notification.NotificationType.JOINED_ACTIVITY && activityId != null
                    && activityId.equals(n.getActivityId()))
                n.getAdditional().put("was_accepted", "1");
        }
    }
}
