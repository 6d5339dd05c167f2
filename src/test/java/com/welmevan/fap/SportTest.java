/*
 * Robolectric tests of MainActivity's sport tab. They cover the sports filter list, the upcoming
 * matches grouped by day, the competition and journey pickers, the past-results bottom sheet and
 * the cup table. startSport hooks a listener onto the app's Volley queue that counts queued minus
 * finished requests in PENDING, so idle() can wait until every load the screen started is
 * answered. The row and days helpers then read RecyclerView contents by scrolling each position
 * into view and waiting for its holder. Expected day headings are computed from today's date, so
 * the checks don't depend on when the tests run.
 */
package com.welmevan.fap;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.welmevan.fap.application.AppController;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SportTest extends AppTestBase {

    /**
     * Requests queued but not yet finished; shared by the queue listener and idle(), and reset by
     * each startSport.
     */
    private static final AtomicInteger PENDING = new AtomicInteger();

    private static MainActivity openSport() {
        // Waiting here means every request made while the tab opened has been answered before a
        // test inspects the lists.
        MainActivity main = startSport();
        idle();
        return main;
    }

    /** Opens the tab, with no answer arrived yet. */
    private static MainActivity startSport() {
        // Reset before the listener is added, so a count left over from an earlier activity cannot
        // keep idle() waiting.
        PENDING.set(0);
        // Registered before the activity is built, so requests queued during setup and the tab's
        // first load are counted too.
        AppController.getmInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                PENDING.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                PENDING.decrementAndGet();
            }
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.sportMenuBtn).performClick();
        // Runs the tab's fragment transaction now, so its views exist when the tests look them up.
        main.getSupportFragmentManager().executePendingTransactions();
        return main;
    }

    /** Waits until every request the tab made has been answered. */
    private static void idle() {
        waitFor(() -> PENDING.get() == 0);
    }

    private static View row(RecyclerView list, int position) {
        // RecyclerView binds holders only for positions near the visible area, so the position is
        // scrolled to first and then waited on until it is bound.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Each day group of the list: its heading, then the place of each of its matches. */
    private static List<List<String>> days(RecyclerView list) {
        // Each entry is [heading, location of match 1, location of match 2, ...]; for example,
        // futebol() gives three such groups.
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View group = row(list, i);
            RecyclerView inner = group.findViewById(R.id.recyclerViewMatches);
            List<String> day = new ArrayList<>();
            day.add(((TextView) group.findViewById(R.id.textViewDate)).getText().toString());
            for (int j = 0; j < inner.getAdapter().getItemCount(); j++) {
                day.add(((TextView) row(inner, j).findViewById(R.id.textViewLocation)).getText().toString());
            }
            out.add(day);
        }
        return out;
    }

    /** Every upcoming match of the first sport, by day. */
    private static List<List<String>> futebol() {
        // Three days, 3, 10 and 17 days from today, with two, two and one match.
        return Arrays.asList(Arrays.asList(heading(3), "Estádio de Aveiro", "Complexo Desportivo de Gualtar"),
                Arrays.asList(heading(10), "Estádio Universitário do Porto", "Campo Municipal de Leiria"),
                Arrays.asList(heading(17), "Estádio Nacional"));
    }

    private static String heading(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        // The pattern uses the default locale, so it only equals the on-screen heading if the app
        // formats dates with the same pattern and locale.
        return new SimpleDateFormat("EEEE, dd 'de' MMMM yyyy").format(day.getTime());
    }

    /** Opens a picker of the filter panel, checks its choices and picks one. */
    private static void pick(MainActivity main, int picker, List<String> choices, int choice) {
        main.findViewById(picker).performClick();
        // The click needs the child view at index choice, so the test waits until the dialog's
        // list has built more children than that index.
        waitFor(() -> ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getChildCount() > choice);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> shown = new ArrayList<>();
        // Reads every choice from the list's adapter rather than from its children, so choices not
        // yet laid out are checked as well.
        for (int i = 0; i < items.getCount(); i++) {
            shown.add(items.getItemAtPosition(i).toString());
        }
        assertEquals(choices, shown);
        // The index is passed as the view, the position and the id, and the changes this choice
        // triggers are then waited out.
        items.performItemClick(items.getChildAt(choice), choice, choice);
        idle();
    }

    @Test
    public void sportChoicePickersMatchesResultsAndCup() {
        MainActivity main = openSport();
        // The filter panel starts expanded.
        assertTrue(((ExpandableLayout) main.findViewById(R.id.expandable_layout)).isExpanded());
        RecyclerView sports = main.findViewById(R.id.filterRecyclerView);
        RecyclerView matches = main.findViewById(R.id.matchesRecyclerView);
        assertEquals(Arrays.asList("Futebol", "Futsal", "Basquetebol"), texts(sports));
        // The second sport's icon is loaded after the list is shown, so the test waits for its
        // drawable.
        waitFor(() -> ((ImageView) row(sports, 1).findViewById(R.id.icon_imageView)).getDrawable() != null);
        assertEquals(futebol(), days(matches));

        // Choosing Futsal sets the selected filter code to "11" and reloads the matches with its
        // two fixtures.
        row(sports, 1).performClick();
        idle();
        assertEquals("11", AppController.getmInstance().getSelectedSportFilter().getCode());
        assertEquals(Arrays.asList(Arrays.asList(heading(1), "Pavilhão do ISEP"), Arrays.asList(heading(8), "Pavilhão da UBI")),
                days(matches));
        pick(main, R.id.subfilter_item_1, Arrays.asList("Todas", "Liga Universitária de Futsal"), 1);
        assertEquals("Liga Universitária de Futsal", ((TextView) main.findViewById(R.id.textView_item_1_selection)).getText());
        // Journey 1 of that competition has no upcoming match, so the empty-results layout shows
        // instead of the list.
        pick(main, R.id.subfilter_item_2, Arrays.asList("Todas", "Jornada 1", "Jornada 2"), 1);
        assertTrue(main.findViewById(R.id.noResultsLayout).isShown());

        main.findViewById(R.id.rightMenuImageView).performClick();
        View sheet = main.findViewById(R.id.layoutBottomSheet);
        RecyclerView results = main.findViewById(R.id.pastMatchesRecyclerView);
        // Each click on the sheet toggles it: the first click shows the results list and hides the
        // "results" label, and the second click reverses both.
        sheet.performClick();
        assertTrue(results.isShown());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.textViewResults).getVisibility());
        assertEquals(Arrays.asList(Arrays.asList(heading(-5), "Pavilhão da FEUP")), days(results));
        // The single past match's row shows its score, 4 and 3, among its texts.
        assertTrue(texts(row(results, 0)).containsAll(Arrays.asList("4", "3")));
        sheet.performClick();
        assertFalse(results.isShown());
        assertTrue(main.findViewById(R.id.textViewResults).isShown());

        ImageView cup = main.findViewById(R.id.rightMenuCupImageView);
        // The cup button toggles the league table in place of the matches list and swaps its icon
        // between ic_cup_active and ic_cup.
        cup.performClick();
        idle();
        assertEquals(R.drawable.ic_cup_active, shadowOf(cup.getDrawable()).getCreatedFromResId());
        RecyclerView table = main.findViewById(R.id.recyclerViewCup);
        assertTrue(table.isShown());
        assertFalse(matches.isShown());
        // In row i the position is the first text, so row 1 holds the leader: 1 game, 1 win, 0
        // draws, 0 losses, 4 scored, 3 conceded, 3 points.
        assertEquals(Arrays.asList("1", "FEUP Futsal", "1", "1", "0", "0", "4", "3", "3"), texts(row(table, 1)));
        assertEquals("UBI Futsal", ((TextView) row(table, 2).findViewById(R.id.textViewTeamName)).getText());
        // Switching sport while the table is open preselects that sport's competition, not
        // "Todas", and reloads the table: an extra row 0 plus four teams gives 5 items.
        row(sports, 0).performClick();
        idle();
        assertEquals("Campeonato Universitário", ((TextView) main.findViewById(R.id.textView_item_1_selection)).getText());
        assertEquals(Arrays.asList("4", "Universidade do Minho", "2", "0", "1", "1", "3", "4", "1"), texts(row(table, 4)));
        assertEquals(5, table.getAdapter().getItemCount());
        cup.performClick();
        idle();
        assertFalse(table.isShown());
        assertEquals(R.drawable.ic_cup, shadowOf(cup.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void narrowerChoicesGiveWayWhenAWiderOneChanges() {
        MainActivity main = openSport();
        RecyclerView matches = main.findViewById(R.id.matchesRecyclerView);
        List<String> competitions = Arrays.asList("Todas", "Campeonato Universitário", "Taça Académica");
        pick(main, R.id.subfilter_item_1, competitions, 1);
        pick(main, R.id.subfilter_item_2, Arrays.asList("Todas", "Jornada 1", "Jornada 2", "Jornada 3", "Jornada 4"), 1);
        assertTrue(main.findViewById(R.id.noResultsLayout).isShown());

        // Moving to the other competition clears the journey filter, leaving only that
        // competition's day-17 match.
        pick(main, R.id.subfilter_item_1, competitions, 2);
        assertEquals("Todas", ((TextView) main.findViewById(R.id.textView_item_2_selection)).getText());
        assertEquals(Arrays.asList(Arrays.asList(heading(17), "Estádio Nacional")), days(matches));

        row(main.findViewById(R.id.filterRecyclerView), 1).performClick();
        idle();
        assertEquals("Todas", ((TextView) main.findViewById(R.id.textView_item_1_selection)).getText());
        assertEquals(Arrays.asList(Arrays.asList(heading(1), "Pavilhão do ISEP"), Arrays.asList(heading(8), "Pavilhão da UBI")),
                days(matches));

        RecyclerView sports = main.findViewById(R.id.filterRecyclerView);
        row(sports, 2).performClick();
        layOut(main);
        // Futebol is chosen before the Basquetebol requests are answered; the list must end up
        // showing Futebol, so a late answer for Basquetebol must not replace it.
        row(sports, 0).performClick();
        idle();
        assertEquals("sport changed while the last one loads", futebol(), days(matches));
    }

    @Test
    public void pickersAndCupWaitForTheirLists() {
        MainActivity main = startSport();
        main.findViewById(R.id.subfilter_item_1).performClick();
        // The competition picker has no choices yet, so no dialog opens.
        assertNull(ShadowDialog.getLatestDialog());
        // Two cup clicks before anything loads must leave the matches list showing Futebol's
        // fixtures once all loads finish.
        main.findViewById(R.id.rightMenuCupImageView).performClick();
        main.findViewById(R.id.rightMenuCupImageView).performClick();
        idle();
        assertEquals(futebol(), days(main.findViewById(R.id.matchesRecyclerView)));
    }
}
