/*
 * Builds and drives the form that creates a new user activity or edits an existing one, then sends
 * it to the server and can share it afterwards. onCreateView reads the fragment arguments to
 * resolve the subsection and, when editing, the stored Activity; populateForm then fills the views
 * and attaches every listener. Date, time and day pickers change the shared fields startDate,
 * endDate, recurringDays and locationGps in place, and each change calls updateValidation, which
 * enables or disables the Done button. Done runs saveActivity, which copies the form into an
 * Activity, settles its UTC offset, creates or updates it through ApiClient, and ends in
 * shareAndFinish.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.maps.model.LatLng;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.MyEditText;
import com.pelrorel.social_core_lib.customviews.MyTextView;
import com.pelrorel.social_core_lib.customviews.PopUpView;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.services.GeoLocationService;
import com.pelrorel.social_core_lib.useractivities.Activity;
import com.pelrorel.social_core_lib.useractivities.ActivitySectionRegistry;
import com.pelrorel.social_core_lib.useractivities.ActivitySubsection;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.DateUtils;
import com.pelrorel.social_core_lib.utils.GPS;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.TimeZoneFetcher;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class NewActivityFragment extends PopupFragment {

	/**
	 * Taken from the "activitySubsection" argument, or looked up from the edited activity's
	 * sub-category id. populateForm and saveActivity dereference it without a null check, so it
	 * must be resolved before either of them runs.
	 */
	private ActivitySubsection subsection;
    //views
	private LinearLayout daysContainer;
	private View oneOnOneWrapper;
	/**
	 * Its tag is "selected" while checked and null otherwise, but saveActivity reads isChecked()
	 * rather than the tag.
	 */
	private Switch groupSwitch;
	private EditText ownActivityName;
	private TextView startDateValue;
	private Switch recurringSwitch;
	private LinearLayout recurringOptionsContainer;
	private View clearFreeText;
	private MyEditText freeText;
	private RelativeLayout startDateWrapper;
	private RelativeLayout endDateWrapper;
	private TextView endDateLabel;
	private TextView endDateValue;
	private RelativeLayout recurringStartTimeWrapper;
	private TextView recurringStartTimeValue;
	private TextView recurringError;
	private LinearLayout locationCloseWrap;
	private RelativeLayout locationWrapper;
	private TextView locationValue;
	/**
	 * Found in the host activity's layout rather than in rootView. Many handlers toggle its
	 * visibility, and updateValidation alone sets its enabled state and alpha.
	 */
	private TextView doneButton;
	private Switch showLocationSwitch;
	private Switch updateFriendsSwitch;
	private TextView activityName;
	private RelativeLayout showLocationWrapper;
	private TextView freeTextCount;
	private TextView showLocationDesc;
	private TextView ownNameCount;
	private RelativeLayout recurringEndTimeWrapper;
	/**
	 * Holds the start date and time shared by all pickers, which change it in place. For a new
	 * activity populateForm sets it to one hour from now; when editing it is assigned from
	 * userActivity.getStartDate().
	 */
	private Calendar startDate;
    /**
     * A null value means no end has been chosen. The end-date pickers and the recurring start-time
     * picker default it to startDate plus one hour, and saveActivity falls back to a copy of
     * startDate when it is still null.
     */
    private Calendar endDate;
	private TextView endDateError;
	private TextView recurringEndTimeValue;
	private LinearLayout recurringEndTimeCloseWrap;
	private WhiplrProgressBar progressBar;
	/**
	 * Null while creating. saveActivity creates it on first save and createActivityOnServer
	 * replaces it with the server's result, so shareAndFinish can read the server-side id.
	 */
	private Activity userActivity;
	private TextView keyboardDone;
	private LinearLayout adjustWrapper;
	//general input values
	private MainActivity activity;
	/**
	 * A null value means "follow me". updateValidation treats the form as invalid when it is null
	 * and GeoLocationService.locationEnabled is false, and saveActivity sets follow-me from it.
	 */
	private GPS locationGps = null;
	private String fullAddress = null;

	//occurrence
	private ArrayList<Integer> recurringDays = new ArrayList<Integer>(); //List containing all the values for recurring days selected
	/**
	 * Follows showLocationSwitch, but the location close button forces it to false without
	 * unchecking the switch. saveActivity copies it into the activity.
	 */
	private boolean showLocation = true;
	/**
	 * Set when the location row is tapped while the keyboard is up. The keyboard listener clears
	 * it and opens the map picker only after the keyboard state changes, so the keyboard and the
	 * picker do not both open at once.
	 */
	private boolean openPickerAfterKeyboard = false;
	//length Limits
	final int maxFreeChars = 160;
	/**
	 * Together with maxFreeChars, it is used only as the denominator of the counter labels, for
	 * example "12/45".
	 */
	final int maxOwnChars = 45;
	View rootView;

	/**
	 * Runs initViews before setupViewEffects and populateForm because both of them use the view
	 * fields it assigns. The layout is inflated with a null parent, and the host activity is cast
	 * to MainActivity so that its overlay and popup helpers can be used.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup root,
			Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_new_activity, null);
        activity = (MainActivity) getActivity();
        //setup views
        initViews();
        setupViewEffects();
        if(getArguments() != null) { // fetch stored values if any
        	if(getArguments().containsKey("activitySubsection"))
				subsection = getArguments().getParcelable("activitySubsection");
        	// An "activityId" argument takes precedence: when the id matches one of the user's own
        	// activities, the subsection is replaced by the one registered for that activity's
        	// sub-category. An unknown id leaves userActivity null and keeps any parcelled
        	// subsection.
        	if(getArguments().containsKey("activityId")) {
				userActivity = GlobalData.getGlobal().getMySelf().findActivityById(getArguments().getString("activityId"));
				if(userActivity != null) {
					subsection = ActivitySectionRegistry.getInstance().findSubsection(userActivity.getSubCatId());
				}
        	}
            // Called only when arguments exist. Without arguments no listeners are attached, and
            // subsection stays null.
            populateForm();
        }
        keyboardDone.setText(AppUtils.translate(activity, "done_big3"));
        //show or hide the keyboard done button with the keyboard
        observeKeyboard(new KeyboardStateListener() {

            @Override
            public void onKeyboardStateChanged(boolean state) {
                // Runs on every keyboard open or close. Closing hides the keyboard Done button and
                // opening shows it. The two click listeners are set again on each change,
                // replacing the previous ones.
                if(!state) {
                    keyboardDone.clearAnimation();
                    keyboardDone.setVisibility(View.GONE);
                } else {
                    keyboardDone.setVisibility(View.VISIBLE);
                    AppUtils.enableTouchFade(keyboardDone);
                }
                keyboardDone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Hiding the keyboard through activityName closes it for the whole window,
                        // whichever field had focus.
                        keyboardDone.clearAnimation();
                        keyboardDone.setVisibility(View.GONE);
                        AppUtils.hideKeyboard(activityName);
                    }
                });
                freeText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        keyboardDone.setVisibility(View.VISIBLE);
                        AppUtils.enableTouchFade(keyboardDone);
                    }
                });
                // Consumes the deferred request made by the location row, so the map picker opens
                // only after the keyboard has changed state.
                if(openPickerAfterKeyboard){
					openPickerAfterKeyboard = false;
					showLocationPicker();
                }
            }
        });
        return rootView;
    }
	
	
	/**
	 * Each lookup expects the id to exist in fragment_new_activity, except the Done button, which
	 * is looked up in the host activity.
	 */
	private void initViews() {
        daysContainer = (LinearLayout)rootView.findViewById(R.id.daysContainer);
        oneOnOneWrapper = rootView.findViewById(R.id.oneOnOneWrapper);
        groupSwitch = (Switch)rootView.findViewById(R.id.groupWrapper);
        recurringEndTimeWrapper = (RelativeLayout)rootView.findViewById(R.id.recurringEndTimeWrapper);
        ownActivityName = (EditText)rootView.findViewById(R.id.write_own_act_name);
        startDateValue = (TextView)rootView.findViewById(R.id.startDateValue);
        recurringSwitch = (Switch)rootView.findViewById(R.id.recurringSwitch);
        recurringOptionsContainer = (LinearLayout)rootView.findViewById(R.id.recurringOptionsContainer);
        clearFreeText = rootView.findViewById(R.id.xDelete);
        freeText = (MyEditText)rootView.findViewById(R.id.freeText);
        startDateWrapper = (RelativeLayout)rootView.findViewById(R.id.startDateWrapper);
        endDateWrapper = (RelativeLayout)rootView.findViewById(R.id.EndDateWrapper);
        endDateLabel = (TextView)rootView.findViewById(R.id.EndDate);
        endDateValue = (TextView)rootView.findViewById(R.id.EndDateValue);
        recurringStartTimeWrapper = (RelativeLayout)rootView.findViewById(R.id.recurringStartTimeWrapper);
        recurringStartTimeValue = (TextView)rootView.findViewById(R.id.recurringStartTimeValue);
        recurringError = (TextView)rootView.findViewById(R.id.recurringErrTextView);
        locationCloseWrap = (LinearLayout)rootView.findViewById(R.id.locationXCloseWrap);
        locationWrapper = (RelativeLayout)rootView.findViewById(R.id.locationWrapper);
        locationValue = (TextView)rootView.findViewById(R.id.locationValue);
        updateFriendsSwitch = (Switch)rootView.findViewById(R.id.updateFriendsSwitch);
        activityName = (TextView)rootView.findViewById(R.id.activityName);
        freeTextCount = (TextView)rootView.findViewById(R.id.countFree);
        ownNameCount = (TextView)rootView.findViewById(R.id.create_your_own_count);
        showLocationSwitch = (Switch)rootView.findViewById(R.id.showYourLocationSwitch);
        showLocationWrapper = (RelativeLayout)rootView.findViewById(R.id.show_location_wrapper);
        showLocationDesc = (TextView)rootView.findViewById(R.id.show_location_desc);
        endDateError = (TextView)rootView.findViewById(R.id.EndDateValueErr);
        recurringEndTimeValue = (TextView)rootView.findViewById(R.id.recurringEndTimeValue);
        recurringEndTimeCloseWrap = (LinearLayout)rootView.findViewById(R.id.recurringEndTimeXCloseWrap);
        progressBar = (WhiplrProgressBar)rootView.findViewById(R.id.new_act_p_bar);
        doneButton = (TextView)activity.findViewById(R.id.addActivityDone);
        keyboardDone = (TextView)rootView.findViewById(R.id.keyboardDone);
        adjustWrapper = (LinearLayout)rootView.findViewById(R.id.adjustWrapper_new_act);
	}

	/**
	 * Only these eight views get the touch fade here. Day buttons and share buttons are faded when
	 * they are created.
	 */
	private void setupViewEffects() {
        AppUtils.enableTouchFade(oneOnOneWrapper);
        AppUtils.enableTouchFade(groupSwitch);
        AppUtils.enableTouchFade(clearFreeText);
        AppUtils.enableTouchFade(startDateWrapper);
        AppUtils.enableTouchFade(endDateWrapper);
        AppUtils.enableTouchFade(recurringStartTimeWrapper);
        AppUtils.enableTouchFade(locationCloseWrap);
        AppUtils.enableTouchFade(locationWrapper);
	}


    private void populateForm() { //assuming correct logic so data will be present that's why not checking if any is present
		// An enabled subsection gets a visible separator and a black name header. The branches
		// below also swap the fixed title for the editable name field with its counter.
		if (subsection.isEnabled()) { //update header if own
            rootView.findViewById(R.id.header_seperator1).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.activityNameWrapper).setBackgroundColor(ContextCompat.getColor(activity, R.color.black));
		}
		activityName.setText(subsection.getTitle());
		// Day buttons are added before the dates are set, because addDayButton reads userActivity
		// to pre-select days and fills recurringDays to match.
		addDayButtons();
		applyGroupRestrictions();
		if (userActivity == null) { //new activity
			// New activity: now plus one hour, then passed to AppUtils.roundMinutes with a step of
			// 10. At 14:03 the value before rounding is 15:03.
			startDate = Calendar.getInstance();
			startDate.add(Calendar.HOUR, 1);
			AppUtils.roundMinutes(startDate, 10);
			startDateValue.setText(formatDate(startDate, true));
			if (subsection.isEnabled()) {
                activityName.setVisibility(View.GONE);
                ownActivityName.setVisibility(View.VISIBLE);
				ownNameCount.setVisibility(View.VISIBLE);
				// With an editable name, Done stays hidden until the name field is non-empty. The
				// watcher below re-evaluates this after every edit.
				doneButton.setVisibility(View.GONE);
                ownActivityName.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence text, int arg1,
											  int arg2, int arg3) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable edt) {
						if (ownActivityName.getText().toString().isEmpty())
							doneButton.setVisibility(View.GONE);
						else
							doneButton.setVisibility(View.VISIBLE);
					}
				});
			}
		}
		else { //edit activity
			if (subsection.isEnabled()) {
                activityName.setVisibility(View.GONE);
                ownActivityName.setVisibility(View.VISIBLE);
				// Editing keeps the earlier custom name. Done is still hidden until the next edit
				// to the field fires the watcher, even though the prefilled name is not empty.
				ownActivityName.setText(userActivity.getOtherText());
				ownNameCount.setVisibility(View.VISIBLE);
				doneButton.setVisibility(View.GONE);
                ownActivityName.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence text, int arg1,
											  int arg2, int arg3) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable edt) {
						if (ownActivityName.getText().toString().isEmpty())
							doneButton.setVisibility(View.GONE);
						else
							doneButton.setVisibility(View.VISIBLE);
					}
				});
			}
			if (userActivity.getText() != null && !userActivity.getText().isEmpty())
                freeText.setText(userActivity.getText());
            startDate = userActivity.getStartDate();
            // Recurring activities show only the date, because their time is shown separately in
            // the recurring start and end time rows.
            startDateValue.setText(formatDate(startDate, !userActivity.isRecurring()));
			endDate = userActivity.getEndDate();
			if (endDate != null) 
				endDateValue.setText(formatDate(endDate, !userActivity.isRecurring()));
			
			if (userActivity.getType() == Activity.ActivityType.GROUP) 
				groupSwitch.setChecked(true);
			// The type cannot change while editing, so the switch is disabled and dimmed to half
			// opacity after its state is restored.
			groupSwitch.setEnabled(false);
			AppUtils.setAlphaCompat(groupSwitch,0.5f);
            
			// setChecked(true) runs before the recurring listener is attached further down, so it
			// does not trigger the expand and collapse logic. The container is made visible
			// directly instead.
			if (userActivity.isRecurring()) { //recurring
                recurringSwitch.setChecked(true);
                recurringOptionsContainer.setVisibility(View.VISIBLE);
                recurringStartTimeValue.setVisibility(View.VISIBLE);
                // The H:mm pattern has no leading zero on the hour, so 09:05 displays as 9:05.
                recurringStartTimeValue.setText(new SimpleDateFormat("H:mm").format(userActivity.getStartDate().getTime()));
                recurringEndTimeValue.setText(new SimpleDateFormat("H:mm").format(userActivity.getEndDate().getTime()));
			}
		}
        // Any text prefilled at edit time was set before this watcher was attached, so the counter
        // shows 0 until the next edit recomputes it from the full text length.
        freeTextCount.setText("0"+"/"+maxFreeChars);
        freeText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence text, int arg1, int arg2,
									  int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				int count = freeText.getText().toString().length();
                freeTextCount.setText(count+"/"+maxFreeChars);
			}
		});
        ownNameCount.setText("0" + "/" + maxOwnChars);
        // This is a second watcher on the same field. The one added above toggles Done, and this
        // one keeps the count label current.
        ownActivityName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int arg1, int arg2,
									  int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				int count = ownActivityName.getText().toString().length();
                ownNameCount.setText(count+"/"+maxOwnChars);

			}
		});
        recurringSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The direction is decided by the container's visibility rather than isChecked.
				// Expanding switches the date labels to date-only and copies the start time into
				// the recurring start row. Collapsing restores the date with time and blanks the
				// recurring end time.
				if(recurringOptionsContainer.getVisibility() == View.GONE) {
					AppUtils.expand(recurringOptionsContainer);
                    startDateValue.setText(formatDate(startDate, false));
					if (endDate != null)
                        endDateValue.setText(formatDate(endDate, false));
                    recurringStartTimeValue.setText(new SimpleDateFormat("H:mm").format(startDate.getTime()));
					updateValidation();
				}
				else {
					AppUtils.collapse(recurringOptionsContainer);
                    startDateValue.setText(formatDate(startDate, true));
                    recurringEndTimeValue.setText("--:--");
					if (endDate != null)
                        endDateValue.setText(formatDate(endDate, true));
					updateValidation();
				}
			}
			
		});
        clearFreeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                freeText.setText("");
			}
		});
		// First validation pass, run after the restored values and recurringDays are in place and
		// before the remaining fields get their listeners.
		updateValidation();
        groupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton v, boolean checked) {
				if (checked) 
                    groupSwitch.setTag("selected");
				else 
                    groupSwitch.setTag(null);
			}
		});
		// A stored address is restored only when the activity does not follow the user. In that
		// case the close button is shown so the address can be cleared.
		if (userActivity != null) {
			if (!userActivity.isFollowMe()) {
				locationGps = userActivity.getGps();
				fullAddress = userActivity.getLocation();
                locationValue.setText(fullAddress);
                locationValue.setTextColor(ContextCompat.getColor(activity, R.color.text_default_color));
                locationCloseWrap.setVisibility(View.VISIBLE);
			}
			if (userActivity.isShowLocation()) 
                showLocationSwitch.setChecked(true);
			// Only the false case is applied here, so a true value leaves the switch in its
			// inflated state.
			if (!userActivity.isUpdateAmigos()) 
                updateFriendsSwitch.setChecked(false);
		}
        locationWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                doneButton.setVisibility(View.GONE);
				// Sets the deferral flag when the keyboard is open, otherwise opens the picker at
				// once. The keyboard is hidden in both cases, which triggers the listener that
				// consumes the flag.
				if (keyboardOpen) { //this will avoid double keyboard opening on location picker open
                    openPickerAfterKeyboard = true; //picker open after keyboard closes
                }
                else {
                    showLocationPicker();
                }
				AppUtils.hideKeyboard(locationWrapper);
			}
		});
        showLocationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton v, boolean checked) {
				if (checked) {
                    showLocationDesc.setText(AppUtils.translate(activity, "act_show_loc_on"));
					showLocation = true;
				} else {
                    showLocationDesc.setText(AppUtils.translate(activity, "act_show_loc_off"));
					showLocation = false;
				}
			}
		});
        // Clearing the location also hides the show-location row and saves showLocation as false,
        // although the switch itself keeps its checked state.
        locationCloseWrap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                resetLocation();
                showLocationWrapper.setVisibility(View.GONE);
				showLocation = false;
			}
		});
		// The click handlers for sharing and the pickers are attached only after all values are
		// restored, so none of them act on a half-filled form.
		setupShareButtons();
        setupStartDateClick();
        setupEndDateClick();
        setupRecurringStartTimeClick();
        setupRecurringEndTimeClick();
        doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the keyboard before saving, because saveActivity may show a progress bar
				// and popups over the form.
				AppUtils.hideKeyboard(freeText);
				saveActivity();
			}
		});
	}

	/**
	 * Returns the form to follow-me: the label shows the translated "follow_me" text, the saved
	 * coordinates and address are dropped, and any open map search child slides out. Validation
	 * reruns because a null locationGps can make the form invalid when location services are off.
	 */
	private void resetLocation() {
        locationValue.setText(AppUtils.translate(activity, "follow_me"));
        locationValue.setTextSize(17);
		locationGps = null;
		fullAddress = null;
		removeChildFragmentByClass(MapSearchFragment.class, R.anim.slide_out_to_right); //close map search if open
        doneButton.setVisibility(View.VISIBLE);
        locationCloseWrap.setVisibility(View.GONE);
		updateValidation(); //update location change
	}

	/**
	 * Sets only the tag, not the checked state, so it marks the switch without firing its change
	 * listener.
	 */
	private void markGroupSelected() { //Marks the group activity button clicked in the disabled state.
        groupSwitch.setTag("selected");
	}

	/**
	 * getShortWeekdays returns an array of eight entries whose indices 1 to 7 match
	 * Calendar.SUNDAY to Calendar.SATURDAY. When the week starts on Monday, the loop starts at
	 * index 2 and Sunday is appended last. Otherwise the loop covers 1 to 7, starting with Sunday.
	 */
	private void addDayButtons() { // Add buttons for days of week at the time of activity creation
		DateFormatSymbols weekdays = new DateFormatSymbols(Locale.getDefault());
		String[] days = weekdays.getShortWeekdays();
		//add days starting from the locale's first day of week
		int startDay = 1; 
		if (Calendar.getInstance().getFirstDayOfWeek() == Calendar.MONDAY)
			startDay = 2;
		
		for (int i = startDay; i < days.length; i++) {
			// The first button in the row gets no left margin. With a first day other than Sunday
			// or Monday, no button qualifies, so every button gets the 10dp margin.
			addDayButton(i, days[i], (Calendar.getInstance().getFirstDayOfWeek() == Calendar.MONDAY && i == Calendar.MONDAY) || (Calendar.getInstance().getFirstDayOfWeek() == Calendar.SUNDAY && i == Calendar.SUNDAY));
		}
		//readd sunday at the end as its the first day of week if country uses Monday as first day
		if (Calendar.getInstance().getFirstDayOfWeek() == Calendar.MONDAY)
			addDayButton(Calendar.SUNDAY, days[Calendar.SUNDAY], false);
	}
	
	/**
	 * Builds one equal-width weekday toggle for the recurring days row. A non-null tag means the
	 * day is selected. recurringDays stores the day as DAY_OF_WEEK minus SUNDAY, so Sunday is 0
	 * and Wednesday, DAY_OF_WEEK 4, is stored as 3.
	 */
	private void addDayButton(final int day, final String label, boolean isFirstInRow) {
		TextView dayButton = new MyTextView(activity);
		dayButton.setTextSize(17);
		dayButton.setTextColor(ContextCompat.getColor(activity, R.color.text_default_color));
		dayButton.setPadding(3, 3, 3, 3);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		if (!isFirstInRow)
			params.leftMargin = AppUtils.dpToPx(10, activity);
		params.weight = 1;
		dayButton.setMaxLines(1);
		dayButton.setGravity(Gravity.CENTER);
		dayButton.setText(label);
		dayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getTag() != null) {
					v.setTag(null);
					v.setBackgroundColor(ContextCompat.getColor(activity, R.color.selectable_button_bg_off));
					((TextView)v).setTextColor(ContextCompat.getColor(activity, R.color.text_default_color));
					// Unselecting removes the first matching entry. Because i is an int, remove(i)
					// removes by index rather than by value, and the loop stops after one removal.
					for (int i = 0; i < recurringDays.size(); i++) {
						if (recurringDays.get(i) == day - Calendar.SUNDAY) {  //remove element from list if it exists
							recurringDays.remove(i);
							break;
						}
					}
				}
				else {
					v.setTag("selected");
					v.setBackgroundColor(ContextCompat.getColor(activity, R.color.selectable_button_bg_on));
					((TextView)v).setTextColor(ContextCompat.getColor(activity, R.color.selectable_button_text_on));
					// Duplicates cannot arise through clicks, because a day is added only while
					// its button has no tag.
					recurringDays.add(day - Calendar.SUNDAY);
				}
				updateValidation();
			}
		});
		
		// A recurring activity being edited pre-selects its saved days. Otherwise, for a new
		// activity or a non-recurring edit, today's weekday is pre-selected. Each pre-selected day
		// is also added to recurringDays so that the list matches the highlighted buttons.
		if (userActivity != null && userActivity.isRecurring()) {
			if (userActivity.getDays().contains(day - Calendar.SUNDAY)) {
				dayButton.setTag("selected");
				dayButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.selectable_button_bg_on));
				dayButton.setTextColor(ContextCompat.getColor(activity, R.color.selectable_button_text_on));
                recurringDays.add(day - Calendar.SUNDAY);
			}
		}
		else if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == day) {
			dayButton.setTag("selected");
			dayButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.selectable_button_bg_on));
			dayButton.setTextColor(ContextCompat.getColor(activity, R.color.selectable_button_text_on));
            recurringDays.add(day - Calendar.SUNDAY);
		}

        daysContainer.addView(dayButton, params);
	}

	/**
	 * A saved group activity marks the group switch and dims and disables the one-on-one row, so
	 * the type cannot be changed back.
	 */
	private void applyGroupRestrictions() {
		if (userActivity != null && userActivity.getType() == Activity.ActivityType.GROUP) {
            markGroupSelected();
			AppUtils.setAlphaCompat(oneOnOneWrapper, 0.3f);
            oneOnOneWrapper.setEnabled(false);
		}
	}

	private void setupStartDateClick() {
        startDateWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                showStartDatePicker();
			}
		});
	}

	private void setupEndDateClick() {
        endDateWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                showEndDatePicker();
			}
		});
	}

	/**
	 * The buttons are numbered 1 to 4, and their drawables are looked up by name as share_N_on and
	 * share_N_off. getIdentifier returns 0 when no drawable has that name.
	 */
	private void setupShareButtons() {
		ArrayList<ImageView> shareButtons = new ArrayList<ImageView>();
		shareButtons.add((ImageView) rootView.findViewById(R.id.share_1));
		shareButtons.add((ImageView) rootView.findViewById(R.id.share_2));
		shareButtons.add((ImageView) rootView.findViewById(R.id.share_3));
		shareButtons.add((ImageView) rootView.findViewById(R.id.share_4));

		for (int i = 0; i < shareButtons.size(); i++) {
			setupShareToggle(shareButtons.get(i), getResources().getIdentifier("share_" + (i+1) + "_on", "drawable", activity.getPackageName()), getResources().getIdentifier("share_" + (i+1) + "_off", "drawable", activity.getPackageName()), shareButtons);
		}
	}
	
	/**
	 * Keeps at most one share button selected. A selected button's tag holds its own off drawable,
	 * so when another button is picked, the first tagged button found is reset to its off image
	 * and untagged. For example, with share_2 selected, tapping share_3 restores share_2's off
	 * image, then tags share_3 and shows its on image.
	 */
	private void setupShareToggle(final ImageView v, final int onDrawable, final int offDrawable, final ArrayList<ImageView> shareButtons) {
		AppUtils.enableTouchFade(v);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (v.getTag() == null) {
					for (ImageView imgV: shareButtons) {
						if (imgV.getTag() != null) {
							imgV.setImageResource((Integer)imgV.getTag());
							imgV.setTag(null);
							break;
						}
					}
					v.setTag(offDrawable);
					v.setImageResource(onDrawable);
				}
				else {
					v.setTag(null);
					v.setImageResource(offDrawable);
				}
			}
		});
	}

	/**
	 * In recurring mode the time picker is hidden. Its values are still read on OK, and because
	 * they were preset from startDate, the existing time is kept.
	 */
	private void showStartDatePicker() {
		View pickerLayout = activity.getLayoutInflater().inflate(R.layout.date_and_time_picker, null);

		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		adb.setView(pickerLayout);
		
		final DatePicker datePicker = (DatePicker) pickerLayout.findViewById(R.id.datePicker);
		final TimePicker timePicker = (TimePicker) pickerLayout.findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);
		datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS); //reqired for the scrolling listener to be longclickable

		if (recurringSwitch.isChecked()) //Only time picker for recurring
			timePicker.setVisibility(View.GONE);
		else
			timePicker.setVisibility(View.VISIBLE);

		// The minimum date is one second in the past, so today stays selectable. The dialog first
		// defaults to the date one hour from now, then overrides that with startDate whenever
		// startDate is set.
		datePicker.setMinDate(Calendar.getInstance().getTimeInMillis()-1000); //DatePicker is setup to also allow editing the current day
		
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR_OF_DAY, 1);
		
		//pre-populate calendar data in the picker
		datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));  
		
		// setHour and setMinute exist from Android M. Older versions use the deprecated
		// setCurrentHour and setCurrentMinute, and the same split is used wherever the pickers are
		// read.
		if (startDate != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			datePicker.updateDate(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH));
			timePicker.setHour(startDate.get(Calendar.HOUR_OF_DAY));
			timePicker.setMinute(startDate.get(Calendar.MINUTE));
		} else if (startDate != null) {
			datePicker.updateDate(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH));
			timePicker.setCurrentHour(startDate.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(startDate.get(Calendar.MINUTE));
		}

		adb.setPositiveButton(AppUtils.translate(activity, "ok54"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				//date time behind current + 1 hour not allowed - show error
				
				int hour;
				int min;
				
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					hour = timePicker.getHour();
					min = timePicker.getMinute();
				} else {
					hour = timePicker.getCurrentHour();
					min = timePicker.getCurrentMinute();
				}
				
				// The chosen start must be at least one hour from now. At 10:20, picking 11:00
				// today is rejected because it is before 11:20, and only the overlay is shown.
				Calendar minDate = Calendar.getInstance();//one hour ahead of current time is minimum anything behind that won't be allowed to be set
				minDate.add(Calendar.HOUR_OF_DAY, 1);
				
				Calendar selectedDate = Calendar.getInstance();
				// selectedDate starts as the current instant, so its seconds and milliseconds are
				// the current ones rather than zero. This can make a pick at exactly the minute
				// boundary compare as earlier than minDate.
				selectedDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), hour, min);
				
				if (selectedDate.before(minDate)) {
					activity.showTextOverlay(AppUtils.translate(activity, "activity_one_hour"), AppUtils.translate(activity, "ok54"), null, true, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							activity.hideOverlay(true);
						}
					});
				} else {
					//Clear if any end date selected as end date cannot be before the start date
					if (endDate != null) {
						// An accepted start clears any end date, so the end can never be left
						// before the new start. Validation then reports a missing end for
						// recurring activities.
						endDate = null;						
						endDateValue.setText(""); //also update text view
					}
					//Update start date
					startDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), hour, min); //NOTE: the Calendar month is 0 based so January is 0
					if (recurringSwitch.isChecked())
                        startDateValue.setText(formatDate(startDate, false));
					else
                        startDateValue.setText(formatDate(startDate, true));
				}
				
				updateValidation();
			}
		});
		adb.setNegativeButton(AppUtils.translate(activity, "cancel14"), null);
		adb.show();
	}

	private void showEndDatePicker() {
		View pickerLayout = activity.getLayoutInflater().inflate(R.layout.date_and_time_picker, null);

		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		
		// The default end, start plus one hour, is assigned to the field before the dialog opens,
		// so it stays set even if the dialog is cancelled.
		if (endDate == null) {
			endDate = (Calendar)startDate.clone();
            endDate.add(Calendar.HOUR_OF_DAY, 1);
		}
		
		adb.setView(pickerLayout);
		final DatePicker datePicker = (DatePicker) pickerLayout.findViewById(R.id.datePicker);
		final TimePicker timePicker = (TimePicker) pickerLayout.findViewById(R.id.timePicker);
		datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS); //reqired for the scrolling listener to be longclickable
		
		if (recurringSwitch.isChecked()) //Only time picker for recurring
			timePicker.setVisibility(View.GONE);
		else
			timePicker.setVisibility(View.VISIBLE);
		

		timePicker.setIs24HourView(true);
		// The end date can be chosen from today up to three months from now.
		datePicker.setMinDate(Calendar.getInstance().getTimeInMillis()-1000); //DatePicker is setup to also allow editing the current day
		Calendar fromCal = Calendar.getInstance();
		fromCal.add(Calendar.MONTH, 3);
		datePicker.setMaxDate(fromCal.getTimeInMillis());
		
		if (endDate != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			datePicker.updateDate(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH));  
			timePicker.setHour(endDate.get(Calendar.HOUR_OF_DAY));
			timePicker.setMinute(endDate.get(Calendar.MINUTE));
		} else if (endDate != null) {
			datePicker.updateDate(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH));  
			timePicker.setCurrentHour(endDate.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(endDate.get(Calendar.MINUTE));
		}

		adb.setPositiveButton(AppUtils.translate(activity, "ok54"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				endDateError.setVisibility(View.GONE);

				int hour;
				int min;

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					hour = timePicker.getHour();
					min = timePicker.getMinute();
				} else {
					hour = timePicker.getCurrentHour();
					min = timePicker.getCurrentMinute();
				}
				
				Calendar selectedDate = Calendar.getInstance();
				selectedDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), hour, min);
				Calendar startCal = (Calendar)startDate.clone();
				// The end must be at least one hour after startDate. With a start of 15:00, an end
				// of 15:30 is rejected and endDate keeps its previous value.
				startCal.add(Calendar.HOUR_OF_DAY, 1);
				
				if (selectedDate.before(startCal)) { //endDate must be at least an hour after startDate, update the user if it is not so
					activity.showTextOverlay(AppUtils.translate(activity, "end_date_wrong"), AppUtils.translate(activity, "ok54"), null, true, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							activity.hideOverlay(true);
						}
					});
				} else {
					//update end date
					endDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), hour, min); //NOTE: the Calendar month is 0 based so January is 0
					if (recurringSwitch.isChecked())
                        endDateValue.setText(formatDate(endDate, false));
					else
                        endDateValue.setText(formatDate(endDate, true));
                    // Done becomes visible after any accepted end date, even when an editable name
                    // is still empty.
                    doneButton.setVisibility(View.VISIBLE);
				}
				updateValidation();
			}
		});
		// Clear sets endDate to null and blanks its label. For recurring activities the end time
		// also returns to "--:--", and validation then flags the missing end date.
		adb.setNeutralButton(AppUtils.translate(activity, "clear_big"), new DialogInterface.OnClickListener() {//pressing clear will reset end date and time
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (endDate != null)
					endDate = null;
	
				if (recurringSwitch.isChecked()) {
                    recurringEndTimeValue.setText("--:--"); //Resets the end time
				}
                endDateValue.setText("");
				updateValidation();
			}
		});
		adb.setNegativeButton(AppUtils.translate(activity, "cancel14"), null);
		adb.show();
	}

	private void setupRecurringStartTimeClick() {
        recurringStartTimeWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                showRecurringStartTimePicker();
			}
		});
	}

	private void setupRecurringEndTimeClick() {
        recurringEndTimeWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The recurring end time can be edited only after an end date label has been set,
				// since the chosen time is applied onto endDate's day.
				if (!endDateValue.getText().toString().isEmpty()) //only when an end date is set
                    showRecurringEndTimePicker();
			}
		});
	}

	/**
	 * Changes only the hour and minute of startDate and keeps its date. No one-hour minimum is
	 * checked here, unlike the date picker.
	 */
	private void showRecurringStartTimePicker() {
		View pickerLayout = activity.getLayoutInflater().inflate(R.layout.date_and_time_picker, null);

		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		adb.setView(pickerLayout);
		
		final DatePicker datePicker = (DatePicker) pickerLayout.findViewById(R.id.datePicker);
		final TimePicker timePicker = (TimePicker) pickerLayout.findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);
		timePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS); //reqired for the scrolling listener to be longclickable
		datePicker.setVisibility(View.GONE);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			timePicker.setHour(startDate.get(Calendar.HOUR_OF_DAY));
			timePicker.setMinute(startDate.get(Calendar.MINUTE));
		} else {
			timePicker.setCurrentHour(startDate.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(startDate.get(Calendar.MINUTE));
		}

		adb.setPositiveButton(AppUtils.translate(activity, "ok54"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					startDate.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
					startDate.set(Calendar.MINUTE, timePicker.getMinute());
				} else {
					startDate.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
					startDate.set(Calendar.MINUTE, timePicker.getCurrentMinute());
				}

                recurringStartTimeValue.setText(new SimpleDateFormat("H:mm").format(startDate.getTime()));
                recurringStartTimeValue.setVisibility(View.VISIBLE);
	
				//default the end to one hour after the start if none is set, and reset the shown end time
				if (endDate == null) {
					endDate = (Calendar)startDate.clone();
					endDate.add(Calendar.HOUR_OF_DAY, 1);
				}
                recurringEndTimeValue.setText("--:--");
                recurringEndTimeCloseWrap.setVisibility(View.GONE);
			}
		});
		adb.setNegativeButton(AppUtils.translate(activity, "cancel14"), null);
		adb.show();
	}

	/**
	 * The picker opens on endDate's time, or on start plus one hour when no end exists.
	 */
	private void showRecurringEndTimePicker() {
		View pickerLayout = activity.getLayoutInflater().inflate(R.layout.date_and_time_picker, null);

		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		adb.setView(pickerLayout);
		
		final DatePicker datePicker = (DatePicker) pickerLayout.findViewById(R.id.datePicker);
		final TimePicker timePicker = (TimePicker) pickerLayout.findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);
		timePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS); //reqired for the scrolling listener to be longclickable
		datePicker.setVisibility(View.GONE);
		
		int hour;
		int min;
		if (endDate == null) { //if empty default to start time + one hour, so the picker displays a default
			Calendar c = (Calendar)startDate.clone();
			c.add(Calendar.HOUR_OF_DAY, 1);
			hour = c.get(Calendar.HOUR_OF_DAY);
			min = c.get(Calendar.MINUTE);
		} else {
			hour = endDate.get(Calendar.HOUR_OF_DAY);
			min = endDate.get(Calendar.MINUTE);
		}
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			timePicker.setHour(hour);
			timePicker.setMinute(min);
		} else {
			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(min);
		}

		adb.setPositiveButton(AppUtils.translate(activity, "ok54"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				int hour;
				int min;

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					hour = timePicker.getHour();
					min = timePicker.getMinute();
				} else {
					hour = timePicker.getCurrentHour();
					min = timePicker.getCurrentMinute();
				}
				
				// endDate takes the picked hour and minute before the check below. If the check
				// fails, it keeps them, while the label still shows its previous text.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					endDate.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
					endDate.set(Calendar.MINUTE, timePicker.getMinute());
				} else {
					endDate.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
					endDate.set(Calendar.MINUTE, timePicker.getCurrentMinute());
				}
				Calendar startCal = (Calendar)startDate.clone();
				startCal.add(Calendar.HOUR_OF_DAY, 1);

				if (endDate != null) {
					// The check combines endDate's day with the chosen time and compares that
					// against startDate plus one hour, including the date. With a start of 09:00
					// and an end date a week later, an end time of 08:00 passes.
					Calendar endCal = Calendar.getInstance();
					endCal.set(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH), hour, min); //NOTE: the Calendar month is 0 based so January is 0
					
					if (startCal.after(endCal)) {
						activity.showTextOverlay(AppUtils.translate(activity, "end_date_wrong"), AppUtils.translate(activity, "ok54"), null, true, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								activity.hideOverlay(true);
							}
						});
					} else {
						endDate.set(Calendar.HOUR_OF_DAY, hour);
						endDate.set(Calendar.MINUTE, min);
                        recurringEndTimeValue.setText(new SimpleDateFormat("H:mm").format(endDate.getTime()));
                        recurringEndTimeValue.setVisibility(View.VISIBLE);
                        // A visible close button is the marker saveActivity reads to keep this
                        // explicit end time instead of deriving one.
                        recurringEndTimeCloseWrap.setVisibility(View.VISIBLE);
					}
				}

                // The close button restores "--:--" and hides itself, so saveActivity will again
                // use start plus one hour.
                recurringEndTimeCloseWrap.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (endDate == null) {//correctly handle empty endTime
							endDate = (Calendar)startDate.clone();
							endDate.add(Calendar.HOUR_OF_DAY, 1);
						}
                        recurringEndTimeValue.setText("--:--");
                        recurringEndTimeCloseWrap.setVisibility(View.GONE);
					}
				});
			}
		});
		adb.setNegativeButton(AppUtils.translate(activity, "cancel14"), null);
		adb.show();
	}

	/**
	 * onBackPressed runs straight away, while the share itself happens in the callback once
	 * ApiClient returns the activity's link string. Only the first selected button is used. With
	 * no button selected, no request is made.
	 */
	private void shareAndFinish() {
		if (rootView.findViewById(R.id.share_1).getTag() != null
				|| rootView.findViewById(R.id.share_2).getTag() != null
				|| rootView.findViewById(R.id.share_3).getTag() != null
				|| rootView.findViewById(R.id.share_4).getTag() != null) {
			ApiClient.buildUserIdentity().fetchStringValue(activity, AppTypes.ActivityKind.ACTIVITY, userActivity.getActivityId(), new ApiClient.StringCallback() {
				@Override
				public void onResult(String result) {
                    if (rootView.findViewById(R.id.share_1).getTag() != null) {
						shareLink(subsection.getTitle(), result);
					} else if (rootView.findViewById(R.id.share_2).getTag() != null) {
						shareToApp("twitter", subsection.getTitle(), result);
					} else if (rootView.findViewById(R.id.share_3).getTag() != null) {
						shareToApp("whatsapp", subsection.getTitle(), result);
					} else if (rootView.findViewById(R.id.share_4).getTag() != null) {  //sms or mms
						// The fourth button tries package substrings in order: "mms", then
						// "android.talk", then "sms". Each later one is tried only when shareToApp
						// found no app for the previous one.
						if (!shareToApp("mms", subsection.getTitle(), result)) {//If the user doesnt have a messaging app that supports sending mms , check if there is an app supporting sms else done
							if (!shareToApp("android.talk", subsection.getTitle(), result)) //google talk
								shareToApp("sms", subsection.getTitle(), result);
						}
					}
				}

				@Override
				public void onError(int errorCode) {
				}
			});
		}

        activity.onBackPressed();
	}

	/**
	 * Lists every app that handles ACTION_SEND for text/plain and keeps those whose package name
	 * contains appPKGPart. For example, "sms" matches any package with "sms" in its name. Each
	 * match gets an explicit intent carrying the translated share text with the title substituted,
	 * a space and the link. It returns false when nothing matched, and then no chooser is started.
	 */
	private boolean shareToApp(String appPKGPart, String actTitle, String actLink) {
		boolean result = false;
		String shareTxt = AppUtils.translate(activity, "activity_share_text").replace("<$activity$>", actTitle) + " " + actLink;

		final PackageManager pm = activity.getPackageManager();
		final Intent intent = new Intent(Intent.ACTION_SEND);  
		intent.setType("text/plain");  
		final List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
		final List<LabeledIntent> intents = new ArrayList<LabeledIntent>();

		for (int i = 0; i < matches.size(); i++) {
			final ResolveInfo info = matches.get(i);
			final String packageName = info.activityInfo.packageName;

			//keep only the send targets whose package matches
			if (packageName.contains(appPKGPart)) {
				final Intent app_intent = new Intent();
				app_intent.setComponent(new ComponentName(packageName, info.activityInfo.name));
				app_intent.setAction(Intent.ACTION_SEND);
				app_intent.setType("text/plain");
				app_intent.putExtra(Intent.EXTRA_TEXT, shareTxt);
				intents.add(new LabeledIntent(app_intent, packageName, info.loadLabel(pm), info.icon));
			}
		}

		if (!intents.isEmpty()) {
			// The first match becomes the chooser's main intent, and the rest are passed as extra
			// initial intents, so every matching app is listed once.
			final Intent chooserIntent = Intent.createChooser(intents.remove(0), AppUtils.translate(activity, "share_activity_title"));
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new LabeledIntent[intents.size()]));
			activity.startActivity(chooserIntent);
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Shares through the Facebook share dialog, with the link as the content URL and the
	 * translated share text, with the title substituted, as the content title.
	 */
	public void shareLink(String actName, String link) {
		ShareLinkContent content = new ShareLinkContent.Builder()
		.setContentUrl(Uri.parse(link))
		.setContentTitle(AppUtils.translate(activity, "activity_share_text").replace("<$activity$>", actName))
		.build();
		
	    new ShareDialog(activity).show(content);
	}

	/**
	 * Days other than today use the "dd MMM, yyyy " pattern, which includes a trailing space. With
	 * the time, the text becomes, for example, the formatted day followed by ", 09:05". Today is
	 * replaced by the translated "act_today_key" text.
	 */
	private String formatDate(Calendar c, boolean showTime) {
		final StringBuilder date = new StringBuilder("");
		if (DateUtils.isToday(c))
			date.append(AppUtils.translate(activity, "act_today_key"));
		else
			date.append(new SimpleDateFormat("dd MMM, yyyy ").format(c.getTime()));

		if (showTime)
			date.append(", ").append(new SimpleDateFormat("HH:mm").format(c.getTime()));

		return date.toString();
	}

	@Override
	public void showPopup() {
		
	}

	/**
	 * With the keyboard open it only hides the keyboard Done button and returns true. Otherwise it
	 * hides the keyboard, closes any map search child and returns true only if one was removed,
	 * bringing the Done button back in that case.
	 */
	@Override
	public boolean canOpen(Class fragmentClass) {
		//close the map search fragment if its open
		boolean result = true;
		if (keyboardOpen) {
            keyboardDone.clearAnimation();
            keyboardDone.setVisibility(View.GONE);
		}
		else {
			AppUtils.hideKeyboard(doneButton);
			boolean removed = removeChildFragmentByClass(MapSearchFragment.class, R.anim.slide_out_to_right);
			if (removed) doneButton.setVisibility(View.VISIBLE); //bring back Done button

			result = removed;
		}

		return result;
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

	/**
	 * Recomputes every error label and the Done button from the current state. Each failed rule
	 * sets valid to false, and Done is then dimmed to half opacity and disabled. Handlers call it
	 * after each change to dates, days or location.
	 */
	private void updateValidation() {
		boolean valid = true;

		// A manual location is required only while GeoLocationService reports location as
		// disabled. In that case the location label is hidden.
		if (!GeoLocationService.locationEnabled && locationGps == null) {
			locationValue.setVisibility(View.GONE);
			valid = false;
		} else locationValue.setVisibility(View.VISIBLE);

		// An empty recurring day list shows the error text and sets valid to false, so Done is
		// disabled.
		if (recurringSwitch.isChecked() && recurringDays.isEmpty()) { //check if recurring switch checked, we will show the error
            recurringError.setVisibility(View.VISIBLE);
			valid = false;
		} else {
            recurringError.setVisibility(View.GONE);
		}
		
		// A recurring activity is checked through the end date label rather than the endDate
		// field, so a default endDate set by the time pickers does not count as an end date.
		if (recurringSwitch.isChecked() && endDateValue.getText().toString().isEmpty()) {
            endDateError.setText(AppUtils.translate(activity, "act_req_end_date"));
            endDateError.setTextColor(ContextCompat.getColor(activity, R.color.real_red));
            endDateError.setVisibility(View.VISIBLE);
			valid = false;
		}
		else //hide if end date set
            endDateError.setVisibility(View.GONE);
		
		//validate start date not before current date
		if (userActivity != null) {
			// The start date rule applies only when editing. The start is compared with one minute
			// ago, so a start up to a minute in the past still passes.
			Calendar currentCal = Calendar.getInstance();
			currentCal.add(Calendar.MINUTE, -1);
			if (!userActivity.isOngoing()) { //ongoing activities skip the start date check
				if (startDate.before(currentCal)) {
					startDateValue.setTextColor(ContextCompat.getColor(activity, R.color.real_red));
					// The "ended" suffix is added to the formatted start date each time this runs
					// while the start is in the past. The text is rebuilt first.
					startDateValue.setText(formatDate(startDate, !recurringSwitch.isChecked()) + " (" + AppUtils.translate(activity, "act_ended_key") + ")");
					valid = false;
				} else
					startDateValue.setTextColor(ContextCompat.getColor(activity, R.color.add_activity_right_text));
			} else {
				// For ongoing activities the result of this expression is discarded and changes
				// nothing.
				new GregorianCalendar(currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), currentCal.get(Calendar.DAY_OF_MONTH));
			}
		}
		
		if (!valid) {
			AppUtils.setAlphaCompat(doneButton, 0.5f);
		} else {
			AppUtils.setAlphaCompat(doneButton, 1f);
		}
		// The enabled state is set last, so every rule above has contributed to it.
		doneButton.setEnabled(valid);
	}

	private void saveActivity() {
		// Captured before the null check below creates a new Activity, because afterwards
		// userActivity is never null and persistActivity would always update.
		final boolean isEditing = userActivity != null; //check if editing before initializing the activity
		if (userActivity == null)
			userActivity = new Activity();

		if (userActivity.isHidden())
			userActivity.setHidden(false);
		
		// The custom name is copied only for enabled subsections, so other activities keep
		// whatever custom text they already had.
		if (subsection.isEnabled())
			userActivity.setOtherText(ownActivityName.getText().toString());

		userActivity.setAppId(ConfigManager.getInstance().getConfig().getAppId());
		userActivity.setOwnerId(GlobalData.getGlobal().getMySelf().getUserId());
		userActivity.setCatId(subsection.getSubCatId());
		userActivity.setSubCatId(subsection.getCatId());
		userActivity.setText(freeText.getText().toString());
		// Recurrence and days are reset first and then set again below, so a save never keeps
		// values from an earlier state.
		userActivity.setRecurring(false);
		userActivity.setDays((ArrayList<Integer>)null);
		
		//set recurrence
		if (recurringSwitch.isChecked()) {
			userActivity.setRecurring(true);
			// A hidden end time close button means no explicit end time was kept. The end then
			// takes the start's hour and minute plus one hour on endDate's day: a 09:30 start
			// gives 10:30, and a 23:30 start rolls over to 00:30 the next day. This relies on
			// endDate being set, and validation keeps Done disabled while a recurring activity has
			// no end date label.
			if (recurringEndTimeCloseWrap.getVisibility() != View.VISIBLE) {//if recurring and end time is empty we assume its the same as the start time with 1 hour extra
				endDate.set(Calendar.HOUR_OF_DAY, startDate.get(Calendar.HOUR_OF_DAY));  //end time same as start time
				endDate.set(Calendar.MINUTE, startDate.get(Calendar.MINUTE));	
				endDate.add(Calendar.HOUR_OF_DAY, 1);
			}
			userActivity.setDays(recurringDays);
		} else {
			userActivity.setRecurring(false);
			userActivity.setDays((ArrayList<Integer>)null);
		}
		
		//Set start date
		userActivity.setStartDate(startDate);
		//Set end date
		if (endDate == null) {
            // With no end chosen, the end is a copy of the start, so the activity has zero length.
            userActivity.setEndDate((Calendar)startDate.clone());
		} else
            userActivity.setEndDate(endDate);
		
		//type
		if (groupSwitch.isChecked())
			userActivity.setType(Activity.ActivityType.GROUP);
		else //default (included just incase logic changes to allow unselect both)
			userActivity.setType(Activity.ActivityType.ONE_ON_ONE);
		
		if (locationGps != null) {
			userActivity.setGps(locationGps);
			userActivity.setLocation(fullAddress);
			userActivity.setFollowMe(false);
		} else {
			userActivity.setGps(null);
			userActivity.setLocation(null);
			userActivity.setFollowMe(true);
		}
		if (showLocation)
			userActivity.setShowLocation(true);
		else
			userActivity.setShowLocation(false);
		userActivity.setUpdateAmigos(updateFriendsSwitch.isChecked());

		// Follow-me activities take the device's own offset and are saved at once. Otherwise the
		// offset for the chosen coordinates is fetched first, and the request is sent only from
		// the callback.
		if (userActivity.isFollowMe()) { //follow me uses the device's own offset
            userActivity.setUtcOffset(AppUtils.getTimezoneOffsetHours());
            persistActivity(isEditing);
		} else {
            TimeZoneFetcher.fetchTimeZoneOffset(activity, locationGps, new TimeZoneFetcher.TimeZoneCallback() {
				@Override
				public void onOffsetReceived(float utcOffset) {
                    userActivity.setUtcOffset(utcOffset);
					//a start at 23:59 is left without the UTC offset shift
					if (!(userActivity.getStartDate().get(Calendar.HOUR_OF_DAY) == 23 && userActivity.getStartDate().get(Calendar.MINUTE) == 59)) {
						// Shifts the start by the device offset minus the location's offset, each
						// truncated to whole hours. With a location at +5.5 and a device at +1,
						// that is -5 + 1 = -4 hours. A start at exactly 23:59 is not shifted.
						userActivity.getStartDate().add(Calendar.HOUR_OF_DAY, -(int)utcOffset + (int)AppUtils.getTimezoneOffsetHours());
					}
					persistActivity(isEditing);
				}

				@Override
				public void onError() {
                    // A failed lookup stores 100 as the offset and still saves, without shifting
                    // the start.
                    userActivity.setUtcOffset(100);
					persistActivity(isEditing);
				}
			});
		}
	}

	/**
	 * Chooses between a create and an update request using the flag that saveActivity captured
	 * before it built the Activity.
	 */
	private void persistActivity(boolean isEditing) {
		if (!isEditing) {
			createActivityOnServer();
		} else {
			updateActivityOnServer();
		}
	}

	/**
	 * Shows the progress bar until the server answers. The returned activity gets a distance when
	 * coordinates were set, is inserted at the top of the user's activity list and replaces
	 * userActivity. After a 3000 ms popup, its dismissal runs shareAndFinish.
	 */
	private void createActivityOnServer() {
        progressBar.setVisibility(View.VISIBLE);
		ApiClient.buildUserIdentity().createUserActivity(activity, userActivity, new ApiClient.ActivityListener() {

			@Override
			public void onResult(Activity result) {
				if (userActivity.getGps() != null)
					result.setDistance(AppUtils.distanceKm(GlobalData.getGlobal().getMySelf().getGps(), userActivity.getGps()));
			
				GlobalData.getInstance().getMySelf().getActivities().add(0, result);//add new activity on top of current list
                userActivity = result;
                progressBar.setVisibility(View.GONE);
							
				PopUpView popup = new PopUpView(activity);
				int TIMEOUT = 3000;
				popup.showWithDelay((ViewGroup)activity.findViewById(R.id.root_view),AppUtils.translate(activity, "post_activity"), true, new PopUpView.DismissCallback() {

					@Override
					public void onDismiss() {
                        shareAndFinish();
					}
				}, TIMEOUT);
			}

			@Override
			public void onError(int errors) {
                progressBar.setVisibility(View.GONE);
                // On failure the form stays open with its values, so Done can be pressed again.
                activity.showNetworkErrorPopup();
			}
		});
	}

	/**
	 * Updates in place without a progress bar. Only the two display-date fields are copied back
	 * from the server result, and the distance is recomputed locally before sharing and closing.
	 */
	private void updateActivityOnServer() {
		
		ApiClient.buildUserIdentity().updateUserActivity(activity, userActivity, new ApiClient.ActivityDetailsListener() {

			@Override
			public void onResult(Activity result) {
				userActivity.setShowSubdate(result.getShowSubdate());
				userActivity.setShowDate(result.getShowDate());
				if (userActivity.getGps() != null)
					userActivity.setDistance(AppUtils.distanceKm(GlobalData.getGlobal().getMySelf().getGps(), userActivity.getGps()));
							
				shareAndFinish();
			}

			@Override
			public void onError(int errors) {
                activity.showNetworkErrorPopup();
			}
		});
	}

	/**
	 * Opens the map search as a child fragment, passing the current coordinates and address when
	 * they are set. The listener is attached right after the fragment is added.
	 */
	public void showLocationPicker() {
		MapSearchFragment mFragment = new MapSearchFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("fromNewActivity", true);
		if (locationGps != null)
			bundle.putParcelable("location", new LatLng(locationGps.getLatitude(), locationGps.getLongitude()));
		if (fullAddress != null)//fullAddressStr is what we print in single line in new activity textview as the user cant edit it
			bundle.putString("fullAddressStr", fullAddress);

		mFragment.setArguments(bundle);
		addChildFragment(mFragment, R.anim.slide_in_from_right, R.id.new_activity_fragment_root);

		mFragment.setListener(new MapSearchFragment.MapSearchListener() {

			@Override
			public void onCitySelected(GPS location, String cityName) {
			}

			@Override
			public void onAddressSelected(GPS location, String fullAddressStr) {
                // Picking an address stores it, closes the map, enables the show-location switch
                // and checks it, which makes the switch listener set showLocation to true. It then
                // reruns validation, because a non-null locationGps removes the location error.
                locationGps = location;
                locationValue.setText(fullAddressStr);
                fullAddress = fullAddressStr;
                removeChildFragmentByClass(MapSearchFragment.class, R.anim.slide_out_to_right);
                doneButton.setVisibility(View.VISIBLE);
                locationCloseWrap.setVisibility(View.VISIBLE);
				//enable the ability to show current location on map
                showLocationSwitch.setEnabled(true);
                showLocationSwitch.setChecked(true); //default it to true by default (when user explicitly enters location)
				
				updateValidation();
				
				//show show location wrapper
                showLocationWrapper.setVisibility(View.VISIBLE);
                showLocationDesc.setVisibility(View.VISIBLE);
			}

			@Override
			public void onClearRequested() {
                // Clearing from the map screen follows the same path as the form's own location
                // close button, except that the show-location row is not hidden.
                resetLocation();
			}
		});
	}

}
