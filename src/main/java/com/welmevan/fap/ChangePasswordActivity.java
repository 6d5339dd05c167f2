/*
 * Lets the signed-in user change their password. Tapping the change button reads the old, new and
 * confirmation fields and checks them locally with verifyInfo; only if they pass does it show a
 * progress ring and send the current user's uid with both passwords through APIFAP.editUserPass.
 * On success the ring is dismissed and the screen closes through the overridden onBackPressed,
 * which plays a slide-down exit; on failure a toast tells the user what went wrong.
 */
package com.welmevan.fap;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.welmevan.fap.application.AppController;
import com.welmevan.fap.customViews.CircleView2;
import com.welmevan.fap.customViews.MyActivityInternet;
import com.welmevan.fap.listener.JSONObjectListener;
import com.welmevan.fap.utils.APIFAP;
import com.welmevan.fap.utils.Utils;

import org.json.JSONObject;

public class ChangePasswordActivity extends MyActivityInternet {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        CircleView2 circleView = (CircleView2) findViewById(R.id.circleView2);
        circleView.setCircleColor(Color.parseColor("#70bec0"));

        findViewById(R.id.closeImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the overridden onBackPressed so the slide-down exit animation also
                // plays when the screen is closed with the close image.
                ChangePasswordActivity.this.onBackPressed();
            }
        });

        findViewById(R.id.changePassBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String oldPass = ((EditText)findViewById(R.id.passOldEditText)).getText().toString();
                final String newPass = ((EditText)findViewById(R.id.passEditText)).getText().toString();
                String confPass = ((EditText)findViewById(R.id.confPassEditText)).getText().toString();

                if (verifyInfo(oldPass, newPass, confPass)) {
                    // Each callback dismisses this dialog before doing anything else, so it never
                    // stays on screen after the request ends.
                    final ProgressDialog ringProgressDialog = Utils.createRingProgressDialogNoText(ChangePasswordActivity.this);
                    APIFAP.editUserPass(AppController.getmInstance().getCurrentUser().getUid(), oldPass, newPass,
                            new JSONObjectListener() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    ringProgressDialog.dismiss();
                                    ChangePasswordActivity.this.onBackPressed();
                                }

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    ringProgressDialog.dismiss();

                                    // The default message, kept when there is no network response
                                    // or body, or when the error isn't a 406 naming the current
                                    // password.
                                    int toastID = R.string.problem_communicating_with_server;

                                    // A 406 mentioning "current_pass" means the old password was rejected
                                    if (error.networkResponse != null && error.networkResponse.statusCode == 406 && error.networkResponse.data != null) {
                                        // Decodes the body with the platform's default charset.
                                        String errorStr = new String(error.networkResponse.data);
                                        if (errorStr.contains("current_pass"))
                                            toastID = R.string.error_current_pass;
                                    }

                                    Toast.makeText(ChangePasswordActivity.this, toastID, Toast.LENGTH_SHORT)
                                            .show();

                                }
                            });
                }
            }
        });



    }

    /**
     * Checks the fields in order, and only the first failure shows a toast: with an empty old
     * password and a mismatched confirmation, only the empty-old-password message appears. Returns
     * true only when both passwords are non-empty and the confirmation equals the new one.
     */
    private boolean verifyInfo(String oldPass, String newPass, String confPass) {

        // Minus one means no check has failed yet.
        int toastID = -1;
        if (oldPass.isEmpty()) {
            toastID = R.string.error_pass_old_empty;
        }
        else if (newPass == null || newPass.isEmpty()) {
            toastID = R.string.error_pass_new_empty;
        }
        else if (!confPass.equals(newPass)) {
            toastID = R.string.error_pass_dont_match;
        }

        if (toastID != -1) {
            Toast.makeText(this, toastID, Toast.LENGTH_SHORT)
                    .show();
            return false;
        }

        return true;

    }



    /**
     * Connectivity changes are ignored on this screen.
     */
    @Override
    public void onConnectivityChanged(boolean isConnected) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Sets only the exit animation, so the closing screen slides down.
        overridePendingTransition(-1, R.anim.slide_out_down);
    }
}
