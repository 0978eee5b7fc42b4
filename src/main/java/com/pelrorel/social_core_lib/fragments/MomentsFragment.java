/*
 * Shows a paged, filterable feed of photo posts, with a drop-down list of categories, events and
 * competitions, a sort menu, and a countdown banner for a competition. onCreateView binds the
 * views, restores saved or passed filters, and starts three server requests: category counts,
 * active competitions and the first feed page. Every feed request goes through loadMoments. It
 * records the filter in categoryId, eventId and competitionId, builds the query on a worker thread
 * and appends the results to posts on the UI thread. Paging, refresh and sort changes repeat the
 * recorded filter, using loadedCount as the offset.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrorel.social_core_lib.activities.AddPhotosTabbedActivity;
import com.pelrorel.social_core_lib.activities.FeedCommentsActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.activities.ProfilesPagerActivity;
import com.pelrorel.social_core_lib.activities.SignUpActivity;
import com.pelrorel.social_core_lib.adapters.MomentsCategoryAdapter;
import com.pelrorel.social_core_lib.adapters.PostFeedAdapter;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.chatutils.PublicGroup;
import com.pelrorel.social_core_lib.customviews.AnimatedExpandableListView;
import com.pelrorel.social_core_lib.customviews.SharePopupMenu;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.interfaces.ScrollListener;
import com.pelrorel.social_core_lib.entities.Competition;
import com.pelrorel.social_core_lib.entities.Event;
import com.pelrorel.social_core_lib.entities.ParamList;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.feed.Post;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.utils.ImageUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the PopupFragment hooks as no-ops and uses itself as the click listener for the
 * header, sort and banner views that setClickListeners registers.
 */
public class MomentsFragment extends PopupFragment implements View.OnClickListener {
	
	/**
	 * Header bar that fades out when the list is scrolled down and fades back in when it is
	 * scrolled up; it consumes its own touches.
	 */
	private RelativeLayout header;
	ListView momentsList;
	private WhiplrProgressBar progressBar;
	private PostFeedAdapter postAdapter;
	
	/**
	 * Number of posts asked for per request; also part of the end-of-list test in onScroll.
	 */
	private final int pageSize = 24; 
	/**
	 * Read only by the end-of-list test in onScroll, which sets it to pageSize after the first
	 * time it fires, so the next trigger needs 48 rows instead of 24.
	 */
	private int pageStart = 0;
	/**
	 * Offset passed to getFeed. It grows by the size of each accepted page on the UI thread, and
	 * every filter change sets it back to 0 so the next request starts from the top.
	 */
	private int loadedCount = 0;
	private boolean firstLoad = true;
	/**
	 * scrolledDown and scrolledUp latch the last direction, so the header fade and the
	 * ScrollListener call fire once per change of direction rather than on every scroll event.
	 */
	private boolean scrolledDown = false;
	private boolean scrolledUp = false;
	/**
	 * First visible row seen on the previous onScroll call; a change in it only re-baselines
	 * lastScrollTop.
	 */
	private int lastFirstVisibleItem = 0;
	private TextView noMomentsText;
	private String logTag = "MomentsFragmentTag";
	
	/**
	 * loadMoments overwrites categoryId, eventId and competitionId on every call, and
	 * reloadMoments, refreshMoments and onEndReached read them back to repeat the last request;
	 * categoryId 0 means all photos, unsetId means an event or competition filter.
	 */
	public int categoryId = 0;
	public String eventId = "";
	public String competitionId = "";
	/**
	 * Pixel height of the category list, measured once by the global layout listener; it is the
	 * slide distance in showCategoryList and hideCategoryList.
	 */
	int categoryListHeight = 0;
	/**
	 * Sentinel category id telling loadMoments and loadCategoryCounts that no regular category
	 * applies; no server category can equal it, so nothing is marked chosen when it is passed.
	 */
	private int unsetId = -1000;
	private AnimatedExpandableListView categoryList;
	private MomentsCategoryAdapter categoryAdapter;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Rebuilt by loadCategoryCounts: index 0 is the synthetic all entry, then the server
	 * categories, then the competitions group (id -2) and the events group (id -1) when they have
	 * children.
	 */
	private ArrayList<MomentsCategoryAdapter.Category> categories  = new ArrayList<MomentsCategoryAdapter.Category>();
	private ArrayList<MomentsCategoryAdapter.ChildItem> eventItems  = new ArrayList<MomentsCategoryAdapter.ChildItem>();
	private ArrayList<MomentsCategoryAdapter.ChildItem> competitionItems  = new ArrayList<MomentsCategoryAdapter.ChildItem>();
	private LayoutInflater layoutInflater;
	private ImageView compInfoIcon;
	private ImageView dropDownIcon;
	private int lastScrollTop = 0;
	/**
	 * One permit, so at most one getFeed request is in flight; the worker takes it in loadMoments
	 * and the feed callback gives it back.
	 */
	private Semaphore loadLock = new Semaphore(1);
	private RelativeLayout compDetailsWrapper;
	private TextView compDetailsText;
	private ImageView compVerifiedIcon;

	private TextView categoryTitle;
	private View categoryWrapper;
	private MainActivity mainActivity;
	private View rootView;

	/**
	 * Post owners keyed by user id; each accepted page merges its users in, and the post adapter
	 * reads the same map to draw owners.
	 */
	HashMap<String, WPRFetisher> usersById = new HashMap<String, WPRFetisher>();
	/**
	 * Backing list for the post adapter; click handlers replace it with a new list and a new
	 * adapter together, because loadMoments appends to whatever this field holds when its UI
	 * runnable runs.
	 */
	ArrayList<Post> posts = new ArrayList<Post>();
	private TextView createButton;
	private ImageView filterIcon;

	/**
	 * Index of the chosen group in categories and of the chosen child inside it, -1 when none;
	 * selectedChild is meaningful only when the chosen group is the events or competitions group.
	 */
	private int selectedGroup = -1;
	private int selectedChild = -1;
	private int lastExpandedGroup = -1;
	/**
	 * Competition behind the banner, set by loadActiveCompetitions; a tap on the banner opens its
	 * fragment.
	 */
	Competition competition = null;
	private boolean hasActiveCompetition = false;
	/**
	 * While true, closing the category list or the sort menu shows the banner again and scroll
	 * handling may fade it.
	 */
	private boolean hasCompetitionBanner = false;
	private RelativeLayout sortMenu;
	private TextView sortLocationText;
	private TextView sortTimeText;
	private TextView sortLikesText;
	/**
	 * Competition id of the last competition child tapped; the info icon looks it up in the global
	 * competition map.
	 */
	private String currentCompetitionId = "";
	/**
	 * A one-second ticker that re-runs updateCompetitionBanner while a competition is upcoming or
	 * running; it is cancelled in onDestroyView and before a new banner is set.
	 */
	private Handler bannerHandler;
	private Runnable bannerUpdater;
 	private final int sortTimeType = 1; 
 	private final int sortLocationType = 2; 
 	private final int sortLikesType = 3; 
 	/**
 	 * Chooses the sort order passed to getFeed and the icon drawn on the filter button.
 	 */
 	private int sortMode = sortTimeType; //1 - time, 2 - location, 3 - likes

	private boolean filterMenuOpen = false;
	private RelativeLayout anonLayout;
	private TextView anonSignupButton;
	/**
	 * Event or competition id handed in through the arguments. Both are saved in the instance
	 * state, and in refreshMoments launchCompetitionId takes precedence over competitionId.
	 */
	String launchEventId = null, launchCompetitionId = null;
	String competitionName = null;
	String topPicUrl = null;
	private boolean loadingFlag = false;
	private ImageView pgIndicator;
	/**
	 * publicGroupId, groupMembers and publicGroup are filled when a category with a public group
	 * label is chosen, and read when the group indicator is tapped.
	 */
	private String publicGroupId = "";
	private ArrayList<WPRFetisher> groupMembers = new ArrayList<WPRFetisher>();
	private PublicGroup publicGroup;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		layoutInflater = inflater;
	    mainActivity = (MainActivity) getActivity();
		// Inflated without a parent; the view is returned as the fragment's view at the end of
		// this method.
		rootView = mainActivity.getLayoutInflater().inflate(R.layout.moments_page_layout, null);
		
		AppPreferences.getInstance().setCompetitionShouldShow(mainActivity, true);
		
		// Binding must come first, because the listener, style and later setup steps all
		// dereference the view fields it fills.
		bindViews(rootView);
        setClickListeners();
        applyViewStyles();
        posts.clear();
        
