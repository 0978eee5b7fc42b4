/*
 * Handles a push intent that a wakeful broadcast receiver passed in, and releases that receiver's
 * wake lock when done. Only regular messages with non-empty extras are handled: the numeric "type"
 * and "senderid" extras are read. While the app is loading or a purchase is in progress, no
 * notification is posted. In that case push types other than chat message and spark go straight to
 * the current activity, and chat and spark pushes are dropped. Otherwise the alert text and an
 * optional raw sound resource are posted as a notification. Video and voice calls get Answer and
 * Ignore actions.
 */
package com.pelrorel.social_core_lib.services;


import com.pelrorel.resources.R;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.activities.NotificationActivity;
import com.pelrorel.social_core_lib.activities.SplashPageActivity;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppTypes.PushNotificationType;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.PurchaseHelper;

public class GcmIntentService extends IntentService {
    /**
     * Tag used only for the final "Received" log line.
     */
    String logTag="TAG";
    private NotificationManager notificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(AppPreferences.getInstance().isDebug(this)) {
            Log.d("", "Wakeful Intent");
        }

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        String pushTypeCode;
        String senderId;
        if (!extras.isEmpty()) {

            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                pushTypeCode = extras.getString("type");
                senderId = extras.getString("senderid");

                PushNotificationType pushType = null;
                if(pushTypeCode!=null){
                    // Integer.valueOf throws NumberFormatException if "type" is not numeric. A
                    // missing type leaves pushType null, which the notification code allows for.
                    pushType=PushNotificationType.get(Integer.valueOf(pushTypeCode));
                }
                // Suppression branch. Nothing is shown to the user here, and the event is handed
                // over only if an activity is currently registered.
                if(GlobalData.getInstance()!=null && (GlobalData.getInstance().isLoading() || PurchaseHelper.isPurchaseInProgress())){
                    if(pushType!=null && pushType!=PushNotificationType.CHAT_MESSAGE && pushType!=PushNotificationType.SPARK) {
                        if (BaseActivity.currentActivity != null) BaseActivity.currentActivity.handlePushEvent(pushType, senderId);
                    }
                }
                else {
                    String alert = extras.getString("alert");
                    String title = extras.getString("Title");
                    String soundRes = extras.getString("sound");
                    // getIdentifier returns 0 when no raw resource has that name, and 0 is also
                    // used when no sound was sent. Either way the sound URI ends in "/0".
                    int resId = soundRes != null ? getResources().getIdentifier(soundRes, "raw", getPackageName()) : 0;
                    showNotification(pushType, title, alert, resId);
                }

                // Logged for every regular message, whether it was suppressed or notified.
                Log.i(logTag, "Received: " + extras.toString());
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void showNotification(PushNotificationType pushType, String title, String alert, int resId) {

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent=null;
        // With a live activity, MainActivity is brought to the front instead of stacking a new
        // copy. With no live activity the app starts from the splash screen.
        if(BaseActivity.currentActivity!=null){
            intent=new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        else{
            intent=new Intent(this, SplashPageActivity.class);
        }

        // Request code 0 and flags 0. The same intent serves as the tap target for normal pushes
        // and as the Answer action for calls.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.whiplr_icon)
                .setContentTitle(getString(R.string.appDisplayableName))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(alert))
                .setContentText(alert)
                .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + resId))
                .setAutoCancel(true)
                .setTicker(alert);



        // Calls get high priority, an Answer action (a video icon for video calls, the phone icon
        // for voice calls) and an Ignore action. They get no content intent, so only the actions
        // carry intents.
        if (pushType!=null && (pushType == PushNotificationType.VIDEO_CALL || pushType == PushNotificationType.VOICE_CALL)) {
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            if(pushType==PushNotificationType.VIDEO_CALL){
                mBuilder.addAction(R.drawable.video_notification,"Answer",contentIntent);
            }
            else{
                mBuilder.addAction(android.R.drawable.ic_menu_call,"Answer",contentIntent);
            }


            // The first argument, 1, equals the id later passed to notify.
            PendingIntent ignoreIntent=NotificationActivity.createIgnoreIntent(1,this);
            mBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel,"Ignore",ignoreIntent);

        }
        else {
            mBuilder.setContentIntent(contentIntent);
        }

        // A fixed id of 1 means each new push replaces the notification that is still showing.
        notificationManager.notify(1, mBuilder.build());
    }
}
