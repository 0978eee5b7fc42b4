/*
 * Binds a list of FetchRecord entries to swipeable rows that show the fetcher's username, a masked
 * profile picture and the record's timestamp. The swipe base class gets a row from generateView
 * and then calls fillValues, which finds the row's views and starts an asynchronous load through
 * the shared Volley image loader. Each load tags the image view with a new token, so a response
 * that arrives after the row has been rebound to another record is dropped. The list is stored by
 * reference, so later changes to it show once the adapter is refreshed.
 */
package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.content.Context;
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
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.chatutils.FetchRecord;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.VolleySingleton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class MessageUserAdapter extends BaseSwipeAdapter {
    private ArrayList<FetchRecord> items = null;
    private LayoutInflater inflater = null;


    public MessageUserAdapter(LayoutInflater mInflater, ArrayList<FetchRecord> items){
        inflater = mInflater;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows can be told apart only by position.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public void fillValues(int position, View convertView) {
        // A new holder is built on each call and never stored on the view, so the views are looked
        // up again every time a row is bound.
        ViewHolder vh = new ViewHolder();
        FetchRecord item = items.get(position);

        vh.userName = (TextView) convertView.findViewById(R.id.userName);
        vh.profileImage = (ImageView) convertView.findViewById(R.id.profileImage);
        vh.loadingBar = (WhiplrProgressBar) convertView.findViewById(R.id.imageLoading);
        vh.dateTime = (TextView) convertView.findViewById(R.id.dateTime);

        //swipe layout
        vh.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.swipeLayout);
        vh.draggableWrapper = (RelativeLayout)convertView.findViewById(R.id.draggableWrapper);

        // The image request starts before the text is set, and its callbacks may run at once if
        // the image is cached or later if it is not.
        loadProfileImage(item.getFetcher().getDisplayProfilePicture(true), inflater.getContext(), vh);
        vh.userName.setText(item.getFetcher().getUsername());

        // The pattern gives month-day-year and 24-hour hours:minutes, formatted in the device's
        // default locale.
        SimpleDateFormat ft = new SimpleDateFormat ("MM-dd-yyyy HH:mm");
        vh.dateTime.setText(ft.format(item.getTimestamp().getTime()));

    }


    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Id that the swipe base class uses to find the swipe layout inside each inflated row.
        return R.id.row_swipeLayout;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        return inflater.inflate(R.layout.message_info_user_row, parent, false);
    }

    private class ViewHolder {
        TextView userName;
        ImageView profileImage;
        WhiplrProgressBar loadingBar;
        TextView dateTime;

        //swipe layout
        SwipeLayout swipeLayout;
        RelativeLayout draggableWrapper;
    }

    /**
     * Asks Volley for the image scaled to fit within 55 x 63 dp, converted to pixels for the
     * current screen density, and shows either the masked bitmap or the loading bar.
     */
    private void loadProfileImage(String img, final Context context, final ViewHolder vh) {
        int w = AppUtils.dpToPx(55, inflater.getContext());
        int h = AppUtils.dpToPx(63, inflater.getContext());
        ImageLoader mImageLoader;
        mImageLoader = VolleySingleton.getInstance(inflater.getContext()).
                getImageLoader();
        // A fresh object per request is the identity mark: a recycled row gets a new token, so
        // callbacks from its earlier request fail the reference check.
        final Object requestToken = new Object();
        vh.profileImage.setTag(requestToken);
        mImageLoader.get(img, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (vh.profileImage.getTag() != requestToken) {
                    return;
                }
                // Volley may first call back with a null bitmap while the image is still loading,
                // so a null result shows the loading bar instead of clearing the row.
                if (response.getBitmap() != null) {
                    vh.loadingBar.setVisibility(View.INVISIBLE);
                    vh.profileImage.setVisibility(View.VISIBLE);
                    ImageUtils.setMaskedImage(inflater.getContext(), vh.profileImage, response.getBitmap(), R.drawable.mask_android, null, true);
                } else {
                    vh.loadingBar.setVisibility(View.VISIBLE);
                    vh.profileImage.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (vh.profileImage.getTag() != requestToken) {
                    return;
                }
                try {
                    // The fallback avatar is sized from the view's measured width, which is 0 if
                    // the view has not been laid out yet.
                    Bitmap defaultUserImg = AppUtils.getSmallAvatar(context, vh.profileImage.getMeasuredWidth(), 0);
                    ImageUtils.setMaskedImage(context, vh.profileImage, defaultUserImg, R.drawable.mask_android, null, true);
                    // Visibility is switched only while the loading bar is still attached to a
                    // parent.
                    if (vh.loadingBar.getParent() != null) {
                        vh.loadingBar.setVisibility(View.GONE);
                        vh.profileImage.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // This assumes the inflater's context is a MainActivity, and prints stack
                    // traces only when its debug logging is on.
                    if (((MainActivity) inflater.getContext()).isDebugLogging()) {
                        e.printStackTrace();
                    }
                }

            }
        }, w, h, ImageView.ScaleType.MATRIX);


    }
}
