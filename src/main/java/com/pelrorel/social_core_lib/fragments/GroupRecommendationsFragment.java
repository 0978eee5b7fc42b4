/*
 * Shows three recommendation sections (recent searches, trending, recommended), filled from one
 * asynchronous server call, and sends a tap on a row either to a group chat, a group details
 * screen or the parent fragment's search. onCreateView binds the views, styles and wires the three
 * "more" links, then starts loadRecommendations. The callback stores the three full lists in
 * fields. It shows at most maxPerSection rows per section and hides empty sections. The "more"
 * links later read those same fields, so until the callback has run they do nothing. Group rows
 * load the group's details and then choose blocked overlay, chat or details page from the group's
 * membership state.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.chatutils.PublicGroup;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.entities.GroupSearchResult;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.ArrayList;

public class GroupRecommendationsFragment extends PopupFragment implements View.OnClickListener {
	private BaseActivity activity;
	private View rootView;
	private LinearLayout recentSearchesData;
	private LinearLayout trendingData;
	private LinearLayout recommendedData;
	private TextView recentSearchesMore;
	private TextView trendingMore;
	private TextView recommendedMore;
	private RelativeLayout recentHeader;
	private RelativeLayout trendingHeader;
	private RelativeLayout recommendedHeader;
	private WhiplrProgressBar progressBar;
	/**
	 * Stay null until loadRecommendations succeeds; openFullList checks for null so an early tap
	 * on a "more" link does nothing.
	 */
	ArrayList<GroupSearchResult> recentSearches;
	ArrayList<GroupSearchResult> trendingResults;
	ArrayList<GroupSearchResult> recommendedResults;
	/**
	 * Caps the rows per section: with 5 results the loop adds rows 1 to 3, count reaches 3 and it
	 * breaks; with 2 results both rows are added.
	 */
	private final int maxPerSection = 3;
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		activity = (BaseActivity) getActivity();
		// With a null parent, the root gets no layout params from the XML, which is why
		// MATCH_PARENT params are set on it further down.
		rootView   = inflater.inflate(R.layout.fragment_group_recommendations, null);
		bindViews();
		enableTouchFades();
		setMoreClickListeners();
		applyMoreLinkStyle();
		// Starts the asynchronous load last, after the views it fills are bound.
		loadRecommendations();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(params);
		rootView.requestLayout();
		return rootView;
	}
	private void applyMoreLinkStyle() {
		String labelText = AppUtils.translate(activity, "more_key");
		SpannableString spannableString = new SpannableString(labelText);
		// The underline spans the whole translated label. The one spannable is reused as the text
		// of all three links.
		spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		recentSearchesMore.setText(spannableString);
		trendingMore.setText(spannableString);
		recommendedMore.setText(spannableString);
	}
	private void bindViews()
	{
		recentSearchesData = (LinearLayout) rootView.findViewById(R.id.recentSearchesData);
		trendingData = (LinearLayout) rootView.findViewById(R.id.trendingData);
		recommendedData = (LinearLayout) rootView.findViewById(R.id.recommendedData);
		recentSearchesMore = (TextView) rootView.findViewById(R.id.recentSearchesMore);
		trendingMore = (TextView) rootView.findViewById(R.id.trendingMore);
		recommendedMore = (TextView) rootView.findViewById(R.id.recommendedMore);
		recentHeader  = (RelativeLayout) rootView.findViewById(R.id.recentHeader);
		recommendedHeader = (RelativeLayout) rootView.findViewById(R.id.recommendedHeader);
		trendingHeader = (RelativeLayout) rootView.findViewById(R.id.trendingHeader);
		progressBar = (WhiplrProgressBar) rootView.findViewById(R.id.pBar);
	}
	private void loadRecommendations()
	{
		ApiClient.buildUserIdentity().loadRecommendedGroups(activity, new ApiClient.GroupSearchResultsCallback() {
			@Override
			public void onResult(ArrayList<GroupSearchResult> recentSearches, ArrayList<GroupSearchResult> trending, ArrayList<GroupSearchResult> recomended)
			{
				int count = 0;
				// The full lists are kept, not just the shown rows, so "more" can pass every
				// result on.
				GroupRecommendationsFragment.this.recentSearches = recentSearches;
				GroupRecommendationsFragment.this.trendingResults = trending;
				GroupRecommendationsFragment.this.recommendedResults = recomended;
				// An empty section has its header and row container hidden; its loop below then
				// adds nothing.
				if(recentSearches.isEmpty())
				{
					recentHeader.setVisibility(View.GONE);
					recentSearchesData.setVisibility(View.GONE);
				}
				if(trending.isEmpty())
				{
					trendingHeader.setVisibility(View.GONE);
					trendingData.setVisibility(View.GONE);
				}
				if(recomended.isEmpty())
				{
					recommendedHeader.setVisibility(View.GONE);
					recommendedData.setVisibility(View.GONE);
				}
				// Each loop adds a row first, then counts and breaks, so count is reset to 0
				// before each section.
				for(GroupSearchResult result:recentSearches)
				{
					addResultRow(result, recentSearchesData);
					count++;
					if(count>=maxPerSection)
						break;
				}
				count = 0;
				for(GroupSearchResult result:trending)
				{
					addResultRow(result, trendingData);
					count++;
					if(count>=maxPerSection)
						break;
				}
				count = 0;
				for(GroupSearchResult result:recomended)
				{
					addResultRow(result, recommendedData);
					count++;
					if(count>=maxPerSection)
						break;
				}
				// The progress bar is hidden only on success.
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onError(int code)
			{
				// On failure the sections are left as inflated and the list fields stay null.
				activity.showNetworkErrorPopup();
			}
		});
	}
	private void addResultRow(final GroupSearchResult result, final LinearLayout parent)
	{
		RelativeLayout resultsRow = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.group_recommendation_row, null);
		TextView text1 = (TextView) resultsRow.findViewById(R.id.text1);
		text1.setText(result.getName());
		TextView text2 = (TextView) resultsRow.findViewById(R.id.text2);
		// Group results show a member count, everything else a result count. A GROUP with count 12
		// reads "12 " plus the users_key translation.
		if (result.getType() == GroupSearchResult.SearchType.GROUP || result.getType() == GroupSearchResult.SearchType.GROUP_BY_INVITATION)
			text2.setText(result.getCount() + " " + AppUtils.translate(activity,"users_key"));
		else
			text2.setText(result.getCount() + " " + AppUtils.translate(activity,"results_key"));
		parent.addView(resultsRow);
		// Each handled type gets its own icon; any other type keeps the icon from the row layout.
		if(result.getType()==GroupSearchResult.SearchType.RECENT_SEARCH)
		{
			ImageView icon = (ImageView) resultsRow.findViewById(R.id.icon);
			icon.setImageResource(R.drawable.result_icon);
		}
		else if(result.getType()==GroupSearchResult.SearchType.GROUP)
		{
			ImageView icon = (ImageView) resultsRow.findViewById(R.id.icon);
			icon.setImageResource(R.drawable.result_groups);
		}
		else if(result.getType()==GroupSearchResult.SearchType.GROUP_BY_INVITATION)
		{
			ImageView icon = (ImageView) resultsRow.findViewById(R.id.icon);
			icon.setImageResource(R.drawable.result_locked_group);
		}
		else if(result.getType()==GroupSearchResult.SearchType.TAG)
		{
			ImageView icon = (ImageView) resultsRow.findViewById(R.id.icon);
			icon.setImageResource(R.drawable.hashtag);
		}
		resultsRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A recent search is handed back to the parent, which must be a
				// PublicGroupsFragment2 or the cast throws ClassCastException.
				if(result.getType()== GroupSearchResult.SearchType.RECENT_SEARCH)
				{
					((PublicGroupsFragment2)getParentFragment()).setSearchQuery(result.getName());
				}
				else
				{
					// Every other type is treated as a group and fetched by id before deciding
					// where to go.
					ApiClient.buildUserIdentity().loadGroupDetails(activity, result.getId(), new ApiClient.GroupDetailsListener() {
						@Override
						public void onGroupLoaded(final PublicGroup group, ArrayList<WPRFetisher> members) {
							// Blocked is checked first, so a blocked group shows the overlay even
							// when the user is a member.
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
								// For an active member the chat opens at once if the chat board
								// already has the group's chat id. Otherwise the board is reloaded
								// and the chat opens when loading completes.
								if(GlobalData.getGlobal().getChatBoard().findItem(group.getChatId())!=null)
								{
									openGroupChat(group);
								}
								else
								{
									// Both error callbacks of the board load show the same network
									// error popup.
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
								// Non-members and pending members get the details page, found by
								// the publicGroupId argument.
								AppUtils.hideKeyboard(recommendedMore);
								PublicGroupDetailsFragment fragment = new PublicGroupDetailsFragment();
								Bundle bundle = new Bundle();
								bundle.putString("publicGroupId", result.getId());
								fragment.setArguments(bundle);
								// The details page is added as a child of the fragment tagged with
								// MainPageFragment's class name, sliding in from the bottom into
								// mainLayout.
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
	}
	private void setMoreClickListeners() {
		recentSearchesMore.setOnClickListener(this);
		trendingMore.setOnClickListener(this);
		recommendedMore.setOnClickListener(this);
	}
	private void enableTouchFades() {
		AppUtils.enableTouchFade(recentSearchesMore);
		AppUtils.enableTouchFade(trendingMore);
		AppUtils.enableTouchFade(recommendedMore);
	}

	@Override
	public void showPopup() {

	}

	/**
	 * Always returns false, whatever fragment class is asked about.
	 */
	@Override
	public boolean canOpen(Class fragmentClass) {
		return false;
	}

	@Override
	public void onResult(Intent resultData) {

	}

	@Override
	public void dismissPopup() {

	}

	@Override
	public void onClick(View view) {
		// Each link id maps to a type string and its stored full list.
		if(view.getId() == R.id.recentSearchesMore)
		{
			openFullList("recent", recentSearches);
		}
		else if(view.getId() == R.id.trendingMore)
		{
			openFullList("trending", trendingResults);
		}
		else if(view.getId() == R.id.recommendedMore)
		{
			openFullList("recommended", recommendedResults);
		}
	}
	private void openFullList(String type, ArrayList<GroupSearchResult> list)
	{
		if(list!=null)
		{
			// The "more" link is only used as a view from which the keyboard can be hidden.
			AppUtils.hideKeyboard(recentSearchesMore);
			MoreRecommendationsFragment fragment = new MoreRecommendationsFragment();
			Bundle b = new Bundle();
			b.putString("type", type);
			// The whole stored list goes under "list", not only the rows shown.
			b.putParcelableArrayList("list", list);
			fragment.setArguments(b);
			BaseFragment baseFragment = (BaseFragment) activity.getSupportFragmentManager().findFragmentByTag(MainPageFragment.class.getName());
			baseFragment.addChildFragment(fragment, R.anim.slide_in_from_right, R.id.mainLayout);
		}
	}
	private void openGroupChat(PublicGroup publicGroup)
	{
		// A chat is opened only when no ChatFragment with that tag exists in the main page's child
		// manager.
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
