/*
 * Shows a splash layout, then after SPLASH_TIME_OUT checks whether a stored login is still valid
 * before opening MainActivity. If the device is offline or no user is stored, it goes straight to
 * main. Otherwise it asks the server, and an islogged value of 0 first clears the session. Any
 * server error, or a response without an integer islogged, drops the local user, and so does the
 * islogged 0 path once clearing finishes. The launch intent's notification flag is passed on to
 * MainActivity in every path.
 */
package com.welmevan.fap;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.welmevan.fap.application.AppController;
import com.welmevan.fap.listener.JSONObjectListener;
import com.welmevan.fap.utils.APIFAP;
import com.welmevan.fap.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {
    public static final String EXTRA_FROM_NOTIFICATION="EXTRA_FROM_NOTIFICATION";
    // Splash screen timer
    private static int SPLASH_TIME_OUT = 1000;
    private boolean fromNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Defaults to false when the activity was not launched with this extra.
        fromNotification=getIntent().getBooleanExtra(EXTRA_FROM_NOTIFICATION,false);

        // The Handler is created on the UI thread in onCreate, so the runnable runs there once,
        // after the delay.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // This method will be executed once the timer is over
                // Start your app main activity

                //verificar se o utilizador ainda esta loggado
                if(Utils.isOnline(SplashScreenActivity.this)) {
                    if(AppController.getmInstance().getCurrentUser()!=null) {
                        APIFAP.userLoggedServer(new JSONObjectListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // A response lacking islogged, or holding a non-integer value,
                                    // throws JSONException and is handled below as logged out.
                                    if (response.getInt("islogged") == 0) {
                                        // Both outcomes of clearing the session end the same way,
                                        // so a failed server-side clear still drops the local
                                        // user.
                                        Utils.clearSession(SplashScreenActivity.this, new JSONObjectListener() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                clearLoggedUserAndGoToMain();
                                            }

                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                clearLoggedUserAndGoToMain();
                                            }
                                        });
                                    } else goToMain();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    clearLoggedUserAndGoToMain();
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                clearLoggedUserAndGoToMain();
                            }
                        });
                    }
                    else goToMain();
                }else goToMain();
            }
        }, SPLASH_TIME_OUT);
    }

    private void clearLoggedUserAndGoToMain() {
        // Clears the stored user before navigating, so MainActivity starts with no one logged in.
        AppController.getmInstance().setLoggedUser(null);
        goToMain();
    }

    private void goToMain() {
        Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
        i.putExtra(MainActivity.OPEN_ON_NOTIFICATION,fromNotification);
        Utils.openIntent(this,i,-1,-1);
        // Finishing removes the splash from the back stack, so pressing Back in MainActivity does
        // not return here.
        finish();
    }
}
