/*
 * Shows the members of a group chat in swipeable rows and carries out the chat owner's actions on
 * them: remove, block, unblock, and accepting a pending member. Accept runs straight away; the
 * other three first ask for confirmation in an overlay. All rows come from one combined list built
 * from the regular, new and extra members, in that order. Members with status REMOVED stay in that
 * list but are hidden, by keeping their indexes and skipping over them in getCount and getItem.
 * After a successful server call the member leaves the combined list, the hidden indexes are
 * rebuilt, the swipe row closes and the list redraws. Depending on the action, a chat message is
 * then posted through MainActivity and the listener is called, so the inflater's context must be a
 * MainActivity.
 */
package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.enumerators.Gender;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.LocaleUnits;
import com.pelrorel.social_core_lib.utils.VolleySingleton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

/**
  * Swipe adapter listing the members of a group chat
 */

public class GroupMembersAdapter extends BaseSwipeAdapter {
    /**
     * Combined list behind every row, ordered regular members, then new members, then extra
     * members; getItem reads only this list.
     */
    private ArrayList<WPRFetisher>allMembers=new ArrayList<>();
    /**
     * Holds the caller's own list object, so addMembers and removeMember change the list that was
     * passed in.
     */
    private ArrayList<WPRFetisher>members=null;
    /**
     * Rows whose member is in this list show the status label; the first constructor starts it
     * empty.
     */
    private ArrayList<WPRFetisher>newMembers=null;
    /**
     * Only adds rows to allMembers; fillValues never reads it.
     */
    private ArrayList<WPRFetisher>extraMembers=null;
    /**
     * Indexes into allMembers of members whose status is REMOVED; they are rebuilt whenever a
     * member is dropped from allMembers.
     */
    private ArrayList<Integer>removedIndexes=new ArrayList<>();
    private LayoutInflater inflater=null;
    private ChatBoardItem chatBoard=null;
    /**
     * User ids awaiting acceptance. For a member in here who is not blocked, the owner's remove
     * button becomes an accept button. The second constructor leaves it null.
     */
    private ArrayList<String>pendingUserIds=null;
    /**
     * May be null; each place that calls it checks first.
     */
    private MemberActionListener listener;

    /**
     *  Constructor for the member adapter; the listener receives callbacks for actions such as removing members
     */
    public GroupMembersAdapter(ArrayList<WPRFetisher>members,ChatBoardItem board,ArrayList<String>pendingIds,LayoutInflater inflater,MemberActionListener listener){
        this.members=members;
        // New and extra lists start empty here, so allMembers holds only the given members.
        newMembers=new ArrayList<>();
        extraMembers=new ArrayList<>();
        allMembers.addAll(members);
        this.inflater=inflater;
        this.chatBoard=board;
        this.listener=listener;
        this.pendingUserIds=pendingIds;
        markRemovedMembers();
    }

    /**
     * Callbacks for actions taken on a member in the list
     */
    public interface MemberActionListener{
        /**
         * Called after a block or unblock succeeds; it carries no member.
         */
        public void onMemberRemoved();
        public void onChatClicked(WPRFetisher member);
        public void onViewProfileClicked(WPRFetisher member);
        /**
         * Called once the server has joined a pending member to the chat.
         */
        public void onMemberAccepted(WPRFetisher member);
    }

    /**
     * Keeps the three given lists as they are and concatenates them into allMembers.
     * pendingUserIds stays null, so no row offers accept.
     */
    public GroupMembersAdapter(ArrayList<WPRFetisher>members,ArrayList<WPRFetisher>newMembers,ArrayList<WPRFetisher>extraMembers,ChatBoardItem board,LayoutInflater inflater,MemberActionListener listener) {
        this.members = members;
        this.newMembers=newMembers;
        this.extraMembers=extraMembers;
        allMembers.addAll(members);
        allMembers.addAll(newMembers);
        allMembers.addAll(extraMembers);
        this.inflater=inflater;
        this.chatBoard=board;
        this.listener=listener;
        markRemovedMembers();
    }
   /**
    * Adds members to the regular member list
    */
    public void addMembers(ArrayList<WPRFetisher>newMembers){
        if(newMembers!=null){
            // The members go at the end of allMembers, so the indexes already in removedIndexes
            // stay correct. The rows change on screen only once notifyDataSetChanged is called.
            members.addAll(newMembers);
            allMembers.addAll(newMembers);
        }
    }

