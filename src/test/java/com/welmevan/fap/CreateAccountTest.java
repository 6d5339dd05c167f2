package com.welmevan.fap;

import android.app.Activity;
import android.widget.EditText;

import com.welmevan.fap.application.AppController;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CreateAccountTest extends AppTestBase {

    private static final String MARTA = "marta.lopes@example.com";

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void fill(UserCreateActivity activity, String name, String email, String pass, String confPass) {
        ((EditText) activity.findViewById(R.id.nameEditText)).setText(name);
        ((EditText) activity.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) activity.findViewById(R.id.passEditText)).setText(pass);
        ((EditText) activity.findViewById(R.id.confPassEditText)).setText(confPass);
    }

    @Test
    public void newAccountIsCreatedThenLoggedIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnCreateAccount).performClick();
        // The create screen is started for a result, with the login screen's request code, and
        // built from that intent.
        ShadowActivity.IntentForResult toCreate = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(LoginActivity.CREATE_ACCOUNT_REQUEST, toCreate.requestCode);
        UserCreateActivity create = Robolectric.buildActivity(UserCreateActivity.class, toCreate.intent).setup().get();

        fill(create, "Marta Lopes", MARTA, "marta123", "marta123");
        ((EditText) create.findViewById(R.id.phoneEditText)).setText("961112233");
        create.findViewById(R.id.dateOfBirthEditText).performClick();
        // Month counts from 0: 4 is May, shown as "20-05-1999".
        pickDate(1999, 4, 20);
        assertEquals("20-05-1999", ((EditText) create.findViewById(R.id.dateOfBirthEditText)).getText().toString());
        create.findViewById(R.id.createAccountBtn).performClick();
        waitFor(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());

        JSONObject stored = backend.user(MARTA);
        assertEquals("Marta Lopes", stored.optString("service_user_name"));
        assertEquals("961112233", stored.optString("service_user_phone"));
        // The birthday is stored as epoch seconds of local midnight on that date, in the default
        // zone.
        assertEquals(LocalDate.of(1999, 5, 20).atStartOfDay(ZoneId.systemDefault()).toEpochSecond(),
                stored.optLong("service_user_birthday"));
        assertTrue(backend.passwordMatches(MARTA, "marta123"));
        // After creation the new account is the current user, so it is logged in.
        assertEquals(stored.optString("service_user_uid"), AppController.getmInstance().getCurrentUser().getUid());

        // Handing RESULT_OK back makes the login screen finish with RESULT_OK as well.
        shadowOf(login).receiveResult(toCreate.intent, Activity.RESULT_OK, shadowOf(create).getResultIntent());
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void checksRunInOrderThenATakenEmailGetsItsOwnMessage() {
        UserCreateActivity create = Robolectric.buildActivity(UserCreateActivity.class).setup().get();
        // Rows hold name, email, password and confirmation. Each row passes every earlier check
        // and fails only the one at its index in messages.
        String[][] steps = {
                {"", MARTA, "marta123", "marta123"},
                {"Marta Lopes", "", "marta123", "marta123"},
                {"Marta Lopes", "marta@", "marta123", "marta123"},
                {"Marta Lopes", MARTA, "", ""},
                {"Marta Lopes", MARTA, "marta123", "marta124"}};
        int[] messages = {R.string.error_name_empty, R.string.error_email_empty, R.string.error_email_invalid,
                R.string.error_pass_empty, R.string.error_pass_dont_match};
        for (int i = 0; i < steps.length; i++) {
            fill(create, steps[i][0], steps[i][1], steps[i][2], steps[i][3]);
            create.findViewById(R.id.createAccountBtn).performClick();
            assertEquals(text(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        // Time for any stray answer, then the account must not exist.
        settle();
        assertNull(backend.user(MARTA));

        // Ana's email is taken. Her password must stay as it was, and no one may be logged in.
        fill(create, "Outra Ana", ANA, "outra123", "outra123");
        create.findViewById(R.id.createAccountBtn).performClick();
        waitFor(() -> text(R.string.email_already_registered).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(create.isFinishing());
        assertTrue(backend.passwordMatches(ANA, ANA_PASS));
        assertNull(AppController.getmInstance().getCurrentUser());
    }
}
