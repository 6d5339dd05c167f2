/*
 * Receives the ordered push broadcast and hands its result extras to PushIntentService, then marks
 * the broadcast result as OK.
 */
package com.welmevan.fap.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PushReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AQUI_PUSH", "PushReceiver");
        Intent gcmIntent = new Intent(context, PushIntentService.class);
        // Passing true returns an empty bundle instead of null when no result extras exist.
        gcmIntent.putExtras(getResultExtras(true));
        context.startService(gcmIntent);
        setResultCode(Activity.RESULT_OK);
    }
}
