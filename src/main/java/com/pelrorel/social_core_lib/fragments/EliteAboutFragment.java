/*
 * Shows the elite categories held in GlobalData in a list, and opens a member list for a tapped
 * category as a child fragment on top of this screen. A category whose level is zero or below
 * shows a "no_elites" text overlay instead of opening anything. Member counts are loaded from the
 * API after the view is built; they are applied to the shared global data and the list is redrawn.
 * The root view consumes all touches, and canOpen slides the child member list out again if one is
 * showing.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.adapters.EliteTypeDetailsAdapter;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.entities.EliteType;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import org.json.JSONArray;

public class EliteAboutFragment extends PopupFragment {

    RelativeLayout rootView;

    BaseActivity activity;
    ListView listView;
    RelativeLayout backWrap;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_elite_about, null);
        this.activity = (BaseActivity) getActivity();

        // Must run before the back button and adapter setup, because those use the listView and
        // backWrap fields it fills.
        initViews();
        setupBackButton();
        setupUnused();

        listView.setAdapter(new EliteTypeDetailsAdapter(GlobalData.getInstance().getEliteTypes(), inflater));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The category is read from the tag on the row's R.id.text view, not looked up by
                // position i.
                EliteType eliteType = (EliteType) view.findViewById(R.id.text).getTag();

                // A level above zero opens the member list. Zero or negative shows an overlay
                // whose only button hides it again.
                if(eliteType.getLevel()>0) {
                    SpecificUsersFragment specificUsersFragment = new SpecificUsersFragment();
                    Bundle args = new Bundle();
                    args.putParcelable("elite_cat", eliteType);
                    args.putBoolean("showHeader", true);
                    specificUsersFragment.setArguments(args);

                    // The child is added inside this fragment's own root_view rather than
                    // replacing it, so the category list stays underneath.
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in_from_right, 0);
                    transaction.add(R.id.root_view, specificUsersFragment, specificUsersFragment.getClass().getName());
                    // Commits even if the activity has already saved its state; in that case the
                    // transaction may be lost on restore.
                    transaction.commitAllowingStateLoss();
                }
                else {
                    activity.showTextOverlay(AppUtils.translate(activity, "no_elites"), AppUtils.translate(activity, "ok47"), null, true, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.hideOverlay(true);
                        }
                    });
                }
            }
        });

        // Counts arrive asynchronously. On error nothing changes, so the list keeps whatever
        // counts GlobalData already had.
        ApiClient.buildUserIdentity().loadCounts(activity, new ApiClient.CountsCallback() {
            @Override
            public void onResult(JSONArray json) {
                // The adapter reads from GlobalData, so notifyDataSetChanged is what makes the
                // rows show the applied counts.
                GlobalData.getGlobal().applyEliteCounts(json);
                ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
            }

            @Override
            public void onError(int errorCode) {

            }
        });

        // Only MainActivity exposes the reside menu, so rootView is registered as ignored there
        // only.
        if(activity instanceof MainActivity) {
            ((MainActivity) activity).getResideMenu().addIgnoredView(rootView);
        }

        // Returning true consumes every touch on the root, so taps do not reach views lying
        // beneath this popup.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        AppUtils.trackScreen(activity, "Whiplr elites");
        return rootView;
    }

    private void initViews(){
        listView = (ListView) rootView.findViewById(R.id.contentLview);
        backWrap = (RelativeLayout) rootView.findViewById(R.id.backClickWrap);
    }

    private void setupUnused(){

    }

    private void setupBackButton(){
        backWrap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
    }

    @Override
    public void showPopup() {

    }

    @Override
    public boolean canOpen(Class popupClass) {
        // The result is whatever removeChildFragmentByClass returns for a SpecificUsersFragment
        // child, which slides out to the right.
        return removeChildFragmentByClass(SpecificUsersFragment.class, R.anim.slide_out_to_right);
    }

    @Override
    public void onResult(Intent data) {

    }

    @Override
    public void dismissPopup() {

    }

    @Override
    public void notifyChildFragments() {
        
    }
}
