/*
 * Shows the host AddPhotosTabbedActivity's private photos in a grid, and the host must be of that
 * type because of the cast. Tapping a photo opens the host's photo menu, while a tap reported with
 * no photo opens the add-photo options with the private flag true. refresh redraws the grid from
 * the list it already holds.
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

public class PrivatePhotosFragment2 extends BaseFragment{

    private View rootView;
    private AddPhotosTabbedActivity activity;
    private GridView privateGrid;
    ArrayList<FileModel> photos;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_photos_tab_private, null);
        activity = (AddPhotosTabbedActivity) getActivity();

        findViews();
        photos = activity.getPrivatePhotos();
        setupAdapter();
        return rootView;
    }

    private void findViews(){
        privateGrid = (GridView) rootView.findViewById(R.id.privatePhotosGridView);
    }

    public void setupAdapter(){
        // The true flag given to the adapter is what sets this grid apart from the moments tab,
        // which passes false.
        privateGrid.setAdapter(new PhotoGridAdapter(photos, true, activity.getLayoutInflater(), new PhotoGridAdapter.PhotoClickListener() {
            @Override
            public void onFileClick(FileModel clickedPhoto) {
                if(clickedPhoto != null){
                    activity.showPhotoMenu(clickedPhoto);
                }else{
                    activity.showAddPhotoOptions(-1, true);
                }
            }
        }));
    }

    public void refresh(){
        // The null check covers refresh calls that arrive before the view exists.
        if(privateGrid != null)
            ((BaseAdapter)privateGrid.getAdapter()).notifyDataSetChanged();
    }

}
