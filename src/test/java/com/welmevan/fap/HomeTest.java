/*
 * Opens the home tab of MainActivity and checks that its fixed slots show the seeded news and
 * events, that event slot 1 shows today's date, and that taps open the right screens. tap clicks a
 * view, asserts the class of the next started activity and returns its intent, so each slot's
 * extras can be read. News and event slots open EventActivity with a serialized News or a
 * parcelable Event; images open ImageActivity with a URL under the backend's /images path.
 */
package com.welmevan.fap;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.welmevan.fap.model.Event;
import com.welmevan.fap.model.News;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestBase {

    private static String text(View slot, int id) {
        return ((TextView) slot.findViewById(id)).getText().toString();
    }

    /**
     * Asserts the class of the next started activity and returns that intent so the caller can
     * read its extras.
     */
    private static Intent tap(MainActivity main, int id, Class<?> opens) {
        main.findViewById(id).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(opens.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void homeShowsItsSlotsAndTapsOpenThem() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.homeMenuBtn).performClick();
        // The content must be shown and the progress bar gone before any slot text is read.
        waitFor(() -> main.findViewById(R.id.mainContent) != null && main.findViewById(R.id.mainContent).isShown());
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());

        assertEquals("Seleção universitária convocada", text(main.findViewById(R.id.layout_news1), R.id.newsTitleTextView));
        assertEquals("Balanço da Regata Universitária", text(main.findViewById(R.id.layout_news2), R.id.newsTitleTextView));
        String[] events = {"Torneio de Abertura de Futsal", "Campeonato Universitário de Atletismo",
                "Gala do Desporto Universitário", "Curso de Treinadores - Nível I"};
        int[] eventSlots = {R.id.layout_event1, R.id.layout_event2, R.id.layout_event3, R.id.layout_event4};
        // Event slots 1 to 4 must carry these titles in this order.
        for (int i = 0; i < 4; i++) {
            assertEquals(events[i], text(main.findViewById(eventSlots[i]), R.id.eventTitleTextView));
        }
        // Slot 1 must show today's date as "dd MMM" in the default locale.
        assertEquals(new SimpleDateFormat("dd MMM").format(new GregorianCalendar().getTime()),
                text(main.findViewById(R.id.layout_event1), R.id.eventTextViewImg));

        News news = (News) tap(main, R.id.layout_news2, EventActivity.class).getSerializableExtra("EXTRA_NEWS");
        assertEquals("206", news.getNid());
        Event event = tap(main, R.id.layout_event3, EventActivity.class).getParcelableExtra("EXTRA_EVENT");
        assertEquals("105", event.getNid());

        int[] images = {R.id.layout_banner, R.id.layout_big_img1, R.id.smallImageView1, R.id.layout_big_img2, R.id.smallImageView2};
        String[] names = {"banner", "home-big-1", "home-small-1", "home-big-2", "home-small-2"};
        // Each image slot must pass the URL backend.baseUrl() + "/images/" + name + ".png"; for
        // the banner that is .../images/banner.png.
        for (int i = 0; i < images.length; i++) {
            assertEquals(backend.baseUrl() + "/images/" + names[i] + ".png",
                    tap(main, images[i], ImageActivity.class).getStringExtra("EXTRA_IMAGE_URL"));
        }
    }
}
