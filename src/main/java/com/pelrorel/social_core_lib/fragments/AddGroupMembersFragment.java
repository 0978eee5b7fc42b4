/*
 * Lets the user build a set of group members from a searchable list and shows each chosen user as
 * a chip. The chips are wrapped inline before the search box inside a RelativeLayout. The initial
 * list combines preselected, favorite and friend users fetched by id with one-to-one chat
 * partners. Typing three or more characters swaps that list for paged username search results, and
 * clearing the text restores it. usersInGroup is the single source of the selection. addChip and
 * removeChip keep it, the adapter's selection state and the chip views in step, and relayoutChips
 * rebuilds every chip from it. Members set through setExistingMembers or setExcludedIds are kept
 * out of the lists.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.adapters.UsersAdapter;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.ParamList;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class AddGroupMembersFragment extends BaseFragment {

    View rootView;
    private BaseActivity hostActivity;
    private ListView namesListView;

    /**
     * Backing list handed to the adapter; setDisplayedUsers clears and refills it in place.
     */
    private ArrayList<WPRFetisher> usersToDisplay = new ArrayList<>();
    private ArrayList<WPRFetisher> usersInGroup = new ArrayList<>();

    private ArrayList<WPRFetisher> favoriteUsers = new ArrayList<>();
    private ArrayList<WPRFetisher> usersIHaveChatsWith = new ArrayList<>();
    private ArrayList<String> preselectedIds = new ArrayList<>();
    /**
     * Ids filtered out of search and chat-partner results by isExistingMember, but not by
     * isExistingMemberId.
     */
    private ArrayList<String> excludedIds = new ArrayList<>();

    private int page = 0;
    private ArrayList<Integer> lineLengths = new ArrayList<>();
    private ArrayList<Integer> lineCounts = new ArrayList<>();
    private int currentLine = 0;

    private EditText searchEditText;
    private int editTextWidth = 0;
    private int lineOffset = 0;
    private int initialWrapperWidth = 0;
    private RelativeLayout namesWrapper;
    /**
     * The chip currently highlighted for deletion; at most one at a time, and null when none.
     */
    private TextView selectedChip = null;

    private GroupMembersListener membersListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_group_add_members, null);
        hostActivity = (BaseActivity) getActivity();

        bindViews();

        setSearchHint();

        // A restored instance reuses the saved lists. A fresh one waits 500 ms before setupAdapter
        // and the network load, so the adapter is only attached once that delayed call runs.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadInitialUsers();
                }
            }, 500);
        }

        setListeners();

        namesWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.requestFocus();
                AppUtils.showKeyboard(searchEditText);
            }
        });

        // Returning true consumes every touch on the root view, so touches do not pass through to
        // views beneath the fragment.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return rootView;
    }

    public void setMembersListener(GroupMembersListener membersListener) {
        this.membersListener = membersListener;
    }

    public void addPreselectedIds(ArrayList<String> ids) {
        if(ids != null) {
            this.preselectedIds.addAll(ids);
        }
    }

    private void bindViews() {
        searchEditText = (EditText) rootView.findViewById(R.id.contactsEditText);
        namesListView = (ListView) rootView.findViewById(R.id.namesListView);
        namesWrapper = (RelativeLayout) rootView.findViewById(R.id.contactsNamesWrapper);
    }

    private void setSearchHint() {
        // Spaces are swapped for non-breaking spaces so the hint stays on one line.
        searchEditText.setHint(AppUtils.translate(hostActivity, "add_to_group").replace(" ", "\u00A0"));
    }

    private void restoreState(Bundle savedInstanceState) {
        // These lists replace the field instances before setupAdapter runs, so the adapter is
        // built over the restored display list.
        usersToDisplay = savedInstanceState.getParcelableArrayList("usersToDisplay");
        usersInGroup = savedInstanceState.getParcelableArrayList("usersInGroup");
        favoriteUsers = savedInstanceState.getParcelableArrayList("favoriteUsers");
        usersIHaveChatsWith = savedInstanceState.getParcelableArrayList("usersIHaveChatsWith");

        setupAdapter();

        setDisplayedUsers(null);

        rootView.findViewById(R.id.itemsLoadingProgress).setVisibility(View.GONE);

        // Chips can only be laid out once the wrapper has real measured widths. This is done on
        // the first global layout, and the listener removes itself so later layouts do not rebuild
        // the chips again.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                relayoutChips();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rootView.getViewTreeObserver()
                            .removeOnGlobalLayoutListener(this);
                } else {
                    rootView.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);
                }
            }
        });

        // Marks every restored member as selected in the adapter so the list rows match the
        // restored chips.
        for (WPRFetisher fetisher : usersInGroup) {
            ((UsersAdapter) namesListView.getAdapter()).select(fetisher);
        }

        ((UsersAdapter) namesListView.getAdapter()).notifyDataSetChanged();
    }

    private void setListeners() {
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Backspace works in two steps. With a chip highlighted, it removes that chip and
                // consumes the key. With an empty search box and members present, it clicks the
                // wrapper's last child to highlight it and lets the key through, so the next
                // backspace deletes it.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (selectedChip != null) {
                        removeChip(selectedChip);

                        return true;
                    } else if (searchEditText.getText().toString().length() == 0 && !usersInGroup.isEmpty()) {
                        namesWrapper.getChildAt(namesWrapper.getChildCount() - 1).performClick();
                    }
                }

                return false;
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Lengths 1 and 2 are ignored. Zero restores the default list and three or more
                // start a fresh search from page 0.
                if (s.length() >= 3 || s.length() == 0) {
                    page = 0;
                    if (s.length() >= 3) {
                        searchUsers();
                    } else {
                        setDisplayedUsers(null);
                    }
                }
            }
        });
    }

    private void searchUsers() {
        ParamList paramList = new ParamList("username");
        paramList.addValue(searchEditText.getText().toString().trim());

        HashMap<String, ParamList> params = new HashMap<>();
        params.put("username", paramList);

        // Requests one page of 24 users matching the trimmed text, at the user's stored location.
        // Existing and excluded members are dropped from the result before it replaces the
        // displayed list, and page advances after each result.
        ApiClient.buildUserIdentity().getUserList(hostActivity, GlobalData.getInstance().getLocation(), page, 24, params, true, false, false, new ApiClient.JsonIndexCallback() {
            @Override
            public void onResult(JSONArray array, int requestId) {
                ArrayList<WPRFetisher> outputList = new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {
                    try {
                        WPRFetisher fetisher = new WPRFetisher(array.getJSONObject(i));

                        if (!isExistingMember(fetisher)) {
                            outputList.add(fetisher);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                page++;

                setDisplayedUsers(outputList);
            }
        }, new ApiClient.CounterCallback() {
            @Override
            public void onError(int requestId) {
                hostActivity.showNetworkErrorPopup();
            }
        });
    }

    private void setupAdapter() {
        lineLengths.add(0);
        lineCounts.add(0);

        UsersAdapter adapter = new UsersAdapter(usersToDisplay, hostActivity.getLayoutInflater(), new UsersAdapter.UserListener() {
            @Override
            public void onUserSelected(WPRFetisher fetisher) {
                // A tap toggles membership. A member's chip is found by its user-id tag and
                // removed, and removeChip notifies the listener through relayoutChips; otherwise a
                // chip is added and the listener is told here.
                if (containsUser(usersInGroup, fetisher.getUserId())) {
                    TextView view = (TextView) namesWrapper.findViewWithTag(fetisher.getUserId());
                    removeChip(view);
                } else {
                    addChip(fetisher);

                    if (membersListener != null) {
                        membersListener.onMembersChanged(usersInGroup);
                    }
                }

                // Clearing the text triggers afterTextChanged with length 0, which puts back the
                // default favorites-and-chats list.
                searchEditText.setText("");
            }
        });
        namesListView.setAdapter(adapter);
    }

    private void loadInitialUsers() {
        ArrayList<String> idsToLoad = new ArrayList<>();

        setupAdapter();

        // Preselected ids are always requested. Favorites and friends are added only when they are
        // not existing members and not already preselected.
        if (!preselectedIds.isEmpty()) {
            idsToLoad.addAll(preselectedIds);
        }

        for (String id : GlobalData.getGlobal().getMySelf().getMyFavorites()) {
            if (!isExistingMemberId(id) && !preselectedIds.contains(id)) {
                idsToLoad.add(id);
            }
        }

        for (String id : GlobalData.getGlobal().getMySelf().getMyAmigos()) {
            if (!isExistingMemberId(id) && !preselectedIds.contains(id)) {
                idsToLoad.add(id);
            }
        }

        ApiClient.buildUserIdentity().fetchFetishers(hostActivity, idsToLoad, new ApiClient.FetisherListener() {
            @Override
            public void onResult(ArrayList<WPRFetisher> fetishers) {
                // The response can arrive after the fragment is detached; touching the views then
                // would fail, so the result is dropped.
                if (!isAdded())
                    return;
                favoriteUsers.addAll(fetishers);

                if (GlobalData.getGlobal().getChatBoard() != null && GlobalData.getGlobal().getChatBoard().getItems() != null) {
                    for (ChatBoardItem item : GlobalData.getGlobal().getChatBoard().getItems()) {
                        // Only one-to-one chats count, and never system or presenter accounts, the
                        // user themself or the configured system user. The partner is also skipped
                        // when they are an existing or excluded member.
                        if(item.getChatType() != ChatBoardItem.ChatType.GROUP
                                && item.getUserProfile() != null
                                && item.getUserProfile().getUserType() != WPRFetisher.UserType.SYSTEM
                                && item.getUserProfile().getUserType() != WPRFetisher.UserType.PRESENTER
                                && !item.getUserProfile().getUserId().equals(GlobalData.getGlobal().getMySelf().getUserId())
                                && !item.getUserProfile().getUserId().equals(ConfigManager.getInstance().getConfig().getSystemUserId())) {

                            if (!isExistingMember(item.getUserProfile())) {
                                usersIHaveChatsWith.add(item.getUserProfile());
                            }
                        }
                    }
                }

                rootView.findViewById(R.id.itemsLoadingProgress).setVisibility(View.GONE);

                setDisplayedUsers(null);

                // Preselected users are turned into chips only after the default list is built,
                // since chips are created from the displayed user objects. The listener is told
                // once afterwards, not once per chip.
                if (!preselectedIds.isEmpty()) {
                    for (WPRFetisher fetisher : usersToDisplay) {
                        if (preselectedIds.contains(fetisher.getUserId())) {
                            addChip(fetisher);
                            ((UsersAdapter) namesListView.getAdapter()).select(fetisher);
                        }
                    }

                    if (membersListener != null) {
                        membersListener.onMembersChanged(usersInGroup);
                    }

                    ((UsersAdapter) namesListView.getAdapter()).notifyDataSetChanged();
                }
            }

            @Override
            public void onError(int requestId) {
                rootView.findViewById(R.id.itemsLoadingProgress).setVisibility(View.GONE);
                hostActivity.showNetworkErrorPopup();
            }
        });
    }

    private void addChip(final WPRFetisher fetisher) {
        // The first chip clears the hint and enlarges the wrapper's padding to make room for the
        // chip rows.
        if (usersInGroup.isEmpty()) {
            searchEditText.setHint("");
            namesWrapper.setPadding(namesWrapper.getPaddingLeft(), namesWrapper.getPaddingTop(), namesWrapper.getPaddingBottom(), AppUtils.dpToPx(35, hostActivity));
        }

        // The two widths are captured once, from the first chip added after a real layout pass,
        // and reused for every later wrap decision.
        if (editTextWidth == 0) {
            editTextWidth = searchEditText.getMeasuredWidth();
        }

        if (initialWrapperWidth == 0) {
            initialWrapperWidth = namesWrapper.getMeasuredWidth() - namesWrapper.getPaddingLeft() - namesWrapper.getPaddingRight();
        }

        usersInGroup.add(fetisher);

        final TextView chip = new TextView(hostActivity);
        chip.setTextSize(16);
        chip.setBackgroundColor(getResources().getColor(R.color.red));
        chip.setTextColor(getResources().getColor(R.color.black));
        chip.setPadding(5, 3, 5, 3);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Chip ids run 1, 2, 3… in insertion order, so the previous chip always has id size-1. The
        // RIGHT_OF and ALIGN_TOP rules chain each chip after the one before it.
        chip.setId(usersInGroup.size());

        chip.setText(fetisher.getUsername().replace(" ", "\u00A0"));
        chip.setMaxLines(1);

        if (usersInGroup.size() > 1) {
            params.addRule(RelativeLayout.RIGHT_OF, usersInGroup.size() - 1);
            params.addRule(RelativeLayout.ALIGN_TOP, usersInGroup.size() - 1);
            params.leftMargin = AppUtils.dpToPx(5, hostActivity);
        }

        namesWrapper.addView(chip, params);

        // Measuring with unspecified specs gives the chip's natural width for the line-length
        // total, before any layout pass.
        chip.measure(0, 0);
        namesWrapper.measure(0, 0);

        lineCounts.set(currentLine, lineCounts.get(currentLine) + 1);
        lineLengths.set(currentLine, lineLengths.get(currentLine) + chip.getMeasuredWidth());

        if(hostActivity.isDebugLogging()) {
            Log.d(getClass().getName(), "tView Width=" + chip.getMeasuredWidth() + ", contactsNamesWrapperWidth=" + namesWrapper.getMeasuredWidth() + ", contactsNamesWrapperInitialWidth=" + initialWrapperWidth + ", linesLengths=" + String.valueOf(lineLengths.get(currentLine)) + ", editTextLength=" + String.valueOf(editTextWidth));
        }

        // Move the chip to a new line when the current line is full
        if (lineLengths.get(currentLine) + (AppUtils.dpToPx(3, hostActivity) * lineCounts.get(currentLine)) >= initialWrapperWidth) {
            // An anchor of 0 clears a RelativeLayout rule, which removes the same-line placement
            // set above.
            params.addRule(RelativeLayout.RIGHT_OF, 0);
            params.addRule(RelativeLayout.ALIGN_TOP, 0);
            params.addRule(RelativeLayout.BELOW, usersInGroup.size() - 1);
            params.leftMargin = AppUtils.dpToPx(0, hostActivity);
            params.topMargin = AppUtils.dpToPx(6, hostActivity);

            currentLine++;
            lineLengths.add(0);
            lineCounts.add(0);
            lineCounts.set(currentLine - 1, lineCounts.get(currentLine - 1) - 1);
            lineLengths.set(currentLine - 1, lineLengths.get(currentLine - 1) - chip.getMeasuredWidth());
            lineCounts.set(currentLine, lineCounts.get(currentLine) + 1);
            lineLengths.set(currentLine, lineLengths.get(currentLine) + chip.getMeasuredWidth());
        }

        RelativeLayout.LayoutParams boxParams = (RelativeLayout.LayoutParams) searchEditText.getLayoutParams();
        // The search box always follows the newest chip, whose id equals the current member count.
        boxParams.addRule(RelativeLayout.RIGHT_OF, usersInGroup.size());
        boxParams.addRule(RelativeLayout.ALIGN_TOP, usersInGroup.size());
        boxParams.topMargin = AppUtils.dpToPx(0, hostActivity);
        boxParams.leftMargin = AppUtils.dpToPx(3, hostActivity);

        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping highlights a chip (white) for backspace deletion. Tapping the
                // highlighted chip again unhighlights it, and tapping another chip moves the
                // highlight to it.
                if (selectedChip == null) {
                    selectedChip = chip;

                    chip.setBackgroundColor(getResources().getColor(R.color.white));

                    searchEditText.requestFocus();
                    AppUtils.showKeyboard(searchEditText);
                } else {
                    selectedChip.setBackgroundColor(getResources().getColor(R.color.red));

                    if (selectedChip == chip) {
                        selectedChip = null;
                    } else {
                        chip.setBackgroundColor(getResources().getColor(R.color.white));
                        selectedChip = chip;
                    }
                }
            }
        });
        chip.setTag(fetisher.getUserId());
        searchEditText.requestFocus();
    }

    private void removeChip(TextView chip) {
        // Removing the last member puts back the hint and the smaller bottom padding.
        if (usersInGroup.size() == 1) {
            searchEditText.setHint(AppUtils.translate(hostActivity, "add_to_group").replace(" ", "\u00A0"));
            namesWrapper.setPadding(namesWrapper.getPaddingLeft(), namesWrapper.getPaddingTop(), namesWrapper.getPaddingBottom(), AppUtils.dpToPx(10, hostActivity));
        }

        for (int i = 0; i < usersInGroup.size(); i++) {
            WPRFetisher fetisher = usersInGroup.get(i);
            // Chips are matched to members by the user-id tag set in addChip.
            if (fetisher.getUserId().equals(chip.getTag())) {
                usersInGroup.remove(fetisher);

                ((UsersAdapter) namesListView.getAdapter()).deselect(fetisher);

                break;
            }
        }

        // All wrapping state and the search box's anchors are reset, because relayoutChips
        // rebuilds every chip from the first line.
        lineLengths.clear();
        lineCounts.clear();

        lineLengths.add(0);
        lineCounts.add(0);

        currentLine = 0;
        lineOffset = 0;

        RelativeLayout.LayoutParams boxParams = (RelativeLayout.LayoutParams) searchEditText.getLayoutParams();
        boxParams.addRule(RelativeLayout.BELOW, 0);
        boxParams.topMargin = AppUtils.dpToPx(0, hostActivity);
        boxParams.addRule(RelativeLayout.ALIGN_TOP, 0);
        boxParams.addRule(RelativeLayout.RIGHT_OF, 0);
        boxParams.leftMargin = AppUtils.dpToPx(0, hostActivity);

        relayoutChips();
    }

    /**
     * Rebuilds all chips so that margins and line breaks are recalculated.
     */
    private void relayoutChips() {
        // A copy is taken and the field cleared because addChip appends to usersInGroup again.
        // Chip ids and line breaks are then recomputed from 1 in the original order.
        ArrayList<WPRFetisher> fetishers = (ArrayList<WPRFetisher>) usersInGroup.clone();
        usersInGroup.clear();

        boolean requestFocus = false;
        if (searchEditText.isFocused()) {
            requestFocus = true;
        }

        // Rebuilding from scratch leaves the search box as the wrapper's first child and the
        // newest chip as its last.
        namesWrapper.removeAllViews();
        namesWrapper.addView(searchEditText);

        // Chip views are recreated, so any highlight is dropped along with them.
        selectedChip = null;

        for (WPRFetisher fetisher : fetishers) {
            addChip(fetisher);
        }

        if (requestFocus) {
            searchEditText.requestFocus();
        }

        if (membersListener != null) {
            membersListener.onMembersChanged(usersInGroup);
        }
    }

    /**
     * A null argument selects the default list: favorites followed by chat partners whose user id
     * is not already present. A non-null list is copied with duplicates by user id removed. Either
     * way the contents are replaced in place.
     */
    private void setDisplayedUsers(ArrayList<WPRFetisher> displayedUsers) {
        usersToDisplay.clear();

        if (displayedUsers != null) {
            for (WPRFetisher fetisher : displayedUsers) {
                if (!containsUser(usersToDisplay, fetisher.getUserId())) {
                    usersToDisplay.add(fetisher);
                }
            }
        } else {
            usersToDisplay.addAll(favoriteUsers);

            for (WPRFetisher fetisher : usersIHaveChatsWith) {
                if (!containsUser(usersToDisplay, fetisher.getUserId())) {
                    usersToDisplay.add(fetisher);
                }
            }
        }

        ((UsersAdapter) namesListView.getAdapter()).notifyDataSetChanged();

        // The "no results" view is toggled after the list update is posted, so it reflects the
        // list the adapter now holds.
        namesListView.post(new Runnable() {
            @Override
            public void run() {
                if (usersToDisplay.isEmpty()) {
                    rootView.findViewById(R.id.no_results).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.no_results).setVisibility(View.GONE);
                }
            }
        });
    }

    private boolean containsUser(ArrayList<WPRFetisher> list, String id) {
        for (WPRFetisher fetisher : list) {
            if (fetisher.getUserId().equals(id)) {
                return true;
            }
        }

        return false;
    }

    public void setExcludedIds(ArrayList<String> excludedIds) {
        this.excludedIds = excludedIds;
    }

    HashMap<String, WPRFetisher> memberMap;
    /**
     * Existing members are indexed by user id for the membership checks, and any already on
     * display are pruned from the current list.
     */
    public void setExistingMembers(ArrayList<WPRFetisher> members) {
        memberMap = new HashMap<>();
        for (WPRFetisher member : members) {
            memberMap.put(member.getUserId(), member);
        }

        Iterator<WPRFetisher> it = usersToDisplay.iterator();
        while (it.hasNext()) {
            WPRFetisher fetisher = it.next();
            if (isExistingMember(fetisher)) {
                it.remove();
            }
        }
    }

    /**
     * True when the user is an existing member or in the excluded ids. Either source may be null
     * and is then skipped.
     */
    private boolean isExistingMember(WPRFetisher fetisher) {
        return (memberMap != null && memberMap.containsKey(fetisher.getUserId()))
                || (excludedIds != null && excludedIds.contains(fetisher.getUserId()));
    }

    /**
     * Checks existing members only; the excluded ids are not consulted here.
     */
    private boolean isExistingMemberId(String userId) {
        return (memberMap != null && memberMap.containsKey(userId));
    }

    public interface GroupMembersListener {
        void onMembersChanged(ArrayList<WPRFetisher> members);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The four lists saved here are the ones restoreState reads back under the same keys.
        outState.putParcelableArrayList("usersToDisplay", usersToDisplay);
        outState.putParcelableArrayList("usersInGroup", usersInGroup);
        outState.putParcelableArrayList("favoriteUsers", favoriteUsers);
        outState.putParcelableArrayList("usersIHaveChatsWith", usersIHaveChatsWith);

        super.onSaveInstanceState(outState);
    }
}
