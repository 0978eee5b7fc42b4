/*
 * Runs the screen for creating a private group chat. The user types a name, limited to 30
 * characters with a live counter, and picks members in an embedded AddGroupMembersFragment child;
 * the create button is enabled only while the name is non-empty and more than one member is
 * chosen. onCreateView reads optional arguments for pre-added user ids, a name and an activity id,
 * and wires the member picker's callback into the shared members list. Pressing create runs
 * createGroup, which chains three server calls and then swaps this fragment for a ChatFragment
 * inside the parent fragment.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppUtils;

import java.util.ArrayList;

public class CreateGroupFragment extends PopupFragment implements OnClickListener {
	private View rootView;

	private MainActivity activity;
	private RelativeLayout backWrap;
	private TextView createButton;
	private EditText groupNameInput;
	private TextView charsCounter;
	private WhiplrProgressBar progressBar;

	private String activityId;
	private TextView doneButton;

	/**
	 * Optional observer of a successful creation; it may stay null, which createGroup checks
	 * before calling it.
	 */
	OnGroupCreatedListener listener;

	/**
	 * Set on a create click and cleared only on the error paths, so taps during a request, or
	 * after success while the fragment is being replaced, start no second request.
	 */
	private boolean creating = false;
	/**
	 * Serves both as the input's length limit and as the counter's denominator, so the two always
	 * agree.
	 */
	private final int maxNameLength = 30;

	/**
	 * Replaced wholesale by the member picker's callback; its size gates the create button and its
	 * user ids become the chat's members.
	 */
	ArrayList<WPRFetisher> members = new ArrayList<>();

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast requires the host activity to be a MainActivity; any other host throws
		// ClassCastException here.
		activity = (MainActivity) getActivity();
		rootView = inflater.inflate(R.layout.fragment_create_group, null);
		// bindViews must run first, because the setup calls after it dereference the view fields
		// it fills.
		bindViews();
		styleHeader();
		setClickListeners();
		setupNameInput();

		AdManager.getInstance().hideBanner();

		setupDoneButton();

		// Starts disabled because no members are known yet. A preset "groupName" below fires the
		// watcher added in setupNameInput, which updates the counter but still finds fewer than
		// two members.
		setCreateEnabled(false);

		// The member picker is a child fragment looked up by id in this fragment's own child
		// fragment manager.
		AddGroupMembersFragment membersPicker = (AddGroupMembersFragment) getChildFragmentManager().findFragmentById(
				R.id.groupAddMembers);

		ArrayList<String> preSelected = null;
		if (this.getArguments() != null) {
			if (this.getArguments().containsKey("preAddedUsers")) {
				preSelected = this.getArguments().getStringArrayList("preAddedUsers");
			}
			if (this.getArguments().containsKey("groupName")) {
				groupNameInput.setText(this.getArguments().getString("groupName"));
			}
			if (this.getArguments().containsKey("activityId")) {
				activityId = this.getArguments().getString("activityId");
			}
			// Runs whenever arguments exist; preSelected stays null if the "preAddedUsers" key is
			// absent.
			membersPicker.addPreselectedIds(preSelected);
		}
		membersPicker.setMembersListener(new AddGroupMembersFragment.GroupMembersListener() {
			@Override
			public void onMembersChanged(ArrayList<WPRFetisher> users) {
				members = users;
				updateCreateButton();
			}
		});

		// Consume touches on the root view; released again when no tour popup is shown
		rootView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});
		if (!activity.setPopupContainer("createGroupTour", new BaseActivity.PopupTarget() {
		}, 1000, null)) {
			rootView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					return false;
				}
			});
		}

		AppUtils.trackScreen(activity, "Chat create private group");

		return rootView;
	}

	public interface OnGroupCreatedListener {
		public void onGroupCreated(String chatId);
	}

	public void setOnGroupCreatedListener(OnGroupCreatedListener l) {
		listener = l;
	}

	private void bindViews() {
		backWrap = (RelativeLayout) rootView.findViewById(R.id.backClickWrap);
		createButton = (TextView) rootView.findViewById(R.id.headerCreate);
		groupNameInput = (EditText) rootView.findViewById(R.id.groupName);
		charsCounter = (TextView) rootView.findViewById(R.id.charsCounter);
		progressBar = (WhiplrProgressBar) rootView.findViewById(R.id.create_prog_bar);
		doneButton = (TextView) rootView.findViewById(R.id.keyboardDone);
	}

	private void styleHeader() {
		AppUtils.enableTouchFade(createButton);
	}

	private void setClickListeners() {
		backWrap.setOnClickListener(this);
		createButton.setOnClickListener(this);
	}

	@Override
	public void showPopup() {
		activity.getResideMenu().addIgnoredView(rootView);
	}

	@Override
	public boolean canOpen(Class c) {
		boolean handled = false;
		if (this.keyboardOpen) {
			AppUtils.hideKeyboard(groupNameInput);
			handled = true;
		}
		return handled;
	}

	/**
	 * Disabled state is shown at half alpha, and setEnabled also stops clicks from reaching
	 * onClick.
	 */
	private void setCreateEnabled(boolean enabled) {
		if (enabled) {
			AppUtils.setAlphaCompat(createButton, 1f);
		} else {
			AppUtils.setAlphaCompat(createButton, 0.5f);
		}
		createButton.setEnabled(enabled);
	}

	private void updateCreateButton() {
		// Requires at least two members: one selected user leaves the button disabled, two enable
		// it. The name test uses the raw text, while createGroup sends the trimmed name.
		if (!groupNameInput.getText().toString().isEmpty() && members.size() > 1) {
			setCreateEnabled(true);
		} else {
			setCreateEnabled(false);
		}
	}

	@Override
	public void onResult(Intent data) {

	}

	@Override
	public void notifyChildFragments() {

	}

	@Override
	public void dismissPopup() {

	}

	private void setupNameInput() {
		AppUtils.setMaxLength(groupNameInput, maxNameLength);
		// Shows "0/30" before any input; afterwards afterTextChanged keeps it current, so typing
		// "Team" shows "4/30".
		charsCounter.setText("0/" + maxNameLength);
		groupNameInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				charsCounter.setText(String.valueOf(s.length()) + "/" + maxNameLength);
				updateCreateButton();
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backClickWrap) {
			activity.onBackPressed();
		}
		// The creating guard makes only the first tap start a request until a failure resets it.
		if (v.getId() == R.id.headerCreate && !creating) {
			creating = true;
			AppUtils.hideKeyboard(groupNameInput);
			createGroup();
		}
	}

	/**
	 * The chat is opened only after three steps finish in order: create the chat, reload the chat
	 * board, then sync chats. The new chat id from the first step is carried through to the
	 * listener and to ChatFragment. A failure of any step shows the network error popup.
	 */
	private void createGroup() {
		// Every error callback below hides this spinner and clears creating, so the user can tap
		// create again after the network error popup.
		progressBar.setVisibility(View.VISIBLE);
		ApiClient.buildUserIdentity().createChat(activity, groupNameInput.getText().toString().trim(), getMemberIds(),
				activityId, new ApiClient.ChatCreateCallback() {
					@Override
					public void onResult(final String chatId) {
						ApiClient.buildUserIdentity().loadChatBoard(activity,
								new ApiClient.BoardLoadedCallback() {
									@Override
									public void onComplete() {
										ApiClient.buildUserIdentity().syncChat(activity, false,
												new ApiClient.ChatSyncCallback() {
													@Override
													public void onSuccess() {
														// The listener is told before the fragment swap,
														// while this fragment is still attached.
														if (listener != null) {
															listener.onGroupCreated(chatId);
														}
														// The new chat is opened by the parent fragment,
														// which must be a BaseFragment: it removes this
														// screen and adds the ChatFragment into the parent's
														// own view container.
														ChatFragment chatFragment = new ChatFragment();
														Bundle args = new Bundle();
														args.putString("group_chat_id", chatId);
														chatFragment.setArguments(args);
														progressBar.setVisibility(View.GONE);
														((BaseFragment) getParentFragment())
																.removeChildFragmentByClass(
																		CreateGroupFragment.class,
																		R.anim.slide_out_to_left);
														((BaseFragment) getParentFragment()).addChildFragment(chatFragment,
																R.anim.slide_in_from_right,
																getParentFragment().getView().getId());
													}

													@Override
													public void onError(int errorCode) {
														progressBar.setVisibility(View.GONE);
														creating = false;
														activity.showNetworkErrorPopup();
													}
												}, null);
									}

									@Override
									public void onError(int errorCode) {
										progressBar.setVisibility(View.GONE);
										creating = false;
										activity.showNetworkErrorPopup();
									}
								}, null);
					}

					@Override
					public void onError(int errorCode) {
						progressBar.setVisibility(View.GONE);
						creating = false;
						activity.showNetworkErrorPopup();
					}
				});
	}


	/**
	 * Maps members to their user ids in selection order; with no members it returns an empty list.
	 */
	private ArrayList<String> getMemberIds() {
		ArrayList<String> memberIds = new ArrayList<>();
		for (WPRFetisher user : members) {
			memberIds.add(user.getUserId());
		}
		return memberIds;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the current members under "usersInGroup" before the superclass saves its state.
		outState.putParcelableArrayList("usersInGroup", members);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Shows the keyboard's done button while the keyboard is visible and hides it when the
	 * keyboard closes or the button is tapped.
	 */
	public void setupDoneButton() {
		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doneButton.clearAnimation();
				doneButton.setVisibility(View.GONE);
				AppUtils.hideKeyboard(progressBar);
			}
		});
		observeKeyboard(new BaseFragment.KeyboardStateListener() {
			@Override
			public void onKeyboardStateChanged(boolean visible) {
				if (!visible) {
					doneButton.clearAnimation();
					doneButton.setVisibility(View.GONE);
				} else {
					doneButton.setVisibility(View.VISIBLE);
					AppUtils.enableTouchFade(doneButton);
				}
			}
		});
	}

}
