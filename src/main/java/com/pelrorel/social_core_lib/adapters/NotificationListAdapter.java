/*
 * Fills each row of a swipeable notification list. fillValues first resets the shared row layout
 * to a baseline, then passes the row to one binder per notification type. Each binder labels and
 * wires the three swipe buttons (the join, get-ready and delete views) and loads the sender or
 * category image. A tap either calls ApiClient directly and updates GlobalData or the
 * notification's own fields before notifyDataSetChanged re-binds the row, or is handed to the
 * host's NotificationActionListener. loadNotificationImage tags each ImageView with its request
 * key so that late Volley replies for a recycled row are dropped. The profile and chat openers
 * wait for the swipe layout to finish closing before they navigate.
 */
package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.CustomSwipeLayout;
import com.pelrorel.social_core_lib.entities.Event;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.enumerators.Error;
import com.pelrorel.social_core_lib.fragments.ActivityDetailsFragment;
import com.pelrorel.social_core_lib.fragments.ChatFragment;
import com.pelrorel.social_core_lib.notifications.Notification;
import com.pelrorel.social_core_lib.notifications.NotificationManager2;
import com.pelrorel.social_core_lib.useractivities.Activity;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.VolleySingleton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

/**
 * BaseSwipeAdapter drives the row lifecycle: generateView builds a row only when the list has none
 * to reuse, and fillValues runs on every bind, so every view property a binder may change must be
 * reset again in fillValues.
 */
public class NotificationListAdapter extends BaseSwipeAdapter {
    /**
     * Kept by reference, not copied, so getCount and every bind read the caller's live list; a row
     * leaves the display only when the entry is removed from this same list object.
     */
    private ArrayList<Notification> notifications = null;
    /**
     * Besides inflating rows, this is the adapter's only Context source. Error popups and
     * navigation cast its context to MainActivity or BaseActivity, so the inflater must come from
     * such an activity.
     */
    private LayoutInflater inflater;
    /**
     * Static, so it is built once per process by the first bind and then shared by every adapter
     * instance. A configuration change after that first bind is not picked up.
     */
    private static String categoryTagPrefix = null;
    /**
     * Same lifetime as the tag prefix. It differs only in the "/category_pic_" suffix and is used
     * by the reminder rows, which put the category picture in the user-image slot.
     */
    private static String categoryPicPrefix = null;
    int lastPosition = 0;
    /**
     * Receives every action this adapter does not handle itself: details, profile, chat and the
     * secondary button on many row types.
     */
    private NotificationActionListener listener;
    /**
     * Reassigned on every bind, so it holds the wrapper of whichever row was bound last, not of
     * any particular position.
     */
    private RelativeLayout draggableWrapper;


    /**
     * Stores the three collaborators and nothing more. Rows are not built here; BaseSwipeAdapter
     * requests them through generateView and fillValues.
     */
    public NotificationListAdapter(ArrayList<Notification> notifications, LayoutInflater inflater, NotificationActionListener listener) {
        super();

        this.notifications = notifications;
        this.inflater = inflater;
        this.listener = listener;
    }

    /**
     * The same id for every position, because all notification types share one row layout.
     * fillValues and each binder also use this id to find the row's CustomSwipeLayout.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipeLayout;
    }

    /**
     * Counts the live list at call time. If the list shrinks without a notifyDataSetChanged call,
     * the ListView's own count can disagree with the adapter's.
     */
    @Override
    public int getCount() {
        return notifications.size();
    }

    /**
     * Binders read the Notification straight from the list by position, so item lookup through the
     * adapter is never used by the code here.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Passing false for attachToRoot lets the ListView attach the row itself while the parent's
     * layout params still apply to the inflated root.
     */
    @Override
    public View generateView(int position, ViewGroup parent) {
        return inflater.inflate(R.layout.notifications_listview_row, parent, false);
    }

    /**
     * Runs for every bind of a recycled or new row. It resets the layout, dispatches on the
     * notification type, then applies rules that must win over any binder: blocked users lose
     * their action buttons, labels are line-limited, and the title is coloured by read status.
     */
    @Override
    public void fillValues(int position, final View convertView) {
        // The endpoint lookup is deferred to the first bind, so ConfigManager must have a loaded
        // config by then. Example: category id 7 later becomes categoryTagPrefix + "7.png".
        if (categoryTagPrefix == null) {
            categoryTagPrefix =  AppUtils.prefixWithMediaUrl(ConfigManager.getInstance().getConfig().getEndpoint("CATEGORIESICONS")) + "/category_tag_";
        }
        if (categoryPicPrefix == null) {
            categoryPicPrefix = AppUtils.prefixWithMediaUrl(ConfigManager.getInstance().getConfig().getEndpoint("CATEGORIESICONS")) + "/category_pic_";
        }


        // The position comes from the list framework and indexes the live list directly; a list
        // that changed without notifyDataSetChanged can make this lookup throw.
        final Notification notification = notifications.get(position);

        // These three views are reset here because binders change their colours, enabled state,
        // alpha and visibility, and a recycled row would otherwise keep the previous
        // notification's button state.
        final LinearLayout joinButton = (LinearLayout) convertView.findViewById(R.id.joinButton);
        final TextView getReadyButton = (TextView) convertView.findViewById(R.id.getReadyButton);
        final TextView deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);

