/*
 * Collects a public group's name, description, tags and categories, either to start creating a
 * group or to edit one passed as "publicGroupForEdit", and a non-null editingGroup switches the
 * title, button label and Next action to edit mode. Each text field switches between an EditText
 * and a read-only summary through focus changes and taps. Tags and categories are picked in child
 * fragments opened over fragment_root, and canOpen reads their results back when they close. Next
 * is enabled only with a name, a description and at least one category. In create mode Next hands
 * the details to CreatePublicGroupFragment; in edit mode saveGroup submits them and updates the
 * edited group.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.chatutils.PublicGroup;
import com.pelrorel.social_core_lib.chatutils.PublicGroupCategory;
import com.pelrorel.social_core_lib.customviews.CounterEditText;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class CreatePublicGroupFragment2 extends PopupFragment {
	private BaseActivity activity;
	private View rootView;

	private RelativeLayout groupNameWrap;
	private CounterEditText groupNameEdit;
	private RelativeLayout groupNameSelected;
	private TextView groupNameSelectedText;

	private RelativeLayout descriptionWrap;
	private CounterEditText descriptionEdit;
	private RelativeLayout descriptionSelected;
	private TextView descriptionSelectedText;

	private RelativeLayout tagsWrap;
	private TextView tagsLabel;
	private RelativeLayout tagsSelected;
	private TextView tagsSelectedText;

	private TextView nextButton;

	/**
	 * Null until set from the edited group or the tags picker; while null, no tags are passed to
	 * the next step or the picker.
	 */
	private ArrayList<String> tags = null;
	/**
	 * Set in canOpen once the CreatePublicGroupFragment child reports that its group was created.
	 */
	private boolean detailsChanged = false;
	/**
	 * Becomes true only after saveGroup succeeds.
	 */
	private boolean edited = false;

	private PublicGroup editingGroup = null;
	RelativeLayout backWrap;

	private RelativeLayout categoriesWrap;

	private TextView categoriesLabel;
	private RelativeLayout categoriesSelected;
	private TextView categoriesSelectedText;
	private TextView headerTitle;

	/**
	 * Full category list handed to the picker; it comes from the "categories" argument and is
	 * otherwise empty.
	 */
	private ArrayList<PublicGroupCategory> categories = new ArrayList<>();

	/**
	 * Ids of the selected categories. It can be replaced by the edited group's list or the
	 * picker's result, so every reader checks it for null.
	 */
	private ArrayList<Integer> chosenCategories = new ArrayList<>();

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		activity = (BaseActivity) getActivity();
		rootView = inflater.inflate(R.layout.fragment_create_public_group, null);
		bindViews();
		// Drops any selection left from an earlier view creation of this same instance before the
		// arguments are read.
		chosenCategories.clear();

		if (getArguments() != null) {
			// In edit mode both text fields are prefilled and shown in summary form, with their
			// editors hidden until tapped.
			if (getArguments().containsKey("publicGroupForEdit")) {
				editingGroup = getArguments().getParcelable("publicGroupForEdit");
				headerTitle.setText(AppUtils.translate(getContext(), "edit_group"));
				groupNameEdit.getEditText().setText(editingGroup.getName());
				groupNameSelectedText.setText(editingGroup.getName());

				groupNameSelected.setVisibility(View.VISIBLE);
				groupNameEdit.getEditText().setVisibility(View.GONE);

				descriptionEdit.getEditText().setText(editingGroup.getDescription());
				descriptionSelectedText.setText(editingGroup.getDescription());

				descriptionSelected.setVisibility(View.VISIBLE);
				descriptionEdit.getEditText().setVisibility(View.GONE);

				tags = editingGroup.getTags();
				// A null tag list skips the summary and leaves the tags area as the layout defines
				// it.
				if (tags != null) {
					updateTagsText();
				}
				chosenCategories = editingGroup.getCategories();
				if (chosenCategories != null) {
					updateCategoriesText();
				}

				nextButton.setVisibility(View.VISIBLE);
			}
			if (getArguments().containsKey("categories")) {
				categories = getArguments().getParcelableArrayList("categories");
			}
		}
		rootView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		// No icon is passed, so the icon branches in bindFocusHighlight do nothing for these
		// fields.
		bindFocusHighlight(groupNameEdit.getEditText(), groupNameWrap, groupNameSelected, groupNameSelectedText, null);
		groupNameEdit.getEditText().setHintTextColor(ContextCompat.getColor(activity, R.color.medium_body));
		bindFocusHighlight(descriptionEdit.getEditText(), descriptionWrap, descriptionSelected, descriptionSelectedText, null);
		descriptionEdit.getEditText().setHintTextColor(ContextCompat.getColor(activity, R.color.medium_body));

		// Tapping the field area or its summary text both reopen the editor, and showEditor
		// ignores the tap if the editor is already visible.
		groupNameWrap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showEditor(groupNameEdit.getEditText(), groupNameSelected, null);
			}
		});

		groupNameSelectedText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showEditor(groupNameEdit.getEditText(), groupNameSelected, null);
			}
		});

		descriptionWrap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditor(descriptionEdit.getEditText(), descriptionSelected, null);
			}
		});
		descriptionSelectedText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditor(descriptionEdit.getEditText(), descriptionSelected, null);
			}
		});

		tagsWrap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tags picker receives the current tags under "tagsList" only when some exist;
				// its result is collected in canOpen.
				GroupTagsFragment tagsFragment = new GroupTagsFragment();

				if (tags != null) {
					Bundle args = new Bundle();
					args.putStringArrayList("tagsList", tags);
					tagsFragment.setArguments(args);
				}

				addChildFragment(tagsFragment, R.anim.slide_in_from_bottom, R.id.fragment_root);
			}
		});
		AppUtils.enableTouchFade(tagsWrap);

		categoriesWrap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCategories();
			}
		});
		categoriesSelectedText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCategories();
			}
		});
		AppUtils.enableTouchFade(categoriesWrap);

		// Both text watchers re-evaluate the Next button after every edit.
		groupNameEdit.getEditText().addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateNextButton();
			}
		});
		descriptionEdit.getEditText().addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateNextButton();
			}
		});
		AppUtils.enableTouchFade(nextButton);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.hideKeyboard(groupNameEdit.getEditText());
				// Create mode forwards the texts untrimmed; categories are added only when
				// non-empty and tags only when non-null.
				if (editingGroup == null) {
					CreatePublicGroupFragment createFragment = new CreatePublicGroupFragment();

					Bundle args = new Bundle();
					args.putString("groupName", groupNameEdit.getEditText().getText().toString());
					args.putString("groupDescription", descriptionEdit.getEditText().getText().toString());
					if (chosenCategories != null && chosenCategories.size() > 0) {
						args.putIntegerArrayList("categories", chosenCategories);
					}
					if (tags != null) {
						args.putStringArrayList("tags", tags);
					}
					createFragment.setArguments(args);
					addChildFragment(createFragment, R.anim.slide_in_from_right, R.id.fragment_root);
				} else {
					saveGroup();
				}
			}
		});
		if (editingGroup != null) {
			nextButton.setText(AppUtils.translate(activity, "done_big13").toUpperCase());
		}

		// Returning true consumes every touch on the root, so taps on empty areas do not reach
		// views underneath.
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});
		AppUtils.enableTouchFade(backWrap);
		backWrap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppUtils.hideKeyboard(backWrap);
				activity.onBackPressed();
			}
		});

		observeKeyboard(null);

		// Sets the starting state: an edited group with a name, a description and categories
		// enables Next at once, while a fresh form starts disabled.
		updateNextButton();

		return rootView;
	}

	/**
	 * Passes the full category list, and the current choice under "chosenCats" only when something
	 * is chosen.
	 */
	private void openCategories() {
		PublicGroupCategoriesFragment categoriesFragment = new PublicGroupCategoriesFragment();

		Bundle args = new Bundle();
		args.putParcelableArrayList("categories", categories);
		if (chosenCategories != null && chosenCategories.size() > 0) {
			args.putIntegerArrayList("chosenCats", chosenCategories);
		}
		categoriesFragment.setArguments(args);
		addChildFragment(categoriesFragment, R.anim.slide_in_from_bottom, R.id.fragment_root);
	}

	@Override
	public void showPopup() {
	}

	/**
	 * Requires a non-null tags list. Tags are joined with ", ", so ["music", "art"] shows "music,
	 * art"; an empty list shows the label and hides the summary.
	 */
	private void updateTagsText() {
		if (!tags.isEmpty()) {
			String tagsString = "";
			for (String tag : tags) {
				if (!tagsString.isEmpty()) {
					tagsString += ", ";
				}
				tagsString += tag;
			}
			tagsSelectedText.setText(tagsString);
			tagsLabel.setVisibility(View.GONE);
			tagsSelected.setVisibility(View.VISIBLE);
		} else {
			tagsLabel.setVisibility(View.VISIBLE);
			tagsSelected.setVisibility(View.GONE);
		}
	}

	/**
	 * Each id is shown through the translation key "pub_group_" plus the id, so ids 3 and 7 show
	 * the texts for "pub_group_3" and "pub_group_7", joined with ", ".
	 */
	private void updateCategoriesText() {
		if (!chosenCategories.isEmpty()) {
			String categoriesString = "";
			for (int categoryId : chosenCategories) {
				if (!categoriesString.isEmpty()) {
					categoriesString += ", ";
				}
				categoriesString += AppUtils.translate(activity, "pub_group_" + categoryId);
			}
			categoriesSelectedText.setText(categoriesString);
			categoriesLabel.setVisibility(View.GONE);
			categoriesSelected.setVisibility(View.VISIBLE);
		} else {
			categoriesLabel.setVisibility(View.VISIBLE);
			categoriesSelected.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResult(Intent data) {

	}

	@Override
	public void dismissPopup() {
	}

	/**
	 * Gaining focus frames the field and brings it to the front. Losing focus with text swaps the
	 * editor for the summary showing that text; losing focus while empty keeps the editor visible,
	 * and either way the plain field background returns.
	 */
	private void bindFocusHighlight(final EditText editText, final RelativeLayout wrap,
									final RelativeLayout selectedWrap, final TextView selectedValue, final ImageView icon) {
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					AppUtils.setBackgroundKeepPadding(wrap, R.drawable.white_frame);
					if (icon != null) {
						icon.setVisibility(View.INVISIBLE);
					}
					wrap.bringToFront();
				} else {
					if (!editText.getText().toString().isEmpty()) {
						editText.setVisibility(View.INVISIBLE);
						selectedWrap.setVisibility(View.VISIBLE);
						selectedValue.setText(editText.getText());
					}

					if (icon != null) {
						icon.setVisibility(View.VISIBLE);
					}
					AppUtils.setBackgroundKeepPadding(wrap, R.drawable.field_1);
				}
			}
		});
	}

	/**
	 * Acts only when the editor is hidden, whether INVISIBLE after focus loss or GONE in edit
	 * mode. It shows and focuses the editor, opens the keyboard unless it is already open, and
	 * moves the cursor to the end.
	 */
	private void showEditor(EditText editText, RelativeLayout selectedWrap, ImageView icon) {
		if (editText.getVisibility() != View.VISIBLE) {
			editText.setVisibility(View.VISIBLE);
			selectedWrap.setVisibility(View.GONE);
			editText.requestFocus();

			if (!this.keyboardOpen) {
				AppUtils.showKeyboard(editText);
			}

			editText.setSelection(editText.getText().length());
			if (icon != null) {
				icon.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * All three conditions are required, but tags are not. For example, a filled name and
	 * description with no category leave Next at half alpha and disabled.
	 */
	private void updateNextButton() {
		if (!groupNameEdit.getEditText().getText().toString().isEmpty()
				&& !descriptionEdit.getEditText().getText().toString().isEmpty()
				&& chosenCategories != null && !chosenCategories.isEmpty()) {
			AppUtils.setAlphaCompat(nextButton, 1f);
			nextButton.setEnabled(true);
		} else {
			AppUtils.setAlphaCompat(nextButton, 0.5f);
			nextButton.setEnabled(false);
		}
	}

	/**
	 * Called only in edit mode, since it dereferences editingGroup. It sends the group id, the
	 * current texts, tags and categories; on error only the network popup shows and the screen
	 * stays open.
	 */
	public void saveGroup() {
		ApiClient.buildUserIdentity().createPublicGroup(activity, editingGroup.getGroupId(),
				groupNameEdit.getEditText().getText().toString(), descriptionEdit.getEditText().getText().toString(),
				tags, chosenCategories, new ApiClient.GroupCreateListener() {
					@Override
					public void onComplete() {
						// The old name is read before setName overwrites it, so the comparison
						// below can detect a rename.
						String oldName = editingGroup.getName();
						editingGroup.setName(groupNameEdit.getEditText().getText().toString());
						editingGroup.setDescription(descriptionEdit.getEditText().getText().toString());
						editingGroup.setTags(tags);

						edited = true;

						// Only a changed name posts a CHANGE_GROUP_NAME message to the group chat,
						// with a fresh random id and the current user as sender.
						if (!oldName.equals(editingGroup.getName())) {
							ChatMessage msg = new ChatMessage(ChatMessage.MessageType.CHANGE_GROUP_NAME, Calendar.getInstance(),
									editingGroup.getName(), editingGroup.getChatId(), ChatMessage.MessageOwner.MINE,
									UUID.randomUUID().toString(), "", GlobalData.getInstance().getMySelf().getUserId(),
									ChatBoardItem.ChatType.GROUP);
							activity.sendChatMessage(msg, null);
						}

						activity.onBackPressed();
					}

					@Override
					public void onError(int errorCode) {
						activity.showNetworkErrorPopup();
					}
				});
	}

	public boolean isDetailsChanged() {
		return detailsChanged;
	}

	public boolean isEdited() {
		return edited;
	}

	public PublicGroup getEditingGroup() {
		return editingGroup;
	}

	private void bindViews() {
		groupNameEdit = (CounterEditText) rootView.findViewById(R.id.groupName);
		groupNameWrap = (RelativeLayout) rootView.findViewById(R.id.groupNameWrap);
		groupNameSelected = (RelativeLayout) rootView.findViewById(R.id.groupNameSelectedWrap);
		groupNameSelectedText = (TextView) rootView.findViewById(R.id.groupNameSelectedValue);

		descriptionEdit = (CounterEditText) rootView.findViewById(R.id.groupDescription);
		descriptionWrap = (RelativeLayout) rootView.findViewById(R.id.groupDescriptionWrap);
		descriptionSelected = (RelativeLayout) rootView.findViewById(R.id.groupDescriptionSelectedWrap);
		descriptionSelectedText = (TextView) rootView.findViewById(R.id.groupDescriptionSelectedValue);

		tagsLabel = (TextView) rootView.findViewById(R.id.tags);
		tagsWrap = (RelativeLayout) rootView.findViewById(R.id.tagsWrap);
		tagsSelected = (RelativeLayout) rootView.findViewById(R.id.tagsSelectedWrap);
		tagsSelectedText = (TextView) rootView.findViewById(R.id.tagsSelectedValue);

		nextButton = (TextView) rootView.findViewById(R.id.headerNext);
		backWrap = (RelativeLayout) rootView.findViewById(R.id.backClickWrap);

		categoriesWrap = (RelativeLayout) rootView.findViewById(R.id.categoriesWrap);
		categoriesLabel = (TextView) rootView.findViewById(R.id.categories);
		categoriesSelected = (RelativeLayout) rootView.findViewById(R.id.categoriesSelectedWrap);
		categoriesSelectedText = (TextView) rootView.findViewById(R.id.categoriesSelectedValue);
		headerTitle = (TextView) rootView.findViewById(R.id.headerTitle);
	}

	/**
	 * Called to close this screen or one of its children. It hides an open keyboard without
	 * counting that as handled, then checks the children in a fixed order: the tags picker, the
	 * create step, then the categories picker. Returns false when none of them needs closing.
	 */
	@Override
	public boolean canOpen(Class c) {
		boolean handled = false;
		if (keyboardOpen) {
			AppUtils.hideKeyboard(groupNameEdit);
		}

		if (getChildFragmentManager().findFragmentByTag(GroupTagsFragment.class.getName()) != null) {
			GroupTagsFragment tagsFragment = (GroupTagsFragment) getChildFragmentManager().findFragmentByTag(GroupTagsFragment.class.getName());
			// The picked tags are copied back only when the picker reports done; it is removed in
			// either case.
			if (tagsFragment.isDone()) {
				tags = tagsFragment.getSelectedTags();

				updateTagsText();
			}

			removeChildFragment(tagsFragment, R.anim.slide_out_to_bottom);
			return true;
		}

		if (getChildFragmentManager().findFragmentByTag(CreatePublicGroupFragment.class.getName()) != null) {
			CreatePublicGroupFragment f = (CreatePublicGroupFragment) getChildFragmentManager().findFragmentByTag(CreatePublicGroupFragment.class.getName());
			// If the create step has not finished, it is only slid away and the form stays. Once
			// it has finished, detailsChanged is set and the check falls through.
			if (!f.isGroupCreated()) {
				removeChildFragment(f, R.anim.slide_out_to_right);
				return true;
			}
			detailsChanged = true;
		}

		if (getChildFragmentManager().findFragmentByTag(PublicGroupCategoriesFragment.class.getName()) != null) {
			PublicGroupCategoriesFragment createFragment = (PublicGroupCategoriesFragment) getChildFragmentManager().findFragmentByTag(PublicGroupCategoriesFragment.class.getName());
			// A finished category choice replaces chosenCategories and refreshes both the summary
			// and the Next button before the picker is removed.
			if (createFragment.isDone()) {
				chosenCategories = createFragment.getChosenCategories();
				updateCategoriesText();
				updateNextButton();
			}

			removeChildFragment(createFragment, R.anim.slide_out_to_bottom);
			return true;
		}

		return handled;
	}
}
