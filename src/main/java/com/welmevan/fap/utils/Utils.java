/*
 * Static helpers the screens share. The network and session helpers chain APIFAP calls, making one
 * request inside the reply of another. Other helpers start activities with optional transitions,
 * show dialogs and load images. The rest convert HTML text and build date ranges. None keeps state
 * beyond a compiled pattern, so callers get results only through return values or the listeners
 * they pass.
 */
package com.welmevan.fap.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.welmevan.fap.R;
import com.welmevan.fap.application.AppController;
import com.welmevan.fap.listener.AlertDialogListener;
import com.welmevan.fap.listener.JSONArrayListener;
import com.welmevan.fap.listener.JSONObjectListener;
import com.welmevan.fap.listener.LoginListener;
import com.welmevan.fap.listener.PictureLoadListener;
import com.welmevan.fap.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens.
 */
public class Utils {

    /**
     * Matches hex and decimal numeric references and six named entities; any other named entity is
     * left in the text unchanged.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[xX][0-9a-fA-F]+|#[0-9]+|quot|apos|amp|lt|gt|nbsp);");

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network gives null, so this is false in that case as well as when the network
        // exists but is not connected.
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Unregisters the stored user's push token (when there is one), then logs out. The listener
     * hears the logout result; the local user is left to the caller.
     */
    public static void clearSession(Context context, final JSONObjectListener listener) {
        User user = AppController.getmInstance().getCurrentUser();
        // With no user or no token, the logout goes out straight away.
        String token = user == null ? null : user.getNotificationsToken();
        if (token == null || token.isEmpty()) {
            APIFAP.logOutFromServer(listener);
            return;
        }
        APIFAP.unregisterUserNotifications(token, new JSONObjectListener() {
            @Override
            public void onResponse(JSONObject response) {
                // Logout follows whether unregistering succeeds or fails, so a failed unregister
                // never blocks it.
                APIFAP.logOutFromServer(listener);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                APIFAP.logOutFromServer(listener);
            }
        });
    }

    /**
     * Logs in, then fetches the user by the uid of the reply. A 401 from the login is a wrong
     * e-mail or password; any other failure is a server problem.
     */
    public static void loginAux(String email, String pass, final LoginListener listener) {
        APIFAP.login(email, pass, new JSONObjectListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A reply missing any of these keys throws and reaches the server-problem
                    // error below.
                    final String sessionID = response.getString("sessid");
                    final String sessionName = response.getString("session_name");
                    final String csrfToken = response.getString("token");
                    String uid = response.getJSONObject("user").getString("uid");

                    APIFAP.getUserByUID(uid, new JSONArrayListener() {
                        @Override
                        public void onResponse(JSONArray response) {
                            // The user is built as a non-Facebook login, with the session values
                            // from the login reply.
                            listener.loginOk(FAPJSONParser.parseUser(false, sessionID, sessionName, csrfToken, response));
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            listener.loginError(R.string.problem_communicating_with_server);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.loginError(R.string.problem_communicating_with_server);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A null error or one without a response, such as a timeout, counts as a server
                // problem.
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 401)
                    listener.loginError(R.string.error_login_wrong);
                else
                    listener.loginError(R.string.problem_communicating_with_server);
            }
        });
    }

    public static void getRegId(Context context) {
        context.startService(new Intent(context, RegistrationIntentService.class));
    }

    public static void openIntent(Activity activity, Intent intent, int enterAnim, int exitAnim) {
        activity.startActivity(intent);
        // The override has to follow startActivity straight away to replace that start's
        // transition.
        overrideTransition(activity, enterAnim, exitAnim);
    }

    public static void openIntentForResult(Activity activity, Intent intent, int enterAnim, int exitAnim, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
        overrideTransition(activity, enterAnim, exitAnim);
    }

    public static void openIntentForResultFragment(Fragment fragment, Intent intent, int enterAnim, int exitAnim, int requestCode) {
        fragment.startActivityForResult(intent, requestCode);
        // requireActivity throws when the fragment is not attached, so this must run while it is.
        overrideTransition(fragment.requireActivity(), enterAnim, exitAnim);
    }

