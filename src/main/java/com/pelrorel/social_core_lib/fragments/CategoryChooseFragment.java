/*
 * Lets the user pick one file upload category from a list passed in the arguments, with the
 * current choice marked, and closes the screen as soon as a row is tapped. The categories and the
 * prior choice arrive as parcelables under "fileUploadCategories" and "selectedCategory". A tap
 * stores the picked category both in the adapter and in this fragment, then goes back, and the
 * opener can read the result through getSelectedCategory.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.adapters.CategoryChooserAdapter;
import com.pelrorel.social_core_lib.entities.FileUploadCategory;
import com.pelrorel.social_core_lib.utils.AppUtils;

import java.util.ArrayList;

public class CategoryChooseFragment extends PopupFragment {
    private ListView categoriesListView;
    private RelativeLayout backWrap;
    private BaseActivity activity;
    /**
     * Starts as the passed-in choice, or null when none was passed, and is replaced by the tapped
     * row.
     */
    private FileUploadCategory selectedCategory;
    private ArrayList<FileUploadCategory> categories;
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_category_choose, null);
        this.activity = (BaseActivity) getActivity();
        bindViews();
        enableTouchFades();
        if (getArguments() != null) {
            if (getArguments().containsKey("selectedCategory")) {
                this.selectedCategory = (FileUploadCategory) getArguments().getParcelable("selectedCategory");
            }
            if (getArguments().containsKey("fileUploadCategories")) {
                this.categories = getArguments().getParcelableArrayList("fileUploadCategories");
            }
        }
        this.backWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CategoryChooseFragment.this.activity.onBackPressed();
            }
        });
        // Built after the arguments are read, so the adapter gets the passed list and prior
        // choice. If no categories were passed, categories is still null at this point.
        this.categoriesListView.setAdapter(new CategoryChooserAdapter(this.categories, this.selectedCategory, inflater));
        this.categoriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ((CategoryChooserAdapter) CategoryChooseFragment.this.categoriesListView.getAdapter()).setSelectedCategory(CategoryChooseFragment.this.categories.get(position));
                CategoryChooseFragment.this.selectedCategory = CategoryChooseFragment.this.categories.get(position);
                // The selection is stored before the back call, so it is already in place when the
                // screen closes and the opener reads it.
                CategoryChooseFragment.this.activity.onBackPressed();
            }
        });
        // consume touches so they don't reach the views underneath
        this.rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Full-size RelativeLayout params are set because the root was inflated without a parent
        // and so has no params of its own.
        this.rootView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        return this.rootView;
    }

    private void bindViews() {
        this.backWrap = (RelativeLayout) this.rootView.findViewById(R.id.backClickWrap);
        this.categoriesListView = (ListView) this.rootView.findViewById(R.id.categoriesListView);
    }

    private void enableTouchFades() {
        AppUtils.enableTouchFade(this.backWrap);
    }

    @Override
    public void showPopup() {

    }

    @Override
    public void dismissPopup() {

    }

    @Override
    public boolean canOpen(Class cls) {
        return false;
    }

    @Override
    public void onResult(Intent intent) {

    }

    @Override
    public void notifyChildFragments() {

    }

    /**
     * Returns the last tapped category. If no row was tapped, it returns the passed-in one, or
     * null if none was passed.
     */
    public FileUploadCategory getSelectedCategory() {
        return this.selectedCategory;
    }
}
