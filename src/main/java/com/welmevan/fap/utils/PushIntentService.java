/*
 * Shows a system notification for an incoming push, taking its title and text from the EXTRA_TITLE
 * and EXTRA_BODY extras defined by PushReceiverIntentService. PushReceiver starts it with the
 * result extras of the ordered broadcast. Tapping the notification opens SplashScreenActivity,
 * flagged as launched from a notification.
 */
package com.welmevan.fap.utils;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.welmevan.fap.R;
import com.welmevan.fap.SplashScreenActivity;

public class PushIntentService extends IntentService {

    /**
     * A fixed id, so each new push replaces the notification still on screen rather than adding
     * another.
     */
    public static final int NOTIFICATION_ID = 321;

    public PushIntentService() {
        super("PushIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("AQUI2", "AQUI2");
        createNotification(intent.getExtras());
    }

    private void createNotification(Bundle extras){
        Intent launchIntent = new Intent(this, SplashScreenActivity.class);
        launchIntent.putExtra(SplashScreenActivity.EXTRA_FROM_NOTIFICATION, true);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP brings an
        // existing splash screen to the front instead of stacking a copy.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // CANCEL_CURRENT discards any earlier PendingIntent with the same request code and intent
        // before creating this one.
        PendingIntent pendingIntent=PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Uri soundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder  builder=new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.push_notifications)
                .setContentTitle(extras.getString(PushReceiverIntentService.EXTRA_TITLE))
                .setContentText(extras.getString(PushReceiverIntentService.EXTRA_BODY))
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
