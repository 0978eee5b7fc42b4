/*
 * Lets the user pick up to four keyword tags for a group. Typed text becomes a tag when it ends
 * with a space or an editor action fires; reaching three characters fetches suggestions through
 * ApiClient, further characters filter them locally, and tapping a suggestion adds it. Each tag is
 * a TextView chained inside tagsWrapper by RelativeLayout rules with ids 1 to n, and it is wrapped
 * onto new lines using the per-line totals in lineLengths and lineCounts. Removing a tag resets
 * that bookkeeping and rebuilds every tag view from selectedTags. The tag lists survive recreation
 * through the saved-state bundle, and getSelectedTags and isDone expose the result.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.adapters.TagAdapter;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.utils.AppUtils;

public class GroupTagsFragment extends BaseFragment {

    @Override
    @Nullable
    public View onCreateView (LayoutInflater inflater , ViewGroup container,
                              Bundle savedInstanceState) {

        // Inflated without a parent, so the XML root's layout params are not applied; match-parent
        // params are set on it just below instead.
        this.rootView = inflater.inflate(R.layout.fragment_group_add_tags, null);

        this.activity = (BaseActivity) getActivity();
        this.findViews();
        this.setHintText();
        this.rootView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // Restoring before the adapter is created lets the adapter bind to the restored
        // filteredTags list.
        if(savedInstanceState != null) {
            this.restoreState(savedInstanceState);
        }

        this.lineLengths.add(0);
        this.lineCounts.add(0);
        // The adapter holds this filteredTags list, so elsewhere the list is cleared and refilled,
        // never reassigned, before notifyDataSetChanged.
        this.tagsListView.setAdapter(new TagAdapter(this.filteredTags, inflater));
        this.tagsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView<?> adapterView, View view, int i, long l) {
                GroupTagsFragment.this.addTag(filteredTags.get(i));
            }
        });

        this.setupEditListeners();

        this.tagsWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tagsEditText.requestFocus();
                AppUtils.showKeyboard(tagsEditText);
            }
        });

        this.backWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });

        this.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Done and back both leave through onBackPressed; this flag, read through isDone,
                // is what tells them apart.
                doneClicked = true;
                AppUtils.hideKeyboard(tagsEditText);
                activity.onBackPressed();
            }
        });

        // Tags from the arguments are added only on first creation, because after recreation the
        // restored selectedTags are used. The delay matters because addTag reads measured widths,
        // which are zero before the first layout pass.
        if(savedInstanceState == null && getArguments() != null && getArguments().containsKey("tagsList")) {
            this.tagsEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (String tag : getArguments().getStringArrayList("tagsList")) {
                        GroupTagsFragment.this.addTag(tag);
                    }
                }
            }, 50);
        }

        // Focus and keyboard are requested from a posted runnable, so they run after onCreateView
        // has returned.
        this.tagsEditText.post(new Runnable() {
            @Override
            public void run() {
                tagsEditText.requestFocus();
                AppUtils.showKeyboard(tagsEditText);
            }
        });

        // Returning true consumes every touch that reaches the root, so touches do not fall
        // through to views behind this fragment.
        this.rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        return this.rootView;
    }

    private void findViews() {
        this.tagsEditText = (EditText) this.rootView.findViewById(R.id.tagsEditText);
        this.tagsListView = (ListView) this.rootView.findViewById(R.id.tagsListView);
        this.tagsWrapper = (RelativeLayout) this.rootView.findViewById(R.id.tagsWrapper);
        this.doneButton = (TextView) this.rootView.findViewById(R.id.headerDone);
        this.backWrap = (RelativeLayout) this.rootView.findViewById(R.id.backClickWrap);
    }

    private void setHintText() {
        // Spaces become non-breaking spaces so the hint is not split across lines at word gaps.
        this.tagsEditText.setHint(AppUtils.translate(this.activity, "add_keywords_group").replace(" ", "\u00A0"));
    }

    private void restoreState(Bundle savedInstanceState) {
        // allTags may come back null, as when nothing had been fetched before saving; code that
        // reads it checks for null.
        this.allTags = savedInstanceState.getStringArrayList("tags");
        this.filteredTags = savedInstanceState.getStringArrayList("filteredTags");
        this.selectedTags = savedInstanceState.getStringArrayList("selectedTags");

        this.rootView.findViewById(R.id.itemsLoadingProgress).setVisibility(View.GONE);

        // Tag views are rebuilt once, after the first layout, because addTag needs the wrapper's
        // measured width. The listener then removes itself, using the older method name below
        // Jelly Bean.
        this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                GroupTagsFragment.this.relayoutTags();

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // the adapter is set only after the state is restored
        if (this.tagsListView.getAdapter() != null)
            ((BaseAdapter) this.tagsListView.getAdapter()).notifyDataSetChanged();
    }

    private void setupEditListeners() {
        this.tagsEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey (View view, int keyCode, KeyEvent keyEvent) {
                // Delete works in two steps. With a tag selected, it removes that tag and consumes
                // the key. With empty text and at least one tag, it clicks the wrapper's last
                // child, whose click handler selects it, so the next delete removes it.
                if(keyCode == KeyEvent.KEYCODE_DEL && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if(GroupTagsFragment.this.selectedTagView != null) {
                        GroupTagsFragment.this.removeTag(GroupTagsFragment.this.selectedTagView);

                        return true;
                    } else if (tagsEditText.getText().toString().length() == 0 && !selectedTags.isEmpty()) {
                        tagsWrapper.getChildAt(tagsWrapper.getChildCount() - 1).performClick();
                    }
                }

                return false;
            }
        });

        this.tagsEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction (TextView textView, int i, KeyEvent keyEvent) {
                // Any editor action commits the trimmed text as a tag while fewer than four are
                // selected; the event is always consumed.
                String text = tagsEditText.getText().toString().trim();
                if(!text.isEmpty() && selectedTags.size() < maxTags)
                    GroupTagsFragment.this.addTag(text);

                return true;
            }
        });

        this.tagsEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = tagsEditText.getText().toString();

                // At the four-tag limit typed text is wiped. setText re-enters this watcher with
                // an empty string, and this pass stops.
                if(!text.isEmpty() && selectedTags.size() >= maxTags) {
                    tagsEditText.setText("");
                    return;
                }

                // Text ending in a space commits the trimmed text, so "food " adds "food". Exactly
                // three characters that differ from lastQuery fetch suggestions, as "foo" does.
                // Otherwise three or more characters filter the fetched list locally, as "food"
                // does. Whitespace-only text clears the suggestions, and one or two characters
                // change nothing.
                if(!text.trim().isEmpty()) {
                    if(text.charAt(text.length() - 1) == ' ') {
                        GroupTagsFragment.this.addTag(text.trim());
                    } else if(text.length() == 3 && !text.equals(lastQuery)) {
                        // lastQuery stops a repeat request when the text returns to the same three
                        // characters, e.g. deleting from "food" back to "foo"; addTag resets it so
                        // the next tag's prefix fetches again.
                        lastQuery = text;

                        GroupTagsFragment.this.requestTagSuggestions();
                    } else if(text.length() == 0) {
                        filteredTags.clear();
                        ((BaseAdapter) tagsListView.getAdapter()).notifyDataSetChanged();
                    } else if(text.length() >= 3) {
                        GroupTagsFragment.this.filterTags();
                    }
                } else if(!text.isEmpty()) {
                    filteredTags.clear();

                    if(allTags != null)
                        allTags.clear();

                    ((BaseAdapter) tagsListView.getAdapter()).notifyDataSetChanged();
                }
            }
        });
    }

    private void requestTagSuggestions() {
        // Sends the current text, which is three characters when called from the watcher; errors
        // are ignored, so the suggestions shown stay as they are.
        ApiClient.buildUserIdentity().loadGroupTags(this.activity, this.tagsEditText.getText().toString(), new ApiClient.GroupTagsListener() {
            @Override
            public void onResult(ArrayList<String> tags) {
                GroupTagsFragment.this.allTags = tags;
                // Filters into the existing list rather than replacing it, because the adapter is
                // bound to this instance, and matches the text typed since the request.
                GroupTagsFragment.this.filterTags();

                ((BaseAdapter) GroupTagsFragment.this.tagsListView.getAdapter()).notifyDataSetChanged();
            }

            @Override
            public void onError(int code) {
                // do nothing
            }
        });
    }

    /**
     * Case-insensitive substring match of the current text against allTags: the query "foo" over
     * ["Food", "bar"] leaves ["Food"]. When allTags is null, the list is only cleared and the
     * adapter is not notified.
     */
    public void filterTags() {
        String query = this.tagsEditText.getText().toString().toLowerCase();
        this.filteredTags.clear();

        if (this.allTags != null) {
            for (String tag : this.allTags) {
                if (tag.toLowerCase().contains(query)) {
                    this.filteredTags.add(tag);
                }
            }

            ((BaseAdapter) this.tagsListView.getAdapter()).notifyDataSetChanged();
        }
    }

    private void addTag(String tag) {
        // Exact string match: "Food" and "food" can both be added, but a repeat of either is
        // ignored.
        if(!this.selectedTags.contains(tag)) {

            // The first tag removes the hint and sets a 35 dp bottom padding, which removeTag sets
            // back to 10 dp when the last tag goes.
            if(this.selectedTags.isEmpty()) {
                this.tagsEditText.setHint("");
                this.tagsWrapper.setPadding(this.tagsWrapper.getPaddingLeft(), this.tagsWrapper.getPaddingTop(), this.tagsWrapper.getPaddingBottom(), AppUtils.dpToPx(35, this.activity));
            }

            // Both widths are cached on the first call, with zero meaning not yet measured; the
            // wrapper's usable width excludes its left and right padding.
            if(this.editTextWidth == 0)
                this.editTextWidth = this.tagsEditText.getMeasuredWidth();

            if(this.initialWrapperWidth == 0)
                this.initialWrapperWidth = this.tagsWrapper.getMeasuredWidth() - this.tagsWrapper.getPaddingLeft() - this.tagsWrapper.getPaddingRight();

            this.selectedTags.add(tag);

            final TextView tagView = new TextView(this.activity);

            tagView.setTextSize(16.0f);
            tagView.setBackgroundResource(R.drawable.group_tag_bg);
            tagView.setTextColor(ContextCompat.getColor(this.activity, R.color.red));
            tagView.setPadding(7, 5, 5, 7);
            // Ids run from 1 to n in selection order, so the previous tag has id size - 1 and the
            // newest has id size. RIGHT_OF and ALIGN_TOP chain each tag to the one before; the
            // first tag gets no rules and sits at the top left.
            tagView.setId(this.selectedTags.size());
            // Non-breaking spaces keep a multi-word tag on one line; the plain text is stored with
            // setTag for matching in removeTag.
            tagView.setText(tag.replace(" ", "\u00A0"));
            tagView.setMaxLines(1);

            RelativeLayout.LayoutParams tagLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            if(this.selectedTags.size() > 1) {
                tagLayoutParams.addRule(RelativeLayout.RIGHT_OF, this.selectedTags.size() - 1);
                tagLayoutParams.addRule(RelativeLayout.ALIGN_TOP, this.selectedTags.size() - 1);
                tagLayoutParams.leftMargin = AppUtils.dpToPx(5, this.activity);
            }

            this.tagsWrapper.addView(tagView, tagLayoutParams);
            // Measuring with 0, an unspecified spec, gives the tag its natural width before any
            // layout pass.
            tagView.measure(0, 0);

            this.tagsWrapper.measure(0, 0);

            // The tag is first counted on the current line and then tested: the line's width total
            // plus 3 dp per tag must stay below the usable width. With 3 dp = 6 px and a usable
            // width of 600, tags of 250 and 200 give 450 + 12 = 462 and stay; a third of 150 gives
            // 600 + 18 and wraps.
            this.lineCounts.set(this.currentLine, this.lineCounts.get(this.currentLine) + 1);
            this.lineLengths.set(this.currentLine, this.lineLengths.get(this.currentLine) + tagView.getMeasuredWidth());

            if (this.activity.isDebugLogging()) {
                Log.d(this.getClass().getName(), "tView Width=" + tagView.getMeasuredWidth() +
                        ", contactsNamesWrapperWidth=" + this.tagsWrapper.getMeasuredWidth() +
                        ", contactsNamesWrapperInitialWidth=" + this.initialWrapperWidth +
                        ", linesLengths=" + this.lineLengths.get(this.currentLine) +
                        ", editTextLength=" + this.editTextWidth);
            }

            int sumLineLength = this.lineLengths.get(this.currentLine);

            // the tag does not fit on the current line, move it to a new one
            if(sumLineLength + this.lineCounts.get(this.currentLine) * AppUtils.dpToPx(3, this.activity) >= this.initialWrapperWidth) {
                // An anchor of 0 drops the side-by-side rules; the tag goes below the previous tag
                // with a 6 dp top margin and no left margin.
                tagLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
                tagLayoutParams.addRule(RelativeLayout.ALIGN_TOP, 0);
                tagLayoutParams.addRule(RelativeLayout.BELOW, this.selectedTags.size() - 1);
                tagLayoutParams.leftMargin = AppUtils.dpToPx(0, this.activity);
                tagLayoutParams.topMargin = AppUtils.dpToPx(6, this.activity);

                ++this.currentLine;
                this.lineLengths.add(0);
                this.lineCounts.add(0);
                this.lineCounts.set(this.currentLine - 1, this.lineCounts.get(this.currentLine - 1) - 1);
                this.lineLengths.set(this.currentLine - 1, this.lineLengths.get(this.currentLine - 1) - tagView.getMeasuredWidth());
                this.lineCounts.set(this.currentLine, this.lineCounts.get(this.currentLine) + 1);
                this.lineLengths.set(this.currentLine, this.lineLengths.get(this.currentLine) + tagView.getMeasuredWidth());
            }

            RelativeLayout.LayoutParams editLayoutParams = (RelativeLayout.LayoutParams) this.tagsEditText.getLayoutParams();

            // The edit text follows the newest tag on its row with a 3 dp gap, so typing continues
            // after the last tag.
            editLayoutParams.addRule(RelativeLayout.RIGHT_OF, this.selectedTags.size());
            editLayoutParams.addRule(RelativeLayout.ALIGN_TOP, this.selectedTags.size());
            editLayoutParams.topMargin = AppUtils.dpToPx(0, this.activity);
            editLayoutParams.leftMargin = AppUtils.dpToPx(3, this.activity);

            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View view) {

                    // At most one tag is selected, marked by a white background. Clicking with
                    // none selected selects this tag and opens the keyboard so delete can remove
                    // it; clicking the selected tag deselects it; clicking another tag moves the
                    // selection.
                    if(GroupTagsFragment.this.selectedTagView == null) {
                        GroupTagsFragment.this.selectedTagView = tagView;

                        tagView.setBackgroundColor(getResources().getColor(R.color.white));

                        GroupTagsFragment.this.tagsEditText.requestFocus();
                        AppUtils.showKeyboard(GroupTagsFragment.this.tagsEditText);
                    } else {
                        GroupTagsFragment.this.selectedTagView.setBackgroundResource(R.drawable.group_tag_bg);

                        if(GroupTagsFragment.this.selectedTagView == tagView)
                            GroupTagsFragment.this.selectedTagView = null;
                        else {
                            tagView.setBackgroundColor(getResources().getColor(R.color.white));

                            GroupTagsFragment.this.selectedTagView = tagView;
                        }
                    }
                }
            });

            tagView.setTag(tag);

            // Clearing the text re-enters the watcher with an empty string, which does nothing.
            // Suggestions, fetched results and lastQuery are reset so the next tag starts a fresh
            // lookup.
            this.tagsEditText.setText("");
            this.filteredTags.clear();

            if (this.allTags != null)
                this.allTags.clear();

            ((BaseAdapter) this.tagsListView.getAdapter()).notifyDataSetChanged();

            this.lastQuery = "";

            this.tagsEditText.requestFocus();
        }
    }

    private void removeTag(TextView tagView) {

        // Removing the only tag restores the hint and the 10 dp bottom padding.
        if(this.selectedTags.size() == 1) {
            this.tagsEditText.setHint(AppUtils.translate(this.activity, "add_keywords_group").replace(" ", "\u00A0"));
            this.tagsWrapper.setPadding(this.tagsWrapper.getPaddingLeft(), this.tagsWrapper.getPaddingTop(), this.tagsWrapper.getPaddingBottom(), AppUtils.dpToPx(10, this.activity));
        }

        // Matching uses the plain text stored with setTag, not the displayed text with
        // non-breaking spaces.
        for(int i = 0; i < this.selectedTags.size(); i++) {
            String tag = this.selectedTags.get(i);

            if(tag.equals(tagView.getTag())) {
                this.selectedTags.remove(tag);
                break;
            }
        }

        this.lineLengths.clear();
        this.lineCounts.clear();
        this.lineLengths.add(0);
        this.lineCounts.add(0);
        this.currentLine = 0;
        this.selectedIndex = 0;

        RelativeLayout.LayoutParams editLayoutParams = (RelativeLayout.LayoutParams) this.tagsEditText.getLayoutParams();

        editLayoutParams.addRule(RelativeLayout.BELOW, 0);
        editLayoutParams.topMargin = AppUtils.dpToPx(0, this.activity);
        editLayoutParams.addRule(RelativeLayout.ALIGN_TOP, 0);
        editLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
        editLayoutParams.leftMargin = AppUtils.dpToPx(0, this.activity);

        this.relayoutTags();
    }

    @SuppressWarnings("unchecked")
    private void relayoutTags() {
        // addTag appends to selectedTags and skips strings already in it, so the list is copied
        // and emptied before the tags are re-added in their original order.
        ArrayList<String> clone = (ArrayList<String>) this.selectedTags.clone();

        this.selectedTags.clear();

        boolean focused = false;

        if(this.tagsEditText.isFocused())
            focused = true;

        // The old tag views are dropped, and the edit text is added back first so the tags follow
        // it. selectedTagView is cleared because the view it pointed to is gone.
        this.tagsWrapper.removeAllViews();

        this.tagsWrapper.addView(this.tagsEditText);
        this.selectedTagView = null;

        for(String tag : clone)
            this.addTag(tag);

        // Taking the edit text out of the wrapper loses its focus, so focus is given back if it
        // had it.
        if(focused)
            this.tagsEditText.requestFocus();
    }

    /**
     * Returns the live list, not a copy, so changes made through it reach this fragment's state.
     */
    public ArrayList<String> getSelectedTags() {
        return this.selectedTags;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in restoreState.
        outState.putStringArrayList("tags", this.allTags);
        outState.putStringArrayList("filteredTags", this.filteredTags);
        outState.putStringArrayList("selectedTags", this.selectedTags);

        super.onSaveInstanceState(outState);
    }

    public boolean isDone() {
        return this.doneClicked;
    }

    private boolean doneClicked = false;

    private View rootView;

    private BaseActivity activity;

    private RelativeLayout tagsWrapper;
    private RelativeLayout backWrap;

    private EditText tagsEditText;

    private ListView tagsListView;

    private TextView doneButton;

    /**
     * Suggestions from the last fetch; null until the first result arrives.
     */
    private ArrayList<String> allTags;

    private ArrayList<String> filteredTags = new ArrayList<>();
    private ArrayList<String> selectedTags = new ArrayList<>();

    /**
     * One entry per visual line: the summed measured widths of its tags, and how many tags it
     * holds. currentLine indexes the line being filled.
     */
    private ArrayList<Integer> lineLengths = new ArrayList<>();
    private ArrayList<Integer> lineCounts = new ArrayList<>();

    /**
     * The tag marked for deletion by a click, or null.
     */
    private TextView selectedTagView = null;

    private int editTextWidth = 0;
    private int selectedIndex = 0;
    private int initialWrapperWidth = 0;

    private String lastQuery = "";

    private int currentLine = 0;

    /**
     * Tag limit, enforced by the editor action and the text watcher.
     */
    private final int maxTags = 4;
}
