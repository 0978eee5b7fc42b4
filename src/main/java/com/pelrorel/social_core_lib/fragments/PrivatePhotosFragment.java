/*
 * Shows the private-photo tab of a profile viewer: the host ViewPhotosTabbedActivity supplies both
 * the photo list and the viewed user profile, and the fragment fills a grid and sets up one action
 * button from them. onCreateView must bind the views and read the photo list before
 * updateActionButton and setupGrid run, because both use those fields. The button opens
 * MembershipActivity, sends a private-photo access request through ApiClient, shows a dimmed
 * "requested" state, or is hidden. Which one depends on whether access is already granted, whether
 * the profile is the current user's own, and the current user's DekadomStatus.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.MembershipActivity;
import com.pelrorel.social_core_lib.activities.ViewPhotosTabbedActivity;
import com.pelrorel.social_core_lib.adapters.MomentPhotoAdapter;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.entities.FileModel;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.ArrayList;

public class PrivatePhotosFragment extends BaseFragment {

    private ViewPhotosTabbedActivity activity;
    private View rootView;

    /**
     * The list is the one returned by activity.getPrivatePhotos(), and the grid adapter is built
     * from it.
     */
    private ArrayList<FileModel> photos;
    private GridView photosGrid;

    private TextView actionButton, lowerText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the framework attaches the returned view after onCreateView
        // returns.
        rootView = inflater.inflate(R.layout.fragment_view_photos_tab_private, null);

        // The cast requires the host to be a ViewPhotosTabbedActivity; any other host throws
        // ClassCastException here.
        activity = (ViewPhotosTabbedActivity) getActivity();
        bindViews();
        photos = activity.getPrivatePhotos();
        updateActionButton();

        setupGrid();

        return rootView;
    }

    /**
     * Can run more than once: the request error callback calls it again so the button is rebuilt
     * from the profile's updated permission flags.
     */
    private void updateActionButton() {
        if (activity.getUserProfile().isAccessGrantedToMe()) {
            // With access granted, only FREE users see the Join button and explanation, which
            // starts MembershipActivity for a result with request code 8; everyone else has the
            // button hidden.
            if (GlobalData.getInstance().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.FREE) {
                actionButton.setText(AppUtils.getLocalizedString(getContext(), "Join#"));
                lowerText.setText(AppUtils.getLocalizedString(getContext(), "Explanation text#"));
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(PrivatePhotosFragment.this.getContext(), MembershipActivity.class);
                        startActivityForResult(intent, 8);
                    }
                });
            } else {
                actionButton.setVisibility(View.GONE);
            }
        } else if (!activity.getUserProfile().getUserId().equals(GlobalData.getInstance().getMySelf().getUserId())) {
            // Restores the touch effect and full alpha, because showRequestedState removes the
            // listeners and dims the button to 0.5 when this method runs again after a failed
            // request.
            AppUtils.addTouchEffect(actionButton);
            AppUtils.setViewAlpha(actionButton, 1.0f);

            if (activity.getUserProfile().isAccessRequested()) {
                showRequestedState();
            } else {
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // FREE users get the popup instead of a request, and no network call is
                        // made.
                        if (GlobalData.getInstance().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.FREE) {
                            activity.showDekadomPopup(91);
                        }else {
                            // The REQUESTED flag is set and the button disabled before the server
                            // answers, so a second tap cannot send another request while the first
                            // is in flight.
                            activity.getUserProfile().addPermission(WPRFetisher.PermissionType.REQUESTED.getCode());
                            showRequestedState();

                            ApiClient.buildUserIdentity().requestPrivatePhotos(activity,
                                    activity.getUserProfile().getUserId(),
                                    new ApiClient.CompletionCallback() {

                                        @Override
                                        public void onComplete() {

                                        }

                                        @Override
                                        public void onError(int httpErrorCode) {
                                            // On failure the REQUESTED permission added above is
                                            // toggled, the tabs are refreshed, and the button is
                                            // re-evaluated from the profile.
                                            activity.getUserProfile().togglePermission(WPRFetisher.PermissionType.REQUESTED.getCode());
                                            activity.refreshFragments();
                                            updateActionButton();
                                        }
                                    });
                            // The OK result is set as soon as the request is sent, without waiting
                            // for the callback.
                            activity.setResultCode(Activity.RESULT_OK);
                        }
                    }
                });
            }
        } else {
            actionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Both listeners are removed, so the button stops reacting to taps, and half alpha marks it as
     * disabled.
     */
    private void showRequestedState() {
        actionButton.setText(AppUtils.getLocalizedString(activity, "requested_acc_imgs_tab").toUpperCase());
        actionButton.setOnTouchListener(null);
        actionButton.setOnClickListener(null);
        AppUtils.setViewAlpha(actionButton, 0.5f);
    }

    private void bindViews() {
        photosGrid = (GridView) rootView.findViewById(R.id.privatePhotosGridView);
        actionButton = (TextView) rootView.findViewById(R.id.actionButton);
        lowerText = (TextView) rootView.findViewById(R.id.lowerText);
    }

    /**
     * The adapter gets the access flag and whether the current user is FREE; a tap passes the
     * photo's id to the activity's loadPhotos.
     */
    public void setupGrid() {
        photosGrid.setAdapter(new MomentPhotoAdapter(
                photos,
                activity.getLayoutInflater(),
                activity.getUserProfile().isAccessGrantedToMe(),
                GlobalData.getInstance().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.FREE, new MomentPhotoAdapter.PhotoClickListener() {

                    @Override
                    public void onPhotoClick(FileModel picture) {
                        activity.loadPhotos(picture.getId());
                    }
                }));
    }

}
