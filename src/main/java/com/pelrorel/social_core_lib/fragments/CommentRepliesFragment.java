/*
 * Shows one comment and its replies in a popup. The comment passed in the arguments is drawn at
 * the top, replies are fetched through ApiClient in pages of five and stacked into the list, and
 * the edit box posts new replies under the same comment. The paging state in loadedCount,
 * loadingComments and pendingHeight is shared by the first load, the load-earlier button and the
 * scroll correction that follows each earlier page. Long-pressing any row opens a delete or report
 * action sheet. canOpen unwinds, one at a time, the open keyboard, the likes list, the report
 * overlay and a profile child.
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.ReportAMemberActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.ActionSheet;
import com.pelrorel.social_core_lib.customviews.MyTextView;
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

public class CommentRepliesFragment extends PopupFragment implements View.OnClickListener
{
	private BaseActivity activity;
	private RelativeLayout rootLayout;

	/**
	 * Member passed in the arguments and used to draw the top row; openLikesFragment compares its
	 * id with the current user to set isMe.
	 */
	private WPRFetisher user;
	/**
	 * Parent comment whose replies are listed. Its replies count decides when paging stops, and
	 * posting or deleting a reply adjusts that count.
	 */
	private Comment comment;
	private Post post;

	/**
	 * Number of replies asked for per request.
	 */
	private final int pageSize = 5;
	/**
	 * Replies received so far, sent as the offset of the next page. It grows by each page's size;
	 * posting or deleting a reply does not change it.
	 */
	private int loadedCount = 0;
	/**
	 * Total measured height of the rows from an earlier page that are still hidden. The reveal
	 * runnable scrolls by this amount and then sets it back to zero.
	 */
	private int pendingHeight = 0;
	/**
	 * Guards against a second page request while one is in flight. It is cleared on both result
	 * and error.
	 */
	private boolean loadingComments = false;

	private RelativeLayout header;
	private RelativeLayout backClickWrapper;
	private ImageView backArrow;
	private MyTextView backText;
	private MyTextView title;
	private MyTextView loadEarlierButton;
	private LinearLayout commentsContainer;
	private SwipeRefreshLayout swipeRefreshLayout;
	private EmojiconEditText commentEditText;
	private ScrollView mainScrollView;
	private RelativeLayout swipeInnerLayout;
	private TextView sendButton;
	private LinearLayout postContainer;
	private ImageView smileyButton;
	private RelativeLayout editRepliesWrapper;

	/**
	 * The arguments must hold "comment" and "post": addCommentView and loadComments dereference
	 * both without null checks. openLikesFragment also dereferences "user".
	 */
	@Override public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_feed_replies, null);
		this.activity = (BaseActivity) this.getActivity();
		// Views must be bound before they are configured or given listeners, because both steps
		// use the fields filled here.
		this.bindViews();
		this.configureViews();
		this.setupClickListeners();
		AdManager.getInstance().hideBanner();

		if(this.getArguments() != null)
		{
			if(this.getArguments().containsKey("user")) this.user = this.getArguments().getParcelable("user");
			if(this.getArguments().containsKey("comment")) this.comment = this.getArguments().getParcelable("comment");
			if(this.getArguments().containsKey("post")) this.post = this.getArguments().getParcelable("post");
			// Draws the parent row and starts the first replies page. This runs only when
			// arguments exist.
			this.addCommentView(inflater);

			if(this.getArguments().containsKey("showKeyboard") && this.getArguments().getBoolean("showKeyboard"))
			{
				// Waits 500 ms before showing the keyboard. The box and its wrapper are first
				// switched to the colours used while the keyboard is open.
				this.commentEditText.postDelayed(new Runnable()
				{
					@Override public void run()
					{
						commentEditText.setHintTextColor(ContextCompat.getColor(CommentRepliesFragment.this.activity, R.color.comments_hint));
						commentEditText.setBackgroundColor(ContextCompat.getColor(CommentRepliesFragment.this.activity, R.color.moments_background));
						CommentRepliesFragment.this.editRepliesWrapper.setBackgroundColor(ContextCompat.getColor(CommentRepliesFragment.this.activity, R.color.moments_background));
						AppUtils.showKeyboard(CommentRepliesFragment.this.commentEditText);
					}
				}, 500);
			}
		}

		// Returning true consumes touches that reach the root, so they do not fall through to
		// views beneath the popup.
		this.rootLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override public boolean onTouch(View view, MotionEvent motionEvent)
			{
				return true;
			}
		});

		// Keeps the edit area in step with the keyboard: moments_background while it is open,
		// header_brown once it closes.
		this.observeKeyboard(new KeyboardStateListener()
		{
			@Override public void onKeyboardStateChanged(boolean open)
			{
				if(open)
				{
					commentEditText.setHintTextColor(ContextCompat.getColor(activity, R.color.comments_hint));
					commentEditText.setBackgroundColor(ContextCompat.getColor(activity, R.color.moments_background));
					CommentRepliesFragment.this.editRepliesWrapper.setBackgroundColor(ContextCompat.getColor(activity, R.color.moments_background));
				}
				else
				{
					commentEditText.setHintTextColor(ContextCompat.getColor(activity, R.color.comments_hint));
					commentEditText.setBackgroundColor(ContextCompat.getColor(activity, R.color.header_brown));
					CommentRepliesFragment.this.editRepliesWrapper.setBackgroundColor(ContextCompat.getColor(activity, R.color.header_brown));
				}
			}
		});

		this.commentEditText.setHint(AppUtils.translate(this.activity, "write_a_comment"));
		this.commentEditText.setHintTextColor(ContextCompat.getColor(this.activity, R.color.comments_hint));
		return this.rootLayout;
	}

	private void bindViews()
	{
		this.header = (RelativeLayout) this.rootLayout.findViewById(R.id.header);
		this.backClickWrapper = (RelativeLayout) this.rootLayout.findViewById(R.id.backClickWrap);
		this.backArrow = (ImageView) this.rootLayout.findViewById(R.id.backArrow);
		this.backText = (MyTextView) this.rootLayout.findViewById(R.id.backText);
		this.title = (MyTextView) this.rootLayout.findViewById(R.id.title);
		this.loadEarlierButton = (MyTextView) this.rootLayout.findViewById(R.id.loadEarlier);
		this.commentsContainer = (LinearLayout) this.rootLayout.findViewById(R.id.commentsList);
		this.swipeRefreshLayout = (SwipeRefreshLayout) this.rootLayout.findViewById(R.id.swipeRefresh);
		this.commentEditText = (EmojiconEditText) this.rootLayout.findViewById(R.id.commentEditText);
		this.mainScrollView = (ScrollView) this.rootLayout.findViewById(R.id.mainScrollView);
		this.swipeInnerLayout = (RelativeLayout) this.rootLayout.findViewById(R.id.swipeInnerLayout);
		this.sendButton = (TextView) this.rootLayout.findViewById(R.id.sendButton);
		this.postContainer = (LinearLayout) this.rootLayout.findViewById(R.id.postContainer);
		this.smileyButton = (ImageView) this.rootLayout.findViewById(R.id.smiley);
		this.editRepliesWrapper = (RelativeLayout) this.rootLayout.findViewById(R.id.edit_replies_wrraper);
	}

	private void configureViews()
	{
		AppUtils.enableTouchFade(this.backClickWrapper);
		AppUtils.enableTouchFade(this.loadEarlierButton);
	}

	private void setupClickListeners()
	{
		this.backClickWrapper.setOnClickListener(this);
		this.loadEarlierButton.setOnClickListener(this);
		this.sendButton.setOnClickListener(this);
	}

	/**
	 * Builds the parent comment's row into postContainer and then loads the first page without the
	 * reveal animation. Reply taps are ignored here.
	 */
	private void addCommentView(LayoutInflater inflater)
	{
		final RelativeLayout row = this.comment.createRowView(this.activity, this.user, new Comment.CommentListener()
		{
			@Override public void onUserClicked(String userId)
			{
				CommentRepliesFragment.this.openUserProfile(userId);
			}

			@Override public void onLikesClicked()
			{
				// On the parent row, the likes list opens only when the current user wrote the
				// comment.
				if(CommentRepliesFragment.this.comment.getUserId().equals(GlobalData.getGlobal().getMySelf().getUserId()))
					CommentRepliesFragment.this.openLikesFragment(CommentRepliesFragment.this.comment);
			}

			@Override public void onReplyClicked(boolean openKeyboard)
			{

			}
		});

		this.postContainer.addView(row);
		CommentRepliesFragment.this.attachLongClickMenu(row, this.comment);
		this.loadComments(false);
	}

	/**
	 * Fetches the next page, starting at loadedCount, and adds its rows. With revealAnimation set,
	 * the new rows stay hidden until the scroll position has been corrected. This keeps the
	 * content the user was reading still while rows are inserted above it.
	 */
	private void loadComments(final boolean revealAnimation)
	{
		if(this.loadingComments) return;
		this.loadingComments = true;
		// The request is keyed by the post id and the parent comment id. Only one request runs at
		// a time because of the loadingComments check above.
		ApiClient.buildUserIdentity().loadComments(this.activity, this.post.getPostId(), this.comment.getCommentId(), this.loadedCount, this.pageSize, new ApiClient.CommentListCallback()
		{
			@Override public void onResult(ArrayList<Comment> result, final HashMap<String, WPRFetisher> users)
			{
				CommentRepliesFragment.this.loadingComments = false;
				// A page with 0 results leaves the offset unchanged.
				CommentRepliesFragment.this.loadedCount += result.size();
				final ArrayList<RelativeLayout> revealedRows = new ArrayList<>();

				for(final Comment comment : result)
				{
					// Each reply's author is looked up in the users map by user id.
					final RelativeLayout row = comment.createRowView(CommentRepliesFragment.this.activity, users.get(comment.getUserId()), new Comment.CommentListener()
					{
						@Override public void onUserClicked(String userId)
						{
							CommentRepliesFragment.this.openUserProfile(userId);
						}

						// Unlike the parent row, a reply row opens its likes list no matter who
						// wrote it.
						@Override public void onLikesClicked()
						{
							CommentRepliesFragment.this.openLikesFragment(comment);
						}

						@Override public void onReplyClicked(boolean openKeyboard)
						{

						}
					});

					// Every row goes in at index 0. A page therefore lands above all earlier rows,
					// and its later items sit above its earlier ones.
					CommentRepliesFragment.this.commentsContainer.addView(row, 0);
					if(revealAnimation)
					{
						// Example: five rows of 100 px each give pendingHeight 500. Each row is
						// then set to GONE until the runnable below shows them.
						CommentRepliesFragment.this.pendingHeight += AppUtils.getViewHeight(row);
						revealedRows.add(row);
						row.setVisibility(View.GONE);
					}

					CommentRepliesFragment.this.attachLongClickMenu(row, comment);
				}

				if(revealAnimation)
				{
					// While more replies remain, bottom padding equal to pendingHeight gives the
					// scroll view room to scroll by that amount once the rows appear.
					if(CommentRepliesFragment.this.loadedCount < CommentRepliesFragment.this.comment.getRepliesCount())
						CommentRepliesFragment.this.swipeInnerLayout.setPadding(0, 0, 0, CommentRepliesFragment.this.pendingHeight);

					// Posting to the scroll view runs the reveal after the current layout pass.
					CommentRepliesFragment.this.mainScrollView.post(new Runnable()
					{
						@Override
						public void run()
						{
							for(RelativeLayout row : revealedRows) row.setVisibility(View.VISIBLE);

							// Scrolling by the height just inserted keeps the previously visible
							// rows in place.
							if(CommentRepliesFragment.this.loadedCount < CommentRepliesFragment.this.comment.getRepliesCount())
								CommentRepliesFragment.this.mainScrollView.scrollBy(0, CommentRepliesFragment.this.pendingHeight);
							else
							{
								RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) CommentRepliesFragment.this.loadEarlierButton.getLayoutParams();
								// When this was the last page, the load-earlier button is about to
								// be hidden, so its height and vertical margins are taken off the
								// scroll. Example: 500 px of rows, a 40 px button and margins of
								// 10 and 10 give a scroll of 440.
								CommentRepliesFragment.this.mainScrollView.scrollBy(0, CommentRepliesFragment.this.pendingHeight - AppUtils.getViewHeight(CommentRepliesFragment.this.loadEarlierButton) - layoutParams.topMargin - layoutParams.bottomMargin);
							}

							CommentRepliesFragment.this.pendingHeight = 0;
							if(CommentRepliesFragment.this.loadedCount >= CommentRepliesFragment.this.comment.getRepliesCount())
							{
								CommentRepliesFragment.this.loadEarlierButton.setVisibility(View.GONE);
							}
							// Removes the temporary padding added before the reveal.
							CommentRepliesFragment.this.swipeInnerLayout.setPadding(0, 0, 0, 0);
						}
					});
				}
				else if(CommentRepliesFragment.this.loadedCount >= CommentRepliesFragment.this.comment.getRepliesCount())
				{
					CommentRepliesFragment.this.loadEarlierButton.setVisibility(View.GONE);
				}
			}

			// Resets the guard so the user can try again, then reports the failure.
			@Override public void onError(int errorResId)
			{
				CommentRepliesFragment.this.loadingComments = false;
				CommentRepliesFragment.this.activity.showNetworkErrorPopup();
			}
		});
	}

	/**
	 * Gives a row a long-press action sheet. The post owner or the comment's author gets a delete
	 * entry; anyone else gets a report entry.
	 */
	private void attachLongClickMenu(final RelativeLayout row, final Comment comment)
	{
		row.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View view)
			{
				ArrayList<String> items = new ArrayList<>();

				// The post owner or the comment author may delete it
				if(CommentRepliesFragment.this.post.getUserId().equals(GlobalData.getGlobal().getMySelf().getUserId())
						|| comment.getUserId().equals(GlobalData.getGlobal().getMySelf().getUserId()))
					items.add("delete11");
				else
					items.add("report_message_menu");
				{
					// Closes the keyboard before the sheet appears.
					AppUtils.hideKeyboard(commentEditText);
					ActionSheet sheet = new ActionSheet(CommentRepliesFragment.this.activity);
					sheet.show(items, "close14", new ActionSheet.ActionSheetListener()
					{
						@Override public void onItemSelected(String value)
						{
							if(value.equals("delete11"))
							{
								// Asks for confirmation in a text overlay. Its first button
								// deletes and its second button cancels.
								CommentRepliesFragment.this.activity.showTextOverlay(AppUtils.translate(CommentRepliesFragment.this.activity, "delete_comment"),
										AppUtils.translate(CommentRepliesFragment.this.activity, "delete").toUpperCase(),
										AppUtils.translate(CommentRepliesFragment.this.activity, "cancel"), true,
								new View.OnClickListener()
								{

									@Override
									public void onClick(View view) {
										if(view.getId() == R.id.info_overlay_button)
											ApiClient.buildUserIdentity().deleteComment(CommentRepliesFragment.this.activity, comment.getCommentId(), new ApiClient.CommentDoneAltCallback() {
												@Override
												public void onComplete() {
													// A reply row is removed, the parent's replies count
													// drops by one and its reply label is redrawn. If
													// the deleted comment is the parent itself, it is
													// marked expanded and the popup closes through
													// onBackPressed.
													if (!comment.getCommentId().equals(CommentRepliesFragment.this.comment.getCommentId())) {
														CommentRepliesFragment.this.commentsContainer.removeView(row);
														CommentRepliesFragment.this.comment.setRepliesCount(CommentRepliesFragment.this.comment.getRepliesCount() - 1);
														CommentRepliesFragment.this.comment.updateRepliesView(CommentRepliesFragment.this.activity, (TextView) CommentRepliesFragment.this.postContainer.findViewById(R.id.reply));

														CommentRepliesFragment.this.activity.hideOverlay(true);
													} else {
														CommentRepliesFragment.this.comment.setExpanded(true);


														CommentRepliesFragment.this.activity.hideOverlay(false);

														/**
														 * Go back
														 */
														CommentRepliesFragment.this.activity.onBackPressed();
													}
												}

												@Override
												public void onError(int errorResId) {
													CommentRepliesFragment.this.activity.hideOverlay(false);
													CommentRepliesFragment.this.activity.showNetworkErrorPopup();
												}
											});
										else if(view.getId() == R.id.info_overlay_second_button)
										{
											// The cancel button only closes the overlay.
											CommentRepliesFragment.this.activity.hideOverlay(true);
										}
									}
								});
							}
							else if(value.equals("report_message_menu"))
							{
								// Opens the overlay that lists report reasons for this comment's
								// author.
								CommentRepliesFragment.this.showReportMenu(comment);
							}
						}
					});
				}

				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
	}

	@Override public void showPopup() {}

	/**
	 * Undoes the topmost open element and returns true. Returns false only when no keyboard, likes
	 * list, report overlay or profile child was open. The keyboard check reads the inherited
	 * keyboardOpen flag.
	 */
	@Override public boolean canOpen(Class classType)
	{
		boolean handled = true;
		if(this.keyboardOpen)
		{
			// Restores the closed-keyboard colours directly instead of waiting for the keyboard
			// listener.
			this.commentEditText.setHintTextColor(ContextCompat.getColor(this.activity, R.color.comments_hint));
			this.commentEditText.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.header_brown));
			this.editRepliesWrapper.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.header_brown));
			AppUtils.hideKeyboard(this.commentEditText);
		}
		else if(this.removeChildFragmentByClass(SpecificUsersFragment.class, R.anim.slide_out_to_right)) {}
		else if(this.rootLayout.findViewById(R.id.makeAReportWrapper) != null) this.hideReportMenu(true);
		else if(!this.removeChildFragmentByClass(ProfileFragment.class, R.anim.slide_out_to_bottom)) handled = false;

		return handled;
	}

	@Override public void onResult(Intent intent) {}

	@Override public void dismissPopup() {}

	/**
	 * Handles the back area, the load-earlier button and the send button. The loadingComments
	 * check in loadComments blocks repeated taps on load-earlier.
	 */
	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.backClickWrap)
		{
			this.activity.onBackPressed();
		}
		else if(view.getId() == R.id.loadEarlier)
		{
			this.loadComments(true);
		}
		else if(view.getId() == R.id.sendButton)
		{
			// The text is trimmed, so a message of only spaces is never sent.
			final String body = this.commentEditText.getText().toString().trim();

			if(!body.isEmpty())
			{
				ApiClient.buildUserIdentity().postComment(this.activity, this.post.getPostId(), this.comment.getCommentId(), body, new ApiClient.CommentCallback() {
					@Override
					public void onResult(final Comment newComment) {
						// The new row is drawn with the current user's own profile, because that
						// user just wrote the reply.
						final RelativeLayout row = newComment.createRowView(CommentRepliesFragment.this.activity, GlobalData.getGlobal().getMySelf(), new Comment.CommentListener() {
							@Override
							public void onUserClicked(String userId) {
								CommentRepliesFragment.this.openUserProfile(userId);
							}

							@Override
							public void onLikesClicked() {
								if (newComment.getUserId().equals(GlobalData.getGlobal().getMySelf().getUserId()))
									CommentRepliesFragment.this.openLikesFragment(newComment);
							}

							@Override
							public void onReplyClicked(boolean openKeyboard) {

							}
						});

						// Bumps the parent's replies count and redraws the reply label and like
						// views in the top row. loadedCount is left unchanged.
						CommentRepliesFragment.this.comment.setRepliesCount(CommentRepliesFragment.this.comment.getRepliesCount() + 1);
						CommentRepliesFragment.this.comment.updateRepliesView(CommentRepliesFragment.this.activity, (TextView) CommentRepliesFragment.this.postContainer.findViewById(R.id.reply));
						CommentRepliesFragment.this.comment.updateLikeViews(CommentRepliesFragment.this.activity, (ImageView) CommentRepliesFragment.this.postContainer.findViewById(R.id.like_icon), (TextView) CommentRepliesFragment.this.postContainer.findViewById(R.id.likes_counter), (TextView) CommentRepliesFragment.this.postContainer.findViewById(R.id.likesDot));

						// A posted reply is appended at the bottom, while loaded pages go in at
						// the top. The full scroll then brings it into view.
						CommentRepliesFragment.this.commentsContainer.addView(row);
						CommentRepliesFragment.this.mainScrollView.fullScroll(ScrollView.FOCUS_DOWN);

						AppUtils.hideKeyboard(CommentRepliesFragment.this.commentEditText);
						CommentRepliesFragment.this.commentEditText.setHintTextColor(ContextCompat.getColor(CommentRepliesFragment.this.activity, R.color.comments_hint));
						CommentRepliesFragment.this.commentEditText.setBackgroundColor(ContextCompat.getColor(CommentRepliesFragment.this.activity, R.color.header_brown));
						CommentRepliesFragment.this.editRepliesWrapper.setBackgroundColor(ContextCompat.getColor(CommentRepliesFragment.this.activity, R.color.header_brown));
						// The box is cleared only after a successful post, so the text is kept
						// when posting fails.
						CommentRepliesFragment.this.commentEditText.setText("");

						CommentRepliesFragment.this.attachLongClickMenu(row, newComment);
					}

					@Override
					public void onError(int errorResId) {
						CommentRepliesFragment.this.activity.showNetworkErrorPopup();
					}
				});
			}
		}
	}

	/**
	 * Opens the likes list as a child fragment sliding in from the right. It passes the post id,
	 * the comment id, whether the comment is liked and a flag to show the header.
	 */
	private void openLikesFragment(Comment comment)
	{
		SpecificUsersFragment likesFragment = new SpecificUsersFragment();
		Bundle args = new Bundle();

		args.putString("postId", this.post.getPostId());
		args.putString("commentId", comment.getCommentId());
		args.putBoolean("doIlikeItem", comment.isLiked());
		args.putBoolean("showHeader", true);
		// isMe is set only when the member passed in the arguments is the current user.
		if(this.user.getUserId().equals(GlobalData.getInstance().getMySelf().getUserId())) args.putBoolean("isMe", true);
		likesFragment.setArguments(args);

		this.addChildFragment(likesFragment, R.anim.slide_in_from_right, R.id.fragment_root);
	}

	/**
	 * Returns the parent comment, including any replies count changed here.
	 */
	public Comment getComment() {
		return comment;
	}

	/**
	 * Builds a full-screen overlay with one button per "report" value from ConfigManager and fades
	 * it in over 300 ms. A touch anywhere on the overlay or its container fades it out again.
	 */
	private void showReportMenu(final Comment comment) {
		final RelativeLayout view = (RelativeLayout) this.activity.getLayoutInflater().inflate(R.layout.make_a_report_layout, null);
		RelativeLayout container = (RelativeLayout) view.findViewById(R.id.makeAReportContainer);
		TextView header = (TextView) view.findViewById(R.id.makeAReportHeader);
		LinearLayout menuContainer = (LinearLayout) view.findViewById(R.id.makeAReportListContainer);

		boolean isFirst = true;
		header.setText(AppUtils.translate(this.activity, "make_report"));

		view.setOnTouchListener(new View.OnTouchListener()
		{
			@Override public boolean onTouch(View view, MotionEvent motionEvent)
			{
				CommentRepliesFragment.this.hideReportMenu(true);
				return false;
			}
		});

		container.setOnTouchListener(new View.OnTouchListener()
		{
			@Override public boolean onTouch(View view, MotionEvent motionEvent)
			{
				CommentRepliesFragment.this.hideReportMenu(true);
				return false;
			}
		});

		// Buttons keep the order in which ConfigManager returns the values, and only the first one
		// is coloured red.
		for(final GeneralEnumerator reportType : ConfigManager.getInstance().getEnumValues(this.activity, "report"))
		{
			TextView button = (TextView) this.activity.getLayoutInflater().inflate(R.layout.template_report_textview, null);

			AppUtils.enableTouchFade(button);
			button.setText(reportType.getLocalizedName(this.activity));

			// Make always the first red
			if(isFirst)
			{
				button.setTextColor(ContextCompat.getColor(this.activity, R.color.red));
				isFirst = false;
			}

			button.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View view)
				{
					// Passes the author's user id, the report code and the localized reason to
					// ReportAMemberActivity. The overlay is then removed without animation.
					Intent reportAMemberActivityIntent = new Intent(CommentRepliesFragment.this.activity, ReportAMemberActivity.class);
					reportAMemberActivityIntent.putExtra("userId", comment.getUserId());
					reportAMemberActivityIntent.putExtra("reportType", reportType.getCode());
					reportAMemberActivityIntent.putExtra("reportString", reportType.getLocalizedName(CommentRepliesFragment.this.activity));
					CommentRepliesFragment.this.startActivity(reportAMemberActivityIntent);
					CommentRepliesFragment.this.hideReportMenu(false);
				}
			});
			menuContainer.addView(button);
		}

		// The overlay is added to the root so that canOpen can find it by the makeAReportWrapper
		// id.
		this.rootLayout.addView(view);

		view.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
		view.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
		view.setVisibility(View.VISIBLE);

		AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setDuration(300);
		view.startAnimation(fadeIn);
	}

	/**
	 * Hides the report overlay, either at once or after a 300 ms fade-out. Callers reach it only
	 * while the overlay exists: canOpen checks for it first, and the other callers are the
	 * overlay's own handlers.
	 */
	private void hideReportMenu(boolean withAnimation) {
		final View reportWrapper = this.rootLayout.findViewById(R.id.makeAReportWrapper);

		if(!withAnimation)
		{
			reportWrapper.setVisibility(View.GONE);
			this.rootLayout.removeView(reportWrapper);
		}
		else
		{
			final AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
			fadeOut.setDuration(300);
			fadeOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					reportWrapper.setVisibility(View.GONE);
					// Clears the listener before the view is removed from the root.
					fadeOut.setAnimationListener(null);
					CommentRepliesFragment.this.rootLayout.removeView(reportWrapper);
				}
			});
			reportWrapper.startAnimation(fadeOut);
		}
	}

	/**
	 * Opens a member's profile unless either side has blocked the other. The member is fetched
	 * first, and any fetch error shows the network error popup.
	 */
	private void openUserProfile(String userId)
	{
		if(!GlobalData.getInstance().getMySelf().isBlockedEitherWay(userId))
		{
			ApiClient.buildUserIdentity().fetchMySelf(this.activity, userId, new ApiClient.MySelfCallback() {
				@Override
				public void onResult(WPRFetisher result) {
					CommentRepliesFragment.this.activity.openProfile(result, (String) null);
				}

				@Override
				public void onError(int errorResId) {
					CommentRepliesFragment.this.activity.showNetworkErrorPopup();
				}
			}, new ApiClient.CountIntCallback() {
				@Override
				public void onError(int errorResId) {
					CommentRepliesFragment.this.activity.showNetworkErrorPopup();
				}
			});
		}
	}
}
