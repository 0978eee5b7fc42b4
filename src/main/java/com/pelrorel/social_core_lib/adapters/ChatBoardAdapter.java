/*
 * items holds the whole board and shownItems its filtered copy, which every adapter method
 * indexes; refreshHiddenItems rebuilds it, so a change to items or a status needs that call and
 * then notifyDataSetChanged, as setItems and hideChat do. typingTimers is shared with its owner
 * and only checked for user id keys. Pictures load through the shared Volley image loader, with a
 * view tag stopping a recycled row from showing another chat's picture. Taps hand a ChatFragment
 * to the hosting activity, and hiding changes local state only after the server confirms.
 */
package com.pelrorel.social_core_lib.adapters;

import com.pelrorel.resources.R;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.customviews.CustomSwipeLayout;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.fragments.ChatFragment;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.TimeFormatter;
import com.pelrorel.social_core_lib.utils.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The chats list: one row per chat of the board that is not hidden, with the other user's (or the
 * group's) picture and name, the last message or a typing mark, and the unread count. A tap opens
 * the chat; swiping shows "hide" (HIDECHAT).
 */
public class ChatBoardAdapter extends BaseAdapter {
    public interface OnDataChangedListener {
        void onDataChanged();
    }

    /**
     * Held by reference; HIDDEN and DELETED entries stay here but never reach shownItems.
     */
    private List<ChatBoardItem> items;
    private final ArrayList<ChatBoardItem> shownItems = new ArrayList<>();
    private final LayoutInflater inflater;
    /**
     * A user id key present here makes that user's row show typing.
     */
    private final HashMap<String, ScheduledExecutorService> typingTimers;
    private final OnDataChangedListener listener;

    public ChatBoardAdapter(List<ChatBoardItem> items, LayoutInflater inflater, HashMap<String, ScheduledExecutorService> typingTimers, OnDataChangedListener listener) {
        this.items = items;
        this.inflater = inflater;
        this.typingTimers = typingTimers;
        this.listener = listener;
        refreshHiddenItems();
    }

    public void setItems(List<ChatBoardItem> items) {
        this.items = items;
        refreshHiddenItems();
        notifyDataSetChanged();
    }

    public void refreshHiddenItems() {
        shownItems.clear();
        // Rebuilds from scratch in the order of items; a null items list throws.
        for (ChatBoardItem item : items) {
            if (item.getStatus() != ChatBoardItem.Status.HIDDEN && item.getStatus() != ChatBoardItem.Status.DELETED)
                shownItems.add(item);
        }
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public ChatBoardItem getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled; each view below is reset for this item so nothing from a previous
        // chat stays.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.chat_board_row, parent, false);
        final ChatBoardItem item = shownItems.get(position);
        final Context context = inflater.getContext();
        // Group rows use the board item's name and image; one-to-one rows use the other user's
        // profile, or the item when the profile is null.
        WPRFetisher user = item.getChatType() != ChatBoardItem.ChatType.GROUP ? item.getUserProfile() : null;

        ((TextView) convertView.findViewById(R.id.chatBoardName)).setText(user != null ? user.getUsername() : item.getName());
        ChatMessage last = item.getLastMessageReceived();
        String text = "";
        // Typing wins over the last message and never shows for groups, since user is null there;
        // other non-text messages show a translation keyed by their type's enum name in lower
        // case.
        if (user != null && typingTimers.containsKey(user.getUserId()))
            text = AppUtils.translate(context, "typing");
        else if (last != null && last.getType() != null)
            text = last.getType() == ChatMessage.MessageType.TEXT ? last.getValue() : AppUtils.translate(context, last.getType().name().toLowerCase());
        ((TextView) convertView.findViewById(R.id.chatBoardLastMessage)).setText(text);
        ((TextView) convertView.findViewById(R.id.chatBoardDate)).setText(item.getLastReceiveMessageDate() != null
                ? TimeFormatter.formatRelativeDayToNow(context, item.getLastReceiveMessageDate()) : "");
        TextView unread = (TextView) convertView.findViewById(R.id.chatBoardUnread);
        // The count is written even when hidden, so a reused badge never keeps an old number.
        unread.setVisibility(item.getNewMessagesCounter() > 0 ? View.VISIBLE : View.GONE);
        unread.setText(String.valueOf(item.getNewMessagesCounter()));
        // ChatBoardFragment finds a pending group invitation row by this tag.
        convertView.setTag(item.isInvited() ? "GroupChatPending" : null);

        final ImageView image = (ImageView) convertView.findViewById(R.id.profileImage);
        // Cleared first so a reused row shows no old picture while the new one loads.
        image.setImageDrawable(null);
        String path = user != null ? user.getDisplayProfilePicture(false) : item.getImage();
        // Tags the view with this item so the async callback can tell whether the row still
        // belongs to it.
        image.setTag(R.id.profileImage, item);
        if (path != null && !path.isEmpty()) {
            int size = AppUtils.dpToPx(56, context);
            VolleySingleton.getInstance(context).getImageLoader().get(ImageUtils.buildImageUrl(path, size, size, AppTypes.MaskType.NO_MASK, 0, 70), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                    // Volley may call back at once with a null bitmap before loading; that is
                    // skipped, and results for a row since reused for another item are dropped.
                    if (container.getBitmap() != null && item == getTaggedItem(image))
                        image.setImageBitmap(container.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError error) {}
            });
        }

