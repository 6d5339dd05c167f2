package com.welmevan.fap;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.welmevan.fap.adapter.EventsAdapter;
import com.welmevan.fap.adapter.FilterAdapter;
import com.welmevan.fap.adapter.FilterOneOnlyAdapter;
import com.welmevan.fap.application.AppController;
import com.welmevan.fap.calendarDecorators.MyAuxEvent;
import com.welmevan.fap.calendarDecorators.MyDayDecorator;
import com.welmevan.fap.calendarDecorators.MyDecorator;
import com.welmevan.fap.calendarDecorators.MyWeekDecorator;
import com.welmevan.fap.customViews.DividerItemDecoration;
import com.welmevan.fap.customViews.VerticalSpaceItemDecoration;
import com.welmevan.fap.listener.ArrayListListener;
import com.welmevan.fap.listener.JSONArrayListener;
import com.welmevan.fap.model.Event;
import com.welmevan.fap.model.FilterOption;
import com.welmevan.fap.utils.APIFAP;
import com.welmevan.fap.utils.FAPJSONParser;
import com.welmevan.fap.utils.Utils;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONArray;

/**
 * This fragments shows the list of events for the current calendar month and
 * a calendar with the information of all the events
 */
public class EventsFragment extends Fragment {

    private RecyclerView recyclerViewEvents, recyclerViewTwoFilter, recyclerViewThreeFilter;
    private LinearLayoutManager linearLayoutManagerEvents, linearLayoutManagerTwoFilter,
            linearLayoutManagerThreeFilter;
    private EventsAdapter adapterEvents;
    private FilterAdapter adapterTwoFilter;
    private FilterOneOnlyAdapter adapterThreeFilter;

    // Fragment listener
    private OnEventsFragmentInteractionListener mListener;
    // UI
    private View rootView;
    private MaterialCalendarView calendarView;
    private ProgressBar filterTwoProgress;
    // For the calendar stuff
    private SimpleDateFormat formatMonth = new SimpleDateFormat("MMMM, yyyy");
    /**
     * Month cache keyed by the CalendarDay that was current when the request was made. A month
     * found here is shown without a new request, so clearInfo must empty it whenever the filters
     * change.
     */
    private HashMap<CalendarDay, ArrayList<Event>> listEventsLoaded = new HashMap<>();
    // Dates used will be a map with the key the date and the value is the event this date
    // belongs to
    private HashMap<CalendarDay, Event> datesUsed = new HashMap<>();
    /**
     * The decorators are cached per category color string, one map per shape. The Back maps hold
     * the decorators drawn for dates already claimed by an earlier event. Reusing a decorator adds
     * dates to it instead of stacking a new decorator for the same color.
     */
    private HashMap<String, MyDecorator> squareDecorators = new HashMap<>();
    private HashMap<String, MyDecorator> circleDecorators = new HashMap<>();
    private HashMap<String, MyDecorator> leftDecorators = new HashMap<>();
    private HashMap<String, MyDecorator> rightDecorators = new HashMap<>();
    private HashMap<String, MyDecorator> squareDecoratorsBack = new HashMap<>();
    private HashMap<String, MyDecorator> circleDecoratorsBack = new HashMap<>();
    private HashMap<String, MyDecorator> leftDecoratorsBack = new HashMap<>();
    private HashMap<String, MyDecorator> rightDecoratorsBack = new HashMap<>();
    /**
     * Decorators created during one load that are not yet attached to the calendar. This list is
     * emptied after each addDecorators call so a decorator is never attached twice.
     */
    private ArrayList<MyDecorator> decoratorsToAdd = new ArrayList<>();

    /**
     * Default constructor
     */
    public EventsFragment() {
    }

