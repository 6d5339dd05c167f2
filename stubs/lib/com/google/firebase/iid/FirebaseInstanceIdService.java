// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService, which no served firebase-iid
// still has; written from the app's caller (MyFirebaseInstanceIDService).
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseInstanceIdService extends Service {

    private static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";

    public abstract void onTokenRefresh();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_TOKEN_REFRESH.equals(intent.getAction()))
            onTokenRefresh();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
