/*
 * Binds swipeable list rows that pair a fetisher with an activity, in one of two modes set by the
 * constructor: one fetisher with a list of its activities, or a list of fetishers each carrying
 * its searched activity. fillValues picks the pair for a position and fills the row. For the
 * current user's own activity it shows pending and approved counts and turns swiping off. For
 * anyone else's it shows avatar, distance and membership status. The swipe-revealed hide action
 * removes the activity from the feed through ApiClient. Images load through Volley's ImageLoader,
 * and URL tags on the views make late responses for recycled rows be ignored.
 */
package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.customviews.CustomSwipeLayout;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.useractivities.Activity;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.LocaleUnits;
import com.pelrorel.social_core_lib.utils.VolleySingleton;

import java.util.ArrayList;

/**
 * Adapter to load swipable activity rows to list view
 */
public class ActivitySwipeAdapter extends BaseSwipeAdapter{
	
    /**
     * Non-null only in list mode. getCount, getItem and fillValues test it to choose between the
     * two modes.
     */
    private ArrayList<WPRFetisher> fetisherList=null;
    /**
     * Used only in single-fetisher mode, where it is paired with every entry of activities.
     */
    private WPRFetisher fetisher=null;
    ArrayList<Activity> activities=null;
    /**
     * When non-null, it is shown as every row's background instead of downloading one per row.
     * Only the single-fetisher constructor sets it.
     */
    private Bitmap defaultBitmap=null;
    boolean enabled=false;
    private LayoutInflater inflater;
    /**
     * Receives row events. The click and last-item paths check it for null before calling it.
     */
    RowActionListener listener=null;

    
    /**
     * Shows the activities of a single fetisher.
     */
    public ActivitySwipeAdapter(WPRFetisher aFetisher,ArrayList<Activity> aActivities,Bitmap aIcon, LayoutInflater aInflater, RowActionListener aListener){
    	
        // The same fetisher is paired with each activity in the list, so every row belongs to one
        // user.
        this.fetisher = aFetisher;
        this.activities=aActivities;
        inflater = aInflater;
        listener = aListener;
        defaultBitmap=aIcon;

    }
    
    /**
     * Shows the searched activity of each fetisher.
     */
    public ActivitySwipeAdapter(ArrayList<WPRFetisher> aListFetishers,  LayoutInflater aInflater, RowActionListener aListener){
    	
        // activities stays null here, so in this mode each count and item comes from fetisherList.
        fetisherList = aListFetishers;
        inflater = aInflater;
        listener = aListener;
          

    }
    
    
    /**
     * onItemClick fires on a tap of the row's front layer. onHideItem fires after the server
     * confirms a removal from the feed. onLastItemBound fires when the last row of fetisherList is
     * bound.
     */
    public interface RowActionListener{
    	
    	public void onLastItemBound(int position);
    	public void onItemClick(WPRFetisher aFetisher,Activity aActivity);
    	void onHideItem(int position);
    	
    }


	@Override
	public int getCount() {
		return fetisherList!=null ? fetisherList.size() : activities.size();
	}
	

