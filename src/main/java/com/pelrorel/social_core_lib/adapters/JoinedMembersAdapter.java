package com.pelrorel.social_core_lib.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.pelrorel.resources.R;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.api.ImageRetryRequest;
import com.pelrorel.social_core_lib.customviews.CustomSwipeLayout;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.notifications.NotificationManager2;
import com.pelrorel.social_core_lib.useractivities.Activity;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.LocaleUnits;
import com.pelrorel.social_core_lib.utils.VolleySingleton;

import java.util.ArrayList;

public class JoinedMembersAdapter extends BaseSwipeAdapter {

    public interface MemberActionListener{
        void onViewProfile(WPRFetisher member);
        void onAccept(WPRFetisher member);
        void onDecline(WPRFetisher member);
    }

    private LayoutInflater inflater = null;
    private ArrayList<WPRFetisher> members = null;
    private MemberActionListener listener;
    private RelativeLayout draggableWrapper;
    Activity activity;

    public JoinedMembersAdapter(final ArrayList<WPRFetisher> members, LayoutInflater inflater,Activity activity, final MemberActionListener listener) {
        this.members = members;
        this.inflater = inflater;
        this.listener = listener;
        this.activity = activity;

    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipeLayout;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        return inflater.inflate(R.layout.members_joined_activity_listview_row, parent, false);
    }

    @Override
    public void fillValues(int position, View convertView) {

        draggableWrapper = (RelativeLayout) convertView.findViewById(R.id.draggableWrapper);
        final WPRFetisher fetisher = members.get(position);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.userImage);
        ImageView online = (ImageView) convertView.findViewById(R.id.online);
        ImageView favorite = (ImageView) convertView.findViewById(R.id.isFavorite);
        LinearLayout loaderWrapper = (LinearLayout) convertView.findViewById(R.id.userImageProgressBarWrapper);
        TextView distance = (TextView) convertView.findViewById(R.id.dist);

