package com.welmevan.fap;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.TextView;

import com.welmevan.fap.model.Event;
import com.welmevan.fap.model.Notification;
import com.welmevan.fap.utils.APIFAP;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DetailTest extends AppTestBase {

    /**
     * Epoch milliseconds, the unit of the calendar extras, for the hour on the day so many days
     * from today, local zone. (2, 18) is 18:00 two days from now.
     */
    private static long atDaysFromToday(int days, int hour) {
        return LocalDate.now().plusDays(days).atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Checks the target class before building it, so a wrong target fails clearly.
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    private static MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // mainContent becomes visible only after the home data has arrived.
        waitFor(() -> main.findViewById(R.id.mainContent).getVisibility() == View.VISIBLE);
        return main;
    }

    @Test
    public void eventFromHomeSavesTheDateAndOpensRegistration() {
        MainActivity main = home();
        main.findViewById(R.id.layout_event2).performClick();
        EventActivity detail = follow(main, EventActivity.class);
        assertEquals("Campeonato Universitário de Atletismo", text(detail, R.id.eventNameTextView));
        assertEquals("Pista de Atletismo de Gualtar", text(detail, R.id.addressTextView));

        detail.findViewById(R.id.saveTheDateBtn).performClick();
        Intent insert = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        // The event runs from today at 9:00 to 18:00 two days later, so the expected times move
        // with the day the test runs.
        assertEquals(atDaysFromToday(0, 9), insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(atDaysFromToday(2, 18), insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Campeonato Universitário de Atletismo", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Pista de Atletismo de Gualtar", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));

        detail.findViewById(R.id.btnRegister).performClick();
        Intent register = shadowOf(detail).getNextStartedActivity();
        assertEquals(RegisterOnEventActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("104", register.getStringExtra(RegisterOnEventActivity.EXTRA_EVENT_NID));
        // The picture URL starts at this test's server URL, because the server is new for each
        // test.
        assertEquals(backend.baseUrl() + "/images/event-d.png", register.getStringExtra(RegisterOnEventActivity.EXTRA_EVENT_PICTURE));
    }

    @Test
    public void newsFromHomeOpensOnWeb() {
        MainActivity main = home();
        main.findViewById(R.id.layout_news1).performClick();
        EventActivity detail = follow(main, EventActivity.class);
        assertEquals("Seleção universitária convocada", text(detail, R.id.eventNameTextView));
        assertEquals("Foi divulgada a convocatória da seleção universitária.", text(detail, R.id.eventDescTextView).trim());
        // News has no save-date button and no address. The register button becomes "Abrir na web"
        // and opens the node's page in WebViewActivity.
        assertEquals(View.GONE, detail.findViewById(R.id.saveTheDateBtn).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.addressBox).getVisibility());
        assertEquals("Abrir na web", text(detail, R.id.btnRegister));

        detail.findViewById(R.id.btnRegister).performClick();
        Intent web = shadowOf(detail).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // serverPath equals backend.baseUrl() here, as set in serveBackend.
        assertEquals(APIFAP.serverPath + "/node/201", web.getStringExtra(WebViewActivity.EXTRA_LINK));
    }

    @Test
    public void notificationAndClosedEventsOfferNoButtons() {
        // Dates relative to now. ended ran from last week to yesterday. closed runs until next
        // week and differs in its last argument.
        GregorianCalendar lastWeek = new GregorianCalendar(), yesterday = new GregorianCalendar(), nextWeek = new GregorianCalendar();
        lastWeek.add(GregorianCalendar.DAY_OF_MONTH, -7);
        yesterday.add(GregorianCalendar.DAY_OF_MONTH, -1);
        nextWeek.add(GregorianCalendar.DAY_OF_MONTH, 7);
        Event ended = new Event("1", "Ended", "1", "Competições", "#e11c24", "", lastWeek, yesterday,
                "", "", "", "", "", "", true);
        Event closed = new Event("2", "Closed", "1", "Competições", "#e11c24", "", yesterday, nextWeek,
                "", "", "", "", "", "", false);
        Notification plain = new Notification("504", "Resultados da Taça", "Consulte os resultados.", yesterday, "",
                Notification.TYPE_MANUAL, null);
        Intent[] intents = {
                new Intent(RuntimeEnvironment.getApplication(), EventActivity.class).putExtra(EventActivity.EXTRA_EVENT, ended),
                new Intent(RuntimeEnvironment.getApplication(), EventActivity.class).putExtra(EventActivity.EXTRA_EVENT, closed),
                new Intent(RuntimeEnvironment.getApplication(), EventActivity.class).putExtra(EventActivity.EXTRA_NOTIFICATION, plain)};
        // The notification shows "Notificação" as its category.
        String[] titles = {"Ended", "Closed", "Resultados da Taça"}, categories = {"Competições", "Competições", "Notificação"};
        for (int i = 0; i < intents.length; i++) {
            EventActivity detail = Robolectric.buildActivity(EventActivity.class, intents[i]).setup().get();
            assertEquals(titles[i], text(detail, R.id.eventNameTextView));
            assertEquals(categories[i], text(detail, R.id.categoryTextView));
            // None of the three shows either button or the address.
            assertEquals(View.GONE, detail.findViewById(R.id.saveTheDateBtn).getVisibility());
            assertEquals(View.GONE, detail.findViewById(R.id.btnRegister).getVisibility());
            assertEquals(View.GONE, detail.findViewById(R.id.addressBox).getVisibility());
        }
    }
}