    /**
     * Used to get a new instance of the Fragment
     *
     * @return a new instance of EventsFragment
     */
    public static EventsFragment newInstance() {
        return new EventsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // The inflation of the fragment will be done just when the fragment is created for the
            // first time
            rootView = inflater.inflate(R.layout.fragment_events, container, false);
            // Get the calendar views
            calendarView = rootView.findViewById(R.id.calendarView);
            // Now let's set the views of the fragment
            configureCalendar();
            // Set the list of events
            adapterEvents = new EventsAdapter(getActivity(), new ArrayList<Event>(),
                    new EventsAdapter.EventsAdapterListener() {
                        @Override
                        public void onEventClick(Event event) {
                            // mListener is null between onDetach and the next onAttach.
                            mListener.openEvent(event);
                        }
                    });
            linearLayoutManagerEvents = new LinearLayoutManager(getActivity(),
                    LinearLayoutManager.VERTICAL, false);
            recyclerViewEvents = rootView.findViewById(R.id.eventsRecyclerView);
            recyclerViewEvents.setLayoutManager(linearLayoutManagerEvents);
            recyclerViewEvents.addItemDecoration(new VerticalSpaceItemDecoration(
                    getResources().getDimensionPixelSize(R.dimen.margin_l_r), false));
            recyclerViewEvents.setAdapter(adapterEvents);

            // Set the filters first level. The options will be fetched from the web
            filterTwoProgress = rootView.findViewById(R.id.twoprogressbar);
            recyclerViewTwoFilter = rootView.findViewById(R.id.filterTwoRecylcerView);
            linearLayoutManagerTwoFilter = new LinearLayoutManager(getActivity(),
                    LinearLayoutManager.HORIZONTAL, false);
            adapterTwoFilter = new FilterAdapter(getActivity(), new ArrayList<FilterOption>(),
                    new ArrayList<FilterOption>(),
                    new FilterAdapter.FilterAdapterInteractionListener() {
                        @Override
                        public void filterSelected(ArrayList<FilterOption> selectedOptions) {
                            // Changing a filter invalidates every cached month and decorator.
                            // Without clearing, months already loaded would keep showing results
                            // for the old filters.
                            clearInfo();
                            // Only the month now on screen is reloaded. Other months are fetched
                            // again when the user pages to them.
                            loadEventsForMonthFromWeb(calendarView.getCurrentDate(),
                                    selectedOptions,
                                    adapterThreeFilter != null ?
                                            adapterThreeFilter.getSelection() :
                                            null);
                        }
                    });
            recyclerViewTwoFilter.setLayoutManager(linearLayoutManagerTwoFilter);
            recyclerViewTwoFilter.addItemDecoration(new DividerItemDecoration(ContextCompat
                    .getDrawable(getActivity(), R.drawable.filter_divider)));
            recyclerViewTwoFilter.setAdapter(adapterTwoFilter);
            // The options come from the network. The progress bar stays visible until the response
            // or the error arrives.
            loadFilterTwoOptions();

            // Set third filter if the user is connected
            if (AppController.getmInstance().getCurrentUser() != null) {
                recyclerViewThreeFilter = rootView.findViewById(R.id.filterThreeRecylcerView);
                recyclerViewThreeFilter.setVisibility(View.VISIBLE);
                linearLayoutManagerThreeFilter = new LinearLayoutManager(getActivity(),
                        LinearLayoutManager.HORIZONTAL, false);
                adapterThreeFilter = new FilterOneOnlyAdapter(getActivity(),
                        AppController.getmInstance().getFilterOptions3(),
                        null,
                        true,
                        new FilterOneOnlyAdapter.FilterAdapterInteractionListener() {
                            @Override
                            public void filterSelected(FilterOption selectedOption) {
                                clearInfo();
                                loadEventsForMonthFromWeb(calendarView.getCurrentDate(),
                                        adapterTwoFilter != null ?
                                                adapterTwoFilter.getSelection() :
                                                null,
                                        selectedOption);
                            }
                        });
                recyclerViewThreeFilter.setLayoutManager(linearLayoutManagerThreeFilter);
                recyclerViewThreeFilter.addItemDecoration(new DividerItemDecoration(ContextCompat
                        .getDrawable(getActivity(), R.drawable.filter_divider)));
                recyclerViewThreeFilter.setAdapter(adapterThreeFilter);
            } else {
                rootView.findViewById(R.id.filterThreeRecylcerView).setVisibility(View.GONE);
            }
            // Let's now get the data from the Web
            loadEventsForMonthFromWeb(calendarView.getCurrentDate(), null, null);
        }

