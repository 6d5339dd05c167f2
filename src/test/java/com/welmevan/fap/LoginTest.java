/*
 * Tests email sign-in and password recovery in UserLoginActivity. login fills the email and
 * password fields and clicks the login button; recover opens the recovery dialog, types an address
 * and confirms. The first test follows the whole chain from a tap on the notifications tab:
 * MainActivity starts LoginActivity, which starts UserLoginActivity. The results are handed back
 * by hand from child to parent, until MainActivity shows NotificationsFragment. The other tests
 * check the toast for each validation step and the server's answers to a wrong password and to
 * recovery requests.
 */
package com.welmevan.fap;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.welmevan.fap.application.AppController;
import com.welmevan.fap.utils.MyPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    /**
     * Resolves a string resource from the application, for comparing with toast texts.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void login(UserLoginActivity activity, String email, String pass) {
        ((EditText) activity.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) activity.findViewById(R.id.passEditText)).setText(pass);
        activity.findViewById(R.id.loginBtn).performClick();
    }

    @Test
    public void emailLoginStoresTheUserAndResumesThePendingTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping notifications without a session starts LoginActivity for a result; the test
        // builds that activity from the recorded intent.
        main.findViewById(R.id.menuNotifications).performClick();
        ShadowActivity.IntentForResult toLogin = shadowOf(main).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup().get();
        login.findViewById(R.id.initSessionBtn).performClick();
        ShadowActivity.IntentForResult toUser = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(UserLoginActivity.class.getName(), toUser.intent.getComponent().getClassName());
        // The child must be started with LOGIN_REQUEST, the code LoginActivity then receives back.
        assertEquals(LoginActivity.LOGIN_REQUEST, toUser.requestCode);

        UserLoginActivity user = Robolectric.buildActivity(UserLoginActivity.class, toUser.intent).setup().get();
        login(user, ANA, ANA_PASS);
        waitFor(user::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(user).getResultCode());
        assertEquals("1", AppController.getmInstance().getCurrentUser().getUid());
        assertEquals("Ana Silva", new MyPreferences(RuntimeEnvironment.getApplication()).getUser().getName());

        // Robolectric does not pass results between activities, so each child's result intent is
        // handed to its parent here: first to LoginActivity, then to MainActivity.
        shadowOf(login).receiveResult(toUser.intent, Activity.RESULT_OK, shadowOf(user).getResultIntent());
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(main).receiveResult(toLogin.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        // After the result, MainActivity must open the tab that asked for a session.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof NotificationsFragment);
    }

    @Test
    public void checksRunInOrderThenAWrongPasswordIsRefused() {
        UserLoginActivity user = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        // The checks run in order: empty email, then invalid email, then empty password. Each
        // input passes the earlier checks and must fail only the next one.
        login(user, "", "");
        assertEquals(text(R.string.error_email_empty), ShadowToast.getTextOfLatestToast());
        login(user, "ana.silva@", "");
        assertEquals(text(R.string.error_email_invalid), ShadowToast.getTextOfLatestToast());
        login(user, ANA, "");
        assertEquals(text(R.string.error_pass_empty), ShadowToast.getTextOfLatestToast());
        login(user, ANA, "wrong-pass");
        // The wrong password is only refused after the server replies, hence the wait. The screen
        // stays open and no user is set.
        waitFor(() -> text(R.string.error_login_wrong).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(user.isFinishing());
        assertNull(AppController.getmInstance().getCurrentUser());
    }

    private static void recover(UserLoginActivity user, String email) {
        user.findViewById(R.id.recoverBtn).performClick();
        // Assumes the click just shown the recovery dialog, so it is the latest dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.recoverEmailEditText)).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void passwordRecoveryTellsKnownFromUnknownEmail() {
        UserLoginActivity user = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        recover(user, ANA);
        waitFor(() -> text(R.string.password_recover_ok).equals(ShadowToast.getTextOfLatestToast()));
        // An address the seeded backend does not know must get the "does not exist" toast rather
        // than the success toast.
        recover(user, "nobody@example.com");
        waitFor(() -> text(R.string.password_recover_error_dont_exist).equals(ShadowToast.getTextOfLatestToast()));
    }
}
