/*
 * A sign-up form that validates the required fields, registers the account through APIFAP.signUp
 * and, on success, logs in at once with the same email and password. The logged-in user is stored
 * in AppController, and the activity returns RESULT_OK to its caller. A 406 response is examined
 * for a form_errors entry saying the email is already registered, and every other failure shows a
 * generic message. The date of birth is held in dateOfBirth, which the picker writes and signUp
 * reads.
 */
package com.welmevan.fap;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.welmevan.fap.application.AppController;
import com.welmevan.fap.customViews.CircleView;
import com.welmevan.fap.customViews.MyActivityInternet;
import com.welmevan.fap.listener.JSONObjectListener;
import com.welmevan.fap.listener.LoginListener;
import com.welmevan.fap.model.User;
import com.welmevan.fap.utils.APIFAP;
import com.welmevan.fap.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCreateActivity extends MyActivityInternet {
    /**
     * Null until a date is picked; verifyInfo does not require it, so it may reach signUp as null.
     */
    private GregorianCalendar dateOfBirth=null;
    /**
     * Label format for the chosen date, e.g. 5 March 1990 is shown as "05-03-1990".
     */
    private SimpleDateFormat dateFormat=new SimpleDateFormat("dd-MM-yyyy");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_create);

        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Sizes the header circle from the screen width in pixels, e.g. 1080 gives radius 540 and
        // deviation (360, 540 minus half the circle_registration_h dimension).
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        ((CircleView)findViewById(R.id.circleView)).setCircleColor(Color.parseColor("#e11c24"));
        ((CircleView)findViewById(R.id.circleView)).setFixedRadius(size.x/2);
        ((CircleView)findViewById(R.id.circleView)).setDeviationColor(width/3,width/2-getResources().getDimensionPixelOffset(R.dimen.circle_registration_h)/2);



        // Opens the picker on the chosen date, or on today when none is set yet.
        findViewById(R.id.dateOfBirthEditText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GregorianCalendar date=dateOfBirth;
                if(date==null) date=new GregorianCalendar();
                DatePickerDialog dialog=new DatePickerDialog(UserCreateActivity.this, new DatePickerDialog.OnDateSetListener() {


                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // Created lazily. Only year, month and day are set, so the time-of-day
                        // fields keep whatever the calendar already held.
                        if(dateOfBirth==null) dateOfBirth=new GregorianCalendar();
                        dateOfBirth.set(GregorianCalendar.YEAR, year);
                        dateOfBirth.set(GregorianCalendar.MONTH, monthOfYear);
                        dateOfBirth.set(GregorianCalendar.DAY_OF_MONTH, dayOfMonth);
                        updateLabelDateOfBirth();
                        findViewById(R.id.nifEditText).requestFocus();
                    }


                },date.get(GregorianCalendar.YEAR),
                        date.get(GregorianCalendar.MONTH),
                        date.get(GregorianCalendar.DAY_OF_MONTH));
                // Caps selection at the current moment, so no future birth date can be picked.
                dialog.getDatePicker().setMaxDate(new GregorianCalendar().getTimeInMillis());
                dialog.show();
            }
        });

        ((EditText)findViewById(R.id.institutionEditText)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next on the institution field opens the date picker and consumes the action;
                // other actions get default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    (findViewById(R.id.dateOfBirthEditText)).performClick();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.createAccountBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name=((EditText)findViewById(R.id.nameEditText)).getText().toString();
                final String email=((EditText)findViewById(R.id.emailEditText)).getText().toString();
                // Email and password are final because the sign-up callback reuses them to log in.
                final String pass=((EditText)findViewById(R.id.passEditText)).getText().toString();
                String confPass=((EditText)findViewById(R.id.confPassEditText)).getText().toString();

                String phone=((EditText)findViewById(R.id.phoneEditText)).getText().toString();
                String institution=((EditText)findViewById(R.id.institutionEditText)).getText().toString();
                String nif=((EditText)findViewById(R.id.nifEditText)).getText().toString();
                String cc=((EditText)findViewById(R.id.ccEditText)).getText().toString();


                // Nothing is sent unless verifyInfo passes; on failure it has already shown the
                // toast for the first problem.
                if(verifyInfo(name,email,pass,confPass,phone,institution,nif,cc,dateOfBirth)) {
                    final ProgressDialog ringProgressDialogNoText=Utils.createRingProgressDialogNoText(UserCreateActivity.this);
                    APIFAP.signUp(name, email, pass, phone, institution, nif, cc,
                            dateOfBirth, getResources().getString(R.string.user_lang), new JSONObjectListener() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // The progress dialog stays up through both requests and is dismissed
                            // only once the login callback fires.
                            Utils.loginAux(email, pass, new LoginListener() {
                                @Override
                                public void loginOk(User user) {
                                    ringProgressDialogNoText.dismiss();
                                    // A login that reports success without a user is shown as a
                                    // server communication error, and the activity stays open.
                                    if (user != null) {
                                        AppController.getmInstance().setLoggedUser(user);
                                        finishWithSuccess();
                                    } else
                                        Toast.makeText(UserCreateActivity.this, R.string.error_communicating_server, Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void loginError(int errorCodeRes) {
                                    ringProgressDialogNoText.dismiss();
                                    // errorCodeRes is a string resource id, shown directly as the
                                    // toast text.
                                    Toast.makeText(UserCreateActivity.this, errorCodeRes, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Default message, replaced only when a 406 body names the email as
                            // already registered.
                            int errorResource=R.string.problem_communicating_with_server;
                            // Only a 406 status with a body is examined. For example,
                            // {"form_errors":{"mail":"... already registered ..."}} switches to
                            // email_already_registered, and any other shape keeps the default.
                            if(error!=null && error.networkResponse!=null&& error.networkResponse.statusCode==406
                                        && error.networkResponse.data!=null){
                                // The body bytes are decoded with the platform default charset,
                                // here only for logging and again below for parsing.
                                String data=new String(error.networkResponse.data);
                                Log.d("ERROR DATA",data);
                                JSONObject jsonObject=null;
                                try {
                                    jsonObject=new JSONObject(new String(error.networkResponse.data));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if(jsonObject!=null){
                                    try {
                                        // A body without form_errors throws JSONException, which
                                        // is caught, and the default message is kept.
                                        JSONObject formErrors=jsonObject.getJSONObject("form_errors");
                                        if(formErrors.has("mail")){
                                            String mailError=formErrors.getString("mail");
                                            if(mailError.contains("already registered")) errorResource=R.string.email_already_registered;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                            // Reached on every error path, so the dialog closes before the toast
                            // appears.
                            ringProgressDialogNoText.dismiss();
                            Toast.makeText(UserCreateActivity.this,errorResource,Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });
    }
    private void updateLabelDateOfBirth() {
        if(dateOfBirth!=null)
            ((TextView)findViewById(R.id.dateOfBirthEditText)).setText(dateFormat.format(dateOfBirth.getTime()));
    }

    /**
     * Checks run in order: name, email presence, email format, password presence, then password
     * match. The first failure shows its toast and returns false. For example, an empty name
     * reports only the name error, and the other fields are not looked at. The match is exact and
     * case-sensitive.
     */
    private boolean verifyInfo(String name,String email,String pass,String confPass,String phone,String instiutition,
                               String nif,String cc,GregorianCalendar dateNasc){

        if(name.isEmpty()) Toast.makeText(this,R.string.error_name_empty,Toast.LENGTH_SHORT).show();
        else if(email.isEmpty()) Toast.makeText(this,R.string.error_email_empty,Toast.LENGTH_SHORT).show();
        else if(!Utils.isEmailValid(email)) Toast.makeText(this,R.string.error_email_invalid,Toast.LENGTH_SHORT).show();
        else if(pass==null || pass.isEmpty()) Toast.makeText(this,R.string.error_pass_empty,Toast.LENGTH_SHORT).show();
        else if(!confPass.equals(pass))Toast.makeText(this,R.string.error_pass_dont_match,Toast.LENGTH_SHORT).show();
        else return true;
        return false;
    }
    @Override
    public void onConnectivityChanged(boolean isConnected) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving with Back slides the screen out to the right.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    private void finishWithSuccess(){
        // RESULT_OK with an empty intent tells the caller the account was created and the user is
        // now logged in.
        setResult(Activity.RESULT_OK,new Intent());
        finish();
    }
}
