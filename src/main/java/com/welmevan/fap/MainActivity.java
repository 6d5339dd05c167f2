/*
 * Hosts the app's tabbed screen: each menu button swaps one fragment into fragment_container, and
 * a back-stack listener restyles the top bar (colors, title or app icon, notifications icon,
 * right-hand action and the cup toggle) for whichever fragment is in actual. The notifications and
 * profile tabs need a logged user; without one, LoginActivity is opened for a result and two flags
 * remember which tab was asked for, so onActivityResult can open it once the login succeeds. As
 * the fragments' listener, the activity opens event, news, image and notification details in
 * separate activities. It also passes a restored connection on to the current fragment.
 */
package com.welmevan.fap;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;
import com.welmevan.fap.application.AppController;
import com.welmevan.fap.customViews.MyActivityInternet;
import com.welmevan.fap.listener.JSONObjectListener;
import com.welmevan.fap.model.Event;
import com.welmevan.fap.model.News;
import com.welmevan.fap.model.Notification;
import com.welmevan.fap.utils.Utils;

import java.util.GregorianCalendar;

import org.json.JSONObject;

public class MainActivity extends MyActivityInternet implements MainFragment.OnMainFragmentInteractionListener,
        EventsFragment.OnEventsFragmentInteractionListener,NewsFragment.OnNewsFragmentInteractionListener,NotificationsFragment.OnNotificationsInteractionListener{

    /**
     * Matches LoginActivity.LOGIN_REQUEST; onActivityResult reacts only to this code.
     */
    public static final int LOGIN_REQUEST = 1002;
    /**
     * Boolean extra; when true the activity starts on the notifications tab rather than home.
     */
    public static final String OPEN_ON_NOTIFICATION = "OPEN_ON_NOTIFICATION";
    /**
     * Fragment shown or about to be shown; set at once by setFragmentContainer and reset from the
     * back stack top by the listener. The right-hand and cup icon handlers and
     * onConnectivityChanged read it to choose their behavior by type.
     */
    private Fragment actual;

    /**
     * Which tab to open after a login started by goToLogin; notifications wins when both are set,
     * and both are cleared once the result arrives.
     */
    private boolean pendindNotifications = false;
    private boolean pendindProfile = false;

    /**
     * Whether the sport tab is in its cup view; it follows the cup icon and is reset to false on
     * every back stack change.
     */
    private boolean isSportFragmentInCupView = false;

    /**
     * Last highlighted menu button, so the next selection can clear it.
     */
    private View selectedMenuView;

    private ImageView rightMenuImageView,rightMenuCupImageView ,menuNotifications;

    private View iconFapImageView,topBarEventMain, topMenuLine;

    private TextView mainTitleTextView;

    private boolean openOnNotification;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        openOnNotification = getIntent().getBooleanExtra(OPEN_ON_NOTIFICATION,false);

        registerUserForNotifications();

        topBarEventMain = this.findViewById(R.id.topBarEventMain);
        iconFapImageView = this.findViewById(R.id.iconFapImageView);
        mainTitleTextView = (TextView) this.findViewById(R.id.mainTitleTextView);
        menuNotifications = (ImageView) this.findViewById(R.id.menuNotifications);

        rightMenuImageView = (ImageView) this.findViewById(R.id.rightMenuImageView);
        rightMenuCupImageView = (ImageView) this.findViewById(R.id.rightMenuCupImageView);



        topMenuLine = this.findViewById(R.id.topMenuLine);

        // Runs after every back stack change, including the clear and the commit made by
        // setFragmentContainer, and rebuilds the whole top bar from actual.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {

                // getCurrentFragment needs at least one entry; when the stack was just emptied,
                // actual keeps the fragment set by setFragmentContainer.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    actual = getCurrentFragment();
                }




                // The defaults are the light style; these hold resource ids that are resolved only
                // when applied below.
                int topBarColor = R.color.colorCCCCCC;
                int topMenuLineColor = R.color.color7f7f7f;
                int menuNotificationsDrawable = R.drawable.notifications_black;
                // -1 means no right icon; a logged user gets the logout icon, which the events,
                // news and sport branches replace with a filter icon.
                int rightMenuImageDrawable = -1;

                if  (AppController.getmInstance().getCurrentUser() != null) {
                        rightMenuImageDrawable = R.drawable.logout_icon_black;
                }

                int titleTextColor = R.color.color000000;

                // The cup toggle is hidden and reset here, so it shows only in the sport branch,
                // with the flag and icon back in the match state.
                rightMenuCupImageView.setVisibility(View.GONE);

                isSportFragmentInCupView = false;
                rightMenuCupImageView.setImageResource(R.drawable.ic_cup);

                int idSelection = View.NO_ID;
                // -1 means no title text, so the app icon is shown instead, as for MainFragment.
                int titleTextResId = -1;

                if (actual instanceof MainFragment){
                    idSelection = R.id.homeMenuBtn;

                } else if (actual instanceof EventsFragment){
                    idSelection = R.id.eventsMenuBtn;

                    // Events is the only dark style: a dark bar, a white title and white icons.
                    topBarColor = R.color.color3f3f3f;
                    topMenuLineColor= R.color.color4c4c4c;
                    titleTextResId = R.string.title_events;
                    menuNotificationsDrawable = R.drawable.notifications_white;
                    rightMenuImageDrawable = R.drawable.filter_white;
                    titleTextColor = R.color.colorFFFFFF;
                } else if (actual instanceof NewsFragment){

                    idSelection = R.id.newsMenuBtn;
                    titleTextResId = R.string.title_news;
                    rightMenuImageDrawable = R.drawable.filter_black;
                }  else if (actual instanceof SportFragment){

                    idSelection = R.id.sportMenuBtn;
                    titleTextResId = R.string.title_sport;
                    rightMenuCupImageView.setVisibility(View.VISIBLE);
                    ((SportFragment)actual).openCloseFilters();
                    rightMenuImageDrawable = R.drawable.filter_black;
                }  else if (actual instanceof ProfileFragment){

                    idSelection = R.id.profileMenuBtn;
                    titleTextResId = R.string.title_profile;
                } else if (actual instanceof NotificationsFragment){

                    idSelection = R.id.menuNotifications;
                    titleTextResId = R.string.title_notifications;

                }


                // Stays NO_ID only if actual is null or of a type not listed, which leaves the
                // menu highlight unchanged.
                if (idSelection != View.NO_ID){
                    changeMenuVisualSelection(findViewById(idSelection));
                }

                topBarEventMain.setBackgroundColor(getResources().getColor(topBarColor));
                topMenuLine.setBackgroundColor(getResources().getColor(topMenuLineColor));

                menuNotifications.setImageResource(menuNotificationsDrawable);


                // When the value is -1, the icon is made INVISIBLE rather than GONE, so it keeps
                // its place in the bar.
                if (rightMenuImageDrawable != -1){
                    rightMenuImageView.setVisibility(View.VISIBLE);
                    rightMenuImageView.setImageResource(rightMenuImageDrawable);
                } else
                    rightMenuImageView.setVisibility(View.INVISIBLE);


                if (titleTextResId == -1){
                    mainTitleTextView.setVisibility(View.GONE);
                    iconFapImageView.setVisibility(View.VISIBLE);
                } else {
                    mainTitleTextView.setVisibility(View.VISIBLE);
                    mainTitleTextView.setText(titleTextResId);
                    mainTitleTextView.setTextColor(getResources().getColor(titleTextColor));

                    iconFapImageView.setVisibility(View.GONE);
                }
            }
        });


        // Each tab button opens a fresh fragment instance, so tapping the current tab rebuilds it.
        findViewById(R.id.homeMenuBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHomeFragment();
            }
        });

        findViewById(R.id.eventsMenuBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEventsFragment();
            }
        });

        findViewById(R.id.newsMenuBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewsFragment();
            }
        });

        findViewById(R.id.profileMenuBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfileFragment();
            }
        });

        findViewById(R.id.sportMenuBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSportFragment();
            }
        });

        findViewById(R.id.rightMenuImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tabs with filters toggle them; on the other tabs the same icon is the logout
                // button, shown only with a logged user.
                if (actual != null && v.getVisibility() == View.VISIBLE){

                    if (actual instanceof EventsFragment){
                        ((EventsFragment)actual).openCloseFilters();
                    }  else if (actual instanceof NewsFragment){
                        ((NewsFragment)actual).openCloseFilters();
                    } else if (actual instanceof SportFragment){
                        ((SportFragment)actual).openCloseFilters();
                    } else
                    if (AppController.getmInstance().getCurrentUser() != null) {

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // Yes button clicked
                                        logoutFromServer();

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // A No answer just closes the dialog and keeps the user
                                        // logged in.
                                        dialog.cancel();
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        // Asks for confirmation before logoutFromServer runs.
                        builder.setMessage(R.string.logout_question).setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(R.string.no, dialogClickListener).show();

                    }
                }

            }
        });



        findViewById(R.id.rightMenuCupImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips between cup and match view and swaps the icon to match; the state
                // is lost when the back stack changes.
                if (actual instanceof SportFragment && v.getVisibility() == View.VISIBLE){
                    if (isSportFragmentInCupView){
                        isSportFragmentInCupView = false;
                        rightMenuCupImageView.setImageResource(R.drawable.ic_cup);
                        ((SportFragment)actual).switchToMatchView();
                    } else {
                        isSportFragmentInCupView = true;
                        rightMenuCupImageView.setImageResource(R.drawable.ic_cup_active);
                        ((SportFragment) actual).switchToCupView();
                    }
                }



            }
        });


        findViewById(R.id.menuNotifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openNotificationsFragment();


            }
        });

        // Goes through the click handlers so the starting tab follows the same login checks; with
        // no logged user, a notifications start opens LoginActivity instead.
        if (openOnNotification){
            findViewById(R.id.menuNotifications).performClick();
        } else {
            findViewById(R.id.homeMenuBtn).performClick();
        }

    }

    /**
     * Clears the server session through Utils.clearSession.
     */
    private void logoutFromServer(){

        final ProgressDialog ringProgressDialogNoText = Utils.createRingProgressDialogNoText(MainActivity.this);

        Utils.clearSession(MainActivity.this, new JSONObjectListener() {
            @Override
            public void onResponse(JSONObject response) {

                // Success and error both drop the local user, so logout always happens on the
                // device. Reopening home then lets the listener hide the logout icon, because with
                // no user rightMenuImageDrawable stays -1.
                AppController.getmInstance().setLoggedUser(null);
                ringProgressDialogNoText.dismiss();
                findViewById(R.id.homeMenuBtn).performClick();
            }

            @Override
            public void onErrorResponse(VolleyError error) {

                AppController.getmInstance().setLoggedUser(null);
                ringProgressDialogNoText.dismiss();
                findViewById(R.id.homeMenuBtn).performClick();

            }
        });

    }


    /**
     * Every tab passes clearStack true and the same fade animations, so the back stack holds one
     * entry after each tab opens.
     */
    private void openHomeFragment() {
        setFragmentContainer(MainFragment.newInstance(), true, true, R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
    }

    private void openNotificationsFragment() {

        if  (AppController.getmInstance().getCurrentUser() != null) {
            // Notifications are loaded for the logged user's uid.
            setFragmentContainer(NotificationsFragment.newInstance(AppController.getmInstance().getCurrentUser().getUid()), true, true, R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);

        } else {

            // Remembers the notifications tab so it opens after a successful login.
            goToLogin(true,false);
        }

    }

    private void openEventsFragment() {

        setFragmentContainer(EventsFragment.newInstance(), true, true, R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);

    }

    private void openNewsFragment() {

        setFragmentContainer(NewsFragment.newInstance(), true, true, R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
    }

    private void openSportFragment() {

        setFragmentContainer(SportFragment.newInstance(), true, true, R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
    }

    private void openProfileFragment() {

        if  (AppController.getmInstance().getCurrentUser() != null) {
            // Passes the logged user to the profile fragment.
            setFragmentContainer(ProfileFragment.newInstance(AppController.getmInstance().getCurrentUser()), true, true, R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);

        } else {

           goToLogin(false, true);
        }
    }

    /**
     * Each caller sets exactly one flag, replacing whatever an earlier unanswered login left.
     */
    private void goToLogin(boolean pendingNotifications, boolean pendingProfile) {
        pendindNotifications = pendingNotifications;
        pendindProfile = pendingProfile;

        // Slides in from below; LoginActivity slides out down when it finishes.
        Utils.openIntentForResult(this, new Intent(this, LoginActivity.class), R.anim.slide_in_up, R.anim.stay, LOGIN_REQUEST);
    }


    private void setFragmentContainer(Fragment fragment, boolean clearStack, boolean addCurrenInStack, int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim) {
        // Set before the transaction, so if the stack clear triggers the listener, the count there
        // is zero and the bar is already styled for the new fragment.
        actual = fragment;

        FragmentManager fragmentManager = getSupportFragmentManager();

        if (clearStack) {
            try {
                // Pops every entry at once (a null name with POP_BACK_STACK_INCLUSIVE), so old
                // tabs are not kept behind the new one.
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (RuntimeException rE) {
                // Failures while clearing the back stack are ignored.
            }
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();

        // The same time-based string is used as the fragment tag and as the back stack name, which
        // lets getCurrentFragment find the fragment from the top entry's name.
        String aTag = "" + new GregorianCalendar().getTimeInMillis();
        ft.replace(R.id.fragment_container, fragment, aTag);

        ft.addToBackStack(aTag);

        // commit is asynchronous; the back stack entry, and the listener call that sets actual
        // from it, come later on the main thread.
        ft.commit();

    }

    private void changeMenuVisualSelection(View menuView) {

        // The previous button is deselected only when it differs, so tapping the same tab keeps it
        // selected.
        if (selectedMenuView != null && selectedMenuView.getId() != menuView.getId())

            selectedMenuView.setSelected(false);

        menuView.setSelected(true);


        selectedMenuView = menuView;


    }
    private Fragment getCurrentFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The top entry is at count - 1, so with one entry it reads index 0; callers must make
        // sure the stack is not empty, as the listener does.
        FragmentManager.BackStackEntry backEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
        return getSupportFragmentManager().findFragmentByTag(backEntry.getName());
    }

    public void onBackPressed() {

        // With one tab per stack, Back from any tab closes the activity instead of popping to an
        // empty container.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else
            super.onBackPressed();
    }



    /**
     * Called by the fragments to open an event in EventActivity.
     */
    public void openEvent(Event event) {

        Intent eventIntent = new Intent(this, EventActivity.class );
        eventIntent.putExtra(EventActivity.EXTRA_EVENT, event);
        Utils.openIntent(this, eventIntent, R.anim.slide_in_left, R.anim.slide_out_left);

    }



    public void openNews(News news) {

        // News also opens in EventActivity, under its own extra.
        Intent eventIntent = new Intent(this, EventActivity.class );
        eventIntent.putExtra(EventActivity.EXTRA_NEWS, news);
        Utils.openIntent(this, eventIntent, R.anim.slide_in_left, R.anim.slide_out_left);

    }

    public void openImg(String imgURL) {

        Intent intent = new Intent(this, ImageActivity.class );
        intent.putExtra(ImageActivity.EXTRA_IMAGE_URL, imgURL);
        Utils.openIntent(this, intent, R.anim.slide_in_left, R.anim.slide_out_left);

    }

    @Override
    public void openNotification(Notification notification) {


        // An attached event is opened first, then attached news; only a notification with neither
        // is shown on its own.
        if (notification.getEvent() != null){
            openEvent(notification.getEvent());
        } else if(notification.getNews() != null){
            openNews(notification.getNews());
        } else {
            Intent eventIntent = new Intent(this,EventActivity.class );
            eventIntent.putExtra(EventActivity.EXTRA_NOTIFICATION,notification);
            Utils.openIntent(this, eventIntent, R.anim.slide_in_left, R.anim.slide_out_left);

        }
    }


    @Override
    public void onConnectivityChanged(boolean isConnected) {

        // Only a restored connection is passed on, and only to the fragment types listed; a lost
        // connection is ignored here.
        if (isConnected && actual != null){
            if (actual instanceof MainFragment){
                ((MainFragment)actual).onConnectivityChanged();
            } else if (actual instanceof EventsFragment){
                ((EventsFragment)actual).onConnectivityChanged();
            } else if (actual instanceof NewsFragment){
                ((NewsFragment)actual).onConnectivityChanged();
            }else if (actual instanceof SportFragment){
                ((SportFragment)actual).onConnectivityChanged();
            }else if (actual instanceof ProfileFragment){
                ((ProfileFragment)actual).onConnectivityChanged();
            } else if (actual instanceof NotificationsFragment){
                ((NotificationsFragment)actual).onConnectivityChanged();
            }
        }
    }
    
    
    private void registerUserForNotifications(){
       
        // Requests a notification token only for a logged user who has none yet, whether it is
        // null or empty.
        if  (AppController.getmInstance().getCurrentUser() != null && (AppController.getmInstance().getCurrentUser().getNotificationsToken() == null || AppController.getmInstance().getCurrentUser().getNotificationsToken().isEmpty())){
            Utils.getRegId(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == LOGIN_REQUEST ){

           // Runs after every login return; if the login failed, no user is set and this does
           // nothing.
           registerUserForNotifications();

            // RESULT_OK from LoginActivity means a user is now stored in AppController.
            performPendingOperation(resultCode == RESULT_OK);
        }

    }

    private void performPendingOperation(boolean userLogged) {

        if (userLogged){
            // Notifications takes priority when both flags are set.
            if (pendindNotifications){
                findViewById(R.id.menuNotifications).performClick();
            } else if (pendindProfile){
                findViewById(R.id.profileMenuBtn).performClick();
            }
        } else if (actual == null) {
            // Started on a tab that needs a login, and none was made: the home tab opens instead.
            findViewById(R.id.homeMenuBtn).performClick();
        }

        // Cleared on every result, so a canceled login does not open a tab later.
        pendindNotifications = false;
        pendindProfile = false;

    }
}
