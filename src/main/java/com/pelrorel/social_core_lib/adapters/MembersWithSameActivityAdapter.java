/*
 * Binds a list of members to swipeable rows, each showing an avatar, name, distance from the
 * current user and a favourite star, with buttons to view the profile or send a message. The swipe
 * library calls generateView to inflate a row and fillValues to bind a position to it. fillValues
 * hands avatar loading to loadImage, which serves the image from the Volley cache or requests it
 * asynchronously. Row actions and reaching the last row are reported through the optional
 * MemberListener, and the current user's location and favourites are read from GlobalData on every
 * bind.
 */
package com.pelrorel.social_core_lib.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.pelrorel.resources.R;
import com.pelrorel.social_core_lib.api.ImageRetryRequest;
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

public class MembersWithSameActivityAdapter extends BaseSwipeAdapter {

    /**
     * Callbacks the host supplies: onListEnd fires when the last row is bound, and the other two
     * carry the member whose button was pressed.
     */
    public interface MemberListener {
        void onListEnd();
        void onViewProfile(WPRFetisher fetisher);
        void onSendMessage(WPRFetisher fetisher);
    }

    private LayoutInflater inflater = null;
    private ArrayList<WPRFetisher> members = null;
    private MemberListener listener = null;

    /**
     * The list is kept as given, so members the caller adds later appear once the list is redrawn;
     * listener may be null, which turns off every callback.
     */
    public MembersWithSameActivityAdapter(ArrayList<WPRFetisher> members, LayoutInflater inflater, MemberListener listener) {
        this.members = members;
        this.inflater = inflater;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void fillValues(int position, View convertView) {

        // The holder is not cached in the view, so every bind looks up the row's subviews again,
        // and the click listeners below capture this holder and member.
        final ViewHolder holder = new ViewHolder();
        final WPRFetisher fetisher = members.get(position);

        holder.nameView = (TextView) convertView.findViewById(R.id.userName);
        holder.avatar = (ImageView) convertView.findViewById(R.id.profileImage);
        holder.progressBar = (WhiplrProgressBar) convertView.findViewById(R.id.imageLoading);
        holder.profileButton = (TextView) convertView.findViewById(R.id.viewProfile);
        holder.messageButton = (TextView) convertView.findViewById(R.id.send_message);
        holder.distanceView = (TextView) convertView.findViewById(R.id.dist);
        holder.favStar = (ImageView) convertView.findViewById(R.id.favStar);
        holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.swipeLayout);
        holder.draggableWrapper = (RelativeLayout) convertView.findViewById(R.id.draggableWrapper);

        // Starts the avatar load first and passes the gender along, so a failed download can fall
        // back to a gender-based placeholder.
        loadImage(fetisher.getDisplayProfilePicture(true), inflater.getContext(), holder, fetisher.getGender());

        holder.nameView.setText(fetisher.getUsername());

        AppUtils.enableTouchFade(holder.messageButton);
        AppUtils.enableTouchFade(holder.profileButton);


        // Listeners are replaced on every bind, so a recycled row always reports the member it
        // currently shows; with a null listener the tap does nothing.
        holder.messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onSendMessage(fetisher);
                }
            }
        });

        holder.profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onViewProfile(fetisher);
                }
            }
        });

        // Takes the distance in kilometres between the current user's GPS position and this
        // member's, and has LocaleUnits format it with the context.
        holder.distanceView.setText(LocaleUnits.formatDistance(AppUtils.distanceKm(GlobalData.getGlobal().getMySelf().getGps(), fetisher.getGps()),inflater.getContext()));

        // The star depends on the current user's favourites, looked up by this member's user id.
        if (GlobalData.getGlobal().getMySelf().hasMyFavorite(fetisher.getUserId())) {
            holder.favStar.setVisibility(View.VISIBLE);
        } else {
            holder.favStar.setVisibility(View.GONE);
        }

        // Tapping the front part of the row opens the swipe layout, as a swipe would.
        holder.draggableWrapper.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                holder.swipeLayout.open();
            }
        });


        // Fires each time the last position is bound: with 20 members, binding position 19 calls
        // onListEnd, and it fires again if that row is rebound before more members arrive.
        if (position == members.size() - 1 && listener != null){
            listener.onListEnd();
        }
    }

    /**
     * The request URL, built from the image data and the avatar's current width, serves both as
     * the Volley cache key and as the ImageView's tag; because rows are recycled, async callbacks
     * compare the tag with their own key and drop results meant for a row that now shows another
     * member.
     */
    private void loadImage(String base64Avatar, final Context context, final ViewHolder holder, final Gender gender) {

        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        final String key = ImageUtils.buildImageUrl(base64Avatar, AppUtils.getViewWidth(holder.avatar), 0, AppTypes.MaskType.NO_MASK, 0, 20);
        holder.avatar.setTag(key);
        Cache.Entry entry = queue.getCache().get(key);

        // On a cache hit, the stored bytes are decoded right away, masked and shown in place of
        // the progress bar; any exception leaves the row unchanged.
        if (entry != null) {

            try {
                Bitmap bitmap = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
                ImageUtils.applyMaskToView(context, holder.avatar, bitmap, R.drawable.mask_android, null, true);

                if (holder.progressBar.getVisibility() == View.VISIBLE) {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.avatar.setVisibility(View.VISIBLE);
                }

            } catch (Exception ex) {}
        } else {
            // On a cache miss, the progress bar is shown and the avatar is set INVISIBLE, so it
            // keeps its place in the layout until the request answers.
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.avatar.setVisibility(View.INVISIBLE);
            // The retry request gets the avatar's current width and height for the bitmap; a
            // success goes through showLoadedBitmap, and a failure goes to the placeholder branch
            // below.
            queue.add(new ImageRetryRequest(key, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    showLoadedBitmap(bitmap);
                }

                public void showLoadedBitmap(Bitmap bitmap) {
                    try {
                        // Only apply the result if the view still shows this image
                        if (((String) holder.avatar.getTag()).equals(key)) {

                            // A recycled bitmap cannot be drawn, so it is skipped, but the
                            // progress bar is still hidden below.
                            if (!bitmap.isRecycled()) {
                                holder.avatar.setVisibility(View.VISIBLE);
                                ImageUtils.applyMaskToView(context, holder.avatar, bitmap, R.drawable.mask_android, null, true);
                            }

                            if (holder.progressBar.getParent() != null) {
                                holder.progressBar.setVisibility(View.GONE);
                            }

                        }
                    } catch (Exception ex) {}
                }
            }, AppUtils.getViewWidth(holder.avatar), AppUtils.getViewHeight(holder.avatar), null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure, a row now showing another member is left alone; otherwise a
                    // small gender-based avatar sized to the view's measured width is masked and
                    // shown instead.
                    try {
                        if (((String) holder.avatar.getTag()).equals(key)) {
                            Bitmap lowResImage = AppUtils.getSmallAvatar(context, holder.avatar.getMeasuredWidth(), gender.getCode());
                            ImageUtils.applyMaskToView(context, holder.avatar, lowResImage, R.drawable.mask_android, null, true);
                            if (holder.progressBar.getParent() != null) {
                                holder.progressBar.setVisibility(View.GONE);
                                holder.avatar.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception ex) {}
                }
            }));
        }
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Tells the swipe library which child of each row inflated by generateView is the swipe
        // layout.
        return R.id.swipeLayout;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        return inflater.inflate(R.layout.members_with_same_activity_row, parent, false);
    }

    private class ViewHolder{
        ImageView avatar;
        WhiplrProgressBar progressBar;
        TextView nameView;
        TextView distanceView;
        ImageView favStar;

        TextView profileButton;
        TextView messageButton;

        SwipeLayout swipeLayout;
        RelativeLayout draggableWrapper;

    }
}
