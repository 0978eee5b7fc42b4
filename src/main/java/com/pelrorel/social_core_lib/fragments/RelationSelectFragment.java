/*
 * A username search for choosing the person in a relation. The chosen person is exposed through
 * getSelectedPerson. Only when the arguments carry newMe are the label, close button, list and
 * Done handling wired. Each edit starts a background thread that takes a one-permit semaphore. It
 * then either leaves results alone (1 or 2 characters), searches (3 or more) or shows an empty
 * list (no text), and the permit is released after the UI refresh or on a request error. Tapping a
 * row stores the person and leaves, either at once or once the keyboard has closed.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.adapters.UsersAdapter;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.customviews.MyEditText;
import com.pelrorel.social_core_lib.customviews.MyTextView;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.entities.ParamList;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;

public class RelationSelectFragment extends BaseFragment {

    BaseActivity activity;
    View rootView;
    private MyTextView closeButton, relationTypeText;
    private MyEditText contactsEditText;
    private ListView namesList;
    private WhiplrProgressBar loadingProgress;
    private MyTextView noResultsText;
    private TextView doneButton;

    /**
     * Cleared on each new search or cleared field, and set only by a row tap.
     */
    private WPRFetisher selectedPerson = null;

    /**
     * Shared with the adapter. Clears happen inside posted runnables, and the search callback
     * appends before posting a refresh.
     */
    private ArrayList<WPRFetisher> results = new ArrayList<>();

    /**
     * Page index sent with the search. It is reset before each search and advanced once a page of
     * results arrives.
     */
    private int page = 0;
    private final int pageSize = 24;

    public RelationSelectFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        activity = (BaseActivity) getContext();
        rootView = inflater.inflate(R.layout.fragment_relation_with_select, container, false);

        bindViews();
        // Without arguments, or without newMe, nothing beyond the touch blocker is wired: no list,
        // search, close or Done handling.
        if(getArguments() != null)
        {
            if(getArguments().containsKey("newMe"))
            {
                MySelf newMe = getArguments().getParcelable("newMe");
                // Reads index 0 of the relation list, so newMe must hold at least one entry, and
                // appends "...".
                relationTypeText.setText(newMe.getRelationWith().get(0).getPartnerWithLabel(activity)+"...");
                AppUtils.enableTouchFade(closeButton);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onBackPressed();
                    }
                });
                setupList();
                setupDoneButton();
            }
        }

        // Consumes every touch on the root so nothing beneath the fragment reacts.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return rootView;
    }

    private void bindViews()
    {
        closeButton = (MyTextView) rootView.findViewById(R.id.close);
        relationTypeText = (MyTextView) rootView.findViewById(R.id.relationType);
        contactsEditText = (MyEditText) rootView.findViewById(R.id.contactsEditText);
        namesList = (ListView) rootView.findViewById(R.id.namesListView);
        loadingProgress = (WhiplrProgressBar) rootView.findViewById(R.id.itemsLoadingProgress);
        noResultsText = (MyTextView) rootView.findViewById(R.id.no_results);
        doneButton = (TextView) rootView.findViewById(R.id.keyboardDone);
    }

    private void setupList()
    {
        namesList.setAdapter(new UsersAdapter(results, activity.getLayoutInflater(), new UsersAdapter.UserListener() {
            @Override
            public void onUserSelected(WPRFetisher person) {
                selectedPerson = person;
                // With the keyboard open, only hides it. The keyboard observer in setupDoneButton
                // then sees selectedPerson set and goes back.
                if(keyboardOpen)
                    AppUtils.hideKeyboard(noResultsText);
                else
                    activity.onBackPressed();
            }
        }));

        contactsEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Each edit gets its own thread, because acquire may block until an earlier search
                // has finished.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Lets only one edit run at a time. The permit is usually released on
                            // the UI thread rather than by this thread, which a Semaphore allows.
                            searchLock.acquire();
                            // One or two characters release at once and leave the current results
                            // and selection as they were.
                            if(editable.length() < 3 && editable.length() != 0)
                            {
                                searchLock.release();
                            }
                            else
                            {
                                // Empty text or three or more characters start over: page 0, an
                                // emptied list and no selection.
                                page = 0;
                                clearResults();
                                selectedPerson = null;

                                if(editable.length() >= 3)
                                {
                                    searchPeople();
                                }
                                else
                                {
                                    // For empty text, the posted refresh shows the no-results text
                                    // and gives the permit back.
                                    clearResults();
                                    refreshResults();
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            searchLock.release();
                        }
                    }
                }).start();
            }
        });
    }

    // Held while a search runs; released once the results are shown or the request fails
    private final Semaphore searchLock = new Semaphore(1);
    /**
     * Sends the trimmed field text under the username key with the current location, page and page
     * size of 24. Each JSON object becomes a WPRFetisher, and a malformed element is logged and
     * skipped. The permit is released by refreshResults on success or by the error callback.
     */
    private void searchPeople()
    {

        ParamList usernameParams = new ParamList("username");
        usernameParams.addValue(contactsEditText.getText().toString().trim());
        HashMap<String, ParamList> searchTerms = new HashMap<String, ParamList>();
        searchTerms.put("username", usernameParams);

        ApiClient.buildUserIdentity().getUserList(activity, GlobalData.getInstance().getLocation(), page, pageSize, searchTerms, true, false, false, new ApiClient.JsonIndexCallback() {
            @Override
            public void onResult(JSONArray json, int result) {
                for(int n=0; n < json.length(); n++) {
                    try {
                        results.add(new WPRFetisher(json.getJSONObject(n)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                page++;
                refreshResults();
            }
        }, new ApiClient.CounterCallback() {
            @Override
            public void onError(int errorCode) {
                searchLock.release();
                activity.showNetworkErrorPopup();
            }
        });
    }

    private void clearResults()
    {
        // Runs on the list's UI thread. Posted runnables run in order, so a clear posted before a
        // refresh always runs before it.
        namesList.post(new Runnable() {
            @Override
            public void run() {
                results.clear();
                ((UsersAdapter)namesList.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    private void refreshResults()
    {
        namesList.post(new Runnable() {
            @Override
            public void run() {
                ((UsersAdapter)namesList.getAdapter()).notifyDataSetChanged();
                // An empty list shows the no-results text and any result hides it.
                if(results.isEmpty()) {
                    rootView.findViewById(R.id.no_results).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.no_results).setVisibility(View.GONE);
                }
                // Releases the permit only after the list and the no-results text show the
                // finished search, so the next waiting edit starts from a settled UI.
                searchLock.release();
            }
        });
    }

    public void setupDoneButton()
    {
        // Done hides itself and the keyboard, and the keyboard observer then handles leaving.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneButton.clearAnimation();
                doneButton.setVisibility(View.GONE);

                AppUtils.hideKeyboard(doneButton);
            }
        });
        observeKeyboard(new KeyboardStateListener() {
            @Override
            public void onKeyboardStateChanged(boolean open) {
                // On keyboard close, Done is hidden, and the fragment goes back if a person was
                // picked while the keyboard was open.
                if(!open) {
                    doneButton.clearAnimation();
                    doneButton.setVisibility(View.GONE);
                    if(selectedPerson != null) activity.onBackPressed();
                } else {
                    doneButton.setVisibility(View.VISIBLE);
                    AppUtils.enableTouchFade(doneButton);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearListeners();
    }

    /**
     * Null until a row is tapped, and null again after any new search or cleared field.
     */
    public WPRFetisher getSelectedPerson() {
        return selectedPerson;
    }
}
