/*
 * Fetches the device's Firebase messaging token and registers it with the backend, along with the
 * language taken from the push_lang string resource. The token is stored locally through
 * AppController only once the server accepts it.
 */
package com.welmevan.fap.utils;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.android.volley.VolleyError;
import com.welmevan.fap.R;
import com.welmevan.fap.application.AppController;
import com.welmevan.fap.listener.JSONObjectListener;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The token is null while Firebase has not issued one yet: nothing is registered then, and
        // the next start of MainActivity asks again.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            sendRegistrationToServer(token);
        }
    }

    private void sendRegistrationToServer(final String token) {
        // The token is written to the debug log.
        Log.d("Token", token);
        // The request runs asynchronously through the listener, so this method returns before the
        // server replies.
        APIFAP.registerDeviceNotifications(getString(R.string.push_lang), token, new JSONObjectListener() {
            @Override
            public void onResponse(JSONObject response) {
                // Saved only on success, so the local token and the server's record stay the same.
                AppController.getmInstance().updateNotificationToken(token);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure, only a log line is written: the token is not kept, and nothing
                // retries here.
                Log.d("error", "getRegid");
            }
        });
    }
}
