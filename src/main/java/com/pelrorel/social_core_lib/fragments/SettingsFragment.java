/*
 * Builds and drives a two-level settings screen: a main list of switches and rows, and a sliding
 * sub panel. The sub panel shows one of units, languages, account, developer options or users with
 * photo permission. onCreateView inflates and binds the layout, then, only when a current user is
 * loaded, sets each switch from local preferences or the user's status flags and attaches
 * listeners that send changes to the server through ApiClient. Every row click goes to onClick,
 * which moves between levels with openSubPanel, openAccountPanel and showSettingsList, while
 * canOpen steps back one level at a time. The shared submitting flag allows one email or password
 * submission at a time, and each field's tag records whether it carries error styling.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.pelrorel.social_core_lib.ResideMenu.ResideMenu;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.LoginActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.adapters.GeneralEnumeratorAdapter;
import com.pelrorel.social_core_lib.adapters.LanguageAdapter;
import com.pelrorel.social_core_lib.adapters.ProfileSwipeAdapter;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.interfaces.RefreshListener;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.entities.StatusFlagsItem;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.enumerators.GeneralEnumerator;
import com.pelrorel.social_core_lib.enumerators.Unit;
import com.pelrorel.social_core_lib.notifications.NotificationManager2;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GPS;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.LocaleUnits;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own click listener for every row registered in bindClickListeners, so onClick has to
 * tell clicks apart by view id.
 */
public class SettingsFragment extends PopupFragment implements OnClickListener {

	/**
	 * Host activity, stored in onAttach and again in onCreateView; every translation, overlay,
	 * preference and API call in this class goes through it.
	 */
	private BaseActivity appActivity;
	View rootView;
	private TextView doneButton, keyboardDoneButton;
	/**
	 * Child 0 is the main settings list and child 1 is the sub panel holding whichever panel view
	 * hideAllPanels left for the caller to show.
	 */
	private ViewSwitcher viewSwitcher;
	private RelativeLayout measurementUnitsWrapper;
	private CompoundButton soundSwitch, videoChatSwitch, showLastOnlineSwitch;
	private TextView measurementUnitsValueText;
	/**
	 * Holds the single unit chosen for display and is handed to the units adapter as the same list
	 * object; the refresh callback and the Done button both read index 0, so it must not be empty
	 * once onCreateView has set it up.
	 */
	private ArrayList<GeneralEnumerator> selectedUnits = new ArrayList<GeneralEnumerator>();
	private ListView photoPermissionsListView, unitsListView;
	/**
	 * Stays null unless the host is a MainActivity, so every use of it checks for null first.
	 */
	private ResideMenu resideMenu;
	private TextView headerText;
	private ListView languagesListView;
	private RelativeLayout languageWrapper, menuClickWrapper, backClickWrapper, layoutWrapper;
	private TextView languageValueText, backText;
	private RelativeLayout photoPermissionsWrapper;
	private TextView soundLabel, videoChatLabel, measurementUnitsLabel, languageLabel;
	
	// Account tab
	private TextView accountButton, changeEmailButton, changePasswordButton, logoutButton, deleteAccountButton, changePasswordEmailText, newEmailDisplayText;
	private TextView newEmailSubmit, changePasswordSubmit, newEmailErrorText, changePasswordErrorText, showLastOnlineText, termsOfUseButton;
	/**
	 * Child 0 holds the account option rows; child 1 holds the change email or change password
	 * form, whichever of the two wrappers is VISIBLE.
	 */
	private ViewSwitcher accountViewSwitcher;
	private RelativeLayout changeEmailWrapper, changePasswordWrapper;
	private EditText newEmailField, newEmailPassword, changePasswordCurrentPassword, changePasswordNewPassword;
	private LinearLayout newEmailErrorLayout, changePasswordErrorLayout;
	/**
	 * Set before an email or password submit starts and cleared on every result, error or failed
	 * validation, so a second tap while a request is pending does nothing.
	 */
	boolean submitting = false;
	private LinearLayout accountOptionContent, accountOptionsWrapper;
	
	// Developer view
	private TextView developerOptionsButton, staticGpsButton, toursPrefsButton, userDekadomButton, appVersionText;
	private LinearLayout developerOptionsLayout;
	private CompoundButton showKeysSwitch, logElviriaSwitch, debugModeSwitch;
	private RelativeLayout startPointWrapper;
	private TextView startPointValue;

	// Notifications view
	private CompoundButton systemNotificationsSwitch;
	private RelativeLayout systemNotificationsWrapper;
	TextView  systemNotificationsLabel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated before the config check so a view is returned even when nothing else gets set
		// up.
		rootView = inflater.inflate(R.layout.fragment_settings, null);
		
		// With no config model, no view is bound or wired and the bare layout is returned as it
		// is.
		if(ConfigManager.getInstance().getConfig().getModel() == null) {
			return rootView;
		}
		
		appActivity = (BaseActivity) getActivity();

		AdManager.getInstance().refresh();
		
		// Order matters: views must be bound before listeners and labels touch them, and
		// everything below reads the fields bindViews fills.
		bindViews(rootView);
		bindClickListeners();
		applyLabels();
	
