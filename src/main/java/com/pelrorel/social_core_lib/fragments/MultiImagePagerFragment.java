/*
 * Shows one user's files as a vertical, swipeable pager of full-screen images, with an overlay
 * footer that is refilled for whichever page is selected. onCreateView reads the user from the
 * arguments, binds the views and calls setupPager, which installs a FragmentStatePagerAdapter,
 * routes page changes to showImage and wires the request-access, all-photos and join buttons. Each
 * live page fragment is kept in a SparseArray keyed by position so that resetPagesZoom can reach
 * it, and each page's tap listener hides or restores the overlay using four remembered visibility
 * flags. Likes and access requests go through ApiClient and update both the shared user object and
 * the global MySelf like set. Results from the comments, photo-view and add-photo screens come
 * back through onActivityResult under request codes 4, 10 and 5, and the host hears about shares,
 * likes lists, competitions and overlay toggles through PhotoPagerCallback.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.AddPhotosTabbedActivity;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.FeedCommentsActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.activities.MembershipActivity;
import com.pelrorel.social_core_lib.activities.ViewPhotosTabbedActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.customviews.VerticalViewPager;
import com.pelrorel.social_core_lib.entities.Competition;
import com.pelrorel.social_core_lib.entities.FileModel;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.feed.Post;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.CustomTypefaceSpan;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.text.SimpleDateFormat;

public class MultiImagePagerFragment extends PopupFragment {

    /**
     * View references are filled by bindViews; every method that touches them assumes bindViews
     * has already run for this view instance.
     */
    View rootView;
    VerticalViewPager imagesPager;
    /**
     * The user whose files are paged. setupPager, showImage and the adapter all read
     * user.getFiles() directly, so any change to that list changes the page count and the meaning
     * of each position.
     */
    WPRFetisher user;
    BaseActivity activity;
    ImagePagerAdapter adapter;
    TextView imageInfo;
    TextView statusText;
    RelativeLayout footer;
    RelativeLayout likeWrapper;
    RelativeLayout likeWrapperFirstRow;
    TextView descriptionText;
    RelativeLayout upperInfoStrip;
    RelativeLayout upperInfoStrip2;
    TextView upperInfoText;

    /**
     * Snapshot of overlay visibility, written when a page tap hides the footer and read back when
     * the next tap restores it. The values stay stale between taps.
     */
    boolean likeWasVisible = false;
    boolean privateWasVisible = false;
    boolean freeGrantWasVisible = false;
    boolean upperStrip2WasVisible = false;

    /**
     * Position-to-page map used only by resetPagesZoom. getItem adds an entry, destroyItem removes
     * it, and onDestroyView clears it, so it holds only pages the adapter currently keeps alive.
     */
    SparseArray<MultipleImagePageFragment> pageFragments = new SparseArray<>();

    /**
     * The PopupFragment hooks here do nothing, and canOpen refuses every type.
     */
    @Override
    public void showPopup() {

    }

    @Override
    public boolean canOpen(Class type) {
        return false;
    }

    @Override
    public void onResult(Intent intent) {

    }

    @Override
    public void dismissPopup() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast throws ClassCastException if the host is not a BaseActivity, and the host is
        // used as the Context for translations, padding and starting activities.
        activity = (BaseActivity) getActivity();

        // Inflated with a null parent, so the layout root's own layout_ attributes are not
        // resolved against the container.
        rootView = inflater.inflate(R.layout.fragment_multiple_image_pager, null);

        if (getArguments() != null) {
            if (getArguments().containsKey("user")) {
                user = getArguments().getParcelable("user");
            }
            // The "adTag" user gets the bare inflated view: bindViews and setupPager are skipped,
            // so none of the view fields are set for it.
            if (user.getUserId().equals("adTag")) {
                return rootView;
            }
            // drop the leading placeholder when there are other files
            if (user.getFiles().size() > 1) {
                // Only index 0 is checked. The list belongs to the parcelled user, so the removal
                // changes the data the pager and counters read: for example [placeholder, a, b]
                // becomes [a, b] and the counter shows "1/2". A lone placeholder is kept so the
                // pager still has a page.
                if (user.getFiles().get(0).isPlaceholder()) {
                    user.getFiles().remove(0);
                }
            }
        }

        // Order matters here, because setupPager and the showImage call it makes dereference the
        // fields that bindViews assigns.
        bindViews();
        setupPager();

        // Consume all touches on the root view
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        return rootView;
    }

    /**
     * Runs from onCreateView and again after the add-photos screen returns (request code 5). Each
     * run builds a fresh adapter over the current file list, refills page 0, attaches new
     * listeners and recomputes the private-file count.
     */
    private void setupPager() {
        // privateCount has to be set before showImage(0) below, because showImage uses it to build
        // the private-files label.
        privateCount = user.countPrivateFiles();

        adapter = new ImagePagerAdapter(getChildFragmentManager());
        imagesPager.setAdapter(adapter);
        SpannableString wordtoSpan = new SpannableString(AppUtils.translate(activity, "all_photos_key"));
        wordtoSpan.setSpan(new UnderlineSpan(), 0, wordtoSpan.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        allPhotosText.setText(wordtoSpan);
        // The page-change listener is attached only after this call, so the first page's footer is
        // filled here directly.
        showImage(0);
        imagesPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                showImage(position);
                if (!user.isCurrentUser()) {
                    // The tracked screen name uses a 1-based page number: position 2 is tracked as
                    // "...pic3".
                    AppUtils.trackScreen(activity, "Profile other user  - pic" + (position + 1));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Called after the listener is attached, so a start position that differs from the current
        // item fires onPageSelected and refills the footer for that page. Asking for position 0
        // fires nothing, and the footer filled above stays.
        if (getArguments() != null && getArguments().containsKey("position")) {
            imagesPager.setCurrentItem(getArguments().getInt("position"));
        }
        // Users with the no-banner flag get 50dp of bottom padding. resetPagesZoom and the
        // tap-restore path reapply it, and the tap-hide path sets it back to 0.
        if (GlobalData.getInstance().getMySelf().isNoBannerUser()) {
            rootView.setPadding(0, 0, 0, AppUtils.dpToPx(50, activity));
        }

        updateRequestButton();

        likeWrapper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //don't let the event get through
                return true;
            }
        });


        AppUtils.enableTouchFade(allPhotosButton);
        // The two destinations use different request codes, and onActivityResult handles them
        // differently. Code 10, for another user's photos, copies back that user's permissions.
        // Code 5, for your own photos, reloads the file list and rebuilds the pager.
        allPhotosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!user.isCurrentUser()) {
                    Intent intent = new Intent(activity, ViewPhotosTabbedActivity.class);
                    intent.putExtra("user", user);
                    startActivityForResult(intent, 10);
                } else {
                    Intent intent = new Intent(activity, AddPhotosTabbedActivity.class);
                    intent.putExtra("user", user);
                    startActivityForResult(intent, 5);
                }
            }
        });

        // Same three-part test as the free-grant panel in showImage and the isBlurred flag in
        // getItem: someone else's photos, access granted to the viewer, and the viewer's Dekadom
        // status is FREE. The join button gets a click handler only in this case.
        if (!user.isCurrentUser() && user.isAccessGrantedToMe() && GlobalData.getGlobal().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.FREE) {
            freeGrantText.setText(AppUtils.styleClubNameWithColor(getContext(), R.color.red, "priv_photo_approved_deka_text"));

            AppUtils.enableTouchFade(joinButton);
            joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.trackEvent(getContext(), "Join Button", "Hard Limit", "Trying to watch private photos");
                    Intent intent = new Intent(getContext(), MembershipActivity.class);
                    // onActivityResult has no branch for request code 8, so returning from the
                    // membership screen changes nothing here.
                    startActivityForResult(intent, 8);
                }
            });
        }
    }

    /**
     * Puts the button into its "sent" state: it drops the touch fade and the click handler, so
     * further taps do nothing, and dims it to half alpha.
     */
    private void showRequestSent() {
        requestAccessButton.setText(AppUtils.translate(activity, "request_sent").toUpperCase());
        requestAccessButton.setOnTouchListener(null);
        requestAccessButton.setOnClickListener(null);
        AppUtils.setAlphaCompat(requestAccessButton, .5f);
    }

    /**
     * Decides the button state from the user's permissions. A REQUESTED permission means it shows
     * as already sent; otherwise the button is made active with a click handler.
     */
    private void updateRequestButton() {
        if (!user.isAccessRequested()) {
            AppUtils.enableTouchFade(requestAccessButton);
            requestAccessButton.setText(AppUtils.translate(activity, "priv_request").toUpperCase());
            AppUtils.setAlphaCompat(requestAccessButton, 1f);
            requestAccessButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // FREE viewers only get the Dekadom popup with code 91. No request is sent and
                    // the button stays active.
                    if (GlobalData.getGlobal().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.FREE) {
                        activity.showDekadomPopup(91);
                    } else {
                        // Optimistic update: REQUESTED is added to the local permissions and the
                        // sent state is shown before the server answers, so the button cannot be
                        // tapped twice while the call is in flight.
                        user.addPermission(WPRFetisher.PermissionType.REQUESTED.getCode());
                        showRequestSent();

                        ApiClient.buildUserIdentity().requestPrivatePhotos(activity, user.getUserId(), new ApiClient.CompletionCallback() {
                            @Override
                            public void onComplete() {}

                            @Override
                            public void onError(int code) {
                                // On failure the REQUESTED bit is toggled back off, on the
                                // assumption that it is still set from the optimistic step above.
                                // Re-running updateRequestButton then makes the button tappable
                                // again.
                                user.togglePermission(WPRFetisher.PermissionType.REQUESTED.getCode());
                                activity.showNetworkErrorPopup();
                                updateRequestButton();
                            }
                        });
                    }
                }
            });
        } else {
            showRequestSent();
        }
    }

    /**
     * Number of private files, recomputed on each setupPager call. It drives the "(N …)" label and
     * the jump to the first private page.
     */
    private int privateCount = 0;

    /**
     * Refills every footer and overlay view for the file at position and records that position and
     * the file's id. Each call replaces the click listeners on the like, comment, share,
     * likes-count and strip views, so they always act on the file shown most recently.
     */
    private void showImage(int position) {
        currentPosition = position;
        final FileModel file = user.getFiles().get(position);

        imageId = file.getId();

        String caption = "";
        // The caption depends on the category. NONE uses a translated per-category key with the
        // user's name put in place of the placeholder. EVENT uses the event text from the global
        // event map, or stays empty if the event is unknown. PRIVATE uses a fixed key, and every
        // other category uses a photos_cat_ key. A matching competition later replaces the caption
        // with its name.
        if (file.getFileCategory() == AppTypes.GroupCategory.NONE) {
            caption += AppUtils.translate(activity, "profile_photos_cat_" + file.getFileCategory().getCode()).replace("<$username$>", user.getUsername());
        } else if (file.getFileCategory() == AppTypes.GroupCategory.EVENT) {
            if (file.getEventId() != null && GlobalData.getGlobal().getEventsById().containsKey(file.getEventId())) {
                caption += GlobalData.getGlobal().getEventsById().get(file.getEventId()).getText();
            }
        } else if (file.getFileCategory() == AppTypes.GroupCategory.PRIVATE) {
            caption += AppUtils.translate(activity, "private_pic");
        } else {
            caption += AppUtils.translate(activity, "photos_cat_" + file.getFileCategory().getCode());
        }

        final String fileId = file.getId();

        // Whether the viewer liked the file comes from the global MySelf like set, not from the
        // file itself.
        if (GlobalData.getGlobal().getMySelf().getMyLikes().contains(fileId)) {
            likeIcon.setImageResource(R.drawable.liked_full);
        } else {
            likeIcon.setImageResource(R.drawable.like_empty);
        }

        // For a count of 0 the label is hidden. A count of 1 gets the singular key and more than 1
        // the plural, so 3 becomes "3 " plus the image_likes text. With 0, the text keeps whatever
        // an earlier page set.
        if (file.getLikesCounter() == 0) {
            likeCount.setVisibility(View.GONE);
        } else {
            likeCount.setVisibility(View.VISIBLE);
        }

        if (file.getLikesCounter() > 1) {
            likeCount.setText(file.getLikesCounter() + " " + AppUtils.translate(activity, "image_likes"));
        } else if (file.getLikesCounter() == 1) {
            likeCount.setText(file.getLikesCounter() + " " + AppUtils.translate(activity, "image_like"));
        }
        // Like or unlike is chosen at tap time from the global like set. The icon, the global set
        // and the file's counter change only in onComplete, and an error leaves all three
        // untouched.
        likeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!GlobalData.getGlobal().getMySelf().getMyLikes().contains(fileId)) {
                    ApiClient.buildUserIdentity().likePhoto(getContext(), user.getUserId(), fileId, new ApiClient.LikeImageCallback() {
                        @Override
                        public void onComplete() {
                            // A MainActivity host is told about the change so that its own view of
                            // the same file can match.
                            if (activity instanceof MainActivity) {
                                ((MainActivity) activity).updateMomentLike(fileId, true);
                            }
                            likeIcon.setImageResource(R.drawable.liked_full);
                            GlobalData.getInstance().getMySelf().getMyLikes().add(fileId);
                            file.setLikesCounter(file.getLikesCounter() + 1);
                            // After a like the counter is at least 1: going from 0 to 1 shows the
                            // singular text, and from 1 to 2 the plural. The "< 1" test sends 0 to
                            // the plural text.
                            if (file.getLikesCounter() > 1 || file.getLikesCounter() < 1) {
                                likeCount.setText(file.getLikesCounter() + " " + AppUtils.translate(activity, "image_likes"));
                            } else if (file.getLikesCounter() == 1) {
                                likeCount.setText(file.getLikesCounter() + " " + AppUtils.translate(activity, "image_like"));
                            }
                            likeCount.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(int code) {

                        }
                    });
                } else {
                    ApiClient.buildUserIdentity().unlikePhoto(getContext(), user.getUserId(), fileId, new ApiClient.UnlikeImageCallback() {
                        @Override
                        public void onComplete() {
                            if (activity instanceof MainActivity) {
                                ((MainActivity) activity).updateMomentLike(fileId, false);
                            }
                            likeIcon.setImageResource(R.drawable.like_empty);
                            GlobalData.getInstance().getMySelf().getMyLikes().remove(fileId);
                            // The decrement is clamped at zero, so a counter already at 0 stays 0
                            // instead of going negative.
                            file.setLikesCounter(file.getLikesCounter() - 1 >= 0 ? (file.getLikesCounter() - 1) : 0);
                            if (file.getLikesCounter() > 1 || file.getLikesCounter() < 1) {
                                likeCount.setText(file.getLikesCounter() + " " + AppUtils.translate(activity, "image_likes"));
                            } else if (file.getLikesCounter() == 1) {
                                likeCount.setText(file.getLikesCounter() + " " + AppUtils.translate(activity, "image_like"));
                            }
                            // The label is hidden only when the counter reaches 0. Otherwise its
                            // visibility is left as it was.
                            if (file.getLikesCounter() == 0) {
                                likeCount.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onError(int code) {

                        }
                    });
                }
            }
        });

        // With no comments the text is cleared and the view is made INVISIBLE, so it still takes
        // up its space. likeCount uses GONE in the same case.
        if (file.getCommentsCounter() > 0) {
            commentsCount.setVisibility(View.VISIBLE);
            if (file.getCommentsCounter() > 1) {
                commentsCount.setText(file.getCommentsCounter() + " " + AppUtils.translate(getContext(), "comments"));
            } else {
                commentsCount.setText(file.getCommentsCounter() + " " + AppUtils.translate(getContext(), "comment"));
            }
        } else {
            commentsCount.setText("");
            commentsCount.setVisibility(View.INVISIBLE);
        }

        // Tapping the count opens the comments without the keyboard, and the comment icon below
        // opens them with it. Both wrap the file in a Post carrying the owner's user id and use
        // request code 4.
        commentsCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Post post = new Post(file);
                post.setUserId(user.getUserId());
                openComments(post, user, false);

            }
        });

        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Post post = new Post(file);
                post.setUserId(user.getUserId());
                // The share is handed to the host through the callback, which is called here
                // without a null check.
                listener.openShare(post, user);

            }
        });

        commentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Post post = new Post(file);
                post.setUserId(user.getUserId());
                openComments(post, user, true);
            }
        });

        Competition competition = null;
        // The competition strip is considered only when the file has a competition id, and for the
        // viewer's own photos only once the file is APPROVED. Other users' files with a
        // competition id are always considered.
        if (!(file.getCompetitionId() == null || (user.getUserId().equals(GlobalData.getGlobal().getMySelf().getUserId()) && file.getStatus() != AppTypes.ModerationStatus.APPROVED))) {
            competition = GlobalData.getGlobal().findCompetition(file.getCompetitionId());

            if (competition != null) {
                upperInfoStrip.setVisibility(View.VISIBLE);

                // Competition status 2 picks the present-tense text and any other status the
                // past-tense text. A placement of 1, 2 or 3 replaces either with the matching
                // "won" text.
                String str = competition.getStatus() == 2 ?
                        AppUtils.translate(activity, "part_comp").replace("<$competition$>", competition.getName()) :
                        AppUtils.translate(activity, "part_comp_past").replace("<$competition$>", competition.getName());
                if (file.getCompetitionPlace() == 1) {
                    str = AppUtils.translate(activity, "won_1_place").replace("<$competition$>", competition.getName());
                } else if (file.getCompetitionPlace() == 2) {
                    str = AppUtils.translate(activity, "won_2_place").replace("<$competition$>", competition.getName());
                } else if (file.getCompetitionPlace() == 3) {
                    str = AppUtils.translate(activity, "won_3_place").replace("<$competition$>", competition.getName());
                }

                // The text is uppercased before indexOf, so the uppercased competition name can be
                // found in it. The bold typeface span then runs from the name's first occurrence
                // to the end of the string.
                str = str.toUpperCase();
                SpannableString spannableString = new SpannableString(str.toUpperCase());
                spannableString.setSpan(
                        new CustomTypefaceSpan(
                                "",
                                AppUtils.getTypeface(
                                        activity,
                                        R.raw.lato_bold
                                )
                        ),
                        str.indexOf(competition.getName().toUpperCase()),
                        str.length(),
                        0
                );
                upperInfoText.setText(spannableString);

                AppUtils.enableTouchFade(upperInfoStrip);
                final Competition finalCompetition = competition;
                // Tapping the strip ends the host activity with RESULT_OK and passes back the
                // competition id, the file id under "top_pic" and the competition name.
                upperInfoStrip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent resultValue = new Intent();
                        resultValue.putExtra("competitionId", file.getCompetitionId());
                        resultValue.putExtra("top_pic", file.getId());
                        resultValue.putExtra("competitionName", finalCompetition.getName());
                        activity.setResult(BaseActivity.RESULT_OK, resultValue);
                        activity.finish();
                    }
                });

                // A matched competition replaces the category caption built above.
                caption = competition.getName();
            } else {
                upperInfoStrip.setVisibility(View.GONE);
            }

        } else {
            //hide the competition strip
            upperInfoStrip.setVisibility(View.GONE);
        }

        // The likers list opens only when the count is non-zero and the user is a MySelf instance.
        // Every other tap returns without doing anything.
        likeCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (file.getLikesCounter() == 0) {
                    return;
                }
                if (!(user instanceof MySelf)) {
                    return;
                }
                Bundle args = new Bundle();
                args.putString("postId", file.getId());
                args.putBoolean("doIlikeItem", GlobalData.getGlobal().getMySelf().getMyLikes().contains(file.getId()));
                args.putBoolean("showHeader", true);
                if (user instanceof MySelf) {
                    args.putBoolean("isMe", true);
                }
                listener.openLikes(args);

            }
        });

        imageInfo.setText(new SpannableString(caption));
        // The counter is 1-based: position 0 of 5 files shows "1/5".
        positionCounter.setText((position + 1) + "/" + user.getFiles().size());
        // For example, a privateCount of 3 gives "(3 " plus the translated word and ")". The
        // underline starts after "(" and ends before ")", so the brackets are not underlined.
        if (privateCount > 0) {
            String privateCountLabel = "";
            privateCountLabel += "(" + privateCount + " " + AppUtils.translate(activity, "ph_pager_private_cnt") + ")";
            SpannableString wordtoSpan = new SpannableString(privateCountLabel);
            wordtoSpan.setSpan(new UnderlineSpan(), privateCountLabel.indexOf("(") + 1, privateCountLabel.indexOf(")"), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            privateCountText.setText(wordtoSpan);
            privateCountText.setVisibility(View.VISIBLE);
            privateCountText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // private files are at the end of the list; jump to the first one
                    int privateStartPos = user.getFiles().size() - privateCount;
                    // The jump goes only forward. From a page at or past the first private one,
                    // the tap does nothing.
                    if (imagesPager.getCurrentItem() < privateStartPos) {
                        imagesPager.setCurrentItem(privateStartPos);
                    }
                }
            });
        } else {
            privateCountText.setVisibility(View.GONE);
        }
        // Reset on every page. In the branches below only PENDING makes the status text visible
        // again.
        statusText.setVisibility(View.GONE);
        // On the viewer's own photos, the moderation status decides the action bar. For APPROVED
        // files the host is also told about the competition: the file and its name when the
        // competition has status 2, nulls otherwise so that it clears any earlier info.
        if (user.getUserId().equals(GlobalData.getGlobal().getMySelf().getUserId())) {
            if (file.getStatus() == AppTypes.ModerationStatus.APPROVED) {
                likeWrapper.setVisibility(View.VISIBLE);
                if (competition == null || competition.getStatus() != 2) {
                    if (listener != null) {
                        listener.showCompetitionInfo((FileModel) null, (String) null);
                    }
                } else {
                    if (listener != null) {
                        listener.showCompetitionInfo(file, competition.getName());
                    }
                }
            } else if (file.getStatus() == AppTypes.ModerationStatus.PENDING) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(AppUtils.translate(activity, "pending3"));
                likeWrapper.setVisibility(View.GONE);
            } else if (file.getStatus() == AppTypes.ModerationStatus.DECLINED) {
                statusText.setText(AppUtils.translate(activity, "image_declined2"));
                likeWrapper.setVisibility(View.GONE);
            }
        } else {
            // On other users' photos a placeholder file gets no like/comment/share bar.
            if (!file.isPlaceholder()) {
                likeWrapper.setVisibility(View.VISIBLE);
            } else {
                likeWrapper.setVisibility(View.GONE);
            }
        }

        // Private files hide the first action row and all counters with INVISIBLE, keeping the
        // layout in place whatever the access. This overrides the count visibility set earlier in
        // this method.
        if (file.getFileCategory() == AppTypes.GroupCategory.PRIVATE) {
            likeWrapperFirstRow.setVisibility(View.INVISIBLE);
            likeCount.setVisibility(View.INVISIBLE);
            commentsCount.setVisibility(View.INVISIBLE);
            sharesCount.setVisibility(View.INVISIBLE);
        } else {
            likeWrapperFirstRow.setVisibility(View.VISIBLE);
            likeCount.setVisibility(file.getLikesCounter() == 0 ? View.GONE : View.VISIBLE);
            commentsCount.setVisibility(View.VISIBLE);
            sharesCount.setVisibility(View.VISIBLE);
        }

        // The literal string "null" counts as no description, the same test getItem uses before
        // passing a description to the page.
        if (file.getDescription() == null || file.getDescription().isEmpty() || file.getDescription().equals("null")) {
            descriptionText.setVisibility(View.GONE);
        } else {
            descriptionText.setText(file.getDescription());
            descriptionText.setVisibility(View.VISIBLE);
        }

        footer.setVisibility(View.VISIBLE);

        // Three cases. A locked private file hides the action bar, fades in the request panel and
        // clears the description text. A granted private file for a FREE viewer fades in the
        // free-grant panel. Everything else fades out both panels. The first two cases do not
        // touch the other panel.
        if (!user.isCurrentUser() && file.getFileCategory() == AppTypes.GroupCategory.PRIVATE && !user.isAccessGrantedToMe()) {
            likeWrapper.setVisibility(View.GONE);
            if (!user.isAccessGrantedToMe()) {
                toggleRequestWrap(true);
                descriptionText.setText("");
            }
        } else if (!user.isCurrentUser() && file.getFileCategory() == AppTypes.GroupCategory.PRIVATE && user.isAccessGrantedToMe() && GlobalData.getGlobal().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.FREE) {
            toggleFreeGrant(true);
        } else {
            toggleFreeGrant(false);
            toggleRequestWrap(false);
        }

        // The lock badge appears only on another user's private files, with an opened drawable
        // when access is granted and a locked one otherwise.
        if (!user.isCurrentUser() && file.getFileCategory() == AppTypes.GroupCategory.PRIVATE) {
            privateLock.setVisibility(View.VISIBLE);
            if (user.isAccessGrantedToMe()) {
                privateLock.setImageResource(R.drawable.opened_photo_v);
            } else {
                privateLock.setImageResource(R.drawable.locked_pic_counter_v);
            }

        } else {
            privateLock.setVisibility(View.GONE);
        }

        if (file.getDateCreated() != null) {
            timeStamp.setVisibility(View.VISIBLE);
            // SimpleDateFormat built from a pattern alone uses the default locale and time zone,
            // so month names and hours follow the device settings.
            timeStamp.setText(new SimpleDateFormat("MMM dd, yyyy HH:mm").format(file.getDateCreated().getTime()));
        } else {
            timeStamp.setVisibility(View.GONE);
        }

    }

    /**
     * Fades the request panel in or out over 400ms, but only when its visibility needs to change,
     * so paging between files with the same state does not restart the fade. Fade-in makes the
     * panel VISIBLE when the animation starts; fade-out makes it GONE when the animation ends.
     * fillAfter keeps the final alpha.
     */
    private void toggleRequestWrap(boolean shouldShow) {
        if (shouldShow) {
            if (privateRequestWrap.getVisibility() != View.VISIBLE) {
                AlphaAnimation anim = new AlphaAnimation(0f, 1f);
                anim.setDuration(400L);
                anim.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        privateRequestWrap.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                privateRequestWrap.setAnimation(anim);
            }
        } else {
            if (privateRequestWrap.getVisibility() == View.VISIBLE) {
                AlphaAnimation anim = new AlphaAnimation(1f, 0f);
                anim.setDuration(400L);
                anim.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        privateRequestWrap.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                privateRequestWrap.setAnimation(anim);
            }
        }
    }

    /**
     * Works like toggleRequestWrap but also swaps the footers wrapper and the second upper strip.
     * They are hidden as the panel starts to fade in, and both are set VISIBLE once it has faded
     * out, whatever their state was before.
     */
    private void toggleFreeGrant(boolean shouldShow) {
        if (shouldShow) {
            if (freeGrantWrap.getVisibility() != View.VISIBLE) {

                AlphaAnimation anim = new AlphaAnimation(0f, 1f);
                anim.setDuration(400L);
                anim.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        freeGrantWrap.setVisibility(View.VISIBLE);
                        footersWrapper.setVisibility(View.GONE);
                        upperInfoStrip2.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                freeGrantWrap.setAnimation(anim);
            }
        } else {
            if (freeGrantWrap.getVisibility() == View.VISIBLE) {
                AlphaAnimation anim = new AlphaAnimation(1f, 0f);
                anim.setDuration(400L);
                anim.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        freeGrantWrap.setVisibility(View.GONE);
                        footersWrapper.setVisibility(View.VISIBLE);
                        upperInfoStrip2.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                freeGrantWrap.setAnimation(anim);
            }
        }
    }

    /**
     * Each cast must match the view type in the layout, or findViewById's result throws
     * ClassCastException here. This has to run before setupPager and showImage.
     */
    private void bindViews() {
        imagesPager = (VerticalViewPager) rootView.findViewById(R.id.imagesViewPager);
        imageInfo = (TextView) rootView.findViewById(R.id.imageInfoText);
        statusText = (TextView) rootView.findViewById(R.id.statusText);
        footer = (RelativeLayout) rootView.findViewById(R.id.footer);
        upperInfoStrip = (RelativeLayout) rootView.findViewById(R.id.upperInfoStrip);
        upperInfoStrip2 = (RelativeLayout) rootView.findViewById(R.id.upperInfoStrip2);
        upperInfoText = (TextView) rootView.findViewById(R.id.upperInfoText);
        descriptionText = (TextView) rootView.findViewById(R.id.imageDescription);
        likeWrapper = (RelativeLayout) rootView.findViewById(R.id.like_wrapper);
        likeWrapperFirstRow = (RelativeLayout) rootView.findViewById(R.id.like_wrapper_first_row);
        likeIcon = (ImageView) rootView.findViewById(R.id.like_icon);
        commentIcon = (ImageView) rootView.findViewById(R.id.comment_icon);
        shareIcon = (ImageView) rootView.findViewById(R.id.share_icon);
        likeCount = (TextView) rootView.findViewById(R.id.like_count);
        commentsCount = (TextView) rootView.findViewById(R.id.comments_count);
        sharesCount = (TextView) rootView.findViewById(R.id.shares_count);
        privateRequestWrap = (RelativeLayout) rootView.findViewById(R.id.privatePhotoRequestWrap);
        requestAccessButton = (TextView) rootView.findViewById(R.id.reqAccessButton);
        privateLock = (ImageView) rootView.findViewById(R.id.privatePicLock);
        allPhotosButton = (LinearLayout) rootView.findViewById(R.id.allPhotosButton);
        positionCounter = (TextView) rootView.findViewById(R.id.positionCounter);
        allPhotosText = (TextView) rootView.findViewById(R.id.allPhotosText);
        freeGrantWrap = (RelativeLayout) rootView.findViewById(R.id.freeGrantWrap);
        freeGrantText = (TextView) rootView.findViewById(R.id.freeGrantText2);
        joinButton = (TextView) rootView.findViewById(R.id.joinDekaButton);
        footersWrapper = (RelativeLayout) rootView.findViewById(R.id.footersWrapper);
        timeStamp = (TextView) rootView.findViewById(R.id.timeStamp);
        privateCountText = (TextView) rootView.findViewById(R.id.privText);

    }

    /**
     * Asks every live page to reset its zoom and reports whether any of them was zoomed.
     * SparseArray indices are not page positions, so each entry is read through keyAt. It also
     * puts back the no-banner bottom padding that the tap-hide path removes.
     */
    public boolean resetPagesZoom() {
        boolean anyPageWasZoomed = false;
        for (int i = 0; i < pageFragments.size(); i++) {
            MultipleImagePageFragment frag = pageFragments.get(pageFragments.keyAt(i));
            if (frag != null) {
                if (frag.resetZoom()) {
                    anyPageWasZoomed = true;
                }
            }
        }
        if (GlobalData.getInstance().getMySelf().isNoBannerUser()) {
            rootView.setPadding(0, 0, 0, AppUtils.dpToPx(50, activity));
        }
        return anyPageWasZoomed;
    }

    @Override
    public void notifyChildFragments() {

    }

    /**
     * Clears the page map so that it holds no page fragments once this view is gone. The adapter's
     * pages are owned by the child fragment manager.
     */
    @Override
    public void onDestroyView() {
        Log.d(getClass().getName(), "pager onDestroyView");
        pageFragments.clear();
        super.onDestroyView();
    }


    /**
     * A FragmentStatePagerAdapter destroys pages that move out of range and calls getItem again
     * when they come back, so each fragment gets its own arguments and tap listener at creation.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            FileModel file = user.getFiles().get(position);
            MultipleImagePageFragment pageFragment = new MultipleImagePageFragment();
            Bundle args = new Bundle();
            args.putString("imageUrl", file.getFullImage());
            args.putInt("gender", user.getGender().getCode());

            // The page is blurred under the same condition that shows the free-grant panel.
            // Otherwise the key is absent.
            if (!user.isCurrentUser() && file.getFileCategory() == AppTypes.GroupCategory.PRIVATE && user.isAccessGrantedToMe() && GlobalData.getGlobal().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.FREE) {
                args.putBoolean("isBlurred", true);
            }

            if (!(file.getDescription() == null || file.getDescription().isEmpty() || file.getDescription().equals("null"))) {
                args.putString("description", file.getDescription());
            }
            pageFragment.setArguments(args);

            // Registered so resetPagesZoom can reset zoom; destroyItem removes the entry under the
            // same key.
            pageFragments.put(position, pageFragment);

            // The tap listener captures this page's file and uses it when the overlay is restored.
            final FileModel finalFile = file;
            pageFragment.setTapListener(new MultipleImagePageFragment.OnPageTapListener() {
                @Override
                public void onPageTap() {
                    // A tap toggles the overlay based on whether the footer is visible. Hiding
                    // first saves four visibilities, clears running fades so their fillAfter alpha
                    // is dropped, hides everything, stops swiping and removes the no-banner
                    // padding. Restoring brings back the footer and whatever was saved.
                    if (footer.getVisibility() == View.VISIBLE) {
                        if (likeWrapper.getVisibility() == View.VISIBLE) {
                            likeWasVisible = true;
                        } else {
                            likeWasVisible = false;
                        }
                        if (privateRequestWrap.getVisibility() == View.VISIBLE) {
                            privateWasVisible = true;
                        } else {
                            privateWasVisible = false;
                        }
                        if (freeGrantWrap.getVisibility() == View.VISIBLE) {
                            freeGrantWasVisible = true;
                        } else {
                            freeGrantWasVisible = false;
                        }
                        if (upperInfoStrip2.getVisibility() == View.VISIBLE) {
                            upperStrip2WasVisible = true;
                        } else {
                            upperStrip2WasVisible = false;
                        }
                        likeWrapper.setVisibility(View.GONE);
                        privateRequestWrap.clearAnimation();
                        privateRequestWrap.setVisibility(View.GONE);
                        upperInfoStrip.setVisibility(View.GONE);
                        footer.setVisibility(View.GONE);
                        imagesPager.setShouldSwipe(false);
                        upperInfoStrip2.setVisibility(View.GONE);
                        freeGrantWrap.clearAnimation();
                        freeGrantWrap.setVisibility(View.GONE);
                        if (GlobalData.getInstance().getMySelf().isNoBannerUser()) {
                            rootView.setPadding(0, 0, 0, 0);
                        }
                    } else {
                        footer.setVisibility(View.VISIBLE);
                        if (likeWasVisible) {
                            likeWrapper.setVisibility(View.VISIBLE);
                        }
                        if (privateWasVisible) {
                            privateRequestWrap.setVisibility(View.VISIBLE);
                        }
                        if (freeGrantWasVisible) {
                            freeGrantWrap.setVisibility(View.VISIBLE);
                        }
                        // On restore the competition strip comes back only for a file with a
                        // non-empty competition id and APPROVED status. The strip's text is not
                        // rebuilt here.
                        if (finalFile.getCompetitionId() != null && !finalFile.getCompetitionId().isEmpty() && finalFile.getStatus() == AppTypes.ModerationStatus.APPROVED) {
                            upperInfoStrip.setVisibility(View.VISIBLE);
                        }
                        imagesPager.setShouldSwipe(true);
                        if (GlobalData.getInstance().getMySelf().isNoBannerUser()) {
                            rootView.setPadding(0, 0, 0, AppUtils.dpToPx(50, activity));
                        }
                        if (upperStrip2WasVisible) {
                            upperInfoStrip2.setVisibility(View.VISIBLE);
                        }
                    }
                    // The host is told after both hiding and restoring.
                    if (listener != null) {
                        listener.onVisibilityToggled();
                    }
                }
            });
            return pageFragment;
        }

        @Override
        public int getCount() {
            // Reads the live file list, so removing the placeholder or reloading files in
            // onActivityResult changes the page count.
            return user.getFiles().size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The map entry is removed under the same position key before the base class destroys
            // the fragment.
            pageFragments.remove(position);
            super.destroyItem(container, position, object);
        }
    }

    /**
     * The listener may never be set. Several uses check it for null before calling it.
     */
    public void setPhotoPagerCallback(PhotoPagerCallback listener) {
        this.listener = listener;
    }

    PhotoPagerCallback listener;
    private LinearLayout allPhotosButton;
    private TextView positionCounter;
    private TextView privateCountText;
    private TextView allPhotosText;
    private ImageView privateLock;
    /**
     * Id of the file last passed to showImage, exposed through getImageId.
     */
    private String imageId;
    private RelativeLayout privateRequestWrap;
    private TextView requestAccessButton;
    private RelativeLayout freeGrantWrap;
    private TextView freeGrantText;
    private TextView joinButton;
    private RelativeLayout footersWrapper;
    private TextView timeStamp;
    private TextView commentsCount;
    private TextView sharesCount;
    private TextView likeCount;
    private ImageView commentIcon;
    private ImageView shareIcon;
    private ImageView likeIcon;

    public String getImageId() {
        return imageId;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles results by request code. Code 4 copies the returned post's comment count into
        // the matching file and redraws the current page. Code 10 copies the returned user's
        // permissions into this user and refreshes the request button. Code 5, for the viewer's
        // own photos, reloads the files from the global MySelf and rebuilds the pager.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == BaseActivity.RESULT_OK) {
            if (requestCode == 4 && data.getExtras() != null && data.getExtras().containsKey("post")) {
                Post post = data.getParcelableExtra("post");
                user.findFileById(post.getPostId()).setCommentsCounter(post.getCommentsCounter());
                showImage(currentPosition);
            }
            if (requestCode == 10 && data.getExtras() != null && data.getExtras().containsKey("user")) {
                WPRFetisher updatedUser = data.getExtras().getParcelable("user");
                this.user.getOtherFields().setPermissions(updatedUser.getOtherFields().getPermissions());
                updateRequestButton();
            }
            // currentPosition is lowered only when it is greater than the new size. setupPager
            // then shows page 0, or the position from the arguments, and showImage overwrites
            // currentPosition. needsRefresh lets the host know the viewer's own photos may have
            // changed.
            if (requestCode == 5 && user.isCurrentUser()) {
                user.setFiles(GlobalData.getGlobal().getMySelf().getFiles());
                if (currentPosition > user.getFiles().size()) {
                    currentPosition = user.getFiles().size() - 1;
                }
                setupPager();
                needsRefresh = true;
            }

        }
    }

    /**
     * Uses request code 4, so the returned post's comment count is applied in onActivityResult.
     */
    private void openComments(Post post, WPRFetisher user, boolean showKeyboard) {
        Intent intent = new Intent(activity, FeedCommentsActivity.class);
        intent.putExtra("post", post);
        intent.putExtra("user", user);
        intent.putExtra("showKeyboard", showKeyboard);

        startActivityForResult(intent, 4);
    }

    /**
     * Last position passed to showImage, not read from the pager itself.
     */
    public int getCurrentPosition() {
        return currentPosition;
    }

    private int currentPosition = 0;

    /**
     * Set only after the viewer's own photos come back from the add-photos screen, and never reset
     * in this class.
     */
    private boolean needsRefresh = false;

    public boolean isNeedsRefresh() {
        return needsRefresh;
    }

    /**
     * Host callbacks. showCompetitionInfo receives nulls to clear the competition info, and
     * onVisibilityToggled fires after every tap on a page.
     */
    public interface PhotoPagerCallback {
        void openShare(Post post, WPRFetisher user);

        void showCompetitionInfo(FileModel file, String competitionName);

        void openLikes(Bundle args);

        void onVisibilityToggled();
    }

}
