/*
 * Builds and sends the app's REST calls as Volley requests against one base URL made of serverPath
 * plus a language-dependent rest path. Public methods assemble endpoint paths, query strings or
 * nested JSON bodies, then pass them to a few private helpers. Each helper picks the HTTP verb and
 * JSON shape, attaches session headers through myGetHeaders, sets the shared timeout and retry
 * policy, and queues the request on AppController under a tag. Results arrive asynchronously
 * through JSONObjectListener or JSONArrayListener delegates, except in postSyncJSONObject, which
 * completes a RequestFuture. The tag is what later cancellation by cancelAll matches on.
 */
package com.welmevan.fap.utils;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.welmevan.fap.application.AppController;
import com.welmevan.fap.listener.JSONArrayListener;
import com.welmevan.fap.listener.JSONObjectListener;
import com.welmevan.fap.model.FilterOption;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIFAP {
    /**
     * Page size for every paginated list call here; the offset sent is page * 20, so page 0 starts
     * at item 0 and page 2 at item 40.
     */
    public static final int totalToLoadPerPage = 20;
    private static String TAG = APIFAP.class.toString();
    /**
     * Full URLs are plain concatenations of serverPath, restServer and the relative path, with no
     * separator added, so relative paths passed to the helpers must not start with a slash.
     */
    public static String serverPath = "https://www.backend.example";

    /**
     * Evaluated once, when the class is initialized, so AppController must already be set up
     * before APIFAP is first used. Later changes to the rest language are not seen here, because
     * nothing in this class reassigns the field.
     */
    private static String restServer = AppController.getmInstance().getRestLanguage() + "/rest/";
    /**
     * 3600 * 10 = 36000 ms; used as the initial timeout of each DefaultRetryPolicy below, which
     * grows by the default backoff multiplier on a retry.
     */
    private static int time_out = 3600 * 10; // milliseconds
    /**
     * With Volley's maxNumRetries of 1, a request that times out is sent at most twice before the
     * error listener fires.
     */
    private static int maxRetries = 1; // 1 retry

    /**
     * All members are static; an instance holds no state.
     */
    public APIFAP() {
    }

    /**
     * Builds a new map on every call, so each request gets the session values current when Volley
     * asks for headers, not when the request object was built.
     */
    private static HashMap<String, String> myGetHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        // Always sent, including on GETs that have no body.
        headers.put("Content-Type", "application/json");

        String sessionCookie = AppController.getmInstance().getSessionCookie();
        // Only a null cookie is skipped; an empty string would still be sent as a Cookie header.
        if (sessionCookie != null) {
            headers.put("Cookie", sessionCookie);
            // The CSRF token is read only inside the cookie branch, so without a session cookie no
            // token is sent even if one is stored. An empty token is also left out.
            String token = AppController.getmInstance().getCSRFToken();
            if (token != null && !token.isEmpty()) {
                headers.put("X-CSRF-Token", token);
            }
        }

        return headers;
    }

    /**
     * Synchronous variant: the future is both the success and error listener, so the caller waits
     * on future.get(). Volley delivers results on the main thread by default, so a caller blocking
     * the main thread there would wait forever. Unlike the other helpers, this one sets no retry
     * policy, so Volley's default timeout and retry apply.
     */
    public static void postSyncJSONObject(String url, JSONObject params, String tag, RequestFuture<JSONObject> future) {
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                serverPath + restServer + url, params, future, future) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls getHeaders when it performs the request, so every helper below
                // reads the session through myGetHeaders at send time.
                return myGetHeaders();
            }
        };

        // Adding request to request queue
        AppController.getmInstance().addToRequestQueue(jsObjRequest, tag);
    }

    /**
     * GET with a null body; the response must be a JSON object or Volley reports a parse error to
     * the error listener.
     */
    private static void getJSONObject(String url, final JSONObjectListener delegate, String tag) {
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
                serverPath + restServer + url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                        delegate.onResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                delegate.onErrorResponse(error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return myGetHeaders();
            }
        };
        Log.d("URL", serverPath + restServer + url);
        // Shared policy: a 36000 ms first timeout and one retry, applied identically by every
        // asynchronous helper here.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(time_out,
                maxRetries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getmInstance().addToRequestQueue(jsObjRequest, tag);
    }

    /**
     * When stopPrevious is true, any queued or running request with the same tag is cancelled
     * first. Volley does not call listeners of cancelled requests, so the earlier delegate never
     * hears back. Every public list getter below passes true.
     */
    private static void getJSONArray(String url, final JSONArrayListener delegate, String tag, boolean stopPrevious) {
        if (stopPrevious) {
            AppController.getmInstance().getRequestQueue().cancelAll(tag);
        }

        // The two-argument JsonArrayRequest constructor issues a GET, so list queries carry all
        // their parameters in the URL.
        JsonArrayRequest req = new JsonArrayRequest(serverPath + restServer + url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        delegate.onResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // Unlike getJSONObject, the stack trace is printed before the delegate is told, so
                // the log entry comes before any reaction in the delegate.
                error.printStackTrace();
                delegate.onErrorResponse(error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return myGetHeaders();
            }
        };
        Log.d("URL", serverPath + restServer + url);
        req.setRetryPolicy(new DefaultRetryPolicy(time_out,
                maxRetries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getmInstance().addToRequestQueue(req, tag);
    }

    /**
     * A null params map becomes an empty JSON object, so the server always receives a "{}" body
     * rather than none.
     */
    private static void postJSONObject(String url, Map<String, Object> params, final JSONObjectListener delegate, String tag) {

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                serverPath + restServer + url, params == null ? (new JSONObject()) : (new JSONObject(params)),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                        delegate.onResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                delegate.onErrorResponse(error);
                error.printStackTrace();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return myGetHeaders();
            }
        };
        Log.d("URL", serverPath + restServer + url);
        // Only the keys are logged, values may hold passwords or tokens
        if (params != null)
            Log.d("postJSONObject params=", params.keySet().toString());
        // Retries resend the same body, so a POST whose first try reached the server but timed out
        // may be applied twice.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(time_out,
                maxRetries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getmInstance().addToRequestQueue(jsObjRequest, tag);
    }

    /**
     * PUT counterpart of postJSONObject; null postParams likewise become "{}" rather than an empty
     * body.
     */
    private static void putJSONObject(String url, Map<String, Object> postParams, final JSONObjectListener delegate, String tag) {

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.PUT,
                serverPath + restServer + url, postParams == null ? (new JSONObject()) : (new JSONObject(postParams)),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                        delegate.onResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                delegate.onErrorResponse(error);
                error.printStackTrace();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return myGetHeaders();
            }
        };
        Log.d("URL", serverPath + restServer + url);
        // Only the keys are logged, values may hold passwords or tokens
        if (postParams != null)
            Log.d("putJSONObject params=", postParams.keySet().toString());
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(time_out,
                maxRetries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getmInstance().addToRequestQueue(jsObjRequest, tag);
    }

    /**
     * Sends a JSON object body with PUT but hands the delegate a JSONArray, using
     * JsonArrayRequestWithParams for that mix; null postParams become "{}".
     */
    public static void putJSONArray(String url, Map<String, Object> postParams, final JSONArrayListener delegate, String tag) {

        JsonArrayRequestWithParams jsObjRequest = new JsonArrayRequestWithParams(Request.Method.PUT,
                serverPath + restServer + url, postParams == null ? (new JSONObject()) : (new JSONObject(postParams)),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d(TAG, response.toString());
                        delegate.onResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                delegate.onErrorResponse(error);
                error.printStackTrace();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return myGetHeaders();
            }
        };
        Log.d("URL", serverPath + restServer + url);
        // Only the keys are logged, values may hold passwords or tokens
        if (postParams != null)
            Log.d("putJSONObject params=", postParams.keySet().toString());
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(time_out,
                maxRetries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getmInstance().addToRequestQueue(jsObjRequest, tag);
    }

    /**
     * Unlike POST and PUT, a null map here sends no body at all instead of "{}".
     */
    private static void deleteJSONObject(String url, Map<String, Object> postParams, final JSONObjectListener delegate, String tag) {

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.DELETE,
                serverPath + restServer + url, postParams != null ? (new JSONObject(postParams)) : null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                        delegate.onResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                delegate.onErrorResponse(error);
                error.printStackTrace();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return myGetHeaders();
            }
        };

        Log.d("URL", serverPath + restServer + url);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(time_out,
                maxRetries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getmInstance().addToRequestQueue(jsObjRequest, tag);
    }

    /**
     * Same request shape as putJSONArray but with POST and a String-only map. Every caller in this
     * class that expects an array reply from a POST goes through here.
     */
    public static void postJSONArray(String url, Map<String, String> params, final JSONArrayListener delegate, String tag) {

        JsonArrayRequestWithParams jsObjRequest = new JsonArrayRequestWithParams(Request.Method.POST,
                serverPath + restServer + url, params == null ? (new JSONObject()) : (new JSONObject(params)),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        delegate.onResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                error.printStackTrace();
                delegate.onErrorResponse(error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return myGetHeaders();
            }
        };
        // Unlike postJSONObject and putJSONObject, this logs the whole body with its values, so
        // recoverPassword's username appears in the log.
        if (params != null)
            Log.d("postJSONArray params=", (new JSONObject(params)).toString());
        Log.d("URL", serverPath + restServer + url);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(time_out,
                maxRetries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getmInstance().addToRequestQueue(jsObjRequest, tag);
    }

    /**
     * Each filter getter uses its own tag, so a new call cancels only an unanswered call of the
     * same kind.
     */
    public static void getFilterTwoOptions(JSONArrayListener delegate) {
        getJSONArray("views/view_service_taxonomy.json?display_id=services_taxonomy_category", delegate, "getFilterTwoOptions", true);
    }

    public static void getSportFilters(JSONArrayListener delegate) {
        getJSONArray("views/view_service_taxonomy.json?display_id=services_taxonomy_sport", delegate, "getSportFilters", true);
    }

    /**
     * Null or empty sportCode becomes "all". Codes are inserted into the URL as they are, so they
     * must already be URL-safe.
     */
    public static void getCompetitionFilters(String sportCode, JSONArrayListener delegate) {
        getJSONArray("views/view_service_taxonomy.json?display_id=services_taxonomy_competition&args[0]=" +
                (sportCode == null || sportCode.equals("") ? "all" : sportCode), delegate, "getCompetitionFilters", true);
    }

    /**
     * Each argument falls back to "all" on its own. For example, sportCode null and
     * competitionCode "5" gives args[0]=all&args[1]=5.
     */
    public static void getJourneyFilters(String sportCode, String competitionCode, JSONArrayListener delegate) {
        getJSONArray("views/view_service_taxonomy.json?display_id=services_taxonomy_journey&args[0]=" +
                (sportCode == null || sportCode.equals("") ? "all" : sportCode) + "&args[1]=" +
                (competitionCode == null || competitionCode.equals("") ? "all" : competitionCode), delegate, "getJourneyFilters", true);
    }

    /**
     * Queries events for one month, narrowed by the codes in args and by a display id taken from
     * type. The date supplies year and month; a newer call cancels an older one still pending.
     */
    public static void getListEventsForMonth(ArrayList<FilterOption> args, FilterOption type, CalendarDay date, JSONArrayListener delegate) {
        String strArgs;
        String year = "" + date.getYear();
        // The month from CalendarDay is treated as zero-based, so index 0 becomes "1". No leading
        // zero is added, giving year-1 rather than year-01.
        String month = "" + (date.getMonth() + 1);
        String monthAndYear = year + "-" + month;

        if (args == null || args.isEmpty()) {
            strArgs = "all";
        } else {
            // Codes are joined with "+": codes 3 and 7 build "+3+7", and the substring below
            // strips the first "+" to give "3+7". An empty list never reaches here because it maps
            // to "all" above.
            String auxStrArgs = "";
            for (FilterOption arg : args) {
                auxStrArgs += "+" + arg.getCode();
            }
            strArgs = auxStrArgs.substring(1);
        }

        // A null type falls back to the events display id; otherwise the type's own code selects
        // the view display.
        String typeCode = type == null ? "services_content_events" : type.getCode();
        // Because stopPrevious is true, a newer events request cancels a pending one.
        getJSONArray("views/view_node_service.json?display_id=" + typeCode + "&args[0]=" + strArgs + "&args[1]=" + monthAndYear, delegate, "getListEvents", true);
    }

    /**
     * Produces {"und":[{"target_id":"<id>"}]}. The empty-string prefix turns a null id into the
     * text "null" rather than dropping the key.
     */
    private static JSONObject createEntityRefAutocompleteJSONObject(String id) throws JSONException {
        return new JSONObject().put("und", new JSONArray().put(0, new JSONObject().put("target_id", "" + id)));
    }

    /**
     * Produces {"und":[{postField: value}]}. With org.json, putting a null value removes the key,
     * so a null value yields {"und":[{}]}.
     */
    private static JSONObject createTextFieldJSONObject(String postField, String value) throws JSONException {
        return new JSONObject().put("und", new JSONArray().put(new JSONObject().put(postField, value)));
    }

    /**
     * Registers a user for an event by creating a node whose fields wrap the given values.
     * Optional text fields and the birth date are left out when null or empty, while name, email
     * and event are always sent.
     */
    public static void createEventRegistration(String uid, String userName, String userEmail, String mobilePhone, String university,
                                               GregorianCalendar birthDate, String nif, String cc, String eventID, JSONObjectListener delegate) {
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("type", "register_event");
        postParams.put("uid", uid);
        postParams.put("title", userEmail + " - " + eventID);

        try {
            postParams.put("field_name", createTextFieldJSONObject("value", userName));
            postParams.put("field_user_email", createTextFieldJSONObject("email", userEmail));

            postParams.put("field_event", createEntityRefAutocompleteJSONObject(eventID));
            if (mobilePhone != null && !mobilePhone.isEmpty())
                postParams.put("field_mobile_number", createTextFieldJSONObject("value", mobilePhone));
            if (university != null && !university.isEmpty())
                postParams.put("field_member_university", createTextFieldJSONObject("value", university));
            if (nif != null && !nif.isEmpty())
                postParams.put("field_nif", createTextFieldJSONObject("value", nif));
            if (cc != null && !cc.isEmpty())
                postParams.put("field_cc", createTextFieldJSONObject("value", cc));
            if (birthDate != null) {
                // Sent as whole seconds since the epoch; the integer division drops the
                // milliseconds, so 1500 ms becomes 1.
                postParams.put("field_date_of_birth", createTextFieldJSONObject("value", "" + birthDate.getTimeInMillis() / 1000));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request is queued under the tag "createChatRoomForEvent", so a cancel for that tag
        // would also drop registrations.
        postJSONObject("entity_node.json", postParams, new JSONObjectListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("CRIARCONTA", response.toString());
                delegate.onResponse(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("CRIARCONTA", "ERRO1 - " + error.getMessage());
                delegate.onErrorResponse(error);
            }
        }, "createChatRoomForEvent");
    }

    /**
     * Paged news list: the display id comes from type, or the default news display when type is
     * null. Codes in args are joined with "+" as in getListEventsForMonth, and the page turns into
     * offset and limit.
     */
    public static void getListNews(int page, FilterOption type, ArrayList<FilterOption> args, JSONArrayListener delegate) {
        String strArgs;
        if (args == null || args.isEmpty()) {
            strArgs = "all";
        } else {
            String auxStrArgs = "";
            for (FilterOption arg : args) {
                auxStrArgs += "+" + arg.getCode();
            }
            strArgs = auxStrArgs.substring(1);
        }

        String typeCode = type == null ? "services_content_news" : type.getCode();
        // For page 1 the query ends with offset=20&limit=20; a new news request cancels one still
        // pending.
        getJSONArray("views/view_node_service.json?display_id=" + typeCode + "&args[0]=" + strArgs + "&offset=" + page * totalToLoadPerPage + "&limit=" + totalToLoadPerPage, delegate, "getListNews", true);
    }

    public static void getListTeams(int page, FilterOption modalidade, FilterOption region, JSONArrayListener delegate) {
        // modalidade and region each fall back to "all" when null or when their code is empty.
        String strSport = modalidade == null || modalidade.getCode().isEmpty() ? "all" : modalidade.getCode();
        String strRegionalCompetition = region == null || region.getCode().isEmpty() ? "all" : region.getCode();
        // Fixed display id; teams and matches share view_desporto_service and differ only by
        // display id and argument count.
        String typeCode = "points";
        getJSONArray("views/view_desporto_service.json?display_id=" + typeCode + "&args[0]=" + strSport
                + "&args[1]=" + strRegionalCompetition + "&offset=" + page * totalToLoadPerPage + "&limit=" + totalToLoadPerPage, delegate, "getListTeams", true);

    }

    public static void getListMatches(int page, FilterOption sport, FilterOption competition, FilterOption game, JSONArrayListener delegate) {
        String strSport = sport == null || sport.getCode().isEmpty() ? "all" : sport.getCode();
        String strRegionalCompetition = competition == null || competition.getCode().isEmpty() ? "all" : competition.getCode();
        String strGameWeek = game == null || game.getCode().isEmpty() ? "all" : game.getCode();
        // Upcoming games use "games"; getListPastMatches sends the same three arguments to
        // "complete_games" instead.
        String typeCode = "games";
        getJSONArray("views/view_desporto_service.json?display_id=" + typeCode +
                "&args[0]=" + strSport + "&args[1]=" + strRegionalCompetition + "&args[2]=" + strGameWeek +
                "&offset=" + page * totalToLoadPerPage + "&limit=" + totalToLoadPerPage, delegate, "getListMatches", true);
    }

    public static void getListPastMatches(int page, FilterOption sport, FilterOption competition, FilterOption game, JSONArrayListener delegate) {
        String strSport = sport == null || sport.getCode().isEmpty() ? "all" : sport.getCode();
        String strRegionalCompetition = competition == null || competition.getCode().isEmpty() ? "all" : competition.getCode();
        String strGameWeek = game == null || game.getCode().isEmpty() ? "all" : game.getCode();
        // Has its own tag, so loading past matches does not cancel an upcoming-matches request.
        String typeCode = "complete_games";
        getJSONArray("views/view_desporto_service.json?display_id=" + typeCode +
                "&args[0]=" + strSport + "&args[1]=" + strRegionalCompetition + "&args[2]=" + strGameWeek +
                "&offset=" + page * totalToLoadPerPage + "&limit=" + totalToLoadPerPage, delegate, "getListPastMatches", true);
    }

    public static void getHomeInfo(JSONArrayListener delegate) {
        getJSONArray("views/view_node_service.json?display_id=services_homeapp", delegate, "getHomeInfo", true);
    }

    /**
     * Paged notifications for one uid. The tag includes the uid, so a new request cancels only a
     * pending one for the same user.
     */
    public static void getListNotifications(int page, String uid, JSONArrayListener delegate) {
        {
            // uid is appended as the last argument without encoding, after offset and limit.
            getJSONArray("views/view_node_service.json?display_id=service_notifications&offset=" + page * totalToLoadPerPage
                    + "&limit=" + totalToLoadPerPage + "&args[0]=" + uid, delegate, "getListNotifications" + uid, true);
        }
    }

    /**
     * Credentials go in the JSON body as "name" and "pass"; postJSONObject logs only the keys of
     * this map.
     */
    public static void login(String username, String password, JSONObjectListener delegate) {
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("name", username);
        postParams.put("pass", password);
        postJSONObject("user/logintoboggan.json", postParams, delegate, "login");
    }

    /**
     * Sends an empty JSON object as body, because the map is empty but not null.
     */
    public static void userLoggedServer(JSONObjectListener delegate) {
        Map<String, Object> postParams = new HashMap<>();
        postJSONObject("custom/isloggedin", postParams, delegate, "userLoggedServer");
    }

    public static void logOutFromServer(JSONObjectListener delegate) {
        // Calls the array-returning POST helper with no params, which sends "{}". The array reply
        // is discarded and the delegate receives null on success.
        postJSONArray("user/logout.json", null, new JSONArrayListener() {
            @Override
            public void onResponse(JSONArray response) {
                delegate.onResponse(null);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                delegate.onErrorResponse(error);
            }
        }, "logOutFromServer");
    }

    /**
     * Registers a push token for this device. type is always "android" and language is added only
     * when given.
     */
    public static void registerDeviceNotifications(String language, String tokenId, JSONObjectListener delegate) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("token", tokenId);
        params.put("type", "android");
        if (language != null && !language.isEmpty())
            params.put("language", language);
        postJSONObject("push_notifications.json", params, new JSONObjectListener() {
            @Override
            public void onResponse(JSONObject response) {
                delegate.onResponse(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                delegate.onErrorResponse(error);
            }
        }, "registerDeviceNotifications");
    }

    public static void unregisterUserNotifications(String tokenID, JSONObjectListener delegate) {
        // tokenID becomes part of the path as it is, and no body is sent because the params map is
        // null.
        deleteJSONObject("push_notifications/" + tokenID, null, new JSONObjectListener() {
            @Override
            public void onResponse(JSONObject response) {
                // Assumes a non-null response object; the reply is logged before it is passed on.
                Log.d("RESPOSTE Delete", response.toString());
                delegate.onResponse(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                delegate.onErrorResponse(error);
            }
        }, "unregisterUserNotifications");
    }

    /**
     * The access token is sent in the JSON body as "access_token"; errors are logged with the full
     * error text before being passed on.
     */
    public static void fboauthLogin(String accessToken, JSONObjectListener delegate) {
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("access_token", accessToken);
        postJSONObject("fboauth/connect.json", postParams, new JSONObjectListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("FBL: ", response.toString());
                delegate.onResponse(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("ERRO_LOGIN:", error.toString());
                delegate.onErrorResponse(error);
            }
        }, "fboauth_login");
    }

    /**
     * Looks up one user by uid. The tag includes the uid, so only a repeat request for the same
     * uid is cancelled.
     */
    public static void getUserByUID(String uid, JSONArrayListener listener) {
        {
            getJSONArray("views/view_user_service.json?display_id=services_user&args[0]=" + uid, listener, "getUserByUID" + uid, true);
        }
    }

    public static void sendAvatarImgToServer(String fileName, Bitmap bitmap, JSONObjectListener delegate) {
        // The path is formed in sendImgToServer as this prefix, then "/", then the file name.
        sendImgToServer(fileName, bitmap, "public:/users/", delegate);
    }

    // Encodes the bitmap as Base64 JPEG, lowering the quality on each OutOfMemoryError
    private static String bitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        // First attempt at full JPEG quality. Each OutOfMemoryError below recompresses at 50, then
        // 25, then 10.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayBitmapStream);

        byte[] b = byteArrayBitmapStream.toByteArray();
        String encodedImage = null;
        try {
            System.gc();
            // Any ordinary Exception here is only printed, and the method returns null, which
            // sendImgToServer then sends as the "file" value.
            encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError oom) {

            // A fresh stream is needed for each attempt; reusing the old one would append the new
            // JPEG after the previous bytes.
            byteArrayBitmapStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayBitmapStream);
            b = byteArrayBitmapStream.toByteArray();
            try {
                System.gc();
                encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
            } catch (OutOfMemoryError oom2) {
                byteArrayBitmapStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 25, byteArrayBitmapStream);
                b = byteArrayBitmapStream.toByteArray();
                try {
                    System.gc();
                    encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
                } catch (OutOfMemoryError oom3) {

                    // The last attempt at quality 10 has no catch, so a further OutOfMemoryError
                    // escapes to the caller of sendAvatarImgToServer.
                    byteArrayBitmapStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 10, byteArrayBitmapStream);
                    b = byteArrayBitmapStream.toByteArray();
                    System.gc();
                    encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
                    Log.d("OFM", "Out of memory error 25%");

                }
                // The log lines run as each handler finishes, so a success at quality 25 logs the
                // 50% line and then the 100% line.
                Log.d("OFM", "Out of memory error 50%");
            }
            Log.d("OFM", "Out of memory error 100%");
        }
        System.gc();
        return encodedImage;
    }

    /**
     * Uploads the bitmap as a Base64 body with file name and path. A null bitmap sends nothing and
     * calls the delegate right away with null, so delegates must accept a null response.
     */
    private static void sendImgToServer(String fileName, Bitmap bitmap, String filePath, JSONObjectListener delegate) {
        if (bitmap != null) {
            String encodedImage = bitmapToString(bitmap);
            Map<String, Object> postParams = new HashMap<>();
            postParams.put("file", encodedImage);
            postParams.put("filename", fileName);
            // With the avatar prefix "public:/users/" and name "a.jpg", this yields
            // "public:/users//a.jpg".
            postParams.put("filepath", filePath + "/" + fileName);
            postJSONObject("file.json", postParams, new JSONObjectListener() {

                @Override
                public void onResponse(JSONObject response) {
                    delegate.onResponse(response);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    delegate.onErrorResponse(error);
                }
            }, "sendImgToServer");

        } else {
            delegate.onResponse(null);
        }
    }

    /**
     * Shared by editUser and signUp to send birth dates in the "dd/MM/yyyy" pattern under a nested
     * "date" key.
     */
    private static final SimpleDateFormat datetimeUserDateFormatter = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * current_pass is always sent; the new pass is added only when non-empty, so an empty newPass
     * sends a body without "pass".
     */
    public static void editUserPass(String uid, String oldPass, String newPass, JSONObjectListener delegate) {
        String url = "user/" + uid + ".json";

        Map<String, Object> postParams = new HashMap<>();
        postParams.put("uid", uid);
        postParams.put("current_pass", oldPass);
        if (newPass != null && !newPass.isEmpty())
            postParams.put("pass", newPass);

        putJSONObject(url, postParams, new JSONObjectListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("CRIARCONTA", response.toString());
                delegate.onResponse(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("CRIARCONTA", "ERRO1 - " + error.getMessage());
                delegate.onErrorResponse(error);
            }
        }, "editUserPass");
    }

    /**
     * Updates a user through PUT on user/<uid>.json with a full field set. Unlike signUp, mobile,
     * university, nif and cc are sent even when null or empty. A null value becomes an empty
     * {"und":[{}]} entry, as described in createTextFieldJSONObject.
     */
    public static void editUser(String uid, String imageFID, boolean deleteImage,
                                String username, String email, String oldPass, String mobileNumber, String university, String nif, String ccNumber, GregorianCalendar birthDate,
                                JSONObjectListener delegate) {
        String url = "user/" + uid + ".json";

        Map<String, Object> postParams = new HashMap<>();
        try {
            postParams.put("uid", uid);
            postParams.put("mail", email);
            postParams.put("current_pass", oldPass);

            postParams.put("field_user_name", createTextFieldJSONObject("value", username));

            // Three image cases: a non-empty imageFID sets the image; otherwise deleteImage sends
            // fid ""; otherwise the field is omitted and the server image is not touched by this
            // request.
            if (imageFID != null && !imageFID.isEmpty())
                postParams.put("field_user_image", createTextFieldJSONObject("fid", imageFID));
            else if (deleteImage) {
                postParams.put("field_user_image", createTextFieldJSONObject("fid", ""));
            }


            postParams.put("field_mobile_number", createTextFieldJSONObject("value", mobileNumber));
            postParams.put("field_member_university", createTextFieldJSONObject("value", university));

            // A null birthDate still sends the field with an empty date string, whereas signUp
            // simply leaves it out.
            if (birthDate != null) {
                postParams.put("field_date_of_birth", new JSONObject().put("und", new JSONArray().put(0, new JSONObject()
                        .put("value", new JSONObject().put("date", datetimeUserDateFormatter.format(birthDate.getTime()))))));
            } else {
                postParams.put("field_date_of_birth", new JSONObject().put("und", new JSONArray().put(0, new JSONObject()
                        .put("value", new JSONObject().put("date", "")))));
            }
            postParams.put("field_nif", createTextFieldJSONObject("value", nif));
            postParams.put("field_cc", createTextFieldJSONObject("value", ccNumber));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        putJSONObject(url, postParams, new JSONObjectListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("CRIARCONTA", response.toString());
                delegate.onResponse(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("CRIARCONTA", "ERRO1 - " + error.getMessage());
                delegate.onErrorResponse(error);
            }
        }, "signUp");
    }

    /**
     * Asks the server to start password recovery for a username. The reply is handled as an array,
     * and the username appears in the log through postJSONArray.
     */
    public static void recoverPassword(String username, JSONArrayListener delegate) {

        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("name", username);

        postJSONArray("user/request_new_password.json", postParams, new JSONArrayListener() {
            @Override
            public void onResponse(JSONArray response) {
                Log.d("recoverPassword", response.toString());
                delegate.onResponse(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("recoverPassword", "ERRO - " + error.getMessage());
                delegate.onErrorResponse(error);

            }
        }, "recoverPassword");
    }

    /**
     * Creates an account with a POST to user.json. mail and pass are always sent, and
     * field_user_name always wraps username. Other fields are added only when non-null and
     * non-empty.
     */
    public static void signUp(String username, String email, String pass,
                              String mobileNumber, String university, String nif, String ccNumber, GregorianCalendar birthDate, String language,
                              JSONObjectListener delegate) {

        Map<String, Object> postParams = new HashMap<>();
        try {
            postParams.put("mail", email);
            postParams.put("pass", pass);
            if (language != null && !language.isEmpty())
                postParams.put("language", language);

            postParams.put("field_user_name", createTextFieldJSONObject("value", username));

            if (mobileNumber != null && !mobileNumber.isEmpty())
                postParams.put("field_mobile_number", createTextFieldJSONObject("value", mobileNumber));
            if (university != null && !university.isEmpty())
                postParams.put("field_member_university", createTextFieldJSONObject("value", university));

            // The birth date is sent in the same nested "date" shape as editUser, using the shared
            // formatter; a null date leaves the field out.
            if (birthDate != null) {
                postParams.put("field_date_of_birth", new JSONObject().put("und", new JSONArray().put(0, new JSONObject()
                        .put("value", new JSONObject().put("date", datetimeUserDateFormatter.format(birthDate.getTime()))))));
            }
            if (nif != null && !nif.isEmpty())
                postParams.put("field_nif", createTextFieldJSONObject("value", nif));
            if (ccNumber != null && !ccNumber.isEmpty())
                postParams.put("field_cc", createTextFieldJSONObject("value", ccNumber));
        } catch (JSONException e) {
            // A JSON failure is only printed; the POST still goes out with the fields built so
            // far.
            e.printStackTrace();
        }

        postJSONObject("user.json", postParams, new JSONObjectListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("CRIARCONTA", response.toString());
                delegate.onResponse(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("CRIARCONTA", "ERRO1 - " + error.getMessage());
                delegate.onErrorResponse(error);

            }
        }, "signUp");
    }
}
