/*
 * Supplies a swipeable list of users, with one row each inflated from settings_permissions_row.
 * For each row, fillValues finds the child views, starts an asynchronous Volley image load, shows
 * the online, distance, amigo and favorite state and the name, and wires three click handlers.
 * Tapping the front of a row opens its swipe layer. The revoke action calls ApiClient and, once it
 * succeeds, removes that user from the shared list and refreshes the list. The profile action
 * opens ProfilesPagerActivity showing only that user.
 */
package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.ProfilesPagerActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.enumerators.Gender;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.LocaleUnits;
import com.pelrorel.social_core_lib.utils.VolleySingleton;

import java.util.ArrayList;

/**
 * 
 * Handles the revoke functionality for the settings permissions panel.
 *
 */
public class ProfileSwipeAdapter extends BaseSwipeAdapter {

	/**
	 * Held by reference, not copied, so getCount, getItem and the removal after a revoke all read
	 * and change the caller's list.
	 */
	private ArrayList<WPRFetisher> fetishers = null;
	/**
	 * Inflates the rows and also supplies the Context used for API calls, image loading, distance
	 * formatting and starting activities. The profile action casts that Context to Activity.
	 */
	private LayoutInflater inflater = null;
	
	/**
	 * A new holder is built on every fillValues call and is not stored on the view. It only groups
	 * the lookups so the anonymous listeners can capture them.
	 */
	private class ProfileViewHolder
	{
		ImageView image;
		WhiplrProgressBar loadingIndicator;
		TextView userName;
		TextView distance;
		ImageView favStar;
		ImageView amigoIcon;
		TextView revokeButton;
		ImageView onlineIndicator;
		SwipeLayout swipeLayout;
		RelativeLayout draggableWrapper;
		TextView statusText;
		TextView profileButton;
	}
	
	public ProfileSwipeAdapter(ArrayList<WPRFetisher> fetishers, LayoutInflater inflater) 
	{
		super();
		
		this.fetishers = fetishers;
		this.inflater = inflater;
	}
	
	@Override
	public int getCount() {
		return fetishers.size();
	}

