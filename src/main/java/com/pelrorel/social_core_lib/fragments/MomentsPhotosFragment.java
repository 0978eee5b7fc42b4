/*
 * Shows the host AddPhotosTabbedActivity's moments photos in a grid, and the host must be of that
 * type because of the cast. Tapping a photo opens the host's photo menu, while a tap reported with
 * no photo opens the add-photo options with the private flag false. refresh only redraws the grid
 * from the list it already holds, without fetching it again from the host.
 */
package com.pelrorel.social_core_lib.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.pelrorel.resources.R;
import com.pelrorel.social_core_lib.activities.AddPhotosTabbedActivity;
import com.pelrorel.social_core_lib.adapters.PhotoGridAdapter;
import com.pelrorel.social_core_lib.entities.FileModel;

import java.util.ArrayList;

public class MomentsPhotosFragment extends BaseFragment{

    private View rootView;
    private AddPhotosTabbedActivity activity;
    private GridView momentsGrid;
    ArrayList<FileModel> photos;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_photos_tab_moments, null);
        activity = (AddPhotosTabbedActivity) getActivity();

        findViews();
        // The list is read from the host once per view creation and passed to the adapter.
        photos = activity.getMomentsPhotos();
        setupAdapter();

        return rootView;
    }

    private void findViews(){
        momentsGrid = (GridView) rootView.findViewById(R.id.momentsGridView);
    }

    public void setupAdapter(){
        momentsGrid.setAdapter(new PhotoGridAdapter(photos, false, activity.getLayoutInflater(), new PhotoGridAdapter.PhotoClickListener() {
            @Override
            public void onFileClick(FileModel clickedPhoto) {
                if(clickedPhoto != null){
                    activity.showPhotoMenu(clickedPhoto);
                }else{
                    // The false flag is the only difference from the private tab's call, which
                    // passes true.
                    activity.showAddPhotoOptions(-1, false);
                }
            }
        }));
    }

    public void refresh(){
        // The null check covers calls made before onCreateView has bound the grid.
        if(momentsGrid != null)
            ((BaseAdapter)momentsGrid.getAdapter()).notifyDataSetChanged();
    }
}
