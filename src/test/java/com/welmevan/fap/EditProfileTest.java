package com.welmevan.fap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welmevan.fap.application.AppController;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditProfileTest extends AppTestBase {

    private static final String NEW_MAIL = "ana.s.silva@example.com";

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static Fragment current(MainActivity main) {
        // The tab on screen is whatever fragment fills fragment_container.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Picks a small PNG through the system picker the screen starts. */
    private static void pickPicture(EditProfileActivity edit) {
        edit.findViewById(R.id.changeImageBtn).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // An 8x8 red bitmap encoded as PNG gives small but valid image bytes.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves these bytes for the uri the picker returns.
        shadowOf(edit.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void editedFieldsAndPictureReachTheBackendAndTheProfileTab() {
        logIn(ANA, ANA_PASS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.profileMenuBtn).performClick();
        waitFor(() -> current(main) instanceof ProfileFragment);
        current(main).getView().findViewById(R.id.btnEditAccount).performClick();
        ShadowActivity.IntentForResult toEdit = shadowOf(main).getNextStartedActivityForResult();
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, toEdit.intent).setup().get();
        assertEquals("Ana Silva", ((TextView) edit.findViewById(R.id.nameEditText)).getText().toString());
        // The form is filled from the logged-in user, with the date as dd-MM-yyyy.
        assertEquals("14-03-1996", ((TextView) edit.findViewById(R.id.dateOfBirthEditText)).getText().toString());

        type(edit, R.id.nameEditText, "Ana S. Silva");
        type(edit, R.id.emailEditText, NEW_MAIL);
        type(edit, R.id.phoneEditText, "913000111");
        type(edit, R.id.institutionEditText, "Universidade de Aveiro");
        type(edit, R.id.nifEditText, "299999990");
        type(edit, R.id.ccEditText, "19999999");
        // Saving needs the current password.
        type(edit, R.id.passEditText, ANA_PASS);
        edit.findViewById(R.id.dateOfBirthEditText).performClick();
        // Month counts from 0: 2 is March, so 15 March 1996.
        pickDate(1996, 2, 15);
        pickPicture(edit);
        edit.findViewById(R.id.saveBtn).performClick();
        waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // After saving, the account is found under the new email.
        JSONObject stored = backend.user(NEW_MAIL);
        assertEquals("Ana S. Silva", stored.optString("service_user_name"));
        assertEquals("913000111", stored.optString("service_user_phone"));
        assertEquals("Universidade de Aveiro", stored.optString("service_user_institution"));
        assertEquals("299999990", stored.optString("service_user_nif"));
        assertEquals("19999999", stored.optString("service_user_cc"));
        assertEquals(LocalDate.of(1996, 3, 15).atStartOfDay(ZoneId.systemDefault()).toEpochSecond(),
                stored.optLong("service_user_birthday"));
        // The uploaded picture is served from /files/ on this server, and the current user holds
        // the same URL.
        assertTrue(stored.optString("service_user_image").startsWith(backend.baseUrl() + "/files/"));
        assertEquals(stored.optString("service_user_image"), AppController.getmInstance().getCurrentUser().getPicUrl());

        // Handing the result to the main screen refreshes the profile tab with the new values.
        shadowOf(main).receiveResult(toEdit.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertTrue(texts(current(main).getView()).containsAll(
                Arrays.asList("Ana S. Silva", NEW_MAIL, "913000111", "Universidade de Aveiro")));
    }

    @Test
    public void checksRunInOrderThenAWrongCurrentPasswordGetsItsOwnMessage() {
        logIn(ANA, ANA_PASS);
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // Rows hold name and email. The password is already correct, so each row fails only the
        // check at its index.
        String[][] steps = {{"", ANA}, {"Ana S. Silva", ""}, {"Ana S. Silva", "ana.silva@"}};
        int[] messages = {R.string.error_name_empty, R.string.error_email_empty, R.string.error_email_invalid};
        type(edit, R.id.passEditText, ANA_PASS);
        for (int i = 0; i < steps.length; i++) {
            type(edit, R.id.nameEditText, steps[i][0]);
            type(edit, R.id.emailEditText, steps[i][1]);
            edit.findViewById(R.id.saveBtn).performClick();
            assertEquals(text(messages[i]), ShadowToast.getTextOfLatestToast());
        }

        // With a valid email back, only the wrong password is left. Backend and current user both
        // keep the old name.
        type(edit, R.id.emailEditText, ANA);
        type(edit, R.id.passEditText, "not-hers");
        edit.findViewById(R.id.saveBtn).performClick();
        waitFor(() -> text(R.string.error_current_pass).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());
        assertEquals("Ana Silva", backend.user(ANA).optString("service_user_name"));
        assertEquals("Ana Silva", AppController.getmInstance().getCurrentUser().getName());
    }

    @Test
    public void opensChangePasswordAndRemovesThePicture() {
        logIn(ANA, ANA_PASS);
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        edit.findViewById(R.id.changePassBtn).performClick();
        assertEquals(ChangePasswordActivity.class.getName(),
                shadowOf(edit).getNextStartedActivity().getComponent().getClassName());

        // Removing the picture stores JSON null on the backend and an empty URL in the current
        // user.
        edit.findViewById(R.id.removeImageBtn).performClick();
        type(edit, R.id.passEditText, ANA_PASS);
        edit.findViewById(R.id.saveBtn).performClick();
        waitFor(edit::isFinishing);
        assertTrue(backend.user(ANA).isNull("service_user_image"));
        assertEquals("", AppController.getmInstance().getCurrentUser().getPicUrl());
    }
}
