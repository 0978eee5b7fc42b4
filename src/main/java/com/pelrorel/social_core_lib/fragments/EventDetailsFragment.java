/*
 * Shows one event, passed in the "event" argument, as a popup screen. It fills in the name, dates,
 * location, link, attendee avatars and count, an optional competition countdown and, for ongoing
 * events, a swipeable slideshow of event photos that advances by itself. onCreateView binds and
 * styles the views, reads the arguments and calls populateEvent, which wires the attend,
 * group-chat, website, members and competition actions. Each successful network call updates the
 * shared GlobalData user state and then redraws through refreshAttendees or updateJoinChatButton.
 * When the "isPartial" argument is present, the header, members and description are hidden and
 * opened screens go into the parent fragment's container. canOpen closes the first open dialog or
 * child screen it finds, and onDestroyView stops the countdown's one-second reposting.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.pelrorel.social_core_lib.activities.AddPhotosTabbedActivity;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.config.AppConfig;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.customviews.ActionSheet;
import com.pelrorel.social_core_lib.entities.Competition;
import com.pelrorel.social_core_lib.entities.Event;
import com.pelrorel.social_core_lib.entities.EventImage;
import com.pelrorel.social_core_lib.entities.FileModel;
import com.pelrorel.social_core_lib.entities.FileUploadCategory;
import com.pelrorel.social_core_lib.entities.ImageCropObject;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.ScaledBitmap;
import com.pelrorel.social_core_lib.utils.SwipeListener;
import com.pelrorel.social_core_lib.utils.VolleySingleton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDetailsFragment extends PopupFragment {

    /**
     * Hosting activity, cast once in onCreateView; the overlays, API calls and translations all go
     * through it, so the host must be a BaseActivity.
     */
    private BaseActivity activity;
    /**
     * Set only when the arguments hold "event"; without it populateEvent never runs and the view
     * listeners that depend on it stay unset.
     */
    private Event event;
    private TextView attendButton;
    private TextView joinChatButton;
    private TextView locationText;
    private TextView dateText;
    private TextView websiteText;
    private TextView membersText;
    private TextView detailsText;
    private ImageView eventImage;
    private ImageView eventImageNext;
    private TextView uploadButton;
    private TextView closeButton;
    private LinearLayout joinedImagesContainer;
    private RelativeLayout membersWrapper;
    private RelativeLayout headerWrapper;
    private RelativeLayout competitionWrapper;
    private LinearLayout sponsorshipWrapper;
    private TextView imageCounterText;
    private TextView competitionInfoText;
    private RelativeLayout upperWrapper;
    private TextView disclaimerText;
    private TextView readMoreText;
    private RelativeLayout eventNameWrapper;
    private TextView eventNameText;
    private ImageView happeningIcon;
    private TextView eventTimeText;
    private RelativeLayout infoStrip;
    private View rootView;

    /**
     * Request code passed when the "edit7" option starts AddPhotosTabbedActivity from this
     * fragment.
     */
    private final int ADD_PHOTOS_REQUEST = 5;

    /**
     * Both image views share these two animation objects, so the listener that showCurrentImage
     * puts on fadeOutAnimation replaces the previous one on every image change.
     */
    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;
    /**
     * Set on the first tap of the chat button. It is cleared on every failure callback and in
     * openGroupChat, so taps made while the join chain is still running start no second request.
     */
    private boolean chatJoinInProgress = false;
    /**
     * Photos of an ongoing event as returned by fetchEventImages. It is null until they load, and
     * the swipe handlers are installed only when the list is non-empty.
     */
    private ArrayList<EventImage> eventImages;
    /**
     * Position in eventImages of the photo being shown. It wraps at both ends, and the
     * asynchronous callbacks in showCurrentImage compare it with a captured copy to drop stale
     * work.
     */
    int currentImageIndex = 0;
    /**
     * Chooses which of the two stacked image views takes the next bitmap: 0 puts it into
     * eventImage, 1 into eventImageNext. It flips each time an image is actually displayed.
     */
    private int flipState = 0;
    /**
     * True when the "isPartial" key is present in the arguments, whatever its value; it hides
     * parts of the screen and changes where child screens are added.
     */
    private boolean isPartial = false;
    /**
     * Set when a single tap on the slideshow hands off to the photo page; read by callers through
     * wasSlideshowOpened.
     */
    private boolean openedSlideshow = false;
    /**
     * Kept after the upload button opens it, so that canOpen can dismiss it.
     */
    private ActionSheet photoChooserDialog = null;
    /**
     * Carries the one-second competition countdown ticks; onDestroyView removes all of them.
     */
    private final Handler countdownHandler = new Handler();

    /**
     * Builds the popup. Views are bound and styled before the arguments are read, because
     * populateEvent writes into those fields. The click listeners set here are wired even when no
     * event argument exists.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_event_details, null);
        bindViews();
        styleViews();
        // In partial mode the members row, name, header and description are hidden before
        // populateEvent fills them, so they never show.
        if (getArguments() != null && getArguments().containsKey("event")) {
            event = getArguments().getParcelable("event");
            if (getArguments().containsKey("isPartial")) {
                isPartial = true;
                membersWrapper.setVisibility(View.GONE);
                eventNameWrapper.setVisibility(View.GONE);
                headerWrapper.setVisibility(View.GONE);
                detailsText.setVisibility(View.GONE);
            }
            populateEvent();
        }

        // Screen tracking runs only for the full screen, not when embedded as a partial view.
        if (!isPartial) AppUtils.trackScreen(activity, "Event details");

        // Returning true consumes every touch on the popup's background, so touches do not fall
        // through to views underneath.
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Registers the root with the main activity's side menu as an ignored view, so that menu
        // ignores touches on this view, including swipes on the photo area.
        if (activity instanceof MainActivity)
            ((MainActivity) activity).getResideMenu().addIgnoredView(rootView);

        // Fade-ins and fade-outs last 700 ms. fillAfter keeps the end alpha, so a view that has
        // faded out stays invisible until its next animation.
        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);                                                           //set the fade in animation
        fadeInAnimation.setDuration(700);
        fadeInAnimation.setFillAfter(true);
        ArrayList<String> animGifsUrl = new ArrayList<>();
        animGifsUrl.add(0, "");

        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);                                                              //set the fade out animation
        fadeOutAnimation.setDuration(700);
        fadeOutAnimation.setFillAfter(true);

        // Checks run in order. If the user has reached the event photo limit, an overlay names the
        // limit. If the event is not ongoing or getDistance exceeds 100, another overlay is shown.
        // Only when both checks pass does the photo source sheet open.
        uploadButton.setOnClickListener(new View.OnClickListener() {                                                //handle the upload button click

            @Override
            public void onClick(View v) {
                // The limit is re-read from the configuration on every click and cast to int. For
                // example, with a limit of 10 and 10 files already in this event, the click stops
                // at the overlay, with 10 substituted for "<$event_number$>".
                int maxEvents=(int) ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxEventPictures);
                if(GlobalData.getGlobal().getMySelf().countFilesInEvent(event.getEventId())>=maxEvents){                        //if maximum event pictures have been uploaded
                    activity.showTextOverlay(AppUtils.translate(activity, "no_more_photos")
                            .replace("<$event_number$>", String.valueOf(maxEvents)), "ok", null, true, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            activity.hideOverlay(true);
                        }
                    });
                    return;
                }
                // Both conditions must pass together: an ongoing event at a distance of 150 is
                // still refused.
                if (!event.isOngoing() || event.getDistance() > 100) {
                    activity.showTextOverlay(AppUtils.translate(activity, "not_around_event"), AppUtils.translate(activity, "ok48"), null, true, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            activity.hideOverlay(true);
                        }
                    });
                } else {

                    // A new sheet is built on each click and stored in the field, so canOpen can
                    // close whichever one is showing.
                    photoChooserDialog = new ActionSheet(activity);

                    ArrayList<String> buttons = new ArrayList<String>();
                    buttons.add("phone_gallery2");
                    buttons.add("camera2");

                    // The edit option appears only when the user already has at least one file in
                    // this event.
                    if (GlobalData.getInstance().getMySelf().countFilesInEvent(event.getEventId()) > 0) {
                        buttons.add("edit7");
                    }

                    photoChooserDialog.show(buttons, "close16", new ActionSheet.ActionSheetListener() {

                        @Override
                        public void onItemSelected(String name) {
                            // Camera and gallery both re-check canAddEventPicture before starting.
                            // Only a RESULT_OK result reaches onPhotoPicked; cancelled or failed
                            // picks are ignored.
                            if (name.equals("camera2")) {
                                if (GlobalData.getInstance().getMySelf().canAddEventPicture(event.getEventId())) {
                                    activity.captureImageForEvent(event, null, false, false, false, false, new BaseActivity.ActivityResultCallback() {

                                        @Override
                                        public void onResult(int code, Intent data) {
                                            if (code == Activity.RESULT_OK) onPhotoPicked(data);
                                        }
                                    });
                                } else {
                                    activity.showTextOverlay(AppUtils.translate(activity, "no_more_photos"), AppUtils.translate(activity, "ok"), null, true, new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            activity.hideOverlay(true);
                                        }
                                    });
                                }
                            } else if (name.equals("phone_gallery2")) {
                                if (GlobalData.getInstance().getMySelf().canAddEventPicture(event.getEventId())) {
                                    activity.pickImageForEvent(event, null, false, false, false, false, new BaseActivity.ActivityResultCallback() {

                                        @Override
                                        public void onResult(int code, Intent data) {
                                            if (code == Activity.RESULT_OK) onPhotoPicked(data);
                                        }
                                    });
                                } else {
                                    activity.showTextOverlay(AppUtils.translate(activity, "no_more_photos"), AppUtils.translate(activity, "ok"), null, true, new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            activity.hideOverlay(true);
                                        }
                                    });
                                }
                            } else if (name.equals("edit7")) {
                                // Started through the fragment rather than the activity, so the
                                // result is delivered to this fragment with ADD_PHOTOS_REQUEST.
                                Intent intent = new Intent(activity, AddPhotosTabbedActivity.class);
                                startActivityForResult(intent, ADD_PHOTOS_REQUEST);
                            }
                        }
                    });
                }
            }
        });

        // The banner ad is hidden while this popup is on screen.
        AdManager.getInstance().hideBanner();
        return rootView;
    }

    /**
     * Turns the extras returned by the capture or pick flow into a FileModel, then hands it to
     * uploadPhoto. The "selectedCategory" extra is read without a null check, so the flow must
     * always return it.
     */
    private void onPhotoPicked(Intent data) {
        FileModel model = new FileModel();

        FileUploadCategory selectedCategory = data.getParcelableExtra("selectedCategory");
        // PROFILE and CATEGORY uploads map the numeric category id through GroupCategory.get;
        // EVENT uploads use the EVENT category and reuse the category id as the event id. Any
        // other type leaves the category unset.
        if (selectedCategory.getType() == FileUploadCategory.UploadType.PROFILE || selectedCategory.getType() == FileUploadCategory.UploadType.CATEGORY) {
            // Integer.valueOf throws NumberFormatException if the category id is not numeric,
            // which ends the pick without an upload.
            model.setFileCategory(AppTypes.GroupCategory.get(Integer.valueOf(selectedCategory.getCategoryId()).intValue()));
        } else if (selectedCategory.getType() == FileUploadCategory.UploadType.EVENT) {
            model.setFileCategory(AppTypes.GroupCategory.EVENT);
            model.setEventId(selectedCategory.getCategoryId());
        }
        // A competition id is attached only when the "competitionOn" extra is true; it defaults to
        // false.
        if (data.getBooleanExtra("competitionOn", false))
            model.setCompetitionId(selectedCategory.getCompetitionId());
        String fullImagePath = data.getStringExtra("fullImagePath");
        // With no "fullImagePath" extra the bitmap stays null, and uploadPhoto is still called
        // with it.
        Bitmap fullImage = fullImagePath != null ? ImageUtils.loadBitmap(fullImagePath) : null;
        ImageCropObject cropObject = data.getParcelableExtra("imageCropObject");
        if (cropObject != null)
            model.setCropObject(cropObject);
        model.setDescription(data.getStringExtra("description"));
        uploadPhoto(fullImagePath, fullImage, cropObject, model);
    }

    /**
     * Looks each view up once in the inflated root; it must run before styleViews and
     * populateEvent, which use these fields.
     */
    private void bindViews() {
        attendButton = rootView.findViewById(R.id.attend);
        joinChatButton = rootView.findViewById(R.id.joinGroupChat);
        locationText = rootView.findViewById(R.id.eventLocation);
        dateText = rootView.findViewById(R.id.dateText);
        websiteText = rootView.findViewById(R.id.eventWebsite);
        membersText = rootView.findViewById(R.id.membersJoinedText);
        detailsText = rootView.findViewById(R.id.eventDetailsText);
        eventImage = rootView.findViewById(R.id.eventImage);
        uploadButton = rootView.findViewById(R.id.upload);
        closeButton = rootView.findViewById(R.id.close);
        joinedImagesContainer = rootView.findViewById(R.id.joinedImagesContainer);
        membersWrapper = rootView.findViewById(R.id.membersJoinedWrapper);
        headerWrapper = rootView.findViewById(R.id.header);
        sponsorshipWrapper = rootView.findViewById(R.id.sponsorshipWrapper);
        eventImageNext = rootView.findViewById(R.id.eventImage2);
        imageCounterText = rootView.findViewById(R.id.imageCounter);
        competitionInfoText = rootView.findViewById(R.id.competitionInfo);
        upperWrapper = rootView.findViewById(R.id.upperWrapper);
        infoStrip = rootView.findViewById(R.id.infoStrip);
        competitionWrapper = rootView.findViewById(R.id.competitionWrapper);
        readMoreText = rootView.findViewById(R.id.readMore);
        eventNameWrapper = rootView.findViewById(R.id.eventNameWrapper);
        eventNameText = rootView.findViewById(R.id.eventName);
        happeningIcon = rootView.findViewById(R.id.happeningV);
        eventTimeText = rootView.findViewById(R.id.eventTime);
        disclaimerText = rootView.findViewById(R.id.disclaimer);
    }

    /**
     * Adds touch feedback to the buttons that always act; attendButton gets its feedback in
     * populateEvent, and only for events that are not finished.
     */
    private void styleViews() {
        AppUtils.addTouchEffect(joinChatButton);
        AppUtils.addTouchEffect(uploadButton);
        AppUtils.addTouchEffect(closeButton);
        AppUtils.addTouchEffect(websiteText);
        AppUtils.addTouchEffect(readMoreText);
    }

    /**
     * Copies the event into the views and attaches every event-dependent listener. It runs once,
     * from onCreateView, and only when the "event" argument exists.
     */
    private void populateEvent() {
        eventNameText.setText(event.getText());
        detailsText.setText(event.getEventDescription());
        locationText.setText(event.getLocation());
        // Dates use the "dd MMM, yyyy" pattern and times use "HH:mm", both from the local start
        // and end. For example, a start at 18:00 and an end at 02:00 give the time text "18:00 -
        // 02:00". Without an end date, each text shows only the start.
        if (event.getStartDate() != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyyy");
            String date = sdf.format(event.getLocalStartDate().getTime());
            SimpleDateFormat timeSDF = new SimpleDateFormat("HH:mm");
            String time = timeSDF.format(event.getLocalStartDate().getTime());
            if (event.getEndDate() != null) {
                date += " - " + sdf.format(event.getLocalEndDate().getTime());
                time += " - " + timeSDF.format(event.getLocalEndDate().getTime());
            }
            dateText.setText(date);
            // The time row is made visible only when the event allows it; otherwise it keeps the
            // visibility set in the layout.
            if (event.isEventTimeVisible()) {
                eventTimeText.setVisibility(View.VISIBLE);
                eventTimeText.setText(time);
            }
        }

        // Sponsorship is hidden for events that are not sponsored, and always in partial mode.
        if (!event.isSponsored() || isPartial)
            sponsorshipWrapper.setVisibility(View.GONE);

        // Ongoing events try the photo slideshow, falling back to the cover image when there are
        // no photos; other events load only the cover image.
        if (event.isOngoing()) {
            happeningIcon.setVisibility(View.VISIBLE);
            loadEventImages();
        } else {
            loadBackgroundImage(event.getImageUrl());
        }

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });

        String link = event.getLink();
        if (!link.contains("http://") && !link.contains("https://"))
            link = "http://" + link;
        Spannable spanString = new SpannableString(link);
        spanString.setSpan(new UnderlineSpan(), 0, link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        websiteText.setText(spanString);
        // In full mode the web page opens inside this popup. In partial mode it goes into the
        // parent's container, chosen by the parent's type; any other parent type opens nothing.
        websiteText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventWebFragment fragment = new EventWebFragment();
                Bundle args = new Bundle();
                args.putParcelable("event", event);
                fragment.setArguments(args);
                if (!isPartial) {
                    addChildFragment(fragment, R.anim.slide_in_from_right, R.id.fragment_root);
                } else {
                    if (getParentFragment() instanceof SpecificUsersFragment)
                        ((PopupFragment) getParentFragment()).addChildFragment(fragment, R.anim.slide_in_from_right, R.id.specificUsersRootView);
                    else if (getParentFragment() instanceof MainPageFragment)
                        ((PopupFragment) getParentFragment()).addChildFragment(fragment, R.anim.slide_in_from_right, R.id.mainLayout);
                }
            }
        });

        // Always opens the attendee list inside this popup; in partial mode the members row is
        // hidden, so this cannot be tapped there.
        membersWrapper.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putParcelable("event", event);
                args.putBoolean("showHeader", true);
                SpecificUsersFragment fragment = new SpecificUsersFragment();
                fragment.setArguments(args);
                addChildFragment(fragment, R.anim.slide_in_from_right, R.id.fragment_root);
            }
        });
        // A finished event cannot be attended or uploaded to: the attend button loses its listener
        // and is dimmed to half alpha, and upload is hidden.
        if (event.isFinished()) {
            attendButton.setOnClickListener(null);
            AppUtils.applyAlpha(attendButton, 0.5f);
            uploadButton.setVisibility(View.GONE);
        } else {
            AppUtils.addTouchEffect(attendButton);
            attendButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The local offline-event set decides the action: not attending sends
                    // confirmEvent, attending sends deleteEvent. On success the set, the counter
                    // and the avatar list are changed by one and the row is redrawn; both failure
                    // callbacks show the network error popup.
                    if (!GlobalData.getGlobal().getMySelf().hasOfflineEvent(event.getEventId())) {
                        ApiClient.buildUserIdentity().confirmEvent(activity, event.getEventId(), new ApiClient.ApplyDoneCallback() {

                            @Override
                            public void onComplete() {
                                GlobalData.getGlobal().getMySelf().addOfflineEvent(event.getEventId());
                                event.setJoinCounter(event.getJoinCounter() + 1);
                                // The user's own avatar is added only while fewer than 5 avatars
                                // are shown. With 5 already shown, the counter still rises but the
                                // row keeps its current faces.
                                if (joinedImagesContainer.getChildCount() < 5)
                                    event.addUser(GlobalData.getGlobal().getMySelf().getUserId(), GlobalData.getGlobal().getMySelf().getProfilePicture());
                                refreshAttendees();
                            }

                            @Override
                            public void onError(int code) {
                                activity.showNetworkErrorPopup();
                            }
                        }, new ApiClient.ApplyCallback() {

                            @Override
                            public void onError(int code) {
                                activity.showNetworkErrorPopup();
                            }
                        });
                    } else {
                        ApiClient.buildUserIdentity().deleteEvent(activity, event.getEventId(), new ApiClient.BindDoneCallback() {

                            @Override
                            public void onComplete() {
                                GlobalData.getGlobal().getMySelf().removeOfflineEvent(event.getEventId());
                                event.setJoinCounter(event.getJoinCounter() - 1);
                                event.removeUser(GlobalData.getGlobal().getMySelf().getUserId(), GlobalData.getGlobal().getMySelf().getProfilePicture());
                                refreshAttendees();
                            }

                            @Override
                            public void onError(int code) {
                                activity.showNetworkErrorPopup();
                            }
                        }, new ApiClient.BindCallback() {

                            @Override
                            public void onError(int code) {
                                activity.showNetworkErrorPopup();
                            }
                        });
                    }
                }
            });
        }

        // Everything to the end of this block runs only for events with a chat id, including the
        // competition section and the first refreshAttendees call.
        if (event.getChatId() != null) {
            updateJoinChatButton();
            // The chat button gets a listener only when the chat board is already loaded;
            // otherwise it keeps its styling and does nothing on tap.
            if (GlobalData.getInstance().getChatBoard() != null) {
                ChatBoardItem boardItem = GlobalData.getInstance().getChatBoard().findItem(event.getChatId());
                if (boardItem != null && boardItem.getStatus() != ChatBoardItem.Status.LEFT) {
                    AppUtils.setBackgroundDrawable(joinChatButton, R.drawable.event_selected_button);
                    joinChatButton.setTextColor(ContextCompat.getColor(activity,R.color.event_details_enter_chat));
                    joinChatButton.setText(AppUtils.translate(activity, "joined_group_chat").toUpperCase());
                }

                joinChatButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // For a user who is not a member, or who has left, the join runs as a
                        // chain: joinChat, then loadChatBoard, then syncChatMessages, then mark
                        // active, send the join line and open the chat. A failure at any step
                        // clears the guard and shows the error popup. Members go straight to
                        // openGroupChat.
                        if (!chatJoinInProgress) {
                            chatJoinInProgress = true;
                            ChatBoardItem boardItem = GlobalData.getInstance().getChatBoard().findItem(event.getChatId());
                            if (boardItem == null || boardItem.getStatus() == ChatBoardItem.Status.LEFT) {
                                ApiClient.buildUserIdentity().joinChat(activity, event.getChatId(), GlobalData.getGlobal().getMySelf().getUserId(), new ApiClient.BoardItemCallback() {

                                    @Override
                                    public void onResult(final ChatBoardItem boardItem) {
                                        AppUtils.setBackgroundDrawable(joinChatButton, R.drawable.event_selected_button);
                                        joinChatButton.setTextColor(ContextCompat.getColor(activity,R.color.event_details_enter_chat));
                                        joinChatButton.setText(AppUtils.translate(activity, "joined_group_chat").toUpperCase());
                                        ApiClient.buildUserIdentity().loadChatBoard(activity, new ApiClient.BoardLoadedCallback() {

                                            @Override
                                            public void onComplete() {
                                                ApiClient.buildUserIdentity().syncChatMessages(activity, event.getChatId(), new ApiClient.ChatSyncCallback() {

                                                    @Override
                                                    public void onSuccess() {
                                                        // The own item is looked up again in the reloaded
                                                        // board by chat id; when several items match, the
                                                        // last one wins.
                                                        CopyOnWriteArrayList<ChatBoardItem> boardItems = GlobalData.getInstance().getChatBoard().getItems();
                                                        ChatBoardItem ownBoardItem = null;
                                                        for (int i = 0; i < boardItems.size(); i++) {
                                                            if (boardItems.get(i).getChatId().equals(event.getChatId()))
                                                                ownBoardItem = boardItems.get(i);

                                                        }
                                                        // The first message after the join is held as JSON
                                                        // with "text" and "chatid". The text is moved onto
                                                        // the item for that chat id, and this chat's own
                                                        // copy is then cleared when it is a different item.
                                                        if (boardItem.getFirstMessageAfterJoin() != null) {
                                                            try {
                                                                JSONObject jsonObject = new JSONObject(boardItem.getFirstMessageAfterJoin());
                                                                String text = jsonObject.optString("text", null);
                                                                String chatId = jsonObject.optString("chatid", null);
                                                                if (text != null && chatId != null) {
                                                                    ChatBoardItem boardItemToUpdate = GlobalData.getInstance().getChatBoard().findItem(chatId);
                                                                    if (boardItemToUpdate != null) {
                                                                        boardItemToUpdate.setFirstMessageAfterJoin(text);
                                                                        if (boardItemToUpdate != ownBoardItem)
                                                                            ownBoardItem.setFirstMessageAfterJoin((String) null);
                                                                    }
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        // Marks the chat active locally and posts a
                                                        // MEMBER_JOINED line for it before the chat screen
                                                        // opens.
                                                        ownBoardItem.setStatus(ChatBoardItem.Status.ACTIVE);
                                                        activity.sendMembershipLine(ChatMessage.MessageType.MEMBER_JOINED, ownBoardItem.getChatId());
                                                        openGroupChat();
                                                    }

                                                    @Override
                                                    public void onError(int code) {
                                                        chatJoinInProgress = false;
                                                        activity.showNetworkErrorPopup();
                                                    }
                                                });

                                            }

                                            @Override
                                            public void onError(int code) {
                                                chatJoinInProgress = false;
                                                activity.showNetworkErrorPopup();
                                            }
                                        }, new ApiClient.BoardLoadCallback() {

                                            @Override
                                            public void onError(int code) {
                                                chatJoinInProgress = false;
                                                activity.showNetworkErrorPopup();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(int code) {
                                        chatJoinInProgress = false;
                                        activity.showNetworkErrorPopup();
                                    }
                                });
                            } else {
                                openGroupChat();
                            }
                        }
                    }
                });
            }
            // The competition status picks the text. Status 1 counts down to the start through
            // startCountdown, and 2 counts down to the end through updateCompetitionCountdown.
            // Statuses 3 and 4 show fixed texts with the competition name, and any other value
            // hides the section. The section stays hidden in partial mode.
            if (event.getCompetition() != null && !isPartial) {
                competitionWrapper.setVisibility(View.VISIBLE);
                if (event.getCompetition().getStatus() == 1) {
                    startCountdown();
                } else if (event.getCompetition().getStatus() == 2) {
                    updateCompetitionCountdown(event.getCompetition());
                } else if (event.getCompetition().getStatus() == 3) {
                    competitionInfoText.setText(AppUtils.translate(activity, "announce_soon").replace("<$competition$>", event.getCompetition().getName()));
                } else if (event.getCompetition().getStatus() == 4) {
                    competitionInfoText.setText(AppUtils.translate(activity, "comp_ended").replace("<$competition$>", event.getCompetition().getName()));
                } else if (event.getCompetition().getStatus() != 2)
                    competitionWrapper.setVisibility(View.GONE);
                // The competition creates its own fragment type; it receives both the competition
                // and the event, and slides in from the bottom.
                readMoreText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Fragment fragment = event.getCompetition().createFragment();
                        Bundle args = new Bundle();
                        args.putParcelable("competition", event.getCompetition());
                        args.putParcelable("event", event);
                        fragment.setArguments(args);
                        addChildFragment(fragment, R.anim.slide_in_from_bottom, R.id.fragment_root);
                    }
                });
            }
            // Redraws the avatar row, the count and the attend button from the event's current
            // data.
            refreshAttendees();
        }

        // The disclaimer is shown only when it is present and non-empty; otherwise it keeps its
        // layout visibility.
        if (event.getDisclaimer() != null && !event.getDisclaimer().isEmpty()) {
            disclaimerText.setVisibility(View.VISIBLE);
            disclaimerText.setText(event.getDisclaimer());
        }
    }

    /**
     * Redraws the time left before the competition starts and reposts itself every second, reading
     * the clock anew on each tick. Any exception, such as a missing competition or start date,
     * ends the ticks and leaves the current text.
     */
    private void startCountdown() {
        try {
            Competition competition = event.getCompetition();
            // A difference in milliseconds, e.g. a start 90 s away gives
            // 90000. Once the start time has passed the value is negative and the one-second
            // reposting stops, leaving the last text on screen.
            long millisLeft = competition.getFromDate().getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
            if (millisLeft >= 0) {
                String durationStr = AppUtils.formatDuration(millisLeft, activity);
                competitionInfoText.setText(AppUtils.translate(activity, "comp_going_to").replace("<$time$>", durationStr).replace("<$competition$>", competition.getName()));
                countdownHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        startCountdown();
                    }
                }, 1000);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fetches the event's photos. An error leaves the area as it is, with no cover image and no
     * slideshow.
     */
    private void loadEventImages() {
        ApiClient.buildUserIdentity().fetchEventImages(activity, event.getEventId(), new ApiClient.EventImageListCallback() {

            @Override
            public void onImagesLoaded(ArrayList<EventImage> images) {
                eventImages = images;
                // A non-empty list enables swiping, shows the counter and starts with the photo at
                // currentImageIndex; a null or empty list falls back to the cover image.
                if (images != null && images.size() > 0) {
                    enableImageFling();
                    imageCounterText.setVisibility(View.VISIBLE);
                    showCurrentImage();
                } else
                    loadBackgroundImage(event.getImageUrl());
            }

            @Override
            public void onError(int code) {
            }
        });
    }

    /**
     * Swiping right steps back and swiping left steps forward, both wrapping. For example, with 4
     * photos, a right swipe at index 0 goes to 3 and a left swipe at 3 goes to 0. Each swipe
     * starts a new load, and the old auto-advance is dropped because its captured index no longer
     * matches.
     */
    private void enableImageFling() {
        upperWrapper.setOnTouchListener(new SwipeListener(activity) {					//handle the swipe events

            @Override
            public void onSwipeRight() {
                Log.d(getClass().getName(), "right fling");
                currentImageIndex = currentImageIndex > 0 ? currentImageIndex - 1 : eventImages.size() - 1;
                showCurrentImage();
            }

            @Override
            public void onSwipeLeft() {
                Log.d(getClass().getName(), "left fling");
                currentImageIndex = currentImageIndex < eventImages.size() - 1 ? currentImageIndex + 1 : 0;
                showCurrentImage();
            }

            // A tap passes the event id and the current photo's id to a new MainPageFragment. It
            // sets openedSlideshow, closes this popup through onBackPressed, and then asks the
            // activity to show that page.
            @Override
            public void onSingleTap() {
                Bundle args = new Bundle();
                args.putString("eventId", event.getEventId());
                args.putString("top_pic", eventImages.get(currentImageIndex).getImageId());
                MainPageFragment pageFragment = new MainPageFragment();
                pageFragment.setArguments(args);
                openedSlideshow = true;
                activity.onBackPressed();
                activity.handleFragmentExit(pageFragment, 2, null, false);
            }
        });
    }

    /**
     * Loads the photo at currentImageIndex and cross-fades it in, then advances to the next photo
     * 2500 ms after the fade. This makes the slideshow run by itself for as long as nothing else
     * changes the index.
     */
    public void showCurrentImage() {
        // The requested width is the screen width minus 20 dp. For example, a 1080 px screen where
        // 20 dp is 60 px requests 1020 px.
        int width = AppUtils.getScreenSize(activity).x - AppUtils.dpToPx(20, activity);
        String url = ImageUtils.buildImageUrl(AppUtils.prefixWithMediaUrl(eventImages.get(currentImageIndex).getImageUrl()), width, 0, AppTypes.MaskType.NO_MASK, 0, 50);							// request the image at the display width
        // The index is captured so that a response arriving after a swipe, for a photo that is no
        // longer current, is ignored. Volley's immediate callback without a bitmap is also skipped
        // by the null check.
        final int imageIndex = currentImageIndex;
        VolleySingleton.getInstance(activity).getImageLoader().get(url, new com.android.volley.toolbox.ImageLoader.ImageListener() {

            @Override
            public void onResponse(final ImageLoader.ImageContainer container, boolean immediate) {
                if (container.getBitmap() != null && imageIndex == currentImageIndex) {
                    // The bitmap goes into whichever view is hidden, which then fades in while the
                    // other fades out. The fade-out listener shows the incoming view and sets the
                    // counter when the animation starts. When it ends, it hides the outgoing view
                    // and schedules the next photo.
                    if (flipState == 0) {
                        flipState = 1;

                        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                                if (imageIndex == currentImageIndex) {
                                    eventImage.setVisibility(View.VISIBLE);
                                    // The counter is 1-based; index 1 of 5 photos shows "2/5".
                                    imageCounterText.setText((currentImageIndex + 1) + "/" + eventImages.size());
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (imageIndex == currentImageIndex) {
                                    eventImageNext.setVisibility(View.GONE);
                                    eventImageNext.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (imageIndex == currentImageIndex) {
                                                // Forward with wrap-around, so after the last photo
                                                // the slideshow restarts at the first.
                                                currentImageIndex = currentImageIndex < eventImages.size() - 1 ? currentImageIndex + 1 : 0;
                                                showCurrentImage();
                                            }
                                        }
                                    }, 2500);
                                }
                            }
                        });

                        eventImage.setImageBitmap(container.getBitmap());
                        eventImage.startAnimation(fadeInAnimation);
                        eventImageNext.startAnimation(fadeOutAnimation);
                    } else {
                        flipState = 0;

                        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                                if (imageIndex == currentImageIndex) {
                                    eventImageNext.setVisibility(View.VISIBLE);
                                    imageCounterText.setText((currentImageIndex + 1) + "/" + eventImages.size());
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (imageIndex == currentImageIndex) {
                                    eventImage.setVisibility(View.GONE);
                                    eventImageNext.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (imageIndex == currentImageIndex) {
                                                currentImageIndex = currentImageIndex < eventImages.size() - 1 ? currentImageIndex + 1 : 0;
                                                showCurrentImage();
                                            }
                                        }
                                    }, 2500);
                                }
                            }
                        });

                        eventImageNext.setImageBitmap(container.getBitmap());
                        eventImageNext.startAnimation(fadeInAnimation);
                        eventImage.startAnimation(fadeOutAnimation);
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError arg0) {
            }
        }, width, 0, ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Shows the single cover image at full screen width and hides the info strip, which holds the
     * photo counter, since there is no slideshow. A response without a bitmap, including Volley's
     * immediate one before an image that is not cached arrives, or an error, shows a placeholder
     * 150 dp high instead.
     */
    private void loadBackgroundImage(String eventImageFileUrl) {
        infoStrip.setVisibility(View.GONE);
        //loads and sets the image using Volley
        String url = ImageUtils.buildImageUrl(eventImageFileUrl, AppUtils.getScreenSize(activity).x, 0, AppTypes.MaskType.NO_MASK, 0, 70);
        VolleySingleton.getInstance(activity).getImageLoader().get(url, new com.android.volley.toolbox.ImageLoader.ImageListener() {

            @Override
            public void onResponse(ImageLoader.ImageContainer container, boolean arg1) {
                if (container.getBitmap() != null) {
                    // The bitmap is scaled to the screen width before display.
                    ScaledBitmap scaledBitmap = new ScaledBitmap(container.getBitmap(), AppUtils.getScreenSize(activity).x);
                    eventImage.setImageBitmap(scaledBitmap.getBitmap());
                } else {
                    eventImage.setImageResource(R.drawable.chat_row_overlay);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) eventImage.getLayoutParams();
                    lp.height = AppUtils.dpToPx(150, activity);
                    eventImage.setLayoutParams(lp);
                }
            }

            @Override
            public void onErrorResponse(VolleyError arg0) {
                eventImage.setImageResource(R.drawable.chat_row_overlay);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) eventImage.getLayoutParams();
                lp.height = AppUtils.dpToPx(150, activity);
                eventImage.setLayoutParams(lp);
            }
        }, AppUtils.getScreenSize(activity).x, 0, ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Styles the chat button as "join" when the user has no board item for this chat or has left
     * it, and as "joined" otherwise. It does nothing while the chat board is not loaded.
     */
    private void updateJoinChatButton() {
        if (GlobalData.getInstance().getChatBoard() != null) {
            ChatBoardItem boardItem = GlobalData.getInstance().getChatBoard().findItem(event.getChatId());
            if (boardItem == null || boardItem.getStatus() == ChatBoardItem.Status.LEFT) {
                AppUtils.setBackgroundDrawable(joinChatButton, R.drawable.filter_button_right);
                joinChatButton.setTextColor(ContextCompat.getColor(activity,R.color.event_details_button_text));
                joinChatButton.setText(AppUtils.translate(activity, "join_group_chat").toUpperCase());
            } else {
                AppUtils.setBackgroundDrawable(joinChatButton, R.drawable.event_selected_button);
                joinChatButton.setTextColor(ContextCompat.getColor(activity,R.color.event_details_enter_chat));
                joinChatButton.setText(AppUtils.translate(activity, "joined_group_chat").toUpperCase());
            }
        }
    }

    /**
     * Opens the event's group chat only when no ChatFragment with its class-name tag exists in
     * this fragment's child manager. It clears chatJoinInProgress only when it actually adds a
     * chat screen, and in partial mode the screen goes to the parent's container by parent type.
     */
    private void openGroupChat() {
        if (getChildFragmentManager().findFragmentByTag(ChatFragment.class.getName()) == null) {
            ChatFragment chatFragment = new ChatFragment();
            Bundle args = new Bundle();
            args.putString("group_chat_id", event.getChatId());
            args.putBoolean("isEventGroup", true);
            args.putParcelable("event", event);
            chatFragment.setArguments(args);
            if (!isPartial) {
                addChildFragment(chatFragment, R.anim.slide_in_from_right, R.id.fragment_root);
            } else {
                if (getParentFragment() instanceof SpecificUsersFragment)
                    ((PopupFragment) getParentFragment()).addChildFragment(chatFragment, R.anim.slide_in_from_right, R.id.specificUsersRootView);
                else if (getParentFragment() instanceof MainPageFragment)
                    ((PopupFragment) getParentFragment()).addChildFragment(chatFragment, R.anim.slide_in_from_right, R.id.mainLayout);
            }
            chatJoinInProgress = false;
        }
    }

    /**
     * Rebuilds the avatar row from the event's picture list, refreshes the count and styles the
     * attend button from the local offline-event set.
     */
    private void refreshAttendees() {
        updateMemberCount();
        // Avatars are one twelfth of the screen width, so a 1080 px screen gives 90 px avatars.
        int size = AppUtils.getScreenSize(activity).x / 12;
        // Clearing first means repeated refreshes replace the row instead of appending duplicates.
        joinedImagesContainer.removeAllViews();
        for (String url : event.getUsersJoinedPics()) {
            final String image = ImageUtils.buildImageUrl(AppUtils.prefixWithMediaUrl(url), size, 0, AppTypes.MaskType.NO_MASK, 0, 15);
            addJoinedAvatar(activity, image, size, joinedImagesContainer);
        }
        if (GlobalData.getGlobal().getMySelf().hasOfflineEvent(event.getEventId())) {
            AppUtils.setBackgroundDrawable(attendButton, R.drawable.event_selected_button);
            attendButton.setText(AppUtils.translate(activity, "attending").toUpperCase());
            attendButton.setTextColor(ContextCompat.getColor(activity,R.color.event_details_enter_chat));
        } else {
            AppUtils.setBackgroundDrawable(attendButton, R.drawable.filter_button_right);
            attendButton.setText(AppUtils.translate(activity, "attend").toUpperCase());
            attendButton.setTextColor(ContextCompat.getColor(activity,R.color.event_details_button_text));
        }
    }

    /**
     * For example, 3 gives "3 " followed by the translated joined word. Zero or a negative count
     * uses the lowercased translation of "no" in place of the number. The text is underlined
     * because the row opens the attendee list.
     */
    private void updateMemberCount() {
        String counter = String.valueOf(event.getJoinCounter());
        counter += " " + AppUtils.translate(activity, "event_joined");
        if (event.getJoinCounter() <= 0) {
            counter = AppUtils.translate(activity, "no").toLowerCase() + " " + AppUtils.translate(activity, "event_joined");
        }
        Spannable spanString = new SpannableString(counter);
        spanString.setSpan(new UnderlineSpan(), 0, counter.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        membersText.setText(spanString);
    }

    /**
     * The view is added before its image loads, so the avatar order follows the list order
     * whatever the order of network responses. The left padding is a fifth of the size, 18 px for
     * 90 px avatars. A failed load shows a generated small avatar under the same mask.
     */
    private void addJoinedAvatar(final Context context, final String url, final int size, LinearLayout container) {								//adds a joined attendant image
        final ImageView imageView = new ImageView(context);
        imageView.setPadding(size / 5, 0, 0, 0);
        container.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        VolleySingleton.getInstance(context).getImageLoader().get(url, new com.android.volley.toolbox.ImageLoader.ImageListener() {

            @Override
            public void onResponse(ImageLoader.ImageContainer container, boolean arg1) {
                if (container.getBitmap() != null) ImageUtils.setMaskedImage(context, imageView,
                        container.getBitmap(), R.drawable.mask_android, size);
            }

            @Override
            public void onErrorResponse(VolleyError arg0) {
                ImageUtils.setMaskedImage(context, imageView,
                        AppUtils.getSmallAvatar(context, size, 1), R.drawable.mask_android, size);
            }
        }, size, 0, ImageView.ScaleType.FIT_XY);
    }

    @Override
    public void showPopup() {
    }

    /**
     * Handles a close request from the inside out and returns true when it closed something. The
     * order is: the photo sheet, then CompetitionFragment, then CompetitionFragment2, then the web
     * page, then the attendee list and finally the chat. It returns false when nothing is open.
     */
    @Override
    public boolean canOpen(Class c) {
        if (photoChooserDialog != null && photoChooserDialog.isOpen()) {
            photoChooserDialog.dismiss();
            return true;
        }
        Fragment competitionFragment = getChildFragmentManager().findFragmentByTag(CompetitionFragment.class.getName());
        // The competition screen gets the first chance to close its own children. If it reports
        // returning from a competition, the popup is captured into imageDummy and false is
        // returned without removing it; otherwise the screen slides out downward.
        if (competitionFragment != null) {
            if (((PopupFragment) competitionFragment).canOpen(null))
                return true;
            else if (((CompetitionFragment) competitionFragment).getReturningFromCompetition()) {
                ImageView imageDummy = rootView.findViewById(R.id.imageDummy);
                imageDummy.setVisibility(View.VISIBLE);
                imageDummy.setImageBitmap(ImageUtils.captureView(rootView));
                return false;
            } else
                removeChildFragment(competitionFragment, R.anim.slide_out_to_bottom);
            return true;
        }
        // The class-based removal is tried as well, for a competition screen not found under its
        // class-name tag.
        if (removeChildFragmentByClass(CompetitionFragment.class, R.anim.slide_out_to_bottom))
            return true;
        competitionFragment = getChildFragmentManager().findFragmentByTag(CompetitionFragment2.class.getName());
        if (competitionFragment != null) {
            if (((PopupFragment) competitionFragment).canOpen(null))
                return true;
            else if (((CompetitionFragment2) competitionFragment).getLeavingForGallery()) {
                ImageView imageDummy = rootView.findViewById(R.id.imageDummy);
                imageDummy.setVisibility(View.VISIBLE);
                imageDummy.setImageBitmap(ImageUtils.captureView(rootView));
                return false;
            } else
                removeChildFragment(competitionFragment, R.anim.slide_out_to_bottom);
            return true;
        }
        if (removeChildFragmentByClass(CompetitionFragment2.class, R.anim.slide_out_to_bottom))
            return true;
        if (removeChildFragmentByClass(EventWebFragment.class, R.anim.slide_out_to_right))
            return true;
        // When the attendee list closes, the row, count and attend button are redrawn from the
        // current event data.
        if (removeChildFragmentByClass(SpecificUsersFragment.class, R.anim.slide_out_to_right)) {
            refreshAttendees();
            return true;
        }
        // When the chat closes, the join button is restyled from the chat board's current state.
        if (removeChildFragmentByClass(ChatFragment.class, R.anim.slide_out_to_right)) {
            updateJoinChatButton();
            return true;
        }
        return false;
    }

    @Override
    public void onResult(Intent data) {
    }

    @Override
    public void dismissPopup() {
    }

    @Override
    public void notifyChildFragments() {
    }

    /**
     * Uploads the picked image with its crop and metadata. When a result arrives, the temporary
     * file at fullImagePath is deleted whether or not a file came back. A returned file is added
     * to the user's file list, which is then re-sorted. Both error callbacks show the network
     * error popup and leave the temporary file in place.
     */
    private void uploadPhoto(final String fullImagePath, Bitmap fullImage, ImageCropObject cropObject, FileModel model) {
        ApiClient.buildUserIdentity().uploadImage(fullImage, AppTypes.ImageUsage.FullImage, null, null, cropObject, model, new ApiClient.ImageUploadCallback() {

            @Override
            public void onResult(FileModel file) {
                if (fullImagePath != null) new File(fullImagePath).delete();
                if (file != null) {
                    GlobalData.getInstance().getMySelf().getFiles().add(file);
                    GlobalData.getInstance().getMySelf().sortFiles();
                }
            }

            @Override
            public void onComplete(String code) {
            }

            @Override
            public void onError(int code) {
                activity.showNetworkErrorPopup();
            }
        }, new ApiClient.CodeCallback() {

            @Override
            public void onError(int code) {
                activity.showNetworkErrorPopup();
            }
        });
    }

    /**
     * Lets the caller know whether this popup was closed by a tap that opened the photo page.
     */
    public boolean wasSlideshowOpened() {
        return openedSlideshow;
    }

    /**
     * Removing the handler's callbacks stops both countdowns, so no tick writes to views after
     * they are destroyed.
     */
    @Override
    public void onDestroyView() {
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Counts down to the start date when the status is 1 and to the end date otherwise; it is
     * reached here with status 2. The one-second reposting stops once the target time has passed.
     * There is no exception handling here, unlike startCountdown.
     */
    private void updateCompetitionCountdown(final Competition competition) {
        long millisLeft = competition.getStatus() == 1 ? competition.getFromDate().getTimeInMillis() - Calendar.getInstance().getTimeInMillis() : competition.getToDate().getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
        if (millisLeft >= 0) {
            String durationStr = AppUtils.formatDuration(millisLeft, activity);
            competitionInfoText.setText(AppUtils.translate(activity, "comp_happening").replace("<$time$>", durationStr).replace("<$competition$>", competition.getName()));
            countdownHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateCompetitionCountdown(competition);
                }
            }, 1000);
        }
    }
}
