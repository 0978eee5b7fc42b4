/*
 * Second step of the elite application: the user writes a free-text description, watches a live
 * character count shown beside 240, and sends it along with the types chosen on the previous
 * screen. The types arrive under "types" in the arguments, and send passes them with the text to
 * applyForElite. On success, a confirmation overlay appears, and its button removes this screen
 * and BecomeEliteFragment and then shows the main page. On failure, the network error popup
 * appears. One onClick serves both back and send, told apart by view id.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.utils.AppUtils;

import java.util.ArrayList;

public class EliteDescriptionFragment extends PopupFragment implements View.OnClickListener {
    /**
     * Shown in maxCharsText as the figure the live counter is measured against.
     */
    private final int MAX_CHARS = 240;
    private View rootView;
    private EditText descriptionInput;
    private TextView maxCharsText,charsCounterText,sendButton;
    private BaseActivity activity;
    private RelativeLayout backWrap;
    /**
     * Null unless the arguments carry "types". It is sent with the description exactly as
     * received.
     */
    private ArrayList<String> selectedTypes;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_become_elite_2, null);
        this.activity = (BaseActivity) getActivity();
        // Only MainActivity has a reside menu. The root is added to its ignored views so the menu
        // does not take gestures on this screen.
        if (this.activity instanceof MainActivity) {
            ((MainActivity) this.activity).getResideMenu().addIgnoredView(this.rootView);
        }
        bindViews();
        addTextWatcher();
        enableTouchFades();
        setClickListeners();
        this.maxCharsText.setText(String.valueOf(MAX_CHARS));
        // The counter starts at 0 before any edit, and afterTextChanged keeps it in step from then
        // on.
        this.charsCounterText.setText("0");
        if (getArguments() != null && getArguments().containsKey("types")) {
            this.selectedTypes = getArguments().getStringArrayList("types");
        }
        return this.rootView;
    }

    private void setClickListeners() {
        this.backWrap.setOnClickListener(this);
        this.sendButton.setOnClickListener(this);
    }

    private void enableTouchFades() {
        AppUtils.enableTouchFade(this.sendButton);
        AppUtils.enableTouchFade(this.backWrap);
    }

    private void bindViews() {
        this.descriptionInput = (EditText) this.rootView.findViewById(R.id.about);
        this.maxCharsText = (TextView) this.rootView.findViewById(R.id.maxChars);
        this.charsCounterText = (TextView) this.rootView.findViewById(R.id.charsCounter);
        this.sendButton = (TextView) this.rootView.findViewById(R.id.send);
        this.backWrap = (RelativeLayout) this.rootView.findViewById(R.id.backClickWrap);
    }

    private void addTextWatcher() {
        this.descriptionInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void afterTextChanged(Editable editable) {
                // Recounts the whole text after every change, so pasting and deleting are counted
                // the same way as typing: "hello" shows 5, and clearing the field shows 0.
                EliteDescriptionFragment.this.charsCounterText.setText(String.valueOf(EliteDescriptionFragment.this.descriptionInput.getText().toString().length()));
            }
        });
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

    public void onClick(View view) {
        // This class is the click listener for both back and send, so the view id decides the
        // action.
        if (view.getId() == R.id.backClickWrap) {
            this.activity.onBackPressed();
        } else if (view.getId() == R.id.send) {
            // The description is sent as typed, with no trimming, together with the selected
            // types.
            ApiClient.buildUserIdentity().applyForElite(this.activity, this.descriptionInput.getText().toString(), this.selectedTypes, new ApiClient.ChatMembersCallback() {
                @Override
                public void onComplete() {
                    EliteDescriptionFragment.this.activity.showTextOverlay(AppUtils.translate(EliteDescriptionFragment.this.activity, "elite_sent"), "ok", null, true, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EliteDescriptionFragment.this.activity.hideOverlay(false);
                            // Both screens of the application flow are removed, then
                            // handleFragmentExit shows a new MainPageFragment.
                            EliteDescriptionFragment.this.activity.removeFragment(EliteDescriptionFragment.class, 0);
                            EliteDescriptionFragment.this.activity.removeFragment(BecomeEliteFragment.class, 0);
                            EliteDescriptionFragment.this.activity.handleFragmentExit(new MainPageFragment(), -1, null, false);
                        }
                    });
                }

                @Override
                public void onError(int errorCode) {
                    // A failed submission leaves the text and this screen in place, so the user
                    // can send again.
                    EliteDescriptionFragment.this.activity.showNetworkErrorPopup();
                }
            });
        }
    }
}
