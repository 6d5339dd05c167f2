/*
 * Shows a paged news list narrowed by two rows of filter buttons. The first row is filled at once
 * from AppController and reports a single selected option; the second is fetched asynchronously
 * and reports a list of selections. Any filter change clears the list and restarts paging from
 * page 0, and scrolling to the last item requests the next page with both rows' current
 * selections. The loading and hasMore flags keep one request at a time and stop paging after a
 * short page; taps on a news item go to the host activity.
 */
package com.welmevan.fap;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.welmevan.fap.adapter.FilterAdapter;
import com.welmevan.fap.adapter.FilterOneOnlyAdapter;
import com.welmevan.fap.adapter.NewsAdapter;
import com.welmevan.fap.application.AppController;
import com.welmevan.fap.customViews.DividerItemDecoration;
import com.welmevan.fap.customViews.VerticalSpaceItemDecoration;
import com.welmevan.fap.listener.ArrayListListener;
import com.welmevan.fap.listener.JSONArrayListener;
import com.welmevan.fap.model.FilterOption;
import com.welmevan.fap.model.News;
import com.welmevan.fap.utils.APIFAP;
import com.welmevan.fap.utils.FAPJSONParser;

import java.util.ArrayList;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONArray;

/**
 * Use the {@link NewsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NewsFragment extends Fragment {

    private OnNewsFragmentInteractionListener mListener;
    private RecyclerView recyclerViewNews;
    private NewsAdapter adapterNews;
    private LinearLayoutManager linearLayoutManagerNews;
    /**
     * Becomes false once a page comes back shorter than the page size; loadInfo then does nothing
     * until reloadInfo sets it again.
     */
    private boolean hasMore = true;
    /**
     * True while a request is in flight and blocks scroll-triggered loads; reloadInfo clears it
     * first, so a filter change always sends a request.
     */
    private boolean loading = false;
    /**
     * Zero-based page index sent to the API; it is advanced before each load-more request and
     * stepped back on error.
     */
    private int page = 0;
    private FilterAdapter adapterTwoFilter;
    private FilterOneOnlyAdapter adapterOneFilter;
    private RecyclerView recyclerViewOneFilter;
    private RecyclerView recyclerViewTwoFilter;
    private LinearLayoutManager linearLayoutManagerOneFilter;
    private LinearLayoutManager linearLayoutManagerTwoFilter;
    private View rootView;
    private ProgressBar loadingProgress;
    private ProgressBar filterTwoProgress;

    public NewsFragment() {
        // Required empty public constructor
    }

    public static NewsFragment newInstance() {
        return new NewsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The views are built only once; later calls return the cached view with its list, filters
        // and scroll listener already in place.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_news, container, false);


            //Fill filter one buttons
            recyclerViewOneFilter = (RecyclerView) rootView.findViewById(R.id.filterOneRecylcerView);
            linearLayoutManagerOneFilter = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
            // Options for the first row come straight from AppController, and selecting one
            // restarts the list.
            adapterOneFilter = new FilterOneOnlyAdapter(getActivity(),
                    AppController.getmInstance().getFilterOptions1(),
                    null, true, new FilterOneOnlyAdapter.FilterAdapterInteractionListener() {
                @Override
                public void filterSelected(FilterOption filterOption) {
                    reloadInfo();
                }
            });
            recyclerViewOneFilter.setLayoutManager(linearLayoutManagerOneFilter);
            recyclerViewOneFilter.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(getActivity(), R.drawable.filter_divider)));
            recyclerViewOneFilter.setAdapter(adapterOneFilter);

            //Fill filter two buttons
            filterTwoProgress = (ProgressBar) rootView.findViewById(R.id.twoprogressbar);
            recyclerViewTwoFilter = (RecyclerView) rootView.findViewById(R.id.filterTwoRecylcerView);
            linearLayoutManagerTwoFilter = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
            // The second row starts empty and is filled by loadFilterTwoOptions once its options
            // arrive.
            adapterTwoFilter = new FilterAdapter(getActivity(), new ArrayList<FilterOption>(), new ArrayList<FilterOption>(), new FilterAdapter.FilterAdapterInteractionListener() {
                @Override
                public void filterSelected(ArrayList<FilterOption> selected) {
                    reloadInfo();
                }
            });
            recyclerViewTwoFilter.setLayoutManager(linearLayoutManagerTwoFilter);
            recyclerViewTwoFilter.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(getActivity(), R.drawable.filter_divider)));
            recyclerViewTwoFilter.setAdapter(adapterTwoFilter);
            loadFilterTwoOptions();

            loadingProgress = (ProgressBar) rootView.findViewById(R.id.loadingProgress);
            recyclerViewNews = (RecyclerView) rootView.findViewById(R.id.newsRecyclerView);
            linearLayoutManagerNews = new LinearLayoutManager(getActivity());
            adapterNews = new NewsAdapter(getActivity(), new ArrayList<News>(), new NewsAdapter.NewsAdapterListener() {
                @Override
                public void onNewsClick(News news) {
                    mListener.openNews(news);
                }
            });
            recyclerViewNews.setLayoutManager(linearLayoutManagerNews);
            recyclerViewNews.addItemDecoration(new VerticalSpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.margin_l_r), false));
            recyclerViewNews.setAdapter(adapterNews);
            recyclerViewNews.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recView, int dx, int dy) {
                    super.onScrolled(recView, dx, dy);
                    // Fires when the last loaded item is on screen. For example, with 10 items it
                    // fires when position 9 is visible. The loading check stops repeated scroll
                    // events from sending duplicate requests, and loadInfo itself refuses when
                    // hasMore is false.
                    if (!loading && adapterNews.getItemCount() > 0 && linearLayoutManagerNews.findLastVisibleItemPosition() == adapterNews.getItemCount() - 1) {
                        Log.d("LoadMore", "Scroll");
                        loadInfo(true);
                    }
                }
            });

            // Requests the first page with the current filters, without advancing page.
            loadInfo(false);
        }

        return rootView;
    }

    /**
     * Forces loading to false so loadInfo is not skipped while a request for the old filters is
     * still running.
     */
    private void reloadInfo() {

        // The list is cleared before the request. A response still in flight from the old filters
        // is cancelled by the new request, which shares its tag.
        adapterNews.clear();
        hasMore = true;
        page = 0;
        loading = false;
        loadInfo(false);
    }

    /**
     * Sends one request for the current page with both rows' selections. With loadMore the page is
     * advanced first, so the first scroll load after page 0 asks for page 1; without it the
     * current page is requested again, which is page 0 after a reset.
     */
    private void loadInfo(boolean loadMore) {
        if (!loading && hasMore) {
            loading = true;

            loadingProgress.setVisibility(View.VISIBLE);
            if (loadMore)
                page++;
            APIFAP.getListNews(page, adapterOneFilter.getSelection(), adapterTwoFilter.getSelection(), new JSONArrayListener() {
                @Override
                public void onResponse(JSONArray response) {
                    treatResponse(response);
                }

                @Override
                public void onErrorResponse(VolleyError errorResponse) {
                    treatError(errorResponse);
                }
            });
        }
    }

    private void treatResponse(JSONArray response) {

        Log.d("RESPOSTA", response.toString());
        loadingProgress.setVisibility(View.GONE);

        ArrayList<News> newNews = FAPJSONParser.parseListNews(response);
        // Only a completely full page, exactly APIFAP.totalToLoadPerPage items, keeps paging
        // enabled; a shorter or empty page marks the end.
        hasMore = !newNews.isEmpty() && newNews.size() == APIFAP.totalToLoadPerPage;
        adapterNews.addNewNews(newNews);
        loading = false;
        // Switches between the list and the no-results layout based on the total item count after
        // appending.
        verifyInfo();
    }

    private void verifyInfo() {
        if (adapterNews.getItemCount() == 0) {
            rootView.findViewById(R.id.noResultsLayout).setVisibility(View.VISIBLE);
            recyclerViewNews.setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.noResultsLayout).setVisibility(View.GONE);
            recyclerViewNews.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Undoes the page advance so the same page is requested again on the next scroll. The clamp
     * covers a failed first load, which never advanced and would otherwise leave page at -1.
     */
    private void treatError(VolleyError error) {
        loadingProgress.setVisibility(View.GONE);
        Log.d("loadInfo(ERROR)", error.toString());
        page--;
        if (page < 0)
            page = 0;
        loading = false;
    }

    /**
     * On success the spinner is replaced by the row and the options are appended. On failure both
     * the spinner and the row are hidden, and onConnectivityChanged retries while the row has no
     * options.
     */
    private void loadFilterTwoOptions() {
        AppController.getmInstance().getFilterOptions2(new ArrayListListener() {
            @Override
            public void onResponse(List options) {
                filterTwoProgress.setVisibility(View.GONE);
                recyclerViewTwoFilter.setVisibility(View.VISIBLE);
                // Unchecked cast: the listener passes a raw List that must be an ArrayList of
                // FilterOption objects.
                adapterTwoFilter.addAll((ArrayList<FilterOption>) options);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                filterTwoProgress.setVisibility(View.GONE);
                recyclerViewTwoFilter.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnNewsFragmentInteractionListener) {
            mListener = (OnNewsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnNewsFragmentInteractionListener");
        }
    }

    /**
     * Opens or closes the filter panel; it needs rootView, so it works only after onCreateView has
     * run.
     */
    public void openCloseFilters() {
        ((ExpandableLayout) rootView.findViewById(R.id.expandable_layout)).toggle();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Retries whatever has not loaded: the second filter row if it has no options, and the news
     * list if it is empty. The list retry still goes through loadInfo, so it is skipped while a
     * request runs or after an earlier empty page set hasMore to false.
     */
    public void onConnectivityChanged() {
        if (adapterTwoFilter.isEmpty()) {
            loadFilterTwoOptions();
        }
        if (adapterNews.isEmpty()) {
            loadInfo(false);
        }
    }

    /**
     * Host activity callback for a tapped news item.
     */
    public interface OnNewsFragmentInteractionListener {
        void openNews(News news);
    }
}
