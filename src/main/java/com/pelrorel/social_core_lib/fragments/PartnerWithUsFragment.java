/*
 * Shows the partner page. When the config has an affiliate link, it hides the ad banner, binds the
 * header, back and menu areas, and fills a background image scaled to screen width. It also turns
 * the translated "partners_text" into text whose marked part opens in a browser. Without an
 * affiliate link the layout is returned with nothing bound or filled. Back defers to the activity,
 * and the menu area opens the side menu when the activity provides one.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.ResideMenu.ResideMenu;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.ScaledBitmap;

import java.io.IOException;

public class PartnerWithUsFragment extends PopupFragment implements View.OnClickListener{
    private ResideMenu resideMenu;
    BaseActivity mainActivity;
    private RelativeLayout backWrap;
    private RelativeLayout menuWrap;
    private TextView headerText;

    private TextView backText;
    private ImageView affiliateBackground;
    private TextView partnersText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        mainActivity = (BaseActivity)getActivity();

        if(mainActivity instanceof MainActivity) {
            // resideMenu is set only under MainActivity, so the menu click checks it for null.
            resideMenu = ((MainActivity) mainActivity).getResideMenu();
        }
        View rootView = inflater.inflate(R.layout.fragment_partner_with_us, null);

        // All setup below depends on this check. bindViews must come first because every later
        // setup call uses the views it binds.
        if(ConfigManager.getInstance().getConfig().getAffiliateLink() != null) {
            AdManager.getInstance().hideBanner();
            bindViews(rootView);
            setupTexts();
            setupClickListeners();
            enableMenuTouchFade();
            hideMenuLogo(rootView);

            try {
                // The drawable is decoded scaled to the screen width, and an IOException leaves
                // the image view empty.
                ScaledBitmap scaledBitmap = new ScaledBitmap(mainActivity.getResources(), R.drawable.affiliate_bg, AppUtils.getScreenSize(mainActivity).x);
                Bitmap bg = scaledBitmap.getBitmap();

                affiliateBackground.setImageBitmap(bg);
            } catch (IOException ex) {
                ex.printStackTrace();

            }

            AppUtils.trackScreen(mainActivity, "Affiliate program");
        }

        return rootView;
    }

    private void bindViews(View rootView){
        menuWrap = (RelativeLayout)rootView.findViewById(R.id.menuClickWrap);
        headerText = (TextView)rootView.findViewById(R.id.header_title);

        backWrap = (RelativeLayout)rootView.findViewById(R.id.backClickWrap);
        backText = (TextView)rootView.findViewById(R.id.backText);
        affiliateBackground = (ImageView)rootView.findViewById(R.id.affiliate_bg);
        partnersText = (TextView)rootView.findViewById(R.id.partners_text);
    }

    private void setupTexts(){
        headerText.setText(AppUtils.translate(mainActivity, "partner_with_us"));

        backText.setText(AppUtils.translate(mainActivity, "back"));

        String htmlString = AppUtils.translate(mainActivity, "partners_text");
        String linkStartIndicator = "<$linkStart$>";
        String linkEndIndicator = "<$linkEnd$>";
        // The link is the text between the start and end markers; a text without them has none
        final String link = !htmlString.contains(linkEndIndicator) ? "" : htmlString.substring(htmlString.indexOf(linkStartIndicator) + linkStartIndicator.length(), htmlString.indexOf(linkEndIndicator));
        htmlString = htmlString.replace(linkStartIndicator, "");
        htmlString = htmlString.replace(linkEndIndicator, "");

        partnersText.setMovementMethod(LinkMovementMethod.getInstance());
        // Shown as it is if no link can be marked in it below.
        partnersText.setText(htmlString);

        try {
            final String finalHtmlString = htmlString;
            SpannableString ss = new SpannableString(htmlString);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    String newLink = link;
                    if (!newLink.startsWith("http://") && !newLink.startsWith("https://"))
                        newLink = "http://" + newLink;

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newLink));
                    startActivity(browserIntent);
                }
            };

            // Both spans cover the first place the link text appears in the cleaned string, so the
            // clickable part and the red part are the same range.
            ss.setSpan(clickableSpan, htmlString.indexOf(link), htmlString.indexOf(link)+link.length(),

                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ForegroundColorSpan fcs = new ForegroundColorSpan(mainActivity.getResources().getColor(R.color.red));

            ss.setSpan(fcs, finalHtmlString.indexOf(link), finalHtmlString.indexOf(link)+link.length(),

                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // If setting a span throws, this line is skipped and the plain text set above stays.
            // The stack trace is printed only when AppPreferences reports debug.
            partnersText.setText(ss);
        } catch (Exception ex) {
            if (AppPreferences.getInstance().isDebug(mainActivity))
                ex.printStackTrace();
        }
    }

    private void setupClickListeners(){
        backWrap.setOnClickListener(this);
        menuWrap.setOnClickListener(this);
    }

    /**
     * Gives the menu area touch feedback through AppUtils, while the back area gets none in this
     * fragment.
     */
    private void enableMenuTouchFade(){
        AppUtils.enableTouchFade(menuWrap);
    }

    @Override
    public void showPopup() {

    }

    /**
     * Returns false for any fragment class.
     */
    @Override
    public boolean canOpen(Class fragmentClass) {
        return false;
    }

    @Override
    public void onResult(Intent data) {

    }

    /**
     * Dismissing the popup frees the background bitmap through ImageUtils.
     */
    @Override
    public void dismissPopup() {
        ImageUtils.releaseImage(affiliateBackground, mainActivity);
    }

    @Override
    public void notifyChildFragments() {

    }

    /**
     * Clicks are told apart by view id, because this fragment is the one listener for both the
     * back and menu areas.
     */
    @Override
    public void onClick(View v) {
        int clickedViewId = v.getId();
        if (clickedViewId == R.id.backClickWrap) {
            mainActivity.onBackPressed();
        } else if (clickedViewId == R.id.menuClickWrap) {
            if (resideMenu != null)
                resideMenu.openMenu(0);
        }
    }
}
