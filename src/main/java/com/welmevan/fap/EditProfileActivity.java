/*
 * Edits the logged-in user's profile, starting from the user AppController holds and keeping
 * pending changes in fields until save. The pending changes are a copied birth date, a picked
 * picture and a remove flag. Save first checks the name and e-mail. If a picture was picked, it
 * uploads that picture to get a fid, then sends editUser. It then reads the user back to get the
 * stored picture URL. Only after that chain succeeds is the local user updated and the screen
 * closed with RESULT_OK. Any failure dismisses the spinner, shows a toast and keeps the screen
 * open with its edits.
 */
package com.welmevan.fap;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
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

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the logged-in user's data and avatar, returning RESULT_OK once the backend and the stored
 * user are updated.
 */
public class EditProfileActivity extends MyActivityInternet {

    /**
     * onActivityResult handles only this request code; every other code goes to the superclass.
     */
    private static final int PICK_IMAGE_REQUEST = 201;

    /**
     * Null until the stored user has a date or one is picked; editUser sends whatever it holds,
     * including null.
     */
    private GregorianCalendar dateOfBirth=null;
    /**
     * Formats the label only: a calendar set to 5 March 2001 (MONTH 2) shows as 05-03-2001.
     */
    private SimpleDateFormat dateFormat=new SimpleDateFormat("dd-MM-yyyy");