    /**
     * Like addMembers, but these members also get the status label, because fillValues checks
     * newMembers.
     */
    public void addNewMembers(ArrayList<WPRFetisher>newMembers){
        if(newMembers!=null){
            this.newMembers.addAll(newMembers);
            allMembers.addAll(newMembers);
        }
    }

    @Override
    public int getCount() {
        // Hidden REMOVED members are subtracted: 5 members, 2 of them removed, gives 3 rows.
        return allMembers.size()-removedIndexes.size();
    }

    // Maps a visible position to its index in allMembers, skipping removed members
    @Override
    public Object getItem(int position) {
        // This relies on ascending indexes. Take allMembers [A, B, C, D, E] with B and D removed,
        // so removedIndexes is [1, 3]. Position 1 passes index 1 and becomes 2; index 3 is above
        // 2, so C is returned. Position 2 becomes 3, then 4, so E is returned.
        for(Integer index:removedIndexes){
            if(index<=position){
                position++;
            }
        }
        return allMembers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        // Tells the swipe library which child of the generated row is the SwipeLayout.
        return R.id.swipeLayout;
    }

    @Override
    public View generateView(int i, ViewGroup viewGroup) {
        // The parent supplies layout params but the row is not attached; fillValues binds it
        // afterwards.
        return inflater.inflate(R.layout.group_details_members_row,viewGroup,false);
    }

