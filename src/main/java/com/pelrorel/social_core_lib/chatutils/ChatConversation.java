/*
 * Holds one chat conversation: its id, type, image entries and messages, and turns stored or
 * incoming change records into the current lists. A conversation is built empty from an id or from
 * JSON, where updateFromJson sets id and type and then mergeJson applies the "images" and
 * "messages" arrays as changes. toJson writes the form that mergeJson reads back. Records are
 * applied by status: -1 removes by id, and 1, -2, -3, -4 and 2 add or replace. Special message
 * types delete another message or mark messages as delivered or viewed. An insert index threaded
 * through applyMessage calls keeps a run of new items in the order they arrive.
 */
package com.pelrorel.social_core_lib.chatutils;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatConversation {
    private String chatId;
    private String title;
    private ChatBoardItem.ChatType chatType = ChatBoardItem.ChatType.DEFAULT;
    /**
     * Copy-on-write lists let for-each loops run over a snapshot, so the loops below can remove
     * the matched element mid-iteration without a ConcurrentModificationException, and readers on
     * other threads never see a half-changed array.
     */
    private CopyOnWriteArrayList<ChatImage> images = new CopyOnWriteArrayList<ChatImage>();
    private CopyOnWriteArrayList<ChatMessage> messages = new CopyOnWriteArrayList<ChatMessage>();

    /**
     * Empty conversation, as created by storeMessage for a chat id seen for the first time.
     */
    public ChatConversation(String chatId) {
        this.chatId = chatId;
    }

    public ChatConversation(JSONObject json) {
        updateFromJson(json);
    }

    /**
     * A missing "chatId" throws before type or merge are applied, leaving the object unchanged. On
     * a conversation that already has items, the JSON is merged as changes rather than replacing
     * the lists.
     */
    public void updateFromJson(JSONObject json) {
        try {
            chatId = json.getString("chatId");
            chatType = ChatBoardItem.ChatType.get(json.optInt("chatType"));
            mergeJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The title is not written, so a conversation rebuilt from this JSON has a null title.
     * Messages use their merged JSON form, which mergeJson reads back through
     * ChatMessage.mergeJson.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("chatId", chatId);
            json.put("chatType", chatType.getCode());
            JSONArray imgs = new JSONArray();
            for (ChatImage img : images) {
                imgs.put(img.toJson());
            }
            json.put("images", imgs);
            JSONArray msgs = new JSONArray();
            for (ChatMessage msg : messages) {
                msgs.put(msg.toMergedJson());
            }
            json.put("messages", msgs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Both arrays are required; a missing "images" throws before any message is applied. An error
     * part way through leaves the items applied so far in place.
     */
    public void mergeJson(JSONObject json) {
        try {
            // Starts at the front. For example, with messages [A, B] and records for new X then
            // new Y, X goes to 0, then Y goes to 1, giving [X, Y, A, B].
            int applyIndex = 0;
            JSONArray jImages = json.getJSONArray("images");
            int imgApplyIndex = 0;
            for (int j=0; j < jImages.length(); j++) {
                ChatImage img = new ChatImage(jImages.getJSONObject(j));
                if (img.getStatus() == -1) {
                    for (ChatImage cimg : images) {
                        // Only the first image with a matching id is removed.
                        if (cimg.getItemId().equals(img.getItemId())) {
                            // Removing an entry before the insert position moves later items
                            // left, so the index is moved back to keep the next insert next to the
                            // last one.
                            if (images.indexOf(cimg) < imgApplyIndex && imgApplyIndex > 0) {
                                imgApplyIndex--;
                            }
                            // For example, with [X, A, B] and index 1: removing A at position 1
                            // leaves the index at 1, while removing X at position 0 moves it to 0.
                            images.remove(cimg);
                            break;
                        }
                    }
                } else if (img.getStatus() == 1
                        || img.getStatus() == -2
                        || img.getStatus() == -3
                        || img.getStatus() == -4) {
                    images.add(imgApplyIndex, new ChatImage(jImages.getJSONObject(j)));
                    imgApplyIndex++;
                } else if (img.getStatus() == 2) {
                    boolean applied = false;
                    for (int k = 0; k < images.size(); k++) {
                        if (images.get(k).getItemId().equals(img.getItemId())) {
                            images.set(k, img);
                            applied = true;
                            break;
                        }
                    }
                    if (!applied) {
                        images.add(imgApplyIndex, new ChatImage(jImages.getJSONObject(j)));
                        imgApplyIndex++;
                    }
                }
            }

            JSONArray jMessages = json.getJSONArray("messages");
            for (int i = 0; i < jMessages.length(); i++) {
                ChatMessage msg = new ChatMessage();
                msg.mergeJson(jMessages.getJSONObject(i));
                // The returned index feeds the next record, so consecutive new messages land one
                // after another.
                applyIndex = applyMessage(msg, applyIndex);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the position where the next new message should be inserted. Removals before that
     * position shift it back by one, and each insertion moves it forward by one.
     */
    public int applyMessage(ChatMessage msg, int applyIndex) {
        // Member-removed records never touch the list, and the index is passed back unchanged.
        if (msg.getType() == ChatMessage.MessageType.MEMBER_REMOVED) {
            return applyIndex;
        }

        // Not an else branch: after removing by its own id, the record is still checked against
        // the type branches below.
        if (msg.getStatus() == -1) {
            for (ChatMessage cmsg : messages) {
                if (cmsg.getMessageId().equals(msg.getMessageId())) {
                    if (messages.indexOf(cmsg) < applyIndex && applyIndex > 0) {
                        applyIndex--;
                    }
                    messages.remove(cmsg);
                    break;
                }
            }
        }

        // The value holds the id of the message to remove; the delete record itself is never added
        // to the list.
        if (msg.getType() == ChatMessage.MessageType.MESSAGE_DELETE) {
            for (ChatMessage cmsg : messages) {
                if (cmsg.getMessageId().equals(msg.getValue())) {
                    if (messages.indexOf(cmsg) < applyIndex && applyIndex > 0) {
                        applyIndex--;
                    }
                    messages.remove(cmsg);
                    break;
                }
            }
        } else if (msg.getType() == ChatMessage.MessageType.DELIVERED) {
            JSONArray jarray;
            try {
                jarray = new JSONObject(msg.getValue()).getJSONArray("messages");
                for(int k = 0; k < jarray.length(); k++) {
                    for (int idx = 0; idx < messages.size(); idx++) {
                        ChatMessage cmsg = messages.get(idx);
                        if (cmsg.getMessageId().equals(jarray.getString(k))) {
                            cmsg.setWasReceived(true);
                            if (cmsg.getReceivedList() == null) {
                                cmsg.setReceivedList(new ArrayList<String>());
                            }
                            cmsg.setReceivedList(msg.getReceivedList());
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (msg.getType() == ChatMessage.MessageType.VIEWED) {
            JSONArray jarray;
            try {
                jarray = new JSONObject(msg.getValue()).getJSONArray("messages");
                for(int k = 0; k < jarray.length(); k++) {
                    for (int idx = 0; idx < messages.size(); idx++) {
                        ChatMessage cmsg = messages.get(idx);
                        if (cmsg.getMessageId().equals(jarray.getString(k))) {
                            cmsg.setWasViewed(true);
                            if (cmsg.getViewedList() == null) {
                                cmsg.setViewedList(new ArrayList<String>());
                            }
                            cmsg.setViewedList(msg.getViewedList());
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (msg.getStatus() == 1
                || msg.getStatus() == -2
                || msg.getStatus() == -3
                || msg.getStatus() == -4
                || msg.getStatus() == 2) {
            boolean applied = false;
            for (int k = 0; k < messages.size(); k++) {
                if (messages.get(k).getMessageId().equals(msg.getMessageId())) {
                    messages.set(k, msg);
                    applied = true;
                    break;
                }
            }
            if (!applied) {
                messages.add(applyIndex, msg);
                applyIndex++;
            }
        }
        return applyIndex;
    }

    /**
     * Linear scan; returns the first message with this id, or null.
     */
    public ChatMessage findMessageById(String msgId) {
        for (ChatMessage msg : messages) {
            if (msg.getMessageId().equals(msgId)) {
                return msg;
            }
        }
        return null;
    }

    /**
     * Returns the first message in list order that is not status -1 and whose id differs from
     * msgId; a null msgId excludes nothing.
     */
    public ChatMessage findMessageExcluding(String msgId) {
        for (ChatMessage msg : messages) {
            if (msgId == null || !msg.getMessageId().equals(msgId)) {
                if (msg.getStatus() != -1) {
                    return msg;
                }
            }
        }
        return null;
    }

    public String getChatId() {
        return chatId;
    }

    /**
     * The live list, so changes made by callers change this conversation.
     */
    public CopyOnWriteArrayList<ChatMessage> getMessages() {
        return messages;
    }

    /**
     * Only set through setTitle; neither JSON method reads or writes it.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