	@Override
	public Object getItem(int position) {
		return  fetisherList!=null ? fetisherList.get(position) : activities.get(position) ;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	
	/**
	 * Every position uses the same swipe layout id, and fillValues also uses it to look up the
	 * CustomSwipeLayout.
	 */
	@Override
	public int getSwipeLayoutResourceId(int position) {
		return R.id.swipeLayout;

	}
	
	@Override
	public void fillValues(final int position, View convertView){
		
		final Activity activityCopy;
		final WPRFetisher fetisherCopy;
		// In list mode the activity is the one the fetisher was found by. In single mode the
		// shared fetisher is paired with the activity at this position.
		if(fetisherList!=null){
			fetisherCopy=fetisherList.get(position);
			activityCopy=fetisherCopy.getSearchedActivity();
		}else{
			fetisherCopy=fetisher;
			activityCopy=activities.get(position);
		}
		final TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
		Log.d(getClass().getName(), "fill Values");

		activityName.setTag(activityCopy.getActivityId());
		
		ImageView userImage = (ImageView)convertView.findViewById(R.id.userImage);
		ImageView onlineFlag = (ImageView)convertView.findViewById(R.id.isOnline);
		ImageView favo = (ImageView)convertView.findViewById(R.id.isFavorite);
		ImageView amigo = (ImageView)convertView.findViewById(R.id.isAmigo);
		final View userImageProgress = convertView.findViewById(R.id.userImagePBar);
		TextView freeTextView=(TextView) convertView.findViewById(R.id.freeText);
		TextView endTimeTextView=(TextView) convertView.findViewById(R.id.endTime);
		TextView userName=(TextView) convertView.findViewById(R.id.userName);
		TextView distance=(TextView) convertView.findViewById(R.id.dist);
		TextView groupTextView=(TextView) convertView.findViewById(R.id.groupTextView);
		TextView activityCategory=(TextView) convertView.findViewById(R.id.activityCategory);
		TextView userDistance=(TextView) convertView.findViewById(R.id.userDistance);
		final TextView hideActivity=(TextView) convertView.findViewById(R.id.hide_activity);
		TextView accepted_status=(TextView) convertView.findViewById(R.id.accepted_status);
		final ImageView act_bg_image=(ImageView) convertView.findViewById(R.id.act_bg_image);
		final CustomSwipeLayout swipeLayout=(CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
		RelativeLayout draggableWrapper=(RelativeLayout) convertView.findViewById(R.id.draggableWrapper);
		RelativeLayout lowerWrapper=(RelativeLayout) convertView.findViewById(R.id.lowerWrapper);
		RelativeLayout lowerWrapperICreated=(RelativeLayout) convertView.findViewById(R.id.lowerWrapperICreated);
		final TextView iCreatedRequests=(TextView) convertView.findViewById(R.id.iCreatedRequests);
		// This tag is what pulseStatusText compares against to stop pulsing once the row is
		// rebound to another activity.
		iCreatedRequests.setTag(activityCopy.getActivityId());
		final TextView iCreatedApproved=(TextView) convertView.findViewById(R.id.iCreatedApproved);
		// Swiping is re-enabled on every bind because the owner branch below turns it off and rows
		// are recycled.
		swipeLayout.setSwipeEnabled(true);
		final View rowView = convertView;
		// Reset to 14 because the group branch shrinks it to 12 on a possibly recycled row.
		groupTextView.setTextSize(14);
		
		// The hide button looks disabled when the current user is in the activity's members list.
		// Its click handler makes the same check.
		if(activityCopy.getMembers().contains(GlobalData.getGlobal().getMySelf().getUserId())){
			
			hideActivity.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.activity_hide_disabled_bg));
			hideActivity.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.activity_hide_disabled_text));
			
		}else{
			
			hideActivity.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.activity_hide_bg));
			hideActivity.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.activity_hide_text));
		}
		
		// For a member, the click only closes the swipe. Otherwise the activity is removed from
		// the feed on the server. Only after success are the listener told, the list refreshed and
		// the swipe closed. On error nothing happens and the row stays open.
		hideActivity.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(activityCopy.getMembers().contains(GlobalData.getGlobal().getMySelf().getUserId())){
					
					swipeLayout.close();
					
				}else{
				
					ApiClient.buildUserIdentity().removeActivityFromFeed(
						rowView.getContext(), activityCopy.getActivityId(),
							new ApiClient.ExpandCallback() {
								
								@Override
								public void onError(int errorResId) {
									
									
								}
								
								@Override
								public void onComplete() {
									listener.onHideItem(position);
			
									notifyDataSetChanged();
									
									swipeLayout.close();
									
								}
							});
				}
			
			}
		});
		
		
		
		// This row shows an activity the current user created. The lower layer shows request
		// counts instead, and swiping is off.
		if(fetisherCopy.getUserId().equals(GlobalData.getGlobal().getMySelf().getUserId())){
			
			lowerWrapper.setVisibility(View.INVISIBLE);
			lowerWrapperICreated.setVisibility(View.VISIBLE);
			swipeLayout.setSwipeEnabled(false);
			int approved=activityCopy.getAcceptedMembers().size();
			// Pending is members minus accepted. For example, 5 members with 2 accepted gives 3
			// pending and 2 approved, shown as "3" and "2" followed by their upper-cased
			// translated labels.
			int pendingCount=activityCopy.getMembers().size()-activityCopy.getAcceptedMembers().size();
			if(pendingCount>0){
				iCreatedRequests.setVisibility(View.VISIBLE);
				iCreatedRequests.setText(pendingCount+" "+AppUtils.translate(inflater.getContext(),"requested4").toUpperCase());
				pulseStatusText(iCreatedRequests, activityCopy);
				
			}else{
				
				// Stops any pulse left over from an earlier binding of this recycled row before
				// hiding the view.
				iCreatedRequests.clearAnimation();
				iCreatedRequests.setVisibility(View.GONE);
			}
			
			if(approved>0){
				iCreatedApproved.setVisibility(View.VISIBLE);
				iCreatedApproved.setText(approved+" "+AppUtils.translate(inflater.getContext(), "accepted3").toUpperCase());
				
			}else{
			
				iCreatedApproved.setVisibility(View.GONE);
			}
			
		
		}else{
			lowerWrapper.setVisibility(View.VISIBLE);
			lowerWrapperICreated.setVisibility(View.GONE);
			loadUserImage(inflater.getContext(),fetisherCopy.getDisplayProfilePicture(true), userImage,userImageProgress,true,fetisherCopy,
					onlineFlag,favo,amigo);
			
			// The fetisher's own distance is used when it is neither NaN nor 0. Otherwise it is
			// computed from the current location to the fetisher's GPS and formatted to one
			// decimal in the default locale, so 3.456 shows as "3.5". Without GPS the field is
			// hidden.
			if((!Double.isNaN(fetisherCopy.getOtherFields().getDistance())) && fetisherCopy.getOtherFields().getDistance()!=0){
				
				userDistance.setText(LocaleUnits.formatDistance(fetisherCopy.getOtherFields().getDistance(),inflater.getContext())+" "+AppUtils.translate(inflater.getContext(),"away"));
				userDistance.setVisibility(View.VISIBLE);
		
			}else{
				
				if(fetisherCopy.getGps()!=null){
				
					userDistance.setText(String.format("%.1f",AppUtils.distanceKm(GlobalData.getGlobal().getLocation(), fetisherCopy.getGps()))+" "+AppUtils.translate(inflater.getContext(),"away"));
					userDistance.setVisibility(View.VISIBLE);
				}else{
					
					userDistance.setVisibility(View.GONE);
				}
			}
			
			// Accepted is tested before membership, so a user who is in both lists is shown as
			// accepted rather than requested.
			if(activityCopy.getAcceptedMembers().contains(GlobalData.getGlobal().getMySelf().getUserId())){
				
				accepted_status.setText(AppUtils.translate(inflater.getContext(), "accepted").toUpperCase());
				accepted_status.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.activity_accepted_bg));
				accepted_status.setVisibility(View.VISIBLE);
				
			}else if( activityCopy.getMembers().contains(GlobalData.getGlobal().getMySelf().getUserId()) ){
			
				accepted_status.setText(AppUtils.translate(inflater.getContext(), "requested").toUpperCase());
				accepted_status.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.activity_requested_bg));
				accepted_status.setVisibility(View.VISIBLE);
			
			}else{
				
				accepted_status.setVisibility(View.GONE);
			}
			
			
			userName.setText(fetisherCopy.getUsername());
			
		}
		
		
		
		int subCatId=activityCopy.getSubCatId();
		String activitySubCat=AppUtils.translate(inflater.getContext(), "activity_"+subCatId);
		// A non-empty free-text name takes precedence over the translated subcategory name.
		if(activityCopy.getOtherText()!=null && !activityCopy.getOtherText().isEmpty() ){
			
			activityName.setText(activityCopy.getOtherText());
			
		}else{
		
			activityName.setText(activitySubCat);
		}
		

		int catId=activityCopy.getCatId();
		
		activityCategory.setText(AppUtils.translate(inflater.getContext(), "activity_cat_"+catId));
		
		
		// Only null hides the field, so an empty text still leaves an empty visible view.
		if(activityCopy.getText()!=null){
			
			freeTextView.setVisibility(View.VISIBLE);
			freeTextView.setText(activityCopy.getText());
			
			
		}else{
			
			freeTextView.setVisibility(View.GONE);
		}
		
		if(activityCopy.getType()!=Activity.ActivityType.GROUP){
			
			groupTextView.setText(AppUtils.translate(inflater.getContext(), "one_on_one").toUpperCase());
		
		}else{
			
			String text=AppUtils.translate(inflater.getContext(), "group_button").toUpperCase();
			// The approved count is appended only for more than one accepted member. From 1000 on
			// it shows as "999+". Both branches put the count on a new line.
			if(activityCopy.getAcceptedMembers().size()>1){
				if(activityCopy.getAcceptedMembers().size()<1000){
					
					text+="\n"+activityCopy.getAcceptedMembers().size()+" "+AppUtils.translate(inflater.getContext(), "guyz_approved1");
					
				}else{
					
					text+="\n999+ "+AppUtils.translate(inflater.getContext(), "guyz_approved1");
					
				}
				
			}
			
			// The whole text is upper-cased again here, so the appended approved label is upper
			// case too. The smaller size makes room for the second line.
			groupTextView.setText(text.toUpperCase());
			groupTextView.setTextSize(12);
			
		}
	
		// With no shared bitmap, each row loads a background built from the fetisher's profile
		// picture at a third of the screen width.
		if(defaultBitmap!=null){
			
			act_bg_image.setImageBitmap(defaultBitmap);
			
		}else{
		
			final String image=ImageUtils.buildImageUrl(fetisherCopy.getDisplayProfilePicture(false), AppUtils.getScreenSize(inflater.getContext()).x/3, 0, AppTypes.MaskType.NO_MASK,0, 50, "jpg");
			
			
			// A request is made only when the tag differs from the built URL, so rebinding to the
			// same image keeps the current bitmap. The tag is set before the request so both
			// callbacks can tell whether the row still wants this image.
			if (act_bg_image.getTag()==null || (!act_bg_image.getTag().equals(image)) ){
				
				act_bg_image.setTag(image);
				VolleySingleton.getInstance(inflater.getContext()).getImageLoader().get(image,
					    new ImageLoader.ImageListener() {
					    @Override
					    public void onResponse(final ImageLoader.ImageContainer container, boolean isImmediate) {
					    	
					    	// Volley's ImageLoader can call onResponse with a null bitmap before
					    	// the image arrives. In that case nothing is done here and a later
					    	// call delivers the bitmap.
					    	if (container.getBitmap()!=null){
								
					    		// the bitmap is processed off the UI thread and then posted back to the view
					    		new Thread(new Runnable() {
									
									@Override
									public void run() {
										// processBitmap runs on a plain thread, and the result is
										// posted back because views may only be touched on the UI
										// thread. The URL tag is checked again there, so a late
										// result is dropped for a row that was recycled since.
										final Bitmap bitmap=ImageUtils.processBitmap(inflater.getContext().getApplicationContext(),container.getBitmap(), 1);
										act_bg_image.post(new Runnable() {
												
											@Override
											public void run() {
												
												if(image.equals(act_bg_image.getTag()))
													act_bg_image.setImageBitmap(bitmap);
												
											}
										});
											
									}
								}).start();
								
							}
					    	
					        
					    }

						@Override
						public void onErrorResponse(VolleyError error) {
							// A row rebound to another URL ignores the error. Otherwise a
							// processed small avatar is shown as the background.
							if(!image.equals(act_bg_image.getTag()))
								return;
							Bitmap bmp=AppUtils.getSmallAvatar(inflater.getContext(), AppUtils.getScreenSize(inflater.getContext().getApplicationContext()).x/3, 1);
							final Bitmap bitmap=ImageUtils.processBitmap(inflater.getContext(), bmp, 1);
							act_bg_image.setImageBitmap(bitmap);
							
						}
					    
					    
					}, AppUtils.getScreenSize(inflater.getContext().getApplicationContext()).x/3, AppUtils.dpToPx(160, inflater.getContext()), ImageView.ScaleType.CENTER_CROP);
				
			}
		
		}
		
		activityCopy.getShowDate();
		
		// This text may be replaced below with the "freezed" label when the activity is hidden.
		endTimeTextView.setText(activityCopy.getShowDate());
		
		// A NaN activity distance shows as "-".
		if(!Double.isNaN(activityCopy.getDistance())){
			distance.setText(LocaleUnits.formatDistance(activityCopy.getDistance(),inflater.getContext()));
		}else{
			distance.setText("-");
		}
		
		draggableWrapper.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener!=null){
					
					listener.onItemClick(fetisherCopy, activityCopy);
					
				}
				
			}
		});
		
		
		// Opacity rules: an ended activity is dimmed to 0.6, and a hidden one is dimmed too with
		// its end time replaced. The else-if below restores full opacity only when the activity
		// has not ended, so an ended, visible activity stays dim.
		if(activityCopy.hasEnded() ){
			
			AppUtils.setAlphaCompat(convertView, 0.6f);
			
		}else{
			
			AppUtils.setAlphaCompat(convertView, 1.0f);
			
		}
		
		if(activityCopy.isHidden()){
			
			AppUtils.setAlphaCompat(convertView, 0.6f);
			endTimeTextView.setText(AppUtils.translate(inflater.getContext(), "freezed").toUpperCase());
			
			
		}else if(!activityCopy.hasEnded()){
			AppUtils.setAlphaCompat(convertView, 1.0f);
		}
		
		
		// Fired only in list mode, once the row at the last index is bound, so the listener learns
		// that the end of the list has been reached.
		if(fetisherList!=null && position==fetisherList.size()-1 && listener!=null){
				
			
				listener.onLastItemBound(position);
		
				
		}
		
	}

	/**
	 * Pulses the pending-requests label with two one-second fades, 0.3 to 1.0 and 1.0 to 0.3, each
	 * started from the other's end callback. The chain stops when the view's tag no longer equals
	 * this activity's id or no pending requests remain. It starts with the fade-out, and each bind
	 * that finds pending requests starts it again.
	 */
	public void pulseStatusText(final TextView iCreatedRequests, final Activity activityCopy) {
		    AlphaAnimation a1 = new AlphaAnimation(0.3f, 1.0f);
		    a1.setDuration(1000);

		    final AlphaAnimation a2 = new AlphaAnimation(1.0f, 0.3f);
		    a2.setDuration(1000);

		    // keep fading in and out while the row still shows this activity and it has pending requests
		    a1.setAnimationListener(new Animation.AnimationListener() {

		        @Override
		        public void onAnimationStart(Animation animation) {

		        }

		        @Override
		        public void onAnimationEnd(Animation animation) {
		            if(iCreatedRequests.getTag().equals(activityCopy.getActivityId())){
		            	if((activityCopy.getMembers().size()-activityCopy.getAcceptedMembers().size())>0)
		            		iCreatedRequests.startAnimation(a2);			
		            }
		        }

		        @Override
		        public void onAnimationRepeat(Animation animation) {

		        }
		    });
		    a2.setAnimationListener(new Animation.AnimationListener() {

		        @Override
		        public void onAnimationStart(Animation animation) {

		        }

		        @Override
		        public void onAnimationEnd(Animation animation) {
		        	if(iCreatedRequests.getTag().equals(activityCopy.getActivityId())){
		        		if((activityCopy.getMembers().size()-activityCopy.getAcceptedMembers().size())>0)
		        			iCreatedRequests.startAnimation(a1);
		        	}
		        }

		        @Override
		        public void onAnimationRepeat(Animation animation) {

		        }
		    });
			iCreatedRequests.startAnimation(a2);			

	}
	
 	/**
 	 * Loads the fetisher's avatar at 43x50 dp into imageView. When isMasked is true, it applies
 	 * the mask and sets the online, favorite and amigo badges. The URL is stored in imageView's
 	 * tag so both callbacks can tell whether the row still wants this image.
 	 */
 	private void loadUserImage(final Context aContext,final String url, final ImageView imageView, final View pBar,boolean isMasked,
				final WPRFetisher aFetisher, final View aOnline,final View aFavo, final View aAmigo) {
		
 		// The inflater's context is cast to BaseActivity, so this adapter needs an inflater
 		// created from a BaseActivity.
 		if(((BaseActivity)inflater.getContext()).isDebugLogging())
 			Log.d(getClass().getName(), "ImageView width = "+AppUtils.getViewWidth(imageView)+", height = "+AppUtils.getViewHeight(imageView));
 		
		int width = AppUtils.dpToPx(43,inflater.getContext());
		int height = AppUtils.dpToPx(50,inflater.getContext());
		
		// A masked image is requested as jpg and an unmasked one as png. The built URL also serves
		// as the cache key.
		String cacheId=ImageUtils.buildImageUrl(url, width, height, AppTypes.MaskType.NO_MASK, 0, 100, isMasked ? "jpg" : "png");
		
		imageView.setTag(cacheId);
		
		VolleySingleton.getInstance(inflater.getContext()).getImageLoader().get(cacheId,
			    new ImageLoader.ImageListener() {
			    @Override
			    public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
			    	// A null bitmap clears the image and shows the progress view while the
			    	// download runs. This branch does not check the tag.
			    	if (container.getBitmap()!=null){
						// ignore results for a recycled row that now shows another image
						if (imageView.getTag().equals(cacheId)) {
							
							if(pBar!=null)
								pBar.setVisibility(View.GONE);
							
							
							if(isMasked){
								
								ImageUtils.setMaskedImage(aContext, imageView, container.getBitmap(),
										R.drawable.mask_android, AppUtils.getViewWidth(imageView));
								
								if (aFetisher.isOnline())
									aOnline.setVisibility(View.VISIBLE);
								else
									aOnline.setVisibility(View.INVISIBLE);

								// An amigo shows both the amigo and favorite badges. A favorite
								// shows only the favorite badge. Anyone else shows neither.
								if (GlobalData.getInstance().getMySelf().hasMyAmigo(aFetisher.getUserId())) {
									aAmigo.setVisibility(View.VISIBLE);
									aFavo.setVisibility(View.VISIBLE);
								} else if (GlobalData.getInstance().getMySelf().hasMyFavorite(aFetisher.getUserId())) {
									aAmigo.setVisibility(View.GONE);
									aFavo.setVisibility(View.VISIBLE);
								} else {
									aFavo.setVisibility(View.GONE);
									aAmigo.setVisibility(View.GONE);
								}
								
							}else{
								
								imageView.setImageBitmap(container.getBitmap());
							}
						}
					}else{
						imageView.setImageBitmap(null);
						if(pBar!=null)
							pBar.setVisibility(View.VISIBLE);	
					}
			    }

				@Override
				public void onErrorResponse(VolleyError error) {
					// On failure, a masked row falls back to a masked small avatar with the same
					// badge rules. The progress view is hidden either way, but only if the row
					// still wants this URL.
					if (imageView.getTag().equals(cacheId)) {	
						
						if(isMasked){
							Bitmap bmp=AppUtils.getSmallAvatar(AppUtils.getAppContext(), width, 1);
							Bitmap bitmap=ImageUtils.maskBitmap(aContext, bmp, R.drawable.mask_android, AppUtils.getViewWidth(imageView));
							imageView.setImageBitmap(bitmap);
							
							if (aFetisher.isOnline())
								aOnline.setVisibility(View.VISIBLE);
							else
								aOnline.setVisibility(View.INVISIBLE);

							if (GlobalData.getInstance().getMySelf().hasMyAmigo(aFetisher.getUserId())) {
								aAmigo.setVisibility(View.VISIBLE);
								aFavo.setVisibility(View.VISIBLE);
							} else if (GlobalData.getInstance().getMySelf().hasMyFavorite(aFetisher.getUserId())) {
								aAmigo.setVisibility(View.GONE);
								aFavo.setVisibility(View.VISIBLE);
							} else {
								aFavo.setVisibility(View.GONE);
								aAmigo.setVisibility(View.GONE);
							}
						}
						
						if(pBar!=null)
							pBar.setVisibility(View.GONE);		
						

					}
				}
			    },
			    width, height, ImageView.ScaleType.FIT_XY);
		
		
		
	}

	
	/**
	 * The row is inflated against the parent without attaching, so the list's layout params apply
	 * to the row root.
	 */
	@Override
	public View generateView(int position, ViewGroup parent) {
		Log.d(getClass().getName(), "generateView");
		return inflater.inflate(R.layout.activities_listview_row, parent, false);
	}
	
	


}
