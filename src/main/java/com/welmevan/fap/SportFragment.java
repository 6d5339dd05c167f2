/*
 * Shows, for a chosen sport, a paged list of upcoming matches, a paged list of past matches in a
 * bottom sheet, and a paged team table for the cup view, each narrowed by a competition and, for
 * matches, a journey. loadFilters fetches the sports and builds the horizontal sport selector; its
 * reply calls loadSubfilters for the competitions, which in turn fetches the journeys of the first
 * competition, and filter changes clear and reload the lists. Each list keeps its own page,
 * hasMore and loading flags: a reload starts at page 0, scrolling to the last row asks for the
 * next page, and each reply appends rows and recomputes hasMore. isInCupView decides which group
 * of views is shown and which empty-state checks act, and the progress bar and one no-results
 * layout are shared between lists. The public methods use rootView, so the host calls them only
 * after onCreateView.
 */
package com.welmevan.fap;

import android.content.DialogInterface;
import android.os.Bundle;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.welmevan.fap.adapter.FilterOneOnlyAdapter;
import com.welmevan.fap.adapter.MatchesAdapter;
import com.welmevan.fap.adapter.TeamPositionsAdapter;
import com.welmevan.fap.application.AppController;
import com.welmevan.fap.customViews.DividerItemDecoration;
import com.welmevan.fap.customViews.VerticalSpaceItemDecoration;
import com.welmevan.fap.listener.ArrayListListener;
import com.welmevan.fap.listener.JSONArrayListener;
import com.welmevan.fap.model.FilterOption;
import com.welmevan.fap.model.Match;
import com.welmevan.fap.model.Team;
import com.welmevan.fap.utils.APIFAP;
import com.welmevan.fap.utils.FAPJSONParser;

import java.util.ArrayList;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONArray;

public class SportFragment extends Fragment {

    private RecyclerView cupRecyclerView, matchesRecyclerView, pastMatchesRecyclerView, filterRecyclerView;
    /**
     * Created only once the sports have arrived in loadFilters and null until then; the load
     * methods and onConnectivityChanged treat that null as the sign that no list can be requested
     * yet.
     */
    private FilterOneOnlyAdapter adapterSportFilter;
    private TeamPositionsAdapter adapterCup;
    private MatchesAdapter adapterMatches, adapterPastMatches;
    private LinearLayoutManager cupLinearLayoutManager, linearLayoutManagerFilter, matchesLinearLayoutManager, pastMatchesLinearLayoutManager;
    /**
     * Paging state, one pair per list: hasMore turns false when a reply holds less than a full
     * page, and loading stays true from a request until its reply or error, blocking further
     * requests for that list.
     */
    private boolean cupHasMore = true, cupLoading = false, pastMatchesHasMore = true, pastMatchesLoading = false, matchesHasMore = true, matchesLoading = false;
    private View rootView;
    private ProgressBar loadingProgress;
    private TextView textViewItem1Selection, textViewItem2Selection;
    /**
     * Option lists for the two pickers, null until their first reply; each fetch replaces them
     * whole, and switchToMatchView and switchToCupView edit the competition list in place.
     */
    private ArrayList<FilterOption> subfilterCompetition, subfilterJourney;
    /**
     * The current picks sent with the requests; the cup request takes only the competition, not
     * the journey.
     */
    private FilterOption subfilterCompetitionSelection, subfilterJourneySelection;
    /**
     * Pages are zero-based and count pages, not rows; the two indices mark the pre-checked row
     * when a picker dialog opens and must be valid indices into the matching option list.
     */
    private int cupPage = 0, pastMatchesPage = 0, matchesPage = 0, subfilterCompetitionSelectedIndex = 0, subfilterJourneySelectedIndex = 0;
    /**
     * isInCupView selects the team group or the match groups; isExpanded tracks the past-matches
     * sheet, which starts collapsed.
     */
    private boolean isInCupView = false, isExpanded = false;

    public SportFragment() {
        // Required empty public constructor
    }

    public static SportFragment newInstance() {
        return new SportFragment();
    }


