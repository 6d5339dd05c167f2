package com.welmevan.fap;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ChangePasswordTest extends AppTestBase {

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void change(ChangePasswordActivity activity, String old, String pass, String confPass) {
        ((EditText) activity.findViewById(R.id.passOldEditText)).setText(old);
        ((EditText) activity.findViewById(R.id.passEditText)).setText(pass);
        ((EditText) activity.findViewById(R.id.confPassEditText)).setText(confPass);
        activity.findViewById(R.id.changePassBtn).performClick();
    }

    @Test
    public void newPasswordReachesTheBackend() {
        logIn(ANA, ANA_PASS);
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        change(activity, ANA_PASS, "nova5678", "nova5678");
        // The screen finishing is the sign of success; only then is the backend's state read.
        waitFor(activity::isFinishing);
        assertTrue(backend.passwordMatches(ANA, "nova5678"));
    }

    @Test
    public void checksRunInOrderThenAWrongCurrentPasswordGetsItsOwnMessage() {
        logIn(ANA, ANA_PASS);
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // The local checks run in this order. Each message is asserted right after the click, with
        // no looper turn.
        change(activity, "", "nova5678", "nova5678");
        assertEquals(text(R.string.error_pass_old_empty), ShadowToast.getTextOfLatestToast());
        change(activity, ANA_PASS, "", "");
        assertEquals(text(R.string.error_pass_new_empty), ShadowToast.getTextOfLatestToast());
        change(activity, ANA_PASS, "nova5678", "nova5679");
        assertEquals(text(R.string.error_pass_dont_match), ShadowToast.getTextOfLatestToast());

        // Only the wrong current password needs a backend answer, so this waits. The password must
        // stay as seeded.
        change(activity, "not-hers", "nova5678", "nova5678");
        waitFor(() -> text(R.string.error_current_pass).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertTrue(backend.passwordMatches(ANA, ANA_PASS));
    }
}
