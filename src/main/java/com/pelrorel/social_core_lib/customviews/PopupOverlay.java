/*
 * Share menu added on top of a given parent view, with a blurred snapshot of that parent as its
 * backdrop. It offers three preset messages naming a user, plus a fourth choice that opens a
 * free-text field; the close button then sends that text. Every send builds a profile link message
 * and hands it to the hosting BaseActivity. The menu then slides away and a confirmation popup
 * appears, whose dismissal fades the overlay out and triggers the activity's back action. Callers
 * can ask whether the menu is open or animating, and can collapse the text field.
 */
package com.pelrorel.social_core_lib.customviews;


import com.pelrorel.resources.R;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.BaseActivity.ChatSendCallback;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem.ChatType;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.chatutils.ChatMessage.MessageLink;
import com.pelrorel.social_core_lib.chatutils.ChatMessage.MessageOwner;
import com.pelrorel.social_core_lib.chatutils.ChatMessage.MessageType;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;

import java.util.Calendar;
import java.util.UUID;

public class PopupOverlay extends RelativeLayout implements View.OnClickListener {

    /**
     * userId is the profile the shared link points to; username fills the placeholder in the share
     * texts.
     */
    private String userId, username;
    private boolean isGroup;
    /**
     * Passed into the built ChatMessage; its place among the constructor arguments differs between
     * the private and group forms.
     */
    private String senderId;

    /**
     * Set by show(); the overlay adds itself to this view and removes itself from it when the
     * fade-out ends.
     */
    ViewGroup parentView;
    /**
     * Field initializers run after the super constructor, so getContext() already returns the
     * passed context here. Used only for the confirmation popup after a send.
     */
    PopUpView shareHelper = new PopUpView(getContext());

    private TextView closeButton;
    /**
     * Shown in the counter as the limit, e.g. 12/160 after twelve typed characters.
     */
    private int maxMessageLength = 160;
    private EditText ownMessageInput;
    private TextView charCount;
    private RelativeLayout messageWrapper, backWrapper;
    /**
     * True from show() until a slideOut() finishes; the fade-out on its own does not clear it.
     */
    private boolean isMenuOpen = false;


    public PopupOverlay(Context context) {
        super(context);
    }

    /**
     * Needs an Activity context, since the overlay inflates through the activity and later casts
     * the context to BaseActivity when sending.
     */
    public void show(ViewGroup parentView, String userId, String username, String senderId, boolean isGroup) {

        isMenuOpen = true;

        this.userId = userId;
        this.senderId = senderId;
        this.username = username;
        this.isGroup = isGroup;
        this.parentView = parentView;

        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.favorite_share_popup_menu, this);

        parentView.addView(this);

        closeButton = (TextView) findViewById(R.id.close_favorites_share_menu);
        TextView three = (TextView) findViewById(R.id.option3);
        TextView two = (TextView) findViewById(R.id.option2);
        TextView one = (TextView) findViewById(R.id.option1);
        TextView four = (TextView) findViewById(R.id.option4);
        ownMessageInput = (EditText) findViewById(R.id.own_message);
        messageWrapper = (RelativeLayout) findViewById(R.id.message_wrapper);
        backWrapper = (RelativeLayout) findViewById(R.id.back_wrapper);
        charCount = (TextView) findViewById(R.id.char_count);

        // set strings
        closeButton.setText(AppUtils.translate(getContext(), "close10").toUpperCase());

        // Options 1 and 3 take the texts numbered 3 and 1, so on screen option3 shows message 1.
        // Group chats use a separate set of keys. Each text has its placeholder replaced by the
        // username.
        if (!isGroup) {
            three.setText(AppUtils.translate(getContext(), "share_msg_1_button").replace("<$username$>", username));
            two.setText(AppUtils.translate(getContext(), "share_msg_2_button").replace("<$username$>", username));
            one.setText(AppUtils.translate(getContext(), "share_msg_3_button").replace("<$username$>", username));
            four.setText(AppUtils.translate(getContext(), "share_msg_4_button").replace("<$username$>", username));
        } else {
            three.setText(AppUtils.translate(getContext(), "share_msg_group_1_button").replace("<$username$>", username));
            two.setText(AppUtils.translate(getContext(), "share_msg_group_2_button").replace("<$username$>", username));
            one.setText(AppUtils.translate(getContext(), "share_msg_group_3_button").replace("<$username$>", username));
            four.setText(AppUtils.translate(getContext(), "share_msg_group_4_button").replace("<$username$>", username));
        }