    /**
     * Runs the filter fetch on each call, including when the kept rootView is returned, so sports,
     * competitions and all three lists are fetched again and restart at page 0.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built and wired only once and kept in rootView, so a fragment whose view is
        // created again gets back the same view, adapters and paging state.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_sport, container, false);

            //FILTER
            linearLayoutManagerFilter = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            filterRecyclerView = rootView.findViewById(R.id.filterRecyclerView);
            filterRecyclerView.setLayoutManager(linearLayoutManagerFilter);
            // Draws the filter_divider drawable between the sport options.
            DividerItemDecoration decoration = new DividerItemDecoration(ContextCompat.getDrawable(requireContext(), R.drawable.filter_divider));
            filterRecyclerView.addItemDecoration(decoration);

            textViewItem1Selection = rootView.findViewById(R.id.textView_item_1_selection);
            textViewItem2Selection = rootView.findViewById(R.id.textView_item_2_selection);

            // Competition picker: the dialog's row index is used as an index into
            // subfilterCompetition, which works because the dialog names are built from that list
            // in order.
            rootView.findViewById(R.id.subfilter_item_1).setOnClickListener(view -> showSingleChoiceSelector(
                    getString(R.string.subfilter_select_competition),
                    subfilterCompetition,
                    subfilterCompetitionSelectedIndex,
                    (dialog, which) -> {
                        // success
                        textViewItem1Selection.setText(subfilterCompetition.get(which).getName());
                        subfilterCompetitionSelectedIndex = which;
                        subfilterCompetitionSelection = subfilterCompetition.get(which);

                        // Journeys depend on the competition, so they are refetched. The lists
                        // below reload right away, for every journey of the new competition.
                        loadJourneyFilters(AppController.getmInstance().getSelectedSportFilter().getCode(), subfilterCompetitionSelection.getCode());
                        // The old competition's journey must not narrow the new requests, so it is
                        // dropped before the reloads.
                        subfilterJourneySelection = null;

                        reloadPastMatchesInfo();
                        reloadMatchesInfo();
                        reloadCupInfo();
                    })
            );

            // Journey picker: a choice narrows both match lists; the cup table is reloaded as
            // well, but its request carries only sport and competition.
            rootView.findViewById(R.id.subfilter_item_2).setOnClickListener(view -> showSingleChoiceSelector(
                    getString(R.string.subfilter_select_run),
                    subfilterJourney,
                    subfilterJourneySelectedIndex,
                    (dialog, which) -> {
                        // success
                        textViewItem2Selection.setText(subfilterJourney.get(which).getName());
                        subfilterJourneySelectedIndex = which;
                        subfilterJourneySelection = subfilterJourney.get(which);

                        reloadPastMatchesInfo();
                        reloadMatchesInfo();
                        reloadCupInfo();
                    })
            );

            // One spinner serves all three lists: each request shows it and each reply or error
            // hides it, whatever the other lists are still doing.
            loadingProgress = rootView.findViewById(R.id.loadingProgress);

            //MATCHES
            adapterMatches = new MatchesAdapter();
            // Same adapter class for both match lists; each receives the selected sport through
            // setSportFilter.
            adapterPastMatches = new MatchesAdapter();

            // MATCHES
            matchesLinearLayoutManager = new LinearLayoutManager(getContext());
            matchesRecyclerView = rootView.findViewById(R.id.matchesRecyclerView);
            matchesRecyclerView.setLayoutManager(matchesLinearLayoutManager);
            // The left/right margin dimension doubles as the vertical gap between rows of both
            // match lists.
            int margin = getResources().getDimensionPixelSize(R.dimen.margin_l_r);
            matchesRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(margin, false));
            matchesRecyclerView.setAdapter(adapterMatches);
            // With no item animator, rows cleared by a reload and rows appended by a new page
            // change without animation.
            matchesRecyclerView.setItemAnimator(null);

            matchesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    // Fires once the last item becomes visible. An empty list shows no position
                    // (-1, which is also its count less one), so the first page must come from an
                    // explicit load rather than from scrolling.
                    if (!matchesLoading && adapterMatches.getItemCount() > 0 && matchesLinearLayoutManager.findLastVisibleItemPosition() == adapterMatches.getItemCount() - 1) {
                        Log.d("LoadMore", "Scroll");
                        loadMatchesInfo(true);
                    }
                }
            });

            // PAST MATCHES
            rootView.findViewById(R.id.layoutBottomSheet).setOnClickListener(v -> animateBottomSheet());

            pastMatchesLinearLayoutManager = new LinearLayoutManager(getContext());
            pastMatchesRecyclerView = rootView.findViewById(R.id.pastMatchesRecyclerView);
            pastMatchesRecyclerView.setLayoutManager(pastMatchesLinearLayoutManager);
            margin = getResources().getDimensionPixelSize(R.dimen.margin_l_r);
            pastMatchesRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(margin, false));
            pastMatchesRecyclerView.setAdapter(adapterPastMatches);
            pastMatchesRecyclerView.setItemAnimator(null);

            pastMatchesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    // Same rule as the upcoming list: only a non-empty list, scrolled to its last
                    // row and with no request in flight, asks for the next page.
                    if (!pastMatchesLoading && adapterPastMatches.getItemCount() > 0 && pastMatchesLinearLayoutManager.findLastVisibleItemPosition() == adapterPastMatches.getItemCount() - 1) {
                        Log.d("LoadMore", "Scroll");
                        loadPastMatchesInfo(true);
                    }
                }

            });

            // CUP
            adapterCup = new TeamPositionsAdapter();

            cupLinearLayoutManager = new LinearLayoutManager(getContext());
            cupRecyclerView = rootView.findViewById(R.id.recyclerViewCup);
            cupRecyclerView.setLayoutManager(cupLinearLayoutManager);
            cupRecyclerView.setAdapter(adapterCup);


            cupRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Cup table paging; loadCupInfo's own guard still drops the call when
                    // cupHasMore is false.
                    if (!cupLoading && adapterCup.getItemCount() > 0 && cupLinearLayoutManager.findLastVisibleItemPosition() == adapterCup.getItemCount() - 1) {
                        Log.d("LoadMore", "Scroll");
                        loadCupInfo(true);
                    }
                }

            });

        }

        //Load information
        loadFilters();

        return rootView;
    }

    /**
     * Used when a filter or the view mode changes: empties the past list, resets its paging to
     * page 0 and asks for that page.
     */
    private void reloadPastMatchesInfo() {

        adapterPastMatches.clear();

        // A request still in flight for the old filters is cancelled by the new one, which shares
        // its tag, so it must not hold this one back.
        pastMatchesHasMore = true;
        pastMatchesLoading = false;
        pastMatchesPage = 0;

        loadPastMatchesInfo(false);
    }

