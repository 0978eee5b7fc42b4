/*
 * createIgnoreIntent builds a PendingIntent carrying the notification id; when it fires, onCreate
 * cancels that notification, or id 0 if the extra is missing, and finishes without showing a
 * layout.
 */
package com.pelrorel.social_core_lib.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of a call notification's "Ignore" action: removes that notification and closes at once.
 */
public class NotificationActivity extends Activity {
    private static final String NOTIFICATION_ID = "notificationId";

    public static PendingIntent createIgnoreIntent(int notificationId, Context context) {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(NOTIFICATION_ID, notificationId);
        // The id doubles as the request code, so each notification keeps its own PendingIntent and
        // UPDATE_CURRENT only replaces extras for the same id.
        return PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(getIntent().getIntExtra(NOTIFICATION_ID, 0));
        finish();
    }
}