        return rootView;
    }

    /**
     * Clear all the information related with Calendar and Events
     */
    private void clearInfo() {
        listEventsLoaded.clear();
        datesUsed.clear();
        squareDecorators.clear();
        circleDecorators.clear();
        leftDecorators.clear();
        rightDecorators.clear();
        squareDecoratorsBack.clear();
        circleDecoratorsBack.clear();
        leftDecoratorsBack.clear();
        rightDecoratorsBack.clear();
        decoratorsToAdd.clear();
        // Drops the event decorators, and also the day-style decorator added in configureCalendar,
        // which is put back.
        calendarView.removeDecorators();
        calendarView.addDecorator(new MyDayDecorator(getActivity()));
        adapterEvents.clear();
    }

    /**
     * Gets all the events for the calendar month date from the web
     *
     * @param currentDate the current date shown in the calendar
     */
    private void loadEventsForMonthFromWeb(final CalendarDay currentDate,
                                           final ArrayList<FilterOption> selected2,
                                           final FilterOption selected3) {
        // The dialog is dismissed on both the success and the error path. On success it is
        // dismissed inside addEventsToCalendarList, once the decorators are attached.
        final ProgressDialog progress = Utils.createRingProgressDialogNoText(getActivity());
        // Request the data from the web using the filters
        APIFAP.getListEventsForMonth(selected2, selected3, currentDate, new JSONArrayListener() {
            @Override
            public void onResponse(JSONArray response) {
                // A fragment that has left its activity has no resources to draw the month with.
                if (!isAdded()) {
                    progress.dismiss();
                    return;
                }
                final ArrayList<Event> newListEvents = FAPJSONParser.parseListEvents(response);
                // The list stored in the cache is the same object that is sorted again on the next
                // line. The cached month therefore keeps the order used for display.
                addEventsToCalendarList(newListEvents, progress, currentDate);
                Collections.sort(newListEvents, new Comparator<Event>() {
                    public int compare(Event o1, Event o2) {
                        return o2.getStartDate().compareTo(o1.getStartDate());
                    }
                });
                // A month the user has already paged away from is cached but not shown.
                if (currentDate.equals(calendarView.getCurrentDate())) {
                    setNewListEventsAux(newListEvents);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                Log.d("ERROR", error.toString());
                // The month shown gets no events rather than keeping the previous month's.
                if (currentDate.equals(calendarView.getCurrentDate())) {
                    setNewListEventsAux(new ArrayList<Event>());
                }
            }
        });
    }

    /**
     * Add the events of this month to the map of events and calendar decorators
     */
    private void addEventsToCalendarList(ArrayList<Event> newListEvents, ProgressDialog progress,
                                         CalendarDay currentDate) {
        // Put the list with the key of the current date
        listEventsLoaded.put(currentDate, newListEvents);
        // Create the calendar decorators
        // Now the difference binding the days
        int width = calendarView.getWidth() / 7;
        // middleDays holds the middle days of ranges longer than two days (squares). singleDays
        // holds single-day events (circles). startDays holds range start days, and endDays holds
        // range end days.
        ArrayList<MyAuxEvent> middleDays = new ArrayList<>();
        ArrayList<MyAuxEvent> singleDays = new ArrayList<>();
        ArrayList<MyAuxEvent> startDays = new ArrayList<>();
        ArrayList<MyAuxEvent> endDays = new ArrayList<>();
        // Sort the dates
        Collections.sort(newListEvents, new Comparator<Event>() {
            public int compare(Event o1, Event o2) {
                return o1.getStartDateAux().getDate().compareTo(o2.getStartDateAux().getDate());
            }
        });
        for (Event event : newListEvents) {
            // Skips an event whose start date is already claimed by the same nid. This prevents
            // the same event from being decorated twice.
            if (datesUsed.get(event.getStartDateAux()) != null ?
                    !datesUsed.get(event.getStartDateAux()).getNid().equals(event.getNid()) : true) {
                // How many days take the event
                long diff = event.getEndDateAux().getDate().getTime() - event.getStartDateAux()
                        .getDate().getTime();
                // The difference in days is rounded, so a day of 23 or 25 hours (clock change)
                // still counts as one, and 1 is added so both ends count. Start and end on the
                // same day gives 1 day, and consecutive days give 2.
                long days = Math.round(diff / (double) TimeUnit.DAYS.toMillis(1)) + 1;
                // First the circle case
                if (days == 1) {
                    // If the date is already used by another event, this decorator is drawn as the
                    // background variant so it does not hide the existing one.
                    boolean background = datesUsed.containsKey(event.getStartDateAux());
                    singleDays.add(new MyAuxEvent(event.getStartDateAux(), background,
                            event.getCategoryColor()));
                    datesUsed.put(event.getStartDateAux(), event);
                } else if (days == 2) {
                    boolean background = datesUsed.containsKey(event.getStartDateAux());
                    boolean background2 = datesUsed.containsKey(event.getEndDateAux());
                    startDays.add(new MyAuxEvent(event.getStartDateAux(), background,
                            event.getCategoryColor()));
                    endDays.add(new MyAuxEvent(event.getEndDateAux(), background2,
                            event.getCategoryColor()));
                    datesUsed.put(event.getStartDateAux(), event);
                    datesUsed.put(event.getEndDateAux(), event);
                } else {
                    // We have more than 2 days
                    List<CalendarDay> dates = Utils.getDates(event.getStartDateAux(), event
                            .getEndDateAux());
                    boolean background = datesUsed.containsKey(event.getStartDateAux());
                    boolean background2 = datesUsed.containsKey(event.getEndDateAux());
                    startDays.add(new MyAuxEvent(event.getStartDateAux(), background,
                            event.getCategoryColor()));
                    endDays.add(new MyAuxEvent(event.getEndDateAux(), background2,
                            event.getCategoryColor()));
                    datesUsed.put(event.getStartDateAux(), event);
                    datesUsed.put(event.getEndDateAux(), event);
                    // Remove first and last days
                    dates.remove(0);
                    dates.remove(dates.size() - 1);
                    // The others days of the range in the back
                    for (CalendarDay cal : dates) {
                        boolean background3 = datesUsed.containsKey(cal);
                        middleDays.add(new MyAuxEvent(cal, background3, event.getCategoryColor()));
                        datesUsed.put(cal, event);
                    }
                }
            }
        }
        // The call order sets the drawing order on the calendar: squares first, then the edges,
        // and circles last.
        myAddDecorators(middleDays, squareDecoratorsBack, squareDecorators, R.drawable.square, 0,
                0, 0, getResources().getDimensionPixelSize(R.dimen.left_r_t_b),
                getResources().getDimensionPixelSize(R.dimen.left_r_t_b));
        myAddDecorators(startDays, leftDecoratorsBack, leftDecorators, R.drawable.left, 1,
                getResources().getDimensionPixelSize(R.dimen.left_r_t_b_div) + (width / 2),
                0,
                getResources().getDimensionPixelSize(R.dimen.left_r_t_b),
                getResources().getDimensionPixelSize(R.dimen.left_r_t_b));
        myAddDecorators(endDays, rightDecoratorsBack, rightDecorators, R.drawable.right, 0, 0,
                getResources().getDimensionPixelSize(R.dimen.left_r_t_b_div) + (width / 2),
                getResources().getDimensionPixelSize(R.dimen.left_r_t_b),
                getResources().getDimensionPixelSize(R.dimen.left_r_t_b));
        // The circle it will be in back and fron
        myAddDecorators(singleDays, circleDecoratorsBack, circleDecorators, R.drawable.round,
                -1, 0, 0, 0, 0);
        // Add the decorators to the calendar if needed
        if (decoratorsToAdd.isEmpty()) {
            calendarView.invalidateDecorators();
        } else {
            calendarView.addDecorators(decoratorsToAdd);
            decoratorsToAdd.clear();
        }
        progress.dismiss();
    }

    /**
     * Add the decorators for the month corresponding to the current data
     */
    private void myAddDecorators(ArrayList<MyAuxEvent> auxEvents, HashMap<String,
            MyDecorator> decoratorsBack, HashMap<String, MyDecorator> decorators,
                                 int resourceID, int squareIndex, int left, int right, int top, int bottom) {
        // Add first the square, after columns and last circles
        for (MyAuxEvent auxEvent : auxEvents) {
            // The lookup uses the cache that matches the background flag, so the front and
            // background variants of one color stay separate decorators.
            MyDecorator dec = auxEvent.isBackGround() ?
                    decoratorsBack.get(auxEvent.getColor()) :
                    decorators.get(auxEvent.getColor());
            if (dec == null) {
                dec = new MyDecorator(getActivity(), resourceID, squareIndex, left, right,
                        Color.parseColor(auxEvent.getColor()),
                        auxEvent.isBackGround(), top, bottom);
                if (auxEvent.isBackGround()) {
                    decoratorsBack.put(auxEvent.getColor(), dec);
                } else {
                    decorators.put(auxEvent.getColor(), dec);
                }
                // Only newly created decorators are queued. Existing ones are already attached to
                // the calendar and only gain dates.
                decoratorsToAdd.add(dec);
            }
            dec.addDate(auxEvent.getDay());
        }
    }

    /**
     * Load the filter two options from the web
     */
    private void loadFilterTwoOptions() {
        AppController.getmInstance().getFilterOptions2(new ArrayListListener() {
            @Override
            public void onResponse(List filters) {
                filterTwoProgress.setVisibility(View.GONE);
                recyclerViewTwoFilter.setVisibility(View.VISIBLE);
                // The cast assumes the listener delivers an ArrayList of FilterOption.
                adapterTwoFilter.addAll((ArrayList<FilterOption>) filters);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                filterTwoProgress.setVisibility(View.GONE);
                // On error the filter row is hidden. onConnectivityChanged retries while the
                // adapter is still empty.
                recyclerViewTwoFilter.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Configure everything related with the calendar views
     */
    private void configureCalendar() {
        // Set just one day selected
        calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE);
        // Desactivate the default top bar
        calendarView.setTopbarVisible(false);
        // Setting monday is the first day
        calendarView.state().edit()
                .setFirstDayOfWeek(Calendar.MONDAY)
                .commit();
        // Adding the style of the days of the week
        calendarView.addDecorator(new MyDayDecorator(getActivity()));
        // Let's personalize the weekDays
        calendarView.setWeekDayFormatter(new MyWeekDecorator(getActivity()));
        // Month listener
        calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView materialCalendarView,
                                       CalendarDay calendarDay) {
                // The label is updated on every month change, even when the events come from the
                // cache.
                setMonthText(calendarDay);
                // Months already fetched with the current filters are shown from the cache, not
                // requested again.
                loadEventsAux(calendarDay);
            }
        });
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView materialCalendarView,
                                       @NonNull CalendarDay calendarDay, boolean selected) {
                // Tapping a date with no event does nothing. Only dates claimed by an event open
                // it.
                if (datesUsed != null && !datesUsed.isEmpty()) {
                    Event event = datesUsed.get(calendarDay);
                    if (event != null) {
                        mListener.openEvent(event);
                    }
                }
            }
        });
        // Now the previous month event
        rootView.findViewById(R.id.leftImageView).setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarView.goToPrevious();
            }
        });
        // Next the next month event
        rootView.findViewById(R.id.rightImageView).setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarView.goToNext();
            }
        });
        // Set current month
        setMonthText(calendarView.getCurrentDate());
    }

    /**
     * The events for the month could be stored already
     */
    private void loadEventsAux(CalendarDay calendarDay) {
        Log.d("Date", calendarDay.toString());
        // Cache hits are matched with CalendarDay equality on the month date passed by the
        // calendar.
        if (!listEventsLoaded.containsKey(calendarDay)) {
            loadEventsForMonthFromWeb(calendarDay,
                    adapterTwoFilter != null ?
                            adapterTwoFilter.getSelection() :
                            null,
                    adapterThreeFilter != null ?
                            adapterThreeFilter.getSelection() :
                            null);
        } else {
            setNewListEventsAux(listEventsLoaded.get(calendarDay));
        }
    }

    /**
     * Set the new list of events to the list and verify the view
     */
    private void setNewListEventsAux(ArrayList<Event> list) {
        adapterEvents.setNewListEvents(list);
        verifyInfo();
    }

    @SuppressWarnings("ConstantConditions")
    private void verifyInfo() {
        if (adapterEvents.getItemCount() == 0) {
            rootView.findViewById(R.id.noResultsLayout).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.noResultsLayout)
                    .findViewById(R.id.noResultsTextView)).setText(R.string.no_events);
            recyclerViewEvents.setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.noResultsLayout).setVisibility(View.GONE);
            recyclerViewEvents.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the month text in the view
     */
    private void setMonthText(CalendarDay calendarDay) {
        ((TextView) rootView.findViewById(R.id.monthTextView))
                .setText(formatMonth.format(calendarDay.getDate()));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnEventsFragmentInteractionListener) {
            mListener = (OnEventsFragmentInteractionListener) context;
        } else {
            // The host activity must implement the listener, because event taps call it without
            // any other way to open the event.
            throw new RuntimeException(context.toString()
                    + " must implement OnEventsFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // mListener is cleared so the fragment does not hold the detached activity.
        mListener = null;
    }

    /**
     * Hide or show the expandable layout with the filters
     */
    @SuppressWarnings("ConstantConditions")
    public void openCloseFilters() {
        ((ExpandableLayout) rootView.findViewById(R.id.expandable_layout))
                .toggle();
    }

    /**
     * Method to be called when the network connectivity has been changed
     */
    public void onConnectivityChanged() {
        // Call web service to get options for filters two
        if (adapterTwoFilter.isEmpty()) {
            loadFilterTwoOptions();
        }
        //Load the events for this month
        if (!listEventsLoaded.containsKey(calendarView.getCurrentDate())) {
            // The current selections are reused so the reload matches what the user sees.
            loadEventsForMonthFromWeb(calendarView.getCurrentDate(),
                    adapterTwoFilter != null ? adapterTwoFilter.getSelection() : null,
                    adapterThreeFilter != null ? adapterThreeFilter.getSelection() : null);
        }
    }

    /**
     * This interface must be implemented by activities that use this
     * fragment to allow an interaction in this fragment to be communicated
     */
    public interface OnEventsFragmentInteractionListener {
        void openEvent(Event event);
    }

}