    /**
     * loadMore true moves to the next page before the request; false requests the current page,
     * which after a reload is 0. Example: with pages 0 and 1 shown, a scroll sends page 2; if that
     * fails, treatPastMatchesError steps back to 1, so the next scroll asks for 2 again.
     */
    private void loadPastMatchesInfo(boolean loadMore) {

        // The loading flag stops a second request while one is in flight. Scroll events fire many
        // times near the bottom, so without it the same page would be fetched and appended more
        // than once. Nothing is asked for before the sports have arrived.
        if (!pastMatchesLoading && pastMatchesHasMore && adapterSportFilter != null) {

            pastMatchesLoading = true;
            loadingProgress.setVisibility(View.VISIBLE);
            // The past list's own no-results layout is hidden while a request is out; the reply's
            // verify call decides whether it shows again.
            rootView.findViewById(R.id.noResultsLayoutPastMatches).setVisibility(View.GONE);

            if (loadMore) {
                pastMatchesPage++;
            }

            // Sends the page with the selected sport, competition and journey; the listener routes
            // the reply and the error to the two treat methods.
            APIFAP.getListPastMatches(pastMatchesPage, adapterSportFilter.getSelection(), subfilterCompetitionSelection, subfilterJourneySelection, new JSONArrayListener() {
                @Override
                public void onResponse(JSONArray response) {
                    treatPastMatchesResponse(response);
                }
                @Override
                public void onErrorResponse(VolleyError error) {
                    treatPastMatchesError(error);
                }
            });
        }
    }

