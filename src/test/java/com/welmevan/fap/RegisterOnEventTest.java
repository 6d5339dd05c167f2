/*
 * Drives RegisterOnEventActivity for event 105, opened with the event's nid and picture URL as
 * extras, once for a logged-in user and once for a guest. The form is filled through its
 * EditTexts, Register is clicked, and the node the backend received is read back. lastRegistration
 * waits for the backend's registration count and returns the newest entry. The counts start at 3
 * because the backend already holds two registrations.
 */
package com.welmevan.fap;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welmevan.fap.application.AppController;
import com.welmevan.fap.model.User;
import com.welmevan.fap.utils.APIFAP;
import com.welmevan.fap.utils.MyPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterOnEventTest extends AppTestBase {

    private static final String RUI = "rui.costa@example.com";

    private RegisterOnEventActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterOnEventActivity.class)
                .putExtra(RegisterOnEventActivity.EXTRA_EVENT_NID, "105")
                .putExtra(RegisterOnEventActivity.EXTRA_EVENT_PICTURE, backend.baseUrl() + "/images/event-a.png");
        return Robolectric.buildActivity(RegisterOnEventActivity.class, intent).setup().get();
    }

    private static void type(RegisterOnEventActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String field(JSONObject node, String name, String key) {
        // Reads node[name].und[0][key]; for example field(node, "field_name", "value") gives the
        // sent name. A missing level makes an opt call return null and the next call throw, so an
        // absent field fails the test instead of reading as empty.
        return node.optJSONObject(name).optJSONArray("und").optJSONObject(0).optString(key);
    }

    private JSONObject lastRegistration(int count) {
        waitFor(() -> backend.registrations().size() == count);
        List<JSONObject> all = backend.registrations();
        return all.get(all.size() - 1);
    }

    @Test
    public void loggedInUserRegistersAndFillsMissingFields() {
        logIn(RUI, "rui12345");
        RegisterOnEventActivity activity = open();
        // Name and e-mail come from the logged-in user, and the empty date shows Rui has no stored
        // birth date.
        assertEquals("Rui Costa", ((TextView) activity.findViewById(R.id.nameEditText)).getText().toString());
        assertEquals(RUI, ((TextView) activity.findViewById(R.id.emailEditText)).getText().toString());
        assertEquals("", ((TextView) activity.findViewById(R.id.dateOfBirthEditText)).getText().toString());

        type(activity, R.id.nameEditText, "Rui M. Costa");
        type(activity, R.id.phoneEditText, "961234567");
        type(activity, R.id.institutionEditText, "Universidade de Coimbra");
        type(activity, R.id.nifEditText, "245678901");
        type(activity, R.id.ccEditText, "15678901");
        activity.findViewById(R.id.dateOfBirthEditText).performClick();
        // Month 4 here is shown as 05, so the month is zero-based: 20 May 1997.
        pickDate(1997, 4, 20);
        assertEquals("20-05-1997", ((TextView) activity.findViewById(R.id.dateOfBirthEditText)).getText().toString());

        activity.findViewById(R.id.btnRegister).performClick();
        JSONObject node = lastRegistration(3);
        // Rui's user id is 2; the guest test below expects 0.
        assertEquals("2", node.optString("uid"));
        // The title is the e-mail, then " - ", then the event nid.
        assertEquals(RUI + " - 105", node.optString("title"));
        assertEquals("105", field(node, "field_event", "target_id"));
        assertEquals("Rui M. Costa", field(node, "field_name", "value"));
        assertEquals("961234567", field(node, "field_mobile_number", "value"));
        assertEquals("Universidade de Coimbra", field(node, "field_member_university", "value"));

        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("A sua inscrição foi feita com sucesso.", ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) done).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button click queued, after which the activity
        // is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // Both the in-memory user and the stored user get only the fields that were empty. The
        // name stays "Rui Costa" although "Rui M. Costa" was sent, while phone, institution, NIF,
        // CC and birth date are filled in.
        for (User user : new User[]{AppController.getmInstance().getCurrentUser(),
                new MyPreferences(RuntimeEnvironment.getApplication()).getUser()}) {
            assertEquals("Rui Costa", user.getName());
            assertEquals("961234567", user.getPhone());
            assertEquals("Universidade de Coimbra", user.getInstitution());
            assertEquals("245678901", user.getNif());
            assertEquals("15678901", user.getCc());
            assertEquals(1997, user.getDateOfBirth().get(GregorianCalendar.YEAR));
            assertEquals(4, user.getDateOfBirth().get(GregorianCalendar.MONTH));
            assertEquals(20, user.getDateOfBirth().get(GregorianCalendar.DAY_OF_MONTH));
        }
    }

    @Test
    public void guestFormChecksInOrderThenSendsUidZero() {
        RegisterOnEventActivity activity = open();
        assertEquals("", ((TextView) activity.findViewById(R.id.nameEditText)).getText().toString());
        // Each row holds a name, an e-mail and the expected toast. The checks run in order (name,
        // then a missing e-mail, then its format), and each failure stops the send.
        String[][] steps = {
                {"", "", "Introduza o nome."},
                {"Marta Lopes", "", "Introduza o e-mail."},
                {"Marta Lopes", "marta@", "O e-mail não é válido."}};
        for (String[] step : steps) {
            type(activity, R.id.nameEditText, step[0]);
            type(activity, R.id.emailEditText, step[1]);
            activity.findViewById(R.id.btnRegister).performClick();
            assertEquals(step[2], ShadowToast.getTextOfLatestToast());
        }
        settle();
        // None of the three failed attempts reached the backend, so it still holds its two
        // registrations.
        assertEquals(2, backend.registrations().size());

        type(activity, R.id.emailEditText, "marta@example.com");
        activity.findViewById(R.id.btnRegister).performClick();
        JSONObject node = lastRegistration(3);
        assertEquals("0", node.optString("uid"));
        assertEquals("Marta Lopes", field(node, "field_name", "value"));
        assertEquals("marta@example.com", field(node, "field_user_email", "email"));
        // Empty optional fields are left out of the node altogether.
        assertFalse(node.has("field_mobile_number"));
        assertFalse(node.has("field_date_of_birth"));

        // Port 1 on localhost refuses the connection, so the next send fails and shows the
        // server-error toast.
        APIFAP.serverPath = "http://127.0.0.1:1";
        activity.findViewById(R.id.btnRegister).performClick();
        waitFor(() -> "Houve um problema ao comunicar com o servidor. Tente novamente.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
