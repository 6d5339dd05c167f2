/*
 * Base activity that passes network connectivity changes to its subclasses. onCreate registers a
 * receiver for connectivity broadcasts, with a listener that forwards to onConnectivityChanged.
 * onDestroy unregisters it, so the registration lasts for the activity's whole lifetime.
 */
package com.welmevan.fap.customViews;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.welmevan.fap.utils.InternetBroadcastReceiver;

public abstract class MyActivityInternet extends AppCompatActivity {
    private InternetBroadcastReceiver internetBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        internetBroadcastReceiver = new InternetBroadcastReceiver(this, new MyActivityInternetListener() {
            @Override
            public void connectivityChanged(boolean isConnected) {
                onConnectivityChanged(isConnected);
            }
        });
        // Every onCreate registers a new receiver. The matching unregister in onDestroy must stay
        // paired with it.
        registerReceiver(internetBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        super.onCreate(savedInstanceState);
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(internetBroadcastReceiver);
    }

    /**
     * Receives whatever value the receiver passes to the listener's connectivityChanged.
     */
    public abstract void onConnectivityChanged(boolean isConnected);

    public interface MyActivityInternetListener{
        void connectivityChanged(boolean isConnected);
    }
}
