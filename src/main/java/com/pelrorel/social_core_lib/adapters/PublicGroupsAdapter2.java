package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.chatutils.PublicGroup;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

/**
 * RecyclerView adapter that lists public groups, inserts native ads at fixed row intervals and
 * filters rows by group name.
 */
public class PublicGroupsAdapter2 extends RecyclerView.Adapter<PublicGroupsAdapter2.PublicGroupViewHolder> implements Filterable
{
	private ArrayList<PublicGroup> allGroups = new ArrayList<>();
	/**
	 * Starts as the same list object as allGroups, so until a filter publishes, changes to one are
	 * seen in the other.
	 */
	private ArrayList<PublicGroup> visibleGroups = new ArrayList<>();
	private ArrayList<WPRFetisher> fetishers = new ArrayList<>();
	private LayoutInflater inflater;
	
	/**
	 * Left badge margins in dp, chosen by digit count: one digit uses 11, two digits use 7, three
	 * or more use 3.
	 */
	private final int largeMargin = 11;
	private final int mediumMargin = 7;
	private final int smallMargin = 3;
	
	// Indicates the action listener for this adapter.
	public interface OnGroupActionListener
	{
		void onGroupSelected (int position);
		void onTagSelected (String tag);
		void onJoinRequested (int position);
		void onChatOpened (int position);
	}
	
	private OnGroupActionListener listener;
	
	// AdManager
	private String adUnitId;
	private AdSize adSize;
	
	/**
	 * Ad views in the order they were requested; index k serves the k-th ad slot. A slot whose
	 * load failed holds null.
	 */
	ArrayList<NativeExpressAdView> adViews = new ArrayList<>();
	
	// we start the ads at this position in the list
	private int adStartPosition = 5;
	
	// how often we place ads in the list after the start position
	private int adInterval = 10;
	
	/**
	 * Requests the first ad at once, so adViews already has an entry for slot 0 when row
	 * adStartPosition is bound.
	 */
	public PublicGroupsAdapter2(Context context, ArrayList<PublicGroup> groups, ArrayList<WPRFetisher> fetishers, OnGroupActionListener listener)
	{
		inflater = LayoutInflater.from(context);
		this.allGroups = groups;
		this.fetishers = fetishers;
		this.listener = listener;
		this.visibleGroups = groups;
		
		// initialize the AdManager
		adUnitId = ConfigManager.getInstance().getConfig().getGroupsAdKey();
		
		adSize = new AdSize(360, 300);
		
		loadNewAd();
	}
	
