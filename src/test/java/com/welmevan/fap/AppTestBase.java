package com.welmevan.fap;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;
import com.welmevan.fap.application.AppController;
import com.welmevan.fap.backend.BackendStandIn;
import com.welmevan.fap.listener.LoginListener;
import com.welmevan.fap.model.User;
import com.welmevan.fap.utils.APIFAP;
import com.welmevan.fap.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every test shares: a fresh backend stand-in per test with APIFAP pointed at it, the content
 * providers a device would create, and waiting for Volley's answers on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public abstract class AppTestBase {
    /**
     * The password the backend's seeded state is expected to hold for this account; the tests
     * below log in with it and later check it stayed unchanged.
     */
    protected static final String ANA = "ana.silva@example.com";
    protected static final String ANA_PASS = "ana12345";

    protected BackendStandIn backend;

    @Before
    public void startBackend() {
        // The backend comes first so APIFAP.serverPath already points at this test's server when
        // the providers and the app start.
        serveBackend();
        // Robolectric creates no content providers by itself, so the ones a device would start
        // from the manifest are set up here.
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Starts a backend stand-in with its seeded state and points the app at it. */
    protected void serveBackend() {
        backend = BackendStandIn.start();
        APIFAP.serverPath = backend.baseUrl();
    }

    @After
    public void stopBackend() {
        // The request queue stops before the server, so nothing still queued is sent to a server
        // that is already gone.
        AppController.getmInstance().getRequestQueue().stop();
        backend.stop();
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds; fails after 10 s. */
    protected static void waitFor(Callable<Boolean> condition) {
        // Deadline on nanoTime, which only moves forward and ignores wall-clock changes.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        try {
            while (!condition.call()) {
                if (System.nanoTime() > end) {
                    fail("condition not met in time");
                }
                // The sleep gives the network threads real time to answer. Idling the main looper
                // by 20 ms then runs what they posted, and any delayed task now due.
                Thread.sleep(20);
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            // fail() throws an AssertionError, which is an Error, so it passes this catch
            // unchanged. Only exceptions from the condition or the sleep are wrapped.
            throw new AssertionError(e);
        }
    }

    /** Lets pending answers arrive for a while, for checks that something did not happen. */
    protected static void settle() {
        // 25 rounds of 20 ms: about half a second of real time, and as much looper time.
        for (int i = 0; i < 25; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** Lays the screen out as the next frame would, without a looper turn (no answer arrives). */
    protected static void layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs at the current size keep the decor view's size and apply only pending
        // layout changes.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
    }

    /** Logs in through the app's own login helper and stores the user as the app does. */
    protected static User logIn(String email, String pass) {
        // One-element array, so the listener can hand its result out of the anonymous class.
        final User[] user = new User[1];
        Utils.loginAux(email, pass, new LoginListener() {
            @Override
            public void loginOk(User u) {
                user[0] = u;
            }

            @Override
            public void loginError(int errorCode) {
                // Called on the main looper inside waitFor, so the failure ends the test at once
                // instead of timing out.
                fail("login refused: " + errorCode);
            }
        });
        waitFor(() -> user[0] != null);
        AppController.getmInstance().setLoggedUser(user[0]);
        return user[0];
    }

    /** Picks the date in the date picker dialog the form opened (month from 0) and confirms it. */
    protected static void pickDate(int year, int month, int day) {
        // Casts the latest dialog, so the date picker must be the last dialog opened.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted, so the form field holds the date before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible text views under the view, in order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden view drops its whole subtree. Empty text views are left out too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