    // -1 means no chosen animation, so the default transition stays
    private static void overrideTransition(Activity activity, int enterAnim, int exitAnim) {
        // Both values must be set; if either is -1, both are ignored.
        if (enterAnim != -1 && exitAnim != -1)
            activity.overridePendingTransition(enterAnim, exitAnim);
    }

    public static ProgressDialog createRingProgressDialogNoText(Context context) {
        // No title or message, indeterminate and not cancelable; the caller must dismiss it.
        return ProgressDialog.show(context, null, null, true, false);
    }

    public static void loadImageView(ImageView imageView, ProgressBar progressBar, String url, Context context,
                                     int placeholderRes, PictureLoadListener listener) {
        // Always fits the picture into the view; loadImageViewAux with false keeps its full size.
        loadImageViewAux(true, imageView, progressBar, url, context, placeholderRes, listener);
    }

    /**
     * Loads url into imageView, fitted to the view when fit is true or whole otherwise. The
     * progress bar shows while loading; without an image the placeholder (-1 = none) is shown.
     * Picasso.get() needs no context, so the context may be null.
     */
    public static void loadImageViewAux(boolean fit, final ImageView imageView, final ProgressBar progressBar, String url,
                                        Context context, final int placeholderRes, final PictureLoadListener listener) {
        if (url == null || url.isEmpty()) {
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            if (placeholderRes != -1)
                imageView.setImageResource(placeholderRes);
            if (listener != null)
                listener.onEndLoad(false);
            return;
        }

        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        RequestCreator request = Picasso.get().load(url);
        // fit waits until the ImageView has a measured size before loading.
        if (fit)
            request.fit().centerInside();
        if (placeholderRes != -1)
            request.placeholder(placeholderRes).error(placeholderRes);
        request.into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                if (listener != null)
                    listener.onEndLoad(true);
            }

            @Override
            public void onError(Exception e) {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                if (listener != null)
                    listener.onEndLoad(false);
            }
        });
    }

    public static Spanned fromHtml(String html) {
        // FROM_HTML_MODE_LEGACY gives newer platforms the same parsing as the one-argument call on
        // older ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        else
            return Html.fromHtml(html);
    }

    /**
     * Turns the HTML character entities the server sends (&quot; &#039; &amp; ...) into their
     * characters, in one pass so "&amp;lt;" gives "&lt;".
     */
    public static String replaceSpecialChars(String text) {
        Matcher matcher = ENTITY.matcher(text);
        StringBuffer sb = new StringBuffer();
        // Example: for "&#x41;" the group is "#x41", substring(2) is "41", and base 16 gives 65,
        // the code point of A.
        while (matcher.find()) {
            String entity = matcher.group(1);
            String replacement;
            if (entity.startsWith("#x") || entity.startsWith("#X"))
                replacement = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
            else if (entity.startsWith("#"))
                replacement = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
            else if (entity.equals("quot"))
                replacement = "\"";
            else if (entity.equals("apos"))
                replacement = "'";
            else if (entity.equals("amp"))
                replacement = "&";
            else if (entity.equals("lt"))
                replacement = "<";
            else if (entity.equals("gt"))
                replacement = ">";
            else
                replacement = "\u00a0";
            // quoteReplacement stops a "$" or "\" from a numeric entity being read as a group
            // reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        // Adds the text after the last match; with no match the whole text comes back unchanged.
        matcher.appendTail(sb);
        return sb.toString();
    }

    public static boolean isEmailValid(String email) {
        // The whole string must match, so an empty string is invalid.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void showMessageAlertDialog(Context context, String title, String message, final AlertDialogListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The OK button also closes the dialog; the listener runs on that click
                        // only.
                        listener.okClick();
                    }
                })
                .show();
    }

    /**
     * Every day from start to end, both included.
     */
    public static List<CalendarDay> getDates(CalendarDay start, CalendarDay end) {
        List<CalendarDay> dates = new ArrayList<>();
        // Counting in a Calendar lets adding a day roll over month and year, e.g. from the 31st to
        // the 1st of the next month.
        Calendar calendar = new GregorianCalendar(start.getYear(), start.getMonth(), start.getDay());
        CalendarDay day = CalendarDay.from(calendar);
        // A start after end gives an empty list; equal days give one entry.
        while (!day.isAfter(end)) {
            dates.add(day);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            day = CalendarDay.from(calendar);
        }
        return dates;
    }
}