	@Override
	public PublicGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return inflateViewHolder(parent, viewType);
	}
	
	@Override
	public void onBindViewHolder(final PublicGroupViewHolder holder, final int position)
	{
		bindGroup(holder, position);
	}
	
	@Override
	public void onViewAttachedToWindow(PublicGroupViewHolder holder)
	{
		handleAttached(holder);
	}
	
	public PublicGroupViewHolder inflateViewHolder(ViewGroup parent, int viewType)
	{
		return new PublicGroupViewHolder(inflater.inflate(R.layout.public_groups_row, parent, false));
	}
	
	/**
	 * Binds one row. Every branch sets visibility and text explicitly, because recycled holders
	 * keep whatever the previous row left behind.
	 */
	public void bindGroup(PublicGroupViewHolder holder, final int position)
	{
		// Get the group.
		final PublicGroup group = visibleGroups.get(position);
		
		holder.header.setText(group.getName());
		
		// Full image width is the screen width minus 20 dp, e.g. 1080 px minus 60 px at density 3
		// gives 1020 px.
		int width = AppUtils.getScreenSize(inflater.getContext()).x - AppUtils
				.dpToPx(20, inflater.getContext());
		
		String adminImageUrl = "";
		
		holder.adminName.setText("");
		
		// obtain the admin object and set up the related UI elements
		for (WPRFetisher fetisher : fetishers)
		{
			// Linear scan for the owner. If no entry matches, url and the admin name stay empty.
			if (group.getOwnerId().equals(fetisher.getUserId()))
			{
				holder.adminName.setText(fetisher.getUsername());
				
				adminImageUrl = fetisher.getProfilePicture();
				
				break;
			}
		}
		
		// Set up the group image.
		String groupImageUrl = group.isCreatedByUser() ? adminImageUrl : AppUtils.prefixWithMediaUrl(group
				.getImageUrl());
		
		loadGroupImage(inflater.getContext(), groupImageUrl, holder.image, width, holder.progressBar, false);
		
		// set up the admin image
		width = AppUtils.dpToPx(41, inflater.getContext());
		
		// Both images share one progress bar, so whichever load finishes last decides whether it
		// shows.
		loadGroupImage(inflater.getContext(), adminImageUrl, holder.adminImage, width, holder.progressBar, true);
		
		// Display how many users have joined this group.
		holder.usersCount.setText(AppUtils
				.translate(inflater.getContext(), "pgr_joined")
				.replace("<$x$>", "" + group.getMembersCount()));
		
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listener != null)
				{
					listener.onGroupSelected(position);
				}
			}
		});
		
		// check the status of the group and set up the UI elements accordingly
		// check if the group is blocked
		if (group.isBlocked())
		{
			holder.joinButton.setVisibility(View.GONE);
			holder.chatNumWrap.setVisibility(View.GONE);
		}
		// if group not already joined, display the "Join" button and remove the bubble
		else if (!group.isMember())
		{
			holder.joinButton.setVisibility(View.VISIBLE);
			holder.chatNumWrap.setVisibility(View.GONE);
			
			// change the text inside the button depending on the group status (pending or join)
			if (group.isCreatedByUser())
			{
				if (!group.isRequestedToJoin())
				{
					holder.joinButton.setBackgroundResource(R.drawable.hollow_button2);
					
					holder.joinButton.setTextColor(ContextCompat
							.getColor(inflater.getContext(), R
									.color.p_groups_join_text));
					
					holder.joinButton.setText(AppUtils
							.translate(inflater.getContext(), "request_join")
							.toUpperCase());
				}
				// if user has already requested to join
				else
				{
					// The background is cleared here and restored in the joinable branches.
					holder.joinButton.setBackgroundResource(0);
					
					holder.joinButton.setTextColor(ContextCompat
							.getColor(inflater.getContext(), R
									.color.p_groups_requested_text));
					
					holder.joinButton.setText(AppUtils
							.translate(inflater.getContext(), "request_sent")
							.toUpperCase());
				}
			}
			// if group is open in nature
			else
			{
				holder.joinButton.setBackgroundResource(R.drawable.hollow_button2);
				
				holder.joinButton.setTextColor(ContextCompat
						.getColor(inflater.getContext(), R
								.color.p_groups_join_text));
				
				holder.joinButton.setText(AppUtils
						.translate(inflater.getContext(), "join_big18")
						.toUpperCase());
			}
			
			// if user joined, remove the "Join" button and display the message bubble
		}
		else if (group.getStatus() == PublicGroup.GroupStatus.ACTIVE)
		{
			holder.joinButton.setVisibility(View.INVISIBLE);
			holder.chatNumWrap.setVisibility(View.VISIBLE);
			
			// get the chat object that is associated with this group
			ChatBoardItem chatBoardItem = GlobalData
					.getInstance()
					.getChatBoard()
					.findItem(group.getChatId());
			// If no chat board entry is found, the badge is shown empty with the off bubble.
			if (chatBoardItem != null)
			{
				// Display how many new messages have been submitted.
				if (chatBoardItem.getNewMessagesCounter() != 0)
				{
					holder.chatSessionsNum.setText(String.valueOf(chatBoardItem
							.getNewMessagesCounter()));
					
					setBadgeMargin(chatBoardItem.getNewMessagesCounter(), holder.chatSessionsNum);
					
					holder.chatNumWrap
							.setBackgroundResource(R
									.drawable.icon_bubble_big_on);
				}
				else
				{
					holder.chatSessionsNum.setText("");
					holder.chatNumWrap
							.setBackgroundResource(R
									.drawable.icon_bubble_big_off);
				}
			}
			else
			{
				holder.chatSessionsNum.setText("");
				holder.chatNumWrap
						.setBackgroundResource(R
								.drawable.icon_bubble_big_off);
			}
			// group is pending
		}
		else if (group.getStatus() == PublicGroup.GroupStatus.PENDING)
		{
			holder.chatNumWrap.setVisibility(View.GONE);
			holder.joinButton.setVisibility(View.VISIBLE);
			holder.joinButton.setBackgroundResource(0);
			
			holder.joinButton.setTextColor(ContextCompat
					.getColor(inflater.getContext(), R
							.color.p_groups_requested_text));
			
			holder.joinButton
					.setText(AppUtils
							.translate(inflater.getContext(), "pending5")
							.toUpperCase());
		}
		
		// Set up the tags.
		holder.tagsContainer.removeAllViews();
		
		if (group.getTags() != null && !group.getTags().isEmpty())
		{
			for (final String tag : group.getTags())
			{
				TextView textView = new TextView(inflater.getContext());
				
				textView.setPadding(AppUtils.dpToPx(5, inflater.getContext()), AppUtils
						.dpToPx(5, inflater.getContext()), AppUtils
						.dpToPx(5, inflater.getContext()), AppUtils
						.dpToPx(5, inflater.getContext()));
				
				textView.setTextSize(15f);
				textView.setMaxLines(1);
				
				textView.setTextColor(ContextCompat
						.getColor(inflater.getContext(),
						          R.color.text_default_color));
				textView.setAlpha(0.5f);
				
				// Only tags after the first get a 6 dp left gap, so the first tag sits flush with
				// the container edge.
				if (holder.tagsContainer.getChildCount() != 0)
				{
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup
							.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					
					int marginLeft = AppUtils.dpToPx(6, inflater.getContext());
					
					params.leftMargin = marginLeft;
					textView.setLayoutParams(params);
				}
				
				textView.setText("#" + tag);
				
				AppUtils.enableTouchFade(textView);
				
				textView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (listener != null)
						{
							listener.onTagSelected(tag);
						}
					}
				});
				
				holder.tagsContainer.addView(textView);
			}
		}
		
		// "Join" button listener.
		holder.joinButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// check if the listener is not null
				if (listener != null)
				{
					// if the user is not the creator of the group, we can now allow to join this group
					if (!group.isCreatedByUser())
					{
						listener.onJoinRequested(position);
					}
					// otherwise, we open up the chat window
					else if (group.getStatus() == PublicGroup.GroupStatus.ACTIVE)
					{
						listener.onChatOpened(position);
					}
				}
			}
		});
		
		placeAd(position, holder);
	}
	
	// Place the ad in the right spot
	private void placeAd(int position, PublicGroupViewHolder holder)
	{
		ViewGroup adViewWrapper = holder.adViewWrapper;
		
		if (adViewWrapper != null)
		{
			// Ad rows are at adStartPosition + k*adInterval, e.g. 5, 15, 25. Rows before the start
			// are excluded because Java's % gives 0 for -10 % 10, so row -5 would match, but
			// positions are never negative. Row 15 maps to ad slot (15-5)/10 = 1.
			if (position == adStartPosition || ((position - adStartPosition) % adInterval == 0))
			{
				adViewWrapper.setVisibility(View.VISIBLE);
				
				int adPosition;
				
				if (position == adStartPosition)
				{
					adPosition = 0;
				}
				else
				{
					adPosition = (position - adStartPosition) / adInterval;
				}
				
				// Slots not yet requested, e.g. after a fast jump past several ad rows, are
				// requested here first.
				for (int i = adViews.size(); i <= adPosition; i++)
				{
					loadNewAd();
				}
				
				NativeExpressAdView adView = adPosition < adViews.size() ? adViews.get(adPosition) : null;
				
				for (int i = adViewWrapper.getChildCount() - 1; i >= 0; i--)
				{
					if (adViewWrapper.getChildAt(i) instanceof NativeExpressAdView)
					{
						adViewWrapper.removeViewAt(i);
					}
				}
				
				if (adView != null)
				{
					// An ad view can have only one parent, so it is detached from the row that
					// last showed it before being added to this one.
					if (adView.getParent() != null)
					{
						// First we remove the view from its current parent
						((ViewGroup)adView.getParent()).removeView(adView);
					}
					
					// Then we add it to the wrapper that we are currently using
					adViewWrapper.addView(adView);
				}
				else
				{
					adViewWrapper.setVisibility(View.GONE);
				}
				
				// Requests the next slot's ad ahead of time, so it is ready when the next ad row
				// binds.
				if (adViews.size() <= (adPosition + 1))
				{
					loadNewAd();
				}
			}
			else
			{
				adViewWrapper.setVisibility(View.GONE);
			}
		}
	}
	
	public void handleAttached(PublicGroupViewHolder holder)
	{
		super.onViewAttachedToWindow(holder);
	}
	
	@Override
	public int getItemCount()
	{
		return visibleGroups.size();
	}
	
	@Override
	public Filter getFilter()
	{
		return new Filter()
		{
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				FilterResults filterResults = new FilterResults();
				
				ArrayList<PublicGroup> matches = new ArrayList<>();
				
				// A null constraint throws here. Matching is case-insensitive on the name.
				String query = constraint.toString().toLowerCase();
				
				// If the searched string is empty, get the full list.
				if (query.isEmpty())
				{
					filterResults.count = allGroups.size();
					filterResults.values = allGroups;
				}
				else
				{
					for (int i = 0; i < allGroups.size(); i++)
					{
						PublicGroup group = allGroups.get(i);
						// Check if the all strings in the groups titles start or contain the query string.
						if (group.getName().toLowerCase().startsWith(query) || group.getName()
								.toLowerCase()
								.contains(query))
						{
							// Appending keeps the matches in the same order as allGroups.
							matches.add(group);
						}
					}
					
					// Assign the temp list to the result.
					filterResults.count = matches.size();
					filterResults.values = matches;
				}
				
				return filterResults;
			}
			
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				// Update the visible groups list to reflect the new filtered results.
				visibleGroups = (ArrayList<PublicGroup>) results.values;
				
				// No need to run the update on UI thread as this method should run on UI thread only.
				notifyDataSetChanged();
			}
		};
	}
	
	/**
	 * Loads through Universal Image Loader. The view's tag records the URL the view currently
	 * wants, and callbacks for older URLs are ignored. Masked images fall back to an avatar when
	 * loading fails.
	 */
	private void loadGroupImage(Context c, String url, ImageView v, int w, final View pgrBar, final boolean isMasked)
	{
		String formattedUrl = ImageUtils
				.formatImageUrlWithExtension(url, w, 0, AppTypes
						.MaskType.NO_MASK, 0, 60, "jpg");
		
		final String urlToDisplay = formattedUrl;
		
		final ImageView imageView = v;
		
		// Must be set before the load starts; the callbacks compare against it to drop results for
		// a recycled row.
		v.setTag(urlToDisplay);
		
		ImageLoader.getInstance().loadImage(urlToDisplay, new ImageLoadingListener()
		{
			@Override
			public void onLoadingStarted (String s, View view)
			{
				if (imageView.getTag().equals(urlToDisplay))
				{
					imageView.setImageBitmap(null);
					pgrBar.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onLoadingFailed (String s, View view, FailReason failReason)
			{
				if (imageView.getTag().equals(urlToDisplay))
				{
					// Only masked images get a fallback; an unmasked image is left empty when
					// loading fails.
					if (isMasked)
					{
						Bitmap bmp = AppUtils
								.getSmallAvatar(AppUtils
										.getAppContext(), w, 1);
						
						bmp = ImageUtils.maskBitmap(c, bmp, R
										.drawable.mask_android, AppUtils
										.getViewWidth(imageView));
						
						imageView.setImageBitmap(bmp);
					}
					
					pgrBar.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onLoadingComplete (String s, View view, Bitmap bitmap)
			{
				if (imageView.getTag().equals(urlToDisplay))
				{
					if (isMasked)
					{
						ImageUtils.setMaskedImage(
								c,
								imageView,
								bitmap,
								R.drawable.mask_android,
								w);
						
						pgrBar.setVisibility(View.GONE);
					}
					else
					{
						imageView.setImageBitmap(bitmap);
						pgrBar.setVisibility(View.GONE);
					}
				}
			}
			
			@Override
			public void onLoadingCancelled (String s, View view)
			{
				if (!imageView.getTag().equals(urlToDisplay))
				{
					return;
				}
			}
		});
	}
	
	class PublicGroupViewHolder extends RecyclerView.ViewHolder
	{
		ImageView image, lockImage, adminImage;
		TextView header;
		TextView joinButton;
		TextView usersCount;
		TextView adminName;
		WhiplrProgressBar progressBar;
		RelativeLayout headerWrapper;
		RelativeLayout chatNumWrap;
		TextView chatSessionsNum;
		LinearLayout tagsContainer;
		ViewGroup adViewWrapper;
		
		public PublicGroupViewHolder(View itemView)
		{
			super(itemView);
			
			this.image = (ImageView) itemView
					.findViewById(R.id.pg_image1);
			this.adminImage = (ImageView) itemView
					.findViewById(R.id.pg_admin_profile_img);
			this.header = (TextView) itemView
					.findViewById(R
							.id.public_group_header);
			this.joinButton = (TextView) itemView
					.findViewById(R
							.id.public_group_join);
			this.usersCount = (TextView) itemView
					.findViewById(R.id.pg_users_count);
			this.adminName = (TextView) itemView
					.findViewById(R.id.pg_admin_name);
			this.progressBar = (WhiplrProgressBar) itemView
					.findViewById(R
							.id.pg_progressBar);
			this.headerWrapper = (RelativeLayout) itemView
					.findViewById(R
							.id.headerWrapper);
			this.chatNumWrap = (RelativeLayout) itemView
					.findViewById(R
							.id.chatNumWrap);
			this.chatSessionsNum = (TextView) itemView
					.findViewById(R
							.id.chatSessionsNum);
			this.tagsContainer = (LinearLayout) itemView
					.findViewById(R.id
							.tagsContainer);
			this.lockImage = (ImageView) itemView
					.findViewById(R.id
							.lockImage);
			this.adViewWrapper = (ViewGroup) itemView
					.findViewById(R
							.id.publicGroupsAdViewWrapper);
		}
	}
	
	public ArrayList<PublicGroup> getVisibleGroups()
	{
		return visibleGroups;
	}
	
	// Set the left margin to a different value if the new message counter is over 9 or 99
	private void setBadgeMargin(int newMessagesCounter, TextView chatSessionsNum)
	{
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) chatSessionsNum
				.getLayoutParams();
		
		int leftMargin = largeMargin;
		
		if (newMessagesCounter > 9 && newMessagesCounter < 100)
		{
			leftMargin = mediumMargin;
		}
		else if (newMessagesCounter > 99)
		{
			leftMargin = smallMargin;
		}
		
		int leftMarginPx = AppUtils
				.dpToPx(leftMargin, inflater.getContext());
		
		params.leftMargin = leftMarginPx;
	}
	
	// Load a new ad into the list of ads
	private void loadNewAd()
	{
		try
		{
			NativeExpressAdView adView = new NativeExpressAdView(inflater.getContext());
			adView.setAdSize(adSize);
			adView.setAdUnitId(adUnitId);
			
			// Add the ad view to the list
			adViews.add(adView);
			
			// Save the index of the last added ad view
			final int adIndex = adViews.size() - 1;
			
			adView.setAdListener(new AdListener()
			{
				@Override
				public void onAdFailedToLoad(int i)
				{
					super.onAdFailedToLoad(i);
					
					adViews.set(adIndex, null);
				}
			});
			
			// Load the ad of course
			adView.loadAd(AdManager
					              .getInstance()
					              .buildAdRequest());
			
			if (AppPreferences
					.getInstance().isDebug(inflater.getContext()))
			{
				Log.d(getClass().getName(), "Loaded a new ad into the array.");
			}
			
		}
		catch (IllegalStateException exc)
		{
			if (AppPreferences.getInstance().isDebug(inflater.getContext()))
			{
				exc.printStackTrace();
			}
		}
	}
}
