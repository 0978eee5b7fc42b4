/*
 * Keeps the signed-in user's chat conversations in one shared in-memory map keyed by chat id, and
 * mirrors each conversation as one JSON file in a per-user folder under the app's external files
 * directory. loadChats reads every file in that folder on a background thread into the map, then
 * calls the listener and sets the loaded flag. storeMessage applies an incoming message to its
 * conversation, creating the conversation if needed, and then saveChat writes that conversation
 * back to its file on a new thread. deleteChat removes both the file and the map entry. Inside
 * this class every change to the map is made while holding the map's own lock.
 */
package com.pelrorel.social_core_lib.chatutils;

import android.content.Context;

import com.pelrorel.social_core_lib.utils.GlobalData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements a caching mechanism for chat conversations
 */
public final class ChatCache {
    /**
     * Folder name under the external files directory; the full path is
     * externalFilesDir/chat_cache/userId.
     */
    private final String cacheDirName = "chat_cache";
    /**
     * volatile so that a thread passing the unsynchronized first check in getInstance never sees a
     * reference to a half-built object.
     */
    private static volatile ChatCache instance = null;

    /**
     * Set by the load thread's finally block, so it turns true even if reading files or the
     * listener throws.
     */
    private boolean loaded = false;
    /**
     * Only changed through setBusy; no method here reads or sets it for its own work.
     */
    private boolean busy = false;

    /**
     * Live map handed out by getChats. The load and save threads use it too, which is why every
     * access in this class locks on it.
     */
    private HashMap<String, ChatConversation> chats = new HashMap<String, ChatConversation>();

    private ChatCache() {
        // prevents instantiation
    }