    @Override
    public void fillValues(int i, View view) {
        // A new holder and new view lookups are made on every bind. The click listeners capture
        // this holder and this member, so after rebinding they act on the member the row now
        // shows.
        final MemberViewHolder holder=new MemberViewHolder();
        final WPRFetisher fetisher=(WPRFetisher)getItem(i);

        holder.userNameView=(TextView)view.findViewById(R.id.userName);
        holder.avatar=(ImageView)view.findViewById(R.id.profileImage);
        holder.loadingBar=(WhiplrProgressBar)view.findViewById(R.id.imageLoading);
        holder.viewProfileButton=(TextView)view.findViewById(R.id.viewProfile);
        holder.chatButton=(TextView)view.findViewById(R.id.chat);
        holder.removeButton=(TextView)view.findViewById(R.id.remove);
        holder.blockButton=(TextView)view.findViewById(R.id.block);
        holder.distanceView=(TextView)view.findViewById(R.id.dist);
        holder.favStarView=(ImageView)view.findViewById(R.id.favStar);
        holder.amigoIconView=(ImageView)view.findViewById(R.id.amigo_icon);
        holder.onlineIcon=(ImageView)view.findViewById(R.id.online);
        holder.adminLabel=(TextView)view.findViewById(R.id.andminTextView);
        holder.swipeLayout=(SwipeLayout)view.findViewById(R.id.swipeLayout);
        holder.draggableWrapper=(RelativeLayout)view.findViewById(R.id.draggableWrapper);
        holder.statusView=(TextView)view.findViewById(R.id.statusTextView);
        holder.planeIcon=(ImageView)view.findViewById(R.id.plane);
        loadAvatar(fetisher.getDisplayProfilePicture(true),inflater.getContext(),holder,fetisher.getGender());

        // Reset to VISIBLE first because a reused row may have had them hidden for a blocked,
        // pending or non-owner case.
        holder.removeButton.setVisibility(View.VISIBLE);
        holder.chatButton.setVisibility(View.VISIBLE);
        holder.viewProfileButton.setVisibility(View.VISIBLE);

        // Block is offered only in groups that have a non-empty public group id.
        if(chatBoard.getPublicGroupId()!=null && !chatBoard.getPublicGroupId().isEmpty()){
            holder.blockButton.setVisibility(View.VISIBLE);
        }
        else{
            holder.blockButton.setVisibility(View.GONE);
        }
        holder.removeButton.setText(AppUtils.translate(inflater.getContext(),"remove").toUpperCase());
        // Text and red color are reset on every bind because the pending branch below recolors the
        // button.
        holder.removeButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.real_red));
        // Only when the current user owns the chat do remove and block stay available and get
        // click handlers; everyone else sees neither.
        if(!chatBoard.getOwnerId().equals(GlobalData.getGlobal().getMySelf().getUserId())){
            holder.removeButton.setVisibility(View.GONE);
            holder.blockButton.setVisibility(View.GONE);
        }
        else{
            AppUtils.enableTouchFade(holder.removeButton);
            AppUtils.enableTouchFade(holder.blockButton);
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checked in the same order as the labels set below, blocked before pending,
                    // so the action always matches the button text.
                    if(chatBoard.getBlockedUsers().contains(fetisher.getUserId())){
                        confirmUnblockMember(inflater.getContext(),fetisher,holder.swipeLayout);
                    }
                    else if(pendingUserIds!=null && pendingUserIds.contains(fetisher.getUserId())){
                         acceptMember(inflater.getContext(),fetisher,holder.swipeLayout);
                    }
                    else{
                        confirmRemoveMember(inflater.getContext(), fetisher, holder.swipeLayout);
                    }
                }
            });

            holder.blockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmBlockMember(inflater.getContext(),fetisher,holder.swipeLayout);
                }
            });
        }

        // Blocked takes precedence over pending. In both cases block and chat are hidden and the
        // remove button is relabelled, so the owner sees unblock or accept.
        if(chatBoard.getBlockedUsers().contains(fetisher.getUserId())){
            holder.blockButton.setVisibility(View.GONE);
            holder.chatButton.setVisibility(View.GONE);
            holder.removeButton.setText(AppUtils.translate(inflater.getContext(),"unblock").toUpperCase());
        }
        else if(pendingUserIds!=null && pendingUserIds.contains(fetisher.getUserId())){
            holder.blockButton.setVisibility(View.GONE);
            holder.chatButton.setVisibility(View.GONE);
            holder.removeButton.setText(AppUtils.translate(inflater.getContext(),"accept"));
            holder.removeButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.updates_join));
        }

        AppUtils.enableTouchFade(holder.chatButton);
        AppUtils.enableTouchFade(holder.viewProfileButton);

        if(chatBoard.getOwnerId().equals(fetisher.getUserId())){
            holder.adminLabel.setVisibility(View.VISIBLE);
        }else{
            holder.adminLabel.setVisibility(View.GONE);
        }


        // contains uses equals, so the label depends on how WPRFetisher defines equality.
        if(newMembers.contains(fetisher)){
            holder.statusView.setVisibility(View.VISIBLE);
        }else{
            holder.statusView.setVisibility(View.GONE);
        }

        if(fetisher.isOnline()){
            holder.onlineIcon.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE keeps the icon's space, so rows line up the same for online and offline
            // members.
            holder.onlineIcon.setVisibility(View.INVISIBLE);
        }
        holder.chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping chat or view profile does nothing for a member the current user has
                // blocked.
                if (!GlobalData.getInstance().getMySelf().isBlockedByMe(fetisher.getUserId())) {
                    if (listener != null) {
                        listener.onChatClicked(fetisher);
                    }
                }
            }
        });
        holder.viewProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!GlobalData.getInstance().getMySelf().isBlockedByMe(fetisher.getUserId())) {
                // Only view profile closes the swipe row before calling back; chat leaves it open.
                holder.swipeLayout.close(true);
                if (listener != null)
                    listener.onViewProfileClicked(fetisher);
                }
            }
        });
        if (fetisher.getGps() != null) {
            holder.distanceView.setVisibility(View.VISIBLE);
            // The distance in km from the current user's GPS position to the member's, formatted
            // by LocaleUnits.
            holder.distanceView.setText(LocaleUnits.formatDistance(AppUtils.distanceKm(GlobalData.getGlobal().getMySelf().getGps(), fetisher.getGps()), inflater.getContext()));
        } else {
            holder.distanceView.setVisibility(View.GONE);
        }
        // An amigo shows the amigo icon and never the star; the star shows only for a favorite who
        // is not an amigo.
        if (GlobalData.getInstance().getMySelf().hasMyAmigo(fetisher.getUserId())) {
            holder.amigoIconView.setVisibility(View.VISIBLE);
            holder.favStarView.setVisibility(View.GONE);
        } else {
            holder.amigoIconView.setVisibility(View.GONE);
            if (GlobalData.getInstance().getMySelf().hasMyFavorite(fetisher.getUserId())) {
                holder.favStarView.setVisibility(View.VISIBLE);
            } else {
                holder.favStarView.setVisibility(View.GONE);
            }
        }
        // The current user's row shows a translated label instead of the username, cannot be
        // swiped and has no tap handler.
        if (fetisher.isCurrentUser()) {
            holder.userNameView.setText(AppUtils.translate(inflater.getContext(), "yout").toUpperCase());
            holder.swipeLayout.setSwipeEnabled(false);
            holder.draggableWrapper.setOnClickListener(null);
        } else {
            holder.userNameView.setText(fetisher.getUsername());
            holder.swipeLayout.setSwipeEnabled(true);
            // Tapping the row opens its swipe actions as well as dragging it.
            holder.draggableWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.swipeLayout.open();
                }
            });
        }
    }

    /**
     * Loads the avatar through Volley's ImageLoader, sized to the avatar view, and draws it masked
     * with mask_android. If the load fails, a gender-based default is shown instead.
     */
    private void loadAvatar(String url, final Context context, final MemberViewHolder holder,Gender gender){
        VolleySingleton.getInstance(context).getRequestQueue();

        // The built URL also becomes the view's tag, so the callbacks can tell whether the view
        // still belongs to this request.
        final String key= ImageUtils.buildImageUrl(url,AppUtils.getViewWidth(holder.avatar),0, AppTypes.MaskType.NO_MASK,0,20);
        holder.avatar.setTag(key);
        VolleySingleton.getInstance(inflater.getContext()).getImageLoader().get(key, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {

                // By now the row may have been rebound to another member; the response touches the
                // views only if the tag still matches.
                if(holder.avatar.getTag().equals(key)){
                    // ImageLoader reports a null bitmap while the request is still loading. The
                    // loading bar shows until a real bitmap arrives.
                    if(response.getBitmap()!=null){
                        if(!response.getBitmap().isRecycled()){
                            holder.avatar.setVisibility(View.VISIBLE);
                            ImageUtils.setMaskedBitmap(context,holder.avatar,response.getBitmap(), R.drawable.mask_android,null,true);
                            holder.loadingBar.setVisibility(View.GONE);
                            holder.avatar.setVisibility(View.VISIBLE);
                        }
                    }

                    else{

                        holder.loadingBar.setVisibility(View.VISIBLE);
                        holder.avatar.setVisibility(View.INVISIBLE);
                    }
                }
            }
            @Override
            public void onErrorResponse(VolleyError error) {
                if(!holder.avatar.getTag().equals(key)){
                    return;
                }
                // A default small avatar picked by the member's gender code is masked and shown
                // instead, sized to the view's measured width.
                Bitmap image = AppUtils.getSmallAvatar(context, holder.avatar.getMeasuredWidth(),gender.getCode());
                ImageUtils.setMaskedBitmap(context,holder.avatar, image,R.drawable.mask_android,null,true);
                holder.loadingBar.setVisibility(View.GONE);
                holder.avatar.setVisibility(View.VISIBLE);
            }
        },AppUtils.getViewWidth(holder.avatar),AppUtils.getViewHeight(holder.avatar), ImageView.ScaleType.FIT_XY);
    }

    /**
     * Shows a cancel/OK overlay with the username put into the translated text. Only the second
     * button runs the removal, and either button hides the overlay.
     */
    private void confirmRemoveMember(final Context context, final WPRFetisher fetisher, final SwipeLayout swipeLayout){
        ((MainActivity)context).showTextOverlay(AppUtils.translate(context, "ru_sure_to_remove").replace("<$username$>", fetisher.getUsername()),
                AppUtils.translate(context, "cancel12").toUpperCase(), AppUtils.translate(context, "ok51").toUpperCase(), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getId() == R.id.info_overlay_second_button) {
                            removeMember(context,fetisher,swipeLayout);
                        }
                        ((MainActivity) context).hideOverlay(true);
                    }
                });
    }

    /**
     * Same overlay flow as confirmRemoveMember, but OK runs blockMember.
     */
    private void confirmBlockMember(final Context context,final WPRFetisher fetisher,final SwipeLayout swipeLayout){
        ((MainActivity)context).showTextOverlay(AppUtils.translate(context, "block_user_popup1").replace("<$username$>", fetisher.getUsername()),
                AppUtils.translate(context, "cancel12").toUpperCase(), AppUtils.translate(context, "ok51").toUpperCase(), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getId() == R.id.info_overlay_second_button) {
                            blockMember(context,fetisher,swipeLayout);
                        }
                        ((MainActivity) context).hideOverlay(true);
                    }
                });
    }

    /**
     * Same overlay flow, but OK runs unblockMember.
     */
    private void confirmUnblockMember(final Context context,final WPRFetisher fetisher,final SwipeLayout swipeLayout){
        ((MainActivity)context).showTextOverlay(AppUtils.translate(context, "unblock_user_popup").replace("<$username$>", fetisher.getUsername()),
                AppUtils.translate(context, "cancel12").toUpperCase(), AppUtils.translate(context, "ok51").toUpperCase(), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getId() == R.id.info_overlay_second_button) {
                            unblockMember(context,fetisher,swipeLayout);
                        }
                        ((MainActivity) context).hideOverlay(true);
                    }
                });
    }

    /**
     * Asks the server to remove the member, passing a one-id list. Nothing local changes until the
     * server reports success.
     */
    private void removeMember(final Context context,final WPRFetisher fetisher,final SwipeLayout swipeLayout){
        final ArrayList<String>userIdsToRemove=new ArrayList<>();
        userIdsToRemove.add(fetisher.getUserId());
        ApiClient.buildUserIdentity().removeFromList(context, chatBoard.getChatId(), userIdsToRemove, new ApiClient.ListRemoveCallback() {
            @Override
            public void onComplete() {
                ChatMessage chatMessage = new ChatMessage(ChatMessage.MessageType.MEMBER_REMOVED, Calendar.getInstance(), fetisher.getUserId(), chatBoard.getChatId(), ChatMessage.MessageOwner.MINE, UUID.randomUUID().toString(), "", GlobalData.getGlobal().getMySelf().getUserId(), ChatBoardItem.ChatType.GROUP);
                // Removing by object moves later items in allMembers, so removedIndexes are
                // rebuilt afterwards.
                members.remove(fetisher);
                allMembers.remove(fetisher);
                markRemovedMembers();
                swipeLayout.close();
                notifyDataSetChanged();
                ((MainActivity)context).sendChatMessage(chatMessage,null);
            }

            // The lists stay as they were and a network error popup is shown.
            @Override
            public void onError(int statusCode) {
                ((MainActivity)context).showNetworkErrorPopup();
            }
        });
    }

    /**
     * Asks the server to join the pending member to the chat, with no confirmation step.
     */
    private void acceptMember(Context context,final WPRFetisher fetisher,final SwipeLayout swipeLayout){
        ArrayList<String>userIdd=new ArrayList<>();
        userIdd.add(fetisher.getUserId());
        ApiClient.buildUserIdentity().joinChat(context, chatBoard.getChatId(), fetisher.getUserId(), new ApiClient.BoardItemCallback() {
            @Override
            public void onResult(ChatBoardItem result) {

                // The message uses the chat id returned by the server rather than the board's.
                ChatMessage chatMessage = new ChatMessage(ChatMessage.MessageType.MEMBER_JOINED, Calendar.getInstance(),fetisher.getUserId(), result.getChatId(), ChatMessage.MessageOwner.MINE, UUID.randomUUID().toString(), "", GlobalData.getInstance().getMySelf().getUserId(), ChatBoardItem.ChatType.GROUP);
                ((MainActivity) inflater.getContext()).sendChatMessage(chatMessage,null);
                // Only allMembers loses the accepted member; members and pendingUserIds are not
                // changed here, and onMemberAccepted lets the listener react.
                allMembers.remove(fetisher);
                markRemovedMembers();
                swipeLayout.close();
                notifyDataSetChanged();
                if(listener!=null){
                    listener.onMemberAccepted(fetisher);
                }
            }

            @Override
            public void onError(int statusCode) {
                ((MainActivity) inflater.getContext()).showNetworkErrorPopup();
            }
        });
    }

    /**
     * On success the row disappears, a MEMBER_REMOVED message is posted and onMemberRemoved fires.
     * On failure a network error popup is shown.
     */
    private void blockMember(final Context context,final WPRFetisher fetisher,final SwipeLayout swipeLayout){
        ArrayList<String>userIdd=new ArrayList<>();
        userIdd.add(fetisher.getUserId());
        // The server call here is blockGroupMember, given the member's user id.
        ApiClient.buildUserIdentity().blockGroupMember(context, chatBoard.getChatId(), fetisher.getUserId(), new ApiClient.ChatBoardUpdateListener() {
            @Override
            public void onComplete() {
                ChatMessage chatMessage=new ChatMessage(ChatMessage.MessageType.MEMBER_REMOVED, Calendar.getInstance(),fetisher.getUserId(), chatBoard.getChatId(), ChatMessage.MessageOwner.MINE, UUID.randomUUID().toString(),"", GlobalData.getGlobal().getMySelf().getUserId(), ChatBoardItem.ChatType.GROUP);
                allMembers.remove(fetisher);
                markRemovedMembers();
                swipeLayout.close();
                notifyDataSetChanged();
                ((MainActivity)context).sendChatMessage(chatMessage,null);
                if(listener!=null){
                    listener.onMemberRemoved();
                }
            }

            @Override
            public void onError(int statusCode) {
                ((MainActivity)context).showNetworkErrorPopup();
            }
        });
    }

    /**
     * On success the row is dropped and onMemberRemoved fires, and no chat message is posted. On
     * failure a network error popup is shown.
     */
    private void unblockMember(final Context context,final WPRFetisher fetisher,final SwipeLayout swipeLayout){
        ArrayList<String>userIdd=new ArrayList<>();
        userIdd.add(fetisher.getUserId());
        // The server call here is unblockGroupMember, given the member's user id.
        ApiClient.buildUserIdentity().unblockGroupMember(context, chatBoard.getChatId(), fetisher.getUserId(), new ApiClient.ChatBoardUpdateListener() {
            @Override
            public void onComplete() {
                allMembers.remove(fetisher);
                markRemovedMembers();
                swipeLayout.close();
                notifyDataSetChanged();
                if(listener!=null){
                    listener.onMemberRemoved();
                }
            }

            @Override
            public void onError(int statusCode) {
                ((MainActivity)context).showNetworkErrorPopup();
            }
        });
    }


    /**
     * Filled anew on every fillValues call and never stored on the row view.
     */
    private class MemberViewHolder{
        private ImageView avatar;
        private  TextView userNameView;
        private  WhiplrProgressBar loadingBar;
        private  TextView distanceView;
        private  ImageView favStarView;
        private  ImageView amigoIconView;
        private TextView removeButton;
        private  TextView blockButton;
        private  TextView viewProfileButton;
        private TextView chatButton;
        private TextView adminLabel;
        private ImageView onlineIcon;
        SwipeLayout swipeLayout;
        RelativeLayout draggableWrapper;
        private TextView statusView;
        private ImageView planeIcon;
    }


    /**
     * Must run after allMembers is filled and again after each removal from it; it rebuilds the
     * indexes in ascending order, which getItem relies on.
     */
    private void markRemovedMembers(){
        removedIndexes.clear();
        for(int i=0; i<allMembers.size(); i++){
            WPRFetisher fetisher=allMembers.get(i);
            if(fetisher.getStatus()== WPRFetisher.ProfileStatus.REMOVED){
                removedIndexes.add(i);
            }
        }
    }

}