        ((TextView) convertView.findViewById(R.id.joinText)).setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.white));
        // The favourites binder turns button text black, so both captions are set back to white on
        // every bind.
        getReadyButton.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.white));

        // The default palette is join, more, delete; several binders recolour these, for example
        // the owner reminder swaps join and more.
        joinButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.updates_join));
        getReadyButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.updates_more));
        deleteButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.updates_delete));
        // Binders disable buttons for already-handled actions, such as accepted requests or joined
        // activities. Re-enabling them here stops a recycled row from staying disabled for an
        // unrelated notification.
        joinButton.setEnabled(true);
        getReadyButton.setEnabled(true);
        deleteButton.setEnabled(true);
        // Touch-fade is re-applied each bind because binders change alpha to 0.5 for disabled
        // states, and the fade behaviour has to match the restored full alpha.
        AppUtils.enableTouchFade(joinButton);
        AppUtils.enableTouchFade(getReadyButton);
        AppUtils.enableTouchFade(deleteButton);


        // A disabled state in a previous bind may have left a button at 0.5 alpha; restoring 1
        // keeps new rows fully opaque.
        AppUtils.setAlphaCompat(joinButton, 1f);
        AppUtils.setAlphaCompat(getReadyButton, 1f);
        AppUtils.setAlphaCompat(deleteButton, 1f);

        // Many binders hide one or both action buttons, so all three become visible again before
        // dispatch.
        joinButton.setVisibility(View.VISIBLE);
        getReadyButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        ((TextView) convertView.findViewById(R.id.endTime)).setVisibility(View.GONE);
        // The separator, together with endTime above, is shown only by activity binders when more
        // than one member has been accepted, so both start hidden.
        convertView.findViewById(R.id.separator).setVisibility(View.GONE);
        convertView.findViewById(R.id.isFavorite).setVisibility(View.GONE);
        // Clearing both image tags makes any Volley reply still in flight for the previous
        // notification fail the tag comparison in loadNotificationImage, so a stale picture never
        // lands on this row.
        convertView.findViewById(R.id.userImage).setTag(null);
        convertView.findViewById(R.id.catImage).setTag(null);
        // The wrapper is the row's front surface that gets the tap-to-open handler at the end of
        // fillValues.
        draggableWrapper = (RelativeLayout) convertView.findViewById(R.id.draggableWrapper);
        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        // Group moderation rows shrink this label to 13 for their longer captions; resetting to 15
        // keeps that size from leaking into other row types.
        getReadyButton.setTextSize(15);

        // Each branch compares the type by identity against the enum and calls exactly one binder;
        // the first match wins and the binders do not call each other.
        if (notification.getType() == Notification.NotificationType.ADD_NEW_ACTIVITY) {
            bindNewActivityRow(position, notification, convertView);
        }
        else if (notification.getType() == Notification.NotificationType.JOINED_ACTIVITY) {
            bindJoinedActivityRow(position, notification, convertView);
        }
        else if (notification.getType() == Notification.NotificationType.JOINED_OFFLINE_EVENT) {
            bindOfflineEventRow(position, notification, convertView);
        }
        else if (notification.getType() == Notification.NotificationType.ADD_NEW_IMAGE) {
            bindNewImageRow(position, notification, convertView);
        }
        else if (notification.getType() == Notification.NotificationType.ACCEPT_ACTIVITY) {
            bindAcceptActivityRow(position, notification, convertView);
        }
        else if (notification.getType() == Notification.NotificationType.AMIGO_ADDED) {
            bindAmigoAddedRow(position, notification, convertView);
        }
        else if (notification.getType() == Notification.NotificationType.LIKE) {
            bindLikeRow(position, notification, convertView);
        }
        else if (notification.getType() == Notification.NotificationType.ACTIVITY_REMINDER) {
            bindActivityReminderRow(position, notification, convertView);
        }
        else if (notification.getType() == Notification.NotificationType.ACTIVITY_REMINDER_OWNER) {
            bindActivityReminderOwnerRow(position, notification, convertView);
        }
        else if (notification.getType() == Notification.NotificationType.AMIGO_ACCEPTED) {
            bindAmigoAcceptedRow(position, notification, convertView);
        }
        else if (notification.getType() == Notification.NotificationType.INVITEE_JOINED_2_INV) {
            bindInviteeJoinedRow(position, notification, convertView);
        }
        else if (notification.getType() == Notification.NotificationType.RELATIONSHIP_REQUEST) {
            bindRelationshipRequestRow(position, notification, convertView);
        }
        else if (notification.getType() == Notification.NotificationType.RELATIONSHIP_REQUEST_APPROVE) {
            bindRelationshipApproveRow(position, notification, convertView);
        }
        else if (notification.getType() == Notification.NotificationType.USER_COMMENTED_MY_POST ||
                 notification.getType() == Notification.NotificationType.USER_REPLIED_TO_MY_COMMENT ||
                 notification.getType() == Notification.NotificationType.USER_LIKED_MY_COMMENT ||
                 notification.getType() == Notification.NotificationType.USER_LIKED_MY_REPLY) {
            // Comments, replies and both kinds of like on a comment or reply share one layout:
            // delete plus a comment button that goes to onSecondaryAction.
            bindCommentRow(position, notification, convertView);
        }
        else if (notification.getType() == Notification.NotificationType.GROUP_CLOSED) {
            bindGroupClosedRow(position, notification, convertView);
        }
        else if (notification.getType() == Notification.NotificationType.REQUEST_TO_JOIN_PUBLIC_GROUP) {
            bindJoinGroupRequestRow(position, notification, convertView);
        }
        else if (notification.getType() == Notification.NotificationType.REQUEST_TO_JOIN_PUBLIC_GROUP_ACCEPTED) {
            bindJoinGroupAcceptedRow(position, notification, convertView);
        }
        else if (notification.getType() == Notification.NotificationType.USER_BLOCKED_IN_GROUP) {
            bindUserBlockedRow(position, notification, convertView);
        }
        else if (notification.getType() == Notification.NotificationType.USER_UNBLOCKED_IN_GROUP) {
            bindUserUnblockedRow(position, notification, convertView);
        }
        else if (notification.getType() == Notification.NotificationType.GROUP_MESSAGE_REMOVED) {
            bindMessageRemovedRow(position, notification, convertView);
        }
        else if (notification.getType() == Notification.NotificationType.USER_REMOVED_FROM_GROUP) {
            bindUserRemovedRow(position, notification, convertView);
        }
        else if (notification.getType() == Notification.NotificationType.PUBLIC_GROUP_APPROVED) {
            bindGroupApprovedRow(position, notification, convertView);
        }
        else if (notification.getType() == Notification.NotificationType.PUBLIC_GROUP_DECLINED) {
            bindGroupDeclinedRow(position, notification, convertView);
        }
        else if (notification.getType() == Notification.NotificationType.PRIVATE_PICTURE_REQUEST_PERMISSION) {
            bindPictureRequestRow(position, notification, convertView);
        }
        else if (notification.getType() == Notification.NotificationType.PRIVATE_PICTURE_GRANT_PERMISSION) {
            bindPictureGrantRow(position, notification, convertView);
        }
        else if (notification.getType() == Notification.NotificationType.PRIVATE_PICTURE_REVOKE_PERMISSION) {
            bindPictureRevokeRow(position, notification, convertView);
        }
        else if (notification.getType() == Notification.NotificationType.FAVORITES_BOTH_SIDE) {
            bindFavoritesRow(position, notification, convertView);
        }
        else {
            // Any type not listed above, for example a type added to the enum later, is shown as a
            // new-activity row. That binder handles a null activity by disabling the join button.
            bindNewActivityRow(position, notification, convertView);
        }



        // Runs after the binder so it overrides whatever visibility the binder chose. If the
        // sender has blocked the user or the user has blocked the sender, only the delete button
        // remains.
        if (GlobalData.getGlobal().getMySelf().getBlockedBy().contains(notification.getUserGeneratorId()) ||
            GlobalData.getGlobal().getMySelf().getMyBlocks().contains(notification.getUserGeneratorId())) {
            joinButton.setVisibility(View.GONE);
            getReadyButton.setVisibility(View.GONE);
        }

        // Must come after the binder because the binders set the button labels; the line limit
        // depends on the final text.
        limitActionTextLines(convertView);

        TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        // Unread (NEW) notifications get a red title; every other status, including APPROVED and
        // DECLINED, uses the default text colour.
        if (notification.getStatus() == Notification.NotificationStatus.NEW) {
            activityName.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.red));
        }
        else {
            activityName.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.text_default_color));
        }

        // Set on every bind, after the binder, so each row's swipe layout carries this tag
        // whatever its type.
        convertView.findViewById(getSwipeLayoutResourceId(position)).setTag("NotificationPending");

        // A tap on the row body opens the swipe menu to show the action buttons; no binder sets a
        // click handler on the wrapper itself.
        draggableWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipeLayout.open();
            }
        });
    }

    /**
     * Also the fallback for unknown types. It shows the sender's masked avatar and the activity's
     * category tag, and offers join, details and delete; with no activity attached, join is
     * disabled.
     */
    private void bindNewActivityRow(final int position, final Notification notification, View convertView) {
        final Activity activity = notification.getActivity();
        final TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        final ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
        final ImageView catImage = (ImageView) convertView.findViewById(R.id.catImage);
        final ImageView isFavorite = (ImageView) convertView.findViewById(R.id.isFavorite);
        final LinearLayout userImageWrapper = (LinearLayout) convertView.findViewById(R.id.userImageProgressBarWrapper);
        final LinearLayout catImageWrapper = (LinearLayout) convertView.findViewById(R.id.catImageProgressBarWrapper);
        final TextView dist = (TextView) convertView.findViewById(R.id.dist);
        final TextView date = (TextView) convertView.findViewById(R.id.date);
        final TextView endTime = (TextView) convertView.findViewById(R.id.endTime);
        final View separator = convertView.findViewById(R.id.separator);
        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final LinearLayout joinButton = (LinearLayout) convertView.findViewById(R.id.joinButton);
        final TextView getReadyButton = (TextView) convertView.findViewById(R.id.getReadyButton);
        final TextView deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);
        final TextView joinText = (TextView) convertView.findViewById(R.id.joinText);
        final ImageView joinedBg = (ImageView) convertView.findViewById(R.id.joinedBg);

        // The avatar is masked and gets a star badge: two stars for an amigo, else one for a
        // favourite. The badge is decided inside the image callback once the bitmap arrives.
        if (notification.getProfilePicture() != null) {
            loadNotificationImage(inflater.getContext(), notification.getProfilePicture(), userImage, userImageWrapper, true,
                    GlobalData.getInstance().getMySelf().hasMyFavorite(notification.getUserGeneratorId()),
                    GlobalData.getInstance().getMySelf().hasMyAmigo(notification.getUserGeneratorId()),
                    isFavorite);
        }

        // Label keys are passed through AppUtils.translate and upper-cased; the button captions
        // seen by the user come only from these translations.
        getReadyButton.setText(AppUtils.translate(inflater.getContext(),"details").toUpperCase());
        deleteButton.setText(AppUtils.translate(inflater.getContext(),"delete9").toUpperCase());
        activityName.setText(notification.getText());

        if (activity != null) {
            // Category images are loaded unmasked with no star view, which is why null is passed
            // for the badge; loadNotificationImage touches the badge only in the masked path.
            loadNotificationImage(inflater.getContext(), categoryTagPrefix + activity.getCatId() + ".png", catImage, catImageWrapper, false, false, false, null);

            // An ended activity cannot be joined, so the join button is hidden even though the
            // membership logic below still configures it.
            if (activity.hasEnded()) {
                joinButton.setVisibility(View.GONE);
            }
            else {
                joinButton.setVisibility(View.VISIBLE);
            }

            // Membership is checked against the activity's member list, not its accepted list. A
            // user who asked to join but is not yet accepted still sees the joined state.
            if (activity.getMembers().contains(GlobalData.getGlobal().getMySelf().getUserId())) {
                joinButton.setOnClickListener(null);
                AppUtils.setAlphaCompat(joinText, 0.5f);
                joinButton.setEnabled(false);
                joinText.setText(AppUtils.translate(inflater.getContext(), "activity_joined").toUpperCase());
                joinButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.attending_event));
            }
            else {
                joinedBg.setVisibility(View.GONE);
                AppUtils.enableTouchFade(joinButton);
                AppUtils.setAlphaCompat(joinText, 1f);
                joinButton.setEnabled(true);
                joinText.setText(AppUtils.translate(inflater.getContext(), "join_activity").toUpperCase());

                // Joining calls joinActivity with the sender's id and the activity id; there is no
                // local change until the server confirms.
                joinButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ApiClient.buildUserIdentity().joinActivity(inflater.getContext(), notification.getUserGeneratorId(), notification.getActivityId(), new ApiClient.JoinActivityListener() {
                            @Override
                            public void onComplete() {
                                // On success the user is added to the members list so the next
                                // bind takes the joined branch. The activity is re-read from the
                                // notification here because the callback may run after the row was
                                // re-bound.
                                if (notification.getActivity() != null) {
                                    notification.getActivity().getMembers().add(GlobalData.getInstance().getMySelf().getUserId());
                                }
                                swipeLayout.close(true);
                                // Closing the swipe layout and then refreshing re-binds every
                                // visible row, which shows the joined label and disabled button
                                // for this notification.
                                notifyDataSetChanged();
                            }

                            @Override
                            public void onError(int errorCode) {
                                ((MainActivity) inflater.getContext()).showNetworkErrorPopup();
                            }
                        });

                    }
                });
            }

            // The count line appears only for two or more accepted members. Example: 3 accepted
            // members give "3 " followed by the translated "guyz_joined" text.
            if (activity.getAcceptedMembers().size() > 1) {
                separator.setVisibility(View.VISIBLE);
                endTime.setVisibility(View.VISIBLE);
                endTime.setText(activity.getAcceptedMembers().size() + " " + AppUtils.translate(inflater.getContext(),"guyz_joined"));
            }
        } else {
            // Without an activity the join button stays visible from the reset but cannot be
            // pressed and is drawn at half alpha.
            joinButton.setOnClickListener(null);
            AppUtils.setAlphaCompat(joinText, 0.5f);
            joinButton.setEnabled(false);
        }

        // SimpleDateFormat without a locale uses the device's default locale, so month and weekday
        // names follow it. The pattern gives month abbreviation, two-digit day, weekday
        // abbreviation and 24-hour time.
        date.setText(new SimpleDateFormat("MMM dd, EEE HH:mm").format(notification.getDateCreated().getTime()));
        // The delete button gets its server-delete handler through the shared helper, which also
        // handles the unread counter and list removal.
        removeNotification(inflater.getContext(), notification, deleteButton, swipeLayout);

        AppUtils.enableTouchFade(getReadyButton);
        // Details is handed to the host together with the swipe layout, so the host can close the
        // row itself.
        getReadyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNotificationAction(notification, swipeLayout);
            }
        });

    }

    /**
     * Shown to the owner when someone asks to join. The join button becomes an accept action
     * guarded by the notification's "was_accepted" flag, and get-ready is handed to the host.
     */
    private void bindJoinedActivityRow(final int position, final Notification notification, View convertView) {
        final Activity activity = notification.getActivity();
        final TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        final ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
        final ImageView catImage = (ImageView) convertView.findViewById(R.id.catImage);
        final ImageView isFavorite = (ImageView) convertView.findViewById(R.id.isFavorite);
        final LinearLayout userImageWrapper = (LinearLayout) convertView.findViewById(R.id.userImageProgressBarWrapper);
        final LinearLayout catImageWrapper = (LinearLayout) convertView.findViewById(R.id.catImageProgressBarWrapper);
        final TextView endTime = (TextView) convertView.findViewById(R.id.endTime);
        final TextView date = (TextView) convertView.findViewById(R.id.date);
        final View separator = convertView.findViewById(R.id.separator);
        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final LinearLayout joinButton = (LinearLayout) convertView.findViewById(R.id.joinButton);
        final TextView getReadyButton = (TextView) convertView.findViewById(R.id.getReadyButton);
        final TextView deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);
        final TextView joinText = (TextView) convertView.findViewById(R.id.joinText);
        final ImageView joinedBg = (ImageView) convertView.findViewById(R.id.joinedBg);

        if (notification.getProfilePicture() != null) {
            loadNotificationImage(inflater.getContext(), notification.getProfilePicture(), userImage, userImageWrapper, true,
                    GlobalData.getInstance().getMySelf().hasMyFavorite(notification.getUserGeneratorId()),
                    GlobalData.getInstance().getMySelf().hasMyAmigo(notification.getUserGeneratorId()),
                    isFavorite);
        }

        getReadyButton.setText(AppUtils.translate(inflater.getContext(),"get_ready2").toUpperCase());
        deleteButton.setText(AppUtils.translate(inflater.getContext(),"delete12").toUpperCase());
        activityName.setText(notification.getText());

        // The category image is loaded only when the activity is known; the accepted-member count
        // follows the same rule as the new-activity row.
        if (activity != null) {
            AppUtils.enableTouchFade(joinButton);
            AppUtils.setAlphaCompat(joinText, 1f);
            joinButton.setEnabled(true);
            loadNotificationImage(inflater.getContext(), categoryTagPrefix + activity.getCatId() + ".png", catImage, catImageWrapper, false, false, false, null);
            joinButton.setVisibility(View.VISIBLE);

            if (activity.getAcceptedMembers().size() > 1) {
                separator.setVisibility(View.VISIBLE);
                endTime.setVisibility(View.VISIBLE);
                endTime.setText(activity.getAcceptedMembers().size() + " " + AppUtils.translate(inflater.getContext(),"guyz_joined"));
            }
        } else {
            // Only alpha and enabled state change here; the visibility and label set after this
            // block apply whether or not an activity is attached.
            AppUtils.setAlphaCompat(joinText, 0.5f);
            joinButton.setEnabled(false);
        }

        date.setText(new SimpleDateFormat("MMM dd, EEE HH:mm").format(notification.getDateCreated().getTime()));
        // These lines run for every joined-activity row and override the activity-dependent
        // visibility above: the category image and the join button are always shown.
        catImage.setVisibility(View.VISIBLE);
        joinedBg.setVisibility(View.GONE);
        joinButton.setVisibility(View.VISIBLE);
        AppUtils.enableTouchFade(joinButton);
        joinText.setText(AppUtils.translate(inflater.getContext(),"accept1").toUpperCase());
        // Only the exact string "1" counts as accepted. A missing key, "0" or any other value
        // leaves the accept button live.
        if (notification.getAdditional().containsKey("was_accepted") && notification.getAdditional().get("was_accepted").equals("1")) {
            joinText.setText(AppUtils.translate(inflater.getContext(),"accepted").toUpperCase());
            joinButton.setOnClickListener(null);
            AppUtils.setAlphaCompat(joinText, 0.5f);
            joinButton.setEnabled(false);
            joinButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.attending_event));
        } else {
            joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The accept action calls acceptJoinRequest with the sender's id and then records
                    // the sender as an accepted member locally.
                    ApiClient.buildUserIdentity().acceptJoinRequest(inflater.getContext(), notification.getUserGeneratorId(), notification.getActivityId(), new ApiClient.LeaveActivityListener() {
                        @Override
                        public void onComplete() {
                            // The flag is written into the notification's additional map so it
                            // survives re-binds of this row; the accepted colour is applied at
                            // once for immediate feedback.
                            notification.getAdditional().put("was_accepted", "1" );
                            joinButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.attending_event));
                            // Mirrors the server change in the user's own activity so the
                            // accepted-member count and the other views that read GlobalData agree
                            // without a refetch.
                            GlobalData.getInstance().getMySelf().findActivityById(notification.getActivityId()).getAcceptedMembers().add(notification.getUserGeneratorId());
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onError(int errorCode) {
                            ((BaseActivity)inflater.getContext()).showNetworkErrorPopup();
                        }
                    });
                }
            });
        }

        // Delete uses the shared helper. For this type it also removes the sender from the
        // matching activity's member lists after the server delete succeeds.
        removeNotification(inflater.getContext(), notification, deleteButton, swipeLayout);
        AppUtils.enableTouchFade(getReadyButton);
        getReadyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNotificationAction(notification, swipeLayout);
            }
        });
    }

    /**
     * Row for an offline event. The event must be attached to the notification, because isFinished
     * is called on it unchecked; the category image slot is hidden.
     */
    private void bindOfflineEventRow(final int position, final Notification notification, View convertView) {
        final Event event = notification.getOfflineEvent();
        final TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        final ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
        final ImageView catImage = (ImageView) convertView.findViewById(R.id.catImage);
        final ImageView isFavorite = (ImageView) convertView.findViewById(R.id.isFavorite);
        final LinearLayout userImageWrapper = (LinearLayout) convertView.findViewById(R.id.userImageProgressBarWrapper);
        final LinearLayout catImageWrapper = (LinearLayout) convertView.findViewById(R.id.catImageProgressBarWrapper);
        final TextView date = (TextView) convertView.findViewById(R.id.date);
        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final LinearLayout joinButton = (LinearLayout) convertView.findViewById(R.id.joinButton);
        final TextView getReadyButton = (TextView) convertView.findViewById(R.id.getReadyButton);
        final TextView deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);
        final TextView joinText = (TextView) convertView.findViewById(R.id.joinText);
        final ImageView joinedBg = (ImageView) convertView.findViewById(R.id.joinedBg);


        if (notification.getProfilePicture() != null) {
            loadNotificationImage(inflater.getContext(), notification.getProfilePicture(), userImage, userImageWrapper, true,
                    GlobalData.getInstance().getMySelf().hasMyFavorite(notification.getUserGeneratorId()),
                    GlobalData.getInstance().getMySelf().hasMyAmigo(notification.getUserGeneratorId()),
                    isFavorite);
        }

        activityName.setText(notification.getText());
        getReadyButton.setText(AppUtils.translate(inflater.getContext(),"get_ready1").toUpperCase());
        deleteButton.setText(AppUtils.translate(inflater.getContext(),"delete12").toUpperCase());

        // Both the image and its progress wrapper are hidden; hiding only the image would leave
        // the progress indicator showing.
        catImage.setVisibility(View.GONE);
        catImageWrapper.setVisibility(View.GONE);
        date.setText(new SimpleDateFormat("MMM dd, EEE HH:mm").format(notification.getDateCreated().getTime()));

        // A finished event hides join; attendance state is still computed below and affects only
        // the label, colour and enabled state.
        if (event.isFinished()) {
            joinButton.setVisibility(View.GONE);
        }
        else {
            joinButton.setVisibility(View.VISIBLE);
        }

        joinedBg.setVisibility(View.GONE);
        // Attendance is decided by the user's own offline-event list in GlobalData, keyed by the
        // notification's offline event id.
        if ( GlobalData.getGlobal().getMySelf().hasOfflineEvent(notification.getOfflineEventId()) == true) {
            joinButton.setOnClickListener(null);
            AppUtils.setAlphaCompat(joinButton, 0.5f);
            joinButton.setEnabled(false);
            joinText.setText(AppUtils.translate(inflater.getContext(), "attending_event").toUpperCase());
            joinButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.attending_event));
        }
        else {
            AppUtils.enableTouchFade(joinButton);
            AppUtils.setAlphaCompat(joinText, 1f);
            joinButton.setEnabled(true);
            AppUtils.enableTouchFade(joinButton);
            joinText.setText(AppUtils.translate(inflater.getContext(), "join_the_event").toUpperCase());
            joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // confirmEvent takes two error callbacks, one on its main listener and one
                    // separate; both lead to the same network popup.
                    ApiClient.buildUserIdentity().confirmEvent(inflater.getContext(), event.getEventId(), new ApiClient.JoinEventListener() {
                        @Override
                        public void onComplete() {
                            // The views are updated directly for instant feedback. The rebind from
                            // notifyDataSetChanged runs on a later layout pass, so adding the
                            // event id right after still lets that rebind take the attending
                            // branch.
                            joinButton.setOnClickListener(null);
                            AppUtils.setAlphaCompat(joinText, 0.5f);
                            joinButton.setEnabled(false);
                            joinText.setText(AppUtils.translate(inflater.getContext(), "attending_event").toUpperCase());
                            joinButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.attending_event));
                            notifyDataSetChanged();
                            // Recording the event id locally is what keeps the row in the
                            // attending state on later binds and for any other code reading
                            // GlobalData.
                            GlobalData.getGlobal().getMySelf().addOfflineEvent(event.getEventId());
                        }

                        @Override
                        public void onError(int errorCode) {
                            ((BaseActivity) inflater.getContext()).showNetworkErrorPopup();
                        }
                    }, new ApiClient.JoinEventErrorListener() {
                        @Override
                        public void onError(int errorCode) {
                            ((BaseActivity) inflater.getContext()).showNetworkErrorPopup();
                        }
                    });
                }
            });
        }

        AppUtils.enableTouchFade(getReadyButton);
        getReadyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNotificationAction(notification, swipeLayout);
            }
        });
        removeNotification(inflater.getContext(), notification, deleteButton, swipeLayout);
        
        // Registers a CustomSwipeLayout item-click handler that simply closes the row.
        swipeLayout.setOnClickItemListener(new CustomSwipeLayout.OnClickItemListener() {
            @Override
            public void onClickItem(View targetView) {
                swipeLayout.close();
            }
        });

    }

    /**
     * Row for a newly added image by another user. Only get-ready (handed to the host) and delete
     * are visible.
     */
    private void bindNewImageRow(final int position, final Notification notification, View convertView) {
        final TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        final ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
        final ImageView catImage = (ImageView) convertView.findViewById(R.id.catImage);
        final ImageView isFavorite = (ImageView) convertView.findViewById(R.id.isFavorite);
        final LinearLayout userImageWrapper = (LinearLayout) convertView.findViewById(R.id.userImageProgressBarWrapper);
        final LinearLayout catImageWrapper = (LinearLayout) convertView.findViewById(R.id.catImageProgressBarWrapper);
        final TextView date = (TextView) convertView.findViewById(R.id.date);
        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final LinearLayout joinButton = (LinearLayout) convertView.findViewById(R.id.joinButton);
        final TextView getReadyButton = (TextView) convertView.findViewById(R.id.getReadyButton);
        final TextView deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);
        final TextView joinText = (TextView) convertView.findViewById(R.id.joinText);
        final ImageView joinedBg = (ImageView) convertView.findViewById(R.id.joinedBg);

        if (notification.getProfilePicture() != null) {
            loadNotificationImage(inflater.getContext(), notification.getProfilePicture(), userImage, userImageWrapper, true,
                    GlobalData.getInstance().getMySelf().hasMyFavorite(notification.getUserGeneratorId()),
                    GlobalData.getInstance().getMySelf().hasMyAmigo(notification.getUserGeneratorId()),
                    isFavorite);
        }

        // String.replace swaps every "{sender_name}" for the username. Example: "A {sender_name}
        // B" with username "u1" becomes "A u1 B"; text without the placeholder is shown unchanged.
        activityName.setText(notification.getText().replace("{sender_name}", notification.getUsername()));
        getReadyButton.setText(AppUtils.translate(inflater.getContext(),"get_ready2").toUpperCase());
        deleteButton.setText(AppUtils.translate(inflater.getContext(),"delete12").toUpperCase());

        catImage.setVisibility(View.GONE);
        catImageWrapper.setVisibility(View.GONE);

        joinedBg.setVisibility(View.GONE);
        // Join is hidden for this type, so its label and handler set below never reach the user.
        joinButton.setVisibility(View.GONE);
        date.setText(new SimpleDateFormat("MMM dd, EEE HH:mm").format(notification.getDateCreated().getTime()));
        AppUtils.enableTouchFade(joinButton);
        joinText.setText(AppUtils.translate(inflater.getContext(), "join_the_event").toUpperCase());
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        AppUtils.enableTouchFade(getReadyButton);
        getReadyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNotificationAction(notification, swipeLayout);
            }
        });
        removeNotification(inflater.getContext(), notification, deleteButton, swipeLayout);
        
        swipeLayout.setOnClickItemListener(new CustomSwipeLayout.OnClickItemListener() {
            @Override
            public void onClickItem(View targetView) {
                swipeLayout.close();
            }
        });

    }

    /**
     * Shown after the user's join request is accepted. Join becomes "view profile" and get-ready
     * becomes a chat opener, with the activity's category image and member count when available.
     */
    private void bindAcceptActivityRow(final int position, final Notification notification, View convertView) {
        final Activity activity = notification.getActivity();
        final TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        final ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
        final ImageView catImage = (ImageView) convertView.findViewById(R.id.catImage);
        final ImageView isFavorite = (ImageView) convertView.findViewById(R.id.isFavorite);
        final LinearLayout userImageWrapper = (LinearLayout) convertView.findViewById(R.id.userImageProgressBarWrapper);
        final LinearLayout catImageWrapper = (LinearLayout) convertView.findViewById(R.id.catImageProgressBarWrapper);
        final TextView endTime = (TextView) convertView.findViewById(R.id.endTime);
        final View separator = convertView.findViewById(R.id.separator);
        final TextView date = (TextView) convertView.findViewById(R.id.date);
        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final LinearLayout joinButton = (LinearLayout) convertView.findViewById(R.id.joinButton);
        final TextView getReadyButton = (TextView) convertView.findViewById(R.id.getReadyButton);
        final TextView deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);
        final TextView joinText = (TextView) convertView.findViewById(R.id.joinText);
        final ImageView joinedBg = (ImageView) convertView.findViewById(R.id.joinedBg);

        date.setText(new SimpleDateFormat("MMM dd, EEE HH:mm").format(notification.getDateCreated().getTime()));

        if (notification.getProfilePicture() != null) {
            loadNotificationImage(inflater.getContext(), notification.getProfilePicture(), userImage, userImageWrapper, true,
                    GlobalData.getInstance().getMySelf().hasMyFavorite(notification.getUserGeneratorId()),
                    GlobalData.getInstance().getMySelf().hasMyAmigo(notification.getUserGeneratorId()),
                    isFavorite);
        }

        getReadyButton.setText(AppUtils.translate(inflater.getContext(),"chat3").toUpperCase());
        deleteButton.setText(AppUtils.translate(inflater.getContext(),"delete12").toUpperCase());
        activityName.setText(notification.getText());

        // Only the category image and count depend on the activity; the button wiring below is the
        // same with or without one.
        if (activity != null) {
            loadNotificationImage(inflater.getContext(), categoryTagPrefix + activity.getCatId() + ".png", catImage, catImageWrapper, false, false, false, null);
            joinButton.setVisibility(View.VISIBLE);
            if (activity.getAcceptedMembers().size() > 1) {
                separator.setVisibility(View.VISIBLE);
                endTime.setVisibility(View.VISIBLE);
                endTime.setText(activity.getAcceptedMembers().size() + " " + AppUtils.translate(inflater.getContext(),"guyz_joined"));
            }
        }

        catImage.setVisibility(View.VISIBLE);
        joinedBg.setVisibility(View.GONE);
        joinButton.setVisibility(View.VISIBLE);
        AppUtils.enableTouchFade(joinButton);
        joinText.setText(AppUtils.translate(inflater.getContext(), "view_profile").toUpperCase());
        // Opens the sender's profile only after fetching the user and once the swipe layout has
        // finished closing.
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfileAfterClose(swipeLayout, notification);
            }
        });
        removeNotification(inflater.getContext(), notification, deleteButton, swipeLayout);
        AppUtils.enableTouchFade(getReadyButton);
        // Opens the chat with the fetched sender once the row has closed; the fetch result becomes
        // the global current user before the chat fragment is created.
        getReadyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openFragmentAfterClose(swipeLayout, notification);

            }
        });

    }

    /**
     * Row for someone who added the user as an amigo. Join offers to add them back; it shows
     * "accepted" and is disabled once the sender is already in the user's amigo list.
     */
    private void bindAmigoAddedRow(final int position, final Notification notification, View convertView) {

        final ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
        final LinearLayout userImageWrapper = (LinearLayout) convertView.findViewById(R.id.userImageProgressBarWrapper);
        final TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final ImageView isFavorite = (ImageView) convertView.findViewById(R.id.isFavorite);
        final TextView date = (TextView) convertView.findViewById(R.id.date);
        final LinearLayout joinButton = (LinearLayout) convertView.findViewById(R.id.joinButton);
        final TextView joinText = (TextView) convertView.findViewById(R.id.joinText);
        final TextView getReadyButton = (TextView) convertView.findViewById(R.id.getReadyButton);
        final TextView deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);
        activityName.setText(notification.getText());

        // The state comes from GlobalData's amigo list, not from the notification, so an amigo
        // added elsewhere also shows here as accepted.
        if (GlobalData.getInstance().getMySelf().getMyAmigos().contains(notification.getUserGeneratorId())) {
            joinText.setText(AppUtils.translate(inflater.getContext(),"accepted").toUpperCase());
            joinButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.attending_event));
            joinButton.setOnClickListener(null);
            AppUtils.setAlphaCompat(joinText, 0.5f);
            joinButton.setEnabled(false);
        } else {
            joinText.setText(AppUtils.translate(inflater.getContext(), "accept").toUpperCase());
        }

        deleteButton.setText(AppUtils.translate(inflater.getContext(),"delete9").toUpperCase());
        getReadyButton.setText(AppUtils.translate(inflater.getContext(), "view_profile").toUpperCase());

        date.setText(new SimpleDateFormat("MMM dd, EEE HH:mm").format(notification.getDateCreated().getTime()));
        if (notification.getProfilePicture() != null) {
            loadNotificationImage(inflater.getContext(), notification.getProfilePicture(), userImage, userImageWrapper, true,
                    GlobalData.getInstance().getMySelf().hasMyFavorite(notification.getUserGeneratorId()),
                    GlobalData.getInstance().getMySelf().hasMyAmigo(notification.getUserGeneratorId()),
                    isFavorite);

        }

        // Set in both states. When already accepted the button is disabled, and a disabled Android
        // view does not deliver clicks, so this handler only fires in the offer state.
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiClient.buildUserIdentity().addToAmigos(inflater.getContext(), notification.getUserGeneratorId(), new ApiClient.AddAmigoListener() {
                    @Override
                    public void onComplete() {
                        // The local amigo list is updated first so the rebind triggered below
                        // takes the accepted branch.
                        GlobalData.getInstance().getMySelf().getMyAmigos().add(notification.getUserGeneratorId());
                        swipeLayout.close();
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onError(int errorCode) {
                        // Unlike most rows, a failure here shows the localized text of the
                        // specific error code instead of the generic network popup.
                        AppUtils.showAlert(inflater.getContext(), "Error", new Error(errorCode).getLocalizedName(inflater.getContext()));
                    }
                });
            }
        });

        removeNotification(inflater.getContext(), notification, deleteButton, swipeLayout);
        getReadyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfileAfterClose(swipeLayout, notification);
            }
        });

    }

    /**
     * Row for an accepted amigo request: join opens a chat with the sender and get-ready opens
     * their profile.
     */
    private void bindAmigoAcceptedRow(final int position, final Notification notification, View convertView) {
        final TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        final ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
        final ImageView isFavorite = (ImageView) convertView.findViewById(R.id.isFavorite);
        final LinearLayout userImageWrapper = (LinearLayout) convertView.findViewById(R.id.userImageProgressBarWrapper);
        final TextView date = (TextView) convertView.findViewById(R.id.date);
        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final LinearLayout joinButton = (LinearLayout) convertView.findViewById(R.id.joinButton);
        final TextView getReadyButton = (TextView) convertView.findViewById(R.id.getReadyButton);
        final TextView deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);
        final TextView joinText = (TextView) convertView.findViewById(R.id.joinText);
        final ImageView joinedBg = (ImageView) convertView.findViewById(R.id.joinedBg);

        // The join colour differs from the default set in fillValues, so it is set on every bind
        // of this type.
        joinButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.listview_selected_value));
        getReadyButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.updates_more));
        deleteButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.updates_delete));
        date.setText(new SimpleDateFormat("MMM dd, EEE HH:mm").format(notification.getDateCreated().getTime()));
        if (notification.getProfilePicture() != null) {
            loadNotificationImage(inflater.getContext(), notification.getProfilePicture(), userImage, userImageWrapper, true,
                    GlobalData.getInstance().getMySelf().hasMyFavorite(notification.getUserGeneratorId()),
                    GlobalData.getInstance().getMySelf().hasMyAmigo(notification.getUserGeneratorId()),
                    isFavorite);
        }

        getReadyButton.setText(AppUtils.translate(inflater.getContext(), "view_profile").toUpperCase());
        deleteButton.setText(AppUtils.translate(inflater.getContext(),"delete9").toUpperCase());
        activityName.setText(notification.getText());
        joinedBg.setVisibility(View.GONE);

        joinButton.setVisibility(View.VISIBLE);
        AppUtils.enableTouchFade(joinButton);
        joinText.setText(AppUtils.translate(inflater.getContext(), "chat1").toUpperCase());

        // Same chat path as the accepted-activity row: fetch the sender, store them as current
        // user, and open ChatFragment after the row closes.
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openFragmentAfterClose(swipeLayout, notification);

            }
        });
        removeNotification(inflater.getContext(), notification, deleteButton, swipeLayout);

        AppUtils.enableTouchFade(getReadyButton);
        getReadyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfileAfterClose(swipeLayout, notification);
            }
        });
    }

    /**
     * Row for a like on a moment: join opens the moment through onUserSelected, get-ready opens
     * the liker's profile.
     */
    private void bindLikeRow(final int position, final Notification notification, View convertView) {
        final ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
        final LinearLayout userImageWrapper = (LinearLayout) convertView.findViewById(R.id.userImageProgressBarWrapper);
        final TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final TextView date = (TextView) convertView.findViewById(R.id.date);
        final LinearLayout joinButton = (LinearLayout) convertView.findViewById(R.id.joinButton);
        final TextView joinText = (TextView) convertView.findViewById(R.id.joinText);
        final TextView getReadyButton = (TextView) convertView.findViewById(R.id.getReadyButton);
        final TextView deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);
        final ImageView isFavorite = (ImageView) convertView.findViewById(R.id.isFavorite);

        date.setText(new SimpleDateFormat("MMM dd, EEE HH:mm").format(notification.getDateCreated().getTime()));
        activityName.setText(notification.getText());
        final View separator = convertView.findViewById(R.id.separator);
        // Hidden again here, although fillValues already hid it, because a like never shows a
        // member count.
        separator.setVisibility(View.GONE);

        if (notification.getProfilePicture() != null) {
            loadNotificationImage(inflater.getContext(), notification.getProfilePicture(), userImage, userImageWrapper, true,
                    GlobalData.getInstance().getMySelf().hasMyFavorite(notification.getUserGeneratorId()),
                    GlobalData.getInstance().getMySelf().hasMyAmigo(notification.getUserGeneratorId()),
                    isFavorite);
        }
        // These three colours replace the defaults from fillValues for this type only; fillValues
        // restores the defaults on the next bind.
        getReadyButton.setText(AppUtils.translate(inflater.getContext(), "view_profile3").toUpperCase());
        joinText.setText(AppUtils.translate(inflater.getContext(), "see_moment").toUpperCase());
        joinButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.updates_see_moment));
        getReadyButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.updates_profile));
        deleteButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.updates_delete));

        deleteButton.setVisibility(View.VISIBLE);
        getReadyButton.setVisibility(View.VISIBLE);
        joinButton.setVisibility(View.VISIBLE);
        deleteButton.setText(AppUtils.translate(inflater.getContext(),"delete9").toUpperCase());
        removeNotification(inflater.getContext(), notification, deleteButton, swipeLayout);
        getReadyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfileAfterClose(swipeLayout, notification);
            }
        });

        AppUtils.enableTouchFade(joinButton);
        // The moment is identified by the notification's reference id, which is passed to the
        // host's onUserSelected.
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener or no reference id the tap does nothing, so the button stays
                // visible with no effect.
                if (listener != null && notification.getReferenceId() != null) {
                    listener.onUserSelected(notification.getReferenceId());
                }
            }
        });
    }

    /**
     * Reminder for an activity the user joined. The category picture is shown unmasked in the
     * avatar slot, get-ready opens activity details after fetching the sender, and join is handed
     * to the host.
     */
    private void bindActivityReminderRow(final int position, final Notification notification, View convertView) {
        final Activity activity = notification.getActivity();
        final TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        final ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
        final LinearLayout userImageWrapper = (LinearLayout) convertView.findViewById(R.id.userImageProgressBarWrapper);
        final TextView date = (TextView) convertView.findViewById(R.id.date);
        final TextView endTime = (TextView) convertView.findViewById(R.id.endTime);
        final View separator = convertView.findViewById(R.id.separator);
        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final LinearLayout joinButton = (LinearLayout) convertView.findViewById(R.id.joinButton);
        final TextView getReadyButton = (TextView) convertView.findViewById(R.id.getReadyButton);
        final TextView deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);
        final TextView joinText = (TextView) convertView.findViewById(R.id.joinText);
        final ImageView joinedBg = (ImageView) convertView.findViewById(R.id.joinedBg);

        getReadyButton.setText(AppUtils.translate(inflater.getContext(),"details").toUpperCase());
        deleteButton.setText(AppUtils.translate(inflater.getContext(),"delete9").toUpperCase());
        joinButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.updates_join));
        getReadyButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.updates_more));
        deleteButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.updates_delete));
        activityName.setText(notification.getText());

        if (activity != null) {
            // Uses the category_pic prefix, not category_tag, and the user-image views; with no
            // badge, null is passed for the star view.
            loadNotificationImage(inflater.getContext(), categoryPicPrefix + activity.getCatId() + ".png", userImage, userImageWrapper, false, false, false, null);

            if (activity.getAcceptedMembers().size() > 1) {
                separator.setVisibility(View.VISIBLE);
                endTime.setVisibility(View.VISIBLE);
                endTime.setText(activity.getAcceptedMembers().size() + " " + AppUtils.translate(inflater.getContext(),"guyz_joined"));
            }
        } else {
            // Disables join for a missing activity. The visibility and handler set further down
            // still apply, so the button shows but stays disabled.
            joinButton.setOnClickListener(null);
            AppUtils.setAlphaCompat(joinText, 0.5f);
            joinButton.setEnabled(false);
        }

        date.setText(new SimpleDateFormat("MMM dd, EEE HH:mm").format(notification.getDateCreated().getTime()));
        removeNotification(inflater.getContext(), notification, deleteButton, swipeLayout);

        AppUtils.enableTouchFade(getReadyButton);
        // Details needs the sender's full user object, so it fetches it first and builds the
        // fragment only in the success callback.
        getReadyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fetchMySelf is called with the sender's id and two error callbacks; the result
                // is the user whose activity is shown in the details fragment.
                ApiClient.buildUserIdentity().fetchMySelf(inflater.getContext(), notification.getUserGeneratorId(), new ApiClient.MySelfCallback() {
                    @Override
                    public void onResult(final WPRFetisher fetisher) {
                        // The activity is re-read at callback time. If it is null, nothing opens
                        // and the fetched user is discarded.
                        if (notification.getActivity() != null) {
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("user", fetisher);
                            bundle.putParcelable("activity", notification.getActivity());
                            ActivityDetailsFragment detailsFragment = new ActivityDetailsFragment();
                            detailsFragment.setArguments(bundle);
                            // When the details fragment reports an action, the user is added to
                            // the fetched user's searched activity and the list is refreshed, so
                            // member-dependent labels re-bind.
                            detailsFragment.setListener(new ActivityDetailsFragment.ActionListener() {
                                @Override
                                public void onAction() {
                                    fetisher.getSearchedActivity().getMembers().add(GlobalData.getInstance().getMySelf().getUserId());
                                    notifyDataSetChanged();
                                }
                            });
                            ((MainActivity) inflater.getContext()).addFragment(detailsFragment, R.anim.slide_in_from_bottom);
                        }
                    }

                    // Both error callbacks are empty: a failed fetch leaves the row as it was,
                    // with no popup.
                    @Override
                    public void onError(int errorCode) {

                    }
                }, new ApiClient.CountIntCallback() {
                    @Override
                    public void onError(int errorCode) {

                    }
                });
            }
        });

        // Always made visible for this type, after the activity branch, so it shows even when that
        // branch disabled it.
        joinButton.setVisibility(View.VISIBLE);
        joinText.setText(AppUtils.translate(inflater.getContext(), "profile").toUpperCase());
        AppUtils.enableTouchFade(joinButton);
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOpenNotification(notification);
                }
            }
        });
    }

    /**
     * Reminder sent to an activity's owner. Join opens the notification through the host and
     * get-ready shows the attendees through onSecondaryAction.
     */
    private void bindActivityReminderOwnerRow(final int position, final Notification notification, View convertView) {
        final Activity activity = notification.getActivity();
        final TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        final ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
        final LinearLayout userImageWrapper = (LinearLayout) convertView.findViewById(R.id.userImageProgressBarWrapper);
        final TextView date = (TextView) convertView.findViewById(R.id.date);
        final TextView endTime = (TextView) convertView.findViewById(R.id.endTime);
        final View separator = convertView.findViewById(R.id.separator);
        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final LinearLayout joinButton = (LinearLayout) convertView.findViewById(R.id.joinButton);
        final TextView getReadyButton = (TextView) convertView.findViewById(R.id.getReadyButton);
        final TextView deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);
        final TextView joinText = (TextView) convertView.findViewById(R.id.joinText);
        final ImageView joinedBg = (ImageView) convertView.findViewById(R.id.joinedBg);

        deleteButton.setText(AppUtils.translate(inflater.getContext(),"delete10").toUpperCase());
        // Join and get-ready swap their default colours for the owner; join's colour is set again
        // inside the activity branch.
        joinButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.updates_more));
        getReadyButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.updates_join));
        deleteButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.updates_delete));

        activityName.setText(notification.getText());

        // The category picture and the join wiring exist only with an activity. Without one, join
        // stays visible from the reset but does nothing.
        if (activity != null) {
            loadNotificationImage(inflater.getContext(), categoryPicPrefix + activity.getCatId() + ".png", userImage, userImageWrapper, false, false, false, null);
            joinButton.setVisibility(View.VISIBLE);

            if (activity.getAcceptedMembers().size() > 1) {
                separator.setVisibility(View.VISIBLE);
                endTime.setVisibility(View.VISIBLE);
                endTime.setText(activity.getAcceptedMembers().size() + " " + AppUtils.translate(inflater.getContext(), "guyz_joined"));
            }

            joinText.setText(AppUtils.translate(inflater.getContext(), "get_ready4").toUpperCase());
            joinButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.updates_more));
            AppUtils.enableTouchFade(joinButton);
            joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onOpenNotification(notification);
                    }
                }
            });

        }
        else {
            // Clearing the handler matters on recycled rows, which may still hold a handler bound
            // to an earlier notification.
            joinButton.setOnClickListener(null);
        }

        date.setText(new SimpleDateFormat("MMM dd, EEE HH:mm").format(notification.getDateCreated().getTime()));
        removeNotification(inflater.getContext(), notification, deleteButton, swipeLayout);

        getReadyButton.setText(AppUtils.translate(inflater.getContext(), "attendees").toUpperCase());
        AppUtils.enableTouchFade(getReadyButton);
        // Get-ready carries the attendees action for every owner reminder, with or without an
        // activity.
        getReadyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSecondaryAction(notification);
                }
            }
        });
    }

    /**
     * Row for an invitee who joined. Only the profile button and delete are shown.
     */
    private void bindInviteeJoinedRow(final int position, final Notification notification, View convertView) {
        final TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        final ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
        final ImageView isFavorite = (ImageView) convertView.findViewById(R.id.isFavorite);
        final LinearLayout userImageWrapper = (LinearLayout) convertView.findViewById(R.id.userImageProgressBarWrapper);
        final TextView date = (TextView) convertView.findViewById(R.id.date);
        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final LinearLayout joinButton = (LinearLayout) convertView.findViewById(R.id.joinButton);
        final TextView getReadyButton = (TextView) convertView.findViewById(R.id.getReadyButton);
        final TextView deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);
        final TextView joinText = (TextView) convertView.findViewById(R.id.joinText);
        final ImageView joinedBg = (ImageView) convertView.findViewById(R.id.joinedBg);
        // The join colour is set twice with the same value; join is hidden for this type below.
        joinButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.listview_selected_value));
        getReadyButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.updates_more));
        deleteButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.updates_delete));
        joinButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.listview_selected_value));
        date.setText(new SimpleDateFormat("MMM dd, EEE HH:mm").format(notification.getDateCreated().getTime()));

        if (notification.getProfilePicture() != null) {
            loadNotificationImage(inflater.getContext(), notification.getProfilePicture(), userImage, userImageWrapper, true,
                    GlobalData.getInstance().getMySelf().hasMyFavorite(notification.getUserGeneratorId()),
                    GlobalData.getInstance().getMySelf().hasMyAmigo(notification.getUserGeneratorId()),
                    isFavorite);
        }

        getReadyButton.setVisibility(View.VISIBLE);

        deleteButton.setText(AppUtils.translate(inflater.getContext(),"delete9").toUpperCase());
        // This label is not upper-cased, unlike the other button labels, so it appears as the
        // translation returns it.
        getReadyButton.setText(AppUtils.translate(inflater.getContext(),"view_profile4"));
        activityName.setText(notification.getText());
        joinedBg.setVisibility(View.GONE);
        joinButton.setVisibility(View.GONE);

        removeNotification(inflater.getContext(), notification, deleteButton, swipeLayout);
        AppUtils.enableTouchFade(getReadyButton);
        getReadyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openProfileAfterClose(swipeLayout, notification);

            }
        });
        // A repeat of the touch-fade call a few lines above on the same view.
        AppUtils.enableTouchFade(getReadyButton);
    }

    /**
     * Relationship request. Join accepts and get-ready declines, both through the host; the delete
     * slot becomes a "more" action, so no server delete is wired on this row.
     */
    private void bindRelationshipRequestRow(final int position, final Notification notification, View convertView) {
        final TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        final ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
        final ImageView isFavorite = (ImageView) convertView.findViewById(R.id.isFavorite);
        final LinearLayout userImageWrapper = (LinearLayout) convertView.findViewById(R.id.userImageProgressBarWrapper);
        final TextView date = (TextView) convertView.findViewById(R.id.date);
        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final LinearLayout joinButton = (LinearLayout) convertView.findViewById(R.id.joinButton);
        final TextView getReadyButton = (TextView) convertView.findViewById(R.id.getReadyButton);
        final TextView deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);
        final TextView joinText = (TextView) convertView.findViewById(R.id.joinText);
        final ImageView joinedBg = (ImageView) convertView.findViewById(R.id.joinedBg);


        date.setText(new SimpleDateFormat("MMM dd, EEE HH:mm").format(notification.getDateCreated().getTime()));

        if (notification.getProfilePicture() != null) {
            loadNotificationImage(inflater.getContext(), notification.getProfilePicture(), userImage, userImageWrapper, true,
                    GlobalData.getInstance().getMySelf().hasMyFavorite(notification.getUserGeneratorId()),
                    GlobalData.getInstance().getMySelf().hasMyAmigo(notification.getUserGeneratorId()),
                    isFavorite);
        }

        joinText.setText(AppUtils.translate(inflater.getContext(), "accept").toUpperCase());
        getReadyButton.setVisibility(View.VISIBLE);
        getReadyButton.setText(AppUtils.translate(inflater.getContext(), "decline").toUpperCase());
        // The delete view is relabelled and recoloured here. Its handler further down replaces the
        // delete handler, sending the tap to onNotificationAction.
        deleteButton.setText(AppUtils.translate(inflater.getContext(),"more1").toUpperCase());
        joinButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.updates_join));
        getReadyButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.updates_delete));
        deleteButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),R.color.updates_more));
        activityName.setText(notification.getText());
        joinedBg.setVisibility(View.GONE);


        AppUtils.enableTouchFade(getReadyButton);
        // A request already answered, either APPROVED or DECLINED, disables both answer buttons.
        // Example: APPROVED shows the "approved1" label on join while get-ready keeps "decline".
        if (notification.getStatus() == Notification.NotificationStatus.APPROVED ||
            notification.getStatus() == Notification.NotificationStatus.DECLINED) {
            if (notification.getStatus() == Notification.NotificationStatus.APPROVED) {
                joinText.setText(AppUtils.translate(inflater.getContext(), "approved1").toUpperCase());
            }
            else if (notification.getStatus() == Notification.NotificationStatus.DECLINED) {
                getReadyButton.setText(AppUtils.translate(inflater.getContext(),"declined").toUpperCase());
            }
            joinButton.setOnClickListener(null);
            getReadyButton.setOnClickListener(null);
            joinButton.setEnabled(false);
            getReadyButton.setEnabled(false);
            AppUtils.setAlphaCompat(joinButton, 0.5f);
            AppUtils.setAlphaCompat(getReadyButton, 0.5f);

        }
        else {
            // Pending requests pass accept to onOpenNotification and decline to onSecondaryAction;
            // the host performs the actual answer.
            joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onOpenNotification(notification);
                    }
                }
            });

            getReadyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSecondaryAction(notification);
                    }
                }
            });
        }

        // The "more" button hands the notification and the swipe layout to the host, as the
        // details button does on activity rows.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNotificationAction(notification, swipeLayout);
                }
            }
        });
    }

    /**
     * Row telling the user a relationship request was approved: profile through the host, delete,
     * and no join button.
     */
    private void bindRelationshipApproveRow(final int position, final Notification notification, View convertView) {
        final TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        final ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
        final ImageView isFavorite = (ImageView) convertView.findViewById(R.id.isFavorite);
        final LinearLayout userImageWrapper = (LinearLayout) convertView.findViewById(R.id.userImageProgressBarWrapper);
        final TextView date = (TextView) convertView.findViewById(R.id.date);
        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final LinearLayout joinButton = (LinearLayout) convertView.findViewById(R.id.joinButton);
        final TextView getReadyButton = (TextView) convertView.findViewById(R.id.getReadyButton);
        final TextView deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);
        final ImageView joinedBg = (ImageView) convertView.findViewById(R.id.joinedBg);

        date.setText(new SimpleDateFormat("MMM dd, EEE HH:mm").format(notification.getDateCreated().getTime()));

        if (notification.getProfilePicture() != null) {
            loadNotificationImage(inflater.getContext(), notification.getProfilePicture(), userImage, userImageWrapper, true,
                    GlobalData.getInstance().getMySelf().hasMyFavorite(notification.getUserGeneratorId()),
                    GlobalData.getInstance().getMySelf().hasMyAmigo(notification.getUserGeneratorId()),
                    isFavorite);
        }

        getReadyButton.setText(AppUtils.translate(inflater.getContext(), "view_profile").toUpperCase());
        deleteButton.setText(AppUtils.translate(inflater.getContext(),"delete9").toUpperCase());
        joinButton.setVisibility(View.GONE);
        activityName.setText(notification.getText());
        joinedBg.setVisibility(View.GONE);

        // Unlike the amigo and invitee rows, the profile here is opened by the host through
        // onSecondaryAction, with no fetch in the adapter.
        getReadyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSecondaryAction(notification);
                }
            }
        });
        removeNotification(inflater.getContext(), notification, deleteButton, swipeLayout);
    }

    /**
     * Shared by the comment, reply and comment-like types. The comment button goes to
     * onSecondaryAction, and join is hidden.
     */
    private void bindCommentRow(final int position, final Notification notification, View convertView) {
        final TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        final ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
        final ImageView isFavorite = (ImageView) convertView.findViewById(R.id.isFavorite);
        final LinearLayout userImageWrapper = (LinearLayout) convertView.findViewById(R.id.userImageProgressBarWrapper);
        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final TextView deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);
        final TextView getReadyButton = (TextView) convertView.findViewById(R.id.getReadyButton);
        final LinearLayout joinButton = (LinearLayout) convertView.findViewById(R.id.joinButton);

        deleteButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.updates_delete));
        getReadyButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.updates_profile));

        deleteButton.setText(AppUtils.translate(inflater.getContext(), "delete9").toUpperCase());
        // The "comment" label is used for all four types routed here, including the like types.
        getReadyButton.setText(AppUtils.translate(inflater.getContext(), "comment").toUpperCase());

        joinButton.setVisibility(View.GONE);

        final TextView date = (TextView) convertView.findViewById(R.id.date);
        date.setText(new SimpleDateFormat("MMM dd, EEE HH:mm").format(notification.getDateCreated().getTime()));


        if (notification.getProfilePicture() != null) {
            loadNotificationImage(inflater.getContext(), notification.getProfilePicture(), userImage, userImageWrapper, true,
                    GlobalData.getInstance().getMySelf().hasMyFavorite(notification.getUserGeneratorId()),
                    GlobalData.getInstance().getMySelf().hasMyAmigo(notification.getUserGeneratorId()),
                    isFavorite);
        }
        activityName.setText(notification.getText());

        removeNotification(inflater.getContext(), notification, deleteButton, swipeLayout);
        getReadyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSecondaryAction(notification);
                }
            }
        });
    }

    /**
     * A closed group leaves nothing to act on, so only the delete button stays.
     */
    private void bindGroupClosedRow(final int position, final Notification notification, View convertView) {
        final TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        final ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
        final ImageView isFavorite = (ImageView) convertView.findViewById(R.id.isFavorite);
        final LinearLayout userImageWrapper = (LinearLayout) convertView.findViewById(R.id.userImageProgressBarWrapper);
        final TextView date = (TextView) convertView.findViewById(R.id.date);
        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final LinearLayout joinButton = (LinearLayout) convertView.findViewById(R.id.joinButton);
        final TextView getReadyButton = (TextView) convertView.findViewById(R.id.getReadyButton);
        final TextView deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);

        joinButton.setVisibility(View.GONE);
        getReadyButton.setVisibility(View.GONE);

        if (notification.getProfilePicture() != null) {
            loadNotificationImage(inflater.getContext(), notification.getProfilePicture(), userImage, userImageWrapper, true,
                    GlobalData.getInstance().getMySelf().hasMyFavorite(notification.getUserGeneratorId()),
                    GlobalData.getInstance().getMySelf().hasMyAmigo(notification.getUserGeneratorId()),
                    isFavorite);
        }

        deleteButton.setText(AppUtils.translate(inflater.getContext(), "delete9").toUpperCase());
        activityName.setText(notification.getText());
        date.setText(new SimpleDateFormat("MMM dd, EEE HH:mm").format(notification.getDateCreated().getTime()));
        removeNotification(inflater.getContext(), notification, deleteButton, swipeLayout);

    }

    /**
     * Row for an accepted request to join a public group. The chat button shows only when the
     * group's board is already in the local chat board.
     */
    private void bindJoinGroupAcceptedRow(final int position, final Notification notification, View convertView) {
        final TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        final ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
        final ImageView isFavorite = (ImageView) convertView.findViewById(R.id.isFavorite);
        final LinearLayout userImageWrapper = (LinearLayout) convertView.findViewById(R.id.userImageProgressBarWrapper);
        final TextView date = (TextView) convertView.findViewById(R.id.date);
        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final LinearLayout joinButton = (LinearLayout) convertView.findViewById(R.id.joinButton);
        final TextView getReadyButton = (TextView) convertView.findViewById(R.id.getReadyButton);
        final TextView deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);
        final TextView joinText = (TextView) convertView.findViewById(R.id.joinText);

        getReadyButton.setVisibility(View.GONE);

        if (notification.getProfilePicture() != null) {
            loadNotificationImage(inflater.getContext(), notification.getProfilePicture(), userImage, userImageWrapper, true,
                    GlobalData.getInstance().getMySelf().hasMyFavorite(notification.getUserGeneratorId()),
                    GlobalData.getInstance().getMySelf().hasMyAmigo(notification.getUserGeneratorId()),
                    isFavorite);
        }

        deleteButton.setText(AppUtils.translate(inflater.getContext(), "delete16").toUpperCase());
        joinButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.updates_profile));

        joinText.setText(AppUtils.translate(inflater.getContext(), "chat3").toUpperCase());
        activityName.setText(notification.getText());
        date.setText(new SimpleDateFormat("MMM dd, EEE HH:mm").format(notification.getDateCreated().getTime()));
        removeNotification(inflater.getContext(), notification, deleteButton, swipeLayout);

        // The chat id comes from the notification's "chatid" entry; a missing entry or an uncached
        // board both count as no chat.
        boolean chatExists = false;
        final String refChatId = (String)notification.getAdditional().get("chatid");
        if (refChatId != null && GlobalData.getInstance().getChatBoard().findItem(refChatId) != null) {
            chatExists = true;
        }

        // The host opens the chat; hiding the button otherwise avoids offering a chat that cannot
        // be found locally.
        if (chatExists) {
            joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onOpenNotification(notification);
                    }
                }
            });
        }
        else {
            joinButton.setVisibility(View.GONE);
        }

    }

    /**
     * Request from a user to join the user's public group: join opens the requester's profile and
     * get-ready accepts them into the group.
     */
    private void bindJoinGroupRequestRow(final int position, final Notification notification, View convertView) {
        final TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        final ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
        final ImageView isFavorite = (ImageView) convertView.findViewById(R.id.isFavorite);
        final LinearLayout userImageWrapper = (LinearLayout) convertView.findViewById(R.id.userImageProgressBarWrapper);
        final TextView joinText = (TextView) convertView.findViewById(R.id.joinText);
        final TextView date = (TextView) convertView.findViewById(R.id.date);
        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final LinearLayout joinButton = (LinearLayout) convertView.findViewById(R.id.joinButton);
        final TextView getReadyButton = (TextView) convertView.findViewById(R.id.getReadyButton);
        final TextView deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);

        if (notification.getProfilePicture() != null) {
            loadNotificationImage(inflater.getContext(), notification.getProfilePicture(), userImage, userImageWrapper, true,
                    GlobalData.getInstance().getMySelf().hasMyFavorite(notification.getUserGeneratorId()),
                    GlobalData.getInstance().getMySelf().hasMyAmigo(notification.getUserGeneratorId()),
                    isFavorite);
        }

        deleteButton.setText(AppUtils.translate(inflater.getContext(), "delete9").toUpperCase());
        joinText.setText(AppUtils.translate(inflater.getContext(), "view_profile").toUpperCase());
        getReadyButton.setText(AppUtils.translate(inflater.getContext(), "accept").toUpperCase());

        joinButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.updates_more));
        getReadyButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.updates_join));

        activityName.setText(notification.getText());
        date.setText(new SimpleDateFormat("MMM dd, EEE HH:mm").format(notification.getDateCreated().getTime()));
        removeNotification(inflater.getContext(), notification, deleteButton, swipeLayout);

        joinText.setText(AppUtils.translate(inflater.getContext(), "view_profile").toUpperCase());
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfileAfterClose(swipeLayout, notification);

            }
        });

        // Same flag rule as elsewhere: only the exact string "1" under "was_accepted" counts as
        // accepted.
        boolean accepted = false;
        final String refChatId = (String)notification.getAdditional().get("chatid");
        GlobalData.getInstance().getChatBoard().findItem(refChatId);

        if (notification.getAdditional().containsKey("was_accepted") && notification.getAdditional().get("was_accepted").equals("1")) {
            accepted = true;
        }

        if (accepted) {
            getReadyButton.setOnClickListener(null);
            getReadyButton.setEnabled(false);
            AppUtils.setAlphaCompat(getReadyButton, 0.5f);
        }
        else {
            // Acceptance calls joinChat and may post a member-joined message; see
            // sendMemberJoinedMessage for the order of those steps.
            getReadyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMemberJoinedMessage(inflater.getContext(), notification, swipeLayout);
                }
            });
        }
    }

    /**
     * Row for the user being blocked in a group: get-ready shows a guidelines label and goes to
     * onSecondaryAction, join is hidden.
     */
    private void bindUserBlockedRow(final int position, final Notification notification, View convertView) {
        final TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        final ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
        final ImageView isFavorite = (ImageView) convertView.findViewById(R.id.isFavorite);
        final LinearLayout userImageWrapper = (LinearLayout) convertView.findViewById(R.id.userImageProgressBarWrapper);
        final TextView date = (TextView) convertView.findViewById(R.id.date);
        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final LinearLayout joinButton = (LinearLayout) convertView.findViewById(R.id.joinButton);
        final TextView getReadyButton = (TextView) convertView.findViewById(R.id.getReadyButton);
        final TextView deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);

        joinButton.setVisibility(View.GONE);

        getReadyButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.updates_more));
        // The smaller size fits the longer guidelines caption; fillValues sets it back to 15 on
        // the next bind.
        getReadyButton.setTextSize(13);
        getReadyButton.setText(AppUtils.translate(inflater.getContext(), "guidelines3").toUpperCase());

        if (notification.getProfilePicture() != null) {
            loadNotificationImage(inflater.getContext(), notification.getProfilePicture(), userImage, userImageWrapper, true,
                    GlobalData.getInstance().getMySelf().hasMyFavorite(notification.getUserGeneratorId()),
                    GlobalData.getInstance().getMySelf().hasMyAmigo(notification.getUserGeneratorId()),
                    isFavorite);
        }

        deleteButton.setText(AppUtils.translate(inflater.getContext(), "delete9").toUpperCase());
        activityName.setText(notification.getText());
        date.setText(new SimpleDateFormat("MMM dd, EEE HH:mm").format(notification.getDateCreated().getTime()));
        removeNotification(inflater.getContext(), notification, deleteButton, swipeLayout);

        getReadyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSecondaryAction(notification);
                }
            }
        });
    }

    /**
     * Unblocking needs no action, so only delete is shown.
     */
    private void bindUserUnblockedRow(final int position, final Notification notification, View convertView) {
        final TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        final ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
        final ImageView isFavorite = (ImageView) convertView.findViewById(R.id.isFavorite);
        final LinearLayout userImageWrapper = (LinearLayout) convertView.findViewById(R.id.userImageProgressBarWrapper);
        final TextView date = (TextView) convertView.findViewById(R.id.date);
        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final LinearLayout joinButton = (LinearLayout) convertView.findViewById(R.id.joinButton);
        final TextView getReadyButton = (TextView) convertView.findViewById(R.id.getReadyButton);
        final TextView deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);

        joinButton.setVisibility(View.GONE);
        getReadyButton.setVisibility(View.GONE);

        if (notification.getProfilePicture() != null) {
            loadNotificationImage(inflater.getContext(), notification.getProfilePicture(), userImage, userImageWrapper, true,
                    GlobalData.getInstance().getMySelf().hasMyFavorite(notification.getUserGeneratorId()),
                    GlobalData.getInstance().getMySelf().hasMyAmigo(notification.getUserGeneratorId()),
                    isFavorite);
        }

        deleteButton.setText(AppUtils.translate(inflater.getContext(), "delete9").toUpperCase());
        activityName.setText(notification.getText());
        date.setText(new SimpleDateFormat("MMM dd, EEE HH:mm").format(notification.getDateCreated().getTime()));
        removeNotification(inflater.getContext(), notification, deleteButton, swipeLayout);
    }

    /**
     * Row for a removed group message: a guidelines button through onSecondaryAction and a delete
     * with its own label.
     */
    private void bindMessageRemovedRow(final int position, final Notification notification, View convertView) {
        final TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        final ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
        final ImageView isFavorite = (ImageView) convertView.findViewById(R.id.isFavorite);
        final LinearLayout userImageWrapper = (LinearLayout) convertView.findViewById(R.id.userImageProgressBarWrapper);
        final TextView date = (TextView) convertView.findViewById(R.id.date);
        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final LinearLayout joinButton = (LinearLayout) convertView.findViewById(R.id.joinButton);
        final TextView getReadyButton = (TextView) convertView.findViewById(R.id.getReadyButton);
        final TextView deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);

        joinButton.setVisibility(View.GONE);

        getReadyButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.updates_delete));
        getReadyButton.setTextSize(13);
        getReadyButton.setText(AppUtils.translate(inflater.getContext(), "guidelines1").toUpperCase());

        if (notification.getProfilePicture() != null) {
            loadNotificationImage(inflater.getContext(), notification.getProfilePicture(), userImage, userImageWrapper, true,
                    GlobalData.getInstance().getMySelf().hasMyFavorite(notification.getUserGeneratorId()),
                    GlobalData.getInstance().getMySelf().hasMyAmigo(notification.getUserGeneratorId()),
                    isFavorite);
        }

        deleteButton.setText(AppUtils.translate(inflater.getContext(), "delete16").toUpperCase());
        activityName.setText(notification.getText());
        date.setText(new SimpleDateFormat("MMM dd, EEE HH:mm").format(notification.getDateCreated().getTime()));
        removeNotification(inflater.getContext(), notification, deleteButton, swipeLayout);

        getReadyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSecondaryAction(notification);
                }
            }
        });
    }

    /**
     * Row for removal from a group: same shape as the message-removed row with different label
     * keys.
     */
    private void bindUserRemovedRow(final int position, final Notification notification, View convertView) {
        final TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        final ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
        final ImageView isFavorite = (ImageView) convertView.findViewById(R.id.isFavorite);
        final LinearLayout userImageWrapper = (LinearLayout) convertView.findViewById(R.id.userImageProgressBarWrapper);
        final TextView date = (TextView) convertView.findViewById(R.id.date);
        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final LinearLayout joinButton = (LinearLayout) convertView.findViewById(R.id.joinButton);
        final TextView getReadyButton = (TextView) convertView.findViewById(R.id.getReadyButton);
        final TextView deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);

        joinButton.setVisibility(View.GONE);

        getReadyButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.updates_delete));
        getReadyButton.setTextSize(13);
        getReadyButton.setText(AppUtils.translate(inflater.getContext(), "guidelines2").toUpperCase());

        if (notification.getProfilePicture() != null) {
            loadNotificationImage(inflater.getContext(), notification.getProfilePicture(), userImage, userImageWrapper, true,
                    GlobalData.getInstance().getMySelf().hasMyFavorite(notification.getUserGeneratorId()),
                    GlobalData.getInstance().getMySelf().hasMyAmigo(notification.getUserGeneratorId()),
                    isFavorite);
        }

        deleteButton.setText(AppUtils.translate(inflater.getContext(), "delete17").toUpperCase());
        activityName.setText(notification.getText());
        date.setText(new SimpleDateFormat("MMM dd, EEE HH:mm").format(notification.getDateCreated().getTime()));
        removeNotification(inflater.getContext(), notification, deleteButton, swipeLayout);

        getReadyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSecondaryAction(notification);
                }
            }
        });
    }

    /**
     * A public group approval needs no action, so both action buttons are hidden.
     */
    private void bindGroupApprovedRow(final int position, final Notification notification, View convertView) {

        final TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        final ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
        final ImageView isFavorite = (ImageView) convertView.findViewById(R.id.isFavorite);
        final LinearLayout userImageWrapper = (LinearLayout) convertView.findViewById(R.id.userImageProgressBarWrapper);
        final TextView date = (TextView) convertView.findViewById(R.id.date);
        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final LinearLayout joinButton = (LinearLayout) convertView.findViewById(R.id.joinButton);
        final TextView getReadyButton = (TextView) convertView.findViewById(R.id.getReadyButton);
        final TextView deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);

        joinButton.setVisibility(View.GONE);
        getReadyButton.setVisibility(View.GONE);

        if (notification.getProfilePicture() != null) {
            loadNotificationImage(inflater.getContext(), notification.getProfilePicture(), userImage, userImageWrapper, true,
                    GlobalData.getInstance().getMySelf().hasMyFavorite(notification.getUserGeneratorId()),
                    GlobalData.getInstance().getMySelf().hasMyAmigo(notification.getUserGeneratorId()),
                    isFavorite);
        }

        deleteButton.setText(AppUtils.translate(inflater.getContext(), "delete9").toUpperCase());
        activityName.setText(notification.getText());
        date.setText(new SimpleDateFormat("MMM dd, EEE HH:mm").format(notification.getDateCreated().getTime()));
        removeNotification(inflater.getContext(), notification, deleteButton, swipeLayout);
    }

    /**
     * Declined public group: the guidelines button goes to onSecondaryAction; the label key is the
     * same as for the user-removed row.
     */
    private void bindGroupDeclinedRow(final int position, final Notification notification, View convertView) {

        final TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        final ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
        final ImageView isFavorite = (ImageView) convertView.findViewById(R.id.isFavorite);
        final LinearLayout userImageWrapper = (LinearLayout) convertView.findViewById(R.id.userImageProgressBarWrapper);
        final TextView date = (TextView) convertView.findViewById(R.id.date);
        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final LinearLayout joinButton = (LinearLayout) convertView.findViewById(R.id.joinButton);
        final TextView getReadyButton = (TextView) convertView.findViewById(R.id.getReadyButton);
        final TextView deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);

        joinButton.setVisibility(View.GONE);

        getReadyButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.updates_delete));
        getReadyButton.setTextSize(13);
        getReadyButton.setText(AppUtils.translate(inflater.getContext(), "guidelines2").toUpperCase());

        if (notification.getProfilePicture() != null) {
            loadNotificationImage(inflater.getContext(), notification.getProfilePicture(), userImage, userImageWrapper, true,
                    GlobalData.getInstance().getMySelf().hasMyFavorite(notification.getUserGeneratorId()),
                    GlobalData.getInstance().getMySelf().hasMyAmigo(notification.getUserGeneratorId()),
                    isFavorite);
        }

        deleteButton.setText(AppUtils.translate(inflater.getContext(), "delete9").toUpperCase());
        activityName.setText(notification.getText());
        date.setText(new SimpleDateFormat("MMM dd, EEE HH:mm").format(notification.getDateCreated().getTime()));

        removeNotification(inflater.getContext(), notification, deleteButton, swipeLayout);
        getReadyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSecondaryAction(notification);
                }
            }
        });

    }

    /**
     * Request for the user's private pictures: join opens the requester through the host and
     * get-ready grants access directly.
     */
    private void bindPictureRequestRow(final int position, final Notification notification, View convertView) {

        final TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        final ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
        final ImageView isFavorite = (ImageView) convertView.findViewById(R.id.isFavorite);

        final LinearLayout userImageWrapper = (LinearLayout) convertView.findViewById(R.id.userImageProgressBarWrapper);
        final TextView date = (TextView) convertView.findViewById(R.id.date);
        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final LinearLayout joinButton = (LinearLayout) convertView.findViewById(R.id.joinButton);
        final TextView getReadyButton = (TextView) convertView.findViewById(R.id.getReadyButton);
        final TextView deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);
        final TextView joinText = (TextView) convertView.findViewById(R.id.joinText);

        joinButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.updates_more));
        getReadyButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.updates_join));
        deleteButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.updates_delete));

        joinText.setText(AppUtils.translate(inflater.getContext(), "view_profile").toUpperCase());
        deleteButton.setText(AppUtils.translate(inflater.getContext(), "delete9").toUpperCase());

        // Once granted, the button reads "accepted" and is disabled; otherwise it reads "accept3".
        if (notification.getAdditional().containsKey("was_accepted") && notification.getAdditional().get("was_accepted").equals("1")) {
            getReadyButton.setText(AppUtils.translate(inflater.getContext(), "accepted").toUpperCase());
            getReadyButton.setOnClickListener(null);
            AppUtils.setAlphaCompat(getReadyButton, 0.5f);
            getReadyButton.setEnabled(false);
        }
        else {
            getReadyButton.setText(AppUtils.translate(inflater.getContext(), "accept3").toUpperCase());
        }

        if (notification.getProfilePicture() != null) {
            loadNotificationImage(inflater.getContext(), notification.getProfilePicture(), userImage, userImageWrapper, true,
                    GlobalData.getInstance().getMySelf().hasMyFavorite(notification.getUserGeneratorId()),
                    GlobalData.getInstance().getMySelf().hasMyAmigo(notification.getUserGeneratorId()),
                    isFavorite);
        }

        activityName.setText(notification.getText());
        date.setText(new SimpleDateFormat("MMM dd, EEE HH:mm").format(notification.getDateCreated().getTime()));
        removeNotification(inflater.getContext(), notification, deleteButton, swipeLayout);

        // Set in both states; in the accepted state the button is disabled, so the grant does not
        // fire again.
        getReadyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptNotification(notification);
            }
        });

        // Viewing the requester goes through onOpenNotification; the host decides what to open.
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOpenNotification(notification);
                }
            }
        });

    }

    /**
     * Notice that the sender granted access to private photos: only "see_photos" (through
     * onOpenNotification) and delete are shown.
     */
    private void bindPictureGrantRow(final int position, final Notification notification, View convertView) {

        final TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        final ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
        final ImageView isFavorite = (ImageView) convertView.findViewById(R.id.isFavorite);

        final LinearLayout userImageWrapper = (LinearLayout) convertView.findViewById(R.id.userImageProgressBarWrapper);
        final TextView date = (TextView) convertView.findViewById(R.id.date);
        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final LinearLayout joinButton = (LinearLayout) convertView.findViewById(R.id.joinButton);
        final TextView getReadyButton = (TextView) convertView.findViewById(R.id.getReadyButton);
        final TextView deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);
        final TextView joinText = (TextView) convertView.findViewById(R.id.joinText);

        getReadyButton.setVisibility(View.GONE);

        joinButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.updates_more));
        deleteButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.updates_delete));

        joinText.setText(AppUtils.translate(inflater.getContext(), "see_photos").toUpperCase());
        deleteButton.setText(AppUtils.translate(inflater.getContext(), "delete9").toUpperCase());

        if (notification.getProfilePicture() != null) {
            loadNotificationImage(inflater.getContext(), notification.getProfilePicture(), userImage, userImageWrapper, true,
                    GlobalData.getInstance().getMySelf().hasMyFavorite(notification.getUserGeneratorId()),
                    GlobalData.getInstance().getMySelf().hasMyAmigo(notification.getUserGeneratorId()),
                    isFavorite);
        }

        activityName.setText(notification.getText());
        date.setText(new SimpleDateFormat("MMM dd, EEE HH:mm").format(notification.getDateCreated().getTime()));
        removeNotification(inflater.getContext(), notification, deleteButton, swipeLayout);

        // The host handles opening the photos; the adapter holds no photo state.
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOpenNotification(notification);
                }
            }
        });

    }

    /**
     * A revoked permission needs no action, so only delete remains.
     */
    private void bindPictureRevokeRow(final int position, final Notification notification, View convertView) {

        final TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        final ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
        final ImageView isFavorite = (ImageView) convertView.findViewById(R.id.isFavorite);

        final LinearLayout userImageWrapper = (LinearLayout) convertView.findViewById(R.id.userImageProgressBarWrapper);
        final TextView date = (TextView) convertView.findViewById(R.id.date);
        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final LinearLayout joinButton = (LinearLayout) convertView.findViewById(R.id.joinButton);
        final TextView getReadyButton = (TextView) convertView.findViewById(R.id.getReadyButton);
        final TextView deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);

        getReadyButton.setVisibility(View.GONE);
        joinButton.setVisibility(View.GONE);

        deleteButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.updates_delete));
        deleteButton.setText(AppUtils.translate(inflater.getContext(), "delete9").toUpperCase());

        if (notification.getProfilePicture() != null) {
            loadNotificationImage(inflater.getContext(), notification.getProfilePicture(), userImage, userImageWrapper, true,
                    GlobalData.getInstance().getMySelf().hasMyFavorite(notification.getUserGeneratorId()),
                    GlobalData.getInstance().getMySelf().hasMyAmigo(notification.getUserGeneratorId()),
                    isFavorite);
        }

        activityName.setText(notification.getText());
        date.setText(new SimpleDateFormat("MMM dd, EEE HH:mm").format(notification.getDateCreated().getTime()));
        removeNotification(inflater.getContext(), notification, deleteButton, swipeLayout);

    }

    /**
     * Accepting a picture request calls grantPrivatePhotos with the sender's id. On success it sets the
     * "was_accepted" flag, which the picture-request binder reads on the next bind.
     */
    private void acceptNotification(final Notification notification) {
        ApiClient.buildUserIdentity().grantPrivatePhotos(inflater.getContext(), notification.getUserGeneratorId(), new ApiClient.CompletionCallback() {
            @Override
            public void onComplete() {
                notification.getAdditional().put("was_accepted", "1");
                notifyDataSetChanged();
            }

            @Override
            public void onError(int errorCode) {
                // This error path checks the context type before casting, so with a context that
                // is not a BaseActivity the failure passes silently.
                if (inflater.getContext() instanceof BaseActivity) {
                    ((BaseActivity)inflater.getContext()).showNetworkErrorPopup();
                }
            }
        });

    }

    /**
     * Row for a mutual favourite. The caption colours are set to black here; fillValues restores
     * the layout defaults before the next bind.
     */
    private void bindFavoritesRow(final int position, final Notification notification, View convertView) {
        final TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        final ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
        final ImageView isFavorite = (ImageView) convertView.findViewById(R.id.isFavorite);

        final LinearLayout userImageWrapper = (LinearLayout) convertView.findViewById(R.id.userImageProgressBarWrapper);
        final TextView date = (TextView) convertView.findViewById(R.id.date);
        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final LinearLayout joinButton = (LinearLayout) convertView.findViewById(R.id.joinButton);
        final TextView getReadyButton = (TextView) convertView.findViewById(R.id.getReadyButton);
        final TextView deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);
        final TextView joinText = (TextView) convertView.findViewById(R.id.joinText);

        // Favourite rows use their own palette, a second colour and black text on both action
        // buttons.
        deleteButton.setText(AppUtils.translate(inflater.getContext(), "delete9").toUpperCase());
        deleteButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.updates_delete));
        getReadyButton.setText(AppUtils.translate(inflater.getContext(), "profile").toUpperCase());
        getReadyButton.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.black));
        getReadyButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.updates_second_color));

        joinButton.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.updates_see_moment));
        joinText.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.black));
        joinText.setText(AppUtils.translate(inflater.getContext(), "chat3").toUpperCase());

        if (notification.getProfilePicture() != null) {
            loadNotificationImage(inflater.getContext(), notification.getProfilePicture(), userImage, userImageWrapper, true,
                    GlobalData.getInstance().getMySelf().hasMyFavorite(notification.getUserGeneratorId()),
                    GlobalData.getInstance().getMySelf().hasMyAmigo(notification.getUserGeneratorId()),
                    isFavorite);
        }

        activityName.setText(notification.getText());
        date.setText(new SimpleDateFormat("MMM dd, EEE HH:mm").format(notification.getDateCreated().getTime()));
        removeNotification(inflater.getContext(), notification, deleteButton, swipeLayout);

        // Chat is handed to the host through onOpenNotification; profile goes to onSecondaryAction
        // below.
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOpenNotification(notification);
                }
            }
        });

        getReadyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSecondaryAction(notification);
            }
        });
    }


    /**
     * Wires a button to delete the notification on the server. Local state changes happen only on
     * success: the unread counter, the activity members, the manager's list, and a refresh once
     * the row has closed.
     */
    private void removeNotification(final Context context, final Notification notification, View button, final CustomSwipeLayout swipeLayout) {
        AppUtils.enableTouchFade(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete is keyed by the notification's id; nothing changes locally until the
                // server answers.
                ApiClient.buildUserIdentity().deleteNotificationItem(context, notification.getId(), new ApiClient.DeleteActivityListener() {
                    @Override
                    public void onComplete() {
                        // Only a notification still NEW at delete time lowers the unread count.
                        // The host is told so it can update badges; read notifications change
                        // nothing.
                        if (notification.getStatus() == Notification.NotificationStatus.NEW) {
                            NotificationManager2.getInstance().decrementUnreadCount();
                            if (listener != null) {
                                listener.onNotificationsChanged();
                            }
                        }


                        // Deleting a join request also removes the requester from the user's copy
                        // of the activity, both members and accepted members. The loop stops at
                        // the first activity whose id matches.
                        if (notification.getType() == Notification.NotificationType.JOINED_ACTIVITY && notification.getActivity() != null) {
                            for (Activity act : GlobalData.getInstance().getMySelf().getActivities()) {
                                if (act.getActivityId().equals(notification.getActivityId())) {
                                    act.getMembers().remove(notification.getUserGeneratorId());
                                    act.getAcceptedMembers().remove(notification.getUserGeneratorId());
                                    break;
                                }
                            }
                        }

                        // The notification is removed from NotificationManager2's list; the row
                        // disappears only if that is the same list this adapter holds.
                        NotificationManager2.getInstance().getNotifications().remove(notification);
                        swipeLayout.close();
                        // The refresh waits for the close so the list is not re-laid out under a
                        // row that is still animating. The listener stays registered on the swipe
                        // layout after it fires.
                        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                            @Override
                            public void onStartOpen(SwipeLayout layout) {

                            }

                            @Override
                            public void onOpen(SwipeLayout layout) {

                            }

                            @Override
                            public void onStartClose(SwipeLayout layout) {

                            }

                            @Override
                            public void onClose(SwipeLayout layout) {
                                notifyDataSetChanged();
                            }

                            @Override
                            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

                            }

                            @Override
                            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode) {
                        ((MainActivity)context).showNetworkErrorPopup();
                    }
                });
            }
        });
    }

    /**
     * Loads an image into a row through Volley's ImageLoader. The progress view is shown while no
     * bitmap is available; a masked avatar also sets the badge view. starImage is used only when
     * useMask is true, so callers pass null otherwise.
     */
    private void loadNotificationImage(final Context context, String url, final ImageView imageView, final View progressView, final boolean useMask, final boolean hasFavorite, final boolean hasAmigo, final ImageView starImage) {
        // The request key is built from the URL and the view's current width and height, so the
        // same URL requested at another size is a different key and cache entry.
        final String maskedKey = ImageUtils.buildImageUrl(url, AppUtils.getViewWidth(imageView), AppUtils.getViewHeight(imageView), AppTypes.MaskType.NO_MASK, 0, 70, "png");
        // The key is stored on the view before the request starts, so every reply can check that
        // the view still belongs to this request.
        imageView.setTag(maskedKey);

        // Volley's ImageLoader can answer at once from cache, and it may first call onResponse
        // with a null bitmap before the network reply arrives; both cases go through the handler
        // below.
        VolleySingleton.getInstance(inflater.getContext()).getImageLoader().get(maskedKey, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // A recycled view now carries another key, or null after the reset in fillValues,
                // so replies for an earlier bind are dropped here.
                if (!maskedKey.equals(imageView.getTag())) {
                    return;
                }
                // A null bitmap means still loading: the progress view is shown and the image
                // hidden until a later callback brings the bitmap.
                if (response.getBitmap() != null) {
                    progressView.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    // Masked loads cut the bitmap through the mask drawable at the view's width,
                    // then set the badge.
                    if (useMask) {
                        ImageUtils.setMaskedBitmap(context, imageView, response.getBitmap(), R.drawable.mask_android, AppUtils.getViewWidth(imageView));

                        // Amigo takes precedence: a user who is both amigo and favourite gets two
                        // stars, a favourite only gets one, anyone else none.
                        if (hasAmigo) {
                            starImage.setImageResource(R.drawable.two_stars);
                            starImage.setVisibility(View.VISIBLE);
                        }
                        else if (hasFavorite) {
                            starImage.setImageResource(R.drawable.one_star);
                            starImage.setVisibility(View.VISIBLE);
                        }
                        else {
                            starImage.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // Unmasked category images are set as they are, with no badge handling.
                        imageView.setImageBitmap(response.getBitmap());
                    }
                } else {
                    progressView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!maskedKey.equals(imageView.getTag())) {
                    return;
                }
                // On failure a masked slot shows a default small avatar through the same mask; the
                // badge follows hasFavorite only.
                if (useMask) {
                    Bitmap bitmap = ImageUtils.createMaskedBitmap(context, AppUtils.getSmallAvatar(AppUtils.getAppContext(),
                            AppUtils.getViewWidth(imageView), 1), R.drawable.mask_android, AppUtils.getViewWidth(imageView));
                    imageView.setImageBitmap(bitmap);
                    if (hasFavorite) {
                        starImage.setVisibility(View.VISIBLE);
                    }
                    else {
                        starImage.setVisibility(View.INVISIBLE);
                    }
                }

                // Whatever the branch, a failure ends the loading state; an unmasked view keeps
                // whatever bitmap it already had.
                progressView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
            }
        }, AppUtils.getViewWidth(imageView), AppUtils.getViewHeight(imageView), ImageView.ScaleType.FIT_XY);
    }

    /**
     * Fetches the sender, closes the row, and opens their profile only after the swipe layout
     * reports it has finished closing.
     */
    private void openProfileAfterClose(final SwipeLayout layout, final Notification notification) {
        ApiClient.buildUserIdentity().fetchMySelf(inflater.getContext(), notification.getUserGeneratorId(), new ApiClient.MySelfCallback() {
            @Override
            public void onResult(final WPRFetisher fetisher) {
                // close is called before the listener is added; onClose is expected once the close
                // completes, after this callback returns.
                layout.close();
                layout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override
                    public void onStartOpen(SwipeLayout layout) {

                    }

                    @Override
                    public void onOpen(SwipeLayout layout) {

                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {

                    }

                    @Override
                    public void onClose(SwipeLayout layout) {
                        // Posting the navigation defers it until after the close callback returns,
                        // rather than starting it from inside the swipe callback.
                        layout.post(new Runnable() {
                            @Override
                            public void run() {
                                ((BaseActivity) inflater.getContext()).openProfile(fetisher, null);
                            }
                        });
                        // The listener removes itself so later closes of this recycled swipe
                        // layout do not reopen a stale profile.
                        layout.removeSwipeListener(this);
                    }

                    @Override
                    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

                    }
                });
            }

            // Both failure callbacks close the row and show the network popup; the profile is not
            // opened.
            @Override
            public void onError(int errorCode) {
                layout.close();
                ((BaseActivity) inflater.getContext()).showNetworkErrorPopup();
            }
        }, new ApiClient.CountIntCallback() {
            @Override
            public void onError(int errorCode) {
                layout.close();
                ((BaseActivity) inflater.getContext()).showNetworkErrorPopup();
            }
        });
    }

    /**
     * Like openProfileAfterClose, but stores the fetched sender as the global current user and
     * opens a ChatFragment after the row closes.
     */
    private void openFragmentAfterClose(final SwipeLayout layout, final Notification notification) {
        ApiClient.buildUserIdentity().fetchMySelf(inflater.getContext(), notification.getUserGeneratorId(), new ApiClient.MySelfCallback() {
            @Override
            public void onResult(final WPRFetisher fetisher) {
                // Stored before navigation; the ChatFragment is created with no arguments, and
                // this stored user is the only per-chat data set along this path.
                GlobalData.getGlobal().setCurrentFetisher(fetisher);
                layout.close();
                layout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override
                    public void onStartOpen(SwipeLayout layout) {

                    }

                    @Override
                    public void onOpen(SwipeLayout layout) {

                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {

                    }

                    @Override
                    public void onClose(final SwipeLayout layout) {
                        // The outer listener is captured as self because this inside the Runnable
                        // would refer to the Runnable.
                        final SwipeLayout.SwipeListener self = this;
                        layout.post(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity)inflater.getContext()).handleFragmentExit(new ChatFragment(), -1, null, true);
                                // Here removal happens inside the posted Runnable, after
                                // navigation, not directly in onClose as the profile opener does.
                                layout.removeSwipeListener(self);
                            }
                        });

                    }

                    @Override
                    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                layout.close();
                ((BaseActivity) inflater.getContext()).showNetworkErrorPopup();
            }
        }, new ApiClient.CountIntCallback() {
            @Override
            public void onError(int errorCode) {
                layout.close();
                ((BaseActivity) inflater.getContext()).showNetworkErrorPopup();
            }
        });
    }

    /**
     * Applies the line rule to the three button captions; it must run after the binders have set
     * their final labels.
     */
    private void limitActionTextLines(View convertView) {
        limitTextLines((TextView) convertView.findViewById(R.id.joinText));
        limitTextLines((TextView) convertView.findViewById(R.id.getReadyButton));
        limitTextLines((TextView) convertView.findViewById(R.id.deleteButton));
    }

    /**
     * Text with a space or a newline may wrap to two lines; a single word is held to one. Example:
     * a label such as "VIEW PROFILE" gets 2 lines, "DELETE" gets 1.
     */
    private void limitTextLines(TextView view) {
        if (view.getText().toString().contains(" ") == true || view.getText().toString().contains("\n") == true) {
            view.setMaxLines(2);
        }
        else {
            view.setMaxLines(1);
        }
    }

    /**
     * Adds the sender to the group board given by "chatid". The accepted flag is set once the
     * server join succeeds; the member-joined message is sent only when that board is already
     * cached locally. The list is refreshed either way.
     */
    private void sendMemberJoinedMessage(final Context context, final Notification notification, final SwipeLayout layout) {
        final String chatId = (String)notification.getAdditional().get("chatid");
        // The server join uses the "chatid" from the notification and the requester's id; nothing
        // local changes unless the callback reports success.
        ApiClient.buildUserIdentity().joinChat(context, chatId, notification.getUserGeneratorId(), new ApiClient.BoardItemCallback() {
            @Override
            public void onResult(ChatBoardItem item) {
                // The board is looked up in the local chat board at callback time; the returned
                // item is not used for this check.
                ChatBoardItem foundItem = GlobalData.getInstance().getChatBoard().findItem(chatId);
                notification.getAdditional().put("was_accepted", "1");
                if (foundItem != null) {
                    // The member-joined message is marked as the user's own, with a random UUID as
                    // its id, empty text and group chat type, and is sent through MainActivity.
                    ChatMessage newMessage = new ChatMessage(ChatMessage.MessageType.MEMBER_JOINED, Calendar.getInstance(), notification.getUserGeneratorId(), chatId,
                            ChatMessage.MessageOwner.MINE, UUID.randomUUID().toString(),
                            "", GlobalData.getInstance().getMySelf().getUserId(), ChatBoardItem.ChatType.GROUP);
                    ((MainActivity)inflater.getContext()).sendChatMessage(newMessage, null);
                }
                notifyDataSetChanged();
            }

            // Failures are ignored: the flag stays unset and the accept button stays enabled for
            // another try.
            @Override
            public void onError(int errorCode) {

            }
        });
    }

    /**
     * Host callbacks for actions the adapter does not perform itself; each row type decides which
     * of these its buttons call.
     */
    public interface NotificationActionListener {
        /**
         * Called by the details or get-ready button on activity, offline-event and new-image rows,
         * and by the "more" button on relationship requests; the swipe layout lets the host close
         * the row.
         */
        void onNotificationAction(Notification notification, CustomSwipeLayout layout);
        /**
         * The most widely used callback: attendees, relationship decline and profile, comment,
         * guidelines and favourite-profile buttons all arrive here with the notification.
         */
        void onSecondaryAction(Notification notification);
        /**
         * Called only from the like row's moment button, with the notification's reference id.
         */
        void onUserSelected(String userId);
        /**
         * Called only after a NEW notification is deleted on the server and the unread count has
         * been lowered.
         */
        void onNotificationsChanged();
        /**
         * Used by join-style buttons whose target the host resolves: reminders, relationship
         * accept, group chat, picture request and grant, and favourite chat.
         */
        void onOpenNotification(Notification notification);
    }
}
