/*
 * Shows one post at the top of a scrolling screen with its comments below it, and lets the user
 * page in older comments, post, delete, report and reply to comments, and open likes lists and
 * profiles. onCreateView reads the "user" and "post" arguments, builds a one-item PostFeedAdapter
 * for the post and fetches the newest comments. "Load earlier" fetches older pages and inserts
 * them above the existing rows while keeping the scroll position. Comment rows are children of
 * commentsContainer; loadedCount is the offset for the next request, and the post's comment
 * counter is changed on post and delete so the adapter redraws it. Likes lists, replies and
 * profiles open as child fragments, and canOpen closes the keyboard, a child screen or an overlay
 * one step per back press.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.ReportAMemberActivity;
import com.pelrorel.social_core_lib.adapters.PostFeedAdapter;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.ActionSheet;
import com.pelrorel.social_core_lib.customviews.MyTextView;
import com.pelrorel.social_core_lib.customviews.SharePopupMenu;
import com.pelrorel.social_core_lib.entities.FileModel;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.enumerators.GeneralEnumerator;
import com.pelrorel.social_core_lib.feed.Comment;
import com.pelrorel.social_core_lib.feed.Post;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import github.ankushsachdeva.emojicon.EmojiconEditText;

import java.util.ArrayList;
import java.util.HashMap;

public class CommentsFragment extends PopupFragment implements View.OnClickListener{

    /**
     * Number of comments fetched when the screen opens; if the post's counter is at most 5, the
     * load-earlier control is hidden before any request returns.
     */
    private final int initialCommentCount = 5;
    /**
     * Number of older comments requested on each tap of the load-earlier control.
     */
    private final int pageSize = 20;

    private RelativeLayout rootView;
    private LinearLayout commentsContainer;
    private MyTextView backText;
    private RelativeLayout backWrap;
    private MyTextView loadEarlierText;
    private RelativeLayout swipeInnerLayout;

    private ListView postContainer;
    private SwipeRefreshLayout swipeRefresh;
    private WPRFetisher user;
    private ScrollView mainScrollView;
    private EmojiconEditText commentEditText;
    private TextView sendButton;
    private RelativeLayout editCommentWrapper;
    private ImageView smileyButton;

    /**
     * Count of comments received from the server so far, sent as the offset of the next
     * loadComments request. It grows by the size of each response; posting or deleting a comment
     * here does not change it.
     */
    private int loadedCount = 0;
    /**
     * Set while a comment request is in flight and cleared in both the result and error callbacks,
     * so overlapping loads are dropped, not queued.
     */
    private boolean loadingComments = false;

    private Post post;
    /**
     * Summed height of the rows inserted by one load-earlier response, used to pad the layout and
     * then scroll by the same amount; reset to 0 once that scroll has run.
     */
    private int pendingHeight = 0;
    private BaseActivity activity;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent and kept as a RelativeLayout because the report menu is later
        // added to it as an overlay.
        this.rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_feed_comment, null);

        activity = (BaseActivity) getActivity();

        bindViews();
        styleViews();
        setClickListeners();

        AdManager.getInstance().hideBanner();

        // Without arguments no post or user is set and setupCommentList is skipped; when arguments
        // exist, setupCommentList calls post.getCommentsCounter() and user.getUserId(), so both
        // "post" and "user" must be present.
        if (getArguments() != null){
            if (getArguments().containsKey("user")){
                this.user = getArguments().getParcelable("user");
            }
            if (getArguments().containsKey("post")){
                this.post = getArguments().getParcelable("post");
            }

            setupCommentList(inflater);

            if (getArguments().containsKey("showKeyboard") && getArguments().getBoolean("showKeyboard")){

                // Applies the keyboard-open colours (moments_background) and shows the keyboard
                // 500 ms after the view is created, not immediately.
                commentEditText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        commentEditText.setHintTextColor(ContextCompat.getColor(activity, R.color.comments_hint));
                        commentEditText.setBackgroundColor(ContextCompat.getColor(activity, R.color.moments_background));
                        editCommentWrapper.setBackgroundColor(ContextCompat.getColor(activity, R.color.moments_background));
                        AppUtils.showKeyboard(commentEditText);
                    }
                }, 500);
            }
        }

        // Returning true consumes every touch that reaches the root, so touches do not pass
        // through this screen to views beneath it.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        // Switches the input area between moments_background while the keyboard is open and
        // header_brown while it is closed. canOpen, a successful send and a long press set the
        // closed-state colours themselves when they hide the keyboard.
        observeKeyboard(new KeyboardStateListener() {
            @Override
            public void onKeyboardStateChanged(boolean keyboardOpened) {

                if (keyboardOpened) {
                    commentEditText.setHintTextColor(ContextCompat.getColor(activity, R.color.comments_hint));
                    commentEditText.setBackgroundColor(ContextCompat.getColor(activity, R.color.moments_background));
                    editCommentWrapper.setBackgroundColor(ContextCompat.getColor(activity, R.color.moments_background));
                } else {
                    commentEditText.setHintTextColor(ContextCompat.getColor(activity, R.color.comments_hint));
                    commentEditText.setBackgroundColor(ContextCompat.getColor(activity, R.color.header_brown));
                    editCommentWrapper.setBackgroundColor(ContextCompat.getColor(activity, R.color.header_brown));
                }
            }
        });

        // The hint text comes from the app's translation lookup, not from a string resource.
        commentEditText.setHint(AppUtils.translate(activity, "write_a_comment"));
        commentEditText.setHintTextColor(ContextCompat.getColor(activity, R.color.comments_hint));
        return rootView;
    }

    /**
     * Must run before styleViews and setClickListeners, which use the fields assigned here.
     */
    private void bindViews(){
        backWrap = (RelativeLayout) rootView.findViewById(R.id.backClickWrap);
        backText = (MyTextView) rootView.findViewById(R.id.backText);
        loadEarlierText = (MyTextView) rootView.findViewById(R.id.loadEarlier);
        commentsContainer = (LinearLayout) rootView.findViewById(R.id.commentsList);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);

        commentEditText = (EmojiconEditText) rootView.findViewById(R.id.commentEditText);
        postContainer = (ListView) rootView.findViewById(R.id.postContainer);
        mainScrollView = (ScrollView) rootView.findViewById(R.id.mainScrollView);
        swipeInnerLayout = (RelativeLayout) rootView.findViewById(R.id.swipeInnerLayout);
        sendButton = (TextView) rootView.findViewById(R.id.sendButton);
        smileyButton = (ImageView) rootView.findViewById(R.id.smiley);
        editCommentWrapper = (RelativeLayout) rootView.findViewById(R.id.edit_comment_wrraper);
    }

    private void styleViews(){
        AppUtils.enableTouchFade(backWrap);
        AppUtils.enableTouchFade(loadEarlierText);
    }

    /**
     * All three views share this fragment as their listener, and onClick tells them apart by view
     * id.
     */
    private void setClickListeners(){
        backWrap.setOnClickListener(this);
        loadEarlierText.setOnClickListener(this);
        sendButton.setOnClickListener(this);
    }

    /**
     * Kept so that canOpen can hide the share menu on back; each post tap replaces it with a new
     * menu.
     */
    SharePopupMenu popupMenu;
    /**
     * Builds the single-post list and starts the first comment load. It needs post and user to be
     * set from the arguments.
     */
    private void setupCommentList(final LayoutInflater inflater){

        ArrayList<Post> posts = new ArrayList<Post>();
        HashMap<String, WPRFetisher> users = new HashMap<String, WPRFetisher>();
        posts.add(post);
        // The adapter looks up the post's author in this map by user id, so the map holds only the
        // passed user.
        users.put(user.getUserId(), user);

        if (post.getCommentsCounter() <= initialCommentCount)
            loadEarlierText.setVisibility(View.GONE);

        // First load: 5 comments from offset 0, not treated as prepended, so no scroll adjustment
        // is made.
        loadComments(initialCommentCount, false);

        // Only user taps, likes taps and post taps do anything here; the other callbacks of the
        // listener are left empty.
        final PostFeedAdapter adapter = new PostFeedAdapter(posts, users, inflater,
                new PostFeedAdapter.PostActionListener() {
                    @Override
                    public void onEndReached(int totalItemsCount) {

                    }
                    @Override
                    public void onLikeChanged() {


                    }
                    @Override
                    public void onUserClicked(WPRFetisher user) {
                        AppUtils.hideKeyboard(backText);
                    }
                    @Override
                    public void onLikesClicked(Post post, WPRFetisher user) {
                        // The likes list opens only under the conditions checked in openPostLikes.
                        openPostLikes();
                    }
                    @Override
                    public void onCommentsRequested(Post post, WPRFetisher user, boolean openKeyboard) {
                    }
                    @Override
                    public void onPostClicked(Post post, WPRFetisher user) {
                        // Tapping the post opens a share menu anchored to the root view, with
                        // child screens going into fragment_root.
                        popupMenu = new SharePopupMenu(activity);
                        popupMenu.showForPost(rootView, CommentsFragment.this, R.id.fragment_root, post, post.getCompetitionName());
                    }
                    @Override
                    public void onCategoryClicked(int categoryType) {

                    }
                });


        postContainer.setAdapter(adapter);

        // Pull-to-refresh stops its spinner at once without reloading anything.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(false);
            }
        });

        // Runs on every layout pass until the post's user_info_wrapper exists and has a nonzero
        // measured height. Each pass hides the post and redraws it. Once it is measured, the
        // listener removes itself, and 50 ms later it shows the post again and scrolls down by the
        // user-info height plus the description height, so the screen opens on the comments rather
        // than the post header.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                final View userInfoWrapper = rootView.findViewById(R.id.user_info_wrapper);
                final View postRootSnippet = rootView.findViewById(R.id.moment_description);

                post.setVisible(false);
                adapter.notifyDataSetChanged();
                if (userInfoWrapper != null && userInfoWrapper.getMeasuredHeight() != 0) {
                    mainScrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            post.setVisible(true);
                            adapter.notifyDataSetChanged();
                            mainScrollView.scrollBy(0, AppUtils.getViewHeight(userInfoWrapper) +
                                    AppUtils.getViewHeight(postRootSnippet));
                        }
                    }, 50);

                    AppUtils.removeGlobalLayoutListener(rootView, this);
                }
            }
        });
    }

    /**
     * Requests commentsCount comments starting at offset loadedCount. Each returned row is
     * inserted at index 0, so the last comment in a response ends up on top: a response [A, B, C]
     * gives the order C, B, A followed by the rows already shown. With atStart the rows are hidden
     * and measured first, and the scroll is shifted once they appear.
     */
    private void loadComments(final int commentsCount, final boolean atStart){

        if (loadingComments) return;
        loadingComments = true;
        ApiClient.buildUserIdentity().loadComments(activity, post.getPostId(), null,
                loadedCount, commentsCount, new ApiClient.CommentListCallback() {
            @Override
            public void onResult(final ArrayList<Comment> comments, final HashMap<String, WPRFetisher> commentUsers) {

                loadingComments = false;
                // Example: a post with 30 comments. The first load returns 5, so loadedCount is 5.
                // A tap asks for 20 from offset 5, so it becomes 25. The next tap asks for 20 from
                // offset 25 and gets 5, so it becomes 30 and the control is hidden.
                loadedCount += comments.size();
                final ArrayList<RelativeLayout> newRows = new ArrayList<RelativeLayout>();

                for (final Comment comment : comments) {
                    final RelativeLayout commentRow = comment.createRowView(activity,
                            commentUsers.get(comment.getUserId()), new Comment.CommentListener() {
                        @Override
                        public void onLikesClicked() {

                            // The likes list of a comment opens only when the current user wrote
                            // that comment.
                            if (comment.getUserId().equals(GlobalData.getGlobal().getMySelf().getUserId()))
                                openCommentLikes(comment);
                        }

                        @Override
                        public void onReplyClicked(boolean openKeyboard) {

                            // The author is taken from the user map of this response and passed on
                            // to the replies screen.
                            openCommentReply(comment, commentUsers.get(comment.getUserId()), openKeyboard);
                        }

                        @Override
                        public void onUserClicked(String userId) {

                            openUserProfile(userId);
                        }
                    });

                    commentsContainer.addView(commentRow, 0);

                    // Prepended rows are measured and kept hidden until the posted runnable shows
                    // them together with the scroll correction.
                    if (atStart){
                        pendingHeight += AppUtils.getViewHeight(commentRow);
                        newRows.add(commentRow);
                        commentRow.setVisibility(View.GONE);
                    }

                    setupCommentLongClick(commentRow, comment);
                }

                if (atStart){
                    // Temporary bottom padding equal to the new rows' height keeps enough scroll
                    // range for the scrollBy below to move the full amount.
                    swipeInnerLayout.setPadding(0, 0, 0, pendingHeight);
                    mainScrollView.post(new Runnable() {
                        @Override
                        public void run() {

                                for (RelativeLayout row : newRows){
                                    row.setVisibility(View.VISIBLE);
                                }

                            // If older comments remain, the view scrolls by the full height added.
                            // Otherwise the load-earlier control is about to be hidden, so its
                            // height and vertical margins are subtracted. Example: rows of 300 px
                            // and a control of 40 px with 10 px margins each give a scroll of 300
                            // − 40 − 10 − 10 = 240 px.
                            if (loadedCount < post.getCommentsCounter())
                                mainScrollView.scrollBy(0, pendingHeight);
                            else{
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                                        loadEarlierText.getLayoutParams();

                                mainScrollView.scrollBy(0, pendingHeight -
                                        AppUtils.getViewHeight(loadEarlierText) -
                                        params.topMargin - params.bottomMargin);
                            }



                            pendingHeight = 0;

                            // A response shorter than the request is also treated as reaching the
                            // end, even if the post's counter says more exist.
                            if (loadedCount >= post.getCommentsCounter() || comments.size() < commentsCount) {
                                loadEarlierText.setVisibility(View.GONE);
                            }

                            swipeInnerLayout.setPadding(0, 0, 0, 0);
                        }
                    });
                }
                else if (loadedCount >= post.getCommentsCounter()) {
                    loadEarlierText.setVisibility(View.GONE);
                }

            }

            @Override
            public void onError(int errorCode) {
                // Clearing the flag lets the user retry with another tap after the error popup.
                loadingComments = false;
                activity.showNetworkErrorPopup();
            }
        });
    }

    /**
     * Opens the post's likes list only when the post has at least one like and the current user is
     * its author.
     */
    private void openPostLikes() {

        if (post.getLikesCounter() == 0 || !post.getUserId().equals(GlobalData.getGlobal().getMySelf().getUserId()))
            return;

        SpecificUsersFragment fragment = new SpecificUsersFragment();
        Bundle bundle = new Bundle();
        bundle.putString("postId", post.getPostId());
        bundle.putBoolean("showHeader", true);
        bundle.putBoolean("doIlikeItem", post.isLiked());

        // isMe reflects whether the user passed in the arguments is the current user, not whether
        // the current user wrote the post.
        if (user.getUserId().equals(GlobalData.getInstance().getMySelf().getUserId())) {
            bundle.putBoolean("isMe", true);
        }
        fragment.setArguments(bundle);

        addChildFragment(fragment, R.anim.slide_in_from_right, R.id.fragment_root);
    }

    @Override
    public void showPopup() {

    }

    /**
     * Back handling: returns true when a step was consumed. The checks run in order: an open
     * keyboard, then the replies screen, likes list, share screen, profile screen, report menu and
     * share popup. It returns false when none of these is open.
     */
    @Override
    public boolean canOpen(Class popupClass) {

        boolean handled = false;
        if (keyboardOpen){

            commentEditText.setHintTextColor(ContextCompat.getColor(activity, R.color.comments_hint));
            commentEditText.setBackgroundColor(ContextCompat.getColor(activity, R.color.header_brown));
            editCommentWrapper.setBackgroundColor(ContextCompat.getColor(activity, R.color.header_brown));
            AppUtils.hideKeyboard(commentEditText);
            return true;
        }

        // The replies screen gets the first chance to handle back through its own canOpen(null).
        // Only when it reports nothing left to close is its comment synced into the matching row
        // here and the screen removed.
        if (getChildFragmentManager().findFragmentByTag(CommentRepliesFragment.class.getName()) != null){

            CommentRepliesFragment repliesFragment = (CommentRepliesFragment)
                    getChildFragmentManager().findFragmentByTag(CommentRepliesFragment.class.getName());

            if (!repliesFragment.canOpen(null)){

                // sync the matching row with the state of the comment shown in the replies screen
                Comment comment = repliesFragment.getComment();
                for (int i = 0; i < commentsContainer.getChildCount(); i++){
                    RelativeLayout row = (RelativeLayout) commentsContainer.getChildAt(i);

                    if (row.getTag() instanceof Comment){
                        Comment listedComment = (Comment) row.getTag();

                        if (listedComment.getCommentId().equals(comment.getCommentId())){
                            // When the replies screen's comment is not expanded, its likes count,
                            // replies count and liked flag are copied into the listed comment and
                            // its row views are redrawn. When it is expanded, the row is removed
                            // and the post counter decremented.
                            if (!comment.isExpanded()){
                                listedComment.setLikesCount(comment.getLikesCount());
                                listedComment.setRepliesCount(comment.getRepliesCount());
                                listedComment.setLiked(comment.isLiked());
                                listedComment.updateRepliesView(activity, (TextView) row.findViewById(R.id.reply));
                                listedComment.updateLikeViews(activity, (ImageView) row.findViewById(R.id.like_icon),
                                        (TextView)row.findViewById(R.id.likes_counter),
                                        (TextView)row.findViewById(R.id.likesDot));
                            }
                            else
                                removeComment(row);
                        }
                    }
                }

                removeChildFragment(repliesFragment, R.anim.slide_out_to_right);
            }

            // Counts as handled whether the replies screen consumed back itself or was removed.
            handled = true;
        }
        else if (removeChildFragmentByClass(SpecificUsersFragment.class, R.anim.slide_out_to_right))
            handled = true;
        else if (removeChildFragmentByClass(CommentRepliesFragment.class, R.anim.slide_out_to_right))
            handled = true;
        else if (removeChildFragmentByClass(ShareWithGroupFragment.class, R.anim.slide_out_to_bottom))
            handled = true;
        else if (removeChildFragmentByClass(ProfileFragment.class, R.anim.slide_out_to_bottom))
            handled = true;
        else if (rootView.findViewById(R.id.makeAReportWrapper) != null){

            // The report menu is detected by its wrapper id being present in the root.
            hideReportMenu(true);
            handled = true;
        }
        else if (popupMenu != null && popupMenu.isShowing()){

            popupMenu.hide();
            popupMenu = null;
            handled = true;
        }

        return handled;
    }

    @Override
    public void onResult(Intent result) {

    }

    @Override
    public void dismissPopup() {

    }

    @Override
    public void onClick(View v) {

        // Back goes through the activity, which can route it to canOpen.
        if (v.getId() == R.id.backClickWrap){

            activity.onBackPressed();
        }

        else if (v.getId() == R.id.loadEarlier){

            // Fetches an older page of 20 and inserts it above the current rows with the scroll
            // correction.
            loadComments(pageSize, true);
        }

        else if (v.getId() == R.id.sendButton){

            final String message = commentEditText.getText().toString().trim();

            // Input that is empty after trimming sends nothing and leaves the field as it is.
            if (!message.isEmpty()) {

                // pad leading/trailing markup tokens with a space
                String text = message;
                if (text.startsWith("<$"))
                    text = " " + text;

                if (text.endsWith("$>"))
                    text += " ";

                // On success the new comment is appended at the bottom (newest last), the post
                // counter grows by one and the view scrolls to the end. The field is cleared only
                // after the server confirms, so a failed send keeps the text.
                ApiClient.buildUserIdentity().postComment(activity, post.getPostId(), null, text, new ApiClient.CommentCallback() {
                    @Override
                    public void onResult(final Comment comment) {

                        final RelativeLayout row = comment.createRowView(activity,
                                GlobalData.getGlobal().getMySelf(), new Comment.CommentListener() {
                            @Override
                            public void onLikesClicked() {

                                if (comment.getUserId().equals(GlobalData.getGlobal().getMySelf().getUserId()))
                                    openCommentLikes(comment);
                            }

                            @Override
                            public void onReplyClicked(boolean openKeyboard) {

                                // The current user is passed as the author, since this comment was
                                // just written by them.
                                openCommentReply(comment, GlobalData.getGlobal().getMySelf(), openKeyboard);
                            }

                            @Override
                            public void onUserClicked(String userId) {

                                openUserProfile(userId);
                            }
                        });

                        // The adapter redraws the post with the new count; loadedCount is left
                        // unchanged.
                        post.setCommentsCounter(post.getCommentsCounter() + 1);
                        ((BaseAdapter) postContainer.getAdapter()).notifyDataSetChanged();

                        commentsContainer.addView(row);
                        mainScrollView.fullScroll(View.FOCUS_DOWN);

                        AppUtils.hideKeyboard(commentEditText);

                        commentEditText.setHintTextColor(ContextCompat.getColor(activity, R.color.comments_hint));
                        commentEditText.setBackgroundColor(ContextCompat.getColor(activity, R.color.header_brown));
                        editCommentWrapper.setBackgroundColor(ContextCompat.getColor(activity, R.color.header_brown));
                        commentEditText.setText("");

                        setupCommentLongClick(row, comment);

                        // Copies the new counter into the FileModel whose id equals this post's
                        // id, under every user in the global list whose id matches the post
                        // author.
                        for (WPRFetisher u : GlobalData.getGlobal().getFetisherList()){
                            if (u.getUserId().equals(post.getUserId())){
                                FileModel file = u.findFileById(post.getPostId());
                                if (file != null){
                                    file.setCommentsCounter(post.getCommentsCounter());
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                        activity.showNetworkErrorPopup();
                    }
                });
            }

        }
    }

    /**
     * Attaches the delete or report action sheet to a comment row. Both loadComments and a
     * successful send call it for each row they add.
     */
    private void setupCommentLongClick(final RelativeLayout row, final Comment comment) {

        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                ArrayList<String> cmds = new ArrayList<String>();
                // A long press offers a delete option only to the post's author or the comment's
                // author, and a report option to anyone else. Returning false means the press is
                // not reported as consumed.
                if (post.getUserId().equals(GlobalData.getGlobal().getMySelf().getUserId()) ||
                        comment.getUserId().equals(GlobalData.getGlobal().getMySelf().getUserId()))
                    cmds.add("delete11");
                else
                    cmds.add("report_message_menu");
                {
                    // The keyboard is hidden and its closed-state colours applied before the
                    // action sheet opens.
                    commentEditText.setHintTextColor(ContextCompat.getColor(activity, R.color.comments_hint));
                    commentEditText.setBackgroundColor(ContextCompat.getColor(activity, R.color.header_brown));
                    editCommentWrapper.setBackgroundColor(ContextCompat.getColor(activity, R.color.header_brown));
                    AppUtils.hideKeyboard(commentEditText);

                    ActionSheet sheet = new ActionSheet(activity);
                    sheet.show(cmds, "close14", new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onItemSelected(final String command) {

                            // Deleting asks for confirmation first: the overlay's first button
                            // sends the delete request, and the second only closes the overlay.
                            if (command.equals("delete11")) {
                                activity.showTextOverlay(AppUtils.translate(activity, "delete_comment"), AppUtils.translate(activity, "delete").toUpperCase(), AppUtils.translate(activity, "cancel"), true,
                                        new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {

                                                if (v.getId() == R.id.info_overlay_button) {
                                                    ApiClient.buildUserIdentity().deleteComment(activity, comment.getCommentId(), new ApiClient.CommentDoneAltCallback() {
                                                        @Override
                                                        public void onComplete() {
                                                            // The row is removed and the counter decremented
                                                            // only after the server confirms the delete; on
                                                            // error the overlay stays open under the network
                                                            // error popup.
                                                            removeComment(row);
                                                            activity.hideOverlay(true);
                                                        }

                                                        @Override
                                                        public void onError(int errorCode) {
                                                            activity.showNetworkErrorPopup();
                                                        }
                                                    });
                                                } else if (v.getId() == R.id.info_overlay_second_button) {
                                                    activity.hideOverlay(true);
                                                }
                                            }
                                        });
                            }
                            else if (command.equals("report_message_menu")){
                                // Opens the report overlay for this comment.
                                showReportMenu(comment);
                            }
                        }
                    });
                }
                return false;
            }
        });
    }

    /**
     * Removes a row and lowers the post's comment counter by one so the adapter redraws the post;
     * loadedCount is not changed.
     */
    private void removeComment(final View row) {

        commentsContainer.removeView(row);
        post.setCommentsCounter(post.getCommentsCounter() - 1);
        ((BaseAdapter) postContainer.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Opens the likes list for one comment, identified by both the post id and the comment id.
     */
    private void openCommentLikes(Comment comment) {

        SpecificUsersFragment fragment = new SpecificUsersFragment();
        Bundle bundle = new Bundle();
        bundle.putString("postId", post.getPostId());
        bundle.putString("commentId", comment.getCommentId());
        bundle.putBoolean("doIlikeItem", comment.isLiked());
        bundle.putBoolean("showHeader", true);

        // As in openPostLikes, isMe compares the argument user, not the comment author, with the
        // current user.
        if (user.getUserId().equals(GlobalData.getInstance().getMySelf().getUserId())) {
            bundle.putBoolean("isMe", true);
        }
        fragment.setArguments(bundle);

        addChildFragment(fragment, R.anim.slide_in_from_right, R.id.fragment_root);
    }

    /**
     * Opens the replies screen with the comment, its author and the post. canOpen later reads the
     * comment back from it to update the matching row here.
     */
    private void openCommentReply(Comment comment, WPRFetisher commentUser, boolean openKeyboard) {

        CommentRepliesFragment repliesFragment = new CommentRepliesFragment();
        Bundle args = new Bundle();
        args.putParcelable("comment", comment);
        args.putParcelable("user", commentUser);
        args.putParcelable("post", post);
        args.putBoolean("showKeyboard", openKeyboard);
        repliesFragment.setArguments(args);

        addChildFragment(repliesFragment, R.anim.slide_in_from_right, R.id.fragment_root);
    }

    /**
     * Builds a full-screen report overlay with one entry per "report" value from ConfigManager.
     * Touching the backdrop or the container fades it out, and those listeners return false so the
     * touch is not consumed. Picking an entry opens ReportAMemberActivity.
     */
    private void showReportMenu(final Comment comment) {

        LayoutInflater inflater = activity.getLayoutInflater();
        final RelativeLayout reportMenu = (RelativeLayout) inflater.inflate(R.layout.make_a_report_layout, null);
        final RelativeLayout wrapper = (RelativeLayout) reportMenu.findViewById(R.id.makeAReportContainer);
        TextView header = (TextView) reportMenu.findViewById(R.id.makeAReportHeader);
        LinearLayout listContainer = (LinearLayout) reportMenu.findViewById(R.id.makeAReportListContainer);

        header.setText(AppUtils.translate(activity, "make_report"));

        reportMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideReportMenu(true);

                return false;
            }
        });

        wrapper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideReportMenu(true);

                return false;
            }
        });

        boolean first = true;
        ArrayList<GeneralEnumerator> enums = ConfigManager.getInstance().getEnumValues(activity, "report");

        for (final GeneralEnumerator reportType : enums) {

            TextView textView = (TextView) activity.getLayoutInflater().inflate(R.layout.template_report_textview, null);
            AppUtils.enableTouchFade(textView);
            textView.setText(reportType.getLocalizedName(activity));

            // Only the first entry is drawn in red.
            if (first) {
                textView.setTextColor(ContextCompat.getColor(activity, R.color.red));
                first = false;
            }

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Passes the comment author's id and the chosen type's code and localized
                    // name, then removes the overlay without animation.
                    Intent intent = new Intent(activity, ReportAMemberActivity.class);
                    intent.putExtra("userId", comment.getUserId());
                    intent.putExtra("reportType", reportType.getCode());
                    intent.putExtra("reportString", reportType.getLocalizedName(activity));

                    startActivity(intent);

                    hideReportMenu(false);
                }
            });

            listContainer.addView(textView);
        }

        // addView gives the overlay its layout params, so width and height can only be set to
        // MATCH_PARENT after it is added.
        this.rootView.addView(reportMenu);
        reportMenu.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
        reportMenu.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;

        reportMenu.setVisibility(View.VISIBLE);

        // Fades the overlay in over 300 ms; hideReportMenu fades it out over the same time.
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(300);
        reportMenu.startAnimation(animation);
    }

    /**
     * Removes the overlay found by makeAReportWrapper, the same id canOpen checks. When animated,
     * the view stays attached until the 300 ms fade-out ends.
     */
    private void hideReportMenu(boolean animated) {

        final View viewToRemove = rootView.findViewById(R.id.makeAReportWrapper);

        if (!animated){
            viewToRemove.setVisibility(View.GONE);
            rootView.removeView(viewToRemove);
            return;
        }

        final AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(300);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation anim) {

                viewToRemove.setVisibility(View.GONE);
                // Clears the listener before the view is removed so this end callback does not
                // keep a reference to the removed view.
                animation.setAnimationListener(null);
                rootView.removeView(viewToRemove);
            }
        });

        viewToRemove.startAnimation(animation);
    }

    /**
     * Does nothing when either user blocks the other; otherwise it fetches the user and opens
     * their profile, showing the network error popup on either failure callback.
     */
    private void openUserProfile(String uid) {

        if (!GlobalData.getInstance().getMySelf().isBlockedEitherWay(uid)) {

            ApiClient.buildUserIdentity().fetchMySelf(activity, uid, new ApiClient.MySelfCallback() {
                @Override
                public void onResult(WPRFetisher fetisher) {

                    activity.openProfile(fetisher, (String)null);
                }

                @Override
                public void onError(int errorCode) {

                    activity.showNetworkErrorPopup();
                }
            }, new ApiClient.CountIntCallback() {
                @Override
                public void onError(int errorCode) {

                    activity.showNetworkErrorPopup();
                }
            });

        }
    }

    /**
     * Returns the post with any comment-counter changes made on this screen.
     */
    public Post getPost() {
        return post;
    }
}
