/*
 * Shows a paged list of notifications for one user, whose id comes from the arguments set by
 * newInstance. The first page is requested when the view is first built, and scrolling to the last
 * item requests the next one. The loading and hasMore flags keep at most one request in flight and
 * stop paging after a page shorter than the page size. Taps on an item go to the host activity.
 */
package com.welmevan.fap;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.welmevan.fap.adapter.NotificationsAdapter;
import com.welmevan.fap.customViews.VerticalSpaceItemDecoration;
import com.welmevan.fap.listener.JSONArrayListener;
import com.welmevan.fap.model.Notification;
import com.welmevan.fap.utils.APIFAP;
import com.welmevan.fap.utils.FAPJSONParser;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link NotificationsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NotificationsFragment extends Fragment {
    /**
     * Argument key under which newInstance stores the user id and onCreate reads it back.
     */
    private static final String ARG_USER_UID = "ARG_USER_UID";
    private OnNotificationsInteractionListener mListener;
    private RecyclerView recyclerView;
    private NotificationsAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    private boolean hasMore = true;
    private boolean loading = false;
    private int page = 0;
    private View rootView;
    private ProgressBar loadingProgress;

    /**
     * Empty until onCreate reads the argument; it stays empty if the fragment has no arguments,
     * and is sent unchanged with every request.
     */
    private String userUID = "";

    public NotificationsFragment() {
        // Required empty public constructor
    }

    public static NotificationsFragment newInstance(String userUid) {
        NotificationsFragment fragment = new NotificationsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_UID, userUid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            userUID = getArguments().getString(ARG_USER_UID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Built only once; later calls reuse the view, list and scroll listener.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_notifications, container, false);

            loadingProgress = (ProgressBar) rootView.findViewById(R.id.loadingProgress);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.notificationsRecyclerView);
            linearLayoutManager = new LinearLayoutManager(getActivity());
            adapter = new NotificationsAdapter(getActivity(), new ArrayList<Notification>(), new NotificationsAdapter.NotificationsAdapterListener() {
                @Override
                public void onNotificationClick(Notification notification) {
                    mListener.openNotification(notification);
                }
            });
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.margin_l_r), false));
            recyclerView.setAdapter(adapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recView, int dx, int dy) {
                    super.onScrolled(recView, dx, dy);
                    // Requests the next page once the last loaded item is on screen, for example
                    // position 19 of 20 items; the loading check stops repeated scroll events from
                    // sending duplicate requests.
                    if (!loading && adapter.getItemCount() > 0 && linearLayoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
                        Log.d("LoadMore", "Scroll");
                        loadInfo(true);
                    }
                }
            });

            loadInfo(false);
        }

        return rootView;
    }

    /**
     * Uses the same paging scheme as the news list, keyed by user id and with no filters or reset.
     * loadMore advances page before the request, so the first scroll load after page 0 asks for
     * page 1.
     */
    private void loadInfo(boolean loadMore) {
        if (!loading && hasMore) {
            loading = true;

            loadingProgress.setVisibility(View.VISIBLE);
            if (loadMore)
                page++;
            APIFAP.getListNotifications(page, userUID, new JSONArrayListener() {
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

        ArrayList<Notification> newNotifications = FAPJSONParser.parseListNotifications(response);
        // Only a full page keeps hasMore true. A shorter or empty page ends paging for the life of
        // this fragment, since nothing here sets hasMore back.
        hasMore = !newNotifications.isEmpty() && newNotifications.size() == APIFAP.totalToLoadPerPage;
        adapter.addAll(newNotifications);
        loading = false;
        // Shows the no-results layout instead of the list while no notification has been loaded.
        verifyInfo();
    }

    private void verifyInfo() {
        if (adapter.getItemCount() == 0) {
            rootView.findViewById(R.id.noResultsLayout).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.noResultsLayout).setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Steps page back so the failed page is retried on the next scroll. It is clamped at 0 for a
     * failed first load that never advanced.
     */
    private void treatError(VolleyError error) {
        loadingProgress.setVisibility(View.GONE);
        Log.d("loadInfo(ERROR)", error.toString());
        page--;
        if (page < 0)
            page = 0;
        loading = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnNotificationsInteractionListener) {
            mListener = (OnNotificationsInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnNotificationsInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Retries only while the list is empty, through loadInfo, so nothing happens if a request is
     * running or an earlier empty page cleared hasMore.
     */
    public void onConnectivityChanged() {
        if (adapter.isEmpty()) {
            loadInfo(false);
        }
    }

    /**
     * Host activity callback for a tapped notification.
     */
    public interface OnNotificationsInteractionListener {
        void openNotification(Notification notification);
    }
}
