/*
 * Drives the events screen of MainActivity under Robolectric against the seeded backend, checking
 * the month header, the event list's order and filters, taps on rows and calendar cells, paging
 * between months and the calendar's day marks. openEvents builds the activity and waits for the
 * first load, and loaded is called after each action that fetches data. row, titles, cell and
 * marks reach into the RecyclerView and the MaterialCalendarView, some of it by reflection, so the
 * assertions can read what is drawn. checkMarks works out from ALL or FORMACAO which shape each
 * day of the shown month must carry. The clock-change test replaces the default time zone, and
 * restoreZone puts it back after every test.
 */
package com.welmevan.fap;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.welmevan.fap.calendarDecorators.CustomTypefaceSpan;
import com.welmevan.fap.model.Event;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventsTest extends AppTestBase {

    /** First and last day of each seeded event, in days from today (backend-data.json). */
    private static final int[][] ALL = {{0, 0}, {-1, 1}, {0, 0}, {0, 2}, {5, 5}, {12, 14}, {-5, -5}, {-3, -2},
            {20, 21}, {35, 35}, {-35, -35}, {2, 2}};
    /**
     * Subset of ALL (first and last day offsets) expected after choosing row 1 of the category
     * filter; checkMarks compares the calendar against it once that filter is applied.
     */
    private static final int[][] FORMACAO = {{0, 0}, {12, 14}, {20, 21}};

    /**
     * Captured when the test instance is built, before any test body runs, so restoreZone can undo
     * the TimeZone.setDefault call in the clock-change test.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Clicks the events tab, hands waitFor a condition on the list view existing, then calls
     * loaded so the first month's fetch has finished before any assertion reads the list.
     */
    private static MainActivity openEvents() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.eventsMenuBtn).performClick();
        waitFor(() -> main.findViewById(R.id.eventsRecyclerView) != null);
        loaded();
        return main;
    }

    private static void loaded() {
        // The condition needs a dialog to have been shown at least once and that latest dialog to
        // be closed. A closed dialog from an earlier step also satisfies it, so a call made before
        // the next fetch opens its dialog can pass at once.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
    }

    private static View row(RecyclerView list, int position) {
        // RecyclerView only binds holders for rows on screen; without scrolling first,
        // findViewHolderForAdapterPosition returns null for off-screen positions.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Walks positions 0 to getItemCount()-1 through row, scrolling the list as it goes, so the
     * titles come back in adapter order; an empty adapter gives an empty list.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(text(row(list, i), R.id.evetTitleTextView));
        }
        return out;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static CalendarDay day(int fromToday) {
        // Uses a Calendar in the default zone, and add rolls across month ends: three days after
        // January 30 gives February 2.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, fromToday);
        return CalendarDay.from(c);
    }

    private static List<View> views(View view, String kind, List<View> out) {
        // Matches on the runtime class's simple name. The visibility test applies only to the view
        // itself, so children of a hidden group are still searched.
        if (view.getClass().getSimpleName().equals(kind) && view.getVisibility() == View.VISIBLE) {
            out.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), kind, out);
        }
        return out;
    }

    /** The calendar cell of that day in the month page showing it. */
    private static View cell(View calendar, CalendarDay day) throws Exception {
        // Searches the visible DayView cells and compares each one's getDate result with the
        // requested day. A day not on the shown month page ends in the AssertionError below.
        for (View cell : views(calendar, "DayView", new ArrayList<>())) {
            Method date = cell.getClass().getMethod("getDate");
            date.setAccessible(true);
            if (day.equals(date.invoke(cell))) {
                return cell;
            }
        }
        throw new AssertionError(day + " not shown");
    }

    private static Event opened(MainActivity main, View tapped) {
        tapped.performClick();
        return shadowOf(main).getNextStartedActivity().getParcelableExtra("EXTRA_EVENT");
    }

    /** The mark a layer-list draws (round, left, right, square), or null for none. */
    private static String shape(Drawable drawable) {
        // Anything that is not a LayerDrawable counts as no mark.
        if (!(drawable instanceof LayerDrawable)) {
            return null;
        }
        LayerDrawable layers = (LayerDrawable) drawable;
        boolean circleFirst = layers.getId(0) == R.id.shape_circle;
        // Two layers with the circle first mean the first day of a range ("left"), and with the
        // circle second the last day ("right"). Other layer counts give "round" when the circle is
        // first and "square" when it is not.
        return layers.getNumberOfLayers() == 2 ? (circleFirst ? "left" : "right") : (circleFirst ? "round" : "square");
    }

    /** The mark drawn in front (selection drawable) and the one drawn with it (custom background). */
    private static String[] marks(View cell) throws Exception {
        // customBackground is read by reflection as a declared field. Index 0 of the result is the
        // cell's own background and index 1 is that field.
        Field behind = cell.getClass().getDeclaredField("customBackground");
        behind.setAccessible(true);
        return new String[]{shape(cell.getBackground()), shape((Drawable) behind.get(cell))};
    }

    /**
     * Every day of the shown month: marked in the shape of its one event (round, first, middle,
     * last day), a second mark when events overlap, none without events; always in the app's font.
     */
    private static void checkMarks(MaterialCalendarView calendar, int[][] events) throws Exception {
        // Checks the month the calendar is showing, which need not be the current one once the
        // test has paged.
        CalendarDay month = calendar.getCurrentDate();
        LocalDate today = LocalDate.now();
        for (int d = 1; d <= month.getCalendar().getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
            CalendarDay day = CalendarDay.from(month.getYear(), month.getMonth(), d);
            // The +1 turns the zero-based month from getMonth into LocalDate's one-based month;
            // the result is the day's distance from today, the same unit as ALL.
            int offset = (int) ChronoUnit.DAYS.between(today, LocalDate.of(month.getYear(), month.getMonth() + 1, d));
            String expected = null;
            int covering = 0;
            for (int[] e : events) {
                if (e[0] <= offset && offset <= e[1]) {
                    covering++;
                    // A one-day event gives "round". For {12, 14}, offset 12 is "left", 13 is
                    // "square" and 14 is "right". When several events cover the day the last one
                    // wins, but that case is not checked below.
                    expected = e[0] == e[1] ? "round" : offset == e[0] ? "left" : offset == e[1] ? "right" : "square";
                }
            }
            View cell = cell(calendar, day);
            String[] marks = marks(cell);
            // On overlapping days (offset 0 is covered by four events in ALL) only the presence of
            // both marks is asserted, not the front shape.
            if (covering < 2) {
                assertEquals(day.toString(), expected, marks[0]);
            }
            assertEquals(day.toString(), covering > 0, marks[0] != null);
            assertEquals(day.toString(), covering > 1, marks[1] != null);
            CharSequence label = ((TextView) cell).getText();
            // Only the first character of the label is checked for a CustomTypefaceSpan.
            assertTrue(day.toString(), label instanceof Spanned && ((Spanned) label).getSpans(0, 1, CustomTypefaceSpan.class).length > 0);
        }
    }

    @Test
    public void monthListCategoryFilterAndTapsOpenEvents() throws Exception {
        MainActivity main = openEvents();
        MaterialCalendarView calendar = main.findViewById(R.id.calendarView);
        RecyclerView list = main.findViewById(R.id.eventsRecyclerView);
        TextView month = main.findViewById(R.id.monthTextView);
        // The header must read today's month and year, formatted with the default locale.
        assertEquals(new SimpleDateFormat("MMMM, yyyy").format(new Date()), month.getText().toString());
        assertTrue(titles(list).containsAll(Arrays.asList("Torneio de Abertura de Futsal", "Semana Académica do Desporto",
                "Workshop de Arbitragem", "Campeonato Universitário de Atletismo")));
        assertEquals(text(row(list, 0), R.id.evetTitleTextView), opened(main, row(list, 0)).getEventTitle());
        // Opens every row in turn and reads the start time from the launched event; the list must
        // run from latest start to earliest.
        List<Long> starts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            starts.add(opened(main, row(list, i)).getStartDate().getTimeInMillis());
        }
        List<Long> newestFirst = new ArrayList<>(starts);
        newestFirst.sort(Collections.reverseOrder());
        assertEquals("latest start first", newestFirst, starts);
        // This test never logs in, and the third filter list must stay GONE here.
        assertEquals(View.GONE, main.findViewById(R.id.filterThreeRecylcerView).getVisibility());

        main.findViewById(R.id.rightMenuImageView).performClick();
        RecyclerView categories = main.findViewById(R.id.filterTwoRecylcerView);
        // Row 1 of the category list; afterwards the list must contain the workshop and nothing
        // outside those three titles.
        row(categories, 1).performClick();
        loaded();
        assertTrue(titles(list).contains("Workshop de Arbitragem"));
        assertTrue(Arrays.asList("Workshop de Arbitragem", "Curso de Treinadores - Nível I", "Jornadas de Medicina Desportiva")
                .containsAll(titles(list)));

        // Tapping today's cell opens the event with nid 103, with the category filter still
        // applied.
        assertEquals("103", opened(main, cell(calendar, day(0))).getNid());
        // Offset 3 is covered by no event in ALL ({0, 2} ends at 2 and {5, 5} starts at 5), nor is
        // -4 (between {-5, -5} and {-3, -2}). If +3 falls in the next month, today is near the
        // month's end, so -4 is still on the shown page.
        CalendarDay free = day(3).getMonth() == day(0).getMonth() ? day(3) : day(-4);
        cell(calendar, free).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // Pages three months ahead, waiting for each fetch. No event in ALL is more than 35 days
        // out, so the later month must show the empty-state text.
        for (int i = 0; i < 3; i++) {
            main.findViewById(R.id.rightImageView).performClick();
            loaded();
        }
        Calendar later = Calendar.getInstance();
        later.add(Calendar.MONTH, 3);
        assertEquals(new SimpleDateFormat("MMMM, yyyy").format(later.getTime()), month.getText().toString());
        assertTrue(main.findViewById(R.id.noResultsLayout).isShown());
        assertEquals("Não há eventos para mostrar.", text(main.findViewById(R.id.noResultsLayout), R.id.noResultsTextView));
        // Three quick clicks back, then a single wait. The current month's list must come back
        // with the category filter still in force.
        for (int i = 0; i < 3; i++) {
            main.findViewById(R.id.leftImageView).performClick();
        }
        loaded();
        assertTrue(titles(list).contains("Workshop de Arbitragem"));
    }

    @Test
    public void onlyTheMonthShownIsListedAndALeftTabIsLeftAlone() {
        MainActivity main = openEvents();
        RecyclerView list = main.findViewById(R.id.eventsRecyclerView);
        List<String> thisMonth = titles(list);
        // Forward then back without waiting in between: the list must still hold this month's
        // titles, not those of the next month's answer.
        main.findViewById(R.id.rightImageView).performClick();
        main.findViewById(R.id.leftImageView).performClick();
        loaded();
        assertEquals("next month answered after paging back", thisMonth, titles(list));

        // With the backend down the fetch for the previous month fails and the empty-state layout
        // must appear. serveBackend brings the backend back for the steps after it.
        backend.stop();
        main.findViewById(R.id.leftImageView).performClick();
        loaded();
        assertTrue("previous month failed to load", main.findViewById(R.id.noResultsLayout).isShown());
        serveBackend();

        // Tapping events again, then news, with pending fragment transactions run after each tap;
        // the news list must still fill.
        main.findViewById(R.id.eventsMenuBtn).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        main.findViewById(R.id.newsMenuBtn).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        loaded();
        waitFor(() -> ((RecyclerView) main.findViewById(R.id.newsRecyclerView)).getAdapter().getItemCount() > 0);
    }

    @Test
    public void myEventsFilterShowsTheUsersRegistrations() {
        logIn(ANA, ANA_PASS);
        MainActivity main = openEvents();
        RecyclerView mine = main.findViewById(R.id.filterThreeRecylcerView);
        main.findViewById(R.id.rightMenuImageView).performClick();
        // Row 1 of the third filter list must be labelled "Os meus eventos" once a user is logged
        // in.
        assertEquals("Os meus eventos", text(row(mine, 1), R.id.name_textView));
        row(mine, 1).performClick();
        loaded();
        List<String> titles = titles(main.findViewById(R.id.eventsRecyclerView));
        assertTrue(titles.contains("Campeonato Universitário de Atletismo"));
        // Every listed title must be one of the user's two registrations, and the athletics
        // championship must be among them.
        assertTrue(Arrays.asList("Campeonato Universitário de Atletismo", "Curso de Treinadores - Nível I").containsAll(titles));
    }

    @Test
    public void marksFollowEachEventDayAcrossAClockChange() throws Exception {
        // Clocks go forward at 02:00 three days ago, between the two days of the Regata (-3, -2).
        LocalDate change = LocalDate.now(ZoneOffset.ofHours(1)).minusDays(3);
        // The summer-time period ends 180 days after it starts.
        LocalDate back = change.plusDays(180);
        // Calendar months are zero-based, hence the -1. A day-of-week of 0 makes each rule fire on
        // that exact day of the month. 7200000 ms is 02:00, and with no savings amount given
        // SimpleTimeZone shifts by one hour.
        TimeZone.setDefault(new SimpleTimeZone(0, "GMT+01:00", change.getMonthValue() - 1, change.getDayOfMonth(), 0, 7200000,
                back.getMonthValue() - 1, back.getDayOfMonth(), 0, 7200000));
        backend.stop();
        serveBackend();

        MainActivity main = openEvents();
        MaterialCalendarView calendar = main.findViewById(R.id.calendarView);
        List<String> week = new ArrayList<>();
        // The first seven WeekDayView labels must run Monday to Sunday, in the Portuguese
        // abbreviations.
        for (View day : views(calendar, "WeekDayView", new ArrayList<>()).subList(0, 7)) {
            week.add(((TextView) day).getText().toString());
        }
        assertEquals(Arrays.asList("seg", "ter", "qua", "qui", "sex", "sáb", "dom"), week);
        checkMarks(calendar, ALL);
        // Checks the previous month too, then pages back without waiting before filtering, so the
        // last check covers only the current month under category row 1.
        main.findViewById(R.id.leftImageView).performClick();
        loaded();
        checkMarks(calendar, ALL);
        main.findViewById(R.id.rightImageView).performClick();

        main.findViewById(R.id.rightMenuImageView).performClick();
        row(main.findViewById(R.id.filterTwoRecylcerView), 1).performClick();
        loaded();
        checkMarks(calendar, FORMACAO);
    }
}
