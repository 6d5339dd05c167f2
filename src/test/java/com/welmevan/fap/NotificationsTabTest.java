/*
 * Checks that the notifications tab asks a logged-out user to log in, and that once the login
 * result comes back it lists that user's notifications. Each tapped row must route to
 * EventActivity with the extra that matches its kind. The tap helper scrolls to a row, lets the
 * looper settle so the row is bound, clicks it, and asserts that the next started activity is
 * EventActivity.
 */
package com.welmevan.fap;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmevan.fap.model.Event;
import com.welmevan.fap.model.News;
import com.welmevan.fap.model.Notification;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTabTest extends AppTestBase {

    private static Intent tap(MainActivity main, RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Scrolling only requests a layout. Settling lets that layout run, so a holder exists at
        // the position.
        settle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void loggedOutLogsInThenListsTheUsersNotificationsAndOpensThem() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menuNotifications).performClick();
        // The tab is not opened directly. MainActivity starts LoginActivity for a result under
        // LOGIN_REQUEST and waits.
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(MainActivity.LOGIN_REQUEST, login.requestCode);

        // The login happens before the result is delivered, so a user is already logged in when
        // MainActivity handles RESULT_OK.
        logIn(ANA, ANA_PASS);
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> main.findViewById(R.id.notificationsRecyclerView) != null
                && ((RecyclerView) main.findViewById(R.id.notificationsRecyclerView)).getAdapter().getItemCount() > 0);
        RecyclerView list = main.findViewById(R.id.notificationsRecyclerView);
        // the five sent to all plus Ana's own two, newest first; Rui's welcome is not hers
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals(main.getString(R.string.title_notifications),
                ((TextView) main.findViewById(R.id.mainTitleTextView)).getText().toString());
        assertTrue(texts(list).contains("Inscrições abertas"));

        // Rows 0, 1 and 3 cover three kinds of row. An event row passes a Parcelable Event, a news
        // row a Serializable News, and a plain notification the Notification itself, each under
        // its own EventActivity key.
        assertEquals("105", ((Event) tap(main, list, 0).getParcelableExtra(EventActivity.EXTRA_EVENT)).getNid());
        assertEquals("201", ((News) tap(main, list, 1).getSerializableExtra(EventActivity.EXTRA_NEWS)).getNid());
        assertEquals("504", ((Notification) tap(main, list, 3).getSerializableExtra(EventActivity.EXTRA_NOTIFICATION)).getNid());
    }
}
