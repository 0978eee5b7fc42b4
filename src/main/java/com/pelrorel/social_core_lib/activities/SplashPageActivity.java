/*
 * Runs the app's startup sequence behind a splash image, then sends the user to the main, login,
 * welcome or sign-up screen. onCreate sizes the splash image and calls prepareApp. prepareApp
 * initialises third-party SDKs, stores any launch URI as a survey token, creates media folders and
 * loads the cache on a worker thread, then calls loadAppModel. Once the app model loads and push
 * registration settles, onPreparationDone starts an analytics session, and registerOrLogin either
 * registers a new user or checks the stored login. GlobalData holds the shared MySelf user, which
 * startup clears and later steps read and fill; most network failures show an overlay whose button
 * retries the failed step.
 */
package com.pelrorel.social_core_lib.activities;


import com.pelrorel.resources.R;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.database.AppDatabaseHelper;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.entities.FaqContent;
import com.pelrorel.social_core_lib.entities.LocalizedLabels;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.LorrinoAnalytics;
import com.pelrorel.social_core_lib.utils.GcmRegistrar;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.PersistentCache;
import com.pelrorel.social_core_lib.utils.ReachabilityMonitor;
import com.pelrorel.social_core_lib.utils.ScaledBitmap;
import com.testfairy.TestFairy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The first screen that is displayed when the application loads.
 * Checks for existence of a user in system.
 * Checks a user's account status
 */