		// All switch, adapter and panel setup below depends on the current user; without one the
		// screen keeps only its bindings and labels.
		if(GlobalData.getInstance().getMySelf() != null) {
			// Sound is stored only in local preferences, so its listener writes the new value
			// straight back with no server call.
			soundSwitch.setChecked(AppPreferences.getInstance().isSoundOn(appActivity));
			soundSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					AppPreferences.getInstance().setSoundOn(isChecked, appActivity);
				}
			});
			
			videoChatSwitch.setChecked(GlobalData.getInstance().getMySelf().isVideoAvailable());
			videoChatSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
					// Kept so the error paths can detach this listener, flip the switch back and
					// reattach it; without detaching, the revert would run this method again and
					// send a second request.
					final OnCheckedChangeListener listener = this;
					
					// Both error callbacks revert the switch the same way, and the local user
					// object changes only in onComplete, so it keeps the last value the server
					// accepted.
					ApiClient.buildUserIdentity().setVideoChatEnabled(appActivity,isChecked,
						new ApiClient.CommitDoneCallback() {
							@Override
							public void onError(int errorCode) {
								videoChatSwitch.setOnCheckedChangeListener(null);
								videoChatSwitch.setChecked(! isChecked);
								videoChatSwitch.setOnCheckedChangeListener(listener);
								appActivity.showNetworkErrorPopup();
							}	
							
							@Override
							public void onComplete() {
								GlobalData.getInstance().getMySelf().setVideoAvailable(isChecked);			
							}
						}, new ApiClient.CommitCallback() {
							
							@Override
							public void onError(int code) {
								videoChatSwitch.setOnCheckedChangeListener(null);
								videoChatSwitch.setChecked(! isChecked);
								videoChatSwitch.setOnCheckedChangeListener(listener);
								appActivity.showNetworkErrorPopup();		
							}
						});
						
					// The notice appears as soon as the switch is turned off, before the server
					// replies, and is shown even if the request later fails and the switch is
					// reverted.
					if(isChecked == false) {
						appActivity.setOverlayTextSizes(22.f, 0.f, 0.f);
						appActivity.showTextOverlay(AppUtils.translate(appActivity, "media_off_msg"), AppUtils.translate(appActivity, "ok30"), null, true, 
								new OnClickListener() {
							@Override
							public void onClick(View v) {
								appActivity.hideOverlay(true);
							}
						});
					}
				}
			});
			
			showLastOnlineSwitch.setChecked(GlobalData.getInstance().getMySelf().isShowLastOnline());
			// Same pattern as the video chat switch: either error callback reverts the switch
			// without re-triggering it, and the local user changes only on completion.
			showLastOnlineSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
					final OnCheckedChangeListener listener = this;
					
					ApiClient.buildUserIdentity().setLastOnlineShown(appActivity, isChecked, 
							new ApiClient.BooleanListener() {	
								@Override
								public void onError(int code) {
									showLastOnlineSwitch.setOnCheckedChangeListener(null);
									showLastOnlineSwitch.setChecked(!isChecked);
									showLastOnlineSwitch.setOnCheckedChangeListener(listener);
									appActivity.showNetworkErrorPopup();
								}
								
								@Override
								public void onComplete() {
									GlobalData.getInstance().getMySelf().setShowLastOnline(isChecked);
								}
							},
							new ApiClient.BooleanErrorListener() {
								@Override
								public void onError(int code) {
									showLastOnlineSwitch.setOnCheckedChangeListener(null);
									showLastOnlineSwitch.setChecked(!isChecked);
									showLastOnlineSwitch.setOnCheckedChangeListener(listener);
									appActivity.showNetworkErrorPopup();
								}
							});
				}
			});
			
			// A missing flag is seeded with the text "true" in the local map, so the switch starts
			// on and the get() on the next statement always finds an entry.
			if (!GlobalData.getGlobal().getMySelf().getStatusFlags().getFlags().containsKey("allow_presenter_notifications")) {
				StatusFlagsItem newSfi = new StatusFlagsItem();
				newSfi.setText("true");
				GlobalData.getGlobal().getMySelf().getStatusFlags().getFlags().put("allow_presenter_notifications", newSfi);
			}
			
			// The switch is on only for the exact text "true"; any other text, such as "false",
			// leaves it off.
			systemNotificationsSwitch.setChecked(GlobalData.getGlobal().getMySelf().getStatusFlags().getFlags().get("allow_presenter_notifications").getText().equals("true"));
			systemNotificationsSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("allow_presenter_notifications",  isChecked ? "true" : "false");
					// Unlike the video chat switch, an error here only shows the network popup:
					// the switch keeps its new position and the local flag keeps its old text.
					ApiClient.buildUserIdentity().submitWithParams(appActivity, params, 
							new ApiClient.ChangeCallback() {
						
						@Override
						public void onError(int code) {
							appActivity.showNetworkErrorPopup();
						}
						
						@Override
						public void onComplete() {
							// The local flag text changes only after the server confirms, so it
							// matches what was last accepted.
							GlobalData.getGlobal().getMySelf().getStatusFlags().getFlags().get("allow_presenter_notifications")
							.setText(isChecked ? "true" : "false");
						}
					});
				}
			});
			
			// Seeds this key with "true" when it is absent, in the same way as the presenter flag
			// above.
			if (!GlobalData.getGlobal().getMySelf().getStatusFlags().getFlags().containsKey("activityReminderPushNotifications")) {
				StatusFlagsItem newSfi = new StatusFlagsItem();
				newSfi.setText("true");
				GlobalData.getGlobal().getMySelf().getStatusFlags().getFlags().put("activityReminderPushNotifications", newSfi);
			}
		
			// Each toggle saves the preference and then shows a fixed English notice asking for a
			// restart.
			showKeysSwitch.setChecked(AppPreferences.getInstance().isShowKeys(appActivity));
			showKeysSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						final boolean isChecked) {
					AppPreferences.getInstance().setShowKeys(appActivity, isChecked);
					
					appActivity.showTextOverlay("Please restart\nthe applicaton.", "OK", null, true, new OnClickListener() {
						@Override
						public void onClick(View v) {
							appActivity.hideOverlay(true);
						}
					});
				}
			});
			
			logElviriaSwitch.setChecked(AppPreferences.getInstance().isLogElviria(appActivity));
			logElviriaSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					AppPreferences.getInstance().setLogElviria(appActivity, isChecked);
				}
			});
			
			debugModeSwitch.setChecked(AppPreferences.getInstance().isDebug(appActivity));
			debugModeSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					AppPreferences.getInstance().setIsDebug(appActivity, isChecked);
				}
			});
			
			// Besides the four watchers, this also fills in the version text, because
			// addTextWatchers ends by calling showVersion.
			addTextWatchers();
			
			// With one supported language or none, the row is hidden and the language panel cannot
			// be opened.
			if(ConfigManager.getInstance().getConfig().getSupportedLanguages().size() > 1) {
				languageValueText.setText(ConfigManager.getInstance().getConfig().toLanguageName(LocaleUnits.getLanguage(appActivity)));
				LanguageAdapter languageAdapter = new LanguageAdapter(ConfigManager.getInstance().getConfig().getSupportedLanguages(), inflater);
				languagesListView.setAdapter(languageAdapter);
			} else {
				languageWrapper.setVisibility(View.GONE);
			}
				
			// Units
			final ArrayList<GeneralEnumerator> units = ConfigManager.getInstance().getEnumValues(appActivity, "unit");
			// The starting unit is built from the current region code rather than picked from the
			// enum list, and its name is shown at once.
			Unit selectedUnit = new Unit(LocaleUnits.getRegion(appActivity).getCode());
			selectedUnits.add(selectedUnit);
			showUnitName(selectedUnits.get(0));
			
			// When the adapter calls back, the unit at index 0 of the shared list is applied and
			// the main list slides back in.
			RefreshListener refreshListener = new RefreshListener() {
				@Override
				public void onRefresh() {
					selectUnit(selectedUnits.get(0));
					showSettingsList();
				}
			};
			
			// The adapter receives the same selectedUnits list object that the refresh callback
			// and the Done button read.
			GeneralEnumeratorAdapter adapter = new GeneralEnumeratorAdapter(units, inflater,selectedUnits,1,refreshListener);
			unitsListView.setAdapter(adapter);
			
			// Shows the saved server environment name; showServerEnvironmentDialog updates this
			// text after a change.
			startPointValue.setText(AppPreferences.getInstance().getServerEnvironment(appActivity));
			
			// Show slide animation when switching
			viewSwitcher.setInAnimation(appActivity, R.anim.slide_in_from_right);
			viewSwitcher.setOutAnimation(appActivity, R.anim.slide_out_to_left);
			
			// The keyboard Done button is shown only while the soft keyboard is up; clearAnimation
			// stops any running animation before the button is hidden.
			observeKeyboard(new BaseFragment.KeyboardStateListener() {
				@Override
				public void onKeyboardStateChanged(boolean visible) {
					if(visible) {
						keyboardDoneButton.setVisibility(View.VISIBLE);
					} else {
						keyboardDoneButton.clearAnimation();
						keyboardDoneButton.setVisibility(View.GONE);
					}
				}
			});
			
			registerEditText(newEmailField);
			resetButtons();
			
			photoPermissionsWrapper.setVisibility(View.VISIBLE);
			// Runs last in this block: it binds three more flag switches and removes the system
			// notifications row, whose switch was set up above, from the layout.
			setupNotificationSwitches();
		}
		
		// Developer options stay hidden unless developer mode is on, whether or not a user is
		// loaded.
		if(AppPreferences.getInstance().isDeveloperModeOn(appActivity)) {
			developerOptionsButton.setVisibility(View.VISIBLE);
		}
		
		AppUtils.trackScreen(appActivity, "Settings");
		
		return rootView;
	}
	
	/**
	 * Adds the touch fade effect to the header buttons, the keyboard Done button and both submit
	 * buttons.
	 */
	private void resetButtons() {
		AppUtils.enableTouchFade(menuClickWrapper);
		AppUtils.enableTouchFade(backClickWrapper);
		AppUtils.enableTouchFade(doneButton);
		AppUtils.enableTouchFade(keyboardDoneButton);
		AppUtils.enableTouchFade(newEmailSubmit);
		AppUtils.enableTouchFade(changePasswordSubmit);
	}

	/**
	 * Each watcher clears a field's error styling once its text becomes valid; invalid text is
	 * marked by the check itself, and empty text has its styling cleared.
	 */
	private void addTextWatchers() {
		newEmailField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Example: while the text is "a@b" the check marks the field red; typing ".co"
				// makes it valid and the red styling is removed.
				if(isEmailValid()) {
					clearFieldError(newEmailField);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		newEmailPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(isPasswordValid(newEmailPassword)) {
					clearFieldError(newEmailPassword);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		changePasswordCurrentPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(isPasswordValid(changePasswordCurrentPassword)) {
					clearFieldError(changePasswordCurrentPassword);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		changePasswordNewPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(isPasswordValid(changePasswordNewPassword)) {
					clearFieldError(changePasswordNewPassword);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		showVersion();
	}

	/**
	 * The prefix is fixed English text, not a translated string.
	 */
	private void showVersion() {
		appVersionText.setText("Version: " + AppUtils.getVersionName(appActivity));
	}

	/**
	 * Looks up every view once. The casts must match the view types in the layout, and the reside
	 * menu can be read only because appActivity is set before this runs.
	 */
	private void bindViews(View rootView) {
		doneButton = (TextView) rootView.findViewById(R.id.done);
		keyboardDoneButton = (TextView) rootView.findViewById(R.id.keyboardDone);
		measurementUnitsWrapper = (RelativeLayout) rootView.findViewById(R.id.measurementUnitsWrapper);
		backText = (TextView) rootView.findViewById(R.id.backText);
		backClickWrapper = (RelativeLayout) rootView.findViewById(R.id.backClickWrap);
		layoutWrapper = (RelativeLayout) rootView.findViewById(R.id.layoutWrapper);
		if(appActivity instanceof MainActivity) {
			resideMenu = ((MainActivity) appActivity).getResideMenu();
		}
		soundSwitch = (CompoundButton) rootView.findViewById(R.id.soundSwitch);
		videoChatSwitch = (CompoundButton) rootView.findViewById(R.id.videoChatSwitch);
		viewSwitcher = (ViewSwitcher) rootView.findViewById(R.id.viewSwitcher);
		unitsListView = (ListView)rootView.findViewById(R.id.unitsListView);
		photoPermissionsListView = (ListView)rootView.findViewById(R.id.photosPermissionsListView);
		measurementUnitsValueText = (TextView) rootView.findViewById(R.id.measurementUnitsButtonText);
		headerText = (TextView) rootView.findViewById(R.id.headerText);
		languagesListView = (ListView)rootView.findViewById(R.id.languagesListView);
		languageWrapper = (RelativeLayout)rootView.findViewById(R.id.languageWrapper);
		languageValueText = (TextView) rootView.findViewById(R.id.languageButtonText);
		
		// Account tab
		accountViewSwitcher = (ViewSwitcher) rootView.findViewById(R.id.accountViewSwitcher);
		accountButton = (TextView)rootView.findViewById(R.id.account);
		changeEmailButton = (TextView)rootView.findViewById(R.id.changeEmail);
		changeEmailWrapper = (RelativeLayout)rootView.findViewById(R.id.changeEmailWrapper);
		newEmailDisplayText = (TextView)rootView.findViewById(R.id.newEmailDisplayEmail);
		newEmailSubmit = (TextView) rootView.findViewById(R.id.newEmailSubmit);
		newEmailErrorLayout = (LinearLayout) rootView.findViewById(R.id.newEmailErrorInfoLayout);
		newEmailField = (EditText) rootView.findViewById(R.id.newEmail);
		newEmailErrorText = (TextView) rootView.findViewById(R.id.newEmailErrorInfoText);
		newEmailPassword = (EditText) rootView.findViewById(R.id.newEmailPassword);
		accountOptionsWrapper = (LinearLayout) rootView.findViewById(R.id.accountOptionsWrapper);
		accountOptionContent = (LinearLayout) rootView.findViewById(R.id.accountOptionContent);
		changePasswordWrapper = (RelativeLayout)rootView.findViewById(R.id.changePasswordWrapper);
		changePasswordButton = (TextView)rootView.findViewById(R.id.changePassword);
		changePasswordEmailText = (TextView)rootView.findViewById(R.id.changePassowrdDisplayEmail);
		changePasswordCurrentPassword = (EditText) rootView.findViewById(R.id.changePasswordCurrentPassword);
		changePasswordNewPassword = (EditText) rootView.findViewById(R.id.changePasswordNewPassword);
		changePasswordErrorLayout = (LinearLayout) rootView.findViewById(R.id.changePasswordErrorInfoLayout);
		changePasswordErrorText = (TextView) rootView.findViewById(R.id.changePasswordErrorInfoText);
		changePasswordSubmit = (TextView) rootView.findViewById(R.id.changePasswordSubmit);
		logoutButton = (TextView) rootView.findViewById(R.id.logout);
		deleteAccountButton = (TextView) rootView.findViewById(R.id.deleteAccount);
		soundLabel = (TextView) rootView.findViewById(R.id.sound);
		videoChatLabel = (TextView) rootView.findViewById(R.id.videoChat);
		measurementUnitsLabel = (TextView) rootView.findViewById(R.id.measurementUnits);
		languageLabel = (TextView) rootView.findViewById(R.id.language);
		
		// Developer view
		developerOptionsButton = (TextView) rootView.findViewById(R.id.developerOptions);
		developerOptionsLayout = (LinearLayout) rootView.findViewById(R.id.developerOptionsLayout);
		showKeysSwitch = (CompoundButton) rootView.findViewById(R.id.showKeysSwitch);
		logElviriaSwitch = (CompoundButton) rootView.findViewById(R.id.logElviriaSwitch);
		debugModeSwitch = (CompoundButton) rootView.findViewById(R.id.setDebugModeSwitch);
		staticGpsButton = (TextView) rootView.findViewById(R.id.staticGpsTview);
		toursPrefsButton = (TextView) rootView.findViewById(R.id.toursPrefs);
		startPointWrapper = (RelativeLayout) rootView.findViewById(R.id.startPointWrap);
		startPointValue = (TextView) rootView.findViewById(R.id.startPointValue);
		userDekadomButton = (TextView) rootView.findViewById(R.id.setUserDekadom);
		appVersionText = (TextView) rootView.findViewById(R.id.appVersion);
		showLastOnlineText = (TextView) rootView.findViewById(R.id.showLastOnline);
		showLastOnlineSwitch = (CompoundButton) rootView.findViewById(R.id.showLastOnlineSwitch);
		termsOfUseButton = (TextView) rootView.findViewById(R.id.termsOfUse);
		menuClickWrapper = (RelativeLayout)rootView.findViewById(R.id.menuClickWrap);
		systemNotificationsSwitch = (CompoundButton) rootView.findViewById(R.id.systemNotificationsSwitch);
		systemNotificationsLabel = (TextView) rootView.findViewById(R.id.systemNotifications);
		systemNotificationsWrapper = (RelativeLayout)rootView.findViewById(R.id.systemNotificationsWrapper);
		photoPermissionsWrapper =(RelativeLayout)rootView.findViewById(R.id.photoPermissionsWrapper);
	}
	
	/**
	 * Routes every row to this fragment's onClick; the switches are not listed because they use
	 * the change listeners set in onCreateView.
	 */
	private void bindClickListeners() {
		languageWrapper.setOnClickListener(this);
		accountButton.setOnClickListener(this);
		changeEmailButton.setOnClickListener(this);
		newEmailSubmit.setOnClickListener(this);
		changePasswordButton.setOnClickListener(this);
		changePasswordSubmit.setOnClickListener(this);
		logoutButton.setOnClickListener(this);
		deleteAccountButton.setOnClickListener(this);
		menuClickWrapper.setOnClickListener(this);
		backClickWrapper.setOnClickListener(this);
		measurementUnitsWrapper.setOnClickListener(this);
		doneButton.setOnClickListener(this);
		keyboardDoneButton.setOnClickListener(this);
		developerOptionsButton.setOnClickListener(this);
		staticGpsButton.setOnClickListener(this);
		toursPrefsButton.setOnClickListener(this);
		startPointWrapper.setOnClickListener(this);
		userDekadomButton.setOnClickListener(this);
		termsOfUseButton.setOnClickListener(this);
		photoPermissionsWrapper.setOnClickListener(this);
	}

	/**
	 * Fills labels and hints from translation keys, passed exactly as written.
	 */
	private void applyLabels() {
		backText.setText(AppUtils.translate(appActivity, "back"));
		soundLabel.setText(AppUtils.translate(appActivity, "sound"));
		videoChatLabel.setText(AppUtils.translate(appActivity, "vc"));
		measurementUnitsLabel.setText(AppUtils.translate(appActivity, "units"));
		languageLabel.setText(AppUtils.translate(appActivity, "language"));
		accountButton.setText(AppUtils.translate(appActivity, "account1"));
		logoutButton.setText(AppUtils.translate(appActivity, "logout1"));
		changeEmailButton.setText(AppUtils.translate(appActivity, "ce"));
		changePasswordButton.setText(AppUtils.translate(appActivity, "cp"));
		deleteAccountButton.setText(AppUtils.translate(appActivity, "dc"));
		newEmailField.setHint(AppUtils.translate(appActivity, "new_email"));
		newEmailPassword.setHint(AppUtils.translate(appActivity, "password"));
		changePasswordCurrentPassword.setHint(AppUtils.translate(appActivity, "password1"));
		changePasswordNewPassword.setHint(AppUtils.translate(appActivity, "new password"));
		showLastOnlineText.setText(AppUtils.translate(appActivity, "show_last_online"));
		termsOfUseButton.setText(AppUtils.translate(appActivity, "terms_conds2"));
		keyboardDoneButton.setText(AppUtils.translate(appActivity, "done_big3"));
		headerText.setText(AppUtils.translate(appActivity, "settings1"));
	}

	/**
	 * Lets the reside menu ignore touches on this screen; it does something only after bindViews
	 * has found a menu.
	 */
	@Override
	public void showPopup() {
		if(resideMenu != null) {
			resideMenu.addIgnoredView(rootView);
		}			
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Each panel branch hides every panel, shows one, then slides the sub panel in, so a
		// single panel is visible in child 1.
		if(id == R.id.measurementUnitsWrapper) {
			hideAllPanels();
			unitsListView.setVisibility(View.VISIBLE);
			openSubPanel();
			headerText.setText(AppUtils.translate(appActivity, "units1"));
		} 
		
		if( id == R.id.photoPermissionsWrapper) {
			hideAllPanels();
			photoPermissionsListView.setVisibility(View.VISIBLE);
			openSubPanel();
			headerText.setText(AppUtils.translate(appActivity, "users_with_priv_pic_perm"));
			// The adapter is set only when the users load; on error the list keeps whatever it
			// showed before.
			ApiClient.buildUserIdentity().loadUsers(appActivity, new ApiClient.UsersCallback() {
				@Override
				public void onResult(ArrayList<WPRFetisher> users) {
					ProfileSwipeAdapter adapter = new ProfileSwipeAdapter(users, appActivity.getLayoutInflater());
					photoPermissionsListView.setAdapter(adapter);
				}
				
				@Override
				public void onError(int errorCode) {
				}
			});
		}else if(id == R.id.languageWrapper) {
			hideAllPanels();
			languagesListView.setVisibility(View.VISIBLE);
			openSubPanel();
			headerText.setText(AppUtils.translate(appActivity, "language"));
		} else if(id == R.id.account) {
			hideAllPanels();
			accountViewSwitcher.setVisibility(View.VISIBLE);
			
			openSubPanel();
			headerText.setText(AppUtils.translate(appActivity, "account"));
		} else if(id == R.id.changeEmail) {
			// Hides the other form and empties the fields and the error line, so an earlier
			// attempt never shows when the form is reopened; the current email is read from
			// preferences.
			changePasswordWrapper.setVisibility(View.GONE);
			changeEmailWrapper.setVisibility(View.VISIBLE);
			newEmailDisplayText.setText(AppPreferences.getInstance().getEmail(appActivity));
			newEmailField.setText("");
			newEmailPassword.setText("");
			newEmailErrorLayout.setVisibility(View.GONE);
			headerText.setText(AppUtils.translate(appActivity, "ce1"));
			openAccountPanel();
		} else if(id == R.id.changePassword) {
			// Mirrors the change email branch: hides the email form, clears the fields and the
			// error line, and shows the saved email.
			changeEmailWrapper.setVisibility(View.GONE);
			changePasswordWrapper.setVisibility(View.VISIBLE);
			headerText.setText(AppUtils.translate(appActivity, "cp1"));
			changePasswordCurrentPassword.setText("");
			changePasswordNewPassword.setText("");
			changePasswordErrorLayout.setVisibility(View.GONE);
			changePasswordEmailText.setText(AppPreferences.getInstance().getEmail(appActivity));
			openAccountPanel();
		} 
		 else if(id == R.id.logout) {
			showLogoutDialog();
		} 
		else if(id == R.id.newEmailSubmit) {
			// The submitting flag blocks re-entry; validation runs first, and on failure the flag
			// is dropped at once so the user can correct the fields and try again.
			if(!submitting) {
				submitting = true;
				if(validateEmailChange()) {
					AppUtils.hideKeyboard(newEmailField);
					// The success callback and both error callbacks all clear submitting, so the
					// button works again after any server result.
					ApiClient.buildUserIdentity().changeEmailAddress(appActivity, newEmailField.getText().toString(), 
							newEmailPassword.getText().toString(), new ApiClient.ReplyDoneCallback() {
						
						@Override
						public void onError(int errorCode) {
							appActivity.showNetworkErrorPopup();
							submitting = false;
						}
						
						@Override
						public void onSuccess() {
							appActivity.setOverlayTextSizes(22.f, 0.f, 0.f);
							appActivity.showTextOverlay(AppUtils.translate(appActivity, "email_change_succ"), 
									AppUtils.translate(appActivity, "ok3"), null, true, new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Only the overlay button or the close control reset the
									// panel; other clicks inside the overlay are ignored. The
									// reset hides both account containers, shows the options
									// wrapper again and returns to the main list, which leaves
									// accountOptionContent hidden.
									int id = v.getId();
									if(id == R.id.info_overlay_button || id == R.id.xClose) {
										appActivity.hideOverlay(true);
										hideAccountOptions();
										accountOptionsWrapper.setVisibility(View.VISIBLE);
										showSettingsList();
									}
								}
							});
							appActivity.setOverlayDismissable(false);
							submitting = false;
						}
					}, new ApiClient.CredentialChangeErrorListener() {
						@Override
						public void onError(int code) {
							appActivity.showNetworkErrorPopup();
							submitting = false;
						}
					});
				} else {
					submitting = false;
				}
			} 
		} else if(id == R.id.changePasswordSubmit) {
			// Same guard and reset pattern as the email submit, using the password validation and
			// password update call.
			if(!submitting) {
				submitting = true;
				if(validatePasswordChange()) {
					AppUtils.hideKeyboard(changePasswordCurrentPassword);
					ApiClient.buildUserIdentity().updatePassword(appActivity, changePasswordCurrentPassword.getText().toString(),
							changePasswordNewPassword.getText().toString(), new ApiClient.PasswordChangeCallback() {
								
								@Override
								public void onSuccess() {
									appActivity.setOverlayTextSizes(22.f, 0.f, 0.f);
									appActivity.showTextOverlay(AppUtils.translate(appActivity, "pass_change_succ"), 
											AppUtils.translate(appActivity, "ok4"), null, true, new OnClickListener() {
										@Override
										public void onClick(View v) {
											int id = v.getId();
											if(id == R.id.info_overlay_button || id == R.id.xClose) {
												appActivity.hideOverlay(true);
												hideAccountOptions();
												accountOptionsWrapper.setVisibility(View.VISIBLE);
												showSettingsList();
											}
										}
									});
									appActivity.setOverlayDismissable(false);
									submitting = false;
								}
							}, new ApiClient.CredentialChangeErrorListener() {
								@Override
								public void onError(int code) {
									submitting = false;
									appActivity.showNetworkErrorPopup();
								}
							});
				} else {
					submitting = false;
				}
			}
		} else if(id == R.id.deleteAccount) {
			// The overlay offers two buttons. The first, labelled with the change-mind text, opens
			// DeleteAccountFragment at index -1 and the second opens it at
			// DeleteAccountFragment.lastPageIndex. Both navigate only from a MainActivity, and
			// both hide the overlay either way. Any other click, such as the close control, is
			// tracked and only hides it.
			appActivity.setOverlayButtonPadding(2, 2);
			appActivity.setOverlayTextSizes(18.f, 15.f, 15.f);
			AppUtils.setAlphaCompat(appActivity.infoOverlaySecondButton, 0.5f);
			appActivity.showTextOverlay(AppUtils.translate(appActivity, "delete_rusure"), AppUtils.translate(appActivity, "change_mind"),
					AppUtils.translate(appActivity, "delete_account"),
					true, new OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = v.getId();
					if(id == R.id.info_overlay_button) {
						if(appActivity instanceof MainActivity) {
							AppUtils.trackEvent(appActivity, "settings account delete profile popup change my mind button", "account", null);
							appActivity.handleFragmentExit(new DeleteAccountFragment(), -1, null, true);
						} 
						appActivity.hideOverlay(true);
					} else if(id == R.id.info_overlay_second_button) {
						if(appActivity instanceof MainActivity) {
							AppUtils.trackEvent(appActivity, "settings account delete profile popup delete button", "account", null);
							appActivity.handleFragmentExit(new DeleteAccountFragment(), DeleteAccountFragment.lastPageIndex, null, true);
						} 
						appActivity.hideOverlay(true);
					} else {
						AppUtils.trackEvent(appActivity, "settings account delete profile popup close button", "account", null);
						appActivity.hideOverlay(true);
					}
				}
			});
			// This event is tracked as the overlay opens, before any event from the overlay's own
			// buttons.
			AppUtils.trackEvent(appActivity, "settings account delete profile button", "account", null);
		}
		
		else if(id == R.id.menuClickWrap) {
			if(resideMenu != null) {
				resideMenu.openMenu(0);
			}
		} else if(id == R.id.backClickWrap) {
			appActivity.onBackPressed();
		} else if(id == R.id.done) {
			if(unitsListView.getVisibility() == View.VISIBLE) {
				selectUnit(selectedUnits.get(0));
				showSettingsList();
			} 
		} else if(id == R.id.developerOptions) {
			hideAllPanels();
			developerOptionsLayout.setVisibility(View.VISIBLE);
			openSubPanel();
		} else if(id == R.id.staticGpsTview) {
			showStaticGpsDialog();
		} else if(id == R.id.toursPrefs) {
			// Clears the tour flags at once, with no confirmation.
			AppPreferences.getInstance().clearTourFlags(appActivity);
		} else if(id == R.id.startPointWrap) {
			showServerEnvironmentDialog();
		} else if(id == R.id.setUserDekadom) {
			// FREE becomes DEKADOM and any other status becomes FREE; a MainActivity host then
			// reapplies its subscription state.
			GlobalData.getGlobal().getMySelf().setDekadomStatus(GlobalData.getGlobal().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.FREE ? WPRFetisher.DekadomStatus.DEKADOM : WPRFetisher.DekadomStatus.FREE);
			if(appActivity instanceof MainActivity) {
				((MainActivity)appActivity).applySubscriptionState();
			}
		} else if(id == R.id.termsOfUse) {
			appActivity.showTermsAndConditions();
		}
	}

	/**
	 * Only the second overlay button logs out; the first button or any other control just hides
	 * the overlay.
	 */
	private void showLogoutDialog() {
		appActivity.setOverlayTextSizes(22.f, 0.f, 0.f);
		appActivity.showTextOverlay(AppUtils.translate(appActivity, "logout_r_u_sure"), AppUtils.translate(appActivity, "logout_cancel"), AppUtils.translate(appActivity, "logout_ok"), true, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.info_overlay_second_button) {
					AppPreferences.getInstance().setLoggedIn(appActivity, false);
					// Arguments are evaluated before the call, so the user id is read while MySelf
					// is still set; it is cleared only on the line after.
					ApiClient.buildUserIdentity().pingLocation(appActivity, GlobalData.getGlobal().getMySelf().getUserId(), 
							ConfigManager.getInstance().getConfig().getAppId(), 
							GlobalData.getGlobal().getLocation(),true);
					GlobalData.getInstance().setMySelf((MySelf) null);
					if (appActivity instanceof MainActivity)
					{
						((MainActivity) appActivity).stopAutoRefresh();
					}
					// Opens the login screen and finishes this activity, so going back does not
					// return to it.
					appActivity.startActivity(new Intent(appActivity, LoginActivity.class));
					appActivity.finish();
				}  else {
					appActivity.hideOverlay(true);
				}
			}
		});
	}

	/**
	 * Resets the slide direction every time because showSettingsList sets the reverse. It then
	 * shows child 1 and swaps the menu button for the back button.
	 */
	private void openSubPanel() {
		viewSwitcher.setInAnimation(appActivity, R.anim.slide_in_from_right);
		viewSwitcher.setOutAnimation(appActivity, R.anim.slide_out_to_left);
		viewSwitcher.setDisplayedChild(1);
		
		menuClickWrapper.clearAnimation();
		menuClickWrapper.setVisibility(View.GONE);
		backClickWrapper.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Slides the account form in over the option rows; canOpen slides it back out with the reverse
	 * animations.
	 */
	private void openAccountPanel() {
		accountViewSwitcher.setInAnimation(appActivity, R.anim.slide_in_from_right);
		accountViewSwitcher.setOutAnimation(appActivity, R.anim.slide_out_to_left);
		accountViewSwitcher.setDisplayedChild(1);
	}

	/**
	 * Saves the region from the unit's code and updates the label. For a MainActivity host it also
	 * pushes the same region to its fragments.
	 */
	private void selectUnit(GeneralEnumerator selectedUnit) {
		LocaleUnits.setRegion(appActivity, AppTypes.Region.get(selectedUnit.getCode()));
		showUnitName(selectedUnit);		
		if(appActivity instanceof MainActivity) {
			((MainActivity)appActivity).notifyFragments(AppTypes.Region.get(selectedUnit.getCode()));
		}
	}
	
	private void showUnitName(GeneralEnumerator selectedUnit) {
		measurementUnitsValueText.setText(selectedUnit.getLocalizedName(appActivity));
	}
	
	/**
	 * Hides all five panel views that share the sub panel; each caller then shows the one it
	 * needs.
	 */
	private void hideAllPanels() {
		unitsListView.setVisibility(View.GONE);
		languagesListView.setVisibility(View.GONE);
		developerOptionsLayout.setVisibility(View.GONE);
		accountViewSwitcher.setVisibility(View.GONE);
		photoPermissionsListView.setVisibility(View.GONE);
	}
	
	private void hideAccountOptions() {
		accountOptionsWrapper.setVisibility(View.GONE);
		accountOptionContent.setVisibility(View.GONE);
	}
	
	/**
	 * Handles back one level at a time. From an account form it returns to the account options,
	 * and from any other sub panel it returns to the main list; both cases return true. On the
	 * main list it returns false and changes nothing.
	 */
	@Override
	public boolean canOpen(Class event) {
		if(viewSwitcher.getDisplayedChild() != 0) {
			if(accountViewSwitcher.getDisplayedChild() != 0) {
				// Hides the keyboard through the email field, whichever of the two forms was open.
				AppUtils.hideKeyboard(newEmailField);
				accountViewSwitcher.setInAnimation(appActivity, R.anim.slide_in_from_left);
				accountViewSwitcher.setOutAnimation(appActivity, R.anim.slide_out_to_right);
				accountViewSwitcher.setDisplayedChild(0);
				headerText.setText(AppUtils.translate(appActivity, "account"));
			} else {
				showSettingsList();
			}
			return true;
		}
		
		return false;
	}

	@Override
	public void dismissPopup() {
	}

	@Override
	public void onResult(Intent intent) {
	}
	
	@Override
	public void onAttach(Activity activity) {
		// onAttach runs before onCreateView, so the host is stored here first, then showPopup is
		// called.
		super.onAttach(activity);
		
		appActivity = (BaseActivity) activity;
		showPopup();
	}
	
	/**
	 * Reverses the slide direction, returns to child 0, restores the header and swaps the back
	 * button for the menu button. The language value is reread from LocaleUnits each time, so it
	 * shows the current language.
	 */
	private void showSettingsList() {
		viewSwitcher.setInAnimation(appActivity, R.anim.slide_in_from_left);
		viewSwitcher.setOutAnimation(appActivity, R.anim.slide_out_to_right);
		viewSwitcher.setDisplayedChild(0);
		headerText.setText(AppUtils.translate(appActivity, "settings1"));
		languageValueText.setText(ConfigManager.getInstance().getConfig().toLanguageName(LocaleUnits.getLanguage(appActivity)));
		menuClickWrapper.setVisibility(View.VISIBLE);
		backClickWrapper.clearAnimation();
		backClickWrapper.setVisibility(View.GONE);
		doneButton.clearAnimation();
		doneButton.setVisibility(View.GONE);
	}
	
	/**
	 * Checks in order and stops at the first failure with one message: the email format, then that
	 * the password equals the one saved in preferences, then the password length. Example: a valid
	 * email with password "abc123" that differs from the saved one fails at the second check with
	 * the wrong login message.
	 */
	private boolean validateEmailChange() {
		if(! isEmailValid()) {
			markFieldError(newEmailField);
			showEmailError(AppUtils.translate(appActivity, "invalid_email"));
		} else if(! newEmailPassword.getText().toString().equals(AppPreferences.getInstance().getPassword(appActivity))) {
			markFieldError(newEmailPassword);
			showEmailError(AppUtils.translate(appActivity, "wrong_login2"));
		} else if(! isPasswordValid(newEmailPassword)) {
			markFieldError(newEmailPassword);
			showEmailError(AppUtils.translate(appActivity, "no_pass_err"));
		} else {
			return true;
		}
		return false;
	}

	/**
	 * A mismatched current password is marked red with the wrong login message. For the new
	 * password, "abc" fails and isPasswordValid marks it red, while an empty one shows the error
	 * text but stays unstyled.
	 */
	private boolean validatePasswordChange() {
		String oldPassword = changePasswordCurrentPassword.getText().toString();

		if(! oldPassword.equals(AppPreferences.getInstance().getPassword(appActivity))) {
			showPasswordError(AppUtils.translate(appActivity, "wrong_login3"));
			markFieldError(changePasswordCurrentPassword);
		} else if(! isPasswordValid(changePasswordNewPassword)) {
			showPasswordError(AppUtils.translate(appActivity, "password_error1"));
		} else {
			return true;
		}
		return false;
	}
	
	private void showEmailError(String message) {
		newEmailErrorLayout.setVisibility(View.VISIBLE);
		newEmailErrorText.setText(message);
	}
	
	private void showPasswordError(String message) {
		changePasswordErrorLayout.setVisibility(View.VISIBLE);
		changePasswordErrorText.setText(message);
	}
	
	private boolean isEmailValid() {
		if(newEmailField.getText().toString().length() == 0) {
			clearFieldError(newEmailField);
		} else if(!AppUtils.matchesRegex(newEmailField.getText().toString(),
				"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
			markFieldError(newEmailField);
		} else {
			return true;
		}
		return false;
	}
	
	/**
	 * Accepts 6 to 15 characters inclusive: "abc" marks an error, "abcdef" passes, and empty text
	 * clears the styling but still returns false.
	 */
	private boolean isPasswordValid(EditText passwordField) {
		if(passwordField.getText().toString().length() == 0) {
			clearFieldError(passwordField);
		} else if(passwordField.getText().toString().length() < 6 || passwordField.getText().toString().length() > 15) {
			markFieldError(passwordField);
		} else {
			return true;
		}
		return false;
	}
	
	/**
	 * Restores the normal background, hint and text colors and drops the tag, so markFieldError
	 * will style the field again next time.
	 */
	private void clearFieldError(EditText field) {
		AppUtils.setBackgroundKeepPadding(field, R.drawable.field_1);
		field.setHintTextColor(appActivity.getResources().getColor(R.color.gray3));
		field.setTextColor(appActivity.getResources().getColor(R.color.text_default_color));
		field.setTag(null);
	}
	
	/**
	 * The "err" tag means a field already marked is left as it is, so repeated checks while typing
	 * do not redo the styling; bringToFront places the field in front of its siblings.
	 */
	private void markFieldError(EditText field) {
		if(field.getTag() == null) {
			AppUtils.setBackgroundKeepPadding(field, R.drawable.field_3);
			field.setHintTextColor(appActivity.getResources().getColor(R.color.red));
			field.setTextColor(appActivity.getResources().getColor(R.color.red));
			field.bringToFront();
			field.setTag("err");
		}
	}
	
	@Override
	public void onDestroy() {
		clearListeners();
		super.onDestroy();
	}
	
	@Override
	public void clearListeners() {
	}
	
	/**
	 * Fills the dialog with the saved static position, or with the current location when none is
	 * saved.
	 */
	private void showStaticGpsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(appActivity);
		builder.setTitle("Static GPS Location");
		builder.setMessage("Please enter new values");
		
		View dialogView  = appActivity.getLayoutInflater().inflate(R.layout.static_gps_dialog, null);
		final EditText latField = (EditText) dialogView.findViewById(R.id.lat);
		final EditText longField = (EditText) dialogView.findViewById(R.id.longi);
		
		GPS staticGps = AppPreferences.getInstance().getStaticGps(appActivity);
		if(staticGps == null) {
			latField.setText(String.valueOf(GlobalData.getGlobal().getLocation().getLatitude()));
			longField.setText(String.valueOf(GlobalData.getGlobal().getLocation().getLongitude()));
		} else {
			latField.setText(String.valueOf(staticGps.getLatitude()));
			longField.setText(String.valueOf(staticGps.getLongitude()));
		}
		
		builder.setView(dialogView);
		
		// Both values must parse as numbers. If either fails, a toast shows and nothing is saved
		// or sent; for example "48.1" with "abc" leaves the old static position in place.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					double lat = Double.valueOf(latField.getText().toString());
					double longi = Double.valueOf(longField.getText().toString());
					
					GPS staticGps = new GPS(lat, longi);
					// The static position is saved before the ping, and on a MainActivity host the
					// main search restarts afterwards.
					AppPreferences.getInstance().setStaticGps(appActivity, staticGps);
					
					ApiClient.buildUserIdentity().pingLocation(appActivity,
							GlobalData.getGlobal().getMySelf().getUserId(), 
							ConfigManager.getInstance().getConfig().getAppId(), 
							staticGps, false);
					if(appActivity instanceof MainActivity) {
						((MainActivity)appActivity).startMainPageSearch();
					}
				} catch(NumberFormatException e) {
					e.printStackTrace();
					Toast.makeText(appActivity, "Error", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Clear removes the static position, pings the current location instead and restarts the
		// main search on a MainActivity host.
		builder.setNegativeButton("Clear", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppPreferences.getInstance().setStaticGps(appActivity, (GPS)null);
				
				ApiClient.buildUserIdentity().pingLocation(appActivity,
						GlobalData.getGlobal().getMySelf().getUserId(), 
						ConfigManager.getInstance().getConfig().getAppId(), 
						GlobalData.getGlobal().getLocation(), false);
				if(appActivity instanceof MainActivity) {
					((MainActivity)appActivity).startMainPageSearch();
				}
			}
		});
		
		builder.show();
	}
	
	/**
	 * Turns the saved name into a list index: "PREPROD" gives 1, "TEST" gives 2, and "PROD" or any
	 * other text gives 0.
	 */
	private void showServerEnvironmentDialog() {
		final CharSequence environmentsArray[] = new CharSequence[] {"PROD", "PREPROD", "TEST"};
		
		int activeEnvironmentId = 0;
		String currentEnvironment = AppPreferences.getInstance().getServerEnvironment(appActivity);
		if(currentEnvironment.equals("PREPROD")) {
			activeEnvironmentId = 1;
		} else if(currentEnvironment.equals("TEST")) {
			activeEnvironmentId = 2;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(appActivity);
		builder.setTitle("Select The Server Environment");
		builder.setSingleChoiceItems(environmentsArray, activeEnvironmentId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Any choice, even the one already selected, is saved, closes the dialog and leads
				// to the restart notice.
				switch(which) {
					case 0:
						AppPreferences.getInstance().setServerEnvironment(appActivity, "PROD");
						break;
					case 1:
						AppPreferences.getInstance().setServerEnvironment(appActivity, "PREPROD");
						break;
					case 2:
						AppPreferences.getInstance().setServerEnvironment(appActivity, "TEST");
						break;
				}
				
				dialog.dismiss();
				startPointValue.setText(AppPreferences.getInstance().getServerEnvironment(appActivity));
				
				// Any click on the overlay clears the user, global data, notifications and session
				// settings, stops auto refresh on a MainActivity host, and only then restarts the
				// app.
				appActivity.showTextOverlay("App will be restarted.", "OK", null, true, new OnClickListener() {
					@Override
					public void onClick(View v) {
						GlobalData.getGlobal().setMySelf((MySelf) null);
						GlobalData.getGlobal().reset();
						NotificationManager2.getInstance().clear();
						AppPreferences.getInstance().clearSessionPreservingSettings(appActivity);
						
						if (appActivity instanceof MainActivity)
						{
							((MainActivity) appActivity).stopAutoRefresh();
						}
						
						AppUtils.restartApp(appActivity);
					}
				});
				appActivity.setOverlayDismissable(false);
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	

	/**
	 * Delegates to setupKeepersAlerts.
	 */
	private void setupNotificationSwitches() {
		setupKeepersAlerts();
	}

	/**
	 * Looks up its views here rather than in bindViews. Sets the three labels, binds three flag
	 * switches to their status flag keys, removes the system notifications row from its parent and
	 * shows the notifications section.
	 */
	private void setupKeepersAlerts() {
		final RelativeLayout notificationsWrapper = (RelativeLayout) rootView.findViewById(R.id.notificationsAlertsWrapper);
		final RelativeLayout keepersWrapper = (RelativeLayout) rootView.findViewById(R.id.keepersEventsAlertsWrapper);
		final TextView notificationsLabel = (TextView) rootView.findViewById(R.id.notificationsAlerts);
		final TextView keepersLabel = (TextView) rootView.findViewById(R.id.keepersEventsAlerts);
		final TextView likesLabel = (TextView) rootView.findViewById(R.id.Guyz_who_like_my_photos);
		
		notificationsLabel.setText(AppUtils.translate(appActivity, "keepers_notifications_heading"));
		keepersLabel.setText(AppUtils.translate(appActivity, "keepers_events_alerts"));
		likesLabel.setText(AppUtils.translate(appActivity, "likes_alerts"));

		final CompoundButton keepersSwitch = (CompoundButton) rootView.findViewById(R.id.keepersEventsAlertsSwitch);
		final CompoundButton likesSwitch = (CompoundButton) rootView.findViewById(R.id.Guyz_who_like_my_photos_switch);
		final CompoundButton all_public_groups_switch = (CompoundButton) rootView.findViewById(R.id.all_public_groups_switch);
		
		bindFlagSwitch(keepersSwitch, "joined_event");
		bindFlagSwitch(likesSwitch, "AcceptLikePushNotifications");
		bindFlagSwitch(all_public_groups_switch,"all_pub_groups_msgs_key");
				
		((ViewGroup)systemNotificationsWrapper.getParent()).removeView(systemNotificationsWrapper);
		// After the row is removed, the system notifications switch set up in onCreateView is no
		// longer part of the layout.
		notificationsWrapper.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Applies the presenter notifications rules to any flag key: a missing key starts as "true",
	 * the switch is on only for the exact text "true", and the local flag changes only after the
	 * server confirms.
	 */
	private void bindFlagSwitch(CompoundButton theSwitch, final String flagKey) {
		if (!GlobalData.getGlobal().getMySelf().getStatusFlags().getFlags().containsKey(flagKey)) {
			StatusFlagsItem newSfi = new StatusFlagsItem();
			newSfi.setText("true");
			GlobalData.getGlobal().getMySelf().getStatusFlags().getFlags().put(flagKey, newSfi);
		}
		
		theSwitch.setChecked(GlobalData.getGlobal().getMySelf().getStatusFlags().getFlags().get(flagKey).getText().equals("true"));
		theSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
				
				HashMap<String, String> params = new HashMap<String, String>();
				params.put(flagKey,  isChecked ? "true" : "false");
				ApiClient.buildUserIdentity().submitWithParams(appActivity, params, 
						new ApiClient.ChangeCallback() {
					
					@Override
					public void onError(int code) {
						// On error only the popup appears; the switch keeps its new position and
						// the local flag keeps its previous text.
						appActivity.showNetworkErrorPopup();
					}
					
					@Override
					public void onComplete() {
						GlobalData.getGlobal().getMySelf().getStatusFlags().getFlags().get(flagKey)
						.setText(isChecked ? "true" : "false");
					}
				});
			}
		});
	}

}
