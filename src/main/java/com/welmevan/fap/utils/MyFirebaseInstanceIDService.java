/*
 * Asks Firebase for the instance token each time it refreshes and logs a fixed message; the token
 * value is neither stored nor sent here.
 */
package com.welmevan.fap.utils;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        FirebaseInstanceId.getInstance().getToken();
        Log.d("MY_FCM_TOKEN", "Refreshed token");
    }
}
