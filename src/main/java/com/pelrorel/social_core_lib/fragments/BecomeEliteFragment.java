/*
 * Shows the elite types as a list the user can tick, caps how many can be ticked at the config
 * limit maxEliteTypes, and passes the ticked tags on to the description step. onCreateView binds
 * the views first because the listeners, touch fades and help text all use the bound fields. The
 * adapter and the item click listener share selectedTypes: the click handler changes it, and the
 * adapter's getView reads it to redraw check marks. The next button follows that list: the click
 * handler hides it when the list is empty and shows it otherwise, and a tap hands the list to
 * EliteDescriptionFragment under the key "types".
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
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.adapters.EliteTypeAdapter;
import com.pelrorel.social_core_lib.config.AppConfig;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.ArrayList;

public class BecomeEliteFragment extends PopupFragment {
    private ListView typesListView;
    private RelativeLayout backWrap,rootView;
    private TextView helpText,nextButton;
    private BaseActivity activity;
    /**
     * Tags of the selected rows, in the order they were ticked. It is the one record behind the
     * check marks, the size cap and the list sent on next, and it starts empty for each new
     * fragment instance.
     */
    private ArrayList<String> selectedTypes = new ArrayList();

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The root is inflated without a parent, so the views are built here without a container.
        this.rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_become_elite, null);
        // The host must be a BaseActivity, or this cast throws ClassCastException.
        this.activity = (BaseActivity) getActivity();
        bindViews();
        setClickListeners();
        enableTouchFades();
        updateHelpText();
        this.typesListView.setAdapter(new EliteTypeAdapter(GlobalData.getInstance().getEliteTypes(), inflater) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows take their check mark from the selection list, not from the row.
                View row = super.getView(position, convertView, parent);
                row.findViewById(R.id.v).setVisibility(BecomeEliteFragment.this.selectedTypes.contains(row.findViewById(R.id.text).getTag()) ? View.VISIBLE : View.GONE);
                return row;
            }
        });
        this.typesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The selection list is the record of whether that row is selected; the row's
                // check mark view only mirrors it.
                View checkMark = view.findViewById(R.id.v);
                View text = view.findViewById(R.id.text);
                String tag = (String) text.getTag();
                // An already selected tag means deselect; the tag string is removed by value, so
                // duplicate tags would only drop one entry.
                if (BecomeEliteFragment.this.selectedTypes.contains(tag)) {
                    BecomeEliteFragment.this.selectedTypes.remove(tag);
                    checkMark.setVisibility(View.GONE);
                } else if (BecomeEliteFragment.this.selectedTypes.size() < ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxEliteTypes).intValue()) {
                    BecomeEliteFragment.this.selectedTypes.add(tag);
                    checkMark.setVisibility(View.VISIBLE);
                }
                // This runs after every click, including a rejected add, so the next button's
                // visibility matches whether at least one type is selected.
                if (BecomeEliteFragment.this.selectedTypes.isEmpty()) {
                    BecomeEliteFragment.this.nextButton.setVisibility(View.GONE);
                } else {
                    BecomeEliteFragment.this.nextButton.setVisibility(View.VISIBLE);
                }
            }
        });
        // Only MainActivity exposes a reside menu. The root is added to its ignored views so that
        // the menu does not take gestures on this screen.
        if (this.activity instanceof MainActivity) {
            ((MainActivity) this.activity).getResideMenu().addIgnoredView(this.rootView);
        }
        // consume touches so they don't reach the views underneath
        this.rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return this.rootView;
    }

    private void bindViews() {
        this.typesListView = (ListView) this.rootView.findViewById(R.id.contentLview);
        this.helpText = (TextView) this.rootView.findViewById(R.id.which_elite_help);
        this.nextButton = (TextView) this.rootView.findViewById(R.id.next);
        this.backWrap = (RelativeLayout) this.rootView.findViewById(R.id.backClickWrap);
    }

    private void enableTouchFades() {
        AppUtils.enableTouchFade(this.nextButton);
        AppUtils.enableTouchFade(this.backWrap);
    }

    private void setClickListeners() {
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EliteDescriptionFragment eliteDescriptionFragment = new EliteDescriptionFragment();
                Bundle bundle = new Bundle();
                // The selection list goes into the bundle under "types", the key
                // EliteDescriptionFragment reads it back from.
                bundle.putStringArrayList("types", BecomeEliteFragment.this.selectedTypes);
                eliteDescriptionFragment.setArguments(bundle);
                BecomeEliteFragment.this.activity.addFragment(eliteDescriptionFragment, R.anim.slide_in_from_right);
            }
        });
        this.backWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back is passed to the activity's own back handling rather than removing this
                // fragment directly.
                BecomeEliteFragment.this.activity.onBackPressed();
            }
        });
    }

    private void updateHelpText() {
        // Fills the <$types_num$> placeholder in the translated help string with the same
        // maxEliteTypes value the click handler enforces, so the number shown and the real cap
        // come from one config entry.
        this.helpText.setText(AppUtils.translate(this.activity, "which_elite_help").replace("<$types_num$>", String.valueOf(ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxEliteTypes))));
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
}
