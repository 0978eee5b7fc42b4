/*
 * Shows one help page in a WebView from the "htmlSource" argument, after replacing placeholder
 * tokens with translated text, and loads it with the asset folder as base URL. If the privileges
 * token is present, a second WebView loads a page from a configured endpoint. The main page
 * handles link taps itself: only a URL containing "help_3_6_l" does anything, opening an overlay
 * WebView filled from an asset whose first three @font-face blocks are rewritten to the bundled
 * Lato fonts. canOpen closes the terms view or that overlay on back, which the help pager calls
 * before stepping back itself.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.utils.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HelpWebPageFragment extends PopupFragment {


    private MainActivity activity;
    View rootView;
    private WebView linkWebView = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host must be a MainActivity, because canOpen and the overlay link client call its
        // terms methods.
        activity = (MainActivity) getActivity();
        rootView = inflater.inflate(R.layout.help_webview_page, null);
        if(ConfigManager.getInstance().getConfig().getModel() == null) return rootView;
        Bundle args = getArguments();
        // The help pager always supplies htmlSource; the header below only appears when a
        // "showHeader" key exists, whatever its value.
        String htmlSource = args.getString("htmlSource");

        if (args.containsKey("showHeader")) {
            rootView.findViewById(R.id.header).setVisibility(View.VISIBLE);
            TextView backText = (TextView) rootView.findViewById(R.id.backText);
            View backClickView = rootView.findViewById(R.id.backClickWrap);
            backText.setText(AppUtils.translate(activity,"back"));
            AppUtils.enableTouchFade(backClickView);
            backClickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            });
        }

        // The token is checked before it is replaced, so the privileges view is only shown for
        // pages that contain it.
        if(htmlSource.contains("<$all_priveleges$>")){
            WebView privilegesWebView = (WebView) rootView.findViewById(R.id.privilegesWebView);
            privilegesWebView.getSettings().setJavaScriptEnabled(false);
            privilegesWebView.getSettings().setLoadWithOverviewMode(false);
            privilegesWebView.getSettings().setUseWideViewPort(false);
            privilegesWebView.getSettings().setSupportZoom(false);
            privilegesWebView.getSettings().setBuiltInZoomControls(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                privilegesWebView.getSettings().setDisplayZoomControls(false);
            }
            privilegesWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
            privilegesWebView.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
            privilegesWebView.loadUrl(ConfigManager.getInstance().getConfig().getEndpoint("DEKADOMPRIVELEGIES"));
            privilegesWebView.setVisibility(View.VISIBLE);
            // The token is replaced by translated text only after the privileges view is set up.
            htmlSource = htmlSource.replace("<$all_priveleges$>", AppUtils.translate(activity,"all_priv_a"));
        }

        htmlSource = htmlSource.replace("<$OS-store$>", AppUtils.translate(activity,"play_store"));

        WebView pageView = (WebView) rootView.findViewById(R.id.webViewPage);
        pageView.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
        pageView.setVerticalScrollBarEnabled(false);
        pageView.setHorizontalScrollBarEnabled(false);
        pageView.setWebViewClient(new WebViewClient() {

            // Returning true for every URL means the main page itself never navigates; only
            // help_3_6_l links have an effect.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.contains("help_3_6_l")) {
                    linkWebView = (WebView)rootView.findViewById(R.id.linkWebview);
                    linkWebView.setBackgroundColor(activity.getResources().getColor(R.color.black));
                    linkWebView.setVerticalScrollBarEnabled(false);
                    linkWebView.setHorizontalScrollBarEnabled(false);
                    String htmlStr = null;
                    try {
                        //Read the html from assets so its @font-face rules can be replaced with the bundled Lato fonts
                        InputStream content = getActivity().getAssets().open("help_3_6_l");
                        BufferedReader buffer = new BufferedReader (new InputStreamReader(content, "UTF-8"));
                        // Only the first line is read, so the font rewriting and token replacement
                        // below only see that line of the asset.
                        htmlStr = buffer.readLine();
                        buffer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Finds the "{" after the first "@font-face" and the first "}" after it, then
                    // replaces every occurrence of that exact block, e.g. "{src:x}" becomes the
                    // Lato Regular rule plus a body rule.
                    int openBraceIndex = htmlStr.indexOf("{", htmlStr.indexOf("@font-face", 0));
                    htmlStr = htmlStr.replace(htmlStr.substring(openBraceIndex, htmlStr.indexOf("}", openBraceIndex) + 1), "{font-family: \"LATO_Regular\";src: url(\"fonts/Lato-Regular.ttf\");}body {font-family: \"LATO_Regular\";}");
                    // The second block is searched from just past the first "@font-face" (its
                    // start plus 10 characters). The rewrite above adds no "@font-face", so the
                    // next match is the original second one.
                    openBraceIndex = htmlStr.indexOf("{", htmlStr.indexOf("@font-face", htmlStr.indexOf("@font-face", 0) + "@font-face".length()));
                    htmlStr = htmlStr.replace(htmlStr.substring(openBraceIndex, htmlStr.indexOf("}", openBraceIndex) + 1), "{font-family: \"LATO_Bold\";src: url(\"fonts/Lato-Bold.ttf\");}body {font-family: \"LATO_Bold\";}");
                    // Same chained search one level deeper for the third block, which becomes Lato
                    // Italic.
                    openBraceIndex = htmlStr.indexOf("{", htmlStr.indexOf("@font-face", htmlStr.indexOf("@font-face", htmlStr.indexOf("@font-face",0) + "@font-face".length()) + "@font-face".length()));
                    htmlStr = htmlStr.replace(htmlStr.substring(openBraceIndex, htmlStr.indexOf("}", openBraceIndex) + 1), "{font-family: \"LATO_Italic\";src: url(\"fonts/Lato-Italic.ttf\");}body {font-family: \"LATO_Italic\";}");

                    htmlStr = htmlStr.replace("<$img_gidelines$>", AppUtils.translate(activity, "img_gidelines"));
                    // The anchor's href contains "whiplr_terms_link", which is what linkClient
                    // checks for.
                    htmlStr = htmlStr.replace("<$whiplr_terms_link$>", "<a href='whiplr_terms_link'>" + AppUtils.translate(activity, "whiplr_terms_link") + "</a>");

                    //Load the html data with the css referencing the local asset folder.
                    linkWebView.loadDataWithBaseURL("file:///android_asset/", htmlStr, "text/html", "utf-8", null);

                    // Swallows all navigation in the overlay; only the terms link shows the
                    // activity's terms view.
                    WebViewClient linkClient = new WebViewClient() {
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            if(url.contains("whiplr_terms_link")){
                                activity.showTermsAndConditions();
                            }
                            return true;
                        }
                    };

                    linkWebView.setWebViewClient(linkClient);
                    linkWebView.setVisibility(View.VISIBLE);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the loading spinner, if the layout has one, once the page has finished
                // loading.
                View progress = rootView.findViewById(R.id.loadingProgressBar);
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
                super.onPageFinished(view, url);
            }

        });


        pageView.loadDataWithBaseURL("file:///android_asset/", htmlSource, "text/html", "utf-8", null);
        return rootView;
    }

    @Override
    public void showPopup() {

    }

    /**
     * Returns true when it consumed a back press: terms are closed first, then the overlay. false
     * lets the help pager step back a level.
     */
    @Override
    public boolean canOpen(Class fragmentClass) {
        if (activity.isTermsShowing()) {
            activity.hideTermsAndConditions();
            return true;
        } else if (linkWebView != null) {
            linkWebView.setVisibility(View.GONE);
            // Cleared so the next back press falls through to false.
            linkWebView = null;
            return true;
        }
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

    @Override
    public void onDestroy() {
        // Empties the root layout on destroy, ignoring any exception that raises.
        super.onDestroy();
        try {
            ((RelativeLayout) rootView).removeAllViews();
        } catch (Exception e) {
        }
    }
}
