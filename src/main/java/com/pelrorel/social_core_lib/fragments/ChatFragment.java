package com.pelrorel.social_core_lib.fragments;

import com.pelrorel.resources.R;
import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.activities.VideoCallActivity;
import com.pelrorel.social_core_lib.adapters.ChatMessagesAdapter;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.chatutils.ChatBoard;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.chatutils.ChatCache;
import com.pelrorel.social_core_lib.chatutils.ChatConversation;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.chatutils.ChatMessage.MessageOwner;
import com.pelrorel.social_core_lib.chatutils.ChatMessage.MessageType;
import com.pelrorel.social_core_lib.chatutils.PublicGroup;
import com.pelrorel.social_core_lib.customviews.AudioRecordView;
import com.pelrorel.social_core_lib.entities.Event;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.interfaces.ChatEventListener;
import com.pelrorel.social_core_lib.useractivities.Activity;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppTypes.PushNotificationType;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GPS;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.VolleySingleton;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One conversation: with a user ("fetisher" argument, else GlobalData's current fetisher) or a
 * group ("group_chat_id", with its "publicGroup", "event" or "activity"). Lists the cached
 * messages, sends text, pictures, videos, audio clips and the device's position, takes new ones
 * live through onChatMessage, deletes the selected ones and, with a user, starts calls and blocks
 * theirs.
 */
public class ChatFragment extends PopupFragment implements ChatEventListener, ChatMessagesAdapter.ChatActionListener, View.OnClickListener {
    private static final int PICK_IMAGE = 21;
    private static final int PICK_VIDEO = 22;
    // The types ChatMessagesAdapter draws; receipts, signals and control messages are not listed.
    private static final EnumSet<MessageType> SHOWN = EnumSet.of(MessageType.TEXT, MessageType.PICTURE, MessageType.POSITION,
            MessageType.LINK, MessageType.PHOTO_LINK, MessageType.PLAY, MessageType.GIFT, MessageType.MISSED_VIDEO_CALL,
            MessageType.MISSED_VOICE_CALL, MessageType.MEMBER_JOINED, MessageType.MEMBER_LEFT, MessageType.GROUP_CREATED,
            MessageType.CHANGE_GROUP_NAME, MessageType.AUDIO, MessageType.VIDEO);
    // The lines that name a member, from usersById.
    private static final EnumSet<MessageType> NAMING = EnumSet.of(MessageType.MEMBER_JOINED, MessageType.MEMBER_LEFT, MessageType.CHANGE_GROUP_NAME);

    private BaseActivity activity;
    private View rootView;
    private StickyListHeadersListView messagesList;
    private EmojiconEditText messageInput;
    private ChatMessagesAdapter adapter;
    private final CopyOnWriteArrayList<ChatMessage> messages = new CopyOnWriteArrayList<>();
    private final HashMap<String, WPRFetisher> usersById = new HashMap<>();
    private final HashMap<String, Integer> userColors = new HashMap<>();
    // The adapter marks the selected messages here, the user's own also in mySelectedIds.
    private final ArrayList<String> selectedIds = new ArrayList<>();
    private final ArrayList<String> mySelectedIds = new ArrayList<>();
    private AudioRecordView audioRecordView;
    private boolean selecting;

    private WPRFetisher partner;
    private String chatId;
    private ChatBoardItem chatBoardItem;
    private PublicGroup publicGroup;
    private Event event;
    private Activity groupActivity;
    private boolean fromProfile;
    private long lastTypingSent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        readArguments();

        messagesList = (StickyListHeadersListView) rootView.findViewById(R.id.chatListView);
        messageInput = (EmojiconEditText) rootView.findViewById(R.id.chatMessageInput);
        TextView backText = (TextView) rootView.findViewById(R.id.backText);
        TextView sendButton = (TextView) rootView.findViewById(R.id.chatSendButton);
        backText.setText(AppUtils.translate(activity, "back"));
        sendButton.setText(AppUtils.translate(activity, "send"));
        for (int id : new int[]{R.id.backText, R.id.chatSendButton, R.id.chatAttachButton, R.id.chatHeaderImage, R.id.chatHeaderTitle,
                R.id.chatAudioButton, R.id.chatVideoButton, R.id.chatPositionButton, R.id.chatVoiceCall, R.id.chatVideoCall,
                R.id.chatBlockCalls, R.id.chatSelectButton, R.id.chatDeleteButton}) {
            AppUtils.enableTouchFade(rootView.findViewById(id));
            rootView.findViewById(id).setOnClickListener(this);
        }
        setupEmojiPopup(activity, rootView, messageInput, (ImageView) rootView.findViewById(R.id.chatEmojiButton));
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                sendTyping(s.length() > 0);
            }
        });
        setupHeader();

        adapter = new ChatMessagesAdapter(messages, inflater, this, partner, usersById, (ViewGroup) rootView,
                selectedIds, mySelectedIds, chatBoardItem, userColors);
        messagesList.setAdapter(adapter);
        reloadMessages();
        markAsViewed();
        syncMessages();
        return rootView;
    }

    private void syncMessages() {
        ApiClient.buildUserIdentity().syncChatMessages(activity, chatId, new ApiClient.ChatSyncCallback() {
            @Override
            public void onSuccess() {
                if (isAdded()) {
                    reloadMessages();
                    markAsViewed();
                }
            }

            @Override
            public void onError(int code) {}
        });
    }

    private void readArguments() {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        fromProfile = args.getBoolean("fromProfile");
        publicGroup = args.getParcelable("publicGroup");
        event = args.getParcelable("event");
        groupActivity = args.getParcelable("activity");
        chatId = args.getString("group_chat_id");
        ChatBoard board = GlobalData.getGlobal().getChatBoard();
        String myId = GlobalData.getGlobal().getMySelf().getUserId();
        if (chatId == null) {
            partner = args.getParcelable("fetisher");
            if (partner == null)
                partner = GlobalData.getGlobal().getCurrentFetisher();
            // The one-to-one chat id as ChatMessage derives it from the two user ids.
            chatId = new ChatMessage(MessageType.TEXT, null, null, MessageOwner.MINE, null, partner.getUserId(), myId).getChatId();
        }
        chatBoardItem = board != null ? board.findItem(chatId) : null;
        if (chatBoardItem == null) {
            // Not on the board yet (a first message): the adapter still needs an item.
            chatBoardItem = new ChatBoardItem();
            chatBoardItem.setChatId(chatId);
        } else if (partner == null && chatBoardItem.getChatType() != ChatBoardItem.ChatType.GROUP) {
            partner = chatBoardItem.getUserProfile();
        }
        if (partner == null) {
            if (board != null)
                usersById.putAll(board.getMembers());
            for (String id : usersById.keySet())
                userColors.put(id, AppUtils.randomColor(userColors.size(), userColors));
        }
    }

    private void setupHeader() {
        TextView title = (TextView) rootView.findViewById(R.id.chatHeaderTitle);
        String image;
        ChatBoardItem item = getChatBoardItem();
        // Calls and their blocking are with one user only.
        // A user who blocked my calls is not called (the board's isBlocked, or their MEDIA_BLOCK).
        rootView.findViewById(R.id.chatCallButtons).setVisibility(partner != null && !item.isBlocked() ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.chatBlockCalls).setVisibility(partner != null ? View.VISIBLE : View.GONE);
        // A group I left is no longer mine: its chat takes no message.
        rootView.findViewById(R.id.chatInputBar).setVisibility(item.getStatus() == ChatBoardItem.Status.LEFT ? View.GONE : View.VISIBLE);
        showCallsBlocked();
        if (partner != null) {
            title.setText(partner.getUsername());
            image = partner.getDisplayProfilePicture(false);
        } else {
            String name = item.getName();
            if (name == null || name.isEmpty())
                name = publicGroup != null ? publicGroup.getName() : event != null ? event.getText() : groupActivity != null ? groupActivity.getText() : "";
            title.setText(name);
            image = item.getImage();
        }
        if (image != null && !image.isEmpty()) {
            int size = AppUtils.dpToPx(40, activity);
            VolleySingleton.getInstance(activity).getImageLoader().get(ImageUtils.buildImageUrl(image, size, size, AppTypes.MaskType.NO_MASK, 0, 70),
                    ImageLoader.getImageListener((ImageView) rootView.findViewById(R.id.chatHeaderImage), 0, 0));
        }
    }

    /**
     * Rebuilds the shown list, oldest first, from the cached conversation (which keeps the newest
     * first). Messages still uploading are not in the cache yet and are kept.
     */
    private void reloadMessages() {
        ArrayList<ChatMessage> shown = new ArrayList<>();
        ChatConversation conversation = ChatCache.getInstance().getChats().get(chatId);
        if (conversation != null) {
            List<ChatMessage> cached = conversation.getMessages();
            for (int i = cached.size() - 1; i >= 0; i--) {
                ChatMessage m = cached.get(i);
                if (SHOWN.contains(m.getType()) && m.getStatus() != -1 && m.getCreatedDate() != null)
                    shown.add(m);
            }
        }
        for (ChatMessage m : messages) {
            if (m.getStatus() <= 0 && !shown.contains(m) && (m.getType() == MessageType.TYPING || m.getOwner() == MessageOwner.MINE))
                shown.add(m);
        }
        messages.clear();
        messages.addAll(shown);
        adapter.notifyDataSetChanged();
        scrollToEnd();
        fetchMembersNamed();
    }

    /**
     * The lines about a member (joined, left, renamed the group) name them from usersById, which
     * the adapter fills only with the senders of bubbles: the members these lines name that it
     * lacks (one who left is no member any more) are fetched (GETSMALLUSERS), as the adapter
     * fetches a bubble's sender.
     */
    private void fetchMembersNamed() {
        ArrayList<String> ids = new ArrayList<>();
        for (ChatMessage m : messages) {
            // A joined or left line's member is its value; a rename line's is its sender.
            String id = m.getType() == MessageType.CHANGE_GROUP_NAME ? m.getSenderId() : m.getValue();
            if (NAMING.contains(m.getType()) && !usersById.containsKey(id) && !ids.contains(id))
                ids.add(id);
        }
        if (ids.isEmpty())
            return;
        ApiClient.buildUserIdentity().fetchFetishers(activity, ids, new ApiClient.FetisherListener() {
            @Override
            public void onResult(final ArrayList<WPRFetisher> members) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (WPRFetisher member : members) {
                            usersById.put(member.getUserId(), member);
                            userColors.put(member.getUserId(), AppUtils.randomColor(userColors.size(), userColors));
                        }
                        if (isAdded())
                            adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onError(int code) {}
        });
    }

    private void scrollToEnd() {
        if (!messages.isEmpty())
            messagesList.setSelection(messages.size() - 1);
    }

    /**
     * Marks the other members' messages viewed here and on the server (SETMESSAGESASVIEWED), and
     * clears the chat's unread counter (CLEARNEWMESSAGES).
     */
    private void markAsViewed() {
        String myId = GlobalData.getGlobal().getMySelf().getUserId();
        ArrayList<String> ids = new ArrayList<>();
        for (ChatMessage m : messages) {
            if (m.getSenderId() != null && !m.isViewedByMe() && m.getType() != MessageType.TYPING) {
                m.addViewed(myId);
                ids.add(m.getMessageId());
            }
        }
        if (!ids.isEmpty()) {
            if (ChatCache.getInstance().getChats().containsKey(chatId))
                ChatCache.getInstance().saveChat(activity, chatId);
            ApiClient.buildUserIdentity().sendBatchUpdate(activity, ids, null);
        }
        if (!ids.isEmpty() || getChatBoardItem().getNewMessagesCounter() > 0)
            ApiClient.buildUserIdentity().markChatRead(activity, chatId, chatBoardItem.getChatType(), null, null);
    }

    private ChatMessage newMessage(MessageType type, String value) {
        return newMessage(type, value, UUID.randomUUID().toString());
    }

    private ChatMessage newMessage(MessageType type, String value, String messageId) {
        String myId = GlobalData.getGlobal().getMySelf().getUserId();
        if (partner != null)
            return new ChatMessage(type, Calendar.getInstance(), value, MessageOwner.MINE, messageId, partner.getUserId(), myId);
        return new ChatMessage(type, Calendar.getInstance(), value, chatId, MessageOwner.MINE, messageId, "", myId, ChatBoardItem.ChatType.GROUP);
    }

    /**
     * BaseActivity stores the message, puts it on the board, posts it (SENDCHATMESSAGE) and
     * publishes it on PubNub. A failed send shows the error mark; tapping the bubble sends again.
     */
    private void send(final ChatMessage msg) {
        msg.setStatus(1);
        activity.sendChatMessage(msg, new BaseActivity.ChatSendCallback() {
            @Override
            public void onSuccess(boolean fromServer) {
                refresh();
            }

            @Override
            public void onFailure() {
                msg.setStatus(-2);
                refresh();
            }
        });
        reloadMessages();
    }

    private void refresh() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded())
                    reloadMessages();
            }
        });
    }

    private void sendText() {
        String text = messageInput.getText().toString().trim();
        if (text.isEmpty())
            return;
        messageInput.setText("");
        send(newMessage(MessageType.TEXT, text));
    }

    private void sendTyping(boolean typing) {
        long now = System.currentTimeMillis();
        if (typing && partner != null && now - lastTypingSent > 5000) {
            lastTypingSent = now;
            activity.sendChatMessage(newMessage(MessageType.TYPING, ""), null);
        }
    }

    /**
     * The picture shows at once from the bitmap; once UPLOAD gives its link, the link becomes the
     * message value and the message is sent.
     */
    private void sendPicture(Bitmap bitmap) {
        if (bitmap == null)
            return;
        final ChatMessage msg = newMessage(MessageType.PICTURE, "");
        msg.setBitmap(bitmap);
        File file = new File(activity.getCacheDir(), msg.getMessageId() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (IOException e) {
            msg.setStatus(-2);
            messages.add(msg);
            adapter.notifyDataSetChanged();
            return;
        }
        upload(msg, AppTypes.MediaType2.Image, file.getAbsolutePath(), null);
    }

    /**
     * The picked video is copied to video/<messageId>_temp.mp4, where the adapter finds the
     * sender's own copy, and sent with a frame of it as its thumbnail.
     */
    private void sendVideo(Uri uri) {
        ChatMessage msg = newMessage(MessageType.VIDEO, "");
        File file = new File(activity.getExternalFilesDir(null), "video/" + msg.getMessageId() + "_temp.mp4");
        file.getParentFile().mkdirs();
        try (InputStream in = activity.getContentResolver().openInputStream(uri); FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        } catch (IOException e) {
            msg.setStatus(-3);
            messages.add(msg);
            adapter.notifyDataSetChanged();
            return;
        }
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), android.provider.MediaStore.Images.Thumbnails.MINI_KIND);
        msg.setBitmap(thumbnail);
        upload(msg, AppTypes.MediaType2.Video, file.getAbsolutePath(), thumbnail);
    }

    /**
     * AudioRecordView recorded the clip to audio/<recordingId>.mp4, the file the adapter plays
     * for a message of that id.
     */
    private void sendAudio(String recordingId) {
        closeAudioRecorder();
        File file = new File(activity.getExternalFilesDir(null), "audio/" + recordingId + ".mp4");
        upload(newMessage(MessageType.AUDIO, "", recordingId), AppTypes.MediaType2.Audio, file.getAbsolutePath(), null);
    }

    /** The device's last location, as the location service keeps it. */
    private void sendPosition() {
        GPS gps = GlobalData.getGlobal().getLocation();
        if (gps != null)
            send(newMessage(MessageType.POSITION, gps.getLatitude() + ";" + gps.getLongitude()));
    }

    private void openAudioRecorder() {
        if (audioRecordView != null)
            return;
        // A new view records to a new file under a new id.
        audioRecordView = new AudioRecordView(activity);
        audioRecordView.setListeners(new AudioRecordView.OnAudioCancelListener() {
            @Override
            public void onCancel() {
                closeAudioRecorder();
            }
        }, new AudioRecordView.OnAudioSendListener() {
            @Override
            public void onSend(String recordingId) {
                sendAudio(recordingId);
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ((ViewGroup) rootView).addView(audioRecordView, params);
    }

    private void closeAudioRecorder() {
        if (audioRecordView != null)
            ((ViewGroup) rootView).removeView(audioRecordView);
        audioRecordView = null;
    }

    /** Tapped messages are marked for deletion while selecting; Delete removes them. */
    private void setSelecting(boolean selecting) {
        this.selecting = selecting;
        selectedIds.clear();
        mySelectedIds.clear();
        adapter.setSelectionMode(selecting);
        adapter.notifyDataSetChanged();
        ((TextView) rootView.findViewById(R.id.chatSelectButton)).setText(selecting ? "Cancel" : "Select");
        rootView.findViewById(R.id.chatDeleteButton).setVisibility(selecting ? View.VISIBLE : View.GONE);
    }

    /**
     * BaseActivity deletes the selected messages on the server (DELETECHATMESSAGES), tells the
     * other members of my own ones and removes them from the cache.
     */
    private void deleteSelected() {
        if (selectedIds.isEmpty())
            return;
        activity.deleteChatMessages(chatId, partner != null ? partner.getUserId() : null, new ArrayList<>(selectedIds), new ArrayList<>(mySelectedIds));
        for (ChatMessage m : messages)
            if (selectedIds.contains(m.getMessageId()))
                messages.remove(m);
        setSelecting(false);
    }

    /** VideoCallActivity calls the chat's user: callType 2 is a video call, 4 a voice call. */
    private void call(int callType) {
        GlobalData.getInstance().setSecondaryFetisher(partner);
        Intent intent = new Intent(activity, VideoCallActivity.class);
        intent.putExtra("callType", callType);
        startActivity(intent);
    }

    /** The button offers the opposite of the board's isBlocking: whether I block the user's calls. */
    private void showCallsBlocked() {
        ((TextView) rootView.findViewById(R.id.chatBlockCalls)).setText(AppUtils.translate(activity, getChatBoardItem().isBlocking() ? "allow_calls" : "block_calls"));
    }

    /**
     * Blocks or allows voice and video calls from the chat's user (SETBLOCKVOICEVIDEOSTATUS), then
     * tells them (MEDIA_BLOCK / MEDIA_UNBLOCK).
     */
    private void toggleCallsBlocked() {
        final boolean block = !getChatBoardItem().isBlocking();
        ApiClient.buildUserIdentity().setVoiceVideoBlocked(activity, chatId, block, new ApiClient.QueueDoneCallback() {
            @Override
            public void onComplete() {
                getChatBoardItem().setBlocking(block);
                activity.sendMediaBlockMessage(partner.getUserId(), block);
                if (isAdded())
                    showCallsBlocked();
            }

            @Override
            public void onError(int error) {
                activity.showNetworkErrorPopup();
            }
        }, new ApiClient.QueueCallback() {
            @Override
            public void onError(int error) {
                activity.showNetworkErrorPopup();
            }
        });
    }

    /**
     * The message shows at once, from its bitmap if it has one; once UPLOAD gives the file's link,
     * the link becomes the message value and the message is sent.
     */
    private void upload(final ChatMessage msg, AppTypes.MediaType2 type, String path, Bitmap thumbnail) {
        msg.setStatus(0);
        messages.add(msg);
        adapter.notifyDataSetChanged();
        scrollToEnd();
        ApiClient.buildUserIdentity().uploadImage(activity, type, AppTypes.ImageUsage.Chat, path,
                chatId, msg.getMessageId(), thumbnail, new ApiClient.StringErrorCallback() {
                    @Override
                    public void onResult(final String link) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                msg.setValue(link);
                                send(msg);
                            }
                        });
                    }

                    @Override
                    public void onError(int code) {
                        uploadFailed(msg);
                    }
                }, new ApiClient.ErrorIntCallback() {
                    @Override
                    public void onError(int code) {
                        uploadFailed(msg);
                    }
                });
    }

    /**
     * The new name goes to the server (EDITGROUP, through renameGroup: the chat id and the
     * name); once taken, the header shows it and the members get the CHANGE_GROUP_NAME line.
     */
    private void renameGroup(final String name) {
        if (name.isEmpty() || name.equals(getChatBoardItem().getName()))
            return;
        ApiClient.getInstance().renameGroup(activity, chatId, name, new ApiClient.ResumeCallback() {
            @Override
            public void onComplete() {
                send(newMessage(MessageType.CHANGE_GROUP_NAME, name));
                if (isAdded())
                    ((TextView) rootView.findViewById(R.id.chatHeaderTitle)).setText(name);
            }

            @Override
            public void onError(int errorCode) {
                activity.showNetworkErrorPopup();
            }
        });
    }

    private void uploadFailed(ChatMessage msg) {
        msg.setStatus(-3);
        refresh();
    }

    /**
     * The board's current item of this chat: a board reloaded (the main screen back from a call or
     * a profile) holds new items. A chat not on the board yet keeps its own.
     */
    public ChatBoardItem getChatBoardItem() {
        ChatBoard board = GlobalData.getGlobal().getChatBoard();
        ChatBoardItem current = board != null ? board.findItem(chatId) : null;
        if (current != null)
            chatBoardItem = current;
        return chatBoardItem;
    }

    @Override
    public void onChatMessage(final ChatMessage message) {
        if (message == null || activity == null || message.getSenderId() == null || !chatId.equals(message.getChatId()))
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded())
                    return;
                if (message.getType() == MessageType.TYPING) {
                    // The adapter removes the typing bubble by itself after 10 seconds.
                    for (ChatMessage m : messages)
                        if (m.getType() == MessageType.TYPING && message.getSenderId().equals(m.getSenderId()))
                            return;
                    message.setStatus(0);
                    messages.add(message);
                    adapter.notifyDataSetChanged();
                    scrollToEnd();
                } else if (message.getType() == MessageType.MEDIA_BLOCK || message.getType() == MessageType.MEDIA_UNBLOCK) {
                    getChatBoardItem().setBlocked(message.getType() == MessageType.MEDIA_BLOCK);
                    setupHeader();
                } else {
                    for (ChatMessage m : messages)
                        if (m.getType() == MessageType.TYPING && message.getSenderId().equals(m.getSenderId()))
                            messages.remove(m);
                    reloadMessages();
                    markAsViewed();
                    // Another member's rename, or a refresh that let me in again: the board's item took the change.
                    if (message.getType() == MessageType.CHANGE_GROUP_NAME || message.getType() == MessageType.REFRESH_CHAT)
                        setupHeader();
                }
            }
        });
    }

    /**
     * After a sync (BaseActivity.refreshFragments) the messages stored meanwhile, such as a gift
     * sent from a profile opened out of this chat, show.
     */
    @Override
    public void notifyChildFragments() {
        reloadMessages();
        markAsViewed();
        super.notifyChildFragments();
    }

    /**
     * A private picture request or grant of this chat's user: the conversation is read again.
     */
    public void onPushEvent(PushNotificationType eventType, String value) {
        if (partner != null && partner.getUserId().equals(value) && isAdded())
            syncMessages();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.backText) {
            AppUtils.hideKeyboard(messageInput);
            activity.onBackPressed();
        } else if (id == R.id.chatSendButton) {
            sendText();
        } else if (id == R.id.chatAttachButton || id == R.id.chatVideoButton) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(id == R.id.chatAttachButton ? "image/*" : "video/*");
            startActivityForResult(intent, id == R.id.chatAttachButton ? PICK_IMAGE : PICK_VIDEO);
        } else if (id == R.id.chatAudioButton) {
            activity.requestPermissionsWithRationale(new String[]{Manifest.permission.RECORD_AUDIO}, null, new BaseActivity.PermissionCallback() {
                @Override
                public void onGranted() {
                    openAudioRecorder();
                }

                @Override
                public void onDenied() {}
            });
        } else if (id == R.id.chatPositionButton) {
            sendPosition();
        } else if (id == R.id.chatVideoCall || id == R.id.chatVoiceCall) {
            call(id == R.id.chatVideoCall ? 2 : 4);
        } else if (id == R.id.chatBlockCalls) {
            toggleCallsBlocked();
        } else if (id == R.id.chatSelectButton) {
            setSelecting(!selecting);
        } else if (id == R.id.chatDeleteButton) {
            deleteSelected();
        } else if (partner == null) {
            GroupDetailsFragment details = new GroupDetailsFragment();
            Bundle args = new Bundle();
            args.putString("chatId", chatId);
            if (publicGroup != null)
                args.putParcelable("publicGroup", publicGroup);
            if (groupActivity != null)
                args.putParcelable("activity", groupActivity);
            details.setArguments(args);
            addChildFragment(details, R.anim.slide_in_from_right, R.id.chat_root);
        } else if (fromProfile) {
            activity.onBackPressed();
        } else {
            activity.openProfile(partner, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE && requestCode != PICK_VIDEO || resultCode != android.app.Activity.RESULT_OK || data == null || data.getData() == null)
            return;
        SendMediaConfirmFragment confirm = new SendMediaConfirmFragment();
        Bundle args = new Bundle();
        final Uri picked = data.getData();
        args.putParcelable(requestCode == PICK_VIDEO ? "media_video" : "media_image", data.getData());
        if (partner != null)
            args.putString("send_to", partner.getUsername());
        confirm.setArguments(args);
        confirm.setSendListener(new SendMediaConfirmFragment.SendListener() {
            @Override
            public void onSend() {
                sendVideo(picked);
            }

            @Override
            public void onSendBitmap(Bitmap bitmap) {
                sendPicture(bitmap);
            }
        });
        addChildFragment(confirm, R.anim.slide_in_from_bottom, R.id.chat_root);
    }

    @Override
    public void onMessageClick(ChatMessage message) {
        WPRFetisher sender = usersById.get(message.getSenderId());
        if (sender != null)
            activity.openProfile(sender, null);
    }

    @Override
    public void onActionClick(ChatMessage message, RelativeLayout messageBubble) {
        AppUtils.hideKeyboard(messageInput);
    }

    @Override
    public void onBubbleClick(ChatMessage message, RelativeLayout messageBubble) {
        if (message.getStatus() == -2 && message.getOwner() == MessageOwner.MINE)
            send(message);
        else if (message.getType() == MessageType.LINK)
            openLink(message.getLink());
        else if (message.getType() == MessageType.MISSED_VIDEO_CALL || message.getType() == MessageType.MISSED_VOICE_CALL)
            call(message.getType() == MessageType.MISSED_VIDEO_CALL ? 2 : 4);
        else
            AppUtils.hideKeyboard(messageInput);
    }

    /**
     * A shared picture's link ("post id/user id") or a member's (the user id) opens that member's
     * profile, at the picture for a picture's, as MainActivity.handleDeepLink does: a member
     * blocked either way is refused with its overlay.
     */
    private void openLink(ChatMessage.MessageLink link) {
        AppUtils.hideKeyboard(messageInput);
        if (link.getLinkType() != ChatMessage.MessageLink.LinkType.IMAGE && link.getLinkType() != ChatMessage.MessageLink.LinkType.PROFILE)
            return;
        String[] ids = link.getValue().split("/");
        String userId = ids[ids.length - 1];
        if (activity.refuseBlocked(userId))
            return;
        final String pictureId = link.getLinkType() == ChatMessage.MessageLink.LinkType.IMAGE ? ids[0] : null;
        ApiClient.buildUserIdentity().fetchMySelf(activity, userId, new ApiClient.MySelfCallback() {
            @Override
            public void onResult(WPRFetisher member) {
                activity.openProfile(member, pictureId);
            }

            @Override
            public void onError(int errorCode) {}
        }, new ApiClient.CountIntCallback() {
            @Override
            public void onError(int errorCode) {}
        });
    }

    /**
     * A long press on one of my messages shows who received and read it (MESSAGEINFO).
     */
    @Override
    public void onBubbleLongClick(ChatMessage message, RelativeLayout messageBubble) {
        if (!GlobalData.getGlobal().getMySelf().getUserId().equals(message.getSenderId()) || message.getStatus() != 1)
            return;
        ChatMessageDetailsFragment details = new ChatMessageDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable("chatMessage", message);
        args.putParcelable("chatBoardItem", getChatBoardItem());
        if (partner != null)
            args.putParcelable("correspondent", partner);
        else
            args.putSerializable("groupCorrespondents", usersById);
        details.setArguments(args);
        addChildFragment(details, R.anim.slide_in_from_right, R.id.chat_root);
    }

    @Override
    public void onListEnd() {}

    @Override
    public void showPopup() {}

    @Override
    public void dismissPopup() {
        if (messageInput != null)
            AppUtils.hideKeyboard(messageInput);
    }

    @Override
    public void onResult(Intent data) {}

    /**
     * Back first closes what this chat opened over itself; true keeps the chat open. The group's
     * info closing with a changed name renames the group.
     */
    @Override
    public boolean canOpen(Class clazz) {
        for (Class child : new Class[]{SendMediaConfirmFragment.class, ChatMessageDetailsFragment.class}) {
            if (removeChildFragmentByClass(child, R.anim.slide_out_to_right))
                return true;
        }
        GroupDetailsFragment details = (GroupDetailsFragment) getChildFragmentManager().findFragmentByTag(GroupDetailsFragment.class.getName());
        if (details != null) {
            if (!details.canOpen(getClass())) {
                renameGroup(details.getGroupName());
                removeChildFragment(details, R.anim.slide_out_to_right);
                setupHeader();
                // A public group renamed in its edit form: that form stored my line in the cache.
                reloadMessages();
            }
            return true;
        }
        dismissPopup();
        return false;
    }
}
