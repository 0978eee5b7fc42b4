/*
 * Shows either a web page or a localized HTML text inside a popup fragment, choosing the source
 * from its arguments in a fixed order: "eventId" first, then "textKey", then "url". When hosted by
 * MainActivity it keeps the ResideMenu so that showPopup can add the back area to the menu's
 * ignored views. For an event it also sets the title from the event text, and getParams reports
 * that event's id together with a surveyId of -1.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.entities.Event;
import com.pelrorel.social_core_lib.ResideMenu.ResideMenu;
import com.pelrorel.social_core_lib.interfaces.ActivityCallbacks;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.HashMap;

public class WebPageFragment extends PopupFragment implements View.OnClickListener, ActivityCallbacks {

    BaseActivity hostActivity;
    View rootView;
    TextView titleView, backText;
    WebView webView;
    View backWrap;
    ResideMenu sideMenu;
    /**
     * Only set when the fragment is opened with an "eventId" argument; getParams reads it.
     */
    Event event;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        hostActivity = (BaseActivity) getActivity();

        // For any other host sideMenu stays null, which showPopup checks for.
        if(hostActivity instanceof MainActivity) {
            sideMenu = ((MainActivity) hostActivity).getResideMenu();
        }
        rootView = inflater.inflate(R.layout.fragment_webview, container, false);

        bindViews();
        setBackLabel();
        setListeners();
        addBackTouchEffect();

        // Only the first matching key is used; without arguments or a known key, nothing is
        // loaded.
        if(getArguments() != null){
            if(getArguments().containsKey("eventId")){
                String eventId = getArguments().getString("eventId");
                // The event is looked up by id in the global events map; its link and text drive
                // the page and the title.
                event = GlobalData.getInstance().getEventsById().get(eventId);
                String url = event.getLink();

                if(!url.contains("http://") && !url.contains("https://")){
                    url = "http://" + url;
                }
                loadUrl(url);
                titleView.setText(event.getText());
            }
            else if(getArguments().containsKey("textKey")){
                loadHtml(getArguments().getString("textKey"));
            }else if(getArguments().containsKey("url")){
                loadUrl(getArguments().getString("url"));
            }
        }

        return rootView;
    }

    private void bindViews() {
        backText = (TextView)rootView.findViewById(R.id.backText);
        backWrap = rootView.findViewById(R.id.backClickWrap);
        titleView = (TextView)rootView.findViewById(R.id.title);
        webView = (WebView) rootView.findViewById(R.id.eventWebView);
    }

    private void setListeners() {
        backWrap.setOnClickListener(this);
    }

    private void setBackLabel(){
        backText.setText(AppUtils.getLocalizedString(hostActivity, "back"));
    }

    private void addBackTouchEffect(){
        AppUtils.addTouchEffect(backWrap);
    }

    /**
     * Wide viewport with overview mode fits the page to the screen width. Pinch zoom is on but the
     * on-screen zoom buttons are hidden. WebPageClient keeps followed links inside this WebView.
     */
    private void loadUrl(String url) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.transparent));
        webView.setWebViewClient(new WebPageClient());
        webView.loadUrl(url);
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * The string lookup runs twice: the text found for textKey is itself used as a key, and the
     * second result is the HTML that gets loaded.
     */
    private void loadHtml(String textKey){
       webView.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.black));
        String text = AppUtils.getLocalizedString(hostActivity, textKey);
        text = AppUtils.getLocalizedString(hostActivity, text);
        // The HTML is loaded as data, not from a URL, and uses the black background set above
        // instead of the transparent one used for URLs.
        webView.loadData(text, "text/html", "utf-8");
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showPopup() {
        if(sideMenu != null)
            sideMenu.addIgnoredView(backWrap);
    }

    @Override
    public boolean canOpen(Class c) {
        return false;
    }

    @Override
    public void onResult(Intent intent) {

    }

    @Override
    public void dismissPopup() {

    }

    @Override
    public void notifyChildFragments() {

    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.backClickWrap){
            hostActivity.onBackPressed();
        }
    }

    @Override
    public HashMap<String, Object> getParams() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("surveyId", -1);
        params.put("eventId", event.getEventId());
        return params;
    }

    /**
     * Loads every navigation in the same view and returns true, so links open here rather than in
     * another app.
     */
    private class WebPageClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            view.loadUrl(url);
            return true;
        }
    }
}
