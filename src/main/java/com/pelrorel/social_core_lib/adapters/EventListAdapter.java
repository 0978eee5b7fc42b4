/*
 * Backs a list of events whose rows show each event's title, dates, location, attendance count,
 * attendee avatars and cover image, and lets the user attend or leave an event from the row. A
 * Filter narrows the rows by city or country by swapping filteredEvents, while originalEvents
 * keeps the full set. getView binds each recycled row through a ViewHolder, and bindActionButton
 * then sets the attend button and counters. For ongoing events, bindCompetition starts a per-row
 * countdown and a cross-fading slideshow of event photos. Asynchronous image and countdown
 * callbacks check the row's header tag and the holder's loopToken, so work started for one event
 * stops once the view is reused for another.
 */
package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.ads.AdSize;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.api.ApiClient.ApplyCallback;
import com.pelrorel.social_core_lib.api.ApiClient.ApplyDoneCallback;
import com.pelrorel.social_core_lib.api.ApiClient.BindCallback;
import com.pelrorel.social_core_lib.api.ApiClient.BindDoneCallback;
import com.pelrorel.social_core_lib.api.ApiClient.EventImageListCallback;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.Competition;
import com.pelrorel.social_core_lib.entities.Event;
import com.pelrorel.social_core_lib.entities.EventImage;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.VolleySingleton;
import com.pelrorel.social_core_lib.utils.AppTypes.MaskType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class EventListAdapter extends AdFeedAdapter implements Filterable {
	
	/**
	 * Called for taps on a row, and for taps on the member count when the event already has
	 * attendees.
	 */
	public interface EventClickListener{
		public void onEventClick(Event event);
	}
	
	private final int adInterval = 5;
	/**
	 * Full list as supplied; the filter always searches this list.
	 */
	private ArrayList<Event> originalEvents = null;
	/**
	 * List currently shown. It starts as the same list object as originalEvents and is replaced by
	 * each filter result, and getCount, getItem and getView all read from it.
	 */
	private ArrayList<Event> filteredEvents = null;
	private LayoutInflater inflater = null;
	private EventClickListener clickListener;
	private String currentImageUrl = "";
	
	/**
	 * Cached child views of one row, stored as the row view's tag so that a recycled row skips
	 * findViewById.
	 */
	public class ViewHolder{
		TextView header;
		TextView date;
		TextView location;
		TextView membersCount;
		TextView joinButton; 
		LinearLayout membersImagesContainer;
		TextView localText;
		ImageView arrow;
		ImageView image1;
		ImageView image2;
		RelativeLayout container1;
		TextView happeningText;
		RelativeLayout headerWrapper;
		ImageView happeningIcon;
		RelativeLayout infoStrip;
		RelativeLayout membersJoinedWrapper;
		/**
		 * Identity token for the row's running countdown and slideshow. bindCompetition replaces
		 * it, and each delayed callback compares the token it captured by reference and stops once
		 * the two differ.
		 */
		Object loopToken;
	}
	

	public EventListAdapter(final ArrayList<Event> events, final LayoutInflater i, EventClickListener listener) {
		// The parent receives the inflater, the ad wrapper view id, the events ad key from the
		// config, an ad size and two counts passed as given.
		super(i, R.id.eventsAdViewWrapper, ConfigManager.getInstance().getConfig().getEventsAdKey(), new AdSize(360, 320), 5, 10);
		originalEvents = events;
		inflater = i;
		clickListener = listener;
		filteredEvents = events;
	}
	
	@Override
	public int getCount() {
		return filteredEvents.size();
	}

	@Override
	public Object getItem(int position) {
		return filteredEvents.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so items cannot be told apart by id.
		return 0;
	}
	
	@Override
	public Filter getFilter() {
		
		return new Filter() {
			
			@SuppressWarnings("unchecked")
			@Override
		    protected void publishResults(CharSequence constraint, FilterResults results) {
				// For an empty query this is originalEvents itself, not a copy.
				filteredEvents = (ArrayList<Event>) results.values;
		        notifyDataSetChanged();
		    }

			@Override
		    protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				ArrayList<Event> newList = new ArrayList<Event>();
				
				// Matching ignores case on both sides, and the constraint must be non-null because
				// toString is called on it.
				String queryStr = constraint.toString().toLowerCase();
				if(queryStr.isEmpty()){
					results.count = originalEvents.size();
					results.values = originalEvents;
				}else{
				
					// Prefix matches on city or country go to the front and substring matches go
					// to the end, so prefix hits come first in reverse source order, and events
					// matching neither are dropped. Example with query "pa" over the cities Paris,
					// Nepal and Pamplona: Paris gives [Paris], Nepal adds [Paris, Nepal], and
					// Pamplona goes to the front, giving [Pamplona, Paris, Nepal].
					for(int i = 0; i < originalEvents.size(); i++) {
				        final Event event = originalEvents.get(i);
				        
				        //look for startswith
				        if(event.getCity().toLowerCase().startsWith(queryStr) || 
				        	event.getCountry().toLowerCase().startsWith(queryStr)){
				        	newList.add(0, event);
				        
				        //look for contains
				        }else if(event.getCity().toLowerCase().contains(queryStr) || 
				        	event.getCountry().toLowerCase().contains(queryStr)){
				        	newList.add(event);
				        }
				        
				    }
					
					results.count = newList.size();
					results.values = newList;
				}
				return results;
		    }
		};
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final Event event = filteredEvents.get(position); //Get the current Event
		final ViewHolder holder;
		// currentImageUrl is overwritten with the image url of each row as it is drawn.
		currentImageUrl = event.getImageUrl();
		
		// Only a new row is inflated and has its child views looked up; a recycled row reuses the
		// holder from its tag.
		if(view == null){
			view = inflater.inflate(R.layout.event_listview_row, null);
			
			holder = new ViewHolder();
			holder.header = (TextView) view.findViewById(R.id.eventHeader);
			holder.date = (TextView) view.findViewById(R.id.eventDate);
			holder.location = (TextView) view.findViewById(R.id.eventLocation);
			holder.membersCount = (TextView) view.findViewById(R.id.numMembersJoined);
			holder.joinButton = (TextView) view.findViewById(R.id.join);
			holder.membersImagesContainer = (LinearLayout) view.findViewById(R.id.membersImagesContainer);
			holder.localText = (TextView) view.findViewById(R.id.localTextView);
			holder.arrow = (ImageView) view.findViewById(R.id.eventArrow);
			holder.image1 = (ImageView) view.findViewById(R.id.image1);
			holder.image2 = (ImageView) view.findViewById(R.id.image2);
			holder.container1 = (RelativeLayout) view.findViewById(R.id.container1);
			holder.happeningText = (TextView) view.findViewById(R.id.happeningEventInfoText);
			holder.headerWrapper = (RelativeLayout) view.findViewById(R.id.headerWrapper);
			holder.happeningIcon = (ImageView) view.findViewById(R.id.event_happening);
			holder.infoStrip = (RelativeLayout) view.findViewById(R.id.infoStrip);
			holder.membersJoinedWrapper = (RelativeLayout) view.findViewById(R.id.membersJoinedWrapper);
			
			view.setTag(holder);
		}else{
			holder = (ViewHolder) view.getTag();
		}
		// The header tag records which event the row shows now. Async callbacks compare it with
		// their own event's id to drop results meant for a row that has since been reused.
		holder.header.setTag(event.getEventId());
		// The image views are reset to the plain cover unless the row is being redrawn for the
		// same ongoing event it last showed, which leaves a running slideshow alone. The date tag
		// holds the event id of the previous bind and is only updated at the end of this method.
		if(!event.isOngoing() || holder.date.getTag() == null || !holder.date.getTag().equals(event.getEventId())) {
			holder.image1.setVisibility(View.VISIBLE);
			holder.image2.setVisibility(View.GONE);
		}
		
		final Context context = inflater.getContext();
		
		holder.header.setText(event.getText());
		
		// A new listener is set on every bind, so a recycled row opens the event it currently
		// shows.
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(clickListener != null) clickListener.onEventClick(event);
			}
		});
		
		//hide the global text if no location supplied
		if(!Double.isNaN(event.getDistance())) {
			if(!event.isWorldwide()) {
				holder.localText.setVisibility(View.VISIBLE);
			}else {
				holder.localText.setVisibility(View.GONE);
			}
		}else {
			holder.localText.setVisibility(View.GONE);
		}

		// bindActionButton applies the same local-text rule again in each joined state and loads
		// the cover for events that are not ongoing.
		bindActionButton(view, context, event);
		
		// The competition strip and photos of an ongoing event are rebound only when the row last
		// showed a different event, so a redraw after notifyDataSetChanged does not restart the
		// countdown or slideshow.
		if(event.isOngoing()) {
			holder.happeningIcon.setVisibility(View.VISIBLE);
			if(holder.date.getTag() == null || !holder.date.getTag().equals(event.getEventId())) {
				bindCompetition(view, context, event);
			}
		}else {
			holder.happeningIcon.setVisibility(View.GONE);
			holder.infoStrip.setVisibility(View.GONE);
		}
		
		holder.date.setTag(event.getEventId());
		// The bound row goes through the parent adapter's getView, and its result is what the list
		// displays.
		return super.getView(position, view, parent);
	}
	
	private void bindActionButton(View view, final Context context, final Event event){
		final ViewHolder holder = (ViewHolder) view.getTag();
		// Attendance is read from the current user's locally kept set of joined events, which the
		// join and leave callbacks update.
		if(GlobalData.getGlobal().getMySelf().hasOfflineEvent(event.getEventId())){//for joined
			AppUtils.setBackgroundKeepPadding(holder.joinButton, R.drawable.event_selected_button);
			holder.joinButton.setText(AppUtils.translate(context, "attending").toUpperCase());
			holder.membersCount.setTextColor(ContextCompat.getColor(context, R.color.numMembersJoined_color1));
			if(!Double.isNaN(event.getDistance())) {
				if(!event.isWorldwide()) {
					holder.localText.setVisibility(View.VISIBLE);
				}else {
					holder.localText.setVisibility(View.GONE);
				}
			}else {
				holder.localText.setVisibility(View.GONE);
			}
			// Ongoing events get their images from bindCompetition instead.
			if(!event.isOngoing()) loadEventImage(context, holder, event, false);
			holder.arrow.setImageResource(R.drawable.events_arrow_joined);
			holder.joinButton.setTextColor(ContextCompat.getColor(context, R.color.event_join_button_joined));
		}else{//for not joined
			AppUtils.setBackgroundKeepPadding(holder.joinButton, R.drawable.filter_button_right);
			holder.joinButton.setText(AppUtils.translate(context, "attend").toUpperCase());						
			holder.membersCount.setTextColor(ContextCompat.getColor(context, R.color.red));
			
			if(!Double.isNaN(event.getDistance())) {
				if(!event.isWorldwide()) {
					holder.localText.setVisibility(View.VISIBLE);
				}else {
					holder.localText.setVisibility(View.GONE);
				}
			}else {
				holder.localText.setVisibility(View.GONE);
			}
			if(!event.isOngoing()) loadEventImage(context, holder, event, false);
			holder.arrow.setImageResource(R.drawable.events_arrow);
			holder.joinButton.setTextColor(ContextCompat.getColor(context, R.color.event_details_button_text));
			// Only the not-attending branch sets the header background colour.
			holder.headerWrapper.setBackgroundColor(ContextCompat.getColor(context, R.color.event_list_item_header));
			
		}

		if(holder.date != null){
	        // The date line is the local start date and the local end date in this pattern, joined
	        // by a dash.
	        SimpleDateFormat formater = new SimpleDateFormat("dd MMM, yyyy");
			holder.date.setText(formater.format(event.getLocalStartDate().getTime()) + " - " + formater.format(event.getLocalEndDate().getTime()));
		}
				
		holder.location.setText(event.getLocation());
		setJoinText(context, event, holder);
		
		holder.membersCount.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		      // With no attendees the label reads as a join invitation, so tapping it acts like
		      // the attend button.
		      if(event.getJoinCounter() != 0){
		    	  if(clickListener != null) clickListener.onEventClick(event);
		      }else{ 
		    	  holder.joinButton.performClick();
		      }
		    }
		});
		
		//users joined pics
		if(!event.getUsersJoinedPics().isEmpty()){
			holder.membersJoinedWrapper.setVisibility(View.VISIBLE);
			Point p = AppUtils.getScreenSize(context);
			// The avatar edge is one fourteenth of the screen width; for example, a screen 1080 px
			// wide gives 77 px.
			int  size = p.x / 14;
			// Cleared first so that a recycled row does not keep the previous event's avatars.
			holder.membersImagesContainer.removeAllViews();
			for (String url : event.getUsersJoinedPics()) {
				loadMemberImage(
					context, 
					ImageUtils.buildImageUrl(
						AppUtils.prefixWithMediaUrl(url),
						 size, 0, MaskType.NO_MASK, 0, 15), 
					size, 
					holder);
			}
		}else{
			holder.membersJoinedWrapper.setVisibility(View.GONE);
		}
		
		// On a finished event, a user not listed as an attendee gets a disabled, half-transparent
		// button with no action. An attendee keeps a half-transparent button whose only action is
		// leaving.
		if(event.isFinished()){
			
			//check if joined
			if(!event.getUsersJoined().contains(GlobalData.getInstance().getMySelf().getUserId())){
				holder.joinButton.setOnClickListener(null);
				holder.joinButton.setEnabled(false);
				AppUtils.setAlphaCompat(holder.joinButton, 0.5f);
			//else -- only allow to leave if joined
			}else{

				holder.joinButton.setEnabled(true);
				AppUtils.setAlphaCompat(holder.joinButton, 0.5f);
				holder.joinButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// A missing or anonymous user gets the popup instead; this cast requires
						// the inflater's context to be a BaseActivity.
						if(GlobalData.getInstance().getMySelf() != null && !GlobalData.getInstance().getMySelf().isAnonymous()) {
							leaveEvent(inflater.getContext(), event);
						}else {
							((BaseActivity) inflater.getContext()).showAnonymousPopup();
						}
					}
				});
			}
			
		}else {
			// Events that are not finished get a fully opaque button that toggles between joining
			// and leaving, based on the local joined set.
			holder.joinButton.setEnabled(true);
			AppUtils.setAlphaCompat(holder.joinButton, 1f);
			AppUtils.enableTouchFade(holder.joinButton);
			holder.joinButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(GlobalData.getInstance().getMySelf() != null && !GlobalData.getInstance().getMySelf().isAnonymous()) {
						// is  joined?
						if(!GlobalData.getGlobal().getMySelf().hasOfflineEvent(event.getEventId())){
							//not joined ---- user trying to join an event
							ApiClient.buildUserIdentity().confirmEvent(context, event.getEventId(), new ApplyDoneCallback() {									
								// Error popups require the context to be a MainActivity.
								@Override
								public void onError(int errorCode) {
									((MainActivity)context).showNetworkErrorPopup();
								}
								
								@Override
								public void onComplete() {
									// On success, local state is updated to match the server
									// without refetching: the event is marked joined, the counter
									// goes up by one, and the list is redrawn so this row picks up
									// the attending style.
									GlobalData.getGlobal().getMySelf().addOfflineEvent(event.getEventId());
									event.setJoinCounter(event.getJoinCounter() + 1);
									// The user's own avatar is added only while this row shows
									// fewer than five avatars.
									if(holder.membersImagesContainer.getChildCount() < 5) {
										event.addUser(GlobalData.getGlobal().getMySelf().getUserId(), 
												GlobalData.getGlobal().getMySelf().getProfilePicture());
									}
									notifyDataSetChanged();
								}
							}, new ApplyCallback() {

								@Override
								public void onError(int errorCode) {
									((MainActivity)context).showNetworkErrorPopup();
								}
							});
							
						}else{
							leaveEvent(inflater.getContext(), event);
						}
					}else {
						((BaseActivity) inflater.getContext()).showAnonymousPopup();
					}
				}
			});					
		}		
	}
	
	/**
	 * A fresh loopToken cancels any countdown or slideshow left over from the row's previous bind.
	 * The info strip is then set from the competition status, and the event's photo list is
	 * fetched.
	 */
	private void bindCompetition(final View view, final Context context, final Event event) {
		final ViewHolder holder = (ViewHolder) view.getTag();
		final Competition competition = event.getCompetition();
		holder.loopToken = new Object();
		// Status 0, 4 or 5, or no competition, hides the strip. Status 2 shows a fixed text and
		// status 1 starts the countdown; any other status shows the strip with its text unchanged.
		if(competition == null || competition.getStatus() == 4 || competition.getStatus() == 5  || competition.getStatus() == 0) {
			holder.infoStrip.setVisibility(View.GONE);
			holder.happeningText.setText("");
		}else {
			holder.infoStrip.setVisibility(View.VISIBLE);
			if(competition.getStatus() == 2) {
				holder.happeningText.setText(AppUtils.translate(context, "comp_happening2"));
			}else if(competition.getStatus() == 1){
				updateCountdown(holder, event, competition);
			}
		}
		
		loadEventImages(holder, event);
	}
	
	/**
	 * Writes the time left until the competition starts into the strip and reschedules itself once
	 * a second.
	 */
	private void updateCountdown(final ViewHolder holder, final Event event, final Competition competition) {
		// Stops as soon as the row shows a different event.
		if(holder.header.getTag().equals(event.getEventId())) {
			// Example: a start 90 s away gives 90000 ms, then about 89000 ms on the next tick.
			// Once the start has passed the value is negative, so nothing is written and the loop
			// ends with the last text left in place.
			long countDownTimeInMillis = competition.getFromDate().getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
			if(countDownTimeInMillis >= 0) {
				String countdownString = AppUtils.formatDuration(countDownTimeInMillis, inflater.getContext());
				// Both placeholders in the translated template are replaced: one with the
				// formatted time and one with the competition name.
				holder.happeningText.setText(AppUtils.translate(inflater.getContext(), "starting_in").replace("<$time$>", countdownString).replace("<$competition$>", competition.getName()));
				Handler handler = new Handler();
				final Object token = holder.loopToken;
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// A new bind replaces loopToken, so the old chain stops here even when the
						// row still shows the same event.
						if(holder.loopToken == token) updateCountdown(holder, event, competition);		
					}
				}, 1000);
			}
		}
	}
	
	/**
	 * The avatar view is added to the container before its download starts, so avatars keep the
	 * order of the URL list even when downloads finish out of order.
	 */
	private void loadMemberImage(final Context context, String url, final int size, final ViewHolder holder){

		final ImageView image = new ImageView(context);
		// The left gap is a fifth of the avatar size, for example 15 px for a 77 px avatar.
		image.setPadding(size /5, 0, 0, 0);
		holder.membersImagesContainer.addView(image);
		
		VolleySingleton.getInstance(context).getImageLoader().get(
				url, 
				new ImageLoader.ImageListener() {
					
					@Override
					public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
						
						// A null bitmap, as in Volley's immediate answer for an image not yet
						// cached, shows a generated small avatar instead; both paths draw through
						// the same mask.
						if(container.getBitmap() != null){
							ImageUtils.setMaskedBitmap(context, image, container.getBitmap(), R.drawable.mask_android, size);	
						}else{
							ImageUtils.setMaskedBitmap(context, image, AppUtils.getSmallAvatar(context, size, 1), R.drawable.mask_android,  size);	
						}
					}
					
					// Failures are ignored, and the slot keeps whatever it already shows.
					@Override
					public void onErrorResponse(VolleyError error) {
					
					}
				},
				size,
				0,
				ImageView.ScaleType.CENTER_CROP
		);
	}
	
	/**
	 * Loads the event cover into image1 at row width, optionally blurred, and shows it in place of
	 * any slideshow.
	 */
	public void loadEventImage(final Context context, final ViewHolder holder, final Event event, final boolean blur){
		Point p = AppUtils.getScreenSize(context);
		// The target width is the screen width minus 20 dp; for example, 1080 px minus 60 px at
		// density 3 gives 1020 px.
		final int  size = p.x - AppUtils.dpToPx(20, context);
		String imageUrl = ImageUtils.buildImageUrl(event.getImageUrl(), size,0, MaskType.NO_MASK, 0, 50);
		VolleySingleton.getInstance(context).getImageLoader().get(
			imageUrl, 
			new ImageLoader.ImageListener() {
				
				@Override
				public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
					// The result is ignored if the row has been reused for another event.
					if(holder.header.getTag().equals(event.getEventId())) {
						if(container.getBitmap() != null){
							Bitmap imageMap = blur ? ImageUtils.blurBitmap(context.getApplicationContext(), container.getBitmap(), 3) : container.getBitmap();
							// Pending slideshow fades are cleared so they cannot hide image1 again
							// after it is shown.
							holder.image1.clearAnimation();
							holder.image2.clearAnimation();
							holder.image1.setVisibility(View.VISIBLE);
							holder.image2.setVisibility(View.GONE);
							holder.image1.setImageBitmap(imageMap);
							 
						}else{
							// Until a bitmap arrives, a bundled overlay drawable fills the slot.
							Bitmap decodeResource = BitmapFactory.decodeResource(context.getResources(), R.drawable.chat_row_overlay);
							Bitmap bitmap = blur ?  ImageUtils.blurBitmap(context.getApplicationContext(), decodeResource, 3) : decodeResource;
							holder.image1.clearAnimation();
							holder.image2.clearAnimation();
							holder.image1.setVisibility(View.VISIBLE);
							holder.image2.setVisibility(View.GONE);
							holder.image1.setImageBitmap(bitmap);
						}		
					}
				}
				
				@Override
				public void onErrorResponse(VolleyError error) {

				}
			},
			size,
			0,
			ImageView.ScaleType.CENTER_CROP
		);
	}
	
	/**
	 * Fetches the event's uploaded photos. With at least one photo it starts the slideshow;
	 * otherwise it falls back to the single cover.
	 */
	private void loadEventImages(final ViewHolder holder, final Event event) {
		final Object token = holder.loopToken;
		ApiClient.buildUserIdentity().fetchEventImages(inflater.getContext(), event.getEventId(), new EventImageListCallback() {
			
			@Override
			public void onImagesLoaded(ArrayList<EventImage> images) {
				// Both the event id and the token captured before the request must still match, so
				// a response meant for an earlier bind is ignored.
				if(holder.header.getTag().equals(event.getEventId()) && holder.loopToken == token) {
					if(images != null && images.size() > 0) {
						holder.image1.setVisibility(View.GONE);
						holder.image2.setVisibility(View.VISIBLE);
						// image2 starts blank and visible, so the first slide fades into image1
						// while the empty image2 fades out.
						holder.image2.setImageBitmap(null);
						showImageSlide(holder, event, images, 0);
					}else {
						holder.image1.setVisibility(View.VISIBLE);
						holder.image2.setVisibility(View.GONE);
						// With no competition, the strip is reused to invite users to share
						// photos.
						if(event.getCompetition() == null) {
							holder.infoStrip.setVisibility(View.VISIBLE);
							holder.happeningText.setText(AppUtils.translate(inflater.getContext(), "share_photos_event"));
						}
						loadEventImage(inflater.getContext(), holder, event, false);
					}
				}
			}
			
			@Override
			public void onError(int errorCode) {
				// On error only the event id is checked before the cover is shown.
				if(holder.header.getTag().equals(event.getEventId())) {
					loadEventImage(inflater.getContext(), holder, event, false);
				}
			}
		});
	}
	
	/**
	 * Shows photo pos by cross-fading between image1 and image2, then schedules the next photo,
	 * forming a loop that wraps from the last index back to 0.
	 */
	public void showImageSlide(final ViewHolder holder, final Event event, final ArrayList<EventImage> images, final int pos) {
		final Context context = inflater.getContext();
		final Object token = holder.loopToken;
		Point p = AppUtils.getScreenSize(context);
		final int size = p.x - AppUtils.dpToPx(20, context);
		// Photo paths are prefixed with the media URL before sizing, unlike the cover URL in
		// loadEventImage.
		String imageUrl = ImageUtils.buildImageUrl(AppUtils.prefixWithMediaUrl(images.get(pos).getImageUrl()), size, 0, MaskType.NO_MASK, 0, 50);
		VolleySingleton.getInstance(context).getImageLoader().get(
			imageUrl, 
			new ImageLoader.ImageListener() {
				
				@Override
				public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
					if(holder.header.getTag().equals(event.getEventId())) {
						// A null bitmap is skipped, so the slide waits for the real image and the
						// loop only continues from a fade that actually ran.
						if(container.getBitmap() != null){
							// Both fades last 700 ms and keep their end state.
							AlphaAnimation appearAnimation = new AlphaAnimation(0,1);
							appearAnimation.setDuration(700);
							appearAnimation.setFillAfter(true);
							AlphaAnimation disappearAnimation = new AlphaAnimation(1,0);
							disappearAnimation.setDuration(700);
							disappearAnimation.setFillAfter(true);
							// Whichever view is hidden receives the new photo and fades in while
							// the shown one fades out. The faded view becomes GONE when its fade
							// ends, so the two views swap roles on each slide.
							if(holder.image1.getVisibility() != View.VISIBLE) {
								disappearAnimation.setAnimationListener(new Animation.AnimationListener() {
									
									@Override public void onAnimationStart(Animation arg0) {
										holder.image1.setVisibility(View.VISIBLE);
									}
									@Override public void onAnimationRepeat(Animation arg0) {}
									@Override
									public void onAnimationEnd(Animation arg0) {
										if(holder.header.getTag().equals(event.getEventId())) {
										holder.image2.setVisibility(View.GONE);
										// After a 2500 ms pause the next index loads; with three
										// photos the order is 0, 1, 2, 0. The chain stops when the
										// row shows another event or when loopToken has been
										// replaced.
										holder.image2.postDelayed(new Runnable() {
											
											@Override
											public void run() {
												if(holder.header.getTag().equals(event.getEventId()) && holder.loopToken == token) {
													showImageSlide(holder, event, images, pos < images.size() - 1 ? pos + 1 : 0);
												}
											}
										}, 2500);
										}
									}
								});
								holder.image1.setImageBitmap(container.getBitmap());
								holder.image1.startAnimation(appearAnimation);
								holder.image2.startAnimation(disappearAnimation);
							}else {
								// Mirror case: image1 is showing, so image2 takes the new photo.
								disappearAnimation.setAnimationListener(new Animation.AnimationListener() {
									
									@Override public void onAnimationStart(Animation arg0) {
										holder.image2.setVisibility(View.VISIBLE);
									}
									@Override public void onAnimationRepeat(Animation arg0) {}
									@Override
									public void onAnimationEnd(Animation arg0) {
										if(holder.header.getTag().equals(event.getEventId())) {
										holder.image1.setVisibility(View.GONE);
										holder.image2.postDelayed(new Runnable() {
											
											@Override
											public void run() {
												if(holder.header.getTag().equals(event.getEventId()) && holder.loopToken == token) {
													showImageSlide(holder, event, images, pos < images.size() - 1 ? pos + 1 : 0);
												}
											}
										}, 2500);
										}
									}
								});
								holder.image2.setImageBitmap(container.getBitmap());
								holder.image2.startAnimation(appearAnimation);
								holder.image1.startAnimation(disappearAnimation);
							}
						 
						}		
					}
				}
				
				@Override
				public void onErrorResponse(VolleyError error) {

				}
			},
			size,
			0,
			ImageView.ScaleType.CENTER_CROP
		);
	}
	
	
	
	/**
	 * Underlines the member count label. A count such as 12 becomes "12 " followed by the
	 * translated joined text, and a count of zero shows the translated invitation instead.
	 */
	private void setJoinText(Context context, Event event, ViewHolder holder){  
        SpannableString str;
        if(event.getJoinCounter() != 0){
        	String text = event.getJoinCounter()+" "+ AppUtils.translate(context, "event_joined");
            str = new SpannableString(text);  
            str.setSpan(new UnderlineSpan(),0,text.length() ,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
        }else{
        	String text = AppUtils.translate(context, "join_event");
        	str = new SpannableString(text);  
            str.setSpan(new UnderlineSpan(),0,text.length() ,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        holder.membersCount.setText(str);
    }
	
	/**
	 * Asks the server to remove the user from the event. On completion it undoes locally what a
	 * join did: it drops the event from the joined set, decrements the counter, removes the user's
	 * entry and redraws the list.
	 */
	public void leaveEvent(final Context context, final Event event){
		ApiClient.buildUserIdentity().deleteEvent(context, event.getEventId(), new BindDoneCallback() {									
			@Override
			public void onError(int errorCode) {
				((MainActivity)context).showNetworkErrorPopup();
			}
			
			@Override
			public void onComplete() {
				GlobalData.getGlobal().getMySelf().removeOfflineEvent(event.getEventId());
				event.setJoinCounter(event.getJoinCounter() - 1);
				event.removeUser(GlobalData.getGlobal().getMySelf().getUserId(), GlobalData.getGlobal().getMySelf().getProfilePicture());
				notifyDataSetChanged();
			}
		}, new BindCallback() {
			
			@Override
			public void onError(int errorCode) {
				((MainActivity)context).showNetworkErrorPopup();
			}
		});
	}
}
