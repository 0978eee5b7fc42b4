/*
 * Turns an uncaught exception into a text report and sends it before the process ends. The report
 * holds the signed-in user, device, app version and stack trace, and it is posted through
 * ApiClient; debug builds also offer it by e-mail and write it to the log. Every outcome of the
 * upload counts down a latch, so the handler can wait briefly for the request and then kill the
 * process.
 */
package com.pelrorel.social_core_lib.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.pelrorel.social_core_lib.api.ApiClient;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Class<?> activityClass;


    /**
     * The context serves the package lookup, the debug check, the upload and the chooser launch,
     * so it has to stay usable while the process is going down.
     */
    public CrashReporter(Context context, Class<?> activityClass) {
        this.context = context;
        this.activityClass = activityClass;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        StringWriter stackTrace = new StringWriter();
        // Printing into a StringWriter yields the whole trace text, causes included, which both
        // the upload and the e-mail reuse.
        exception.printStackTrace(new PrintWriter(stackTrace));
        // Stays null when nobody is signed in, and both report bodies then put an empty string in
        // its place.
        String userInfo = null;
        if(GlobalData.getGlobal().getMySelf() != null) {

            userInfo = "User: " + GlobalData.getGlobal().getMySelf().getUserId() + ", " + GlobalData.getGlobal().getMySelf().getUsername() + ", " + GlobalData.getGlobal().getMySelf().getEmail() + "\n";
        }

        String phoneInfo = "SDK version: " + Build.VERSION.SDK_INT + ", " + Build.MANUFACTURER + " " + Build.MODEL + "\n";

        // If the package lookup fails, the version line is simply left out of the report.
        String appVersionInfo = "";
        try {
            appVersionInfo = "appVersion: " + context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName + "\n\n";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The trace is sent before the process is killed: the kill waits for the service's answer,
        // at most a few seconds (a crash on the main thread gets no answer delivered, so it waits them
        // out while the request goes out). The debug e-mail chooser below is only an extra copy.
        final CountDownLatch sent = new CountDownLatch(1);
        // Each of the three callbacks counts the latch down once, so success and both error paths
        // all release the wait below.
        ApiClient.buildUserIdentity().sendTrace(context, (userInfo != null ? userInfo : "")
                + phoneInfo
                + appVersionInfo,
                stackTrace.toString(), new ApiClient.FetchDoneCallback() {
                    @Override
                    public void onComplete() {
                        sent.countDown();
                    }

                    @Override
                    public void onError(int errorId) {
                        sent.countDown();
                    }
                }, new ApiClient.FetchCallback() {
                    @Override
                    public void onError(int errorId) {
                        sent.countDown();
                    }
                });

        if(AppPreferences.getInstance().isDebug(context)) {

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"crash-reports@mail.example"});
            i.putExtra(Intent.EXTRA_SUBJECT, "Whiplr crash report");
            i.putExtra(Intent.EXTRA_TEXT   , (userInfo == null ? "" : userInfo)
                    + phoneInfo
                    + appVersionInfo
                    + stackTrace.toString());
            try {
                context.startActivity(Intent.createChooser(i, "Send crash report using:"));
            } catch (ActivityNotFoundException ex) {
            }
            Log.e(Context.class.getName(), stackTrace.toString());
        }

        try {
            // Waits at most three seconds; a timeout or an interrupt is ignored and the kill goes
            // ahead either way.
            sent.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
}
