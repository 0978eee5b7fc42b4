/*
 * Builds a scrolling page of expandable sections, one per elite info element in GlobalData. An
 * element's text may carry a <$key$> marker. The marker is replaced by the translation of key and
 * made into a red link that opens BecomeEliteFragment. Each section's expanding part is measured
 * after its first layout and collapsed by a negative bottom margin. A tap on the section runs a
 * BottomMarginAnimation on it, scrolling the section to the top once it is shown. The host must be
 * a MainActivity, since the activity is cast to it and its reside menu is used throughout.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelrorel.social_core_lib.ResideMenu.ResideMenu;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.customviews.BottomMarginAnimation;
import com.pelrorel.social_core_lib.entities.EliteInfoElement;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.List;

public class EliteUsersFragment extends PopupFragment{

    private RelativeLayout rootView;
    private MainActivity activity;

    private ListView listView;
    private RelativeLayout menuButtonWrap;
    private ScrollView scrollView;

    private LinearLayout contentLayout;

    private ResideMenu resideMenu;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_elite_users, null);
        // Throws ClassCastException if the fragment is attached to any other activity.
        this.activity = (MainActivity) getActivity();
        this.resideMenu = activity.getResideMenu();

        // initViews must come first: populateElites writes into contentLayout, and the click
        // handlers use scrollView.
        initViews();
        setupMenuClick();
        setupPlaceholder();
        populateElites();
        activity.getResideMenu().addIgnoredView(rootView);

        return rootView;
    }

    private void populateElites(){
        List<EliteInfoElement> list = GlobalData.getInstance().getEliteInfoElements();
        // Rows are appended to contentLayout inside the scroll view. The looked-up listView is not
        // filled here.
        for(EliteInfoElement element : list){
            final View view = activity.getLayoutInflater().inflate(R.layout.elite_users_listview_row, null);
            final TextView header = (TextView) view.findViewById(R.id.elementHeader);
            final TextView text = (TextView) view.findViewById(R.id.elementText);
            final LinearLayout expand = (LinearLayout) view.findViewById(R.id.expanding_layout);
            final LinearLayout bulletsContainer = (LinearLayout) view.findViewById(R.id.bulletsContainer);

            String str = element.getText();

                // Only the first '<' and the first '>' are used. For "Tap <$join$> now",
                // bracketedKey is "<$join$>", key is "join", and the link text is its translation.
                if (str.indexOf("<") != -1) {
                    // If the markers are malformed, for example '>' before '<' or no "$>",
                    // substring throws. The exception is caught, and the text view keeps its
                    // layout text.
                    try {
                        String bracketedKey = str.substring(str.indexOf("<"), str.indexOf(">") + 1);
                        String key = bracketedKey.substring(bracketedKey.indexOf("<$") + 2, bracketedKey.indexOf("$>"));
                        String linkText = AppUtils.translate(activity, key);
                        
                        // Without LinkMovementMethod the ClickableSpan would not receive taps.
                        text.setMovementMethod(LinkMovementMethod.getInstance());

                        String finalStr = str.replace(bracketedKey, linkText);

                        SpannableString spannableString = new SpannableString(finalStr);

                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View view) {
                                activity.addFragment(new BecomeEliteFragment(), R.anim.slide_in_from_right);
                            }
                        };
                        // The span covers the first occurrence of linkText in finalStr. For "Tap
                        // Join now" the range is 4 to 8, and both spans use the same range.
                        spannableString.setSpan(clickableSpan, finalStr.indexOf(linkText), finalStr.indexOf(linkText)+linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), finalStr.indexOf(linkText), finalStr.indexOf(linkText)+linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        text.setText(spannableString);
                    } catch (Exception e) {
                        if (activity.isDebugLogging()) e.printStackTrace();
                    }
                } else {
                    text.setText(str);
                }

            header.setText(element.getHeader());

            // Clearing first ensures the container holds only this element's bullets. A null
            // bullet list leaves it empty.
            bulletsContainer.removeAllViews();
            if(element.getBullets()!=null) {
                for (String bullet : element.getBullets()) {
                    RelativeLayout relativeLayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.elite_users_bullet, null);
                    TextView textView = (TextView) relativeLayout.findViewById(R.id.bullet);
                    textView.setText(bullet);
                    bulletsContainer.addView(relativeLayout);
                }
            }

            // The height is only known after layout. The listener sets bottomMargin to minus that
            // height, removes itself so it runs once, then hides the part. This is the collapsed
            // starting state the animation works from.
            expand.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) expand.getLayoutParams();
                    layoutParams.bottomMargin = -AppUtils.getViewHeight(expand);
                    AppUtils.removeGlobalLayoutListener(expand, this);
                    expand.setVisibility(View.GONE);
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Every tap starts a new animation on expand. When the part is shown, the
                    // scroll view scrolls to this row's top within its parent.
                    BottomMarginAnimation bottomMarginAnimation = new BottomMarginAnimation(expand, 500, new BottomMarginAnimation.VisibilityListener() {
                        @Override
                        public void onShown() {
                            Log.d(getClass().getName(), view.getTop()+"");
                            scrollView.smoothScrollTo(0, view.getTop());
                        }

                        @Override
                        public void onHidden() {

                        }
                    });
                    expand.startAnimation(bottomMarginAnimation);
                }
            });

            contentLayout.addView(view);
        }
    }

    private void initViews(){
        listView = (ListView) rootView.findViewById(R.id.contentLview);
        menuButtonWrap = (RelativeLayout) rootView.findViewById(R.id.menuClickWrap);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.contentLayout);
        scrollView = (ScrollView) rootView.findViewById(R.id.contentLayoutScrollView);
    }

    private void setupPlaceholder(){

    }

    private void setupMenuClick(){
        menuButtonWrap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resideMenu.openMenu(0);
            }
        });
    }

    @Override
    public void showPopup() {

    }

    @Override
    public boolean canOpen(Class popupClass) {
        // Always false for this screen.
        return false;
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
