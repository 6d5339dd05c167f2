/*
 * Tests logging out from MainActivity's right-hand menu icon, which asks for confirmation in an
 * AlertDialog. anaWithToken logs Ana in and registers a push token with the backend, as the app
 * would on start-up. sessionAlive asks the server whether a given user's session still counts as
 * logged in. A confirmed logout must clear the in-memory and stored user, drop the push token and
 * the server session, and return to the home tab. Cancelling keeps the session, and with the
 * backend down a confirmed logout still clears the user locally.
 */
package com.welmevan.fap;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.welmevan.fap.application.AppController;
import com.welmevan.fap.listener.JSONObjectListener;
import com.welmevan.fap.model.User;
import com.welmevan.fap.utils.APIFAP;
import com.welmevan.fap.utils.MyPreferences;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class LogoutTest extends AppTestBase {

    /**
     * Device push token sent to the backend; backend.pushTokens() maps it to the uid it was
     * registered for.
     */
    private static final String TOKEN = "fcm-token-of-this-device";

    /** Ana logged in, with the push token RegistrationIntentService would have registered and stored. */
    private static User anaWithToken() {
        User ana = logIn(ANA, ANA_PASS);
        // A one-element array, because the anonymous listener cannot assign a captured local
        // variable.
        final boolean[] stored = new boolean[1];
        APIFAP.registerDeviceNotifications("pt", TOKEN, new JSONObjectListener() {
            @Override
            public void onResponse(JSONObject response) {
                AppController.getmInstance().updateNotificationToken(TOKEN);
                stored[0] = true;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                fail(String.valueOf(error));
            }
        });
        waitFor(() -> stored[0]);
        return ana;
    }

    /**
     * Asserts the icon is visible and drawn from logout_icon_black, so a tap on any other menu
     * icon fails here before any click.
     */
    private static AlertDialog tapLogoutIcon(MainActivity main) {
        ImageView icon = main.findViewById(R.id.rightMenuImageView);
        assertTrue(icon.isShown());
        assertEquals(R.drawable.logout_icon_black, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Makes the given user current for the length of one islogged request, then puts back whoever
     * was current. optInt gives 0 when the key is missing, so only an explicit 1 counts as alive.
     */
    private static boolean sessionAlive(User user) {
        User now = AppController.getmInstance().getCurrentUser();
        AppController.getmInstance().setLoggedUser(user);
        final Integer[] logged = new Integer[1];
        APIFAP.userLoggedServer(new JSONObjectListener() {
            @Override
            public void onResponse(JSONObject response) {
                logged[0] = response.optInt("islogged");
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                fail(String.valueOf(error));
            }
        });
        waitFor(() -> logged[0] != null);
        AppController.getmInstance().setLoggedUser(now);
        return logged[0] == 1;
    }

    @Test
    public void confirmedLogoutEndsTheSessionAndGoesHome() {
        User ana = anaWithToken();
        // Before logout the backend must hold the token for Ana's uid "1".
        assertEquals("1", backend.pushTokens().get(TOKEN));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.homeMenuBtn).performClick();
        settle();

        tapLogoutIcon(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> AppController.getmInstance().getCurrentUser() == null);
        settle();
        assertNull(new MyPreferences(RuntimeEnvironment.getApplication()).getUser());
        // After logout the token must be gone from the backend, and the server must no longer
        // report Ana's session.
        assertFalse(backend.pushTokens().containsKey(TOKEN));
        assertFalse(sessionAlive(ana));
        assertTrue(main.findViewById(R.id.homeMenuBtn).isSelected());
        waitFor(() -> main.findViewById(R.id.mainContent).isShown());
        // On the home tab after logout the right-hand icon is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.rightMenuImageView).getVisibility());
    }

    @Test
    public void logoutOnlyWhenConfirmedAndEvenWhenTheServerFails() {
        User ana = anaWithToken();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.newsMenuBtn).performClick();
        settle();
        // On the news tab the same icon expands the filter panel, and no AlertDialog may appear.
        main.findViewById(R.id.rightMenuImageView).performClick();
        assertTrue(((ExpandableLayout) main.findViewById(R.id.expandable_layout)).isExpanded());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        main.findViewById(R.id.profileMenuBtn).performClick();
        settle();
        // The negative button keeps both the local user and the server session.
        tapLogoutIcon(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertNotNull(AppController.getmInstance().getCurrentUser());
        assertTrue(sessionAlive(ana));

        // With the backend down, a confirmed logout must still clear the current and stored user
        // and return to home.
        backend.stop();
        tapLogoutIcon(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> AppController.getmInstance().getCurrentUser() == null);
        settle();
        assertNull(new MyPreferences(RuntimeEnvironment.getApplication()).getUser());
        assertTrue(main.findViewById(R.id.homeMenuBtn).isSelected());
    }
}