        // Anonymous or unknown users get an overlay whose touch listener consumes every event, so
        // the feed underneath cannot be used; only the signup button inside it reacts.
        if (GlobalData.getInstance().getMySelf() == null || GlobalData.getInstance().getMySelf().isAnonymous()) {
			anonLayout.setVisibility(View.VISIBLE);
			anonLayout.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			anonSignupButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AppUtils.trackEvent(mainActivity, "anonymous header signup button shots feed", "anonymous header", null);
					startActivity(new Intent(mainActivity, SignUpActivity.class));
				}
			});
		}
        
        // The saved sort is restored from the "currentSort" key that
        // onSaveInstanceState writes.
        if(savedInstanceState !=null) {
			if(savedInstanceState.containsKey("category_id"))
				categoryId = savedInstanceState.getInt("category_id");
			
			if(savedInstanceState.containsKey("currentSort"))
				sortMode = savedInstanceState.getInt("currentSort");
			
			// If both an event and a competition id were saved, two loads are queued; the
			// competition call runs second, so its filter is what the fields hold afterwards.
			if(savedInstanceState.getString("evId") != null){
				loadMoments(unsetId, savedInstanceState.getString("evId"), null, null);
			}
			if(savedInstanceState.getString("compId") != null){
				loadMoments(unsetId, null, savedInstanceState.getString("compId"), null);
			}
		}
		
        // The adapter wraps the same posts list that any restored load will append to, so starting
        // those loads before this line loses nothing.
        postAdapter = new PostFeedAdapter(posts, usersById, inflater, adapterListener);
        momentsList.setAdapter(postAdapter);
        
        // Passing unsetId fetches the counts without marking any regular category as chosen.
        loadCategoryCounts(inflater, unsetId, null, null);
        
        // Flavors other than WHIPLR get 50dp of bottom padding so the last post is not hidden
        // behind the bottom of the screen.
        if(ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR){
    		momentsList.setPadding(momentsList.getPaddingLeft(), momentsList.getPaddingTop(), 
    				momentsList.getPaddingRight(), AppUtils.dpToPx(50, mainActivity));
    	}
        Log.d(logTag, "requested moments count");
        
    	loadActiveCompetitions();
        
        initScrollListener();
        
        // An eventId argument wins over a competitionId argument. Each branch installs an empty
        // category adapter until the counts request replaces it, then loads the feed with the
        // optional top picture.
        if(getArguments()!= null){
        	topPicUrl = null;
			if(getArguments().containsKey("eventId")){
				launchEventId = getArguments().getString("eventId");
				if(getArguments().containsKey("top_pic"))
					topPicUrl = getArguments().getString("top_pic");
				categoryAdapter = new MomentsCategoryAdapter(mainActivity);
				loadCategoryCounts(inflater, unsetId, launchEventId, null);
				categoryAdapter.notifyDataSetChanged();
				categoryList.setAdapter(categoryAdapter);
				
				loadMoments(unsetId, launchEventId, null, topPicUrl);
			}
				
			else if(getArguments().containsKey("competitionId")){
				launchCompetitionId = getArguments().getString("competitionId");
				if(getArguments().containsKey("top_pic"))
					topPicUrl = getArguments().getString("top_pic");
				if(getArguments().containsKey("competitionName"))
					competitionName  = getArguments().getString("competitionName");
				categoryTitle.setText(competitionName);
				categoryAdapter = new MomentsCategoryAdapter(mainActivity);
				loadCategoryCounts(inflater, unsetId, null, launchCompetitionId);
				categoryAdapter.notifyDataSetChanged();
				categoryList.setAdapter(categoryAdapter);
				loadMoments(unsetId, null, launchCompetitionId, topPicUrl);
			}
		}
		else {
			// Without arguments the feed uses categoryId, which is 0 (all) or the restored
			// category.
			loadMoments(categoryId, null, null, null);
			if(postAdapter != null){
				postAdapter.notifyDataSetChanged();
			}
		}
			
		//moments page binding click listeners
		categoryList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Any group tap clears the empty-state text, indicator and info icon, and starts a
				// fresh list and adapter before deciding what to load.
				noMomentsText.setVisibility(View.GONE);
				pgIndicator.setVisibility(View.GONE);
				pgIndicator.setVisibility(View.GONE);
				compInfoIcon.setVisibility(View.GONE);
				loadedCount = 0;
				posts = new ArrayList<Post>();
				postAdapter = new PostFeedAdapter(posts, usersById, inflater, adapterListener);
				
				// Groups -1 and -2 are the expandable events and competitions groups; every other
				// id is a plain category that loads directly.
				if (categories.get(groupPosition).id != -1 && categories.get(groupPosition).id != -2){
					
					// Tapping the already chosen category deselects it and falls back to all
					// photos (category 0).
					if (categories.get(groupPosition).chosen){ //if clicked on the selected one
						categories.get(groupPosition).chosen = false;
						topPicUrl = null;
						loadMoments(0, null, null, null);
						categoryTitle.setText(AppUtils.translate(mainActivity, "moments_photos_cat_all"));
						selectedGroup = groupPosition;
						categoryAdapter.notifyDataSetChanged();
						postAdapter.notifyDataSetChanged();
						momentsList.setAdapter(postAdapter);
						categoryList.clearAnimation();
						categoryList.setVisibility(View.GONE);
						if(hasCompetitionBanner){
							compDetailsWrapper.setVisibility(View.VISIBLE);
						}
						// Returning false lets the list run its default group handling after the
						// list has been hidden.
						return false;
					}
					
					else {
						//checks if there is already a category or subcategory selected. sets the chosen to false.
						if ( selectedGroup != -1){
							if(categories.get(selectedGroup).id == -1 || categories.get(selectedGroup).id == -2){
								categories.get(selectedGroup).children.get(selectedChild).selected = false;
								categories.get(selectedGroup).chosen = false;
								categoryList.animateCollapseGroup(selectedGroup);
							}
							else{
								categories.get(selectedGroup).chosen = false;
							}
						}
									
						// The clicked group view's id is used as the category id; 0 means the all
						// entry and gets the plain title.
						if (v.getId() == 0){
							categoryTitle.setText(AppUtils.translate(mainActivity, "moments_photos_cat_all"));
							pgIndicator.setVisibility(View.GONE);
						}
						else{
							// For example, id 7 with 12 posts shows the translation of
							// moments_photos_cat_7 followed by " (12)".
							categoryTitle.setText(AppUtils.translate(mainActivity, "moments_photos_cat_"+v.getId()) 
									+ " (" + categories.get(groupPosition).count + ")");
							// A label holds a public group id. The group details arrive
							// asynchronously and feed the indicator click, and onError leaves the
							// previous group values in place.
							if(categories.get(groupPosition).label != null){
								pgIndicator.setVisibility(View.VISIBLE);
								publicGroupId = categories.get(groupPosition).label ;
								ApiClient.buildUserIdentity().loadGroupDetails(inflater.getContext(), publicGroupId, new ApiClient.GroupDetailsListener() {
									
									@Override
									public void onGroupLoaded(PublicGroup group, ArrayList<WPRFetisher> members) {
										publicGroup = group;
										groupMembers  = members;
										
									}
									
									@Override
									public void onError(int id) {
										
									}
								});
							}
						}
							
						posts = new ArrayList<Post>();
						loadedCount = 0;
						postAdapter = new PostFeedAdapter(posts, usersById, inflater, adapterListener);
						compInfoIcon.setVisibility(View.GONE);
						// Choosing a category resets the sort to time. It starts the load before
						// swapping in the new adapter, which is fine because results land in the
						// posts field that the adapter wraps.
						if(v.getId() >= 0){
							sortMode = sortTimeType;
							sortTimeText.setTextColor(ContextCompat.getColor(mainActivity, R.color.red));
							sortLocationText.setTextColor(ContextCompat.getColor(mainActivity, R.color.text_default_color));
							sortLikesText.setTextColor(ContextCompat.getColor(mainActivity, R.color.text_default_color));
							filterIcon.setImageResource(R.drawable.sort_time);
							topPicUrl = null;
							loadMoments(v.getId(), null, null, null);
							selectedGroup = groupPosition;
							momentsList.setAdapter(postAdapter);
							categories.get(groupPosition).chosen = true;
							// A fresh category adapter over the same categories list redraws the
							// changed chosen flags.
							categoryAdapter = new MomentsCategoryAdapter(mainActivity);
							categoryAdapter.setCategories(categories);
							categoryAdapter.notifyDataSetChanged();
							categoryList.clearAnimation();
							categoryList.setVisibility(View.GONE);
							if(hasCompetitionBanner){
								compDetailsWrapper.setVisibility(View.VISIBLE);
							}
							
							return false;
						}
					}
				}
				else{
					// Special groups only toggle expansion with animation: the previously expanded
					// one collapses first, and returning true stops the list's own expand
					// handling.
					if (categoryList.isGroupExpanded(lastExpandedGroup))
						categoryList.animateCollapseGroup(lastExpandedGroup);
					if (categoryList.isGroupExpanded(groupPosition)) {
						categoryList.animateCollapseGroup(groupPosition);
				    } 
					else {
						categoryAdapter.notifyDataSetChanged();
				        categoryList.animateExpandGroup(groupPosition);
				    }
					lastExpandedGroup = groupPosition;
				}
				return true;
			}
		});
		
		// Child rows are events or competitions inside the special groups; their JSON data
		// supplies the ids, names and counts.
		categoryList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, 
					int groupPosition, int childPosition, long id) {
				
				// Tapping the selected child undoes it: the sort goes back to time, all photos
				// load, and selectedGroup and selectedChild return to -1.
				if ((categories.get(groupPosition)).children.get(childPosition).selected){ //if clicked on the selected one
					
					sortMode = sortTimeType;
					sortTimeText.setTextColor(ContextCompat.getColor(mainActivity, R.color.red));
					sortLocationText.setTextColor(ContextCompat.getColor(mainActivity, R.color.text_default_color));
					sortLikesText.setTextColor(ContextCompat.getColor(mainActivity, R.color.text_default_color));
					filterIcon.setImageResource(R.drawable.sort_time);
					posts = new ArrayList<Post>();
					loadedCount = 0;
					postAdapter = new PostFeedAdapter(posts, usersById, inflater, adapterListener);
					(categories.get(groupPosition)).children.get(childPosition).selected = false;
					(categories.get(groupPosition)).chosen = false;
					topPicUrl = null;
					loadMoments(0, null, null, null);
					selectedGroup = -1;
					selectedChild = -1;
					categoryTitle.setText(AppUtils.translate(mainActivity, "moments_photos_cat_all"));
					categoryAdapter.notifyDataSetChanged();
					postAdapter.notifyDataSetChanged();
					momentsList.setAdapter(postAdapter);
					categoryList.animateCollapseGroup(groupPosition);
					categoryList.clearAnimation();
					compInfoIcon.setVisibility(View.GONE);
					categoryList.setVisibility(View.GONE);
					if(hasCompetitionBanner){
						compDetailsWrapper.setVisibility(View.VISIBLE);
					}
				}
				else { //click on a different one
					// Before a new child is chosen, the previous choice is cleared. For a special
					// group, the child flag is cleared only if that group is still marked chosen.
					if (selectedGroup != -1){
						if(categories.get(selectedGroup).id == -1 || categories.get(selectedGroup).id == -2){
							if((categories.get(selectedGroup).id == -1 || categories.get(selectedGroup).id == -2)
									&& categories.get(selectedGroup).chosen){
								categories.get(selectedGroup).children.get(selectedChild).selected = false;
								categories.get(selectedGroup).chosen = false;
							}
						}
						else{
							categories.get(selectedGroup).chosen = false;
						}
					}
					
					posts = new ArrayList<Post>();
					loadedCount = 0;
					postAdapter = new PostFeedAdapter(posts, usersById, inflater, adapterListener);
					(categories.get(groupPosition)).children.get(childPosition).selected = true;
					(categories.get(groupPosition)).chosen = true;
					try {
						
						// The event child's data must carry eventId, eventName and count. The
						// title reads, for example, "Party (9)".
						if ((categories.get(groupPosition)).id == -1){ //if clicked on an event
							topPicUrl = null;
							loadMoments(unsetId, categories.get(groupPosition).children.get(childPosition).data.getString("eventId"), null, null);
							categoryTitle.setText(categories.get(groupPosition).children.get(childPosition).data.getString("eventName")
									+ " (" + categories.get(groupPosition).children.get(childPosition).data.getString("count") + ")");
							compInfoIcon.setVisibility(View.GONE);
						}
						else { 
							// A competition child remembers its id for the info icon, resets the
							// sort to time and shows the info icon.
							if ((categories.get(groupPosition)).id == -2){ //clicked on a competition
								sortMode = sortTimeType;
								sortTimeText.setTextColor(ContextCompat.getColor(mainActivity, R.color.red));
								sortLocationText.setTextColor(ContextCompat.getColor(mainActivity, R.color.text_default_color));
								sortLikesText.setTextColor(ContextCompat.getColor(mainActivity, R.color.text_default_color));
								filterIcon.setImageResource(R.drawable.sort_time);
								currentCompetitionId = (categories.get(groupPosition)).children.get(childPosition).data.getString("competitionId");
								topPicUrl = null;
								loadMoments(unsetId, null, (categories.get(groupPosition)).children.get(childPosition).data.getString("competitionId"), null);
								categoryTitle.setText(categories.get(groupPosition).children.get(childPosition).data.getString("competitionName")
										+ " (" + categories.get(groupPosition).children.get(childPosition).data.getString("count") + ")");
								compInfoIcon.setVisibility(View.VISIBLE);
							}
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					selectedGroup = groupPosition;
					selectedChild = childPosition;
					categoryAdapter.notifyDataSetChanged();
					postAdapter.notifyDataSetChanged();
					categoryList.clearAnimation();
					categoryList.setVisibility(View.GONE);
					if(hasCompetitionBanner){
						compDetailsWrapper.setVisibility(View.VISIBLE);
					}
					
					momentsList.setAdapter(postAdapter);
				}
				return false;
			}
		});
		
		// Runs after the first layout: it measures the list while it is still laid out, then hides
		// it and removes itself so this happens only once.
		categoryList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		        categoryListHeight = AppUtils.getViewHeight(categoryList);
		        categoryList.setVisibility(View.GONE);
		        Log.i("oncreate height", "" + AppUtils.getViewHeight(categoryList));
		        AppUtils.removeGlobalLayoutListener(categoryList, this);
		    }
		});
		
		
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Loads are asynchronous, so the spinner is stopped at once; progress shows
				// through the feed itself.
				refreshMoments();
				swipeRefresh.setRefreshing(false);
		    }
		});
	
		
		mainActivity.setPopupContainer("momentsTour", null, 400, null);
		return rootView;
    }
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops pending banner ticks, so updateCompetitionBanner no longer touches views after
		// they are gone.
		if(bannerHandler != null && bannerUpdater != null)
			bannerHandler.removeCallbacks(bannerUpdater);
	}

	/**
	 * The registered listener is told onScrollDown when the header hides and onScrollUp when it
	 * returns.
	 */
	public void setListener(ScrollListener sListener){
		scrollListener = sListener;
	}
	
	private ScrollListener scrollListener;
	private int initialScrollOffset = 0;
	private boolean headerAnimating = false;
	private boolean bannerAnimating = false;


	private void initScrollListener() {
        
		momentsList.setOnScrollListener(new AbsListView.OnScrollListener() {
	
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
				if (momentsList.getChildAt(0) != null){
					// Approximate scroll distance in pixels: first row at position 3, 400px tall
					// and with its top at -30, gives 30 + 1200 = 1230.
					int currentScrollOffset =  - momentsList.getChildAt(0).getTop() + momentsList.getFirstVisiblePosition() * momentsList.getChildAt(0).getHeight();
					// The reference offset is replaced while it is still 0, so it settles on the
					// first nonzero offset seen.
					if(initialScrollOffset == 0){
						initialScrollOffset = currentScrollOffset;
					}
					if(hasCompetitionBanner){
						// Near the reference offset (under 100px away) a hidden competition banner
						// fades back in.
						if(Math.abs(initialScrollOffset - currentScrollOffset) < 100 
								&& compDetailsWrapper.getVisibility() != View.VISIBLE){ //fading in the banner
							fadeBanner(true);
						}
					}
				}
				
				// When the first visible row changes, only the baseline is updated; direction is
				// judged only while the same row stays first.
				if (lastFirstVisibleItem < firstVisibleItem) {
					if(momentsList.getChildAt(0) != null)
						lastScrollTop = momentsList.getChildAt(0).getTop();
				}
				else if (lastFirstVisibleItem > firstVisibleItem) {
					if(momentsList.getChildAt(0) != null)
						lastScrollTop = momentsList.getChildAt(0).getTop();
				}
				else if(momentsList.getChildAt(0) != null) {//same first item, scrolling within it
					if (momentsList.getChildAt(0).getTop() < lastScrollTop){
						// Moves under 20px are ignored without moving the baseline, so small moves
						// add up. From a baseline of -100, a top of -115 is ignored and -125
						// counts.
						if(Math.abs(momentsList.getChildAt(0).getTop() - lastScrollTop) < 20){ //ignore small movements
							return;
						}
						if(!scrolledUp){
							scrolledUp = true;
							scrolledDown = false;
							// The row's top moving up means the list is being scrolled toward
							// later posts: the header and banner fade out and the listener hears
							// onScrollDown.
							fadeView(header, false);
							if(hasCompetitionBanner){
								if(compDetailsWrapper.getVisibility() == View.VISIBLE)
									fadeBanner(false);
							}
							if( scrollListener != null)
								scrollListener.onScrollDown();
						}
					}
					else if(momentsList.getChildAt(0).getTop() > lastScrollTop){
						if(Math.abs(momentsList.getChildAt(0).getTop() - lastScrollTop) < 20){//ignore small movements
							return;
						}
						if(!scrolledDown){
							scrolledDown = true;
							scrolledUp = false;
							fadeView(header, true);
							if( scrollListener != null)
								scrollListener.onScrollUp();
						}
					}
					lastScrollTop = momentsList.getChildAt(0).getTop();
				}
				lastFirstVisibleItem = firstVisibleItem;

				// Requests another page with the current category when the first visible index
				// equals the row count and the count equals pageStart + pageSize (24, then 48
				// after pageStart changes).
				if(firstVisibleItem == totalItemCount
						&& totalItemCount == pageStart + pageSize) { //reached list end

					pageStart = pageSize;
					topPicUrl = null;
					loadMoments(categoryId, null, null, null);
				}
			}
		});
	}
	
	@Override
	public void showPopup() {
		
	}

	/**
	 * Always refuses, whatever the type.
	 */
	@Override
	public boolean canOpen(Class type) {
		return false;
	}

	@Override
	public void onResult(Intent i) {
		
	}

	@Override
	public void dismissPopup() {
		
	}

	@Override
	public void notifyChildFragments() {
	
	}

	@Override
	public void onClick(View v) {
		// Only signed-in, non-anonymous users get any of these actions; everyone else sees the
		// anonymous popup.
		if(GlobalData.getInstance().getMySelf() != null && !GlobalData.getInstance().getMySelf().isAnonymous()){
			// The filter icon toggles the sort menu and closes an open category list, so only one
			// of the two panels is shown at a time.
			if(v.getId() == R.id.filter_image){
				categoryTitle.setTextColor(ContextCompat.getColor(mainActivity, R.color.black));
				dropDownIcon.setImageResource(R.drawable.arrow_down_black);
				if(!filterMenuOpen){
					openFilterMenu();
					filterMenuOpen = true;
					if(categoryList.getVisibility()==View.VISIBLE){
						hideCategoryList();
					}
				}	
				else{
					closeFilterMenu();
					filterMenuOpen = false;
				}
			}
			else if (v.getId() == R.id.sortby_location){
				// The location, time and likes buttons reload only when the mode actually changes.
				// The feed restarts from offset 0 with the same filter, and the menu closes.
				if(sortMode != sortLocationType){
					sortMode = sortLocationType;
					reloadMoments();
					closeFilterMenu();
					filterIcon.setImageResource(R.drawable.sort_location);
					sortTimeText.setTextColor(ContextCompat.getColor(mainActivity,R.color.text_default_color));
					sortLocationText.setTextColor(ContextCompat.getColor(mainActivity,R.color.red));
					sortLikesText.setTextColor(ContextCompat.getColor(mainActivity,R.color.text_default_color));
				}
			}
			else if (v.getId() == R.id.sortby_time){
				if(sortMode != sortTimeType){
					sortMode = sortTimeType;
					reloadMoments();
					closeFilterMenu();
					filterIcon.setImageResource(R.drawable.sort_time);
					sortTimeText.setTextColor(ContextCompat.getColor(mainActivity,R.color.red));
					sortLocationText.setTextColor(ContextCompat.getColor(mainActivity,R.color.text_default_color));
					sortLikesText.setTextColor(ContextCompat.getColor(mainActivity,R.color.text_default_color));
				}
			}
			else if (v.getId() == R.id.sortby_likes){
				if(sortMode != sortLikesType){
					sortMode = sortLikesType;
					reloadMoments();
					closeFilterMenu();
					filterIcon.setImageResource(R.drawable.sort_like);
					sortTimeText.setTextColor(ContextCompat.getColor(mainActivity,R.color.text_default_color));
					sortLocationText.setTextColor(ContextCompat.getColor(mainActivity, R.color.text_default_color));
					sortLikesText.setTextColor(ContextCompat.getColor(mainActivity, R.color.red));
				}
			}
			else if (v.getId() == R.id.create_button){
				if(filterMenuOpen){
					closeFilterMenu();
				}
				else{
					if(sortMode == sortTimeType){
						filterIcon.setImageResource(R.drawable.sort_time);
					}else if(sortMode == sortLocationType)
						filterIcon.setImageResource(R.drawable.sort_location);
					else if(sortMode == sortLikesType)
						filterIcon.setImageResource(R.drawable.sort_like);
				}
				Intent i = new Intent(mainActivity,AddPhotosTabbedActivity.class);
				i.putExtra("newMe", GlobalData.getInstance().getMySelf());
				i.putExtra("toTab", 1);
				startActivityForResult(i, 5);
			}
			else if (v.getId() == R.id.moments_category_wrapper){
				if(filterMenuOpen){
					closeFilterMenu();
				}
				else{
					if(sortMode == sortTimeType){
						filterIcon.setImageResource(R.drawable.sort_time);
					}else if(sortMode == sortLocationType)
						filterIcon.setImageResource(R.drawable.sort_location);
					else if(sortMode == sortLikesType)
						filterIcon.setImageResource(R.drawable.sort_like);
				}
				if(categoryList.getVisibility()==View.VISIBLE){
					hideCategoryList();
				}
				else{
					showCategoryList();
				}
			}
			else if (v.getId() == R.id.comp_details_wrapper){
				// Opens the fragment for the competition that loadActiveCompetitions put on the
				// banner.
				Bundle compArgs = new Bundle(); 
				compArgs.putParcelable("competition", competition);
				Fragment competitionFragment = competition.createFragment();
				competitionFragment.setArguments(compArgs);
				mainActivity.addFragment(competitionFragment, R.anim.slide_in_from_bottom);
			}
			else if (v.getId() == R.id.comp_info_header_icon){
				if(filterMenuOpen){
					closeFilterMenu();
				}
				else{
					if(sortMode == sortTimeType){
						filterIcon.setImageResource(R.drawable.sort_time);
					}else if(sortMode == sortLocationType)
						filterIcon.setImageResource(R.drawable.sort_location);
					else if(sortMode == sortLikesType)
						filterIcon.setImageResource(R.drawable.sort_like);
				}
				// Looks up the competition of the last tapped competition child and opens it only
				// if the lookup returns a matching id.
				if(GlobalData.getInstance().getCompetitionsById() != null){
					Competition c = GlobalData.getInstance().findCompetition(currentCompetitionId);
					if(c != null && c.getId().equals(currentCompetitionId)){
						Bundle compArgs = new Bundle(); 
						compArgs.putParcelable("competition", c);
						Fragment competitionFragment = c.createFragment();
						competitionFragment.setArguments(compArgs);
						mainActivity.addFragment(competitionFragment, R.anim.slide_in_from_bottom);
					}
				}
			}else if(v.getId() == R.id.pg_indicator)
			{
				// Members of the chosen public group go straight to its chat. Everyone else gets
				// the group details screen, given the owner when the owner is among the loaded
				// members.
				if(publicGroup != null && publicGroup.isMember()){
					openGroupChat(publicGroup);
				}else{
	
					GroupDetailsFragment groupDetails = new GroupDetailsFragment();
					Bundle bundle = new Bundle();
					bundle.putString("publicGroupId", publicGroupId);
					
					if(publicGroup != null){
						
							for (WPRFetisher member: groupMembers) {
								
								if(member.getUserId().equals(publicGroup.getOwnerId()))	
									bundle.putParcelable("owner", member);
							}
						}
					
					groupDetails.setArguments(bundle);
					if (getParentFragment() instanceof MainPageFragment)
						((MainPageFragment)getParentFragment()).addChildFragment(groupDetails, R.anim.slide_in_from_bottom, R.id.mainLayout);
					}
			}
		}
		else{
			mainActivity.showAnonymousPopup();
		}
	}
	
	private void hideCategoryList() {
		// The empty-state text hidden by showCategoryList comes back when closing the list leaves
		// no posts.
		if(posts.size() == 0)
			noMomentsText.setVisibility(View.VISIBLE);
		// Slides the list up by its measured height. At the end it is hidden, the banner returns
		// if there is one, and the header styling is reset.
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0,-categoryListHeight);
			
	    anim.setDuration(500);
	    anim.setFillAfter(true);
	    anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				categoryList.clearAnimation();
				categoryList.setVisibility(View.GONE);
				if(hasCompetitionBanner){
					compDetailsWrapper.setVisibility(View.VISIBLE);
				}
				dropDownIcon.setImageResource(R.drawable.arrow_down_black);
				categoryTitle.setTextColor(ContextCompat.getColor(mainActivity,R.color.black));
			}
		});
	    categoryList.startAnimation(anim);
	}
	
	private void showCategoryList(){
		if(ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR){
    		// Non-WHIPLR flavors pad the list bottom by 50dp, matching the feed padding set in
    		// onCreateView.
    		categoryList.setPadding(0, 0, 0, AppUtils.dpToPx(50, mainActivity));
    	}
		noMomentsText.setVisibility(View.GONE);
		categoryTitle.setTextColor(ContextCompat.getColor(mainActivity,R.color.activities_header_text_color));
		// Slides down from one list height above into place; the list is made visible and the
		// banner hidden as the animation starts.
		TranslateAnimation anim = new TranslateAnimation(0, 0,-categoryListHeight,0); 
			
	    anim.setDuration(500);
	    anim.setFillAfter(true);
	    anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				categoryList.setVisibility(View.VISIBLE);
				compDetailsWrapper.setVisibility(View.GONE);
				dropDownIcon.setImageResource(R.drawable.drop_down_off);
				categoryTitle.setTextColor(ContextCompat.getColor(mainActivity,R.color.activities_header_text_color));
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
	    categoryList.startAnimation(anim);
	}
 
	/**
	 * Fills the view fields from the inflated layout; every other setup step depends on it having
	 * run.
	 */
	private void bindViews(View rootView){
		
		header = (RelativeLayout) rootView.findViewById(R.id.moments_header);
		momentsList = (ListView) rootView.findViewById(R.id.momentsListView);
		categoryList = (AnimatedExpandableListView) rootView.findViewById(R.id.moments_cat_list);
		categoryWrapper = rootView.findViewById(R.id.moments_category_wrapper);
		dropDownIcon = (ImageView) rootView.findViewById(R.id.drop_down);
		categoryTitle = (TextView) rootView.findViewById(R.id.moments_category);
		createButton =  (TextView) rootView.findViewById(R.id.create_button);
		filterIcon = (ImageView) rootView.findViewById(R.id.filter_image);
		noMomentsText = (TextView) rootView.findViewById(R.id.noMoments);
		progressBar = (WhiplrProgressBar) rootView.findViewById(R.id.momentsProgressBar);
		compDetailsWrapper = (RelativeLayout) rootView.findViewById(R.id.comp_details_wrapper);
		compDetailsText = (TextView) rootView.findViewById(R.id.comp_details_text);
		compVerifiedIcon = (ImageView) rootView.findViewById(R.id.comp_v_indication);
		compInfoIcon = (ImageView) rootView.findViewById(R.id.comp_info_header_icon);
		sortMenu = (RelativeLayout) rootView.findViewById(R.id.sortby_menu);
		sortLocationText = (TextView) rootView.findViewById(R.id.sortby_location);
		sortTimeText = (TextView) rootView.findViewById(R.id.sortby_time);
		sortLikesText = (TextView) rootView.findViewById(R.id.sortby_likes);
		swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.momentsListWrapper);
		pgIndicator = (ImageView) rootView.findViewById(R.id.pg_indicator);
		anonLayout = (RelativeLayout) rootView.findViewById(R.id.anon_layout);
		anonSignupButton = (TextView) rootView.findViewById(R.id.anon_signup);

	}

	public void applyViewStyles(){

		// Gives each tappable view the touch fade effect from AppUtils.
		AppUtils.enableTouchFade(compDetailsWrapper);
		AppUtils.enableTouchFade(filterIcon);
		AppUtils.enableTouchFade(sortLocationText);
		AppUtils.enableTouchFade(sortTimeText);
		AppUtils.enableTouchFade(sortLikesText);
		AppUtils.enableTouchFade(createButton);
		AppUtils.enableTouchFade(compInfoIcon);
		AppUtils.enableTouchFade(categoryWrapper);
		AppUtils.enableTouchFade(pgIndicator);
		AppUtils.enableTouchFade(anonSignupButton);

	}

	public void setClickListeners() {
		
		categoryWrapper.setOnClickListener(this);
		createButton.setOnClickListener(this);
		filterIcon.setOnClickListener(this);
		sortLocationText.setOnClickListener(this);
		sortTimeText.setOnClickListener(this);
		sortLikesText.setOnClickListener(this);
		// Returning true consumes header touches, so taps on the header never reach the list
		// beneath it.
		header.setOnTouchListener(new View.OnTouchListener() {//consume touches on the header
			@Override
			public boolean onTouch(View v, MotionEvent event) {
					return true;
			}
		});
		compDetailsWrapper.setOnClickListener(this);
		compInfoIcon.setOnClickListener(this);
		pgIndicator.setOnClickListener(this);
	}

	/**
	 * Receives post actions from PostFeedAdapter; each adapter this fragment builds is given this
	 * same listener.
	 */
	PostFeedAdapter.PostActionListener adapterListener = new PostFeedAdapter.PostActionListener() {
		
		@Override
		public void onUserClicked(WPRFetisher user) {
			// A profile is opened only if no ProfileFragment is already registered under its class
			// name in the parent's child manager, so repeated taps do not stack screens.
			if(getParentFragment().getChildFragmentManager().findFragmentByTag(ProfileFragment.class.getName()) == null){
				openProfile(user);
			}
		}

		@Override
		public void onLikeChanged() {
			// Refreshes the category list after a like.
			categoryAdapter.notifyDataSetChanged();
		}

		@Override
		public void onEndReached(int pageNumber) {
			// The page number is not used; the current filter is repeated, and loadedCount decides
			// which page comes back.
			loadMoments(categoryId, eventId, competitionId, topPicUrl);
		}
		
		@Override
		public void onCategoryClicked(int id) {
			// -2000 marks "not found". The feed still loads for an id missing from categories, but
			// then no group is marked chosen and the title stays as it was.
			int newSelectedGroup = -2000;
			for (int i = 0; i < categories.size() ; i++){
				if(categories.get(i).id == id){
					newSelectedGroup = i;
				}
			}
			
			if (selectedGroup != -1){
				if(categories.get(selectedGroup).id == -1 || categories.get(selectedGroup).id == -2){
					categories.get(selectedGroup).children.get(selectedChild).selected = false;
					categories.get(selectedGroup).chosen = false;
					categoryList.animateCollapseGroup(selectedGroup);
				}
				else{
					categories.get(selectedGroup).chosen = false;
				}
			}
						
			loadedCount = 0;
			posts = new ArrayList<Post>();
			postAdapter = new PostFeedAdapter(posts, usersById, layoutInflater, adapterListener);
			sortMode = sortTimeType;
			sortTimeText.setTextColor(ContextCompat.getColor(mainActivity, R.color.red));
			sortLocationText.setTextColor(ContextCompat.getColor(mainActivity, R.color.text_default_color));
			sortLikesText.setTextColor(ContextCompat.getColor(mainActivity, R.color.text_default_color));
			filterIcon.setImageResource(R.drawable.sort_time);
			topPicUrl = null;
			loadMoments(id, null, null, null);
			// Counts are reloaded with this id, so the matching category comes back marked chosen
			// in the rebuilt list.
			loadCategoryCounts(layoutInflater, id, null, null);
			if(newSelectedGroup != -2000){
				selectedGroup = newSelectedGroup;
				momentsList.setAdapter(postAdapter);
				categories.get(newSelectedGroup).chosen = true;
				categoryAdapter.notifyDataSetChanged();
				categoryTitle.setText(AppUtils.translate(mainActivity, "moments_photos_cat_" + id));
			}
			if(hasCompetitionBanner){
				compDetailsWrapper.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPostClicked(Post post, WPRFetisher postOwner) {
			// Shows the share and options popup for the post over the activity's root view.
			postOptionsPopup = new SharePopupMenu(mainActivity);  
			ViewGroup rootView = (ViewGroup)mainActivity.findViewById(R.id.root_view);
			postOptionsPopup.showForPost(rootView,(BaseFragment) getParentFragment(), R.id.mainLayout, post, post.getCompetitionName());
		}

		@Override
		public void onCommentsRequested(Post post, WPRFetisher postOwner, boolean openKeyboard) {
			Intent commentIntent = new Intent(mainActivity, FeedCommentsActivity.class);
			commentIntent.putExtra("post", post);
			commentIntent.putExtra("user", postOwner);
			commentIntent.putExtra("showKeyboard", openKeyboard);
			// Request code 4; onActivityResult copies the returned post's counters back into the
			// feed.
			startActivityForResult(commentIntent, 4);
		}
		

		@Override
		public void onLikesClicked(Post post, WPRFetisher postOwner) {
			// The likers list is shown only for the user's own posts, so the inner isMe check
			// always adds true when reached.
			if(postOwner.getUserId().equals(GlobalData.getGlobal().getMySelf().getUserId())){
				SpecificUsersFragment fragment = new SpecificUsersFragment();
				Bundle bundle = new Bundle();
				bundle.putString("postId", post.getPostId());
				bundle.putBoolean("doIlikeItem", post.isLiked());
				bundle.putBoolean("showHeader", true);
				if(postOwner.getUserId().equals(GlobalData.getInstance().getMySelf().getUserId())){
						bundle.putBoolean("isMe", true);
				}
				fragment.setArguments(bundle);
				if(getParentFragment() instanceof MainPageFragment){
					((MainPageFragment)getParentFragment()).addChildFragment(
							fragment, R.anim.slide_in_from_right, R.id.mainLayout);
				}
			}
			
		}
	};

	private SharePopupMenu postOptionsPopup;

	
	/**
	 * Records the filter on the calling thread, then does the request on a new thread. Results
	 * come back through the PostListCallback and are applied on the UI thread.
	 */
	private void loadMoments(final int categoryId, final String eventId, final String competitionId, final String topPicUrl) {
		
		categoryTitle.setTextColor(ContextCompat.getColor(mainActivity,R.color.black));
		dropDownIcon.setImageResource(R.drawable.arrow_down_black);
		
		// Written before the worker starts, so the fields describe the most recent request even
		// while an older one is still in flight.
		MomentsFragment.this.categoryId = categoryId;
		MomentsFragment.this.eventId = eventId;
		MomentsFragment.this.competitionId = competitionId;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Blocks this worker until the previous request's callback releases the
					// permit.
					loadLock.acquire();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				// Filter fields are written on the calling thread before this worker starts, so
				// they describe the most recent request.
				

				final HashMap<String,ParamList> map = new HashMap<String, ParamList>();
				
				// An optional top picture is sent as pic_top alongside any filter.
				if(topPicUrl != null) {
					ParamList pl = new ParamList("pic_top");
					pl.addValue(topPicUrl);
					map.put(pl.getType(), pl);
				}
				// Decides the filter. (5, null, null) sends image_cat 5 plus the global entity
				// map. (unsetId, "e1", null) sends event_pic e1. (0, ...) sends only the entity
				// map. A category combined with an event or competition adds nothing beyond
				// pic_top.
				if(categoryId != unsetId && categoryId != 0){
					if (eventId == null && competitionId == null){ // regular category load
						ParamList pl = new ParamList("image_cat");
						pl.addIntValue(categoryId);
						map.put(pl.getType(), pl);
						map.putAll(GlobalData.getGlobal().getEntityMap());
					}
				}
				else{
					if(categoryId == unsetId && eventId != null && competitionId == null){ //Event load
						ParamList pl = new ParamList("event_pic");
						pl.addValue(eventId);
						map.put(pl.getType(), pl);
						map.putAll(GlobalData.getInstance().getEntityMap());
					}
					else
						if(categoryId == unsetId && eventId == null && competitionId != null){ //Competition load
							ParamList pl = new ParamList("competition_pic");
							pl.addValue(competitionId);
							map.put(pl.getType(), pl);
							map.putAll(GlobalData.getInstance().getEntityMap());
						}
					else
						if(categoryId == 0){ //all category
							map.putAll(GlobalData.getGlobal().getEntityMap());
						}
					
				}
				
				// Time sorts by updatedDate descending and likes by likes descending; location
				// sends no sort field, and the device location is passed in every case.
				String sortField = null;
				if (sortMode != sortLocationType){
					if (sortMode == sortTimeType)
						sortField = "updatedDate desc";
					else if(sortMode == sortLikesType)
						sortField = "likes desc";
				}
					
				 
				ApiClient.buildUserIdentity().getFeed(mainActivity, GlobalData.getInstance().getLocation(), 
					loadedCount, pageSize, map, sortField, true, new ApiClient.PostListCallback() {
					
					@Override
					public void onResult(final ArrayList<Post> list, HashMap<String, WPRFetisher> newUsersById) {
						
						//another request is waiting for the lock: drop this result
						if(loadLock.hasQueuedThreads()){
							loadLock.release();
							return;
						}
												
						// Posts whose owner is missing from the returned users are removed; i is
						// stepped back so the element that moves into slot i is not skipped.
						for (int i = 0; i < list.size();i++) {
							Post p = list.get(i);
							if (!newUsersById.containsKey(p.getUserId())) {
								if (AppPreferences.getInstance().isDebug(mainActivity))
									Log.d(getClass().getName(), "missing user. postId: "+p.getPostId()+" userId: "+p.getUserId());
								list.remove(i);
								i--;
								continue;
							}
							// Images from the fourth post on are prefetched at three quarters of
							// the screen width, for example 810px on a 1080px wide screen.
							if (i > 2){
 								int imagesize = (int)(AppUtils.getScreenSize(mainActivity).x*0.75);
								String s = AppUtils.prefixWithMediaUrl(ImageUtils.buildUrl(
		    					(p).getItemUrl(),imagesize , 0, AppTypes.MaskType.NO_MASK, 0, 60, "jpg"));
								ImageLoader.getInstance().loadImage(s, (com.nostra13.universalimageloader.core.listener.ImageLoadingListener) null);
							}
							
						}
						mainActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								progressBar.setVisibility(View.GONE);
								// Nothing to show means no posts so far and an empty or missing
								// page. The message depends on the filter keys, checked in this
								// order: username, online plus favoriteOf, online, favoriteOf, any
								// filter, none.
								if (list == null && posts.size() == 0 || list!= null && (posts.size() + list.size()) == 0 ){ //no moments to show
									if(map.containsKey("username")){
										noMomentsText.setText(AppUtils.translate(mainActivity, "no_moments_from_searched_profile"));
									}
									else{
										if(map.containsKey("online") && map.containsKey("favoriteOf")) {
											noMomentsText.setText(AppUtils.translate(mainActivity, "no_moments_from_online_keepers"));
										}
										else{
											if(map.containsKey("online")) {
												noMomentsText.setText(AppUtils.translate(mainActivity, "no_photos_from_online_users"));
											}
											else{
												if(map.containsKey("favoriteOf")) {
													noMomentsText.setText(AppUtils.translate(mainActivity, "no_moments_from_keepers"));
												}else{
													if(map.size()>0) {
														noMomentsText.setText(AppUtils.translate(mainActivity, "no_photos_for_the_selected_filters"));
													}
													else {
														noMomentsText.setText(AppUtils.translate(mainActivity, "no_moments_general"));
													}
												}
											}
										}
									}
									noMomentsText.setVisibility(View.VISIBLE);
									momentsList.setVisibility(View.GONE);
								}
								else {
									noMomentsText.setVisibility(View.GONE);
									momentsList.setVisibility(View.VISIBLE);
									// Accepted pages extend posts and advance the offset by the
									// page size, so the next onEndReached asks for the posts that
									// follow.
									loadedCount +=  list.size();
									posts.addAll(list);
									usersById.putAll(newUsersById);
									
									if(list != null && list.size() > 0) {
										postAdapter.notifyDataSetChanged();
									}
								}
							}
						});
						loadLock.release();
						
					}
					
					@Override
					public void onError(int id) {
						// On failure the network error popup appears, and the permit is released
						// so later loads are not blocked.
						mainActivity.showNetworkErrorPopup();
						loadLock.release();

					}
					
				});
			}
		}).start();
		
	}
	
	/**
	 * Rebuilds the category list from server counts. categoryId marks a regular category as
	 * chosen, and eventId or competitionId mark a child as selected and its group as chosen.
	 */
	private void loadCategoryCounts(final LayoutInflater infl, final int categoryId, final String eventId, final String competitionId) {
		final HashMap<String, ParamList> map = new HashMap<String, ParamList>();
		map.putAll(GlobalData.getInstance().getEntityMap());
		ApiClient.buildUserIdentity().loadMomentsCount(mainActivity, map, new ApiClient.MomentsCountCallback() {
			
			@Override
			public void onResult(JSONObject result) {
				Log.d(logTag, "Got moments counts");
				if(result!= null){
					// The lists are cleared before parsing, so a reply missing one of the three
					// arrays leaves them empty and the adapter unchanged.
					categories.clear();
					eventItems.clear();
					competitionItems.clear();
					try {
						JSONArray counts = result.getJSONArray("counts");
						JSONArray eventCount = result.getJSONArray("eventCounts");
						JSONArray competitionCount = result.getJSONArray("competitionCounts");
						
						for(int i = 0; i < counts.length(); i++){
							
							MomentsCategoryAdapter.Category category = new MomentsCategoryAdapter.Category();
							// The display name is the numeric category id; the adapter gets only
							// that, the count and the optional public group id.
							category.name = counts.getJSONObject(i).getInt("category") + "";
							category.count = counts.getJSONObject(i).getInt("count");
							category.id = counts.getJSONObject(i).getInt("category");
							category.label = counts.getJSONObject(i).optString("publicGroupId", null);
							if (category.id == categoryId)
								category.chosen = true;
								
							categories.add(category);
						}
						boolean eventChosen = false;
						boolean eventHappening = false; 
						for(int i=0; i < eventCount.length();i++){
							MomentsCategoryAdapter.ChildItem eventItem = new MomentsCategoryAdapter.ChildItem();
				            	eventItem.data = eventCount.getJSONObject(i);
				            	// A group is flagged as happening when any of its children has
				            	// isNow true.
				            	if (eventItem.data.getBoolean("isNow"))
				            		eventHappening = true;
				            	if(eventId != null)
				            		if(eventId.equals(eventItem.data.getString("eventId"))){
				            			eventItem.selected = true;
				            			eventChosen = true;
				            		}
				            	eventItems.add(eventItem);
						}
						boolean competitionChosen = false;
						boolean competitionHappening = false;
						for(int i=0; i < competitionCount.length();i++){
							MomentsCategoryAdapter.ChildItem competitionItem = new MomentsCategoryAdapter.ChildItem();
				            	competitionItem.data = competitionCount.getJSONObject(i);
				            	if (competitionItem.data.getBoolean("isNow"))
				            		competitionHappening = true;
				            	if(competitionId != null)
				            		if(competitionId.equals(competitionItem.data.getString("competitionId"))){
				            			competitionItem.selected = true;
				            			competitionChosen = true;
				            		}
				            	competitionItems.add(competitionItem);
						}
						
						// Inserted at index 0 after the loop, so server categories start at index
						// 1. Its count is 0 and its id 0 matches the view id the group click
						// treats as all.
						MomentsCategoryAdapter.Category allCategory = new MomentsCategoryAdapter.Category();
						allCategory.name = ("all");
						allCategory.count = 0;
						allCategory.id  = 0;
						categories.add(0, allCategory);
						
						// Special groups are appended only when they have children, competitions
						// before events, so their positions vary with the reply.
						if(competitionCount.length() > 0){
							MomentsCategoryAdapter.Category competitionCategory = new MomentsCategoryAdapter.Category();
							competitionCategory.name = AppUtils.translate(mainActivity, "mom_competition_title");
							competitionCategory.children = competitionItems;
							competitionCategory.happening = competitionHappening;
							competitionCategory.chosen = competitionChosen;
							competitionCategory.id = -2;
							categories.add(competitionCategory);
						}
						
						if(eventCount.length() > 0){
							MomentsCategoryAdapter.Category eventCategory = new MomentsCategoryAdapter.Category();
							eventCategory.name = AppUtils.translate(mainActivity, "mom_events_title");
							eventCategory.children = eventItems;
							eventCategory.happening = eventHappening;
							eventCategory.chosen = eventChosen;
							eventCategory.id = -1;
							categories.add(eventCategory);
						}
					
						
						// A fresh adapter is set so the expandable list drops any old group state.
						categoryAdapter = new MomentsCategoryAdapter(mainActivity);
						categoryAdapter.setCategories(categories);
						categoryAdapter.notifyDataSetChanged();
						categoryList.setAdapter(categoryAdapter);
						Log.d(logTag, "Build expandable listview adapter");
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}
			
			@Override
			public void onError(int id) {
			}
		});
	}
	
	/**
	 * Restarts the current filter from offset 0: a non-null competitionId wins over eventId, which
	 * wins over the category.
	 */
	public void reloadMoments() {
		loadedCount = 0;
		posts.clear();
		((BaseAdapter)momentsList.getAdapter()).notifyDataSetChanged();	
		topPicUrl = null;
		if(competitionId != null) {
			loadMoments(unsetId, null, competitionId, null);
		} else if(eventId != null) {
			loadMoments(unsetId, eventId, null, null);
		} else {
			loadMoments(categoryId, null, null, null);
		}
	}
	
	
	/**
	 * Fading out starts from the current alpha and hides the view at the end. Fading in starts
	 * from the current alpha if a fade is still running, or from 0 otherwise, and leaves the view
	 * fully opaque.
	 */
	public void fadeView( final View view, final boolean fadeIn){
		Animation anim = null;
		if(!fadeIn){
			anim = new AlphaAnimation(view.getAlpha(), 0f);
			anim.setDuration(500);
			anim.setFillAfter(true);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationRepeat(Animation animation) {	}

				@Override
				public void onAnimationStart(Animation animation) {
					headerAnimating = true;
				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					view.clearAnimation();
					view.setVisibility(View.GONE);
					headerAnimating = false;
				}
	
			});
		}
		else{
			view.setVisibility(View.VISIBLE);
			anim = new AlphaAnimation((headerAnimating ? view.getAlpha() : 0f), 1f);
			 
		     anim.setFillAfter(true);
		     anim.setDuration(500);
			
		     anim.setAnimationListener(new Animation.AnimationListener() {
		    	@Override
				public void onAnimationRepeat(Animation animation) {	}

				@Override
				public void onAnimationStart(Animation animation) {
					headerAnimating = true;
				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					headerAnimating = false;
					view.setAlpha(1f);
				}
				
			});
		     
		}
		view.startAnimation(anim);
	}
	
	/**
	 * Same fades as fadeView, applied to the banner, and only while hasCompetitionBanner is true;
	 * otherwise nothing is animated.
	 */
	private void fadeBanner(final boolean fadeIn){
		Animation anim = null;
		if(!fadeIn){
			anim = new AlphaAnimation(compDetailsWrapper.getAlpha(), 0f);
			anim.setDuration(500);
			anim.setFillAfter(true);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationRepeat(Animation animation) {	}

				@Override
				public void onAnimationStart(Animation animation) {
					bannerAnimating = true;
				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					if(hasCompetitionBanner){
						compDetailsWrapper.clearAnimation();
						compDetailsWrapper.setVisibility(View.GONE);
					}
					bannerAnimating = false;
				}
	
			});
		}
		else{
			if(hasCompetitionBanner){
				compDetailsWrapper.setVisibility(View.VISIBLE);
			}
			anim = new AlphaAnimation((bannerAnimating ? compDetailsWrapper.getAlpha() : 0f), 1f);
		     anim.setFillAfter(true);
		     anim.setDuration(500);
			
		     anim.setAnimationListener(new Animation.AnimationListener() {
		    	@Override
				public void onAnimationRepeat(Animation animation) {	}

				@Override
				public void onAnimationStart(Animation animation) {
					bannerAnimating = true;
				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					bannerAnimating = false;
					if(hasCompetitionBanner){
						compDetailsWrapper.setAlpha(1f);
					}
				}
				
			});
		}
		if(hasCompetitionBanner){
			compDetailsWrapper.startAnimation(anim);
		}
	}
	
	/**
	 * Called by the swipe refresh. It clears the feed and reloads it and the counts for the same
	 * filter, with the launch competition id taking precedence over competitionId, then an event,
	 * then the category.
	 */
	public void refreshMoments() {
		noMomentsText.setVisibility(View.GONE);
		loadedCount = 0;
		posts.clear();
		if (launchCompetitionId == null && competitionId == null){ //no comp filter
			if(eventId == null){ //no event filter
				topPicUrl = null;
				loadMoments(categoryId, null, null, null);
				loadCategoryCounts(getActivity().getLayoutInflater(), unsetId, null, null);
			}
			else { //event filter
				String eventIdVal = eventId;
				loadCategoryCounts(getActivity().getLayoutInflater(), unsetId, eventIdVal, null);
				topPicUrl = null;
				loadMoments(unsetId, eventIdVal, null, null);
			}
		}
		else { //comp filter
			String competitionIdVal = "";
			if(launchCompetitionId == null)
				competitionIdVal = competitionId;
			else
				competitionIdVal = launchCompetitionId;
			loadCategoryCounts(getActivity().getLayoutInflater(), unsetId, null, competitionIdVal);
			topPicUrl = null;
			loadMoments(unsetId, null, competitionIdVal, null);
		}
    	
		// Loads arrive later, so the list is usually still empty here and the fallback text is set
		// ahead of the result.
		if (posts.size() == 0)	{
			noMomentsText.setText(AppUtils.translate(mainActivity, "No moments !"));
		} else {
			if (noMomentsText.getVisibility() == View.VISIBLE) noMomentsText.setVisibility(View.GONE);
		}
        momentsList.setAdapter(postAdapter);
	}
	
	/**
	 * Copies the likes count, comments count and liked flag from the edited copy into every post
	 * with the same id.
	 */
	public void updatePost(Post p) {
		for (Post post : posts) {
			
			if(p.getPostId().equals(post.getPostId())){
				post.setLikesCounter(p.getLikesCounter());
				post.setCommentsCounter(p.getCommentsCounter());
				post.setLiked(p.isLiked());
				if(postAdapter != null)
					postAdapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle saveState){
		super.onSaveInstanceState(saveState);
		// These keys are read back in onCreateView; only the launch ids are saved, not filters
		// chosen later from the list.
		saveState.putInt("category_id", categoryId);
		saveState.putInt("currentSort", sortMode);
		saveState.putString("evId", launchEventId);
		saveState.putString("compId", launchCompetitionId);
	}	
	
	/**
	 * Status 1 counts down to the start date and every other status to the end date. For example,
	 * a start 90 seconds away shows "starting in" with the formatted 90 seconds.
	 */
	private void updateCompetitionBanner(final Competition competition){
		final int status = competition.getStatus();
		
		long diff = 0;
		if(status==1){
			diff = competition.getFromDate().getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
		}
		else{
			diff = competition.getToDate().getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
		}
		if(diff >= 0){
			String timeString = AppUtils.formatDuration(diff, mainActivity);
			// Status 1 and status 2 reschedule this method every second while time remains. Status
			// 0 with time remaining hides the banner.
			if(status == 1){
				bannerUpdater = new Runnable() {
					
					@Override
					public void run() {
						updateCompetitionBanner(competition);
					}
				};
				 bannerHandler = new Handler();
					
				compDetailsText.setText(AppUtils.translate(mainActivity, "starting_in").replace("<$time$>", timeString)
						.replace("<$competition$>", competition.getName()));	
				bannerHandler.postDelayed(bannerUpdater, 1000);
			}
			else{
				if(status == 2 )
				{
					compDetailsText.setText(AppUtils.translate(mainActivity, "comp_happening").replace("<$time$>", timeString)
							.replace("<$competition$>", competition.getName()));	
					compVerifiedIcon.setVisibility(View.VISIBLE);
					bannerUpdater = new Runnable() {
						
						@Override
						public void run() {
							updateCompetitionBanner(competition);
						}
					};
					 bannerHandler = new Handler();
					bannerHandler.postDelayed(bannerUpdater, 1000);
				}
				else 
					if(status == 0){
						compDetailsWrapper.setVisibility(View.GONE);
						hasCompetitionBanner = false;
					}
			}
		}
		else{
			// Once the time has passed, status 3 and status 4 set fixed texts, and status 5 hides
			// the banner and clears hasCompetitionBanner.
			if(status == 3)
				compDetailsText.setText(AppUtils.translate(mainActivity, "announce_soon")
						.replace("<$competition$>", competition.getName()));
			else{
				if(status == 4)
					compDetailsText.setText(AppUtils.translate(mainActivity, "comp_ended").replace("<$competition$>", competition.getName()));	
			}
				
			if(status == 5){
				compDetailsWrapper.setVisibility(View.GONE);
				hasCompetitionBanner = false;
			}
		}
	}
	
	/**
	 * Hides the banner, shows the open variant of the sort icon and slides the menu down from one
	 * menu height above.
	 */
	private void openFilterMenu() {
		compDetailsWrapper.setVisibility(View.GONE);
		if(sortMode == sortTimeType){
			filterIcon.setImageResource(R.drawable.sort_time_open);
		}else if(sortMode == sortLocationType)
			filterIcon.setImageResource(R.drawable.sort_location_open);
		else if(sortMode == sortLikesType)
			filterIcon.setImageResource(R.drawable.sort_like_open);
	
		
		TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
	            TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1,
	            TranslateAnimation.RELATIVE_TO_SELF, 0);
		
	    anim.setDuration(500);
	    anim.setFillAfter(true);
	    anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
	    
	    sortMenu.setVisibility(View.VISIBLE);
	    sortMenu.startAnimation(anim);
	    filterMenuOpen = true;
	}
	
	/**
	 * Brings the banner back if there is one. It slides the menu up by its own height and hides it
	 * at the end; filterMenuOpen is cleared at once, not at the end.
	 */
	private void closeFilterMenu(){
		if(hasCompetitionBanner){
			compDetailsWrapper.setVisibility(View.VISIBLE);
		}
		if(sortMode == sortTimeType){
			filterIcon.setImageResource(R.drawable.sort_time);
		}else if(sortMode == sortLocationType)
			filterIcon.setImageResource(R.drawable.sort_location) ;
		else if(sortMode == sortLikesType)
			filterIcon.setImageResource(R.drawable.sort_like) ;
		

		TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
	            TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
	            TranslateAnimation.RELATIVE_TO_SELF, -1);
		
	    anim.setDuration(500);
	    anim.setFillAfter(true);
	    anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				sortMenu.clearAnimation();
				sortMenu.setVisibility(View.GONE);
			}
		});
	    sortMenu.startAnimation(anim);
	    filterMenuOpen = false;
	}
	
	/**
	 * Re-targets an existing fragment at an event or competition. It re-checks competitions,
	 * clears the feed, resets the sort to time, reloads the counts and the feed, and shows the
	 * header again.
	 */
	public void applyArguments(Bundle bundle){
		loadActiveCompetitions();
		if(bundle != null){
			posts.clear();
			loadedCount = 0;
			postAdapter.notifyDataSetChanged();				
			topPicUrl = null;
			if(bundle.containsKey("eventId")){
				eventId = bundle.getString("eventId");
				// The title comes from the global event map when the event is there; otherwise the
				// previous title stays.
				Event e = GlobalData.getGlobal().getEventsById().get(eventId);
				if(e != null)
					categoryTitle.setText(e.getText());
				if(bundle.containsKey("top_pic"))
					topPicUrl = bundle.getString("top_pic");
				
				sortMode = sortTimeType;
				sortTimeText.setTextColor(ContextCompat.getColor(mainActivity, R.color.red));
				sortLocationText.setTextColor(ContextCompat.getColor(mainActivity, R.color.text_default_color));
				sortLikesText.setTextColor(ContextCompat.getColor(mainActivity, R.color.text_default_color));
				filterIcon.setImageResource(R.drawable.sort_time);
				loadCategoryCounts(layoutInflater, unsetId, eventId, null);
				categoryAdapter.notifyDataSetChanged();
				loadMoments(unsetId, eventId, null, topPicUrl);
			}
			else if(bundle.containsKey("competitionId")){
				competitionId = bundle.getString("competitionId");
				if(bundle.containsKey("competitionName"))
					competitionName  = bundle.getString("competitionName");
				categoryTitle.setText(competitionName);
				if(bundle.containsKey("top_pic"))
					topPicUrl = bundle.getString("top_pic");

				sortMode = sortTimeType;
				sortTimeText.setTextColor(ContextCompat.getColor(mainActivity, R.color.red));
				sortLocationText.setTextColor(ContextCompat.getColor(mainActivity, R.color.text_default_color));
				sortLikesText.setTextColor(ContextCompat.getColor(mainActivity, R.color.text_default_color));
				filterIcon.setImageResource(R.drawable.sort_time);
				
				loadCategoryCounts(layoutInflater, unsetId, null, competitionId);
				categoryAdapter.notifyDataSetChanged();
				loadMoments(unsetId, null, competitionId, topPicUrl);
				momentsList.setAdapter(postAdapter);
			}
		}
		header.setVisibility(View.VISIBLE);
		scrolledUp = false;
		scrolledDown = false;
	}

	

    /**
     * The first competition with a status other than 0 or 5 becomes the banner, and the search
     * stops there.
     */
    public void loadActiveCompetitions() {
		
		ApiClient.buildUserIdentity().loadCompetitions(mainActivity, new ApiClient.CompetitionListCallback() {
			
			@Override
			public void onSuccess(ArrayList<Competition> competitions) {
				Log.d(logTag, "got active competitions");
				for (Competition c : competitions) {
					int status = c.getStatus();
					if (status != 0 && status != 5) {
						
						hasActiveCompetition = true;
						AppPreferences.getInstance().addWatchedCompetition(mainActivity, c.getId());
						compDetailsWrapper.setVisibility(View.VISIBLE);
						hasCompetitionBanner = true;
						if(bannerHandler != null && bannerUpdater != null){
							bannerHandler.removeCallbacks(bannerUpdater);
							bannerHandler = null;
							bannerUpdater = null;
						}
						updateCompetitionBanner(c);
						competition = c;
						return;
					}
				}
				
				//no running competition in the list: look in the full competition map
				ApiClient.buildUserIdentity().loadCompetitionMap(mainActivity, new ApiClient.CompetitionMapCallback() {
					
					@Override
					public void onSuccess(HashMap<String, Competition> newMap) {
						GlobalData.getInstance().setCompetitionsById(newMap);
						
						for (Map.Entry<String, Competition> entry : GlobalData.getInstance().getCompetitionsById().entrySet()) {
							
							Competition c = entry.getValue();
							int status = c.getStatus();
							
							if (!c.getToDate().before(Calendar.getInstance()) || status == 5) {
								continue;
							}
							
							hasActiveCompetition = true;
							AppPreferences.getInstance().addWatchedCompetition(mainActivity, c.getId());
							compDetailsWrapper.setVisibility(View.VISIBLE);
							hasCompetitionBanner = true;
							if(bannerHandler != null && bannerUpdater != null){
								bannerHandler.removeCallbacks(bannerUpdater);
								bannerHandler = null;
								bannerUpdater = null;
							}
							updateCompetitionBanner(c);
							competition = c;
							break;
						}
					}
					
					@Override
					public void onError(int id) {
							
					}
				});
				hasActiveCompetition = false;
				hasCompetitionBanner = false;
				compDetailsWrapper.setVisibility(View.GONE);
			}
			
			@Override
			public void onError(int id) {
				
				
			}
		});
	}


	
	/**
	 * Opens the profile pager with a single profile, using request code 7.
	 */
	private void openProfile(WPRFetisher fetisher){
		ArrayList<WPRFetisher> fetarray = new ArrayList<WPRFetisher>();
		fetarray.add(fetisher);
		Intent intent = new Intent(mainActivity, ProfilesPagerActivity.class);
		intent.putParcelableArrayListExtra("fetishers", fetarray);
		intent.putExtra("position", 0);
		intent.putExtra("isSingleProfile", true);		
		startActivityForResult(intent,7);
	}
	
	/**
	 * Adds or removes one like on each post with this id, then redraws both lists.
	 */
	public void updateLikeState(String postId, boolean isLiked) {
		for (Post post : posts) {
			if(post.getPostId().equals(postId)){
				if(isLiked)
					post.setLikesCounter(post.getLikesCounter() + 1);
				else
					if(!isLiked)
						post.setLikesCounter(post.getLikesCounter() - 1);
			}
		}
		postAdapter.notifyDataSetChanged();
		categoryAdapter.notifyDataSetChanged();
	}
	

	private void openGroupChat(PublicGroup publicGroup) {
		// The chat opens only if no ChatFragment is already registered under its class name in
		// this fragment's child manager.
		if(getChildFragmentManager().findFragmentByTag(ChatFragment.class.getName()) == null){
			ChatFragment chatFragment = new ChatFragment();
			Bundle bundle = new Bundle();
			bundle.putString("group_chat_id", publicGroup.getChatId());
			bundle.putBoolean("isPublicGroup", true);
			bundle.putParcelable("publicGroup", publicGroup);
			chatFragment.setArguments(bundle);
			addChildFragment(chatFragment, R.anim.slide_in_from_right, R.id.activity_root);
		}	
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results for request code 4, the comments screen, are acted on; the
		// returned post updates the matching feed entries.
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == 4){
				if(data.getExtras() != null){
					if(data.getExtras().containsKey("post")){
						Post updatedPost = data.getParcelableExtra("post");			
						updatePost(updatedPost);
					}
				}
			}
		}
	}
}