    /**
     * Double-checked locking. The outer check skips the lock once the instance exists; the inner
     * check stops two threads that both saw null from each creating one.
     */
    public static ChatCache getInstance() {
        if (instance == null) {
            synchronized(ChatCache.class) {
                if (instance == null) {
                    instance = new ChatCache();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the map itself, not a copy, so callers that iterate it while load or save threads
     * run need to lock on it as this class does.
     */
    public HashMap<String, ChatConversation> getChats() {
        return chats;
    }

    /**
     * Returns at once; the conversation is looked up and serialized when the thread runs, so
     * changes made between the call and the run are included in what is written.
     */
    public void saveChat(final Context context, final String chatId) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Locks the singleton so only one save writes at a time. Loads and deletes do not
                // take this lock; access to the chats map is guarded by locking the map itself.
                synchronized (ChatCache.instance) {
                    // Without external storage there is no folder, and the save is skipped.
                    File dir = userChatDir(context);
                    if (dir == null) {
                        return;
                    }
                    // Creates chat_cache and the user folder if missing; the result is ignored,
                    // and a failure surfaces as the IOException that is printed below.
                    dir.mkdirs();
                    // Null for a null id or an id that does not name a file directly inside dir,
                    // in which case nothing is written.
                    File file = chatFile(dir, chatId);
                    if (file == null) {
                        return;
                    }
                    String json;
                    synchronized (chats) {
                        ChatConversation chat = chats.get(chatId);
                        // Skips the save if the chat was removed from the map before this thread
                        // ran.
                        if (chat == null) {
                            return;
                        }
                        // Serialized under the map lock so storeMessage cannot change the
                        // conversation mid-serialization; the disk write below runs after the lock
                        // is released, so slow IO does not block other map users.
                        json = chat.toJson().toString();
                    }
                    // false means overwrite, so the file always holds exactly one JSON object and
                    // never appends a second.
                    try (FileWriter fileWriter = new FileWriter(file, false)) {
                        fileWriter.write(json);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Called on the background load thread, not on the thread that called loadChats.
     */
    public interface OnCompleteListener {
        void onComplete();
    }

    /**
     * Only starts a load when the map is empty; otherwise no thread starts, the listener is never
     * called and the loaded flag is left as it was.
     */
    public void loadChats(final Context context, final OnCompleteListener listener) {
        if (chats.isEmpty()) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        File dir = userChatDir(context);
                        // listFiles returns null when the folder does not exist, so a first run
                        // reads nothing but still calls the listener.
                        File[] files = dir != null ? dir.listFiles() : null;
                        if (files != null) {
                            for (File file : files) {
                                // A file that fails to read or parse is printed and skipped inside
                                // loadChatFile, so the remaining files still load.
                                loadChatFile(file);
                            }
                        }
                        if (listener != null) {
                            listener.onComplete();
                        }
                    } finally {
                        // Runs after the listener returns, so isLoaded() is still false while
                        // onComplete executes.
                        loaded = true;
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Reads the whole file, parses it as one JSON object and puts the conversation into the map
     * under the id stored in the JSON, not the file name, replacing any entry with that id; any IO
     * or JSON error is printed and the map is left unchanged.
     */
    public void loadChatFile(File file) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
            StringBuilder sb = new StringBuilder();
            String line = null;
            boolean eof = false;
            // readLine returns null at end of file, which ends the loop after the last line has
            // been appended.
            while (!eof) {
                line = reader.readLine();
                eof = (line == null);
                if (line != null) {
                    sb.append(line);
                }
            }
            // Lines are joined without separators; JSON needs no newlines between tokens, so the
            // parse result is the same.
            JSONObject chatJson = new JSONObject(sb.toString());
            ChatConversation chat = new ChatConversation(chatJson);
            synchronized (chats) {
                chats.put(chat.getChatId(), chat);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The signed-in user's chat folder, or null when external storage is not available. */
    private File userChatDir(Context context) {
        File externalDir = context.getExternalFilesDir(null);
        // The current user's id is part of the path, so each signed-in user reads and writes a
        // separate folder.
        return externalDir == null ? null : new File(externalDir.getAbsolutePath() + "/" + cacheDirName + "/" + GlobalData.getGlobal().getMySelf().getUserId());
    }

    /**
     * Runs on the caller's thread; the delete result is ignored, and the map entry is removed
     * whether or not a file existed.
     */
    public void deleteChat(Context context, String chatId) {
        File dir = userChatDir(context);
        if (dir != null) {
            File file = chatFile(dir, chatId);
            if (file != null) {
                file.delete();
            }
        }
        synchronized (chats) {
            chats.remove(chatId);
        }
    }

    /**
     * Builds dir/chatId and accepts it only if its canonical parent is dir itself. For example,
     * "abc" gives dir/abc and is accepted, while "../abc" and "a/b" resolve to other parents and
     * give null.
     */
    private static File chatFile(File dir, String chatId) {
        if (chatId == null) {
            return null;
        }
        File file = new File(dir, chatId);
        try {
            if (!dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    /**
     * Call, signalling and control message types in the list are dropped without being stored. Any
     * other message is applied at index 0, which puts a new message before all existing ones, and
     * the conversation is then saved in the background.
     */
    public void storeMessage(Context context, ChatMessage msg) {
        if (msg.getType() == ChatMessage.MessageType.ANSWERED
                || msg.getType() == ChatMessage.MessageType.BUSY
                || msg.getType() == ChatMessage.MessageType.MEDIA_BLOCK
                || msg.getType() == ChatMessage.MessageType.MEDIA_UNBLOCK
                || msg.getType() == ChatMessage.MessageType.TYPING
                || msg.getType() == ChatMessage.MessageType.VIDEO_TONE
                || msg.getType() == ChatMessage.MessageType.VOICE_TONE
                || msg.getType() == ChatMessage.MessageType.VIDEO_CALL
                || msg.getType() == ChatMessage.MessageType.VOICE_CALL
                || msg.getType() == ChatMessage.MessageType.DELETE_CHAT
                || msg.getType() == ChatMessage.MessageType.CALL_ENDED
                || msg.getType() == ChatMessage.MessageType.CHANGE_GROUP_PROPS
                || msg.getType() == ChatMessage.MessageType.BLOCK_USER) {
            return;
        }
        String chatId = msg.getChatId();
        synchronized (chats) {
            // getInstance() returns this same singleton, so getChats() here is the chats map
            // already locked above.
            if (!getInstance().getChats().containsKey(chatId)) {
                chats.put(chatId, new ChatConversation(chatId));
            }
            // Applied under the map lock so a concurrent saveChat cannot serialize the
            // conversation halfway through the change.
            getInstance().getChats().get(chatId).applyMessage(msg, 0);
        }
        // Started after the lock is released; the save thread takes the map lock itself.
        getInstance().saveChat(context, chatId);
    }

    /**
     * True once a load thread has finished, whether or not it succeeded.
     */
    public boolean isLoaded() {
        return loaded;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }
}
