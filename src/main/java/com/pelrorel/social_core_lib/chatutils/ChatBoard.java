/*
 * Holds the current user's chat list, built either from a server JSON object or from the
 * chatBoardItem rows stored under the user's id. The list is sorted newest first after
 * construction, after each added message and after each merge. addMessage, markAsRead and
 * mergeBoard change items in place and write the changed items through the app's writable
 * database, while saveAll writes every item. findItem, a linear scan by chat id, is the lookup
 * every update goes through.
 */
package com.pelrorel.social_core_lib.chatutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelrorel.social_core_lib.database.AppDatabaseHelper;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current user's chats: GETCHATBOARD "value" ({chatBoardItems:[...]}) or the stored chatBoardItem rows.
 */
public class ChatBoard {
    /**
     * The current user's id, taken at construction; the database constructor uses it to pick which
     * stored rows belong to this board.
     */
    private String id;
    private CopyOnWriteArrayList<ChatBoardItem> items = new CopyOnWriteArrayList<ChatBoardItem>();
    private HashMap<String, WPRFetisher> members = new HashMap<String, WPRFetisher>();
    private HashMap<String, String> settings = new HashMap<String, String>();

    public ChatBoard(JSONObject json) throws JSONException {
        id = GlobalData.getGlobal().getMySelf().getUserId();
        // optJSONArray yields null when the key is missing or is not an array, so such a board is
        // simply empty; a non-object element makes getJSONObject throw, and that JSONException
        // leaves the constructor.
        JSONArray array = json.optJSONArray("chatBoardItems");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                items.add(new ChatBoardItem(array.getJSONObject(i)));
            }
        }
        sort();
    }

    /**
     * Loads the board stored for the current user.
     */
    public ChatBoard(Context context) {
        id = GlobalData.getGlobal().getMySelf().getUserId();
        SQLiteDatabase db = AppDatabaseHelper.getInstance(context).getReadableDatabase();
        // Selects every column of the rows whose myUserId matches, so boards stored on the device
        // for other users are skipped.
        Cursor cursor = db.query("chatBoardItem", null, "myUserId=?", new String[]{id}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                items.add(new ChatBoardItem(cursor));
            }
        } finally {
            // Closed in finally so the cursor is released even when building a ChatBoardItem from
            // a row throws.
            cursor.close();
        }
        sort();
    }

    /**
     * Orders newest first by last received date, and an item without a date counts as 0, so it
     * ends up last: dates 1000, null and 5000 sort to 5000, 1000, null. Comparing the longs
     * instead of subtracting them avoids overflowing an int result.
     */
    private void sort() {
        Collections.sort(items, new Comparator<ChatBoardItem>() {
            @Override
            public int compare(ChatBoardItem a, ChatBoardItem b) {
                long ta = a.getLastReceiveMessageDate() != null ? a.getLastReceiveMessageDate().getTimeInMillis() : 0;
                long tb = b.getLastReceiveMessageDate() != null ? b.getLastReceiveMessageDate().getTimeInMillis() : 0;
                return ta > tb ? -1 : (ta < tb ? 1 : 0);
            }
        });
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the live list, not a copy; items a caller adds here are not sorted until the next
     * sort call.
     */
    public CopyOnWriteArrayList<ChatBoardItem> getItems() {
        return items;
    }

    public int getItemCount() {
        return items.size();
    }

    public void clearItems() {
        items.clear();
    }

    public HashMap<String, WPRFetisher> getMembers() {
        return members;
    }

    /**
     * A null id returns null without scanning; if two items share an id, the first one in sorted
     * order wins.
     */
    public ChatBoardItem findItem(String chatId) {
        if (chatId == null)
            return null;
        for (ChatBoardItem item : items) {
            if (chatId.equals(item.getChatId()))
                return item;
        }
        return null;
    }

    /**
     * Sum of the unread counters of all chats.
     */
    public int getUnreadCount() {
        int count = 0;
        for (ChatBoardItem item : items) {
            count += item.getNewMessagesCounter();
        }
        return count;
    }

    /**
     * Counts only chats with a non-empty public group id, so one-to-one chats add nothing.
     */
    public int getGroupsUnreadCount() {
        int count = 0;
        for (ChatBoardItem item : items) {
            if (item.getPublicGroupId() != null && !item.getPublicGroupId().isEmpty()) {
                count += item.getNewMessagesCounter();
            }
        }
        return count;
    }

    /**
     * Makes the message the chat's last one and counts it as unread when it came from someone
     * else; a group's rename (CHANGE_GROUP_NAME), mine or another member's, names the chat anew.
     * A message of a chat not on the board is ignored.
     */
    public void addMessage(Context context, ChatMessage message, boolean write) {
        ChatBoardItem item = findItem(message.getChatId());
        // Non-regular messages and typing notices are dropped before any field changes, so they
        // never become the last message or touch a counter.
        if (item == null || !message.isRegularMessage() || message.getType() == ChatMessage.MessageType.TYPING)
            return;
        if (message.getType() == ChatMessage.MessageType.CHANGE_GROUP_NAME)
            item.setName(message.getValue());
        item.setLastMessageReceived(message);
        // Without a creation date the message is stamped with the current time, which moves its
        // chat to the top after sorting.
        item.setLastReceiveMessageDate(message.getCreatedDate() != null ? message.getCreatedDate() : Calendar.getInstance());
        // My own message raises only the sent count and leaves the unread counter alone; anyone
        // else's raises both the unread and the received counters.
        if (GlobalData.getGlobal().getMySelf().getUserId().equals(message.getSenderId())) {
            item.incrementSentMessagesCount();
        } else {
            item.setNewMessagesCounter(item.getNewMessagesCounter() + 1);
            item.setReceivedMessagesCount(item.getReceivedMessagesCount() + 1);
        }
        // Re-sorted because the item's last received date has just changed.
        sort();
        // With write false the change stays in memory only.
        if (write)
            item.save(AppDatabaseHelper.getInstance(context).getWritableDatabase());
    }

    public void markAsRead(Context context, String chatId) {
        // An unknown chat id does nothing, not even opening the database; otherwise the counter is
        // zeroed and saved at once.
        ChatBoardItem item = findItem(chatId);
        if (item != null) {
            item.setNewMessagesCounter(0);
            item.save(AppDatabaseHelper.getInstance(context).getWritableDatabase());
        }
    }

    /**
     * Replaces the chats the other board holds and adds the new ones, storing each.
     */
    public void mergeBoard(Context context, ChatBoard other) {
        // The writable database is fetched once and reused for every item of the other board.
        SQLiteDatabase db = AppDatabaseHelper.getInstance(context).getWritableDatabase();
        for (ChatBoardItem item : other.getItems()) {
            ChatBoardItem old = findItem(item.getChatId());
            if (old != null)
                items.set(items.indexOf(old), item);
            else
                items.add(item);
            item.save(db);
        }
        sort();
    }

    /**
     * Writes every item without re-sorting; an empty board writes nothing.
     */
    public void saveAll(Context context) {
        SQLiteDatabase db = AppDatabaseHelper.getInstance(context).getWritableDatabase();
        for (ChatBoardItem item : items) {
            item.save(db);
        }
    }

    /**
     * Returns a Setting bound to key; calling setValue on it stores the value in this board's
     * settings map.
     */
    public Setting setKey(String key) {
        return new Setting(key);
    }

    /**
     * One user setting mirrored on the board.
     */
    public class Setting {
        private final String key;

        Setting(String key) {
            this.key = key;
        }

        /**
         * As an inner class, Setting writes into the map of the board that created it; a second
         * value for the same key replaces the first.
         */
        public void setValue(String value) {
            settings.put(key, value);
        }
    }
}
