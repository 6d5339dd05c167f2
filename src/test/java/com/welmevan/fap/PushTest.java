/*
 * Exercises push messaging: registering the device's FCM token with the backend, keeping it in
 * preferences, and turning an incoming message into a system notification. holdDeviceToken plants
 * a token in the Firebase instance-ID store so the app's token lookup returns it without network
 * access, and sdkStore finds that store by reflection. Robolectric only records the start of a
 * service, so startedService drains the application's queue of started services until one of the
 * wanted class turns up. Each test then runs that service itself with Robolectric.buildService.
 */
package com.welmevan.fap;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.welmevan.fap.application.AppController;
import com.welmevan.fap.utils.MyFirebaseInstanceIDService;
import com.welmevan.fap.utils.MyFirebaseMessagingService;
import com.welmevan.fap.utils.MyPreferences;
import com.welmevan.fap.utils.PushIntentService;
import com.welmevan.fap.utils.PushReceiverIntentService;
import com.welmevan.fap.utils.RegistrationIntentService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

    private static final String TOKEN = "dK3vQ-fap:APA91bTestDeviceToken";

    /**
     * Puts the token Google's service would have issued where firebase-iid 20.0.1 keeps it: its
     * "com.google.android.gms.appid" store, key "|T|" + sender id + "|*", with the app version. The
     * SDK holds that store in a static from the first FirebaseApp of the JVM, so it is written through
     * the SDK's own SharedPreferences object (a fresh getSharedPreferences would not be seen).
     */
    private static void holdDeviceToken(String token) throws Exception {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        // The sender id is the second colon-separated part of google_app_id. An id with no colon
        // makes the [1] index throw.
        String sender = context.getString(R.string.google_app_id).split(":")[1];
        String version = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        // commit writes synchronously, so the entry is in place before the activity or service
        // asks for the token.
        sdkStore().edit().putString("|T|" + sender + "|*", new JSONObject().put("token", token).put("appVersion", version)
                .put("timestamp", System.currentTimeMillis()).toString()).commit();
    }

    private static SharedPreferences sdkStore() throws Exception {
        // This is called first so the SDK has created its static store before it is read below.
        FirebaseInstanceId.getInstance();
        // This looks for a static field of FirebaseInstanceId whose type declares a
        // SharedPreferences field, and returns that field's value from the static instance. The
        // first match wins, and field names play no part.
        for (Field store : FirebaseInstanceId.class.getDeclaredFields()) {
            for (Field prefs : store.getType().getDeclaredFields()) {
                if (Modifier.isStatic(store.getModifiers()) && prefs.getType() == SharedPreferences.class) {
                    store.setAccessible(true);
                    prefs.setAccessible(true);
                    return (SharedPreferences) prefs.get(store.get(null));
                }
            }
        }
        // This is reached only when no such pair of fields exists.
        throw new AssertionError("firebase-iid token store not found");
    }

    /** Waits for the app to start a service of that class (others started meanwhile are skipped). */
    private static Intent startedService(Class<?> cls) {
        // A one-element array lets the lambda hand the match back out.
        final Intent[] found = new Intent[1];
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> {
            Intent intent;
            // Each call removes an intent from the queue, so services skipped here are gone for
            // later calls.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void loggedInUserWithoutTokenRegistersIt() throws Exception {
        // The login and the planted token come before MainActivity is built, so its setup finds a
        // logged-in user and starts RegistrationIntentService.
        logIn(ANA, ANA_PASS);
        holdDeviceToken(TOKEN);
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildService(RegistrationIntentService.class, startedService(RegistrationIntentService.class))
                .create().startCommand(0, 0);
        // The backend maps the token to "1" here, while the no-user test below expects "0".
        waitFor(() -> "1".equals(backend.pushTokens().get(TOKEN)));
        waitFor(() -> TOKEN.equals(AppController.getmInstance().getCurrentUser().getNotificationsToken()));
        assertEquals(TOKEN, new MyPreferences(RuntimeEnvironment.getApplication()).getUser().getNotificationsToken());

        // Now that the user holds the token, a second launch starts no service.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 0);
        // A token-refresh event leads to exactly one log entry under MY_FCM_TOKEN.
        assertEquals(1, ShadowLog.getLogsForTag("MY_FCM_TOKEN").size());
    }

    @Test
    public void tokenRegisteredWithNoUserLoggedInIsKept() throws Exception {
        holdDeviceToken(TOKEN);
        // The service is started directly with no user logged in. The token must still reach the
        // FAP preferences and the backend.
        Robolectric.buildService(RegistrationIntentService.class).create().startCommand(0, 0);
        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("FAP", Context.MODE_PRIVATE);
        waitFor(() -> TOKEN.equals(stored.getString(MyPreferences.USER_NOTIFICATION_TOKEN, null)));
        assertEquals("0", backend.pushTokens().get(TOKEN));
    }

    @Test
    public void incomingMessagePostsNotificationOpeningSplash() {
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Only a nid is sent. The message service passes it on to PushReceiverIntentService, which
        // starts PushIntentService with the body to post.
        fcm.onMessageReceived(new RemoteMessage.Builder("000000000000@fcm.googleapis.com").addData("nid", "501").build());
        Robolectric.buildService(PushReceiverIntentService.class, startedService(PushReceiverIntentService.class))
                .create().startCommand(0, 0);
        Intent post = startedService(PushIntentService.class);
        assertEquals("Nova notificação ", post.getStringExtra(PushReceiverIntentService.EXTRA_BODY));
        Robolectric.buildService(PushIntentService.class, post).create().startCommand(0, 0);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).getNotification(PushIntentService.NOTIFICATION_ID) != null);
        Notification notification = shadowOf(manager).getNotification(PushIntentService.NOTIFICATION_ID);
        assertEquals("Notificação", notification.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent returns the intent that the PendingIntent wraps, so the tap target can be
        // checked without sending it.
        Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.getBooleanExtra(SplashScreenActivity.EXTRA_FROM_NOTIFICATION, false));
    }
}
