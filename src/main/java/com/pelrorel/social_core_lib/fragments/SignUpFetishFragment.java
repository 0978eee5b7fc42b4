/*
 * Builds the sign-up step where the user toggles fetish tiles laid out in interlocking rows, then
 * saves the chosen set through the profile API and moves on to SignUpSwipeFragment. onCreateView
 * inflates once and caches rootView, so later calls reuse the same view and the tile selections
 * survive back navigation. computeSizes must run before populateFetishes, because tile width,
 * height, gutter and text size feed every tile's margins. Each tile's touch listener adds or
 * removes a Fetish on the shared MySelf in GlobalData and keeps that Fetish as the view tag, which
 * marks the tile as selected. submitFetishes sorts and sends those interests, and this fragment is
 * the click listener for the activity's header next and back buttons.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.SignUpActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.api.ApiClient.ErrorCallback;
import com.pelrorel.social_core_lib.api.ApiClient.ProfileCallback;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.enumerators.Fetish;
import com.pelrorel.social_core_lib.enumerators.GeneralEnumerator;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.LorrinoAnalytics;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;

import java.util.ArrayList;

public class SignUpFetishFragment extends Fragment implements OnClickListener {
    private TextView nextButton;
    private TextView titleText, subtitleText;
    private RelativeLayout backButton;
    private SignUpActivity activity;
    View rootView;
    /**
     * Pixel sizes, all zero until computeSizes runs; the touch listeners read itemWidth and
     * itemHeight at touch time.
     */
    private int itemWidth = 0, itemHeight = 0, textSize = 0, textWidth = 0;
    /**
     * Tiles per row: rows 0, 2, 4 and so on hold two, odd rows hold three.
     */
    private final int evenRowCount = 2, oddRowCount = 3;
    int gutter = 0;
    RelativeLayout fetishesContainer;
    ProgressBar progressBar;
    /**
     * Localized name of the tile where ACTION_DOWN landed inside its diamond; one value shared by
     * all tiles, so a press that starts on one tile and ends on another toggles nothing.
     */
    protected String pressedFetish;

    public SignUpFetishFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no config model loaded, an empty placeholder view is returned and all setup is
        // skipped, leaving every view field null.
        if (ConfigManager.getInstance().getConfig().getModel() == null) {
            return new View(getActivity());
        }
        // onAttach normally sets activity already; this covers the case where it has not.
        if (activity == null) {
            activity = (SignUpActivity) getActivity();
        }

        // The progress bar lives in the activity header and is shared with other steps, so it is
        // reset to hidden on each entry.
        progressBar = (ProgressBar) activity.findViewById(R.id.headerProgBar);
        progressBar.setVisibility(View.GONE);

        // Reuse path: a view can have only one parent, so the cached rootView is detached from its
        // old FrameLayout before being returned. The listener on the shared header next button is
        // set again here.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                FrameLayout parent = (FrameLayout) rootView.getParent();
                parent.removeView(rootView);
            }
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(this);
            // When isHeaderBackVisible returns false, the header back button is hidden on re-entry;
            // otherwise it stays as it was.
            if (!activity.isHeaderBackVisible()) {
                backButton.clearAnimation();
                backButton.setVisibility(View.GONE);
            }
            return rootView;
        }
        // Inflated with no parent, so the view is not attached until the fragment manager adds it.
        rootView = getLayoutInflater(savedInstanceState).inflate(R.layout.fragment_signup3, null);
        bindViews(rootView);
        computeSizes();
        setTexts();
        populateFetishes();
        if (nextButton.getVisibility() != View.VISIBLE) {
            nextButton.setVisibility(View.VISIBLE);
        }
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        if (LorrinoAnalytics.getInstance().isAnonymousModeAllowed()) {
            AppUtils.trackScreen(activity, "Signup kinks Anonymous");
        } else {
            AppUtils.trackScreen(activity, "Signup kinks");
        }

        return rootView;
    }

    private void setTexts() {
        titleText.setText(AppUtils.translate(activity, "pick your fetishes"));
        subtitleText.setText(AppUtils.translate(activity, "choose_fetish"));
    }

    /**
     * Shows the progress bar, sorts the shared interests by code in place, then sends the whole
     * MySelf through editProfile. On success it hides the next button and shows the swipe step;
     * both error paths only hide the progress bar, so the selections stay and the user can tap
     * next again.
     */
    private void submitFetishes() {
        progressBar.setVisibility(View.VISIBLE);
        GeneralEnumerator.sortByCode(GlobalData.getInstance().getMySelf().getInterests());
        ApiClient.buildUserIdentity().editProfile(activity, GlobalData.getInstance().getMySelf(), false, new ProfileCallback() {
            @Override
            public void onError(int error) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onResult(MySelf instance) {
                LorrinoAnalytics.getInstance().trackKinksCollection(GlobalData.getInstance().getMySelf().getInterests());
                nextButton.clearAnimation();
                nextButton.setVisibility(View.GONE);
                activity.showFragment(new SignUpSwipeFragment(), -1, true);
                progressBar.setVisibility(View.GONE);
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int error) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (SignUpActivity) activity;
    }

    // Lays the fetishes out in alternating rows of two and three items
    private void populateFetishes() {
        // Even rows are shifted half a tile plus half a gutter, so their two tiles sit between the
        // three columns of odd rows. With itemWidth 100 and gutter 20, even-row tiles start at 60
        // and 180, odd-row tiles at 0, 120 and 240.
        int rowCount = evenRowCount;
        int row = 0;
        int column = 0;
        ArrayList<GeneralEnumerator> enums = ConfigManager.getInstance().getEnumValues(activity, "fetish");
        for (final GeneralEnumerator enm : enums) {
            int shiftX = 0;
            if ((row % 2 != 0)) {
                rowCount = oddRowCount;


                // If the last item starts an odd row alone, it is shifted one item plus one
                // gutter, so it sits in the middle column.
                if ((enums.indexOf(enm) == enums.size() - 1) && column == 0) {
                    shiftX = itemWidth + gutter;
                }
            } else {
                shiftX = itemWidth / 2 + gutter / 2;
                rowCount = evenRowCount;
            }
            final RelativeLayout fetishView = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.signup3_selection_template, null);
            final View fetishRoot = fetishView.findViewById(R.id.fetish_root);
            // Only the very first tile gets the polygo_w background, set on its inner fetish_root,
            // and deselecting that tile restores this background instead of the plain fetish
            // drawable.
            final boolean isFirst = row == 0 && column == 0;
            if (isFirst) {
                fetishRoot.setBackgroundResource(R.drawable.polygo_w);

            }
            final TextView nameView = (TextView) fetishView.findViewById(R.id.name);
            nameView.setText(enm.getLocalizedName(activity));
            ((LayoutParams) nameView.getLayoutParams()).width = textWidth;
            nameView.setWidth(itemWidth);
            // Text size is set in pixels, one seventh of the tile width.
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.leftMargin = shiftX + column * (itemWidth + gutter);
            // Rows advance by 0.83 of the tile height so the rows overlap; with itemHeight 120,
            // rows start at 0, 99 and 199.
            params.topMargin = (int) (row * (itemHeight * 0.83));
            params.width = itemWidth;
            params.height = itemHeight;

            fetishesContainer.addView(fetishView, params);

            fetishView.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // A touch counts only inside the diamond drawn within the tile's
                        // rectangle, so the overlapping corners of neighbouring tiles do not take
                        // the tap. Returning true on ACTION_DOWN claims the gesture, so ACTION_UP
                        // is delivered to this view.
                        if (AppUtils.isPointInDiamond(event.getX(), event.getY(), itemWidth, itemHeight)) {
                            pressedFetish = enm.getLocalizedName(activity);
                            return true;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {

                        if (AppUtils.isPointInDiamond(event.getX(), event.getY(), itemWidth, itemHeight) && pressedFetish != null && enm.getLocalizedName(activity).equals(pressedFetish)) {
                            // A null tag means the tile is unselected. Selecting it stores a new
                            // Fetish as the tag, so deselecting removes that same object from the
                            // interests.
                            if (fetishView.getTag() == null) {
                                fetishView.setBackgroundResource(R.drawable.fetish_on);
                                nameView.setTextColor(activity.getResources().getColor(R.color.black));

                                Fetish fetish = new Fetish(enm.getCode());
                                GlobalData.getInstance().getMySelf().addInterest(fetish);
                                fetishView.setTag(fetish);
                            } else {
                                if (isFirst) {
                                    fetishRoot.setBackgroundResource(R.drawable.polygo_w);
                                } else {
                                    fetishView.setBackgroundResource(R.drawable.fetish);
                                }
                                nameView.setTextColor(activity.getResources().getColor(R.color.white));

                                Fetish selected = (Fetish) fetishView.getTag();
                                GlobalData.getInstance().getMySelf().removeInterest(selected);
                                fetishView.setTag(null);
                            }
                            return true;
                        } else {
                            // A release outside the diamond or on a different tile clears the
                            // pending press and returns false.
                            pressedFetish = null;

                        }

                    }
                    return false;
                }
            });

            column++;

            // When column reaches the current row's size it wraps to 0 and the next row starts,
            // which flips rowCount on the next item.
            if (column >= rowCount) {
                column = 0;
                row++;
            }
        }
    }

    /**
     * The container takes 85% of the screen width, and three tiles plus two gutters fill it. For a
     * 1080-pixel screen: width 918, itemWidth 286, gutter 30, textSize 40, textWidth 260.
     * itemHeight keeps the aspect of the fetish drawable, which is decoded only to measure it and
     * is then recycled.
     */
    private void computeSizes() {
        LayoutParams params = (LayoutParams) fetishesContainer.getLayoutParams();
        params.width = (int) (AppUtils.getScreenSize(activity).x * 0.85);
        itemWidth = (int) (params.width / 3.2f);
        Bitmap bitmap = ImageUtils.decodeSampledBitmap(activity.getResources(), R.drawable.fetish, itemWidth, itemWidth);
        itemHeight = ImageUtils.getScaledHeight(bitmap, itemWidth);
        bitmap.recycle();
        gutter = (params.width - 3 * itemWidth) / 2;
        textSize = itemWidth / 7;
        textWidth = (int) (itemWidth / 1.1);
    }

    /**
     * Header views are looked up on the activity and body views on the inflated layout, so
     * activity must be set before this is called.
     */
    public void bindViews(View view) {
        nextButton = (TextView) activity.findViewById(R.id.headerNext);
        titleText = (TextView) view.findViewById(R.id.whatsYourThing);
        subtitleText = (TextView) view.findViewById(R.id.moreThanOne);

        backButton = (RelativeLayout) activity.findViewById(R.id.backClickWrap);

        fetishesContainer = (RelativeLayout) view.findViewById(R.id.fetishesContainer);
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.headerNext) {
            submitFetishes();
        }
        else if (id == R.id.backClickWrap){
        	activity.onBackPressed();
        }
    }
}
