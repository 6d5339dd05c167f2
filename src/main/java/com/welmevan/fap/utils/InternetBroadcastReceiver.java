/*
 * Reacts to connectivity broadcasts by showing a full-screen, non-cancelable no-internet dialog
 * while offline and telling the listener on each change. The constructor builds the dialog once
 * from the given context; onReceive compares the current state with the last recorded one, so
 * repeated broadcasts with an unchanged state do nothing.
 */
package com.welmevan.fap.utils;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.welmevan.fap.R;
import com.welmevan.fap.customViews.MyActivityInternet;

public class InternetBroadcastReceiver extends BroadcastReceiver {
    private MyActivityInternet.MyActivityInternetListener listener;
    /**
     * Starts false, so the first broadcast only acts if the device is already offline.
     */
    private boolean noConnectivityBefore = false;
    private Dialog internetAlertDialog;

    public InternetBroadcastReceiver(Context context, MyActivityInternet.MyActivityInternetListener listener){
        this.listener = listener;

        internetAlertDialog = new Dialog(context, android.R.style.Theme_Material_NoActionBar_Fullscreen);

        internetAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        internetAlertDialog.setContentView(R.layout.no_internet);
        internetAlertDialog.setCanceledOnTouchOutside(false);
        internetAlertDialog.setCancelable(false);
        internetAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        boolean noConnectivity = !Utils.isOnline(context);

        if (noConnectivity && noConnectivity != noConnectivityBefore) {
            internetAlertDialog.show();
            listener.connectivityChanged(false);
            noConnectivityBefore = noConnectivity;
        }else if (noConnectivity != noConnectivityBefore){
            try{
                if (internetAlertDialog != null && internetAlertDialog.isShowing()) {
                    internetAlertDialog.dismiss();
                    listener.connectivityChanged(true);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            noConnectivityBefore = noConnectivity;
        }
    }
}
