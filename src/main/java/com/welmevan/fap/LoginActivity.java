/*
 * Signs a user in and reports the outcome to the calling activity through the result code. A
 * Facebook login yields an access token, which the server exchanges for session values and a user
 * id. A second request loads the user, which is stored in AppController before the activity
 * finishes with RESULT_OK. Email login and account creation run in their own activities, and a
 * RESULT_OK from either is passed straight back the same way. Every other outcome leaves the
 * activity open, with a toast where a request failed.
 */
package com.welmevan.fap;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.welmevan.fap.application.AppController;
import com.welmevan.fap.customViews.MyActivityInternet;
import com.welmevan.fap.listener.JSONArrayListener;
import com.welmevan.fap.listener.JSONObjectListener;
import com.welmevan.fap.model.User;
import com.welmevan.fap.utils.APIFAP;
import com.welmevan.fap.utils.FAPJSONParser;
import com.welmevan.fap.utils.Utils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends MyActivityInternet {

    /**
     * Request code for UserLoginActivity; a RESULT_OK under this code closes this screen with
     * success too.
     */
    public static final int LOGIN_REQUEST = 1002;

    public static final int CREATE_ACCOUNT_REQUEST = 1003;

    /**
     * Collects the Facebook SDK's results; it must receive onActivityResult calls or the login
     * callback registered below never fires.
     */
    private CallbackManager callbackManager;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Clears any Facebook session left from before, so the button starts a new login rather
        // than reusing an old token.
        LoginManager.getInstance().logOut();

        findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.initSessionBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToLoginUser();
            }
        });

        findViewById(R.id.btnCreateAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToCreateAccount();
            }
        });


        callbackManager = CallbackManager.Factory.create();

        LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);
        // Asks for the email and public profile permissions in the Facebook login dialog.
        loginButton.setReadPermissions(Arrays.asList("email", "public_profile"));
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {


                // Facebook access token, sent to the server, which answers with its own session
                // values.
                String token = loginResult.getAccessToken().getToken();

                // Shown while both requests run; the success, error and parse-failure paths below
                // each dismiss it.
                final ProgressDialog ringProgressDialogNoText = Utils.createRingProgressDialogNoText(LoginActivity.this);

                APIFAP.fboauthLogin(token, new JSONObjectListener() {
                    @Override
                    public void onResponse(JSONObject response) {


                        try {
                            // The three session values are final so the nested listener can hand
                            // them to the parser along with the user data.
                            final String sessionID = response.getString("sessid");
                            final String sessionName = response.getString("session_name");
                            final String csrfToken = response.getString("token");

                            JSONObject userJsonObject = response.getJSONObject("user");
                            // Only the uid is taken from this reply; the full user comes from the
                            // second request.
                            String uid = userJsonObject.getString("uid");

                            APIFAP.getUserByUID(uid, new JSONArrayListener() {
                                @Override
                                public void onResponse(JSONArray response) {

                                    ringProgressDialogNoText.dismiss();

                                    // A null user means the array could not be parsed into a user,
                                    // and it is handled like a server error.
                                    User user = FAPJSONParser.parseUser(true,sessionID,sessionName,csrfToken,response);

                                    if (user != null) {

                                        AppController.getmInstance().setLoggedUser(user);
                                        // Returns RESULT_OK to the caller, which for MainActivity
                                        // opens any tab that was waiting on the login.
                                        finishWithSuccess();
                                    }
                                    else {

                                        Toast.makeText(LoginActivity.this, R.string.error_communicating_server, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onErrorResponse(VolleyError error) {

                                    ringProgressDialogNoText.dismiss();
                                    Toast.makeText(LoginActivity.this, R.string.error_communicating_server, Toast.LENGTH_SHORT).show();

                                }
                            });

                        } catch (JSONException e) {
                            // Thrown when any of the four keys is missing or of the wrong type,
                            // before the second request starts.
                            e.printStackTrace();
                            ringProgressDialogNoText.dismiss();
                            Toast.makeText(LoginActivity.this, R.string.error_communicating_server, Toast.LENGTH_SHORT).show();
                        }



                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ringProgressDialogNoText.dismiss();
                        Toast.makeText(LoginActivity.this, R.string.error_communicating_server, Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {
                // Shows the SDK's own message for a failed Facebook login.
                Toast.makeText(LoginActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

            }
        });

        findViewById(R.id.btnFacebookLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Forwards the click to the SDK's LoginButton, so this button starts the same
                // Facebook flow and callback.
                findViewById(R.id.login_button).performClick();

            }
        });

    }
    private void goToMain() {

        Utils.openIntent(this, new Intent(this, MainActivity.class), -1, -1);
        finish();
    }
    private void goToLoginUser() {
        // The result comes back in onActivityResult under LOGIN_REQUEST.
        Utils.openIntentForResult(this, new Intent(this, UserLoginActivity.class), R.anim.slide_in_left, R.anim.slide_out_left, LOGIN_REQUEST);
    }

    private void goToCreateAccount() {
        Utils.openIntentForResult(this, new Intent(this, UserCreateActivity.class), R.anim.slide_in_left, R.anim.slide_out_left, CREATE_ACCOUNT_REQUEST);
    }

    public void onBackPressed() {
        super.onBackPressed();
        // The exit slides down, the reverse of the slide-up MainActivity uses to open this screen.
        overridePendingTransition(-1, R.anim.slide_out_down);
    }

    public void finish() {
        super.finish();
        // Same exit animation for finishes made in code, such as finishWithSuccess.
        overridePendingTransition(-1, R.anim.slide_out_down);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarded before the request-code check so results from the Facebook login dialog reach
        // the callback registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // A canceled sub-login leaves this screen open so the user can try another way.
        if ((requestCode == LOGIN_REQUEST || requestCode == CREATE_ACCOUNT_REQUEST) && resultCode == RESULT_OK) {
            finishWithSuccess();
        }

    }

    private void finishWithSuccess() {
        // An empty Intent is enough; the logged user travels through AppController, not the result
        // data.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {

    }

}
