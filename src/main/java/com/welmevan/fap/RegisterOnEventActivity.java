/*
 * A form for registering on one event, identified by the nid passed in EXTRA_EVENT_NID, with the
 * event picture shown as a header. If a user is logged in, the fields and date of birth are
 * prefilled from that user. Tapping register checks name and email, then calls
 * APIFAP.createEventRegistration. On success the logged-in user's local record is updated and a
 * dialog closes the screen. On failure a toast is shown. The date of birth lives in the
 * dateOfBirth field, which the picker writes and both the label and the request read.
 */
package com.welmevan.fap;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.welmevan.fap.application.AppController;
import com.welmevan.fap.customViews.CircleView;
import com.welmevan.fap.customViews.MyActivityInternet;
import com.welmevan.fap.listener.AlertDialogListener;
import com.welmevan.fap.listener.JSONObjectListener;
import com.welmevan.fap.model.User;
import com.welmevan.fap.utils.APIFAP;
import com.welmevan.fap.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class RegisterOnEventActivity extends MyActivityInternet {

    /**
     * Stays null until picked or prefilled, and is sent with the registration as it stands, null
     * included.
     */
    private GregorianCalendar dateOfBirth=null;
    /**
     * Label format, e.g. 5 March 1990 is shown as "05-03-1990".
     */
    private SimpleDateFormat dateFormat=new SimpleDateFormat("dd-MM-yyyy");

    /**
     * Intent extra keys; onCreate reads both, and a missing extra leaves the matching field null.
     */
    public static final String EXTRA_EVENT_NID="EXTRA_EVENT_NID";
    public static final String EXTRA_EVENT_PICTURE="EXTRA_EVENT_PICTURE";

    private String eventNid;
    private String eventPictureUrl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_on_event);
        eventNid=getIntent().getStringExtra(EXTRA_EVENT_NID);
        eventPictureUrl=getIntent().getStringExtra(EXTRA_EVENT_PICTURE);

        // Sizes the header circle from the screen width in pixels. For example, a width of 1080
        // gives a radius of 540 and a deviation of (360, 540 minus half the circle_registration_h
        // dimension).
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        ((CircleView)findViewById(R.id.circleView)).setCircleColor(Color.parseColor("#e11c24"));
        ((CircleView)findViewById(R.id.circleView)).setFixedRadius(size.x/2);
        ((CircleView)findViewById(R.id.circleView)).setDeviationColor(width/3,width/2-getResources().getDimensionPixelOffset(R.dimen.circle_registration_h)/2);

        // No progress bar is passed, and -1 is given where ProfileFragment passes a placeholder
        // drawable.
        Utils.loadImageView((ImageView) findViewById(R.id.eventImageView), null,eventPictureUrl,null,-1,null);

        findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The picker opens on the saved date of birth, or on today when none is set yet.
        findViewById(R.id.dateOfBirthEditText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GregorianCalendar date=dateOfBirth;
                if(date==null) date=new GregorianCalendar();
                DatePickerDialog dialog=new DatePickerDialog(RegisterOnEventActivity.this, new DatePickerDialog.OnDateSetListener() {


                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // The calendar is created lazily. Only year, month and day are set, so its
                        // time-of-day fields keep the values the calendar already had.
                        if(dateOfBirth==null) dateOfBirth=new GregorianCalendar();
                        dateOfBirth.set(GregorianCalendar.YEAR, year);
                        dateOfBirth.set(GregorianCalendar.MONTH, monthOfYear);
                        dateOfBirth.set(GregorianCalendar.DAY_OF_MONTH, dayOfMonth);
                        updateLabelDateOfBirth();
                        // After a date is chosen, focus moves on to the NIF field, continuing the
                        // form order.
                        findViewById(R.id.nifEditText).requestFocus();
                    }


                },date.get(GregorianCalendar.YEAR),
                        date.get(GregorianCalendar.MONTH),
                        date.get(GregorianCalendar.DAY_OF_MONTH));
                // Caps the picker at the current moment, so no future date of birth can be chosen.
                dialog.getDatePicker().setMaxDate(new GregorianCalendar().getTimeInMillis());
                dialog.show();
            }
        });

        ((EditText)findViewById(R.id.institutionEditText)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Next action on the institution field opens the date picker
                // instead of moving focus. Returning true consumes the action, and any other
                // action falls back to default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    (findViewById(R.id.dateOfBirthEditText)).performClick();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String mail=((EditText)findViewById(R.id.emailEditText)).getText().toString();
                final String name=((EditText)findViewById(R.id.nameEditText)).getText().toString();
                final String phone=((EditText)findViewById(R.id.phoneEditText)).getText().toString();
                final String institution=((EditText)findViewById(R.id.institutionEditText)).getText().toString();
                final String nif=((EditText)findViewById(R.id.nifEditText)).getText().toString();
                final String cc=((EditText)findViewById(R.id.ccEditText)).getText().toString();



                // Only name, then email presence, then email format are required. The first
                // failing check shows its toast and nothing is sent. Phone, institution, NIF, CC
                // and date of birth may be empty.
                if(name.isEmpty()) Toast.makeText(RegisterOnEventActivity.this,R.string.error_name_empty,Toast.LENGTH_SHORT).show();
                else if(mail.isEmpty()) Toast.makeText(RegisterOnEventActivity.this,R.string.error_email_empty,Toast.LENGTH_SHORT).show();
                else if(!Utils.isEmailValid(mail)) Toast.makeText(RegisterOnEventActivity.this,R.string.error_email_invalid,Toast.LENGTH_SHORT).show();
                else {
                    final ProgressDialog ringProgressDialogNoText=Utils.createRingProgressDialogNoText(RegisterOnEventActivity.this);
                    // Sends "0" as the user id when nobody is logged in, otherwise the logged-in
                    // user's uid.
                    APIFAP.createEventRegistration(
                            AppController.getmInstance().getCurrentUser()==null?"0":AppController.getmInstance().getCurrentUser().getUid(),
                            name,mail,phone,institution,dateOfBirth,nif,cc,eventNid,
                            new JSONObjectListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The progress dialog is dismissed first in both callbacks, so it
                            // never stays on screen after the request ends.
                            ringProgressDialogNoText.dismiss();
                            //atualizar na BD local
                            if(AppController.getmInstance().getCurrentUser()!=null){
                                // Runs only for a logged-in user, writing the values just
                                // submitted into the locally held user so later screens show them.
                                AppController.getmInstance().updateUserInfo(null,name,mail,institution,dateOfBirth,nif,cc,phone,true);
                            }
                            Utils.showMessageAlertDialog(RegisterOnEventActivity.this, getString(R.string.event_register_title),
                                    getString(R.string.message_ok_register_end),
                                    new AlertDialogListener() {
                                        @Override
                                        public void okClick() {
                                            // Confirming the dialog leaves through onBackPressed,
                                            // so the slide-down exit animation runs.
                                            onBackPressed();
                                        }
                                    });
                        }
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ringProgressDialogNoText.dismiss();
                            // Every failure gets the same generic message; the error itself is not
                            // examined.
                            Toast.makeText(RegisterOnEventActivity.this,R.string.problem_communicating_with_server,Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });


        // Prefill runs after the listeners are attached. A user without a date of birth leaves
        // dateOfBirth null, and updateLabelDateOfBirth then leaves the label untouched.
        User user=AppController.getmInstance().getCurrentUser();
        if(user!=null){
            ((EditText)findViewById(R.id.nameEditText)).setText(user.getName());
            ((EditText)findViewById(R.id.emailEditText)).setText(user.getEmail());
            ((EditText)findViewById(R.id.phoneEditText)).setText(user.getPhone());
            ((EditText)findViewById(R.id.institutionEditText)).setText(user.getInstitution());
            ((EditText)findViewById(R.id.nifEditText)).setText(user.getNif());
            ((EditText)findViewById(R.id.ccEditText)).setText(user.getCc());
            dateOfBirth=user.getDateOfBirth();
            updateLabelDateOfBirth();
        }
    }
    private void updateLabelDateOfBirth() {
        // When dateOfBirth is null the label is not changed at all.
        if(dateOfBirth!=null)
            ((TextView)findViewById(R.id.dateOfBirthEditText)).setText(dateFormat.format(dateOfBirth.getTime()));
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Passes -1 as the enter animation and slides this screen out downward.
        overridePendingTransition(-1, R.anim.slide_out_down);
    }
}
