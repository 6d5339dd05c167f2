/*
 * Drives the news tab of MainActivity under Robolectric against the test backend: paging by
 * scrolling to the end, the date and category filters in the expandable panel, and opening a row's
 * detail. Before each test the JVM default time zone is moved so that local time reads about noon,
 * and the backend is then stopped and served again under that zone; after each test the saved zone
 * is put back. The row helpers wait until a view holder is bound at the asked position before they
 * read it.
 */
package com.welmevan.fap;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmevan.fap.model.News;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewsTest extends AppTestBase {

    /**
     * Captured when the test instance is built, before middayBackend changes the JVM-wide default,
     * so restoreZone can put it back for later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /**
     * The seeded "minutes ago" news never fall before midnight: the stand-in runs where it is
     * midday, so "last hour" holds news 201 and 202 only, whatever the hour.
     */
    @Before
    public void middayBackend() {
        // The offset is 12 minus the current UTC hour: at 09:xx UTC it is +3, giving local 12:xx,
        // and at 20:xx UTC it is -8. Across hours 0 to 23 this stays within +12 to -11, which
        // ZoneOffset.ofHours accepts.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - LocalTime.now(ZoneOffset.UTC).getHour())));
        // The restart comes after the zone change, so the served backend starts under the midday
        // zone.
        backend.stop();
        serveBackend();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static View row(RecyclerView list, int position) {
        // A position that is off screen or not yet laid out has no holder, and the next line would
        // throw without this wait.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.newsTitleTextView)).getText().toString();
    }

    private static int count(RecyclerView list) {
        // Counts the items the adapter holds, including loaded pages that are not on screen, not
        // the laid-out rows.
        return list.getAdapter().getItemCount();
    }

    @Test
    public void newsPagesFiltersAndOpensTheDetail() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.newsMenuBtn).performClick();
        waitFor(() -> main.findViewById(R.id.newsRecyclerView) != null);
        RecyclerView list = main.findViewById(R.id.newsRecyclerView);
        View loading = main.findViewById(R.id.loadingProgress);
        // Twenty is a full first page. Waiting for child views as well makes sure the list is laid
        // out before it is scrolled.
        waitFor(() -> count(list) == 20 && list.getChildCount() > 0);

        // Scrolling far past the end asks for the next page, and the spinner shows while it loads.
        // That page brings three items, for 23 in all.
        list.scrollBy(0, 100000);
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitFor(() -> count(list) == 23);
        list.scrollBy(0, 100000);
        // The second page is short (3 < 20), so paging stops: another scroll to the end leaves 22
        // as the last position and no spinner.
        assertEquals(22, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
        assertEquals("a short page ends paging", View.GONE, loading.getVisibility());
        assertEquals("Atletas distinguidos pelo mérito", title(list, 22));

        ExpandableLayout panel = main.findViewById(R.id.expandable_layout);
        main.findViewById(R.id.rightMenuImageView).performClick();
        assertTrue(panel.isExpanded());
        RecyclerView dates = main.findViewById(R.id.filterOneRecylcerView);
        RecyclerView categories = main.findViewById(R.id.filterTwoRecylcerView);
        assertEquals("Última hora", ((TextView) row(dates, 1).findViewById(R.id.name_textView)).getText().toString());
        list.scrollToPosition(0);
        // Row 0 is taken before the filter tap, so it belongs to the old list. Tapping it after
        // the list is cleared must start no activity.
        View stale = row(list, 0);
        row(dates, 1).performClick();
        stale.performClick();
        assertNull("a row tapped while the list is cleared", shadowOf(main).getNextStartedActivity());
        // With the "Última hora" date filter only two items remain.
        waitFor(() -> count(list) == 2 && loading.getVisibility() == View.GONE);
        assertEquals("Seleção universitária convocada", title(list, 0));
        assertEquals("Inscrições abertas para o curso de treinadores", title(list, 1));

        // This category combined with the last-hour filter matches nothing, so the no-results
        // layout replaces the hidden list.
        row(categories, 2).performClick();
        waitFor(() -> main.findViewById(R.id.noResultsLayout).isShown());
        assertEquals(View.GONE, list.getVisibility());

        // A second tap on "Última hora" drops the date restriction here: the category alone yields
        // four items.
        row(dates, 1).performClick();
        waitFor(() -> count(list) == 4 && list.isShown());
        assertEquals("Gala do Desporto: votação aberta", title(list, 0));
        assertEquals("Eventos Sociais", ((TextView) row(list, 0).findViewById(R.id.categoryTextView)).getText().toString());

        row(list, 0).performClick();
        // The detail intent carries the News as a Serializable extra, and 205 is the first item of
        // the category result.
        News news = (News) shadowOf(main).getNextStartedActivity().getSerializableExtra("EXTRA_NEWS");
        assertEquals("205", news.getNid());
        // The same menu button closes the panel it opened.
        main.findViewById(R.id.rightMenuImageView).performClick();
        assertFalse(panel.isExpanded());
    }

    @Test
    public void filterChosenWhileTheFirstPageLoadsIsApplied() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.newsMenuBtn).performClick();
        // No looper turn from here to the click, so the first page's answer can't have arrived.
        main.getSupportFragmentManager().executePendingTransactions();
        // The panel is opened and a date is chosen before the first page's response is handled.
        main.findViewById(R.id.rightMenuImageView).performClick();
        // The filter rows must be laid out before the holder at position 1 can be fetched and
        // clicked.
        layOut(main);
        RecyclerView dates = main.findViewById(R.id.filterOneRecylcerView);
        dates.findViewHolderForAdapterPosition(1).itemView.performClick();

        RecyclerView list = main.findViewById(R.id.newsRecyclerView);
        // This waits for a loaded, non-empty list. settle then drains any later response, so an
        // unfiltered first page arriving afterwards would replace the two filtered items and fail
        // the count.
        waitFor(() -> count(list) > 0 && main.findViewById(R.id.loadingProgress).getVisibility() == View.GONE);
        settle();
        assertEquals(2, count(list));
    }
}
