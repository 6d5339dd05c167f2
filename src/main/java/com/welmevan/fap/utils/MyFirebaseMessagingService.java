/*
 * Turns each incoming Firebase message into a start of PushReceiverIntentService. A message with a
 * data map gets the same type, title and body extras whatever its payload holds; without one, the
 * service is started with no extras.
 */
package com.welmevan.fap.utils;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static final int NOTIFICATION_TYPE_NEW_PUBLICATION = 21;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> data = remoteMessage.getData();
        // The payload is only logged; none of its values are copied into the intent below.
        Log.d("NOTIFICATION", String.valueOf(data));

        // Check if message contains a data payload.
        if (data != null) {
            // VALIDAR SE O TIPO CORRESPONDE AO QUE EH PARA ENTRAR AKI
            Intent intent = new Intent(this, PushReceiverIntentService.class);
            intent.putExtra(PushReceiverIntentService.EXTRA_TYPE, NOTIFICATION_TYPE_NEW_PUBLICATION);
            intent.putExtra(PushReceiverIntentService.EXTRA_TITLE, "Notificação");
            intent.putExtra(PushReceiverIntentService.EXTRA_BODY, "Nova notificação ");
            startService(intent);
        }else{
            createPushNoExtras();
        }

    }

    private void createPushNoExtras(){
        Intent intent = new Intent(this, PushReceiverIntentService.class);
        startService(intent);
    }
}