        convertView.findViewById(R.id.chatBoardRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChat(item);
            }
        });
        TextView hide = (TextView) convertView.findViewById(R.id.hideChatButton);
        hide.setText(AppUtils.translate(context, "hide"));
        hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideChat(item);
            }
        });
        ((CustomSwipeLayout) convertView).close(false);
        return convertView;
    }

    private ChatBoardItem getTaggedItem(ImageView image) {
        return (ChatBoardItem) image.getTag(R.id.profileImage);
    }

    private void openChat(ChatBoardItem item) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        // Groups, and one-to-one chats without a profile, open by chat id; otherwise the profile
        // is made the global current user and passed as fetisher.
        if (item.getChatType() == ChatBoardItem.ChatType.GROUP || item.getUserProfile() == null) {
            args.putString("group_chat_id", item.getChatId());
        } else {
            GlobalData.getGlobal().setCurrentFetisher(item.getUserProfile());
            args.putParcelable("fetisher", item.getUserProfile());
        }
        fragment.setArguments(args);
        Context context = inflater.getContext();
        // MainActivity takes the fragment through handleFragmentExit; any other host must be a
        // BaseActivity or the cast throws.
        if (context instanceof MainActivity)
            ((MainActivity) context).handleFragmentExit(fragment, -1, null, true);
        else
            ((BaseActivity) context).addFragment(fragment, R.anim.slide_in_from_right);
    }

    private void hideChat(final ChatBoardItem item) {
        // The inflater's context must be a BaseActivity; it is kept for the error popups.
        final BaseActivity activity = (BaseActivity) inflater.getContext();
        // Nothing changes locally until the server confirms; both error callbacks only show the
        // network popup, so the row stays.
        ApiClient.buildUserIdentity().hideChatItem(activity, item.getChatId(), new ApiClient.GateDoneCallback() {
            @Override
            public void onComplete() {
                // The status is set on the shared item, so items keeps it as HIDDEN and later
                // refreshes keep it out.
                item.setStatus(ChatBoardItem.Status.HIDDEN);
                refreshHiddenItems();
                notifyDataSetChanged();
                if (listener != null)
                    listener.onDataChanged();
            }

            @Override
            public void onError(int code) {
                activity.showNetworkErrorPopup();
            }
        }, new ApiClient.FailureCallback() {
            @Override
            public void onError(int code) {
                activity.showNetworkErrorPopup();
            }
        });
    }
}