    private void treatPastMatchesResponse(JSONArray response) {
        Log.d("RESPOSTA", response.toString());

        loadingProgress.setVisibility(View.GONE);
        ArrayList<Match> list = FAPJSONParser.parseListMatches(response);
        // A full page means more may follow. Example: if the page size were 10, a reply of 10
        // matches keeps paging on and one of 7 stops it; the empty check also stops it for a reply
        // of 0.
        pastMatchesHasMore = !list.isEmpty() && list.size() == APIFAP.totalToLoadPerPage;

        adapterPastMatches.addItems(list);
        // Cleared only after the rows are added, so the scroll listener can then ask for the
        // following page.
        pastMatchesLoading = false;

        verifyPastMatchInfo();
    }

    private void treatPastMatchesError(VolleyError error) {
        loadingProgress.setVisibility(View.GONE);
        Log.d("loadMatchInfo(ERROR)", error.toString());
        // Undoes the page step made before the request; a failed first page goes from 0 to -1 and
        // is clamped back to 0. hasMore is left as it was, so the same page can be asked for
        // again.
        pastMatchesPage--;
        if (pastMatchesPage < 0) pastMatchesPage = 0;
        pastMatchesLoading = false;
    }

    /**
     * Same reset as reloadPastMatchesInfo, for the upcoming list.
     */
    private void reloadMatchesInfo() {

        adapterMatches.clear();

        matchesHasMore = true;
        matchesLoading = false;
        matchesPage = 0;

        loadMatchesInfo(false);
    }

    private void loadMatchesInfo(boolean loadMore) {

        // Same guard as the past list: no request while one is out, after a short page, or before
        // the sports exist.
        if (!matchesLoading && matchesHasMore && adapterSportFilter != null) {

            matchesLoading = true;
            loadingProgress.setVisibility(View.VISIBLE);
            // noResultsLayout is shared with the cup table; loadCupInfo and verifyCupInfo use it
            // too.
            rootView.findViewById(R.id.noResultsLayout).setVisibility(View.GONE);

            if (loadMore) {
                matchesPage++;
            }

            // Same parameters as the past-matches request, sent through getListMatches.
            APIFAP.getListMatches(matchesPage, adapterSportFilter.getSelection(), subfilterCompetitionSelection, subfilterJourneySelection, new JSONArrayListener() {
                @Override
                public void onResponse(JSONArray response) {
                    treatMatchesResponse(response);
                }
                @Override
                public void onErrorResponse(VolleyError error) {
                    treatMatchesError(error);
                }
            });
        }
    }

    private void treatMatchesResponse(JSONArray response) {

        Log.d("RESPOSTA", response.toString());

        loadingProgress.setVisibility(View.GONE);
        ArrayList<Match> list = FAPJSONParser.parseListMatches(response);
        // Same full-page rule as treatPastMatchesResponse.
        matchesHasMore = !list.isEmpty() && list.size() == APIFAP.totalToLoadPerPage;

        adapterMatches.addItems(list);
        matchesLoading = false;

        verifyMatchInfo();
    }

    private void treatMatchesError(VolleyError error) {
        loadingProgress.setVisibility(View.GONE);
        Log.d("loadMatchInfo(ERROR)", error.toString());
        // Same page rollback and clamp as treatPastMatchesError.
        matchesPage--;
        if (matchesPage < 0) matchesPage = 0;
        matchesLoading = false;
    }

