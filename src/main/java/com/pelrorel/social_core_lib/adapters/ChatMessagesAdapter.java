/*
 * Turns a shared list of chat messages into ListView rows with sticky per-day headers, and passes
 * taps on those rows to a ChatActionListener. For each position, getView reuses or inflates a row
 * and resets the state that earlier binds may have left. It then styles the row either as a left
 * or right speech bubble or as a system line, applies selection mode, and dispatches on the
 * message type to at most one bind method that fills the row's content container. Images, maps,
 * avatars and videos load asynchronously, and their callbacks compare a tag on a view with the
 * request before touching it, because the row may already show another message. Audio uses one
 * MediaPlayer held by the adapter; currentAudioPath and isPlaying are shared by the bind, start
 * and stop paths, which find rows again by their file-path tag.
 */
package com.pelrorel.social_core_lib.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.pelrorel.resources.R;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.api.ApiClient.CacheListener;
import com.pelrorel.social_core_lib.api.ApiClient.FetisherListener;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem.ChatType;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.chatutils.ChatMessage.MessageOwner;
import com.pelrorel.social_core_lib.chatutils.ChatMessage.MessageType;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.ChatCutLayout;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.entities.Event;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.products.Gift;
import com.pelrorel.social_core_lib.products.GiftsManager;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppTypes.MaskType;
import com.pelrorel.social_core_lib.utils.AppTypes.Orientation;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.ImageUtils.ImageFormat;
import com.pelrorel.social_core_lib.utils.PersistentCache;
import com.pelrorel.social_core_lib.utils.ScaledBitmap;
import com.pelrorel.social_core_lib.utils.TimeFormatter;
import com.pelrorel.social_core_lib.utils.VolleySingleton;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Also implements StickyListHeadersAdapter, so every row position maps to a header id (its
 * calendar day) and a header view. Messages sharing a header id are grouped under one sticky
 * header.
 */
public class ChatMessagesAdapter extends BaseAdapter implements StickyListHeadersAdapter {
	/**
	 * Callbacks raised from row taps. onActionClick receives (null, null) when a day header is
	 * tapped. onListEnd fires each time the last position is bound, so it can run many times while
	 * the list scrolls or refreshes.
	 */
	public interface ChatActionListener {
		public void onMessageClick (ChatMessage message);
		public void onActionClick (ChatMessage message, RelativeLayout messageBubble);
		public void onBubbleClick (ChatMessage message, RelativeLayout messageBubble);
		public void onBubbleLongClick (ChatMessage message, RelativeLayout messageBubble);
		public void onListEnd ();
	}
	
	/**
	 * May be null; every call site except the avatar click in bindSenderAvatar checks for null
	 * first.
	 */
	private ChatActionListener listener = null;
	/**
	 * Sender profiles by user id. This is the caller's map, not a copy, and bindSenderAvatarRow
	 * adds senders fetched from the server to it.
	 */
	private HashMap<String, WPRFetisher> usersById = new HashMap<String, WPRFetisher>();
	/**
	 * Name colour per user id, used by bindSenderName. bindSenderAvatarRow adds an entry whenever
	 * it adds a fetched user to usersById.
	 */
	private HashMap<String, Integer> userColors = new HashMap<String, Integer>();
	/**
	 * Read both at bind time and inside click handlers at click time, so handlers attached before
	 * the mode changed still ignore taps once it is on.
	 */
	private boolean selectionMode = false;
	private final int maxItems = 10;
	/**
	 * The single player for the adapter, created in startPlaying and released and nulled in
	 * stopPlaying. Only one clip can play at a time.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * True from the moment startPlaying creates a player until stopPlaying runs. Play-button taps
	 * read it to decide between starting and switching clips.
	 */
	private boolean isPlaying;
	/**
	 * Cache path of the clip now playing, or null. bindAudio compares each row's path with it to
	 * show the stop icon on the playing row.
	 */
	private String currentAudioPath;
	/**
	 * Ticks the playback progress every 50 ms while a clip plays; stopPlaying shuts it down.
	 */
	private ScheduledExecutorService audioExecutor;
	/**
	 * Ids of messages ticked in selection mode. This is the list the caller passed in, and
	 * bindSelection adds and removes ids on tap.
	 */
	ArrayList<String> selectedIds = new ArrayList<String>();
	/**
	 * Subset of selectedIds holding only messages whose sender is the current user.
	 */
	ArrayList<String> mySelectedIds = new ArrayList<String>();
	private boolean bubbleGiftFlag = false;
	/**
	 * Avatar mask built lazily on the first avatar that loads, then reused for every later avatar.
	 */
	Bitmap avatarMask = null;
	/**
	 * The caller's list. A CopyOnWriteArrayList lets bindTyping remove a message from its timer
	 * without breaking an iteration over the list that may be running at the same time.
	 */
	private CopyOnWriteArrayList<ChatMessage> messages;
	private LayoutInflater inflater;
	/**
	 * Its username fills the gift and call texts. When it is null, incoming rows reserve avatar
	 * space and bindSenderName shows sender names.
	 */
	private WPRFetisher me;
	/**
	 * The view searched with findViewWithTag(path) to find audio rows again after the list
	 * recycles its views.
	 */
	private ViewGroup parentView;
	private ChatBoardItem chatBoard;
	/**
	 * Base URL of the gift icons, read from the config once in the constructor; bindGiftV2Bubble
	 * and bindGiftV3Bubble append the file names.
	 */
	private String giftsPath;
	/**
	 * Ids of gift messages unwrapped while this adapter lives. Keeping them here lets a rebound or
	 * recycled row show the gift as already opened; they are not saved anywhere else.
	 */
	private ArrayList<String> revealedKeys;

	/**
	 * Only stores the flag. The caller must call notifyDataSetChanged so that bindSelection shows
	 * or hides the check boxes.
	 */
	public void setSelectionMode (boolean mode) {
		selectionMode = mode;
	}
	
	/**
	 * Keeps references to the caller's list, maps and id lists, so both sides see each other's
	 * changes. ConfigManager must already hold a config with a GIFTSICONS endpoint, because it is
	 * read here.
	 */
	public ChatMessagesAdapter(CopyOnWriteArrayList<ChatMessage> messages, LayoutInflater inflater, ChatActionListener listener, WPRFetisher me, 
			HashMap<String, WPRFetisher> usersById, ViewGroup parentView, ArrayList<String> selectedIds, 
			ArrayList<String> mySelectedIds, ChatBoardItem chatBoard,  HashMap<String, Integer> userColors) {
		this.messages = messages;
		this.inflater = inflater;
		this.listener = listener;
		this.me = me;
		this.usersById = usersById;
		this.parentView = parentView;
		this.selectedIds = selectedIds;
		this.mySelectedIds = mySelectedIds;
		this.chatBoard = chatBoard;
		this.userColors = userColors;
		// Computed once, so every gift bubble builds on the same base URL.
		this.giftsPath = AppUtils.prefixWithMediaUrl(ConfigManager.getInstance().getConfig().getEndpoint("GIFTSICONS"));
		// Starts empty, so no gift counts as unwrapped when a new adapter is built.
		this.revealedKeys = new ArrayList<String>();
	}
	
	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public ChatMessage getItem(int position) {
		return messages.get(position);
	}