    // A picked picture is uploaded on save; deleteImage is sent only when the picture was removed
    // and no other one picked after.
    private Bitmap newAvatar=null;
    private boolean deleteAvatar=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes through onBackPressed so the slide-out animation set there also applies
                // to this button.
                onBackPressed();
            }
        });

        // A logged-in user is required here; its getters feed the fields directly with no null
        // check on the user.
        User user=AppController.getmInstance().getCurrentUser();
        // fit is true, so the picture is fitted into the view; with no URL the default avatar is
        // shown.
        Utils.loadImageView((ImageView) findViewById(R.id.profile_image), (ProgressBar) findViewById(R.id.progressbar),user.getPicUrl(),null,R.drawable.default_avatar,null);
        ((EditText)findViewById(R.id.nameEditText)).setText(user.getName());
        ((EditText)findViewById(R.id.emailEditText)).setText(user.getEmail());
        ((EditText)findViewById(R.id.phoneEditText)).setText(user.getPhone());
        ((EditText)findViewById(R.id.institutionEditText)).setText(user.getInstitution());
        ((EditText)findViewById(R.id.nifEditText)).setText(user.getNif());
        ((EditText)findViewById(R.id.ccEditText)).setText(user.getCc());
        // A copy, so that picking a date changes the stored user only once saved.
        if(user.getDateOfBirth()!=null) dateOfBirth=(GregorianCalendar) user.getDateOfBirth().clone();
        // Sets the label only when a date exists; otherwise the field keeps the text from the
        // layout.
        updateLabelDateOfBirth();

        findViewById(R.id.changeImageBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any app that offers images can answer; the chosen URI comes back in
                // onActivityResult.
                Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent,PICK_IMAGE_REQUEST);
            }
        });

        findViewById(R.id.removeImageBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears a picked but unsaved picture, so save uploads nothing and asks the server
                // to delete instead.
                newAvatar=null;
                deleteAvatar=true;
                ((ImageView)findViewById(R.id.profile_image)).setImageResource(R.drawable.default_avatar);
            }
        });

        findViewById(R.id.dateOfBirthEditText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // date only seeds the dialog with the current choice, or today when there is none;
                // the listener writes into dateOfBirth itself.
                GregorianCalendar date=dateOfBirth;
                if(date==null) date=new GregorianCalendar();
                DatePickerDialog dialog=new DatePickerDialog(EditProfileActivity.this, new DatePickerDialog.OnDateSetListener() {


                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // Only the day fields are set, so the time of day stays as it was: now,
                        // for a new calendar.
                        if(dateOfBirth==null) dateOfBirth=new GregorianCalendar();
                        dateOfBirth.set(GregorianCalendar.YEAR, year);
                        // monthOfYear is zero-based like Calendar.MONTH, so it is stored
                        // unchanged.
                        dateOfBirth.set(GregorianCalendar.MONTH, monthOfYear);
                        dateOfBirth.set(GregorianCalendar.DAY_OF_MONTH, dayOfMonth);
                        updateLabelDateOfBirth();
                        findViewById(R.id.nifEditText).requestFocus();
                    }


                },date.get(GregorianCalendar.YEAR),
                        date.get(GregorianCalendar.MONTH),
                        date.get(GregorianCalendar.DAY_OF_MONTH));
                // Caps the picker at today, so no birth date in the future can be chosen.
                dialog.getDatePicker().setMaxDate(new GregorianCalendar().getTimeInMillis());
                dialog.show();
            }
        });

        ((EditText)findViewById(R.id.institutionEditText)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next on the institution field opens the date dialog instead of moving focus,
                // because the date field is filled only through that dialog.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    (findViewById(R.id.dateOfBirthEditText)).performClick();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.changePassBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // slide_in_up and stay make the password screen slide up over this one.
                Utils.openIntent(EditProfileActivity.this, new Intent(EditProfileActivity.this, ChangePasswordActivity.class), R.anim.slide_in_up, R.anim.stay);
            }
        });

        findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name=((EditText)findViewById(R.id.nameEditText)).getText().toString();
                final String email=((EditText)findViewById(R.id.emailEditText)).getText().toString();
                final String phone=((EditText)findViewById(R.id.phoneEditText)).getText().toString();
                final String institution=((EditText)findViewById(R.id.institutionEditText)).getText().toString();
                final String nif=((EditText)findViewById(R.id.nifEditText)).getText().toString();
                final String cc=((EditText)findViewById(R.id.ccEditText)).getText().toString();
                final String pass=((EditText)findViewById(R.id.passEditText)).getText().toString();

                // The checks run in order and the first failure shows its toast with nothing sent;
                // the other fields may be empty.
                if(name.isEmpty()) Toast.makeText(EditProfileActivity.this,R.string.error_name_empty,Toast.LENGTH_SHORT).show();
                else if(email.isEmpty()) Toast.makeText(EditProfileActivity.this,R.string.error_email_empty,Toast.LENGTH_SHORT).show();
                else if(!Utils.isEmailValid(email)) Toast.makeText(EditProfileActivity.this,R.string.error_email_invalid,Toast.LENGTH_SHORT).show();
                else {
                    // Shown with no title, indeterminate and not cancelable, so every outcome
                    // below must dismiss it.
                    final ProgressDialog ringProgressDialogNoText=Utils.createRingProgressDialogNoText(EditProfileActivity.this);
                    final String uid=AppController.getmInstance().getCurrentUser().getUid();
                    if(newAvatar!=null){
                        // The new picture is uploaded first; editUser then links its fid.
                        APIFAP.sendAvatarImgToServer(uid+"_"+System.currentTimeMillis()+".jpg", newAvatar, new JSONObjectListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // A reply without fid throws here, so no edit is sent and the
                                    // error toast shows.
                                    String fid=response.getString("fid");
                                    editUser(ringProgressDialogNoText,uid,fid,false,name,email,pass,phone,institution,nif,cc);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ringProgressDialogNoText.dismiss();
                                    Toast.makeText(EditProfileActivity.this,R.string.problem_communicating_with_server,Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                ringProgressDialogNoText.dismiss();
                                Toast.makeText(EditProfileActivity.this,R.string.problem_communicating_with_server,Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    else editUser(ringProgressDialogNoText,uid,null,deleteAvatar,name,email,pass,phone,institution,nif,cc);
                }
            }
        });
    }

    /**
     * Sends the edit, then reads the user back; only when both succeed and parsing works is the
     * local user updated and the screen closed.
     */
    private void editUser(final ProgressDialog ringProgressDialogNoText, final String uid, String imageFID, boolean deleteImage,
                          final String name, final String email, String pass, final String phone,
                          final String institution, final String nif, final String cc){
        // dateOfBirth is read from the field when this runs, not captured at click time.
        APIFAP.editUser(uid, imageFID, deleteImage, name, email, pass, phone, institution, nif, cc, dateOfBirth, new JSONObjectListener() {
            @Override
            public void onResponse(JSONObject response) {
                // The user is read again so the stored picture URL is the one the backend keeps.
                APIFAP.getUserByUID(uid, new JSONArrayListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        ringProgressDialogNoText.dismiss();
                        User current=AppController.getmInstance().getCurrentUser();
                        // The user reply carries no session, so the session id, name, CSRF token
                        // and Facebook flag are copied from the current user.
                        User user=FAPJSONParser.parseUser(current.isFacebook(),current.getSessionId(),current.getSessionName(),current.getCSRFToken(),response);
                        if(user!=null){
                            // Stores the entered values with the picture URL the backend returned,
                            // so a new or removed picture shows correctly elsewhere.
                            AppController.getmInstance().updateUserInfo(user.getPicUrl(),name,email,institution,dateOfBirth,nif,cc,phone,false);
                            finishWithSuccess();
                        }
                        else Toast.makeText(EditProfileActivity.this,R.string.problem_communicating_with_server,Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ringProgressDialogNoText.dismiss();
                        Toast.makeText(EditProfileActivity.this,R.string.problem_communicating_with_server,Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                ringProgressDialogNoText.dismiss();
                int toastID=R.string.problem_communicating_with_server;
                // A 406 mentioning "current_pass" means the current password was rejected
                if(error.networkResponse!=null && error.networkResponse.statusCode==406 && error.networkResponse.data!=null){
                    // The body bytes are decoded with the platform's default charset.
                    String errorStr=new String(error.networkResponse.data);
                    if(errorStr.contains("current_pass"))
                        toastID=R.string.error_current_pass;
                }
                Toast.makeText(EditProfileActivity.this,toastID,Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==PICK_IMAGE_REQUEST){
            // A cancelled pick or a result without a URI leaves the picture and both flags
            // unchanged.
            if(resultCode==Activity.RESULT_OK && data!=null && data.getData()!=null){
                try {
                    InputStream inputStream=getContentResolver().openInputStream(data.getData());
                    Bitmap bitmap=BitmapFactory.decodeStream(inputStream);
                    if(inputStream!=null) inputStream.close();
                    // A file that does not decode to a bitmap is ignored the same way.
                    if(bitmap!=null){
                        newAvatar=bitmap;
                        // Picking a picture after removing one cancels the removal, so only the
                        // upload happens on save.
                        deleteAvatar=false;
                        ((ImageView)findViewById(R.id.profile_image)).setImageBitmap(bitmap);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        else super.onActivityResult(requestCode, resultCode, data);
    }

    private void updateLabelDateOfBirth() {
        if(dateOfBirth!=null)
            ((TextView)findViewById(R.id.dateOfBirthEditText)).setText(dateFormat.format(dateOfBirth.getTime()));
    }

    /**
     * Nothing on this screen reacts to connectivity changes; a failed save reports itself through
     * its toast.
     */
    @Override
    public void onConnectivityChanged(boolean isConnected) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Must come right after the call that closes the activity so the slide-right exit replaces
        // the default one.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void finish() {
        super.finish();
        // Gives the same exit animation when the screen closes through finish, as after a save.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    private void finishWithSuccess(){
        // ProfileFragment reads RESULT_OK as "show the stored user again".
        setResult(Activity.RESULT_OK,new Intent());
        finish();
    }
}