        final CustomSwipeLayout swipeLayout = (CustomSwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        TextView viewProfileButton = (TextView) convertView.findViewById(R.id.profileButton);
        LinearLayout acceptButton = (LinearLayout) convertView.findViewById(R.id.acceptButton);
        TextView acceptText = (TextView)convertView.findViewById(R.id.acceptText);
        TextView declineButton = (TextView) convertView.findViewById(R.id.chatButton);
        ImageView acceptedImage = (ImageView)convertView.findViewById(R.id.selectedV);
        TextView userName = (TextView)convertView.findViewById(R.id.userName);


        loadAvatar(inflater.getContext(), fetisher.getProfilePicture(), imageView, loaderWrapper, true);

        declineButton.setText(AppUtils.translate(inflater.getContext(),"decline1").toUpperCase());
        viewProfileButton.setText(AppUtils.translate(inflater.getContext(),"view_profile1").toUpperCase());

        if(GlobalData.getInstance().getMySelf().findActivityById(activity.getActivityId()).getAcceptedMembers().contains(fetisher.getUserId())){
            acceptText.setText(AppUtils.translate(inflater.getContext(),"accepted").toUpperCase());
            acceptButton.setOnClickListener(null);
            AppUtils.setAlphaCompat(acceptButton,0.5f);
            acceptButton.setEnabled(false);
            acceptedImage.setVisibility(View.VISIBLE);
            userName.setTextColor(ContextCompat.getColor(inflater.getContext(),R.color.red));

        }else{
            acceptText.setText(AppUtils.translate(inflater.getContext(),"accept1").toUpperCase());
            acceptedImage.setVisibility(View.INVISIBLE);
            userName.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.text_default_color));

        }
        userName.setText(fetisher.getUsername());

        distance.setText(LocaleUnits.formatDistance(AppUtils.distanceKm(GlobalData.getInstance().getMySelf().getGps(), fetisher.getGps()),inflater.getContext()));

        AppUtils.enableTouchFade(declineButton);
        AppUtils.enableTouchFade(viewProfileButton);
        AppUtils.enableTouchFade(acceptButton);


        if (GlobalData.getInstance().getMySelf().hasMyFavorite(fetisher.getUserId())) {
            favorite.setVisibility(View.VISIBLE);
        } else {
            favorite.setVisibility(View.GONE);
        }

        if (fetisher.isOnline()) {
            online.setVisibility(View.VISIBLE);
        } else {
            online.setVisibility(View.GONE);
        }


        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ApiClient.buildUserIdentity().acceptJoinRequest(inflater.getContext(), fetisher.getUserId(), activity.getActivityId(), new ApiClient.LeaveActivityListener() {
                    @Override
                    public void onComplete() {
                        if (!GlobalData.getInstance().getMySelf().findActivityById(activity.getActivityId()).getAcceptedMembers().contains(fetisher.getUserId())){

                            GlobalData.getInstance().getMySelf().findActivityById(activity.getActivityId()).getAcceptedMembers().add(fetisher.getUserId());
                            notifyDataSetChanged();
                            if (listener != null) {
                                listener.onAccept(fetisher);
                            }
                            swipeLayout.close();
                        }

                        NotificationManager2.getInstance().markWasAccepted(activity.getActivityId());

                    }

                    @Override
                    public void onError(int error) {
                        ((BaseActivity) inflater.getContext()).showNetworkErrorPopup();
                    }
                });
            }
        });

        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipeLayout.close();
                swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override
                    public void onStartOpen(SwipeLayout layout) {

                    }

                    @Override
                    public void onOpen(SwipeLayout layout) {

                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {

                    }

                    @Override
                    public void onClose(SwipeLayout layout) {
                        if (listener != null) {
                            listener.onDecline(fetisher);
                        }

                    }

                    @Override
                    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

                    }
                });
            }
        });

        if (activity.getAcceptedMembers().contains(fetisher.getUserId())) {
            declineButton.setOnClickListener(null);
            declineButton.setAlpha(0.5f);
        }

        viewProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipeLayout.close();
                swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override
                    public void onStartOpen(SwipeLayout layout) {

                    }

                    @Override
                    public void onOpen(SwipeLayout layout) {

                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {

                    }

                    @Override
                    public void onClose(SwipeLayout layout) {
                        listener.onViewProfile(fetisher);
                    }

                    @Override
                    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

                    }
                });

            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        draggableWrapper.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                swipeLayout.open();
            }
        });


    }

    private void loadAvatar(final Context context, String base64Avatar, final ImageView imageView, final View progressBar, final boolean useMask) {



        final String url = ImageUtils.buildImageUrlWithFormatName(base64Avatar, AppUtils.getViewWidth(imageView), AppUtils.getViewHeight(imageView), AppTypes.MaskType.NO_MASK, 0, 70, "png");
        Cache cache = VolleySingleton.getInstance(context).getRequestQueue().getCache();
        Cache.Entry entry = cache.get(url);


        if (entry != null) {

            Bitmap bm = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
            progressBar.setVisibility(View.GONE);
            if (useMask) {
                ImageUtils.applyMaskFromResourceAsync(context, imageView, bm, R.drawable.mask_android, AppUtils.getViewWidth(imageView));
            } else {
                imageView.setImageBitmap(bm);
            }

        } else {



            progressBar.setVisibility(View.VISIBLE);
            VolleySingleton.getInstance(context).getRequestQueue().add(new ImageRetryRequest(url, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    showLoadedBitmap(bitmap);
                }

                public void showLoadedBitmap(Bitmap bitmap) {
                    progressBar.setVisibility(View.GONE);
                    if (useMask) {
                        ImageUtils.applyMaskFromResourceAsync(context, imageView, bitmap, R.drawable.mask_android, AppUtils.getViewWidth(imageView));
                    } else {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }, AppUtils.getViewWidth(imageView), AppUtils.getViewHeight(imageView), null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    if (useMask) {
                        Bitmap avatar = AppUtils.getSmallAvatar(AppUtils.getAppContext(), AppUtils.getViewWidth(imageView), 1);
                        Bitmap bm = ImageUtils.createMaskedBitmap(context, avatar, R.drawable.mask_android, AppUtils.getViewWidth(imageView));
                        imageView.setImageBitmap(bm);
                    }

                    progressBar.setVisibility(View.GONE);
                }
            }));
        }


    }
}
