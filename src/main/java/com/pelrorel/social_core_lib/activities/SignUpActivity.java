package com.pelrorel.social_core_lib.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.resources.R;
import com.pelrorel.social_core_lib.fragments.SignUpEmailFragment;
import com.pelrorel.social_core_lib.fragments.SignUpProfileFragment;
import com.pelrorel.social_core_lib.fragments.SignUpFetishFragment;
import com.pelrorel.social_core_lib.fragments.SignUpSwipeFragment;
import com.pelrorel.social_core_lib.fragments.WebPageFragment;
import com.pelrorel.social_core_lib.services.GeoLocationService;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.LocationReceiver;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.config.ConfigManager;

import java.util.HashMap;

public class SignUpActivity extends BaseActivity implements View.OnClickListener
{
	private HashMap<String, Fragment> fragmentCache = new HashMap<String, Fragment>();
	
	private TextView titleView, headerNextView, backLabel;
	Class currentFragmentClass = null;
	Fragment currentFragment = null;
	private boolean headerBackVisible = true;
	
	public boolean stopServiceOnDestroy = true;
	
	private RelativeLayout backButtonWrap;

	/**
	 * broadcast channel to receive the geo data
	 */
	private LocationReceiver geoLocationReceiver = new LocationReceiver()
	{
		@Override
        public void onReceive(Context context, Intent intent) 
		{
			
			super.onReceive(context, intent);
		}
	};
	/** add exit popup to this activity */
	private boolean showExitPopup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_signup);
		
		// check if app has gone to memory crashed before entering this screen (if so, restart the app)
		if(ConfigManager.getInstance().getConfig().getModel() == null)
		{
			if(AppPreferences.getInstance().isDebug(this))
			{
				Log.d(getClass().getName(), "Restarting the app");
			}
			
			finish();
			startActivity(new Intent(this, SplashPageActivity.class));
        }
		else
		{
			// set app context
			AppUtils.setAppContext(getApplicationContext());
			
			// start geo location service
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			startService(new Intent(this, GeoLocationService.class));
			
			// prepare header/info overlay (1: access objects)
			bindHeaderViews();
			
			// prepare header/info overlay (2: text translations)
			setHeaderTexts();
			
			// prepare header/info overlay (3: allow touch effects)
			enableHeaderTouchFade();
			
			// init overlays
			initOverlayViews();
	        
			// back arrow
			backButtonWrap.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view) 
				{
					onBackPressed();
				}
			});
			
			// A saved state means the fragment manager restores the shown fragment itself; only
			// the tracking fields are read back, so no new fragment is added.
			if(savedInstanceState != null) // rotation (retrieve current sign up process states)
			{
				// retrieve header back visibility
				if(savedInstanceState.containsKey("shouldHeaderBackBeVisible"))
				{
					headerBackVisible = savedInstanceState.getBoolean("shouldHeaderBackBeVisible");
				}
				
				// retrieve exit popup state
				if(savedInstanceState.containsKey("showExitPopup"))
				{
					showExitPopup = savedInstanceState.getBoolean("showExitPopup");
				}
				
				// retrieve current fragment
				if(savedInstanceState.containsKey("currentFragment"))
				{
					try 
					{
						currentFragmentClass = Class.forName(savedInstanceState.getString("currentFragment"));
					} 
					catch (ClassNotFoundException e) 
					{
						e.printStackTrace();
					}
				}
				
				// retrieve reference of current fragment
				currentFragment = getSupportFragmentManager().getFragment(savedInstanceState, "currentFragmentReference");
			}
			else // start sign up
			{
				if(getIntent().getExtras() == null)
				{
					showFragment(new SignUpEmailFragment(), -1, true);
				}
				else
				{
					// A missing "stage" reads as 0 and, like any value other than 2 or 3, opens
					// the swipe step.
					if(getIntent().getExtras().getInt("stage") == 2)
					{
						showFragment(new SignUpProfileFragment(), -1, true);
					}
					else if(getIntent().getExtras().getInt("stage") == 3)
					{
						// Starting at stage 3 hides the header back for the rest of the flow; it
						// is read through isHeaderBackVisible.
						headerBackVisible = false;
						showFragment(new SignUpFetishFragment(), -1, true);
					}
					else
					{
						showFragment(new SignUpSwipeFragment(), -1, true);
					}
				}
			}
			
			// the intent asks for the exit popup
			if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("showExitPopup"))
			{
				showExitPopup = true;
			}
			
			// hide the back button when starting at a given stage
			if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("stage"))
			{
				backButtonWrap.clearAnimation();
				backButtonWrap.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * access the header views
	 */
	private void bindHeaderViews()
	{
		// set header view titles
		titleView = (TextView)findViewById(R.id.signup1);
		
		// header views
		headerNextView = (TextView) findViewById(R.id.headerNext);
		backButtonWrap = (RelativeLayout) findViewById(R.id.backClickWrap);
		backLabel = (TextView)findViewById(R.id.backText);
	}
	
	/**
	 * enable touch effects on the header buttons
	 */
	private void enableHeaderTouchFade()
	{
		AppUtils.enableTouchFade(headerNextView);
		AppUtils.enableTouchFade(backButtonWrap);
	}
	
	/**
	 * set translations
	 */
	private void setHeaderTexts()
	{	
		// header buttons (titles)
		titleView.setText(AppUtils.translate(this, "signup1"));
		headerNextView.setText(AppUtils.translate(this, "next_big1"));
		backLabel.setText(AppUtils.translate(this, "back"));
	}

	/**
	 * show another fragment
	 * @param fragment = the new fragment that will be shown
	 * @param messageToShow = error code for the email fragment, -1 for none
	 * @param doReplace = not used
	 */
	public void showFragment(Fragment fragment, int messageToShow, boolean doReplace)
	{
			String fragmentTag = fragment.getClass().getName();

			// Fragments are cached by class name, so a second call with the same class reuses the
			// first instance and drops the new one; the error code is passed only to a cached
			// email fragment, and a first-time email fragment never sees it.
			if (!fragmentCache.containsKey(fragmentTag)) {
				fragmentCache.put(fragmentTag, fragment);
			} else {
				fragment = fragmentCache.get(fragmentTag);
				if (fragment.getClass() == SignUpEmailFragment.class) {
					SignUpEmailFragment emailFrag = (SignUpEmailFragment) fragment;
					if (messageToShow != -1)
						emailFrag.showErrorCode(messageToShow);
				}
			}

			FragmentManager manager = getSupportFragmentManager();
			// Popping to an existing back-stack entry of the same tag brings that fragment back,
			// with everything added above it removed; a new replace transaction runs only when no
			// entry with this tag exists, so each step appears on the stack at most once.
			if (!manager.popBackStackImmediate(fragmentTag, 0)) {
				FragmentTransaction transaction = manager.beginTransaction();
				// The animations are set before replace, so they apply to this transaction.
				transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
				transaction.replace(R.id.fragment_container, fragment);
				transaction.addToBackStack(fragmentTag);

					// The commit allows state loss so that a step change after onSaveInstanceState
					// does not throw; the step may then be missing after restore.
					transaction.commitAllowingStateLoss();
			}
		currentFragmentClass = fragment.getClass();
		currentFragment = fragment;
		if (fragment instanceof SignUpProfileFragment) {
			backButtonWrap.clearAnimation();
			backButtonWrap.setVisibility(View.GONE);
		} else {
			AppUtils.enableTouchFade(backButtonWrap);
			backButtonWrap.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * global onclick event for all buttons of this view
	 */
	@Override
	public void onClick(View element) 
	{
		int id = element.getId();
		if(id == R.id.xClose || id == R.id.info_overlay_button)
		{
			// hide overlay
			hideOverlay(true);
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		AppUtils.hideKeyboard((EditText)findViewById(R.id.dummyForKeyboardClose));
		
		if(isOverlayShowing())
		{
			hideOverlay(true);
		}
        else if(isTermsShowing())
        {
        	hideTermsAndConditions();
        }
        else
        {
        	// close the web page fragment if it is shown
        	if(!(removeFragment(WebPageFragment.class, R.anim.slide_out_to_bottom)))
        	{
        		FragmentManager fragmentManager = getSupportFragmentManager();
        		
        		// on first fragment
        		if(currentFragmentClass == SignUpEmailFragment.class)
        		{
        			finish();
        		}
        		else if(currentFragmentClass == SignUpProfileFragment.class)
        		{
            		// The profile fragment handles back first; the exit popup is considered only
            		// when it declines, and nothing is popped here, so profile is never left by
            		// back.
            		if(!((SignUpProfileFragment)currentFragment).handleBackPressed())
            		{
            			if(showExitPopup)
        				{
        					showExitPopup();
        				}
            		}
        		}
        		else
        		{
        			// only one entry left on the back stack
        			if(fragmentManager.getBackStackEntryCount() == 1)
        			{
        				if(showExitPopup)
        				{
        					showExitPopup();
        				}
        			}
        			else
        			{
        				// The previous step is worked out from the current class rather than read
        				// from the back stack. Fetish goes back to profile, and swipe goes back to
        				// fetish in the WHIPLR flavor and to profile otherwise; any other class
        				// keeps its value.
        				if (currentFragmentClass == SignUpFetishFragment.class) {
							currentFragmentClass = SignUpProfileFragment.class;
						} else if (currentFragmentClass == SignUpSwipeFragment.class) {
							if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR)
								currentFragmentClass = SignUpFetishFragment.class;
							else
								currentFragmentClass = SignUpProfileFragment.class;
						}

						String fragmentTag = currentFragmentClass.getName();
						// This looks up the cache before the pop. After a rotation the cache is
						// empty, so the fragment shown after the pop is used instead.
						currentFragment = fragmentCache.get(fragmentTag);
						try {
							// An exception from the pop is printed and swallowed, leaving
							// currentFragmentClass already pointing at the previous step.
							fragmentManager.popBackStackImmediate();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (currentFragment == null) {
							currentFragment = fragmentManager.findFragmentById(R.id.fragment_container);
						}
						if (currentFragmentClass == SignUpProfileFragment.class) {
							backButtonWrap.clearAnimation();
							backButtonWrap.setVisibility(View.GONE);
						}
    				}
        		}
        	}
        }
	}
	
	@Override
	protected void onResume()
	{	
		super.onResume();
		
		// register receivers
		registerReceiver(geoLocationReceiver, new IntentFilter(getPackageName() + ".GeoLocationService.Receive"));
	}
	
	@Override
    protected void onPause() 
    {
        super.onPause();
        
        // unregister receivers
        unregisterReceiver(geoLocationReceiver);
    }

	public boolean isHeaderBackVisible()
	{
		return headerBackVisible;
	}
	
	@Override
	protected void onDestroy() 
	{
		// Callers moving on to a screen that still needs location can set this to false so the
		// service keeps running.
		if(stopServiceOnDestroy)
		{
			stopService(new Intent(this, GeoLocationService.class));
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// workaround for Android Bug 19917
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		
		super.onSaveInstanceState(outState);
		
		// save current fragment data
		outState.putBoolean("shouldHeaderBackBeVisible", headerBackVisible);
		outState.putBoolean("showExitPopup", showExitPopup);
		// This assumes a fragment has been shown; on the splash-restart path currentFragmentClass
		// is null and this throws.
		outState.putString("currentFragment", currentFragmentClass.getName());
		getSupportFragmentManager().putFragment(outState, "currentFragmentReference", currentFragment);
	}
}