        AppUtils.enableTouchFade(closeButton);
        AppUtils.enableTouchFade(three);
        AppUtils.enableTouchFade(two);
        AppUtils.enableTouchFade(one);
        AppUtils.enableTouchFade(four);

        final ImageView blurredView = (ImageView) findViewById(R.id.favorite_share_menu_blurred);
        Bitmap sourceBitmap = ImageUtils.captureViewBitmap(parentView);
        // The parent is captured and blurred for the backdrop. The capture is recycled right
        // after, so blurBitmap must return a different bitmap.
        Bitmap blurredBitmap = ImageUtils.blurBitmap(getContext().getApplicationContext(), sourceBitmap, 3);
        sourceBitmap.recycle();
        blurredView.setImageBitmap(blurredBitmap);

        ownMessageInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence cs, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Recounts after every edit, so the counter also follows pasted and deleted text.
                charCount.setText(ownMessageInput.getText().length() + "/" + maxMessageLength);
            }

        });

        // consumes touches on the blurred backdrop
        blurredView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                }

                return true;
            }
        });

        // All five controls share onClick, which tells them apart by view id.
        closeButton.setOnClickListener(this);
        three.setOnClickListener(this);
        two.setOnClickListener(this);
        one.setOnClickListener(this);
        four.setOnClickListener(this);
        backWrapper.setOnClickListener(this);


        fadeIn();
    }


    public void dismiss() {
        // Runs only the background fade. The menu's slide-out is separate, so callers also start
        // slideOut() when the menu is still in place.
        fadeOutAndRemove();
    }

    private void fadeIn() {
        View blurredView = findViewById(R.id.favorite_share_menu_background);
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(500);
        blurredView.startAnimation(animation);

        // Over the same 500 ms as the background fade-in, the menu slides up from one of its own
        // heights below.
        RelativeLayout menuWrapper = (RelativeLayout) findViewById(R.id.favorite_share_menu);
        TranslateAnimation animation1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);

        animation1.setDuration(500);
        menuWrapper.startAnimation(animation1);

    }

    private void fadeOutAndRemove() {
        View blurredView = findViewById(R.id.favorite_share_menu_background);
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal waits for the end of the 500 ms fade, so the overlay stays visible until
                // the fade finishes.
                parentView.removeView(PopupOverlay.this);
            }
        });
        blurredView.startAnimation(animation);
    }

    public void slideOut() {
        RelativeLayout menuWrapper = (RelativeLayout) findViewById(R.id.favorite_share_menu);
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);

        animation.setDuration(500);
        // Fill-after keeps the menu at its slid-out position once the animation ends; without it
        // the menu would jump back while the overlay is still fading or the confirmation is shown.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The menu counts as closed only once it is fully off screen.
                isMenuOpen = false;
            }
        });
        menuWrapper.startAnimation(animation);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_favorites_share_menu) {

            // With the free-text field shown, the close button reads "send". This branch sends the
            // typed text followed by two translated profile hint strings.
            if (messageWrapper.getVisibility() == View.VISIBLE) {
                sendShare(ownMessageInput.getText().toString() + " " +
                        AppUtils.translate(getContext(), "tap_here_to_see_profile") + " " +
                        AppUtils.translate(getContext(), "check_him_out_see_profile"), isGroup);

                AppUtils.hideKeyboard(ownMessageInput);

                slideOut();
                // The overlay stays in place under the confirmation. Only when that popup is
                // dismissed does the overlay fade out and the activity's back action run.
                shareHelper.show(PopupOverlay.this, AppUtils.translate(getContext(), "guy_shared"), false, new PopUpView.DismissCallback() {

                    @Override
                    public void onDismiss() {
                        dismiss();
                        ((BaseActivity) getContext()).onBackPressed();
                    }
                });
            } else {
                // The slide-out and the fade-out run together, each over 500 ms.
                slideOut();
                dismiss();
            }
        } else if (v.getId() == R.id.option1) {

            // The option's on-screen text, which already holds the username, is passed through
            // translate before sending.
            sendShare(AppUtils.translate(getContext(), ((TextView) findViewById(R.id.option1)).getText().toString()), isGroup);

            slideOut();
            shareHelper.show(PopupOverlay.this, AppUtils.translate(getContext(), "guy_shared"), false, new PopUpView.DismissCallback() {

                @Override
                public void onDismiss() {
                    dismiss();
                    ((BaseActivity) getContext()).onBackPressed();
                }
            });

        } else if (v.getId() == R.id.option2) {
            sendShare(AppUtils.translate(getContext(), ((TextView) findViewById(R.id.option2)).getText().toString()), isGroup);
            slideOut();
            shareHelper.show(PopupOverlay.this, AppUtils.translate(getContext(), "guy_shared"), false, new PopUpView.DismissCallback() {

                @Override
                public void onDismiss() {
                    dismiss();
                    ((BaseActivity) getContext()).onBackPressed();
                }
            });


        } else if (v.getId() == R.id.option3) {
            sendShare(AppUtils.translate(getContext(), ((TextView) findViewById(R.id.option3)).getText().toString()), isGroup);

            slideOut();
            shareHelper.show(PopupOverlay.this, AppUtils.translate(getContext(), "guy_shared"), false, new PopUpView.DismissCallback() {

                @Override
                public void onDismiss() {
                    dismiss();
                    ((BaseActivity) getContext()).onBackPressed();
                }
            });

        } else if (v.getId() == R.id.option4) {
            // Switches to free-text mode: shows the field and back arrow, turns the close button
            // into a send button, and refreshes the counter for any text left from before.
            backWrapper.setVisibility(View.VISIBLE);
            messageWrapper.setVisibility(View.VISIBLE);
            closeButton.setText(AppUtils.translate(getContext(), "send"));
            charCount.setText(ownMessageInput.getText().length() + "/" + maxMessageLength);
        } else if (v.getId() == R.id.back_wrapper) {
            // Leaves the typed text in the field, so reopening free-text mode shows it again.
            backWrapper.setVisibility(View.GONE);
            messageWrapper.setVisibility(View.GONE);
            closeButton.setText(AppUtils.translate(getContext(), "close9").toUpperCase());

        }
    }

    /********** Send share message to user *********/
    private void sendShare(String shareMessage, boolean isGroup) {
        // The link text is the message with any remaining placeholder replaced, then a full stop,
        // a line break and the profile hint. It is a PROFILE link pointing at userId.
        MessageLink link = new MessageLink(shareMessage.replace("<$username$>",
                username) +
                ".\n" +
                AppUtils.translate(getContext(), "tap_here_to_see_profile"), MessageLink.LinkType.PROFILE, AppUtils.translate(getContext(),
                "tap_here_to_see_profile"), userId);

        ChatMessage chatMessage;
        // Private shares are built as own messages. Group shares use the group constructor with
        // OTHER ownership and ChatType.GROUP.
        if (!isGroup) {
            chatMessage = new ChatMessage(
                    MessageType.LINK,
                    Calendar.getInstance(),
                    null,
                    MessageOwner.MINE,
                    UUID.randomUUID().toString(),
                    senderId, GlobalData.getInstance().getMySelf().getUserId());

            chatMessage.setLink(link);
        } else {
            chatMessage = new ChatMessage(
                    MessageType.LINK,
                    Calendar.getInstance(),
                    null,
                    senderId, MessageOwner.OTHER,
                    UUID.randomUUID().toString(),
                    null, GlobalData.getInstance().getMySelf().getUserId(),
                    ChatType.GROUP);

            chatMessage.setLink(link);
        }

        ((BaseActivity) getContext()).sendChatMessage(chatMessage, new ChatSendCallback() {


            @Override
            public void onSuccess(boolean asPrivate) {

            }

            // Success is ignored; a failed send shows the activity's network error popup.
            @Override
            public void onFailure() {
                ((BaseActivity) getContext()).showNetworkErrorPopup();
            }
        });
    }

    public boolean collapseIfExpanded() {
        // Returns true only when it closed the free-text field and restored the close label;
        // otherwise it changes nothing.
        if (messageWrapper.getVisibility() == View.VISIBLE) {
            backWrapper.setVisibility(View.GONE);
            messageWrapper.setVisibility(View.GONE);
            closeButton.setText(AppUtils.translate(getContext(), "close9").toUpperCase());
            return true;
        }
        return false;
    }

    public boolean isMenuOpen() {
        return isMenuOpen;
    }

    public boolean isAnimating() {
        // True while the menu or its background has an animation that has started and not yet
        // ended.
        return isRunning(findViewById(R.id.favorite_share_menu)) || isRunning(findViewById(R.id.favorite_share_menu_background));
    }

    private static boolean isRunning(View view) {
        // A missing view, or one with no animation, counts as not running.
        Animation animation = view == null ? null : view.getAnimation();
        return animation != null && animation.hasStarted() && !animation.hasEnded();
    }
}
