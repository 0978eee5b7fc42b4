/*
 * Holds one feed comment read from a JSON object and builds its list-row view. The JSON
 * constructor delegates to updateFromJson, while writeToParcel and Comment(Parcel) carry the same
 * fields in one fixed order. createRowView inflates the row, binds text and avatar, and wires
 * click handlers that report to a CommentListener. Like state lives in liked and likesCount:
 * toggleLike changes both at once, sends the request, and reverses the change on error, with
 * updateLikeViews redrawing after each change. The expanded flag is never read from JSON, only
 * kept in memory and in parcels.
 */
package com.pelrorel.social_core_lib.feed;


import com.pelrorel.resources.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.LocaleUnits;
import com.pelrorel.social_core_lib.utils.ScaledBitmap;
import com.pelrorel.social_core_lib.utils.TimeFormatter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Comment implements Parcelable {

	/**
	 * Maps the numeric status codes found in JSON and parcels to constants; codes other than -1
	 * and 1 have no constant.
	 */
	public enum CommentStatus {
		DELETED(-1), 
		ACTIVE(1);

		private int code;
		/**
		 * Filled once by the static block below, so get resolves a code with a single map lookup.
		 */
		private static final Map<Integer, CommentStatus> lookup = new HashMap<Integer, CommentStatus>();

		static {
			// Initialize map from code to status
			for (CommentStatus s : EnumSet.allOf(CommentStatus.class)) {
				lookup.put(s.getCode(), s);
			}
		}

		private CommentStatus(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Returns null for any code without a constant, such as the 0 that writeToParcel writes
		 * for a null status.
		 */
		public static CommentStatus get(int code) {
			return lookup.get(code);
		}

	}

	private String commentId;
	private String userId;
	private Calendar created;
	private String feedId;
	private String parentId;
	private CommentStatus status;
	/**
	 * Starts empty so that updateFromJson can append to it; after unparcelling it is null if the
	 * writer's list was null.
	 */
	private ArrayList<String> likes = new ArrayList<String>();
	private int likesCount;
	private boolean liked;
	private int repliesCount;
	private String body;
	private boolean blocked;
	/**
	 * Row expansion state; it is not set from JSON but is kept across parcels.
	 */
	private boolean expanded = false;

	public Comment(JSONObject jsonComment) {
		updateFromJson(jsonComment);
	}

	/**
	 * Reads fields with the org.json opt methods, so a missing string becomes an empty string, a
	 * missing number 0 and a missing boolean false, with no exception thrown.
	 */
	public void updateFromJson(JSONObject jsonComment) {
		commentId = jsonComment.optString("id");
		userId = jsonComment.optString("userId");
		// created and parentId are assigned only when the key holds a non-null value; otherwise
		// they keep their previous values, which are null on the first parse.
		if (!(jsonComment.isNull("created"))) {
			created = AppUtils.parseCalendar(jsonComment.optString("created"));
		}
		feedId = jsonComment.optString("oid");
		if (!jsonComment.isNull("parentId")) {
			parentId = jsonComment.optString("parentId");
		}
		// A missing status defaults to 1, which is ACTIVE; an unknown code leaves status null.
		status = CommentStatus.get(jsonComment.optInt("status", 1));
		// Like ids are appended to the current list, which is not cleared first.
		JSONArray likesArray = jsonComment.optJSONArray("likes");
		if (likesArray != null) {
			for(int i=0; i< likesArray.length(); i++) {
				likes.add(likesArray.optString(i));
			}
		}
		likesCount = jsonComment.optInt("likesCount");
		this.liked = jsonComment.optBoolean("isILike");
		this.repliesCount = jsonComment.optInt("commentsCount");
		this.body = jsonComment.optString("text");
		blocked = jsonComment.optBoolean("isBlocked");
	}

	public String getCommentId() {
		return commentId;
	}

	public String getUserId() {
		return userId;
	}

	public int getLikesCount() {
		return likesCount;
	}

	public void setLikesCount(int likesCount) {
		this.likesCount = likesCount;
	}

	public boolean isLiked() {
		return liked;
	}

	public void setLiked(boolean liked) {
		this.liked = liked;
	}

	public int getRepliesCount() {
		return repliesCount;
	}

	public void setRepliesCount(int repliesCount) {
		this.repliesCount = repliesCount;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(commentId);
		dest.writeString(userId);
		// writeValue stores the Calendar as a Serializable value, which the parcel constructor
		// restores with readValue.
		dest.writeValue(created);
		dest.writeString(feedId);
		dest.writeString(parentId);
		// Field order here must match the Comment(Parcel) constructor exactly.
		// A null status, after an unknown status code, is written as 0 so it reads back as null.
		dest.writeInt(status != null ? status.getCode() : 0);
		// A marker byte records whether the list exists, so the reader can restore null rather
		// than an empty list.
		if (likes == null) {
			dest.writeByte((byte)0);
		}
		else {
			dest.writeByte((byte)1);
			dest.writeList(likes);
		}
		dest.writeInt(likesCount);
		dest.writeByte((byte) (liked ? 1 : 0)); 
		dest.writeInt(repliesCount);
		dest.writeString(body);
		dest.writeByte((byte) (blocked ? 1 : 0));
		dest.writeByte((byte) (expanded ? 1 : 0));
	}

	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
		@Override
		public Comment createFromParcel(Parcel in) {
			return new Comment(in);
		}

		@Override
		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; a change on either side
	 * must be mirrored on the other.
	 */
	protected Comment(Parcel in) {
		commentId =  in.readString();
		userId = in.readString();
		created = (Calendar) in.readValue(Calendar.class.getClassLoader());
		feedId = in.readString();
		parentId = in.readString();
		status = CommentStatus.get(in.readInt());
		if (in.readByte() == 1) {
			likes = new ArrayList<String>();
			in.readList(likes, String.class.getClassLoader());
		}
		else {
			likes = null;
		}
		likesCount = in.readInt();
		liked = (in.readByte() != 0);
		repliesCount = in.readInt();
		body = in.readString();
		blocked = (in.readByte() != 0);
		expanded = (in.readByte() != 0);
	}

	/**
	 * Builds a new row on each call and returns it, with the row's tag set to this Comment so
	 * callers can get the model back from the view. fetisher supplies the author's name, distance,
	 * avatar and online state. listener may be null, and then taps on the likes counter, the reply
	 * link and the avatar do nothing.
	 */
	public RelativeLayout createRowView(final BaseActivity activity, final WPRFetisher fetisher, final CommentListener listener) {
		final RelativeLayout commentRow = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.comment_row, null);
		final TextView commentText = (TextView) commentRow.findViewById(R.id.comment_text);
		final TextView userName = (TextView) commentRow.findViewById(R.id.userName);
		final ImageView userImage = (ImageView) commentRow.findViewById(R.id.userImage);
		final ImageView onlineIndicator = (ImageView) commentRow.findViewById(R.id.onlineIndicator);
		final TextView distance = (TextView) commentRow.findViewById(R.id.dist);
		final TextView likesCounter = (TextView) commentRow.findViewById(R.id.likes_counter);
		final ImageView likeIcon = (ImageView) commentRow.findViewById(R.id.like_icon);
		final TextView likesDot = (TextView) commentRow.findViewById(R.id.likesDot);
		final TextView timeView = (TextView) commentRow.findViewById(R.id.time);
		final TextView replyView = (TextView) commentRow.findViewById(R.id.reply);
		final RelativeLayout userImageWrapper = (RelativeLayout) commentRow.findViewById(R.id.userImageWrapper);
		final TextView replyDot = (TextView) commentRow.findViewById(R.id.replyDot);

		commentText.setText(body);
		userName.setText(fetisher.getUsername());
		// The distance text is the locale-formatted distance followed by the translated "away"
		// label.
		distance.setText(LocaleUnits.formatDistance(fetisher.getOtherFields().getDistance(), activity) + " " + AppUtils.translate(activity, "away"));
		updateLikeViews(activity, likeIcon, likesCounter, likesDot);
		// The list of likers opens only when there is at least one like.
		likesCounter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (likesCount != 0) {
					if (listener != null) {
						listener.onLikesClicked();
					}
				}
			} 
		});
		// Tapping the heart changes the like both on this model and on the server; see toggleLike.
		likeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleLike(activity, likeIcon, likesCounter, likesDot);	
			}
		});
		replyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// isFirstReply is true exactly when the comment has no replies yet.
					listener.onReplyClicked(repliesCount == 0);
				}
			} 
		});
		if (created != null) {
			timeView.setText(TimeFormatter.timeAgoText(activity, created));
		}
		updateRepliesView(activity, replyView);
		// The avatar is requested at 33 dp converted to pixels for this device.
		int sizeAvatar = AppUtils.dpToPx(33, activity);
		loadAvatar(activity, fetisher.getDisplayProfilePicture(false), userImage, sizeAvatar, null, true, fetisher.isOnline(), onlineIndicator);
		// A non-empty parentId marks a reply: it is indented 45 dp and its reply link and dot are
		// hidden, so it cannot be replied to.
		if (parentId != null && !parentId.isEmpty()) {
			// this is a reply
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) userImageWrapper.getLayoutParams();
			layoutParams.leftMargin = AppUtils.dpToPx(45, activity);
			replyView.setVisibility(View.GONE);
			replyDot.setVisibility(View.GONE);
		}
		commentRow.setTag(this);
		AppUtils.enableTouchFade(userImageWrapper);
		AppUtils.enableTouchFade(replyView);
		userImageWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onUserClicked(userId);
				}
			}
		});
		return commentRow;
	}

	/**
	 * Loads the avatar through the shared image loader using a key built from the picture name and
	 * the size. The key is stored as the view's tag before loading, and each callback checks that
	 * the tag still matches. A result that arrives after the view has been bound to another key is
	 * therefore dropped. useMask selects masked drawing with the online indicator; otherwise the
	 * bitmap is scaled to the screen width.
	 */
	private void loadAvatar(final Context context, String username, final ImageView avatar, final int size, final View progressIcon, 
			final boolean userInformationAvailable, final boolean online, final ImageView onlineIndicator) {
		final boolean useMask = userInformationAvailable;
		final String key = ImageUtils.buildImageKey(username, size, 0, AppTypes.MaskType.NO_MASK, 0, 60, "jpg");
		avatar.setTag(key);
		ImageLoader.getInstance().loadImage(key, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				if (avatar.getTag().equals(key)) {	
					if (progressIcon != null) {
						progressIcon.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				if (avatar.getTag().equals(key)) {	
					if (useMask) {
						// If loading fails, the masked default small avatar is shown instead, and
						// the online indicator is set as on success.
						Bitmap b = ImageUtils.createMaskedBitmap(context, AppUtils.getSmallAvatar(AppUtils.getAppContext(), size, 1), R.drawable.mask_android, AppUtils.getViewWidth(avatar));
						avatar.setImageBitmap(b);
						if (online) {
							onlineIndicator.setVisibility(View.VISIBLE);
						}
						else {
							onlineIndicator.setVisibility(View.INVISIBLE);
						}
					}
					if (progressIcon != null) {
						progressIcon.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (avatar.getTag().equals(key)) {
					if (useMask) {
						ImageUtils.setMaskedBitmap(context, avatar, loadedImage, R.drawable.mask_android, size);
						if (online) {
							onlineIndicator.setVisibility(View.VISIBLE);
						}
						else {
							onlineIndicator.setVisibility(View.INVISIBLE);
						}
						if (progressIcon != null) {
							progressIcon.setVisibility(View.GONE);
						}
					}
					else {
						ScaledBitmap sb = new ScaledBitmap(loadedImage, AppUtils.getScreenSize(context).x);
						avatar.setImageBitmap(sb.getBitmap());
						if (progressIcon != null) {
							progressIcon.setVisibility(View.GONE);
						}
					}
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				if (!avatar.getTag().equals(key)) {	
				}
			}
		});
	}


	/**
	 * Callbacks from a comment row: the likes counter was tapped, the reply link was tapped (with
	 * whether this would be the first reply), or the author avatar was tapped (with the author's
	 * user id).
	 */
	public interface CommentListener {
		void onLikesClicked();
		void onReplyClicked(boolean isFirstReply);
		void onUserClicked(String userId);
	}

	/**
	 * Applies the change before the server answers: flips liked, moves likesCount by one, redraws,
	 * then sends the new state. On error the callback flips liked back, applies the opposite count
	 * change and shows a network error popup. Example: unliked with 3 likes becomes liked with 4,
	 * and an error returns it to unliked with 3.
	 */
	private void toggleLike(final BaseActivity activity, final ImageView likeIcon, final TextView likesCounter, final TextView likesDot) {
		this.liked = !liked;
		if (!liked) {
			likesCount--;
		}
		else {
			likesCount++;
		}
		updateLikeViews(activity, likeIcon, likesCounter, likesDot);
		ApiClient client = ApiClient.buildUserIdentity();
		client.likeComment(activity, this.commentId, liked, new ApiClient.CommentDoneCallback() {
			
			@Override
			public void onError(int errorCode) {
				// Inside the callback, liked refers to the Comment's field, so the checks below
				// see the restored value.
				Comment.this.liked = !Comment.this.liked;
				if (!liked) {
					likesCount--;
				}
				else {
					likesCount++;
				}
				updateLikeViews(activity, likeIcon, likesCounter, likesDot);
				activity.showNetworkErrorPopup();
			}
			
			@Override
			public void onComplete() {
				// nothing to do				
			}
		});
	}

	/**
	 * The heart icon follows liked. When liked, the counter and dot are shown. When not liked,
	 * they are hidden only if the count is 0; otherwise their visibility is left as it was.
	 */
	public void updateLikeViews(final BaseActivity activity, ImageView likeIcon, TextView likesCounter, TextView likesDot) {
		if (liked) {
			likeIcon.setImageResource(R.drawable.comments_like);
			likesDot.setVisibility(View.VISIBLE);
			likesCounter.setVisibility(View.VISIBLE);
		}
		else {
			likeIcon.setImageResource(R.drawable.comments_like_unfilled);
			if (likesCount == 0) {
				likesDot.setVisibility(View.GONE);
				likesCounter.setVisibility(View.GONE);
			}
		}
		// Only counts above 1 take the plural key, so 0 and 1 both use image_like: a count of 2
		// shows "2 " plus the image_likes text.
		if (likesCount > 1) {
			likesCounter.setText(likesCount + " " + AppUtils.translate(activity, "image_likes"));
		}
		else {
			likesCounter.setText(likesCount + " " + AppUtils.translate(activity, "image_like"));
		}
	}

	/**
	 * With replies, shows the count with a singular or plural label, for example 1 with
	 * reply_thread and 3 with replies_thread; with none, shows the reply_thread label alone.
	 */
	public void updateRepliesView(final BaseActivity activity, TextView repliesView) {
		if (repliesCount > 0) {
			if (repliesCount > 1) {
				repliesView.setText(repliesCount + " " + AppUtils.translate(activity, "replies_thread"));
			}
			else {
				repliesView.setText(repliesCount + " " + AppUtils.translate(activity, "reply_thread"));
			}
		}
		else {
			repliesView.setText(AppUtils.translate(activity, "reply_thread"));
		}	
	}
}
