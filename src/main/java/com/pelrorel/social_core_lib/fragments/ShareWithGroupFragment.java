/*
 * Shows the user's active private group chats as a staggered grid of masked avatars inside a
 * horizontal scroller. A tap on a group either opens a share overlay for a user or sends a shared
 * post into that group as a link message. onCreateView reads the share arguments, sizes items from
 * the screen width and loads the mask that fixes the item height. It then installs scroll snapping
 * and adds one view per filtered group through addGroupItem. addGroupItem places each item using
 * the rowIndex, columnIndex and columnCount cursor, which it advances itself, so items must be
 * added in order and only after the dimensions are set. canOpen closes the keyboard or an open
 * overlay before anything else is let through.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.HorizontalScrollListener;
import com.pelrorel.social_core_lib.customviews.MyHorizontalScrollView;
import com.pelrorel.social_core_lib.customviews.ObservableHorizontalScrollView;
import com.pelrorel.social_core_lib.customviews.PopUpView;
import com.pelrorel.social_core_lib.customviews.PopupOverlay;
import com.pelrorel.social_core_lib.interfaces.ActivityCallbacks;
import com.pelrorel.social_core_lib.interfaces.ChatEventListener;
import com.pelrorel.social_core_lib.feed.Post;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.ScaledBitmap;
import com.pelrorel.social_core_lib.utils.VolleySingleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

public class ShareWithGroupFragment extends PopupFragment implements ActivityCallbacks, ChatEventListener {

    RelativeLayout contentLayout;
    private View rootView;
    private BaseActivity activity;
    PopupOverlay overlay;
    private MyHorizontalScrollView scrollView;

    private Post sharePost;

    private Bitmap maskBitmap;

    /**
     * Rows alternate between these two counts, starting with the narrow one, to form a staggered
     * grid.
     */
    final int columnsNarrow = 3;
    final int columnsWide = 4;

    /**
     * Placement cursor, advanced by addGroupItem after each item it adds.
     */
    private int rowIndex = 0;
    private int columnIndex = 0;
    private int itemGap;

    private int itemWidthPx = 0;
    private int centerOffset;

    private String shareUserId = null;

    private String shareUserName = null;


    /**
     * Copied from the global chat board when the fragment is created, so items added to or removed
     * from the chat board afterwards are not reflected here.
     */
    ArrayList<ChatBoardItem> chatBoardItems = new ArrayList<>(GlobalData.getInstance().getChatBoard().getItems());

    private String competitionName;

    private TextView emptyText;

    private int columnCount;

    private RequestQueue requestQueue;

    private int itemHeight = 0;

    /**
     * Snap position the scroller rests at. onScrollChanged uses it to stop an edge position from
     * sliding past the center.
     */
    private final int STATE_START = 0;
    private final int STATE_END = 1;
    private final int STATE_CENTER = 2;

    private int scrollState = STATE_CENTER;

    private final double itemRatio = 0.13;

    /**
     * Last x reported by onScrollChanged; the touch-up snapping makes its decision from this
     * value.
     */
    private int lastScrollX = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.activity = (BaseActivity) getActivity();
        rootView = this.activity.getLayoutInflater().inflate(R.layout.share_with_group, null);

        observeKeyboard(null);
        bindViews(rootView);

        // Without a configured model the bare layout is returned, with no header text, sizing,
        // scroll handling or items.
        if(ConfigManager.getInstance().getConfig().getModel() == null) {
            return rootView;
        }

        AdManager.getInstance().hideBanner();

        // The 'searchGroups' key switches on share mode. The target user, post and competition
        // name are read here, and the header has '<$username$>' replaced by the name, or removed
        // when there is no name.
        if (getArguments() != null && getArguments().containsKey("searchGroups")) {

            ArrayList<ChatBoardItem> initialValues = new ArrayList<>(filterGroupItems(chatBoardItems));

            TextView headerTitle = rootView.findViewById(R.id.headerTitle);

            String sendToTranslation = AppUtils.translate(this.getContext(), "share_with_for_groups");

            shareUserId = getArguments().getString("shareUserId");
            shareUserName = getArguments().getString("shareUserName");
            sharePost = getArguments().getParcelable("sharePost");

            competitionName = getArguments().getString("competitionName");

            if(shareUserName != null) {
                sendToTranslation = sendToTranslation.replace("<$username$>", shareUserName);
                headerTitle.setText(sendToTranslation);
            } else {
                sendToTranslation = AppUtils.translate(activity, "share_with_for_groups").replace("<$username$>", "");
                headerTitle.setText(sendToTranslation);
            }
        }


        // Optional back header; its back action simply delegates to the activity.
        if (getArguments() != null && getArguments().containsKey("showHeader")) {
            RelativeLayout headerView = (RelativeLayout) rootView.findViewById(R.id.header);
            headerView.setVisibility(View.VISIBLE);

            View headerBack = headerView.findViewById(R.id.backClickWrap);
            TextView backText = headerView.findViewById(R.id.backText);

            backText.setText(AppUtils.translate(activity, "back"));

            AppUtils.enableTouchFade(headerBack);
            headerBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            });
        }

        /* Calculate dimensions */
        Point screenSize = AppUtils.getScreenSize(activity);
        // Order matters: refreshLayout scales the mask to itemWidthPx and derives itemHeight from
        // it, and addGroupItem needs both values. Example for a 1080 px wide screen: itemWidthPx =
        // 302, itemGap = (1080 - 906) / 3 - 1 = 57, centerOffset = 57 + 151 = 208.
        itemWidthPx = (int)(screenSize.x * 0.28);
        refreshLayout();
        itemGap = (screenSize.x - itemWidthPx * 3)/3 - 1;
        centerOffset = itemGap + itemWidthPx / 2;

        columnCount = columnsNarrow;

        RelativeLayout wrapper = rootView.findViewById(R.id.main_page_wrapper);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) wrapper.getLayoutParams();
        // The content is as wide as a four-column row plus gaps, 4*302 + 4*57 = 1436 px in the
        // example. That is wider than the screen, so the content can scroll.
        int totalWidth = ((columnsWide) * itemWidthPx ) + ((columnsWide) * itemGap);
        params.width = totalWidth;

        scrollView.setSmoothScrollingEnabled(true);
        scrollView.setScrollViewListener(new HorizontalScrollListener() {
            @Override
            public void onScrollChanged(ObservableHorizontalScrollView view, int x, int y, int oldx, int oldy) {

                // With the example values, target = 208 - 28 = 180, the center rest position. From
                // START the view may not scroll right of 180, and from END it may not scroll left
                // of it, so one gesture moves at most from an edge back to the center. In CENTER
                // the state is updated from the previous x: above 302 means END and below 57 means
                // START.
                int target = centerOffset - itemGap/2;

                if(scrollState == STATE_START && x > target) {
                    scrollView.scrollTo(target, y);
                    x = target;
                } else if (scrollState == STATE_END && x < target) {
                    scrollView.scrollTo(target, y);
                    x = target;
                } else {
                    if(lastScrollX > centerOffset + itemWidthPx/2 - itemGap) {
                        scrollState = STATE_END;
                    } else if (lastScrollX < itemGap) {
                        scrollState = STATE_START;
                    }
                }

                lastScrollX = x;
            }
        });

        // Only ACTION_UP is consumed, to snap to one of three positions. Other events return false
        // so the scroll view still scrolls on its own.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean consumed = true;

                switch (event.getAction()) {

                    case MotionEvent.ACTION_UP:

                        // With the example values, lastScrollX above 302 snaps to 359, below 57
                        // snaps to 0, and anything else snaps back to 180.
                        if(lastScrollX > centerOffset + itemWidthPx/2 - itemGap) {
                            scrollView.scrollTo(centerOffset + itemWidthPx/2, 0);
                            scrollState = STATE_END;
                        } else if (lastScrollX < itemGap) {
                            scrollView.scrollTo(0, 0);
                            scrollState = STATE_START;
                        } else {
                            scrollView.scrollTo(centerOffset - itemGap/2, 0);
                            scrollState = STATE_CENTER;
                        }

                        break;
                    default:
                        consumed = false;
                }

                return consumed;
            }
        });

        // Starts at the center rest position, which matches the initial scrollState.
        scrollView.setInitialScroll(centerOffset - itemGap/2);

        ArrayList<ChatBoardItem> cbItems = filterGroupItems(chatBoardItems);

        // Groups are added one by one in chat board order. When there are none, only the empty
        // text is shown.
        if(cbItems.size() > 0 && cbItems != null) {
            for (int i = 0; i < filterGroupItems(chatBoardItems).size(); i++) {
                addGroupItem(cbItems.get(i));
            }
        } else {
            emptyText.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void showPopup() {

    }

    /**
     * Returns true when this fragment used the request itself, either by hiding an open keyboard
     * or by closing the share overlay. While the overlay is still animating it is left alone, but
     * true is still returned.
     */
    @Override
    public boolean canOpen(Class aClass) {

        if(keyboardOpen) {
            AppUtils.hideKeyboard(rootView);
            return true;
        } else {
            if(overlay != null && overlay.isMenuOpen()) {

                if(!overlay.isAnimating()) {
                    overlay.slideOut();
                    overlay.dismiss();
                }

                return true;

            } else {
                return false;
            }
        }

    }

    @Override
    public void onResult(Intent intent) {

    }

    @Override
    public void dismissPopup() {

    }

    @Override
    public void notifyChildFragments() {

    }

    @Override
    public HashMap<String, Object> getParams() {
        return null;
    }

    @Override
    public void onChatMessage(final ChatMessage message) {

    }

    /**
     * Keeps only items that are group chats, not public and ACTIVE. The order is preserved, the
     * result is a new list, and the input list is not changed.
     */
    public ArrayList<ChatBoardItem> filterGroupItems(ArrayList<ChatBoardItem> initialValues) {

        ArrayList<ChatBoardItem> filteredItems = new ArrayList<>();

        for(int i = 0; i < initialValues.size(); i++) {
            if(
                    initialValues.get(i).getChatType() == ChatBoardItem.ChatType.GROUP &&
                    initialValues.get(i).isPublicChat() == false &&
                    initialValues.get(i).getStatus() == ChatBoardItem.Status.ACTIVE
            )   {
                filteredItems.add(initialValues.get(i));
            }
        }

        return filteredItems;
    }


    public void bindViews(View v) {

        scrollView = (MyHorizontalScrollView) v.findViewById(R.id.horizontalScroll);
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.content_layout);
        emptyText = (TextView) rootView.findViewById(R.id.shre_with_empty);

    }

    public void refreshLayout() {

        loadMask();

    }

    /**
     * The mask is scaled to the item width, and its scaled height becomes both the height of every
     * item and the row step.
     */
    private void loadMask() {

        try {
            maskBitmap = new ScaledBitmap(activity.getResources(), R.drawable.mask_android_gradient, itemWidthPx).getBitmap();
        } catch (IOException e) {
            e.printStackTrace();
        }

        itemHeight = ImageUtils.getScaledHeight(maskBitmap, itemWidthPx);

    }


    /**
     * Computes the item's position from the cursor, starts an image load for its avatar, advances
     * the cursor and wires the tap action. Even (narrow) rows are shifted by centerOffset and odd
     * (wide) rows by itemGap/2, so narrow items sit between wide ones.
     */
    private void addGroupItem(final ChatBoardItem item) {

        int i = rowIndex;
        int j = columnIndex;
        // With the example sizes, row 0 items start at x = 208, 567 and 926, and row 1 items at
        // 28, 387, 746 and 1105.
        int rowTop = i * itemHeight;
        int columnLeft = j * (itemWidthPx + itemGap);

        int shift = (i % 2 == 0) ? centerOffset : itemGap/2;

        RelativeLayout itemLayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.share_with_group_item, null);

        AppUtils.enableTouchFade(itemLayout);

        final ImageView avatar = (ImageView) itemLayout.findViewById(R.id.maskImage);

        // Each row is pulled up by 13% of the item height per row index, so rows overlap. With
        // itemHeight 300, row 1 sits at 300 - 39 = 261 and row 2 at 600 - 78 = 522.
        int shiftAmount = (int) (itemHeight * 0.13) * i;

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.leftMargin = shift + columnLeft;
        layoutParams.topMargin = rowTop - shiftAmount;
        layoutParams.width = itemWidthPx;
        layoutParams.height = itemHeight;

        itemLayout.setLayoutParams(layoutParams);

        requestQueue = VolleySingleton.getInstance(activity).getRequestQueue();
        // Volley decodes the picture to fit within itemWidthPx by itemHeight and calls back on the
        // main thread. A picture is masked with the same gradient; a null picture or an error
        // shows the masked group placeholder instead.
        ImageRequest pictureRequest = new ImageRequest(
                AppUtils.prefixWithMediaUrl(item.getImage()),
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap picture) {
                        try
                        {
                            Bitmap maskedPicture;

                            if (picture != null) {

                                maskedPicture = ImageUtils.applyMask(activity, picture, R.drawable.mask_android_gradient, itemWidthPx);
                                avatar.setImageBitmap(maskedPicture);

                            } else {

                                ImageUtils.setMaskedPlaceholder(avatar, R.drawable.group_avatar, R.drawable.mask_android_gradient);

                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }, itemWidthPx, itemHeight, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                try
                {
                    ImageUtils.setMaskedPlaceholder(avatar, R.drawable.group_avatar, R.drawable.mask_android_gradient);

                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        );
        requestQueue.add(pictureRequest);


        // After the third item of a narrow row or the fourth of a wide row, the cursor moves to
        // the next row and the column count flips.
        columnIndex++;

        if(columnIndex % columnCount == 0) {
            rowIndex++;
            columnIndex = 0;
            columnCount = (columnCount == columnsNarrow) ? columnsWide : columnsNarrow;
        }

        TextView itemName = (TextView) itemLayout.findViewById(R.id.usernameTemplate);
        itemName.setText(item.getName());

        contentLayout.addView(itemLayout);

        // Consumes every touch on the avatar and acts only on release. With a share user set it
        // opens the overlay for this group's chat; otherwise, with a post set, it sends a link
        // message. With neither set, a tap does nothing.
        avatar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    if(shareUserId != null) {
                        showShareDialog(item.getChatId());

                    } else if (sharePost != null) {

                        ChatMessage.MessageLink link = null;
                        // Own posts use the competition or own-photo wording, and others' posts
                        // use the other-photo wording. The link target is the post id, a slash and
                        // the post owner's user id.
                        if(sharePost.getUserId().equals(GlobalData.getInstance().getMySelf().getUserId())) {

                            if(sharePost.getCompetitionId() != null) {
                                String msg = AppUtils.translate(activity, "share_comp")
                                        .replace("<$competition$>", competitionName) + ".\n" +
                                        AppUtils.translate(getContext(), "tap_here_to_see_image");
                                String text = AppUtils.translate(getContext(), "tap_here_to_see_image");
                                link = new ChatMessage.MessageLink(msg, ChatMessage.MessageLink.LinkType.IMAGE, text, sharePost.getPostId() + "/" + GlobalData.getInstance().getMySelf().getUserId());
                            } else {
                                String msg = AppUtils.translate(activity, "share_my_photo") + ".\n" +
                                        AppUtils.translate(getContext(), "tap_here_to_see_image");
                                String text = AppUtils.translate(getContext(), "tap_here_to_see_image");
                                link = new ChatMessage.MessageLink(msg, ChatMessage.MessageLink.LinkType.IMAGE, text, sharePost.getPostId() + "/" + GlobalData.getInstance().getMySelf().getUserId());
                            }

                        } else {
                            String msg = AppUtils.translate(activity, "share_others_photo") + ".\n" +
                                    AppUtils.translate(getContext(), "tap_here_to_see_image");
                            String text = AppUtils.translate(getContext(), "tap_here_to_see_image");
                            link = new ChatMessage.MessageLink(msg, ChatMessage.MessageLink.LinkType.IMAGE, text, sharePost.getPostId() + "/" + sharePost.getUserId());
                        }
                        // A fresh random UUID identifies each message, so repeated taps send
                        // separate messages.
                        ChatMessage shareMessage = new ChatMessage(ChatMessage.MessageType.LINK, Calendar.getInstance(), null, item.getChatId(), ChatMessage.MessageOwner.OTHER, UUID.randomUUID().toString(), null, GlobalData.getInstance().getMySelf().getUserId(), ChatBoardItem.ChatType.GROUP);
                        shareMessage.setLink(link);

                        // On success a confirmation popup is shown, and leaving the screen waits
                        // until it is dismissed. On failure the screen stays open and a network
                        // error popup is shown.
                        activity.sendChatMessage(shareMessage, new BaseActivity.ChatSendCallback() {
                            @Override
                            public void onSuccess(boolean success) {
                                new PopUpView(getContext()).show((ViewGroup) rootView, AppUtils.translate(activity, "photo_shared"), true, new PopUpView.DismissCallback() {
                                    @Override
                                    public void onDismiss() {

                                        activity.onBackPressed();

                                    }
                                });
                            }
                            @Override
                            public void onFailure() {
                                activity.showNetworkErrorPopup();
                            }
                        });
                    }
                }
                return true;
            }
        });
    }

    /**
     * Stored in overlay so that canOpen can close it later; each call creates a new overlay.
     */
    private void showShareDialog(String id) {

        overlay  = new PopupOverlay(activity);

        overlay.show((ViewGroup) rootView, shareUserId, shareUserName, id, true);

    }


}
