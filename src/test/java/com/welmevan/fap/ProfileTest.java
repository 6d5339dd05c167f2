/*
 * Checks how the profile tab depends on login state. A logged-in user goes straight to
 * ProfileFragment. A logged-out user is first sent to LoginActivity for a result while the home
 * fragment stays. After RESULT_OK the pending tab opens; after RESULT_CANCELED it is dropped, and
 * a later tab choice starts a fresh login. current reads whichever fragment fills the container,
 * and loginRequest takes the next for-result start and asserts that it targets LoginActivity.
 */
package com.welmevan.fap;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestBase {

    private static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static ShadowActivity.IntentForResult loginRequest(MainActivity main) {
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        return login;
    }

    @Test
    public void loggedInUserSeesTheirData() {
        logIn(ANA, ANA_PASS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.profileMenuBtn).performClick();
        waitFor(() -> current(main) instanceof ProfileFragment);
        // No login is requested because a user was stored before the activity was built.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // Ana's phone and institution are filled in, so all four values appear among the
        // fragment's texts.
        assertTrue(texts(current(main).getView()).containsAll(
                Arrays.asList("Ana Silva", ANA, "912345678", "Universidade do Porto")));
    }

    @Test
    public void loggedOutLogsInFirstThenHidesEmptyRows() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.profileMenuBtn).performClick();
        ShadowActivity.IntentForResult login = loginRequest(main);
        settle();
        // Until the login result arrives, the container keeps MainFragment.
        assertTrue(current(main) instanceof MainFragment);

        logIn("rui.costa@example.com", "rui12345");
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> current(main) instanceof ProfileFragment);
        View profile = current(main).getView();
        assertTrue(texts(profile).contains("Rui Costa"));
        // Rui has no phone or institution, so those rows are hidden rather than shown empty.
        assertEquals(View.GONE, profile.findViewById(R.id.telBox).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.instBox).getVisibility());
    }

    @Test
    public void cancelledLoginDropsThePendingTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menuNotifications).performClick();
        shadowOf(main).receiveResult(loginRequest(main).intent, Activity.RESULT_CANCELED, null);
        settle();
        assertTrue(current(main) instanceof MainFragment);

        // The cancelled notifications request must not come back: after this login only the
        // profile tab should open.
        main.findViewById(R.id.profileMenuBtn).performClick();
        ShadowActivity.IntentForResult login = loginRequest(main);
        logIn(ANA, ANA_PASS);
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> current(main) instanceof ProfileFragment);
    }
}
