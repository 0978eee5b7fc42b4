/*
 * Shows a filterable, multi-select list of users, each row with an avatar, a name, a selection
 * check, an online marker, the distance from the current user and a friend or favorite icon. Two
 * lists hold the data: allUsers stays as given, while displayedUsers is what the rows are drawn
 * from and is swapped by the Filter on each search. Selection lives in its own list matched by
 * user id, so it survives filtering; tapping a row toggles it and tells the UserListener. Avatars
 * load asynchronously through ImageLoader, with the image view tagged by user id so a late result
 * is dropped once the row has been recycled.
 */
package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.enumerators.Gender;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.LocaleUnits;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class UsersAdapter extends BaseAdapter implements Filterable {

	/**
	 * The filter always searches this full list, never the displayed subset, so widening a query
	 * brings users back.
	 */
	private ArrayList<WPRFetisher> allUsers = null;
	/**
	 * Starts as the same list object as allUsers and is replaced in publishResults; getCount,
	 * getItem and getView all read it.
	 */
	private ArrayList<WPRFetisher> displayedUsers = null;
	private LayoutInflater inflater = null;
	/**
	 * Membership is tested by user id through isSelected, not by object identity, and is kept
	 * across filtering.
	 */
	private ArrayList<WPRFetisher> selectedUsers = new ArrayList<WPRFetisher>();
	/**
	 * May be null; when set it is told of every tap, whether the tap selects or deselects.
	 */
	private UserListener listener;

	public UsersAdapter(ArrayList<WPRFetisher> users, LayoutInflater inflater, UserListener listener) {
		this.allUsers = users;
		this.inflater = inflater;
		this.listener = listener;
		displayedUsers = users;
	}

	@Override
	public int getCount() {
		return displayedUsers.size();
	}

	@Override
	public Object getItem(int position) {
		return displayedUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public Filter getFilter() {
		// A new Filter is built on each call. Under Android's Filter contract, performFiltering
		// runs on a worker thread and publishResults on the UI thread, so only publishResults
		// changes displayedUsers.
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				ArrayList<WPRFetisher> filteredUsers = new ArrayList<WPRFetisher>();
				WPRFetisher user;
				String query = constraint.toString().toLowerCase();

				// An empty query publishes allUsers itself rather than a copy.
				if (query.isEmpty()) {
					results.count = allUsers.size();
					results.values = allUsers;
				} else {
					for (int i = 0; i < allUsers.size(); i++) {
						user = allUsers.get(i);
						// Prefix matches are inserted at the front and other substring matches are
						// appended, so prefix hits come first in reverse source order. Example:
						// the query "an" over [Dan, Anna, Andy] gives [Dan], then [Anna, Dan],
						// then [Andy, Anna, Dan].
						if (user.getUsername().toLowerCase().startsWith(query)
								|| user.getUsername().startsWith(query)) {
							filteredUsers.add(0, user);
						} else if (user.getUsername().toLowerCase().contains(query)
								|| user.getUsername().contains(query)) {
							filteredUsers.add(user);
						}
					}
					results.count = filteredUsers.size();
					results.values = filteredUsers;
				}
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				displayedUsers = (ArrayList<WPRFetisher>) results.values;
				notifyDataSetChanged();
			}
		};
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserViewHolder viewHolder;
		final WPRFetisher fetisher;

		fetisher = displayedUsers.get(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.group_create_users_row, null);
			viewHolder = new UserViewHolder();

			viewHolder.profileImage = (ImageView) convertView.findViewById(R.id.profileImage);
			viewHolder.userName = (TextView) convertView.findViewById(R.id.userName);
			viewHolder.checkIcon = (ImageView) convertView.findViewById(R.id.selectedV);
			viewHolder.loadingBar = (WhiplrProgressBar) convertView.findViewById(R.id.imageLoading);
			viewHolder.onlineIcon = (ImageView) convertView.findViewById(R.id.online);
			viewHolder.distanceText = (TextView) convertView.findViewById(R.id.dist);
			viewHolder.favoriteIcon = (ImageView) convertView.findViewById(R.id.isFavorite);
			viewHolder.friendIcon = (ImageView) convertView.findViewById(R.id.amigo_icon);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (UserViewHolder) convertView.getTag();
		}

		Context context = inflater.getContext();

		// The avatar request starts on every bind; loadAvatar retags the image view so only this
		// user's bitmap is applied.
		loadAvatar(fetisher.getProfilePicture(), context, viewHolder, fetisher.getGender(), fetisher.getUserId());

		viewHolder.userName.setText(fetisher.getUsername());

		// Set Select Icon Visibility
		if (isSelected(fetisher.getUserId())) {
			// The check state is recomputed from selectedUsers on each bind, because a recycled
			// row may still show another user's state.
			viewHolder.checkIcon.setVisibility(ImageView.VISIBLE);
		} else {
			viewHolder.checkIcon.setVisibility(ImageView.INVISIBLE);
		}

		// Set Online Icon Visibility
		if (fetisher.isOnline()) {
			viewHolder.onlineIcon.setVisibility(ImageView.VISIBLE);
		} else {
			viewHolder.onlineIcon.setVisibility(ImageView.INVISIBLE);
		}

		// Set Distance
		if (fetisher.getGps() != null) {

			// The distance in km from the current user's GPS is formatted for the locale. Users
			// without GPS get a formatted 0.0, so the field never keeps a recycled value.
			viewHolder.distanceText.setText(LocaleUnits.formatDistance(AppUtils.distanceKm(GlobalData.getGlobal().getMySelf()
					.getGps(), fetisher.getGps()), inflater.getContext()));

		} else {
			String kmString = LocaleUnits.formatDistance(0.0, inflater.getContext());
			viewHolder.distanceText.setText(kmString);
		}

		// Favorite and Friend
		if (GlobalData.getInstance().getMySelf().hasMyAmigo(fetisher.getUserId())) {
			viewHolder.friendIcon.setVisibility(View.VISIBLE);
			viewHolder.favoriteIcon.setVisibility(View.GONE);
		} else {
			viewHolder.friendIcon.setVisibility(View.GONE);
			if (GlobalData.getInstance().getMySelf().hasMyFavorite(fetisher.getUserId())) {
				viewHolder.favoriteIcon.setVisibility(View.VISIBLE);
			} else {
				viewHolder.favoriteIcon.setVisibility(View.GONE);
			}
		}

		final UserViewHolder vh = viewHolder;

		// The tap updates the check icon directly instead of redrawing the list, then notifies the
		// listener.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isSelected(fetisher.getUserId())) {
					vh.checkIcon.setVisibility(ImageView.VISIBLE);
					selectedUsers.add(fetisher);
				} else {
					vh.checkIcon.setVisibility(ImageView.INVISIBLE);
					deselectMatching(fetisher);
				}

				if (listener != null) {
					listener.onUserSelected(fetisher);
				}
			}
		});

		return convertView;
	}

	private void loadAvatar(String imageUrl, final Context context, final UserViewHolder viewHolder, Gender gender,
			final String fetisherId) {
		// Only the image view's width is passed; the URL is then prefixed with the media base URL.
		String url = AppUtils.prefixWithMediaUrl(ImageUtils.buildAvatarUrl(imageUrl,
				AppUtils.getViewWidth(viewHolder.profileImage), 0, AppTypes.MaskType.NO_MASK, 0, 20));

		// Records which user this image view now belongs to; onLoadingComplete compares it before
		// drawing.
		viewHolder.profileImage.setTag(fetisherId);
		// The image is loaded by URL rather than into the view, so this listener applies the
		// bitmap itself.
		ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				// Show the loading bar
				viewHolder.loadingBar.setVisibility(View.VISIBLE);
				viewHolder.profileImage.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (loadedImage != null) {
					if (!viewHolder.profileImage.getTag().equals(fetisherId)) { // fetisher changed, it means the list scrolled
						return;
					}

					viewHolder.profileImage.setVisibility(View.VISIBLE);

					// The bitmap is drawn through a mask at 55 dp converted to pixels.
					ImageUtils.applyMask(context, viewHolder.profileImage, loadedImage, R.drawable.mask_android,
							AppUtils.dpToPx(55, context));
					// Hide the loading bar
					if (viewHolder.loadingBar.getParent() != null) {
						viewHolder.loadingBar.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	public class UserViewHolder {
		ImageView profileImage;
		TextView userName;
		ImageView checkIcon;
		WhiplrProgressBar loadingBar;
		ImageView onlineIcon;
		TextView distanceText;
		ImageView favoriteIcon;
		ImageView friendIcon;
	}

	public void select(WPRFetisher user) {
		// Adds with no duplicate check and no redraw, so rows already on screen show the check
		// only after their next bind.
		selectedUsers.add(user);
	}

	public void deselect(WPRFetisher user) {
		// Removes by WPRFetisher.equals rather than by id, then redraws so the check icons update.
		selectedUsers.remove(user);
		this.notifyDataSetChanged();
	}

	private boolean isSelected(String userId) {
		// A linear scan comparing user ids; an empty selection gives false.
		boolean returnValue = false;

		for (WPRFetisher selectedUser : selectedUsers) {
			if (selectedUser.getUserId().equals(userId)) {
				returnValue = true;
				break;
			}
		}

		return returnValue;
	}

	private void deselectMatching(WPRFetisher fetisherToRemove) {
		// Removes only the first entry with the same id; breaking right after the removal stops
		// the for-each iterator from advancing over the changed list.
		for (WPRFetisher user : selectedUsers) {
			if (user.getUserId().equals(fetisherToRemove.getUserId())) {
				selectedUsers.remove(user);
				break;
			}
		}
	}

	public interface UserListener {
		void onUserSelected(WPRFetisher user);
	}
}