	@Override
	public Object getItem(int position) {
		return fetishers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override 
	public void fillValues(final int position, final View view) 
	{
		//sets up the element of the view
        final ProfileViewHolder holder = new ProfileViewHolder();
		// position must be in 0..size-1. The user is captured as final, so the callbacks act on
		// this user even if the view is later rebound to another position.
		final WPRFetisher fetisher = fetishers.get(position);
		
		holder.userName = (TextView) view.findViewById(R.id.userName);
		holder.image = (ImageView) view.findViewById(R.id.profileImage);
		holder.loadingIndicator = (WhiplrProgressBar) view.findViewById(R.id.imageLoading);
		holder.revokeButton = (TextView) view.findViewById(R.id.revoke);
		holder.distance = (TextView) view.findViewById(R.id.dist);
		holder.favStar = (ImageView) view.findViewById(R.id.favStar);
		holder.amigoIcon = (ImageView) view.findViewById(R.id.amigo_icon);
		holder.onlineIndicator = (ImageView) view.findViewById(R.id.online);
		holder.swipeLayout = (SwipeLayout) view.findViewById(R.id.swipeLayout);
		holder.draggableWrapper = (RelativeLayout) view.findViewById(R.id.draggableWrapper);
		holder.statusText = (TextView) view.findViewById(R.id.statusTextView);
		holder.profileButton = (TextView) view.findViewById(R.id.profile);
				
		String userDisplayName =  fetisher.getDisplayProfilePicture(true);
		
		//loads the profile image of each user
		loadProfileImage(userDisplayName, inflater.getContext(), holder, fetisher.getGender());
		
		//shows the online indicator based on the online status.
		if(fetisher.isOnline())
		{
			// The online dot and the favorite star get their visibility set on every bind, so a
			// reused row never keeps state from the user it showed before.
			holder.onlineIndicator.setVisibility(View.VISIBLE); 
		}
		else
		{
			// INVISIBLE rather than GONE keeps the dot's space in the layout, so the row does not
			// shift.
			holder.onlineIndicator.setVisibility(View.INVISIBLE);
		}
		
		//sets up the distance of each user from the programs user.
		holder.distance.setText(LocaleUnits.formatDistance(
				AppUtils.distanceKm(
						GlobalData.getGlobal().getMySelf().getGps(),
						fetisher.getGps()), inflater.getContext()));
		
		//when the user is in someones favorite the flag will be displayed.
		if(GlobalData.getInstance().getMySelf().hasMyAmigo(fetisher.getUserId()))
		{
			// An amigo takes precedence: the star is hidden even if this user is also a favorite.
			holder.amigoIcon.setVisibility(View.VISIBLE);
			holder.favStar.setVisibility(View.GONE);
		}
		else
		{
			holder.amigoIcon.setVisibility(View.GONE);
			// The star is only checked when the user is not an amigo.
			if(GlobalData.getInstance().getMySelf().hasMyFavorite(fetisher.getUserId()))
			{
				holder.favStar.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.favStar.setVisibility(View.GONE);                   
			}			
		}
		
		holder.userName.setText(fetisher.getUsername());

 		// Tapping the front layer slides it open to show the revoke and profile actions.
 		holder.draggableWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Open the swipe layer.
				holder.swipeLayout.open();
			}
		});

		AppUtils.enableTouchFade(holder.revokeButton);
		AppUtils.enableTouchFade(holder.profileButton);

		holder.revokeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
				{				
				// Nothing in the row changes until the server answers. On failure the list is left
				// as is, and a network popup appears only when the inflater's context is a
				// BaseActivity.
				ApiClient
					.getInstance()
					.revokePrivatePhotos(
						inflater.getContext(),
						fetisher.getUserId(),
						new ApiClient.CompletionCallback() {

							@Override
							public void onComplete()
									
							{
								// remove(Object) drops the first element equal to this user. Every
								// later row shifts down one position, which is why the whole data
								// set is refreshed.
								fetishers.remove(fetisher);
								notifyDataSetChanged();
							}

							@Override
							public void onError(int statusCode)
							{
								if (inflater.getContext() instanceof BaseActivity)
								{ 
									((BaseActivity)inflater.getContext()).showNetworkErrorPopup();
								}
							}
							
						});
				
			}
		});
		
		holder.profileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{	

				// The pager receives a one-element list, starting position 0 and the
				// single-profile flag. Request code 7 returns the result to the hosting activity's
				// onActivityResult.
				ArrayList<WPRFetisher> userFetishersProfile = new ArrayList<WPRFetisher>();
				userFetishersProfile.add(fetisher);
				
	    		Intent pagerIntent = new Intent(inflater.getContext(), ProfilesPagerActivity.class);
	    		
				pagerIntent.putParcelableArrayListExtra("fetishers", userFetishersProfile);
				pagerIntent.putExtra("position", 0);
				pagerIntent.putExtra("isSingleProfile", true);
				
				((Activity)inflater.getContext()).startActivityForResult(pagerIntent, 7);	
			}
		});
		
	}
		
	private void loadProfileImage(String userDisplayName, final Context context, final ProfileViewHolder holder, Gender gender )
	{
		//volley init.
		VolleySingleton.getInstance(context).getRequestQueue();
		
		int width = AppUtils.getViewWidth(holder.image);
		// The formatted URL is both the cache key and the view's expected-request marker.
		final String imageKey = ImageUtils.formatImageUrl(userDisplayName,
			        width, 
			        0, 
			        AppTypes.MaskType.NO_MASK, 
			        0, 
			        20);
		
		// Rows are reused, so a slow response may arrive after the view shows another user. Each
		// callback compares this tag with its own key and returns when they differ.
		holder.image.setTag(imageKey);
		
		//volley initialization and returns with a listener(if the response is receieved its a callback)  
		VolleySingleton.getInstance(inflater.getContext()).getImageLoader().get(imageKey,
			    new com.android.volley.toolbox.ImageLoader.ImageListener() {
			        @Override
			        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
			        	
		        		// Volley's ImageLoader answers at once with a null bitmap when the image
		        		// is not cached, then calls again with the bitmap. The null case shows the
		        		// spinner and hides the image.
		        		if (holder.image.getTag().equals(imageKey)) 
		        		{
			        		
			        		if (response.getBitmap() != null)
			        		{
			        		    // load image into imageview
			        			if(!response.getBitmap().isRecycled())
			        			{
					        		holder.image.setVisibility(View.VISIBLE);
			        			
					        		ImageUtils.displayMaskedImage(context,
								        holder.image,
								        response.getBitmap(),
								        R.drawable.mask_android,
								        null,
								        true);
					        		holder.loadingIndicator.setVisibility(View.GONE);
					        		holder.image.setVisibility(View.VISIBLE);
					        		
					        		
			        			}
							}
			        		else
	        				{
	        					holder.loadingIndicator.setVisibility(View.VISIBLE);
	        					holder.image.setVisibility(View.INVISIBLE);
	        				}
		        		}
			        }

			        @Override
			        public void onErrorResponse(VolleyError error) 
			        {
			        	
		        		// A late failure for a recycled row is ignored by checking the tag.
		        		if (!imageKey.equals(holder.image.getTag()))
		        		{
		        			return;
		        		}
		        		// On failure, a gender-specific placeholder avatar sized to the view's
		        		// measured width is masked like a real photo. The spinner is then hidden.
		        		Bitmap blankImage = AppUtils.getSmallAvatar(context, holder.image.getMeasuredWidth(), gender.getCode());                    
		        		ImageUtils.displayMaskedImage(context,
						        holder.image,
						        blankImage,
						        R.drawable.mask_android,
						        null,
						        true);
			        	
	        		    holder.loadingIndicator.setVisibility(View.GONE);
		        		holder.image.setVisibility(View.VISIBLE);
			        	
			        }
			    },
			        AppUtils.getViewWidth(holder.image),
			        AppUtils.getViewHeight(holder.image), ImageView.ScaleType.FIT_XY);
		
	}

	@Override
	public int getSwipeLayoutResourceId(int arg0) {
		
		 // Tells the base adapter which view inside each generated row is the SwipeLayout it
		 // should manage.
		 return R.id.swipeLayout;

	}
	
	@Override
	public View generateView(int position, ViewGroup parent) {
		
		// attachToRoot is false, so parent only supplies layout parameters and the base adapter
		// adds the row itself.
		return inflater.inflate(R.layout.settings_permissions_row, parent, false);
	}

}
