/*
 * Handles a push that a wakeful receiver has passed in, and re-sends its extras as an ordered
 * broadcast with action ACTION_BROADCAST_NOTIFICATION, which PushReceiver can pick up. It then
 * releases the wake lock the wakeful receiver acquired for this intent. Its title and body
 * constants are the keys PushIntentService reads.
 */
package com.welmevan.fap.utils;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.welmevan.fap.Manifest;

public class PushReceiverIntentService extends IntentService{

    public static final String ACTION_BROADCAST_NOTIFICATION = "com.welmevan.fap.ACTION_BROADCAST_NOTIFICATION";
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public static final String EXTRA_TYPE = "EXTRA_TYPE";
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_BODY = "EXTRA_BODY";



    public PushReceiverIntentService() {
        super("PushReceiverIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("AQUI1", "AQUI1");

        // Null when the incoming intent carries no extras; the broadcast is then sent with none.
        Bundle extras = intent.getExtras();

        Intent broadcastIntent = new Intent();
        if (extras != null){
            broadcastIntent.putExtras(extras);
        }

        broadcastIntent.setAction(ACTION_BROADCAST_NOTIFICATION);
        // The initial extras are also passed as the result extras, which PushReceiver reads with
        // getResultExtras. Only apps holding the app's own signature permission receive it.
        sendOrderedBroadcast(broadcastIntent, Manifest.permission.C2D_MESSAGE, null, new Handler(callback),
                Activity.RESULT_OK, null, extras);
        // Must receive the same intent passed to onHandleIntent, since the wake lock is matched
        // through it.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            throw new IllegalArgumentException("PUSH_RECEIVED NOT HANDLED!");
        }
    };
}
