/*
 * Acts as the process-wide holder of app state: a static instance set in onCreate, a lazily
 * created Volley queue, the logged-in user kept in memory and mirrored into MyPreferences, and the
 * option lists used by filter screens. The session cookie and CSRF token are derived from the
 * current user. Two filter lists are built locally from string resources, two are fetched once and
 * then served from memory, and the competition and journey lists are fetched on every call.
 * getmInstance returns null until onCreate has run.
 */
package com.welmevan.fap.application;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.welmevan.fap.R;
import com.welmevan.fap.listener.ArrayListListener;
import com.welmevan.fap.listener.JSONArrayListener;
import com.welmevan.fap.model.FilterOption;
import com.welmevan.fap.model.User;
import com.welmevan.fap.utils.APIFAP;
import com.welmevan.fap.utils.FAPJSONParser;
import com.welmevan.fap.utils.MyPreferences;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;

public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();

    /**
     * Assigned only in onCreate, so code running before that sees null.
     */
    private static AppController mInstance;

    private RequestQueue requestQueue;
    /**
     * Stays empty until onCreate reads the resource value.
     */
    private String restLanguage = "";
    private MyPreferences myPreferences;

    /**
     * A null list means not built or not fetched yet; the getters below fill these lazily.
     */
    private ArrayList<FilterOption> filterOptions1;
    private ArrayList<FilterOption> filterOptions2;
    private ArrayList<FilterOption> filterOptions3;
    private ArrayList<FilterOption> filterOptionsSport;
    private ArrayList<FilterOption> filterOptionsCompetition;
    private ArrayList<FilterOption> filterOptionsJourney;

    private User currentUser;

    /**
     * The default locale is set before any screen can format dates or text, and the current user
     * is restored from MyPreferences so the session values are ready immediately.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        restLanguage = getString(R.string.rest_lang);
        Locale.setDefault(new Locale(getString(R.string.app_locale)));

        myPreferences = new MyPreferences(getBaseContext());
        currentUser = myPreferences.getUser();
    }

    public static AppController getmInstance() {
        return mInstance;
    }

    public String getRestLanguage() {
        return restLanguage;
    }

    /**
     * Builds a cookie value as name=id, e.g. session name SESSx and id 42 give "SESSx=42"; returns
     * null when no user is set.
     */
    public String getSessionCookie(){
        if (currentUser == null) {
            return null;
        }else {
            return currentUser.getSessionName() + "=" + currentUser.getSessionId();
        }
    }

    public String getCSRFToken(){
        return currentUser != null ? currentUser.getCSRFToken() : null;
    }

    /**
     * A null or empty tag falls back to TAG, so untagged requests share one tag and can be
     * cancelled together through the queue.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag)
    {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    /**
     * Created on first use from the application context, so the queue lives as long as the process
     * rather than any one screen.
     */
    public RequestQueue getRequestQueue()
    {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    /**
     * Built once with localized labels; later calls return the same list instance, so changes a
     * caller makes to it persist.
     */
    public ArrayList<FilterOption> getFilterOptions1() {

        if (filterOptions1 == null) {
            filterOptions1 = new ArrayList<>();
            filterOptions1.add(new FilterOption("services_content_news", getString(R.string.filter_any_date)));
            filterOptions1.add(new FilterOption("services_news_last_hour", getString(R.string.filter_last_hour)));
            filterOptions1.add(new FilterOption("services_news_today", getString(R.string.filter_today)));
            filterOptions1.add(new FilterOption("services_news_week", getString(R.string.filter_this_week)));
            filterOptions1.add(new FilterOption("services_news_month", getString(R.string.filter_this_month)));
        }

        return filterOptions1;
    }

    /**
     * Only a successful response fills the cache; after an error it stays null and the next call
     * requests again. Once cached, the listener is answered synchronously. Two calls made before
     * the first response both issue requests.
     */
    public void getFilterOptions2(final ArrayListListener listListener){

        if (filterOptions2 == null){

            APIFAP.getFilterTwoOptions(new JSONArrayListener() {
                @Override
                public void onResponse(JSONArray response) {
                    filterOptions2 = FAPJSONParser.parseListFilterOptions(response);
                    listListener.onResponse(filterOptions2);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    listListener.onErrorResponse(error);
                }
            });
        } else {
            listListener.onResponse(filterOptions2);
        }
    }

    /**
     * Same caching as getFilterOptions2: fetched until one request succeeds, then answered
     * synchronously from memory.
     */
    public void getSportFilters(final ArrayListListener listListener){

        if (filterOptionsSport == null){
            APIFAP.getSportFilters(new JSONArrayListener() {
                @Override
                public void onResponse(JSONArray response) {
                    filterOptionsSport = FAPJSONParser.parseListFilterOptions(response);
                    listListener.onResponse(filterOptionsSport);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    listListener.onErrorResponse(error);
                }
            });
        } else {
            listListener.onResponse(filterOptionsSport);
        }
    }

    /**
     * Never served from memory, since the list depends on sportId; the field is overwritten on
     * each response. Outside the cup view an entry with empty id labelled "Todas" is inserted at
     * index 0, so a response of 2 competitions yields 3 options.
     */
    public void getCompetitionFilters(final boolean isInCupView, String sportId, final ArrayListListener listListener){

        APIFAP.getCompetitionFilters(sportId, new JSONArrayListener() {
            @Override
            public void onResponse(JSONArray response) {
                filterOptionsCompetition = FAPJSONParser.parseListFilterOptions(response);

                if (!isInCupView) {
                    filterOptionsCompetition.add(0, new FilterOption("", "Todas"));
                }

                listListener.onResponse(filterOptionsCompetition);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                listListener.onErrorResponse(error);
            }
        });
    }

    /**
     * The empty-id "Todas" entry is always prepended here, whatever the view.
     */
    public void getJourneyFilters(String sportId, String competitionId, final ArrayListListener listListener){

        APIFAP.getJourneyFilters(sportId, competitionId, new JSONArrayListener() {
            @Override
            public void onResponse(JSONArray response) {
                filterOptionsJourney = FAPJSONParser.parseListFilterOptions(response);
                filterOptionsJourney.add(0, new FilterOption("", "Todas"));
                listListener.onResponse(filterOptionsJourney);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                listListener.onErrorResponse(error);
            }
        });
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void updateNotificationToken(String token){
        myPreferences.updateNotificationsToken(token);
        // With no user logged in there is only the stored token to update.
        if (getCurrentUser() != null) {
            getCurrentUser().setNotificationsToken(token);
        }
    }

    /**
     * Keeps the in-memory user and the stored copy in step; with null, getSessionCookie and
     * getCSRFToken return null.
     */
    public void setLoggedUser(User user) {
        currentUser = user;
        myPreferences.setUser(user);
    }

    /**
     * Requires a logged-in user, since currentUser is dereferenced without a check. With
     * getOnlyMissingValues true nothing changes unless the stored email equals the given one, and
     * then only null or empty fields are filled while picUrl and email are left alone. Otherwise
     * all eight fields are overwritten, null values included. Either way the user is written back
     * to preferences.
     */
    public void updateUserInfo(String picUrl, String name, String email, String institution, GregorianCalendar dateOfBirth, String nif, String cc, String phone, boolean getOnlyMissingValues) {

        if (getOnlyMissingValues) {

            if (currentUser.getEmail() != null && currentUser.getEmail().equals(email)) {

                if (currentUser.getName() == null || currentUser.getName().isEmpty()) {
                    currentUser.setName(name);
                }

                if (currentUser.getInstitution() == null || currentUser.getInstitution().isEmpty()) {
                    currentUser.setInstitution(institution);
                }

                if (currentUser.getDateOfBirth() == null) {
                    currentUser.setDateOfBirth(dateOfBirth);
                }

                if (currentUser.getNif() == null || currentUser.getNif().isEmpty()) {
                    currentUser.setNif(nif);
                }

                if (currentUser.getCc() == null || currentUser.getCc().isEmpty()) {
                    currentUser.setCc(cc);
                }

                if (currentUser.getPhone() == null || currentUser.getPhone().isEmpty()) {
                    currentUser.setPhone(phone);
                }

            }

        } else {
            currentUser.setPicUrl(picUrl);
            currentUser.setName(name);
            currentUser.setEmail(email);
            currentUser.setInstitution(institution);
            currentUser.setDateOfBirth(dateOfBirth);
            currentUser.setNif(nif);
            currentUser.setCc(cc);
            currentUser.setPhone(phone);
        }

        myPreferences.updateUser(currentUser);
    }

    public ArrayList<FilterOption> getFilterOptions3() {

        if (filterOptions3 == null) {
            filterOptions3 = new ArrayList<>();
            filterOptions3.add(new FilterOption("services_content_events", getString(R.string.filter_all_events)));
            filterOptions3.add(new FilterOption("services_content_events_user", getString(R.string.filter_my_events)));
        }

        return filterOptions3;
    }

    /**
     * The selected sport filter lives only in preferences; there is no in-memory copy to keep in
     * sync.
     */
    public void saveSelectedSportFilter(FilterOption filter) {
        myPreferences.saveSelectedSportFilter(filter);
    }

    public FilterOption getSelectedSportFilter() {
        return myPreferences.getSelectedSportFilter();
    }
}
