package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.entities.Event;
import com.pelrorel.social_core_lib.utils.AppUtils;

public class EventWebFragment extends PopupFragment{

    private View rootView;
    private BaseActivity activity;
    private View backButton;

    private WebView webView;

    private Event event;
    private View progressBar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_event_webview, null);
        activity = (BaseActivity) getActivity();

        initViews();

        // Without an "event" argument nothing is loaded, but the back button and progress timer
        // are still set up.
        if(getArguments()!=null&&getArguments().containsKey("event")){
            event = getArguments().getParcelable("event");

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);

            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            // setDisplayZoomControls exists from Honeycomb on. It hides the on-screen zoom buttons
            // while pinch zoom stays enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.getSettings().setDisplayZoomControls(false);
            }
            webView.setWebViewClient(new EventWebViewClient());
            webView.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));

            String url = event.getLink();
            if (!url.regionMatches(true, 0, "http://", 0, 7) && !url.regionMatches(true, 0, "https://", 0, 8)) {
                url = "http://" + url;
            }
            webView.loadUrl(url);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
        AppUtils.enableTouchFade(backButton);

        // 3000 ms after the view is created, not tied to any page-load callback.
        progressBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        }, 3000);

        return rootView;
    }

    private class EventWebViewClient extends WebViewClient
    {

        @Override
        public boolean shouldOverrideUrlLoading( WebView view, String url )
        {
            // Loading the URL here and returning true keeps navigation in this WebView instead of
            // leaving it to the system.
            view.loadUrl( url );
            return true;
        }
    }

    private void initViews(){
        webView = (WebView) rootView.findViewById(R.id.eventWebView);
        backButton = rootView.findViewById(R.id.backClickWrap);
        progressBar = rootView.findViewById(R.id.progressBar);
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
