/*
 * Shows the delivery details of one chat message: the message itself, drawn once at the top, and
 * three user lists built from the read-by, received and remaining fetch records. onCreateView
 * reads the message, the correspondent, the group correspondents map and the chat board item from
 * the arguments before building anything, because loadRecipients and setupMessageAdapter both read
 * those fields. loadRecipients asks the server for the message's records on a new thread, sizes
 * each list view to fit all its rows, and sets the adapters through runOnUiThread. The details
 * root swallows touches so the screen below receives none.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.adapters.ChatMessagesAdapter;
import com.pelrorel.social_core_lib.adapters.MessageUserAdapter;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.chatutils.FetchRecord;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatMessageDetailsFragment extends PopupFragment {
    private RelativeLayout backWrap, detailsRoot;
    private ListView receivedListView,readByListView,remainingListView,messageListView;
    private View rootView;
    /**
     * The host must be a MainActivity, or this cast throws ClassCastException.
     */
    private MainActivity activity;

    private ArrayList<FetchRecord> receivedList = new ArrayList<>();
    private ArrayList<FetchRecord> readByList = new ArrayList<>();
    private ArrayList<FetchRecord> remainingList = new ArrayList<>();

    private ChatMessage chatMessage;
    private WPRFetisher correspondent;
    private HashMap<String, WPRFetisher> groupCorrespondents;
    private ChatBoardItem chatBoardItem;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity)getActivity();
        rootView = inflater.inflate(R.layout.fragment_chat_message_details_layout,null);
        bindViews(rootView);
        setClickListeners();
        if (getArguments() != null) {
            if (getArguments().containsKey("chatMessage"))
                chatMessage = getArguments().getParcelable("chatMessage");
            if (getArguments().containsKey("correspondent"))
                correspondent = getArguments().getParcelable("correspondent");
            if (getArguments().containsKey("groupCorrespondents"))
                groupCorrespondents = (HashMap<String, WPRFetisher>) getArguments().getSerializable("groupCorrespondents");
            if (getArguments().containsKey("chatBoardItem"))
                chatBoardItem = getArguments().getParcelable("chatBoardItem");
        }
        // Both calls come after the arguments are read, since they use chatMessage and its message
        // id.
        loadRecipients(inflater);
        setupMessageAdapter(inflater);
        return rootView;
    }

    public void bindViews(View view) {
        detailsRoot = (RelativeLayout) view.findViewById(R.id.message_details_root_view);
        backWrap = (RelativeLayout) view.findViewById(R.id.backClickWrap);
        receivedListView = (ListView) view.findViewById(R.id.received_listview);
        readByListView = (ListView) view.findViewById(R.id.read_by_listview);
        remainingListView = (ListView) view.findViewById(R.id.remaining_listview);
        messageListView = (ListView) view.findViewById(R.id.the_message_view);
    }

    private void setClickListeners() {
        backWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        // consume touches so they don't reach the views underneath
        detailsRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return true;
            }
        });
    }

    public void setupMessageAdapter(LayoutInflater inflater){
        // The message adapter expects a list, so the single message is wrapped in a one-item
        // CopyOnWriteArrayList. Null is passed for the five inputs this screen does not supply.
        CopyOnWriteArrayList<ChatMessage> singleMessage = new CopyOnWriteArrayList<>();
        singleMessage.add(chatMessage);
        messageListView.setAdapter(new ChatMessagesAdapter(singleMessage, inflater, null, correspondent, groupCorrespondents, null, null, null, chatBoardItem, null));
    }

    public void loadRecipients(final LayoutInflater inflater){
        // The request is started from a new background thread. The adapters are set on the UI
        // thread further down.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiClient.buildUserIdentity().loadMessageInfo(activity, chatMessage.getMessageId(), new ApiClient.ChatBoardGroupsCallback() {
                    @Override
                    public void onResult(ArrayList<FetchRecord> received, ArrayList<FetchRecord> readBy, ArrayList<FetchRecord> remaining){
                        // The server's three lists replace the empty ones the fields were created
                        // with, and the adapters below read these fields.
                        readByList = readBy;
                        receivedList = received;
                        remainingList = remaining;

                        // each row is 69dp tall
                        int readByListViewHeight = readByList.size()*69;
                        int receivedListViewHeight = receivedList.size()*69;
                        int remainingListViewHeight = remainingList.size()*69;

                        RelativeLayout.LayoutParams readByListViewParams = (RelativeLayout.LayoutParams)readByListView.getLayoutParams();
                        RelativeLayout.LayoutParams receivedListViewParams = (RelativeLayout.LayoutParams)receivedListView.getLayoutParams();
                        RelativeLayout.LayoutParams remainingListViewParams = (RelativeLayout.LayoutParams)remainingListView.getLayoutParams();

                        // Each list view is sized to show all its rows without scrolling. For
                        // example, 3 readers give 3 × 69 = 207dp, converted to pixels for the
                        // device density, and an empty list gets a height of 0.
                        readByListViewParams.height = AppUtils.dpToPx(readByListViewHeight,activity);
                        receivedListViewParams.height = AppUtils.dpToPx(receivedListViewHeight,activity);
                        remainingListViewParams.height = AppUtils.dpToPx(remainingListViewHeight,activity);

                        readByListView.setLayoutParams(readByListViewParams);
                        receivedListView.setLayoutParams(receivedListViewParams);
                        remainingListView.setLayoutParams(remainingListViewParams);

                        // Adapters are set on the UI thread so the list views are only populated
                        // there.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                readByListView.setAdapter(new MessageUserAdapter(inflater, readByList));
                                receivedListView.setAdapter(new MessageUserAdapter(inflater, receivedList));
                                remainingListView.setAdapter(new MessageUserAdapter(inflater, remainingList));
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode) {
                        // The failure is logged only in debug mode. The three lists keep what they
                        // held, and no message is shown to the user.
                        if (AppPreferences.getInstance().isDebug(getContext())) {
                            Log.d(getClass().getName(), "Error getting message info for " + chatMessage.getMessageId());
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void showPopup() {

    }

    @Override
    public void dismissPopup() {

    }

    @Override
    public boolean canOpen(Class cls) {
        return false;
    }

    @Override
    public void onResult(Intent data) {

    }
}
