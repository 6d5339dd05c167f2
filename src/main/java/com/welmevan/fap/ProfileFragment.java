/*
 * Shows the current user's profile (picture, name, email, and phone and institution only when they
 * are non-empty) and opens an edit screen from a button. The user arrives as a serializable
 * fragment argument, set by newInstance and read back in onCreate. The inflated view is cached in
 * rootView, so data and listeners are bound once. When the edit screen returns RESULT_OK, the user
 * is re-read from AppController and the same loadUserInfo pass refills the views.
 */
package com.welmevan.fap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welmevan.fap.application.AppController;
import com.welmevan.fap.model.User;
import com.welmevan.fap.utils.Utils;

public class ProfileFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the serialized User and onCreate reads it back.
     */
    private static final String ARG_USER = "ARG_USER";

    private User user;

    /**
     * Request code for the edit screen; onActivityResult reloads only for this code and hands
     * every other code to super.
     */
    private static final int REQUEST_EDIT_PROFILE_END = 102;

    /**
     * Cached root view; onCreateView inflates and binds only while it is null and returns the same
     * view on later calls.
     */
    private View rootView;

    public ProfileFragment() {}

    /**
     * Fragments must be created through this factory, because loadUserInfo reads user and it is
     * only set from these arguments.
     */
    public static ProfileFragment newInstance(User user) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_USER, user);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments user stays null, so the fragment depends on newInstance having been
        // used.
        if (getArguments() != null) {
            user = (User) getArguments().getSerializable(ARG_USER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates, fills the views and attaches the click listener; later
        // calls skip straight to returning the cached view.
        if(rootView==null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_profile, container, false);
            loadUserInfo();

            rootView.findViewById(R.id.btnEditAccount).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(getActivity(),EditProfileActivity.class);
                    // Started through the fragment rather than the activity, so the result is
                    // delivered to this fragment's onActivityResult under
                    // REQUEST_EDIT_PROFILE_END.
                    Utils.openIntentForResultFragment(ProfileFragment.this,intent,R.anim.slide_in_left,R.anim.slide_out_left,REQUEST_EDIT_PROFILE_END);
                }
            });
        }
        return rootView;
    }

    /**
     * Requires getPhone and getInstitution to return non-null strings, since isEmpty is called on
     * them directly.
     */
    private void loadUserInfo(){
        Utils.loadImageView((ImageView) rootView.findViewById(R.id.profile_image), (ProgressBar) rootView.findViewById(R.id.progressbar),user.getPicUrl(),null,R.drawable.default_avatar,null);
        ((TextView)rootView.findViewById(R.id.nameTextView)).setText(user.getName());
        ((TextView)rootView.findViewById(R.id.emailTextView)).setText(user.getEmail());
        if(user.getPhone().isEmpty()) {
            rootView.findViewById(R.id.telBox).setVisibility(View.GONE);
        }
        else{
            // VISIBLE is set explicitly because a reload after editing may need to show a row that
            // an earlier pass hid.
            rootView.findViewById(R.id.telBox).setVisibility(View.VISIBLE);
            ((TextView)rootView.findViewById(R.id.telTextView)).setText(user.getPhone());
        }

        if(user.getInstitution().isEmpty()) {
            rootView.findViewById(R.id.instBox).setVisibility(View.GONE);
        }
        else{
            rootView.findViewById(R.id.instBox).setVisibility(View.VISIBLE);
            ((TextView)rootView.findViewById(R.id.institutionTextView)).setText(user.getInstitution());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode ==REQUEST_EDIT_PROFILE_END){
            if(resultCode == Activity.RESULT_OK){
                Log.d("PROFILE FRAGMENT","onActivityResult: reload infonuer");
                // Takes the user held by AppController rather than the argument copy, so the
                // values saved while editing appear here.
                user = AppController.getmInstance().getCurrentUser();
                loadUserInfo();
            }

        }
        else super.onActivityResult(requestCode, resultCode, data);
    }

    public void onConnectivityChanged(){

    }
}
