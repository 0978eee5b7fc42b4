/*
 * Shows search results for public groups and tags, with All, Groups and Tags tabs that filter one
 * loaded result list. The first non-empty query, from the initialSearch argument or from
 * setSearchQuery, fetches every match from the server with the ALL filter into allResults.
 * applyScope then keeps the results whose name contains the query, ignoring case, and whose type
 * fits the selected tab, and shows them in the list. Later queries filter only those loaded
 * results until clearSearchQuery or a failed fetch empties searchQuery again. Tapping a tag hands
 * it to the parent fragment; tapping a group opens a blocked overlay, its chat or its details
 * page.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.adapters.GroupSearchAdapter;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.chatutils.PublicGroup;
import com.pelrorel.social_core_lib.entities.GroupSearchResult;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.AppTypes.FilterType;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.ArrayList;

public class GroupSearchTabsFragment extends PopupFragment{
	private BaseActivity activity;
	private View rootView;
	/**
	 * An empty query marks that nothing is loaded, so the next setSearchQuery goes to the server.
	 */
	private String searchQuery = "";
	/**
	 * Replaced as a whole by each server response; it is never filtered in place.
	 */
	private ArrayList<GroupSearchResult> allResults  = new ArrayList<>();
	/**
	 * A single list reused by every applyScope. It is cleared and refilled, and the new adapter
	 * gets this same instance.
	 */
	private ArrayList<GroupSearchResult> filteredResults  = new ArrayList<>();
	/**
	 * Starts on the All tab.
	 */
	private FilterType scope = FilterType.ALL;
	private ListView listView;
	private LinearLayout allTab;
	private LinearLayout groupsTab;
	private LinearLayout tagsTab;
	private View allUnderline;
	private View groupsUnderline;
	private View tagsUnderline;
	private TextView emptyView;
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		activity = (BaseActivity) getActivity();
		rootView   = inflater.inflate(R.layout.fragment_group_search_tabs, null);
		// Inflated with a null parent, the root gets no layout params from the XML: match_parent is set here so the
		// results fill the container and cover the recommendations in it.
		rootView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		bindViews();
		initTabs();
		// With an initialSearch argument the search starts at once; without one, nothing loads
		// until setSearchQuery is called.
		if(getArguments()!=null && getArguments().containsKey("initialSearch"))
		{
			searchQuery = getArguments().getString("initialSearch");
			loadInitialSearch();
		}
		setupTabListeners();
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Prevent any touch events from going to underlying views
				return true;
			}
		});
		return rootView;
	}
	private void showResults(final ArrayList<GroupSearchResult> results)
	{
		// A new adapter is built for each call, with the current query passed to it.
		GroupSearchAdapter adapter = new GroupSearchAdapter(results, activity.getLayoutInflater(), searchQuery);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
			{
				// The position indexes the list this call was given, which matches what the
				// adapter shows.
				final GroupSearchResult result = results.get(position);
				// A tag closes the search on the parent, which must be a PublicGroupsFragment2,
				// and opens that tag's results there.
				if(result.getType() == GroupSearchResult.SearchType.TAG)
				{
					AppUtils.hideKeyboard(emptyView);
					((PublicGroupsFragment2) getParentFragment()).hideSearch();
					((PublicGroupsFragment2) getParentFragment()).openSearchResults(result.getName());
				}
				else
				{
					ApiClient.buildUserIdentity().loadGroupDetails(activity, result.getId(), new ApiClient.GroupDetailsListener() {
						@Override
						public void onGroupLoaded(final PublicGroup group, ArrayList<WPRFetisher> members)
						{
							// The keyboard is hidden before any branch. This happens only once the
							// details have arrived, not on the tap itself.
							AppUtils.hideKeyboard(emptyView);
							// Blocked wins over membership, as in the recommendations screen.
							if(group.isBlocked())
							{
								activity.showTextOverlay(AppUtils.translate(activity,"msg_user_blocked"), AppUtils.translate(activity,"ok67"), null, true, new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										activity.hideOverlay(true);
									}
								});
							}
							else if(group.isMember() && group.getStatus()!= PublicGroup.GroupStatus.PENDING)
							{
								// An active member's chat opens at once if the chat board already
								// lists it; otherwise the board is reloaded first.
								if(GlobalData.getGlobal().getChatBoard().findItem(group.getChatId())!=null)
								{
									openGroupChat(group);
								}
								else
								{
									ApiClient.buildUserIdentity().loadChatBoard(activity, new ApiClient.BoardLoadedCallback() {
										@Override
										public void onComplete()
										{
											openGroupChat(group);
										}

										@Override
										public void onError(int code)
										{
											activity.showNetworkErrorPopup();
										}
									}, new ApiClient.BoardLoadCallback() {
										@Override
										public void onError(int code) {
											activity.showNetworkErrorPopup();
										}
									});
								}
							}
							else
							{
								// Non-members and pending members get the details page, added to
								// the main page fragment from the bottom.
								PublicGroupDetailsFragment fragment = new PublicGroupDetailsFragment();
								Bundle bundle = new Bundle();
								bundle.putString("publicGroupId", result.getId());
								fragment.setArguments(bundle);
								BaseFragment baseFragment = (BaseFragment) activity.getSupportFragmentManager().findFragmentByTag(MainPageFragment.class.getName());
								baseFragment.addChildFragment(fragment, R.anim.slide_in_from_bottom, R.id.mainLayout);
							}
						}

						@Override
						public void onError(int code) {
							activity.showNetworkErrorPopup();
						}
					});
				}
			}
		});
		// The empty-state text shows exactly when the given list is empty.
		if(results.isEmpty())
			emptyView.setVisibility(View.VISIBLE);
		else
			emptyView.setVisibility(View.GONE);
	}
	private void setupTabListeners()
	{
		allTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The visible underline marks the selected tab, so tapping the active tab does
				// nothing. Otherwise the scope changes, the underlines swap and the results are
				// refiltered.
				if(allUnderline.getVisibility()!=View.VISIBLE)
				{
					scope = FilterType.ALL;
					allUnderline.setVisibility(View.VISIBLE);
					groupsUnderline.setVisibility(View.GONE);
					tagsUnderline.setVisibility(View.GONE);
					applyScope();
				}
			}
		});
		groupsTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(groupsUnderline.getVisibility()!=View.VISIBLE)
				{
					scope = FilterType.GROUP;
					groupsUnderline.setVisibility(View.VISIBLE);
					allUnderline.setVisibility(View.GONE);
					tagsUnderline.setVisibility(View.GONE);
					applyScope();
				}
			}
		});
		tagsTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(tagsUnderline.getVisibility()!=View.VISIBLE)
				{
					scope = FilterType.TAG;
					tagsUnderline.setVisibility(View.VISIBLE);
					allUnderline.setVisibility(View.GONE);
					groupsUnderline.setVisibility(View.GONE);
					applyScope();
				}
			}
		});
	}
	private void loadInitialSearch()
	{
		// This always queries the server with the ALL scope, whatever tab is selected. The
		// response replaces allResults and is filtered by the selected tab.
		ApiClient.buildUserIdentity().searchGroupTerms(activity, searchQuery, FilterType.ALL, new ApiClient.GroupSearchCallback() {
			@Override
			public void onResult(ArrayList<GroupSearchResult> results) {
				// applyScope applies whatever query and tab are current when the response arrives.
				allResults = results;
				applyScope();
			}

			@Override
			public void onError(int code) {
				// On failure the empty state is shown and the query is cleared, so the next
				// setSearchQuery tries the server again.
				allResults = new ArrayList<>();
				showResults(allResults);
				clearSearchQuery();
				activity.showNetworkErrorPopup();

			}
		});
	}
	// The first query is fetched from the server; later ones filter the loaded results locally.
	public void setSearchQuery(String searchQuery) {
		String previousQuery = this.searchQuery;
		this.searchQuery = searchQuery;
		// Going from "" to "ca" fetches from the server. Going from "ca" to "cat" filters the "ca"
		// results locally, so any later query is matched only against the first fetch.
		if(previousQuery==null || previousQuery.isEmpty())
		{
			loadInitialSearch();
		}
		else
		{
			applyScope();
		}
	}
	public void clearSearchQuery() {
		// This only resets the query; the loaded and shown results stay as they are.
		searchQuery = "";
	}
	private void applyScope()
	{
		filteredResults.clear();
		for(GroupSearchResult result:allResults)
		{
			// The match is a case-insensitive substring test in the default locale. The query
			// "Cat" matches "cats club", and an empty query matches every result.
			if(result.getName().toLowerCase().contains(searchQuery.toLowerCase()))
			{
				// All keeps every match. Groups keeps GROUP and GROUP_BY_INVITATION. Tags keeps
				// TAG. Any other type shows only under All.
				if(scope == FilterType.ALL)
				{
					filteredResults.add(result);
				}
				else if((scope == FilterType.GROUP && (result.getType() == GroupSearchResult.SearchType.GROUP || result.getType() == GroupSearchResult.SearchType.GROUP_BY_INVITATION)))
				{
					filteredResults.add(result);
				}
				else if(scope == FilterType.TAG && result.getType() == GroupSearchResult.SearchType.TAG)
				{
					filteredResults.add(result);
				}
			}
		}
		showResults(filteredResults);
	}
	private void bindViews()
	{
		listView = (ListView) rootView.findViewById(R.id.listView);
		allTab = (LinearLayout) rootView.findViewById(R.id.allWrapper);
		groupsTab = (LinearLayout) rootView.findViewById(R.id.groupsWrapper);
		tagsTab = (LinearLayout) rootView.findViewById(R.id.tagsWrapper);
		allUnderline = rootView.findViewById(R.id.allUnderLine);
		groupsUnderline = rootView.findViewById(R.id.groupsUnderLine);
		tagsUnderline = rootView.findViewById(R.id.tagsUnderLine);
		emptyView = (TextView) rootView.findViewById(R.id.emptyCase);
	}
	private void initTabs()
	{
		AppUtils.enableTouchFade(allTab);
		AppUtils.enableTouchFade(groupsTab);
		AppUtils.enableTouchFade(tagsTab);
	}

	@Override
	public void showPopup() {

	}

	@Override
	public boolean canOpen(Class fragmentClass) {
		// Always returns false, whatever fragment class is asked about.
		return false;
	}

	@Override
	public void onResult(Intent resultData) {

	}

	@Override
	public void dismissPopup() {

	}
	/**
	 * A new chat is added only when the main page fragment's child manager has no ChatFragment under that
	 * tag. The chat is then added to the main page fragment.
	 */
	private void openGroupChat(PublicGroup publicGroup)
	{
		BaseFragment baseFragment = (BaseFragment) activity.getSupportFragmentManager().findFragmentByTag(MainPageFragment.class.getName());
		Fragment fragment = baseFragment.getChildFragmentManager().findFragmentByTag(ChatFragment.class.getName());
		if(fragment==null)
		{
			fragment = new ChatFragment();
			Bundle b = new Bundle();
			// The new chat gets the group's chat id, a public-group flag set to true and the group
			// itself as a parcelable.
			b.putString("group_chat_id", publicGroup.getChatId());
			b.putBoolean("isPublicGroup", true);
			b.putParcelable("publicGroup", publicGroup);
			fragment.setArguments(b);
			baseFragment.addChildFragment(fragment, R.anim.slide_in_from_right, R.id.mainLayout);
		}
	}
}
