/*
 * Lets the user pick at most two public group categories. The categories come from the
 * "categories" argument with one type-999 entry dropped, and the preselected types come from
 * "chosenCats". Tapping a row toggles its type in chosenCategories, and the adapter marks chosen
 * rows from that same list. Done sets done before going back, so a caller can tell a confirmed
 * choice from a cancel by reading isDone and then getChosenCategories.
 */
package com.pelrorel.social_core_lib.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.resources.R;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.adapters.PublicGroupCategoryAdapter;
import com.pelrorel.social_core_lib.chatutils.PublicGroupCategory;
import com.pelrorel.social_core_lib.utils.AppUtils;

import java.util.ArrayList;

public class PublicGroupCategoriesFragment extends BaseFragment implements View.OnClickListener{

    private View rootView;
    private BaseActivity activity;
    private ListView categoriesList;
    private PublicGroupCategoryAdapter categoriesAdapter;
    private TextView doneButton;
    private RelativeLayout backClickWrap;
    private final int maxCategories = 2;
    private ArrayList<Integer> chosenCategories = new ArrayList<>();
    /**
     * Set only by the done button; the back area leaves it false.
     */
    private boolean done = false;
    private ArrayList<PublicGroupCategory> categories = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        rootView = inflater.inflate(R.layout.add_pg_categories, null);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        bindViews();
        setupListeners();
        setupTouchFade();

        if (getArguments() != null) {

            ArrayList<PublicGroupCategory> cats = getArguments().getParcelableArrayList("categories");

            if (cats != null) {
                // A copy: the list handed in is the Groups page's own, which keeps its 999 tile.
                categories = new ArrayList<>(cats);
                // category type 999 is not offered for selection
                for (int i = 0; i < categories.size(); i++) {
                    // Only the first type-999 entry is removed, because the loop breaks right
                    // after removing it.
                    if (categories.get(i).getCategoryType() == 999) {
                        categories.remove(i);
                        break;
                    }
                }
            }

            if(getArguments().containsKey("chosenCats")){
                // The argument list replaces the empty default, and it is the list the adapter
                // reads and the row clicks edit.
                chosenCategories = getArguments().getIntegerArrayList("chosenCats");
            }
        }

        categoriesAdapter = new PublicGroupCategoryAdapter(inflater, categories, chosenCategories);
        categoriesList.setAdapter(categoriesAdapter);
        categoriesAdapter.notifyDataSetChanged();

        categoriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection is stored by category type, not by row position. For example, with [3,
                // 7] chosen, tapping type 3 leaves [7], while tapping type 5 hits the limit of two
                // and returns without a redraw.
                if(chosenCategories.contains(categories.get(position).getCategoryType())){
                    for(int i=0;i<chosenCategories.size();i++){
                        // Removal goes by index at the first matching type, because the loop
                        // breaks after it.
                        if(chosenCategories.get(i) == categories.get(position).getCategoryType()){
                            chosenCategories.remove(i);
                            break;
                        }
                    }
                }else{
                    if(chosenCategories.size() < maxCategories){
                        chosenCategories.add(categories.get(position).getCategoryType());
                    }else{
                        return;
                    }
                }

                categoriesAdapter.notifyDataSetChanged();
            }
        });

        return rootView;
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.headerDone){
            done = true;
            activity.onBackPressed();
        }else if(view.getId() == R.id.backClickWrap){
            activity.onBackPressed();
        }
    }

    public void bindViews(){
        categoriesList = (ListView) rootView.findViewById(R.id.categoriesList);
        doneButton = (TextView) rootView.findViewById(R.id.headerDone);
        backClickWrap = (RelativeLayout) rootView.findViewById(R.id.backClickWrap);
    }

    public void setupListeners(){
        doneButton.setOnClickListener(this);
        backClickWrap.setOnClickListener(this);
    }

    public void setupTouchFade(){
        AppUtils.enableTouchFade(doneButton);
        AppUtils.enableTouchFade(backClickWrap);
    }

    public boolean isDone(){
        return done;
    }

    /**
     * Returns the live list the rows were edited in, not a copy.
     */
    public ArrayList<Integer> getChosenCategories(){
        return chosenCategories;
    }
}
