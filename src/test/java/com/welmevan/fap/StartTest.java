/*
 * Robolectric tests of SplashScreenActivity. runSplash builds the activity from a given intent,
 * waits until it starts MainActivity and finishes, and returns that intent for the test to check.
 * The tests cover a saved session that is kept, one that is cleared once the backend is replaced,
 * and the notification flag being passed on.
 */
package com.welmevan.fap;

import android.content.Intent;

import com.welmevan.fap.application.AppController;
import com.welmevan.fap.utils.MyPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    private Intent runSplash(Intent intent) {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        final Intent[] next = new Intent[1];
        // The intent is kept in the array because getNextStartedActivity removes it from the
        // shadow's list, so a second call would not return it.
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return next[0];
    }

    @Test
    public void validSessionIsKept() {
        logIn(ANA, ANA_PASS);
        Intent next = runSplash(new Intent());
        // With a default of true, this passes only if the extra is present and set to false.
        assertFalse(next.getBooleanExtra(MainActivity.OPEN_ON_NOTIFICATION, true));
        assertNotNull(AppController.getmInstance().getCurrentUser());
    }

    @Test
    public void staleSessionIsCleared() {
        logIn(ANA, ANA_PASS);
        // The backend is replaced after logging in, so the saved session is one the new instance
        // did not issue, and the splash must clear it in memory and in preferences.
        backend.stop();
        serveBackend();
        runSplash(new Intent());
        assertNull(AppController.getmInstance().getCurrentUser());
        assertNull(new MyPreferences(RuntimeEnvironment.getApplication()).getUser());
    }

    @Test
    public void fromNotificationOpensNotificationsTab() {
        Intent next = runSplash(new Intent().putExtra(SplashScreenActivity.EXTRA_FROM_NOTIFICATION, true));
        // With a default of false, this passes only if the extra is present and set to true.
        assertTrue(next.getBooleanExtra(MainActivity.OPEN_ON_NOTIFICATION, false));
    }
}