public class SplashPageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load activity's layout
        setContentView(R.layout.activity_splash);
        // Load overlay views
        initOverlayViews();

        // The splash image is scaled to a fraction of the screen width: 0.7 when the package name
        // contains "whiplr", otherwise 0.45. On a 1080 px wide screen that is 756 px or 486 px. If
        // ScaledBitmap throws IOException, the bitmap stays null and the image view is given null.
        Bitmap scaledbitmap = null;
        try {
            if (getPackageName().contains("whiplr")) {
                scaledbitmap = new ScaledBitmap(getResources(), R.drawable.splash_cut, (int) (AppUtils.getScreenSize(getApplicationContext()).x * 0.7)).getBitmap();
            } else {
                scaledbitmap = new ScaledBitmap(getResources(), R.drawable.splash_cut, (int) (AppUtils.getScreenSize(getApplicationContext()).x * 0.45)).getBitmap();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        ImageView splashImage = (ImageView) findViewById(R.id.splash_img);
        WhiplrProgressBar spinningIndicator = (WhiplrProgressBar) findViewById(R.id.splash_progress);
        splashImage.setImageBitmap(scaledbitmap);


        // For packages other than whiplr, the progress bar is raised 50 dp from the bottom and the
        // image is pushed 50 dp from the top. The params objects are edited in place, and no
        // setLayoutParams call follows.
        if(!getPackageName().contains("whiplr")){
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) spinningIndicator.getLayoutParams();
        layoutParams.bottomMargin = AppUtils.dpToPx(50, getApplicationContext());

            RelativeLayout.LayoutParams splashLayoutParams = (RelativeLayout.LayoutParams)splashImage.getLayoutParams();
            splashLayoutParams.topMargin = AppUtils.dpToPx(50, getApplicationContext());
        }


        // prepareApp returns at once, and the rest of the routing chain continues from its worker
        // thread.
        prepareApp();
    }

    private void prepareApp() {

        // SDK setup and disk work run on a new thread so that onCreate does not block.
        // loadAppModel is then called from this same worker thread, not the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Initialise Crashlytics
                io.fabric.sdk.android.Fabric.with(getApplicationContext(), new com.crashlytics.android.Crashlytics());

                // The Facebook SDK is initialised only if an earlier start in this process has not
                // already done so; activateApp below relies on it.
                if (!FacebookSdk.isInitialized()) {
                    FacebookSdk.sdkInitialize(getApplicationContext());
                }
                // Logs 'install' and 'app activate' App Events.
                AppEventsLogger.activateApp(getApplication());

                if (AppPreferences.getInstance().isDebug(getApplicationContext())) {
                    // Initialise TestFairy in debug mode
                    TestFairy.begin(getApplicationContext(), getString(R.string.TestFairyAppToken));
                }

                // A launch that carries a data URI, such as an opened link, stores the full URI
                // string as the survey token in GlobalData. A normal launch leaves the token
                // untouched.
                Intent intent = getIntent();
                Uri data = intent.getData();
                if (data != null) {
                    String link = data.toString();

                    if (isDebugLogging()) {
                        Log.d(getClass().getName(), link);
                    }

                    GlobalData.getGlobal().setSurveyToken(link);
                }

                // Clearing MySelf makes later steps treat the user as not yet loaded.
                // routeLoggedOutUser fetches the user when it is null, and the login
                // authentication-error branch routes by status only if the login call refilled it.
                // The database helper's return value is discarded.
                GlobalData.getGlobal().setMySelf(null);
                AppDatabaseHelper.getInstance(getApplicationContext());

                // Creates audio/ and video/ folders under the app's external files directory.
                // mkdirs leaves folders that already exist as they are.
                String dirPath = getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/audio/";
                File dir = new File(dirPath);
                dir.mkdirs();

                dirPath = getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/video/";
                dir = new File(dirPath);
                dir.mkdirs();

                PersistentCache.getInstance().load(getApplicationContext());

                // Sends the AppsFlyer tracking event before routing begins; on first run,
                // registerOrLogin later reads the AppsFlyer UID from this library.
                AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
                AppsFlyerLib.sendTracking(getApplicationContext());


                // Completed preparing stuff
                loadAppModel();
            }
        }).start();
    }

    /**
     * Fetches the app model, then registers the device for push messages, and each success path
     * ends in onPreparationDone. On failure it shows an overlay: its button retries the fetch on a
     * new thread, and any other clicked view closes the activity.
     */
    private void loadAppModel() {
        if (AppPreferences.getInstance().isDebug(getApplicationContext())) {
            Log.d(getClass().getName(), "Getting appModel");
        }

        // Fetch the app model
        ApiClient.buildUserIdentity().loadAppModel(getApplicationContext(), new ApiClient.SimpleCallback() {
            @Override
            public void onComplete() {
                if (AppPreferences.getInstance().isDebug(getApplicationContext())) {
                    Log.d(getClass().getName(), "Got and parsed appModel");
                }

                GcmRegistrar gcmRegistrar = new GcmRegistrar(SplashPageActivity.this);

                // Play Services are checked first only in debug mode. If they are missing, a fixed
                // registration id is saved and push registration is skipped, so startup continues.
                // Outside debug mode, register is called directly.
                if (AppPreferences.getInstance().isDebug(getApplicationContext())) {
                    // Check device for Play Services APK.
                    if (!gcmRegistrar.checkPlayServices()) {
                        // If it fails, use a fake registration id
                        AppPreferences.getInstance().setRegistrationId(getApplicationContext(), "00000000000000");
                        onPreparationDone();
                        return;
                    }
                }

                // A registration failure does not stop startup: onError stores the same fixed id
                // as the debug path and still calls onPreparationDone.
                gcmRegistrar.register(new GcmRegistrar.RegistrationCallback() {
                    @Override
                    public void onRegistered(String regId) {
                        if (AppPreferences.getInstance().isDebug(getApplicationContext())) {
                            Log.d(getClass().getName(), "App id available, regId = " + regId);
                        }
                        // Completed preparing stuff
                        onPreparationDone();
                    }

                    @Override
                    public void onError() {
                        // If it fails, use a fake registration id
                        AppPreferences.getInstance().setRegistrationId(getApplicationContext(), "00000000000000");
                        // Completed preparing stuff
                        onPreparationDone();
                    }
                });
            }
        }, new ApiClient.FailureCodeListener() {
            @Override
            public void onError(int errorCode) {
                String message;
                // The message depends on connectivity at the moment of failure. Offline users are
                // told to check their connection, and others are asked to retry. These strings are
                // literal, unlike the translated labels used in the later steps.
                if (!ReachabilityMonitor.getInstance().hasConnectivity()) {
                    message = "Oops!\nSomething went wrong.\nCheck your internet connection.";
                } else {
                    message = "Oops! Something went wrong...\nPlease try again.";
                }
                showTextOverlay(message, "Try again", null, true, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The same listener serves every clickable view in the overlay. Only the
                        // view with id info_overlay_button retries; any other view finishes the
                        // activity.
                        if (view.getId() == R.id.info_overlay_button) {
                            hideOverlay(false);

                            // Try again
                            // (off the UI thread, as the first fetch: it waits for a reply delivered there)
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    loadAppModel();
                                }
                            }).start();
                        } else {
                            // Close
                            finish();
                        }
                    }
                });
            }
        });
    }

    private void onPreparationDone() {
        startSessionAndRoute();
    }

    private void startSessionAndRoute() {
        // The analytics session starts before any network login, so it begins even for users who
        // will be routed to register or log in.
        LorrinoAnalytics.getInstance().startSession(this);


        registerOrLogin();
    }

    /**
     * Chooses between registration and login by whether a user id is stored (isFirstRun). In the
     * WHIPLR flavor it first requests the elite types with a null callback, so that result is not
     * awaited.
     */
    private void registerOrLogin() {
        if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR) {
            ApiClient.buildUserIdentity().fetchEliteTypes(getApplicationContext(), null);
        }

        if (isFirstRun()) {
            // On first run, the AppsFlyer UID is copied into preferences before the register call.
            String appsFlyerUID = AppsFlyerLib.getAppsFlyerUID(getApplicationContext());
            AppPreferences.getInstance().setAppsFlyerId(getApplicationContext(), appsFlyerUID);

            // A new user is registered, and then login follows.
            registerUser();
        } else {
            if (AppPreferences.getInstance().isDebug(getApplicationContext())) {
                Log.d(getClass().getName(), "Not first run");
            }

            checkIfLoggedInAndRedirect();
        }
    }

    private void registerUser() {

        // register takes two failure callbacks, and both show the same overlay. Its OK button
        // hides the overlay and calls registerUser again, so registration repeats until it
        // succeeds or the user leaves. On success the flow goes on to the login check.
        ApiClient.buildUserIdentity().register(getApplicationContext(), new ApiClient.OptionDoneCallback() {
            @Override
            public void onError(int errorCode) {
                String message;
                // An offline failure shows the went_wrong label, and an online one shows
                // general_net_err.
                if (!ReachabilityMonitor.getInstance().hasConnectivity()) {
                    message = AppUtils.translate(getApplicationContext(),"went_wrong");
                } else {
                    message = AppUtils.translate(getApplicationContext(),"general_net_err");
                }
                showTextOverlay(message, AppUtils.translate(getApplicationContext(), "ok"), null, true, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideOverlay(true);

                        // Try again
                        registerUser();
                    }
                });
            }

            @Override
            public void onComplete() {
                if (AppPreferences.getInstance().isDebug(getApplicationContext())) {
                    Log.d(getClass().getName(), "First run");
                }

                checkIfLoggedInAndRedirect();
            }
        }, new ApiClient.OptionCallback() {
            @Override
            public void onError(int errorCode) {
                String message;
                if (!ReachabilityMonitor.getInstance().hasConnectivity()) {
                    message = AppUtils.translate(getApplicationContext(),"went_wrong");
                } else {
                    message = AppUtils.translate(getApplicationContext(),"general_net_err");
                }
                showTextOverlay(message, AppUtils.translate(getApplicationContext(), "ok"), null, true, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideOverlay(true);

                        // Try again
                        registerUser();
                    }
                });
            }
        });
    }

    /**
     * Logs a stored user in, or routes a user who is not logged in. In both cases it also starts a
     * background thread that prefetches help content, the item list, billing config, photo config
     * and, in WHIPLR, elite data. Each call starts that thread again, so the retry overlay and the
     * re-entry from routeLoggedOutUser repeat the prefetch.
     */
    private void checkIfLoggedInAndRedirect() {
        if (AppPreferences.getInstance().isDebug(getApplicationContext())) {
            Log.d(getClass().getName(), "checkIfLoggedInAndRedirect");
        }


        if (AppPreferences.getInstance().isLoggedIn(getApplicationContext())) {
            String email = AppPreferences.getInstance().getEmail(getApplicationContext());
            String password = AppPreferences.getInstance().getPassword(getApplicationContext());
            String registrationId = AppPreferences.getInstance().getRegistrationId(getApplicationContext());

            // Login uses the email, password and registration id saved in preferences; the
            // registration id may be the fixed fallback stored in loadAppModel.
            ApiClient.buildUserIdentity().loginWithPackageInfo(getApplicationContext(), email, password, registrationId, new ApiClient.BoxDoneCallback() {
                @Override
                public void onComplete() {
                    if (AppPreferences.getInstance().isDebug(getApplicationContext())) {
                        Log.d(getClass().getName(), "Logged in");
                    }

                    // Prepare in background
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ApiClient.buildUserIdentity().loadNotes(getApplicationContext(), null, null);
                            ApiClient.buildUserIdentity().loadGifts(getApplicationContext(), null);
                        }
                    }).start();

                    // Go to main screen
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onError(int errorCode) {
                    // Each error code leads to a screen. A blocked email or a blocked user goes to
                    // LoginActivity with a matching flag. An unknown user goes to WelcomeActivity
                    // after the logged-in flag is cleared. An authentication error routes by the
                    // user's status. Any other code shows an overlay whose OK button logs out.
                    if (errorCode == AppTypes.ErrorCode.EMAILBLOCKED.getCode()) {
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        intent.putExtra("emailBlocked", true);
                        intent.putExtra("showExitPopup", true);
                        startActivity(intent);
                        finish();
                    } else if (errorCode == AppTypes.ErrorCode.BLOCKEDUSER.getCode()) {
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        intent.putExtra("blockedUser", true);
                        intent.putExtra("showExitPopup", true);
                        startActivity(intent);
                        finish();
                    } else if (errorCode == AppTypes.ErrorCode.USERNOTEXISTS.getCode()) {
                        // Redirect to welcome
                        Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
                        intent.putExtra("showExitPopup", true);
                        AppPreferences.getInstance().setLoggedIn(getApplicationContext(), false);
                        startActivity(intent);
                        finish();
                    } else if (errorCode == AppTypes.ServiceError.LOGIN_AUTHENTICATION_ERROR.getCode()) {
                        // The authentication-error branch reads MySelf from GlobalData, which
                        // onCreate set to null. If the login call did not fill it in, the user
                        // is sent to log in by hand.
                        WPRFetisher user = GlobalData.getGlobal().getMySelf();
                        if (user != null) {
                            routeByFetisherStatus(user);
                        } else {
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            intent.putExtra("dontShowBackButton", true);
                            intent.putExtra("showExitPopup", true);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        String message = AppUtils.translate(getApplicationContext(),"went_wrong");
                        showTextOverlay(message, AppUtils.translate(getApplicationContext(), "ok"), null, true, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideOverlay(true);

                                // Log out
                                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                intent.putExtra("showExitPopup", true);
                                AppPreferences.getInstance().setLoggedIn(getApplicationContext(), false);
                                startActivity(intent);
                                finish();
                            }
                        });
                        // Called after showTextOverlay so that it applies to the overlay just
                        // shown. Here it is set to false, whereas the removed-profile overlay uses
                        // true.
                        setOverlayDismissable(false);
                    }
                }
            }, new ApiClient.BoxCallback() {
                @Override
                public void onError(int errorCode) {
                    String message;
                    if (!ReachabilityMonitor.getInstance().hasConnectivity()) {
                        message = AppUtils.translate(getApplicationContext(),"went_wrong");
                    } else {
                        message = AppUtils.translate(getApplicationContext(),"general_net_err");
                    }
                    showTextOverlay(message, AppUtils.translate(getApplicationContext(), "ok"), null, true, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            hideOverlay(true);

                            // Try again
                            checkIfLoggedInAndRedirect();
                        }
                    });
                }
            });
        } else {
            routeLoggedOutUser();
        }

        // Prepare in background
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (GlobalData.getGlobal().getFaqContent() == null) {
                    fetchHelpContent();
                }

                loadItemList();

                loadBillingMatrix();

                ApiClient.buildUserIdentity().fetchPhotosConfig(getApplicationContext(), null);

                if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR) {
                    ApiClient.buildUserIdentity().fetchElites(getApplicationContext(), new ApiClient.CancelCallback() {
                        @Override
                        public void onComplete() {
                            // Counts load only if a MySelf user is present when the elites arrive;
                            // with no user this step is skipped. Both error handlers do nothing.
                            if (GlobalData.getGlobal().getMySelf() != null) {
                                ApiClient.buildUserIdentity().loadCounts(getApplicationContext(), new ApiClient.CountsCallback() {
                                    @Override
                                    public void onResult(JSONArray result) {
                                        GlobalData.getGlobal().applyEliteCounts(result);
                                    }

                                    @Override
                                    public void onError(int errorCode) {

                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(int errorCode) {

                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Routes a user who is not logged in. A missing user id sends it back through
     * registerOrLogin to register.
     */
    private void routeLoggedOutUser() {
        if (isFirstRun()) {
            registerOrLogin();
        } else {
            // With a stored id but no MySelf in memory, the user is fetched by id and routed by
            // status. On either failure, the logged-in flag is cleared, stored data is cleared
            // apart from settings, and the login check runs again. If that clearing removed the
            // user id, the next pass goes back to registration.
            if (GlobalData.getInstance().getMySelf() == null) {
                // Load MySelf
                ApiClient.buildUserIdentity().fetchMySelf(this, AppPreferences.getInstance().getUserId(getApplicationContext()), new ApiClient.MySelfCallback() {
                    @Override
                    public void onError(int errorCode) {
                        AppPreferences.getInstance().setLoggedIn(getApplicationContext(), false);
                        AppPreferences.getInstance().clearPreservingSettings(getApplicationContext());
                        checkIfLoggedInAndRedirect();
                    }

                    @Override
                    public void onResult(WPRFetisher user) {
                        routeByFetisherStatus(user);
                    }
                }, new ApiClient.CountIntCallback() {
                    @Override
                    public void onError(int errorCode) {
                        AppPreferences.getInstance().setLoggedIn(getApplicationContext(), false);
                        AppPreferences.getInstance().clearPreservingSettings(getApplicationContext());

                        checkIfLoggedInAndRedirect();
                    }
                });
            } else {
                // With MySelf already loaded, routing depends on anonymous mode and flavor. In
                // WHIPLR, the user goes to main when anonymous mode is allowed and to the welcome
                // tour when it is not. Other flavors go to welcome without the tour in both cases.
                if (LorrinoAnalytics.getInstance().isAnonymousModeAllowed()) {
                    if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR) {
                        goToMain();
                    } else {
                        goToWelcome(false);
                    }
                } else {
                    if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR) {
                        goToWelcome(true);
                    } else {
                        goToWelcome(false);
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1000 with RESULT_OK carries the chosen account name in the KEY_ACCOUNT_NAME
        // extra. The name is only logged when debug logging is on, and other results are ignored
        // here.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            String authorizedAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

            if (isDebugLogging()) {
                Log.d(getClass().getName(), authorizedAccountName);
            }
        }
    }

    /**
     * Stores the user as MySelf through a cast, so the object passed in must be a MySelf or a
     * ClassCastException is thrown. The status then picks the screen: ACTIVE goes to login,
     * REMOVED to an overlay that clears stored data before login, ANONYMOUS to the same routing as
     * routeLoggedOutUser, and IN_PROCESS to sign-up. A status outside these four only stores the
     * user.
     */
    private void routeByFetisherStatus(final WPRFetisher user) {
        GlobalData.getInstance().setMySelf(((MySelf) user));

        if (user.getStatus() == WPRFetisher.ProfileStatus.ACTIVE) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.putExtra("dontShowBackButton", true);
            intent.putExtra("showExitPopup", true);
            startActivity(intent);
            finish();
        } else if (user.getStatus() == WPRFetisher.ProfileStatus.REMOVED) {
            String message = AppUtils.translate(getApplicationContext(),"error_4");
            showTextOverlay(message, "ok", null, true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Local data is cleared, keeping settings, only after the user acknowledges
                    // the removed-profile message.
                    hideOverlay(false);

                    AppPreferences.getInstance().setLoggedIn(getApplicationContext(), false);
                    AppPreferences.getInstance().clearPreservingSettings(getApplicationContext());
                    Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                    i.putExtra("dontShowBackButton", true);
                    i.putExtra("showExitPopup", true);
                    startActivity(i);
                    finish();
                }
            });
            setOverlayDismissable(true);
        } else if (user.getStatus() == WPRFetisher.ProfileStatus.ANONYMOUS) {
            if (LorrinoAnalytics.getInstance().isAnonymousModeAllowed()) {
                if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR) {
                    goToMain();
                } else {
                    goToWelcome(false);
                }
            } else {
                if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR) {
                    goToWelcome(true);
                } else {
                    goToWelcome(false);
                }
            }
        } else if (user.getStatus() == WPRFetisher.ProfileStatus.IN_PROCESS) {
            Intent intent = new Intent(getApplicationContext(), SignUpActivity.class);
            MySelf mySelf = (MySelf) user;
            // The stored email and password are copied into the user object before sign-up
            // resumes.
            mySelf.setEmail(AppPreferences.getInstance().getEmail(getApplicationContext()));
            mySelf.setPassword(AppPreferences.getInstance().getPassword(getApplicationContext()));

            // The sign-up stage depends on what is missing. No birthdate gives stage 2. A
            // birthdate in the WHIPLR flavor with no interests and no fetishes gives stage 3.
            // Anything else gives stage 4; for example, a non-WHIPLR user with a birthdate resumes
            // at stage 4 even with no interests.
            if (mySelf.getBirthdate() == null) {
                intent.putExtra("stage", 2);
            } else {
                if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR && mySelf.getInterests().isEmpty() && mySelf.getOtherFields().getFetishes().isEmpty()) {
                    intent.putExtra("stage", 3);
                } else {
                    intent.putExtra("stage", 4);
                }
            }
            intent.putExtra("showExitPopup", true);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Fetches help content into GlobalData; errors are ignored.
     */
    private void fetchHelpContent() {
        ApiClient.buildUserIdentity().fetchHelpContent(getApplicationContext(), new ApiClient.HelpCallback() {
            @Override
            public void onSuccess(FaqContent result) {
                GlobalData.getGlobal().setFaqContent(result);
            }
        }, new ApiClient.EntityCallback() {
            @Override
            public void onError(int errorCode) {
            }
        });
    }

    /**
     * Privileges are fetched and stored as the GlobalData entries; a failure leaves any earlier
     * entries in place.
     */
    private void loadItemList() {
        ApiClient.buildUserIdentity().fetchPrivileges(getApplicationContext(), new ApiClient.ListDataCallback() {
            @Override
            public void onResult(ArrayList<LocalizedLabels> labels) {
                GlobalData.getGlobal().setEntries(labels);
            }
        }, new ApiClient.ChangeIntCallback() {
            @Override
            public void onError(int errorCode) {

            }
        });
    }

    private void loadBillingMatrix() {
        // fetchAppConfig does no work here on success, and both failure callbacks only log the
        // error code in debug mode.
        ApiClient.buildUserIdentity().fetchAppConfig(getApplicationContext(), new ApiClient.ActionListener2() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(int errorCode) {
                if (AppPreferences.getInstance().isDebug(getApplicationContext())) {
                    Log.d(getClass().getName(), "Failed to get billing matrix, errorCode = " + errorCode);
                }
            }
        }, new ApiClient.ConfigErrorCallback() {
            @Override
            public void onError(int errorCode) {
                if (AppPreferences.getInstance().isDebug(getApplicationContext())) {
                    Log.d(getClass().getName(), "Failed to get billing matrix, errorCode = " + errorCode);
                }
            }
        });
    }

    private void goToMain() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * showTour adds the straightToTour extra; every welcome route also sets showExitPopup.
     */
    private void goToWelcome(boolean showTour) {
        Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
        if (showTour) {
            intent.putExtra("straightToTour", true);
        }
        intent.putExtra("showExitPopup", true);
        startActivity(intent);
        finish();
    }

    /**
     * A first run means no user id is stored; this check drives both registerOrLogin and
     * routeLoggedOutUser.
     */
    private boolean isFirstRun() {
        return (AppPreferences.getInstance().getUserId(getApplicationContext()) == null);
    }

    @Override
    public void finish() {
        super.finish();
    }
}
