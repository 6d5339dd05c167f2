package com.welmevan.fap;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectivityTest extends AppTestBase {

    /** Switches the device's network and sends the broadcast Android sends on a change. */
    private static void network(MainActivity main, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network, subtype 0, marked available, in the given state.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Gives the receiver and any reload it starts time to finish before the dialog is checked.
        settle();
    }

    private static boolean noInternetShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is found by its text, so this depends on that exact message.
        return dialog != null && dialog.isShowing()
                && texts(dialog.getWindow().getDecorView()).contains("Sem ligação à Internet");
    }

    @Test
    public void dialogOnlyWhileOfflineAndTheTabReloadsOnReconnect() {
        // The server is down before the activity starts, so the first load fails and the content
        // stays hidden.
        backend.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.findViewById(R.id.progressBar) != null && main.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertFalse(main.findViewById(R.id.mainContent).isShown());
        // A new server with fresh seeded state, with APIFAP pointed at it before the network
        // changes.
        serveBackend();

        // Connected while already connected shows nothing. Two disconnects in a row still leave
        // one dialog showing. Reconnecting hides it and reloads the tab.
        network(main, true);
        assertFalse(noInternetShown());
        network(main, false);
        assertTrue(noInternetShown());
        network(main, false);
        assertTrue(noInternetShown());
        network(main, true);
        assertFalse(noInternetShown());
        waitFor(() -> main.findViewById(R.id.mainContent).isShown());
        assertEquals("Seleção universitária convocada",
                ((TextView) main.findViewById(R.id.layout_news1).findViewById(R.id.newsTitleTextView)).getText().toString());
    }

    @Test
    public void sportTabAsksForItsSportsAgainOnReconnect() {
        backend.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.sportMenuBtn).performClick();
        // Waits until SportFragment has logged something before the server comes back.
        waitFor(() -> !ShadowLog.getLogsForTag("SportFragment").isEmpty());
        serveBackend();

        network(main, false);
        network(main, true);
        // The sports are requested again after reconnecting; 3 matches are expected from the
        // seeded state.
        waitFor(() -> ((RecyclerView) main.findViewById(R.id.matchesRecyclerView)).getAdapter().getItemCount() == 3);
    }

    @Test
    public void reconnectLeavesALoadedTabAsItIs() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.newsMenuBtn).performClick();
        waitFor(() -> main.findViewById(R.id.newsRecyclerView) != null);
        RecyclerView list = main.findViewById(R.id.newsRecyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 20);

        network(main, false);
        network(main, true);
        // A loaded tab is not reloaded: still 20 items after the reconnect.
        assertEquals(20, list.getAdapter().getItemCount());
    }
}