    /**
     * Shows the shared no-results layout or the upcoming list according to the adapter's count; in
     * cup view that layout belongs to the table, so nothing is touched.
     */
    private void verifyMatchInfo() {

        if (isInCupView) {
            return;
        }

        if (adapterMatches.getItemCount() == 0) {
            rootView.findViewById(R.id.noResultsLayout).setVisibility(View.VISIBLE);
            matchesRecyclerView.setVisibility(View.GONE);
        }
        else {
            rootView.findViewById(R.id.noResultsLayout).setVisibility(View.GONE);
            matchesRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same check for the past list, using its own no-results layout.
     */
    private void verifyPastMatchInfo() {

        if (isInCupView) {
            return;
        }

        if (adapterPastMatches.getItemCount() == 0) {
            rootView.findViewById(R.id.noResultsLayoutPastMatches).setVisibility(View.VISIBLE);
            pastMatchesRecyclerView.setVisibility(View.GONE);
        }
        else {
            rootView.findViewById(R.id.noResultsLayoutPastMatches).setVisibility(View.GONE);

            // With rows present, the list is made visible only while expandable_layout, the panel
            // toggled by openCloseFilters, is collapsed.
            ExpandableLayout expandableLayout = rootView.findViewById(R.id.expandable_layout);
            if (!expandableLayout.isExpanded())
                pastMatchesRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same reset for the cup table; in match view the request is still made, and only its empty
     * state is left alone.
     */
    private void reloadCupInfo() {

        adapterCup.clear();

        cupHasMore = true;
        cupLoading = false;
        cupPage = 0;

        loadCupInfo(false);
    }

    private void loadCupInfo(boolean loadMore) {

        // Same guard as the match lists.
        if (!cupLoading && cupHasMore && adapterSportFilter != null) {

            cupLoading = true;
            loadingProgress.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.noResultsLayout).setVisibility(View.GONE);

            if (loadMore) {
                cupPage++;
            }

            // The team request takes page, sport and competition only, with no journey.
            APIFAP.getListTeams(cupPage, adapterSportFilter.getSelection(), subfilterCompetitionSelection, new JSONArrayListener() {
                @Override
                public void onResponse(JSONArray response) {
                    treatCupResponse(response);
                }
                @Override
                public void onErrorResponse(VolleyError error) {
                    treatCupError(error);
                }
            });
        }
    }

    private void treatCupResponse(JSONArray response) {

        Log.d("RESPOSTA", response.toString());

        loadingProgress.setVisibility(View.GONE);
        ArrayList<Team> list = FAPJSONParser.parseListTeam(response);
        // Same full-page rule as the match lists.
        cupHasMore = !list.isEmpty() && list.size() == APIFAP.totalToLoadPerPage;

        adapterCup.addItems(list);
        cupLoading = false;

        verifyCupInfo();
    }

    private void treatCupError(VolleyError error) {
        loadingProgress.setVisibility(View.GONE);
        Log.d("loadCupInfo(ERROR)", error.toString());
        // Same rollback and clamp as the match errors.
        cupPage--;
        if (cupPage < 0) cupPage = 0;
        cupLoading = false;
    }

    /**
     * Acts only in cup view. The empty state shows when the adapter counts exactly one item; a
     * count of 0, as right after a reload, leaves the table shown.
     */
    private void verifyCupInfo() {

        if (!isInCupView) {
            return;
        }

        if (adapterCup.getItemCount() - 1 == 0) {
            rootView.findViewById(R.id.noResultsLayout).setVisibility(View.VISIBLE);
            cupRecyclerView.setVisibility(View.GONE);
        }
        else {
            rootView.findViewById(R.id.noResultsLayout).setVisibility(View.GONE);
            cupRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the sports through AppController and, on reply, builds the sport selector, picks the
     * sport, asks for its competitions and reloads the three lists.
     */
    private void loadFilters() {

        AppController.getmInstance().getSportFilters(new ArrayListListener() {
            @Override
            public void onResponse(List list) {
                // The listener hands over a raw List; the cast expects an ArrayList of
                // FilterOption.
                ArrayList<FilterOption> sportFilters = (ArrayList<FilterOption>) list;

                // With no sports there is nothing to request: adapterSportFilter stays null, the
                // empty states are checked and the spinner is hidden.
                if (sportFilters.size() == 0) {
                    verifyCupInfo();
                    verifyMatchInfo();
                    verifyPastMatchInfo();
                    loadingProgress.setVisibility(View.GONE);
                    return;
                }

                // The stored sport is kept if its code is among the sports received; otherwise the
                // first sport is used. Example: a stored code absent from a list of three sports
                // gives sportFilters.get(0).
                FilterOption newSelected =  AppController.getmInstance().getSelectedSportFilter();

                boolean contains = false;
                for (FilterOption option : sportFilters) {
                    if (option.getCode().equals(newSelected.getCode())) {
                        contains = true;
                        break;
                    }
                }

                if (!contains) {
                    newSelected =  sportFilters.get(0);
                }

                // Both match adapters get the sport before any rows arrive.
                adapterPastMatches.setSportFilter(newSelected);
                adapterMatches.setSportFilter(newSelected);

                // Once this field is set, the load methods may send requests, as they check it.
                adapterSportFilter = new FilterOneOnlyAdapter(getActivity(), sportFilters, newSelected, false, new FilterOneOnlyAdapter.FilterAdapterInteractionListener() {
                    @Override
                    public void filterSelected(FilterOption option) {

                        //Reset matches
                        adapterPastMatches.setSportFilter(option);
                        adapterMatches.setSportFilter(option);

                        // The choice is stored, so the next loadFilters starts from it.
                        AppController.getmInstance().saveSelectedSportFilter(option);

                        // The competitions and journeys are refetched for the new sport; the lists
                        // reload right away for all of them, but for the cup view's table: it has no
                        // "all" entry and waits for the competition that loadSubfilters selects.
                        loadSubfilters(option.getCode());
                        subfilterCompetitionSelection = null;
                        subfilterJourneySelection = null;

                        if (!isInCupView) {
                            reloadCupInfo();
                        }
                        reloadPastMatchesInfo();
                        reloadMatchesInfo();
                    }
                });
                filterRecyclerView.setAdapter(adapterSportFilter);

                // Competitions for the chosen sport; in cup view their reply reloads the table
                // again with the first competition.
                loadSubfilters(newSelected.getCode());

                // Reloads: a view created again finds the lists holding data, which is refreshed
                // from page 0 rather than fetched again on top of it.
                reloadPastMatchesInfo();
                reloadMatchesInfo();
                reloadCupInfo();
            }
            @Override
            public void onErrorResponse(VolleyError error) {
                // String.valueOf turns a null message into the text "null".
                Log.e("SportFragment", String.valueOf(error.getLocalizedMessage()));
                // As with no sports: the empty states show; onConnectivityChanged asks again.
                verifyCupInfo();
                verifyMatchInfo();
                verifyPastMatchInfo();
                loadingProgress.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Fetches the competitions for a sport code, passing isInCupView to AppController along with
     * it.
     */
    private void loadSubfilters(String sportTid) {
        AppController.getmInstance().getCompetitionFilters(isInCupView, sportTid, new ArrayListListener() {
            @Override
            public void onResponse(List competitions) {
                // Picking a competition resets it to the first entry and fetches its journeys. An
                // empty list disables the competition selector and leaves the previous selection
                // fields unchanged. The cup view's table is reloaded for the new selection.
                subfilterCompetition = (ArrayList<FilterOption>) competitions;

                if (subfilterCompetition.size() == 0) {
                    // Disabling also writes the no-competitions text into the picker label.
                    setSubfilter1Enabled(false);
                }
                else {
                    setSubfilter1Enabled(true);
                    textViewItem1Selection.setText(subfilterCompetition.get(0).getName());
                    subfilterCompetitionSelection = subfilterCompetition.get(0);
                    subfilterCompetitionSelectedIndex = 0;

                    // Journeys are fetched for the first competition; the match lists are not
                    // reloaded here.
                    loadJourneyFilters(sportTid, subfilterCompetitionSelection.getCode());
                }

                // In match view the lists were already reloaded when the filter changed; in cup
                // view the table waits for this reply, as the sport listener skips its reload.
                if (isInCupView) {
                    reloadCupInfo();
                }
            }
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("SportFragment", String.valueOf(error.getLocalizedMessage()));
            }
        });
    }

    /**
     * Fetches the journeys of a competition and selects the first; the lists are not reloaded when
     * it arrives, so the choice applies from the next request.
     */
    private void loadJourneyFilters(String sportTid, String competitionTid) {
        AppController.getmInstance().getJourneyFilters(sportTid, competitionTid, new ArrayListListener() {
            @Override
            public void onResponse(List journeys) {
                subfilterJourney = (ArrayList<FilterOption>) journeys;

                // An empty reply still replaces subfilterJourney but leaves the label, the
                // selection and the index as they were.
                if (subfilterJourney.size() == 0) {
                    return;
                }

                textViewItem2Selection.setText(subfilterJourney.get(0).getName());
                subfilterJourneySelection = subfilterJourney.get(0);
                subfilterJourneySelectedIndex = 0;
            }
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("SportFragment", String.valueOf(error.getLocalizedMessage()));
            }
        });
    }

    /**
     * Shows a single-choice dialog of the options' names; a tap runs the callback with the tapped
     * index and then closes the dialog.
     */
    private void showSingleChoiceSelector(String title,
                                          ArrayList<FilterOption> filterOptions,
                                          int checkedItem,
                                          DialogInterface.OnClickListener callback) {

        // Before its list has arrived a picker has nothing to offer.
        if (filterOptions == null) {
            return;
        }

        // Names are copied in list order, so a dialog index is also an index into filterOptions.
        String[] array = new String[filterOptions.size()];

        int it = 0;
        for (FilterOption option : filterOptions) {
            array[it] = option.getName();
            it++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(title);
        // The dialog has no buttons: the tap itself confirms the choice.
        builder.setSingleChoiceItems(array, checkedItem, (dialog, which) -> {
            callback.onClick(dialog, which);
            dialog.dismiss();
        });

        builder.create();
        builder.show();
    }

    /**
     * When disabled, dims the competition picker to half opacity and blocks its clicks; enabling
     * leaves the label text to the caller.
     */
    private void setSubfilter1Enabled(boolean isEnabled) {
        if (isEnabled) {
            rootView.findViewById(R.id.subfilter_item_1).setAlpha(1f);
            rootView.findViewById(R.id.subfilter_item_1).setEnabled(true);
        } else {
            textViewItem1Selection.setText(R.string.subfilter_no_competitions);
            rootView.findViewById(R.id.subfilter_item_1).setAlpha(.5f);
            rootView.findViewById(R.id.subfilter_item_1).setEnabled(false);
        }
    }

    /**
     * Moves the top edge of the past-matches card between two anchors: collapsed, it sits on the
     * bottom of guideline_collapsed_results; expanded, 10 dp below the bottom of
     * expandable_layout, with the list shown.
     */
    private void animateBottomSheet() {

        CardView layoutBottomSheet = rootView.findViewById(R.id.layoutBottomSheet);
        TextView textViewResults = layoutBottomSheet.findViewById(R.id.textViewResults);
        ImageView imageViewArrow = layoutBottomSheet.findViewById(R.id.imageViewArrow);

        AutoTransition autoTransition = new AutoTransition();
        // Layout changes animate over 200 ms.
        autoTransition.setDuration(200);

        if (isExpanded) {
            isExpanded = false;

            textViewResults.setVisibility(View.VISIBLE);
            // Collapsed shows the results label and the up arrow; expanded hides the label and
            // shows the down arrow.
            imageViewArrow.setImageResource(R.drawable.ic_arrow_up_red);

            Guideline collapsedGuideLine = rootView.findViewById(R.id.guideline_collapsed_results);

            ConstraintSet set = new ConstraintSet();
            // Cloning copies the current constraints of the root layout, which must be a
            // ConstraintLayout for the casts to hold, so only the sheet's top edge changes.
            set.clone((ConstraintLayout) rootView);
            set.connect(layoutBottomSheet.getId(), ConstraintSet.TOP, collapsedGuideLine.getId(), ConstraintSet.BOTTOM, 0);

            // The transition is begun before the new constraints are applied, so the move is
            // animated.
            TransitionManager.beginDelayedTransition((ConstraintLayout) rootView, autoTransition);
            set.applyTo((ConstraintLayout) rootView);

            pastMatchesRecyclerView.setVisibility(View.GONE);

        } else {
            isExpanded = true;

            textViewResults.setVisibility(View.INVISIBLE);
            imageViewArrow.setImageResource(R.drawable.ic_arrow_down_red);

            ExpandableLayout expandableLayout = rootView.findViewById(R.id.expandable_layout);
            // 10 dp converted to pixels; on a screen with density 2.0 this is 20 px.
            int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, requireContext().getResources().getDisplayMetrics());

            ConstraintSet set = new ConstraintSet();
            set.clone((ConstraintLayout) rootView);
            set.connect(layoutBottomSheet.getId(),ConstraintSet.TOP, expandableLayout.getId(), ConstraintSet.BOTTOM, spacing);

            TransitionManager.beginDelayedTransition((ConstraintLayout) rootView, autoTransition);
            set.applyTo((ConstraintLayout) rootView);

            pastMatchesRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Public toggle for the panel; it reads rootView, so it works only after onCreateView.
     */
    public void openCloseFilters() {
        ExpandableLayout expandableLayout = rootView.findViewById(R.id.expandable_layout);
        expandableLayout.toggle();
    }

    /**
     * Asks again for each list that is empty, keeping its page, and leaves lists with rows as they
     * are. A list whose last reply was short has hasMore false, so its load call sends nothing.
     */
    public void onConnectivityChanged() {

        // Without the sports no list can be asked for: they are asked for first.
        if (adapterSportFilter == null) {
            loadFilters();
            return;
        }

        if (adapterMatches.isEmpty()) {
            loadMatchesInfo(false);
        }

        if (adapterPastMatches.isEmpty()) {
            loadPastMatchesInfo(false);
        }

        if (adapterCup.isEmpty()) {
            loadCupInfo(false);
        }
    }

    /**
     * Shows the match groups and the journey picker and enables the competition picker, even when
     * its list is empty.
     */
    public void switchToMatchView() {
        isInCupView = false;
        rootView.findViewById(R.id.subfilter_item_2).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.groupTeams).setVisibility(View.GONE);
        rootView.findViewById(R.id.groupMatches).setVisibility(View.VISIBLE);

        setSubfilter1Enabled(true);

        // Match view offers an extra leading "all competitions" entry with an empty code.
        // switchToCupView removes that entry by checking for the empty code, so the two methods
        // must stay paired. Before the competitions have arrived there is no list to add it to.
        if (subfilterCompetition != null) {
            subfilterCompetition.add(0, new FilterOption("", "Todas"));
            textViewItem1Selection.setText(subfilterCompetition.get(0).getName());
            subfilterCompetitionSelectedIndex = 0;
            subfilterCompetitionSelection = subfilterCompetition.get(0);
        }

        // All three lists restart from page 0 with the new competition selection.
        reloadPastMatchesInfo();
        reloadMatchesInfo();
        reloadCupInfo();

        // Run after the reloads, so the newly active views are set from the cleared adapters; each
        // reply checks them again.
        verifyCupInfo();
        verifyMatchInfo();
        verifyPastMatchInfo();
    }

    /**
     * Shows the team table without the journey picker, as the team request takes no journey.
     */
    public void switchToCupView() {
        isInCupView = true;
        rootView.findViewById(R.id.subfilter_item_2).setVisibility(View.GONE);
        rootView.findViewById(R.id.groupMatches).setVisibility(View.GONE);
        rootView.findViewById(R.id.groupTeams).setVisibility(View.VISIBLE);

        // With no competitions only the label changes; the picker's enabled state is left as it
        // was.
        if (subfilterCompetition == null || subfilterCompetition.size() == 0) {
            textViewItem1Selection.setText(getString(R.string.subfilter_no_competitions));
        }
        else {
            // Drops the all-competitions entry added by switchToMatchView, found by its empty
            // code, so the table uses the first real competition.
            if (subfilterCompetition.get(0).getCode().equals("")) {
                subfilterCompetition.remove(0);
            }

            if (subfilterCompetition.size() > 0) {
                setSubfilter1Enabled(true);
                textViewItem1Selection.setText(subfilterCompetition.get(0).getName());
                subfilterCompetitionSelectedIndex = 0;
                subfilterCompetitionSelection = subfilterCompetition.get(0);
            }
            else {
                // Removing that entry can leave the list empty, which disables the picker.
                setSubfilter1Enabled(false);
            }
        }

        // Reloaded with the first real competition selected; the journey selection is left as it
        // was.
        reloadPastMatchesInfo();
        reloadMatchesInfo();
        reloadCupInfo();

        verifyCupInfo();
        verifyMatchInfo();
        verifyPastMatchInfo();
    }

}
