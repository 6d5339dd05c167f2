/*
 * Exercises Facebook sign-in on LoginActivity without the real Facebook flow. signInWithFacebook
 * clicks the button, captures the intent the SDK sent to FacebookActivity and feeds back a success
 * result built by reflection around a chosen access token string. The two tests then check the
 * outcome for a token string the seeded backend takes and for one it refuses: either the app's
 * current and stored user both describe the Facebook account and the screen finishes with
 * RESULT_OK, or an error toast appears and no user is set.
 */
package com.welmevan.fap;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.welmevan.fap.application.AppController;
import com.welmevan.fap.model.User;
import com.welmevan.fap.utils.MyPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FacebookLoginTest extends AppTestBase {

    /**
     * Taps the Facebook button, then answers the FacebookActivity the SDK started the way that
     * activity does on a granted sign-in: its LoginClient.Result for the SDK's own request, carrying
     * an access token with the asked permissions.
     */
    private static LoginActivity signInWithFacebook(String token) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnFacebookLogin).performClick();
        // The SDK launches FacebookActivity for a result. Robolectric records that launch instead
        // of running the activity, so the result has to be delivered by hand.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());

        // The request is taken from the launch intent itself, so the result built below refers to
        // the SDK's own pending request.
        Parcelable request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), "10203040",
                Arrays.asList("email", "public_profile"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                null, null, null);
        // LoginClient.Result.createTokenResult is looked up by reflection with the request's
        // runtime class, then made accessible and invoked as a static method.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result",
                (Parcelable) tokenResult.invoke(null, request, accessToken));
        // The result goes back through LoginActivity's onActivityResult, the path a real
        // FacebookActivity reply takes.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, data);
        return login;
    }

    @Test
    public void facebookTokenBecomesABackendSession() throws Exception {
        LoginActivity login = signInWithFacebook("EAAFAPJOANA");
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Both the in-memory user of AppController and the one kept in preferences must describe
        // the Facebook account.
        for (User user : new User[]{AppController.getmInstance().getCurrentUser(),
                new MyPreferences(RuntimeEnvironment.getApplication()).getUser()}) {
            assertEquals("3", user.getUid());
            assertEquals("Joana Ferreira", user.getName());
            assertTrue(user.isFacebook());
        }
    }

    @Test
    public void refusedTokenKeepsTheScreenOpen() throws Exception {
        // A token string the seeded backend does not accept must leave the screen open with the
        // server error toast and no current user.
        LoginActivity login = signInWithFacebook("EAAFAPUNKNOWN");
        String message = login.getString(R.string.error_communicating_server);
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(AppController.getmInstance().getCurrentUser());
    }
}