	/**
	 * Every row reports id 0. BaseAdapter's default hasStableIds is false, so the list does not
	 * rely on these ids.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Holder pattern: the header's TextView is looked up once and then stored in the view's tag
	 * for reuse.
	 */
	@Override
	public View getHeaderView(final int position, View convertView, ViewGroup parent) {
	    HeaderHolder holder;
	    // The header shows the day of the first message in its group.
	    final ChatMessage message = messages.get(position);
	    if (convertView == null) {
	        holder = new HeaderHolder();
	        convertView = inflater.inflate(R.layout.template_chat_date_header, parent, false);
	        holder.dateText = (TextView) convertView.findViewById(R.id.dateViewText);
	        convertView.setTag(holder);
	    } else {
	        holder = (HeaderHolder) convertView.getTag();
	    }
	    
	    //set header text as the message day
	    holder.dateText.setText(TimeFormatter.formatRelativeDayToNow(inflater.getContext(), message.getCreatedDate()));
	    
	    // The listener is only attached outside selection mode, yet a recycled header keeps any
	    // listener attached earlier. That is why the handler checks selectionMode again when
	    // tapped.
	    if (!selectionMode){
	    	//handle header click
		    convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View header) {
					if (selectionMode) {
						return;
					} else if (listener != null) {
						// A header tap sends nulls, so the listener must treat onActionClick(null,
						// null) as a header tap rather than a message tap.
						listener.onActionClick(null, null);
					}
				}
			});
	    }
	    
	    return convertView;
	}
	/**
	 * Calendar.MONTH counts from 0, so a message on day 5 of month index 2 gets year × 10000 + 200
	 * + 5. Equal ids mean the same day, and ids grow with the date, which keeps header order in
	 * step with message order.
	 */
	@Override
	public long getHeaderId(int position) {
	    Calendar cal = messages.get(position).getCreatedDate();
	    return cal.get(Calendar.YEAR) * 10000L + cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Order matters: row styling runs first, then bindSelection, then the type binder. A later
	 * step may replace click listeners set by an earlier one.
	 */
	@Override
	public View getView(final int position, View messageView, ViewGroup arg2) {
		final ChatMessage m = getItem(position);
		MessageHolder holder;
		// Inflated with no parent; later code reads layout params from child views of the
		// template, not from the root.
		if (messageView == null) {
			messageView = inflater.inflate(R.layout.template_chat_bubble, null);
			holder = new MessageHolder();
			holder.avatar = (ImageView) messageView.findViewById(R.id.userImage);
			holder.bubble = (RelativeLayout) messageView.findViewById(R.id.bubble_wrap);
			holder.nameText = (TextView) messageView.findViewById(R.id.group_member_name);
			holder.adminText = (TextView) messageView.findViewById(R.id.adminTextView);
			holder.favStar = (ImageView) messageView.findViewById(R.id.favStar);
			holder.messageContainer = (RelativeLayout) messageView.findViewById(R.id.messageContainer);
			holder.timeWrapper = (LinearLayout) messageView.findViewById(R.id.timeVWrapper);
			holder.timeText = (TextView) messageView.findViewById(R.id.time);
			holder.vImage = (ImageView) messageView.findViewById(R.id.vImage);
			holder.deleteWrapper = (RelativeLayout) messageView.findViewById(R.id.deleteMessageWrapper);
			holder.sentError = (ImageView) messageView.findViewById(R.id.sent_error);
			holder.deleteBox = (ImageView) messageView.findViewById(R.id.deleteSelectBox);
			holder.deleteBoxV = (ImageView) messageView.findViewById(R.id.deleteSelectBoxV);
			holder.timeBg = (ImageView) messageView.findViewById(R.id.timeBg);
			holder.missedCallWrapper = (RelativeLayout) messageView.findViewById(R.id.missedCallWrapper);
			holder.missedCallContent = (TextView) messageView.findViewById(R.id.missedCallContentText);
			holder.missedCallTime = (TextView) messageView.findViewById(R.id.missedCallTime);
			holder.missedCallAction = (TextView) messageView.findViewById(R.id.missedCallActionButton);
			holder.dummyForTour = messageView.findViewById(R.id.dummyForTour);
			holder.imageCaption = (TextView) messageView.findViewById(R.id.imageCaption);
			holder.unreadCount = (TextView) messageView.findViewById(R.id.unreadMessages);
			holder.templateBubble = (RelativeLayout) messageView.findViewById(R.id.template_chat_bubble);
			
			messageView.setTag(holder);
			
		} else {
			
			holder = (MessageHolder) messageView.getTag();
			
		}
		
		// Resets state that the bind methods set selectively. Without this, a recycled row would
		// keep the previous message's tags, alpha, banner and delete-wrapper visibility and click handlers.
		holder.timeBg.setVisibility(View.GONE);
		holder.messageContainer.setTag(null);
		AppUtils.setAlphaCompat(holder.bubble, 1.0f);
		holder.dummyForTour.setTag(null);
		holder.templateBubble.setVisibility(View.VISIBLE);
		holder.unreadCount.setVisibility(View.GONE);
		holder.deleteWrapper.setVisibility(View.GONE);
		holder.unreadCount.setOnClickListener(null);
		holder.avatar.setTag(null);
		holder.deleteWrapper.setTag(null);
		
		//set common gravity
		try {
			// Bubble types get left or right alignment, grouping and time; the other types become
			// a system line with no bubble.
			if (hasBubble(m)) {
				styleBubbleAlignment(m, messageView, position);
			} else {
				styleCommonBubble(m, messageView);
			}
			
			// Runs after styling so that in selection mode its select and deselect listeners
			// replace the tap listeners styleBubbleAlignment just set on the row and the bubble.
			bindSelection(m, messageView);
			// Types with no branch here keep only the styling and selection applied above.
			if (m.getType() == MessageType.TEXT) { //message
				
				bindTextBubble(m, holder);
				
			} else if (m.getType() == MessageType.PICTURE) { //picture
				
				bindPictureBubble(m, holder);
				
			} else  if (m.getType() == MessageType.POSITION) { //position
				
				bindPositionBubble(m, holder);
				
			} else  if (m.getType() == MessageType.LINK) { //click a link
				
				bindLinkBubble(m, holder);
				
			} else  if (m.getType() == MessageType.PHOTO_LINK) { //click a link with photo
				
				bindPhotoLinkBubble(m, holder);
				
			} else  if (m.getType() == MessageType.PLAY) { //play
				
				bindPlayBubble(m, holder);
				
			} else if (m.getType() == MessageType.GIFT) { //gift

				bindGiftBubble(m, holder);
				
			} else if (m.getType() == MessageType.MISSED_VIDEO_CALL) { //missed video call

				bindMissedVideoCall(m, holder);
				
			} else if (m.getType() == MessageType.MISSED_VOICE_CALL) { //missed voice call

				bindMissedVoiceCall(m, holder);
				
			} else if(m.getType() == MessageType.MEMBER_JOINED){
				
				bindMemberJoined(m, holder);
				
			} else if(m.getType() == MessageType.MEMBER_LEFT){
				
				bindMemberLeft(m, holder);
				
			} else if(m.getType() == MessageType.GROUP_CREATED){
				
				bindGroupCreated(m, holder);
				
			} else if (m.getType() == MessageType.CHANGE_GROUP_NAME) { //change group name
				
				bindGroupNameChanged(m, holder);
				
			} else if (m.getType() == MessageType.FIRST_MESSAGE_AFTER_JOIN) { //first message after join
				
				bindFirstMessageAfterJoin(m, holder);
				
			} else if (m.getType() == MessageType.AUDIO) {//audio
				
				bindAudio(m, holder);
				
			} else if (m.getType() == MessageType.VIDEO) {//video
				
				bindVideo(m, holder);
				
			} else if (m.getType() == MessageType.TYPING) {//typing
				
				bindTyping(m, holder);
				
			} else if (m.getType() == MessageType.UNREAD_MESSAGES_BANNER) {//unread messages
				
				bindUnreadBanner(m, holder);
				
			} else if (m.getType() == MessageType.FREE_USER_CANT_ANSWER) {//free user cant answer
				
				bindFreeUserCantAnswer(m, holder);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Fires whenever the last row is bound, not only the first time it appears.
		if (position == messages.size() - 1 && listener != null) {
			listener.onListEnd();
		}
		
		return messageView;
	}
	
	/**
	 * A new text view is inflated on each bind and replaces whatever the recycled container held.
	 */
	private void bindTextBubble (ChatMessage m, MessageHolder holder) {
		//text
		EmojiconTextView textHolder = (EmojiconTextView) inflater.inflate(R.layout.chat_text_view, null);
		// Web URLs in the text become clickable after setText.
		textHolder.setText(m.getValue());
		Linkify.addLinks(textHolder, Linkify.WEB_URLS);
		//set maximum width of bubble to 70% width of the screen
		textHolder.setMaxWidth ((int)(AppUtils.getScreenSize(inflater.getContext()).x * 0.7));
		// Width limits follow the screen width: on a 1080 px wide screen the bubble text spans 324
		// to 756 px.
		textHolder.setMinWidth ((int)(AppUtils.getScreenSize(inflater.getContext()).x * 0.3));
		
		holder.messageContainer.removeAllViews();
		holder.messageContainer.addView(textHolder);
	}
	
	/**
	 * The picture comes from one of three places: a bitmap already cached on the message, a
	 * network load from the media URL, or a Base64 thumbnail stored in the message data.
	 */
	private void bindPictureBubble (final ChatMessage m, final MessageHolder holder) {
		final ChatCutLayout picture = (ChatCutLayout) inflater.inflate(R.layout.chat_picture_view, null);
		
		// Software layer in selection mode, hardware layer otherwise. The mode is read at bind
		// time, so toggling it needs a rebind to change the layer.
		if (selectionMode) {
			picture.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} else {
			picture.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		
		final ImageView image = (ImageView) picture.findViewById(R.id.image);
		final ImageView shadow = (ImageView) picture.findViewById(R.id.imageShadow);
		
		// The caption is only shown when it is non-empty. styleBubbleAlignment hides it for
		// captionless messages before this runs.
		if (m.getAdditionalData() != null && m.getAdditionalData().getImageCaption() != null && !m.getAdditionalData().getImageCaption().isEmpty()) {
			holder.imageCaption.setVisibility(View.VISIBLE);
			holder.imageCaption.setText(m.getAdditionalData().getImageCaption());
		}
		
		// On a 1080 px wide screen the frame is 648 px wide and the shadow 453 px (0.7 × 648).
		final int size = (int) (AppUtils.getScreenSize(inflater.getContext()).x * 0.6);
		RelativeLayout.LayoutParams shadowParams = (LayoutParams) shadow.getLayoutParams();
		shadowParams.width = (int) (size * 0.7);
		
		// Values containing "_p." get a square frame before any bitmap arrives, so the row does
		// not change height when the image lands.
		if (m.getValue() != null && m.getValue().contains("_p.")) {
			resizeImageView(image, size, size, holder, picture);
		} else if (m.getValue() != null && m.getValue().contains("_l.") && m.getData() == null) {
		}
		
		
		// A bitmap stored on the message by an earlier load or decode is reused, skipping the
		// network. Recycled bitmaps are skipped.
		if (m.getBitmap() != null && !m.getBitmap().isRecycled()) { //image loaded url from any other source
			fitImageToBitmap(image, size, m.getBitmap(), holder, picture);
			image.setImageBitmap(m.getBitmap());
		} else if (m.getStatus() != -3) { //loading image
			String path = AppUtils.prefixWithMediaUrl(m.getValue());
			String url;
			url = ImageUtils.buildImageUrl(path, size, 0, MaskType.NO_MASK, 0, 30);
		    // The bubble tag records which message value this row was bound to; both image
		    // callbacks compare against it and drop stale results.
		    holder.bubble.setTag(m.getValue());
	        // Access the RequestQueue through your singleton class.
	        VolleySingleton.getInstance(inflater.getContext()).getImageLoader().get(url,
	                new ImageListener() {
	                    @Override
	                    public void onResponse(final ImageContainer container, boolean isImmediate) {
	                    	// The row was recycled for another message while this load was in
	                    	// flight, so the result is ignored.
	                    	if (!holder.bubble.getTag().equals(m.getValue())) {
	                    		return;
	                    	}
	                		// Volley's ImageLoader first answers with a null bitmap when the image
	                		// is not cached, then calls again with the bitmap once it has loaded.
	                		if (container.getBitmap() != null) {
	                			//set image
	                			m.setBitmap(container.getBitmap());
	                			//maximum size
	                			fitImageToBitmap(image, size, container.getBitmap(), holder, picture);
	        					// Stored on the message, so later binds take the cached-bitmap
	        					// branch above.
	        					image.setImageBitmap(container.getBitmap());
	        					//hide progress bar
	        					View v = picture.findViewById(R.id.imageProgressBar);
	        					v.clearAnimation();
	        					v.setVisibility(View.GONE);
	                		} else {
	                			//show progress
	                			View progress = picture.findViewById(R.id.imageProgressBar);
	        					progress.setVisibility(View.VISIBLE);
	        					
	        					// While the full image loads, show an interim preview: the Base64
	        					// thumbnail in the message data if there is one, else a tiny
	        					// remote rendition.
	        					if (m.getData() != null && !m.getData().isEmpty()) {
	        						//use message thumbnail
	    							if (image.getDrawable() == null && m.getBitmap() == null) {
	    							// Decoded only when nothing is shown yet, so a preview never
	    							// overwrites a bitmap that is already displayed.
	    							try {
	    								Bitmap bitmap = new ScaledBitmap(Base64.decode(m.getData().getBytes(), Base64.DEFAULT), 
	    								inflater.getContext(), size).getBitmap();
	    								//maximum size
	    								fitImageToBitmap(image, size, bitmap, holder, picture);
	    								image.setImageBitmap(bitmap);
	    							} catch (Exception e) {
	    								e.printStackTrace();
	    							}
	    							}
	    						} else {
	    							//check for 10px image
	    							String url = ImageUtils.buildImageUrl(AppUtils.prefixWithMediaUrl(m.getValue()), 10, 0, MaskType.NO_MASK, 0, 10);
	    						        // Access the RequestQueue through your singleton class.
	    						        VolleySingleton.getInstance(inflater.getContext()).getImageLoader().get(url,
	    						                new ImageListener() {
	    						                    @Override
	    						                    public void onResponse(final ImageContainer container, boolean isImmediate) {
	    						                    	if (!holder.bubble.getTag().equals(m.getValue())) {
	    						                    		return;
	    						                    	}
	    						                    	// The full-size bitmap already arrived, so the tiny
	    						                    	// preview must not replace it.
	    						                    	if (m.getBitmap() != null) {
	    						                    		return;
	    						                    	}
	    						                		if (container.getBitmap() != null) {
	    						                			try {
	    						    							// Rechecked here because the full image may have
	    						    							// been set between the request and this response.
	    						    							if (image.getDrawable() == null && m.getBitmap() == null) {
	    						    							//maximum size
	    						    							fitImageToBitmap(image, size, container.getBitmap(), holder, picture);
	    						    							image.setImageBitmap(container.getBitmap());
	    						    							}
	    						    						} catch (Exception e) {
	    						    							e.printStackTrace();
	    						    						}
	    						    						
	            						                } 
	    						                		

	    						                    	}
	    						                    	@Override
	    						                    	public void onErrorResponse(VolleyError error) {
	    						                    		//on error
	    						                    		if (!holder.bubble.getTag().equals(m.getValue())) {
	    						                    			return;
	    						                    		} else if (m.getBitmap() != null) {
	    			                    					return;
	    			                    				}
	    						                    	}
	    						                },
	    						                10, 0, ScaleType.CENTER_CROP);
	    						        
	    						
	    						
	    						}
	        					
	    						
	                		}
	                    }
	                    @Override
	                    public void onErrorResponse(VolleyError error) {
	                    	//on error
	                    }
	                },
	                size, 0);
	    } else { // not loading and bitmap null - obtain the bitmap from byte[]
	        // Decodes the Base64 data stored on the message, scaled to the frame width. The result
	        // is cached on the message like a network result.
	        try {
	        	Bitmap bitmap = new ScaledBitmap(Base64.decode(m.getData().getBytes(), Base64.DEFAULT), inflater.getContext(), size).getBitmap();
	        	m.setBitmap(bitmap);
	        	
	        	
	        	fitImageToBitmap(image, size, bitmap, holder, picture);
				//bitmap assigned to each view
				image.setImageBitmap(bitmap);
    		} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	}
	
	/**
	 * The value holds "lat;lon" or "lat,lon"; for example "10.5;20.25" gives 10.5 and 20.25. A
	 * value with neither separator keeps both at 0.
	 */
	private void bindPositionBubble (ChatMessage m, MessageHolder holder) {
		//set latitude and longitude
		double lat = 0d;
		double lon = 0d;
        if (m.getValue().contains(";")) {
            String[] coords = m.getValue().split(";");
            lat = Double.parseDouble(coords[0]);
            lon = Double.parseDouble(coords[1]);
        } else if (m.getValue().contains(",")) {
            String[] coords = m.getValue().split(",");
            lat = Double.parseDouble(coords[0]);
            lon = Double.parseDouble(coords[1]);
        }
		
		// The map request is size × size, while the visible wrapper is size × size/3 and crops it.
		// On a 1080 px screen that is 702 × 234.
		int size = (int) (AppUtils.getScreenSize(inflater.getContext()).x * 0.65);
		int sizeHeight = size/3;
		// Builds a request to the Google Static Maps API with a single marker at the coordinates.
		String path = "https://maps.googleapis.com/maps/api/staticmap";
		final String url = path + "?size=" + size + "x" + size + "&sensor=false&markers=" + lat + "," + lon;
		
		boolean loadImage = false;
		View image = holder.messageContainer.findViewById(R.id.image);
		// Reloads unless the container already holds a view with id image whose tag equals this
		// URL.
		if (image == null || image.getTag()==null || !image.getTag().equals(url)) {
			loadImage = true;
		}
		 	
		if (loadImage) {
			RelativeLayout positionHolder = (RelativeLayout) inflater.inflate(R.layout.chat_position_view, null);
			final ImageView mapImage = (ImageView) positionHolder.findViewById(R.id.imageContainer);
			final ImageView shadow = (ImageView) positionHolder.findViewById(R.id.imageShadow);
			ChatCutLayout wrapper = (ChatCutLayout) positionHolder.findViewById(R.id.imageContainerWrapper);
			final WhiplrProgressBar progressBar = (WhiplrProgressBar) positionHolder.findViewById(R.id.chatMapPBar);
			
			LayoutParams wrapperParams = (LayoutParams) wrapper.getLayoutParams();
			// Both names read the same wrapper's params, so the size assignments below size the
			// wrapper.
			LayoutParams holderParams = (LayoutParams) wrapper.getLayoutParams();
			
			((LayoutParams) shadow.getLayoutParams()).width = (int) (size * 0.7);
			holderParams.width = size;
			holderParams.height = sizeHeight;
			
			// The map image itself is kept square at size × size inside the shorter wrapper.
			resizeImageView(mapImage, size, size, holder, positionHolder);
			//set image
			mapImage.setTag(url);
        // Access the RequestQueue through your singleton class.
	        VolleySingleton.getInstance(inflater.getContext()).getImageLoader().get(url,
	                new ImageListener() {
	                    @Override
	                    public void onResponse(final ImageContainer container, boolean isImmediate) {
                    		//if this holder is different than is lately 
                    		if (mapImage.getTag() != null && !mapImage.getTag().equals(url)) {
                    			// A newer bind has tagged this image view with another URL, so
                    			// this response is stale.
                    			return;
                    		}
	                		if (container.getBitmap() != null) {
	                			//set image
	                			progressBar.setVisibility(View.GONE);
	        					mapImage.setImageBitmap(container.getBitmap());
	                		} else {
	                			// A null bitmap is Volley's interim cache-miss answer, so keep the
	                			// progress bar up.
	                			progressBar.setVisibility(View.VISIBLE);
	                		}
	                    }
	                    @Override
	                    public void onErrorResponse(VolleyError error) {
	                    	//on error
	                    }
	                },
	                size, sizeHeight, ScaleType.CENTER_CROP);
		
		
        
        	//place content on holder
		    holder.messageContainer.removeAllViews();
		    // Added only when the map was rebuilt above; otherwise the existing view stays.
		    holder.messageContainer.addView(positionHolder);
		}
	}
	
	/**
	 * Shows the link message's text with its first occurrence of the URL underlined.
	 */
	private void bindLinkBubble (ChatMessage m, MessageHolder holder) {
		//text
		EmojiconTextView message = (EmojiconTextView) inflater.inflate(R.layout.chat_text_view, null);
		//set maximum width of bubble to 65% width of the screen
		message.setMaxWidth ((int)(AppUtils.getScreenSize(inflater.getContext()).x * 0.65));
		message.setMinWidth ((int)(AppUtils.getScreenSize(inflater.getContext()).x * 0.3));
		
		holder.messageContainer.removeAllViews();
		holder.messageContainer.addView(message);
		
		String text = m.getLink().getText();
		String link = m.getLink().getUrl();
		SpannableString spannableString = new SpannableString(text);
		// If the URL is missing or not found in the text, the text is shown plain.
		if (link != null && text.indexOf(link) != -1) {
			// Span covers [index, index + length): a 10-character URL starting at index 4
			// underlines characters 4 to 13.
			spannableString.setSpan(new UnderlineSpan(), text.indexOf(link), (text.indexOf(link)+link.length()), 0);
		}
		message.setText(spannableString);
	}
	
	/**
	 * Link message with a 70 dp preview image loaded beside the text.
	 */
	private void bindPhotoLinkBubble (ChatMessage m, MessageHolder holder) {
		final RelativeLayout picture = (RelativeLayout) inflater.inflate(R.layout.chat_photo_link_view, null);
		
		EmojiconTextView textView = (EmojiconTextView) picture.findViewById(R.id.text_content);
		textView.setMaxWidth ((int)(AppUtils.getScreenSize(inflater.getContext()).x * 0.6));
		textView.setMinWidth ((int)(AppUtils.getScreenSize(inflater.getContext()).x * 0.3));
		final ImageView image = (ImageView) picture.findViewById(R.id.imageView);
		final WhiplrProgressBar progressBar = (WhiplrProgressBar) picture.findViewById(R.id.pBar);
		
		holder.messageContainer.removeAllViews();
		holder.messageContainer.addView(picture);
		
		String text = m.getLink().getText();
		String link = m.getLink().getUrl();
		SpannableString spannableString = new SpannableString(text);
		// Underlines the first occurrence of the URL in the text, as in bindLinkBubble.
		if (text.indexOf(link) != -1) {
			spannableString.setSpan(new UnderlineSpan(), text.indexOf(link), (text.indexOf(link)+link.length()), 0);
		}
		textView.setText(spannableString);
		
		String url = m.getLink().getImageUrl();
		// The preview is requested 70 dp wide, converted to pixels for this screen.
		url = AppUtils.prefixWithMediaUrl(ImageUtils.buildImageUrl(url, AppUtils.dpToPx(70, inflater.getContext()), 0, MaskType.NO_MASK, -1, 80));
		holder.messageContainer.setTag(url);
        // Access the RequestQueue through your singleton class.
        VolleySingleton.getInstance(inflater.getContext()).getImageLoader().get(url,
                new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer container, boolean isImmediate) {
                		// The first, immediate cache-miss answer has a null bitmap: show the
                		// progress bar and keep the image invisible but still taking its space.
                		if (container.getBitmap() != null) {
                			//image loaded
                			progressBar.setVisibility(View.GONE);
        					image.setVisibility(View.VISIBLE);
        					image.setImageBitmap(container.getBitmap());
        		
                		} else {
                			//add progress bar
                			progressBar.setVisibility(View.VISIBLE);
        					image.setVisibility(View.INVISIBLE);
                		}
                    	 
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    	//on error
                    }
                },
                AppUtils.dpToPx(70, inflater.getContext()), 0, ScaleType.CENTER_CROP);
	}
	
	/**
	 * Shows a translated notice followed by a translated "check it out" phrase, with that phrase
	 * underlined.
	 */
	private void bindPlayBubble (ChatMessage m, MessageHolder holder) {
		EmojiconTextView message = (EmojiconTextView) inflater.inflate(R.layout.chat_text_view, null);
		//set maximum width of bubble to 65% width of the screen
		message.setMaxWidth ((int)(AppUtils.getScreenSize(inflater.getContext()).x * 0.65));
		message.setMinWidth ((int)(AppUtils.getScreenSize(inflater.getContext()).x * 0.3));
		
		holder.messageContainer.removeAllViews();
		holder.messageContainer.addView(message);

		String msg1 = AppUtils.translate(inflater.getContext(), "user_sent_play");
		String name = m.getSenderId();
		// The sender id is compared with the current user's id. For the user's own messages the
		// whole first part is replaced by the "i_sent_spark" text.
		if (name.equals(GlobalData.getInstance().getMySelf().getUserId())) {
			name = AppUtils.translate(inflater.getContext(), "i_sent_spark");
			msg1 = name;
		}
		
		String msg2 = AppUtils.translate(inflater.getContext(), "check_it_out");
		String shadow = msg1 + " " +  msg2;
		SpannableString spannableString = new SpannableString(shadow);
		// indexOf finds the first occurrence, so if the first part also contains the phrase, the
		// underline lands there.
		spannableString.setSpan(new UnderlineSpan(), shadow.indexOf(msg2), (shadow.indexOf(msg2)+msg2.length()), 0);
		
		message.setText(spannableString);
	}
	
	private void bindGiftBubble (ChatMessage m, MessageHolder holder) {
		// The WHIPLR flavor uses the wrapped-package gift bubble; every other flavor uses the
		// plain image bubble.
		if (ConfigManager.getInstance().getAppFlavor() == Orientation.WHIPLR) {
			bindGiftV3Bubble (m, holder);
		} else {
			bindGiftV2Bubble (m, holder);
		}
	}
	
	/**
	 * Gift bubble showing the gift's image next to a translated sentence naming the gift. Tapping
	 * the image sends onBubbleClick.
	 */
	private void bindGiftV2Bubble (final ChatMessage m, final MessageHolder holder) {
		//gift
		final RelativeLayout gift = (RelativeLayout) inflater.inflate(R.layout.chat_gift2_view, null);
		TextView textView = (TextView) gift.findViewById(R.id.text_content);
		final ImageView image = (ImageView) gift.findViewById(R.id.giftContainer);
		ChatCutLayout wrapper = (ChatCutLayout) gift.findViewById(R.id.giftContainerWrapper);
		final WhiplrProgressBar progressBar = (WhiplrProgressBar) gift.findViewById(R.id.chatGiftPBar);
		
		LayoutParams wrapperParams = (LayoutParams) wrapper.getLayoutParams();
		LayoutParams imageParams = (LayoutParams) image.getLayoutParams();
		
		// For received gifts the text moves to the left and the image goes to the right of the
		// text. addRule(RIGHT_OF, 0) clears the layout's rule.
		if (!m.getSenderId().equals(GlobalData.getInstance().getMySelf().getUserId())) {
			LayoutParams textParams = (LayoutParams) textView.getLayoutParams();
			textParams.addRule(RelativeLayout.RIGHT_OF, 0);
			textParams.leftMargin = AppUtils.dpToPx(5, inflater.getContext());
			textParams.rightMargin = AppUtils.dpToPx(0, inflater.getContext());
			wrapperParams.addRule(RelativeLayout.RIGHT_OF, R.id.text_content);
			wrapperParams.leftMargin = AppUtils.dpToPx(20, inflater.getContext());
		}
		
		
		//set image
		int id = Integer.valueOf(m.getValue());
		GiftsManager.getInstance().getGiftWithId(id);
		// The template placeholders <$username$> and <$gift$> are replaced by the username of me
		// and the translation of "gift_<id>".
		String receivedText = AppUtils.translate(inflater.getContext(), "notmy_gift").replace("<$username$>", me.getUsername());
		receivedText = receivedText.replace("<$gift$>", AppUtils.translate(inflater.getContext(), "gift_" + id));
		
		String sentText = AppUtils.translate(inflater.getContext(), "my_gift");
		sentText = sentText.replace("<$gift$>", AppUtils.translate(inflater.getContext(), "gift_" + id));
		//sets the text depending on who is the sender/receiver
		textView.setText(m.getSenderId().equals(GlobalData.getInstance().getMySelf().getUserId()) ? sentText : receivedText);
		// Gift image is a square a quarter of the screen wide: 270 px on a 1080 px screen.
		int giftSize = (int)(AppUtils.getScreenSize(inflater.getContext()).x * 0.25);
		//generating image url
		imageParams.width = giftSize;
		imageParams.height = giftSize;
		// The file name follows the gift id; for id 7 the path ends in "/gift_7_bg_rect.png".
		String path = giftsPath + "/gift_" + id +  "_bg_rect.png";
		final String url = ImageUtils.buildFormattedImageUrl(path, giftSize, giftSize, ImageFormat.JPG, 0, 70);
		image.setTag(url);
        // Access the RequestQueue through your singleton class.
        VolleySingleton.getInstance(inflater.getContext()).getImageLoader().get(url,
                new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer container, boolean isImmediate) {
                    	//if this holder is different than is lately 
                    	if (image.getTag() != null && !image.getTag().equals(url)) {
                			// Another bind tagged this image view with a different URL, so this
                			// response is for a recycled row.
                			return;
                		}
                    	//if image exists
                		if (container.getBitmap() != null) {
                			//show image
                			progressBar.setVisibility(View.GONE);
        					image.setImageBitmap(container.getBitmap());
        					
                		} else {
                			//show progress
                			progressBar.setVisibility(View.VISIBLE);
                		}
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    	//on error
                    }
                },
                giftSize, giftSize, ScaleType.FIT_XY);

        //maximum width
		textView.setMaxWidth ((int)(AppUtils.getScreenSize(inflater.getContext()).x * 0.35));
		
		// Gives the image a fade on touch, matching its click action.
		AppUtils.enableTouchFade(image);
                
        //set onClickListener
        image.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//play gift animation
				if (selectionMode) {
					return;
				} else if (listener != null) {
					listener.onBubbleClick(m, holder.bubble);
				}
			}
		});
        //set onLongClickListener
        image.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View clickedView) {
				if (!selectionMode && listener != null) {
					listener.onBubbleLongClick(m, holder.bubble);
				}
				// Returns true so the long press does not also fire the click listener.
				return true;
			}
		});
        
      //place image inside view
        holder.messageContainer.removeAllViews();
        holder.messageContainer.addView(gift);
		
	}
	
	/**
	 * Gift bubble shown first as a closed package with a "tap to see" line, then turned into the
	 * gift image and its name when tapped. Revealed ids are kept in revealedKeys so the opened
	 * state survives rebinds.
	 */
	private void bindGiftV3Bubble (final ChatMessage m, final MessageHolder holder) {
		//gift
		final RelativeLayout gift = (RelativeLayout) inflater.inflate(R.layout.chat_gift3_view, null);
		
		final TextView closedGiftText = (TextView) gift.findViewById(R.id.text_content);
		final TextView openedGiftText = (TextView) gift.findViewById(R.id.text_content_revealed);
		final ImageView image = (ImageView) gift.findViewById(R.id.giftContainer);
		RelativeLayout wrapper = (RelativeLayout) gift.findViewById(R.id.giftContainerWrapper);
		final ImageView imagePackage = (ImageView) gift.findViewById(R.id.packageContainer);
		RelativeLayout textsWrapper = (RelativeLayout) gift.findViewById(R.id.textsWrapper);
		final WhiplrProgressBar progressBar = (WhiplrProgressBar) gift.findViewById(R.id.chatGiftPBar);
		
		LayoutParams wrapperParams = (LayoutParams) wrapper.getLayoutParams();
		LayoutParams imageParams = (LayoutParams) image.getLayoutParams();
		LayoutParams imagePackageParams = (LayoutParams) imagePackage.getLayoutParams();
		
		// Gifts sent by the current user are never shown closed.
		boolean myGift = m.getSenderId().equals(GlobalData.getInstance().getMySelf().getUserId());
		
		if (!myGift) {
			LayoutParams textParams = (LayoutParams) textsWrapper.getLayoutParams();
			textParams.addRule(RelativeLayout.RIGHT_OF, 0);
			textParams.leftMargin = AppUtils.dpToPx(5, inflater.getContext());
			textParams.rightMargin = AppUtils.dpToPx(0, inflater.getContext());
			wrapperParams.addRule(RelativeLayout.RIGHT_OF, R.id.textsWrapper);
			wrapperParams.leftMargin = AppUtils.dpToPx(20, inflater.getContext());
		}
		
		//set image
		int id = Integer.valueOf(m.getValue());
		// May be null when GiftsManager has no gift with this id. The gift name then falls back to
		// an empty string and no name span is set.
		Gift g = GiftsManager.getInstance().getGiftWithId(id);
		
		String closedLine = AppUtils.translate(inflater.getContext(), "closed_gift_text");
		String tapLine = AppUtils.translate(inflater.getContext(), "gift_tap_to_see");
		// The closed text has two lines: the closed-gift line and the tap hint.
		String closedText = closedLine + "\n" + tapLine;
		closedText = closedText.replace("<$username$>", me.getUsername());
		SpannableStringBuilder spannable = new SpannableStringBuilder(closedText);
		String sub = AppUtils.translate(inflater.getContext(), "gift_tap_to_see");
		// Colours the tap hint red when it appears in the text. It may be missing if the username
		// substitution changed it.
		if (closedText.indexOf(sub) != -1) {
			spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(inflater.getContext(), R.color.red)), closedText.indexOf(sub), (closedText.indexOf(sub)+sub.length()), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		closedGiftText.setText(spannable);
		
		String giftName = g != null ? g.getName() : "";
		String openLine = AppUtils.translate(inflater.getContext(), "open_gift_text");
		// The opened line depends on the sender: one text for the user's own gifts, one for
		// chat-opener gifts received from others, and a default for the rest.
		if (myGift) {
			giftName = g != null ? g.getName() : "";
			openLine = AppUtils.translate(inflater.getContext(), "open_gift_text_my");
		} else if (g != null && g.isChatOpener()) {
			giftName = g != null ? g.getName() : "";
			openLine = AppUtils.translate(inflater.getContext(), "open_gift_text_free_chat");
		}

	    String openedText = giftName + "\n" + openLine;
		openedText = openedText.replace("<$username$>", me.getUsername());
		SpannableStringBuilder spannable2 = new SpannableStringBuilder(openedText);
		if (g != null) {
			// Colours the first occurrence of the gift name red; the name starts the text, so for
			// a non-empty name this is index 0.
			spannable2.setSpan(new ForegroundColorSpan(ContextCompat.getColor(inflater.getContext(), R.color.red)), openedText.indexOf(g.getName()), (openedText.indexOf(g.getName())+g.getName().length()), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		openedGiftText.setText(spannable2);
		
		// Both the package and the gift image are squares a quarter of the screen wide.
		int imageSize = (int)(AppUtils.getScreenSize(inflater.getContext()).x * 0.25);
		//generating image url
		imageParams.width = imageSize;
		imageParams.height = imageSize;
		imagePackageParams.width = imageSize;
		imagePackageParams.height = imageSize;
		String url = giftsPath + "/gift_" + id +  "_bg_new.png";
		url = ImageUtils.buildFormattedImageUrl(url, imageSize, imageSize, ImageFormat.PNG, 0, 100);
		
		// Loaded through Universal Image Loader rather than Volley. It is attached even while
		// hidden, so the gift is ready when the package is opened.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, image);
		
		AppUtils.enableTouchFade(imagePackage);
		
		final String messageId = m.getMessageId();
		
        //already revealed or sent by me, show the gift itself
        if (revealedKeys.contains(messageId) || myGift) {
			// A fresh layout is inflated on every bind, so the closed state comes from the
			// layout's defaults. Only the opened state needs setting here.
			image.setVisibility(View.VISIBLE);
			imagePackage.setVisibility(View.GONE);
			openedGiftText.setVisibility(View.VISIBLE);
			closedGiftText.setVisibility(View.GONE);
        }
        
      //set onClickListener
        imagePackage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//play gift animation
				if (selectionMode) {
					return;
				} 
				// revealGift ignores taps once the gift image is visible, so repeated taps do
				// nothing.
				revealGift(messageId, image, imagePackage, openedGiftText, closedGiftText);
			}
		});
        //	set click in bubble
        holder.bubble.setOnClickListener(new OnClickListener() {
			// Tapping anywhere on the bubble opens the gift too, replacing the bubble click
			// listener that styleBubbleAlignment set.
			@Override
			public void onClick(View v) {
				if (selectionMode) {
					return;
				} 
				revealGift(messageId, image, imagePackage, openedGiftText, closedGiftText);
			}
		});
        //set onLongClickListener
        imagePackage.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View clickedView) {
				if (!selectionMode && listener != null) {
					listener.onBubbleLongClick(m, holder.bubble);
				}
				return true;
			}
		});
        
      //place image inside view
        holder.messageContainer.removeAllViews();
        holder.messageContainer.addView(gift);
		
	}
	
	/**
	 * The third argument (the opened text at both call sites) is shown and faded in; the fourth is
	 * faded out.
	 */
	private void revealGift(String messageId, ImageView image, final ImageView imagePackage, TextView packedTextHolder, TextView unpackedTextHolder) {
		// A visible gift image means the gift was already opened, so the id is not added to
		// revealedKeys twice.
		if (image.getVisibility() == View.VISIBLE) {
			return;
		}
		// Recorded before the animation so a rebind during the fade already shows the opened
		// state.
		revealedKeys.add(messageId);
		
		AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
		AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
		// fillAfter keeps each view at its final alpha after the animation: 0 for the faded-out
		// views and 1 for the faded-in ones.
		fadeOut.setFillAfter(true);
		fadeIn.setFillAfter(true);
		fadeOut.setDuration(800);
		fadeIn.setDuration(800);
		
		image.setVisibility(View.VISIBLE);
		// The same fade-out animation instance drives both the package and the closed text, and
		// the same fade-in drives both the image and the opened text.
		imagePackage.startAnimation(fadeOut);
		image.startAnimation(fadeIn);
		
		packedTextHolder.setVisibility(View.VISIBLE);
		unpackedTextHolder.startAnimation(fadeOut);
		packedTextHolder.startAnimation(fadeIn);
		
		
		// The listener is attached after startAnimation, but view animations begin on a later
		// frame, so onAnimationStart still runs and takes the package out of layout.
		fadeOut.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				imagePackage.clearAnimation();
				imagePackage.setVisibility(View.GONE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
	}
	
	/**
	 * The current user's own missed call reads "<username> was not available" with a call-again
	 * action. A received one puts the username after the missed-call text, with a call-back
	 * action.
	 */
	private void bindMissedVideoCall (ChatMessage m, MessageHolder holder) {
		String text;
		String action;
		if (m.getSenderId().equals(GlobalData.getInstance().getMySelf().getUserId())) {
			text = me.getUsername() + " " + AppUtils.translate(inflater.getContext(), "was_not_available");
			action = AppUtils.translate(inflater.getContext(), "call_again").toUpperCase();
		} else {
			text = AppUtils.translate(inflater.getContext(), "missed_video_call") + me.getUsername();
			action = AppUtils.translate(inflater.getContext(), "call_back").toUpperCase();
		}
		holder.missedCallContent.setText(text);
		holder.missedCallAction.setText(action);
		// "H:mm" gives a 24-hour time without a leading zero, such as 9:05 or 21:05.
		holder.missedCallTime.setText(DateFormat.format("H:mm", m.getCreatedDate()));
	}
	/**
	 * Same as bindMissedVideoCall, with the voice-call text key.
	 */
	private void bindMissedVoiceCall (ChatMessage m, MessageHolder holder) {
		String text;
		String action;
		if (m.getSenderId().equals(GlobalData.getInstance().getMySelf().getUserId())) {
			text = me.getUsername() + " " + AppUtils.translate(inflater.getContext(), "was_not_available");
			action = AppUtils.translate(inflater.getContext(), "call_again").toUpperCase();
		} else {
			text = AppUtils.translate(inflater.getContext(), "missed_voice_call") + me.getUsername();
			action = AppUtils.translate(inflater.getContext(), "call_back").toUpperCase();
		}
		holder.missedCallContent.setText(text);
		holder.missedCallAction.setText(action);
		holder.missedCallTime.setText(DateFormat.format("H:mm", m.getCreatedDate()));
	}
	
	// A joined or left line names the member in its value (their id), not its sender (who may be
	// the owner who accepted them).
	private void bindMemberJoined(ChatMessage m, MessageHolder holder){
		// The current user is shown as the translated "you" instead of a name.
		if(m.getValue().equals(GlobalData.getInstance().getMySelf().getUserId())){
			String text = AppUtils.translate(inflater.getContext(), "joined_group");
			text = text.replace("<$username$>", AppUtils.translate(inflater.getContext(), "you"));
			holder.missedCallContent.setText(text);
		} else if(usersById.containsKey(m.getValue())){	
			String text = AppUtils.translate(inflater.getContext(), "joined_group");
			text = text.replace("<$username$>", usersById.get(m.getValue()).getUsername());
			holder.missedCallContent.setText(text);
		} else {
			// When the member is unknown, the text is not set; only a debug log records the
			// missing id.
			if (AppPreferences.getInstance().isDebug(inflater.getContext())) {
				Log.d(getClass().getName(), "can't find user " + m.getValue());
			}
		}
	}
	
	/**
	 * Looks up the member named in the message value; if that id is not in usersById, the method
	 * returns without setting any text.
	 */
	private void bindMemberLeft(ChatMessage m, MessageHolder holder){
		WPRFetisher user = usersById.get(m.getValue());
		if (user == null) {
			return;
		}
		String text = AppUtils.translate(inflater.getContext(), "left_group");
		text = text.replace("<$username$>", user.getUsername());
		holder.missedCallContent.setText(text);
	}
	
	

	private void bindGroupCreated(ChatMessage m, MessageHolder holder) {
		// The group-created line shows the message value as it is, with no translation.
		holder.missedCallContent.setText(m.getValue());
	}
	

	/**
	 * The current user is named as the translated "you". For other senders, WHIPLR fills the
	 * template, while other flavors join name, translated text and new name with spaces. An
	 * unknown sender leaves the text unset.
	 */
	private void bindGroupNameChanged(ChatMessage m, MessageHolder holder) {
		if(m.getSenderId().equals(GlobalData.getInstance().getMySelf().getUserId())){
			String text = AppUtils.translate(inflater.getContext(), "changed_group_name");
			text = text.replace("<$username$>", AppUtils.translate(inflater.getContext(), "you"));
			text = text.replace("<$groupname$>", m.getValue());
			holder.missedCallContent.setText(text);
		} else if (usersById.get(m.getSenderId()) != null) {
			if (ConfigManager.getInstance().getAppFlavor() == Orientation.WHIPLR) {
				String text = AppUtils.translate(inflater.getContext(), "changed_group_name");
				text = text.replace("<$username$>",usersById.get(m.getSenderId()).getUsername());
				text = text.replace("<$groupname$>", m.getValue());
				holder.missedCallContent.setText(text);
			} else {
				holder.missedCallContent.setText(usersById.get(m.getSenderId()).getUsername() + " " + AppUtils.translate(inflater.getContext(), "changed_group_name") + " " + m.getValue());
			}
		}
	}
	
	
	/**
	 * Shows the message value as it is, like bindGroupCreated.
	 */
	private void bindFirstMessageAfterJoin(ChatMessage m, MessageHolder holder) {
		holder.missedCallContent.setText(m.getValue());
	}

	/**
	 * Builds the voice-note row. Unless this clip is the one playing, it prepares or downloads the
	 * cached file to show its length, and attaches a play/stop toggle.
	 */
	private void bindAudio (final ChatMessage m, final MessageHolder holder) {
		//audio
		final RelativeLayout audio = (RelativeLayout) inflater.inflate(R.layout.chat_audio_view, holder.messageContainer, false);
	    // Inflated against the container without attaching, so the root gets layout params whose
	    // width can be set below.
	    final ImageView playButton = (ImageView) audio.findViewById(R.id.playButton);
	    final TextView time = (TextView) audio.findViewById(R.id.recordAudioTimeTotal);
	    final ProgressBar progressBar = (ProgressBar) audio.findViewById(R.id.audioProgress);

	    //set width of bubble to 65% width of the screen
	    audio.getLayoutParams().width = (int) (AppUtils.getScreenSize(inflater.getContext()).x * 0.65);
	    
	    // Gives the play button a fade on touch.
	    AppUtils.enableTouchFade(playButton);
	    
	    //check if file exists in cache, if not download it
	 	File cacheDir = inflater.getContext().getExternalFilesDir(null);
	 	// Each message has one cached file, at <external files dir>/audio/<messageId>.mp4.
	 	// startPlaying and stopPlaying find this row again through the same path used as a tag.
	 	final String mFileName = cacheDir.getAbsolutePath() + "/audio/" + m.getMessageId()  + ".mp4";
	 	//set tag to audio, to allow stopping it if audio changes play source
	 	audio.setTag(mFileName);
	 	
	 	// The new view is added before playOrDownloadAudio runs, so its progress bar and duration
	 	// text are live when the callbacks update them.
	 	holder.messageContainer.removeAllViews();
	 	holder.messageContainer.addView(audio);
	 	
				 	
	 	//add path to image view progress bar
	 	progressBar.setTag(mFileName);
	 	//current audio playing, set stop button
	 	if (mFileName.equals(currentAudioPath)) {
	 		// The row for the clip now playing is rebound with the stop icon, and skips the
	 		// duration read and the download.
	 		holder.messageContainer.setTag(mFileName);
	 		playButton.setImageResource(R.drawable.audiorecord_stop);
	 	} else {
	 		// Three attempts: each failed download retries with one attempt less.
	 		playOrDownloadAudio(mFileName, time, holder.messageContainer, playButton, m, progressBar, 3);
	 	}
	 		
		// No play listener is attached in selection mode, so rows bound then cannot start audio.
		if (!selectionMode) {
			playButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Nothing is playing, so start this clip.
					if (!isPlaying) {
						//start playing
						currentAudioPath = mFileName;
						startPlaying(mFileName);
					} else {
						// stopPlaying clears currentAudioPath, so the path is saved first to learn
						// which clip was stopped.
						String stopped = currentAudioPath;
						stopPlaying(currentAudioPath);
						//last stopped was this
						if (!audio.getTag().equals(stopped)) {
							// The tap was on a different row from the clip that just stopped, so
							// switch to this one. Tapping the playing row only stops it.
							holder.messageContainer.setTag(mFileName);
							//stopped playing, start current audio
							currentAudioPath = mFileName;
							startPlaying(mFileName);
						}
						
					}
				}
			});
		}
	}

	/**
	 * The container keeps its video view, found by the message id tag, across rebinds. An
	 * in-progress download therefore keeps updating the same view instead of restarting with a new
	 * one.
	 */
	private void bindVideo (ChatMessage m, MessageHolder holder) {
		RelativeLayout video = null;
		
		//check if view is already assigned
		if (holder.messageContainer.findViewWithTag(m.getMessageId()) == null) {
			//video content
			video = (RelativeLayout) inflater.inflate(R.layout.chat_video_view, holder.messageContainer, false);
			
			//replace view with layout
			holder.messageContainer.removeAllViews();
			// Only a new or recycled container is emptied; a container that already shows this
			// message is left untouched.
			holder.messageContainer.addView(video);
			
			// As in bindPictureBubble, the caption is only shown when it is non-empty.
			if (m.getAdditionalData() != null && m.getAdditionalData().getImageCaption() != null && !m.getAdditionalData().getImageCaption().isEmpty()) {
				holder.imageCaption.setVisibility(View.VISIBLE);
				holder.imageCaption.setText(m.getAdditionalData().getImageCaption());
			}
			
			//add tag to video
			video.setTag(m.getMessageId());
			//set video thumbnail
			bindVideoThumbnail(m, video);
		}
	}
	
	/**
	 * Half-transparent bubble with three bouncing dots. The typing message removes itself from the
	 * list ten seconds after its view is first built.
	 */
	private void bindTyping (final ChatMessage m, final MessageHolder holder) {
		//set theme lighter
		AppUtils.setAlphaCompat(holder.bubble, 0.5f);
		
		//generate after first typing event
		if (holder.messageContainer.findViewWithTag("typing_" + m.getSenderId()) == null) {
			//typing bubble
			final RelativeLayout typing = (RelativeLayout) inflater.inflate(R.layout.chat_typing_view, holder.messageContainer, false);
			//add tag to avoid duplication
			typing.setTag("typing_" + m.getSenderId());
			
			//replace container content with this loading bubble
			holder.messageContainer.removeAllViews();
			// The tag typing_<senderId> marks the view so rebinds do not rebuild it or start the
			// timer again, and the dot animation checks the same tag to stop.
			holder.messageContainer.addView(typing);
			
			//remove the typing bubble after 10 seconds
			final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
			//start execution of this
			executor.scheduleAtFixedRate(new Runnable() {
				
				// The runnable shuts down its own executor on the first run, and a shut-down
				// scheduled executor cancels its periodic tasks, so the removal happens once,
				// after ten seconds.
				@Override
				public void run() {
					// Hops to the UI thread before touching the list and calling
					// notifyDataSetChanged.
					typing.post(new Runnable() {
						
						@Override
						public void run() {
							// Checked first because the message may already have been removed, for
							// example when a real message replaces it.
							if (messages.contains(m)) {
								messages.remove(m);
								notifyDataSetChanged();
							}
							
						}
					});
					//stop executor
					executor.shutdown();
					
					if (AppPreferences.getInstance().isDebug(inflater.getContext())) {
						Log.d(getClass().getName(), "end is typing");
					}
					
				}
			}, 10, 10, TimeUnit.SECONDS);
			

			
			// Started once, together with the timer, for each new typing view.
			animateTypingDots(holder.messageContainer, m);
		}
		
		
	    
	}
	
	/**
	 * Sizes the frame from the bitmap's shape. Portrait or square bitmaps get size × size.
	 * Landscape bitmaps keep their ratio: 1600×900 at size 648 gives 648 × 364 (648 × 0.5625 =
	 * 364.5, truncated).
	 */
	private void fitImageToBitmap (ImageView i, int size, Bitmap bitmap, MessageHolder holder, RelativeLayout container) {
		LayoutParams imageParams;
		imageParams = (LayoutParams) i.getLayoutParams();
		if (bitmap.getHeight() >= bitmap.getWidth()) { //height is greater or equal to width
			if (imageParams.width != size
					|| imageParams.height != size) {
				// resizeImageView is only called when the frame differs, which avoids needless
				// layout passes on rebinds.
				resizeImageView(i, size, size, holder, container);
			}
			
		} else { //width is greater than height
			int height = (int) ((size) * (((float) bitmap.getHeight()) / ((float) bitmap.getWidth())));
			
			
			if (imageParams.width != size
					|| imageParams.height != height) {	
				resizeImageView(i, size, height, holder, container);
			}
		}
	}
	/**
	 * Changes nothing when the size already matches. Otherwise it sets the size, crops tall frames
	 * and stretches wide ones, and makes sure the content view sits in the row's container.
	 */
	private void resizeImageView (ImageView i, int width, int height, MessageHolder holder, RelativeLayout container) {
		LayoutParams imageParams = (LayoutParams) i.getLayoutParams();
		if (imageParams.width != width || imageParams.height != height) {
			imageParams.width = width;
			imageParams.height = height;
			
			// Tall or square frames crop the centre of the bitmap; wide frames already have the
			// bitmap's ratio, so FIT_XY does not distort it.
			if (height >= width) {
				i.setScaleType(ScaleType.CENTER_CROP);
			} else {
				i.setScaleType(ScaleType.FIT_XY);
			}
			
			// The content may not be attached yet, for example when this is called from
			// bindPictureBubble before the view is added, so it is attached here.
			if (container.getParent() == null) {
				holder.messageContainer.removeAllViews();
				holder.messageContainer.addView(container);
			}
			// Forces a new layout so a recycled row takes the new height.
			holder.messageContainer.requestLayout();
		}
	}
	
	/**
	 * The ten types drawn as speech bubbles. Every other type is drawn by styleCommonBubble as a
	 * system line.
	 */
	private boolean hasBubble (ChatMessage m) {
		return  m.getType() == MessageType.TEXT || //message
				m.getType() == MessageType.PICTURE || //picture
				m.getType() == MessageType.AUDIO || //audio
				m.getType() == MessageType.VIDEO || //video
				m.getType() == MessageType.GIFT || //gift
				m.getType() == MessageType.LINK || //link
				m.getType() == MessageType.PHOTO_LINK || //photo link
				m.getType() == MessageType.PLAY || //play
				m.getType() == MessageType.POSITION || //position
				m.getType() == MessageType.TYPING; //typing
	}
	
	/**
	 * Aligns the bubble right for the current user's messages and left for others. It picks the
	 * bubble drawable and tightens the vertical padding when neighbouring bubble messages share
	 * the sender and the day, so runs of messages join visually. It also places the time and
	 * attaches the tap listeners.
	 */
	private void styleBubbleAlignment (final ChatMessage m , final View messageView, int position) {
		final MessageHolder holder = (MessageHolder) messageView.getTag();
		final RelativeLayout container = (RelativeLayout) messageView;
		
		LayoutParams msgHolderParams = (LayoutParams) holder.bubble.getLayoutParams();
		ChatMessage prevM = null;
		ChatMessage nextM = null;
		
		// The neighbours decide grouping: only bubble types from the same sender on the same day
		// join a run.
		if (position+1 < messages.size()) {
			nextM = messages.get(position+1);
		}
		
		if (position > 0) {
			prevM = messages.get(position-1);
		}
		//first you set the parameters, and then the visible/invisible
		
		if (me == null && !m.getSenderId().equals(GlobalData.getInstance().getMySelf().getUserId())) {
			// With me null, incoming rows keep the avatar's space (INVISIBLE) so bubbles line up
			// even without an avatar. In all other cases the avatar is removed from layout.
			holder.avatar.setVisibility(View.INVISIBLE);
		} else {
			holder.avatar.setVisibility(View.GONE);
		}
		
		// Name, star and admin label are hidden first; bindSenderAvatarRow shows them again only
		// for the first bubble of an incoming run.
		holder.favStar.setVisibility(View.GONE);
		holder.nameText.setVisibility(View.GONE);
		holder.adminText.setVisibility(View.GONE);
		
		//mine
		if (m.getSenderId().equals(GlobalData.getGlobal().getMySelf().getUserId())) {
			//setting defaults
			int topPadding = AppUtils.dpToPx(10, inflater.getContext());
			// Defaults of 10 dp top and bottom for a lone bubble. The joined side of a grouped
			// bubble drops to 1 dp.
			int bottomPadding = AppUtils.dpToPx(10 , inflater.getContext());
			// Outer test: at least one neighbour continues this sender's run. The inner branches
			// then choose the drawable and padding by position in the run.
			if ((nextM != null && hasBubble(nextM) && nextM.getSenderId().equals(m.getSenderId()) && isSameDay(m, nextM)) 
					|| (prevM != null && hasBubble(prevM) && prevM.getSenderId().equals(m.getSenderId()) && isSameDay(m, prevM))) {
				//last of a series of my messages
				if ((nextM == null || !hasBubble(nextM) || !nextM.getSenderId().equals(m.getSenderId())  || !isSameDay(m, nextM)) && 
						(prevM != null && hasBubble(prevM) && prevM.getSenderId().equals(m.getSenderId()) && isSameDay(m, prevM))) {
					// bubble_right_second marks a bubble joined to the one above, so the top gap
					// shrinks to 1 dp.
					AppUtils.setBackgroundKeepPadding(holder.bubble, R.drawable.bubble_right_second);
					topPadding = AppUtils.dpToPx(1, inflater.getContext());
					
				} else if ((nextM != null && hasBubble(nextM) && nextM.getSenderId().equals(m.getSenderId()) || isSameDay(m, nextM)) &&
						   (prevM == null || !hasBubble(prevM) || !prevM.getSenderId().equals(m.getSenderId()) || !isSameDay(m, prevM))){ //top
					// bubble_right starts a run, so only the bottom gap, toward the next bubble,
					// shrinks.
					AppUtils.setBackgroundKeepPadding(holder.bubble, R.drawable.bubble_right);
					bottomPadding = AppUtils.dpToPx(1, inflater.getContext());
					
				} else if ((nextM != null && hasBubble(nextM) && nextM.getSenderId().equals(m.getSenderId()) && isSameDay(m, nextM)) &&
						   (prevM != null && hasBubble(prevM) && prevM.getSenderId().equals(m.getSenderId()) && isSameDay(m, prevM))) {
					AppUtils.setBackgroundKeepPadding(holder.bubble, R.drawable.bubble_right_second);
					topPadding = AppUtils.dpToPx(1, inflater.getContext());
					bottomPadding = AppUtils.dpToPx(1, inflater.getContext());
				}
			} else {
				//one single message between other messages
				AppUtils.setBackgroundKeepPadding(holder.bubble, R.drawable.bubble_right);
			}
			// Row padding, not bubble padding, sets the gap between rows.
			container.setPadding(container.getPaddingLeft(), topPadding, container.getPaddingRight(), bottomPadding);
			
			
			

			//move to left of delete view
			msgHolderParams.addRule(RelativeLayout.LEFT_OF, holder.deleteWrapper.getId());
			// The rule from the incoming layout is cleared so a recycled row does not keep both
			// alignment anchors.
			msgHolderParams.addRule(RelativeLayout.RIGHT_OF, 0);
			//set gravity
			container.setGravity(Gravity.RIGHT);
			//set padding right
			
			holder.bubble.setPadding(AppUtils.dpToPx(6, inflater.getContext()), holder.bubble.getPaddingTop(),
										AppUtils.dpToPx(10, inflater.getContext()), holder.bubble.getPaddingBottom());
			
			
			
			// The tick icon is only used on the current user's messages; promptSending chooses
			// which tick to draw.
			holder.vImage.setVisibility(View.VISIBLE);
			promptSending(m, holder);
		}
		//not from me
		if (!m.getSenderId().equals(GlobalData.getGlobal().getMySelf().getUserId())) {
			int topPadding = AppUtils.dpToPx(10, inflater.getContext());
			int bottomPadding = AppUtils.dpToPx(10 , inflater.getContext());
			
			LayoutParams imageParams = (LayoutParams) holder.messageContainer.getLayoutParams();
			// Clears the ALIGN_RIGHT rule on the content container in case the recycled layout
			// params still carry it.
			imageParams.addRule(RelativeLayout.ALIGN_RIGHT, 0);
			if ((nextM != null && hasBubble(nextM) && nextM.getSenderId().equals(m.getSenderId()) && isSameDay(m, nextM)) 
					|| (prevM != null && hasBubble(prevM) && prevM.getSenderId().equals(m.getSenderId()) && isSameDay(m, prevM))) {
				//last of a series of messages from the same sender
				if ((nextM == null || !hasBubble(nextM) || !nextM.getSenderId().equals(m.getSenderId())  || !isSameDay(m, nextM)) && 
						(prevM != null && hasBubble(prevM) && prevM.getSenderId().equals(m.getSenderId()) && isSameDay(m, prevM))) {
					AppUtils.setBackgroundKeepPadding(holder.bubble, R.drawable.bubble_left_second);
					topPadding = AppUtils.dpToPx(1, inflater.getContext());
				} else if ((nextM != null && hasBubble(nextM) && nextM.getSenderId().equals(m.getSenderId()) || isSameDay(m, nextM)) &&
						   (prevM == null || !hasBubble(prevM) || !prevM.getSenderId().equals(m.getSenderId()) || !isSameDay(m, prevM))){ //top
					AppUtils.setBackgroundKeepPadding(holder.bubble, R.drawable.bubble_left);
					bottomPadding = AppUtils.dpToPx(1, inflater.getContext());
					//set avatar to message holder
					bindSenderAvatarRow(m, messageView);
				} else if ((nextM != null && hasBubble(nextM) && nextM.getSenderId().equals(m.getSenderId()) && isSameDay(m, nextM)) &&
						   (prevM != null && hasBubble(prevM) && prevM.getSenderId().equals(m.getSenderId()) && isSameDay(m, prevM))) {
					
					AppUtils.setBackgroundKeepPadding(holder.bubble, R.drawable.bubble_left_second);
					topPadding = AppUtils.dpToPx(1, inflater.getContext());
					bottomPadding = AppUtils.dpToPx(1, inflater.getContext());
				}
			} else {
				//one single message between other messages
				AppUtils.setBackgroundKeepPadding(holder.bubble, R.drawable.bubble_left);
				//set avatar to message holder
				bindSenderAvatarRow(m, messageView);
			}
			
			container.setPadding(container.getPaddingLeft(), topPadding, container.getPaddingRight(), bottomPadding);

			
			//move to right on avatar
			msgHolderParams.addRule(RelativeLayout.RIGHT_OF, R.id.userImage);
			msgHolderParams.addRule(RelativeLayout.LEFT_OF, 0);
			//set gravity
			container.setGravity(Gravity.LEFT);
			// With alignWithParent set, the RIGHT_OF rule falls back to the parent edge when the
			// avatar is GONE.
			msgHolderParams.alignWithParent = true;
			
			// Padding mirrors the outgoing case: the wider side faces the bubble's tail.
			holder.bubble.setPadding(AppUtils.dpToPx(10, inflater.getContext()), holder.bubble.getPaddingTop(),
					AppUtils.dpToPx(6, inflater.getContext()), holder.bubble.getPaddingBottom());
			
			holder.vImage.setVisibility(View.GONE);
		}
		
		holder.missedCallWrapper.setVisibility(View.GONE);
		holder.bubble.setVisibility(View.VISIBLE);
		//bind time
		if (m.getType() != MessageType.TYPING) {
			holder.timeWrapper.setVisibility(View.VISIBLE);
			holder.timeText.setText(DateFormat.format("H:mm", m.getCreatedDate()));
			LayoutParams timeParams = (LayoutParams) holder.timeWrapper.getLayoutParams();
			//check for media preview bubbles
			if (m.getType() == MessageType.PICTURE || m.getType() == MessageType.VIDEO || m.getType() == MessageType.POSITION) {	
				//if image has caption, place time next to the image caption
				if (m.getType() == MessageType.PICTURE || m.getType() == MessageType.VIDEO) {
					if (m.getAdditionalData() != null && m.getAdditionalData().getImageCaption() != null && !m.getAdditionalData().getImageCaption().isEmpty()) {
						timeParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.imageCaption);
						timeParams.addRule(RelativeLayout.BELOW, 0);
						timeParams.rightMargin = AppUtils.dpToPx(0, inflater.getContext());
						holder.timeText.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.chat_bubble_time));
					} else {
						//else place time in image itself
						holder.imageCaption.setVisibility(View.GONE);
						timeParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.messageContainer);
						timeParams.addRule(RelativeLayout.BELOW, 0);
						timeParams.rightMargin = AppUtils.dpToPx(9, inflater.getContext());
						holder.timeText.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.white));
					}
				} else { //position message
					holder.imageCaption.setVisibility(View.GONE);
					timeParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.messageContainer);
					timeParams.addRule(RelativeLayout.BELOW, 0);
					timeParams.rightMargin = AppUtils.dpToPx(9, inflater.getContext());
					holder.timeText.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.white));
				}
				
			} else {
				holder.imageCaption.setVisibility(View.GONE);
				timeParams.addRule(RelativeLayout.BELOW, R.id.messageContainer);
				timeParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
				timeParams.rightMargin = AppUtils.dpToPx(0, inflater.getContext());
				holder.timeText.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.chat_bubble_time));
			}
			
			// Tags the last row so a tour or tutorial can find the last message view.
			if (position == messages.size() - 1) {
				holder.dummyForTour.setTag("chatLastMessage");
			}
		} else {
			holder.timeWrapper.setVisibility(View.GONE);
		}
		
		// Tap listeners are attached outside selection mode only; in selection mode bindSelection
		// installs select and deselect listeners instead.
		if (!selectionMode)
		{
			holder.bubble.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (selectionMode) {
						return;
					} else if (listener != null) {
						listener.onBubbleClick(m, holder.bubble);
					}
				}
			});
			
			container.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (selectionMode) {
						return;
					} else if (listener != null) {
						listener.onActionClick(m, holder.bubble);
					}
				}
			});
		}
		
        //set onLongClickListener
		holder.bubble.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View clickedView) {
				if (!selectionMode && listener != null) {
					// A long press reports the whole row view, not only the bubble as the tap
					// listener does.
					listener.onBubbleLongClick(m, (RelativeLayout) messageView);
				}
				// Returning true consumes the long press, so the tap does not fire as well.
				return true;
			}
		});
	}
	
	/**
	 * System rows, such as missed calls and group events, hide the bubble, the tick, the caption
	 * and the avatar, and use the wide missedCallWrapper instead.
	 */
	private void styleCommonBubble (final ChatMessage m, final View messageView) {
		final MessageHolder holder = (MessageHolder) messageView.getTag();
		holder.bubble.setVisibility(View.GONE);
		holder.messageContainer.removeAllViews();
		holder.vImage.setVisibility(View.GONE);
		holder.imageCaption.setVisibility(View.GONE);
		// Clears the avatar bitmap and any animation a recycled bubble row left on it.
		holder.avatar.setImageBitmap(null);
		holder.avatar.clearAnimation();
		holder.avatar.setVisibility(View.GONE);
		
		if (m.getType() == MessageType.MISSED_VIDEO_CALL || m.getType() == MessageType.MISSED_VOICE_CALL) {
			holder.missedCallWrapper.setVisibility(View.VISIBLE);
			// Missed calls show an action and a time and are tappable. Group events use a plain
			// background with neither.
			AppUtils.setBackgroundKeepPadding(holder.missedCallWrapper, 0);
			holder.missedCallAction.setVisibility(View.VISIBLE);
			holder.missedCallTime.setVisibility(View.VISIBLE);
			holder.missedCallWrapper.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onBubbleClick(m, holder.missedCallWrapper);
					}
				}
			});
			((RelativeLayout)messageView).setGravity(Gravity.LEFT);
		}  else if (m.getType() == MessageType.MEMBER_JOINED || m.getType() == MessageType.MEMBER_LEFT
				|| m.getType() == MessageType.GROUP_CREATED || m.getType() == MessageType.CHANGE_GROUP_NAME
				|| m.getType() == MessageType.FIRST_MESSAGE_AFTER_JOIN) {
			holder.missedCallWrapper.setVisibility(View.VISIBLE);
			AppUtils.setBackgroundKeepPadding(holder.missedCallWrapper, R.drawable.chat_group_activity_bg);
			holder.missedCallAction.setVisibility(View.GONE);
			holder.missedCallTime.setVisibility(View.GONE);
			((RelativeLayout)messageView).setGravity(Gravity.LEFT);
		}
		
		// System rows always get 10 dp above and below, with no grouping.
		messageView.setPadding(messageView.getPaddingLeft(), AppUtils.dpToPx(10, inflater.getContext()), 
				messageView.getPaddingRight(), AppUtils.dpToPx(10 , inflater.getContext()));
	}
	
	/**
	 * Views of one bubble row, looked up once in getView and stored as the row's tag.
	 */
	private class MessageHolder {
		ImageView avatar;
		RelativeLayout bubble;
		TextView nameText;
		TextView adminText;
		ImageView favStar;
		RelativeLayout messageContainer;
		LinearLayout timeWrapper;
		TextView timeText;
		ImageView vImage;
		RelativeLayout deleteWrapper;
		ImageView sentError;
		ImageView deleteBox;
		ImageView deleteBoxV;
		ImageView timeBg;
		RelativeLayout missedCallWrapper;
		TextView missedCallContent;
		TextView missedCallTime;
		TextView missedCallAction;
		View dummyForTour;
		TextView imageCaption;
		TextView unreadCount;
		RelativeLayout templateBubble;
		
	}
	
	private class HeaderHolder {
	    TextView dateText;
	}
	
	/**
	 * Draws the delivery state of the current user's message. Error statuses (-2 to -5) show a
	 * tappable error icon. Otherwise it shows a double red tick once viewed, a double tick once
	 * received, a single tick for any other non-zero status, and nothing for status 0.
	 */
	private void promptSending(ChatMessage m, final MessageHolder holder) {
		
		ImageView vImage = (ImageView) holder.bubble.findViewById(R.id.vImage);
		
		//for sending errors show the error icon, otherwise set the v's
		holder.deleteWrapper.setVisibility(View.GONE);
		ImageView sentError = (ImageView) holder.deleteWrapper.findViewById(R.id.sent_error);
		sentError.setVisibility(View.GONE);
		// Cleared first, so a status-0 message keeps no tick from the previous row.
		vImage.setImageBitmap(null);
		
		//on sending error
		if (m.getStatus() == -2 || m.getStatus() == -3 || m.getStatus() == -4 || m.getStatus() == -5) {
			sentError.setVisibility(View.VISIBLE);
			AppUtils.enableTouchFade(sentError);
			holder.deleteWrapper.setVisibility(View.VISIBLE);
			// Error messages are marked as the user's own; bindVideoThumbnail checks this owner to
			// use the local temp file.
			m.setOwner(MessageOwner.MINE);
		} else {
			// A chat board with HIDDEN status shows no delivery ticks.
			if (chatBoard.getStatus() == ChatBoardItem.Status.HIDDEN) {
				vImage.setVisibility(View.GONE);
			} else {
				if(m.isWasViewed()){
					//on sent & read success
					if (m.getType() == MessageType.PICTURE || m.getType() == MessageType.VIDEO || m.getType() == MessageType.POSITION) {
						// Image-like bubbles without a caption get the variants drawn over the
						// image; with a caption, the tick sits on the plain background and uses
						// the normal icon.
						if ((m.getType() == MessageType.PICTURE || m.getType() == MessageType.VIDEO) && m.getAdditionalData() != null && m.getAdditionalData().getImageCaption() != null && !m.getAdditionalData().getImageCaption().isEmpty()) {
							//on message with caption
							vImage.setImageResource(R.drawable.msg_vv_red);
						} else {
							//on message over image bubble
							vImage.setImageResource(R.drawable.msg_vv_red_on_image);
						}
					} else {
						//on sent & read success
						vImage.setImageResource(R.drawable.msg_vv_red);
					}
					
				} else if(m.isWasReceived()){
					if (m.getType() == MessageType.PICTURE || m.getType() == MessageType.VIDEO || m.getType() == MessageType.POSITION) {
						if ((m.getType() == MessageType.PICTURE || m.getType() == MessageType.VIDEO) && m.getAdditionalData() != null && m.getAdditionalData().getImageCaption() != null && !m.getAdditionalData().getImageCaption().isEmpty()) {
							//on image with caption, add black icon
							vImage.setImageResource(R.drawable.msg_vv);
						} else {
							//on graphic message set white highlighted icon
							vImage.setImageResource(R.drawable.msg_vv_white);
						}
					} else {
						//on sent & received success
						vImage.setImageResource(R.drawable.msg_vv);
					}
				} else if(m.getStatus() != 0){
					//on sent status
					if (m.getType() == MessageType.PICTURE || m.getType() == MessageType.VIDEO || m.getType() == MessageType.POSITION) {
						if ((m.getType() == MessageType.PICTURE || m.getType() == MessageType.VIDEO) && m.getAdditionalData() != null && m.getAdditionalData().getImageCaption() != null && !m.getAdditionalData().getImageCaption().isEmpty()) {
							//on message with caption
							vImage.setImageResource(R.drawable.msg_v);
						} else {
							//on image message
							vImage.setImageResource(R.drawable.msg_v_white);
						}
					} else {
						vImage.setImageResource(R.drawable.msg_v);
					}
				}
			}
			
		}
	}
	
	/**
	 * Compares year, month and day of month read from each message's own Calendar.
	 */
	private boolean isSameDay(ChatMessage m1, ChatMessage m2) {
		return (m1.getCreatedDate().get(Calendar.YEAR) == (m2.getCreatedDate().get(Calendar.YEAR))) &&
				 (m1.getCreatedDate().get(Calendar.MONTH) == (m2.getCreatedDate().get(Calendar.MONTH))) && 
				 (m1.getCreatedDate().get(Calendar.DAY_OF_MONTH) == (m2.getCreatedDate().get(Calendar.DAY_OF_MONTH)));
	}
	
	/**
	 * In selection mode, tapping a selected row deselects it and tapping an unselected row selects
	 * it. Unselected rows are dimmed to half alpha, and long presses are disabled.
	 */
	private void bindSelection(final ChatMessage m, View messageView) {
		MessageHolder holder = (MessageHolder) messageView.getTag();
		if (selectionMode) {
			// Skips selection styling when the row layout has no delete wrapper.
			if(holder.deleteWrapper == null){
				return;
			}
			holder.sentError.setVisibility(View.INVISIBLE);
			holder.deleteWrapper.setVisibility(View.VISIBLE);
			holder.deleteBox.setVisibility(View.VISIBLE);
			if (selectedIds.contains(m.getMessageId())) {
				holder.deleteBoxV.setVisibility(View.VISIBLE);
				
				//reset alpha and click
				AppUtils.setAlphaCompat(messageView, 1);
				
				OnClickListener onClick = new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Removes the id from both lists, then redraws so the row shows its new
						// state.
						selectedIds.remove(m.getMessageId());
						mySelectedIds.remove(m.getMessageId());
						notifyDataSetChanged();
					}
				};
				//deselect option
				messageView.setOnClickListener(onClick);
				holder.bubble.setOnClickListener(onClick);
			} else {
				//set alpha and click
				AppUtils.setAlphaCompat(messageView, 0.5f);
				holder.deleteBoxV.setVisibility(View.GONE);
				OnClickListener onClick = new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						selectedIds.add(m.getMessageId());
						// Only the current user's own messages also go into mySelectedIds.
						if (m.getSenderId().equals(GlobalData.getInstance().getMySelf().getUserId())) {
							mySelectedIds.add(m.getMessageId());
						}
						
						notifyDataSetChanged();
					}
				};
				//select option
				messageView.setOnClickListener(onClick);
				holder.bubble.setOnClickListener(onClick);
			}
			
			holder.bubble.setOnLongClickListener(null);
			
			
		} else {
			// Outside selection mode, the check box is hidden and full opacity restored.
			holder.deleteBox.setVisibility(View.GONE);
			
			//reset alpha and click
			AppUtils.setAlphaCompat(messageView, 1);
		}
	}
	
	/**
	 * Reads the cached file's length into the duration text, or downloads the file and tries
	 * again. attemps caps retries: 0 stops at once, a failed download retries with one less, and a
	 * completed download calls back with 1 for one more read.
	 */
	private void playOrDownloadAudio(final String mFileName, final TextView duration, final RelativeLayout bubble, final ImageView playButton,
							final ChatMessage m, final ProgressBar progressBar, final int attemps) {
		
		//not enough attemps to reach server
		if (attemps == 0) {
			return;
		}
		
		// The inflater's context must be an Activity; the file check and the duration read run on
		// its UI thread.
		Activity activity = (Activity) inflater.getContext();
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				//file exists
				if (new File(mFileName).exists()) {
					
					progressBar.setVisibility(View.GONE);
					// A short-lived player only measures the duration; it is released in finally
					// whether or not prepare succeeds.
					MediaPlayer player = new MediaPlayer();

					try {
						player.setDataSource(mFileName);
					    player.prepare();
					    
						Calendar calendar = Calendar.getInstance();
						// The duration in milliseconds becomes a Calendar time so SimpleDateFormat
						// can print it as minutes and seconds.
						calendar.setTimeInMillis((long)player.getDuration());
						SimpleDateFormat sdf = new SimpleDateFormat("m:ss");
						duration.setText(sdf.format(calendar.getTime()));
					    
						
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						player.release();
					}
				
				} else if (m.getValue() != null && !m.getValue().isEmpty()) {
					
					if (((BaseActivity)inflater.getContext()).isDebugLogging()) {
						Log.d(getClass().getName(), m.getValue());
						Log.d("mFileName = ", mFileName);
					}
					
					//download it
					ApiClient.buildUserIdentity().downloadChatCache(inflater.getContext(), AppUtils.prefixWithMediaUrl(m.getValue()), 
							mFileName, new CacheListener() {
						
						@Override
						public void onProgress(final int progress) {
							if (((BaseActivity)inflater.getContext()).isDebugLogging()) {
								Log.d(getClass().getName(), "Audio download progress = " + progress);
							}
							
							((Activity) inflater.getContext()).runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// The progress bar tag is compared with this file path, so a
									// bar rebound for another message is not updated.
									if (progressBar.getTag() != null && progressBar.getTag().equals(mFileName)) {
										progressBar.setVisibility(View.VISIBLE);
										progressBar.setProgress(progress);
									}
								}
							});
						}
						
						@Override
						public void onComplete() {
							//download complete
							playOrDownloadAudio(mFileName, duration, bubble, playButton, m, progressBar, 1);
						}
						
						@Override
						public void onFailure() {
							//download error, retry with one attempt less
							playOrDownloadAudio(mFileName, duration, bubble, playButton, m, progressBar, attemps - 1);
						}
					});
				}
			
			}
		});
		
	}
	
	/**
	 * Creates and starts a player only when none exists; callers stop the current clip first. The
	 * onPrepared handler shows the stop icon and starts a 50 ms ticker that updates the progress
	 * stripes and remaining time.
	 */
	private void startPlaying(final String mFileName) {
		
	     if (((BaseActivity)inflater.getContext()).isDebugLogging()) {
	    	 Log.e(getClass().getName(), "startPlaying()");
	     }
			
		 //create media player only if none exists
		synchronized (this) {
			if (mediaPlayer == null) {
		     	// Set before creation so that playback state is claimed while the player is being
		     	// made; a failed create resets it below.
		     	isPlaying = true;
			    
			    // MediaPlayer.create returns an already prepared player.
			    mediaPlayer = MediaPlayer.create(inflater.getContext(), Uri.fromFile(new File(mFileName)));
			    // MediaPlayer.create returns null when the file cannot be opened, so the play
			    // state is rolled back and nothing plays.
			    if (mediaPlayer == null) {
			    	isPlaying = false;
			    	currentAudioPath = null;
			    	return;
			    }
		        mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mediaPlayer.start();
						//set on completion
						mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
							
							@Override
							public void onCompletion(MediaPlayer mp) {
								if (((BaseActivity)inflater.getContext()).isDebugLogging()) {
									Log.e(getClass().getName(), "mediaPlayer onCompletion");
								}
								stopPlaying(mFileName);
							}
						});
						//change stop button
						View audio = parentView.findViewWithTag(mFileName);
						// Finds the row by its path tag again, because the row bound at tap time
						// may have been recycled.
						ImageView playButton = (ImageView) audio.findViewById(R.id.playButton);
						playButton.setImageResource(R.drawable.audiorecord_stop);
						//update progress bar
						audioExecutor = Executors.newSingleThreadScheduledExecutor();
						audioExecutor.scheduleWithFixedDelay(new Runnable() {
							
							@Override
							public void run() {
								// update progress bar
								((Activity) inflater.getContext()).runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										// Reads the field once; stopPlaying may null it from
										// another callback.
										MediaPlayer mPlayer = mediaPlayer;
										try {
											if (mPlayer != null) {
												RelativeLayout playView = (RelativeLayout) parentView.findViewWithTag(mFileName);
												if (playView == null) {
													return;
												}
												View progress = playView.findViewById(R.id.stripeFill);
												
												// Skips the update when the row is off screen or now
												// shows another clip.
												if (progress == null 
														|| !playView.getTag().equals(currentAudioPath)) {
													return;
												}
												// Remaining time as a percentage: duration 20000 ms
												// at position 5000 ms leaves 15000 ms, or 75
												// percent.
												int remaining = mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition();
												int percentRemaining = remaining*100 / mediaPlayer.getDuration();
												View progressBackground = playView.findViewById(R.id.stripeEmpty);
												LinearLayout.LayoutParams progressParams = (LinearLayout.LayoutParams) progress.getLayoutParams();
												LinearLayout.LayoutParams backgroundParams = (LinearLayout.LayoutParams) progressBackground.getLayoutParams();
												
												// The stripes share a LinearLayout by weight: 25 for
												// the played part and 75 for the remaining part in
												// the example above.
												progress.setLayoutParams(new LinearLayout.LayoutParams(progressParams.width, 
														progressParams.height, 100-percentRemaining));
												progressBackground.setLayoutParams(new LinearLayout.LayoutParams(backgroundParams.width, 
														backgroundParams.height, percentRemaining));
												
												
												Calendar calendar = Calendar.getInstance();
												calendar.setTimeInMillis((long)remaining);
												SimpleDateFormat sdf = new SimpleDateFormat("m:ss");
												
												TextView duration = (TextView) playView.findViewById(R.id.recordAudioTimeTotal);
												duration.setText(sdf.format(calendar.getTime()));
												
											}
										} catch (Exception e) {
										}
										
										
										
									}
								});

							}
						}, 0, 50, TimeUnit.MILLISECONDS);
				    }
		        });
			}
		}
	     
	}
	
	/**
	 * Releases the player and clears the play state, then resets the row to its idle look: empty
	 * stripe, full duration and play icon. The row is only reset if it still carries the path that
	 * was playing.
	 */
	private void stopPlaying(String mFileName) {
		if (((BaseActivity)inflater.getContext()).isDebugLogging()) {
			Log.e(getClass().getName(), "stopPlayingAudio()");
		}
		// Looked up before the lock; the row tag tells whether the view still belongs to the
		// stopped clip.
		final RelativeLayout audio = (RelativeLayout) parentView.findViewWithTag(mFileName);
		synchronized (this) {
			if (isPlaying) {
				int duration = mediaPlayer.getDuration();
				
				if (mediaPlayer != null) {
			         mediaPlayer.release();
			         mediaPlayer = null;
			     }
				isPlaying = false;
				//shutdown audio executor
				if (audioExecutor != null && !audioExecutor.isShutdown()) {
					audioExecutor.shutdownNow();
				}		
				
				// Kept so the row check below still works after currentAudioPath is cleared.
				final String originalPath = currentAudioPath;
				currentAudioPath = null;
				
				Calendar totalDurationCal = Calendar.getInstance();
				totalDurationCal.setTimeInMillis((long)duration);
				
				//null
				if (audio == null) {
					return;
				}
				View progress = audio.findViewById(R.id.stripeFill);
				if (audio.getTag() == null || progress == null || !audio.getTag().equals(originalPath)) {
					return;
				}
				
				View progressBackground = audio.findViewById(R.id.stripeEmpty);
				LinearLayout.LayoutParams progressParams = (LinearLayout.LayoutParams) progress.getLayoutParams();
				LinearLayout.LayoutParams backgroundParams = (LinearLayout.LayoutParams) progressBackground.getLayoutParams();
				
				// A weight of 0 for the played part and the duration for the rest leaves the
				// stripe fully empty.
				progress.setLayoutParams(new LinearLayout.LayoutParams(progressParams.width, progressParams.height, 0.0f));
				progressBackground.setLayoutParams(new LinearLayout.LayoutParams(backgroundParams.width, backgroundParams.height, duration));
				
				
				SimpleDateFormat sdf = new SimpleDateFormat("m:ss");
				
				TextView durationText = (TextView) audio.findViewById(R.id.recordAudioTimeTotal);
				durationText.setText(sdf.format(totalDurationCal.getTime()));
				
				ImageView playButton = (ImageView) audio.findViewById(R.id.playButton);
				playButton.setImageResource(R.drawable.audiorecord_play);
				
				
			}
		}
		
	}	
	
	/**
	 * Sizes the video frame from the cached thumbnail. If the file is already cached it shows the
	 * thumbnail and play button. Otherwise it shows a preview and a progress overlay while
	 * downloading the file, then replaces the preview with a thumbnail made from the downloaded
	 * video.
	 */
	private void bindVideoThumbnail (final ChatMessage m, final RelativeLayout video) {
		//video preview
		final ImageView thumbnail = (ImageView) video.findViewById(R.id.videoImage);
		// Frame width is 60 percent of the screen: 648 px on a 1080 px screen.
		final int size = (int)(AppUtils.getScreenSize(inflater.getContext()).x * 0.6);
		video.getLayoutParams().width = size;
		
		if (m.getBitmap() != null) {
			// A 1280×720 thumbnail has ratio 1.78, so the frame is 648 × 364. Portrait thumbnails
			// (ratio below 1) get a square frame.
			float ratio = ((float)m.getBitmap().getWidth())/((float)m.getBitmap().getHeight());
			if (ratio < 1) {
				//video height is greater than width -> portrait mode
				video.getLayoutParams().height = size;
			} else {
				video.getLayoutParams().height = (int) (size / ratio);
			}
			thumbnail.getLayoutParams().width = size;
			thumbnail.getLayoutParams().height = video.getLayoutParams().height;
		}
		
		final String cacheDirPath = inflater.getContext().getExternalFilesDir(null).getAbsolutePath() + "/video/";
		// check if file exists in cache
		String cachedPath = null;
		if (m.getValue() != null) {
			// The cache is keyed by the media URL of the first comma-separated part of the value.
			cachedPath = PersistentCache.getInstance().get(AppUtils.prefixWithMediaUrl(m.getValue().split(",")[0].trim()));
		}
		// Falls back to <external files dir>/video/<messageId>.mp4 when the cache has no entry.
		final String mFileName = cachedPath == null ? cacheDirPath + m.getMessageId() + ".mp4" : cachedPath;
		
		if (!new File(mFileName).exists()) {
			
			if (m.getValue() != null) {
				// A cache entry whose file is gone is removed, so later binds use the default
				// path.
				PersistentCache.getInstance().remove(inflater.getContext(), AppUtils.prefixWithMediaUrl(m.getValue().split(",")[0].trim()));
			}
			
			final String tempFile = cacheDirPath + m.getMessageId() + "_temp.mp4";
			File tempVideoFile = new File (tempFile);
			//mine video and temp file exists
			if (m.getOwner() == MessageOwner.MINE && tempVideoFile.exists()) {
				try {
					//load thumbnail from temp file
					video.findViewById(R.id.imageProgressBarWrapper).setVisibility(View.VISIBLE);
					video.findViewById(R.id.lightOverlay).setVisibility(View.VISIBLE);
					loadVideoThumbnail(null, m, tempVideoFile.getAbsolutePath(), size, thumbnail);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				//show progress bar and add download activity
				video.findViewById(R.id.imageProgressBarWrapper).setVisibility(View.VISIBLE);
				video.findViewById(R.id.lightOverlay).setVisibility(View.VISIBLE);
				if (m.getBitmap() == null) {
					// A blank square bitmap keeps the frame's size until the preview image
					// arrives.
					thumbnail.setImageBitmap(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888));
					// The preview image URL is the video URL with "mp4" replaced by "jpg"; replace
					// changes every occurrence in the string.
					String path = AppUtils.prefixWithMediaUrl(m.getValue().split(",")[0].trim().replace("mp4", "jpg"));
					String url;
					url = ImageUtils.buildImageUrl(path, size, -1, MaskType.NO_MASK, 0, 50);
			        // Access the RequestQueue through your singleton class.
			        VolleySingleton.getInstance(inflater.getContext()).getImageLoader().get(url,
			                new ImageListener() {
			                    @Override
			                    public void onResponse(final ImageContainer container, boolean isImmediate) {
			                		if (container.getBitmap() != null) {
			                			m.setBitmap(container.getBitmap());
			                			// The bitmap is stored on the message before the task
			                			// runs, and loadVideoThumbnail reads it from there.
			                			loadVideoThumbnail(container.getBitmap(), m, null, size, thumbnail);			                			
			                		}
			                    }
			                    @Override
			                    public void onErrorResponse(VolleyError error) {
			                    	//on error
			                    }
			                });
			        
				} else {
					loadVideoThumbnail(null, m, null, size, thumbnail);
				}
				//add download video to cache activity
				final ProgressBar progressBar = (ProgressBar) video.findViewById(R.id.imageProgressBar);
				progressBar.setMax(100);
				
				// Only starts a download when the message has a remote value.
				if (m.getValue() != null)
				ApiClient.buildUserIdentity().downloadChatCache(inflater.getContext(), AppUtils.prefixWithMediaUrl(m.getValue().split(",")[0].trim()), mFileName, new CacheListener() {
					@Override
					public void onProgress(final int progress) {
						
						// Progress looks up the live row by the message id tag in the chat list,
						// because the row bound earlier may now show another message.
						RelativeLayout fixedView = (RelativeLayout) ((BaseActivity)inflater.getContext()).findViewById(R.id.chatListView).findViewWithTag(m.getMessageId());
						if (fixedView == null) {
							return;
						}
						ProgressBar progressV = (ProgressBar) fixedView.findViewById(R.id.imageProgressBar);
						if (progressV == null) {
							return;
						}
						
						progressV.post(new Runnable() {
							
							@Override
							public void run() {
								
								try {
									
									//try fixing view
									RelativeLayout fixedView = (RelativeLayout) ((BaseActivity)inflater.getContext()).findViewById(R.id.chatListView).findViewWithTag(m.getMessageId());
									
									if(fixedView == null){
										return;
									}
									
									fixedView.findViewById(R.id.imageProgressBarWrapper).setVisibility(View.VISIBLE);
									fixedView.findViewById(R.id.lightOverlay).setVisibility(View.VISIBLE);
									// The play button stays hidden while the download runs.
									fixedView.findViewById(R.id.videoPlay).setVisibility(View.GONE);
								
									ProgressBar progressBar1 = (ProgressBar) fixedView.findViewById(R.id.imageProgressBar);
									progressBar1.setProgress(progress);
									if (((BaseActivity)inflater.getContext()).isDebugLogging()) {
										Log.d(getClass().getName(), "Progress = " + progress);
									}
									
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
									
					}
					
					@Override
					public void onComplete() {
						//on download complete, replace thumbnail with the downloaded video thumbnail
						Activity activity = (Activity) inflater.getContext();
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								try {
									
									RelativeLayout fixedView = (RelativeLayout) ((BaseActivity)inflater.getContext()).findViewById(R.id.chatListView).findViewWithTag(m.getMessageId());
									if (fixedView != null) {
										fixedView.findViewById(R.id.imageProgressBarWrapper).setVisibility(View.GONE);
										fixedView.findViewById(R.id.lightOverlay).setVisibility(View.GONE);
										fixedView.findViewById(R.id.videoPlay).setVisibility(View.VISIBLE);
										// The thumbnail is rebuilt from the downloaded file. The
										// image view captured at bind time is used, not one found
										// in the live row.
										loadVideoThumbnail(null, m, mFileName, size, thumbnail);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								
							}
						});
						
					}
				
					@Override
					public void onFailure() {
						if (((BaseActivity)inflater.getContext()).isDebugLogging()) {
							Log.d(getClass().getName(), "File download error");
						}
					}
				});
			}
			
		} else {
			
			// Cached file present: build or reuse the thumbnail and show the play button.
			loadVideoThumbnail(m.getBitmap(), m, mFileName, size, thumbnail);
			video.findViewById(R.id.videoPlay).setVisibility(View.VISIBLE);
		
		}
	}
	
	/**
	 * Runs in an AsyncTask. It takes the message's bitmap or a micro thumbnail made from the file
	 * at path, scales it to the frame width, and centre-crops tall images to a square. The result
	 * is stored on the message and posted to the image view.
	 */
	private void loadVideoThumbnail (final Bitmap bitmap, final ChatMessage m, final String path, final int size, final ImageView image) {
		AsyncTask<Bitmap, Void, Bitmap> thumbnailTask = new AsyncTask<Bitmap, Void, Bitmap>(){

	        protected Bitmap doInBackground(Bitmap... params) {
	        	Bitmap bitmap = m.getBitmap();
	        	if (bitmap == null && path != null) {
		        	try {
		        		bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
					} catch (Exception e) {
						e.printStackTrace();
					}
	        	}
	        	if (bitmap != null) {
	        		// Scaled only when the width differs from the frame width.
	        		if ( bitmap.getWidth() != size) {
	        			bitmap = new ScaledBitmap(bitmap, size).getBitmap();
	        		}
	        		m.setBitmap(bitmap);
	        		if (bitmap.getHeight() > bitmap.getWidth()) {
	        			// Centre crop: a 648×1152 bitmap is cut from y = (1152 − 648) / 2 = 252 to
	        			// a 648 × 648 square.
	        			bitmap = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() - bitmap.getWidth()) /2, size, size);
		        		m.setBitmap(bitmap);
	        		}
	        	}
	        	
				return bitmap;      
	        }
	        
	        protected void onPostExecute(final Bitmap bitmap) {
	            super.onPostExecute(bitmap);
	            // Posted to the view, which runs it on the UI thread once the view is attached.
	            image.post(new Runnable() {
					
					@Override
					public void run() {
						image.setImageBitmap(bitmap);						
					}
				});
	        }
	    };
	    
	    thumbnailTask.execute(bitmap);
	}
	
	/**
	 * Bounces the three dots 10 dp up and down in a loop. The first rise of each dot is delayed by
	 * 0, 200 and 400 ms, and each half of the bounce lasts 400 ms.
	 */
	private void animateTypingDots (final RelativeLayout container, final ChatMessage m) {
		
		//animate typing
		ArrayList<View> dots = new ArrayList<View>();
		dots.add(container.findViewById(R.id.dot1));
		dots.add(container.findViewById(R.id.dot2));
		dots.add(container.findViewById(R.id.dot3));
		//make animation
		for (int i=0; i<dots.size(); i++) {
			final View dot = dots.get(i);
			final TranslateAnimation up = new TranslateAnimation(0, 0, 0, -AppUtils.dpToPx(10, inflater.getContext()));
			up.setDuration(400);
			up.setStartOffset(i*200);
			
			final TranslateAnimation down = new TranslateAnimation(0, 0, -AppUtils.dpToPx(10, inflater.getContext()), 0);
			down.setDuration(400);
			
			up.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				// The loop ends once the typing view is gone from the container, so the dots do
				// not keep animating after the bubble is removed.
				@Override
				public void onAnimationEnd(Animation animation) {
					//check if was removed, dont start animation
					if (container.findViewWithTag("typing_" + m.getSenderId()) == null) {
						return;
					}
					// The start delay only applies to the first rise; later rises follow straight
					// after the fall.
					up.setStartOffset(0);
					dot.startAnimation(down);
				}
			});
			
			down.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					//check if was removed, dont start animation
					if (container.findViewWithTag("typing_" + m.getSenderId()) == null) {
						return;
					}
					
					dot.startAnimation(up);
				}
			});
			
			//check if was removed, dont start animation
			if (container.findViewWithTag("typing_" + m.getSenderId()) == null) {
				// Stops starting dots if the typing view is already gone.
				return;
			}
			
			dots.get(i).startAnimation(up);
		}

	}
	
	/**
	 * Group chats only, and only for others' bubble messages: the owner gets an admin label, and
	 * members of the chat's event get a joined label.
	 */
	private void bindAdminLabel(final View view, final ChatMessage m){
		final MessageHolder holder = (MessageHolder) view.getTag();
		if (chatBoard == null || chatBoard.getChatType() != ChatType.GROUP || !hasBubble(m) ||
				holder.adminText == null || m.getSenderId().equals(GlobalData.getInstance().getMySelf().getUserId())) {
			return;
		}

		if(chatBoard.getOwnerId().equals(m.getSenderId())){
			//Its admin
			holder.adminText.setVisibility(View.VISIBLE);
			holder.adminText.setBackgroundResource(R.drawable.chat_admin);
			holder.adminText.setText(AppUtils.translate(inflater.getContext(), "msg_admin"));
			// Posted so the name and label have been measured before the container's minimum width
			// is set to fit them side by side.
			holder.nameText.post(new Runnable() {
				@Override
				public void run() {
					int adminMargin = ((RelativeLayout.LayoutParams)holder.adminText.getLayoutParams()).leftMargin;
					holder.messageContainer.setMinimumWidth(adminMargin + AppUtils.getViewWidth(holder.nameText) + AppUtils.getViewWidth(holder.adminText));
				}
			});
		} else if(chatBoard.getEventId() != null && GlobalData.getInstance().getEventsById() != null 
				&& GlobalData.getInstance().getEventsById().containsKey(chatBoard.getEventId()) && 
				GlobalData.getInstance().getEventsById().get(chatBoard.getEventId()).hasUser(m.getSenderId())){
			//Comment of event
			holder.adminText.setVisibility(View.VISIBLE);
			holder.adminText.setBackgroundResource(R.drawable.chat_event_joined);
			holder.adminText.setText(AppUtils.translate(inflater.getContext(), "msg_user_joined").toUpperCase());
			holder.nameText.post(new Runnable() {
				@Override
				public void run() {
					int adminMargin = ((RelativeLayout.LayoutParams)holder.adminText.getLayoutParams()).leftMargin;
					holder.messageContainer.setMinimumWidth(adminMargin + AppUtils.getViewWidth(holder.nameText) + AppUtils.getViewWidth(holder.adminText));
				}
			});
		}
	}
	
	/**
	 * Binds the admin label, name and avatar for a known sender. An unknown sender is fetched from
	 * the server first, and the row is bound when the result arrives.
	 */
	private void bindSenderAvatarRow(final ChatMessage m, final View view) {
		if (usersById.get(m.getSenderId()) != null) {
			bindAdminLabel(view, m);
			bindSenderName(m, view);
			bindSenderAvatar(m, view);
		} else {
			//fetch from server
			ArrayList<String> userIds = new ArrayList<String>();
			userIds.add(m.getSenderId());
			final MessageHolder holder = (MessageHolder) view.getTag();
			// The delete wrapper's tag records which message this row shows; the callback compares
			// it to detect recycling.
			holder.deleteWrapper.setTag(m.getMessageId());
			ApiClient.buildUserIdentity().fetchFetishers(inflater.getContext(), userIds, new FetisherListener() {
				
				@Override
				public void onResult(ArrayList<WPRFetisher> fetishers) {
					//on error, do nothing
					if (fetishers == null || fetishers.isEmpty()) {
						return;
					}
					
					//add to fetisher list and generate color
					usersById.put(fetishers.get(0).getUserId(), fetishers.get(0));
					// The new user gets a colour, so bindSenderName can colour the name.
					userColors.put(fetishers.get(0).getUserId(), AppUtils.randomColor(usersById.size(), userColors));
					
					//add fetisher to chat board
					if (GlobalData.getInstance().getChatBoard().getMembers() != null) {
						GlobalData.getInstance().getChatBoard().getMembers().put(fetishers.get(0).getUserId(), fetishers.get(0));
					}
					
					//view was recycled for another message
					if (holder.deleteWrapper.getTag() == null || !holder.deleteWrapper.getTag().equals(m.getMessageId())) {
						return;
					}
					
					//make binding
					bindAdminLabel(view, m);
					bindSenderName(m, view);
					bindSenderAvatar(m, view);
					
				}

				@Override
				public void onError(int error) {
					
				}
			});
			
			
		}
	}
	
	/**
	 * Names are only shown when me is null, in the sender's colour from userColors. A star is
	 * added for senders in the user's favourites.
	 */
	private void bindSenderName(final ChatMessage m, final View messageView) {
		MessageHolder holder =  (MessageHolder) messageView.getTag();
		//if member name isnt me and chat type is group show usernames and avatars
		if (me == null && !m.getSenderId().equals(GlobalData.getInstance().getMySelf().getUserId()) && holder.nameText != null) {
			holder.nameText.setVisibility(View.VISIBLE);
			holder.nameText.setTextColor(userColors.get(m.getSenderId()));
			holder.nameText.setText(usersById.get(m.getSenderId()).getUsername());
		
			
			if (GlobalData.getInstance().getMySelf().hasMyFavorite(m.getSenderId())) {
				holder.favStar.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Avatars load when me is null or the chat is a group, and tapping one reports the message
	 * through onMessageClick.
	 */
	private void bindSenderAvatar(final ChatMessage m, final View messageView) {
		MessageHolder holder =  (MessageHolder) messageView.getTag();
		//if me is null, or chat type is group, show avatars
		if (me == null || chatBoard != null && chatBoard.getChatType() == ChatType.GROUP) {
			loadAvatar(usersById.get(m.getSenderId()).getDisplayProfilePicture(true), holder.avatar);
			
			holder.avatar.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					listener.onMessageClick(m);
				}
			});
			
			
		}
	}
	
	/**
	 * Loads a 34 × 40 dp avatar and applies the shared mask. It falls back to the default avatar
	 * drawable when the bitmap is empty or the request fails, and ignores responses for views that
	 * were rebound to another URL.
	 */
	private void loadAvatar (final String avatarUrl, final ImageView imageHolder) {
		final int width = AppUtils.dpToPx(34, inflater.getContext());
		final int height = AppUtils.dpToPx(40, inflater.getContext());
		//set tag to avoid conflicts
		imageHolder.setTag(avatarUrl);
		String url;
		url = ImageUtils.buildImageUrl(avatarUrl, width, height, MaskType.NO_MASK, 0, 50);
        // Access the RequestQueue through your singleton class.
        VolleySingleton.getInstance(inflater.getContext()).getImageLoader().get(url,
                new ImageListener() {
                    @Override
                    public void onResponse(final ImageContainer container, boolean isImmediate) {
                    	//if different this imageholder avoid conflicts
                    	if (imageHolder.getTag() == null || !imageHolder.getTag().equals(avatarUrl)) {
                    		return;
                    	}
                    	//show avatar
                    	imageHolder.setVisibility(View.VISIBLE);
                    	//set image if not null
                		if (container.getBitmap() != null) {
                			// The mask is scaled to the avatar width once and then kept in
                			// avatarMask.
                			if (avatarMask == null) {
                				try {
									avatarMask = new ScaledBitmap(inflater.getContext().getResources(), R.drawable.mask_android, width).getBitmap();
								} catch (IOException e) {
									e.printStackTrace();
								}
                			}
                			ImageUtils.applyMask(imageHolder, container.getBitmap(), avatarMask);
                			
		        		} else {
		        			imageHolder.setImageResource(R.drawable.avatar);
		        		}
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    	if (imageHolder.getTag() == null || !imageHolder.getTag().equals(avatarUrl)) {
                    		return;
                    	}
                    	//show avatar
                    	imageHolder.setVisibility(View.VISIBLE);
                    	imageHolder.setImageResource(R.drawable.avatar);
                    }
                },
                width, height, ScaleType.FIT_XY);
        
	}
	
	/**
	 * Shows the message value as a red banner that replaces the bubble template; getView resets
	 * both views for the next row.
	 */
	private void bindUnreadBanner (final ChatMessage m, final MessageHolder holder) {
		holder.unreadCount.setVisibility(View.VISIBLE);
		holder.templateBubble.setVisibility(View.GONE);
		holder.unreadCount.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.red));
		holder.unreadCount.setText(m.getValue());
	}
	
	/**
	 * Replaces the template with a notice whose "send a gift" line is red. Tapping it sends
	 * onBubbleClick unless selection mode is on.
	 */
	private void bindFreeUserCantAnswer (final ChatMessage m, final MessageHolder holder) {
		holder.unreadCount.setVisibility(View.VISIBLE);
		holder.templateBubble.setVisibility(View.GONE);
		holder.unreadCount.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.text_default_color));
		String sendGiftText = AppUtils.translate(inflater.getContext(), "chat_send_gift_now");
		String text = AppUtils.translate(inflater.getContext(), "cannot_reply_msg") + "\n" + sendGiftText;
		SpannableStringBuilder spannableString = new SpannableStringBuilder(text);
		// The colour span is only added when the gift line is found in the joined text.
		if (text.indexOf(sendGiftText) != -1) {
			spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(inflater.getContext(), R.color.red)), text.indexOf(sendGiftText), (text.indexOf(sendGiftText)+sendGiftText.length()), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		
		holder.unreadCount.setText(spannableString);
		
		holder.unreadCount.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (selectionMode) {
					return;
				} else if (listener != null) {
					listener.onBubbleClick(m, holder.bubble);
				}
			}
		});
	}
}
