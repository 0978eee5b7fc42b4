/*
 * Binds a feed of posts to list rows, pairing each post with its author's profile looked up by
 * user id in a map, and returns each filled row through the ad-aware superclass. getView fills a
 * recycled row's holder and wires click handlers that report to a PostActionListener. Likes are
 * toggled optimistically: the post, the current user's like set in GlobalData and the row change
 * before the server call, and all three are undone on error. loadImage fetches images through
 * Universal Image Loader and tags each ImageView with its request URL, so callbacks that arrive
 * after the view is reused are ignored.
 */
package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.entities.Competition;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.feed.Post;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.CustomTypefaceSpan;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.LocaleUnits;
import com.pelrorel.social_core_lib.utils.ScaledBitmap;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class PostFeedAdapter extends AdFeedAdapter {

    private ArrayList<Post> posts;
    private LayoutInflater inflater;
    private PostActionListener listener;
    /**
     * The constructor replaces this empty map with the caller's map. Every post's user id must
     * have an entry, because getView reads the profile without a null check.
     */
    private HashMap<String,WPRFetisher> fetisherByUserId = new HashMap<>();

    public PostFeedAdapter(ArrayList<Post> posts, HashMap<String,WPRFetisher> fetisherByUserId, LayoutInflater inflater, PostActionListener listener){
        // Passes the row's ad container id, the ad key from the current config and a 360 by 320 ad
        // size to the superclass.
        super(inflater, R.id.shotsAdViewWrapper, ConfigManager.getInstance().getConfig().getShotsAdKey(),
                new AdSize(360, 320), 5, 10);
        this.posts = posts;
        this.fetisherByUserId = fetisherByUserId;
        this.inflater = inflater;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Object getItem(int i) {
        return posts.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final Post post = posts.get(position);
        final PostViewHolder holder;
        // The profile for the post's author comes from the map, not from the post itself.
        final WPRFetisher fetisher = fetisherByUserId.get(post.getUserId());

        // The first use of a row inflates it and caches all of its child views in a holder. Later
        // binds get that holder back from the view's tag.
        if(view == null){
            view = inflater.inflate(R.layout.feed_post_row, null);
            holder = new PostViewHolder();

            holder.photoView = (ImageView) view.findViewById(R.id.moment_image);
            holder.photoProgressBar = (WhiplrProgressBar) view.findViewById(R.id.moment_progressBar);
            holder.userInfoWrapper = (RelativeLayout) view.findViewById(R.id.user_info_wrapper);
            holder.userImage = (ImageView) view.findViewById(R.id.user_image);
            holder.userName = (TextView) view.findViewById(R.id.user_name);
            holder.userDistance = (TextView) view.findViewById(R.id.user_distance);
            holder.categoryName = (TextView) view.findViewById(R.id.category_name);
            holder.onlineIcon = (ImageView) view.findViewById(R.id.isOnline);
            holder.userImageProgressBar = (WhiplrProgressBar) view.findViewById(R.id.progressBar);
            holder.likeIcon = (ImageView) view.findViewById(R.id.like_icon);
            holder.likeCount = (TextView) view.findViewById(R.id.like_count);
            holder.dateView = (TextView) view.findViewById(R.id.moment_date);
            holder.descriptionView = (TextView) view.findViewById(R.id.moment_description);
            holder.competitionView = (TextView) view.findViewById(R.id.moment_competition_first);
            holder.favIcon = (ImageView) view.findViewById(R.id.moment_fav);
            holder.amigoIcon = (ImageView) view.findViewById(R.id.moment_amigo);
            holder.shareIcon = (ImageView) view.findViewById(R.id.share_icon);
            holder.commentIcon = (ImageView) view.findViewById(R.id.comment_icon);
            holder.commentCount = (TextView) view.findViewById(R.id.comments_count);
            holder.planeIcon = (ImageView) view.findViewById(R.id.plane);

            view.setTag(holder);
        } else {
            holder = (PostViewHolder) view.getTag();
        }

        // A post that is not visible hides the author block and the description. The description
        // is checked again below, together with whether it is null.
        if(post.isVisible()){
            holder.userInfoWrapper.setVisibility(View.VISIBLE);
            holder.descriptionView.setVisibility(View.VISIBLE);
        } else{
            holder.userInfoWrapper.setVisibility(View.GONE);
            holder.descriptionView.setVisibility(View.GONE);
        }

        // Competition
        holder.competitionView.setVisibility(View.GONE);
        Competition comp = null;
        if(post.getCompetitionId() != null && !post.getCompetitionId().isEmpty()){
            comp = GlobalData.getGlobal().findCompetition(post.getCompetitionId());
            if(comp != null){
                String template;
                // Status 2 selects one template key and any other status selects the other. A
                // competition place of 1, 2 or 3 then replaces either choice with the matching
                // winner template, so the place takes priority over the status.
                if(comp.getStatus() == 2) {
                    template = AppUtils.translate(inflater.getContext(), "part_comp_img1").replace("<$competition$>", comp.getName());
                }else{
                    template = AppUtils.translate(inflater.getContext(), "part_comp_past1").replace("<$competition$>", comp.getName());
                }

                if(post.getCompetitionPlace() == 1){
                    template = AppUtils.translate(inflater.getContext(), "img_won_1_place1").replace("<$competition$>", comp.getName());
                } else if(post.getCompetitionPlace() == 2){
                    template = AppUtils.translate(inflater.getContext(), "img_won_2_place1").replace("<$competition$>", comp.getName());
                } else if(post.getCompetitionPlace() == 3){
                    template = AppUtils.translate(inflater.getContext(), "img_won_3_place1").replace("<$competition$>", comp.getName());
                }
                // The text is uppercased, and bold runs from the competition name to the end of
                // the text. For example, in "IN SUMMER CUP" the name "Summer Cup" is found at
                // index 3, so indexes 3 to 13 are bold. The line stays hidden here; loadImage
                // shows it only after the post photo appears.
                final String upperCase = template.toUpperCase();
                SpannableString ss1=  new SpannableString(upperCase);
                if(upperCase.indexOf(comp.getName().toUpperCase()) != -1) {
                    ss1.setSpan(new CustomTypefaceSpan("", AppUtils.getTypeface(inflater.getContext(), R.raw.lato_bold)), upperCase.indexOf(comp.getName().toUpperCase()), upperCase.length(), 0);
                }
                holder.competitionView.setText(ss1);
            }
        }

        // Favorite and Amigo
        holder.favIcon.setVisibility(View.GONE);
        holder.amigoIcon.setVisibility(View.GONE);
        if (GlobalData.getInstance().getMySelf().hasMyAmigo(post.getUserId())) {
            holder.amigoIcon.setVisibility(View.VISIBLE);
        }else if(GlobalData.getInstance().getMySelf().hasMyFavorite(post.getUserId())){
            holder.favIcon.setVisibility(View.VISIBLE);
        }

        final Context context = inflater.getContext();
        // Avatars are requested at 30 dp. Post photos are requested at three quarters of the
        // screen width; for example, a 1080 px wide screen gives 810.
        final int smallAvatarSize = AppUtils.dpToPx(30, context);

        final int normalSize = (int)(AppUtils.getScreenSize(context).x * 0.75);
        // The competition view is passed only when a competition was found, so the competition
        // line is revealed together with the photo and stays hidden otherwise.
        loadImage(context,
                AppUtils.prefixWithMediaUrl(post.getItemUrl()),
                holder.photoView, normalSize, holder.photoProgressBar, false, false, null, comp == null ? null : holder.competitionView);
        // Avatars take the masked path in loadImage, which also sets the online icon's visibility
        // from the profile's online flag.
        loadImage(context,
                fetisher.getProfilePicture(),
                holder.userImage, smallAvatarSize, holder.userImageProgressBar, true, fetisher.isOnline(), holder.onlineIcon, null);

        holder.userName.setText(fetisher.getUsername());

        double distance = fetisher.getOtherFields().getDistance();
        // A NaN distance means none is known, so the text is cleared instead of showing a number.
        if ((Double.isNaN(distance))) {
            holder.userDistance.setText("");
        } else {
            holder.userDistance.setText(LocaleUnits.formatDistance(distance, context) + " " + AppUtils.translate(context, "away"));
        }

        // Only the icon image is set here; loadImage decides whether the online icon is visible.
        if (fetisher.isOnline()){
            holder.onlineIcon.setImageResource(R.drawable.online);
        }
        // Code NONE uses the profile photos key plus the code, and any other category except EVENT
        // uses the photos key plus the code. EVENT shows the text of the event found by id, or an
        // empty label if no event is found.
        if(post.getCategory() == AppTypes.GroupCategory.NONE.getCode()) {
            holder.categoryName.setText(AppUtils.translate(context, "profile_photos_cat_" + post.getCategory()));
        }
        else if(post.getCategory() != AppTypes.GroupCategory.EVENT.getCode()) {
            holder.categoryName.setText(AppUtils.translate(context, "photos_cat_" + post.getCategory()));
        } else if(GlobalData.getInstance().findEvent(post.getEventId()) != null) {
            holder.categoryName.setText(GlobalData.getInstance().findEvent(post.getEventId()).getText());
        } else {
            holder.categoryName.setText("");
        }

        holder.categoryName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCategoryClicked(post.getCategory());
            }
        });


        // Date
        if(post.getDateCreated() == null){
            holder.dateView.setVisibility(View.GONE);
        }else{
            holder.dateView.setVisibility(View.VISIBLE);
            // A new formatter is built for each bind, using the default locale. It gives an
            // abbreviated month and 24-hour time with no leading zero on the hour.
            holder.dateView.setText(new SimpleDateFormat("MMM dd, yyyy H:mm").format(post.getDateCreated().getTime()));
        }

        //Description
        if (post.getDescription() != null && post.isVisible()){
            holder.descriptionView.setVisibility(View.VISIBLE);
            holder.descriptionView.setText(post.getDescription());
        } else {
            holder.descriptionView.setVisibility(View.GONE);
        }

        // PHOTO
        final String photoId = post.getPostId();
        // Tapping the photo reports a user click, the same as tapping the author block. The post
        // itself is reported only by the share icon.
        holder.photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.onUserClicked(fetisher);
            }
        });
        //User wrapper click
        holder.userInfoWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null)
                    listener.onUserClicked(fetisher);
            }
        });

        // BUTTONS
        holder.likeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!GlobalData.getInstance().getMySelf().getMyLikes().contains(post.getPostId())) {
                    post.setLikesCounter(post.getLikesCounter() + 1);
                    GlobalData.getInstance().getMySelf().getMyLikes().add(photoId);
                    post.setLiked(true);

                    notifyDataSetChanged();

                    // roll back the optimistic like if the request fails
                    ApiClient.buildUserIdentity()
                            .likePhoto(context, fetisher.getUserId(), photoId, new ApiClient.LikeCallback() {
                                @Override
                                public void onComplete() {
                                }

                                @Override
                                public void onError(int statusCode) {
                                    post.setLikesCounter(post.getLikesCounter() - 1);
                                    GlobalData.getInstance().getMySelf().getMyLikes().remove(photoId);
                                    post.setLiked(false);
                                    notifyDataSetChanged();
                                }
                            });
                } else {            //substracts unlike
                    post.setLikesCounter(post.getLikesCounter() - 1);
                    GlobalData.getInstance().getMySelf().getMyLikes().remove(photoId);
                    post.setLiked(false);

                    notifyDataSetChanged();

                    ApiClient.buildUserIdentity()
                            .unlikePhoto(context, fetisher.getUserId(), photoId, new ApiClient.UnlikeCallback() {
                                @Override
                                public void onComplete() {
                                }

                                @Override
                                public void onError(int statusCode) {
                                    post.setLikesCounter(post.getLikesCounter() + 1);
                                    GlobalData.getInstance().getMySelf().getMyLikes().add(photoId);
                                    post.setLiked(true);

                                    notifyDataSetChanged();
                                }
                            });
                }
                listener.onLikeChanged();
            }
        });

        // Adds a touch fade to every tappable control in the action bar.
        AppUtils.enableTouchFade(holder.likeIcon);
        AppUtils.enableTouchFade(holder.likeCount);
        AppUtils.enableTouchFade(holder.commentIcon);
        AppUtils.enableTouchFade(holder.commentCount);
        AppUtils.enableTouchFade(holder.shareIcon);

        // Like counters
        if(post.getLikesCounter() > 0) {
            holder.likeCount.setVisibility(View.VISIBLE);
            if (post.getLikesCounter() > 1) {
                holder.likeCount.setText(post.getLikesCounter() + " " + AppUtils.translate(inflater.getContext(), "image_likes"));
            } else {
                holder.likeCount.setText(post.getLikesCounter() + " " + AppUtils.translate(inflater.getContext(), "image_like"));
            }
        } else {
            holder.likeCount.setVisibility(View.GONE);
        }

        // The icon follows the like set, so it shows the optimistic change and its rollback as
        // soon as notifyDataSetChanged rebinds the row.
        if(GlobalData.getInstance().getMySelf().getMyLikes().contains(photoId)) {
            holder.likeIcon.setImageResource(R.drawable.liked_full);
        } else {
            holder.likeIcon.setImageResource(R.drawable.like_feed_empty);
        }


        // Tapping the like count opens the likers only when the count is not zero.
        holder.likeCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(post.getLikesCounter() != 0){
                    if(listener != null)
                        listener.onLikesClicked(post, fetisher );
                }
            }
        });


        // Comment counters
        if(post.getCommentsCounter() > 0){
            holder.commentCount.setVisibility(View.VISIBLE);
            if(post.getCommentsCounter() > 1) {
                holder.commentCount.setText(post.getCommentsCounter() + " " + AppUtils.translate(inflater.getContext(), "comments"));
            }else{
                holder.commentCount.setText(post.getCommentsCounter() + " " + AppUtils.translate(inflater.getContext(), "comment"));
            }

            holder.commentCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCommentsRequested(post, fetisher, false);
                }
            });

        }else{
            holder.commentCount.setVisibility(View.GONE);
            holder.commentCount.setOnClickListener(null);
        }

        // The share icon reports the post through onPostClicked.
        holder.shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPostClicked(post, fetisher);
            }
        });

        // The comment icon asks for comments with the keyboard open, while tapping the count asks
        // for them without it.
        holder.commentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCommentsRequested(post, fetisher, true);
            }
        });

        // onEndReached fires each time the last row is bound, including rebinds caused by
        // notifyDataSetChanged.
        if(posts != null && position == posts.size()-1) {
            if(listener != null)
                listener.onEndReached(position);
        }

        // The plane icon shows only for profiles with the travel flag set.
        if(fetisher.isTravel()){
            holder.planeIcon.setVisibility(View.VISIBLE);
        } else {
            holder.planeIcon.setVisibility(View.GONE);
        }

        // The filled row goes to the superclass, and the view it returns is what the list
        // displays.
        return super.getView(position,view,parent);
    }

    /**
     * Loads one image into imageView. Masked images are avatars that also drive the online icon,
     * and unmasked images are post photos scaled to the screen width. textView, when given, is
     * revealed only after the photo is shown. The request URL is built from the image URL and
     * size, and the same string is used as the view tag.
     */
    final private void loadImage(final Context context,String imageUrl, final ImageView imageView, final int size, final View progressView, final boolean masked, final boolean online, final ImageView onlineIcon, final View textView) {
        final String tag = ImageUtils.buildImageUrl(imageUrl, size, 0, AppTypes.MaskType.NO_MASK, 0, 60, "jpg");
        // Tagging the view before loading lets every callback check that the view still wants this
        // URL. Once getView reuses the row for another post, the tag changes and late results from
        // this load are dropped.
        imageView.setTag(tag);

        ImageLoader.getInstance().loadImage(tag, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // Clears the previous image and shows the progress view while the new image loads.
                if(imageView.getTag().equals(tag)) {
                    imageView.setImageBitmap(null);
                    progressView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if(imageView.getTag().equals(tag)) {
                    // When a load fails, an avatar falls back to the default small avatar with the
                    // same mask and online state. A post photo stays empty. The progress view is
                    // hidden in both cases.
                    if(masked) {
                        Bitmap maskedAvatar = ImageUtils.createMaskedBitmap(context, AppUtils.getSmallAvatar(AppUtils.getAppContext(), size, 1), R.drawable.mask_android, AppUtils.getViewWidth(imageView));
                        imageView.setImageBitmap(maskedAvatar);
                        if(online){
                            onlineIcon.setVisibility(View.VISIBLE);
                        } else {
                            onlineIcon.setVisibility(View.INVISIBLE);
                        }
                    }
                    progressView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // A cancelled load changes nothing.
                if(!imageView.getTag().equals(tag)) {
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                if(imageView.getTag().equals(tag)) {
                    // Avatars are masked directly in the callback, and the progress view is hidden
                    // at once.
                    if (masked) {
                        ImageUtils.setMaskedImage(context, imageView, loadedImage, R.drawable.mask_android, size);
                        if(online){
                            onlineIcon.setVisibility(View.VISIBLE);
                        } else {
                            onlineIcon.setVisibility(View.INVISIBLE);
                        }
                        progressView.setVisibility(View.GONE);
                    } else {
                        // The view height is set from the image's aspect ratio times the full
                        // screen width. For example, an 800 by 600 image on a 1080 px screen gives
                        // a ratio of 0.75 and a height of 810.
                        double aspectRatio = (double) loadedImage.getHeight() / (double) loadedImage.getWidth();
                        int adjustedHeight = (int) (aspectRatio * (double) AppUtils.getScreenSize(context).x);
                        imageView.getLayoutParams().height = adjustedHeight;
                        // scale off the UI thread, then apply if the view still shows this image
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ScaledBitmap scaledBitmap = new ScaledBitmap(loadedImage, AppUtils.getScreenSize(context).x);
                                final Bitmap bitmap = scaledBitmap.getBitmap();

                                imageView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(imageView.getTag().equals(tag)) {
                                            imageView.setImageBitmap(bitmap);
                                            progressView.setVisibility(View.GONE);
                                            if (textView != null) {
                                                textView.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                }
            }
        });
    }

    /**
     * Callbacks that a feed screen implements to handle taps and paging. getView calls
     * onLikeChanged after every like tap, before the server responds.
     */
    public interface PostActionListener {
        public void onLikeChanged();
        public void onPostClicked(Post post, WPRFetisher fetisher);             // Share button
        public void onCategoryClicked(int category);
        public void onUserClicked(WPRFetisher fetisher);                        // Avatar, name and image clicked
        public void onEndReached(int position);                                 // End of list reached (scrolled at bottom)
        public void onLikesClicked(Post post, WPRFetisher fetisher );
        public void onCommentsRequested(Post post, WPRFetisher fetisher, boolean openKeyboard);
    }

    /**
     * Holds every child view of a post row so that recycled rows skip the findViewById lookups.
     */
    public class PostViewHolder {
            ImageView photoView;
            WhiplrProgressBar photoProgressBar;
            RelativeLayout userInfoWrapper;
            ImageView userImage;
            TextView userName;
            TextView userDistance;
            TextView categoryName;
            ImageView onlineIcon;
            WhiplrProgressBar userImageProgressBar;
            ImageView likeIcon;
            TextView likeCount;
            TextView dateView;
            TextView descriptionView;
            TextView competitionView;
            ImageView favIcon;
            ImageView amigoIcon;
            ImageView shareIcon;
            ImageView commentIcon;
            TextView commentCount;
            ImageView planeIcon;

    }
}
