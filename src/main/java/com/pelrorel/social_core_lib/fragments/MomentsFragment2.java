/*
 * Shows the photos returned by the host's getMomentsPhotos in a grid and passes the id of a tapped
 * photo back to the host's loadPhotos. onCreateView inflates the layout, finds the grid and reads
 * the list before showMoments binds the adapter, so the grid and list must both be set before
 * showMoments runs.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.pelrorel.social_core_lib.activities.ViewPhotosTabbedActivity;
import com.pelrorel.social_core_lib.adapters.PhotoGridAdapter;
import com.pelrorel.social_core_lib.entities.FileModel;

import java.util.ArrayList;

public class MomentsFragment2 extends BaseFragment {
    private View rootView;

    private GridView momentsGrid;
    ArrayList<FileModel> files;

    private ViewPhotosTabbedActivity activity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle b) {
        rootView = inflater.inflate(R.layout.fragment_view_photos_tab_moments, null);

        // The cast requires the host to be a ViewPhotosTabbedActivity; any other host throws
        // ClassCastException here.
        activity = (ViewPhotosTabbedActivity)getActivity();
        findGrid();
        files = activity.getMomentsPhotos();

        showMoments();

        return rootView;
    }

    private void findGrid(){
        momentsGrid = (GridView)rootView.findViewById(R.id.momentsGridView);
    }

    public void showMoments(){
        momentsGrid.setAdapter(new PhotoGridAdapter(files, false, activity.getLayoutInflater(), new PhotoGridAdapter.PhotoClickListener() {
            @Override
            public void onFileClick(FileModel f) {
                activity.loadPhotos(f.getId());
            }
        }));
    }
}
