/*
 * Sign-in screen: it reads an email and a password, checks them locally, then hands them to
 * Utils.loginAux and waits for a LoginListener callback. A non-null user is stored in
 * AppController, and the screen finishes with RESULT_OK. The recover button opens a second path: a
 * dialog asks for an email, checks it the same way and calls APIFAP.recoverPassword, which maps
 * the reply to one of three toasts. Both network paths show a ring progress dialog before the call
 * and dismiss it in each callback branch. Leaving by back or finish plays a right-slide animation.
 */
package com.welmevan.fap;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.welmevan.fap.application.AppController;
import com.welmevan.fap.customViews.MyActivityInternet;
import com.welmevan.fap.listener.JSONArrayListener;
import com.welmevan.fap.listener.LoginListener;
import com.welmevan.fap.model.User;
import com.welmevan.fap.utils.APIFAP;
import com.welmevan.fap.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;

public class UserLoginActivity extends MyActivityInternet {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);

        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        findViewById(R.id.recoverBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh dialog is built on each tap, and its inflated view is captured so both
                // button handlers can reach the same EditText.
                AlertDialog.Builder builder = new AlertDialog.Builder(UserLoginActivity.this);
                builder.setTitle(R.string.recover_password);
                builder.setMessage(R.string.insert_email);

                // Set up the input
                final View dialogView = getLayoutInflater().inflate(R.layout.layout_recover_password, null);
                builder.setView(dialogView);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Get the entered e-mail
                        EditText recoverEmailEditText = dialogView.findViewById(R.id.recoverEmailEditText);
                        String email = recoverEmailEditText.getText().toString();
                        // The dialog closes as soon as any button is tapped, so after an empty or
                        // invalid email the user sees the toast and must open the dialog again.
                        if (email.isEmpty()) {
                            Toast.makeText(UserLoginActivity.this, R.string.error_email_empty, Toast.LENGTH_SHORT).show();
                        } else if (!Utils.isEmailValid(email)) {
                            Toast.makeText(UserLoginActivity.this, R.string.error_email_invalid, Toast.LENGTH_SHORT).show();
                        } else {
                            recoverPassword(email);
                        }

                        // Hide keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(dialogView.findViewById(R.id.recoverEmailEditText).getWindowToken(), 0);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hide keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(dialogView.findViewById(R.id.recoverEmailEditText).getWindowToken(), 0);
                    }
                });

                builder.show();
            }
        });

        findViewById(R.id.loginBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String email = ((EditText)findViewById(R.id.emailEditText)).getText().toString();
                String password = ((EditText)findViewById(R.id.passEditText)).getText().toString();
                // verifyInfo shows its own toast for the first failed check, so a false result
                // needs no further message here.
                if(verifyInfo(email, password)) {
                    // The ring dialog stays up until one of the two listener callbacks dismisses
                    // it.
                    final ProgressDialog ringProgressDialogNoText = Utils.createRingProgressDialogNoText(UserLoginActivity.this);

                    Utils.loginAux(email, password, new LoginListener() {
                        @Override
                        public void loginOk(User user) {
                            ringProgressDialogNoText.dismiss();
                            // A success callback with a null user counts as a server problem:
                            // nothing is stored and the screen stays open.
                            if (user != null) {
                                AppController.getmInstance().setLoggedUser(user);
                                finishWithSuccess();
                            } else {
                                Toast.makeText(UserLoginActivity.this, R.string.error_communicating_server, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void loginError(int errorId) {
                            ringProgressDialogNoText.dismiss();
                            // errorId is passed to Toast as a string resource id, so loginAux must
                            // report an R.string value.
                            Toast.makeText(UserLoginActivity.this, errorId, Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }
        });
    }

    /**
     * Checks run in order: email empty, email format, password empty, and only the first failure
     * shows a toast. Example: an empty email with an empty password shows only error_email_empty.
     * The password is only checked for being non-empty.
     */
    private boolean verifyInfo(String email, String pass) {
        if (email.isEmpty()) {
            Toast.makeText(this, R.string.error_email_empty, Toast.LENGTH_SHORT).show();
        } else if (!Utils.isEmailValid(email)) {
            Toast.makeText(this, R.string.error_email_invalid, Toast.LENGTH_SHORT).show();
        } else if (pass.isEmpty()) {
            Toast.makeText(this, R.string.error_pass_empty, Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }
        return false;
    }

    private void recoverPassword(final String email) {
        final ProgressDialog ringProgress = Utils.createRingProgressDialogNoText(this);
        APIFAP.recoverPassword(email, new JSONArrayListener() {
            @Override
            public void onResponse(JSONArray response) {
                ringProgress.dismiss();
                // Both flags start false, so a JSONException while reading element 0 leaves them
                // false and the success toast is shown.
                boolean errorEmailNotExist = false;
                boolean errorEmailSendFailed = false;
                try {
                    // Only the first array element is read. Text holding both "not found" and
                    // "false" gives the unknown-email toast, because the if chain below checks
                    // that flag first.
                    errorEmailNotExist = response.getString(0).contains("not found");
                    errorEmailSendFailed = response.getString(0).contains("false");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (errorEmailNotExist) {
                    // Password not recovered. E-mail doesn't exist.
                    Toast.makeText(UserLoginActivity.this, R.string.password_recover_error_dont_exist, Toast.LENGTH_LONG).show();
                } else if (errorEmailSendFailed) {
                    // Password not recovered. Mail failed to send.
                    Toast.makeText(UserLoginActivity.this, R.string.password_recover_error_send_email, Toast.LENGTH_LONG).show();
                } else {
                    // Password recovered. E-mail sent!
                    Toast.makeText(UserLoginActivity.this, R.string.password_recover_ok, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                String message = getString(R.string.problem_communicating_with_server);
                // Each link in the chain may be null. Only a body containing "is not recognized"
                // turns the generic message into the unknown-email one.
                if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                    // The body bytes are decoded with the platform default charset.
                    String errorMessage = new String(error.networkResponse.data);
                    if (errorMessage.contains("is not recognized")) {
                        message = getString(R.string.password_recover_error_dont_exist);
                    }
                }
                ringProgress.dismiss();
                Toast.makeText(UserLoginActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Connectivity changes get no reaction on this screen.
     */
    @Override
    public void onConnectivityChanged(boolean connected) {}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    private void finishWithSuccess() {
        // The result is set before finish() so the calling activity receives RESULT_OK; the empty
        // Intent carries no data.
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
