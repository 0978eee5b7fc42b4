/*
 * Builds a full-screen panel that slides up over a given layout to list the users who asked to
 * join an activity. The panel shows a member count, a label for the activity's sub-category and an
 * optional description. show() fills the texts, attaches and animates the view, then fetches
 * member profiles asynchronously and hands them to a list adapter. The adapter's accept, decline
 * and profile callbacks refresh the group-chat button and forward events to a
 * GroupChatJoinListener. show() stores the activity in a field that onJoinStatusChanged and
 * updateCreateGroupButton read, so it must run before either. dismissAnimated() slides the panel
 * down and detaches it when the animation ends.
 */
package com.pelrorel.social_core_lib.customviews;


import com.pelrorel.resources.R;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.adapters.JoinedMembersAdapter;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.useractivities.Activity;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppUtils;

import java.util.ArrayList;

public class ActivityMembersView extends RelativeLayout {
    Activity activity;

    public ActivityMembersView(Context context) {
        super(context);
        setUp();
    }

    /**
     * Inflates the layout into this view and keeps it invisible until show() animates it in.
     * bindViews must run before the font, fade and click setup because they read the bound fields.
     */
    private void setUp() {

        LayoutInflater li = LayoutInflater.from(getContext());
        li.inflate(R.layout.show_members_joined_activity, this);
        this.setVisibility(View.INVISIBLE);

        bindViews();
        applyFont();
        enableButtonFades();

        backButtonWrap.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAnimated();
            }
        });

        setTag("showMembersJoinedTag");
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.appBgColor));

        // swallow touches so they don't reach views underneath
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Returning true consumes every touch on the panel, including touches outside its
                // child views.
                return true;
            }
        });
    }


    private ListView membersListView;
    private TextView firstRowText;
    private TextView secondRowText;
    private RelativeLayout backButtonWrap;
    private RelativeLayout createGroupButton;
    private TextView createGroupTitle;
    private TextView createGroupSubtitle;

    private TextView noUsersText;
    private TextView descriptionText;

    private void bindViews() {
        membersListView = (ListView) findViewById(R.id.membersJoinedLview);
        firstRowText = (TextView) findViewById(R.id.firstRow);
        secondRowText = (TextView) findViewById(R.id.secondRow);
        backButtonWrap = (RelativeLayout) findViewById(R.id.backClickWrap);
        createGroupButton = (RelativeLayout) findViewById(R.id.createGroupButton);

        createGroupTitle = (TextView) findViewById(R.id.createGroupText1);
        createGroupSubtitle = (TextView) findViewById(R.id.createGroupText2);
        noUsersText = (TextView) findViewById(R.id.noUsersTextView);
        descriptionText = (TextView) findViewById(R.id.act_description);
    }


    private void applyFont() {
        // Casts the context to BaseActivity, so this view must be built with such a context or the
        // cast throws.
        AppUtils.applyTypeface((BaseActivity) getContext(), firstRowText, R.raw.lato_regular);
    }

    private void enableButtonFades() {
        AppUtils.enableTouchFade(backButtonWrap);
        AppUtils.enableTouchFade(createGroupButton);
    }

    public void show(final Activity activity, RelativeLayout layout, final GroupChatJoinListener listener) {
        this.activity = activity;
        // More than one member uses the plural key. Zero and one both use the singular key, so
        // zero members gives "0 " followed by the user_want_to_join text.
        if (activity.getMembers().size() > 1) {
            firstRowText.setText(activity.getMembers().size() + " " + AppUtils.translate(getContext(), "users_want_to_join"));
        } else {
            firstRowText.setText(activity.getMembers().size() + " " + AppUtils.translate(getContext(), "user_want_to_join"));
        }
        if (activity.getOtherText() != null && !activity.getOtherText().toString().isEmpty()) {
            secondRowText.setText(activity.getOtherText());
        } else {

            // Without other text, the label is a translation keyed by sub-category id, so
            // sub-category 7 looks up "activity_7".
            secondRowText.setText(AppUtils.translate(getContext(), "activity_" + activity.getSubCatId()));
        }

        if (!"".equals(activity.getText())) {
            descriptionText.setText(activity.getText());
            descriptionText.setVisibility(View.VISIBLE);
        }


        AdManager.getInstance().hideBanner();
        // Layout params are read only after addView, because the parent supplies them. The cast
        // assumes the parent is a RelativeLayout.
        layout.addView(ActivityMembersView.this);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;

        setLayoutParams(params);

        // Starts one full height of this view below its place and slides up over 500 ms.
        // Fill-after holds the end position.
        TranslateAnimation anim = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        anim.setDuration(500);
        anim.setFillAfter(true);
        setVisibility(View.VISIBLE);
        startAnimation(anim);

        // With no members, only the empty text is shown, and the group button keeps its layout
        // state.
        if (activity.getMembers().isEmpty()) {
            noUsersText.setVisibility(View.VISIBLE);
        } else {
            updateCreateGroupButton();
        }

        createGroupButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Without a chat id the listener is asked to create a group; otherwise the
                    // existing chat is opened.
                    if (activity.getChatId() == null) {
                        listener.onCreateGroupClicked();
                    } else {
                        listener.onOpenGroupChat(activity.getChatId());
                    }
                }
            }
        });

        // Profiles arrive asynchronously, and the adapter is set only on a result. On error the
        // list stays empty.
        ApiClient.buildUserIdentity().fetchFetishers(getContext(), activity.getMembers(), new ApiClient.FetisherListener() {
            @Override
            public void onResult(final ArrayList<WPRFetisher> list) {
                // Casts the context to android.app.Activity to borrow its inflater.
                membersListView.setAdapter(new JoinedMembersAdapter(list, ((android.app.Activity) getContext()).getLayoutInflater(), activity, new JoinedMembersAdapter.MemberActionListener() {
                    @Override
                    public void onAccept(WPRFetisher user) {
                        // Accepting can raise the accepted count past the button's threshold, so
                        // the button state is rechecked.
                        updateCreateGroupButton();
                        listener.onMembersChanged();
                    }

                    @Override
                    public void onDecline(final WPRFetisher user) {
                        // Declining sends a request only for users who are not already accepted.
                        // On completion the user leaves the adapter's list and the adapter
                        // redraws; on error the list is unchanged.
                        if (!activity.getAcceptedMembers().contains(user.getUserId())) {
                            ApiClient.buildUserIdentity().submitRequest(getContext(), activity.getActivityId(), user.getUserId(), new ApiClient.CloseCallback() {
                                @Override
                                public void onComplete() {
                                    list.remove(user);
                                    ((JoinedMembersAdapter) membersListView.getAdapter()).notifyDataSetChanged();
                                }

                                @Override
                                public void onError(int error) {

                                }
                            });

                        }
                    }

                    @Override
                    public void onViewProfile(WPRFetisher user) {
                        listener.onMemberSelected(user);

                    }
                }));
            }

            @Override
            public void onError(int error) {

            }
        });
    }

    public interface GroupChatJoinListener {
        void onOpenGroupChat(String chatId);

        void onMemberSelected(WPRFetisher member);

        void onCreateGroupClicked();

        void onMembersChanged();
    }

    /**
     * Slides down by the view's own height over 500 ms. Fill-after keeps the panel off-screen
     * until it is removed.
     */
    public void dismissAnimated() {
        TranslateAnimation anim = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
        anim.setDuration(500);
        anim.setFillAfter(true);

        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            // Removal waits for the animation to end so that the slide-out stays visible.
            @Override
            public void onAnimationEnd(Animation animation) {
                ((ViewGroup) ActivityMembersView.this.getParent()).removeView(ActivityMembersView.this);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        this.startAnimation(anim);
    }

    /**
     * Stores the chat id on the activity set by show() and refreshes the button, so the next tap
     * opens that chat.
     */
    public void onJoinStatusChanged(String chatId) {
        activity.setChatId(chatId);
        updateCreateGroupButton();
    }

    /**
     * Only GROUP activities show the button, and other types leave it untouched. Without a chat
     * id, the button is enabled at full opacity only when more than one member is accepted: two
     * accepted enables it, while one leaves it disabled at half opacity. With a chat id, it is
     * relabelled as a join button and the subtitle is hidden.
     */
    private void updateCreateGroupButton() {
        if (activity.getType() == Activity.ActivityType.GROUP) {
            createGroupButton.setVisibility(View.VISIBLE);
            if (activity.getChatId() == null) {
                if (activity.getAcceptedMembers().size() > 1) {
                    AppUtils.setAlphaCompat(createGroupButton, 1);
                    createGroupButton.setEnabled(true);
                } else {
                    AppUtils.setAlphaCompat(createGroupButton, 0.5F);
                    createGroupButton.setEnabled(false);
                }
            } else {
                AppUtils.setAlphaCompat(createGroupButton, 1);
                createGroupButton.setEnabled(true);
                createGroupTitle.setText(AppUtils.translate(getContext(), "join_group_chat_btn"));
                createGroupSubtitle.setVisibility(View.GONE);
            }

        }
    }
}
